/*
 * Converts the text sources into the binaries the jar ships: main reads each source through lines,
 * turns it into entries with sprite, tiles, font, mission or images, and joins lists of entries
 * with pack, which prefixes an offset table. The static src must be set by main before any reader
 * runs. tiles must run before mission, because mission maps each map character through the tileIds
 * table that tiles fills. Numbers go through num, which accepts decimal or 0x hex; le writes the
 * little-endian fields, while object values and PNG chunk fields are written big-endian by hand.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Builds the game's data packs from the plain-text sources in the data folder (each source
 * format is told at the method that reads it) and writes them to the jar's root: /s,
 * /spetsnaz, /mood, /gatling, /obj_fan, /obj_arrows, /d, /l and /i. Run by the Maven build:
 * java tools/Packer.java data target/classes
 */
public class Packer {
    static Path src;
    /**
     * Maps each tile character to its tile index in tiles.txt order; a character listed twice
     * keeps the later index.
     */
    static Map<Character, Integer> tileIds = new HashMap<>();

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        List<byte[]> sprites = new ArrayList<>();
        for (int i = 0; i <= 12; i++) {
            sprites.add(sprite(i));
        }
        Files.write(out.resolve("s"), pack(sprites));
        String[] singles = {"spetsnaz", "mood", "gatling", "obj_fan", "obj_arrows"};
        int[] singleIds = {15, 13, 14, 16, 17};
        for (int i = 0; i < singles.length; i++) {
            Files.write(out.resolve(singles[i]), pack(List.of(sprite(singleIds[i]))));
        }
        // /d order: the tile sheet at 0, the cell-type table at 1, one entry per sounds.txt line
        // of hex bytes, then the font last.
        List<byte[]> d = new ArrayList<>(tiles());
        for (String line : lines("d/sounds.txt")) {
            d.add(hex(line));
        }
        d.add(font());
        Files.write(out.resolve("d"), pack(d));
        List<byte[]> maps = new ArrayList<>(), objects = new ArrayList<>(), texts = new ArrayList<>();
        for (int m = 1; m <= 6; m++) {
            mission(lines("l/mission" + m + ".txt"), maps, objects, texts);
        }
        // /l holds the six maps, then the six object lists, then the six text blocks, so mission m
        // has its map at m-1, its objects at m+5 and its text at m+11.
        maps.addAll(objects);
        maps.addAll(texts);
        Files.write(out.resolve("l"), pack(maps));
        // /i is no pack: the PNGs are joined back to back, each padded to the length its image
        // line gives.
        Files.write(out.resolve("i"), images());
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            // Only a ';' in the first column drops a line; blank lines stay, and inside a [text]
            // section each becomes an empty CRLF line.
            if (!line.startsWith(";")) {
                result.add(line);
            }
        }
        return result;
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static byte[] hex(String line) {
        String[] parts = line.trim().split("\\s+");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    /** u16 count, count u32 offsets from the data start (the last one is the end), the data. */
    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The count is entries plus one because one more offset than entries is written, the last
        // being the total data size; entries of 3 and 5 bytes give count 3 and offsets 0, 3, 8.
        le(out, entries.size() + 1, 2);
        int offset = 0;
        for (byte[] entry : entries) {
            le(out, offset, 4);
            offset += entry.length;
        }
        le(out, offset, 4);
        for (byte[] entry : entries) {
            out.writeBytes(entry);
        }
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // write keeps only the low 8 bits, so byte i is emitted least significant first;
            // 0x1234 over 2 bytes gives 34 12.
            out.write(value >> (8 * i));
        }
    }

    /** Fills a w x h index grid: "c" then any number of "rect x y w h c". */
    static int[] shape(String[] t, int from, int w, int h) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, num(t[from]));
        // Rects come in groups of six tokens whose first token is not checked; a short trailing
        // group is skipped, later rects paint over earlier ones, and edges are clipped to the
        // grid.
        for (int i = from + 1; i + 5 < t.length; i += 6) {
            int rx = num(t[i + 1]), ry = num(t[i + 2]), rw = num(t[i + 3]), rh = num(t[i + 4]);
            for (int y = Math.max(0, ry); y < Math.min(h, ry + rh); y++) {
                for (int x = Math.max(0, rx); x < Math.min(w, rx + rw); x++) {
                    px[y * w + x] = num(t[i + 5]);
                }
            }
        }
        return px;
    }

    /**
     * data/sprites/N.txt: "palette" lines of ARGB 4444 colours, "frame w h anchorX anchorY shape"
     * lines and "action" lines of cells frame,ticks[,eventTick,eventValue].
     */
    static byte[] sprite(int id) throws IOException {
        List<int[]> palettes = new ArrayList<>();
        ByteArrayOutputStream pixels = new ByteArrayOutputStream(), frames = new ByteArrayOutputStream();
        List<String[]> actions = new ArrayList<>();
        int frameCount = 0, cells = 0;
        for (String line : lines("sprites/" + id + ".txt")) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("palette")) {
                int[] p = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) {
                    p[i - 1] = Integer.parseInt(t[i], 16);
                }
                palettes.add(p);
            } else if (t[0].equals("frame")) {
                int w = num(t[1]), h = num(t[2]);
                int[] px = shape(t, 5, w, h);
                for (int i = 0; i < px.length; i += 2) {
                    // Two 4-bit indices share a byte, the even pixel high; an odd count fills the
                    // last low nibble with 0, so indices 3, 5, 7 give 0x35 0x70.
                    pixels.write(px[i] << 4 | (i + 1 < px.length ? px[i + 1] : 0));
                }
                frames.write(w);
                frames.write(h);
                frames.write(num(t[3]));
                frames.write(num(t[4]));
                frameCount++;
            } else if (t[0].equals("action")) {
                actions.add(t);
                cells += t.length - 1;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output: u32 pixel size; palette count and colours per palette as bytes; the u16 colours;
        // the packed pixels; u16 frame count with 4 bytes per frame (w, h, anchors); u16 action
        // and cell totals; then per action a cell-count byte and 4 bytes per cell.
        le(out, pixels.size(), 4);
        out.write(palettes.size());
        // The first palette's length stands for all, so each palette line needs that many colours;
        // a file with no palette line throws here.
        out.write(palettes.get(0).length);
        for (int[] p : palettes) {
            for (int c : p) {
                le(out, c, 2);
            }
        }
        out.writeBytes(pixels.toByteArray());
        le(out, frameCount, 2);
        out.writeBytes(frames.toByteArray());
        le(out, actions.size(), 2);
        le(out, cells, 2);
        for (String[] a : actions) {
            out.write(a.length - 1);
            for (int i = 1; i < a.length; i++) {
                String[] c = a[i].split(",");
                out.write(num(c[0]));
                // Ticks are stored times 6, so 2 gives 12 and 43 or more overflow the byte;
                // missing event fields are written as 0xFF.
                out.write(num(c[1]) * 6);
                out.write(c.length > 2 ? num(c[2]) : 0xFF);
                out.write(c.length > 3 ? num(c[3]) : 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * data/d/tiles.txt: a "palette" line of RGB 444 colours, then "tile char types shape" lines,
     * the four cell types top-left, top-right, bottom-left, bottom-right. Gives /d 0 and 1.
     */
    static List<byte[]> tiles() throws IOException {
        int[] palette = null;
        List<int[]> pixels = new ArrayList<>(), types = new ArrayList<>();
        for (String line : lines("d/tiles.txt")) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("palette")) {
                palette = new int[t.length - 1];
                for (int i = 1; i < t.length; i++) {
                    palette[i - 1] = Integer.parseInt(t[i], 16);
                }
            } else if (t[0].equals("tile")) {
                tileIds.put(t[1].charAt(0), pixels.size());
                types.add(new int[] {num(t[2]), num(t[3]), num(t[4]), num(t[5])});
                pixels.add(shape(t, 6, 16, 16));
            }
        }
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        for (int[] px : pixels) {
            for (int i = 0; i < px.length;) {
                int run = 1;
                // Runs stop at 127 and never cross a tile, so a run is the byte 128 + run, in
                // 130..255, followed by the index, e.g. five 3s give 133 3; single pixels are
                // written as the bare index.
                while (i + run < px.length && px[i + run] == px[i] && run < 127) {
                    run++;
                }
                if (run > 1) {
                    rle.write(128 + run);
                    rle.write(px[i]);
                } else {
                    rle.write(px[i]);
                }
                i += run;
            }
        }
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        // u16 header: RLE size, a width of 16 per tile as if the tiles sat in one row, height 16
        // and palette size, then the colours and RLE bytes; without a palette line palette is null
        // and this throws.
        le(sheet, rle.size(), 2);
        le(sheet, pixels.size() * 16, 2);
        le(sheet, 16, 2);
        le(sheet, palette.length, 2);
        for (int c : palette) {
            le(sheet, c, 2);
        }
        sheet.writeBytes(rle.toByteArray());
        // The type table lays tiles out 15 per row, each a 2x2 block of cell types, so a table row
        // is 30 bytes with two table rows per tile row; rows rounds up, so 16 tiles give 2.
        int rows = (pixels.size() + 14) / 15;
        byte[] table = new byte[rows * 2 * 30];
        for (int t = 0; t < types.size(); t++) {
            for (int cell = 0; cell < 4; cell++) {
                // E.g. tile 16, cell 3 (bottom right), sits in column 1 of tile row 1: (1*2 + 1) +
                // (1*2 + 1)*30 = 93.
                table[(t % 15) * 2 + (cell & 1) + ((t / 15) * 2 + (cell >> 1)) * 30] = (byte) types.get(t)[cell];
            }
        }
        return List.of(sheet.toByteArray(), table);
    }

    /**
     * data/d/font.txt: one glyph a line for ASCII 33..127, the character then its rows of '#'
     * and '.', top row first. 96 glyphs of 8 row bytes (bit 0 left), widths, heights.
     */
    static byte[] font() throws IOException {
        // 960 bytes: 96 glyphs times 8 rows fill 0..767, widths fill 768..863 and heights fill
        // 864..959.
        byte[] font = new byte[960];
        for (String line : lines("d/font.txt")) {
            if (line.isEmpty()) {
                continue;
            }
            // The index is the character code minus 32, so '!' lands at 1 and code 127 at 95;
            // substring(2) skips the character and one separator.
            int g = line.charAt(0) - 32;
            String[] rows = line.substring(2).trim().split("\\s+");
            for (int r = 0; r < rows.length; r++) {
                for (int x = 0; x < rows[r].length(); x++) {
                    if (rows[r].charAt(x) == '#') {
                        // Column x sets bit x, putting the leftmost pixel in bit 0; a glyph holds
                        // at most 8 rows of 8 columns, and its width is taken from the first row.
                        font[g * 8 + r] |= 1 << x;
                    }
                }
            }
            font[768 + g] = (byte) rows[0].length();
            font[864 + g] = (byte) rows.length;
        }
        return font;
    }

    /**
     * data/l/missionN.txt: "[map]" rows of tile characters, "[objects]" lines of u16 values
     * (type x y extras), "[text]" messages, an empty line after each; \1 and \2 pick colours.
     */
    static void mission(List<String> lines, List<byte[]> maps, List<byte[]> objects, List<byte[]> texts) {
        List<String> map = new ArrayList<>();
        ByteArrayOutputStream obj = new ByteArrayOutputStream(), text = new ByteArrayOutputStream();
        String section = "";
        for (String line : lines) {
            if (line.startsWith("[")) {
                section = line;
            } else if (section.equals("[map]") && !line.isEmpty()) {
                map.add(line);
            } else if (section.equals("[objects]") && !line.isBlank()) {
                String[] t = line.trim().split("\\s+");
                // Each record is a count byte then big-endian u16 values, so '3 0x10 5' gives 03
                // 00 03 00 10 00 05.
                obj.write(t.length);
                for (String v : t) {
                    obj.write(num(v) >> 8);
                    obj.write(num(v));
                }
            } else if (section.equals("[text]")) {
                // The two-character sequences backslash 1 and backslash 2 become control bytes 1
                // and 2; text is stored as ISO-8859-1 with CRLF after every line.
                text.writeBytes(line.replace("\\1", "\1").replace("\\2", "\2").getBytes(StandardCharsets.ISO_8859_1));
                text.write('\r');
                text.write('\n');
            }
        }
        byte[] m = new byte[2 + map.size() * map.get(0).length()];
        m[0] = (byte) map.get(0).length();
        m[1] = (byte) map.size();
        for (int y = 0; y < map.size(); y++) {
            for (int x = 0; x < m[0]; x++) {
                // A map character with no tile line has no tileIds entry, so the null fails to
                // unbox and the build stops; each row is read only up to the first row's width.
                m[2 + y * m[0] + x] = (byte) (int) tileIds.get(map.get(y).charAt(x));
            }
        }
        maps.add(m);
        objects.add(obj.toByteArray());
        texts.add(text.toByteArray());
    }

    /**
     * data/i.txt: "image length w h colour" then "rect x y w h colour" and "tri x1 y1 x2 y2 x3
     * y3 colour" lines; each PNG is padded with an ancillary chunk to its length.
     */
    static byte[] images() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage img = null;
        Graphics2D g = null;
        int length = 0;
        for (String line : lines("i.txt")) {
            String[] t = line.trim().split("\\s+");
            // An image or end line first writes out the image in progress, so the last image is
            // written only when an end line follows it.
            if (t[0].equals("image") || t[0].equals("end")) {
                if (img != null) {
                    out.writeBytes(png(img, length));
                }
                if (t[0].equals("end")) {
                    break;
                }
                length = num(t[1]);
                img = new BufferedImage(num(t[2]), num(t[3]), BufferedImage.TYPE_INT_RGB);
                g = img.createGraphics();
                g.setColor(new Color(Integer.parseInt(t[4], 16)));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
            } else if (t[0].equals("rect")) {
                g.setColor(new Color(Integer.parseInt(t[5], 16)));
                g.fillRect(num(t[1]), num(t[2]), num(t[3]), num(t[4]));
            } else if (t[0].equals("tri")) {
                g.setColor(new Color(Integer.parseInt(t[7], 16)));
                g.fillPolygon(new int[] {num(t[1]), num(t[3]), num(t[5])}, new int[] {num(t[2]), num(t[4]), num(t[6])}, 3);
            }
        }
        return out.toByteArray();
    }

    static byte[] png(BufferedImage img, int length) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        ImageIO.write(img, "png", raw);
        byte[] p = raw.toByteArray();
        // The added chunk costs 12 bytes beyond its data (length, type, CRC), so a 900-byte PNG
        // with length 1000 gets pad 88 and comes out at exactly 1000.
        int pad = length - p.length - 12;
        if (pad < 0) {
            throw new IOException("image larger than " + length + " bytes: " + p.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last 12 bytes of a PNG are its IEND chunk, so the pad chunk goes just before it and
        // IEND is copied back after.
        out.write(p, 0, p.length - 12);
        byte[] chunk = new byte[4 + pad];
        // A lowercase first letter in the type marks the chunk ancillary, which PNG decoders may
        // skip; its data is pad zero bytes, and the CRC covers type and data as PNG requires.
        System.arraycopy("paDd".getBytes(StandardCharsets.US_ASCII), 0, chunk, 0, 4);
        CRC32 crc = new CRC32();
        crc.update(chunk);
        for (int i = 3; i >= 0; i--) {
            out.write(pad >> (8 * i));
        }
        out.writeBytes(chunk);
        for (int i = 3; i >= 0; i--) {
            out.write((int) (crc.getValue() >> (8 * i)));
        }
        out.write(p, p.length - 12, 12);
        return out.toByteArray();
    }
}
