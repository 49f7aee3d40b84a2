/*
 * Keeps one player's progress through cardTable, a fixed list of 41 rows that each give a required
 * level, a cost, and a text id, sprite id, slot kind and code for each generation. slotIndex picks
 * one row for each of the five slot kinds, and drawTiles stacks those rows' sprites between three
 * body layers taken from slotBounds. accumulateTime pays frames toward the cost of the row at
 * currentIndex; once it is paid, advanceToNext moves to the next playable row and pendingCount
 * records the completion for getRecentNames and markPendingSlots. State travels through save/load
 * or toTable/fromTable, and mergeFrom combines two records. stage must be set before
 * accumulateTime or getCurrentIndex, sprites before drawing, prepareCompare before pickRandomSlot,
 * and snapshotSlots before slotsChanged.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerProgress
{
    /**
     * Indexed as [layer][generation][variant]; the two inner pairs are sprite ids for generation 0
     * and 1, each with two variants. markSprites also marks id + 1, the flipped sprite.
     */
    private static final int[][][] slotBounds = new int[][][]
    { 
        {
            {
                63, 65
            }
            ,
            {
                155, 157
            }
        }
        ,
        {
            {
                63 - 4, 65 - 4
            }
            ,
            {
                155 - 4, 157 - 4
            }
        }
        ,
        {
            {
                55, 57
            }
            ,
            {
                147, 149
            }
        }
    }
    ;
    /**
     * Text ids read by getButtonLabel, which accepts only indices 0 to 4; any other index throws
     * from the array access.
     */
    private static final int[] buttonLabelIds = new int[]
    {
        123, 124, 121, 122, 125
    }
    ;

    // Row layout: required level, cost; then text id, sprite id, slot kind and code
    // for generation 0 (columns 2-5) and generation 1 (columns 6-9).
    private static final int[][] cardTable = new int[][]
    {
        new int[]
        {
            1, 0, 166, 0, 0, 1, 166, 0, 0, 2
        }
        ,
        new int[]
        {
            1, 0, 146, 71, 1, 3, 187, 163, 1, 3
        }
        ,
        new int[]
        {
            1, 0, 126, 97, 2, 3, 167, 189, 2, 1
        }
        ,
        new int[]
        {
            1, 0, 136, 81, 3, 1, 177, 173, 3, 3
        }
        ,
        new int[]
        {
            1, 0, 151, 117, 4, 3, 192, 209, 4, 1
        }
        ,
        new int[]
        {
            1, 0, 156, 127, 0, 1, 156, 219, 0, 1
        }
        ,
        new int[]
        {
            1, 315, 128, 101, 2, 1, 169, 193, 2, 1
        }
        ,
        new int[]
        {
            1, 315, 135, 79, 3, 2, 176, 171, 3, 1
        }
        ,
        new int[]
        {
            1, 400, 149, 77, 1, 1, 190, 169, 1, 3
        }
        ,
        new int[]
        {
            1, 400, 150, 115, 4, 2, 191, 207, 4, 1
        }
        ,
        new int[]
        {
            1, 400, 159, 133, 0, 1, 159, 225, 0, 1
        }
        ,
        new int[]
        {
            1, 400, 131, 107, 2, 3, 172, 199, 2, 3
        }
        ,
        new int[]
        {
            1, 400, 139, 87, 3, 1, 180, 179, 3, 1
        }
        ,
        new int[]
        {
            2, 530, 147, 73, 1, 2, 188, 161, 1, 2
        }
        ,
        new int[]
        {
            2, 530, 153, 121, 4, 1, 194, 213, 4, 3
        }
        ,
        new int[]
        {
            2, 673, 141, 91, 3, 2, 182, 183, 3, 3
        }
        ,
        new int[]
        {
            2, 673, 161, 137, 0, 2, 161, 229, 0, 2
        }
        ,
        new int[]
        {
            2, 673, 130, 105, 2, 3, 171, 197, 2, 2
        }
        ,
        new int[]
        {
            2, 673, 165, 145, 0, 2, 165, 237, 0, 2
        }
        ,
        new int[]
        {
            2, 673, 137, 83, 3, 3, 178, 175, 3, 2
        }
        ,
        new int[]
        {
            3, 660, 157, 129, 0, 3, 157, 221, 0, 3
        }
        ,
        new int[]
        {
            3, 660, 148, 75, 1, 1, 189, 159, 1, 1
        }
        ,
        new int[]
        {
            3, 842, 134, 113, 2, 2, 175, 205, 2, 1
        }
        ,
        new int[]
        {
            3, 842, 142, 93, 3, 2, 183, 185, 3, 2
        }
        ,
        new int[]
        {
            3, 842, 163, 141, 0, 3, 163, 233, 0, 3
        }
        ,
        new int[]
        {
            3, 842, 129, 103, 2, 2, 170, 195, 2, 2
        }
        ,
        new int[]
        {
            3, 842, 152, 119, 4, 3, 193, 211, 4, 3
        }
        ,
        new int[]
        {
            4, 1320, 145, 69, 1, 2, 186, 165, 1, 2
        }
        ,
        new int[]
        {
            4, 1320, 158, 131, 0, 2, 158, 223, 0, 2
        }
        ,
        new int[]
        {
            4, 1685, 132, 109, 2, 2, 173, 201, 2, 3
        }
        ,
        new int[]
        {
            4, 1685, 154, 123, 4, 2, 195, 215, 4, 2
        }
        ,
        new int[]
        {
            4, 1685, 138, 85, 3, 1, 179, 177, 3, 1
        }
        ,
        new int[]
        {
            4, 1685, 144, 67, 1, 3, 185, 167, 1, 1
        }
        ,
        new int[]
        {
            4, 1685, 160, 135, 0, 2, 160, 227, 0, 2
        }
        ,
        new int[]
        {
            5, 2640, 127, 99, 2, 1, 168, 191, 2, 3
        }
        ,
        new int[]
        {
            5, 2640, 155, 125, 4, 1, 196, 217, 4, 2
        }
        ,
        new int[]
        {
            5, 3370, 140, 89, 3, 3, 181, 181, 3, 3
        }
        ,
        new int[]
        {
            5, 3370, 162, 139, 0, 1, 162, 231, 0, 1
        }
        ,
        new int[]
        {
            5, 3370, 143, 95, 3, 3, 184, 187, 3, 2
        }
        ,
        new int[]
        {
            5, 3370, 133, 111, 2, 1, 174, 203, 2, 2
        }
        ,
        new int[]
        {
            5, 3370, 164, 143, 0, 3, 164, 235, 0, 3
        }
    }
    ;
    /**
     * One bit per cardTable row: 41 rows give (41 >> 5) + 1 = 2 words, or 64 bits, so every row
     * index has a bit.
     */
    private static final int flagWords = (cardTable.length >> 5) + 1;
    /**
     * Row bits shared by all instances, set by markPendingSlots and setBit and allocated once in
     * the static initializer.
     */
    private static int[] flagBits;
    /**
     * Lazily built cache of isPlayable answers, one byte array per row sized like the row. Only
     * the text columns 2 and 6 are used, so the two generations are cached apart. Shared by all
     * instances.
     */
    private static byte[][] checkCache;
    /**
     * Indexed by sprite id, with the flipped form of id at id + 1; drawTiles and getSpriteHeight
     * need it set first.
     */
    public Sprite[] sprites;
    /**
     * cardTable row chosen for each slot kind 0 to 4; it holds -1 only until the constructor fills
     * it.
     */
    private int[] slotIndex;
    private int[] savedSlots;
    /**
     * Row whose cost is being paid, or -1 once every row is done. It starts at 0, so the
     * constructor's first advanceToNext begins scanning at row 1.
     */
    private int currentIndex;
    /**
     * Frames still owed before the current row completes; 0 when currentIndex is -1.
     */
    public int pendingFrames;
    /**
     * Cached total cost of the span leading to the current row, from computeLevelOffset. A value
     * of 0 makes getCurrentCost compute the cost itself, and advanceToNext resets it.
     */
    public int levelOffset;
    /**
     * Rows completed since the last clearPending or snapshotSlots.
     */
    private int pendingCount;
    /**
     * Set false by fromTable on a bad generation or slot row; drawTiles then draws nothing.
     */
    private boolean valid;
    /**
     * 25 text ids, as many as the default flags array has entries.
     */
    public static final int[] hintTexts = new int[]
    {
        444, 445, 446, 447, 448, 404, 406, 408, 410, 412, 414, 416, 418, 420, 422, 424,
        426, 428, 430, 432, 434, 436, 438, 440, 442
    }
    ;
    /**
     * Entries 0 to 4 hold compareWith results (1 or 2), and setFlag refuses them. Entries from 5
     * on are the ones saved and turned into text. Default length is 25.
     */
    private int[] flags;
    public Stage stage;
    /**
     * Shared by all instances and fixed by the first getSpriteHeight call that reads a nonzero
     * anchor.
     */
    private static int cachedHeight;
    public String profileName;
    public int generation;
    public String label;
    public int hintCount;
    public int lastScore;
    public int timeSpent;
    public int timeBonus;
    private boolean locked;
    /**
     * Running time fed by addTime; drawTiles divides it by swayPeriod and shakePeriod to drive the
     * layer-5 animation.
     */
    private long elapsed;
    /**
     * Animation parameters drawn at random in the constructor; drawTiles re-rolls shakePeriod and
     * shakeOffset as it runs.
     */
    private int swayPeriod;
    private int shakePeriod;
    private int shakeOffset;
    private int swayDx;
    private int swayDy;
    public int variant;
    private short offsetX;
    private short offsetY;
    /**
     * Maps a card tag Integer to a use count Integer; filled by incrementCount, fromTable, load
     * and mergeProgress.
     */
    private Hashtable usageCounts;
    public int pickCount;
    /**
     * Draw marks for pickRandomSlot, 25 entries, created by prepareCompare.
     */
    private boolean[] usedSlots;
    public int moves;
    public boolean moved;
    public int savedTimeBonus;

    /**
     * Sets up a fresh record: each slot kind gets its first matching row, then advanceToNext
     * places currentIndex on the first playable row that has a cost. Passing locked as true makes
     * isUnlocked false.
     */
    public PlayerProgress(final String name, final int gen, final boolean locked) {
        this.valid = true;
        this.profileName = name;
        this.generation = gen;
        this.slotIndex = new int[5];
        this.locked = locked;
        // Each period is a base plus a Painter.nextRandom() remainder. The masks keep shakeOffset
        // at 0 or 2 and each sway step at 0 or 1 pixel.
        this.swayPeriod = Painter.nextRandom() % 1500 + 1500;
        this.shakePeriod = Painter.nextRandom() % 2000 + 200;
        this.shakeOffset = (Painter.nextRandom() & 0x2);
        this.swayDx = (Painter.nextRandom() & 0x1);
        this.swayDy = (Painter.nextRandom() & 0x1);
        this.variant = 0;
        int slotColumnOffset;
        // Column 4 holds the generation-0 slot kind and column 8 the generation-1 kind; any gen
        // other than 0 uses column 8.
        if (gen == 0) {
            slotColumnOffset = 4;
        }
        else {
            slotColumnOffset = 8;
        }
        for (int si = 0; si < this.slotIndex.length; ++si) {
            this.slotIndex[si] = -1;
        }
        // Keeps the first row found for each kind. In both generations rows 0 to 4 carry kinds 0
        // to 4, so slotIndex starts as {0, 1, 2, 3, 4}.
        for (int row = 0; row < cardTable.length; ++row) {
            final int slotId = cardTable[row][slotColumnOffset];
            if (this.slotIndex[slotId] == -1) {
                this.slotIndex[slotId] = row;
            }
        }
        // currentIndex is still 0 here, so the scan starts at row 1. Rows 1 to 5 cost 0 and are
        // passed over, which gives currentIndex 6 and pendingFrames 315 when row 6 is playable.
        this.advanceToNext();
        this.usageCounts = new Hashtable();
        this.flags = new int[25];
        this.label = Device.getText(346);
    }
    
    /**
     * Generation 0, no profile name, locked.
     */
    public PlayerProgress() {
        this(null, 0, true);
    }
    
    /**
     * Writes the fields in a fixed order that load reads back in the same order. An IOException
     * stops the writing silently and leaves a partial record in the stream.
     */
    public final void save(final DataOutputStream out) {
        try {
            out.writeInt(this.generation);
            out.writeInt(this.lastScore);
            out.writeInt(this.timeSpent);
            out.writeInt(this.timeBonus);
            out.writeUTF(this.label);
            out.writeBoolean(this.locked);
            out.writeInt(this.currentIndex);
            out.writeInt(this.pendingFrames);
            out.writeInt(this.levelOffset);
            // The full length is written, but only the entries from 5 on. load rebuilds an array
            // of that length, so entries 0 to 4 come back as 0.
            out.writeInt(this.flags.length);
            for (int ts = 5; ts < this.flags.length; ++ts) {
                out.writeInt(this.flags[ts]);
            }
            out.writeUTF(this.profileName);
            out.writeInt(this.variant);
            for (int ts = 0; ts < 5; ++ts) {
                out.writeInt(this.slotIndex[ts]);
            }
            // A count followed by key/value int pairs; a null table is written as an empty one.
            if (this.usageCounts != null) {
                out.writeInt(this.usageCounts.size());
                final Enumeration keys = this.usageCounts.keys();
                while (keys.hasMoreElements()) {
                    final Integer key = (Integer)keys.nextElement();
                    final Integer value = (Integer)this.usageCounts.get(key);
                    out.writeInt(key);
                    out.writeInt(value);
                }
            }
            else {
                out.writeInt(0);
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Reads exactly what save wrote, in the same order. An IOException ends reading silently: the
     * fields read so far are replaced and the rest keep their values.
     */
    public final void load(final DataInputStream in) {
        try {
            this.generation = in.readInt();
            this.lastScore = in.readInt();
            this.timeSpent = in.readInt();
            this.timeBonus = in.readInt();
            this.label = in.readUTF();
            this.locked = in.readBoolean();
            this.currentIndex = in.readInt();
            this.pendingFrames = in.readInt();
            this.levelOffset = in.readInt();
            final int flagCount = in.readInt();
            this.flags = new int[flagCount];
            for (int ts = 5; ts < this.flags.length; ++ts) {
                this.flags[ts] = in.readInt();
            }
            this.profileName = in.readUTF();
            this.variant = in.readInt();
            for (int ts = 0; ts < 5; ++ts) {
                this.slotIndex[ts] = in.readInt();
            }
            final int usageSize = in.readInt();
            // Replaces any existing counts instead of merging with them.
            this.usageCounts = new Hashtable(usageSize);
            for (int ui = 0; ui < usageSize; ++ui) {
                final int key = in.readInt();
                final int value = in.readInt();
                this.usageCounts.put(new Integer(key), new Integer(value));
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Marks on floor every sprite this class can draw, each id together with id + 1 for its
     * flipped form. That covers all body layers for both generations and both variants, then the
     * card sprites in both generation columns.
     */
    public static void markSprites(final Config floor) {
        for (int row = 0; row < PlayerProgress.slotBounds.length; ++row) {
            for (int col = 0; col < PlayerProgress.slotBounds[row].length; ++col) {
                floor.markSprite(PlayerProgress.slotBounds[row][col][1]);
                floor.markSprite(PlayerProgress.slotBounds[row][col][1] + 1);
                floor.markSprite(PlayerProgress.slotBounds[row][col][0]);
                floor.markSprite(PlayerProgress.slotBounds[row][col][0] + 1);
            }
        }
        for (int row = 0; row < PlayerProgress.cardTable.length; ++row) {
            // Sprite id 0 (row 0) and -1 mean no sprite and are not marked.
            if (PlayerProgress.cardTable[row][3] != 0 && PlayerProgress.cardTable[row][3] != -1) {
                floor.markSprite(PlayerProgress.cardTable[row][3]);
                floor.markSprite(PlayerProgress.cardTable[row][3] + 1);
            }
            if (PlayerProgress.cardTable[row][7] != 0 && PlayerProgress.cardTable[row][7] != -1) {
                floor.markSprite(PlayerProgress.cardTable[row][7]);
                floor.markSprite(PlayerProgress.cardTable[row][7] + 1);
            }
        }
    }
    
    /**
     * Draws eight layers back to front at ox, oy, then a marker above them. flip selects each
     * sprite's id + 1 form and mirrors the horizontal sway and the marker offset. primary picks
     * marker sprite 253; otherwise sprite 254 is used, and only for unlocked records. hideMarker
     * skips the marker.
     */
    public final void drawTiles(final Graphics g, int ox, int oy, final boolean flip, final boolean primary, final boolean hideMarker) {
        if (!this.valid || this.sprites == null) {
            return;
        }
        final int maxX = Device.getWidth();
        final int maxY = Device.getHeight();
        // offsetX and offsetY shift every layer and the marker.
        ox += this.offsetX;
        oy += this.offsetY;
        final int spriteCol = (this.generation == 0) ? 3 : 7;
        // Layer order, bottom to top: 0 body slotBounds[0], 1 slot 4, 2 slot 3, 3 slotBounds[1], 4
        // slot 2, 5 slotBounds[2], 6 slot 1, 7 slot 0. A slot layer falls back to a fixed sprite
        // for its generation when the row's sprite id is -1. Slot sprites come from column 3 for
        // generation 0 and column 7 otherwise.
        for (int layer = 0; layer < 8; ++layer) {
            int spriteId = -1;
            switch (layer) {
                case 0: {
                    spriteId = PlayerProgress.slotBounds[0][this.generation][this.variant];
                    break;
                }
                case 2: {
                    spriteId = cardTable[this.slotIndex[3]][spriteCol];
                    if (spriteId == -1) {
                        spriteId = ((this.generation == 0) ? 79 : 171);
                        break;
                    }
                    break;
                }
                case 3: {
                    spriteId = PlayerProgress.slotBounds[1][this.generation][this.variant];
                    break;
                }
                case 4: {
                    spriteId = cardTable[this.slotIndex[2]][spriteCol];
                    if (spriteId == -1) {
                        spriteId = ((this.generation == 0) ? 101 : 193);
                        break;
                    }
                    break;
                }
                case 5: {
                    spriteId = PlayerProgress.slotBounds[2][this.generation][this.variant];
                    break;
                }
                case 6: {
                    spriteId = cardTable[this.slotIndex[1]][spriteCol];
                    if (spriteId == -1) {
                        spriteId = ((this.generation == 0) ? 69 : 161);
                        break;
                    }
                    break;
                }
                case 7: {
                    spriteId = cardTable[this.slotIndex[0]][spriteCol];
                    if (spriteId == -1) {
                        spriteId = ((this.generation == 0) ? 127 : 221);
                        break;
                    }
                    break;
                }
                default: {
                    spriteId = cardTable[this.slotIndex[4]][spriteCol];
                    if (spriteId == -1) {
                        spriteId = ((this.generation == 0) ? 121 : 213);
                    }
                    break;
                }
            }
            // Id 0 draws nothing, so slot 0 left on row 0 shows no sprite.
            if (spriteId != 0 && spriteId != -1) {
                // When slot 0 holds a row other than 0, the slot-1 sprites 69, 73, 75 and 77 are
                // drawn as 71 instead. Those ids occur only in the generation-0 column, so
                // generation 1 is unaffected.
                if (layer == 6 && (spriteId == 77 || spriteId == 73 || spriteId == 69 || spriteId == 75) && this.slotIndex[0] != 0) {
                    spriteId = 71;
                }
                // Applied after the override, so a flipped override draws sprite 72.
                if (flip) {
                    ++spriteId;
                }
                final Sprite s = this.sprites[spriteId];
                if (s == null) {
                    continue;
                }
                // The sway shift changes ox and oy themselves. During even sway periods, layers 6
                // and 7 and the marker are therefore drawn with the same shift.
                if (layer == 5) {
                    if ((this.elapsed / this.swayPeriod & 0x1L) == 0x0L) {
                        oy += this.swayDy;
                        if (!flip) {
                            ox += this.swayDx;
                        }
                        else {
                            ox -= this.swayDx;
                        }
                    }
                    // Shows frame shakeOffset while elapsed / shakePeriod is a multiple of 3.
                    // Otherwise it shows frame 0 and re-rolls shakePeriod and shakeOffset, which
                    // changes the quotient tested on the next call.
                    if (this.elapsed / this.shakePeriod % 3L == 0L) {
                        s.setFrame(this.shakeOffset);
                    }
                    else {
                        this.shakePeriod = Painter.nextRandom() % 3000 + 1000;
                        this.shakeOffset = (Painter.nextRandom() & 0x3);
                        s.setFrame(0);
                    }
                }
                // Skips a sprite whose box, with its left edge at ox minus the anchor, lies wholly
                // off screen on either axis. Example: anchor 10, width 20, maxX 240: ox 250 gives
                // left edge 240 and is skipped, while ox -9 gives left edge -19 and is drawn.
                if (ox - s.getAnchorX() >= maxX || oy - s.getAnchorY() >= maxY || ox - s.getAnchorX() <= -s.getWidth() || oy - s.getAnchorY() <= -s.getHeight()) {
                    continue;
                }
                s.draw(g, ox, oy);
            }
        }
        if (hideMarker) {
            return;
        }
        Sprite marker = null;
        if (primary) {
            marker = this.sprites[253];
        }
        else if (this.isUnlocked()) {
            marker = this.sprites[254];
        }
        if (marker != null) {
            // The marker is placed from sprite 55, the generation-0 first variant of body layer 2,
            // whatever this record's own body sprite is. It sits 2 pixels above that sprite's top,
            // half its width from the anchor, mirrored when flipped.
            final int markerY = oy - this.sprites[55].getAnchorY() - 2;
            final int markerX = flip ? (ox + this.sprites[55].getAnchorX() - (this.sprites[55].getWidth() >> 1)) : (ox - this.sprites[55].getAnchorX() + (this.sprites[55].getWidth() >> 1));
            if (markerX - marker.getAnchorX() < maxX && markerY - marker.getAnchorY() < maxY && markerX - marker.getAnchorX() > -marker.getWidth() && markerY - marker.getAnchorY() > -marker.getHeight()) {
                marker.draw(g, markerX, markerY);
            }
        }
    }
    
    /**
     * Only drawTiles reads elapsed, and nothing here resets it.
     */
    public final void addTime(final int frames) {
        this.elapsed += frames;
    }
    
    /**
     * Moves currentIndex forward to the next row that has a nonzero cost and passes isPlayable,
     * adding the cost of every row stepped onto into pendingFrames. Example: from row 6, if row 7
     * (315) is unplayable, the scan reaches row 8 (400) with pendingFrames 715. Running past the
     * last row sets currentIndex to -1 and pendingFrames to 0, and a record already at -1 stays
     * there.
     */
    private void advanceToNext() {
        this.levelOffset = 0;
        if (this.currentIndex != -1) {
            int framesAcc = 0;
            do {
                ++this.currentIndex;
                if (this.currentIndex < cardTable.length) {
                    framesAcc += cardTable[this.currentIndex][1];
                }
            } while (this.currentIndex < cardTable.length && (cardTable[this.currentIndex][1] == 0 || !this.isPlayable(this.currentIndex)));
            if (this.currentIndex < cardTable.length) {
                this.pendingFrames = framesAcc;
            }
            else {
                this.currentIndex = -1;
                this.pendingFrames = 0;
            }
        }
    }
    
    /**
     * Clears pendingCount and copies slotIndex for a later slotsChanged; the copy array is reused.
     */
    public final void snapshotSlots() {
        this.clearPending();
        if (this.savedSlots == null) {
            this.savedSlots = new int[5];
        }
        for (int ts = 0; ts < 5; ++ts) {
            this.savedSlots[ts] = this.slotIndex[ts];
        }
    }
    
    /**
     * Needs an earlier snapshotSlots, because savedSlots starts null.
     */
    public final boolean slotsChanged() {
        for (int ts = 0; ts < 5; ++ts) {
            if (this.savedSlots[ts] != this.slotIndex[ts]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Indices outside the array count as unset.
     */
    public final boolean isFlagSet(final int idx) {
        return idx >= 0 && idx < this.flags.length && this.flags[idx] != 0;
    }
    
    /**
     * Entries 0 to 4 are written only by compareWith, so calls with those indices are ignored, as
     * are indices past the array.
     */
    public final void setFlag(final int idx, final int val) {
        if (idx >= 5 && idx < this.flags.length) {
            this.flags[idx] = val;
        }
    }
    
    /**
     * Returns 0 for any index outside the array, including indices past a shorter array built by
     * parseFlags.
     */
    public final int getFlag(final int idx) {
        return (idx >= 0 && idx < this.flags.length) ? this.flags[idx] : 0;
    }
    
    public final String getLabel() {
        return (this.label == null) ? "" : this.label;
    }
    
    /**
     * Kinds outside 0 to 4 are ignored. Unlike fromTable, the value is stored without checking
     * that the row has that kind.
     */
    public final void setSlot(final int slotKind, final int value) {
        if (slotKind >= 0 && slotKind < 5) {
            this.slotIndex[slotKind] = value;
        }
    }
    
    /**
     * The first instance to call this with a nonzero anchor fixes the value for all instances,
     * using its own generation and variant. Later callers of another generation or variant get the
     * same number.
     */
    public final int getSpriteHeight() {
        if (PlayerProgress.cachedHeight == 0) {
            final int id = PlayerProgress.slotBounds[2][this.generation][this.variant];
            PlayerProgress.cachedHeight = this.sprites[id].getAnchorY();
        }
        return PlayerProgress.cachedHeight;
    }
    
    /**
     * Returns a row index, not a sprite id; kinds outside 0 to 4 throw.
     */
    public final int getSlot(final int slotKind) {
        return this.slotIndex[slotKind];
    }
    
    /**
     * Reads the code column of the slot's row: column 5 for generation 0, 9 otherwise.
     */
    public final int getSlotCode(final int slotKind) {
        final int col = (this.generation == 0) ? 5 : 9;
        return PlayerProgress.cardTable[this.slotIndex[slotKind]][col];
    }
    
    /**
     * Text column 2 for generation 0, 6 otherwise. The name may be empty, and isPlayable treats an
     * empty name as unplayable.
     */
    public final String getCardName(final int idx) {
        final int col = (this.generation == 0) ? 2 : 6;
        return Device.getText(PlayerProgress.cardTable[idx][col]);
    }
    
    public static String getButtonLabel(final int id) {
        return Device.getText(PlayerProgress.buttonLabelIds[id]);
    }
    
    /**
     * Collects pendingCount names of playable rows, newest first. It walks back from the current
     * row, or from past the end when all rows are done, and steps over unplayable rows. Example:
     * currentIndex 9, pendingCount 2 and row 8 unplayable give the names of rows 7 and 6 when both
     * are playable.
     */
    public final String[] getRecentNames() {
        final String[] names = new String[this.pendingCount];
        int remaining = this.pendingCount;
        int writePos = 0;
        int scanPos = (this.currentIndex != -1) ? this.currentIndex : cardTable.length;
        while (remaining > 0) {
            if (!this.isPlayable(scanPos - 1) && scanPos > 0) {
                --scanPos;
            }
            else {
                names[writePos++] = this.getCardName(scanPos - 1);
                --remaining;
                --scanPos;
            }
        }
        return names;
    }
    
    public final boolean hasPending() {
        return this.pendingCount > 0;
    }
    
    public final void clearPending() {
        this.pendingCount = 0;
    }
    
    /**
     * Sum of timeSpent, timeBonus and lastScore; used by compareWith and applyRoundScore.
     */
    public final int getTotalScore() {
        return this.timeSpent + this.timeBonus + this.lastScore;
    }
    
    /**
     * Spends frames on the current row and adds them to timeSpent. A row at the stage's level
     * takes frames one for one, and a row below that level takes two per frame. Frames left over
     * after a row completes carry into the next row once advanceToNext has run. With no current
     * row, nothing owed, or the row above the stage level, all frames go straight to timeSpent.
     */
    public final void accumulateTime(int frames) {
        while (frames > 0) {
            if (this.currentIndex != -1 && this.pendingFrames > 0 && PlayerProgress.cardTable[this.currentIndex][0] <= this.stage.level) {
                if (PlayerProgress.cardTable[this.currentIndex][0] == this.stage.level) {
                    // Example: pendingFrames 315 and frames 400 complete the row; timeSpent grows
                    // by 315 and 85 frames carry to the next row.
                    if (frames >= this.pendingFrames) {
                        this.timeSpent += this.pendingFrames;
                        frames -= this.pendingFrames;
                        ++this.pendingCount;
                        this.advanceToNext();
                    }
                    else {
                        this.pendingFrames -= frames;
                        this.timeSpent += frames;
                        frames = 0;
                    }
                }
                else if (PlayerProgress.cardTable[this.currentIndex][0] < this.stage.level) {
                    // Items below the current level progress at double speed
                    if (frames << 1 >= this.pendingFrames) {
                        // Half the debt is charged, rounded down. Example: pendingFrames 315 and
                        // frames 200 give 400 >= 315, so 157 frames are charged and 43 carry on.
                        this.timeSpent += this.pendingFrames >> 1;
                        frames -= this.pendingFrames >> 1;
                        ++this.pendingCount;
                        this.advanceToNext();
                    }
                    else {
                        // Example: pendingFrames 315 and frames 100 lower pendingFrames by 200 to
                        // 115, while timeSpent grows by 100.
                        this.pendingFrames -= frames << 1;
                        this.timeSpent += frames;
                        frames = 0;
                    }
                }
                else {
                    this.timeSpent += frames;
                    frames = 0;
                }
            }
            else {
                this.timeSpent += frames;
                frames = 0;
            }
        }
    }
    
    public final boolean isUnlocked() {
        return !this.locked;
    }
    
    public final void setUnlocked(final boolean v) {
        this.locked = !v;
    }
    
    /**
     * Total cost of reaching the current row: the cached levelOffset when it is set. Otherwise it
     * is the current row's cost plus that of each unplayable row directly before it, the same span
     * advanceToNext summed. Example: current row 8, with row 7 unplayable and row 6 playable,
     * gives 400 + 315 = 715. Returns 0 when every row is done.
     */
    public final int getCurrentCost() {
        if (this.currentIndex != -1) {
            if (this.levelOffset > 0) {
                return this.levelOffset;
            }
            int framesAcc = 0;
            int back = 1;
            if (this.isPlayable(this.currentIndex)) {
                framesAcc += PlayerProgress.cardTable[this.currentIndex][1];
            }
            while (!this.isPlayable(this.currentIndex - back)) {
                framesAcc += PlayerProgress.cardTable[this.currentIndex - back][1];
                ++back;
            }
            return framesAcc;
        }
        return 0;
    }
    
    /**
     * Writes the progress fields into ht under short keys that fromTable reads back. The label
     * goes in only when includeLabel is set, and each slot kind has its own key, from ss for kind
     * 4 down to ht for kind 0.
     */
    public final void toTable(final Hashtable ht, final boolean includeLabel) {
        ht.put("gen", new Integer(this.generation));
        ht.put("cig", new Integer(this.currentIndex));
        ht.put("sfg", new Integer(this.pendingFrames));
        ht.put("sc", new Integer(this.variant));
        if (includeLabel) {
            ht.put("gr", this.label);
        }
        // Flags from index 5 on become one decimal string; see flagsToString.
        ht.put("ta", this.flagsToString());
        ht.put("ss", new Integer(this.slotIndex[4]));
        ht.put("ps", new Integer(this.slotIndex[3]));
        ht.put("st", new Integer(this.slotIndex[2]));
        ht.put("hr", new Integer(this.slotIndex[1]));
        ht.put("ht", new Integer(this.slotIndex[0]));
    }
    
    /**
     * Adds one entry table per positive count, with keys tag, used (always 1) and count; zero or
     * negative counts are left out.
     */
    public final void exportCounts(final Vector out) {
        final Enumeration keys = this.usageCounts.keys();
        while (keys.hasMoreElements()) {
            final Integer key = (Integer)keys.nextElement();
            final Integer count = (Integer)this.usageCounts.get(key);
            if (count > 0) {
                final Hashtable entry = new Hashtable();
                entry.put("tag", key);
                entry.put("used", new Integer(1));
                entry.put("count", count);
                out.addElement(entry);
            }
        }
    }
    
    /**
     * Appends the decimal text of each flag from index 5 on. parseFlags reads one digit per
     * character, so values round-trip only when each one is 0 to 9.
     */
    private String flagsToString() {
        String result = "";
        for (int ti = 5; ti < this.flags.length; ++ti) {
            result = result + this.flags[ti];
        }
        return result;
    }
    
    /**
     * A non-empty string gives an array of 5 plus its length: entries 0 to 4 are 0 and each later
     * entry is parsed from one character. An empty string gives 25 zero entries.
     */
    private void parseFlags(final String s) {
        if (s.length() > 0) {
            this.flags = new int[5 + s.length()];
            int si = 0;
            for (int ti = 5; ti < this.flags.length; ++ti) {
                this.flags[ti] = Integer.parseInt("" + s.charAt(si++));
            }
        }
        else {
            this.flags = new int[25];
            for (int ti = 0; ti < this.flags.length; ++ti) {
                this.flags[ti] = 0;
            }
        }
    }
    
    /**
     * Restores a record written by toTable, plus a score stored under scr. A generation other than
     * 0 or 1, or a slot row whose kind or sprite id does not fit, marks the record invalid instead
     * of throwing. Entries in scores put their counts over existing ones by tag. Finally,
     * currentIndex is moved off an unplayable row and levelOffset is recomputed.
     */
    public final void fromTable(final Hashtable ht, final Vector scores, final boolean loadSlots) {
        this.generation = ((ht.get("gen") != null) ? ((int)ht.get("gen")) : -1);
        if (this.generation != 0 && this.generation != 1) {
            this.valid = false;
        }
        this.currentIndex = (int)ht.get("cig");
        this.pendingFrames = (int)ht.get("sfg");
        this.variant = (int)ht.get("sc");
        final int savedScore = (int)ht.get("scr");
        // With DCCafeSudoku.penaltyEnabled, timeBonus is cleared either way, and it is first
        // folded into timeSpent only when the score rose by less than it. Example: lastScore 100
        // and timeBonus 30: a saved score of 120 (gain 20) moves 30 into timeSpent, while 150
        // (gain 50) drops the 30.
        if (DCCafeSudoku.penaltyEnabled) {
            final int diff = savedScore - this.lastScore;
            if (diff >= this.timeBonus) {
                this.timeBonus = 0;
            }
            else {
                this.timeSpent += this.timeBonus;
                this.timeBonus = 0;
            }
        }
        this.lastScore = savedScore;
        if (loadSlots) {
            // Generation 1 uses columns 8 (kind) and 7 (sprite). Any other value, including an
            // invalid -1, uses columns 4 and 3.
            final int col = (this.generation == 1) ? 8 : 4;
            final int dataCol = (this.generation == 1) ? 7 : 3;
            final int v = (ht.get("ss") != null) ? ((int)ht.get("ss")) : -1;
            if (v > -1) {
                // A stored row is accepted only if its kind matches this slot and its sprite id
                // lies from 1 to 270. Otherwise the slot keeps its value and the record becomes
                // invalid. An absent key leaves the slot as it was.
                if (PlayerProgress.cardTable[v][col] == 4 && PlayerProgress.cardTable[v][dataCol] > 0 && PlayerProgress.cardTable[v][dataCol] < 271) {
                    this.setSlot(4, v);
                }
                else {
                    this.valid = false;
                }
            }
            final int v2 = (ht.get("ps") != null) ? ((int)ht.get("ps")) : -1;
            if (v2 > -1) {
                if (PlayerProgress.cardTable[v2][col] == 3 && PlayerProgress.cardTable[v2][dataCol] > 0 && PlayerProgress.cardTable[v2][dataCol] < 271) {
                    this.setSlot(3, v2);
                }
                else {
                    this.valid = false;
                }
            }
            final int v3 = (ht.get("st") != null) ? ((int)ht.get("st")) : -1;
            if (v3 > -1) {
                if (PlayerProgress.cardTable[v3][col] == 2 && PlayerProgress.cardTable[v3][dataCol] > 0 && PlayerProgress.cardTable[v3][dataCol] < 271) {
                    this.setSlot(2, v3);
                }
                else {
                    this.valid = false;
                }
            }
            final int v4 = (ht.get("hr") != null) ? ((int)ht.get("hr")) : -1;
            if (v4 > -1) {
                if (PlayerProgress.cardTable[v4][col] == 1 && PlayerProgress.cardTable[v4][dataCol] > 0 && PlayerProgress.cardTable[v4][dataCol] < 271) {
                    this.setSlot(1, v4);
                }
                else {
                    this.valid = false;
                }
            }
            final int v5 = (ht.get("ht") != null) ? ((int)ht.get("ht")) : -1;
            if (v5 > -1) {
                if (PlayerProgress.cardTable[v5][col] == 0 && PlayerProgress.cardTable[v5][dataCol] > 0 && PlayerProgress.cardTable[v5][dataCol] < 271) {
                    this.setSlot(0, v5);
                }
                else {
                    this.valid = false;
                }
            }
        }
        // A missing gr key leaves label null, which getLabel reports as an empty string.
        this.label = (String)ht.get("gr");
        this.parseFlags((String)ht.get("ta"));
        if (scores != null) {
            for (int si = 0; si < scores.size(); ++si) {
                final Hashtable entry = (Hashtable)scores.elementAt(si);
                if (entry != null && !entry.isEmpty()) {
                    final Integer tag = (Integer)entry.get("tag");
                    final Integer count = (Integer)entry.get("count");
                    this.usageCounts.put(tag, count);
                }
            }
        }
        // The restored row may have no text in this generation, so it is moved to the next
        // playable row. advanceToNext then replaces the restored pendingFrames with that row's
        // span.
        if (this.currentIndex != -1) {
            if (!this.isPlayable(this.currentIndex)) {
                this.advanceToNext();
            }
            this.levelOffset = this.computeLevelOffset();
        }
    }
    
    public final String getStageName() {
        return (this.stage != null) ? this.stage.currentName : null;
    }
    
    /**
     * Hides the current row while its required level is above stage.level.
     */
    public final int getCurrentIndex() {
        if (this.currentIndex == -1) {
            return -1;
        }
        if (PlayerProgress.cardTable[this.currentIndex][0] > this.stage.level) {
            return -1;
        }
        return this.currentIndex;
    }
    
    public final int getSlotKind(final int idx) {
        final int col = (this.generation == 0) ? 4 : 8;
        return PlayerProgress.cardTable[idx][col];
    }
    
    /**
     * Puts the occurrence-th row (counting from 0) of the given kind into that kind's slot; if
     * fewer rows have the kind, the slot is unchanged. Example: generation 0 kind 1 rows are 1, 8,
     * 13, 21, 27 and 32, so occurrence 2 selects row 13.
     */
    public final void setCell(final int kind, final int occurrence) {
        int counter = 0;
        final int col = (this.generation == 0) ? 4 : 8;
        for (int ri = 0; ri < PlayerProgress.cardTable.length; ++ri) {
            final int k = PlayerProgress.cardTable[ri][col];
            if (k == kind && counter == occurrence) {
                this.slotIndex[kind] = ri;
                break;
            }
            if (k == kind) {
                ++counter;
            }
        }
    }
    
    /**
     * Returns the last table row when all rows are done, else the row before the current one,
     * which is -1 at row 0.
     */
    public final int getPreviousIndex() {
        if (this.currentIndex == -1) {
            return PlayerProgress.cardTable.length - 1;
        }
        return this.currentIndex - 1;
    }
    
    /**
     * A row is playable when its name text for this generation is non-empty. The answer is cached
     * per row and column in the shared checkCache, so later text changes are not seen.
     */
    private boolean isPlayable(final int idx) {
        if (idx < 0 || idx >= PlayerProgress.cardTable.length) {
            return false;
        }
        if (PlayerProgress.checkCache == null) {
            PlayerProgress.checkCache = new byte[PlayerProgress.cardTable.length][];
        }
        if (PlayerProgress.checkCache[idx] == null) {
            PlayerProgress.checkCache[idx] = new byte[PlayerProgress.cardTable[idx].length];
        }
        final int col = (this.generation == 0) ? 2 : 6;
        // Cache states: 0 = unchecked, 1 = no name text, 2 = has name text
        if (PlayerProgress.checkCache[idx][col] == 0) {
            PlayerProgress.checkCache[idx][col] = 1;
            if (this.getCardName(idx).length() > 0) {
                PlayerProgress.checkCache[idx][col] = 2;
            }
        }
        if (PlayerProgress.checkCache[idx][col] == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * A tag that is absent starts from 0, so the first call stores 1.
     */
    public final void incrementCount(final int cardId) {
        final Integer val = (Integer)this.usageCounts.get(new Integer(cardId));
        int newVal = 0;
        if (val != null) {
            newVal = val;
        }
        ++newVal;
        this.usageCounts.put(new Integer(cardId), new Integer(newVal));
    }
    
    /**
     * Merges a newer round. timeBonus is folded into timeSpent when other's lastScore exceeds ours
     * by less than timeBonus, otherwise it is dropped, and lastScore becomes other's full total.
     * Example: lastScore 100, timeBonus 30, other lastScore 110 and total 140: timeSpent gains 30
     * and lastScore becomes 140.
     */
    public final void applyRoundScore(final PlayerProgress other) {
        final int newScore = other.getTotalScore();
        final int scoreDiff = other.lastScore - this.lastScore;
        if (scoreDiff >= this.timeBonus) {
            this.timeBonus = 0;
        }
        else {
            this.timeSpent += this.timeBonus;
            this.timeBonus = 0;
        }
        this.lastScore = newScore;
    }
    
    /**
     * Must come before pickRandomSlot and allSlotsUsed: it creates their usedSlots marks and fills
     * flags 0 to 4 through compareWith.
     */
    public final void prepareCompare(final PlayerProgress rival) {
        this.usedSlots = new boolean[25];
        this.compareWith(rival);
    }
    
    /**
     * Returns a random index from 0 to 24 that is flagged and not yet drawn, and marks it drawn;
     * returns -1 once none is left. After prepareCompare, entries 0 to 4 are always flagged, so
     * they can be drawn too.
     */
    public final int pickRandomSlot() {
        if (this.allSlotsUsed()) {
            return -1;
        }
        int slot;
        do {
            slot = Painter.nextRandom() % 25;
        } while (!this.isFlagSet(slot) || this.usedSlots[slot]);
        this.usedSlots[slot] = true;
        return slot;
    }
    
    /**
     * Each unit is 25 frames of accumulateTime. Example: amount 3 spends 75 frames and adds 3 to
     * moves.
     */
    public final void advanceBy(final int amount) {
        this.accumulateTime(amount * 25);
        this.moves += amount;
        this.moved = true;
    }
    
    /**
     * True when every flagged index from 0 to 24 has been drawn; needs prepareCompare first.
     */
    public final boolean allSlotsUsed() {
        for (int ui = 0; ui < this.usedSlots.length; ++ui) {
            if (!this.usedSlots[ui] && this.isFlagSet(ui)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Random mode draws from all 25 indices, and the other mode from 5 to 24. The free test scans
     * the same entries, so an entry beyond 24 is never drawn.
     */
    public final int findFreeSlot(final boolean random) {
        boolean hasFree = false;
        // This loop only decides whether any free entry exists; the draw loop then repeats until
        // it lands on one. Indices at or past flags.length count as free, because isFlagSet is
        // false there.
        for (int ti = random ? 0 : 5; ti < this.flags.length && ti < 25; ++ti) {
            if (this.flags[ti] == 0) {
                hasFree = true;
            }
        }
        if (!hasFree) {
            return -1;
        }
        int slot;
        do {
            if (random) {
                slot = Painter.nextRandom() % 25;
            }
            else {
                slot = Painter.nextRandom() % 20 + 5;
            }
        } while (this.isFlagSet(slot));
        return slot;
    }
    
    /**
     * Fills flags 0 to 4 with 1 or 2. Entry 0 is 1 when this record already counts every reward
     * key, or by coin flip when it has some counts but not all keys. Entries 1 and 3 are coin
     * flips. Entries 2 and 4 are 1 only when this record's total score or total count is strictly
     * higher than other's, so ties give 2.
     */
    private void compareWith(final PlayerProgress other) {
        this.flags[0] = ((this.getTotalCount() > 0 && this.usageCounts.size() < DCCafeSudoku.pendingRewards.size() && (Painter.nextRandom() & 0x1) == 0x1) ? 1 : 2);
        if (DCCafeSudoku.pendingRewards.size() == this.usageCounts.size()) {
            this.flags[0] = 1;
        }
        this.flags[1] = (((Painter.nextRandom() & 0x1) == 0x1) ? 1 : 2);
        this.flags[2] = ((this.getTotalScore() > other.getTotalScore()) ? 1 : 2);
        this.flags[3] = (((Painter.nextRandom() & 0x1) == 0x1) ? 1 : 2);
        this.flags[4] = ((this.getTotalCount() > other.getTotalCount()) ? 1 : 2);
    }
    
    /**
     * Sum of all counts; 0 when the table is absent.
     */
    public final int getTotalCount() {
        if (this.usageCounts == null) {
            return 0;
        }
        final Enumeration keys = this.usageCounts.keys();
        int total = 0;
        while (keys.hasMoreElements()) {
            final Integer key = (Integer)keys.nextElement();
            total += (int)this.usageCounts.get(key);
        }
        return total;
    }
    
    public final int getCount(final int cardId) {
        if (this.usageCounts == null) {
            return 0;
        }
        final Integer val = (Integer)this.usageCounts.get(new Integer(cardId));
        return (val == null) ? 0 : ((int)val);
    }
    
    /**
     * Returns a random playable name of the given kind, other than the one in that slot. skip
     * selects the skip-th matching row; when that row is in use or unplayable, skip moves on to
     * the next match. If no match is chosen, the first playable match outside the slot is used, or
     * row 0's name when there is none.
     */
    public final String pickNameFor(final int kind) {
        int skip = Painter.nextRandom() % 5;
        final int col = (this.generation == 0) ? 4 : 8;
        int fallbackIndex = 0;
        int matchCount = 0;
        for (int i = 0; i < PlayerProgress.cardTable.length; ++i) {
            if (PlayerProgress.cardTable[i][col] == kind) {
                if (fallbackIndex == 0 && i != this.getSlot(kind) && this.isPlayable(i)) {
                    fallbackIndex = i;
                }
                if (matchCount == skip) {
                    if (i != this.getSlot(kind) && this.isPlayable(i)) {
                        return this.getCardName(i);
                    }
                    ++skip;
                }
                ++matchCount;
            }
        }
        return this.getCardName(fallbackIndex);
    }
    
    public final String getSlotName(final int slot) {
        return this.getCardName(this.getSlot(slot));
    }
    
    /**
     * With fromUsed, picks a random tag that already has a count and returns the first name listed
     * for it in DCCafeSudoku.pendingRewards. Otherwise it picks among reward tags with no count,
     * or returns an empty string when every tag has one.
     */
    public final String pickRandomName(final boolean fromUsed) {
        if (fromUsed) {
            int target = Painter.nextRandom() % this.usageCounts.size();
            final Enumeration keys = this.usageCounts.keys();
            int counter = 0;
            while (keys.hasMoreElements() && counter <= target) {
                final Integer key = (Integer)keys.nextElement();
                if (target == counter) {
                    final Vector names = (Vector)DCCafeSudoku.pendingRewards.get(key);
                    return (String)names.elementAt(0);
                }
                ++counter;
            }
        }
        else {
            if (DCCafeSudoku.pendingRewards.size() == this.usageCounts.size()) {
                return "";
            }
            // target counts only tags without a count: each counted tag passed raises target and
            // counter together, so it is skipped. Example: tags A (counted), B and C with target
            // 1: after A, target is 2 and counter 1; B makes counter 2; C matches and is returned.
            int target = Painter.nextRandom() % (DCCafeSudoku.pendingRewards.size() - this.usageCounts.size());
            final Enumeration keys = DCCafeSudoku.pendingRewards.keys();
            int counter = 0;
            while (keys.hasMoreElements() && counter <= target) {
                final Integer key = (Integer)keys.nextElement();
                if (this.getCount(key) > 0) {
                    ++target;
                    ++counter;
                }
                else {
                    if (counter == target) {
                        final Vector names = (Vector)DCCafeSudoku.pendingRewards.get(key);
                        return (String)names.elementAt(0);
                    }
                    ++counter;
                }
            }
        }
        return "";
    }
    
    /**
     * Fills only this record's zero flags from other and copies other's label when
     * DCCafeSudoku.copyLabels is set, then merges position and counts. A null other changes
     * nothing.
     */
    public final void mergeFrom(final PlayerProgress other) {
        if (other != null) {
            for (int ti = 0; ti < this.flags.length; ++ti) {
                if (this.flags[ti] == 0) {
                    this.flags[ti] = other.getFlag(ti);
                }
            }
            if (DCCafeSudoku.copyLabels) {
                this.label = other.label;
            }
            this.mergeProgress(other);
        }
    }
    
    /**
     * Sets the shared row bit for each playable row among the pendingCount rows directly before
     * the current row, or before the end when all rows are done. Unlike getRecentNames, it does
     * not reach past unplayable rows. Example: currentIndex 10 and pendingCount 3 check rows 7, 8
     * and 9.
     */
    public final void markPendingSlots() {
        int remaining = this.pendingCount;
        int scanPos = (this.currentIndex != -1) ? this.currentIndex : PlayerProgress.cardTable.length;
        while (remaining > 0) {
            if (this.isPlayable(scanPos - remaining)) {
                setBit(scanPos - remaining, true);
                --remaining;
            }
            else {
                --remaining;
            }
        }
    }
    
    /**
     * Same as getTotalScore without lastScore.
     */
    public final int getPenalizedTime() {
        return this.timeSpent + this.timeBonus;
    }
    
    public static int getTableSize() {
        return PlayerProgress.cardTable.length;
    }
    
    /**
     * The word index is index >> 5 and the bit index is index & 31. Example: row 37 uses bit 5 of
     * word 1.
     */
    public static boolean isBitSet(final int index) {
        return (PlayerProgress.flagBits[index >> 5] & 1 << (index & 0x1F)) != 0x0;
    }
    
    public static void setBit(final int index, final boolean on) {
        if (on) {
            PlayerProgress.flagBits[index >> 5] |= 1 << (index & 0x1F);
        }
        else {
            PlayerProgress.flagBits[index >> 5] &= ~(1 << (index & 0x1F));
        }
    }
    
    /**
     * Clears every row bit for all instances.
     */
    public static void clearBits() {
        for (int ci = 0; ci < PlayerProgress.flagBits.length; ++ci) {
            PlayerProgress.flagBits[ci] = 0;
        }
    }
    
    /**
     * When pendingFrames is more than the current row's own cost, sums costs backward from the
     * current row until the sum reaches pendingFrames or row 0 is reached; otherwise returns 0.
     * Example: row 8 (400) with pendingFrames 715 adds rows 8 and 7 for 715.
     */
    private int computeLevelOffset() {
        int framesAcc = 0;
        if (this.currentIndex != -1) {
            int back = this.currentIndex;
            if (this.pendingFrames > PlayerProgress.cardTable[this.currentIndex][1]) {
                while (this.pendingFrames > framesAcc && back > 0) {
                    framesAcc += PlayerProgress.cardTable[back][1];
                    --back;
                }
            }
        }
        return framesAcc;
    }
    
    /**
     * Takes other's position when it is further along, or marks this record done when other is
     * done; a record already done stays done. Then, for each tag in DCCafeSudoku.pendingRewards,
     * it keeps the larger of the two counts and adds a tag only when other's count is positive.
     */
    public void mergeProgress(final PlayerProgress other) {
        if (this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
            this.currentIndex = other.currentIndex;
            this.pendingFrames = other.pendingFrames;
            this.levelOffset = this.computeLevelOffset();
        }
        else if (this.currentIndex != -1 && other.currentIndex == -1) {
            this.currentIndex = -1;
            this.pendingFrames = 0;
            this.levelOffset = 0;
        }
        final Enumeration keys = DCCafeSudoku.pendingRewards.keys();
        while (keys.hasMoreElements()) {
            final Integer key = (Integer)keys.nextElement();
            final Integer val = new Integer(other.getCount(key));
            if (this.usageCounts.containsKey(key)) {
                if (this.getCount(key) < other.getCount(key)) {
                    this.usageCounts.remove(key);
                    this.usageCounts.put(key, val);
                }
            }
            else if (other.getCount(key) > 0 && val > 0) {
                this.usageCounts.put(key, val);
            }
        }
    }
    
    static {
        // cardTable and flagWords are initialized above this block, so the allocation sees their
        // values.
        PlayerProgress.flagBits = new int[PlayerProgress.flagWords];
    }
}
