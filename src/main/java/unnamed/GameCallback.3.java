package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCallback extends FullCanvas implements Runnable {
    public int width;
    public int height;
    public char[][] labels;

    private int retryCount;
    private int activeLevel;
    private Sprite currentScreen;
    public int level;

    public int bonus;

    private int[] columnCounts;
    public Vector effects;
    public byte[][] boardLayouts;
    public Player[] sounds;
    public Object soundLock;
    public boolean paused;
    private Object keyLock;
    private int[] cellOffsetsX;
    private int[] keyStateSnapshot;
    public Object backBuffer;
    private int frameCount;

    private char[][] board;
    private Sprite backScreen;
    private int[] moveHistory;

    private int flashTimer;
    private boolean initialized;

    private volatile int pauseState;
    private Object cursorRef;
    private int boardSeed;
    private Vector undoStack;
    private int fontHeight;
    private boolean hintShown;

    private int[] boardCounts;
    private int boardCols;
    private int averageValue;
    private boolean averageDirty;

    public Image backgroundImage2;
    private int animFrame;
    private int boardTop;
    private int languageIndex;

    private int[] cardWidths;

    private int comboCount;
    private byte[] cellFlags;
    private byte[] cellFlags2;
    private byte[] columnFills;
    private int dragStartX;
    private int dealtCount;
    private byte[] cellGems;
    private int cellStepX;
    private int cellStepY;
    private int cellPixelW;
    private int cellPixelH;

    private int cursorIndex;

    private int bonusPoints2;

    private boolean gameOver;
    private int elapsedMs;
    private int cursorCell;

    private int cursorFrom;

    private int bestTotal;
    private int fromY;

    private int dragMode;
    private int cursorTo;

    private int pageEnd;
    private int scrollY;

    private int hasExtras;
    private int itemCount;
    private boolean[] itemSelected;
    private byte[] bitData;

    private Slider animator;

    private int cursorX;
    private int cursorY;

    private int animState;

    private int fadeLimit;

    private int bonusPoints;

    private int[] animOffsets;

    private int[] animProgress;

    private int[] animVelocity;
    private int[] animTargets;
    private int[] fallTypes;
    private int fallIndex;

    private boolean hintsReady;
    private int boardLeft2;
    private int boardTop2;

    private boolean busy;

    private int focusIndex;
    private boolean moved;

    private boolean reverse;
    private int gameState;
    public static boolean debugMode;
    private char[][] hintCells;
    private Sprite cardImages;

    private int assetVariant;
    private int autoPlayMode;

    private int autoPlayLevel;
    private boolean allPilesDone;
    private int cardTotal;
    private int lastCardY;
    private Random random;

    private boolean[] achievements;

    private boolean[] achievementDone;

    private boolean bonusEnabled;
    public int boardY;

    public int cellSize2;
    public int cellGap;

    private boolean fullRedraw;
    private int hintKey;
    public int cursorX2;
    public int cursorY2;
    public boolean dirty3;
    public boolean cursorActive;
    private int[] columnLimits;
    private boolean[] columnFull;

    private int columnIndex;

    private char[][] buttonTexts;
    public Object cachedImage;

    public Object cachedTile;
    public Object cachedBoard;
    public Object backCommand;

    public Object cmdNext;
    public Object bonusImage;

    private boolean[] completed;

    /**
     * Per-frame update of the board, driven by animState. Until allPilesDone, only key 10 is
     * handled.
     */
    private void updateGame3(int delta) {
        int stateIndex = animState;
        if (!allPilesDone) {
            if (resolveKey(10)) {
                fullRedraw = true;
                popState();
            }
            return;
        }
        // Runs on every frame once the board is not cleared, or once no moves remain.
        if (!isBoardCleared() || bonusPoints2 <= 0) {
            achievements[29] = true;
            achievements[30] = true;
        }

        switch (stateIndex) {
            case 0:
                if (isBoardCleared()) {
                    fadeLimit = 1;
                    changeMode(7, 0);
                    playSound(2, 3);
                    break;
                }

                // bonusPoints2 drops by one for each finished slide in state 3.
                if (bonusPoints2 <= 0) {
                    fadeLimit = 3;
                    changeMode(7, 0);
                    playSound(3, 3);
                    break;
                }
                fadeLimit = -2;
                busy = true;

                // cursor moves wrap around the board and skip empty cells
                boolean moveFound = false;
                int moveCursor;
                if (resolveKey(16)) {

                    // Moves up with wrap to the same column's last row. Example: from cell 3, -5
                    // becomes 59, then 51 if 59 is a hole. It ends at worst back on cursorCell, so
                    // the cursor must not sit on a -1 cell.
                    for (moveCursor = cursorCell - 8; !moveFound; moveCursor -= 8) {
                        if (moveCursor < 0) {
                            moveCursor = cellGems.length + moveCursor;
                        }
                        if (cellGems[moveCursor] != -1) {
                            moveFound = true;
                            break;
                        }
                    }
                    focusIndex = cursorCell;
                    cursorCell = moveCursor;
                    break;
                }
                if (resolveKey(15)) {

                    for (moveCursor = cursorCell + 8; !moveFound; moveCursor += 8) {
                        if (moveCursor >= cellGems.length) {
                            moveCursor -= cellGems.length;
                        }
                        if (cellGems[moveCursor] != -1) {
                            moveFound = true;
                            break;
                        }
                    }
                    focusIndex = cursorCell;
                    cursorCell = moveCursor;
                    break;
                }
                if (resolveKey(17)) {
                    moveCursor = cursorCell;

                    // Wraps within the row. Example: from cell 16 (column 0) it tests cell 23,
                    // column 7 of the same row.
                    for (; !moveFound; moveCursor--) {
                        if (moveCursor % 8 == 0) {
                            moveCursor += 8;
                        }
                        if (cellGems[moveCursor - 1] != -1) {
                            moveFound = true;
                            break;
                        }
                    }
                    focusIndex = cursorCell;
                    cursorCell = moveCursor - 1;
                    break;
                }
                if (resolveKey(18)) {
                    moveCursor = cursorCell + 1;

                    // Wraps within the row. Example: from cell 23, 24 becomes 16, column 0 of the
                    // same row.
                    for (; !moveFound; moveCursor++) {
                        if (moveCursor % 8 == 0) {
                            moveCursor -= 8;
                        }
                        if (cellGems[moveCursor] != -1) {
                            moveFound = true;
                            break;
                        }
                    }
                    focusIndex = cursorCell;
                    cursorCell = moveCursor;
                    break;
                }
                // -2 cells can hold the cursor but cannot be picked.
                if (resolveKey(14)) {
                    if (cellGems[cursorCell] == -2) {
                        break;
                    }
                    dragMode = 0;
                    changeMode(1, stateIndex);
                    busy = false;
                    break;
                }

                break;

            case 1:
                // A cell is picked. A direction picks a neighbour, which must be neither -1 nor
                // -2. The slide starts in state 3 with dragMode 2 for vertical or 1 for
                // horizontal.
                if (resolveKey(16)) {
                    moveCursor = cursorCell - 8;
                    if (moveCursor >= 0 && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        pageEnd = colScreenX(cursorTo);
                        scrollY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        dragMode = 2;
                        changeMode(3, 1);
                        busy = false;
                    }
                    break;
                }
                if (resolveKey(15)) {
                    moveCursor = cursorCell + 8;
                    if (moveCursor < cellGems.length && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        pageEnd = colScreenX(cursorTo);
                        scrollY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        dragMode = 2;
                        changeMode(3, 1);
                        busy = false;
                    }
                    break;
                }
                // The column test stops a horizontal swap from wrapping into the next row.
                if (resolveKey(17) && columnOf(cursorCell) > 0) {
                    moveCursor = cursorCell - 1;
                    if (moveCursor >= 0 && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        pageEnd = colScreenX(cursorTo);
                        scrollY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        dragMode = 1;
                        changeMode(3, 1);
                        busy = false;
                    }
                    break;
                }
                if (resolveKey(18) && columnOf(cursorCell) < 7) {
                    moveCursor = cursorCell + 1;
                    if (moveCursor < cellGems.length && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        pageEnd = colScreenX(cursorTo);
                        scrollY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        dragMode = 1;
                        changeMode(3, 1);
                        busy = false;
                    }
                    break;
                }
                // Pressing select again drops the pick.
                if (resolveKey(14)) {
                    changeMode(0, 1);
                }
                break;

            case 2:
                if (resolveKey(10)) {
                    popState();
                }
                break;

            case 3:
                if (stepSlide(delta, reverse)) {
                    bonusPoints2--;
                    // Stays in state 3 with reverse set, so the next frames run the slide
                    // backwards. bonusPoints2 drops again when that slide ends.
                    if (checkSwapMatches(false) && !achievementDone[31]) {
                        achievements[31] = true;
                        reverse = true;
                        return;
                    }
                    if (checkSwapMatches(true)) {
                        changeMode(4, 3);
                        animator.reset(1, 0, 0, true);
                    } else {
                        changeMode(0, 3);
                    }
                }
                break;

            case 4:
                if (animator.finished) {
                    reverse = false;
                    processMatches();
                    changeMode(5, 4);
                    break;
                }
                animator.advance();
                break;

            case 5:
                if (!tickAnimations(delta)) {
                    clearAnimations();
                    changeMode(0, 5);
                }
                break;

            // Compares the score plus the bonus from state 7 with the current column's limit.
            case 6:
                if (lastCardY + bonusPoints > columnLimits[columnIndex]) {
                    cursorActive = true;
                } else {
                    cursorActive = false;
                }
                setBestScore(cardTotal, lastCardY + bonusPoints, true);
                if (bonusEnabled) {
                    achievementDone[8] = true;
                }
                // achievementDone and completed must hold at least 32 entries.
                System.arraycopy(achievementDone, 0, completed, 0, 32);

                // Below 24 the level always advances. Otherwise every dealt card must be combined,
                // or the board cleared.
                if (cardTotal < 24) {
                    advanceLevel(cardTotal);
                } else if (comboCount == dealtCount || isBoardCleared()) {
                    advanceLevel(cardTotal);
                }
                if (isBoardCleared()) {
                    columnFull[columnIndex] = true;
                }
                moved = true;
                popState();
                break;

            case 7:
                if (resolveKey(14) || tickTimer(delta) || resolveKey(hintKey)) {
                    // Each remaining gem cell with flag 2 is worth 50. Example: 3 such cells give
                    // 150.
                    bonusPoints = 0;

                    for (int i = 0; i < cellGems.length; i++) {
                        if (cellGems[i] != -1 && cellGems[i] != -2 && cellFlags[i] == 2) {
                            bonusPoints += 50;
                        }
                    }
                    changeMode(6, 7);
                }
                break;
        }

        // blinking flag toggles every 100 ms while the timer runs
        elapsedMs -= delta;
        if (elapsedMs > 0) {
            int tick;
            // This is true only when tick is odd. Example: 350 ms gives tick 3 and clears
            // gameOver, while 250 ms gives tick 2 and sets it. This step is skipped on frames that
            // return early.
            if ((tick = elapsedMs / 100) - (tick >> 1) != (tick >> 1)) {
                gameOver = false;
                return;
            }
            gameOver = true;
        } else {
            gameOver = false;
        }
    }

    private char[][] loadLocalizedText(int key) {
        char[][] result = null;
        // -1 falls back to the first language. Only 0 to 4 fit the path string; anything higher
        // throws.
        int lang = languageIndex == -1 ? 0 : languageIndex;
        // each language file path takes nine characters
        result = loadStrings("/EN.jutf8/FR.jutf8/IT.jutf8/DE.jutf8/ES.jutf8".substring(lang * 9, lang * 9 + 9), key);
        return result;
    }

    /**
     * The arguments are never read; the overloads differ only in arity and forward nulls. This
     * form runs the 14-, 13-, 10-, 8- and 6-argument bodies, including refreshView from the
     * 8-argument one, before initBoard2.
     */
    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5) {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        initBoard2();
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6) {
        this(null, null, null, null);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7) {
        this(null, null, null, null, null);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7, Object dummy8) {
        this(null, null, null, null, null, null);
        refreshView(dummy1);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7, Object dummy8, Object dummy9) {
        this(null, null, null, null, null, null, null);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7, Object dummy8, Object dummy9,
            Object dummy10) {
        this(null, null, null, null, null, null, null, null);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7, Object dummy8, Object dummy9,
            Object dummy10, Object dummy11, Object dummy12, Object dummy13) {
        this(null, null, null, null, null, null, null, null, null, null);
    }

    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5, Object dummy6, Object dummy7, Object dummy8, Object dummy9,
            Object dummy10, Object dummy11, Object dummy12, Object dummy13, Object dummy14) {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    private Sprite buildButtonMenu(int state) {
        Sprite result = currentScreen;
        switch (state) {
            case 44:
                buildLevel(44, -2, textAt(16, buttonTexts, 0), -2, -3, cachedBoard, cachedTile);
                addLevelEntry(44, 0, textAt(11, buttonTexts, 0), (char[][]) null, -1);
                if (gameState != 8) {
                    // Entry numbers are fixed, so the sound toggle stays entry 2 when entry 1 is
                    // left out.
                    addLevelEntry(44, 1, textAt(12, buttonTexts, 0), (char[][]) null, 45);
                }
                addLevelEntry(44, 2, paused ? textAt(47, buttonTexts, 0) : textAt(48, buttonTexts, 0), (char[][]) null, -1);
                addLevelEntry(44, 3, textAt(43, buttonTexts, 0), (char[][]) null, 47);
                addLevelEntry(44, 4, textAt(15, buttonTexts, 0), (char[][]) null, 46);
                result = finishLevel();
                break;
            case 45:
                buildLevel(45, -3, null, -1, 44, backCommand, cmdNext);
                addLevelEntry(45, 0, textAt(184, hintCells, 3), (char[][]) null, -1);
                result = finishLevel();
                break;
            case 46:
                int questionText = moved ? 14 : 13;
                buildLevel(46, -3, null, -1, 44, backCommand, cmdNext);
                addLevelEntry(46, 0, textAt(questionText, buttonTexts, 0), (char[][]) null, -1);
                result = finishLevel();
                break;
            case 47:
                result = createMenu(47, 44);
                break;
            default:
                if (state >= 12 && state <= 21) {
                    // '/' is 47, so menus 12 to 21 return to menu 47.
                    result = createMenu(state, (int) '/');
                }
                break;
        }
        return result;
    }

    private char[] textAt(int row, char[][] section, int index) {
        int offset = index * 2;
        char[] result;
        // row is a line number across the whole file. Subtracting the first line of section index
        // turns it into a position in that section's array, so index must match the section the
        // array was loaded from. An empty entry shows as "!MTF!".
        if ((result = section[row - cardWidths[offset]]).length == 0) {
            result = "!MTF!".toCharArray();
        }
        return result;
    }

    /**
     * Any exception is swallowed. The result is null if reading fails before allocation, or partly
     * filled if it fails after.
     */
    private char[][] loadStrings(String path, int section) {
        char[][] result = (char[][]) null;
        try {
            DataInputStream stream = GameMidlet.openStream(path);
            try {
                // File layout: a short N, then N pairs of ints giving each section's first line
                // and its end line (exclusive), then UTF lines. Each call replaces cardWidths,
                // which textAt relies on.
                cardWidths = new int[stream.readShort() * 2];
                for (int i = 0; i < cardWidths.length; i++) {
                    cardWidths[i] = stream.readInt();
                }
                int first = cardWidths[section * 2];
                int last = cardWidths[section * 2 + 1];
                result = new char[last - first][];
                int stored = 0;
                int index = 0;
                String line;
                // the end of the file is reached through an EOFException
                while ((line = stream.readUTF()) != null) {
                    if (index >= first && index < last) {
                        result[stored] = line.toCharArray();
                        stored++;
                    }
                    index++;
                }
            } finally {
                stream.close();
            }
        } catch (Exception e) {}
        return result;
    }

    private void refreshView(Object source) {
        refreshScreen();
    }

    private void cancelInput() {
        resetBoard();
    }

    private void onScreenAction(Sprite menu, int val) {
        int selected = menu.getCurrentValue();
        switch (val) {
            case 9:
                // The first press only snaps a running animation to its end. A second press opens
                // the chosen screen.
                if (!isAnimationAtEnd()) {
                    snapAnimation();
                } else {
                    loadLevel(menu.findRef(cachedTile));
                }
                break;
            case 44:
                switch (selected) {
                    case 0:
                        closeMenu();
                        break;
                    case 2:
                        setMuted(!paused);
                        saveSettings(-1);
                        if (paused) {
                            playSound(0, 0);
                        }
                        // The menu is rebuilt so entry 2 shows the label matching paused. The old
                        // index is restored so the highlight stays on that entry.
                        int oldIndex = currentScreen.getIndex();
                        loadLevel(44);
                        currentScreen.setIndex(oldIndex);
                        break;
                }
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                if (!isAnimationAtEnd()) {
                    snapAnimation();
                } else {
                    loadLevel(menu.findRef(cachedTile));
                }
                break;
        }
    }

    /**
     * backCommand confirms dialogs 45 and 46. Any other command returns to menu 44.
     */
    private void onMenuCommand(int offs, Object cmd) {
        switch (offs) {
            case 45:
                if (cmd == backCommand) {
                    resetBoard();
                    stepBackAnimation();
                    closeMenu();
                    restartGame();
                } else {
                    loadLevel(44);
                }
                break;
            case 46:
                if (cmd == backCommand) {
                    resetBoard();
                    stepBackAnimation();
                    closeMenu();
                    setStackTop(4);
                } else {
                    loadLevel(44);
                }
        }
    }

    private void initLayout() {

        // The step between cells is the stored value plus a 2-pixel gap.
        cellStepX = Sprite.frameData[cardImages.getHeader()[0] + 270 + 3] + 2;
        cellStepY = Sprite.frameData[cardImages.getHeader()[0] + 270 + 4] + 2;
        cellPixelW = Sprite.frameData[cardImages.getHeader()[2] + 1358 + 2];
        cellPixelH = Sprite.frameData[cardImages.getHeader()[2] + 1358 + 3];

        cellFlags = new byte[64];

        animator = new Slider(cardImages, 1, true);

        // Centres the bank. Example: width 176 and a bank of 160 give 8. The top is raised a
        // further 7 pixels.
        boardLeft2 = width / 2 - getBankOffsetA() / 2;
        boardTop2 = height / 2 - getBankOffsetB() / 2 - 7;
    }

    /**
     * cellFlags and animator are created only in initLayout, and startNewGame only clears
     * cellFlags. initLayout must run again before the next startNewGame.
     */
    private void releaseResources2() {
        bitData = null;
        itemSelected = null;
        columnFills = null;
        animator = null;
        cellFlags2 = null;
        cellFlags = null;
        cellGems = null;
        cellFlags = null;

        animOffsets = null;

        animProgress = null;

        animVelocity = null;
        animTargets = null;
        fallTypes = null;

    }

    private void initBoard2() {
        moveHistory = new int[10];
        flashTimer = 0;
        pauseState = 0;
        cursorRef = new Object();
        boardSeed = 0;
        undoStack = new Vector();
        fontHeight = -1;
        hintShown = false;
        board = new char[1][];
        initKeyState();
        addMenuItem("#2005");
        backBuffer = new Object();
        initialized = true;
    }

    private void resetCursor() {
        cursorCell = cursorIndex;

        changeMode(0, -1);
        cursorFrom = -1;
    }

    /**
     * Needs initLayout first, for cellFlags and animator. The arrays are allocated before
     * loadMasks fills them.
     */
    private void startNewGame() {

        cellGems = new byte[64];
        cellFlags2 = new byte[64];
        loadMasks(autoPlayMode, autoPlayLevel);
        cursorIndex = 0;
        seekEmptyCell();

        for (int row = 0; row < 64; row++) {
            cellFlags[row] = 0;
        }

        columnFills = new byte[8];
        for (int i = 0; i < columnFills.length; i++) {
            columnFills[i] = 0;
        }
        gameOver = false;

        bitData = new byte[64];
        itemSelected = new boolean[64];
        setCursorIndex(0);

        dragStartX = 0;
        dealtCount = 0;
        comboCount = 0;
        for (int i = 0; i < cellGems.length; i++) {
            if (cellGems[i] == -2) {
                // Counts cells that start as -2.
                dragStartX++;
            }
        }
        computeBounds();
        fadeLimit = -2;

        bonusPoints = 0;
        cursorX = Math.abs(random.nextInt()) % width;
        cursorY = Math.abs(random.nextInt()) % height;
        animator.setDirection(0);
        busy = false;
        moved = false;
    }

    /**
     * Cells flagged 5 update their row and column before being reset to 0. Always returns false.
     */
    private boolean clearAnimations() {
        for (int i = 0; i < cellGems.length; i++) {
            if (cellFlags2[i] == 5) {
                updateMatches(7, rowOf(i));
                updateMatches(columnOf(i), 7);
                cellFlags2[i] = 0;
            }
        }
        return false;
    }

    /**
     * Cells flagged 3 are removed: they become gem -2 and flag -1, and their column count grows.
     * Cells later in the same column that are not removed or holes get flag 4 and fall.
     */
    private boolean processMatches() {
        boolean found = false;
        for (int i = 0; i < cellFlags2.length; i++) {
            if (cellFlags2[i] == 3) {
                found = true;

                columnFills[columnOf(i)]++;
                cellFlags2[i] = -1;
                cellGems[i] = -2;
                // Number of rows after this cell's row. Example: cell 19 is in row 2, giving 5, so
                // cells 27, 35, 43, 51 and 59 are checked.
                int count2 = 8 - (i / 8 + 1);
                for (int offset = 0; offset < count2; offset++) {
                    if (cellFlags2[i + (offset + 1) * 8] != 3 && cellFlags2[i + (offset + 1) * 8] != -2 && cellFlags2[i + (offset + 1) * 8] != -1) {
                        cellFlags2[i + (offset + 1) * 8] = 4;
                    }

                }

            }
        }
        // One slot for each moving gem (flag 4) plus one for each new gem (the sum of the column
        // counts), so the arrays hold both kinds.
        int actions = 0;
        for (int i = 0; i < cellFlags2.length; i++) {
            if (cellFlags2[i] == 4) {
                actions++;
            }
        }
        for (int i = 0; i < columnFills.length; i++) {
            actions += columnFills[i];
        }
        if (found) {
            animOffsets = new int[actions];
            animProgress = new int[actions];
            animTargets = new int[actions];

            animVelocity = new int[actions];
            fallTypes = new int[actions];
        }
        if (found) {
            hintsReady = true;
            int depth = -1;
            int boardCell;
            // gems above removed cells fall down
            for (int i = 0; i < cellGems.length; i++) {
                if (cellGems[i] != -1 && cellFlags2[i] == 4) {
                    byte growth = columnFills[columnOf(i)];
                    int hits = 0;
                    int depth2 = 0;
                    // Counts rows from the cell toward row 0 until it has passed as many non-hole
                    // cells as the column lost. Holes (-1) add to the distance but not to hits.
                    // Example: the column lost 2 and one hole lies between, so the gem moves 3
                    // rows.
                    for (int offset = 0; hits < growth; offset++) {
                        if (cellGems[i - 8 * (offset + 1)] == -1) {
                            depth2++;
                        } else {
                            depth2++;
                            hits++;
                        }
                    }
                    depth++;
                    animProgress[depth] = GameMidlet.intToFixed(rowScreenY(i));
                    animOffsets[depth] = GameMidlet.intToFixed(colScreenX(i));
                    animVelocity[depth] = GameMidlet.intToFixed(0);
                    fallTypes[depth] = cellGems[i];
                    animTargets[depth] = GameMidlet.intToFixed(rowScreenY(i - 8 * depth2));
                }

            }
            // Slots 0..fallIndex hold existing gems that fall. The slots after it hold new gems.
            fallIndex = depth;
            // new gems enter from above each column that lost gems
            int columnIndex;
            // This local hides the field columnIndex used in state 6.
            for (columnIndex = 0; columnIndex < columnFills.length; columnIndex++) {
                if (columnFills[columnIndex] > 0) {
                    int storeCell = 0;
                    // storeCell is one row past the highest non-hole cell, so new gems start
                    // beyond the board and slide in.
                    for (int row = 7; row >= 0; row--) {
                        if (cellGems[row * 8 + columnIndex] != -1) {
                            storeCell = (row + 1) * 8 + columnIndex;
                            break;
                        }
                    }

                    boardCell = -1;
                    // New gems start one row apart from storeCell, each with a random type.
                    for (int row = 0; row < columnFills[columnIndex]; row++) {
                        depth++;
                        animProgress[depth] = GameMidlet.intToFixed(rowScreenY(storeCell + row * 8));
                        animOffsets[depth] = GameMidlet.intToFixed(colScreenX(columnIndex));
                        animVelocity[depth] = GameMidlet.intToFixed(0);
                        fallTypes[depth] = (byte) nextRandomValue();
                    }
                    // openCount is the number of gems in this column that survive (flag 4, 0 or
                    // 5). New gems land just after the last survivor. Example: a column with no
                    // holes, 5 survivors and 3 removed gives boardCell at row 4, then row 5 after
                    // the +8, so the targets are rows 5, 6 and 7. With no survivors the targets
                    // start at the first non-hole cell, without the +8.
                    int openCount = 0;
                    for (int i = 0; i < 8; i++) {
                        if (cellFlags2[i * 8 + columnIndex] == 4 || cellFlags2[i * 8 + columnIndex] == 0
                                || cellFlags2[i * 8 + columnIndex] == 5) {
                            openCount++;
                        }
                    }
                    int boardRow;
                    if (openCount <= 0) {
                        for (boardRow = 0; boardRow < 8; boardRow++) {
                            if (cellGems[boardRow * 8 + columnIndex] != -1) {
                                boardCell = boardRow * 8 + columnIndex;
                                break;
                            }
                        }
                    } else {
                        int depth2 = 0;
                        do {
                            for (boardRow = depth2; boardRow < 8; boardRow++) {
                                if (cellGems[boardRow * 8 + columnIndex] != -1) {
                                    boardCell = boardRow * 8 + columnIndex;
                                    depth2++;
                                    openCount--;
                                    break;
                                }
                                depth2++;
                            }
                        } while (openCount > 0);

                        boardCell += 8;
                    }
                    // Rewinds depth to the first slot filled by the loop above, so each new gem's
                    // target goes into the same slot as its start position.
                    depth -= columnFills[columnIndex];
                    for (int k = 0; k < columnFills[columnIndex]; k++) {
                        boolean gottenGem = false;
                        while (!gottenGem) {
                            if (cellGems[boardCell] != -1) {
                                gottenGem = true;
                                depth++;
                                animTargets[depth] = GameMidlet.intToFixed(rowScreenY(boardCell));
                                boardCell += 8;
                                break;
                            }
                            boardCell += 8;
                        }
                    }
                }
            }
        }
        return found;
    }
}
