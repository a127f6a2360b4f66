package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game canvas: loads resources step by step, switches between screens
 * and draws the loading, menu and board screens.
 */
public final class GameCallback extends FullCanvas implements Runnable {
    public int width;
    public int height;
    private int stepDelay;
    public char[][] textLines;
    private int keyRepeat;
    private char[] inputText;
    private char[] displayText;
    private boolean needsRedraw;
    private short[] layout;
    private Sprite activeMenu;
    private Sprite previousMenu;
    private int currentMenuId;
    private long lastFrameTime;
    private long frameDuration;
    private Vector stateStack;
    private Object menuTitle;
    private Object menuSelection;
    public int offsetX;
    public int offsetY;
    private int[] keyStates;
    public Vector commandQueue;
    public byte[][] soundData;
    public Player[] players;
    public boolean soundOn;
    private Object repaintLock;
    public Object owner;
    public boolean running;
    private Sprite smallFont;
    private long pauseStartTime;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    private char[] pendingText;
    private char[] messageText;
    private int cursorIndex;
    private int pendingRow;
    private int pendingColumn;
    private int savedLevel;
    private int scoreValue;
    private int bonusValue;
    private int moveCount;
    private int matchCount;
    private int levelNumber;
    private boolean levelComplete;
    private int timeLeft;
    private int timeTotal;
    private int cardCount;
    private int deckIndex;
    private Animation boardAnimation;
    private int boardX;
    private int boardY;
    private int cellWidth;
    private int cellHeight;
    private boolean boardActive;
    private int comboCount;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    private Object savedMenuTitle;
    private Object savedMenuSelection;
    private boolean restoreMenu;
    private boolean pauseRequested;
    private Animation pageTurn;
    private int[] highScores;
    private char[][] highScoreNames;
    private char[][] levelTexts;
    private char[][] strings;
    private Sprite normalFont;
    private Sprite mediumFont;
    private Sprite logoFont;
    private Image logoImage;
    private Sprite menuElements;
    private Sprite wildCardElements;
    private Sprite storyPictures;
    private Animation titleAnimation;
    private int titleIdleTime;
    public Object label49First;
    public Object label52;
    public Object label49Second;
    public Object label49Third;
    public Object label50First;
    public Object label50Second;
    public Object label53;
    public Object label51;
    public Object label49Fourth;
    public Object label54;
    public Object label55;
    public Object label50Third;
    private char[] playerName;
    private boolean[] unlockedLevels;
    private int frameBorder;
    private int panelHeight;
    private int boardBackWidth;
    private int boardBackHeight;
    private int selectorHeight;
    private int logoTime;
    private Random random;
    private int storyPicture;
    private Sprite parchment;
    private Animation selectorAnimation;
    private Sprite menuSelector;
    private int interruptedMenuId;

