package unnamed;

import com.ixtatec.jewelquestsolitaire.FixedMath;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that lays out and paints the message dialog, paints the card board and tracks
 * the screen areas that need repainting.
 */
public final class GameCallback extends FullCanvas implements Runnable {

    /** Cached canvas width. */
    public int width;
    /** Cached canvas height. */
    public int height;
    public char[][] messages;
    private long seed;
    private char[] textBuffer;
    private boolean active;
    private RequestThread audioManager;
    /** Selected language index. */
    private int languageIndex;
    /**
     * Row spacing in this class is always lineHeight + 3, so the 3 pixels of leading must be
     * included wherever a row height is computed.
     */
    private int[] offsets;
    private int originX;
    private int originY;
    private int gameState;
    /**
     * cardValues and cardSuits hold each card's grid column and row, not its face; paintCards
     * scales them to pixels.
     */
    private byte[] cardValues;
    private byte[] cardSuits;
    /**
     * cardFace and cardSuit are the values passed to paintCard to choose the card frame.
     */
    private byte[] cardFace;
    private byte[] cardSuit;
    /**
     * Per-card state: 0 and 3 are never drawn, 1 draws the face, 2 the back, 4 the selection
     * frame.
     */
    private byte[] cardFlags;
    private int cardCount2;
    private Sprite cardImages;
    private int assetVariant;
    private Sprite mainBank;
    private int lineHeight;
    /** Board grid horizontal scale: boardScaleNum / baseWidth. */
    private int boardScaleNum;
    private int baseWidth;
    /** Board grid vertical scale: rowScaleNum / rowScaleDen. */
    private int rowScaleNum;
    private int rowScaleDen;
    /**
     * Only slot 0 of the anim arrays is read here; it holds the card being moved, and animDelay[0]
     * must not be zero.
     */
    private int[] animStartX;
    private int[] animStartY;
    private int[] animEndX;
    private int[] animEndY;
    private int[] animElapsed;
    private int[] animCards;
    private int[] animDelay;
    private SpriteAnimation cardAnimator;
    private SpriteAnimation cardBackSprite;
    private int hintIndex;
    private boolean[] achievements;
    private boolean[] achievementDone;
    private boolean bonusEnabled;
    public int elapsedTicks;
    public int boardY;
    public int cellSize2;
    private int dialogMode;
    private char[][] dialogText;
    private char[][] tipRows;
    private boolean confirmPending;
    private int confirmCount;
    private int textWidth;
    private int textHeight;
    private int centerX;
    private int dialogX;
    private int childOffset;
    /**
     * Clip edges used to decide whether a card lies in the repainted area when fullRedraw is off
     * and no dialog is open.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    private boolean fullRedraw;
    /**
     * Parallel arrays of dirty rectangles; each must hold at least 29 entries, and itemCount2 is
     * the number in use.
     */
    private int[] itemX;
    private int[] itemY;
    private int[] itemWidth;
    private int[] itemHeight;
    private int itemCount2;
    public int posX;
    public int posY;
    public boolean dirty3;
    private Sprite font;
    private Sprite buttonSprites2;
    private Sprite bodyMetrics;
    public Object cachedImage;
    public Object cachedTile;

    /**
     * Opens the next numbered message, or closes the dialog once the numbers run out. Does nothing
     * while gameState is 8.
     */
    private void showMessage() {
        if (gameState != 8) {
            // The counter keeps its value only while a mode-1 dialog is already open; any other
            // mode starts again at the first message.
            if (dialogMode != 1) {
                confirmCount = 0;
            }
            confirmPending = true;
            int textId = 200 + confirmCount;
            // Message ids run from 200 to 225; past that the dialog is closed instead of shown.
            if (textId > 225) {
                dialogMode = 0;
                return;
            }
            // Each blank row is nlCount newlines: a frame dimension divided by the font cell width
            // plus 3, plus one. For example, 60 / (9 + 3) + 1 = 6.
            int nlCount = Sprite.frameData[bodyMetrics.getHeader()[2] + 378 + 3] / (font.getCellWidth() + 3) + 1;
            StringBuffer blankSb = new StringBuffer();
            for (int k = 0; k < nlCount; k++) {
                blankSb.append('\n');
            }
            char[] blanks = blankSb.toString().toCharArray();
            char[][] blankRows = new char[8][];
            // All eight rows share one array, so none of them may be changed in place.
            for (int k = 0; k < 8; k++) {
                blankRows[k] = blanks;
            }
            showDialog(textId, dialogText, 5, blankRows);
        }
    }

