/*
 * Draws a side-scrolling, tile-based playfield into a 144-pixel-wide, 128-row 16-bit pixel buffer
 * that works as a horizontal ring, and shows a 128-pixel window of it through
 * MainCanvas.directGraphics. Tile sets and maps are read from resource files into per-layer
 * arrays. loadLevelData parses a level's segments and sprites and packs them into one flag byte
 * per 8-pixel cell, which the drawing and query methods then read. Each scrollForward or
 * scrollBackward call moves one pixel and redraws three rows of the incoming tile column; after
 * eight calls it rotates the ring column and the map offsets. renderScrolledFrame copies the
 * window out, and seekPosition refills the whole ring by scrolling 144 steps, so loadLevelData
 * must run before scrolling.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class ScrollingMap {
    /**
     * Static flags, cleared while a frame is being copied out or a scroll step is drawing, and set
     * again when it finishes.
     */
    static boolean rendering = true;
    static boolean scrolling = true;
    /**
     * 144 columns times 128 rows; drawTile stops writing at this bound.
     */
    int pixelCount = 18432;
    /**
     * Per layer, a table of palettes; drawTile picks one palette per tile through tileMap.
     */
    private short[][][] tileLookup;
    private byte[][] tileBits;
    private byte[][] mapData;
    public short[] pixels;
    private byte[][] tileMap;
    /**
     * Per map layer, the map column currently at the left of the ring; only layers 0 and 1 rotate
     * with scrolling.
     */
    private int[] scrollOffset;
    /**
     * Map sizes for layers 3 to 6, indexed by layer minus 3.
     */
    private byte[] widthTable = new byte[] { 28, 28, 22, 16 };
    private byte[] heightTable = new byte[] { 14, 14, 8, 7 };
    byte[] bitDepth;
    public int[] heights;
    public int[] widths;
    byte[] rows;
    byte[] cols;
    public int manipulation;
    /**
     * Ring column (0..17) that scrolling treats as its reference; each column is 8 pixels of the
     * 144-pixel buffer.
     */
    private byte column;
    /**
     * Pixel scroll position in level coordinates; the flag table is indexed by this value shifted
     * right by 3.
     */
    int scrollPos;
    /**
     * One byte per 8-pixel cell. Bit 7 marks a segment, bit 6 a sprite, bits 3-5 hold the owning
     * index, and the low bits hold width or type.
     */
    byte[] flags;
    /**
     * Per segment, the pixel offset (0..7) added to its destination y; together with animCycle it
     * drives a vertical slide.
     */
    private byte[] animFrame;
    private byte[] animCycle;
    /**
     * Rows at the top of the screen that renderScrolledFrame leaves undrawn; loadLevelData sets it
     * to 32 for level 0.
     */
    short topMargin;
    /**
     * Sub-column scroll phase, kept between -7 and 7; it selects which rows of the incoming column
     * are drawn and wraps the ring column at ±7.
     */
    public int scrollStep;
    /**
     * Buffer row at which the visible 112-row band starts; shiftVertical keeps it in 0..16.
     */
    public int verticalOffset = 16;
    private int[] rowStride;
    int[] bytesPerRow;
    Image background;
    boolean hasBackground;
    byte[][] spriteData;
    byte spriteCount;
    byte segmentCount;
    short[] spriteStart;
    short[] spriteSpacing;
    short[] segmentStart;
    short[] segmentLength;
    int[] spriteLength;
    byte variant = 0;// level variant, selects the tile set offset
    byte[] segmentType;

    /**
     * Loads tile set 3, which drawTile shares for layers 3 to 6, then sets 0 and 1, collecting
     * garbage between loads to limit peak memory.
     */
    public ScrollingMap() {
        initArrays();
        prepareTileSet((byte)3);
        System.gc();
        prepareTileSet((byte)0);
        System.gc();
        prepareTileSet((byte)1);
        System.gc();
    }

    /**
     * Per-layer arrays get eight slots, although only indices 0 to 6 are used; column starts at 1,
     * which seekPosition also resets it to.
     */
    private void initArrays() {
        this.bitDepth = new byte[8];
        this.heights = new int[8];
        this.widths = new int[8];
        this.rows = new byte[8];
        this.cols = new byte[8];
        this.rowStride = new int[8];
        this.bytesPerRow = new int[8];
        this.scrollOffset = new int[8];
        this.tileLookup = new short[8][][];
        this.tileBits = new byte[8][];
        this.mapData = new byte[8][];
        this.tileMap = new byte[8][];
        this.pixels = new short[this.pixelCount];
        this.scrollStep = 0;
        this.column = 1;
        this.scrollPos = 0;
    }

    /**
     * Drops any background image, and allocates a fresh pixel buffer only when keepPixels is false
     * and the buffer has been released.
     */
    void resetDisplay(boolean keepPixels) {
        if (this.background != null) {
            this.hasBackground = false;
            this.background = null;
            System.gc();
        }
        if (!keepPixels && pixels == null) {
            this.pixels = new short[this.pixelCount];
        }
        System.gc();
    }

    /**
     * Index 0 also rewinds scrollPos. Indices outside 0..3 do nothing.
     */
    public void prepareTileSet(byte index) {
        switch (index) {
            case 0:
                this.scrollPos = 0;
                loadTileSet((byte)0);
                break;
            case 1:
                loadTileSet((byte)1);
                break;
            case 2:
                loadTileSet((byte)2);
                break;
            case 3:
                loadTileSet((byte)3);
                break;
        }
    }

    /**
     * Reads one tile set from /tbg.bin at a fixed offset per index: header, palettes, per-tile
     * palette numbers, then the packed pixel data. Tile set 3 stops there. Other indices then read
     * a width×height map of tile bytes, from the same stream for 0 and 1 or from /map.bin for the
     * rest. Any exception is swallowed and leaves the layer partly filled.
     */
    public void loadTileSet(byte index) {
        try {
            InputStream in = getClass().getResourceAsStream("/tbg.bin");
            switch (index) {
                case 0:
                    in.skip(3423);
                    break;
                case 1:
                    in.skip(825);
                    break;
                case 2:
                    switch(variant){
                        case 1:
                            in.skip(550);
                            break;
                        case 2:
                            in.skip(275);
                            break;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    in.skip(971);
                    break;
            }
            // Header: a one-byte tile edge (used for both rows and cols), then a big-endian 16-bit
            // width and height.
            cols[index] = (byte)in.read();
            rows[index] = cols[index];
            widths[index] = (in.read() << 8) + in.read();
            heights[index] = (in.read() << 8) + in.read();
            // For tile set 3 the stream's width and height are replaced by the layer-3 table
            // values, since layers 3 to 6 set their own sizes in loadMapLayer.
            if (index == 3) {
                heights[index] = (int)heightTable[0];
                widths[index] = (int)widthTable[0];
            }
            bitDepth[index] = (byte)in.read();
            // A 16-bit palette count and a 16-bit tile count, each followed by one skipped byte.
            int lookupCount = (in.read() << 8) + in.read();
            in.read();
            int tileCount = (in.read() << 8) + in.read();
            in.read();
            this.tileLookup[index] = new short[lookupCount][bitDepth[index]];
            for (int entry = 0; entry < lookupCount; entry++) {
                for (int channel = 0; channel < (int) bitDepth[index]; channel++) {
                    this.tileLookup[index][entry][channel] = (short) ((in.read() << 8) + in.read());
                }
            }
            this.tileMap[index] = new byte[tileCount];
            in.read(this.tileMap[index]);
            // Bytes per tile are 16 at depth 4 and 32 otherwise; drawTile reads 32 bytes, four per
            // row over eight rows.
            this.tileBits[index] = new byte[tileCount << (bitDepth[index] == (byte) 4 ? 4 : 5)];
            in.read(this.tileBits[index]);
            // With 8-pixel tiles this is 8*18 = 144, one buffer row across all 18 ring columns.
            this.rowStride[index] = ((int) this.cols[index]) * 18;
            this.bytesPerRow[index] = bitDepth[index] == (byte) 4 ? 2 : 4;
            if (index == 3) {
                in.close();
                return;
            }
            // tile sets 0 and 1 carry their map in the same stream
            if (index != 1 && index != 0) {
                in.close();
                in = getClass().getResourceAsStream("/map.bin");
                switch (index) {
                    case 3:
                        in.skip(10);
                        break;
                    case 4:
                        in.skip(402);
                        break;
                    case 5:
                        in.skip(794);
                        break;
                    case 6:
                        in.skip(970);
                        break;
                }
            }
            // Map cells are one byte each, row-major, width*height bytes.
            this.mapData[index] = new byte[this.widths[index] * this.heights[index]];
            in.read(this.mapData[index]);

            in.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Loads a segment layer (3 to 6) from /map.bin once; a layer that already has map data is
     * kept. Its size comes from widthTable and heightTable.
     */
    private void loadMapLayer(int index) {
        if (this.mapData[index] != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/map.bin");
            this.widths[index] = (int)widthTable[index - 3];
            this.heights[index] = (int)heightTable[index - 3];
            mapData[index] = new byte[widths[index] * heights[index]];
            switch (index) {
                case 3:
                    in.skip(10);
                    break;
                case 4:
                    in.skip(402);
                    break;
                case 5:
                    in.skip(794);
                    break;
                case 6:
                    in.skip(970);
                    break;
            }
            in.read(mapData[index]);
            in.close();
        }
        catch(Exception e){

        }
    }

    public void releasePixels() {
        this.pixels = null;
        System.gc();
    }

    /**
     * Draws the 8×8 tile found at map cell (tileX, tileY) of a layer into the pixel buffer at
     * pixel (x, y). Pixels whose palette colour is 1008 are left as they were. flip inverts the
     * cell's own mirror bit.
     */
    public void drawTile(int layer, int tileX, int tileY, int x, int y, boolean flip) {
        // Map layers above 3 keep their own map, but their tile pixels and palettes come from tile
        // set 3.
        int mapLayer = layer;
        if (layer > 3) {
            layer = 3;
        }
        int[][] bits = new int[this.rows[layer]][this.cols[layer]];
        int[][] mirrored = new int[this.rows[layer]][this.cols[layer]];
        int[] quad = new int[this.bytesPerRow[layer]];
        int mapIndex = tileX + tileY * this.widths[mapLayer];
        // The low 7 bits of a map byte select the tile (0..127), and bit 7 asks for a horizontal
        // mirror.
        int tileIndex = this.mapData[mapLayer][mapIndex] & 127;
        int paletteIndex = this.tileMap[layer][tileIndex] & 255;
        int mirrorFlag = this.mapData[mapLayer][mapIndex] & 128;
        // Example: tile 5 at depth 8 starts at byte 5 << 5 = 160.
        int bitOffset = tileIndex << (this.bitDepth[layer] == (byte) 4 ? 4 : 5);
        // unpack four bytes per row into eight 4-bit palette indices
        for (int row = 0; row < this.rows[layer]; row++) {
            for (int n = 0; n < 4; n++) {
                quad[n] = this.tileBits[layer][bitOffset + n] & 255;
            }
            bitOffset += 4;
            for (int j = 0; j < 2; j++) {
                // Each byte yields two 4-bit pixels, high nibble first: 0xA3 gives 10 then 3.
                bits[row][j] = (quad[0] >> 4 - j * 4) & 15;
                bits[row][2 + j] = (quad[1] >> 4 - (j << 2)) & 15;
                bits[row][4 + j] = (quad[2] >> 4 - (j << 2)) & 15;
                bits[row][6 + j] = (quad[3] >> 4 - (j << 2)) & 15;
            }

        }
        // Mirrors when exactly one of the cell bit and flip is set, so a flipped mirrored cell
        // draws unmirrored.
        if ((mirrorFlag != 0 && flip == false) || (mirrorFlag == 0 && flip == true)) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    mirrored[row][7 - col] = bits[row][col];
                }

            }
            bits = mirrored;
        }
        // Example: x 16, y 8 with stride 144 gives start index 16 + 1152 = 1168.
        int pixelIndex = x + this.rowStride[layer] * y;
        short[] palette = this.tileLookup[layer][paletteIndex];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                // Once a row reaches the end of the buffer, the rest of the tile is abandoned.
                if (pixelIndex + col >= this.pixelCount) {
                    return;
                }
                short color = palette[bits[row][col]];
                // 1008 marks a transparent pixel
                if (color != (short) 1008) {
                    this.pixels[pixelIndex + col] = color;
                }
            }

            pixelIndex += this.rowStride[layer];
        }
    }

    /**
     * Copies a 128×(112 - topMargin) window out of the 144-pixel ring. It starts at ring x i and
     * at buffer row verticalOffset + topMargin, and lands at screen row topMargin.
     */
    public void renderScrolledFrame() {
        rendering = false;
        // Adding 144 keeps i non-negative while scrollStep is negative. Example: column 5 and step
        // 3 give i = 43.
        int i = (144 + this.column * 8 + this.scrollStep) % 144;
        // With i at most 16 the 128-pixel view ends before the buffer's right edge (144 - 16 =
        // 128), so one copy is enough. Copying starts at buffer row verticalOffset + topMargin
        // and takes 112 - topMargin rows, so at verticalOffset 16 the last row read is 127.
        if (i <= 16)
            MainCanvas.directGraphics.drawPixels(this.pixels, false, (this.verticalOffset + this.topMargin) * 144 + i, 144, 0, (int)this.topMargin, 128, 112 - (int)this.topMargin, this.manipulation, 444);
        else {
            // Past the wrap the copy is split. With i = 43, ring pixels 43..143 (101 wide) go to
            // screen x 0, and ring pixels 0..26 (27 wide) go to screen x 101.
            MainCanvas.directGraphics.drawPixels(this.pixels, false, (this.verticalOffset + this.topMargin) * 144 + i, 144, 0, (int)this.topMargin, 144 - i, 112 - (int)this.topMargin, this.manipulation, 444);
            MainCanvas.directGraphics.drawPixels(this.pixels, false, (this.verticalOffset + this.topMargin) * 144, 144, 144 - i, (int)this.topMargin, 128 - (144 - i), 112 - (int)this.topMargin, this.manipulation, 444);
        }
        rendering = true;
    }

    /**
     * Draws the background image if one is shown; otherwise the buffer is drawn as a 128-wide,
     * 128-row image starting at index 0.
     */
    public void drawScreen() {
        if (this.hasBackground) {
            MainCanvas.directGraphics.drawImage(this.background, 0, 0, 0, 0);
        } else {
            MainCanvas.directGraphics.drawPixels(this.pixels, false, 0, 128, 0, 0, 128, 128, 0, 444);
        }
    }

    /**
     * verticalOffset stays within 0..16.
     */
    void shiftVertical(int i) {
        // Only the sign of i matters: one step up or down per call, and 0 leaves the offset
        // unchanged.
        if (i < 0)
            this.verticalOffset = this.verticalOffset > 0 ? this.verticalOffset - 1 : 0;
        else if (i > 0)
            this.verticalOffset = this.verticalOffset < 16 ? this.verticalOffset + 1 : 16;
    }

    /**
     * Draws one tile row of the column entering at the right (left false) or left (left true) edge
     * of the ring. Despite its name, row is the tile row, and its destination y is row*8. Rows
     * below heights[0] come from layer 0, the next heights[1] rows from layer 1, and rows beyond
     * those draw nothing.
     */
    void drawColumn(int row, boolean left) {
        int targetX;
        if (left) {
            // Example: with column 1, the left target is (17 % 18)*8 = 136 and the right target is
            // (18 % 18)*8 = 0.
            targetX = (this.column + 16) % 18 * 8;
        } else {
            targetX = (this.column + 16 + 1) % 18 * 8;
        }
        int destY = row << 3;
        if (row < this.heights[0]) {
            int srcColumn;
            if (left) {
                // Adding the width before the modulo keeps the column non-negative when
                // scrollOffset is 0.
                srcColumn = (this.scrollOffset[0] + this.widths[0] - 1) % this.widths[0];
            } else {
                srcColumn = (this.scrollOffset[0] + this.widths[0] + 1) % this.widths[0];
            }
            drawTile(0, srcColumn, row, targetX, destY, false);
        } else {
            if (row < this.heights[0] + this.heights[1]) {
                int srcColumn;
                if (left) {
                    srcColumn = (this.scrollOffset[1] + this.widths[1] - 1) % this.widths[1];
                } else {
                    srcColumn = (this.scrollOffset[1] + this.widths[1] + 1) % this.widths[1];
                }
                // Layer 1 is aligned to the bottom of a 16-row area: with heights[1] 4, screen row
                // 12 reads map row 0.
                drawTile(1, srcColumn, row - (16 - this.heights[1]), targetX, destY, false);
            }
        }
    }

    /**
     * Returns bits 3-5 of the cell containing pos when that cell has any bit of mask set, and -1
     * when pos is outside the table or the bit is clear.
     */
    int getSegmentIndex(int pos, int mask) {
        int cell = pos >> 3;
        if (pos < 0 || cell > this.flags.length - 1 || (this.flags[cell] & mask) == 0)
            return -1;
        return (this.flags[cell] & 56) >> 3;
    }

    /**
     * Draws one tile of a sprite column into layer-2 map coordinates. The frame (tile x) is picked
     * from the stored widths of this cell and its two neighbours, and a tile row from the sprite's
     * depth.
     */
    void drawSprite(int col, int pos, boolean left) {
        // Depth counts rows up from the bottom (col 15 gives 1). A column whose stored width is
        // below its depth is skipped.
        int depth = 16 - col;
        // getSpriteWidth reports 1 for cells without a sprite, so only a neighbour stored with
        // width 0 selects the end frames below.
        int prevWidth = getSpriteWidth(pos - 8);
        int width = getSpriteWidth(pos);
        int nextWidth = getSpriteWidth(pos + 8);
        if (depth > width) {
            return;
        }
        int sprite = getSegmentIndex(pos, 64);
        if (sprite == -1) {
            return;
        }
        if (depth < 0) {
            return;
        }
        // This value is the destination y (tile row times 8), passed to drawTile's y parameter.
        int x = col << 3;
        int targetX;
        if (left) {
            targetX = (this.column + 16) % 18 * 8;
        } else {
            targetX = (this.column + 16 + 1) % 18 * 8;
        }
        // Top tile of the column: frame 4 or 0 at a zero-width neighbour, otherwise cycling frames
        // 1 to 3. Tile row 1 is used only when depth is 1.
        if (depth == width) {
            int tileY;
            int frame;
            if (nextWidth == 0) {
                tileY = depth == 1 ? 1 : 0;
                frame = 4;
            } else if (prevWidth == 0) {
                tileY = depth == 1 ? 1 : 0;
                frame = 0;
            } else if (nextWidth < width) {
                tileY = 0;
                frame = 4;
            } else if (prevWidth < width) {
                tileY = 0;
                frame = 0;
            } else {
                tileY = col == 15 ? 1 : 0;
                // middle frames cycle with the scroll position
                frame = (this.scrollPos - this.spriteStart[sprite] + 144) % 3 + 1;
            }
            drawTile(2, frame, tileY, targetX, x, false);
        } else if (width > depth) {
            int tileY;
            int frame;
            if (col == 15) {
                tileY = 1;
                if (nextWidth == 0)
                    frame = 4;
                else if (prevWidth == 0)
                    frame = 0;
                else
                    frame = (this.scrollPos - this.spriteStart[sprite] + 144) % 3 + 1;
            } else {
                tileY = 0;
                if (nextWidth == 0)
                    frame = 2;
                else if (prevWidth == 0)
                    frame = 2;
                else
                    frame = (this.scrollPos - this.spriteStart[sprite] + 144) % 3 + 1;
            }
            drawTile(2, frame, tileY, targetX, x, false);
        }
    }

    /**
     * Draws one tile of the segment owning the cell at pos. The layer is its type plus 3, and tile
     * x is the segment's offset in 8-pixel steps. The vertical slide from stepAnimation is applied
     * through animCycle and animFrame.
     */
    void drawSegment(int col, int pos, boolean left) {
        int x = col << 3;
        int segment = (this.flags[pos >> 3] & 56) >> 3;
        int layer = this.segmentType[segment] + 3;
        int offset = (pos - this.segmentStart[segment]) >> 3;
        // Bottom-aligns the layer in a 16-row area and moves it down one tile per animCycle. Rows
        // above the layer's top are skipped.
        int row = col - this.animCycle[segment] - (16 - this.heights[layer]);
        if (row < 0) {
            return;
        }
        int targetX;
        if (left) {
            targetX = (this.column + 16) % 18 * 8;
        } else {
            targetX = (this.column + 16 + 1) % 18 * 8;
        }
        int tileX;
        // Layers 3 and 4 are stretched: offsets 0-1 use tiles 0-1, the last 22 offsets use tiles
        // 6..27, and the middle repeats tiles 2-5. Example: a 400-pixel segment has 50 tiles, so
        // offset 10 gives tile 2 and offset 29 gives tile 7.
        if (layer == 3 || layer == 4) {
            if (offset < 2) {
                tileX = offset;
            } else
            if (offset > (this.segmentLength[segment] >> 3) - 22)
                tileX = 6 + (offset - ((this.segmentLength[segment] >> 3) - 22));
            else
                tileX = (offset - 2) % 4 + 2;
        } else {
            tileX = offset;
            x = x - 8;
        }
        boolean flip = false;
        // Flag bit 2 (set for types above 10 in buildCollisionMap) mirrors the segment. Layer 5
        // columns are reversed across 22 (21 - tileX), others across 16.
        if ((this.flags[pos >> 3] & 4) != 0) {
            tileX = layer == 5 ? 21 - tileX : 15 - tileX;
            flip = true;
        }
        // animFrame adds 0..7 pixels down on top of the whole-tile shift from animCycle.
        drawTile(layer, tileX, row, targetX, x + (int)this.animFrame[segment], flip);
    }

    /**
     * Advances segment i's slide by one pixel and returns true until it has moved three tiles.
     * animFrame wraps 7→0 and bumps animCycle, so after 24 calls animCycle is 3 and animFrame is
     * 0. After that, types above 1 keep raising animFrame up to 4, and the method returns false.
     */
    public boolean stepAnimation(int i) {
        if (this.animCycle[i] < 3) {
            this.animFrame[i] = (byte) ((this.animFrame[i] + 1) % 8);
            if (this.animFrame[i] == 0)
                this.animCycle[i] = (byte)(this.animCycle[i] + 1);
            return true;
        } else {
            if (this.segmentType[i] > 1 && this.animFrame[i] < 4)
                this.animFrame[i] = (byte)(this.animFrame[i] + 1);
            return false;
        }
    }

    /**
     * Restarts the slide with frame 0, whereas buildCollisionMap starts types above 1 at frame 4.
     */
    public void resetAnimation(int i) {
        this.animFrame[i] = 0;
        this.animCycle[i] = 0;
    }

    /**
     * Moves one pixel forward and draws the matching slice of the incoming column, then advances
     * scrollStep. A full tile column takes eight calls.
     */
    void scrollForward() {
        scrolling = false;
        this.scrollPos = this.scrollPos + 1;
        int x = 0;
        if (this.scrollStep >= 0) {
            // Step s draws tile rows 2s..2s+2, so steps 0 to 7 cover rows 0 to 16.
            x = this.scrollStep << 1;
            drawColumn(x, false);
            drawColumn(x + 1, false);
            drawColumn(x + 2, false);
            // Sprites and segments are looked up 135 pixels ahead of scrollPos.
            int y = this.scrollPos + (144 - 9);
            if (hasSpriteAt(y)) {
                drawSprite(x, y, false);
                drawSprite(x + 1, y, false);
            }
            if (hasSolidAt(y)) {
                drawSegment(x - 1, y, false);
                drawSegment(x, y, false);
                drawSegment(x + 1, y, false);
            }
        } else if (this.scrollStep <= -1) {
            // A negative step means a backward column is partly drawn. Rows are drawn at the left
            // edge until the step climbs back to 0, leaving column unchanged.
            x = -this.scrollStep - 1;
            x = x << 1;
            drawColumn(x, true);
            drawColumn(x + 1, true);
            drawColumn(x + 2, true);
            int y = this.scrollPos + (144 - 9);
            if (hasSpriteAt(y)) {
                drawSprite(x, y, true);
                drawSprite(x + 1, y, true);
                drawSprite(x + 2, y, true);
            }
            if (hasSolidAt(y)) {
                drawSegment(x, y, true);
                drawSegment(x + 1, y, true);
                drawSegment(x + 2, y, true);
            }
        }
        // After step 7 the ring column and the layer 0 and 1 map offsets move on by one, wrapping
        // at 18 and at the layer width.
        if (this.scrollStep == 7) {
            this.column = (byte) ((this.column + 1) % 18);
            this.scrollStep = 0;
            for (int layer = 0; layer < 2; layer++)
                this.scrollOffset[layer] = (this.scrollOffset[layer] + 1) % this.widths[layer];
        } else {
            this.scrollStep = this.scrollStep + 1;
        }
        scrolling = true;
    }

    /**
     * Mirror of scrollForward: one pixel back, rows drawn at the left edge, and objects looked up
     * 8 pixels behind scrollPos.
     */
    void scrollBackward() {
        scrolling = false;
        this.scrollPos = this.scrollPos - 1;
        if (this.scrollStep <= 0) {
            int x = -this.scrollStep;
            x = x << 1;
            drawColumn(x, true);
            drawColumn(x + 1, true);
            drawColumn(x + 2, true);
            int y = this.scrollPos - 8;
            if (hasSpriteAt(y)) {
                drawSprite(x, y, true);
                drawSprite(x + 1, y, true);
            }
            if (hasSolidAt(y)) {
                drawSegment(x - 1, y, true);
                drawSegment(x, y, true);
                drawSegment(x + 1, y, true);
            }
        } else if (this.scrollStep >= 1) {
            int x = this.scrollStep - 1;
            x = x << 1;
            drawColumn(x, false);
            drawColumn(x + 1, false);
            drawColumn(x + 2, false);
            int y = this.scrollPos - 8;
            if (hasSpriteAt(y)) {
                drawSprite(x, y, false);
                drawSprite(x + 1, y, false);
                drawSprite(x + 2, y, false);
            }
            if (hasSolidAt(y)) {
                drawSegment(x, y, false);
                drawSegment(x + 1, y, false);
                drawSegment(x + 2, y, false);
            }
        }
        // Adding 18 and the width before the modulo keeps the column and offsets non-negative when
        // stepping back past 0.
        if (this.scrollStep == -7) {
            this.column = (byte) ((this.column - 1 + 18) % 18);
            this.scrollStep = 0;
            for (int layer = 0; layer < 2; layer++)
                this.scrollOffset[layer] = (this.scrollOffset[layer] - 1 + this.widths[layer]) % this.widths[layer];
        } else {
            this.scrollStep = this.scrollStep - 1;
        }
        scrolling = true;
    }

    /**
     * Without a pixel buffer it only records the position. Otherwise it starts 144 pixels away on
     * the opposite side and scrolls 144 single steps, redrawing all 18 ring columns and ending
     * with scrollPos equal to pos.
     */
    public void seekPosition(int pos, int offset, boolean backward) {
        if (this.pixels == null) {
            this.scrollPos = pos;
            this.verticalOffset = offset;
            return;
        }
        int start;
        if (backward) {
            start = pos + 144;
        } else {
            start = pos - 144;
        }
        this.scrollPos = start;
        // Java's % keeps the sign: pos 100 forward gives start -44 and step -4, so the first
        // forward steps take the negative branch.
        this.scrollStep = start % 8;
        this.verticalOffset = offset;

        this.column = 1;
        // scroll a full screen width to redraw every column
        for (int step = 0; step < 144; step++) {
            if (backward) {
                scrollBackward();
            } else {
                scrollForward();
            }
        }

    }

    /**
     * Always releases the pixel buffer, even when show is false. If the image cannot be created,
     * the background is not shown and false is returned.
     */
    public boolean loadBackground(String path, boolean show) {
        this.hasBackground = show;
        System.gc();
        releasePixels();
        if (show) {
            try {
                this.background = Image.createImage(path);
            } catch (Exception e) {
                this.hasBackground = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Parses level data from /Levels.bin: segment records, a variant byte and sprite records. It
     * tracks the furthest end of any of them and then builds the flag table. Exceptions are
     * swallowed, leaving earlier fields set.
     */
    void loadLevelData(int level) {
        try {
            this.topMargin = (short) (level == 0 ? 32 : 0);
            InputStream in = null;
            in = getClass().getResourceAsStream("/Levels.bin");
            // A table of 16-bit little-endian offsets, one per level, read after skipping level*2
            // bytes; each offset is relative to the position just past its entry.
            in.skip(level << 1);
            in.skip(in.read() + (in.read() << 8));
            in.skip(2);
            // Each segment record is a type byte followed by a little-endian start and length in
            // pixels.
            this.segmentCount = (byte)in.read();
            this.segmentStart = new short[this.segmentCount];
            this.segmentLength = new short[this.segmentCount];
            this.segmentType = new byte[this.segmentCount];
            int totalLength = 0;
            int i;
            for (i = 0; i < this.segmentCount; i++) {
                this.segmentType[i] = (byte)in.read();
                this.segmentStart[i] = (short)(in.read() + (in.read() << 8));
                this.segmentLength[i] = (short)(in.read() + (in.read() << 8));
                if (totalLength < this.segmentStart[i] + this.segmentLength[i])
                    totalLength = this.segmentStart[i] + this.segmentLength[i];
            }
            this.variant = (byte)in.read();

            if(level == 0){
                // For level 0 the stored variant is replaced: nextInt()%3 lies in -2..2, and the
                // sign is dropped to give 0..2.
                this.variant = (byte)(new Random(System.currentTimeMillis()).nextInt()%3);
                this.variant = this.variant < 0 ? (byte)-this.variant : this.variant;
            }

            this.spriteCount = (byte)in.read();
            this.spriteStart = new short[this.spriteCount];
            this.spriteData = new byte[this.spriteCount][];
            this.spriteLength = new int[this.spriteCount];
            this.spriteSpacing = new short[this.spriteCount];
            for (i = 0; i < this.spriteCount; i++) {
                this.spriteSpacing[i] = (short)(in.read() + (in.read() << 8));
                this.spriteStart[i] = (short)(in.read() + (in.read() << 8));
                // Length counts width nibbles, packed two per byte (5 nibbles take 3 bytes), and
                // each nibble covers 8 pixels.
                int length = in.read() + (in.read() << 8);
                this.spriteData[i] = new byte[(length + 1) / 2];
                in.read(this.spriteData[i]);
                this.spriteLength[i] = length << 3;
                if (totalLength < this.spriteStart[i] + this.spriteLength[i])
                    totalLength = this.spriteStart[i] + this.spriteLength[i];
            }

            in.close();
            buildCollisionMap(totalLength);
        } catch (Exception e) {
        }
    }

    /**
     * Fills one flag byte per 8-pixel cell, sprites first and then segments, so a segment
     * overwrites a sprite cell's whole byte. It also makes sure each segment's map layer is loaded
     * and sets its slide state.
     */
    private void buildCollisionMap(int length) {
        System.gc();
        // Rounds up: a length of 100 gives 13 cells.
        this.flags = new byte[(length + 7) >> 3];
        byte x = 0;
        // sprite cells: bit 6 set, sprite index in bits 3-5, width in bits 0-2
        for (x = 0; x < this.spriteCount; x++) {
            int nibble = 0;
            int cell = this.spriteStart[x] >> 3;
            while (cell << 3 < this.spriteStart[x] + this.spriteLength[x]) {
                byte hdr = (byte)(64 | (x << 3));
                // Even nibbles come from the high half of a byte and odd ones from the low half;
                // only 3 bits survive as the width.
                byte value = (byte)this.spriteData[x][nibble / 2];
                if ((nibble & 1) == 0)
                    value = (byte)(value >> 4);
                else
                    value = (byte)(value & 15);
                byte b = (byte)(hdr | (value & 7));
                nibble++;
                this.flags[cell++] = b;
            }
        }
        this.animCycle = new byte[this.segmentLength.length];
        this.animFrame = new byte[this.segmentLength.length];
        // segment cells: bit 7 set, segment index in bits 3-5, type in the low bits
        for (x = 0; x < this.segmentCount; x++) {
            int cell = this.segmentStart[x] >> 3;
            // -128 sets bit 7, the bit hasSolidAt tests.
            byte b = -128;
            b = (byte)(b | (byte)x << 3);
            // A type above 10 carries a mirror request: 12 becomes type 1 with bit 2 set.
            if (this.segmentType[x] > 10) {
                b |= (byte)4;
                this.segmentType[x] /= 10;
            }
            b |= (byte)this.segmentType[x] & 7;
            while (cell << 3 < this.segmentStart[x] + this.segmentLength[x])
                this.flags[cell++] = b;
            // Layer 3 plus type: loadMapLayer reads it only if not already present.
            loadMapLayer(this.segmentType[x] + 3);

            this.animCycle[x] = (byte)0;
            if (this.segmentType[x] + 3 > 4)
                this.animFrame[x] = (byte)4;
            else
                this.animFrame[x] = (byte)0;
        }
        // The nibble data is no longer needed once it is packed into flags.
        this.spriteData = null;
        System.gc();
    }

    /**
     * True when pos lies in the table and its cell has bit 6 set.
     */
    public boolean hasSpriteAt(int i) {
        if (i >> 3 > this.flags.length - 1 || i < 0)
            return false;
        return (this.flags[i >> 3] & 64) != 0;
    }

    /**
     * Masking a byte with ~127 leaves only bit 7 after sign extension, so this is true for segment
     * cells.
     */
    public boolean hasSolidAt(int i) {
        int cell = i >> 3;
        if (cell > this.flags.length - 1 || i < 0)
            return false;
        return (this.flags[cell] & ~127) != 0;
    }

    /**
     * Returns the stored 3-bit width of a sprite cell, and 1 for positions outside the table or
     * cells without bit 6.
     */
    public int getSpriteWidth(int i) {
        int cell = i >> 3;
        if (i < 0 || cell > this.flags.length - 1)
            return 1;
        byte b = this.flags[cell];
        if ((b & 64) == 0)
            return 1;
        return b & 7;
    }
}
