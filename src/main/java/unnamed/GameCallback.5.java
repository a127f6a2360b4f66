package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The board is 8 by 8, stored row-major in cellGems at row * 8 + column. There, -1 marks a
 * position off the board and -2 an empty cell.
 */
public final class GameCallback extends FullCanvas
    implements Runnable
{
    public int width;
    public int height;
    private int phase;
    public char[][] labels;
    public int level;
    public int bonus;
    public Vector entries;
    public Player[] players;
    public String[] texts;
    private int[] boardCounts;
    private int[] values;
    private int speed;
    private int skipFrames;
    private int hintTimer;
    private int activity;
    private boolean cursorActive;
    private int boardOriginY;
    private int fractionMs;
    private int comboCount;
    private byte[] cellFlags;
    private byte[] cellFlags2;
    private byte[] columnFills;
    private byte[] cellGems;
    private int minCol;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private int cursorCell;
    private int cursorFrom;
    private int fromX;
    private int bonusCount;
    private int bestTotal;
    private int fromY;
    private int dragMode;
    private int cursorTo;
    private int pageEnd;
    private int scrollY;
    private int hasExtras;
    private int itemCount;
    private byte[] bitData;
    private int bitWidth;
    private Slider animator;
    private int cursorX;
    private int cursorY;
    private int bonusTimer;
    private int[] animOffsets;
    private int[] animProgress;
    private int[] animVelocity;
    private int[] animTargets;
    private int[] fallTypes;
    private int fallIndex;
    private boolean hintsReady;
    private boolean busy;
    private char[][] hintCells;
    private Sprite cardImages;
    private Sprite buttonSprites;
    private boolean resourcesLoaded;
    private int assetVariant;
    private Sprite mainBank;
    private Sprite backgroundBank;
    private int backgroundBankFrames;
    private int footerHeight;
    private String backgroundPath;
    private Image backgroundImage;
    private int bgFrameStart;
    private int bgFrameEnd;
    private int bgFrameMid;
    private int cardTotal;
    private Slider cardAnimator;
    private Slider dealPlayer;
    private Slider cardBackSprite;
    private Random random;
    private boolean[] achievements;
    private boolean[] achievementDone;
    public int ticks;
    private int dialogMode;
    private char[][] dialogText;
    private int barLeftGap;
    private int barRightGap;
    private int barStep;
    private int hintKey;
    private int keyBack;
    public int moveCount;
    public boolean active;
    public boolean enabled;
    private int columnIndex;
    private Sprite font;
    private Sprite buttonSprites2;
    public Object cachedImage;
    public Object cachedTile;
    public Object cachedBoard;
    public Object boardCache;
    public Object backCommand;
    public Object cmdNext;
    public Object retryLabel;
    public Object altLabel;

    // Advances the swap animation of the two selected cells; returns true once the cells have been exchanged.
    private boolean stepSlide(int delta, boolean dirty)
    {
        // When dirty is set nothing moves and true is returned at once.
        if (!dirty)
        {
            this.cellFlags2[this.cursorFrom] = 1;
            this.cellFlags2[this.cursorTo] = 2;

            // Movement is kept in thousandths of a pixel and scales with boardOriginY and the
            // frame delta. With boardOriginY 40 and delta 10 this adds 40*1000/200*10 = 2000,
            // which is two whole steps.
            int pixels = this.boardOriginY * 1000 / 200 * delta;
            this.fractionMs += pixels;
            // Below one whole step nothing moves, and the fraction is carried into the next frame.
            if (this.fractionMs < 1000)
            {
                return false;
            }
            int time = this.fractionMs;
            // The compound assignment leaves the remainder below 1000 in fractionMs and the whole
            // thousands in time. For example, 2350 carries 350 over to the next frame and gives 2
            // steps.
            time -= this.fractionMs %= 1000;
            int steps = time / 1000;

            switch (this.dragMode)
            {
            case 1:
                if (this.cursorFrom < this.cursorTo)
                {
                    if ((this.fromX < this.bestTotal) || (this.pageEnd > this.hasExtras))
                    {
                        this.fromX += steps;
                        this.pageEnd -= steps;

                        // Whole steps can overshoot the target, so both positions are clamped to
                        // it.
                        if (this.fromX > this.bestTotal)
                            this.fromX = this.bestTotal;
                        if (this.pageEnd < this.hasExtras) {
                            this.pageEnd = this.hasExtras;
                        }
                        return false;
                    }
                    else
                    {
                        this.fromX = this.bestTotal;
                        this.pageEnd = this.hasExtras;
                    }
                }
                else if ((this.fromX > this.bestTotal) && (this.pageEnd < this.hasExtras))
                {
                    this.fromX -= steps;
                    this.pageEnd += steps;

                    if (this.fromX < this.bestTotal)
                        this.fromX = this.bestTotal;
                    if (this.pageEnd > this.hasExtras) {
                        this.pageEnd = this.hasExtras;
                    }
                    return false;
                }
                else
                {
                    this.fromX = this.bestTotal;
                    this.pageEnd = this.hasExtras;
                }
                break;
            case 2:
                if (this.cursorFrom < this.cursorTo)
                {
                    if ((this.bonusCount > this.fromY) && (this.scrollY < this.itemCount))
                    {
                        this.bonusCount -= steps;
                        this.scrollY += steps;

                        if (this.bonusCount < this.fromY)
                            this.bonusCount = this.fromY;
                        if (this.scrollY > this.itemCount) {
                            this.scrollY = this.itemCount;
                        }
                        return false;
                    }
                    else
                    {
                        this.bonusCount = this.fromY;
                        this.scrollY = this.itemCount;
                    }
                }
                else if ((this.bonusCount < this.fromY) && (this.scrollY > this.itemCount))
                {
                    this.bonusCount += steps;
                    this.scrollY -= steps;

                    if (this.bonusCount > this.fromY)
                        this.bonusCount = this.fromY;
                    if (this.scrollY < this.itemCount) {
                        this.scrollY = this.itemCount;
                    }
                    return false;
                }
                else
                {
                    this.bonusCount = this.fromY;
                    this.scrollY = this.itemCount;
                }

                break;
            }
            // The indices are saved here because cursorFrom and cursorTo are exchanged below, and
            // the flags must be reset on these same two cells.
            int x = this.cursorFrom;
            int y = this.cursorTo;

            byte g = this.cellGems[this.cursorTo];

            this.cellGems[this.cursorCell] = this.cellGems[this.cursorFrom];
            this.cellGems[this.cursorFrom] = g;

            int from = this.cursorFrom;
            this.cursorFrom = this.cursorTo;
            this.cursorTo = from;

            // The flag becomes 0 for a cell holding a gem, -1 for an empty cell (-2) and -2 for a
            // position off the board (-1).
            this.cellFlags2[x] = (byte)(this.cellGems[x] != -2 ? 0 : -1);
            if (this.cellGems[x] == -1)
                this.cellFlags2[x] = -2;
            this.cellFlags2[y] = (byte)(this.cellGems[y] != -2 ? 0 : -1);
            if (this.cellGems[y] == -1)
                this.cellFlags2[y] = -2;
        }

        return true;
    }

    private boolean checkSwapMatches(boolean flag)
    {
        boolean dirty_from = false;
        boolean dirty_to = false;

        if (flag)
        {
            updateMatches(8 - 1, rowOf(this.cursorTo));
            updateMatches(columnOf(this.cursorTo), 8 - 1);

            updateMatches(8 - 1, rowOf(this.cursorFrom));
            updateMatches(columnOf(this.cursorFrom), 8 - 1);
        }

        boolean bIsMatch = false;

        // The non-short-circuit |= makes both cells get checked and marked. With || a match at the
        // first cell would leave the second cell unmarked.
        bIsMatch |= markLineMatches(this.cursorFrom, flag);

        bIsMatch |= markLineMatches(this.cursorTo, flag);

        return bIsMatch;
    }

    // Checks for a run of three or more equal gems through the cell; when dirty is set the run is marked.
    private boolean markLineMatches(int index, boolean dirty)
    {
        int g_h = 0;
        int g_v = 0;
        boolean bIsMatch = false;

        // The neighbour counts leave out the cell itself, hence the +1. With 2 equal gems to the
        // left and 1 to the right, the run is 4 long and starts two columns to the left.
        int left = countRun(index, 3);
        g_h = left + countRun(index, 1) + 1;

        if (g_h >= 3)
        {
            bIsMatch = true;

            int h_left = columnOf(index) - left;

            int h_row = rowOf(index);

            for (int h = h_left; h < h_left + g_h; ++h) {
                // Empty cells inside the span keep their flag, and 3 marks a cell as matched.
                if ((dirty) && (this.cellGems[(h_row * 8 + h)] != -2))
                {
                    this.cellFlags2[(h_row * 8 + h)] = 3;
                }
            }
        }

        int below = countRun(index, 0);
        int above = countRun(index, 2);
        g_v = below + above + 1;

        if (g_v >= 3)
        {
            bIsMatch = true;

            int v_column = columnOf(index);

            // Direction 2 counts towards lower rows, so the run starts that many rows below the
            // current one.
            int v_top = rowOf(index) - above;

            for (int v = v_top; v < v_top + g_v; ++v)
                if ((dirty) && (this.cellGems[(v * 8 + v_column)] != -2))
                {
                    this.cellFlags2[(v * 8 + v_column)] = 3;
                }
        }
        return bIsMatch;
    }

    // Counts equal neighbouring gems: 0 towards higher rows, 1 towards higher columns, 2 towards lower rows, 3 towards lower columns.
    private int countRun(int index, int direction)
    {
        int column = columnOf(index);
        int row = rowOf(index);
        int length = 0;

        switch (direction)
        {
        case 1:
            for (int i = column; i < 8 - 1; ++i) {
                if (rowOf(i + 1) != rowOf(i))
                    continue;
                // A position off the board or an empty cell ends the run, even if the gems beyond
                // it are equal.
                if ((this.cellGems[(row * 8 + i)] == -1) || (this.cellGems[(row * 8 + i + 1)] == -1) || (this.cellGems[(row * 8 + i)] == -2) || (this.cellGems[(row * 8 + i + 1)] == -2))
                {
                    return length;
                }
                //索引不同时
                if (this.cellGems[(row * 8 + i)] != this.cellGems[(row * 8 + i + 1)])
                {
                    return length;
                }
                length++;
            }

            break;
        case 3:
            for (int i = column; i > 0; --i) {
                if (rowOf(i) != rowOf(i - 1))
                    continue;
                if ((this.cellGems[(row * 8 + i)] == -1) || (this.cellGems[(row * 8 + (i - 1))] == -1) || (this.cellGems[(row * 8 + i)] == -2) || (this.cellGems[(row * 8 + (i - 1))] == -2))
                {
                    return length;
                }

                if (this.cellGems[(row * 8 + i)] != this.cellGems[(row * 8 + (i - 1))])
                {
                    return length;
                }
                ++length;
            }

            break;
        case 0:
            for (int i = row; i < 8 - 1; ++i)
            {
                if ((this.cellGems[(i * 8 + column)] == -1) || (this.cellGems[((i + 1) * 8 + column)] == -1) || (this.cellGems[(i * 8 + column)] == -2) || (this.cellGems[((i + 1) * 8 + column)] == -2))
                {
                    return length;
                }
                //索引不同时
                if (this.cellGems[(i * 8 + column)] != this.cellGems[((i + 1) * 8 + column)])
                {
                    return length;
                }

                ++length;
            }

            break;
        case 2:
            for (int i = row; i > 0; --i)
            {
                if ((this.cellGems[(i * 8 + column)] == -1) || (this.cellGems[((i - 1) * 8 + column)] == -1) || (this.cellGems[(i * 8 + column)] == -2) || (this.cellGems[((i - 1) * 8 + column)] == -2))
                {
                    return length;
                }
                //索引不同时
                if (this.cellGems[(i * 8 + column)] != this.cellGems[((i - 1) * 8 + column)])
                {
                    return length;
                }

                ++length;
            }
            break;
        }

        return length;
    }

    private boolean tickAnimations(int dt)
    {
        boolean bIsAnimation = false;

        // This needs animTargets and its parallel arrays set. They are nulled at the end once
        // every animation is done.
        for (int i = 0; i < this.animTargets.length; ++i)
        {
            if (this.animProgress[i] < this.animTargets[i])
            {
                bIsAnimation = true;

                // The distance uses the velocity from before this frame, so the velocity increase
                // must stay after it.
                int t = GameMidlet.fixedDiv(GameMidlet.intToFixed(dt), 4096000);
                int s = GameMidlet.fixedMul(this.animVelocity[i], t) + GameMidlet.fixedMul(2048, GameMidlet.fixedMul(614, GameMidlet.fixedSqrt(t)));
                this.animVelocity[i] += 614 * t;

                this.animProgress[i] += s;

                // Progress is clamped so it never passes its target.
                if (this.animProgress[i] >= this.animTargets[i])
                    this.animProgress[i] = this.animTargets[i];
            }
            else
            {
                this.animProgress[i] = this.animTargets[i];
            }
        }

        int filled = 0;

        if (this.hintsReady)
        {
            for (int column = 0; column < this.columnFills.length; ++column)
            {
                if (this.columnFills[column] > 0)
                {
                    int fallCount = 0;
                    int emptyCount = 0;

                    for (int row = 0; row < 8; ++row)
                    {
                        if ((this.cellFlags2[(row * 8 + column)] == 4) || (this.cellFlags2[(row * 8 + column)] == 0) || (this.cellFlags2[(row * 8 + column)] == 5))
                        {
                            ++fallCount;
                        }

                        if (this.cellFlags2[(row * 8 + column)] == 0)
                        {
                            ++emptyCount;
                        }
                    }

                    // tmp gets one slot per cell flagged 0, 4 or 5, and is filled with every gem
                    // left in the column.
                    byte[] tmp = new byte[fallCount];

                    if (fallCount > 0)
                    {
                        int idx = 0;
                        for (int row = 0; row < 8; ++row)
                        {
                            if ((this.cellGems[(row * 8 + column)] != -1) && (this.cellGems[(row * 8 + column)] != -2))
                            {
                                tmp[(idx++)] = this.cellGems[(row * 8 + column)];
                            }
                        }
                    }

                    // The column is cleared and then rewritten from row 0 upward. Remaining gems
                    // settle towards row 0 in their old order, and off-board positions stay fixed.
                    for (int row = 0; row < 8; ++row)
                    {
                        if (this.cellGems[(row * 8 + column)] != -1) {
                            this.cellGems[(row * 8 + column)] = -2;
                            this.cellFlags2[(row * 8 + column)] = -1;
                        }
                    }

                    if (tmp.length > 0)
                    {
                        int idx = 0;

                        for (int row = 0; row < 8; ++row)
                        {
                            if (this.cellGems[(row * 8 + column)] != -1)
                            {
                                this.cellGems[(row * 8 + column)] = tmp[(idx++)];

                                // This stops once every saved gem has been written back, and the
                                // cells above stay empty for new gems.
                                if (idx > tmp.length - 1)
                                    break;
                            }
                        }
                    }

                    //无类型的重置数据
                    for (int row = 0; row < 8; ++row)
                    {
                        // filled is counted across all columns and incremented first, so the first
                        // new gem comes from fallTypes[fallIndex + 1]. A column stops taking gems
                        // when its columnFills count reaches 0.
                        if (this.cellGems[(row * 8 + column)] == -2)
                        {
                            ++filled;

                            this.cellGems[(row * 8 + column)] = (byte)this.fallTypes[(this.fallIndex + filled)];

                            if (--this.columnFills[column] <= 0) {
                                break;
                            }
                        }
                    }

                    for (int row = 0; row < 8; ++row)
                    {
                        if ((this.cellGems[(row * 8 + column)] != -1) && (this.cellGems[(row * 8 + column)] != -2))
                        {
                            // The first emptyCount gems from row 0 keep flag 0, and the rest get
                            // 6, which becomes 5 once the animations finish.
                            if (emptyCount > 0)
                            {
                                --emptyCount;
                                this.cellFlags2[(row * 8 + column)] = 0;
                            }
                            else
                            {
                                this.cellFlags2[(row * 8 + column)] = 6;
                            }
                        }
                    }
                }
            }

            // Clearing the flag makes the refill run only once per setting of hintsReady.
            this.hintsReady = false;
        }

        if (!bIsAnimation)
        {
            for (int i = 0; i < this.cellFlags2.length; ++i)
            {
                if (this.cellFlags2[i] == 6)
                {
                    this.cellFlags2[i] = 5;
                }
            }

            // Releasing the arrays ends the animation, and the next call needs them set again.
            this.animTargets = null;
            this.fallTypes = null;
            this.animVelocity = null;
            this.animOffsets = null;
            this.animProgress = null;
        }

        return bIsAnimation;
    }

    private int rowScreenY(int row)
    {
        int ga = 1;

        int cellHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 3];

        // Each cell takes cellHeight + 1 pixels, where the extra pixel is a gap. With height 320
        // and cellHeight 30: h = 249, offset = 36, rowOf 0 sits at y 253, and each further rowOf
        // step is 31 higher.
        int h = (cellHeight + 1) * 8 + ga;

        int offset = (this.height - h + 1) / 2;

        int o = this.height - offset - (cellHeight + 1);

        return o - (1 + cellHeight) * rowOf(row);
    }

    private int colScreenX(int col)
    {
        int ga = 0;

        int cellWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 2];

        // With width 240 and cellWidth 26: w = 216, offset = 12, so x = 12 + 27 * columnOf(col).
        int w = (cellWidth + 1) * 8 + ga;

        int offset = (this.width - w + 1) / 2;

        int o = offset;

        return o + (1 + cellWidth) * columnOf(col);
    }

    private boolean isBoardCleared()
    {
        for (int i = 0; i < this.cellGems.length; ++i)
        {
            // This is true only when every on-board position holds a gem with flag 2. A board with
            // no on-board positions also counts.
            if ((this.cellGems[i] != -1) && ((this.cellFlags[i] != 2) || (this.cellGems[i] == -2)))
            {
                return false;
            }
        }
        return true;
    }

    // Wraps the index around the ends of bitData.
    private void setCursorIndex(int index)
    {
        // With empty bitData, non-negative indices give 0 and negative ones give -1.
        if (index > this.bitData.length - 1)
            this.bitWidth = 0;
        else if (index < 0)
            this.bitWidth = (this.bitData.length - 1);
        else
            this.bitWidth = index;
    }

    private void updateHints(int scene)
    {
        boolean bShow = false;
        int id = 0;
        boolean bBreak = false;

        boolean achieved[] = this.achievements;
        boolean showed[] = this.achievementDone;

        switch (scene) {
        case 0:
            // Only entries 29 to 31 open a dialog, at most one per call, and other achieved
            // entries are left as they are. Both arrays need at least 32 entries.
            for (int i = 0; (i < 32) & (!bBreak); ++i)
            {
                if ((!showed[i]) && (achieved[i] != false))
                {
                    switch (i)
                    {
                    case 29:
                        bShow = true;
                        id = 215;
                        break;
                    case 30:
                        bShow = true;
                        id = 216;
                        break;
                    case 31:
                        bShow = true;
                        id = 217;
                    }
                }
                if (bShow)
                {
                    showDialog(id, this.dialogText, 5, null);
                    bBreak = true;
                }

                if (bBreak)
                {
                    // The shown achievement is consumed so it is not shown again.
                    achieved[i] = false;
                    showed[i] = true;
                    this.busy = false;
                }
            }
            break;
        }
    }

    private boolean tickTimer(int dt)
    {
        // The timer keeps going below zero, so true is returned on every call after it expires.
        this.bonusTimer -= dt;

        if (this.bonusTimer <= 0)
            return true;
        return false;
    }

    private void computeBounds()
    {
        // The bounds start with min above max. If every position is off the board they stay at min
        // 8 and max 0.
        this.minCol = 8;
        this.minRow = 8;
        this.maxCol = 0;
        this.maxRow = 0;

        for (int row = 0; row < 8; ++row)
        {
            for (int column = 0; column < 8; ++column)
            {
                if (this.cellGems[(row * 8 + column)] != -1)
                {
                    if (column < this.minCol)
                    {
                        this.minCol = column;
                    }
                    if (column > this.maxCol)
                    {
                        this.maxCol = column;
                    }

                    if (row < this.minRow)
                    {
                        this.minRow = row;
                    }
                    if (row > this.maxRow)
                    {
                        this.maxRow = row;
                    }
                }
            }
        }
    }

    private void countTiles()
    {
        int tiles = 0;

        for (int i = 0; i < this.cellGems.length; ++i)
        {
            if ((this.cellGems[i] == -1) || (this.cellGems[i] == -2)) {
                continue;
            }

            // Every gem cell gets flag 2, which isBoardCleared checks.
            this.cellFlags[i] = 2;

            ++tiles;
        }

        this.comboCount = tiles;

        changeMode(0, 0);

        this.busy = false;
    }

    private void startTurn()
    {
        // A finished animator is restarted at a new random position; otherwise it advances one
        // step.
        if (this.animator.finished)
        {
            this.animator.reset(1, 0, 0, true);
            this.cursorX = (Math.abs(this.random.nextInt()) % this.width);
            this.cursorY = (Math.abs(this.random.nextInt()) % this.height);
        }
        else
        {
            this.animator.advance();
        }
    }

    private int getBankOffsetA()
    {
        return Sprite.frameData[this.buttonSprites2.getHeader()[2] + 147 + 2];
    }

    private int getBankOffsetB() {
        return Sprite.frameData[this.buttonSprites2.getHeader()[2] + 147 + 3];
    }

    private boolean enterStage(int scene)
    {
        switch (scene) {
        case 5:
            {
                this.hintKey = 21;
                this.keyBack = 22;
                // Seeded with the clock, so the random sequence differs between runs.
                this.random = new Random(System.currentTimeMillis());

                this.hintCells = loadLocalizedText(3);

                this.dialogText = loadLocalizedText(5);

                loadLayout(this.columnIndex);

                this.mainBank = this.font;

                this.footerHeight = this.mainBank.getCellWidth();

                this.backgroundBank = new Sprite(73, null);

                this.backgroundBankFrames = this.backgroundBank.getCellWidth();

                // The background set cycles with the card total.
                int tag = this.cardTotal % 5;
                int index = 0;

                this.backgroundPath = "/bg_1";
                this.bgFrameStart = 0;
                this.bgFrameEnd = 2;
                this.bgFrameMid = 1;

                // Each step overwrites the previous choice while index <= tag, so tag t selects
                // /bg_(t+1). For example, cardTotal 12 gives tag 2, /bg_3 and frames 3 to 5. A
                // negative cardTotal leaves /bg_1.
                index++; if (index <= tag)
                {
                    this.backgroundPath = "/bg_2";
                    this.bgFrameStart = 6;
                    this.bgFrameEnd = 8;
                    this.bgFrameMid = 7;
                }

                index++; if (index <= tag)
                {
                    this.backgroundPath = "/bg_3";
                    this.bgFrameStart = 3;
                    this.bgFrameEnd = 5;
                    this.bgFrameMid = 4;
                }

                index++; if (index <= tag)
                {
                    this.backgroundPath = "/bg_4";
                    this.bgFrameStart = 9;
                    this.bgFrameEnd = 11;
                    this.bgFrameMid = 10;
                }

                index++; if (index <= tag)
                {
                    this.backgroundPath = "/bg_5";
                    this.bgFrameStart = 12;
                    this.bgFrameEnd = 14;
                    this.bgFrameMid = 13;
                }

                this.backgroundImage = GameMidlet.loadImage(this.backgroundPath + ".png");

                // buttonSprites must already be loaded by stage 14, and the frames must be added
                // before layoutIndex reads them.
                this.buttonSprites.addFrame(null, this.bgFrameStart, -1, 0, 0);
                this.buttonSprites.addFrame(null, this.bgFrameEnd, -1, 0, 0);
                this.buttonSprites.addFrame(null, this.bgFrameMid, -1, 0, 0);

                this.barLeftGap = layoutIndex(true, this.bgFrameStart, this.buttonSprites);
                this.barRightGap = layoutIndex(true, this.bgFrameEnd, this.buttonSprites);
                this.barStep = layoutIndex(true, this.bgFrameMid, this.buttonSprites);

                addMenuItem("#4283");

                addMenuItem("#2687");

                addMenuItem("#3673");

                addMenuItem("#4343");

                addMenuItem("#7879");

                setState(6);

                this.dialogMode = 0;

                setLevelMode(0);

                break;
            }
        case 9:
            this.assetVariant = Sprite.getDataOffset();

            this.resourcesLoaded = true;

            this.cardImages = Sprite.load("/CardElements.uspac", "/CardElements.png,/cardFlip.png,/Cards.png", null, null, false, false);

            // All three sliders share the cardImages sheet loaded just above.
            this.cardAnimator = new Slider(this.cardImages, 2, true);
            this.cardAnimator.setDirection(0);

            this.dealPlayer = new Slider(this.cardImages, 7, true);
            this.dealPlayer.setDirection(1);

            this.cardBackSprite = new Slider(this.cardImages, 9, true);
            this.cardBackSprite.setDirection(1);

            break;
        case 11:
            initLayout();

            break;
        case 14:
            this.buttonSprites = Sprite.load("/HudElements.uspac", "/HudElements.png", null, null, true, false);

            break;
        }
        return true;
    }
}