    /**
     * Acts on the first pending level event, at most one per call. An event is pending when it is
     * raised in achievements and not yet marked in achievementDone.
     */
    private void handleLevelEvents() {
        boolean needMsg = false;
        boolean showText = false;
        boolean forceSolitaire = false;
        boolean buildTips = false;
        boolean forceStatistics = false;
        char[][] statsRows = null;
        int textId = 0;
        // The scan stops on the iteration that sets needMsg, and every event that shows text also
        // sets it, so later events wait for a later call.
        for (int i = 0; i < 32 && !needMsg; i++) {
            if (!achievementDone[i] && achievements[i]) {
                switch (i) {
                    case 0:
                        // Events of this kind change only boardY and dialogMode and show no text.
                        boardY = 600;
                        dialogMode = 2;
                        needMsg = true;
                        break;
                    case 1:
                        showText = true;
                        textId = 200;
                        break;
                    case 2:
                        boardY = 600;
                        dialogMode = 2;
                        needMsg = true;
                        break;
                    case 3:
                        showText = true;
                        textId = 201;
                        break;
                    case 4:
                        showText = true;
                        textId = 202;
                        break;
                    case 5:
                        boardY = 600;
                        dialogMode = 3;
                        needMsg = true;
                        break;
                    case 6:
                        showText = true;
                        textId = 204;
                        break;
                    case 7:
                        boardY = 600;
                        dialogMode = 3;
                        needMsg = true;
                        break;
                    case 8:
                        // Event 8 enables the bonus as well as showing its text, and it is never
                        // marked done, so it can fire again each time it is raised.
                        bonusEnabled = true;
                        showText = true;
                        textId = 203;
                        break;
                    case 9:
                        showText = true;
                        textId = 205;
                        break;
                    case 10:
                        forceStatistics = true;
                        showText = true;
                        textId = 206;
                        break;
                    case 11:
                        forceStatistics = true;
                        showText = true;
                        textId = 208;
                        break;
                    case 12:
                        forceStatistics = true;
                        showText = true;
                        textId = 207;
                        break;
                    case 13:
                        forceStatistics = true;
                        showText = true;
                        textId = 213;
                        break;
                    case 14:
                        boardY = 600;
                        dialogMode = 5;
                        needMsg = true;
                        break;
                    case 15:
                        showText = true;
                        textId = 214;
                        break;
                    case 16:
                        boardY = 600;
                        dialogMode = 5;
                        needMsg = true;
                        break;
                    case 17:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 209;
                        break;
                    case 18:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 218;
                        break;
                    case 19:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 220;
                        break;
                    case 20:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 219;
                        break;
                    case 21:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 223;
                        break;
                    case 22:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 221;
                        break;
                    case 23:
                        buildTips = true;
                        forceSolitaire = true;
                        showText = true;
                        textId = 222;
                        break;
                    case 24:
                        showText = true;
                        textId = 212;
                        break;
                    case 25:
                        showText = true;
                        textId = 211;
                        break;
                    case 26:
                        showText = true;
                        textId = 224;
                        break;
                    case 27:
                        buildTips = true;
                        showText = true;
                        textId = 210;
                        break;
                    case 28:
                        showText = true;
                        textId = 225;
                        break;
                    // Events 29 to 31 have no action and are left pending.
                    default:
                        break;
                }
            }
            // Records the last index examined: the index that fired, or 31 when nothing was
            // pending.
            this.cellSize2 = i;
            // Only tip events attach blank rows; every other event passes null as the extra rows.
            if (buildTips) {
                int nlCount = Sprite.frameData[bodyMetrics.getHeader()[2] + 378 + 3] / (font.getCellWidth() + 3) + 1;
                StringBuffer blankSb = new StringBuffer();
                for (int k = 0; k < nlCount; k++) {
                    blankSb.append('\n');
                }
                char[] blanks = blankSb.toString().toCharArray();
                statsRows = new char[8][];
                for (int k = 0; k < 8; k++) {
                    statsRows[k] = blanks;
                }
            }
            if (showText) {
                showDialog(textId, dialogText, 5, statsRows);
                needMsg = true;
            }
            // Applied after showDialog, so these modes replace the mode 1 that showDialog sets for
            // mode 5.
            if (forceSolitaire) {
                dialogMode = 6;
                this.boardY = 600;
            }
            if (forceStatistics) {
                dialogMode = 7;
                this.boardY = 600;
            }
            // Clears the raised flag and resets the tick counter for the event that was just
            // handled.
            if (needMsg) {
                achievements[i] = false;
                if (i != 8) {
                    achievementDone[i] = true;
                }
                this.elapsedTicks = 0;
            }
        }
    }