    /** Runs one loading step; returns false while the step is not finished yet. */
    private boolean loadStep(int step) {
        // Steps that load in several passes report false until their last pass. All other steps
        // finish in one call.
        boolean done = true;
        switch (step) {
            case 0:
                strings = loadStrings(0);
                break;
            case 1:
                {
                    random = new Random(System.currentTimeMillis());
                    logoImage = GameMidlet.loadImage("/iplay.png");
                    setupCanvas();
                    playerName = new char[0];
                    setSoundOn(false);
                    pendingRow = -1;
                    pendingColumn = -1;
                    postCommand("#3000");
                    unlockedLevels = new boolean[32];
                    // Stays -1 unless loadSettings sets it. enterState uses it to choose the first
                    // menu after start-up.
                    savedLevel = -1;
                    loadSettings();
                    stepDelay = 8;
                    normalFont = new Sprite(72, null);
                    mediumFont = new Sprite(74, null);
                    logoFont = new Sprite(75, null);
                    parchment = Sprite.load("/Parchment.uspac", "/Parchment.png,/ParchmentTile.png", null, null, false, false);
                    menuSelector = Sprite.load("/Menu_selector.uspac", "/Menu_selector.png", null, null, false, false);
                    menuElements = Sprite.load("/MenuElements.uspac", "/MenuElements.png,/jewelBoardBack.png", null, null, false, false);
                    wildCardElements = Sprite.load("/WildCardElements.uspac", "/wildCardElements.png", null, null, false, false);
                    storyPictures = Sprite.load("/Story_pictures.uspac", "/Story_pictures.png", null, null, false, false);
                    // Layout sizes are read from the MenuElements frame data once, right after
                    // that sprite is loaded.
                    frameBorder = Sprite.frameData[menuElements.getOffsets()[0] + 50 + 3];
                    panelHeight = Sprite.frameData[menuElements.getOffsets()[0] + 70 + 4];
                    selectorHeight = Sprite.frameData[menuElements.getOffsets()[2] + 70 + 2];
                    boardBackWidth = Sprite.frameData[menuElements.getOffsets()[0] + 40 + 3];
                    boardBackHeight = Sprite.frameData[menuElements.getOffsets()[0] + 45 + 4];
                    pageTurn = new Animation(Sprite.load("/pageTurn.uspac", "/pageTurn.png", null, null, false, false), 0, true);
                    highScoreNames = new char[10][];
                    highScores = new int[10];
                    // no stored scores yet: fill the table with defaults
                    if (loadHighScores() == 0) {
                        addHighScore("JADE".toCharArray(), 100000);
                        addHighScore("OPAL".toCharArray(), 90000);
                        addHighScore("RUBY".toCharArray(), 80000);
                        addHighScore("ONYX".toCharArray(), 70000);
                        addHighScore("AMBR".toCharArray(), 60000);
                        addHighScore("GEM".toCharArray(), 40000);
                        addHighScore("ZIRC".toCharArray(), 20000);
                        addHighScore("BERY".toCharArray(), 10000);
                        addHighScore("MICA".toCharArray(), 5000);
                        addHighScore("TALC".toCharArray(), 1000);
                    }
                    break;
                }
            case 2:
            case 4:
                done = loadGameResources(step);
                break;
            case 3:
                {
                    // pairs of resource path and content type
                    String[] sounds = {"/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.mid", "audio/midi",
                            "/losthand.mid", "audio/midi", "", "audio/amr", "/moveback.amr", "audio/amr", "",
                            "audio/amr", "/gemclick.amr", "audio/amr", "/match2.mid", "audio/midi", "", "audio/amr",
                            "/click_together.amr", "audio/amr"};
                    // 22 entries hold 11 path/type pairs, so 11 sound slots are set up before
                    // loading.
                    initSounds(sounds.length / 2, sounds.length / 2);
                    loadSounds();
                    break;
                }
            case 5:
            case 9:
            case 11:
            case 14:
                done = loadMenuResources(step);
                break;
            case 6:
            case 7:
            case 10:
                done = loadBoardResources(step);
                break;
            case 12:
                loadBoardGraphics();
                break;
            case 13:
                loadTutorialGraphics();
                break;
            case 15:
                label49First = getText(49, strings, 0);
                label52 = getText(52, strings, 0);
                label49Second = getText(49, strings, 0);
                label49Third = getText(49, strings, 0);
                label50First = getText(50, strings, 0);
                label50Second = getText(50, strings, 0);
                label53 = getText(53, strings, 0);
                label51 = getText(51, strings, 0);
                label49Fourth = getText(49, strings, 0);
                label54 = getText(54, strings, 0);
                label55 = getText(55, strings, 0);
                label50Third = getText(50, strings, 0);
                break;
            case 16:
                {
                    collectGarbage();
                    smallFont = new Sprite(72, null);
                    break;
                }
            default:
                // Step 8 restores the saved board. Any other unlisted step does nothing and counts
                // as done.
                if (step == 8) {
                    loadSavedBoard();
                }
                break;
        }
        return done;
    }

