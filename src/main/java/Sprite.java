/*
 * Loads and draws paletted 4-bit sprite frames for a Nokia MIDP device. load parses one packed
 * little-endian record into palettes, packed pixels, per-frame geometry and per-cell group tables.
 * draw unpacks one frame through the selected palette into the shared static pixelBuffer,
 * optionally stretches it vertically, and blits it as 4444 ARGB. Because pixelBuffer is shared by
 * all sprites, draw calls must not overlap.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Sprite {
    /**
     * Shared scratch for unpacked 16-bit pixels; draw may replace it with a larger array.
     */
    static short[] pixelBuffer = new short[2048];
    
    /**
     * Four bytes per frame: width, height, x anchor, y anchor.
     */
    byte[] frameInfo;
    /**
     * Two shorts per cell: the entry count, then the index of its first 4-byte entry in cellData.
     */
    short[] groupRanges;
    byte[] cellData;
    int[] frameOffsets;
    byte[] pixelData;
    /**
     * Four slots are allocated, but only the first paletteCount are filled.
     */
    short[][] palettes;
    int paletteCount;
    int paletteIndex;
    boolean hasTransparency;
    int scaleMode;
    
    static Sprite[] sprites;

    Sprite(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    /**
     * Parses the record at offset in this order: data size, palettes, pixel data, frames, then
     * cells. Multi-byte values are read low byte first.
     */
    final boolean load(byte[] src, int offset) {
        int dataSize = (src[offset++] & 0xFF) + 
                       ((src[offset++] & 0xFF) << 8) + 
                       ((src[offset++] & 0xFF) << 16) + 
                       ((src[offset++] & 0xFF) << 24);
        
        paletteCount = src[offset++] & 0xFF;
        int paletteSize = src[offset++] & 0xFF;
        palettes = new short[4][];
        
        for (int i = 0; i < paletteCount; i++) {
            palettes[i] = new short[paletteSize];
            for (int j = 0; j < paletteSize; j++) {
                palettes[i][j] = (short)(((src[offset + 1] & 0xFF) << 8) + (src[offset + 0] & 0xFF));
                offset += 2;
                // The top nibble is the alpha of a 4444 ARGB colour, so any entry not fully opaque
                // enables blending in draw.
                if ((palettes[i][j] & 0xF000) != 0xF000) {
                    hasTransparency = true;
                }
            }
        }
        
        pixelData = new byte[dataSize];
        System.arraycopy(src, offset, pixelData, 0, dataSize);
        offset += dataSize;
        System.gc();
        
        short frameCount = (short)((src[offset + 0] & 0xFF) + (src[offset + 1] & 0xFF) * 256);
        offset += 2;
        frameInfo = new byte[frameCount * 4];
        frameOffsets = new int[frameCount];
        
        System.arraycopy(src, offset, frameInfo, 0, frameInfo.length);
        offset += frameInfo.length;
        
        int pixelOffset = 0;
        for (short i = 0; i < frameCount; i++) {
            frameOffsets[i] = pixelOffset;
            // Two pixels share a byte, so an odd count is rounded up; a 5x3 frame takes 16 >> 1 =
            // 8 bytes.
            int pixelCount = (frameInfo[i * 4 + 0] & 0xFF) * (frameInfo[i * 4 + 1] & 0xFF);
            if ((pixelCount & 1) != 0) {
                pixelCount++;
            }
            pixelOffset += pixelCount >> 1;
        }
        
        short cellCount = (short)((src[offset + 0] & 0xFF) + (src[offset + 1] & 0xFF) * 256);
        offset += 2;
        groupRanges = new short[cellCount * 2];
        
        short totalCellGroups = (short)((src[offset + 0] & 0xFF) + (src[offset + 1] & 0xFF) * 256);
        offset += 2;
        cellData = new byte[totalCellGroups * 4];
        
        int cellDataOffset = 0;
        for (int i = 0; i < cellCount; i++) {
            groupRanges[i * 2 + 0] = (short)(src[offset++] & 0xFF);
            groupRanges[i * 2 + 1] = (short)cellDataOffset;
            
            for (short j = 0; j < groupRanges[i * 2 + 0]; j++) {
                cellData[cellDataOffset * 4 + 0] = (byte)(src[offset + 0] & 0xFF);
                cellData[cellDataOffset * 4 + 1] = (byte)(src[offset + 1] & 0xFF);
                cellData[cellDataOffset * 4 + 2] = (byte)(src[offset + 2] & 0xFF);
                cellData[cellDataOffset * 4 + 3] = (byte)(src[offset + 3] & 0xFF);
                offset += 4;
                // Replaces the second byte with its value divided by 6, rounded up: 13 becomes 3.
                cellData[cellDataOffset * 4 + 1] = (byte)(((cellData[cellDataOffset * 4 + 1] & 0xFF) + 5) / 6);
                cellDataOffset++;
            }
        }
        
        System.gc();
        return true;
    }

    /**
     * frameIndex is a byte offset into frameInfo, four times the frame number. Flag bit 0x01000000
     * mirrors the frame horizontally.
     */
    final void draw(Graphics g, int frameIndex, int x, int y, int flags) {
        if (pixelData == null) {
            return;
        }
        
        int width = frameInfo[frameIndex + 0] & 0xFF;
        int height = frameInfo[frameIndex + 1] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        
        // When mirrored, the x anchor is measured from the right edge.
        int drawX = x - (((flags & 0x01000000) != 0) ? (width - frameInfo[frameIndex + 2]) : frameInfo[frameIndex + 2]);
        int drawY = y - frameInfo[frameIndex + 3];
        
        // Clipping check
        if (drawX + width < g.getClipX() || drawY + height < g.getClipY() ||
            drawX >= g.getClipX() + g.getClipWidth() || drawY >= g.getClipY() + g.getClipHeight()) {
            return;
        }
        
        // In free-camera mode, the last loaded palette always replaces the selected one.
        short[] palette = GameEngine.freeCamera ? palettes[paletteCount - 1] : palettes[paletteIndex];
        if (palette == null) {
            return;
        }
        
        int pixelCount = width * height;
        if ((pixelCount & 1) != 0) {
            pixelCount++;
        }
        pixelCount >>= 1;
        
        int offset = frameOffsets[frameIndex >> 2];
        int bufferPos = 0;
        
        for (int i = offset; i < pixelCount + offset; i++) {
            // The high nibble is the left pixel of each pair.
            pixelBuffer[bufferPos++] = palette[(pixelData[i] & 0xF0) >> 4];
            pixelBuffer[bufferPos++] = palette[pixelData[i] & 0x0F];
        }
        
        // Mode 0 stretches the frame vertically by 292/256
        if (scaleMode == 0) {
            // For example, a height of 20 becomes 20 * 292 / 256 = 22.
            int tempHeight = height * 292 / 256;
            if (tempHeight * width > pixelBuffer.length) {
                short[] stretched = new short[tempHeight * width];
                System.arraycopy(pixelBuffer, 0, stretched, 0, pixelBuffer.length);
                pixelBuffer = stretched;
            }
            // Rows are filled from the bottom up so each source row, at or above its target, is
            // read before it is overwritten; row 0 is left as is.
            for (int i = tempHeight - 1; i > 0; i--) {
                for (int j = 0; j < width; j++) {
                    pixelBuffer[i * width + j] = pixelBuffer[i * height / tempHeight * width + j];
                }
            }
            // Shifted up two pixels, as well as stretched.
            drawY -= 2;
            height = tempHeight;
        }
        
        // The row stride equals the width because the buffer is packed from index 0.
        DirectUtils.getDirectGraphics(g).drawPixels(
            pixelBuffer, 
            hasTransparency, 
            0, 
            width, 
            drawX, 
            drawY, 
            width, 
            height, 
            ((flags & 0x01000000) != 0) ? DirectGraphics.FLIP_HORIZONTAL : 0, 
            DirectGraphics.TYPE_USHORT_4444_ARGB
        );
    }

    static final Sprite getSprite(int index) {
        // Any index outside 0..17 yields null.
        return (index >= 0 && index < 18) ? sprites[index] : null;
    }
}