    /**
     * Sizes the dialog to the screen width minus twice centerX. Half the screen height is the
     * upper limit, and the measured height is stored in childOffset.
     */
    private void showDialog(int textId, char[][] texts, int mode, char[][] extraRows) {
        dialogX = width - (centerX << 1);
        childOffset = height >> 1;
        // childOffset first holds the height limit, then the height that measureDialog returns.
        childOffset = measureDialog(dialogX, childOffset, lookupText(textId, texts, mode), extraRows);
        playSound(10, 1);
        if (mode == 5) {
            dialogMode = 1;
        }
    }

    /**
     * Wraps the text and returns the dialog height. Text width loses 4 pixels of border and 8 of
     * padding; text height loses the border and room for an arrow above and below.
     */
    private int measureDialog(int width, int height, char[] text, char[][] extraRows) {
        textWidth = width - 4 - 8;
        // A negative arrow height is treated as zero, so the border is never made smaller.
        textHeight = height - 4 - (Math.max(0, getArrowHeight()) << 1);
        // At most three rows are shown at once
        if (textHeight / (lineHeight + 3) > 3) {
            // Also shrinks the returned height to fit the three rows. For example, with lineHeight
            // 12 the text area becomes 45 pixels.
            textHeight = (lineHeight + 3) * 3;
            height = textHeight + 4 + (Math.max(0, getArrowHeight()) << 1);
        }
        tipRows = wrapText(mainBank, text, textWidth, extraRows);
        startAnimation(textHeight, tipRows.length, lineHeight + 3, 0, true);
        dirty3 = true;
        int totalRows = tipRows.length;
        // While animationStep is below the number of rows, the full height is kept.
        if (animationStep() < totalRows) {
            return height;
        }
        // No leading follows the last row. For example, 2 rows of lineHeight 12 take 2 * 15 - 3 =
        // 27 pixels.
        int textBlockHeight = totalRows * (lineHeight + 3) - 3;
        return 4 + (Math.max(0, getArrowHeight()) << 1) + textBlockHeight;
    }

    /**
     * Draws the frame, the wrapped lines and the scroll arrows. The dirty area covers an arrow
     * height above and below the body.
     */
    private void paintDialog(Graphics g, int x, int y, char[][] lines, int w, int h) {
        // Read from header slot 0 of buttonSprites2, whereas getArrowHeight reads header slot 2.
        int arrowHeight = Sprite.frameData[buttonSprites2.getHeader()[0] + 20 + 4];
        addDirtyRect(x, y, w, h + 2 * arrowHeight);
        drawDialogFrame(g, x, y, w, h + arrowHeight);
        int topRecessBottom = y + arrowHeight / 2;
        int offsetX = x + 2 + 4;
        int offsetY = topRecessBottom + 2 + 0 + getArrowHeight();
        drawTextLines(g, mainBank, lines, offsetX, offsetY, textWidth, getFirstVisibleRow(), animationStep(), true);
        g.setColor(0);
        int arrowX = x + w - 2 - getArrowWidth();
        int arrowTopY = topRecessBottom + 2;
        int arrowBottomY = topRecessBottom + h - 2 - getArrowHeight();
        // The up arrow (frame 33) appears unless the scroll is at its start, and the down arrow
        // (frame 32) unless it is at its end.
        if (!isAnimationAtStart()) {
            buttonSprites2.drawFrame(g, 33, -1, arrowX, arrowTopY);
        }
        if (!isAnimationAtEnd()) {
            buttonSprites2.drawFrame(g, 32, -1, arrowX, arrowBottomY);
        }
    }

    private int getArrowWidth() {
        return Sprite.frameData[buttonSprites2.getHeader()[2] + 231 + 2];
    }