    private void updateScreen() {
        int state;
        // -4096 means no load steps are pending
        switch (state = getState()) {
            case 0:
                Sprite.setCacheLimit(7650);
                titleAnimation = new Animation(Sprite.load("/TitleAnim.uspac", "/TitleAnim.png,/title.png", null, null, false, false), 0, true);
                setState(2);
                break;
            case 2:
            case 4:
            case 16:
                // States 2, 4 and 16 are loading screens and move on to the menu state 5 as soon
                // as the load queue is empty.
                if (getLoadProgress() == -4096) {
                    setState(5);
                }
                break;
            case 3:
                // The logo counts up by the fixed 43 per update. It stays for at least 47 updates
                // (47 * 43 = 2021 > 2000) even when loading finishes sooner.
                logoTime += 43;
                if (getLoadProgress() == -4096 && logoTime > 2000) {
                    setState(5);
                }
                break;
            case 5:
            case 6:
            case 7:
            case 9:
            case 13:
            case 18:
                updateMenu(43);
                // States 9 and 13 fall through to update the board after the menu. The other menu
                // states stop here.
                if (state != 13 && state != 9) {
                    break;
                }
                updateBoard(43);
                break;
            case 8:
            case 12:
                updateOverlay(43);
                break;
            // Each loading state leads to its own target state once the queue is empty: 10 to 9,
            // 11 to 8, 14 to 13, 15 to 12 and 17 to 5.
            case 10:
                if (getLoadProgress() == -4096) {
                    setState(9);
                }
                break;
            case 11:
                if (getLoadProgress() == -4096) {
                    setState(8);
                }
                break;
            case 14:
                if (getLoadProgress() == -4096) {
                    setState(13);
                }
                break;
            case 15:
                if (getLoadProgress() == -4096) {
                    setState(12);
                }
                break;
            case 17:
                if (getLoadProgress() == -4096) {
                    setState(5);
                }
                break;
            default:
                break;
        }
        switch (state) {
            case 5:
            case 7:
            case 9:
            case 13:
                selectorAnimation.update();
                break;
            default:
                break;
        }
        switch (state) {
            case 5:
            case 7:
                titleAnimation.update();
                // restart the title animation after it has rested for a while
                if (titleAnimation.finished) {
                    titleIdleTime += 43;
                    // The title stays still for 70 updates (70 * 43 = 3010 > 3000) before it plays
                    // again.
                    if (titleIdleTime > 3000) {
                        titleAnimation.reset(0, 0, 0, true);
                        titleIdleTime = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void paintScreen(Graphics graphics) {
        int state;
        switch (state = getState()) {
            case 0:
                return;
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 14:
            case 15:
            case 16:
            case 17:
                {
                    // menuElements stays null until load step 1 has run. Until then, loading
                    // states other than 2 and 3 fall back to the logo screen.
                    if (state != 3 && state != 2 && menuElements != null) {
                        drawFrame(graphics);
                        short pictureWidth = Sprite.frameData[storyPictures.getOffsets()[2] + storyPicture * 7 + 2];
                        short pictureHeight = Sprite.frameData[storyPictures.getOffsets()[2] + storyPicture * 7 + 3];
                        // Each frame record in offsets()[2] is 7 shorts, with width at +2 and
                        // height at +3. The picture is centred from these.
                        storyPictures.draw(graphics, storyPicture, storyPicture, width / 2 - pictureWidth / 2, height / 2 - pictureHeight / 2);
                    } else if (state == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, width, height);
                        short titleHeight = Sprite.frameData[titleAnimation.sprite.getOffsets()[2] + 0 + 3];
                        drawTitle(graphics, height / 2 - titleHeight / 2);
                    } else {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, width, height);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centred by
                        // subtracting half its size.
                        graphics.drawImage(logoImage, width / 2 - logoImage.getWidth() / 2, height / 2 - logoImage.getHeight() / 2, 20);
                    }
                    int progress;
                    // progress bar while load steps are pending
                    if ((progress = getLoadProgress()) != -4096) {
                        int heightScale;
                        // Coordinates are scaled by 1000 to get percentages without floats. The
                        // text line sits at 85% of the height, e.g. height 208 gives 2080 * 85 /
                        // 1000 = 176.
                        int textY = (heightScale = height * 1000 / 100) * 85 / 1000;
                        if (state != 2) {
                            // States 11 and 15 show text 9, the other loading states text 10. The
                            // title state 2 draws no text at all.
                            char[] text = state != 11 && state != 15 ? getText(10, strings, 0) : getText(9, strings, 0);
                            Sprite font = state == 3 ? logoFont : normalFont;
                            font.drawText(graphics, text, 0, text.length, width / 2, textY - normalFont.lineHeight(), 3);
                        }
                        int widthScale = width * 1000 / 100;
                        int barY = textY + 1;
                        // The bar starts at 15% of the width and spans 70% of it, e.g. width 176
                        // gives x 26 and width 123. Its height is 4% of the screen height.
                        int barX = widthScale * 15 / 1000;
                        int barWidth = widthScale * 70 / 1000;
                        int barHeight = heightScale * 4 / 1000 + 0;
                        graphics.setColor(0);
                        graphics.drawRect(barX, barY, barWidth, barHeight);
                        int fillY = barY + 2;
                        int fillX = barX + 2;
                        int fillWidth = barWidth - 3;
                        int fillHeight = barHeight - 3;
                        graphics.setColor(11206665);
                        // The fill width is shifted into 12-bit fixed point, scaled by the load
                        // progress, then shifted back to pixels. The fill is inset 2 pixels from
                        // the outline.
                        graphics.fillRect(fillX, fillY, GameMidlet.fixedMul(fillWidth << 12, progress) >> 12, fillHeight);
                    }
                    return;
                }
            case 5:
            case 6:
            case 7:
            case 9:
            case 13:
            case 18:
                paintMenu(graphics);
                return;
            case 8:
            case 12:
                paintOverlay(graphics);
                break;
            default:
                break;
        }
    }

    private void enterState(int previousState, int newState) {
        // Math.abs is needed because % on a negative nextInt() gives -3..3. The result is a
        // picture index 0..3. Entering state 2 keeps the current picture.
        if (newState != 2) {
            storyPicture = Math.abs(random.nextInt() % 4);
        }
        switch (newState) {
            // The start-up load steps are queued in this order. Step 8 restores a saved board and
            // is added only when a resume is available.
            case 2:
                addLoadStep(16);
                addLoadStep(1);
                addLoadStep(7);
                addLoadStep(2);
                addLoadStep(13);
                addLoadStep(12);
                addLoadStep(0);
                addLoadStep(15);
                addLoadStep(3);
                if (isResumeAvailable()) {
                    addLoadStep(8);
                }
                addLoadStep(4);
                return;
            case 3:
                menuTitle = null;
                menuSelection = null;
                // Coming back from the interrupt screen 18 queues nothing, so the logo screen
                // resumes without reloading.
                if (previousState != 18) {
                    addLoadStep(6);
                    addLoadStep(10);
                    return;
                }
                break;
            case 4:
            case 10:
            case 14:
                // Leaving a game or pause state stops the game and frees the board before the menu
                // resources are queued again.
                if (previousState == 7 || previousState == 8 || previousState == 12 || previousState == 15 || previousState == 11) {
                    stopGame();
                    freeBoard();
                }
                menuTitle = null;
                menuSelection = null;
                addLoadStep(4);
                addLoadStep(6);
                addLoadStep(10);
                return;
            case 5:
                titleAnimation.reset(0, 0, 0, true);
                titleIdleTime = 0;
                if (previousState == 3) {
                    logoImage = null;
                    playTrack(0, 0);
                    openMenu(4);
                    return;
                }
                if (previousState == 6) {
                    openMenu(5);
                    return;
                }
                if (previousState == 4) {
                    openMenu(5);
                    return;
                }
                if (previousState == 9) {
                    setInputMode(1);
                    openMenu(5);
                    return;
                }
                if (previousState == 13) {
                    setInputMode(1);
                    openMenu(5);
                    return;
                }
                // After start-up, menu 0 opens while savedLevel is still -1, and menu 1 otherwise.
                if (previousState == 2) {
                    if (savedLevel == -1) {
                        openMenu(0);
                        return;
                    }
                    openMenu(1);
                    return;
                }
                if (previousState == 16) {
                    openMenu(6);
                    return;
                }
                if (previousState == 17) {
                    openMenu(1);
                    return;
                }
                // Returning from the interrupt screen reopens the menu that was showing when
                // onInterrupt ran.
                if (previousState == 18) {
                    openMenu(interruptedMenuId);
                    return;
                }
                break;
            case 6:
                openMenu(10);
                return;
            case 7:
                titleAnimation.reset(0, 0, 0, true);
                titleIdleTime = 0;
                if (previousState != 8 && previousState != 12 && previousState != 11 && previousState != 15) {
                    break;
                }
                // The menu title and selection from the board overlay are kept here. Entering
                // state 8 or 12 copies them back.
                if (previousState == 12 || previousState == 8) {
                    savedMenuTitle = menuTitle;
                    savedMenuSelection = menuSelection;
                    restoreMenu = true;
                    boardActive = false;
                    suspendBoard();
                }
                openMenu(44);
                return;
            case 8:
            case 12:
                if (previousState != 11 && previousState != 15) {
                    if (previousState == 7) {
                        setInputMode(0);
                        startLevel();
                    }
                } else {
                    resumeBoard();
                    setInputMode(1);
                }
                menuTitle = savedMenuTitle;
                menuSelection = savedMenuSelection;
                return;
            case 9:
            case 13:
                setInputMode(0);
                playTrack(1, 0);
                startBoard(newState, previousState);
                return;
            case 11:
            case 15:
                // Coming from the pause state 7 only resumes, so no resources are queued. Any
                // other entry saves an active game and queues the load steps.
                if (previousState != 7) {
                    releaseMenu();
                    resetMenus();
                    if (previousState == 9 || previousState == 13 || isGameInProgress() && previousState == 5) {
                        saveProgress();
                        clearBoardState();
                    }
                    addLoadStep(9);
                    addLoadStep(14);
                    addLoadStep(5);
                    addLoadStep(11);
                }
                menuTitle = null;
                menuSelection = null;
                break;
            case 16:
            case 17:
                addLoadStep(0);
                addLoadStep(4);
                addLoadStep(6);
                return;
            case 18:
                openMenu(2);
                return;
            default:
                break;
        }
    }

    /**
     * Builds the menu for menuId according to the current state. The cursor position of the
     * current activeMenu is carried over, so activeMenu must not be null here. A state not listed
     * leaves the menu null.
     */
    private Sprite createMenu(int menuId) {
        int state = getState();
        Sprite menu = null;
        int selection = activeMenu.getSelectedIndex();
        if (state == 2 || state == 10 || state == 14 || state == 4 || state == 5 || state == 6) {
            menu = createMainMenu(menuId);
        } else if (state == 7 || state == 11 || state == 15) {
            menu = createPauseMenu(menuId);
        } else if (state == 9 || state == 13) {
            menu = createGameMenu(menuId);
        } else if (state == 18) {
            setMenuTitle(2, -3, getText(16, strings, 0), -3, -3, null, null);
            addMenuText(2, 0, getText(63, levelTexts, 1), null, -1);
            menu = buildMenu();
        }
        selectMenuItem(menu, selection);
        return menu;
    }

    /**
     * Sends a menu selection to the handler of the current state. State 18 only confirms the
     * interrupt screen.
     */
    private void onMenuSelect(Sprite menu, int item) {
        int state = getState();
        if (state == 5 || state == 6) {
            onMainMenuSelect(menu, item);
        } else if (state == 7) {
            onPauseMenuSelect(menu, item);
        } else if (state == 9 || state == 13) {
            onGameMenuSelect(menu, item);
        } else if (state == 18) {
            confirmInterrupt();
        }
    }

    private void handleMenuNavigation(int key) {
        int state;
        if ((state = getState()) == 5 || state == 6 || state == 9 || state == 13) {
            navigateMenu(key);
        }
    }

    private void handleSecondaryKey(int key) {
        int state;
        if ((state = getState()) == 5 || state == 6) {
            onSecondaryKey(key);
        }
    }

    private void onMenuItemChange(Sprite menu, int item, Object data) {
        int state = getState();
        if (state == 5 || state == 6) {
            onMainItemChange(menu, item, data);
        } else if (state == 7) {
            onPauseItemChange(item, data);
        } else if (state == 9 || state == 13) {
            onGameItemChange(menu, item, data);
        }
    }

    /**
     * In the loading and overlay states 11, 15, 8 and 12 an interrupt only sets pauseRequested.
     * Otherwise it shows screen 18, but only on the logo screen or while menu 4, 3 or 1 is open.
     * Any other state ignores it.
     */
    private void onInterrupt() {
        int state;
        if ((state = getState()) != 11 && state != 15 && state != 8 && state != 12) {
            if (state == 3 || state == 5 && (currentMenuId == 4 || currentMenuId == 3 || currentMenuId == 1)) {
                // Saved here so that entering state 5 from 18 can reopen this menu.
                interruptedMenuId = currentMenuId;
                pushState(18);
            }
            return;
        }
        pauseRequested = true;
    }

    private static void collectGarbage() {
        GameMidlet.collectGarbage();
    }

    private void handleCommand(String command) {
        int state = getState();
        // Commands are compared by reference with ==. A command matches only when it is posted as
        // the same string literal, e.g. "#3000" as posted in load step 1, and never as a built
        // string.
        if (command == "#4283") {
            toggleMute();
            return;
        }
        if (command == "#2687") {
            handleSelect();
            return;
        }
        if (command == "#3673") {
            handleSoftKey();
            return;
        }
        if (command == "#4343") {
            handleBack();
            return;
        }
        if (command == "#7879") {
            handleDismiss();
            return;
        }
        if (command == "#3000") {
            pendingText = null;
            scrollText(-1);
            return;
        }
        // Handled only on the main menu state 5.
        if (command == "#7867" && state == 5) {
            handleCreditsTap();
        }
    }

    /**
     * Maps a key code to a game action, or -1 when the key has none. In state 5, menus 26, 32 and
     * 31 map no keys at all.
     */
    private int mapGameKey(int key) {
        int state = getState();
        int action = -1;
        if (state == 5 && currentMenuId != 26 && currentMenuId != 32 && currentMenuId != 31 || state != 5) {
            int mapped;
            switch (key) {
                case 14:
                    mapped = 5;
                    break;
                case 15:
                    mapped = 2;
                    break;
                case 16:
                    mapped = 8;
                    break;
                case 17:
                    mapped = 4;
                    break;
                case 18:
                    mapped = 6;
                    break;
                case 22:
                    // Key 22 gives action 20 only while the selection is the label52 object
                    // itself, compared by reference.
                    if (menuSelection == label52) {
                        mapped = 20;
                        break;
                    }
                    return action;
                default:
                    return action;
            }
            action = mapped;
        }
        return action;
    }

    /**
     * Draws the wild card frame with the gem that matches symbol, centred horizontally on x. A
     * symbol that is not the first character of texts 1 to 7 gets gem type 13.
     */
    public final void drawWildCard(Graphics graphics, char symbol, int x, int y) {
        int gemType = 13;
        if (symbol == getText(1, strings, 0)[0]) {
            gemType = 15;
        } else if (symbol == getText(2, strings, 0)[0]) {
            gemType = 19;
        } else if (symbol == getText(3, strings, 0)[0]) {
            gemType = 21;
        } else if (symbol == getText(4, strings, 0)[0]) {
            gemType = 22;
        } else if (symbol == getText(5, strings, 0)[0]) {
            gemType = 20;
        } else if (symbol == getText(6, strings, 0)[0]) {
            gemType = 18;
        } else if (symbol == getText(7, strings, 0)[0]) {
            gemType = 14;
        }
        // 378 is 54 * 7, the width entry of frame 54, which is the frame drawn below.
        short cardWidth = Sprite.frameData[wildCardElements.getOffsets()[2] + 378 + 2];
        wildCardElements.draw(graphics, 54, -1, x - cardWidth / 2, y);
        drawGem(graphics, x - cardWidth / 2, y, gemType, 10, false, false, false, true);
    }

    public static int getDefaultMode() {
        return 0;
    }

    private void loadSounds() {
        // pairs of resource path and content type; an empty path has no sound
        String[] sounds = {"/menu.mid", "audio/midi", "/study.mid", "audio/midi", "/win1.mid", "audio/midi",
                "/losthand.mid", "audio/midi", "", "audio/amr", "/moveback.amr", "audio/amr", "", "audio/amr",
                "/gemclick.amr", "audio/amr", "/match2.mid", "audio/midi", "", "audio/amr", "/click_together.amr",
                "audio/amr"};
        for (int index = 0; index < sounds.length; index += 2) {
            // The empty path is compared by reference, so an empty slot has to be written as the
            // literal "". Slots that are already loaded are skipped.
            if (sounds[index] != "" && !isSoundLoaded(index / 2)) {
                loadSound(sounds[index], sounds[index + 1], index / 2);
                setVolume(index / 2, 65);
            }
        }
    }

    private void drawSoftKeys(Graphics graphics, char[] leftText, char[] rightText) {
        int fontHeight = normalFont.lineHeight();
        // 35 is 5 * 7, the record of frame 5 drawn for both soft keys.
        short keyHeight = Sprite.frameData[menuElements.getOffsets()[2] + 35 + 3];
        short keyWidth = Sprite.frameData[menuElements.getOffsets()[2] + 35 + 2];
        // The key text is centred vertically on the key image at the bottom edge of the screen.
        int textY = height - keyHeight / 2 - fontHeight / 2;
        graphics.setColor(16777215);
        if (leftText != null) {
            menuElements.draw(graphics, 5, 5, 0, height - keyHeight);
            normalFont.drawText(graphics, leftText, 0, leftText.length, keyWidth / 2 - normalFont.textWidth(leftText, 0, leftText.length) / 2, textY, 20);
        }
        if (rightText != null) {
            menuElements.draw(graphics, 5, 5, width - keyWidth, height - keyHeight);
            normalFont.drawText(graphics, rightText, 0, rightText.length, width - keyWidth / 2 - normalFont.textWidth(rightText, 0, rightText.length) / 2, textY, 20);
        }
    }

    /**
     * Draws the border colour over the whole screen and the inner colour inside frameBorder on
     * every side, then the four corner pieces.
     */
    private void drawFrame(Graphics graphics) {
        graphics.setColor(13419416);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(15978120);
        int innerWidth = width - frameBorder * 2;
        int innerHeight = height - frameBorder * 2;
        graphics.fillRect(frameBorder, frameBorder, innerWidth, innerHeight);
        // the four corners
        menuElements.draw(graphics, 17, 17, 0, 0);
        menuElements.draw(graphics, 18, 18, width, height);
        menuElements.draw(graphics, 19, 19, width, 0);
        menuElements.draw(graphics, 20, 20, 0, height);
    }

    /**
     * Returns the height of title frame 0 whatever frame is drawn. A finished animation rests on
     * frame 0.
     */
    private int drawTitle(Graphics graphics, int y) {
        short titleHeight = Sprite.frameData[titleAnimation.sprite.getOffsets()[2] + 0 + 3];
        if (titleAnimation.finished) {
            titleAnimation.sprite.draw(graphics, 0, -1, width / 2, y);
        } else {
            titleAnimation.sprite.draw(graphics, titleAnimation.frame, -1, width / 2, y);
        }
        return titleHeight;
    }

    /** Cuts the text to the given length and appends an ellipsis text when it was longer. */
    private char[] truncate(char[] text, int maxLength) {
        // Example: 12 characters with maxLength 8 give the first 8 followed by text 32. A text of
        // 8 or fewer is copied unchanged.
        StringBuffer buffer = new StringBuffer();
        if (text.length > maxLength) {
            buffer.append(text, 0, maxLength);
            buffer.append(getText(32, strings, 0));
        } else {
            buffer.append(text, 0, text.length);
        }
        return buffer.toString().toCharArray();
    }

    private GameCallback(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth,
            Object seventh, Object eighth, Object ninth, Object tenth, Object eleventh) {
        this(null, null, null, null, null, null, null, null, null);
    }

    public GameCallback(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth,
            Object seventh, Object eighth, Object ninth, Object tenth, Object eleventh, Object twelfth,
            Object thirteenth, Object fourteenth, Object fifteenth) {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    private static void releaseStatics() {
        releaseStaticData();
    }
}
