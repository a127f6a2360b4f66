package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Full board canvas. Repainting is limited to the union of the queued dirty
// rectangles unless a full redraw was requested.
public final class GameCallback extends FullCanvas implements Runnable {
    public int width;
    public int height;
    private int pendingEvent;
    public char[][] textLines;
    private Object leftSoftkeyLabel;
    private Object rightSoftkeyLabel;
    public int selectedOption;
    public Player[] soundPlayers;
    public boolean soundEnabled;
    private int[] scoreHistory;
    private Vector messageQueue;
    private StringBuffer textBuffer;
    private int textLength;
    private char[] statusText;
    private int statusValue;
    private int[] digitWidths;
    private int scoreValue;
    private byte[] saveData;
    private int bonusValue;
    private int bonusTarget;
    private int overlayMode;
    private int gameState;
    private int summaryStep;
    private char[][] levelTextLines;
    private byte[] layoutRowData;
    private byte[] layoutColumnData;
    private int cellCount;
    private byte[] cellPosX;
    private byte[] cellPosY;
    private byte[] cellType;
    private byte[] cellState;
    private byte[] cellFlags;
    private int layoutType;
    private int slotCount;
    private int activeSlotCount;
    private boolean cursorLocked;
    private int selectedCell;
    private int placedCellCount;
    private GameSprite cursorSprite;
    private GameSprite highlightSprite;
    private boolean spriteBankLoaded;
    private int spriteBankId;
    private byte[] slotPosX;
    private byte[] slotPosY;
    private short[] slotValues;
    private int currentSlot;
    private int deckPosX;
    private int deckPosY;
    private int goalScore;
    private int goalTime;
    private GameSprite font;
    private int textBottomMargin;
    private int scaleXNum;
    private int scaleXDen;
    private int scaleYNum;
    private int scaleYDen;
    private Image boardImage;
    private static boolean revealMatches;
    private int layoutColumns;
    private int layoutRows;
    private int boardX;
    private int boardY;
    private int layoutId;
    private int comboMultiplier;
    private int levelIndex;
    private short[] tileIds;
    private int[] tileTimers;
    private short[][] tileFrames;
    private byte[] tileKinds;
    private int[] tileOffsets;
    private boolean[] tileVisible;
    private boolean[] tileMatched;
    private boolean[] tileFalling;
    private byte[] tileColors;
    private int[] tileScores;
    private byte[] tileLevels;
    private int[] effectX;
    private int[] effectY;
    private int[] effectDx;
    private int[] effectDy;
    private int[] effectTime;
    private int[] effectFrame;
    private int[] effectType;
    private int[] effectColor;
    private int[] effectScale;
    private int[] effectDelay;
    private int selectedStack;
    private int[] scorePopupX;
    private int[] scorePopupY;
    private int[] scorePopupValue;
    private SpriteFrame tileAnimation;
    private SpriteFrame cursorAnimation;
    private SpriteFrame deckCursor;
    private int focusIndex;
    private boolean boardActive;
    private char[][] summaryTitle;
    private char[][] summaryScore;
    private char[][] summaryTime;
    private char[][] summaryBonus;
    private char[][] summaryCombo;
    private char[][] summaryExtra;
    private char[][] summaryTotal;
    private char[][] summaryMultiplier;
    private char[][] summaryLevel;
    private char[][] summaryFooter;
    private int summaryLineCount;
    private int summaryViewHeight;
    private int[] levelScores;
    private boolean[] tutorialSeen;
    private boolean[] tutorialShown;
    public int tutorialTimer;
    public int tutorialTopic;
    public int tutorialCell;
    private int tutorialStep;
    private char[][] hintText;
    private char[][] popupText;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int[] frameStartX;
    private int[] frameStartY;
    private int[] frameEndX;
    private int[] frameEndY;
    private boolean frameOpening;
    private int frameProgress;
    private int dirtyLeft;
    private int dirtyRight;
    private int dirtyTop;
    private int dirtyBottom;
    private boolean fullRedraw;
    private int[] dirtyX;
    private int[] dirtyY;
    private int[] dirtyW;
    private int[] dirtyH;
    private int dirtyCount;
    private int bottomBarHeight;
    public int[] levelData;
    public int lastTick;
    public int animationTime;
    public boolean musicPlaying;
    public boolean paused;
    private boolean showBonusLines;
    private boolean levelReleased;
    private GameSprite menuFont;
    private GameSprite uiSprite;
    public Object leftCommand;
    public Object rightCommand;
    private int panelMargin;
    private int panelTop;