    private int getArrowHeight() {
        return Sprite.frameData[buttonSprites2.getHeader()[2] + 231 + 3];
    }

    /**
     * Paints every card except selectedCard in its board position, then paints the moving card
     * last so it sits on top.
     */
    private void paintCards(Graphics g, int offsetX, int offsetY, int selectedCard, boolean hintVisible, boolean showBack) {
        for (int idx = 0; idx < cardCount2; idx++) {
            if (idx != selectedCard) {
                switch (cardFlags[idx]) {
                    case 0:
                    case 3:
                        break;
                    case 1:
                        // A face-up card is hidden when showBack is set, unless it is the hint
                        // card while the hint is visible.
                        if (!showBack || (hintVisible && idx == hintIndex)) {
                            // Grid to pixels multiplies before dividing so the fraction is kept.
                            // For example, column 10 with scale 3/2 gives 15 pixels.
                            paintCard(g, offsetX + ((cardValues[idx] * boardScaleNum) / baseWidth), offsetY + ((cardSuits[idx] * rowScaleNum) / rowScaleDen), cardFace[idx], cardSuit[idx], false, hintVisible && idx == hintIndex, false, false);
                            break;
                        }
                        break;
                    case 2:
                        if (!showBack) {
                            paintCardBack(g, offsetX + ((cardValues[idx] * boardScaleNum) / baseWidth), offsetY + ((cardSuits[idx] * rowScaleNum) / rowScaleDen));
                            break;
                        }
                        break;
                    case 4:
                        if (showBack) {
                            paintSelection(g, offsetX + ((cardValues[idx] * boardScaleNum) / baseWidth), offsetY + ((cardSuits[idx] * rowScaleNum) / rowScaleDen));
                            break;
                        }
                        break;
                    default:
                        System.out.println("unknown/unhandled cardState");
                        break;
                }
            }
        }
        if (selectedCard >= 0) {
            int idx = animCards[0];
            // Linear move from start to end. For example, start 0, end 100, elapsed 3 and delay 10
            // give 30.
            int x = animStartX[0] + (((animElapsed[0] * (animEndX[0] - animStartX[0])) / animDelay[0]));
            int y = animStartY[0] + (((animElapsed[0] * (animEndY[0] - animStartY[0])) / animDelay[0]));
            // The moving card's area is always recorded as dirty, because it leaves its old place
            // each frame.
            addDirtyRect(offsetX + ((x * boardScaleNum) / baseWidth), offsetY + ((y * rowScaleNum) / rowScaleDen), getCardWidth(), getCardHeight());
            paintCard(g, offsetX + ((x * boardScaleNum) / baseWidth), offsetY + ((y * rowScaleNum) / rowScaleDen), cardFace[idx], cardSuit[idx], false, false, false, false);
        }
    }

