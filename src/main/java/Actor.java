/*
 * Implements the game's objects as one Actor class. A short type code selects each object's setup
 * in the constructor, its per-tick behaviour in update() and its drawing in paint(). Positions are
 * 24.8 fixed point relative to a parent chain, so drawing and culling add each ancestor's pixel
 * offset, and updateBounds turns the current frame box into cullFlags that checkContact later
 * reads as on-screen and proximity tests. The player, soldiers, turrets, lifts, doors, beams,
 * searchlights, mines, shots and bombs each run a small state machine over the state byte and the
 * params array. They interact through GameEngine's 64-slot actors table, the static alert
 * countdown and the tile map read with tileAt and tileAtPixel. Animation comes from the sprite's
 * groupRanges and cellData tables: drawSprite advances frames, while isAnimEnd and cellValue let
 * handlers react to the last frame and to per-frame event values.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class Actor {

    /**
     * Shifting right by 8 gives pixels and by 11 gives 8-pixel tile indices, so 0x0100 is one
     * pixel and 0x0800 one tile. The values are relative to parent: drawing and updateBounds add
     * the pixel position of every ancestor.
     */
    int posX, posY;         // 24.8 fixed point
    /**
     * Same 24.8 units, added to posX and posY by the movement code once per tick; 0x0400, for
     * example, moves 4 pixels per tick.
     */
    int velocityX, velocityY;
    /**
     * Bit 0x1000000 is the facing bit: when set, shots travel toward smaller x, probes look left
     * and getBounds mirrors the box. 0x2000000 flips the box vertically, 0x04000000 stops
     * drawSprite from drawing, 0x08000000 stops the animation from advancing, 0x10000000 lets it
     * advance while paused, and 0x40000000 lets a shot hit the player.
     */
    int flags;
    /**
     * Type code fixed at construction. Besides exact values, three bits act as categories: 0x1000
     * marks enemies that hear shots and can be stunned; 0x0400 marks actors that beams, mines,
     * doors and the held-enemy aim look at; 0x0800 marks actors that shots can hit.
     */
    short type;
    /**
     * Pairs a lift or door with its saved entry in GameEngine; a switch of type 0x0009 finds its
     * lift by comparing this value with its own params[0].
     */
    short linkId;
    /**
     * Bit 0x04 is set when the box touches the drawing area, 0x01 for 0x1000 types inside a wider
     * area and 0x02 for 0x0400 types inside a narrower one; updateBounds rebuilds it and
     * checkContact reads it.
     */
    byte cullFlags;
    /**
     * State-machine index whose meaning depends on type; the main constructor seeds it from
     * startAction.
     */
    byte state;
    /**
     * Player movement bits: 0x01 selects the low actions (4, 7, 8, 19), 0x02 is set while the
     * weapon is raised, 0x04 while hanging from a ledge, 0x08 while a lift holds the player
     * (cleared at the end of every updateState), and 0x10 while in the air.
     */
    byte moveFlags;
    /**
     * Multi-purpose counter: health for the player, soldiers and turrets, where 0 or less means
     * dead; remaining ticks for a shot; fade ticks for a bomb.
     */
    short timer;
    /**
     * groupRanges holds two entries per action (frame count, first cell). cellData holds four
     * bytes per cell: frame id, ticks per frame (0 holds the frame), the tick on which an event
     * fires, and the event value.
     */
    Sprite sprite;
    /**
     * Animation group index; change it through setAction so that the frame and tick restart.
     */
    short action;
    short frameIndex;
    short frameTick;
    /**
     * Scratch box shared by getBounds and updateBounds. Callers receive this same array and
     * several of them overwrite entries, so a value read from it is only good until the next
     * getBounds or updateBounds on the same actor.
     */
    int[] bounds;
    /**
     * Per-type data whose size and first values are set by the constructor's case for the type;
     * type 0x000C allocates none.
     */
    int[] params;           // extended state data
    /**
     * Actor whose position this one is relative to; drawing walks the whole parent chain.
     */
    Actor parent;           // linked actor
    /**
     * Second actor tied to this one: the held enemy for the player, the on-screen cue for soldiers
     * (see showCue), the spawned soldier for a spawner, and the shooter for a shot.
     */
    Actor partner;          // paired actor
    /**
     * Enemy the player turns toward while holding another one; pursue picks and drops it.
     */
    Actor target;           // lock-on target

    // results of scanObstacle
    static int scanStep;
    /**
     * dirX and dirY hold the push direction per axis (-1, 0 or 1) and scanStep the distance in
     * pixels; resolveCollision reads them right after scanObstacle returns.
     */
    static int dirX;
    static int dirY;
    /**
     * Alarm countdown shared by all actors. alertEnemies sets it to 120, and the code here treats
     * 0 as quiet; patrol and turret waits are halved while it is nonzero.
     */
    static int alert = 0;

    //====================================================================
    // CONSTRUCTORS
    //====================================================================

    Actor() {}

    /**
     * Registers the actor with GameEngine and then applies per-type setup. x and y are in pixels,
     * and data carries type-specific values, so every case that reads data needs an array long
     * enough for it; types 0x0001, 0x000B and unlisted types accept null.
     */
    Actor(int actorType, int spriteId, Actor parentObj,
          int x, int y, int startAction, boolean asPlayer, int[] data) {
        this.posX = x << 8;
        this.posY = y << 8;
        this.type = (short) actorType;
        // All three contact bits start set, so checkContact reports true until updateBounds
        // computes real values.
        this.cullFlags = 0x07;
        this.state = (byte) startAction;
        this.parent = parentObj;
        // The sprite must be set before the setAction calls below, which read sprite.groupRanges.
        this.sprite = Sprite.getSprite(spriteId);
        this.bounds = new int[4];
        // Registered before the type switch; the 0x000C case then moves the actor from this list
        // to the overlay list.
        GameEngine.addActor(this, asPlayer);

        switch (this.type) {
            case 0x0001: // player
                // Player slots: [0] counts down after a hit and blocks small hits while nonzero,
                // [1] is a countdown that makes a jump start at frame 1 while nonzero, [2] holds
                // death-flight ticks, [3] the ground height where the last fall began, and [4]
                // charges spent by the 0x28000 keys.
                params = new int[5];
                break;

            case 0x0007: // beam
                params = new int[8];
                // Beam slots: [0],[1] full end point in 24.8, [2] ticks on, [3] ticks off, [4] 0
                // off, 1 on, 2 tripped, [5] tick counter, [6],[7] end point after clipping against
                // actors.
                params[0] = data[0] << 8;
                params[1] = data[1] << 8;
                params[2] = data[2];
                params[3] = data[3];
                // The action chosen below is 0 when the end lies to the left, 1 to the right, 2
                // straight below and 3 straight above; a start of (40, 10) with end (40, 60) has
                // equal x and y not greater, giving 2.
                params[4] = 1;
                params[5] = 0;
                params[6] = params[0]; // beam end x
                params[7] = params[1]; // beam end y
                // Pick the action from the beam direction
                setAction(x == data[0] ? (y > data[1] ? 3 : 2)
                    : (x > data[0] ? 0 : 1));
                break;

            case 0x0008:
                // Searchlight slots: [0] ticks on frame 0, [1] ticks on frames 1 and 3, [2] ticks
                // on frame 2, [3] tick counter, or -100 once disabled. The freeze bit keeps
                // drawSprite from advancing frames, so only updateSearchlight changes frameIndex.
                params = new int[4];
                params[0] = data[0];
                params[1] = data[1];
                params[2] = data[2];
                params[3] = 0;
                flags |= 0x08000000;
                setAction(0);
                break;

            case 0x0009:
                // Switch slots: [0] event id, also matched against a lift's linkId; [1] nonzero
                // for the second mode (other palette, prompt 2 or 4); [2] message number plus one;
                // [3] pending action; [4] ticks to wait for the lift.
                params = new int[5];
                params[0] = data[0];
                params[1] = data[1];
                params[2] = data[2];
                break;

            case 0x000A: // lift
                // Lift slots: [0] top and [1] bottom in pixels, [2] phase 0 to 5, [3] set while
                // the current trip was started by stepping on. For data[0] = 5 the top is 5 * 16 -
                // 1 = 79.
                params = new int[4];
                params[0] = data[0] * 16 - 1;
                params[1] = data[1] * 16 - 1;
                linkId = (short) data[2];
                // Restore a saved position for this link
                for (int i = 0; i < 8; i++) {
                    // savedLiftPositions holds 8 (link id, pixel y) pairs. The last matching pair
                    // wins.
                    if (GameEngine.savedLiftPositions[i*2] == linkId) {
                        posY = GameEngine.savedLiftPositions[i*2+1] << 8;
                    }
                }
                // Starts resting at the bottom (phase 3) when the restored height is past the
                // midpoint, otherwise at the top (phase 0). With top 79 and bottom 159 the
                // midpoint is 119, so a saved y of 150 gives phase 3.
                if ((posY >> 8) > (params[0] + params[1]) / 2)
                    params[2] = 3;
                setAction(0);
                break;

            case 0x000B:
                // Effect slot [0] becomes 1 when the animation ends, and the actor removes itself
                // on the update after. data[0] picks the action and data[1] is ORed into flags;
                // without data the effect plays action 0.
                params = new int[1];
                params[0] = 0;
                if (data != null)
                {
                    setAction(data[0]);
                    flags |= data[1];
                }
                break;

            case 0x000C:
                setAction(data[0]);
                // frameIndex is set after setAction, which would otherwise reset it to 0.
                frameIndex = (short) data[1];
                if (data[2] == 0) {
                    flags |= 0x08000000;
                    // Now draws via overlay rendering
                    GameEngine.removeActor(this);
                    GameEngine.addOverlay(this);
                }
                break;

            case 0x000D:
                // Spawner slots [0] to [2] are handed to each spawned soldier as its left edge,
                // right edge and the wait used at both ends.
                params = new int[3];
                params[0] = data[0];
                params[1] = data[1];
                params[2] = data[2];
                partner = null;
                setAction(1);
                break;

            case 0x000E: // trigger zone
                // Zone slots: [0],[1] right and bottom edges in 24.8, with posX, posY as the
                // top-left corner; [2],[3] event or checkpoint values; [4] nonzero removes the
                // zone after its first trigger. state, taken from startAction, selects what the
                // zone does.
                params = new int[6];
                params[0] = data[0] << 8;
                params[1] = data[1] << 8;
                params[2] = data[2];
                params[3] = data[3];
                params[4] = data[4];
                params[5] = 0; // player inside flag
                break;

            case 0x0010:
                params = new int[1];
                timer = 0;
                // A nonzero data[0] throws toward smaller x with the facing bit set; both speeds
                // start at 4 pixels per tick.
                velocityX = (data[0] != 0) ? -0x0400 : 0x0400;
                velocityY = 0x0400;
                flags |= 0x20000000;
                if (data[0] != 0) flags |= 0x1000000;
                setAction(0);
                break;

            case 0x0805:
                // Door slot [0] is the push direction used by pushOthers and flipped by
                // switchMode.
                params = new int[1];
                params[0] = data[0];
                linkId = (short) data[1];
                setAction(0);
                for (int i = 0; i < 8; i++)
                {
                    // savedDoorFrames holds 8 (link id, frame) pairs.
                    if (GameEngine.savedDoorFrames[i*2] == linkId)
                        frameIndex = GameEngine.savedDoorFrames[i*2+1];
                }
                break;

            case 0x0C04:
                params = new int[5];
                params[0] = data[0];
                params[1] = data[1];
                setAction(0);
                // Aligns to the 8-pixel column and adds 3 pixels: x = 21 gives 0x1500 & -2048 =
                // 0x1000, plus 0x300, which is 19 pixels. timer is the turret's health; params[1]
                // is the wait on frame 0 and params[0] the wait on frame 4.
                posX &= -2048;
                posX += 768;
                timer = 10;
                break;

            case 0x1C03:
                // 0x1C03 falls through, so its health ends at 1 + 2 = 3, against 2 for 0x1C02,
                // whose timer starts at 0.
                timer = 1;
            case 0x1C02:
                timer += 2;
                // Snap to tile boundary, 256-offset
                posY = ((posY + 2048) & -4096) - 256;
                // The snap above rounds y to the nearest 16 pixels and lifts it by one: y = 41 px
                // gives (0x2900 + 0x800) & -4096 = 0x3000, minus 0x100, which is 47 px. Soldier
                // slots: [0],[1] patrol edges in pixels, [3] wait at the left end, [2] wait at the
                // right end, [4] stun end in seconds, [5] counter, [6] patrol phase (1 walks
                // right), [7] ground height to land back on after a throw.
                params = new int[8];
                params[0] = data[0];
                params[1] = data[1];
                params[3] = data[2];
                params[2] = data[3];
                params[6] = 1;
                params[7] = posY;
                // A nonzero data[4] starts the soldier in state 0x17, which the shot constructor
                // and a running alarm end.
                if (data[4] != 0)
                {
                    setAction(3);
                    state = 0x17;
                }
                break;

            default:
                break;
        }
    }

    // Shot line (type 0x000F) fired by shooter
    Actor(Actor shooter, int x, int y, boolean bFlip, boolean visualFlag, int color)
    {
        // Creates a shot line travelling from the shooter. Unlike the main constructor, x and y
        // arrive already in 24.8 and are stored as given.
        type = 0x000F;
        partner = shooter;
        posX = x;
        posY = y;
        params = new int[3];
        params[0] = x; // origin x
        params[1] = 0x18; // drawn length
        params[2] = color;
        timer = 7; // lifetime
        flags |= 0x20000000;
        if (bFlip)
        {
            flags |= 0x1000000;
        }
        if (visualFlag)
        {
            flags |= 0x40000000; // can hit the player
        }
        state = 0x1F;
        // Positioned relative to the camera target, so the shot's coordinates share that frame.
        parent = GameEngine.cameraTarget;
        GameEngine.addActor(this, true);
        GameEngine.lastHealth = -1;
        GameEngine.playSound(6);

        // The shot is heard by the enemies on screen
        boolean heard = false;
        // Each on-screen enemy other than the shooter reacts. One in state 0x17 always wakes. With
        // no alarm running, one searching in 0x13 switches to 0x16 and marks the shot as heard,
        // and one patrolling in 0x12 turns to attack. Type 0x1C03 attacks through engage; others
        // go to search with the counter reset.
        for (int i = 0; i < 64; i++)
        {
            Actor actor = GameEngine.actors[i];
            if (actor == null || (actor.type & 0x1000) == 0
                || actor == partner)
            {
                continue;
            }
            if (!actor.checkContact(0))
            {
                continue;
            }
            if (actor.state == 0x17)
            {
                GameEngine.playSound(1);
                actor.showCue(1);
                if (actor.type == 0x1C03)
                {
                    actor.engage();
                }
                else
                {
                    actor.params[5] = 0;
                    actor.state = 0x13;
                }
            }
            else if (alert == 0)
            {
                if (actor.state == 0x13)
                {
                    if (actor.type != 0x1C03)
                    {
                        actor.state = 0x16;
                        heard = true;
                    }
                }
                else if (actor.state == 0x12)
                {
                    GameEngine.playSound(1);
                    actor.showCue(1);
                    if (actor.type == 0x1C03)
                    {
                        actor.engage();
                    }
                    else
                    {
                        actor.params[5] = 0;
                        actor.state = 0x13;
                    }
                }
            }
        }
        // The alarm is raised once after the loop, and not while the player is holding an enemy
        // (state 0x19).
        if (heard && GameEngine.player.state != 0x19)
        {
            alertEnemies();
        }
        if ((flags & 0x1000000) != 0)
        {
            posX += 4096;
        }
        else
        {
            posX -= 4096;
        }
    }

    //====================================================================
    // UTILITY
    //====================================================================

    final void setAction(int act)
    {
        // Actions above groupRanges.length / 2 are ignored, and setting the current action again
        // keeps its frame and tick, so handlers can call this every tick without restarting the
        // animation.
        if (act > sprite.groupRanges.length / 2)
        {
            return;
        }
        if (act == action)
        {
            return;
        }
        action = (short) act;
        frameIndex = 0;
        frameTick = 0;
    }

    /**
     * True on the last frame of the action: at once when that frame's tick count is 0, otherwise
     * on the tick just before drawSprite would wrap. A frame with 4 ticks is at its end when
     * frameTick is 3. The & 0xFF reads the byte as unsigned.
     */
    private final boolean isAnimEnd()
    {
        if (frameIndex != sprite.groupRanges[action * 2] - 1)
        {
            return false;
        }
        if (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 1] == 0)
        {
            return true;
        }
        if (frameTick != ((short) (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 1] - 1) & 0xFF))
        {
            return false;
        }
        return true;
    }

    // Event value of the current frame on its trigger tick, 0xFF if none
    private final short cellValue()
    {
        // Returns the event value only while frameTick equals byte 2 of the current cell; callers
        // compare the result against 0xFF for "no event".
        if (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 2] == 0xFF)
        {
            return 0xFF;
        }
        if (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 2] != frameTick)
        {
            return 0xFF;
        }
        return (short)(sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 3] & 0xFF);
    }

    final int[] getBounds()
    {
        if (bounds == null)
        {
            bounds = new int[4];
        }
        if (sprite != null)
        {
            // frameInfo holds four values per frame: width, height, and anchor x and y measured
            // from the top-left. Unmirrored, the box starts anchor pixels left of posX; mirrored,
            // it ends anchor pixels right of it. Width 10 and anchor 4 at x = 100 give 96..106, or
            // 94..104 mirrored.
            int offset = (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4] & 0xFF) * 4 & 0xFFF;
            if ((flags & 0x1000000) != 0) // mirrored
            {
                bounds[0] = posX + (sprite.frameInfo[offset+2] << 8) - (sprite.frameInfo[offset] << 8);
                bounds[2] = posX + (sprite.frameInfo[offset+2] << 8);
            }
            else
            {
                bounds[0] = posX - (sprite.frameInfo[offset+2] << 8);
                bounds[2] = posX - (sprite.frameInfo[offset+2] << 8) + (sprite.frameInfo[offset] << 8);
            }
            if ((flags & 0x2000000) != 0) // flipped vertically
            {
                bounds[1] = posY + (sprite.frameInfo[offset+3] << 8) - (sprite.frameInfo[offset+1] << 8);
                bounds[3] = posY + (sprite.frameInfo[offset+3] << 8);
            }
            else
            {
                bounds[1] = posY - (sprite.frameInfo[offset+3] << 8);
                bounds[3] = posY - (sprite.frameInfo[offset+3] << 8) + (sprite.frameInfo[offset+1] << 8);
            }
        }
        else if (type == 0x000E)
        {
            // A zone without a sprite uses its own corners: top-left from posX, posY and
            // bottom-right from params[0], params[1].
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = params[0];
            bounds[3] = params[1];
        }
        // Returns the shared scratch array itself.
        return bounds;
    }

    private static final boolean boundsOverlap(int[] b1, int[] b2)
    {
        // Edges are inclusive, so boxes that only touch count as overlapping.
        if (b1[0] > b2[2])
        {
            return false;
        }
        if (b1[2] < b2[0])
        {
            return false;
        }
        if (b1[1] > b2[3])
        {
            return false;
        }
        if (b1[3] < b2[1])
        {
            return false;
        }
        return true;
    }

    //====================================================================
    // cullFlags computation
    //====================================================================

    final void updateBounds()
    {
        // Rebuilds cullFlags from the frame box converted to drawing coordinates. Shots always get
        // all three bits.
        if (type == 0x000F)
        {
            cullFlags = 0x07;
            return;
        }

        // camX and camY sum ancestor offsets in pixels, so the box lands in drawing coordinates.
        int camX = 0, camY = 0;
        Actor p = parent;
        while (p != null)
        {
            camX += (p.posX >> 8);
            camY += (p.posY >> 8);
            p = p.parent;
        }

        int[] bounds = getBounds();
        // These overwrite the shared bounds array with pixel values. Pulling the left and top
        // edges back by 128 turns each test against 0 below into an overlap test with the range
        // 0..128: an actor spanning x 150..170 becomes 22..170 and fails, while one at 100..120
        // becomes -28..120 and passes.
        bounds[0] = camX + (bounds[0] >> 8) - 128;
        bounds[1] = camY + (bounds[1] >> 8) - 128;
        bounds[2] = camX + (bounds[2] >> 8);
        bounds[3] = camY + (bounds[3] >> 8);

        // Extend by the beam end
        if (type == 0x0007)
        {
            // The beam's box grows toward its full end point, so a beam counts while any part of
            // it crosses the area; dx and dy are in pixels.
            int dx = params[0] - posX >> 8;
            if (dx < 0)
            {
                bounds[0] += dx;
            }
            else
            {
                bounds[2] += dx;
            }
            int dy = params[1] - posY >> 8;
            if (dy < 0)
            {
                bounds[1] += dy;
            }
            else
            {
                bounds[3] += dy;
            }
        }
        else if (type == 0x0008)
        {
            // Searchlight boxes grow 36 pixels sideways and 48 down, the reach of the cone drawn
            // by drawEffect.
            bounds[0] -= 36;
            bounds[2] += 36;
            bounds[3] += 48;
        }

        cullFlags = 0;
        if (bounds[0] <= 0 && bounds[2] >= 0 &&
            bounds[1] <= 0 && bounds[3] >= 0)
        {
            cullFlags = 0x07;
        }

        // Bit 0x01 uses a wider area, x -48..176 and y -16..144 once the 128 shift is undone; a
        // left edge at 170 pixels still qualifies.
        if ((type & 0x1000) != 0 &&
            bounds[0] <= 48 && bounds[2] >= -48 &&
            bounds[1] <= 16 && bounds[3] >= -16)
        {
            cullFlags |= 0x01;
        }

        // Bit 0x02 uses a narrower band: the left edge must be at most 120 pixels and the right
        // edge at least 8.
        if ((type & 0x0400) != 0 &&
            bounds[0] <= -8 && bounds[2] >= 8 &&
            bounds[1] <= 0 && bounds[3] >= 0)
        {
            cullFlags |= 0x02;
        }
    }

    /**
     * The parameter shadows the type field: 1 reads bit 0x01, 2 reads bit 0x02, and any other
     * value, 0 in the callers here, reads 0x04.
     */
    final boolean checkContact(int type)
    {
        if (type == 1)
        {
            return (cullFlags & 0x01) != 0;
        }
        if (type == 2)
        {
            return (cullFlags & 0x02) != 0;
        }
        return (cullFlags & 0x04) != 0;
    }

    //====================================================================
    // reset for a new placement
    //====================================================================

    final void placeAt(int x, int y, boolean newDir)
    {
        // Resets the player for a new placement and moves the map parent so that the player
        // appears at a fixed spot. It writes params[0] to [3] and reads parent, so it works on the
        // player's params and a non-null parent. The timer restarts health at 3, and alert = 0
        // clears a running alarm.
        timer = 3;
        alert = 0;
        state = 0;
        moveFlags = 0;
        // -1 in params[2] makes a later fatal applyStun return straight to state 0 instead of
        // entering the dying state.
        params[2] = -1;
        params[0] = 0;
        params[1] = 0;
        setAction(0);
        partner = null;
        target = null;
        velocityX = 0;
        velocityY = 0;
        posX = x;
        posY = y;
        params[3] = parent.posY;
        flags = (newDir ? 0x1000000 : 0);
        // Snap to ground
        int px = posX >> 8;
        int py = posY >> 8;
        // First moves down a pixel at a time until either foot pixel (x - 1 or x) is solid, then
        // moves back up until both are clear, which leaves the feet one pixel above ground. The
        // first loop ends only when it reaches a solid pixel below.
        while (true)
        {
            int tA = GameEngine.tileAtPixel(px - 1, py);
            int tB = GameEngine.tileAtPixel(px, py);
            if (isSolidTile(tA) || isSolidTile(tB))
            {
                break;
            }
            py++;
        }
        while (true)
        {
            int tA = GameEngine.tileAtPixel(px - 1, py);
            int tB = GameEngine.tileAtPixel(px, py);
            if (isSolidTile(tA) || isSolidTile(tB))
            {
                py--;
            }
            else
            {
                break;
            }
        }
        posY = py << 8;
        // Position the map relative to the player
        parent.posX = -posX + (newDir ? 0x6000 : 0x2000);
        parent.posY = -posY + 0x2800;
    }

    //====================================================================
    // per-state handlers
    //====================================================================

    // Whether the player can reach this actor at height y
    private boolean canStandAt(int y)
    {
        // Used by soldiers as a sight test: true when this actor is on screen and the player's
        // canReachPoint accepts this actor's x at height y, looking the way this actor faces.
        if (!checkContact(0)) 
        {
            return false;
        }
        return GameEngine.player.canReachPoint(posX, y, (flags & 0x1000000) != 0);
    }

    /**
     * Tests whether a viewer at (x, y) looking left (bFlipDir) or right can reach this actor's box
     * along one tile row. y must lie within the box's height. The gap runs from x to the box's
     * left edge when looking left, or from its right edge when looking right; it must be
     * non-negative and at most 42 pixels when the box faces the same way as bFlipDir, 102
     * otherwise. Every tile from the viewer's column toward the box must then be non-solid.
     */
    private final boolean canReachPoint(int x, int y, boolean bFlipDir)
    {
        // A player in state 0x0D cannot be reached.
        if (state == 0x0D)
        {
            return false;
        }
        int[] bounds = getBounds();
        if ((bounds[1] <= y) && bounds[3] >= y)
        {
            int gap = (bFlipDir ? x - bounds[0] : bounds[2] - x);
            if (gap < 0)
            {
                return false;
            }
            if (gap > (((flags & 0x1000000) != 0) == bFlipDir ? 0x2A00 : 0x6600))
            {
                return false;
            }
            // Pixels are rounded up to whole tiles: a gap of 0x2100 (33 px) becomes (33 + 7) >> 3
            // = 5 tiles to scan.
            gap = (gap >> 8) + 7 >> 3;
            int tx = x >> 11;
            int ty = y >> 11;
            if (bFlipDir)
            {
                for (int i = 0; i < gap; i++)
                {
                    if (isSolidTile(GameEngine.tileAt(tx - i, ty)))
                    {
                        return false;
                    }
                }
            }
            else
            {
                for (int i = 0; i < gap; i++)
                {
                    if (isSolidTile(GameEngine.tileAt(tx + i, ty)))
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Routes damage by type and always returns true; types without a case ignore the hit.
     */
    private final boolean applyHit(int amount)
    {
        switch (type)
        {
            case 1:
                applyStun(amount);
            break;

            case 0x0C04:
                takeDamage(amount);
            break;

            case 0x1C02:
            case 0x1C03:
                absorbHit(amount);
            break;

            default:
            break;
        }
        return true;
    }

    private final boolean applyStun(int amount)
    {
        // params[0] is set to 5 below and counted down by updateState, so further hits under 500
        // are ignored for five ticks; the 1000 sent by checkOverlapWith passes anyway.
        if (params[0] != 0 && amount < 500)
        {
            return true;
        }
        params[0] = 5;
        // Clears the hanging bit, so a hit drops the player from a ledge.
        moveFlags &= -5;
        timer -= amount;
        GameEngine.noDamageTaken = false;
        int[] pBounds = getBounds();
        // If the feet are more than 4 pixels below the frame box's bottom, they are pulled up to
        // that point and then stepped down until a foot pixel is solid; the final -0x0100 leaves
        // them one pixel above it.
        if (posY > pBounds[3] + 0x0400)
        {
            posY = pBounds[3] + 0x0400;
            int px = posX >> 8;
            int py = posY >> 8;
            int t1 = GameEngine.tileAtPixel(px - 1, py);
            int t2 = GameEngine.tileAtPixel(px, py);
            if (!isSolidTile(t1) && !isSolidTile(t2))
            {
                do
                {
                    posY += 0x0100;
                    py++;
                    t1 = GameEngine.tileAtPixel(px - 1, py);
                    t2 = GameEngine.tileAtPixel(px, py);
                }
                while (!isSolidTile(t1) && !isSolidTile(t2));
            }
            posY -= 0x0100;
            velocityX = 0;
            velocityY = 0;
        }

        // A held enemy is released back to patrol state 0x12 with action 3.
        if (state == 0x0019)
        {
            partner.flags &= -134217729;
            partner.state = 0x12;
            partner.setAction(3);
            partner = null;
            target = null;
        }
        // At zero health, a negative params[2] (as placeAt leaves it) sends the player straight
        // back to state 0. Otherwise the player enters dying state 0x11, which case 17 of
        // updateState plays out for params[2] ticks.
        if (timer <= 0)
        {
            if (params[2] < 0)
            {
                flags &= -134217729;
                state = 0;
            }
            else
            {
                setAction(27);
                flags |= 0x08000000;
                state = 0x11;
                GameEngine.playSound(11);
            }
            return false;
        }
        // A surviving hit plays action 27 in state 11, which returns to state 0 when the animation
        // ends.
        setAction(27);
        flags &= -134217729;
        state = 11;
        return true;
    }

    /**
     * Soldier damage. A negative amount, as sent by attackNearby and bombs, stuns for 60 seconds
     * in state 0x15 instead of costing health. A thrown soldier (state 26) loses all health. Other
     * hits cost health and then either flinch into state 11 or kill.
     */
    private void absorbHit(int amount)
    {
        flags |= 0x20000000;
        if (state == 26) 
        {
            timer = 0;
            return;
        }
        if (amount < 0 && state != 0x15)
        {
            GameEngine.playSound(4);
            setAction(7);
            // Stun end time in whole seconds of the system clock; state 0x15 of updateByState
            // compares against it.
            params[4] = (int)(System.currentTimeMillis() / 1000) + 60;
            state = 0x15;
            return;
        }
        timer -= amount;
        if (timer > 0)
        {
            // A flinch uses action 6 after action 2 and action 8 otherwise; a stunned soldier
            // keeps its state.
            if (state != 0x15)
            {
                if (action == 2)
                {
                    setAction(6);
                }
                else
                {
                    setAction(8);
                }
                state = 11;
            }
        }
        else 
        {
            if (state == 0x15)
            {
                // If the player was holding this soldier, the player is freed first.
                GameEngine.player.flags &= -134217729;
                GameEngine.player.state = 0;
                GameEngine.player.setAction(0);
                GameEngine.player.partner = null;
                GameEngine.player.target = null;
            }
            GameEngine.stats[1]++; // enemies killed
            setAction(7);
            // Masking with 0xFFFFFF clears every bit from 24 up, including the facing bit, the
            // freeze bit and 0x20000000.
            flags &= 0xFFFFFF;
            state = 0x1E;
            partner = null;
        }
    }

    /**
     * Turret damage: only positive amounts on a live turret count. A surviving turret raises the
     * alarm; a destroyed one spawns an effect 12 pixels above itself and switches to action 2 in
     * state 0x1E.
     */
    private void takeDamage(int amount)
    {
        if (amount > 0 && timer > 0)
        {
            timer -= amount;
            if (timer > 0)
            {
                alertEnemies();
                return;
            }
            int[] wreckData = { 0, 0, 0, 0 };
            new Actor(0x000B, 2, parent, posX >> 8, (posY >> 8) - 0x0C, 0x1E, true, wreckData);
            setAction(2);
            state = 0x1E;
        }
    }

    // Hit an enemy standing below
    protected final boolean attackNearby()
    {
        // Searches the 64 actor slots for a live, unheld enemy whose box bottom lies lower than
        // this actor's, comparing boxes narrowed to 6 pixels either side of each posX. The first
        // overlap receives a stunning applyHit(-1) and bumps stats[2], so at most one enemy is hit
        // per call. The narrowing writes into both actors' shared bounds arrays.
        int[] playerBounds = getBounds();
        playerBounds[0] = posX - 0x600;
        playerBounds[2] = posX + 0x600;
        for (int i = 0; i < 64; i++)
        {
            Actor act = GameEngine.actors[i];
            if (act != null && (act.type & 0x1000) != 0 &&
                act.state != 0x15 && act.timer > 0)
            {
                int[] actBounds = act.getBounds();
                if (playerBounds[3] < actBounds[3])
                {
                    actBounds[0] = act.posX - 0x600;
                    actBounds[2] = act.posX + 0x600;
                    if (boundsOverlap(playerBounds, actBounds))
                    {
                        act.applyHit(-1);
                        GameEngine.stats[2]++;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //====================================================================
    // main update
    //====================================================================

    final void update()
    {
        // Dispatches one tick of behaviour by type; types without a case do nothing here.
        switch (type)
        {
            case 0x0001: updateState();      break;

            case 0x0006: updateMine();     break;

            case 0x0007: scanTargets();     break;

            case 0x0008: updateSearchlight();     break;

            case 0x0009: updateComputer();       break;

            case 0x000A: movePlatform();      break;

            case 0x000B:
                // An effect is removed one update after its animation ends, so its last frame
                // stays for one more tick.
                if (params[0] != 0)
                {
                    GameEngine.removeActor(this);
                }
                else if (isAnimEnd())
                {
                    params[0] = 1;
                }
            break;

            case 0x000D:  updateSpawner();     break;

            case 0x000E:   updateZone();   break;

            case 0x000F: shootProjectile(); break;

            case 0x0010: updateGrenade();     break;

            case 0x0805: pushOthers();    break;
            case 0x0C04: updateTurret(); break;
            case 0x1C02:
            case 0x1C03:
                updateByState();
            break;

            default:
            break;
        }
    }

    // player update
    private final void updateState()
    {
        // Player tick: counts params[0] and params[1] down to zero, does nothing while
        // GameEngine's progress timer runs, checks for falling below the map, then runs the
        // handler for the current state.
        flags |= 0x20000000;
        params[1]--;
        if (params[1] < 0)
        {
            params[1] = 0;
        }
        params[0]--;
        if (params[0] < 0)
        {
            params[0] = 0;
        }
        GameEngine.timerRunning = true;

        // While progressTimer is positive and not done, the player does nothing this tick; the
        // 0x28000 keys in updateIdle start that timer.
        if (GameEngine.progressTimer > 0 && !GameEngine.progressDone)
        {
            return;
        }

        // Fell below the map
        if (state != 0x11 && (posY >> 12) - 3 >= GameEngine.mapHeight)
        {
            // posY >> 12 is the height in 16-pixel rows; with mapHeight 20, this fires once the
            // feet reach row 23, which is 368 pixels.
            timer = 0;
            setAction(27);
            state = 0x11;
            GameEngine.playSound(11);
        }

        GameEngine.updateFreeCamera();

        switch (state)
        {
            case 0: updateIdle();        break;

            case 1: stepMove();        break;

            case 2: walkStep();        break;

            case 3: settleAction();         break;

            case 4: fireShot();        break;

            case 6:
            {
                // After a climb-up animation the player hangs. If the tile one row above the feet
                // is not 8, 10 or 12, the camera bias doubles and state 8 waits for input;
                // otherwise the climb continues with action 10 in state 9.
                velocityX = 0;
                if (!isAnimEnd() && action != 13)
                {
                    break;
                }
                int tileAt = GameEngine.tileAt(posX >> 11, (posY >> 11) - 1);
                if (tileAt != 8 && tileAt != 10 && tileAt != 12)
                {
                    GameEngine.cameraBiasY *= 2;
                    state = 8;
                    break;
                }
                velocityY = 0;
                setAction(10);
                state = 9;
            }
            break;

            case 7:
                // This state hits an enemy below on frame 2 and then returns the player to hanging
                // state 6.
                if (frameIndex == 2)
                {
                    attackNearby();
                }
                if (!isAnimEnd())
                {
                    break;
                }
                state = 6;
            break;

            case 8:
            {
                // A tile 11 three rows up is caught at once: 3 pixels down, hanging bit set,
                // action 22.
                if ((GameEngine.tileAt(posX >> 11, (posY >> 11) - 3) == 11))
                {
                    posY += 0x0300;
                    moveFlags &= -2;
                    moveFlags &= -3;
                    moveFlags |= 4; // hanging onto ledge
                    setAction(22);
                    state = 0x00;
                }
                else
                {
                    setAction(13);
                }
                boolean hangLedgeAbove = (GameEngine.tileAt(posX >> 11, (posY >> 11) - 4) == 11);
                // Down or the 0x2000 key lets go 3 pixels back. Up climbs when the tile five rows
                // up and a few pixels toward the facing side exists and is not solid. Otherwise
                // the key toward the facing side, or a tile 11 four rows up, moves the player one
                // tile over to a neighbouring tile 11 two columns away.
                if ((GameEngine.keysHeld & 0x10000) != 0 ||
                    (GameEngine.keysHeld & 0x2000) != 0)
                {
                    posX -= 0x0300;
                    velocityX = 0;
                    velocityY = 0;
                    setAction(23);
                    state = 0;
                }
                else if (((GameEngine.keysHeld & 0x400) != 0))
                {
                    int tempX = (flags & 0x1000000) != 0 ? -8 : 2;
                    int tileAbove = GameEngine.tileAt((posX >> 8) + tempX >> 3, (posY >> 11) - 5);
                    if (tileAbove != -1 && !isSolidTile(tileAbove))
                    {
                        velocityY = 0;
                        setAction(10);
                        state = 9;
                    }
                }
                else
                {
                    if (((GameEngine.keysHeld & 0x1000) != 0 || hangLedgeAbove) &&
                        (flags & 0x1000000) != 0)
                    {
                        if ((GameEngine.tileAt((posX >> 11) - 2, (posY >> 11) - 3) == 0xB))
                        {
                            posX -= 0x0800;
                            posY += 0x0300;
                            moveFlags &= -2;
                            moveFlags &= -3;
                            moveFlags |= 4; // hanging onto ledge
                            setAction(33);
                            state = 0x0B;
                        }
                    }
                    else if (((GameEngine.keysHeld & 0x4000) != 0 || hangLedgeAbove) &&
                        (flags & 0x1000000) == 0)
                    {
                        if ((GameEngine.tileAt((posX >> 11) + 2, (posY >> 11) - 3) == 0xB))
                        {
                            posX += 0x0800;
                            posY += 0x0300;
                            moveFlags &= -2;
                            moveFlags &= -3;
                            moveFlags |= 4; // hanging onto ledge
                            setAction(33);
                            state = 0x0B;
                        }
                    }
                }
            }
            break;

            case 9:
            {
                if (!isAnimEnd())
                {
                    break;
                }
                // Snaps to a column centre: facing right first adds 1 pixel and facing left steps
                // back 8, then the mask and +0x400 centre the tile. posX 0x1D00 facing right gives
                // 0x1E00 & -0x800 + 0x400 = 0x1C00. The player then rises 32 pixels onto the
                // ledge.
                posX += (((flags & 0x1000000) != 0) ? -0x0800 : 0x0100);
                posX &= -0x0800;
                posX += 0x0400;
                posY -= 0x2000;
                int resultTile = GameEngine.tileAt(posX >> 11, (posY >> 11) - 2);
                // A missing or solid tile above the head forces the low stance.
                if (resultTile == -1 || isSolidTile(resultTile))
                {
                    moveFlags |= 1;
                    setAction(4);
                }
                else
                {
                    setAction(0);
                }
                state = 0;
            }
            break;

            case 10: fallOrFly();    break;

            case 11:
                if (isAnimEnd())
                {
                    state = 0;
                }
            break;

            case 12:
            {
                // Case 12 drops down to a ledge. A solid tile over the feet on frame 4 lifts the
                // player back a tile to stand. At the end of the animation, open tiles at and
                // above the feet turn the drop into a hang in state 6; otherwise the player
                // stands.
                if ((frameIndex == 4 && isSolidTile(GameEngine.tileAt(posX >> 11, (posY >> 11) - 1))))
                {
                    posY -= 0x0800;
                    state = 0;
                    updateIdle();
                }
                else if (isAnimEnd())
                {
                    int tileAbove = GameEngine.tileAt(posX >> 11, (posY >> 11) - 1);
                    int tileAtFeet = GameEngine.tileAt(posX >> 11, (posY >> 11) - 0);
                    if (!isSolidTile(tileAbove) && !isSolidTile(tileAtFeet))
                    {
                        setAction(16);
                        state = 6;
                    }
                    else
                    {
                        state = 0;
                        updateIdle();
                    }
                }
            }
            break;

            case 13:
                setAction(25);
                // State 13 holds action 25 until a left or right key (0x5000 covers both) arrives.
                if ((GameEngine.keyState & 0x5000) != 0)
                {
                    state = 0;
                }
            break;

            case 14: stepAlongWall();     break;

            case 15:
                if (!isAnimEnd())
                {
                    break;
                }
                // Moves 28 pixels down onto the climbing position, freezes the animation and hands
                // over to stepAlongWall in state 14.
                posY += 0x1C00;
                setAction(28);
                flags |= 0x08000000;
                state = 14;
            break;

            case 16:
                // Case 16, set while a lift carries the player, only picks the standing or low
                // action.
                if ((moveFlags & 0x01) != 0)
                {
                    setAction(4);
                }
                else
                {
                    setAction(0);
                }
            break;

            case 17: // dying
                // params[2] ticks of flight with gravity of 2 pixels per tick capped at 8. Hitting
                // ground (bit 8 of resolveCollision) or leaving the map ends the flight early and
                // sets params[2] to -1.
                if (params[2] > 0)
                {
                    params[2]--;
                    posX += velocityX;
                    posY += velocityY;
                    velocityY += 0x0200;
                    if (velocityY > 0x0800)
                    {
                        velocityY = 0x0800;
                    }
                    if ((resolveCollision() & 8) == 0 && (posY >> 12) - 3 <= GameEngine.mapHeight)
                    {
                        break;
                    }
                    params[2] = -1;
                    setAction(27);
                    break;
                }
                // After the flight the death animation runs to its end, then onAlarmRaised is
                // called on every remaining tick.
                if (params[2] < 0)
                {
                    flags &= -134217729;
                    if (!isAnimEnd())
                    {
                        break;
                    }
                }
                GameEngine.onAlarmRaised();
                velocityX = 0;
                velocityY = 0;
            break;

            case 25: // holding an enemy
                pursue();
            break;

            default:
            break;
        }

        // Bit 8, set by finishJump when a lift carries the player, is cleared after every update,
        // so the lift must set it again each tick to keep updateGroundMove from moving the player.
        moveFlags &= -9;
    }

    /**
     * Looks for something to grab in tile (xPos, yPos) on the side the player faces. It returns
     * true for a ledge tile (12 or 11 facing left, 10 or 11 facing right), or for a blocking tile
     * whose neighbour on the player's side and tile above are open. These are checked first in the
     * column itself and then one column further, in which case posX moves a tile (0x800) that way.
     * A tile 14 or 15 on the player's side refuses the grab.
     */
    private boolean adjustForLedge(int xPos, int yPos)
    {
        int tMiddle = GameEngine.tileAt(xPos, yPos);
        int tLeft = GameEngine.tileAt(xPos - 1, yPos);
        int tRight = GameEngine.tileAt(xPos + 1, yPos);
        int tAbove = GameEngine.tileAt(xPos, yPos - 1);
        if ((flags & 0x1000000) != 0)
        {
            if (tRight == 14 || tRight == 15)
            {
                return false;
            }
            if (tMiddle == 12 || tMiddle == 0xB)
            {
                return true;
            }
            if (isBlockingTile(tMiddle) && (!isBlockingTile(tRight) && !isBlockingTile(tAbove)))
            {
                return true;
            }
            if (tLeft == 12 || tLeft == 0xB)
            {
                posX -= 0x0800;
                return true;
            }
            if (isBlockingTile(tLeft) && (!isBlockingTile(tMiddle) && !isBlockingTile(GameEngine.tileAt(xPos - 1, yPos - 1))))
            {
                posX -= 0x0800;
                return true;
            }
        }
        else
        {
            if (tLeft == 14 || tLeft == 15)
            {
                return false;
            }
            if (tMiddle == 10 || tMiddle == 0xB)
            {
                return true;
            }
            if (isBlockingTile(tMiddle) && (!isBlockingTile(tLeft) && !isBlockingTile(tAbove)))
            {
                return true;
            }
            if (tRight == 10 || tRight == 0xB)
            {
                posX += 0x0800;
                return true;
            }
            if (isBlockingTile(tRight) && (!isBlockingTile(tMiddle) && !isBlockingTile(GameEngine.tileAt(xPos + 1, yPos - 1))))
            {
                posX += 0x0800;
                return true;
            }
        }
        return false;
    }

    // Ground and falling movement; true when it took over this tick
    private boolean updateGroundMove()
    {
        // Moves the player for one tick in three modes. Held by a lift (bit 8), it only records
        // the ground height. On the ground it applies velocityX, lifts the feet out of solid
        // tiles, and starts a fall when neither foot pixel has ground below. In the air (bit 0x10)
        // it applies gravity, landing, air steering, early ledge grabs and hits on enemies below.
        // It returns true when it handled the tick, which is every air tick and the tick a fall
        // starts.
        int tA, tB;
        if ((moveFlags & 8) != 0)
        {
            params[3] = posY; // groundY
            return false;
        }
        if ((moveFlags & 0x10) == 0)
        {
            posX += velocityX;
            liftOutOfGround();
            params[3] = posY; // groundY
            tA = GameEngine.tileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
            tB = GameEngine.tileAtPixel(posX >> 8, (posY >> 8) + 1);
            if (!isSolidTile(tA) && !isSolidTile(tB))
            {
                // Walking off ledge
                moveFlags |= 0x10; // mark in air
                moveFlags &= -3;
                setAction(23);
                return true;
            }
            return false;
        }

        // Gravity adds 3 pixels per tick each tick, up to 15.
        velocityY += 0x0300;
        if (velocityY > 0x0F00)
        {
            velocityY = 0x0F00;
        }
        posY += velocityY;

        // When falling faster than 8 pixels per tick with a solid pixel 8 above the feet, the
        // player is moved 7 pixels up before the landing check.
        if (velocityY > 0x0800)
        {
            tA = GameEngine.tileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            tB = GameEngine.tileAtPixel(posX >> 8, (posY >> 8) - 8);
            if (isSolidTile(tA) || isSolidTile(tB))
            {
                posY -= 0x0700;
            }
        }
        // End of falling
        if (liftOutOfGround() > 0)
        {
            velocityY = 0;
            if ((moveFlags & 0x10) != 0)
            {
                moveFlags &= -17;
                flags &= -134217729;
                // Fall height in tiles from where the fall began: 70 pixels gives 70 * 256 >> 11 =
                // 8, which is over 7 and hurts, while 12 tiles (96 pixels) or more kill. A
                // take-off height of -1 always plays the hard landing.
                int fallDistance = (posY - params[3] >> 11);
                if (params[3] == -1)
                {
                    setAction(12);
                    state = 0x0B;
                }
                else if (fallDistance > 11)
                {
                    timer = 0;
                    setAction(27);
                    state = 0x11;
                    GameEngine.playSound(11);
                }
                else if (fallDistance > 7 && applyHit(1))
                {
                    setAction(12);
                    state = 0x0B;
                }
                return true;
            }
        }

        // Sideways movement in the air stops once below the map's last 16-pixel row. The probe
        // sits 7 pixels ahead on the facing side, and each step pushes back 1 pixel against the
        // motion until the probe's tile clears.
        if (velocityX != 0 && (posY >> 8) < GameEngine.mapHeight * 16)
        {
            posX += velocityX;
            int wallProbeX = (((flags & 0x1000000) != 0) ? -7 : 7);
            int pushBackX = (velocityX > 0 ? -256 : 256);
            int row = posY >> 11;
            // Push back out of walls
            while (isBlockingTile(GameEngine.tileAt((posX >> 8) + wallProbeX >> 3, row)))
            {
                posX += pushBackX;
                velocityX = 0;
            }
        }
        // Grab a ledge early in the fall
        if ((posY - params[3]) < 0x5000 && frameIndex < 4)
        {
            // Only within the first 80 pixels below the take-off height and before frame 4. The
            // position is snapped to the tile grid one pixel above a row, and adjustForLedge is
            // tried two rows and then one row up; the saved position is restored if neither grabs.
            int sposX = posX;
            int sposY = posY;
            posX &= -2048;
            posY &= -2048;
            posY -= 256;
            boolean ledgeHigh = adjustForLedge(posX >> 11, (posY >> 11) - 2);
            boolean ledgeLow = adjustForLedge(posX >> 11, (posY >> 11) - 1);
            if (!ledgeHigh && !ledgeLow)
            {
                posX = sposX;
                posY = sposY;
            }
            else
            {
                if (!ledgeLow)
                {
                    posY -= 0x0800;
                }

                tA = GameEngine.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
                tB = GameEngine.tileAt(posX >> 11, (posY >> 11) - 1);
                int tC = GameEngine.tileAt((posX >> 11) + 1, (posY >> 11) - 1);
                // With three open tiles at head height, the grab plays action 32 into state 7,
                // which strikes on frame 2; otherwise it plays action 13 into hanging state 6. The
                // offsets then put the hands 13 pixels into the tile when facing left, or 1 pixel
                // before it when facing right, 16 pixels lower, and reset the take-off height.
                if (!isBlockingTile(tA) && !isBlockingTile(tB) && !isBlockingTile(tC))
                {
                    setAction(32);
                    state = 0x07;
                }
                else
                {
                    setAction(13);
                    state = 0x06;
                }
                posX += ((flags & 0x1000000) != 0) ? 0x0D00 : -256;
                posY += 0x1000;
                params[3] = posY;
            }
        }
        // After 16 pixels of fall, enemies beneath are hit on every tick.
        if ((posY - params[3]) >= 0x1000)
        {
            attackNearby();
        }
        return true;
    }

    // Control handling while standing or hanging
    private void updateIdle()
    {
        // Player handler for state 0 (standing, low or hanging). Ground movement comes first, then
        // death, then keys in priority order: up or down actions, the 0x28000 charge, the 0x2000
        // grab or fire, left and right, and finally the idle action. While hanging, the ground
        // step is skipped; otherwise a fall or landing ends the tick.
        if ((moveFlags & 4) == 0 && updateGroundMove())
        {
            return;
        }

        if (timer <= 0)
        {
            setAction(27);
            state = 0x11;
            GameEngine.playSound(11);
            return;
        }

        velocityX = 0;
        // Centres the player in its 8-pixel column, at column * 8 + 4 pixels.
        posX &= -2048;
        posX += 0x0400;
        int headTile = GameEngine.tileAt(posX >> 11, (posY >> 11) - 2);
        // A missing or solid tile two rows up forces the low stance.
        if (headTile == -1 || isSolidTile(headTile))
        {
            moveFlags |= 1;
        }

        if ((moveFlags & 1) != 0)
        {
            GameEngine.cameraBiasY = 0x0800;
            // In the low stance, up stands back up with action 17 and clears bits 1 and 2 (the -4
            // mask).
            if ((GameEngine.keysHeld & 0x0400) != 0)
            {
                moveFlags &= -4;
                setAction(17);
                return;
            }

            if ((GameEngine.keyState & 0x10000) != 0)
            {
                // Down on a tile 15 below the feet centres onto a pair of 15 tiles and starts
                // action 30 in state 0x0F, which leads into stepAlongWall.
                if (GameEngine.tileAt(posX >> 11, (posY >> 11) + 1) == 15)
                {
                    int tileLeft = GameEngine.tileAt((posX >> 11) - 1, (posY >> 11) + 1);
                    int tileRight = GameEngine.tileAt((posX >> 11) + 1, (posY >> 11) + 1);
                    if (tileLeft == 15)
                    {
                        posX -= 0x0400;
                    }
                    else if (tileRight == 15)
                    {
                        posX += 0x0400;
                    }
                    setAction(30);
                    moveFlags &= -4;
                    state = 0x0F;
                    return;
                }

                // A ledge below is searched on the facing side first, then on the other side with
                // the facing flipped; the flip is undone when neither side has one.
                boolean ledgeBelow = adjustForLedge(posX >> 11, (posY >> 11) + 1);
                if (!ledgeBelow)
                {
                    flags ^= 0x1000000;
                    ledgeBelow = adjustForLedge(posX >> 11, (posY >> 11) + 1);
                    if (!ledgeBelow)
                    {
                        flags ^= 0x1000000;
                    }
                }
                if (ledgeBelow)
                {
                    // Drops over the edge to hang: hands aligned as in the fall grab, 32 pixels
                    // down, action 15 in state 0x0C.
                    posX &= -2048;
                    posX += (((flags & 0x1000000) != 0) ? 0x0E00 : -256);
                    posY += 0x2000;
                    setAction(15);
                    moveFlags &= -4;
                    state = 0x0C;
                    return;
                }
            }
        }
        else
        {
            GameEngine.cameraBiasY = 0;
            if ((GameEngine.keyState & 0x0400) != 0)
            {
                // Up while hanging climbs only when the tile five rows up is 0.
                if ((moveFlags & 4) != 0)
                {
                    if (GameEngine.tileAt(posX >> 11, (posY >> 11) - 5) != 0)
                    {
                        return;
                    }
                    moveFlags &= -5;
                    setAction(10);
                    state = 0x09;
                    return;
                }

                if (GameEngine.tileAt(posX >> 11, (posY >> 11) - 1) == 10)
                {
                    // A tile 10 overhead turns the player to face right.
                    flags &= -0x1000001;
                }
                int bottomLedgeLeft = GameEngine.tileAt((posX >> 11) - 1, posY >> 11);
                int bottomLedgeMiddle = GameEngine.tileAt(posX >> 11, posY >> 11);
                int bottomLedgeRight = GameEngine.tileAt((posX >> 11) + 1, posY >> 11);
                // Tiles 14 and 6 at the feet start states 0x0E and 0x0D, first centring the player
                // on a pair of such tiles; 14 also freezes the animation.
                if (bottomLedgeMiddle == 14)
                {
                    if (bottomLedgeLeft == 14)
                    {
                        posX -= 0x0400;
                    }
                    else if (bottomLedgeRight == 14)
                    {
                        posX += 0x0400;
                    }
                    setAction(28);
                    flags |= 0x08000000;
                    state = 0x0E;
                }
                else if (bottomLedgeMiddle == 6)
                {
                    if (bottomLedgeLeft == 6)
                    {
                        posX -= 0x0400;
                    }
                    else if (bottomLedgeRight == 6)
                    {
                        posX += 0x0400;
                    }
                    state = 0x0D;
                }
                else
                {
                    // When neither row has a grab point, the player jumps. The action 1 and state
                    // 11 set first remain as a short hop when the next column on the facing side
                    // is blocked at foot, body or head height; otherwise the jump starts in state
                    // 10 with the air bit set.
                    boolean ledgeReachBelow = adjustForLedge(posX >> 11, (posY >> 11) - 1);
                    boolean ledgeReachAbove = adjustForLedge(posX >> 11, (posY >> 11) - 3);

                    if (!ledgeReachBelow && !ledgeReachAbove)
                    {
                        GameEngine.cameraBiasY = -2048;
                        setAction(1);
                        state = 11;
                        // Don't jump into a wall on the facing side
                        if ((flags & 0x1000000) != 0)
                        { 
                            if (isBlockingTile(bottomLedgeLeft))
                            {
                                return;
                            }
                            if (isBlockingTile(GameEngine.tileAt((posX >> 11) - 1, (posY >> 11) - 1)))
                            {
                                return;
                            }
                            if (isBlockingTile(GameEngine.tileAt((posX >> 11) - 1, (posY >> 11) - 2)))
                            {
                                return;
                            }
                        }
                        else
                        { 
                            if (isBlockingTile(bottomLedgeRight))
                            {
                                return;
                            }
                            if (isBlockingTile(GameEngine.tileAt((posX >> 11) + 1, (posY >> 11) - 1)))
                            {
                                return;
                            }
                            if (isBlockingTile(GameEngine.tileAt((posX >> 11) + 1, (posY >> 11) - 2)))
                            {
                                return;
                            }
                        }
                        moveFlags |= 0x10; // go into jump
                        moveFlags &= -3;
                        setAction(11);
                        // A nonzero params[1] countdown skips the first frame of the jump.
                        if (params[1] != 0)
                        {
                            frameIndex = 1;
                        }
                        state = 10;
                    }
                    else
                    {
                        GameEngine.cameraBiasY = -2048;
                        posX &= -2048;
                        // A grab point exists: the hands are aligned, then a higher ledge uses
                        // action 9 and state 6, and a lower one action 24, state 9 and 16 pixels
                        // down.
                        posX += (((flags & 0x1000000) != 0) ? 0x0E00 : -256);
                        if (ledgeReachAbove)
                        {
                            setAction(9);
                            state = 0x06;
                        }
                        else
                        {
                            setAction(24);
                            state = 9;
                            posY += 0x1000;
                        }
                    }
                }
                return;
            }
            if ((GameEngine.keysHeld & 0x10000) != 0)
            {
                // Down while hanging lets go one tile out on the facing side; down while standing
                // crouches and lowers the weapon.
                if ((moveFlags & 4) != 0)
                {
                    posX += (((flags & 0x1000000) != 0) ? -0x0800 : 0x0800);
                    setAction(23);
                    moveFlags &= -5;
                }
                else
                {
                    setAction(17);
                    moveFlags |= 1;
                    moveFlags &= -3;
                }
                return;
            }
        }

        // The 0x28000 keys spend one of params[4]'s charges to start a 25-tick progress timer,
        // during which updateState keeps the player still; while hanging they do nothing.
        if ((GameEngine.keyState & 0x28000) != 0)
        {
            if ((moveFlags & 4) != 0)
            {
                return;
            }
            if (params[4] > 0 && (GameEngine.progressTimer <= 0) && !GameEngine.progressDone)
            {
                params[4]--;
                GameEngine.progressTimer = 25;
                setAction(17);
                return;
            }
        }

        if ((GameEngine.keysHeld & 0x2000) != 0)
        {
            if ((moveFlags & 4) != 0)
            {
                moveFlags &= -5;
                return;
            }
            int[] pBounds = getBounds();
            for (int i = 0; i < 64; i++)
            {
                Actor act = GameEngine.actors[i];
                // A grab needs an enemy at the same pixel height, not already held, alive, with
                // overlapping boxes. The player turns toward it, the enemy is placed 6 pixels in
                // front with the same facing, the player enters state 0x19 and the enemy state
                // 0x15, and both are unfrozen.
                if (act != null &&
                    (act.type & 0x1000) != 0 &&
                    act.posY >> 8 == posY >> 8 &&
                    act.state != 0x15 && 
                    act.timer > 0 &&
                    boundsOverlap(pBounds, act.getBounds()))
                {
                    // Grab the enemy
                    if (posX < act.posX)
                    {
                        flags &= -0x1000001;
                        act.posX = posX + 0x0600;
                        act.flags &= -0x1000001;
                    }
                    else
                    {
                        flags |= 0x1000000;
                        act.posX = posX - 0x0600;
                        act.flags |= 0x1000000;
                    }

                    setAction(0x23);
                    flags &= -0x08000001;
                    state = 0x19;

                    act.setAction(10);
                    act.flags &= -0x08000001;
                    act.state = 0x15;

                    act.showCue(1);
                    partner = act;
                    target = null;
                    GameEngine.playSound(12);
                    return;
                }
            }
            // Bit 2, set on frame 1 of the raise animation, makes a second press fire at once:
            // fireShot runs this tick from frame 0, tick 0.
            if ((moveFlags & 2) != 0)
            {
                state = 4;
                frameIndex = 0;
                frameTick = 0;
                fireShot();
                return;
            }
            // During action 26 the key only switches to state 11 so that this animation finishes.
            if (action == 26)
            {
                state = 0x0B;
                return;
            }

            // A fresh 0x2000 press raises the weapon through settleAction, except in missions 3
            // and 6.
            if ((GameEngine.keyState & 0x2000) != 0 && GameEngine.missionNumber != 3 && GameEngine.missionNumber != 6)
            {
                state = 0x03;
                settleAction();
            }
        }

        if ((GameEngine.keysHeld & 0x1000) != 0)
        {
            // Left while facing right only turns: while hanging the player shifts a tile,
            // otherwise the turn animation (19 low, 18 standing) plays in state 11. When already
            // facing left, it starts a step.
            if ((flags & 0x1000000) == 0)
            {
                flags |= 0x1000000;
                if ((moveFlags & 4) != 0)
                {
                    posX += 0x0800;
                    return;
                }
                setAction((moveFlags & 1) != 0 ? 19 : 18);
                state = 11;
                return;
            }
            startLeap(true);
            return;
        }
        if ((GameEngine.keysHeld & 0x4000) != 0)
        {
            if ((flags & 0x1000000) != 0)
            {
                flags &= -0x1000001;
                if ((moveFlags & 4) != 0)
                {
                    posX -= 0x0800;
                    return;
                }
                setAction((moveFlags & 1) != 0 ? 19 : 18);
                state = 11;
                return;
            }
            startLeap(false);
            return;
        }

        // Idle action: 4 low, 22 hanging, 0 standing; with the weapon raised, 8 or 6, held on its
        // last frame.
        if ((moveFlags & 2) == 0)
        {
            if ((moveFlags & 1) != 0)
            {
                setAction(4);
            }
            else if ((moveFlags & 4) != 0)
            {
                setAction(22);
            }
            else
            {
                setAction(0);
            }
        }
        else
        {
            if ((moveFlags & 1) != 0)
            {
                setAction(8);
            }
            else
            {
                setAction(6);
            }
            frameIndex = (short)(sprite.groupRanges[action * 2] - 1);
        }
    }

    /**
     * Starts a move in the given direction unless a blocking tile sits 5 pixels left or 4 pixels
     * right of posX at body height (4 pixels up when low, 8 and 16 standing). Low and hanging
     * moves run at 2 and 1 pixels per tick through walkStep; standing uses a step of about 1.5
     * pixels through stepMove. The first step runs at once.
     */
    private void startLeap(boolean bFacingLeft)
    {
        int ledgeProbe = (bFacingLeft ? -5 : 4);
        if ((moveFlags & 1) != 0)
        {
            if (isBlockingTile(GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 4)))
            {
                setAction(4);
                return;
            }
        }
        else
        {
            int bodyTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 8);
            int headTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 16);
            if (isBlockingTile(bodyTile) || isBlockingTile(headTile))
            {
                setAction(0);
                return;
            }
        }

        moveFlags &= -3;
        if ((moveFlags & 1) != 0)
        {
            velocityX = (bFacingLeft ? -0x0200 : 0x0200);
            state = 2;
            walkStep();
        }
        else if ((moveFlags & 4) != 0)
        {
            velocityX = (bFacingLeft ? -0x0100 : 0x0100);
            state = 2;
            walkStep();
        }
        else
        {
            velocityX = (bFacingLeft ? -0x017D : 0x017D);
            state = 1;
            stepMove();
        }
    }

    /**
     * State 1: moves by velocityX, then zeroes it while calling updateGroundMove so that call does
     * not add it a second time. A fall ends the step and a wall ahead stops it. On the frame whose
     * event value is 1, holding the key toward the facing side turns the step into a
     * 4-pixel-per-tick walk in state 2; otherwise the step ends with its animation.
     */
    private void stepMove()
    {
        int tempVel = velocityX;
        posX += velocityX;
        velocityX = 0;
        if (updateGroundMove())
        {
            state = 0;
            return;
        }

        velocityX = tempVel;
        int ledgeProbe = (((flags & 0x1000000) != 0) ? -5 : 4);

        if ((moveFlags & 0x01) != 0)
        {
            if (isBlockingTile(GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 4)))
            {
                velocityX = 0;
                setAction(4);
                state = 0;
                return;
            }
        }
        else
        {
            int bodyTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 8);
            int headTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 16);
            if (isBlockingTile(bodyTile) ||
                isBlockingTile(headTile))
            {
                velocityX = 0;
                setAction(0);
                state = 0;
                return;
            }
        }
        setAction(31);
        // Holding the direction on the marked frame turns the step into a run
        int forwardKey = ((flags & 0x1000000) != 0 ? 0x1000 : 0x4000);
        if (cellValue() == 1 && (GameEngine.keysHeld & forwardKey) != 0)
        {
            velocityX = ((flags & 0x1000000) != 0) ? -0x0400 : 0x0400;
            state = 2;
        }
        if (isAnimEnd())
        {
            velocityX = 0;
            state = 0;
        }
    }

    /**
     * State 2 covers walking, low movement and moving along a ledge while hanging. On any frame
     * carrying an event value with neither left nor right held, it takes back this tick's move and
     * stops.
     */
    private void walkStep()
    {
        // Moving while hanging from a ledge
        if ((moveFlags & 4) != 0)
        {
            posX += velocityX;
            // While hanging, the hand 8 pixels ahead must stay on a tile 11, 10 or 12 four rows
            // up, or the move is undone; a blocking tile two columns ahead ends the move.
            int posFacing = ((flags & 0x1000000) != 0) ? -0x0800 : 0x0800;
            int hangTile = GameEngine.tileAt((posX + posFacing) >> 11, (posY >> 11) - 4);
            if (hangTile != 0x0B && hangTile != 0x0A && hangTile != 0x0C)
            {
                posX -= velocityX;
            }
            int colsAhead = (velocityX < 0 ? -2 : 2);
            if (isBlockingTile(GameEngine.tileAt((posX + posFacing >> 11) + colsAhead, (posY >> 11) - 2)))
            {
                setAction(22);
                state = 0;
                return;
            }

            hangTile = GameEngine.tileAt((posX + posFacing >> 11), (posY >> 11) - 4);
            // Reaching a tile 10 while facing left, or 12 while facing right, swings the player
            // around the corner: 12 pixels over, 3 up, facing reversed, hanging bit cleared,
            // action 34 into state 6.
            if ((flags & 0x1000000) != 0)
            {
                if (hangTile == 0x0A)
                {
                    posX -= 0x0C00;
                    posY -= 0x0300;
                    velocityX = 0;
                    flags &= -0x1000001;
                    moveFlags &= -5;
                    setAction(34);
                    state = 6;
                    return;
                }
            }
            else if (hangTile == 0x0C)
            {
                posX += 0x0C00;
                posY -= 0x0300;
                velocityX = 0;
                flags |= 0x1000000;
                moveFlags &= -5;
                setAction(34);
                state = 6;
                return;
            }
            setAction(21);
        }
        else
        {
            // Same pattern as stepMove: velocityX is held at 0 during updateGroundMove so that the
            // move is not applied twice.
            int tempVel = velocityX;
            posX += velocityX;
            velocityX = 0;
            if (updateGroundMove())
            {
                state = 0;
                return;
            }

            velocityX = tempVel;
            int ledgeProbe = (((flags & 0x1000000) != 0) ? -5 : 4);
            if ((moveFlags & 0x01) != 0)
            {
                if (isBlockingTile(GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 4)))
                {
                    velocityX = 0;
                    setAction(4);
                    state = 0;
                    return;
                }
                setAction(3);
            }
            else
            {
                int bodyTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 8);
                int headTile = GameEngine.tileAtPixel((posX >> 8) + ledgeProbe, (posY >> 8) - 16);
                if (isBlockingTile(bodyTile) ||
                    isBlockingTile(headTile))
                {
                    velocityX = 0;
                    setAction(0);
                    state = 0;
                    return;
                }
                setAction(2);
            }
        }

        if (cellValue() != 0xFF && (GameEngine.keysHeld & 0x5000) == 0)
        {
            posX -= velocityX;
            velocityX = 0;
            state = 0;
            // Up held with all moveFlags clear turns the stop into a jump from frame 1.
            if ((GameEngine.keysHeld & 0x0400) != 0 && moveFlags == 0)
            {
                state = 10;
                setAction(11);
                frameIndex = 1;
                return;
            }
        }
    }

    /**
     * State 3 raises the weapon (action 7 low, 5 standing). Bit 2 is set from frame 1 on, so a
     * second fire press in updateIdle shoots at once, and the animation's end passes control to
     * fireShot in state 4.
     */
    private void settleAction()
    {
        setAction((moveFlags & 0x01) != 0 ? 0x07 : 0x05);

        if (frameIndex == 1)
        {
            moveFlags |= 2;
        }

        if (!isAnimEnd())
        {
            return;
        }

        state = 0x04;
    }

    // Fires a shot on the first frame
    private void fireShot()
    {
        // State 4 plays the firing action and creates one shot on the first tick of frame 0: 8
        // pixels ahead and 11 up when low, or 10 ahead and 16 up standing, mirrored when facing
        // left. The player's own shot cannot hit the player. The state returns to 0 at the end of
        // the animation.
        int tempX;
        int tempY;

        if ((moveFlags & 0x01) != 0)
        {
            setAction(0x08);
            tempX = 2048;
            tempY = 2816;
        }
        else
        {
            setAction(0x06);
            tempX = 2560;
            tempY = 4096;
        }

        if ((flags & 0x1000000) != 0)
        {
            tempX = -tempX;
        }

        if (frameIndex == 0 && frameTick == 0)
        {
            new Actor(this, posX + tempX, posY - tempY, (flags & 0x1000000) != 0, false, 0xFFFF0000);
            GameEngine.stats[0]++; // shots fired
        }

        if (!isAnimEnd())
        {
            return;
        }

        state = 0;
    }

    // Jump in progress
    private void fallOrFly()
    {
        // State 10 jump handler. A tile 14 under the centre of the current column catches the
        // player into state 0x0E, snapped onto a pair of 14 tiles with the animation frozen. On
        // event frames other than value 10 it tries a ledge grab up to three rows deep. Three
        // probes ahead then decide between continuing the arc, which moves by each frame's event
        // value, and backing out of a wall.
        int centreX = (posX & -2048) + 0x0400;
        if (GameEngine.tileAt(centreX >> 11, posY >> 11) == 0xE)
        {
            int tileLeft = GameEngine.tileAt((centreX >> 11) - 1, posY >> 11);
            int tileRight = GameEngine.tileAt((centreX >> 11) + 1, posY >> 11);
            if (tileLeft == 0xE)
            {
                centreX -= 1024;
            }
            else if (tileRight == 0xE)
            {
                centreX += 1024;
            }

            posX = centreX;
            setAction(28);
            flags |= 0x08000000;
            state = 0x0E;
            moveFlags &= -17;
            return;
        }

        if (cellValue() != 0xFF && cellValue() != 0xA)
        {
            posX += velocityX;
            int sposX = posX;
            int sposY = posY;
            // Facing right shifts the grab point 3 pixels forward before snapping to the tile
            // grid.
            posX += (((flags & 0x1000000) != 0) ? 0 : 768);
            posX &= -2048;
            posY &= -2048;
            posY -= 256;
            int ledgeRow;
            // Tries a grab at 2, 1 and 0 tiles above the aligned position and stops at the first
            // that succeeds; ledgeRow is -1 when none does.
            for (ledgeRow = 2; ledgeRow >= 0 && !adjustForLedge(posX >> 11, (posY >> 11) - ledgeRow); ledgeRow--)
            {
            }

            if (ledgeRow >= 0)
            {
                velocityX = 0;
                int colBehind = (((flags & 0x1000000) != 0) ? 1 : -1);
                // A blocking tile behind at the lower row on frames 0 to 5 gives action 24 in
                // state 9. An open tile one row above the grab row gives a climb (action 10, state
                // 9) for row 0 on an early frame, and action 32 into state 7 otherwise. Anything
                // else climbs for an early row 0 and hangs (action 13, state 6) for the rest.
                if (isBlockingTile(GameEngine.tileAt((posX >> 11) + colBehind, (posY >> 11) - ledgeRow + 2)) && frameIndex < 6)
                {
                    setAction(24);
                    state = 9;
                }
                else if (!isBlockingTile(GameEngine.tileAt(posX >> 11, (posY >> 11) - ledgeRow + 1)))
                {
                    if (ledgeRow == 0 && frameIndex < 6)
                    {
                        setAction(10);
                        state = 9;
                    }
                    else
                    {
                        setAction(32);
                        state = 7;
                    }
                }
                else if (ledgeRow == 0 && frameIndex < 6)
                {
                    setAction(10);
                    state = 9;
                }
                else
                {
                    setAction(13);
                    state = 0x06;
                }
                if (ledgeRow >= 0)
                {
                    posX &= -2048;
                    // Aligns the hands as in the other grabs before the row-dependent drop.
                    posX += ((flags & 0x1000000) != 0) ? 0x0D00 : -256;
                    // The vertical offset shrinks by 8 px per level. Example: ledgeRow = 2 gives
                    // 0x1800 - 0x1000 = 0x800 (8 px); ledgeRow = 0 gives 24 px.
                    posY += 6144 - (8 * ledgeRow << 8);
                    return;
                }
            }
            else
            {
                posX = sposX;
                posY = sposY;
            }
        }

        int pxX = posX >> 8;
        int pxY = posY >> 8;
        int probeX = ((flags & 0x1000000) != 0) ? -4 : 4;
        int tileHigh = GameEngine.tileAtPixel(pxX + probeX, pxY - 16);
        int tileMid = GameEngine.tileAtPixel(pxX + probeX, pxY - 8);
        // Probes 4 pixels ahead at 16, 8 and 0 pixels above the feet. Once at or below the
        // take-off height (params[3]), the foot probe reuses the head tile, so the floor underfoot
        // does not count as a wall.
        int tileLow = params[3] <= posY ? tileHigh : GameEngine.tileAtPixel(pxX + probeX, pxY);
        if (!isBlockingTile(tileHigh) && !isBlockingTile(tileMid) && !isBlockingTile(tileLow))
        {
            // Event value 10 marks the landing check. Ground below the feet lifts the player out
            // and stops horizontal motion. No ground cuts velocityX to a third, drops 5 pixels and
            // hands the fall to updateIdle in state 0.
            if (cellValue() == 10)
            {
                int column = posX >> 11;
                if (isSolidTile(GameEngine.tileAt(column, (posY >> 8) + 1 >> 3)))
                {
                    for (int t = GameEngine.tileAt(column, posY >> 11); isSolidTile(t); t = GameEngine.tileAt(column, posY >> 11))
                    {
                        posY -= 256;
                    }
                    velocityX = 0;
                    return;
                }
                velocityX /= 3;
                posY += 0x500;
                GameEngine.cameraBiasY = 0x0800;
                setAction(23);
                state = 0;
            }
            else if (cellValue() != 255)
            {
                // Other event values drive the arc. Speed becomes 8 pixels per tick forward, and a
                // tile 11 three rows up catches the player hanging. Values 0 and 1 raise the
                // player 3 and 2 pixels, while 3 and 2 lower it 3 and 2 pixels (3 falls through to
                // 2), landing at once if the new spot is solid.
                velocityX = ((flags & 0x1000000) != 0) ? -0x0800 : 0x0800;

                if (GameEngine.tileAt(posX >> 11, (posY >> 11) - 3) == 0xB)
                {
                    posY += 0x1000;
                    moveFlags |= 4;
                    moveFlags &= -3;
                    state = 0x00;
                    return;
                }

                switch (cellValue())
                {
                    case 0:
                        posY -= 256;
                        posY -= 512;
                    break;

                    case 1:
                        posY -= 512;
                    break;

                    case 3:
                        posY += 256;
                    case 2:
                    {
                        posY += 512;
                        int column = posX >> 11;
                        int t = GameEngine.tileAt(column, posY >> 11);
                        if (isSolidTile(t))
                        {
                            for (; isSolidTile(t); t = GameEngine.tileAt(column, posY >> 11))
                            {
                                posY -= 256;
                            }
                            velocityX = 0;
                            state = 0;
                            updateIdle();
                            return;
                        }
                    }
                    break;

                    default:
                    break;
                }
            }
            // The jump ends with its animation, or from frame 10 on when left or right is held.
            if (isAnimEnd())
            {
                state = 0;
            }
            if (frameIndex >= 10 && (GameEngine.keysHeld & 0x5000) != 0)
            {
                state = 0;
            }
            return;
        }

        // Blocked ahead: back off until clear
        if (velocityX != 0)
        {
            // Steps back one pixel at a time against the motion until all three probes clear;
            // prevMid keeps the mid tile from the last blocked spot. A ledge tile there (11, or 12
            // facing left, 10 facing right) turns the collision into a climb in state 9.
            int prevMid;
            do
            {
                if (velocityX > 0)
                {
                    pxX--;
                }
                else
                {
                    pxX++;
                }
                prevMid = tileMid;
                tileHigh = GameEngine.tileAtPixel(pxX + probeX, pxY - 16);
                tileMid = GameEngine.tileAtPixel(pxX + probeX, pxY - 8);
                tileLow = params[3] <= posY ? tileHigh : GameEngine.tileAtPixel(pxX + probeX, pxY);
            }
            while (isBlockingTile(tileHigh) || isBlockingTile(tileMid) || isBlockingTile(tileLow));
            posX = pxX << 8;
            boolean facingLeft = (flags & 0x1000000) != 0;
            if (prevMid == 11 || prevMid == (facingLeft ? 12 : 10))
            {
                setAction(10);
                state = 9;
                posX &= -2048;
                posX += facingLeft ? 1280 : 1792;
                posY &= -2048;
                posY += 6144;
                velocityX = 0;
                return;
            }
        }
        // Otherwise the player centres in the column and stands.
        posX &= -2048;
        posX += 1024;
        velocityX = 0;
        state = 0;
        updateIdle();
    }

    /**
     * State 14 is entered frozen. It moves 2 pixels per tick up or down with the 0x0400 and
     * 0x10000 keys and steps frames by hand, since the freeze bit stops drawSprite from doing so.
     * Left and right presses first turn, then step off 6 pixels when the next column is free at 2,
     * 10 and 18 pixels above the feet; the 0x2000 key lets go.
     */
    private void stepAlongWall()
    {
        velocityX = 0;
        velocityY = 0;

        if ((GameEngine.keysHeld & 0x0400) != 0)
        {
            // A tile 15 two rows up and 7 pixels left ends the climb at the top when the tile
            // above it is open: 2 pixels left if facing right, 20 up, action 29 in state 11. The
            // frame step and 2-pixel rise below still run that tick.
            if (GameEngine.tileAt(posX - 1792 >> 11, (posY >> 11) - 2) == 0xF)
            {
                int climbHop = GameEngine.tileAt(posX - 1792 >> 11, (posY >> 11) - 3);
                if (climbHop == -1 || isSolidTile(climbHop))
                {
                    return;
                }
                if ((flags & 0x1000000) == 0)
                {
                    posX -= 512;
                }
                posY -= 5120;
                setAction(29);
                flags &= -0x08000001;
                state = 0x0B;
            }
            frameIndex++;
            if (frameIndex >= sprite.groupRanges[action * 2])
            {
                frameIndex = 0;
            }
            posY -= 512;
        }
        else if ((GameEngine.keysHeld & 0x10000) != 0)
        {
            // Solid ground at the feet ends the descent in state 0.
            if (isSolidTile(GameEngine.tileAt(posX - 1792 >> 11, posY >> 11)))
            {
                if ((flags & 0x1000000) == 0)
                {
                    posX -= 512;
                }
                flags &= -0x08000001;
                state = 0;
            }

            frameIndex--;
            if (frameIndex < 0)
            {
                frameIndex = (short)(sprite.groupRanges[action * 2] - 1);
            }
            posY += 512;
        }
        else if ((GameEngine.keyState & 0x1000) != 0)
        {
            if ((flags & 0x1000000) == 0)
            {
                flags |= 0x1000000;
            }
            else
            {
                for (int colRun = 2; colRun >= 0; colRun--)
                {
                    if (isBlockingTile(GameEngine.tileAt(posX - 3072 >> 11, posY - (2 + colRun * 8 << 8) >> 11)))
                    {
                        return;
                    }
                }
                posX -= 1536;
                velocityX = -512;
                flags &= -0x08000001;
                state = 0;
            }
        }
        else if ((GameEngine.keyState & 0x4000) != 0)
        {
            if ((flags & 0x1000000) != 0)
            {
                flags &= -0x1000001;
            }
            else
            {
                for (int colRun = 2; colRun >= 0; colRun--)
                {
                    if (isBlockingTile(GameEngine.tileAt(posX + 3072 >> 11, posY - (2 + colRun * 8 << 8) >> 11)))
                    {
                        return;
                    }
                }
                posX += 1536;
                velocityX = 512;
                flags &= -0x08000001;
                state = 0;
            }
        }
        else if ((GameEngine.keysHeld & 0x2000) != 0)
        {
            flags &= -0x08000001;
            state = 0;
        }
    }

    // Player holding an enemy as a shield
    private void pursue()
    {
        // State 0x19 while holding an enemy: keeps or finds a target, faces it, keeps the held
        // enemy 6 pixels in front, and handles moving, throwing over an edge and knocking out the
        // held enemy. A target is dropped when it leaves the screen or is an enemy that is
        // stunned, thrown or dead.
        if (target != null && (!target.checkContact(0) ||
            (target.type & 0x1000) != 0 &&
            (target.state == 0x15 || target.state == 0x1A || target.state == 0x1E)))
        {
            target = null;
        }

        // Pick the closest reachable enemy
        if (target == null)
        {
            // The nearest candidate by horizontal distance, starting from a limit of 128 pixels,
            // is chosen among on-screen type 0x0400 actors, excluding enemies in states 0x17,
            // 0x15, 0x1A and 0x1E. A candidate also needs a clear row from its position, 16 or 8
            // pixels above its feet, to this player's box.
            int tDistance = 32768;
            for (int i = 0; i < 64; i++)
            {
                Actor other = GameEngine.actors[i];
                if (other != null &&
                    (other.type & 0x0400) != 0 &&
                    other.checkContact(0) &&
                    ((other.type & 0x1000) == 0 ||
                    other.state != 0x17 && other.state != 0x15 && other.state != 0x1A && other.state != 0x1E))
                {
                    if (other.posX > posX)
                    {
                        if ((canReachPoint(other.posX, other.posY - 0x1000, true) ||
                            canReachPoint(other.posX, other.posY - 0x0800, true)) &&
                            other.posX - posX < tDistance)
                        {
                            tDistance = other.posX - posX;
                            target = other; 
                        }
                    }
                    else if ((canReachPoint(other.posX, other.posY - 0x1000, false) ||
                        canReachPoint(other.posX, other.posY - 0x0800, false)) &&
                        posX - other.posX < tDistance)
                    {
                        tDistance = posX - other.posX;
                        target = other; 
                    }
                }
            }
            if (target != null)
            {
                // The held enemy shows cue 6 when a target is found.
                partner.showCue(6);
            }
        }

        // Face the target
        if (target != null)
        {
            // Turning moves the player 6 pixels so that the held enemy ends up on the new front
            // side.
            if (target.posX > posX)
            {
                if ((flags & 0x1000000) != 0)
                {
                    flags &= -0x1000001;
                    posX -= 0x0600;
                }
            }
            else if ((flags & 0x1000000) == 0)
            {
                flags |= 0x1000000;
                posX += 0x0600;
            }
        }

        // Keep the held enemy in front
        if ((flags & 0x1000000) != 0)
        {
            partner.flags |= 0x1000000;
            partner.posX = posX - 0x0600;
        }
        else
        {
            partner.flags &= -0x1000001;
            partner.posX = posX + 0x0600;
        }

        // Movement waits for the grab animation 35 to end.
        if (action == 35 && !isAnimEnd())
        {
            return;
        }

        if ((GameEngine.keysHeld & 0x1000) != 0)
        {
            // Left with no target while facing right turns both around. Otherwise the tile 4 or 12
            // pixels left is checked: a blocking tile at body or head height holds still; no
            // ground 8 pixels below lets a fresh left press while facing left throw the enemy;
            // with ground, both move 2 pixels left.
            if (target == null && (flags & 0x1000000) == 0)
            {
                flags |= 0x1000000;
                partner.flags |= 0x1000000;
                posX += 0x0600;
                partner.posX -= 0x0600;
            }
            else
            {
                int behindX = ((flags & 0x1000000) == 0 ? -4 : -12);
                int tileHigh = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) - 16);
                int tileMid = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) - 8);
                int tileBelow = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) + 8);
                if (isBlockingTile(tileHigh) || isBlockingTile(tileMid))
                {
                    setAction(0x24);
                    partner.setAction(0x0B);
                    return;
                }
                if (!isSolidTile(tileBelow))
                {
                    if ((GameEngine.keyState & 0x1000) != 0 &&
                        (flags & 0x1000000) != 0)
                    {
                        // Throw the enemy off the edge
                        GameEngine.keysPressed &= -4097;
                        // The left bit is cleared from all three key words so the same press is
                        // not acted on again. The thrown enemy then moves 2 pixels left and 1 up
                        // per tick in state 0x1A.
                        GameEngine.keysHeld &= -4097;
                        GameEngine.keyState &= -4097;
                        partner.velocityX = -512;
                        partner.velocityY = -256;
                        partner.state = 0x1A;
                        partner = null;
                        state = 0;
                    }
                    else
                    {
                        setAction(0x24);
                        partner.setAction(0x0B);
                    }
                }
                else
                {
                    setAction(0x25);
                    partner.setAction(0x0C);
                    posX -= 512;
                    partner.posX -= 512;
                }
            }
        }
        else if ((GameEngine.keysHeld & 0x4000) != 0)
        {
            if (target == null && (flags & 0x1000000) != 0)
            {
                flags &= -0x1000001;
                partner.flags &= -0x1000001;
                posX -= 0x0600;
                partner.posX += 0x0600;
            }
            else
            {
                // Mirror of the left case, probing 4 or 8 pixels to the right.
                int behindX = ((flags & 0x1000000) != 0 ? 4 : 8);
                int tileHigh = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) - 16);
                int tileMid = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) - 8);
                int tileBelow = GameEngine.tileAtPixel((posX >> 8) + behindX, (posY >> 8) + 8);
                if (isBlockingTile(tileHigh) || isBlockingTile(tileMid))
                {
                    setAction(0x24);
                    partner.setAction(0x0B);
                    return;
                }
                if (!isSolidTile(tileBelow))
                {
                    if ((GameEngine.keyState & 0x4000) != 0 &&
                        (flags & 0x1000000) == 0)
                    {
                        // Throw the enemy off the edge
                        GameEngine.keysPressed &= -16385;
                        GameEngine.keysHeld &= -16385;
                        GameEngine.keyState &= -16385;
                        partner.velocityX = 512;
                        partner.velocityY = -256;
                        partner.state = 0x1A;
                        partner = null;
                        state = 0;
                    }
                    else
                    {
                        setAction(0x24);
                        partner.setAction(0x0B);
                    }
                }
                else
                {
                    setAction(0x25);
                    partner.setAction(0x0C);
                    posX += 512;
                    partner.posX += 512;
                }
            }
        }
        else
        {
            setAction(0x24);
            partner.setAction(0x0B);

            // With no direction held, a fresh 0x2000 press knocks out the held enemy: it plays
            // action 0x0D and stays in its stunned state, the player plays 0x26 in state 11, and
            // stats[2] counts it.
            if ((GameEngine.keyState & 0x2000) != 0)
            {
                partner.setAction(0x0D);
                partner = null;
                target = null;
                setAction(0x26);
                state = 0x0B;
                GameEngine.playSound(12);
                GameEngine.stats[2]++;
            }
        }
    }

    // Lands a fall; returns the fall distance in tiles
    private final int finishJump()
    {
        // Called by a lift. It stops vertical motion and sets bit 8; if the player was in the air,
        // it lands by the same rules as updateGroundMove (over 11 tiles fatal, over 7 hurting) and
        // returns the tiles fallen, otherwise 0.
        velocityY = 0;
        moveFlags |= 8;
        if ((moveFlags & 0x10) != 0)
        {
            moveFlags &= -17;
            int fallDistance = (posY - params[3] >> 11);

            if (fallDistance > 11)
            {
                timer = 0;
                setAction(27);
                state = 0x11;
                GameEngine.playSound(11);
            }
            else if (fallDistance > 7 && applyHit(1))
            {
                setAction(12);
                state = 0x0B;
            }
            return fallDistance;
        }
        return 0;
    }

    // Enemy soldier update
    private void updateByState()
    {
        // Soldier state machine: 0x0B waits out a flinch, 0x12 patrols, 0x13 searches, 0x14
        // shoots, 0x15 is stunned or held, 0x16 raises the alarm, 0x17 stays put until woken, 0x1A
        // flies after a throw and 0x1E is dead.
        switch (state)
        {
            case 0x0B:
                if (!isAnimEnd())
                {
                    break;
                }
                flags &= 0xDFFFFFFF;
                // Bit 4 of the millisecond clock picks between attacking at once and the alarm
                // path.
                if ((System.currentTimeMillis() & 0x10) != 0)
                {
                    engage();
                    break;
                }
                if (alert == 0)
                {
                    state = 0x16;
                    break;
                }
                if (GameEngine.player.state != 0x19 && type != 0x1C03)
                {
                    alertEnemies();
                }
                engage();
            break;

            case 0x12:
                patrolStep();
            break;

            case 0x13:
                setAction(4);
                // params[5] counts ticks on which the player is in sight at 16 or 8 pixels above
                // the feet; 0x1C03 also checks behind by flipping its facing and flipping it back.
                if (canStandAt(posY - 0x1000) || canStandAt(posY - 0x0800))
                {
                    params[5]++;
                }
                // Also look behind
                if (type == 0x1C03)
                {
                    flags ^= 0x1000000;
                    if (canStandAt(posY - 0x1000) || canStandAt(posY - 0x0800))
                    {
                        params[5]++;
                    }
                    flags ^= 0x1000000;
                }
                // Six sightings end the search. With the player not holding an enemy, an odd
                // millisecond clock raises the alarm through state 0x16; otherwise the soldier
                // attacks. Running out the animation first returns the soldier to patrol with cue
                // 3.
                if (params[5] >= 6)
                {
                    if (GameEngine.player.state != 0x19 && 
                        (System.currentTimeMillis() & 0x01) != 0)
                    {
                        state = 0x16;
                        break;
                    }
                    GameEngine.playSound(1);
                    showCue(1);
                    engage();
                    break;
                }
                if (isAnimEnd())
                {
                    GameEngine.playSound(5);
                    showCue(3);
                    state = 0x12;
                }
            break;

            case 0x14:
                guardPlayer();
            break;

            case 0x15:
                flags |= 0x20000000;
                // While stunned, cue 5 and a fresh 60-second end time come on frame 1 of action
                // 13, and a centred cue appears every sixth frame after frame 7. The soldier
                // recovers into patrol only when off screen and past the end time, clearing the
                // freeze bit and 0x20000000 (mask 0xD7FFFFFF).
                if (action == 13 && frameIndex == 1)
                {
                    showCue(5);
                    params[4] = (int)(System.currentTimeMillis() / 1000) + 60;
                }
                if ((action == 13 || action == 7) && frameIndex > 7 &&
                    (GameEngine.frameCounter % 6) == 0)
                {
                    showCue(-6);
                }
                if (checkContact(0) ||
                    (int)(System.currentTimeMillis() / 1000) < params[4])
                {
                    break;
                }
                flags &= 0xD7FFFFFF;
                state = 0x12;
            break;

            case 0x16:
                if (frameIndex == 0)
                {
                    showCue(4);
                }
                if (GameEngine.player.state != 0x19 && type != 0x1C03)
                {
                    alertEnemies();
                }
                state = 0x12;
                // The patrol resumes walking in the facing direction: phase 3 walks left, 1 walks
                // right.
                params[6] = (flags & 0x1000000) != 0 ? 3 : 1;
            break;

            case 0x17:
                setAction(9);
                // A running alarm wakes the soldier, except in mission 3; otherwise it shows cue 0
                // every sixth frame.
                if (alert > 0 && GameEngine.missionNumber != 3)
                {
                    state = 0x12;
                    break;
                }
                if ((GameEngine.frameCounter % 6) == 0)
                {
                    showCue(0);
                }
            break;

            case 0x1A: // thrown
            {
                // Thrown flight: horizontal speed keeps three quarters each tick and gravity adds
                // 2 pixels per tick up to 8. Landing (bit 8) at or above params[7] with health
                // left puts the soldier back on its ground row to attack; a lower landing kills
                // it. Hitting a side turns it away from the wall, and striking an enemy below ends
                // this one's health.
                setAction(14);
                posX += velocityX;
                velocityX = (velocityX * 3 / 4);
                posY += velocityY;
                velocityY += 0x0200;
                if (velocityY > 0x0800)
                {
                    velocityY = 0x0800;
                }
                int octants = resolveCollision();
                if ((octants & 8) != 0)
                {
                    GameEngine.playSound(4);
                    if (posY <= params[7] && timer > 0)
                    {
                        posY = params[7];
                        engage();
                    }
                    else
                    {
                        GameEngine.stats[1]++; // enemies killed
                        setAction(7);
                        state = 0x1E;
                        timer = 0;
                        partner = null;
                    }
                }
                else if ((octants & 1) != 0)
                {
                    flags &= 0xFEFFFFFF;
                }
                else if ((octants & 2) != 0)
                {
                    flags |= 0x1000000;
                }
                if (attackNearby() && timer > 0)
                {
                    timer = 0;
                    GameEngine.stats[2]++;
                    GameEngine.playSound(4);
                }
            }
            break;

            case 0x1E: // dead
                if (isAnimEnd())
                {
                    // A dead soldier clears 0x20000000 once its animation ends.
                    flags &= 0xDFFFFFFF;
                }
            break;

            default:
            break;
        }
    }

    /**
     * Patrol phases: 0 waits at the left end, 1 walks right, 2 waits at the right end, 3 walks
     * left, each walk at 1 pixel per tick. Afterwards a nearby player may be noticed or attacked.
     */
    private void patrolStep()
    {
        switch (params[6])
        {
            case 0:
            {
                setAction(3);
                params[5]++;
                // Waits are halved during an alarm. With a wait of 20 and no alarm, ticks 1 to 19
                // face left, 20 and 21 play action 9, 22 and 23 face right, and tick 24 starts
                // walking.
                int sLookWait = params[5] - (alert == 0 ? 
                    params[3] :
                    params[3]/2);
                if (sLookWait < 0)
                {
                    flags |= 0x1000000;
                }
                else if (sLookWait < 2)
                {
                    setAction(9);
                }
                else if (sLookWait < 4)
                {
                    flags &= 0xFEFFFFFF;
                }
                else
                {
                    params[6] = 1;
                }
            }
            break;
            case 1:
                params[5] = 0;
                if (posX >= (params[1] << 8))
                {
                    params[6] = 2;
                }
                else
                {
                    setAction(0);
                    flags &= 0xFEFFFFFF;
                    posX += 0x100;
                }
            break;

            case 2:
            {
                setAction(3);
                params[5]++;
                int sLookWait = params[5] - (alert == 0 ? 
                    params[2] : 
                    params[2]/2);
                if (sLookWait < 0)
                {
                    flags &= 0xFEFFFFFF;
                }
                else if (sLookWait < 2)
                {
                    setAction(9);
                }
                else if (sLookWait < 4)
                {
                    flags |= 0x1000000;
                }
                else
                {
                    params[6] = 3;
                }
            }
            break;
            case 3:
                params[5] = 0;
                if (posX <= (params[0] << 8))
                {
                    params[6] = 0;
                }
                else
                {
                    setAction(0);
                    flags |= 0x1000000;
                    posX -= 0x100;
                }
            break;

            default:
            break;
        }

        // Player nearby
        if (GameEngine.player.posY >= posY - 6144 &&
            GameEngine.player.posY <= (posY + 6144) &&
            GameEngine.player.posX >= (posX - 16384) &&
            GameEngine.player.posX <= (posX + 16384))
        {
            // Nearby means within 24 pixels vertically and 64 horizontally. A 0x1C03 soldier also
            // notices a player at exactly its height less than 24 pixels behind it and starts a
            // search, unless the player is in state 0x0D; the sight test below can still change
            // that.
            if (type == 0x1C03 && GameEngine.player.state != 0x0D &&
                (GameEngine.player.posY == posY) &&
                (((flags & 0x1000000) != 0) &&
                GameEngine.player.posX > posX && GameEngine.player.posX < posX + 6144 ||
                ((flags & 0x1000000) == 0) && 
                GameEngine.player.posX < posX  && GameEngine.player.posX > posX - 6144))
            {
                GameEngine.playSound(10);
                showCue(2);
                params[5] = 0;
                state = 0x13;
            }

            // Without sight at 16 or 8 pixels up nothing more happens. With sight, a quiet level
            // sends ordinary soldiers to search, and any other case attacks.
            if (!canStandAt(posY - 0x1000) && !canStandAt(posY - 0x0800))
            {
                return;
            }
            if (alert == 0 && type != 0x1C03)
            {
                GameEngine.playSound(10);
                showCue(2);
                params[5] = 0;
                state = 0x13;
            }
            else
            {
                GameEngine.playSound(1);
                showCue(1);
                engage();
            }
        }
    }

    // Turn towards the player and start attacking
    private void engage()
    {
        // Needs bit 0x02 contact. It turns toward the player and enters state 0x14. Frame 5 with
        // frameTick 9999 is past any byte tick count, so drawSprite leaves that frame on its next
        // call unless the frame holds; a 0x1C03 soldier with the player in sight instead starts
        // action 2 from frame 0.
        if (!checkContact(2))
        {
            return;
        }
        if (posX > GameEngine.player.posX)
        {
            flags |= 0x1000000;
        }
        else
        {
            flags &= 0xFEFFFFFF;
        }
        state = 0x14;
        if (type == 0x1C03)
        {
            setAction(2);
            frameIndex = 5;
            frameTick = 9999;
            if (GameEngine.player.canReachPoint(posX, posY - 4096, (flags & 0x1000000) != 0)
                || GameEngine.player.canReachPoint(posX, posY - 2048, (flags & 0x1000000) != 0))
            {
                frameIndex = 0;
                frameTick = 0;
            }
        }
        else
        {
            setAction(1);
            frameIndex = 5;
            frameTick = 9999;
        }
    }

    // Shooting at the player
    private void guardPlayer()
    {
        // State 0x14. On event frames the soldier fires at the player, 6 pixels ahead and 11 or 17
        // up, unless the player holds an enemy facing it from more than 20 pixels away, which
        // skips to frame 3. At the end of the action it looks for the player 4 pixels out forward,
        // then backward. If the player is found, it shoots again, using action 2 when the player's
        // top is lower than 18 pixels above its feet and action 1 otherwise. If not, its facing is
        // restored and it searches, or raises the alarm through state 0x16 when the level is
        // quiet.
        if (cellValue() != 0xFF)
        {
            if (GameEngine.player.state == 0x19 &&
                (GameEngine.player.flags & 0x1000000) != (flags & 0x1000000) &&
                Math.abs((GameEngine.player.posX >> 8) - (posX >> 8)) > 20)
            {
                frameIndex = 3;
            }
            else if (checkContact(2))
            {
                int horizontalOffset = ((flags & 0x1000000) != 0 ? -0x0600 : 0x0600);
                int yLaunchFly = action == 2 ? 0x0B00 : 0x1100;
                new Actor(this, posX + horizontalOffset, posY - yLaunchFly, ((flags & 0x1000000) != 0), true, 0xFFAF0000);
            }
        }
        // Don't shoot through the held shield
        if (GameEngine.player.state == 0x19 &&
            (GameEngine.player.flags & 0x1000000) != (flags & 0x1000000) &&
            Math.abs((GameEngine.player.posX >> 8) - (posX >> 8)) > 20)
        {
            frameIndex = 3;
        }

        if (!isAnimEnd())
        {
            return;
        }

        if (checkContact(2))
        {
            boolean facingLeft = ((flags & 0x1000000) != 0);
            int approachX = posX + (facingLeft ? -1024 : 1024);
            if (GameEngine.player.canReachPoint(approachX, posY - 0x1000, facingLeft) ||
                GameEngine.player.canReachPoint(approachX, posY - 0x0800, facingLeft))
            {
                if (GameEngine.player.getBounds()[1] > posY - 0x1200)
                {
                    setAction(2);
                }
                else
                {
                    setAction(1);
                }
                frameIndex = 0;
                frameTick = 0;
                return;
            }

            flags ^= 0x1000000;
            facingLeft = ((flags & 0x1000000) != 0);
            approachX = posX + (facingLeft ? -1024 : 1024);
            if (GameEngine.player.canReachPoint(approachX, posY - 0x1000, facingLeft) ||
                GameEngine.player.canReachPoint(approachX, posY - 0x0800, facingLeft))
            {
                if (GameEngine.player.getBounds()[1] > posY - 0x1200)
                {
                    setAction(2);
                }
                else
                {
                    setAction(1);
                }
                frameIndex = 0;
                frameTick = 0;
                return;
            }

            flags ^= 0x1000000;
        }

        setAction(5);
        if (alert == 0)
        {
            state = 0x16;
        }
        else
        {
            params[5] = 0;
            state = 0x13;
            params[6] = (flags & 0x1000000) != 0 ? 3 : 1;
        }
    }

    // Replaces the attached indicator; negative ids are centred on the body
    protected final void showCue(int cueId)
    {
        // Only live actors show cues, and any previous cue is removed first. A positive id is
        // drawn 20 pixels above posX; a negative id -n shows cue n - 1, centred on the box and 4
        // pixels up, so -6 shows cue 5. The cue is an effect actor parented to this one, so it
        // moves with it.
        if (timer <= 0)
        {
            return;
        }

        if (partner != null)
        {
            GameEngine.removeActor(partner);
            partner = null;
        }

        int tX = 0;
        int tY = -20;
        if (cueId < 0)
        {
            cueId = -cueId - 1;
            int[] pBounds = getBounds();
            tX = (((pBounds[0] + pBounds[2]) / 2) - posX) >> 8;
            tY = -4;
        }
        int[] data = { cueId, 0x20000000, 0, 0 };
        partner = new Actor(0x000B, 0x000D, this, tX, tY, 0x1E, true, data);
    }

    // Turret turning left and right
    private void updateTurret()
    {
        // Idle state 0x1F lets the animation turn the turret. On frame 0 it looks 18 pixels right
        // and 12 up for the player, and on frame 4 to the left; seeing the player starts a 10-shot
        // burst in state 0x22. Otherwise it freezes on that frame and counts params[2] up to the
        // wait (params[1] on frame 0, params[0] on frame 4, halved during an alarm) before
        // unfreezing.
        switch (state)
        {
            case 0x1F:
                if (frameIndex == 0)
                {
                    if (checkContact(2) && GameEngine.player.canReachPoint(posX + 4608, posY - 0x0C00, false))
                    {
                        flags &= -134217729;
                        params[4] = 10;
                        params[2] = 0;
                        state = 0x22;
                        shootBurst();
                        break;
                    }
                    flags |= 0x08000000;
                    int waitCount = params[1];
                    if (alert != 0)
                    {
                        waitCount /= 2;
                    }
                    params[2]++;
                    if (params[2] > waitCount)
                    {
                        params[2] = 0;
                        flags &= -134217729;
                    }
                    break;
                }
                if (frameIndex == 4)
                {
                    if (checkContact(2) && GameEngine.player.canReachPoint(posX - 4608, posY - 0x0C00, true))
                    {
                        flags &= -134217729;
                        flags |= 0x1000000;
                        params[4] = 10;
                        params[2] = 0;
                        state = 0x22;
                        shootBurst();
                        break;
                    }
                    flags |= 0x08000000;
                    int waitCount = params[0];
                    if (alert != 0)
                    {
                        waitCount /= 2;
                    }
                    params[2]++;
                    if (params[2] > waitCount)
                    {
                        params[2] = 0;
                        flags &= -134217729;
                    }
                }
            break;
            case 0x22: // firing
                shootBurst();
            break;

            default:
            break;
        }
    }

    /**
     * One tick of a burst, skipped while the player holds an enemy facing the turret. params[3]
     * counts ticks, and only every other tick fires, cycling heights of 16, 14, 15 and 13 pixels
     * over eight ticks. The other ticks return before the shot counter drops, so 10 shots take 20
     * ticks.
     */
    private void shootBurst()
    {
        setAction(1);
        if (GameEngine.player.state == 0x19 &&
            (GameEngine.player.flags & 0x1000000) != (flags & 0x1000000))
        {
            frameIndex = 3;
            return;
        }
        params[3]++;
        int sFrameHeight;
        switch (params[3] - 1 & 7)
        {
            case 0:
                sFrameHeight = 0x1000;
                break;

            case 2:
                sFrameHeight = 0x0E00;
                break;

            case 4:
                sFrameHeight = 0x0F00;
                break;

            case 6:
                sFrameHeight = 0x0D00;
                break;

            default:
                return;
        }

        if (checkContact(2))
        {
            // Shots start 20 pixels ahead and can hit the player; each one raises the alarm.
            new Actor(this, posX +
                (((flags & 0x1000000) != 0) ? -5120 : 5120), posY - sFrameHeight,
                ((flags & 0x1000000) != 0), true, 0xFFAF0000);
            alertEnemies();
        }

        params[4]--;
        if (params[4] == 0)
        {
            setAction(0);
            // After the last shot the turret rests, frozen, on frame 4 if it faced left or frame 0
            // if it faced right; the facing bit is then cleared, since the frame now carries the
            // direction.
            frameIndex = (short)(((flags & 0x1000000) != 0) ? 4 : 0);
            flags |= 0x08000000;
            flags &= -0x1000001;
            state = 0x1F;
        }
    }

    /**
     * State 13 waits for the player within 32 pixels on both axes, 24 plays the arming animation,
     * and 0 is armed. An armed mine explodes when checkOverlapWith reports the player or any
     * 0x0400 actor at the mine's point; state 11 removes the mine after the blast animation.
     */
    private void updateMine()
    {
        switch (state)
        {
            case 0:
                if (isAnimEnd())
                {
                    // After the first pass, frames loop from frame 2 on.
                    frameIndex = 2;
                }

                if (GameEngine.player.checkOverlapWith(posX, posY))
                {
                    sprite = Sprite.getSprite(2);
                    setAction(0);
                    state = 11;
                    break;
                }

                for (int i = 0; i < 64; i++)
                {
                    Actor actor = GameEngine.actors[i];
                    // An actor caught in the blast is thrown with no health left, and if the
                    // player was holding it, the player is released. The loop carries on, so
                    // several actors can be caught in one tick.
                    if (actor != null &&
                        (actor.type & 0x0400) != 0 &&
                        actor.checkOverlapWith(posX, posY))
                    {
                        if (actor.state == 0x15)
                        {
                            GameEngine.player.flags &= -134217729;
                            GameEngine.player.state = 0;
                            GameEngine.player.setAction(0);
                            GameEngine.player.partner = null;
                            GameEngine.player.target = null;
                        }
                        actor.timer = 0;
                        actor.state = 0x1A;
                        sprite = Sprite.getSprite(2);
                        setAction(0);
                        state = 0x0B;
                    }
                }
            break;

            case 0x0B:
                if (isAnimEnd())
                {
                    GameEngine.removeActor(this);
                }
            break;

            case 13: // waiting for the player
            {
                int sPlayerX = GameEngine.player.posX;
                int sPlayerY = GameEngine.player.posY;
                if (sPlayerX < (posX + 0x2000) &&
                    sPlayerX > (posX - 0x2000) &&
                    sPlayerY < (posY + 0x2000) &&
                    sPlayerY > (posY - 0x2000))
                {
                    setAction(1);
                    state = 24;
                }
            }
            break;

            case 24:
                if (!isAnimEnd())
                {
                    return;
                }
                setAction(2);
                state = 0;
            break;

            default:
            break;
        }
    }

    // Blast hit at a point; knocks the actor away from it
    private final boolean checkOverlapWith(int x, int y)
    {
        // A point within 8 pixels of posX horizontally and inside the box's height counts as a
        // hit. The player gets 100 death-flight ticks and a 1000 hit that passes the stun guard; a
        // surviving player is not knocked back. Everything else that is hit, and a killed player,
        // is pushed away from the point at 3 pixels per tick and 6 up.
        if (posX - 0x0800 > x)
        {
            return false;
        }

        if (posX + 0x0800 < x)
        {
            return false;
        }

        int[] bounds = getBounds();

        if (bounds[1] > y)
        {
            return false;
        }
        if (bounds[3] < y)
        {
            return false;
        }

        if (type == 0x0001)
        {
            params[2] = 100;
            applyHit(1000);
            if (timer > 0) 
            {
                return true;
            }
            setAction(27);
        }

        if (posX < x)
        {
            velocityX = -0x0300; 
            flags &= -0x1000001;
        }
        else
        {
            velocityX = 0x0300;
            flags |= 0x1000000;
        }
        velocityY = -0x0600;
        return true;
    }

    // Lift
    private void movePlatform()
    {
        // Lift phases: 0 rests at the top, 1 moves down, 2 has arrived at the bottom, 3 rests at
        // the bottom, 4 moves up, 5 has arrived at the top; moves run at 4 pixels per tick. The
        // rider is a live player not holding an enemy, 0 to 24 pixels right of posX and within 8
        // pixels of its height, and the rider's y follows the lift.
        boolean bLiftOn = false;
        if (GameEngine.player.timer > 0 &&
            GameEngine.player.state != 0x19 &&
            posX - 0 <= GameEngine.player.posX &&
            posX + 0x1800 >= GameEngine.player.posX &&
            posY - 0x0800 <= GameEngine.player.posY &&
            posY + 0x0800 >= GameEngine.player.posY)
        {
            bLiftOn = true;
            // A rider landing from over 7 tiles keeps the lift still this tick.
            if (GameEngine.player.finishJump() > 7)
            {
                return;
            }
        }
        else
        {
            params[3] = 0;
        }

        switch (params[2])
        {
            case 0:
            case 3:
                params[3] = 0;
                // Boarding needs a standing player 4 to 20 pixels in. The player is locked in
                // state 0x10 and centred on a column, the lift starts, and params[3] = 1 records
                // that stepping on started the trip.
                if (bLiftOn && GameEngine.player.state == 0 &&
                    (posX + 0x0400 <= GameEngine.player.posX) &&
                    (posX + 0x1400 >= GameEngine.player.posX))
                {
                    GameEngine.player.state = 0x10;
                    GameEngine.player.posX = (posX + 0x0C00 & -2048) + 0x0400;
                    params[2] = params[2] + 1;
                    params[3] = 1;
                }
            break;

            case 1:
                flags |= 0x20000000;
                posY += 0x0400;
                if (posY < (params[1] << 8))
                {
                    break;
                }
                posY = params[1] << 8;
                params[2] = 2;
                // Arriving with the rider who stepped on, the lift waits in phase 2 or 5 until the
                // rider leaves; on a trip started another way (params[3] is 0), it rests at once.
                // Either way the player is released to state 0.
                if (bLiftOn)
                {
                    if (params[3] == 0)
                    {
                        params[2] = 3;
                    }
                    GameEngine.player.state = 0;
                }
            break;

            case 2:
            case 5:
                flags &= 0xDFFFFFFF;
                params[3] = 0;
                if (!bLiftOn)
                {
                    // Once the rider leaves, phase 2 becomes 3 and phase 5 becomes 0.
                    params[2] = 5 - params[2];
                }
            break;

            case 4:
                flags |= 0x20000000;
                posY -= 0x0400;
                if (posY >= (params[0] << 8))
                {
                    break;
                }
                posY = (params[0] << 8);
                params[2] = 5;
                if (bLiftOn)
                {
                    if (params[3] == 0)
                    {
                        params[2] = 0;
                    }
                    GameEngine.player.state = 0;
                }
            break;

            default:
            break;
        }

        if (bLiftOn)
        {
            // Carry the player
            GameEngine.player.posY = posY;
        }
    }

    // Switch the player can operate
    private void updateComputer()
    {
        // Switch behaviour. A 0x2000 press in range schedules an action in params[3] that runs on
        // the next update, and a successful activation then waits params[4] updates while the
        // linked lift is not moving. Pending action 1 raises the alarm, but not while the player
        // holds an enemy.
        if (params[3] == 1)
        {
            params[3] = 0;
            if (GameEngine.player.state != 0x19)
            {
                alertEnemies();
            }
        }
        else if (params[3] == 2)
        {
            params[3] = 0;
            // Pending action 2 activates when the player is free, or in the second mode while
            // holding an enemy with no alarm: the event is dispatched, a 25-tick wait begins,
            // prompt 3 shows and the optional message appears.
            if (GameEngine.player.state != 0x19 || (params[1] != 0 && alert == 0))
            {
                GameEngine.playSound(2);
                GameEngine.dispatchEvent(params[0]);
                params[4] = 25;
                GameEngine.promptType = 3;
                GameEngine.promptTimer = 10;
                if (params[2] != 0)
                {
                    GameEngine.showMessage(params[2] - 1);
                }
            }
        }

        // Wait while the linked lift is moving
        if (params[4] != 0)
        {
            // The countdown only advances in ticks when the lift with linkId params[0] is in phase
            // 0, 2, 3 or 5; the whole update ends here while params[4] is nonzero.
            for (int i = 0; i < 64; i++)
            {
                Actor actor = GameEngine.actors[i];
                if (actor != null && actor.type == 0x000A &&
                    actor.linkId == params[0])
                {
                    switch (actor.params[2])
                    {
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                            params[4]--;
                            return;
                        default:
                            return;
                    }
                }
            }
            return;
        }

        if (((posX - 0x0A00) <= GameEngine.player.posX) &&
            (posX + 0x0A00) >= GameEngine.player.posX &&
            (posY - 0x0A00) <= GameEngine.player.posY &&
            (posY + 0x0A00) >= GameEngine.player.posY)
        {
            // Within 10 pixels the prompt shows: 1 in the first mode, and 2 or 4 in the second,
            // depending on the alarm.
            GameEngine.promptType = (params[1] == 0 ? 1 : 
                (alert == 0 ? 2 : 4));

            if ((GameEngine.keyState & 0x2000) != 0)
            {
                if (GameEngine.player.state != 0x19)
                {
                    // Not while an enemy can see the player
                    boolean bSeen = false;
                    // Except in mission 3, the press is refused when an on-screen, active 0x0400
                    // actor on the side the player faces has a clear row to the player at 16 or 8
                    // pixels above its feet.
                    for (int i = 0; i < 64; i++)
                    {
                        Actor actor = GameEngine.actors[i];
                        if (actor != null &&
                            (actor.type & 0x0400) != 0 &&
                            actor.checkContact(0) &&
                            actor.state != 0x15 &&
                            actor.state != 0x1A &&
                            actor.state != 0x1E)
                        {
                            if ((GameEngine.player.flags & 0x1000000) != 0)
                            {
                                if (actor.posX <= GameEngine.player.posX &&
                                    (GameEngine.player.canReachPoint(actor.posX, actor.posY - 0x1000, false) ||
                                    GameEngine.player.canReachPoint(actor.posX, actor.posY - 0x0800, false)))
                                {
                                    bSeen = true;
                                    break;
                                }
                            }
                            else if (actor.posX >= GameEngine.player.posX &&
                                (GameEngine.player.canReachPoint(actor.posX, actor.posY - 0x1000, true) ||
                                GameEngine.player.canReachPoint(actor.posX, actor.posY - 0x0800, true)))
                            {
                                bSeen = true;
                                break;
                            }
                        }
                    }

                    if (bSeen && GameEngine.missionNumber != 3)
                    {
                        return;
                    }

                    // Once accepted, the player plays action 0x1A in state 11, and the second mode
                    // schedules the alarm rather than the activation.
                    GameEngine.player.setAction(0x1A);
                    GameEngine.player.state = 11;

                    if (params[1] != 0)
                    {
                        params[3] = 1;
                        return;
                    }
                    params[3] = 2;
                    return;
                }
                // Holding an enemy in the second mode activates directly and consumes the key bit.
                if (params[1] != 0)
                {
                    GameEngine.keyState &= 0xFFFFDFFF;
                    params[3] = 2;
                }
            }
        }
    }

    // Spawner for enemy soldiers
    private void updateSpawner()
    {
        // In state 0x1F with action 0, a soldier spawns on the animation's event frame, then the
        // spawner switches to action 1 and state 0x20. State 0x20 returns to 0x1F once alert drops
        // below 30 (difficulty 0) or 60. In 0x1F with action 1, when alert equals 0x77 (one below
        // the 120 alertEnemies sets), a dead or stunned soldier not held by the player is removed
        // and the spawner restarts with action 0.
        switch (state)
        {
            case 0x1F:
                if (action == 1)
                {
                    if (alert == 0x77)
                    {
                        if (partner == null)
                        {
                            setAction(0);
                            break;
                        }
                        if (partner.timer > 0 &&
                            (partner.state != 0x15 ||
                            GameEngine.player.state == 0x19 && GameEngine.player.partner == partner))
                        {
                            break;
                        }
                        GameEngine.removeActor(partner);
                        partner = null;
                        setAction(0);
                    }
                    break;
                }

                if (cellValue() != 0xFF)
                {
                    // The soldier copies the spawner's data with one wait for both ends and starts
                    // at the spawner's pixel position in patrol state 0x12. It faces right when
                    // the spawner is right of the player, and walks in its facing direction.
                    int[] soldierData = { params[0], params[1], params[2], params[2], 0 };
                    partner = new Actor(0x1C02, 0x000F, parent, posX >> 8, posY >> 8, 0x12, false, soldierData);

                    if (posX > GameEngine.player.posX)
                    {
                        partner.flags &= 0xFEFFFFFF;
                    }
                    else
                    {
                        partner.flags |= 0x1000000;
                    }
                    partner.params[6] = (partner.flags & 0x1000000) != 0 ? 3 : 1;
                    partner.state = 0x12;
                }

                if (isAnimEnd())
                {
                    setAction(1);
                    state = 0x20;
                }
            break;

            case 0x20:
                if (alert < (GameEngine.difficulty == 0 ? 30 : 60))
                {
                    state = 0x1F;
                }
            break;

            default:
            break;
        }
    }

    // Pushes the player and enemies out of this actor's bounds
    private void pushOthers()
    {
        // Door. On frame 7 of action 0 and frame 0 of action 1, nothing is pushed. Otherwise the
        // player, whose box grows 8 pixels on the holding side while carrying an enemy, and every
        // on-screen 0x0400 actor not in state 0x15 that overlaps vertically, are shifted so their
        // box edge meets the door's: its right edge when params[0] is nonzero, its left edge
        // otherwise. A held enemy moves with the player.
        if (action == 0 && frameIndex == 7)
        {
            return;
        }
        if (action == 1 && frameIndex == 0)
        {
            return;
        }
        int[] ownBounds = getBounds();
        int[] playerBounds = GameEngine.player.getBounds();
        if (GameEngine.player.partner != null)
        {
            if ((GameEngine.player.flags & 0x1000000) != 0)
            {
                playerBounds[0] -= 2048;
            }
            else
            {
                playerBounds[2] += 2048;
            }
        }
        if (ownBounds[1] <= playerBounds[3] && ownBounds[3] >= playerBounds[1])
        {
            if (params[0] != 0)
            {
                if (ownBounds[2] > playerBounds[0] && playerBounds[2] > ownBounds[0] - 8)
                {
                    GameEngine.player.posX += ownBounds[2] - playerBounds[0];
                    if (GameEngine.player.partner != null)
                    {
                        GameEngine.player.partner.posX += ownBounds[2] - playerBounds[0];
                    }
                }
            }
            else if (ownBounds[0] < playerBounds[2] && playerBounds[0] < ownBounds[2] + 8)
            {
                GameEngine.player.posX += ownBounds[0] - playerBounds[2];
                if (GameEngine.player.partner != null)
                {
                    GameEngine.player.partner.posX += ownBounds[0] - playerBounds[2];
                }
            }
        }
        for (int i = 0; i < 64; i++)
        {
            Actor actor = GameEngine.actors[i];
            if (actor != null && (actor.type & 0x0400) != 0 && actor.checkContact(0) && actor.state != 0x15)
            {
                int[] actorBounds = actor.getBounds();
                if (ownBounds[1] <= actorBounds[3] && ownBounds[3] >= actorBounds[1])
                {
                    if (params[0] != 0)
                    {
                        if (ownBounds[2] > actorBounds[0] && actorBounds[2] > ownBounds[0] - 8)
                        {
                            actor.posX += ownBounds[2] - actorBounds[0];
                        }
                    }
                    else if (ownBounds[0] < actorBounds[2] && actorBounds[0] < ownBounds[2] + 8)
                    {
                        actor.posX += ownBounds[0] - actorBounds[2];
                    }
                }
            }
        }
    }

    // Beam that switches on and off and trips the alarm
    private void scanTargets()
    {
        // Beam cycle: off for params[3] ticks, then on for params[2]; -100 in params[5] switches
        // the beam off from then on. While on, the end point is reset each tick and clipped
        // against every 0x0400 actor and then the player, each test using the end already
        // shortened. Reaching the player, unless in state 0x0D, sets mode 2 and raises the alarm.
        if (params[5] == -100)
        {
            params[4] = 0;
            flags |= 0x08000000;
            return;
        }
        params[5]++;
        if (params[4] == 0 && params[5] > params[3])
        {
            params[4] = 1;
            params[5] = 0;
        }
        if (params[4] != 0)
        {
            if (params[5] > params[2])
            {
                params[4] = 0;
                params[5] = 0;
                return;
            }
            params[6] = params[0];
            params[7] = params[1];
            for (int i = 0; i < 64; i++)
            {
                if (GameEngine.actors[i] != null && (GameEngine.actors[i].type & 0x0400) != 0)
                {
                    clipBeam(GameEngine.actors[i]);
                }
            }
            if (GameEngine.player.state != 0x0D && clipBeam(GameEngine.player))
            {
                params[4] = 2;
                alertEnemies();
            }
            else
            {
                params[4] = 1;
            }
        }
    }

    // Shortens the beam end at the actor; true when the beam hits it
    private boolean clipBeam(Actor actor)
    {
        // Vertical beams (same x) test a box one pixel narrower on each side and end at its
        // vertical middle. Horizontal beams test a box 3 pixels either side of the actor's posX
        // and end 2 pixels inside its near edge. A stunned enemy the player is not holding moves
        // the end 4 pixels back toward the start, leaving a 2-pixel gap.
        int endX = params[6];
        int endY = params[7];
        int[] actorBounds = actor.getBounds();
        if (posX == endX)
        {
            actorBounds[0] += 256;
            actorBounds[2] -= 256;
            if (endY > posY)
            {
                if (endY >= actorBounds[1] && posY <= actorBounds[3] && posX >= actorBounds[0] && posX <= actorBounds[2])
                {
                    params[7] = actorBounds[1] + actorBounds[3] >> 1;
                    return true;
                }
            }
            else if (posY >= actorBounds[1] && endY <= actorBounds[3] && posX >= actorBounds[0] && posX <= actorBounds[2])
            {
                params[7] = actorBounds[1] + actorBounds[3] >> 1;
                return true;
            }
        }
        else
        {
            actorBounds[0] = actor.posX - 768;
            actorBounds[2] = actor.posX + 768;
            if (endX > posX)
            {
                if (posY >= actorBounds[1] && posY <= actorBounds[3] && endX >= actorBounds[0] && posX <= actorBounds[2])
                {
                    params[6] = actorBounds[0] + 512;
                    if ((actor.type & 0x1000) != 0 && actor.state == 0x15 && actor != GameEngine.player.partner)
                    {
                        params[6] -= 1024;
                    }
                    return true;
                }
            }
            else if (posY >= actorBounds[1] && posY <= actorBounds[3] && posX >= actorBounds[0] && endX <= actorBounds[2])
            {
                params[6] = actorBounds[2] - 512;
                if ((actor.type & 0x1000) != 0 && actor.state == 0x15 && actor != GameEngine.player.partner)
                {
                    params[6] += 1024;
                }
                return true;
            }
        }
        return false;
    }

    // Searchlight sweeping left and right
    private void updateSearchlight()
    {
        // Steps frames 0, 1, 2, 3 with a tick limit per frame: with params 20, 5, 20, frame 0
        // lasts 21 ticks. On frames 0 and 2, a player box overlapping the lit patch 32 to 48
        // pixels below (28 to 14 pixels left, or 20 to 34 right) raises the alarm and sets
        // params[3] to -1, which restarts the count and gives drawEffect its second colour.
        if (params[3] == -100)
        {
            frameIndex = 1;
            return;
        }
        params[3]++;
        int limit = frameIndex == 0 ? params[0] : frameIndex == 2 ? params[2] : params[1];
        if (params[3] > limit)
        {
            params[3] = 0;
            frameIndex++;
            if (frameIndex > 3)
            {
                frameIndex = 0;
            }
        }
        if (GameEngine.player.state == 0x0D)
        {
            return;
        }
        if (frameIndex == 0)
        {
            if (boundsOverlap(GameEngine.player.getBounds(), new int[] { posX - 7168, posY + 8192, posX - 3584, posY + 12288 }))
            {
                alertEnemies();
                params[3] = -1;
            }
        }
        else if (frameIndex == 2 && boundsOverlap(GameEngine.player.getBounds(), new int[] { posX + 5120, posY + 8192, posX + 8704, posY + 12288 }))
        {
            alertEnemies();
            params[3] = -1;
        }
    }

    // Zone that fires an event or moves the player on entry
    private void updateZone()
    {
        // Fires once per entry. Entering the box sets params[5], and the zone rearms only after
        // the player's box is more than 16 pixels outside on some side. State 1 dispatches
        // params[2] and shows message params[3] - 1 when positive; state 2 saves a checkpoint with
        // the player's facing. A nonzero params[4] removes the zone after it fires.
        if (GameEngine.player.timer <= 0)
        {
            return;
        }
        int[] playerBounds = GameEngine.player.getBounds();
        int right = params[0];
        int bottom = params[1];
        if (params[5] != 0)
        {
            if (playerBounds[0] > right + 4096 || playerBounds[2] < posX - 4096 || playerBounds[1] > bottom + 4096 || playerBounds[3] < posY - 4096)
            {
                params[5] = 0;
                return;
            }
        }
        else if (playerBounds[0] > right || playerBounds[2] < posX || playerBounds[1] > bottom || playerBounds[3] < posY)
        {
            return;
        }
        if (params[5] != 0)
        {
            return;
        }
        params[5] = 1;
        switch (state)
        {
            case 1:
                GameEngine.dispatchEvent(params[2]);
                if (params[3] > 0)
                {
                    GameEngine.showMessage(params[3] - 1);
                }
            break;
            case 2:
                GameEngine.saveCheckpoint(params[2], params[3], (GameEngine.player.flags & 0x1000000) != 0);
            break;
            default:
            break;
        }
        if (params[4] != 0)
        {
            GameEngine.removeActor(this);
        }
    }

    // Shot line travelling until it hits something
    private void shootProjectile()
    {
        // In state 0x1F the shot moves 16 pixels a tick for at most timer ticks, testing its drawn
        // span against the player (enemy shots only), then against shootable actors, then against
        // walls. Any hit records the hit point, shortens params[1] to the distance from the tail,
        // and moves to impact state 0x20, which spawns an effect there and removes the shot.
        switch (state)
        {
            case 0x1F:
            {
                if (--timer <= 0)
                {
                    GameEngine.removeActor(this);
                    return;
                }

                if ((flags & 0x1000000) != 0)
                {
                    posX -= 4096;
                }
                else
                {
                    posX += 4096;
                }

                // Span covered by the drawn line, clamped at the origin
                int spanLeft;
                int spanRight;
                int tail;
                // The span runs params[1] pixels behind the head, clamped at the origin; a
                // left-moving shot at 200 px with origin 210 and length 24 spans 200..210.
                if ((flags & 0x1000000) != 0)
                {
                    spanLeft = posX;
                    spanRight = posX + (params[1] << 8);
                    if (spanRight > params[0])
                    {
                        spanRight = params[0];
                    }
                    tail = spanRight;
                }
                else
                {
                    spanLeft = posX - (params[1] << 8);
                    spanRight = posX;
                    if (spanLeft < params[0])
                    {
                        spanLeft = params[0];
                    }
                    tail = spanLeft;
                }

                if ((flags & 0x40000000) != 0)
                {
                    int[] playerBounds = GameEngine.player.getBounds();
                    if (spanRight >= playerBounds[0] && spanLeft <= playerBounds[2] &&
                        posY >= playerBounds[1] && posY <= playerBounds[3])
                    {
                        // A held enemy takes the hit when facing the shot
                        if (GameEngine.player.state == 0x19 &&
                            (flags & 0x1000000) != (GameEngine.player.flags & 0x1000000))
                        {
                            GameEngine.player.partner.applyHit(1);
                        }
                        else
                        {
                            GameEngine.player.applyHit(1);
                        }
                        // The head moves to the middle of the hit box, and params[1] becomes its
                        // distance from the tail in pixels.
                        posX = playerBounds[0] + playerBounds[2] >> 1;
                        params[1] = posX - tail >> 8;
                        if (params[1] < 0)
                        {
                            params[1] = -params[1];
                        }
                        state = 0x20;
                        return;
                    }
                }

                for (int i = 0; i < 64; i++)
                {
                    Actor actor = GameEngine.actors[i];
                    // Shootable actors need bit 0x0800. Enemy shots skip 0x0400 actors facing the
                    // same way as the shot, so only those facing it are hit; the player's shots
                    // hit every shootable actor. Each box is narrowed to 2 pixels either side of
                    // its middle, and a hit 0x0400 actor turns toward where the shot came from.
                    if (actor != null && (actor.type & 0x0800) != 0 &&
                        ((actor.type & 0x0400) == 0 || (flags & 0x40000000) == 0 ||
                        (flags & 0x1000000) != (actor.flags & 0x1000000)))
                    {
                        int[] actorBounds = actor.getBounds();
                        int mid = actorBounds[0] + actorBounds[2] >> 1;
                        actorBounds[0] = mid - 512;
                        actorBounds[2] = mid + 512;
                        if (spanRight >= actorBounds[0] && spanLeft <= actorBounds[2] &&
                            posY >= actorBounds[1] && posY <= actorBounds[3])
                        {
                            if ((actor.type & 0x0400) != 0)
                            {
                                if ((flags & 0x1000000) == 0)
                                {
                                    actor.flags |= 0x1000000;
                                }
                                else
                                {
                                    actor.flags &= 0xFEFFFFFF;
                                }
                            }
                            actor.applyHit(1);
                            posX = actorBounds[0] + actorBounds[2] >> 1;
                            params[1] = posX - tail >> 8;
                            if (params[1] < 0)
                            {
                                params[1] = -params[1];
                            }
                            state = 0x20;
                            return;
                        }
                    }
                }

                // Stop at walls
                int row = posY >> 11;
                // Tiles 8, 10 and 12 stop the shot. It steps back a tile at a time until clear,
                // then the head goes to the left edge of the clear tile for a left-moving shot, or
                // 4 pixels into the tile after it for a right-moving one.
                int tile = GameEngine.tileAt(posX >> 11, row);
                if (tile != 0x8 && tile != 0x000A && tile != 0x000C)
                {
                    break;
                }
                do
                {
                    if ((flags & 0x1000000) != 0)
                    {
                        posX += 2048;
                    }
                    else
                    {
                        posX -= 2048;
                    }
                    tile = GameEngine.tileAt(posX >> 11, row);
                }
                while (tile == 0x8 || tile == 0x000A || tile == 0x000C);

                if ((flags & 0x1000000) != 0)
                {
                    posX &= -0x0800;
                }
                else
                {
                    posX = (posX + 2048 & -0x0800) + 0x0400;
                }
                params[1] = posX - tail >> 8;
                if (params[1] < 0)
                {
                    params[1] = -params[1];
                }
                state = 0x20;
                return;
            }
            case 0x20: // impact
            {
                // The effect is placed relative to the camera target, with the shot's facing and
                // 0x20000000 in its flags.
                int hitX = posX;
                int hitY = posY;
                int[] data = { 0, flags & 0x1000000 | 0x20000000, 0, 0 };
                GameEngine.removeActor(this);
                new Actor(11, 4, GameEngine.cameraTarget, hitX >> 8, hitY >> 8, 30, true, data);
            }
            break;

            default:
            break;
        }
    }

    // Bomb: falls, explodes, then fades out
    private final void updateGrenade()
    {
        // State 0x1F falls until progressTimer reads 0, state 0x20 applies the blast once, and
        // state 0x21 fades for 15 ticks before clearing progressDone and removing the bomb.
        switch (state)
        {
            case 0x1F:
                while (true)
                {
                    // Moves only when the tile at the next y is not solid; otherwise vertical
                    // speed halves and the test repeats. Falling speed grows 1 pixel per tick, and
                    // sideways speed loses 1/16 pixel per tick toward zero and stops against solid
                    // tiles.
                    if (!isSolidTile(GameEngine.tileAt(posX >> 11, posY + velocityY >> 11)))
                    {
                        posY += velocityY;
                        velocityY += 256;
                        if (velocityX < 0)
                        {
                            velocityX += 16;
                        }
                        else if (velocityX > 0)
                        {
                            velocityX -= 16;
                        }
                        if (isSolidTile(GameEngine.tileAt(posX + velocityX >> 11, posY >> 11)))
                        {
                            velocityX = 0;
                        }
                        posX += velocityX;
                        if (GameEngine.progressTimer == 0)
                        {
                            state = 0x20;
                        }
                        return;
                    }
                    velocityY /= 2;
                }

            case 0x20:
                // Blast: a player within 16 pixels sideways, up to 48 above or 32 below, sets a
                // 50-tick fade. Turrets, searchlights and beams within 48 pixels sideways, 64
                // above and 48 below are hit for 100 or switched off with -100; enemies in the
                // player's range are stunned.
                if (GameEngine.player.posX > posX - 4096 &&
                    GameEngine.player.posX < posX + 4096 &&
                    GameEngine.player.posY > posY - 12288 &&
                    GameEngine.player.posY < posY + 8192)
                {
                    GameEngine.fadeTimer = 50;
                }

                for (int i = 0; i < 64; i++)
                {
                    Actor actor = GameEngine.actors[i];
                    if (actor != null)
                    {
                        if (actor.type == 0x0C04)
                        {
                            if (actor.posX > posX - 12288 &&
                                actor.posX < posX + 12288 &&
                                actor.posY > posY - 16384 &&
                                actor.posY < posY + 12288)
                            {
                                actor.applyHit(100);
                            }
                        }
                        else if (actor.type == 0x8)
                        {
                            if (actor.posX > posX - 12288 &&
                                actor.posX < posX + 12288 &&
                                actor.posY > posY - 16384 &&
                                actor.posY < posY + 12288)
                            {
                                actor.params[3] = -100;
                                actor.frameIndex = 1;
                            }
                        }
                        else if (actor.type == 0x7)
                        {
                            if (actor.posX > posX - 12288 &&
                                actor.posX < posX + 12288 &&
                                actor.posY > posY - 16384 &&
                                actor.posY < posY + 12288)
                            {
                                actor.params[5] = -100;
                                actor.params[4] = 0;
                            }
                        }
                        else if ((actor.type & 0x1000) != 0 &&
                            actor.posX > posX - 4096 &&
                            actor.posX < posX + 4096 &&
                            actor.posY > posY - 12288 &&
                            actor.posY < posY + 8192)
                        {
                            actor.applyHit(-1);
                        }
                    }
                }

                timer = 15;
                sprite = Sprite.getSprite(2);
                setAction(0);
                state = 0x21;
            break;

            case 0x21:
                if (isAnimEnd())
                {
                    // The sprite hides once the blast animation ends, while the timer still runs.
                    flags |= 0x04000000;
                }
                timer--;
                if (timer <= 0)
                {
                    GameEngine.progressDone = false;
                    GameEngine.removeActor(this);
                    return;
                }
            break;

            default:
            break;
        }
    }

    /**
     * Lifts at the top (phases 0 and 5) start down and lifts at the bottom (2 and 3) start up;
     * moving lifts ignore the call. A door restarts an animation from frame 1: action 0 after
     * frame 0 of action 0 or frame 7 of action 1, and action 1 after the other two ends, which
     * also flips the push direction. action is written directly, so frameTick is not reset.
     */
    final void switchMode()
    {
        switch (type)
        {
            case 0x000A:
                flags |= 0x20000000;
                switch (params[2])
                {
                    case 0:
                    case 5:
                        params[2] = 1;
                        return;

                    case 2:
                    case 3:
                        params[2] = 4;
                        return;

                    default:
                        return;
                }
            case 0x0805:
                if (action == 0x0 && frameIndex == 0x0 || action == 0x1 && frameIndex == 0x7)
                {
                    action = 0x0;
                    frameIndex = 0x1;
                }
                if (action == 0x1 && frameIndex == 0x0 || action == 0x0 && frameIndex == 0x7)
                {
                    action = 0x1;
                    frameIndex = 0x1;
                    params[0] = 1 - params[0];
                }
            break;

            default:
            break;
        }
    }

    /**
     * Chooses the drawing per type. 0x0009 in its second mode and 0x1C03 draw with palette 1 and
     * restore palette 0 afterwards; a 0x0009 with params[1] zero falls through to the plain
     * sprite.
     */
    final void paint(Graphics graphics)
    {
        switch (type)
        {
            case 0x0007: drawRope(graphics); break;
            case 0x0009:
                if (params[1] != 0)
                {
                    sprite.paletteIndex = 1;
                    drawSprite(graphics);
                    sprite.paletteIndex = 0;
                    return;
                }
            break;

            case 0x000F: drawLaser(graphics); return;
            case 0x0010:
                drawSprite(graphics);
                // Fading explosion
                if (timer > 0)
                {
                    // Alpha falls with the timer: 15 gives 255 and 6 gives 6 * 255 / 15 = 102. The
                    // half-width h grows from 2 at timer 15 to 16 at timer 1, and three nested
                    // rounded columns reach 500 pixels up from the blast point.
                    int camX, camY;
                    camX = (posX >> 8);
                    camY = (posY >> 8);
                    Actor ancestor = parent;
                    while (ancestor != null)
                    {
                        camX += (ancestor.posX >> 8);
                        camY += (ancestor.posY >> 8);
                        ancestor = ancestor.parent;
                    }
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.setARGBColor(timer * 255 / 15 << 24 | 0xFFFFFF);
                    int h = 15 - timer + 2;
                    int v = camY + GameEngine.drawLayer;
                    graphics.fillRoundRect(camX - h - 1, v - 500, h * 2 + 2, 500 + h, h * 2, h * 2);
                    graphics.fillRoundRect(camX - h / 2 - 1, v - 500, h + 2, 500 + h / 2, h, h);
                    graphics.fillRoundRect(camX - h / 4 - 1, v - 500, h / 2 + 2, 500, h / 2, h / 2);

                    // timer * 8 sparks alternate between two colours with random alpha from 207 to
                    // 254; each is a short line up to 36 pixels to either side and up to 49 pixels
                    // above or below a point 16 above the blast.
                    for (int i = 0; i < timer * 8; i++)
                    {
                        int alpha = 207 + Math.abs(GameEngine.random.nextInt()) % 48;
                        switch (i % 2)
                        {
                            case 0: directGraphics.setARGBColor(0x77CCFF | alpha << 24); break;
                            case 1: directGraphics.setARGBColor(0xFFFFFF | alpha << 24); break;
                            default: break;
                        }
                        int x1 = GameEngine.random.nextInt() % 7 * (GameEngine.random.nextInt() % 7) + camX;
                        int x2 = x1 + Math.abs(GameEngine.random.nextInt()) % 4;
                        int lineY = GameEngine.random.nextInt() % 8 * (GameEngine.random.nextInt() % 8) + (v - 16);
                        graphics.drawLine(x1, lineY, x2, lineY);
                    }
                }
            return;
            case 0x1C03:
                sprite.paletteIndex = 1;
                drawSprite(graphics);
                sprite.paletteIndex = 0;
                return;

            default:
            break;
        }
        drawSprite(graphics);
    }

    // Draws the current frame and advances the animation
    private void drawSprite(Graphics graphics)
    {
        // Draws the current frame and then advances the animation, so frames only change when this
        // runs.
        if (sprite == null)
        {
            return;
        }
        if ((flags & 0x04000000) == 0)
        {
            // The draw position adds all ancestor offsets, plus the engine's drawLayer to y.
            int camX, camY, frameOffset;
            camX = (posX >> 8);
            camY = (posY >> 8);
            Actor ancestor = parent;
            while (ancestor != null)
            {
                camX += (ancestor.posX >> 8);
                camY += (ancestor.posY >> 8);
                ancestor = ancestor.parent;
            }

            frameOffset = (sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4] & 0xFF) * 4 & 0xFFF;
            sprite.draw(graphics, frameOffset, camX, camY + GameEngine.drawLayer, flags);
        }
        // No animation while paused unless forced
        if ((GameEngine.paused || GameEngine.fadingOut) &&
            (flags & 0x10000000) == 0)
        {
            return;
        }
        if ((flags & 0x08000000) != 0)
        {
            return;
        }

        // Per-frame tick count: 0 holds the frame; a count of 3 keeps it for three calls and
        // advances on the third, and the last frame wraps to 0.
        byte sAnimSpeed = sprite.cellData[(sprite.groupRanges[action * 2 + 1] + frameIndex) * 4 + 1];

        if (sAnimSpeed == 0)
        {
            return;
        }

        frameTick++;
        if (sAnimSpeed > frameTick)
        {
            return;
        }
        frameTick = 0;
        frameIndex++;
        if (sprite.groupRanges[action * 2] > frameIndex)
        {
            return;
        }
        frameIndex = 0;
    }

    // Beam line
    private void drawRope(Graphics graphics)
    {
        // Draws the beam only while it is on, from its start to the clipped end, both shifted by
        // the ancestors; the colour alternates each frame, with a different pair when tripped.
        if (params[4] == 0)
        {
            return;
        }

        int sX, sY, dX, dY;
        sX = (posX >> 8);
        sY = (posY >> 8);
        dX = (params[6] >> 8);
        dY = (params[7] >> 8);
        Actor ancestor = parent;
        while (ancestor != null)
        {
            sX += (ancestor.posX >> 8);
            sY += (ancestor.posY >> 8);
            dX += (ancestor.posX >> 8);
            dY += (ancestor.posY >> 8);
            ancestor = ancestor.parent;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int color;
        if (params[4] == 2) // tripped
        {
            color = GameEngine.frameCounter % 2 == 0 ? 0xFFFF0000 : 0xFFFF7070;
        }
        else
        {
            color = GameEngine.frameCounter % 2 == 0 ? 0xFF00FF00 : 0xFFFFFF00;
        }
        directGraphics.setARGBColor(color);
        graphics.drawLine(sX, sY + GameEngine.drawLayer, dX, dY + GameEngine.drawLayer);
    }

    // Searchlight cone
    final void drawEffect(Graphics graphics)
    {
        // Draws a cone on frames 0 and 2 only, skipped when the light lies outside the visible
        // range. The triangle starts 3 pixels right of and 7 below the light and spreads 24 to 36
        // pixels to the side at 48 pixels down; a negative params[3] selects the second colour.
        if (frameIndex == 1)
        {
            return;
        }
        int dX, dY;
        dX = (posX >> 8);
        dY = (posY >> 8);
        Actor ancestor = parent;
        while (ancestor != null)
        {
            dX += (ancestor.posX >> 8);
            dY += (ancestor.posY >> 8);
            ancestor = ancestor.parent;
        }
        if (dY > 121)
        {
            return;
        }
        if (dY < -48)
        {
            return;
        }
        int _color = (params[3] >= 0 ? 0xAF7FFF7F : 0xAFFF7F7F);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (frameIndex == 0) // pointing left
        {
            if (dX < -3)
            {
                return;
            }
            if (dX > 161)
            {
                return;
            }
            directGraphics.fillTriangle(dX + 3, dY + 7 + GameEngine.drawLayer, dX + 3 - 36, dY + 48 + GameEngine.drawLayer, dX + 3 - 24, dY + 48 + GameEngine.drawLayer, _color);
        }
        else if (frameIndex == 2) // pointing right
        {
            if (dX > 125)
            {
                return;
            }
            if (dX < -39)
            {
                return;
            }
            directGraphics.fillTriangle(dX + 3, dY + 7 + GameEngine.drawLayer, dX + 3 + 36, dY + 48 + GameEngine.drawLayer, dX + 3 + 24, dY + 48 + GameEngine.drawLayer, _color);
        }
    }

    // Shot line, clamped at its origin
    private void drawLaser(Graphics graphics)
    {
        // Draws params[1] pixels from the head back toward the origin, never past it.
        // Graphics.setColor takes an RGB value, so the top byte of params[2] has no effect.
        int originX = (params[0] >> 8);
        int lineX = (posX >> 8);
        int lineY = (posY >> 8);
        Actor ancestor = parent;
        while (ancestor != null)
        {
            originX += (ancestor.posX >> 8);
            lineX += (ancestor.posX >> 8);
            lineY += (ancestor.posY >> 8);
            ancestor = ancestor.parent;
        }

        int endX;
        if ((flags & 0x1000000) != 0)
        {
            endX = lineX + params[1];
            if (endX > originX)
            {
                endX = originX;
            }
        }
        else
        {
            endX = lineX - params[1];
            if (endX < originX)
            {
                endX = originX;
            }
        }
        graphics.setColor(params[2]);
        graphics.drawLine(lineX, lineY + GameEngine.drawLayer, endX, lineY + GameEngine.drawLayer);
    }

    // Finds how far to step back out of a wall; sets dirX, dirY and scanStep
    private void scanObstacle(int posPxX, int posPxY)
    {
        // Searches against the velocity for the nearest free pixel within 15. For diagonal motion
        // each axis is tried alone first, and whichever reaches a free pixel first wins with the
        // other axis zeroed. A pixel counts as free when its tile is 0 or anything other than 8,
        // -1 and 15; if no pixel is free, scanStep ends at 0.
        if (velocityX > 0)
        {
            dirX = -1;
        }
        else if (velocityX < 0)
        {
            dirX = 1;
        }
        else
        {
            dirX = 0;
        }
        if (velocityY > 0)
        {
            dirY = -1;
        }
        else if (velocityY < 0)
        {
            dirY = 1;
        }
        else
        {
            dirY = 0;
        }
        scanStep = 1;
        while (scanStep < 16)
        {
            if (dirX != 0 && dirY != 0)
            {
                int getPixTileA = GameEngine.tileAtPixel(posPxX, posPxY + scanStep * dirY);
                if (getPixTileA == 0x0
                    || (getPixTileA != 0x8 && getPixTileA != -1 && getPixTileA != 0x000F))
                {
                    dirX = 0;
                    return;
                }

                int getPixTileB = GameEngine.tileAtPixel(posPxX + scanStep * dirX, posPxY);
                if (getPixTileB == 0x0
                    || (getPixTileB != 0x8 && getPixTileB != -1 && getPixTileB != 0x000F))
                {
                    dirY = 0;
                    return;
                }
            }
            int getPixTileC = GameEngine.tileAtPixel(posPxX + scanStep * dirX, posPxY + scanStep * dirY);
            if (getPixTileC == 0
                || (getPixTileC != 8 && getPixTileC != -1 && getPixTileC != 15))
            {
                return;
            }
            scanStep++;
        }
        scanStep = 0;
    }

    // Pushes the actor out of walls; returns bits 1/2/4/8 for the sides hit
    protected final int resolveCollision()
    {
        // Runs only when the actor's pixel lies in tile 8, -1 or 15. Returned bits: 1 pushed
        // right, 2 pushed left, 4 pushed down (vertical speed reverses at half), 8 pushed up onto
        // ground (vertical speed stops). A falling actor whose pixel is in the floor, with a free
        // pixel 3 above, moves up 3 pixels and reports 8.
        int posXPixel = posX >> 8;
        int posYPixel = posY >> 8;
        int tile = GameEngine.tileAtPixel(posXPixel, posYPixel);

        if (tile == 0)
        {
            return 0;
        }
        if (tile != 8 && tile != -1 && tile != 15)
        {
            return 0;
        }
        scanObstacle(posXPixel, posYPixel);
        if (scanStep == 0)
        {
            return 0;
        }
        int hitSides = 0;
        if (dirX == 1)
        {
            velocityX = 0;
            posX += (scanStep << 8);
            hitSides |= 0x01;
        }
        else if (dirX == -1)
        {
            velocityX = 0;
            posX -= (scanStep << 8);
            hitSides |= 0x02;
        }
        if (dirY == 1)
        {
            velocityY = -velocityY / 2;
            posY += (scanStep << 8);
            hitSides |= 0x04;
        }
        else if (dirY == -1)
        {
            velocityY = 0;
            posY -= (scanStep << 8);
            hitSides |= 0x08;
        }
        return hitSides;
    }

    /**
     * Tiles 8, 10, 12 and 15 count as ground for standing and landing.
     */
    private static boolean isSolidTile(int tile)
    {
        if (tile == 0)
        {
            return false;
        }
        if (tile == 8)
        {
            return true;
        }
        if (tile == 0xA)
        {
            return true;
        }
        if (tile == 0xC)
        {
            return true;
        }
        if (tile == 15)
        {
            return true;
        }
        return false;
    }

    /**
     * Tiles 8, 10, 12 and -1 block sideways movement; unlike isSolidTile, 15 does not block and -1
     * does.
     */
    private static boolean isBlockingTile(int tile)
    {
        if (tile == 0)
        {
            return false;
        }
        if (tile == 8)
        {
            return true;
        }
        if (tile == 0xA)
        {
            return true;
        }
        if (tile == 0xC)
        {
            return true;
        }
        if (tile == -1)
        {
            return true;
        }
        return false;
    }

    // Move entity up out of the ground; returns the pixels moved
    private int liftOutOfGround()
    {
        int nSteps = 0;
        int posPxX = posX >> 8;
        int posPxY = posY >> 8;

        int posPxA = GameEngine.tileAtPixel(posPxX - 1, posPxY);
        int posPxB = GameEngine.tileAtPixel(posPxX, posPxY);
        // Uses the two foot pixels at x - 1 and x, and returns 0 when neither is solid.
        if (isSolidTile(posPxA) || isSolidTile(posPxB))
        {
            do {
                nSteps += 1;
                posY -= 0x0100;
                posPxY--;
                posPxA = GameEngine.tileAtPixel(posPxX - 1, posPxY);
                posPxB = GameEngine.tileAtPixel(posPxX, posPxY);
            }
            while (isSolidTile(posPxA) || isSolidTile(posPxB));
        }
        return nSteps;
    }

    // Raises the alarm and counts how often it was raised
    static final void alertEnemies()
    {
        // stats[3] counts an alarm only when none is running. The countdown is refreshed to 120
        // only once it has dropped below 60, so a call while alert is 80 changes nothing.
        if (alert <= 0)
        {
            GameEngine.stats[3]++; // alarms raised
        }
        if (alert < 60)
        {
            alert = 120;
        }
    }
}
