package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCallback extends FullCanvas implements Runnable {
    public int width;
    public int height;
    public char[][] textRows;
    private char[] userName;
    private char[] password;
    private Sprite currentSprite;
    private Sprite previousSprite;
    private int currentScreenId;
    private long lastFrameTime;
    private long frameStartTime;
    private Vector eventQueue;
    private Object paintLock;
    private Object eventLock;
    public int offsetX;
    public int offsetY;
    public byte[][] resourceData;
    public String[] stringTable;
    public boolean soundEnabled;
    public Object owner;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    private boolean onlineDisabled;
    private OnlineClient onlineClient;
    private int chosenOption;
    private int scrollPosition;
    private int scrollLimit;
    private int itemCount;
    private int frameCounter;
    private int tickCounter;
    private int animationFrame;
    private int animationDelay;
    private int lastKeyCode;
    private int repeatCounter;
    private boolean[] keyStates;
    public static boolean running;
    private int charIndex;
    public int inputState;
    public int heldKeys;
    public int releasedKeys;
    public boolean needsRepaint;
    private boolean resumePending;
    private boolean startRequested;
    private int[] itemIds;
    private char[][] itemTexts;
    private int selectedIndex;
    private char[][] helpTexts;
    private Image backgroundImage;
    private Image splashImage;
    private boolean blinkOn;
    private int pendingAction;
    private int returnScreenId;
    private int remainingTicks;
    private int rankingChoice;
    private char[][] footerLines;
    private int contentHeight;
    private int textWidth;
    private char[][] buttonTexts;
    private Sprite font;
    private Sprite splashSprite;
    private Sprite frameSprite;
    private Sprite titleSprite;
    private Sprite bodySprite;
    private Panel softkeyPanel;
    public Object cmdOk;
    public Object cmdBack;
    public Object cmdSelect;
    public Object cmdYes;
    public Object cmdNo;
    public Object cmdOn;
    public Object cmdClear;
    public Object cmdMenu;
    public Object cmdOff;
    public Object cmdExit;
    public Object cmdRetry;
    private char[] playerName;
    private int topMargin;
    private int bottomMargin;

    private Sprite buildScreen(int screenId, int returnId) {
        Sprite result = null;
        Sprite built;
        switch (screenId) {
            case 11:
            case 47:
                // The last argument of each item is the screen it opens. The item ids are not in
                // display order, and the final item leads back to returnId.
                buildLevel(screenId, -2, formatItemLabel(43, buttonTexts, 0), -2, returnId, cmdSelect, cmdBack);
                addLevelItem(screenId, 0, formatItemLabel(20, buttonTexts, 0), (char[][]) null, 12);
                addLevelItem(screenId, 1, formatItemLabel(17, buttonTexts, 0), (char[][]) null, 13);
                addLevelItem(screenId, 3, formatItemLabel(19, buttonTexts, 0), (char[][]) null, 14);
                addLevelItem(screenId, 9, formatItemLabel(30, buttonTexts, 0), (char[][]) null, 18);
                addLevelItem(screenId, 2, formatItemLabel(18, buttonTexts, 0), (char[][]) null, 15);
                addLevelItem(screenId, 4, formatItemLabel(22, buttonTexts, 0), (char[][]) null, 16);
                addLevelItem(screenId, 5, formatItemLabel(0, buttonTexts, 0), (char[][]) null, 17);
                addLevelItem(screenId, 6, formatItemLabel(24, buttonTexts, 0), (char[][]) null, 19);
                addLevelItem(screenId, 7, formatItemLabel(26, buttonTexts, 0), (char[][]) null, 20);
                addLevelItem(screenId, 8, formatItemLabel(28, buttonTexts, 0), (char[][]) null, 21);
                addLevelItem(screenId, 10, formatItemLabel(37, buttonTexts, 0), (char[][]) null, returnId);
                built = finishLevel();
                break;
            case 12:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
                {
                    // Maps each option screen to its prompt text: 12→21, 16→23, 18→31, 19→25,
                    // 20→27, and 21→29.
                    int textId = screenId == 16 ? 23 : screenId == 18 ? 31 : screenId == 12 ? 21 : screenId == 19 ? 25 : screenId == 20 ? 27 : 29;
                    built = createOptionMenu(screenId, 3, returnId, buttonTexts, 0, textId, (char[][]) null);
                    break;
                }
            case 13:
            case 15:
                built = createPromptMenu(screenId, screenId == 13 ? 56 : 58, returnId);
                break;
            case 14:
                {
                    char[][] labels;
                    (labels = new char[5][])[0] = (char[]) cmdYes;
                    labels[1] = (char[]) cmdNo;
                    labels[2] = (char[]) cmdExit;
                    labels[3] = (char[]) cmdBack;
                    labels[4] = (char[]) cmdClear;
                    built = createOptionMenu(screenId, 3, returnId, buttonTexts, 0, 57, labels);
                    break;
                }
            case 17:
                built = createSpacerMenu(17, returnId);
                break;
            // An unknown screen id yields null, so callers must be ready for that.
            default:
                return result;
        }
        result = built;
        return result;
    }

    private Sprite createPromptMenu(int screenId, int textId, int returnId) {
        char[][] labels;
        (labels = new char[2][])[0] = (char[]) cmdOn;
        labels[1] = (char[]) cmdOff;
        return createOptionMenu(screenId, 3, returnId, buttonTexts, 0, textId, labels);
    }

    private Sprite createOptionMenu(int screenId, int layout, int returnId, char[][] texts, int textBase, int textId, char[][] options) {
        buildLevel(screenId, layout, null, -2, returnId, cmdOk, cmdBack);
        addLevelItem(screenId, 0, formatItemLabel(textId, texts, textBase), options, -1);
        Sprite sprite = finishLevel();
        // layoutSprite reads this tag back as an Integer and indexes frameData with a stride of 7
        // (base + variant * 7 + 3). Screen 16 gives variant 6 and offset 45, and screen 14 gives
        // variant 4. The tag must stay an Integer holding the last digit of the screen id.
        int variant = screenId % 10;
        sprite.setTag(new Integer(variant));
        return sprite;
    }

    private Sprite createSpacerMenu(int screenId, int returnId) {
        short space;
        // enough empty lines to fill the title area
        int lineCount = (space = Sprite.frameData[titleSprite.getHeader()[2] + 378 + 3]) / (font.getLineHeight() + 3) + 1;
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < lineCount; k++) {
            buffer.append('\n');
        }
        char[] blank = buffer.toString().toCharArray();
        // All eight options share the same blank array.
        char[][] options = new char[8][];
        for (int k = 0; k < 8; k++) {
            options[k] = blank;
        }
        return createOptionMenu(screenId, 4, returnId, buttonTexts, 0, 8, options);
    }

    private Sprite createScoreTable(int screenId, Object leftCommand, int returnId, Object rightCommand, int layout) {
        buildLevel(screenId, -8, formatItemLabel(74, helpTexts, 1), returnId, layout, leftCommand, rightCommand);
        int count = countScores();
        for (int k = 0; k < count; k++) {
            // Item ids and printed ranks are 1-based, while itemTexts and itemIds are read
            // 0-based.
            addLevelItem(screenId, k + 1, formatScoreEntry(k + 1, itemTexts[k], itemIds[k]), (char[][]) null, -1);
        }
        return finishLevel();
    }

    private void showSplash() {
        helpTexts = (char[][]) null;
        backgroundImage = null;
        splashImage = GameMidlet.loadImage("/splash.png");
        refreshAll();
    }

    private void onItemSelected(Sprite sprite, int screenId) {
        int selected = sprite.getSelected();
        switch (screenId) {
            case 0:
                {
                    chosenOption = selected;
                    saveSettings(-1);
                    setState(17);
                    return;
                }
            case 3:
                {
                    // The splash sprite is released before either branch. A saved game resumes
                    // through state 15 with resumePending set, and otherwise the main menu (5) is
                    // shown.
                    Sprite.release(splashSprite);
                    splashSprite = null;
                    if (hasSavedGame()) {
                        prepareGame();
                        resumePending = true;
                        startRequested = true;
                        setState(15);
                        return;
                    }
                    showScreen(5);
                    return;
                }
            case 5:
                if (selected == 0) {
                    setState(13);
                    startRequested = true;
                    return;
                }
                if (selected == 2) {
                    startRequested = true;
                    if (isOnlineAvailable() && !onlineDisabled) {
                        playerName = getStoredName(false);
                        prepareGame();
                        setState(13);
                        return;
                    }
                    showScreen(26);
                    return;
                }
                if (selected == 1) {
                    setState(9);
                    startRequested = false;
                    return;
                }
                break;
            case 6:
                if (selected == 0) {
                    showScreen(24);
                    return;
                }
                if (selected == 1) {
                    setSound(!soundEnabled);
                    saveSettings(-1);
                    // A sound plays only when sound has just been switched on, as audible
                    // confirmation.
                    if (soundEnabled) {
                        playSound(0, 0);
                    }
                    // The focus is taken before showScreen(6) rebuilds the menu and restored
                    // afterwards, so the cursor stays on the sound item whose label just changed.
                    int focus = currentSprite.getFocus();
                    showScreen(6);
                    currentSprite.setFocus(focus);
                    return;
                }
                break;
            case 9:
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
                if (!isReady()) {
                    showNotReady();
                    return;
                }
                showScreen(sprite.getTarget(cmdBack));
                return;
            case 10:
                if (!isReady()) {
                    showNotReady();
                    return;
                }
                selectedIndex = -1;
                setState(5);
                return;
            case 24:
                {
                    chosenOption = selected;
                    setState(16);
                    saveSettings(-1);
                    return;
                }
            case 27:
                if (isOnlineAvailable()) {
                    // A stored non-empty name skips the account check and goes straight to screen
                    // 29. Otherwise the account is checked while the wait screen is shown, and it
                    // returns to 34 on Retry.
                    if (getStoredName(false) != null && getStoredName(false).length != 0) {
                        showScreen(29);
                        return;
                    }
                    startWait(29, 34);
                    onlineClient.checkAccount(this);
                    return;
                }
                setState(3);
                return;
            default:
                if (isOnlineAvailable()) {
                    switch (screenId) {
                        case 29:
                            if (selected == 0) {
                                onlineDisabled = false;
                                setState(3);
                                return;
                            }
                            if (selected == 1) {
                                onlineDisabled = true;
                                setState(3);
                                return;
                            }
                            break;
                        case 30:
                            if (selected == 0) {
                                showScreen(31);
                                return;
                            }
                            setState(3);
                            onlineDisabled = true;
                            return;
                        case 31:
                            // An empty user name leaves the screen unchanged.
                            if (userName.length > 0) {
                                // Only carrier code "CNG" asks for a password on screen 32. Other
                                // carriers log in with the user name alone and a null password.
                                if (!getCarrierCode().equals("CNG")) {
                                    onlineClient.login(new String(userName), null, this);
                                    startWait(31, 31);
                                    return;
                                }
                                showScreen(32);
                                return;
                            }
                            break;
                        case 32:
                            if (password.length > 0) {
                                onlineClient.login(new String(userName), new String(password), this);
                                startWait(32, 32);
                                return;
                            }
                            break;
                        case 33:
                        case 34:
                        case 35:
                            setState(3);
                            return;
                        case 36:
                            rankingChoice = selected;
                            // The request count falls as the row index rises: row 0 asks for 10
                            // and row 2 for 8.
                            onlineClient.requestRankings(10 - selected, this);
                            startWait(36, 36);
                            return;
                        case 37:
                        case 38:
                        case 39:
                        case 42:
                        case 43:
                            showScreen(41);
                            return;
                        case 40:
                            if (!isReady()) {
                                showNotReady();
                                return;
                            }
                            showScreen(sprite.getTarget(cmdBack));
                            break;
                        case 41:
                            if (selected == 1) {
                                showScreen(36);
                                return;
                            }
                            if (selected == 0) {
                                onlineClient.requestScores(this, 0, 10);
                                startWait(40, 41);
                                return;
                            }
                            // The account refresh entry exists only for carrier "CNG" and is the
                            // fourth row.
                            if (getCarrierCode().equals("CNG") && selected == 3) {
                                onlineClient.refreshAccount(this);
                                startWait(3, 41);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void onExpired(int screenId) {
        switch (screenId) {
            case 3:
                {
                    // This is the same exit from the splash as a selection on screen 3, so timing
                    // out and pressing a key lead to the same place.
                    Sprite.release(splashSprite);
                    splashSprite = null;
                    if (hasSavedGame()) {
                        prepareGame();
                        resumePending = true;
                        startRequested = true;
                        setState(15);
                        return;
                    }
                    showScreen(5);
                    return;
                }
            case 4:
                showScreen(3);
                return;
            default:
                if (isOnlineAvailable()) {
                    switch (screenId) {
                        case 28:
                            dismissWait();
                            // repeat the request that timed out
                            switch (pendingAction) {
                                case 0:
                                    retryUpload();
                                    return;
                                case 3:
                                    refreshAccount();
                                    return;
                                case 29:
                                    checkAccount(-1);
                                    break;
                                case 31:
                                case 32:
                                    requestLogin(-1);
                                    return;
                                case 36:
                                    requestRankings();
                                    return;
                                case 56:
                                    retrySync();
                                    return;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    private void onTimerEvent(int event) {
        if (event == 4) {
            // Events 3 and 4 only toggle the blink phase and redraw.
            blinkOn = !blinkOn;
            refreshSprite(event);
            return;
        }
        if (event == 3) {
            blinkOn = !blinkOn;
            refreshSprite(event);
            return;
        }
        if (event == 1) {
            remainingTicks--;
            if (remainingTicks <= 0) {
                // When the countdown ends, a failed settings save shows screen 27 instead of
                // moving on. The <= test also ends the countdown if it was already below zero.
                if (!saveSettings(-1)) {
                    showScreen(27);
                    return;
                }
                if (isOnlineAvailable()) {
                    if (getStoredName(false) != null && getStoredName(false).length != 0) {
                        showScreen(29);
                        return;
                    }
                    startWait(29, 34);
                    onlineClient.checkAccount(this);
                    return;
                }
                setState(3);
                return;
            }
            refreshSprite(event);
        }
    }

    private void onCommand(Sprite sprite, int screenId, Object command) {
        switch (screenId) {
            case 1:
                if (command == cmdYes) {
                    setSound(true);
                } else if (command == cmdNo) {
                    setSound(false);
                }
                // && evaluates left to right, so settings are saved only if the scores were saved.
                // A failure in either shows screen 27.
                if (saveScores(-1) && saveSettings(-1)) {
                    if (isOnlineAvailable()) {
                        if (getStoredName(false) != null && getStoredName(false).length != 0) {
                            showScreen(29);
                            return;
                        }
                        startWait(29, 34);
                        onlineClient.checkAccount(this);
                        return;
                    }
                    setState(3);
                    return;
                }
                showScreen(27);
                return;
            case 7:
                showScreen(6);
                return;
            case 8:
                if (command == cmdYes) {
                    // Settings and scores are written before openUrl is called.
                    saveSettings(-1);
                    saveScores(-1);
                    openUrl(((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                    showScreen(5);
                    return;
                }
                break;
            case 23:
                if (command == cmdYes) {
                    saveSettings(-1);
                    // Scores are saved only while online play is enabled. Everything is saved
                    // before shutdown and destroyApp.
                    if (!onlineDisabled) {
                        saveScores(-1);
                    }
                    shutdown();
                    GameMidlet.getInstance().destroyApp(true);
                    return;
                }
                break;
            case 25:
                if (command == cmdYes) {
                    startRequested = true;
                    if (isOnlineAvailable() && !onlineDisabled) {
                        playerName = getStoredName(false);
                        prepareGame();
                        setState(13);
                        return;
                    }
                    showScreen(26);
                    return;
                }
                if (command == cmdNo) {
                    showScreen(5);
                    return;
                }
                break;
            case 26:
                if (command == cmdOk) {
                    // An empty name keeps the entry screen open.
                    if (userName.length > 0) {
                        // playerName is set to the same array as userName, not a copy, so later
                        // edits to userName also show through playerName.
                        playerName = userName;
                        prepareGame();
                        setState(13);
                        return;
                    }
                    break;
                }
                if (command == cmdClear) {
                    deleteNameChar();
                    return;
                }
                if (command == cmdBack) {
                    showScreen(5);
                    return;
                }
                break;
            default:
                if (isOnlineAvailable()) {
                    switch (screenId) {
                        case 28:
                            if (command == cmdRetry) {
                                dismissWait();
                                showScreen(returnScreenId);
                                return;
                            }
                            break;
                        case 29:
                            {
                                int selected;
                                if ((selected = sprite.getSelected()) == 0) {
                                    onlineDisabled = false;
                                    setState(3);
                                    break;
                                }
                                if (selected == 1) {
                                    onlineDisabled = true;
                                    setState(3);
                                }
                                return;
                            }
                        case 30:
                            if (command == cmdSelect) {
                                int selected;
                                if ((selected = sprite.getSelected()) == 0) {
                                    showScreen(31);
                                    break;
                                }
                                onlineDisabled = true;
                                setState(3);
                                return;
                            }
                            break;
                        case 31:
                            if (command == cmdSelect) {
                                if (!getCarrierCode().equals("CNG")) {
                                    onlineClient.login(new String(userName), null, this);
                                    startWait(31, 31);
                                    return;
                                }
                                showScreen(32);
                                return;
                            }
                            if (command == cmdClear) {
                                deleteNameChar();
                                return;
                            }
                            if (command == cmdBack) {
                                showScreen(30);
                                return;
                            }
                            break;
                        case 32:
                            if (command == cmdSelect) {
                                onlineClient.login(new String(userName), new String(password), this);
                                startWait(32, 32);
                                return;
                            }
                            if (command == cmdClear) {
                                deletePasswordChar();
                                return;
                            }
                            if (command == cmdBack) {
                                showScreen(31);
                                return;
                            }
                            break;
                        case 36:
                            if (command == cmdSelect) {
                                int selected = sprite.getSelected();
                                onlineClient.requestRankings(10 - selected, this);
                                startWait(36, 36);
                                return;
                            }
                            showScreen(41);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void startWait(int pendingAction, int returnScreenId) {
        // Both fields are stored before showScreen(28) because createWaitMenu reads returnScreenId
        // while building. pendingAction selects what onExpired repeats: 0 upload, 3 account
        // refresh, 29 account check, 31/32 login, 36 rankings, 56 sync.
        this.pendingAction = pendingAction;
        this.returnScreenId = returnScreenId;
        showScreen(28);
    }

    private Sprite createWaitMenu() {
        // A returnScreenId of -1 builds the wait screen without a Retry command. It must be set
        // before this runs, which startWait does.
        buildLevel(28, -3, null, -3, returnScreenId == -1 ? -3 : -1, null, returnScreenId == -1 ? null : cmdRetry);
        addLevelItem(28, 0, formatItemLabel(86, helpTexts, 1), (char[][]) null, -1);
        Sprite sprite;
        (sprite = finishLevel()).setLimit(60000);
        return sprite;
    }

    private void reloadScreen() {
        showScreen(currentScreenId);
    }

    /**
     * Moving between the name and password fields applies only to carrier "CNG", the only one with
     * a password screen.
     */
    private void nextLoginField() {
        if (currentScreenId == 31) {
            if (!getCarrierCode().equals("CNG")) {
                return;
            }
            showScreen(32);
        }
    }

    private void previousLoginField() {
        if (currentScreenId == 32) {
            if (!getCarrierCode().equals("CNG")) {
                return;
            }
            showScreen(31);
        }
    }

    private static boolean hasCatalogUrl() {
        // getAppProperty returns null when the descriptor lacks the property, and then no catalog
        // link is offered.
        if (((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL") != null) {
            return true;
        }
        return false;
    }

    private void addScore(char[] name, int score) {
        selectedIndex = insertScore(name, score);
        // Scores are saved only when the new score made the table and online play is enabled.
        if (selectedIndex != -1 && !onlineDisabled) {
            saveScores(-1);
        }
    }

    // Returns the 1-based rank of the inserted entry, or -1 if the score did not make the table.
    private int insertScore(char[] name, int score) {
        int rank = -1;
        int k = 0;
        // Entries are kept in descending score order, and a score equal to an existing one goes
        // below it, so older ties keep their place. Both arrays are shifted down by one from k and
        // the last entry falls off. With ids {500, 300, 100}, a score of 300 lands at index 2,
        // returns rank 3 and drops the 100. If no entry is lower, the table is left unchanged and
        // -1 is returned.
        while (k < itemIds.length) {
            if (score <= itemIds[k]) {
                k++;
                continue;
            }
            // The copy length uses each array's own length minus k minus 1, so itemTexts and
            // itemIds must be the same size. At the last index the length is 0 and the slot is
            // simply overwritten.
            System.arraycopy(itemTexts, k, itemTexts, k + 1, itemTexts.length - k - 1);
            System.arraycopy(itemIds, k, itemIds, k + 1, itemIds.length - k - 1);
            itemTexts[k] = name;
            itemIds[k] = score;
            rank = k + 1;
            break;
        }
        return rank;
    }

    private char[] formatScoreEntry(int rank, char[] name, int score) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(rank);
        // The rank, label and name are joined by non-breaking spaces, and only the gap before the
        // score is a plain space. The name is cut to fit 6 units. Rank 3 with a score of 1200
        // gives the rank, the labels and the name, followed by " 1200".
        buffer.append(formatItemLabel(80, helpTexts, 1));
        buffer.append("\u00a0");
        buffer.append(fitText(name, 6));
        buffer.append("\u00a0");
        buffer.append(formatItemLabel(79, helpTexts, 1));
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    private int countScores() {
        int count;
        // Counting stops at the first empty name or at 10. The score table is filled from the top
        // with no gaps.
        for (count = 0; count < 10 && itemTexts[count] != null; count++) {}
        return count;
    }

    private void updateTextWidth() {
        // Text uses 95% of the screen width; a width of 240 gives 228.
        textWidth = width * 95 / 100;
    }

    private void layoutSprite(Sprite sprite, int previousType) {
        switch (sprite.getType()) {
            case -9:
            case -8:
                {
                    // Each title line costs the font height plus 3 px. Two lines at height 12 take
                    // 30 px of contentHeight.
                    int linesHeight = sprite.getLines() == null ? 0 : font.getLineHeight() * sprite.getLines().length + 3 * sprite.getLines().length;
                    int footerHeight = 0;
                    if (sprite.getType() == -9) {
                        // Only type -9 reserves room for the footer lines, at the same height per
                        // line as the title.
                        footerHeight = footerLines.length * (font.getLineHeight() + 3);
                    }
                    int unusedA = 0;
                    int unusedB = 0;
                    short frameSpace = Sprite.frameData[frameSprite.getHeader()[0] + 20 + 4];
                    contentHeight = height - linesHeight - footerHeight - getSoftkeyHeight() - 3 - frameSpace;
                    break;
                }
            case -5:
            case -4:
            case -2:
                {
                    short bodySpace = 0;
                    short[] data;
                    int base;
                    int offset;
                    if (sprite.getType() != -2 && sprite.getType() != -4 && sprite.getType() != -5) {
                        if (sprite.getType() == 0) {
                            data = Sprite.frameData;
                            base = bodySprite.getHeader()[2];
                            offset = 35;
                            bodySpace = data[base + offset + 3];
                        }
                    } else {
                        data = Sprite.frameData;
                        base = softkeyPanel.sprite.getHeader()[2];
                        offset = 0;
                        bodySpace = data[base + offset + 3];
                    }
                    int linesHeight = sprite.getLines() == null ? 0 : font.getLineHeight() * sprite.getLines().length + 3 * sprite.getLines().length;
                    int unused = 0;
                    short frameSpace = 0;
                    int margin;
                    if (sprite.getType() != -2 && sprite.getType() != -4 && sprite.getType() != -5) {
                        margin = this.bottomMargin;
                    } else {
                        frameSpace = Sprite.frameData[frameSprite.getHeader()[0] + 20 + 4];
                        margin = 9;
                    }
                    int gap = margin;
                    // The available height is the screen height minus the title lines, the frame
                    // and body spacing from frameData, the softkey bar, and the margin.
                    contentHeight = height - linesHeight - frameSpace - bodySpace - getSoftkeyHeight() - gap;
                    break;
                }
            case -3:
                {
                    int unused = 0;
                    // Here the margin is counted twice, once above and once below the content.
                    int margin = sprite.getType() == -2 ? (int) Sprite.frameData[frameSprite.getHeader()[0] + 20 + 4] : this.topMargin;
                    contentHeight = height - margin * 2 - getSoftkeyHeight();
                    break;
                }
            case 0:
            case 1:
                {
                    int unused = 0;
                    short bodySpace = Sprite.frameData[bodySprite.getHeader()[2] + 35 + 3];
                    int linesHeight = sprite.getLines() == null ? 0 : font.getLineHeight() * sprite.getLines().length + 3 * sprite.getLines().length;
                    contentHeight = height - linesHeight - getSoftkeyHeight() - this.topMargin - bodySpace;
                    break;
                }
            case 2:
            case 3:
            case 4:
                {
                    short bodySpace = 0;
                    if (sprite.getTag() != null) {
                        // This tag is the variant stored by createOptionMenu, and a screen without
                        // a tag gets no body spacing.
                        int variant = (Integer) sprite.getTag();
                        bodySpace = Sprite.frameData[bodySprite.getHeader()[2] + variant * 7 + 3];
                    }
                    int margin = this.topMargin;
                    contentHeight = height - margin - getSoftkeyHeight() - bodySpace;
                    break;
                }
            default:
                break;
        }
        // The scroll position survives only when the previous screen had one of these types. Any
        // other previous type starts the new screen scrolled to the top.
        if (previousType != -1 && previousType != -2 && previousType != 0 && previousType != -4 && previousType != -5) {
            resetScroll();
        }
        if (sprite.getType() != -2 && sprite.getType() != -2 && sprite.getType() != 0 && sprite.getType() != -4 && sprite.getType() != -5) {
            // Scrolling works in steps of one text line (font height + 3) over the content height
            // less a border on each side.
            setupScroll(contentHeight - 2 * getBorder(), sprite.getLineCount(), font.getLineHeight() + 3, 0, false);
        }
    }
}