    private void paintCardBack(Graphics g, int x, int y) {
        boolean doPaint;
        // While a dialog is open every card is drawn; otherwise only cards that overlap the clip
        // area are drawn.
        if (fullRedraw || dialogMode != 0) {
            doPaint = true;
        } else {
            doPaint = rectsOverlap(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (doPaint) {
            cardImages.drawFrame(g, 181, -1, x, y);
        }
    }

    /**
     * idx is the face value and directPaint the suit. Suit 10 takes frames 13 to 22 from
     * bodyMetrics per language; other suits take frames from cardImages.
     */
    private void paintCard(Graphics g, int x, int y, int idx, int directPaint, boolean stroked, boolean forcePaint, boolean isSelection, boolean showTransitionBackground) {
        boolean doPaint;
        if (fullRedraw || dialogMode != 0) {
            doPaint = true;
        } else {
            doPaint = rectsOverlap(clipLeft, clipRight, clipTop, clipBottom, x, y, getCardWidth(), getCardHeight());
        }
        // showTransitionBackground forces drawing even outside the clip area.
        if (doPaint || showTransitionBackground) {
            int frameIndex = 0;
            boolean trueTypeFontEnabled = false;
            if (directPaint == 10) {
                switch (idx) {
                    case 13:
                        if (languageIndex == 1) {
                            frameIndex = 21;
                        } else if (languageIndex == 4) {
                            frameIndex = 43;
                        } else if (languageIndex == 2) {
                            frameIndex = 32;
                        } else {
                            frameIndex = 1;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 14:
                        if (languageIndex == 1) {
                            frameIndex = 30;
                        } else if (languageIndex == 4) {
                            frameIndex = 52;
                        } else if (languageIndex == 2) {
                            frameIndex = 41;
                        } else {
                            frameIndex = 10;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 15:
                        if (languageIndex == 1) {
                            frameIndex = 22;
                        } else if (languageIndex == 4) {
                            frameIndex = 44;
                        } else if (languageIndex == 2) {
                            frameIndex = 33;
                        } else {
                            frameIndex = 2;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 16:
                        if (languageIndex == 1) {
                            frameIndex = 23;
                        } else if (languageIndex == 4) {
                            frameIndex = 45;
                        } else if (languageIndex == 2) {
                            frameIndex = 34;
                        } else {
                            frameIndex = 3;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 17:
                        if (languageIndex == 1) {
                            frameIndex = 24;
                        } else if (languageIndex == 4) {
                            frameIndex = 46;
                        } else if (languageIndex == 2) {
                            frameIndex = 35;
                        } else {
                            frameIndex = 4;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 18:
                        if (languageIndex == 1) {
                            frameIndex = 27;
                        } else if (languageIndex == 4) {
                            frameIndex = 49;
                        } else if (languageIndex == 2) {
                            frameIndex = 38;
                        } else {
                            frameIndex = 7;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 19:
                        if (languageIndex == 1) {
                            frameIndex = 28;
                        } else if (languageIndex == 4) {
                            frameIndex = 50;
                        } else if (languageIndex == 2) {
                            frameIndex = 39;
                        } else {
                            frameIndex = 8;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 20:
                        if (languageIndex == 1) {
                            frameIndex = 26;
                        } else if (languageIndex == 4) {
                            frameIndex = 48;
                        } else if (languageIndex == 2) {
                            frameIndex = 37;
                        } else {
                            frameIndex = 6;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 21:
                        if (languageIndex == 1) {
                            frameIndex = 25;
                        } else if (languageIndex == 4) {
                            frameIndex = 47;
                        } else if (languageIndex == 2) {
                            frameIndex = 36;
                        } else {
                            frameIndex = 5;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    case 22:
                        if (languageIndex == 1) {
                            frameIndex = 29;
                        } else if (languageIndex == 4) {
                            frameIndex = 51;
                        } else if (languageIndex == 2) {
                            frameIndex = 40;
                        } else {
                            frameIndex = 9;
                        }
                        trueTypeFontEnabled = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Each suit's frames start 18 apart. An unknown suit keeps base 0 and so lands on
                // the first suit's frames.
                switch (directPaint) {
                    case 0:
                        frameIndex = 1;
                        break;
                    case 1:
                        frameIndex = 19;
                        break;
                    case 2:
                        frameIndex = 37;
                        break;
                    case 3:
                        frameIndex = 55;
                        break;
                    case 4:
                        frameIndex = 73;
                        break;
                    case 5:
                        frameIndex = 91;
                        break;
                    case 6:
                        frameIndex = 109;
                        break;
                    case 7:
                        frameIndex = 127;
                        break;
                    case 8:
                        frameIndex = 145;
                        break;
                    case 9:
                        frameIndex = 163;
                        break;
                    default:
                        break;
                }
                frameIndex++;
                // Face offsets run in reverse. For example, suit 2 with face 3 gives 37 + 1 + 10 =
                // 48.
                switch (idx) {
                    case 0:
                        frameIndex += 0;
                        break;
                    case 1:
                        frameIndex += 12;
                        break;
                    case 2:
                        frameIndex += 11;
                        break;
                    case 3:
                        frameIndex += 10;
                        break;
                    case 4:
                        frameIndex += 9;
                        break;
                    case 5:
                        frameIndex += 8;
                        break;
                    case 6:
                        frameIndex += 7;
                        break;
                    case 7:
                        frameIndex += 6;
                        break;
                    case 8:
                        frameIndex += 5;
                        break;
                    case 9:
                        frameIndex += 4;
                        break;
                    case 10:
                        // Faces 10 to 12 use separate frames for languages 1 and 3, except that
                        // language 3 uses the standard face-12 frame.
                        if (languageIndex == 1) {
                            frameIndex += 15;
                            break;
                        } else if (languageIndex == 3) {
                            frameIndex += 16;
                            break;
                        } else {
                            frameIndex += 3;
                            break;
                        }
                    case 11:
                        if (languageIndex == 1 || languageIndex == 3) {
                            frameIndex += 14;
                            break;
                        } else {
                            frameIndex += 2;
                            break;
                        }
                    case 12:
                        if (languageIndex == 1) {
                            frameIndex += 13;
                            break;
                        } else {
                            frameIndex++;
                            break;
                        }
                    default:
                        break;
                }
            }
            if (isSelection) {
                // Scale the card up to the HUD icon height, keeping it centred
                int hudIconHeight = getHudIconHeight();
                int maxHeight = getCardHeight();
                // Fixed-point ratio of HUD icon height to card height. For example, a 20x30 card
                // with a 45-pixel icon gives 1.5, so it is drawn at 30x45 and shifted left 5 and
                // up 7.
                int intValue = FixedMath.divide(FixedMath.toFixed(hudIconHeight), FixedMath.toFixed(maxHeight));
                int fx = getCardWidth();
                int fx_ = FixedMath.toFixed(fx);
                int fx2 = FixedMath.multiply(fx_, intValue);
                int fx2_ = FixedMath.toInt(fx2);
                int fy = getCardHeight();
                int fy_ = FixedMath.toFixed(fy);
                int fy2 = FixedMath.multiply(fy_, intValue);
                int fy2_ = FixedMath.toInt(fy2);
                int bufferX = (fx2_ / 2) - (getCardWidth() / 2);
                int bufferY = (fy2_ / 2) - (getCardHeight() / 2);
                if (trueTypeFontEnabled) {
                    bodyMetrics.drawFrame(g, 53, -1, x - bufferX, y - bufferY);
                    bodyMetrics.drawFrameRotated(g, frameIndex, frameIndex, x - bufferX, y - bufferY, intValue);
                } else {
                    cardImages.drawFrame(g, 258, -1, x - bufferX, y - bufferY);
                    cardImages.drawFrameRotated(g, frameIndex, frameIndex, x - bufferX, y - bufferY, intValue);
                }
                // The scaled card extends past the card cell, so its larger area is what is
                // recorded as dirty.
                addDirtyRect(x - bufferX, y - bufferY, fx2_, fy2_);
            } else {
                // The background frame is drawn first and the face frame over it.
                if (trueTypeFontEnabled) {
                    bodyMetrics.drawFrame(g, 54, -1, x, y);
                    bodyMetrics.drawFrame(g, frameIndex, frameIndex, x, y);
                } else {
                    cardImages.drawFrame(g, 0, -1, x, y);
                    cardImages.drawFrame(g, frameIndex, frameIndex, x, y);
                }
            }
            if (stroked) {
                cardImages.drawFrame(g, 182, -1, x, y);
            }
            // Overlays the current frame of cardBackSprite's animation and records the card area
            // as dirty.
            if (forcePaint) {
                cardBackSprite.board.drawFrame(g, cardBackSprite.position, -1, x, y);
                addDirtyRect(x, y, getCardWidth(), getCardHeight());
            }
        }
    }

    /**
     * The selection frame may differ in size from a card. The dirty area grows on every side by
     * that difference; for example, a 24-pixel frame on a 20-pixel card extends 4 pixels out on
     * each side.
     */
    private void paintSelection(Graphics g, int x, int y) {
        int selW = Sprite.frameData[cardImages.getHeader()[2] + 1575 + 2];
        int selH = Sprite.frameData[cardImages.getHeader()[2] + 1575 + 3];
        int offX = Math.abs(getCardWidth() - selW);
        int offY = Math.abs(getCardHeight() - selH);
        addDirtyRect(x - offX, y - offY, selW + (2 * offX), selH + (2 * offY));
        cardAnimator.board.drawFrame(g, cardAnimator.position, -1, x, y);
    }

    /**
     * Records one area to repaint.
     */
    private void addDirtyRect(int x, int y, int width, int height) {
        // When the list is full, fall back to repainting everything
        if (itemCount2 < 29) {
            itemX[itemCount2] = x;
            itemY[itemCount2] = y;
            itemWidth[itemCount2] = width;
            itemHeight[itemCount2] = height;
            itemCount2++;
            return;
        }
        fullRedraw = true;
    }
}
