package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCallback extends FullCanvas implements Runnable {

    public int width;
    public int height;
    public char[][] textLines;
    private Object leftLabel;
    private Object rightLabel;
    public int gameState;
    public int gameSubState;
    public Vector pendingItems;
    public byte[][] soundData;
    public Player[] players;
    private int elapsedTime;
    private boolean running;
    private volatile int pendingKey;
    private Object syncLock;
    private int menuIndex;
    private Vector messageQueue;
    private StringBuffer textBuffer;
    private int textLength;
    private boolean textDirty;
    private int scrollOffset;
    private boolean paused;
    private int swapDistance;
    private int matchedCount;
    // 2 marks a cell whose gem is part of a match
    private byte[] cellMarks;
    private byte[] cellStates;
    private int placementLimit;
    private int placedCount;
    // Gem per cell: -1 is no cell, -2 is an empty cell
    private byte[] cellGems;
    private int cellStepX;
    private int cellStepY;
    private int previewCellWidth;
    private int previewCellHeight;
    private int minColumn;
    private int minRow;
    private int maxColumn;
    private int maxRow;
    private int cursorIndex;
    private int score;
    private boolean scoreHighlighted;
    private int swapTimer;
    private int selectorIndex;
    private int firstCell;
    private int firstX;
    private int firstY;
    private int swapDirection;
    private int secondCell;
    private int secondX;
    private int secondY;
    private boolean[] historyWasMatch;
    private byte[] historyCells;
    private int historyIndex;
    private Animation effectAnimation;
    private int animationX;
    private int animationY;
    private int boardMode;
    private int overlayState;
    private int endDelay;
    private int[] flyingX;
    private int[] flyingY;
    private int[] flyingGems;
    private int backgroundX;
    private int backgroundY;
    private boolean spotlightActive;
    private int spotlightCell;
    private boolean swapConfirmed;
    private char[][] texts;
    private Sprite sprites;
    private int comboCount;
    private boolean cursorVisible;
    private int bonusScore;
    public int selection;
    private int overlayTimer;
    public int[] levelData;
    public int pointerX;
    public int pointerY;
    public boolean active;
    private Sprite scoreFont;
    private Sprite messageFont;
    private Sprite backgroundSprite;
    public Object userData;
    public Object extraData;
    public Object auxData;

    /**
     * Layers are drawn as background, score box, cell tiles, gems, flying gems, cursor, overlay
     * message and labels, each covering the ones before it.
     */
    private void paintBoard(Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // Each frame has a 7-short record whose entries 2 and 3 are width and height. 1477 is 211
        // * 7, so this reads frame 211's size.
        final short cellWidth = Sprite.frameData[this.sprites.getHeader()[2] + 1477 + 2];
        final short cellHeight = Sprite.frameData[this.sprites.getHeader()[2] + 1477 + 3];

        // One pixel of grid line lies between and around the cells; e.g. cells 20 wide give 8 * 21
        // + 1 = 169.
        final int boardWidth = (cellWidth + 1) * 8 + 1;
        final int boardHeight = (cellHeight + 1) * 8 + 1;

        // Centres the board, with the + 1 rounding an odd leftover up; e.g. width 176 and board
        // 169 give left 4.
        final int left = (this.width - boardWidth + 1) / 2;
        final int top = (this.height - boardHeight + 1) / 2;

        // Row 0 is the bottom row. Drawing starts at the lowest cell, 7 pixels above the centred
        // position, and moves up by cellStepY - 1 per row.
        int rowY = this.height - top - (cellHeight + 1) - 7;
        if (this.spotlightActive) {
            // The clip starts at the spotlight cell's centre and has the size of frame 183 (1281 =
            // 183 * 7), the cursor frame drawn at that same point below.
            g.setClip(left + (1 + cellWidth) * columnOf(this.spotlightCell) + (cellWidth + 1) / 2, rowY - (1 + cellHeight) * rowOf(this.spotlightCell) + cellHeight / 2, Sprite.frameData[this.sprites.getHeader()[2] + 1281 + 2], Sprite.frameData[this.sprites.getHeader()[2] + 1281 + 3]);
        }
        this.drawBackground(g);
        final StringBuffer sb;
        (sb = new StringBuffer()).append(this.textAt(172, this.texts, 3));
        sb.append(' ');
        sb.append(this.score);
        final char[] scoreText = sb.toString().toCharArray();
        final int textWidth = this.scoreFont.measureText(scoreText, 0, scoreText.length);
        int boxColor = 15978120;

        if (this.scoreHighlighted) {
            boxColor = 16711376;
        }
        this.backgroundSprite.drawFrame(g, 21, 21, this.backgroundX, this.backgroundY);
        final int boxX = (this.width - textWidth) / 2 - 5;
        final int boxY = (this.height - this.getBankOffsetB() - 0) / 2 - 7 - 1;
        final int boxWidth = textWidth + 2 * 5;
        int boxHeight = (this.scoreFont.getCellWidth() + 2);
        g.setColor(boxColor);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(5255722);
        g.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
        this.scoreFont.drawText(g, scoreText, 0, scoreText.length, (this.width - textWidth) / 2, (this.height - this.getBankOffsetB() - 0) / 2 - 7, 20);
        for (int i = 0; i < 8; ++i) {
            int cellX = left;
            for (int j = 0; j < 8; ++j) {
                // With a spotlight, only four cells are drawn: the spotlight cell, the next index,
                // and the two cells one row lower (index - 8), since row 0 is at the bottom.
                if ((!this.spotlightActive || i * 8 + j == this.spotlightCell || i * 8 + j == this.spotlightCell + 1 || i * 8 + j == this.spotlightCell - 8 || i * 8 + j == this.spotlightCell - 8 + 1) && this.cellGems[i * 8 + j] != -1) {
                    switch (this.cellMarks[i * 8 + j]) {
                        case 2: {
                            this.sprites.drawFrame(g, 211, 211, cellX + 1, rowY + 1);
                            break;
                        }
                        default: {
                            this.sprites.drawFrame(g, 213, 213, cellX + 1, rowY + 1);
                            break;
                        }
                    }
                    g.setColor(0);
                    g.drawRect(cellX, rowY, cellWidth + 1, cellHeight + 1);
                }
                cellX += this.cellStepX - 1;
            }
            rowY -= this.cellStepY - 1;
        }
        int gemY = this.height - top - (cellHeight + 1) - 7;
        for (int i = 0; i < 8; ++i) {
            int gemX = left;
            for (int j = 0; j < 8; ++j) {
                if (!this.spotlightActive || i * 8 + j == this.spotlightCell || i * 8 + j == this.spotlightCell + 1 || i * 8 + j == this.spotlightCell - 8 || i * 8 + j == this.spotlightCell - 8 + 1) {
                    // States -1, 1 and 2 draw nothing here. States 4 and 6 hide the gem, and state
                    // 3 shows the effect animation in its place.
                    if (this.cellGems[i * 8 + j] != -2 && this.cellGems[i * 8 + j] != -1 && this.cellStates[i * 8 + j] != -1 && this.cellStates[i * 8 + j] != 1 && this.cellStates[i * 8 + j] != 2) {
                        boolean drawGem = true;
                        if (this.cellStates[i * 8 + j] == 4 || this.cellStates[i * 8 + j] == 6) {
                            drawGem = false;
                        }
                        if (this.cellStates[i * 8 + j] != 3 && drawGem) {
                            final int frame = 184 + this.cellGems[i * 8 + j];
                            final short gemWidth = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 2];
                            final short gemHeight = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 3];
                            this.sprites.drawFrame(g, frame, frame, gemX + 1 + (cellWidth - gemWidth) / 2, gemY + 1 + (cellHeight - gemHeight) / 2);
                        } else if (this.cellStates[i * 8 + j] == 3) {
                            final short effectWidth = Sprite.frameData[this.sprites.getHeader()[2] + 1498 + 2];
                            final short effectHeight = Sprite.frameData[this.sprites.getHeader()[2] + 1498 + 3];
                            this.effectAnimation.sprite.drawFrame(g, this.effectAnimation.frame, -1, gemX + 1 + (cellWidth - effectWidth) / 2, gemY + 1 + (cellHeight - effectHeight) / 2);
                        }
                    } else if (this.cellGems[i * 8 + j] != -2 && this.cellGems[i * 8 + j] != -1 && this.cellStates[i * 8 + j] != -1 && this.firstCell != -1 && this.secondCell != -1) {
                        this.drawGemAt(g, this.firstCell, this.firstX, this.firstY - 7);
                        this.drawGemAt(g, this.secondCell, this.secondX, this.secondY - 7);
                    }
                }
                gemX += this.cellStepX - 1;
            }
            gemY -= this.cellStepY - 1;
        }
        if (this.flyingGems != null) {
            for (int k = 0; k < this.flyingGems.length; ++k) {
                final int frame = 184 + this.flyingGems[k];
                final short gemWidth = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 2];
                final short gemHeight = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 3];
                // flyingX and flyingY are fixed-point values and get the same 7-pixel lift as the
                // board.
                this.sprites.drawFrame(g, frame, frame, GameMidlet.fixedToInt(this.flyingX[k]) + 1 + (cellWidth - gemWidth) / 2, GameMidlet.fixedToInt(this.flyingY[k]) + 1 + (cellHeight - gemHeight) / 2 - 7);
            }
        }
        // The cursor shows only with no overlay (-2) and overlayTimer at zero.
        if (this.cursorVisible && this.overlayState == -2 && this.overlayTimer == 0) {
            final int baseY = this.height - top - (cellHeight + 1) - 7;
            final int baseX = left;
            // The green outline marks the first chosen cell, only in modes 0 and 1.
            if (this.firstCell != -1 && (this.boardMode == 0 || this.boardMode == 1)) {
                final int selectedX = baseX + (1 + cellWidth) * columnOf(this.firstCell);
                final int selectedY = baseY - (1 + cellHeight) * rowOf(this.firstCell);
                g.setColor(65280);
                g.drawRect(selectedX, selectedY, cellWidth + 1, cellHeight + 1);
            }
            final int cursorX = baseX + (1 + cellWidth) * columnOf(this.selectorIndex) + (cellWidth + 1) / 2;
            final int cursorY = baseY - (1 + cellHeight) * rowOf(this.selectorIndex) + cellHeight / 2;
            if (this.spotlightActive) {
                g.setClip(cursorX, cursorY, Sprite.frameData[this.sprites.getHeader()[2] + 1281 + 2], Sprite.frameData[this.sprites.getHeader()[2] + 1281 + 3]);
            }
            this.sprites.drawFrame(g, 183, 183, cursorX, cursorY);
        }
        switch (this.overlayState) {
            case 1: {
                this.drawMessage(g, 186);
                break;
            }
            case 3: {
                this.drawMessage(g, 187);
                break;
            }
            default:
                break;
        }
        this.drawTwoLabels(g, (char[]) this.leftLabel, (char[]) this.rightLabel);
        // setClip replaces the clip rather than narrowing it, so the caller's clip saved on entry
        // must be put back.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawMessage(final Graphics graphics, final int textId) {
        final StringBuffer sb;
        (sb = new StringBuffer()).delete(0, sb.length());
        sb.append(this.textAt(textId, this.texts, 3));
        final char[] charArray = sb.toString().toCharArray();
        final Sprite font;
        final char[][] wrappedLines = this.wrapText(font = this.messageFont, charArray, this.width, (char[][]) null);
        this.drawTextLines(graphics, font, wrappedLines, 0, this.height / 2 - font.getCellWidth() / 2 - 7, this.width, 0, Integer.MAX_VALUE, true);
        // The effect animation follows the text only in overlay states 1 and 5.
        if (this.overlayState == 1 || this.overlayState == 5) {
            this.updateAnimationPosition();
            this.effectAnimation.sprite.drawFrame(graphics, this.effectAnimation.frame, -1, this.animationX, this.animationY);
        }
    }

    private void drawGemAt(Graphics g, int cell, int x, int y) {
        final short cellWidth = Sprite.frameData[this.sprites.getHeader()[2] + 1477 + 2];
        final short cellHeight = Sprite.frameData[this.sprites.getHeader()[2] + 1477 + 3];
        final int frame = 184 + this.cellGems[rowOf(cell) * 8 + columnOf(cell)];
        final short gemWidth = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 2];
        final short gemHeight = Sprite.frameData[this.sprites.getHeader()[2] + frame * 7 + 3];
        this.sprites.drawFrame(g, frame, frame, x + 1 + (cellWidth - gemWidth) / 2, y + 1 + (cellHeight - gemHeight) / 2);
    }

    // Each set bit marks a cell of the board that starts out empty; the others are no cells at all
    private void loadMasks(final int lowMask, final int highMask) {
        // Bit i of lowMask is cell i (rows 0 to 3) and bit i of highMask is cell 32 + i (rows 4 to
        // 7); e.g. lowMask 0xFF makes row 0 all empty cells. cellStates gets -1 for a cell and -2
        // for no cell.
        for (int i = 0; i < 32; ++i) {
            final boolean lowSet = (lowMask & 1 << i) != 0x0;
            this.cellGems[i] = (byte) (lowSet ? -2 : -1);
            this.cellStates[i] = (byte) (lowSet ? -1 : -2);
            final boolean highSet = (highMask & 1 << i) != 0x0;
            this.cellGems[32 + i] = (byte) (highSet ? -2 : -1);
            this.cellStates[32 + i] = (byte) (highSet ? -1 : -2);
        }
    }

    /**
     * Up to placementLimit, each gem fills the cursor cell and is recorded as a placement. After
     * that, the gem is matched against the first unmarked board cell holding the same gem instead
     * of being placed.
     */
    private void placeGem(final int gem) {
        int target = this.cursorIndex;
        // Taken once here, so the branches below all use the value from before this gem.
        final boolean cleared = this.isBoardCleared();
        if (++this.placedCount > this.placementLimit) {
            int i;
            for (i = 0; i < this.cellGems.length; ++i) {
                if (this.cellGems[i] == gem && this.cellMarks[i] != 2) {
                    this.cellMarks[i] = 2;
                    target = i;
                    break;
                }
            }
            // No unmarked cell held this gem, so it scores 1 point, or 100 bonus points once the
            // board is cleared.
            if (i >= this.cellGems.length) {
                if (!cleared) {
                    ++this.score;
                } else {
                    this.bonusScore += 100;
                }
            }
        } else {
            this.cellGems[this.cursorIndex] = (byte) gem;
            this.cellStates[this.cursorIndex] = 0;
            this.updateMatches(this.cursorColumn(), this.cursorRow());
        }
        if (this.placedCount <= this.placementLimit) {
            this.historyWasMatch[this.historyIndex] = false;
            this.historyCells[this.historyIndex] = (byte) this.cursorIndex;
            this.seekEmptyCell();
        } else if (this.placedCount > this.placementLimit && !cleared) {
            this.historyWasMatch[this.historyIndex] = true;
            this.historyCells[this.historyIndex] = (byte) target;
            this.cursorIndex = target;
        } else if (this.placedCount > this.placementLimit && cleared) {
            this.historyWasMatch[this.historyIndex] = true;
            this.historyCells[this.historyIndex] = -2;
            this.cursorIndex = this.cellGems.length / 2;
        }
        this.setHistoryIndex(this.historyIndex + 1);
    }

    /**
     * Undoes the newest history entry that placeGem wrote. It steps placedCount and the history
     * index back, reverses that entry, then clears its slot.
     */
    private void showInfoDialog() {
        --this.placedCount;
        this.setHistoryIndex(this.historyIndex - 1);
        // A placed gem is removed by emptying its cell and clearing the marks to its left in its
        // row and below it in its column. Then every full row and column is rescanned, so marks
        // still backed by another triple come back.
        if (!this.historyWasMatch[this.historyIndex] && this.historyCells[this.historyIndex] >= 0) {
            this.cellGems[this.historyCells[this.historyIndex]] = -2;
            this.cellStates[this.historyCells[this.historyIndex]] = -1;
            final int column = columnOf(this.historyCells[this.historyIndex]);
            final int row = rowOf(this.historyCells[this.historyIndex]);
            for (int i = column; i >= 0; --i) {
                this.cellMarks[row * 8 + i] = 0;
            }
            for (int j = row; j >= 0; --j) {
                this.cellMarks[j * 8 + column] = 0;
            }
            for (int k = 7; k >= 0; --k) {
                this.markColumnMatches(k, 7);
            }
            for (int l = 7; l >= 0; --l) {
                this.markRowMatches(7, l);
            }
        } else if (this.historyWasMatch[this.historyIndex] && this.historyCells[this.historyIndex] >= 0) {
            this.cellMarks[this.historyCells[this.historyIndex]] = 0;
            if (this.historyIndex - 1 < 0) {
                this.cursorIndex = this.historyCells[this.historyIndex];
            } else {
                this.cursorIndex = this.historyCells[this.historyIndex - 1];
            }
        } else if (this.historyWasMatch[this.historyIndex] && this.historyCells[this.historyIndex] == -2) {
            this.bonusScore -= 100;
        }
        this.historyWasMatch[this.historyIndex] = false;
        this.historyCells[this.historyIndex] = 0;
        // Whenever an empty cell exists, the cursor ends on the first one, even for a match entry
        // whose cursor was set just above.
        this.seekFirstEmptyCell();
    }

    private void addScore(final int amount) {
        this.score += amount;
    }

    /**
     * Searches from the cursor to the end without wrapping. With no empty cell ahead, cursorIndex
     * is left unchanged.
     */
    private void seekEmptyCell() {
        for (int index = this.cursorIndex; index < this.cellGems.length; ++index) {
            if (this.cellGems[index] == -2) {
                this.cursorIndex = index;
                return;
            }
        }
    }

    private void seekFirstEmptyCell() {
        for (int i = 0; i < this.cellGems.length; ++i) {
            if (this.cellGems[i] == -2 && this.cellGems[i] != -1) {
                this.cursorIndex = i;
                return;
            }
        }
    }

    /**
     * Every mode ends up in boardMode, including modes with no case. Mode 0 drops both chosen
     * cells and plays a sound only when withSound is 1.
     */
    private void changeMode(final int mode, final int withSound) {
        switch (mode) {
            case 0: {
                if (withSound == 1) {
                    this.playSound(7, 0);
                }
                this.firstCell = -1;
                this.secondCell = -1;
                break;
            }
            case 1: {
                this.playSound(7, 0);
                this.firstCell = this.selectorIndex;
                final int x = this.cellScreenX(this.firstCell);
                final int y = this.cellScreenY(this.firstCell);
                this.firstX = x;
                this.firstY = y;
                this.swapConfirmed = false;
                break;
            }
            case 3: {
                this.playSound(7, 0);
                this.swapTimer = 300;
                // Direction 1 measures the distance along x and direction 2 along y. Any other
                // direction keeps the previous swapDistance.
                if (this.swapDirection == 1) {
                    this.swapDistance = Math.abs(this.secondX - this.firstX);
                    break;
                }
                if (this.swapDirection == 2) {
                    this.swapDistance = Math.abs(this.secondY - this.firstY);
                }
                break;
            }
            case 4: {
                this.playSound(8, 0);
                break;
            }
            case 7: {
                this.effectAnimation.reset(1, 0, 0, true);
                this.endDelay = 4000;
                break;
            }
            default:
                break;
        }
        this.boardMode = mode;
    }

    /**
     * Shows at most 8 columns by 7 rows around the cursor, kept inside minColumn..maxColumn and
     * minRow..maxRow.
     */
    private void paintPreview(final Graphics g, final int x, final int y) {
        final int originX = x + 1;
        final int originY = y - 1;

        final int columnSpan = this.maxColumn - this.minColumn + 1;
        final int rowSpan = this.maxRow - this.minRow + 1;
        int visibleColumns = 8;
        int visibleRows = 7;
        if (8 > columnSpan) {
            visibleColumns = columnSpan;
        }
        if (7 > rowSpan) {
            visibleRows = rowSpan;
        }
        final int halfColumns = visibleColumns / 2;
        final int halfRows = visibleRows / 2;
        int firstColumn = this.cursorColumn() - halfColumns;
        int firstRow = this.cursorRow() - halfRows;
        // E.g. cursor column 6 with 8 visible columns gives 6 - 4 = 2. With maxColumn 7, 2 + 8 > 7
        // pulls it back to 7 - 7 = 0.
        if (firstColumn < this.minColumn) {
            firstColumn = this.minColumn;
        } else if (firstColumn + visibleColumns > this.maxColumn) {
            firstColumn = this.maxColumn - (visibleColumns - 1);
        }
        // The whole grid is shifted so firstColumn lands at the left edge. Columns outside the
        // window are drawn but cut off by the clip below.
        final int startX = originX - firstColumn * (this.previewCellWidth + 1);
        if (firstRow < this.minRow) {
            firstRow = this.minRow;
        } else if (firstRow + visibleRows > this.maxRow) {
            firstRow = this.maxRow - (visibleRows - 1);
        }
        final int startY = originY + firstRow * (this.previewCellHeight + 1);
        g.setColor(8400133);
        g.fillRect(x, y - this.previewHeight() - 2, this.previewWidth() + 1, this.previewHeight() + 1);
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.setClip(x, y - this.previewHeight() - 2, this.previewWidth() + 1, this.previewHeight() + 1);
        for (int i = 0; i < 8; ++i) {
            // Row 0 is lowest; each row sits one cell height plus a grid line above the previous
            // one.
            final int cellY = startY - (i + 1) * (this.previewCellHeight + 1) - 1 + 0;
            for (int j = 0; j < 8; ++j) {
                if (this.cellGems[i * 8 + j] == -1) {
                    continue;
                }
                final int cellX = startX + j * (this.previewCellWidth + 1);
                final short tileWidth = Sprite.frameData[this.sprites.getHeader()[2] + 1372 + 2];
                final short tileHeight = Sprite.frameData[this.sprites.getHeader()[2] + 1372 + 3];
                int tileFrame = 194;
                if (this.cellMarks[i * 8 + j] == 2) {
                    tileFrame = 196;
                }
                this.sprites.drawFrame(g, tileFrame, tileFrame, cellX + this.previewCellWidth / 2 - tileWidth / 2 + 1, cellY + this.previewCellHeight / 2 - tileHeight / 2 + 1);
                g.setColor(0);
                g.drawRect(cellX, cellY, this.previewCellWidth + 1, this.previewCellHeight + 1);
                if (this.cellGems[i * 8 + j] == -2) {
                    continue;
                }
                // The preview uses the small gem frames from 198 and tile frames 194 or 196
                // (marked), not the board's 184 and 211/213.
                final int gemFrame = 198 + this.cellGems[i * 8 + j];
                final short gemWidth = Sprite.frameData[this.sprites.getHeader()[2] + gemFrame * 7 + 2];
                final short gemHeight = Sprite.frameData[this.sprites.getHeader()[2] + gemFrame * 7 + 3];
                this.sprites.drawFrame(g, gemFrame, gemFrame, cellX + this.previewCellWidth / 2 - gemWidth / 2 + 1, cellY + this.previewCellHeight / 2 - gemHeight / 2 + 1);
            }
        }
        // One pixel wider and taller than the fill, so the border is not cut; drawRect covers
        // width + 1 pixels.
        g.setClip(x, y - this.previewHeight() - 2, this.previewWidth() + 1 + 1, this.previewHeight() + 1 + 1);
        g.setColor(15052293);
        g.drawRect(x, y - this.previewHeight() - 2, this.previewWidth() + 1, this.previewHeight() + 1);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * In the placed cell's row and column, only triples ending at or left of column and at or
     * below row are checked. matchedCount then counts every marked cell holding a real gem.
     */
    private void updateMatches(final int column, final int row) {
        this.markRowMatches(column, row);
        this.markColumnMatches(column, row);
        int count = 0;
        for (int i = 0; i < this.cellGems.length; ++i) {
            if (this.cellMarks[i] == 2 && this.cellGems[i] != -1 && this.cellGems[i] != -2) {
                ++count;
            }
        }
        this.matchedCount = count;
    }

    /**
     * Marks each run of three equal real gems, scanning leftward from column. Marks are only ever
     * set here, never cleared. Columns 0 and 1 cannot end a triple, hence the early return.
     */
    private void markRowMatches(final int column, final int row) {
        if (column < 2) {
            return;
        }
        for (int i = column; i >= 2; --i) {
            if (this.cellGems[row * 8 + i] != -1 && this.cellGems[row * 8 + (i - 1)] != -1 && this.cellGems[row * 8 + (i - 2)] != -1 && this.cellGems[row * 8 + i] != -2 && this.cellGems[row * 8 + (i - 1)] != -2 && this.cellGems[row * 8 + (i - 2)] != -2 && this.cellGems[row * 8 + i] == this.cellGems[row * 8 + (i - 1)] && this.cellGems[row * 8 + (i - 1)] == this.cellGems[row * 8 + (i - 2)]) {
                for (int k = 0; k < 3; ++k) {
                    this.cellMarks[row * 8 + i - k] = 2;
                }
            }
        }
    }

    /**
     * The same scan down a column toward row 0; rows 0 and 1 cannot end a triple.
     */
    private void markColumnMatches(final int column, final int row) {
        if (row < 2) {
            return;
        }
        for (int i = row; i >= 2; --i) {
            if (this.cellGems[i * 8 + column] != -1 && this.cellGems[(i - 1) * 8 + column] != -1 && this.cellGems[(i - 2) * 8 + column] != -1 && this.cellGems[i * 8 + column] != -2 && this.cellGems[(i - 1) * 8 + column] != -2 && this.cellGems[(i - 2) * 8 + column] != -2 && this.cellGems[i * 8 + column] == this.cellGems[(i - 1) * 8 + column] && this.cellGems[(i - 1) * 8 + column] == this.cellGems[(i - 2) * 8 + column]) {
                for (int k = 0; k < 3; ++k) {
                    this.cellMarks[(i - k) * 8 + column] = 2;
                }
            }
        }
    }

    /**
     * Equals cursorIndex % 8 for a non-negative index.
     */
    private int cursorColumn() {
        return this.cursorIndex - 8 * (this.cursorIndex / 8);
    }

    private int cursorRow() {
        return this.cursorIndex / 8;
    }

    /**
     * When the span is under 8 columns, this counts one more grid line than previewWidth; e.g. 3
     * columns of width 6 give 18 + 4 + 2 = 24, where previewWidth gives 22.
     */
    private int contentWidth() {
        int result = 1;
        if (8 > this.maxColumn - this.minColumn + 1) {
            result = (this.previewCellWidth * (this.maxColumn - this.minColumn + 1) + (this.maxColumn - this.minColumn + 1 + 1) * 1 + 2);
        } else {
            result = (this.previewCellWidth * 8 + 9 + 2);
        }
        return result;
    }

    /**
     * E.g. 8 columns of width 6 give 48 + 7 grid lines + 2 = 57.
     */
    private int previewWidth() {
        int columns = 8;
        if (8 > this.maxColumn - this.minColumn + 1) {
            columns = this.maxColumn - this.minColumn + 1;
        }
        return columns * this.previewCellWidth + (columns - 1) * 1 + 2;
    }

    /**
     * The short case counts one grid line per row, while the full case counts 8 for 7 rows; e.g. 3
     * rows of height 6 give 18 + 3 + 2 = 23.
     */
    private int contentHeight() {
        int result = 1;
        if (7 > this.maxRow - this.minRow + 1) {
            result = (this.previewCellHeight * (this.maxRow - this.minRow + 1) + (this.maxRow - this.minRow + 1) * 1 + 2);
        } else {
            result = (this.previewCellHeight * 7 + 8 + 2);
        }
        return result;
    }

    private int previewHeight() {
        int rows = 7;
        if (7 > this.maxRow - this.minRow + 1) {
            rows = this.maxRow - this.minRow + 1;
        }
        return rows * this.previewCellHeight + (rows - 1) * 1 + 2;
    }

    /**
     * index = row * 8 + column; e.g. 19 is column 3 of row 2.
     */
    private static int columnOf(final int index) {
        return index - 8 * (index / 8);
    }

    private static int rowOf(final int index) {
        return index / 8;
    }
}
