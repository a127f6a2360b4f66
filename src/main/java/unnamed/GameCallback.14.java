package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCallback extends FullCanvas implements Runnable {

    private static final int STATE_READY = -2;
    private static final int STATE_EXIT = -3;
    private static final int STATE_INFO = -4;
    private static final int STATE_PREGAME_INFO = -5;
    private static final int STATE_LEVEL = -6;
    private static final int STATE_LEVEL_COMPLETED = -7;
    private static final int STATE_LEVEL_SELECTION = -8;
    private static final int STATE_LEVEL_SELECTION_CONFIRM = -9;
    private static final int STATE_LOADING = 0;
    private static final int STATE_SPLASH = 1;
    private static final int STATE_MENU = 2;
    private static final int STATE_ANIMATED = 3;
    private static final int STATE_GAME = 4;

    private static final int MAX_LEVELS = 32;

    private static final int WHITE_COLOR = 0x00FFFFFF;
    private static final int BLACK_COLOR = 0;

    private static final int FRAME_DIRECTIONS_UP = 33;
    private static final int FRAME_DIRECTIONS_DOWN = 32;

    public int width;

    public int height;

    public char[][] labels;

    private int currentLevel;

    private Object activeHint;

    private Object activeSprite;

    public int itemCount;

    public Vector effects;

    public byte[][] boardLayouts;

    public Player[] sounds;

    public boolean paused;

    public Graphics graphics;

    private char[] displayText;

    private boolean busyFlag;

    private RequestThread audioManager;

    private int boardLeft;

    private int languageIndex;

    private int maxCol;

    private byte[] bitData;

    private int bitWidth;

    public static boolean debugMode;

    private int bitIndex;

    public int elapsedTicks;

    public int cursorX2;

    public int cursorY2;

    public boolean cursorActive;

    private int currentLevel2;

    private int[] columnLimits;

    private boolean[] columnFull;

    private int firstLocked;

    private boolean levelCleared;

    private boolean hasSavedGame;

    private int[] bestScores;

    private char[][] fieldNames;

    private int[] itemIds;

    private char[][] itemTexts;

    private int selectedIndex;

    private Image background;

    private Image splashImage;

    private boolean hasFrame;

    private char[][] footerLines;

    private int blockHeight;

    private int blockWidth;

    private Sprite font;

    private Sprite accentFont;

    private Image cursorImage;

    private Sprite buttonSprites2;

    private Sprite buttonMetrics;

    public Object cachedImage;

    public Object cachedTile;

    private char[] emptyText;

    private boolean[] completed;

    private int marginX;

    private int lineHeight;

    private int buttonHeight;

    private int buttonHeight2;

    private int panelHeight2;

    private Sprite parchmentSprites;

    private Slider overlayAnimation;

    private Sprite barPage;

    /**
     * Draws one page according to its state and finishes with the two labels. The LEVEL, EXIT and
     * LEVEL_COMPLETED cases assume page.getFrames() is non-null and has at least one entry.
     */
    private void drawPage(Graphics graphics, Sprite page, int key) {
        graphics.setClip(0, 0, width, height);

        switch (page.getState()) {
            case STATE_LEVEL_SELECTION_CONFIRM:
            case STATE_LEVEL_SELECTION:
            case STATE_PREGAME_INFO:
            case STATE_INFO:
            case STATE_READY: {
                drawLogo(graphics);
                int paddingY = 0;
                if (page.getState() != STATE_LEVEL_SELECTION && page.getState() != STATE_LEVEL_SELECTION_CONFIRM) {
                    paddingY += 3;
                    if (!Settings.defaultOn && cursorImage == null) {
                        paddingY += buttonHeight2;
                    }
                    paddingY += drawTitleAnimation(graphics, paddingY);
                }
                paddingY += 3;
                // Box height is one cellHeight + 3 row per title line; it is 0 when the page has
                // no title lines.
                int heightBox = (page.getChars() == null ? 0 : font.getCellHeight() * page.getChars().length + 3 * page.getChars().length);
                int paddingOffset = Sprite.frameData[buttonSprites2.getHeader()[0] + 20 + 4];
                int listHeight = 0;
                if (page.getState() == STATE_LEVEL_SELECTION_CONFIRM) {
                    listHeight = footerLines.length * (font.getCellHeight() + 3);
                }

                heightBox += blockHeight + paddingOffset + listHeight;

                drawFrame(graphics, width / 2 - blockWidth / 2, paddingY, blockWidth, heightBox);
                paddingY += paddingOffset / 2;

                if (page.getChars() != null) {
                    graphics.setColor(0x00FFFFFF);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics,
                                page.getChars()[i],
                                0, page.getChars()[i].length,
                                width / 2, paddingY,
                                401);
                        paddingY += font.getCellHeight() + 3;
                    }
                }
                if (page.getFrames() != null) {
                    int leftPadding = Sprite.frameData[buttonSprites2.getHeader()[0] + 50 + 3];
                    int rightPadding = Sprite.frameData[overlayAnimation.board.getHeader()[0] + 0 + 3];
                    if (currentLevel == 0) {
                        paddingY += 0;
                    }
                    drawItemList(graphics, width / 2 - blockWidth / 2 + leftPadding / 2 + rightPadding, paddingY, blockHeight, page, blockWidth - leftPadding - rightPadding * 2);
                }

                if (page.getState() == STATE_LEVEL_SELECTION_CONFIRM) {
                    graphics.setColor(0x00FFFFFF);
                    paddingY += blockHeight;
                    for (int i = 0; i < footerLines.length; ++i) {
                        font.drawText(graphics, footerLines[i], 0, footerLines[i].length, width / 2, paddingY, 273);
                        paddingY += font.getCellHeight() + 3;
                    }

                }
                break;
            }
            case STATE_LEVEL_COMPLETED: {
                graphics.setColor(0x000193FF);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(background, width / 2 - background.getWidth() / 2, height / 2 - background.getHeight() / 2, 20);
                if (hasFrame) {
                    // Anchors the text to the bottom: it ends lineHeight above the screen edge,
                    // however many lines it has.
                    int paddingY = height - lineHeight - accentFont.getCellHeight() * page.getFrames()[0].length;
                    drawTextLines(graphics, accentFont, page.getFrames()[0], marginX, paddingY, width - marginX * 2, getAnimationPosition(), animationStep(), true);
                }
                break;
            }
            case STATE_LEVEL: {
                drawLogo(graphics);

                int titleBottom = 3 + drawTitleAnimation(graphics, 3);
                // Starts the text halfway down the space left under the title: height 200 with
                // titleBottom 40 gives y = 120.
                int paddingY = titleBottom + (height - titleBottom) / 2;

                paddingY += 0;

                // The frame is skipped when the first line is empty, but the text is still drawn.
                if (page.getFrames()[0][0].length != 0) {
                    int paddingFooter = Sprite.frameData[buttonSprites2.getHeader()[0] + 20 + 4];
                    paddingFooter *= 2;
                    drawFrame(graphics, width / 2 - blockWidth / 2, paddingY - paddingFooter / 2, blockWidth, page.getFrames()[0].length * (font.getCellHeight() + 3) + paddingFooter);
                }

                drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, width - marginX * 2, getAnimationPosition(), animationStep(), true);
                break;
            }
            case STATE_EXIT: {
                drawLogo(graphics);
                int textHeight = 0;
                if (page.getChars() != null) {
                    textHeight = page.getChars().length * (font.getCellHeight() + 3) + 3;
                }

                // Centres the title lines and body lines together around the screen middle.
                int paddingY = (height / 2) - (page.getFrames()[0].length * (font.getCellHeight() + 3) + textHeight) / 2;
                int paddingOffset = Sprite.frameData[buttonSprites2.getHeader()[0] + 20 + 4];
                drawFrame(graphics, width / 2 - blockWidth / 2, paddingY - paddingOffset,
                        blockWidth, page.getFrames()[0].length * (font.getCellHeight() + 3) + textHeight + paddingOffset * 2);

                if (page.getChars() != null) {
                    graphics.setColor(0x00FFFFFF);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics, page.getChars()[i], 0, page.getChars()[i].length, width / 2, paddingY, 401);
                        paddingY += font.getCellHeight() + 3 + 0;
                    }
                    paddingY += 3;
                }

                drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, width - marginX * 2, getAnimationPosition(), animationStep(), true);

                int canScrollUp = 0;
                int canScrollDown = 0;
                if (!isAnimationAtStart()) {
                    canScrollUp = 1;
                }
                if (!isAnimationAtEnd()) {
                    canScrollDown = 1;
                }
                if (canScrollUp != 0) {
                    int imageX = width - buttonHeight - getRightMargin() + 0;
                    buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_UP, FRAME_DIRECTIONS_UP, imageX, buttonHeight);
                }
                if (canScrollDown != 0) {
                    int imageX = width - buttonHeight - getRightMargin() + 0;
                    int imageY = height - getMenuOffsetX() - getTopMargin();
                    buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, FRAME_DIRECTIONS_DOWN, imageX, imageY);
                }
                break;
            }
            case STATE_LOADING: {
                drawBackdrop(graphics);
                int top = lineHeight;
                int headerWidth = Sprite.frameData[buttonMetrics.getHeader()[2] + 35 + 2];
                int headerHeight = Sprite.frameData[buttonMetrics.getHeader()[2] + 35 + 3];
                buttonMetrics.drawFrame(graphics, 5, 5, width / 2 - headerWidth / 2, lineHeight);
                int paddingY = top + headerHeight;
                if (page.getChars() != null) {
                    graphics.setColor(0x00FFFFFF);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics, page.getChars()[i], 0, page.getChars()[i].length, width / 2, paddingY, 401);
                        paddingY += font.getCellHeight() + 3;
                    }
                }
                drawItemList(graphics, buttonHeight, paddingY, blockHeight, page, width - buttonHeight * 2);
                paintPopup(graphics);
                break;
            }
            case STATE_SPLASH: {
                // Splash pages must carry an Integer in extra, or this cast throws.
                drawPageById(graphics, ((Integer) page.getExtra()).intValue());
                paintPopup(graphics);
                break;
            }
            case STATE_MENU:
            case STATE_ANIMATED:
            case STATE_GAME: {
                drawHeaderPage(graphics, page, buttonMetrics);
                if (page.getState() == STATE_MENU) {
                    paintPopup(graphics);
                }
                break;
            }
            default:
                break;
        }

        Object hint = this.activeHint;
        Object sprite = this.activeSprite;
        this.drawTwoLabels(graphics, (char[]) hint, (char[]) sprite);
        // Saving runs only for numeric key 7 with debugMode set, and only once, because debugMode
        // is cleared after saving. State is not saved while busyFlag is set.
        if (Settings.defaultOff && debugMode && key == KEY_NUM7) { //сохраняем
            saveSettings(-1);
            if (!busyFlag) {
                saveState(-1);
            }

            System.out.println("Just saved");

            debugMode = false;
        }
    }

    private void drawLogo(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, which is why the position subtracts half the
        // image size to centre it.
        graphics.drawImage(splashImage, width / 2 - splashImage.getWidth() / 2, height / 2 - splashImage.getHeight() / 2, 20);
    }

    /**
     * Draws the rows of page into the given area, clipped to the whole rows that fit, and adds
     * up/down arrows when more rows exist above or below.
     */
    private void drawItemList(Graphics graphics, int areaX, int areaY, int areaHeight, Sprite page, int areaWidth) {
        int listHeight = areaHeight - 2 * getTopMargin();

        int startingY = areaY + getTopMargin() / 2;

        boolean atStart = false;
        boolean atEnd = false;

        // Determine how many items we can fit
        int numPanelElements = listHeight / (font.getCellHeight() + 3);

        int totalLength = page.getTotalLength();

        // Centres those rows vertically: (100 - 87) / 2 moves them down 6 px.
        int cursorY = startingY + (listHeight - (numPanelElements * (font.getCellHeight() + 3) - 3)) / 2;

        graphics.clipRect(areaX, cursorY, areaWidth, numPanelElements * (font.getCellHeight() + 3) - 3);

        if (page.getState() != STATE_LEVEL_SELECTION && page.getState() != STATE_LEVEL_SELECTION_CONFIRM) {
            if (totalLength > numPanelElements) {
                int selectedItemY = page.getFrameIndex() * (font.getCellHeight() + 3);
                // For these lists, both arrows are shown whenever the rows overflow, whatever the
                // scroll position.
                atEnd = true;
                atStart = true;
                // Scrolling starts only once the selected row passes the middle of the list.
                if (selectedItemY > listHeight / 2) {
                    // keep the selected item centred without scrolling past the end
                    int offset = page.getFrameIndex() - numPanelElements / 2;
                    int pading = (font.getCellHeight() + 3) * offset + (page.getFrames()[page.getIndex()].length - 1) * (font.getCellHeight() + 3) / 2;
                    // pading2 is the largest useful scroll, so the last row stops at the bottom
                    // instead of leaving a gap under it.
                    int pading2 = (totalLength - numPanelElements) * (font.getCellHeight() + 3);
                    cursorY -= pading < pading2 ? pading : pading2;
                }
            }
        } else {
            // selection lists scroll with the animation
            cursorY -= animationValue();
            if (!isAnimationAtStart()) {
                atStart = true;
            }
            if (!isAnimationAtEnd()) {
                atEnd = true;
            }
        }

        if (currentLevel == 11) {
            cursorY += 0;
        }

        for (int i = 0; i < page.getFrames().length; ++i) {
            boolean active = page.getIndex() == i && (page.getState() == STATE_READY || page.getState() == STATE_LOADING);
            boolean check = false;

            if (page.getState() == STATE_LEVEL_SELECTION || page.getState() == STATE_LEVEL_SELECTION_CONFIRM) {
                active = page.getOffsetAt(i) == selectedIndex;
                check = active;
            }

            int tmpColor;
            // Only READY and LOADING lists invert the selected row to black; every other state
            // draws all rows white.
            if (page.getState() != STATE_READY && page.getState() != STATE_LOADING) {
                tmpColor = WHITE_COLOR;
            } else {
                tmpColor = active ? BLACK_COLOR : WHITE_COLOR;
            }
            graphics.setColor(tmpColor);

            int maxItemSize = 0;
            for (int j = 0; j < page.getFrames()[i].length; ++j) {
                maxItemSize = Math.max(maxItemSize, font.measureText(page.getFrames()[i][j], 0, page.getFrames()[i][j].length));
            }

            if (check) {
                int mark2Width = Sprite.frameData[buttonSprites2.getHeader()[2] + 42 + 2];
                int mark2Height = Sprite.frameData[buttonSprites2.getHeader()[2] + 42 + 3];
                int boxWidth = maxItemSize + 30;
                int imageY = cursorY;

                // The white box and marks are drawn only when they fit wholly between the list top
                // and its bottom edge.
                if (startingY <= imageY && areaY + listHeight >= imageY + mark2Height) {
                    graphics.getClipX();
                    graphics.getClipY();
                    graphics.getClipWidth();
                    graphics.getClipHeight();

                    graphics.setColor(WHITE_COLOR);
                    for (int j = 0; j < page.getFrames()[i].length; ++j) {
                        graphics.fillRect(width / 2 - boxWidth / 2, imageY, boxWidth, mark2Height);

                        buttonSprites2.drawFrame(graphics, 6, 6, width / 2 - boxWidth / 2 - mark2Width, imageY);
                        buttonSprites2.drawFrame(graphics, 6, 6, width / 2 + boxWidth / 2, imageY);
                        imageY += font.getCellHeight();
                    }
                }
            }

            int textY = cursorY;
            for (int j = 0; j < page.getFrames()[i].length; ++j) {
                font.drawText(graphics, page.getFrames()[i][j], 0, page.getFrames()[i][j].length, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
                textY += font.getCellHeight();
            }

            if (active && !check) {
                int markWidth = getBorderWidth();
                int markHeight = getBorderHeight();
                int top = cursorY + (page.getFrames()[i].length * (font.getCellHeight() + 3) - 3) / 2 - markHeight / 2;
                int clipY = graphics.getClipY();
                int clipHeight = graphics.getClipHeight();
                // widen the clip upwards when the marker sticks out above the item
                int overflow = cursorY - top;
                // Marker sprites taller than the row would be cut by the list clip, so the clip
                // grows upward by the overflow and is put back right after.
                if (overflow > 0) {
                    graphics.setClip(graphics.getClipX(), clipY - overflow, graphics.getClipWidth(), clipHeight + overflow);
                }
                overlayAnimation.board.drawFrame(graphics, overlayAnimation.position, -1, width / 2 - maxItemSize / 2 - markWidth - markWidth / 2, top);
                overlayAnimation.board.drawFrame(graphics, overlayAnimation.position, -1, width / 2 + maxItemSize / 2 + markWidth - markWidth / 2, top);
                if (overflow > 0) {
                    graphics.setClip(graphics.getClipX(), clipY, graphics.getClipWidth(), clipHeight);
                }
            }

            cursorY += page.getFrames()[i].length * (font.getCellHeight() + 3);
        }
        // Resets the clip to the full screen so the arrows, drawn outside the list area, are not
        // cut off.
        graphics.setClip(0, 0, width, height);

        graphics.setColor(BLACK_COLOR);

        if (atStart) {
            int canLessX = areaX + areaWidth - getRightMargin() + 0;
            int canLessY = areaY;
            buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_UP, FRAME_DIRECTIONS_UP, canLessX, canLessY);
        }
        if (atEnd) {
            int canMoreX = areaX + areaWidth - getRightMargin() + 0;
            int canMoreY = areaY + areaHeight - getTopMargin();
            buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, FRAME_DIRECTIONS_DOWN, canMoreX, canMoreY);
        }

    }


    /**
     * Wrap width depends on the page state. For READY and the selection states it is blockWidth -
     * 3 * borderWidth - 2 * buttonHeight, so 200 - 30 - 16 = 154 with a border of 10 and a button
     * height of 8. EXIT and LEVEL use blockWidth minus one side padding; the rest use the screen
     * width minus 3 * panelHeight2.
     */
    private char[][] layoutLines(char[] string, char[][] wrap, int state) {
        int wrapS;
        int paddingX;
        int hr = 3;

        if (state == STATE_READY || state == STATE_LEVEL_SELECTION || state == STATE_LEVEL_SELECTION_CONFIRM) {

            hr = 2;

            int padding = buttonHeight;
            paddingX = getBorderWidth();
            wrapS = (blockWidth - paddingX * 3);
            paddingX = padding;
        } else if (state == STATE_EXIT || state == STATE_LEVEL) {
            hr = 1;
            paddingX = Sprite.frameData[buttonSprites2.getHeader()[0] + 50 + 3];
            wrapS = (blockWidth);
        } else {
            paddingX = panelHeight2;
            if (state == STATE_EXIT || state == STATE_LEVEL) {
                paddingX = buttonHeight;
            }

            hr = 3;
            wrapS = (width);
        }
        paddingX *= hr;

        wrapS -= paddingX;

        Sprite tfont = font;

        // Only LEVEL_COMPLETED text is measured with accentFont, the font it is later drawn with.
        if (state == STATE_LEVEL_COMPLETED) {
            tfont = accentFont;
        }

        if (state == STATE_LEVEL_SELECTION || state == STATE_LEVEL_SELECTION_CONFIRM) {
            wrapS += 0;
        }
        return wrapText(tfont
                , string
                , wrapS
                , wrap);
    }

    /**
     * Draws the optional header image, then the scrolled text block under it with up/down arrows.
     * A null extra means no header and no extra top padding.
     */
    private void drawHeaderPage(Graphics graphics, Sprite page, Sprite header) {

        drawBackdrop(graphics);

        int paddingHeader = 0;
        int id = -1;

        if (page.getExtra() != null) {
            // extra must be an Integer when present, or this cast throws.
            id = ((Integer) page.getExtra()).intValue();
        }
        if (id != -1) {
            int optionButtonW = Sprite.frameData[header.getHeader()[2] + id * 7 + 2];
            paddingHeader = Sprite.frameData[header.getHeader()[2] + id * 7 + 3];
            header.drawFrame(graphics, id, id, width / 2 - optionButtonW / 2, lineHeight);
        }

        int heightBox = animationStep() * (font.getCellHeight() + 3) - 3;
        // Centres the visible lines inside blockHeight, below the header.
        int paddingY = (blockHeight - heightBox) / 2 + lineHeight + paddingHeader;
        drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, width - marginX * 2, getAnimationPosition(), animationStep(), true);
        int optionDownW = Sprite.frameData[buttonSprites2.getHeader()[2] + 231 + 2];
        int canMoreX = width - panelHeight2 - optionDownW;
        int canLessY = lineHeight + paddingHeader;
        int canMoreY = lineHeight + paddingHeader - getTopMargin() + blockHeight - 1;

        // The up arrow shows when the text is scrolled away from its start, the down arrow when
        // more text remains below.
        boolean canMore = !isAnimationAtStart();
        boolean canLess = !isAnimationAtEnd();

        if (canMore) {
            buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_UP, -1, canMoreX, canLessY);
        }
        if (canLess) {
            buttonSprites2.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, -1, canMoreX, canMoreY);
        }

    }

    /**
     * Draws at most count lines from chars, starting at line beginOffset, one row every cellHeight
     * + 3 pixels, and returns the y just below the last drawn row. A beginOffset at or past
     * chars.length draws nothing and returns top.
     */
    private static int drawTextLines(Graphics graphics, Sprite font, char[][] chars, int left, int top, int fullWidth, int beginOffset, int count, boolean centered) {
        int len = chars.length;
        int xc = left;
        int yc = top;
        int ix = beginOffset;
        int o = 0;

        while (ix < len) {
            if (o >= count) {
                break;
            }

            int xp = xc;
            if (centered) {
                // The shift binds looser than the minus, so this is (fullWidth - textWidth) / 2: a
                // 200 px area with a 120 px line moves it right by 40.
                xp += fullWidth - font.measureText(chars[ix], 0, chars[ix].length) >> 1;
            }

            font.drawText(graphics, chars[ix], 0, chars[ix].length, xp, yc, Graphics.TOP | Graphics.LEFT);
            yc += font.getCellHeight() + 3;

            ++ix;
            ++o;
        }
        return yc;
    }

    /**
     * Fills a w by h panel at (dl, dt) with tiled parchment, then draws its four corner frames.
     * The caller's clip is saved first and restored at the end.
     */
    private void drawFrame(Graphics graphics, int dl, int dt, int w, int h) {
        int clipX2 = graphics.getClipX();
        int clipY2 = graphics.getClipY();
        int clipWidth2 = graphics.getClipWidth();
        int clipHeight2 = graphics.getClipHeight();
        short offsetAreaBorders = Sprite.frameData[buttonSprites2.getHeader()[0] + 40 + 3];
        short offsetHeaderBorders = Sprite.frameData[buttonSprites2.getHeader()[0] + 20 + 4];
        int widthHeaderBorder = Sprite.frameData[parchmentSprites.getHeader()[2] + 28 + 2];
        int heightHeaderBorder = Sprite.frameData[parchmentSprites.getHeader()[2] + 28 + 3];
        // One extra tile per axis covers the remainder: w = 100 with 32 px tiles gives 4 columns
        // (128 px), and the clip trims the excess.
        int max_i = w / widthHeaderBorder + 1;
        int max_j = h / heightHeaderBorder + 1;
        // Tiles are clipped inside the border insets so they stay within the panel edges; the
        // corners are then drawn with the full panel clip.
        graphics.setClip(dl + offsetAreaBorders / 2, dt + offsetHeaderBorders / 2, w - offsetAreaBorders, h - offsetHeaderBorders);

        // tile the panel background, then draw the four corners
        for (int j = 0; j < max_j; ++j) {
            int netY = dt + j * heightHeaderBorder;
            for (int i = 0; i < max_i; ++i) {
                int netX = dl + i * widthHeaderBorder;
                netX += offsetAreaBorders;
                parchmentSprites.drawFrame(graphics, 4, 4, netX, netY);
            }
        }

        int left = dl;
        int top = dt;
        int right = dl + w;
        int bottom = dt + h;

        graphics.setClip(dl, dt, w, h);
        parchmentSprites.drawFrame(graphics, 0, 0, left, top);
        parchmentSprites.drawFrame(graphics, 1, 1, right, bottom);
        parchmentSprites.drawFrame(graphics, 2, 2, right, top);
        parchmentSprites.drawFrame(graphics, 3, 3, left, bottom);

        graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);
    }


    /**
     * Header records are read at stride 7, with width at offset 2 and height at offset 3, here for
     * frame 0 of barPage.
     */
    private int getBorderWidth() {
        int defaultW = 0;

        int w = Sprite.frameData[barPage.getHeader()[2] + defaultW * 7 + 2];
        return w;
    }

    private int getBorderHeight() {
        int defaultW = 0;

        int h = Sprite.frameData[barPage.getHeader()[2] + defaultW * 7 + 3];
        return h;
    }

    /**
     * Field order and types must match writeState exactly, since nothing in the stream marks where
     * one field ends. Each list is preceded by its count, so an array written as null comes back
     * as an empty array, not null.
     */
    private void readState(DataInputStream dis) throws IOException {
        emptyText = dis.readUTF().toCharArray();
        firstLocked = dis.readInt();
        hasSavedGame = dis.readBoolean();
        currentLevel2 = dis.readInt();

        int levelItemsCount = dis.readInt();
        fieldNames = new char[levelItemsCount][];
        bestScores = new int[levelItemsCount];

        for (int i = 0; i < levelItemsCount; ++i) {
            fieldNames[i] = dis.readUTF().toCharArray();
            bestScores[i] = dis.readInt();
        }

        int columnCount = dis.readInt();
        columnLimits = new int[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            columnLimits[i] = dis.readInt();
        }

        int itemsCount = dis.readInt();
        itemTexts = new char[itemsCount][];
        itemIds = new int[itemsCount];

        for (int i = 0; i < itemsCount; ++i) {
            itemTexts[i] = dis.readUTF().toCharArray();
            itemIds[i] = dis.readInt();
        }

        int fullCount = dis.readInt();
        columnFull = new boolean[fullCount];

        for (int i = 0; i < fullCount; ++i) {
            columnFull[i] = dis.readBoolean();
        }

        // The completed flags are stored with no count: exactly MAX_LEVELS booleans are always
        // read here and always written by writeState.
        completed = new boolean[MAX_LEVELS];

        for (int i = 0; i < MAX_LEVELS; ++i) {
            completed[i] = dis.readBoolean();
        }

        displayText = dis.readUTF().toCharArray();
        boardLeft = dis.readInt();
        levelCleared = dis.readBoolean();
    }

    private void readSettings(DataInputStream dis) throws IOException {
        setMuted(dis.readBoolean());

        languageIndex = dis.readInt();
    }

    /**
     * Mirror of readState; any change in order or type here must be made there too.
     * fieldNames/bestScores and itemIds/itemTexts are written as parallel pairs, so each pair must
     * have equal lengths.
     */
    private void writeState(DataOutputStream dos) throws IOException {
        dos.writeUTF(new String(emptyText));
        dos.writeInt(firstLocked);
        dos.writeBoolean(hasSavedGame);
        dos.writeInt(currentLevel2);

        dos.writeInt(fieldNames == null ? 0 : fieldNames.length);

        for (int i = 0; i < (fieldNames == null ? 0 : fieldNames.length); ++i) {
            dos.writeUTF(new String(fieldNames[i]));
            dos.writeInt(bestScores[i]);
        }

        dos.writeInt(columnLimits == null ? 0 : columnLimits.length);
        for (int i = 0; i < (columnLimits == null ? 0 : columnLimits.length); ++i) {
            dos.writeInt(columnLimits[i]);
        }

        dos.writeInt(itemIds == null ? 0 : itemIds.length);
        for (int i = 0; i < (itemIds == null ? 0 : itemIds.length); ++i) {
            dos.writeUTF(new String(itemTexts[i]));
            dos.writeInt(itemIds[i]);
        }
        dos.writeInt(columnFull == null ? 0 : columnFull.length);
        for (int i = 0; i < (columnFull == null ? 0 : columnFull.length); ++i) {
            dos.writeBoolean(columnFull[i]);
        }

        // completed must be non-null and hold at least MAX_LEVELS entries.
        for (int i = 0; i < MAX_LEVELS; ++i) {
            dos.writeBoolean(completed[i]);
        }

        dos.writeUTF(new String(getDisplayText(false)));
        dos.writeInt(boardLeft);
        dos.writeBoolean(levelCleared);
    }

    /**
     * Two fields, boolean then int, in the same order that readSettings reads them.
     */
    private void writeSettings(DataOutputStream dos) throws IOException {
        dos.writeBoolean(paused);
        dos.writeInt(languageIndex);
    }
}