    /**
     * Paints one frame. State 8 draws the scrolling summary panel and state 5 the splash. Every
     * other state clips to the dirty region; state 6 also skips the board. The tutorial highlight
     * and the softkeys are drawn on top in every state.
     */
    private void paintGame(Graphics graphics) {
        int state;
        if ((state = this.gameState) == 8) {
            boolean showUpArrow = false;
            boolean showDownArrow = false;
            // Entries 2 and 3 of a frame record are used as that frame's width and height; the
            // cursor and corner lookups below read the same entries.
            short arrowWidth = GameSprite.frameData[uiSprite.getHeader()[2] + 231 + 2];
            short arrowHeight = GameSprite.frameData[uiSprite.getHeader()[2] + 231 + 3];
            // The side margin is at least the arrow width, so text never runs under the scroll
            // arrows. Example: width 176 gives 176 >> 7 = 1, so an 8-pixel arrow wins and left = 8
            // + panelMargin.
            int left = Math.max(width >> 7, arrowWidth) + panelMargin;
            int textWidth = width - (left << 1);
            drawPanelBackground(graphics);
            int top = this.panelTop;
            int y;
            // Each summary line is counted as the font line height plus 3 pixels of spacing. Only
            // when the lines overflow the view is the text scrolled and the arrows considered.
            if (summaryLineCount * (menuFont.getLineHeight() + 3) < summaryViewHeight) {
                y = this.panelTop;
            } else {
                y = top - getScrollOffset();
                if (!isAtScrollTop()) {
                    showUpArrow = true;
                }
                if (!isAtScrollBottom()) {
                    showDownArrow = true;
                }
            }
            // Without a title nothing is drawn, not even the scroll arrows.
            if (summaryTitle != null) {
                int bottom = height - getSoftkeyBarHeight() - textBottomMargin - 3;
                // Lines outside the visible panel are passed a null Graphics.
                if (summaryStep > 1) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryTitle, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 2) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryScore, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, width - left * 2);
                }
                if (summaryStep > 3) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryTime, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 4) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryBonus, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, width - left * 2);
                }
                if (summaryStep > 5) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryCombo, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 6 && showBonusLines) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryExtra, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 7) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    y = drawTextBlock(target, font, summaryTotal, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, width - left * 2);
                }
                if (summaryStep > 8) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    // The value is drawn right-aligned at the top of the line before the label
                    // block moves y down. Anchor 20 is TOP | LEFT. The arrow width is kept clear
                    // on the right as well.
                    char[] chars = new StringBuffer().append(comboMultiplier).append("x").toString().toCharArray();
                    int charsWidth = font.charsWidth(chars, 0, chars.length);
                    font.drawChars(target, chars, 0, chars.length, width - charsWidth - left - arrowWidth, y, 20);
                    y = drawTextBlock(target, font, summaryMultiplier, left, y, textWidth, 0, Integer.MAX_VALUE, false);
                }
                if (summaryStep > 9) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    char[] chars = Integer.toString(levelIndex + 1).toCharArray();
                    int charsWidth = font.charsWidth(chars, 0, chars.length);
                    font.drawChars(target, chars, 0, chars.length, width - left - charsWidth - arrowWidth, y, 20);
                    y = drawTextBlock(target, font, summaryLevel, left, y, textWidth, 0, Integer.MAX_VALUE, false);
                    drawDivider(target, left, y, width - left * 2);
                }
                if (summaryStep > 10 && showBonusLines) {
                    Graphics target = y >= this.panelTop && y <= bottom ? graphics : null;
                    // Last block, so the y it returns is not needed.
                    drawTextBlock(target, font, summaryFooter, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (showUpArrow) {
                    int arrowX = width - panelMargin - arrowWidth;
                    int arrowY = panelMargin + arrowHeight;
                    uiSprite.drawFrame(graphics, 33, -1, arrowX, arrowY);
                }
                if (showDownArrow) {
                    int arrowX = width - panelMargin - arrowWidth;
                    int arrowY = height - this.panelTop - getSoftkeyBarHeight() - arrowHeight;
                    uiSprite.drawFrame(graphics, 32, -1, arrowX, arrowY);
                }
            }
        } else if (state == 5) {
            drawSplash(graphics);
        } else {
            // Union of the queued dirty rectangles, or the whole screen on a full redraw.
            if (fullRedraw) {
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = width;
                dirtyBottom = height;
            } else {
                // The bounds start inverted, so the first queued rectangle sets all four of them.
                dirtyLeft = Integer.MAX_VALUE;
                dirtyRight = Integer.MIN_VALUE;
                dirtyTop = Integer.MAX_VALUE;
                dirtyBottom = Integer.MIN_VALUE;
                for (int i = 0; i < dirtyCount; i++) {
                    if (dirtyX[i] < dirtyLeft) {
                        dirtyLeft = dirtyX[i];
                    }
                    if (dirtyX[i] + dirtyW[i] > dirtyRight) {
                        dirtyRight = dirtyX[i] + dirtyW[i];
                    }
                    if (dirtyY[i] < dirtyTop) {
                        dirtyTop = dirtyY[i];
                    }
                    if (dirtyY[i] + dirtyH[i] > dirtyBottom) {
                        dirtyBottom = dirtyY[i] + dirtyH[i];
                    }
                }
            }
            if (dirtyCount == 0 && !fullRedraw) {
                // Nothing to repaint: park the region just outside the screen.
                dirtyLeft = width + 1;
                dirtyRight = width + 2;
                dirtyTop = height + 1;
                dirtyBottom = height + 2;
            } else {
                graphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
            }
            if (dirtyCount != 0 || fullRedraw) {
                drawBackground(graphics);
            }
            // The queue is emptied before the board is drawn. Rectangles added during the rest of
            // this paint, such as cursors and blinking outlines, are therefore repainted on the
            // next frame, which erases them when they move or blink off.
            dirtyCount = 0;
            if (state != 6) {
                drawBoard(graphics, boardX, boardY);
                drawTiles(graphics, boardX, boardY, !cursorLocked && boardActive && -9 == focusIndex && this.gameState != 11);
                drawStacks(graphics, boardX, boardY, selectedStack, boardActive && this.gameState != 11, false);
                // The HUD and the second stacks pass are drawn unclipped, and the bounds are
                // widened to the whole screen to match.
                graphics.setClip(0, 0, width, height);
                drawHud(graphics);
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = width;
                dirtyBottom = height;
                drawStacks(graphics, boardX, boardY, selectedStack, boardActive && this.gameState != 11, true);
                if (selectedStack == -1) {
                    drawBoardOverlay(graphics, boardX, boardY);
                }
                if (boardActive && -9 == focusIndex && !cursorLocked) {
                    // Layout coordinates are scaled to the screen by scaleXNum / scaleXDen.
                    // Multiplying first keeps the fraction. Example: 20 * 3 / 2 = 30.
                    int x = boardX + deckPosX * scaleXNum / scaleXDen;
                    int y = boardY + this.deckPosY * scaleYNum / scaleYDen;
                    addDirtyRect(x, y, getTileWidth(), getTileHeight());
                    deckCursor.sprite.drawFrame(graphics, deckCursor.frame, -1, x, y);
                }
                if (state == 1) {
                    int posX = 0;
                    int posY = 0;
                    switch (getCursorMode()) {
                        case 0:
                            posX = cellPosX[selectedCell];
                            posY = cellPosY[selectedCell];
                            if (this.tutorialStep == 0) {
                                drawTile(graphics, boardX + posX * scaleXNum / scaleXDen, boardY + posY * scaleYNum / scaleYDen,
                                        cellType[selectedCell], cellState[selectedCell], false,
                                        boardActive && this.gameState != 11 && selectedCell == focusIndex, true, false);
                            }
                            break;
                        case 1:
                            posX = deckPosX;
                            posY = this.deckPosY;
                            break;
                        case 2:
                            {
                                posX = slotPosX[currentSlot];
                                posY = slotPosY[currentSlot];
                                // The blink period is animationTime / 600. blink - (blink >> 1)
                                // equals blink >> 1 only when blink is even. Example: 4 - 2 = 2
                                // draws the outline, 5 - 2 = 3 does not. So the outline is on and
                                // off for equal spans.
                                int blink = animationTime / 600;
                                for (int slot = 0; slot < activeSlotCount; slot++) {
                                    if (canMatch(selectedCell, slot) || revealMatches) {
                                        int x = boardX + slotPosX[slot] * scaleXNum / scaleXDen;
                                        int y = boardY + slotPosY[slot] * scaleYNum / scaleYDen;
                                        if (blink - (blink >> 1) == blink >> 1) {
                                            for (int inset = 1; inset < 3; inset++) {
                                                graphics.setColor(16777215);
                                                // drawRect covers width + 1 pixels, hence the -1.
                                                // The outline at inset i then spans exactly the tile
                                                // plus i pixels on each side.
                                                graphics.drawRect(x - inset, y - inset, getTileWidth() + (inset << 1) - 1,
                                                        getTileHeight() + (inset << 1) - 1);
                                            }
                                        }
                                        // The dirty rectangle is queued in both blink phases, so
                                        // the off phase erases the outline. It is 2 pixels larger
                                        // on each side, which covers both insets.
                                        addDirtyRect(x - 2, y - 2, getTileWidth() + 4, getTileHeight() + 4);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    if (this.tutorialStep == 0) {
                        cursorSprite.drawFrame(graphics, cursorAnimation.frame, -1,
                                boardX + posX * scaleXNum / scaleXDen + (getTileWidth() >> 1),
                                boardY + posY * scaleYNum / scaleYDen + (getTileHeight() >> 1));
                        short cursorWidth = GameSprite.frameData[cursorSprite.getHeader()[2] + 1281 + 2];
                        short cursorHeight = GameSprite.frameData[cursorSprite.getHeader()[2] + 1281 + 3];
                        // This rectangle starts at the tile centre, where the cursor is anchored,
                        // and spans twice the cursor frame size.
                        addDirtyRect(boardX + posX * scaleXNum / scaleXDen + (getTileWidth() >> 1),
                                boardY + posY * scaleYNum / scaleYDen + (getTileHeight() >> 1), cursorWidth * 2, cursorHeight * 2);
                    }
                }
                switch (overlayMode) {
                    case 4:
                        drawMessage(graphics, 188);
                        break;
                    case 5:
                        drawMessage(graphics, 189);
                        break;
                    case 6:
                        drawPopup(graphics, popupX, popupY, popupText, popupWidth, popupHeight);
                        break;
                    default:
                        break;
                }
                if (this.gameState == 11) {
                    // Framed panel growing or shrinking between two rectangles.
                    int[] fromX;
                    int[] fromY;
                    int[] toX;
                    int[] toY;
                    if (frameOpening) {
                        fromX = this.frameStartX;
                        fromY = this.frameStartY;
                        toX = this.frameEndX;
                        toY = this.frameEndY;
                    } else {
                        fromX = this.frameEndX;
                        fromY = this.frameEndY;
                        toX = this.frameStartX;
                        toY = this.frameStartY;
                    }
                    // frameProgress / 250 gives the fraction of the way from one rectangle to the
                    // other. At 0 the panel matches from and at 250 it matches to. Example: from
                    // 10 to 110 at progress 125 gives 10 + 100 * 125 / 250 = 60. The X arrays are
                    // read at 0 for left and 1 for right, the Y arrays at 1 for top and 3 for
                    // bottom.
                    int right = fromX[1] + (toX[1] - fromX[1]) * frameProgress / 250;
                    int top = fromY[1] + (toY[1] - fromY[1]) * frameProgress / 250;
                    int bottom = fromY[3] + (toY[3] - fromY[3]) * frameProgress / 250;
                    int left = fromX[0] + (toX[0] - fromX[0]) * frameProgress / 250;
                    // Edge pieces are stepped by half a frame's size.
                    int stepY = GameSprite.frameData[uiSprite.getHeader()[2] + 105 + 3] >> 1;
                    int stepX = GameSprite.frameData[uiSprite.getHeader()[2] + 91 + 2] >> 1;
                    short cornerWidth = GameSprite.frameData[uiSprite.getHeader()[2] + 63 + 2];
                    short cornerHeight = GameSprite.frameData[uiSprite.getHeader()[2] + 63 + 3];
                    // Integer division snaps the inner area to whole steps, so the drawn frame can
                    // end short of the interpolated edge. Example: top 0, bottom 100, cornerHeight
                    // 8, stepY 10 gives rows = 84 / 10 = 8 and frameBottom = 80 + 16 = 96.
                    int rows = (bottom - cornerHeight - (top + cornerHeight)) / stepY;
                    int frameBottom = top + rows * stepY + (cornerHeight << 1);
                    int columns = (right - cornerWidth - (left + cornerWidth)) / stepX;
                    int frameRight = left + columns * stepX + (cornerWidth << 1);
                    graphics.setColor(7415321);
                    graphics.fillRect(left, top, frameRight - left, frameBottom - top);
                    addDirtyRect(left, top, frameRight - left, frameBottom - top);
                    for (int column = 0; column < columns; column++) {
                        // Because the step is half a piece, drawing only even positions still
                        // tiles the edge. The last position is always drawn so the edge meets the
                        // corner.
                        if (column >> 1 << 1 == column || column == columns - 1) {
                            uiSprite.drawFrame(graphics, 14, -1, left + cornerWidth + stepX * column, frameBottom);
                            uiSprite.drawFrame(graphics, 13, -1, left + cornerWidth + stepX * column, top);
                        }
                    }
                    for (int row = 0; row < rows; row++) {
                        if (row >> 1 << 1 == row || row == rows - 1) {
                            uiSprite.drawFrame(graphics, 16, -1, frameRight, top + cornerHeight + stepY * row);
                            uiSprite.drawFrame(graphics, 15, -1, left, top + cornerHeight + stepY * row);
                        }
                    }
                    // The corners go last so they cover the ends of the edge runs.
                    uiSprite.drawFrame(graphics, 10, -1, frameRight, top);
                    uiSprite.drawFrame(graphics, 12, -1, frameRight, frameBottom);
                    uiSprite.drawFrame(graphics, 9, -1, left, top);
                    uiSprite.drawFrame(graphics, 11, -1, left, frameBottom);
                }
            }
        }
        // Runs only while tutorial data is loaded, which releaseLevel clears.
        if (tutorialSeen != null) {
            // Blinking highlight of the element the current tutorial step points at.
            int step = this.tutorialStep;
            boolean highlightSlot = false;
            boolean highlightDeck = false;
            boolean highlightButton = false;
            boolean highlightCell = false;
            boolean highlightSoftkey = false;
            switch (step) {
                case 1:
                    if (tutorialTopic != 1 && tutorialTopic != 3 && tutorialTopic != 27) {
                        if (tutorialTopic == 6) {
                            highlightDeck = true;
                            break;
                        }
                        if (tutorialTopic != 15 && tutorialTopic != 26) {
                            break;
                        }
                        highlightButton = true;
                        break;
                    }
                    highlightSlot = true;
                    break;
                case 2:
                    highlightSlot = true;
                    break;
                case 3:
                    highlightDeck = true;
                    break;
                case 5:
                    highlightButton = true;
                    break;
                case 6:
                    highlightCell = true;
                    break;
                case 7:
                    highlightSoftkey = true;
                    break;
                default:
                    break;
            }
            if (tutorialTopic == 17 || tutorialTopic == 18 || tutorialTopic == 19 || tutorialTopic == 20
                    || tutorialTopic == 21 || tutorialTopic == 23) {
                highlightCell = true;
            }
            if (tutorialTopic == 10 || tutorialTopic == 12 || tutorialTopic == 13 || tutorialTopic == 11) {
                highlightSoftkey = true;
            }
            // A slot, the deck or a cell takes precedence over the button and softkey highlights.
            // Among those three, the deck wins over a cell, and slot 0 is the default.
            if (!highlightSlot && !highlightDeck && !highlightCell) {
                if (highlightButton) {
                    // Subtraction binds tighter than >>, so this is (width - getButtonAreaWidth())
                    // / 2.
                    int x = width - getButtonAreaWidth() >> 1;
                    int blink;
                    // The blink period is tutorialTimer / 200, with the same even/odd test as the
                    // slot outline.
                    if ((blink = this.tutorialTimer / 200) - (blink >> 1) == blink >> 1) {
                        graphics.setColor(16777215);
                        for (int inset = 0; inset < 2; inset++) {
                            graphics.drawRect(x + inset - 1, height - getButtonHeight() + inset,
                                    getButtonWidth() - (inset << 1) - 1, getButtonHeight() - (inset << 1) - 1);
                        }
                    }
                    // Queued in both phases so the off phase clears the outline.
                    addDirtyRect(x - 1 + 2, height - getButtonHeight() + 2, getButtonWidth(), getButtonHeight());
                } else if (highlightSoftkey) {
                    int x = width - getButtonAreaWidth() >> 1;
                    int blink;
                    if ((blink = this.tutorialTimer / 200) - (blink >> 1) == blink >> 1) {
                        graphics.setColor(16777215);
                        int barTop = height - bottomBarHeight;
                        int buttonWidth = getButtonWidth();
                        // The same precedence applies: (width - buttonWidth) / 2 is the width of
                        // each side beside the centred button.
                        int sideWidth = width - buttonWidth >> 1;
                        int softkeyX = buttonWidth + sideWidth;
                        for (int inset = 0; inset < 2; inset++) {
                            graphics.drawRect(softkeyX + inset, barTop + inset, sideWidth - getSoftkeyWidth() - (inset << 1) - 1,
                                    bottomBarHeight - (inset << 1) - 1);
                        }
                        addDirtyRect(softkeyX + 2, barTop + 2, sideWidth - getSoftkeyWidth(), bottomBarHeight);
                    }
                    // The button area is also repainted, so a button outline from an earlier step
                    // does not stay on screen.
                    addDirtyRect(x + 2, height - getButtonHeight() + 2, getButtonWidth(), getButtonHeight());
                }
            } else {
                int blink = this.tutorialTimer / 200;
                graphics.setColor(16777215);
                int posX = slotPosX[0];
                int posY = slotPosY[0];
                if (highlightDeck) {
                    posX = deckPosX;
                    posY = this.deckPosY;
                } else if (highlightCell) {
                    posX = cellPosX[tutorialCell];
                    posY = cellPosY[tutorialCell];
                }
                int x = boardX + posX * scaleXNum / scaleXDen;
                int y = boardY + posY * scaleYNum / scaleYDen;
                if (blink - (blink >> 1) == blink >> 1) {
                    for (int inset = 1; inset < 3; inset++) {
                        graphics.drawRect(x - inset, y - inset, getTileWidth() + (inset << 1) - 1, getTileHeight() + (inset << 1) - 1);
                    }
                }
                addDirtyRect(x - 2, y - 2, getTileWidth() + 4, getTileHeight() + 4);
            }
            // Step 1 is the only step that shows the tutorial popup here.
            if (step == 1) {
                drawPopup(graphics, popupX, popupY, popupText, popupWidth, popupHeight);
            }
        }
        drawSoftkeys(graphics, (char[]) leftSoftkeyLabel, (char[]) rightSoftkeyLabel);
        // A full redraw request lasts for exactly one paint, whichever state drew it.
        fullRedraw = false;
    }

    /**
     * Frees everything held for the current level. Music is stopped first. The sprite bank is
     * released only while it is flagged as loaded, so a second call does not release it again.
     */
    private void releaseLevel() {
        if (musicPlaying) {
            stopMusic();
            musicPlaying = false;
        }
        if (spriteBankLoaded) {
            GameSprite.release(spriteBankId);
            spriteBankLoaded = false;
        }
        highlightSprite = null;
        cursorSprite = null;
        levelTextLines = null;
        hintText = null;
        tileAnimation = null;
        cursorAnimation = null;
        deckCursor = null;
        tileVisible = null;
        tileIds = null;
        tileTimers = null;
        tileKinds = null;
        tileOffsets = null;
        // The inner frame arrays are dropped one by one before the outer array.
        if (tileFrames != null) {
            for (int i = 0; i < tileFrames.length; i++) {
                tileFrames[i] = null;
            }
        }
        tileFrames = null;
        effectY = null;
        tileMatched = null;
        effectX = null;
        tileFalling = null;
        tileColors = null;
        tileLevels = null;
        tileScores = null;
        effectDx = null;
        effectDy = null;
        effectColor = null;
        effectDelay = null;
        effectScale = null;
        effectTime = null;
        effectFrame = null;
        effectType = null;
        scorePopupX = null;
        scorePopupY = null;
        scorePopupValue = null;
        summaryTitle = null;
        summaryScore = null;
        summaryTime = null;
        summaryBonus = null;
        summaryCombo = null;
        summaryExtra = null;
        summaryTotal = null;
        summaryMultiplier = null;
        summaryLevel = null;
        summaryFooter = null;
        levelData = null;
        levelScores = null;
        layoutRowData = null;
        layoutColumnData = null;
        cellPosX = null;
        cellPosY = null;
        cellState = null;
        cellFlags = null;
        slotPosX = null;
        slotPosY = null;
        slotValues = null;
        tutorialSeen = null;
        tutorialShown = null;
        popupText = null;
        boardImage = null;
        dirtyX = null;
        dirtyY = null;
        dirtyW = null;
        dirtyH = null;
        // Shared resources are released after the level's own references are cleared.
        // levelReleased is set last.
        releaseSharedResources();
        levelReleased = true;
    }

    /**
     * Switches to state 6, where paintGame skips the board. A full redraw is requested so the next
     * paint covers the whole screen rather than only the queued rectangles.
     */
    private void enterOverlayState() {
        if (musicPlaying) {
            stopMusic();
            musicPlaying = false;
        }
        setState(6);
        fullRedraw = true;
        setSubState(0);
        tutorialStep = 0;
    }

    /**
     * Loads the layout record whose id matches. Every record is fully parsed to advance the
     * stream, so the fields hold the matching record's data. If no id matches, they hold the last
     * record's data. The stream is closed in all cases.
     */
    private void loadLayout(int layoutId) {
        this.layoutId = layoutId;
        try {
            DataInputStream stream = GameMidlet.openResource("/layout.dat");
            try {
                // The header is a record count followed by an int that is read and ignored.
                byte layoutTotal = stream.readByte();
                stream.readInt();
                int index = 0;
                byte recordId;
                // Records are read in turn until the one with the requested id has been loaded.
                for (boolean found = false; index < layoutTotal && !found; found = layoutId == recordId, index++) {
                    recordId = stream.readByte();
                    stream.readByte();
                    layoutType = stream.readByte();
                    layoutRowData = new byte[10];
                    layoutColumnData = new byte[10];
                    for (int i = 0; i < 10; i++) {
                        layoutRowData[i] = stream.readByte();
                    }
                    for (int i = 0; i < 10; i++) {
                        layoutColumnData[i] = stream.readByte();
                    }
                    // The cell arrays are sized from the row and column bytes. Only the first
                    // placedCellCount positions come from the file, and the rest stay 0.
                    // placedCellCount must not exceed cellCount.
                    cellCount = countLayoutCells(layoutRowData, layoutColumnData);
                    placedCellCount = stream.readShort();
                    cellPosX = new byte[cellCount];
                    cellPosY = new byte[cellCount];
                    cellType = new byte[cellCount];
                    cellState = new byte[cellCount];
                    cellFlags = new byte[cellCount];
                    for (int i = 0; i < placedCellCount; i++) {
                        cellPosX[i] = stream.readByte();
                        cellPosY[i] = stream.readByte();
                    }
                    layoutColumns = stream.readByte();
                    layoutRows = stream.readByte();
                    slotCount = stream.readByte();
                    slotPosX = new byte[slotCount];
                    slotPosY = new byte[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        slotPosX[i] = stream.readByte();
                        slotPosY[i] = stream.readByte();
                    }
                    deckPosX = stream.readByte();
                    deckPosY = stream.readByte();
                    goalScore = stream.readInt();
                    goalTime = stream.readInt();
                }
            } finally {
                stream.close();
            }
        } catch (Exception e1) {}
    }
}
