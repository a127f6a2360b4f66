package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: text and number entry, scroll state, menu pages and sound playback.
public final class GameCallback extends FullCanvas implements Runnable {
    public int cellW;
    public int cellH;
    private int maxNumberLength;
    private int maxTextLength;
    public char[][] keyChars;
    public char[] digitChars;
    private int keyTimer;
    private int currentKey;
    private int keyCharIndex;
    private char[] textInput;
    private char[] numberInput;
    private boolean textEdited;
    // Eight shorts per level: position, visible items, max position, item size,
    // item count, previous position, key mode, paging flag.
    private short[] animationData;
    private int animationLevel;
    private Sprite currentSprite;
    private Sprite pendingSprite;
    private int currentLevel;
    private long slideTimer;
    private long idleTimer;
    private Vector levelEntries;
    private Object leftSoftKey;
    private Object rightSoftKey;
    public int currentTrack;
    public int trackTime;
    private int[] trackVolumes;
    public Vector activePlayers;
    public byte[][] trackData;
    public Player[] players;
    public String[] trackTypes;
    public Object soundLock;
    public boolean soundEnabled;
    private Object keyLock;
    private int[] liveKeys;
    private int[] frameKeys;
    public Thread thread;
    public Object threadLock;
    public boolean storesRead;
    private int frameCount;
    private char[][] overlayLines;
    private Sprite smallFont;
    private int[] stateStack;
    private int stackTop;
    private boolean initialized;
    private volatile int pauseState;
    private Object syncLock;
    private int maxCodeLength;
    private Vector commandCodes;
    private StringBuffer typedCode;
    private int pendingCommand;
    private boolean loadPaused;
    private int[] loadSteps;
    private int loadHead;
    private int loadPending;
    private int loadQueued;
    private int progressBase;
    private boolean progressHeld;
    private long frameStartTime;
    public Image bufferImage;
    public Graphics bufferGraphics;
    private char[] displayText;
    private boolean onlineDisabled;
    private RequestThread requestThread;
    private char[] messageText;
    private int statusValue;
    private Sprite rankings;
    private int actionInFlight;
    private int queuedAction;
    private int languageIndex;
    private int[] offsets;
    private int swapDistance;
    private int fractionMs;
    private int matchedCount;
    private byte[] cellFlags;
    private byte[] cellStates;
    private byte[] columnFills;
    private int placementLimit;
    private int placedCount;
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
    private int bonusMoves;
    private boolean scoreHighlighted;
    private int swapTimer;
    private int cursorCell;
    private int cursorFrom;
    private int firstX;
    private int firstY;
    private int bestTotal;
    private int fromY;
    private int swapDirection;
    private int cursorTo;
    private int secondX;
    private int secondY;
    private int hasExtras;
    private int itemCount;
    private boolean[] historyWasMatch;
    private byte[] historyCells;
    private int historyIndex;
    private Slider animator;
    private int animationX;
    private int animationY;
    private int boardMode;
    private int overlayState;
    private int bonusTimer;
    private int bonusPoints;
    private int[] flyingX;
    private int[] flyingY;
    private int[] animVelocity;
    private int[] animTargets;
    private int[] fallTypes;
    private int fallIndex;
    private boolean hintsReady;
    private int jewelBoardX;
    private int jewelBoardY;
    private boolean spotlightActive;
    private int spotlightCell;
    private boolean moved;
    private boolean reverse;
    private int gameState;
    private int summaryStep;
    private int savedGameState;
    private static int mode;
    public static boolean debugMode;
    private char[][] levelTextLines;
    private byte[] layoutRowData;
    private byte[] layoutColumnData;
    private int cellCount;
    private byte[] cardValues;
    private byte[] cardSuits;
    private byte[] cardFace;
    private byte[] cardSuit;
    private byte[] cardFlags;
    private boolean matchByValue;
    private boolean matchBySuit;
    private boolean savedFlagC;
    private int initialCount;
    private int slotCount;
    private int pathCount;
    private int remainingDeal;
    private boolean animating;
    private int dealIndex;
    private int selectedCell;
    private int boardCardCount;
    private Sprite cardImages;
    private Sprite buttonSprites;
    private boolean spriteBankLoaded;
    private int spriteBankId;
    private byte[] slotPosX;
    private byte[] slotPosY;
    private short[] attachedCards;
    private int currentSlot;
    private int deckPosX;
    private int deckPosY;
    private int autoPlayMode;
    private int autoPlayLevel;
    private Sprite mainBank;
    private Sprite backgroundBank;
    private int backgroundBankFrames;
    private int footerHeight;
    private int boardScaleNum;
    private int baseWidth;
    private int rowScaleNum;
    private int rowScaleDen;
    private String backgroundPath;
    private Image backgroundImage;
    private int bgFrameStart;
    private int bgFrameEnd;
    private int bgFrameMid;
    private int frameIndex;
    private static boolean cheatMode;
    private int boardCols2;
    private int boardRows;
    private int cardBoardX;
    private int cardBoardY;
    private boolean allPilesDone;
    private boolean canFinish;
    private int layoutId;
    private int comboMultiplier;
    private int bonusScore;
    private int lastFlag;
    private int deckCount;
    private int lastBonus;
    private short[] cardTiles;
    private int[] cardOrder;
    private short[][] animFrames;
    private byte[] historyCounts;
    private byte[] cellMarks;
    private int[] cellScores;
    private boolean[] cellLocked;
    private boolean[] cellSelected;
    private boolean[] cellHidden;
    private byte[] cellLinks;
    private int[] cellGroups;
    private byte[] cellColors;
    private int historyTop;
    private int bestScore;
    private int redoRemaining;
    private int[] hintTimes;
    private int[] hintIndexes;
    private int[] animStartX;
    private int[] animStartY;
    private int[] animEndX;
    private int[] animEndY;
    private int[] effectType;
    private int[] animElapsed;
    private int[] animCards;
    private int[] animDelay;
    private int animSlot;
    private int animTarget;
    private int animSource;
    private int boardSnapshot;
    private int[] rowCounts;
    private int[] colCounts;
    private int[] diagCounts;
    private Slider cardAnimator;
    private Slider cursorAnimation;
    private Slider cardBackSprite;
    private int hintIndex;
    private boolean hintActive;
    private char[][] summaryTitle;
    private char[][] scoreLines;
    private char[][] bodyRows;
    private char[][] summaryBonus;
    private char[][] detailRows;
    private char[][] extraLines;
    private char[][] bestLines;
    private char[][] summaryMultiplier;
    private char[][] levelRows;
    private char[][] extraLinesB;
    private int summaryLineCount;
    private int panelLimit;
    private Random random;
    private int[] cellOffsets;
    private int playableCount;
    private int idleCount;
    private boolean[] tutorialSeen;
    private boolean[] tutorialShown;
    private boolean bonusEnabled;
    public int elapsedTicks;
    public int boardY;
    public int tutorialTopic;
    public int tutorialCell;
    private int dialogMode;
    private char[][] dialogText;
    private char[][] tipRows;
    private boolean confirmPending;
    private int confirmCount;
    private int textWidth;
    private int textHeight;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private Object savedMenuTitle;
    private Object savedMenuSelection;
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
    private boolean previewDirty;
    private int barLeftGap;
    private int barRightGap;
    private int barStep;
    private int hintIconWidth;
    private int leftWidthB;
    private int leftWidthC;
    private int leftWidthD;
    private int leftWidth;
    private int rightWidthA;
    private int rightWidthB;
    private int redoIconHeight;
    private int levelIconHeight;
    private int bottomBarHeight;
    private int counterPad;
    private int soundRight;
    private int hintKey;
    private int keyBack;
    public int[] freeCells;
    public int freeCellIndex;
    public int animationTime;
    public boolean scrollOpen;
    public boolean cursorActive;
    private boolean showBonusLines;
    private boolean disposed;
    private boolean pauseRequested;
    private boolean awaitingDeal;
    private char[][] stringTable;
    private char[][] helpLines;
    private int questLevel;
    private int[] columnLimits;
    private int finalScore;
    private char[][] hintTextA;
    private char[][] hintTextB;
    private boolean[] columnFull;
    private boolean pendingSave;
    private int pageIndex;
    private int fieldCount;
    private int columnIndex;
    private int firstLocked;
    private boolean levelCleared;
    private boolean hasSavedGame;
    private int[] bestScores;
    private char[][] fieldNames;
    private byte[] cellCoords;
    private int[] levelLayout;
    private int cellWidth;
    private int cellHeight;
    private boolean questMode;
    private int blinkTimer;
    private boolean blinkOn;
    private Slider pageTurnAnimation;
    private Sprite popupNode;
    private int savedCursor;
    private boolean popupLeft;
    private boolean popupActive;
    private int[] highScores;
    private char[][] highScoreNames;
    private int selectedIndex;
    private char[][] helpTexts;
    private Image background;
    private Image splashImage;
    private boolean hasFrame;
    private int pendingAction;
    private int returnScreenId;
    private int countdown;
    private int lastChoice;
    private char[][] footerLines;
    private int blockHeight;
    private int blockWidth;
    private char[][] buttonTexts;
    private Sprite font;
    private Sprite accentFont;
    private Sprite logoFont;
    private Image logoImage;
    private Image image5;
    private Sprite menuElements;
    private Sprite wildCardElements;
    private Sprite storyPictures;
    private Slider titleAnimation;
    private int titleIdleTime;
    public Object cmdOk;
    public Object cmdBack;
    public Object cmdSelect;
    public Object cmdYes;
    public Object cmdNo;
    public Object cmdCancel;
    public Object cmdMenu;
    public Object cmdClear;
    public Object cmdRatingOk;
    public Object cmdUndo;
    public Object cmdExit;
    public Object cmdCancelWait;
    private char[] playerName;
    private boolean[] completed;
    private int marginX;
    private int topMargin;
    private int buttonHeight;
    private int buttonHeight2;
    private int panelHeight2;
    private int logoTime;
    private Random storyRandom;
    private int storyPicture;
    private Sprite parchmentSprites;
    private Slider selectorAnimation;
    private Sprite menuSelector;
    private int interruptedMenuId;

    static {
        initStatics();
    }

    public GameCallback() {}

    private void refreshScreen() {
        // serviceRepaints blocks until the pending paint has run, so the screen is up to date on
        // return.
        this.repaint();
        this.serviceRepaints();
    }
    
    private void updateSize() {
        this.cellW = this.getWidth();
        this.cellH = this.getHeight();
    }
    
    private GameCallback(final Object o) {
        this();
        // cellW and cellH take the full canvas size.
        this.updateSize();
    }
    
    private void computeScrollThreshold() {
        this.digitChars = "0123456789".toCharArray();
        (this.keyChars = new char[10][])[0] = "0_".toCharArray();
        this.keyChars[1] = "1".toCharArray();
        this.keyChars[2] = "ABCabc2".toCharArray();
        this.keyChars[3] = "DEFdef3".toCharArray();
        this.keyChars[4] = "GHIghi4".toCharArray();
        this.keyChars[5] = "JKLjkl5".toCharArray();
        this.keyChars[6] = "MNOmno6".toCharArray();
        this.keyChars[7] = "PQRSpqrs7".toCharArray();
        this.keyChars[8] = "TUVtuv8".toCharArray();
        this.keyChars[9] = "WXYZwxyz9".toCharArray();
        this.textInput = new char[0];
        this.numberInput = new char[0];
        // Number entry holds at most 10 digits and text entry at most 15 characters. The append
        // methods drop anything beyond that.
        this.maxNumberLength = 10;
        this.maxTextLength = 15;
    }
    
    private boolean isInputReady() {
        // Returns false only while no multi-tap character is pending and the text is below
        // maxTextLength.
        if (!this.textEdited && this.textInput.length < this.maxTextLength) {
            return false;
        }
        return true;
    }
    
    private boolean backspaceInput() {
        boolean removed = false;
        if (this.textInput.length != 0) {
            final char[] shorter = new char[this.textInput.length - 1];
            System.arraycopy(this.textInput, 0, shorter, 0, this.textInput.length - 1);
            this.textInput = shorter;
            this.retryState();
            removed = true;
            // Clearing currentKey makes the next press start a new character. Otherwise it would
            // cycle and overwrite the character before the removed one.
            this.keyCharIndex = 0;
            this.currentKey = -1;
        }
        return removed;
    }
    
    /**
     * Unlike backspaceInput, this leaves currentKey alone because number entry never sets it.
     */
    private boolean backspaceSecondary() {
        boolean removed = false;
        if (this.numberInput.length != 0) {
            final char[] shorter = new char[this.numberInput.length - 1];
            System.arraycopy(this.numberInput, 0, shorter, 0, this.numberInput.length - 1);
            this.numberInput = shorter;
            this.retryState();
            removed = true;
        }
        return removed;
    }

    private void handleKeys(final int elapsed) {
        if (this.resolveKey(15)) {
            this.returnToName();
            return;
        }
        if (this.resolveKey(16)) {
            this.advanceToConfirm();
            return;
        }
        if (this.resolveKey(17)) {
            this.backspaceInput();
            return;
        }
        for (int i = 0; i < this.keyChars.length; ++i) {
            if (this.resolveKey(0 + i)) {
                if (this.currentKey == i) {
                    // Pressing the same key again cycles through its row and overwrites the last
                    // character instead of adding one. Presses of key 2 give 'A', 'B', 'C', 'a',
                    // 'b', 'c', '2', and the eighth press wraps back to 'A'.
                    this.keyCharIndex = (this.keyCharIndex + 1) % this.keyChars[this.currentKey].length;
                    this.replaceLastChar(this.keyChars[this.currentKey][this.keyCharIndex]);
                }
                else if (this.textInput.length < this.maxTextLength) {
                    this.currentKey = i;
                    this.keyCharIndex = 0;
                    this.textEdited = true;
                    this.appendInput(this.keyChars[i][0]);
                    this.retryState();
                }
                // Any press restarts the commit timer, so the cycling window is measured from the
                // latest press.
                this.keyTimer = 0;
            }
        }
        this.keyTimer += elapsed;
        // After a second without key presses the current character is committed.
        if (this.keyTimer > 1000) {
            this.keyTimer = 0;
            this.currentKey = -1;
            this.keyCharIndex = 0;
            this.textEdited = false;
            this.retryState();
        }
    }
    
    private void handleNavKeys() {
        if (this.resolveKey(15)) {
            this.returnToName();
            return;
        }
        if (this.resolveKey(16)) {
            this.advanceToConfirm();
            return;
        }
        if (this.resolveKey(17)) {
            this.backspaceSecondary();
            return;
        }
        // Digits go in one per press, with no cycling and no timer.
        for (int i = 0; i < this.digitChars.length; ++i) {
            if (this.resolveKey(0 + i)) {
                this.appendSecondary(this.digitChars[i]);
                this.retryState();
            }
        }
    }
    
    /**
     * Precondition: textInput is not empty.
     */
    private void replaceLastChar(final char c) {
        this.textInput[this.textInput.length - 1] = c;
        this.retryState();
    }
    
    private void appendInput(final char c) {
        // At the limit the character is silently dropped. Otherwise textInput is replaced by a new
        // array one longer.
        if (this.textInput.length < this.maxTextLength) {
            final char[] longer = new char[this.textInput.length + 1];
            System.arraycopy(this.textInput, 0, longer, 0, this.textInput.length);
            longer[this.textInput.length] = c;
            this.textInput = longer;
        }
    }
    
    private void appendSecondary(final char c) {
        if (this.numberInput.length < this.maxNumberLength) {
            final char[] longer = new char[this.numberInput.length + 1];
            System.arraycopy(this.numberInput, 0, longer, 0, this.numberInput.length);
            longer[this.numberInput.length] = c;
            this.numberInput = longer;
        }
    }
    
    private void clearCurrentKey() {
        this.currentKey = -1;
    }
    
    /**
     * The arguments are ignored. Each longer constructor runs the shorter one and adds its own
     * setup step.
     */
    private GameCallback(final Object o, final Object o2) {
        this(null);
        this.clearCurrentKey();
    }
    
    private void initAnimation() {
        // -1 means no scroll level is active.
        this.animationLevel = -1;
        this.animationData = new short[40];
    }
    
    private void startAnimation(final int visibleSize, final int itemCount, final int itemSize, final int keyMode, final boolean paging) {
        // Nesting stops at level 4 because animationData holds only 40 shorts, so levels run 0 to
        // 4. A sixth call reuses level 4 and overwrites it.
        this.animationLevel = Math.min(this.animationLevel + 1, 4);
        final int base = this.animationLevel * 8;
        if (itemSize != 0) {
            this.animationData[base + 1] = (short)(visibleSize / itemSize);
            // maxPosition is the last start index that still fills the view. Example: visibleSize
            // 100, itemSize 20 and itemCount 12 give 5 visible items and maxPosition 7. With fewer
            // items than fit, it goes negative and the down key never moves.
            this.animationData[base + 2] = (short)(itemCount - this.animationData[base + 1]);
        }
        else {
            this.animationData[base + 2] = (this.animationData[base + 1] = 0);
        }
        this.animationData[base + 3] = (short)itemSize;
        this.animationData[base + 4] = (short)itemCount;
        this.animationData[base + 0] = 0;
        this.animationData[base + 5] = 0;
        this.animationData[base + 7] = (short)(paging ? 1 : 0);
        this.animationData[base + 6] = (short)keyMode;
    }
    
    private void stepBackAnimation() {
        // The level never drops below 0. After the first startAnimation, the "no level" case of -1
        // returns only through initAnimation.
        this.animationLevel = Math.max(this.animationLevel - 1, 0);
    }
    
    private void updateAnimation() {
        if (this.animationLevel != -1) {
            final int base = this.animationLevel * 8;
            final int alternateKeys = (this.animationData[base + 6] == 1) ? 1 : 0;
            int position = this.animationData[base + 0];
            final int maxPosition = this.animationData[base + 2];
            int previous = this.animationData[base + 5];
            final int itemCount = this.animationData[base + 4];
            final int visibleItems = this.animationData[base + 1];
            final int paging = (this.animationData[base + 7] == 1) ? 1 : 0;
            // Key mode 1 scrolls with codes 18 and 17 instead of 16 and 15.
            if (this.resolveKey((alternateKeys != 0) ? 18 : 16)) {
                previous = position;
                if (position < maxPosition) {
                    position = Math.min(position + 1, maxPosition);
                }
            }
            else if (this.resolveKey((alternateKeys != 0) ? 17 : 15)) {
                previous = position;
                position = Math.max(position - 1, 0);
            }
            else if (paging != 0 && this.resolveKey(14)) {
                previous = position;
                if (position < itemCount - visibleItems) {
                    position = Math.min(position + visibleItems, itemCount - 1);
                }
            }
            // previous changes only on a scroll key press, even if position did not move. With no
            // press it keeps the value from the last press.
            this.animationData[base + 5] = (short)previous;
            this.animationData[base + 0] = (short)position;
        }
    }
    
    private boolean isAnimationAtEnd() {
        if (this.animationLevel != -1) {
            boolean atEnd = false;
            final int base = this.animationLevel * 8;
            // This is true once the view reaches the last item. It is also true when all items
            // fit, since the bound is then 0 or less.
            if (this.animationData[base + 0] >= this.animationData[base + 4] - this.animationData[base + 1]) {
                atEnd = true;
            }
            return atEnd;
        }
        // With no level started, both the end check and the start check report true.
        return true;
    }
    
    private boolean isAnimationAtStart() {
        return this.animationLevel == -1 || this.animationData[this.animationLevel * 8 + 0] == 0;
    }
    
    /**
     * This takes the same page step as the paging key but reads no key. It needs an active level:
     * with animationLevel -1 the base is -8 and the array access throws. animationValue,
     * animationStep and the position getter and setter have the same precondition.
     */
    private void snapAnimation() {
        final int base = this.animationLevel * 8;
        int position = this.animationData[base + 0];
        final int itemCount = this.animationData[base + 4];
        final int visibleItems = this.animationData[base + 1];
        final int previous = position;
        if (position < itemCount - visibleItems) {
            position = Math.min(position + visibleItems, itemCount - 1);
        }
        this.animationData[base + 5] = (short)previous;
        this.animationData[base + 0] = (short)position;
    }
    
    private int animationValue() {
        final int base = this.animationLevel * 8;
        // Position times item size, e.g. position 3 with itemSize 20 gives 60.
        return this.animationData[base + 0] * this.animationData[base + 3];
    }
    
    private int animationStep() {
        return this.animationData[this.animationLevel * 8 + 1];
    }
    
    private void setAnimationPosition(final int position) {
        this.animationData[this.animationLevel * 8 + 0] = (short)position;
    }
    
    private int getAnimationPosition() {
        return this.animationData[this.animationLevel * 8 + 0];
    }
    
    private void setupCanvas() {
        this.currentSprite = new Sprite();
        this.computeScrollThreshold();
    }
    
    private void resetBoard() {
        this.levelEntries = null;
        this.currentLevel = 0;
        this.currentSprite.setState(-1);
        this.currentSprite.setChars(null);
        this.currentSprite.setFirstRef(null, -3);
        this.currentSprite.setSecondRef(null, -3);
        this.currentSprite.setLimit(-1);
        this.currentSprite.setBase(-1);
        this.currentSprite.reset();
    }
    
    private void buildLevel(final int id, final int state, final char[] text, final int leftTarget, final int rightTarget, final Object leftLabel, final Object rightLabel) {
        this.pendingSprite = new Sprite();
        this.pendingSprite.setState(state);
        this.pendingSprite.setChars((text == null) ? null : this.layoutLines(text, null, state));
        // -3 means no reference, and the pending sprite then stores -2. resetBoard stores -3
        // directly.
        if (leftTarget != -3) {
            this.pendingSprite.setFirstRef(leftLabel, leftTarget);
        }
        else {
            this.pendingSprite.setFirstRef(null, -2);
        }
        if (rightTarget != -3) {
            this.pendingSprite.setSecondRef(rightLabel, rightTarget);
        }
        else {
            this.pendingSprite.setSecondRef(null, -2);
        }
        this.pendingSprite.setLimit(-1);
        this.pendingSprite.setBase(-1);
        this.pendingSprite.reset();
        this.pendingSprite.setExtra(null);
    }
    
    private void addLevelEntry(final int id, final int frameValue, final char[] text, final char[][] lines, final int childIndex) {
        // buildLevel must run first, because pendingSprite is null before it and again after
        // finishLevel.
        final char[][] layoutLines = this.layoutLines(text, (lines == null) ? null : lines, this.pendingSprite.getState());
        if (this.levelEntries == null) {
            this.levelEntries = new Vector(2);
        }
        this.levelEntries.addElement(layoutLines);
        // Entries are stored in pairs: the laid-out lines, then {frameValue, childIndex}.
        // finishLevel reads them two at a time.
        this.levelEntries.addElement(new int[] { frameValue, childIndex });
    }
    
    private Sprite finishLevel() {
        if (this.levelEntries != null) {
            // The frame count is half the vector size. If no entries were added, no frames are
            // allocated.
            this.pendingSprite.allocate(this.levelEntries.size() / 2);
            for (int i = 0; i < this.levelEntries.size(); i += 2) {
                final int[] entry = (int[])this.levelEntries.elementAt(i + 1);
                this.pendingSprite.setFrame(i / 2, (char[][])this.levelEntries.elementAt(i + 0), entry[0]);
                this.pendingSprite.setChildIndex(i / 2, entry[1]);
            }
            this.levelEntries = null;
        }
        // The built sprite becomes current at once. Another buildLevel is needed before more
        // entries can be added.
        this.currentSprite = this.pendingSprite;
        this.pendingSprite = null;
        return this.currentSprite;
    }
    
    private synchronized void loadLevel(final int level) {
        this.currentLevel = level;
        this.slideTimer = 0L;
        this.idleTimer = 0L;
        this.currentSprite = this.createPanel(level);
        // Slots 4 and 5 are cached as the targets for key codes 21 and 22 in updateGame2.
        this.leftSoftKey = this.currentSprite.getSlot(4);
        this.rightSoftKey = this.currentSprite.getSlot(5);
    }
    
    private void paintMenu(final Graphics graphics) {
        this.drawPage(graphics, this.currentSprite, this.currentLevel);
    }
    
    private void updateMenu(final int elapsed) {
        // State -2 turns off scrolling for the page.
        if (this.currentSprite.getState() != -2) {
            this.updateAnimation();
        }
        if (this.currentSprite.getState() == -4) {
            this.handleKeys(elapsed);
        }
        if (this.currentSprite.getState() == -5) {
            this.handleNavKeys();
        }
        // In states -4 and -5, keys 16 and 15 go to text or number entry, so frames step only in
        // other states.
        if (this.currentSprite.getState() != -4 && this.currentSprite.getState() != -5 && this.resolveKey(16)) {
            this.currentSprite.nextFrame();
        }
        if (this.currentSprite.getState() != -4 && this.currentSprite.getState() != -5 && this.resolveKey(15)) {
            this.currentSprite.previousFrame();
        }
        if (this.resolveKey(14)) {
            this.advanceLevel();
        }
        else if (this.resolveKey(21)) {
            final Object ref = this.leftSoftKey;
            if (ref != null) {
                int index;
                // A findRef result of -2 advances as key 14 would, -1 passes the reference to
                // routeEntry, and any other value is the level to load.
                if ((index = this.currentSprite.findRef(ref)) == -2 && ref != null) {
                    this.advanceLevel();
                }
                else if (index == -1) {
                    this.routeEntry(this.currentSprite, this.currentLevel, ref);
                }
                else {
                    this.loadLevel(index);
                }
            }
        }
        else if (this.resolveKey(22)) {
            final Object ref = this.rightSoftKey;
            if (ref != null) {
                int index;
                if ((index = this.currentSprite.findRef(ref)) == -2 && ref != null) {
                    this.advanceLevel();
                }
                else if (index == -1) {
                    this.routeEntry(this.currentSprite, this.currentLevel, ref);
                }
                else {
                    this.loadLevel(index);
                }
            }
        }
        // The timers are increased after any level change above, so a level loaded in this call
        // starts with one elapsed step already counted.
        this.slideTimer += elapsed;
        this.idleTimer += elapsed;
        // Element 5 of slot 0 is the delay before advanceSlide, and element 6 the delay before
        // advanceIdle, both in the units of elapsed. A value of -1 disables each.
        final int slideDelay = ((int[])this.currentSprite.getSlot(0))[5];
        if (slideDelay != -1 && this.slideTimer >= slideDelay) {
            this.advanceSlide(this.currentLevel);
            this.slideTimer = 0L;
        }
        final int idleDelay = ((int[])this.currentSprite.getSlot(0))[6];
        if (idleDelay != -1 && this.idleTimer >= idleDelay) {
            this.idleTimer = 0L;
            this.advanceIdle(this.currentLevel);
        }
    }
    
    private void advanceLevel() {
        final int next;
        // Slot 3 maps the current index to the next level. A value of -1 sends the page to
        // dispatchPanel instead.
        if ((next = ((int[])this.currentSprite.getSlot(3))[this.currentSprite.getIndex()]) == -1) {
            this.dispatchPanel(this.currentSprite, this.currentLevel);
        }
        else {
            this.loadLevel(next);
        }
    }
    
    private GameCallback(final Object o, final Object o2, final Object o3) {
        this(null, null);
    }
    
    private GameCallback(final Object o, final Object o2, final Object o3, final Object o4) {
        this(null, null, null);
    }
    
    private void initSounds(final int trackCount, final int options) {
        this.trackTypes = new String[trackCount];
        this.trackData = new byte[trackCount][];
        this.players = new Player[trackCount];
        this.trackVolumes = new int[trackCount];
        this.activePlayers = new Vector();
        // -1 means no current track.
        this.currentTrack = -1;
        this.soundLock = new Object();
    }
    
    private boolean isSoundLoaded(final int track) {
        return this.players[track] != null;
    }
    
    private boolean setTrackData(final byte[] data, final String type, final int track) {
        this.trackData[track] = data;
        this.trackTypes[track] = type;
        return true;
    }
    
    private boolean loadSound(final String resource, final String type, final int track) {
        try {
            return this.setTrackData(GameMidlet.readResource(resource), type, track);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static Player createPlayer(final InputStream inputStream, final String type) {
        Player player;
        try {
            player = Manager.createPlayer(inputStream, type);
        }
        catch (Exception ex) {
            player = null;
        }
        return player;
    }
    
    private void pauseCurrentTrack() {
        // This does nothing until initAudio has created soundLock. stopTrack and closePlayer make
        // no such check.
        if (this.soundLock != null) {
            // Java monitors are reentrant, so stopTrack taking soundLock again inside this block
            // does not block.
            synchronized (this.soundLock) {
                this.stopTrack(this.currentTrack);
            }
        }
    }
    
    /**
     * All players are closed before any is rebuilt. Each new player reads a fresh
     * ByteArrayInputStream over the stored bytes, so the same data can be loaded again.
     */
    private void reloadPlayers() {
        if (this.players != null) {
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] != null) {
                    this.closePlayer(i);
                }
            }
            for (int j = 0; j < this.players.length; ++j) {
                if (this.trackData[j] != null) {
                    // A track whose player cannot be created is left null here.
                    this.players[j] = createPlayer(new ByteArrayInputStream(this.trackData[j]), this.trackTypes[j]);
                }
            }
        }
    }
    
    private void closePlayer(final int track) {
        synchronized (this.soundLock) {
            try {
                // If stop or close throws, the remaining steps are skipped: the slot keeps its
                // player and currentTrack is unchanged.
                this.activePlayers.removeElement(this.players[track]);
                this.players[track].stop();
                this.players[track].close();
                this.players[track] = null;
                if (this.currentTrack == track) {
                    this.currentTrack = -1;
                }
            }
            catch (Exception ex) {}
        }
    }
    
    private void stopTrack(final int track) {
        synchronized (this.soundLock) {
            this.rewindTrack(track);
        }
    }
    
    private void stopCurrentTrack() {
        if (this.soundLock != null) {
            synchronized (this.soundLock) {
                this.rewindTrack(this.currentTrack);
            }
        }
    }
    
    private void setVolume(final int track, final int volume) {
        // Only records the value; no player is changed here.
        this.trackVolumes[track] = volume;
    }
    
    private void setMuted(final boolean enabled) {
        // true only sets soundEnabled, while false also rewinds the current track.
        if ((this.soundEnabled = enabled) == false) {
            this.stopCurrentTrack();
        }
    }
    
    private void rewindTrack(final int track) {
        // -1 means no track. For any other value, currentTrack and trackTime are cleared even if
        // stop or setMediaTime throws, and whichever track was passed.
        if (track != -1) {
            try {
                final Player player;
                (player = this.players[track]).stop();
                player.setMediaTime(0L);
            }
            catch (Exception ex) {}
            this.currentTrack = -1;
            this.trackTime = 0;
        }
    }


   /**
    * Plays only while paused is true, which enableSound sets. Players are built lazily from the
    * stored bytes using the matching content type.
    */
   private void playSound(int index, int priority) {
      if (this.soundEnabled && (this.players[index] != null || this.trackData[index] != null)) {
         synchronized(this.soundLock) {
            // A started track (state 400) of equal or higher priority is not interrupted.
            if (this.currentTrack != -1 && this.players[this.currentTrack].getState() == 400 && this.trackTime >= priority) {
               return;
            }

            if (this.players[index] == null && this.trackData[index] != null) {
               // at most seven players are kept; the oldest one is closed first
               if (this.activePlayers.size() == 7) {
                  Object oldest = this.activePlayers.elementAt(0);

                  for(int slot = 0; slot < this.players.length; ++slot) {
                     if (this.players[slot] == oldest) {
                        this.closePlayer(slot);
                        break;
                     }
                  }
               }

               this.players[index] = this.createPlayer(new ByteArrayInputStream(this.trackData[index]), this.trackTypes[index]);
            }

            this.rewindTrack(this.currentTrack);
            this.currentTrack = index;
            this.trackTime = priority;

            try {
               // effects is kept in order of use, with the most recent player last, so the
               // eviction above closes the least recently played one.
               if (this.activePlayers.size() == 0 || this.activePlayers.elementAt(this.activePlayers.size() - 1) != this.players[index]) {
                  this.activePlayers.removeElement(this.players[index]);
                  this.activePlayers.addElement(this.players[index]);
               }

               // Failures here are ignored because some players refuse these calls in certain
               // states.
               try {
                  this.players[index].setLoopCount(1);
                  this.players[index].setMediaTime(0L);
               } catch (Exception e) {
               }

               try {
                  this.players[index].realize();
                  VolumeControl control = (VolumeControl)this.players[index].getControl("VolumeControl");
                  if (control != null) {
                     control.setLevel(this.trackVolumes[index]);
                  }
               } catch (IllegalStateException e) {
               }

               this.players[index].start();
               if (this.players[index] != null) {
                  VolumeControl volume = (VolumeControl)this.players[index].getControl("VolumeControl");
                  if (volume != null) {
                     volume.setLevel(this.trackVolumes[index]);
                  }
               }
            } catch (Exception e) {
               // Any failure while starting stops the current track instead of leaving it half set
               // up.
               this.stopCurrentTrack();
            }
         }
      }

      if (this.currentTrack != -1 && this.trackTypes[this.currentTrack] == "audio/midi") {
         try {
            Thread.sleep(250L);
            return;
         } catch (Exception e) {
            return;
         }
      }

   }

   private void enableSound() {
      this.soundEnabled = true;
   }

   private static boolean saveRecord(byte[] data, String key) throws RecordStoreException {
      boolean success = true;

      try {
         try {
            // The store is deleted first, so it usually reopens empty and the record is added as
            // id 1. setRecord covers the case where the delete failed. Any failure returns false.
            RecordStore.deleteRecordStore(key);
         } catch (Exception e) {
         }

         RecordStore store = RecordStore.openRecordStore(key, true);

         try {
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   /**
    * Only record 1 is read. A missing store or any error gives null.
    */
   private static byte[] loadRecord(String key) {
      byte[] result;

      try {
         RecordStore store = RecordStore.openRecordStore(key, false);

         try {
            result = store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         result = null;
      }

      return result;
   }

   public final void showNotify() {
      this.wakeThread();
   }

   public final void hideNotify() {
      this.pauseThread();
   }

   public final void startGame() {
      this.startThread();
   }

   public final void pause() {
      this.pauseThread();
   }

   public final void destroyGame() {
      this.stopThread();
   }

   private static boolean isLocked() {
      return false;
   }

   private static void openUrl(String url) {
      try {
         GameMidlet.getInstance().platformRequest(url);
         GameMidlet.getInstance().destroyApp(true);
      } catch (Exception e) {
      }

   }

   private void initKeyState() {
      this.liveKeys = new int[23];
      this.frameKeys = new int[23];
      this.keyLock = new Object();
   }

   /**
    * Bit 27 (134217728) picks the live state array instead of the per-frame copy. A live query
    * first tries the plain code against the copy, so a press already seen this frame still counts.
    */
   private boolean resolveKey(int key) {
      // bit 27 selects the live key states instead of the copy taken each frame
      boolean down = (key & 134217728) != 0;
      int code = key & -134217729;
      int[] keysRef = down ? this.liveKeys : this.frameKeys;
      if (down) {
         if (this.resolveKey(code)) {
            return true;
         }
      }

      // A key counts as pressed only if bit 1 (pressed) is set and bit 4 is clear. Bit 4 is added
      // by updateKeys once a frame has seen the key, so a held key reports true for just one
      // frame.
      boolean pressable = (keysRef[code] & 1) != 0 && (keysRef[code] & 4) == 0;
      if (!pressable) {
         // If the key isn't pressed, keyToState may give an alternative code, which is tried with
         // the same bit 27 setting.
         if ((code = this.keyToState(code)) != -1) {
            pressable = this.resolveKey(code | key & 134217728);
         }
      }

      // Marking a live hit with bit 2 makes the press read as consumed. With bit 4 added at the
      // next updateKeys it reaches 7 and is cleared one frame later.
      if (down && pressable) {
         this.liveKeys[code] |= 2;
      }

      return pressable;
   }

   /**
    * Maps device key codes to state slots 0..22, which must stay below the array size of 23.
    * Digits map to 0..9, '*' to 10 and '#' to 11. Slots 12 and 13 are never produced, and unknown
    * keys give -1, which setKeyState ignores.
    */
   private static int mapKeyCode(int key) {
      int code;
      if (key >= 48 && key <= 57) {
         code = key - 48;
      } else {
         switch(key) {
         case -11:
            code = 20;
            break;
         case -8:
            code = 19;
            break;
         case -7:
            code = 22;
            break;
         case -6:
            code = 21;
            break;
         case -5:
            code = 14;
            break;
         case -4:
            code = 18;
            break;
         case -3:
            code = 17;
            break;
         case -2:
            code = 16;
            break;
         case -1:
            code = 15;
            break;
         case 35:
            code = 11;
            break;
         case 42:
            code = 10;
            break;
         default:
            code = -1;
            break;
         }
      }

      return code;
   }

   public final void keyPressed(int key) {
      this.appendMenuKey(key);
      System.currentTimeMillis();
      this.setKeyState(key, 1);
   }

   private void setKeyState(int key, int state) {
      int code = mapKeyCode(key);
      synchronized(this.keyLock) {
         if (code != -1) {
            // A new press overwrites any leftover bits. A release only adds bit 2, so the press
            // stays visible until updateKeys retires it.
            if (state == 1) {
               this.liveKeys[code] = state;
            } else {
               this.liveKeys[code] |= state;
            }
         }

      }
   }

   public final void keyReleased(int key) {
      this.setKeyState(key, 2);
   }

   /**
    * Copying under keyLock gives the frame a snapshot that key events can't change halfway. A tap
    * that is pressed and released within one frame is copied as 3, so it is still seen once.
    * Example: 3 is copied, becomes 7, is copied as 7 next frame, then reset to 0.
    */
   private void updateKeys() {
      synchronized(this.keyLock) {
         System.arraycopy(this.liveKeys, 0, this.frameKeys, 0, 23);

         for(int slot = 0; slot < 23; ++slot) {
            if (this.liveKeys[slot] == 7) {
               this.liveKeys[slot] = 0;
            } else if (this.liveKeys[slot] != 0) {
               this.liveKeys[slot] |= 4;
            }
         }

      }
   }

   private static String getAppVersion() {
      String ver = GameMidlet.getInstance().getAppProperty("MIDlet-Version");
      if (ver == null) {
         ver = "?.?.?";
      }

      return ver;
   }

   private static String getVendorName() {
      String vendor = GameMidlet.getInstance().getAppProperty("MIDlet-Vendor");
      if (vendor == null) {
         vendor = "??";
      }

      return vendor;
   }

   private static String getAppName() {
      String name = GameMidlet.getInstance().getAppProperty("MIDlet-Name");
      if (name == null) {
         name = "??";
      }

      return name;
   }

   private void addMenuItem(String code) {
      this.commandCodes.addElement(code);
      // maxCodeLength tracks the longest registered code, which caps how many digits appendMenuKey
      // accepts.
      this.maxCodeLength = Math.max(code.length(), this.maxCodeLength);
   }

   private void appendMenuKey(int key) {
      // '#' always starts a new code. Digits are accepted only while the code is shorter than the
      // longest registered code. '*' and '#' are always appended, and any other key abandons the
      // code.
      if (key == 35) {
         this.typedCode = new StringBuffer();
      }

      if (this.typedCode != null) {
         if (this.typedCode.length() < this.maxCodeLength && key >= 48 && key <= 57 || key == 42 || key == 35) {
            this.typedCode.append((char)key);
            int found;
            // A match is only recorded here. The game thread runs it at the start of its next
            // frame.
            if ((found = this.commandCodes.indexOf(this.typedCode.toString())) != -1) {
               this.typedCode = null;
               this.pendingCommand = found;
            }

         } else {
            this.typedCode = null;
         }
      }
   }

   public final void paint(Graphics screen) {
      if (this.bufferImage == null) {
         this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
      }

      this.bufferGraphics = screen;
      Graphics offscreen = this.bufferImage.getGraphics();
      // Drawing holds the same lock the game thread holds while updating, so a frame never shows
      // half-updated state.
      synchronized(this.syncLock) {
         this.paintState(offscreen);
         if (this.overlayLines[0] != null) {
            offscreen.setClip(0, 0, this.cellW, this.cellH);
            int lineHeight = this.smallFont.getCellWidth() + 1;
            int y = 0;

            for(int row = 0; row < 1; ++row) {
               char[] line;
               if ((line = this.overlayLines[row]) != null) {
                  int lineWidth = this.smallFont.measureText(line, 0, line.length);
                  offscreen.setColor(WHITE_COLOR);
                  offscreen.fillRect(0, y, lineWidth, lineHeight);
                  offscreen.setColor(BLACK_COLOR);
                  this.smallFont.drawText(offscreen, line, 0, line.length, 0, y, 20);
               }

               y += lineHeight;
            }
         }
      }

      this.bufferGraphics.drawImage(this.bufferImage, 0, 0, 20);
   }

   /**
    * Nominal elapsed milliseconds at 43 ms per frame. Example: 100 frames give 4300.
    */
   public final int getGameTime() {
      return this.frameCount * 43;
   }

   private void setStackTop(int value) {
      int previous = this.stateStack[this.stackTop];
      this.stateStack[this.stackTop] = value;
      this.changeState(previous, value);
   }

   /**
    * stackTop is the top index of stateStack. Every change reports the old and new top to
    * changeState.
    */
   private void pushValue(int value) {
      int prevTop = this.stateStack[this.stackTop];
      ++this.stackTop;
      this.stateStack[this.stackTop] = value;
      this.changeState(prevTop, value);
   }

   /**
    * changeState receives the old top and the new top after the pop.
    */
   private int popValue() {
      this.changeState(this.stateStack[this.stackTop], this.stateStack[--this.stackTop]);
      return this.stateStack[this.stackTop];
   }

   private int peekValue() {
      return this.stateStack[this.stackTop];
   }

   // appends to a ring buffer that grows by ten slots when full
   private void addLoadStep(int value) {
      this.progressHeld = false;
      if (this.loadPending == 0) {
         this.loadSteps = new int[10];
         this.loadHead = 0;
         this.loadQueued = 0;
      }

      // When the buffer is full, it is unrolled so the head moves to 0, then grown by 10. Example:
      // with capacity 10 and head 7, slots 7..9 go to 0..2 and slots 0..6 go to 3..9.
      int capacity = this.loadSteps.length;
      if (this.loadPending == capacity) {
         int tail = capacity - this.loadHead;
         int[] grown = new int[capacity + 10];
         System.arraycopy(this.loadSteps, this.loadHead, grown, 0, tail);
         System.arraycopy(this.loadSteps, 0, grown, tail, this.loadHead);
         this.loadSteps = grown;
         this.loadHead = 0;
         capacity += 10;
      }

      int slot = (this.loadHead + this.loadPending) % capacity;
      this.loadSteps[slot] = value;
      ++this.loadPending;
      ++this.loadQueued;
   }

   // progress of the queue in 20.12 fixed point
   private int getLoadProgress() {
      // loadQueued counts values enqueued since the queue last emptied, and loadPending counts
      // those still waiting. -4096 means nothing has been queued.
      if (this.loadQueued == 0) {
         return -4096;
      } else {
         // Fraction already processed. Example: with 10 queued and 4 left, 6/10 gives about 2457.
         int ratio = GameMidlet.fixedDiv(this.loadQueued - this.loadPending << 12, this.loadQueued << 12);
         // A nonzero progressBase acts as a base that the ratio fills towards 4096. Example: a
         // base of 2048 and a ratio of 0.6 give about 3276. While progressHeld is set, the base is
         // returned unchanged.
         return this.progressBase == 0 ? ratio : (this.progressHeld ? this.progressBase : this.progressBase + GameMidlet.fixedMul(4096 - this.progressBase, ratio));
      }
   }

   public final void run() {
      this.initAnimation();
      this.frameStartTime = System.currentTimeMillis();
      long fpsTime = System.currentTimeMillis();
      int frames = 0;

      while(this.initialized) {
         if (this.pendingCommand != -1) {
            // Command index 0 toggles the overlay line. Every other matched code is run as a
            // command.
            if (this.pendingCommand == 0) {
               this.overlayLines[0] = this.overlayLines[0] == null ? "N/A".toCharArray() : null;
            } else {
               this.runCommand((String)this.commandCodes.elementAt(this.pendingCommand));
            }

            this.pendingCommand = -1;
         }

         this.updateKeys();
         // The queue is drained for at most 100 ms per frame so input and drawing keep running. A
         // failed initStage ends the loop after the current frame.
         if (!this.loadPaused && this.loadPending > 0) {
            long started = System.currentTimeMillis();

            do {
               if (!this.initStage(this.loadSteps[this.loadHead])) {
                  this.initialized = false;
               }

               this.loadHead = (this.loadHead + 1) % this.loadSteps.length;
               if (--this.loadPending <= 0) {
                  this.loadPending = 0;
                  // Dropping the array makes the next addLoadStep start from a fresh buffer of
                  // 10.
                  this.loadSteps = null;
                  break;
               }
            } while(System.currentTimeMillis() - started < 100L);
         } else {
            this.loadQueued = 0;
         }

         synchronized(this.syncLock) {
            this.updateIntro();
         }

         this.refreshScreen();
         ++frames;
         ++this.frameCount;
         synchronized(this) {
            // pauseState: 0 running, 1 pause requested, 2 waiting, 3 resumed before the loop
            // reached the pause. Checking and waiting inside the same monitor as wakeThread means
            // a notify can't fall between them.
            if (this.pauseState == 1) {
               this.checkExit();
               this.pauseState = 2;

               try {
                  this.wait();
               } catch (Exception e) {
               }

               this.reloadPlayers();
            } else if (this.pauseState == 3) {
               this.checkExit();
               this.reloadPlayers();
               this.pauseState = 0;
            }
         }

         long now;
         int delay;
         // Frames are paced to 43 ms. frameStartTime holds the start time of the previous frame,
         // so work done inside the frame counts towards the 43 ms.
         while((delay = (int)(43L - ((now = System.currentTimeMillis()) - this.frameStartTime))) > 0) {
            try {
               Thread.sleep((long)delay);
            } catch (Exception e) {
            }
         }

         this.frameStartTime = now;
         char[][] overlay = this.overlayLines;
         // The overlay line shows frames per second, refreshed about once a second, and only while
         // it is switched on.
         if (now - fpsTime > 1000L) {
            fpsTime = now;
            if (overlay[0] != null) {
               overlay[0] = Integer.toString(frames).toCharArray();
            }

            frames = 0;
         }
      }

      this.saveState(-1);
      this.saveSettings(-1);
      // Clearing gameThread and notifying under threadLock releases any stopThread caller, but
      // only after both saves have finished.
      synchronized(this.threadLock) {
         this.thread = null;
         this.threadLock.notifyAll();
      }

      GameMidlet.getInstance().notifyDestroyed();
   }

   private synchronized void startThread() {
      // A new thread is made only if none exists and the game is still initialized. Otherwise the
      // call acts as a resume.
      if (this.thread == null && this.initialized) {
         this.pauseState = 0;
         this.thread = new Thread(this);
         this.thread.start();
      } else {
         this.wakeThread();
      }

   }

   /**
    * A resume that arrives while the pause is still only requested becomes state 3, so the loop
    * skips the wait instead of sleeping with nobody left to wake it.
    */
   private synchronized void wakeThread() {
      if (this.pauseState == 1) {
         this.pauseState = 3;
      } else if (this.pauseState != 3) {
         this.pauseState = 0;
         this.notifyAll();
      }

   }

   private synchronized void pauseThread() {
      this.pauseCurrentTrack();
      // A pause request never moves a thread that is already waiting out of state 2.
      if (this.initialized && this.pauseState != 2) {
         this.pauseState = 1;
      }

   }

   private void stopThread() {
      this.initialized = false;
      this.wakeThread();
      // The game thread must not wait for itself. The null check runs under the same lock that run
      // uses to clear gameThread, so a thread that has already ended is never waited on.
      if (Thread.currentThread() != this.thread) {
         synchronized(this.threadLock) {
            if (this.thread != null) {
               try {
                  this.threadLock.wait();
               } catch (Exception e) {
               }
            }

         }
      }
   }

   private boolean saveState(int slot) {
      boolean saved = false;
      if (slot <= 4) {
         // Saving is refused until the matching load has set storesRead, so an early save can't
         // overwrite stored data before it is read. Slots above 4 are rejected.
         if (!this.storesRead) {
            return false;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         try {
            try {
               this.writeState(output);
               output.flush();
               saved = saveRecord(bytes.toByteArray(), "a");
            } finally {
               output.close();
            }
         } catch (Exception e) {
         }

         return saved;
      } else {
         return false;
      }
   }

   private boolean saveSettings(int slot) {
      boolean saved = false;
      if (slot <= 4) {
         if (!this.storesRead) {
            return false;
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         try {
            try {
               this.writeSettings(output);
               output.flush();
               saved = saveRecord(bytes.toByteArray(), "b");
            } finally {
               output.close();
            }
         } catch (Exception e) {
         }

         return saved;
      } else {
         return false;
      }
   }

   private void loadState() {
      byte[] data;
      if ((data = loadRecord("a")) != null) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);

         try {
            try {
               this.readState(input);
            } finally {
               input.close();
            }
         } catch (Exception e) {
         }
      }

      // Set even when nothing was stored or reading failed, which enables later saves.
      this.storesRead = true;
   }

   private void loadSettings() {
      byte[] data;
      if ((data = loadRecord("b")) != null) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);

         try {
            try {
               this.readSettings(input);
            } finally {
               input.close();
            }
         } catch (Exception e) {
         }
      }

      this.storesRead = true;
   }

   // replaces "$0".."$9" with the given arguments, then breaks the text into lines no wider than maxWidth
   private static char[][] wrapText(Sprite layer, char[] text, int maxWidth, char[][] args) {
      char[] data = text;
      if (args != null && args.length > 0) {
         int leng = text.length;
         boolean br = false;
         StringBuffer buf = new StringBuffer();
         int marker = 0;
         int j = 0;

         while(true) {
            if (j < leng) {
               char ch;
               if ((ch = text[j]) == '$') {
                  br = true;
               } else if (br && ch >= '0' && ch <= '9') {
                  // "$n" is replaced only when n is a valid argument index. Otherwise the text
                  // stays as written. Example: "Score $0" with {"120"} gives "Score 120".
                  if (ch - 48 < args.length) {
                     buf.append(text, marker, j - 1 - marker);
                     char[] arg = args[ch - 48];
                     buf.append(arg, 0, arg.length);
                     marker = j + 1;
                     br = false;
                  }
               }

               ++j;
               continue;
            }

            buf.append(text, marker, leng - marker);
            data = new char[buf.length()];
            buf.getChars(0, buf.length(), data, 0);
            break;
         }
      }

      text = data;
      int textLen = data.length;
      Vector lines = new Vector(10);
      // Empty text still yields one empty line.
      if (data.length == 0) {
         lines.addElement(data);
      } else {
         StringBuffer word = new StringBuffer();
         int w0 = 0;
         int spaceIndex = -1;

         for(int wordStart = 0; wordStart < textLen; ++wordStart) {
            char c;
            boolean mainLine;
            // A newline forces a break and is not kept in the line.
            if (!(mainLine = (c = data[wordStart]) == '\n')) {
               word.append(c);
            }

            if (c == ' ' || wordStart == textLen - 1 || c == '\n') {
               // A line must measure strictly less than maxWidth. When it is too wide, it is cut
               // back to the last space. The space is dropped, and the next line starts after it.
               if (layer.measureText(data, w0, wordStart + 1 - w0) >= maxWidth) {
                  if (spaceIndex != -1) {
                     word.delete(spaceIndex - w0, wordStart - w0 + 1);
                     wordStart = spaceIndex;
                  } else {
                     for(int j = 0; j < wordStart - w0; ++j) {
                        if (layer.measureText(data, w0, j) >= maxWidth) {
                           word.delete(j, wordStart - w0 + 1);
                           wordStart = w0 + j - 1;
                        }
                     }
                  }

                  mainLine = true;
               } else if (wordStart != textLen - 1 && c != '\n') {
                  spaceIndex = wordStart;
               } else {
                  mainLine = true;
               }
            }

            if (mainLine) {
               char[] newLine = new char[word.length()];
               word.getChars(0, newLine.length, newLine, 0);
               word = new StringBuffer();
               lines.addElement(newLine);
               spaceIndex = -1;
               w0 = wordStart + 1;
            }
         }
      }

      char[][] result = new char[lines.size()][];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (char[])lines.elementAt(i);
      }

      return result;
   }

   private void ensureAudio() {
      if (this.requestThread == null) {
         this.requestThread = new RequestThread(GameMidlet.getInstance());
      }

      this.onlineDisabled = true;
   }

   private void resetAudio() {
      this.requestThread.stop();
      this.requestThread = new RequestThread(GameMidlet.getInstance());
   }

   private char[] getDisplayText(boolean ellipsis) {
      if (this.displayText == null) {
         this.displayText = "".toCharArray();
      }

      char[] disp = this.displayText;
      // Names longer than 12 characters are cut to their first 9 characters plus "...". Exactly 12
      // characters are shown as they are.
      if (ellipsis && this.displayText.length > 12) {
         disp = new char[12];
         System.arraycopy(this.displayText, 0, disp, 0, 12);
         System.arraycopy("...".toCharArray(), 0, disp, 9, 3);
      }

      return disp;
   }

   public final void onHighScoreLoaded(Sprite rankings) {
      this.rankings = rankings;
      this.loadLevel(this.pendingAction);
   }

   public final void onHighScoreFailed() {
      this.loadLevel(39);
   }

   /**
    * actionInFlight holds the action in flight and queuedAction one queued action. A later call
    * replaces the queued one.
    */
   private void queueAction(int action) {
      if (this.actionInFlight != -1) {
         this.queuedAction = action;
         this.requestThread.request(this.actionInFlight, this);
      } else {
         this.actionInFlight = action;
         this.requestThread.request(action, this);
      }

   }

   public final void onScoreSubmitted(String highScores) {
      // If an action is queued, it is promoted and dispatched, and the text passed in is not used.
      if (this.queuedAction != -1) {
         this.actionInFlight = this.queuedAction;
         this.queuedAction = -1;
         this.requestThread.request(this.actionInFlight, this);
      } else {
         this.actionInFlight = -1;
         this.messageText = null;
         if (highScores != null) {
            this.messageText = highScores.toCharArray();
         } else {
            this.messageText = null;
         }

         this.loadLevel(58);
      }

   }

   public final void onScoreSubmitFailed() {
      this.loadLevel(57);
   }

   public final void onNicknameReceived(String name) {
      this.displayText = name.toCharArray();
      this.saveSettings(-1);
      this.saveState(-1);
      this.loadLevel(29);
   }

   public final void onNicknameFailed(int index) {
      if (index == -40) {
         this.loadLevel(30);
      } else {
         this.loadLevel(34);
         this.onlineDisabled = true;
      }

   }

   public final void onRatingPosted() {
      this.loadLevel(37);
   }

   public final void onRatingFailed() {
      this.loadLevel(38);
   }

   public final void onRecommendationsReceived() {
      this.loadLevel(42);
   }

   public final void onRecommendationsFailed() {
      this.loadLevel(43);
   }

   public final void onRegistered() {
      this.displayText = this.textInput;
      this.saveSettings(-1);
      this.saveState(-1);
      this.loadLevel(35);
      this.onlineDisabled = false;
   }

   public final void onRegisterFailed(int index) {
      this.statusValue = index;
      this.loadLevel(33);
   }

   /**
    * Requires the operator property and also that demo mode is off.
    */
   private boolean isOperatorCommunity() {
      return GameMidlet.getInstance().getAppProperty("OPERATORCOMMUNITY") != null && !isDemoMode();
   }

   private static boolean isDemoMode() {
      return GameMidlet.getInstance().getAppProperty("UNITYDEMOMODE") != null;
   }

   private static String getOperatorCommunity() {
      return GameMidlet.getInstance().getAppProperty("OPERATORCOMMUNITY");
   }


    /**
     * Per-frame update of the board, driven by animState. Until allPilesDone, only key 10 is
     * handled.
     */
    private void updateJewelBoard(int delta) {
        int stateIndex = this.boardMode;
        if (!allPilesDone) {
            if (resolveKey(10)) {
                fullRedraw = true;
                popState();
            }
            return;
        }
        // Runs on every frame once the board is not cleared, or once no moves remain.
        if (!isBoardCleared() || bonusMoves <= 0) {
            this.tutorialSeen[29] = true;
            this.tutorialSeen[30] = true;
        }

        switch (stateIndex) {
            case 0:
                if (isBoardCleared()) {
                    this.overlayState = 1;
                    changeMode(7, 0);
                    playSound(2, 3);
                    break;
                }

                // bonusMoves drops by one for each finished slide in state 3.
                if (bonusMoves <= 0) {
                    this.overlayState = 3;
                    changeMode(7, 0);
                    playSound(3, 3);
                    break;
                }
                this.overlayState = -2;
                this.spotlightActive = true;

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
                    this.spotlightCell = cursorCell;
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
                    this.spotlightCell = cursorCell;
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
                    this.spotlightCell = cursorCell;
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
                    this.spotlightCell = cursorCell;
                    cursorCell = moveCursor;
                    break;
                }
                // -2 cells can hold the cursor but cannot be picked.
                if (resolveKey(14)) {
                    if (cellGems[cursorCell] == -2) {
                        break;
                    }
                    this.swapDirection = 0;
                    changeMode(1, stateIndex);
                    this.spotlightActive = false;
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
                        this.secondX = colScreenX(cursorTo);
                        this.secondY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        this.swapDirection = 2;
                        changeMode(3, 1);
                        this.spotlightActive = false;
                    }
                    break;
                }
                if (resolveKey(15)) {
                    moveCursor = cursorCell + 8;
                    if (moveCursor < cellGems.length && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        this.secondX = colScreenX(cursorTo);
                        this.secondY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        this.swapDirection = 2;
                        changeMode(3, 1);
                        this.spotlightActive = false;
                    }
                    break;
                }
                // The column test stops a horizontal swap from wrapping into the next row.
                if (resolveKey(17) && columnOf(cursorCell) > 0) {
                    moveCursor = cursorCell - 1;
                    if (moveCursor >= 0 && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        this.secondX = colScreenX(cursorTo);
                        this.secondY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        this.swapDirection = 1;
                        changeMode(3, 1);
                        this.spotlightActive = false;
                    }
                    break;
                }
                if (resolveKey(18) && columnOf(cursorCell) < 7) {
                    moveCursor = cursorCell + 1;
                    if (moveCursor < cellGems.length && cellGems[moveCursor] != -1 && cellGems[moveCursor] != -2) {
                        cursorTo = moveCursor;
                        cursorCell = moveCursor;
                        this.secondX = colScreenX(cursorTo);
                        this.secondY = rowScreenY(cursorTo);
                        bestTotal = colScreenX(cursorTo);
                        fromY = rowScreenY(cursorTo);
                        hasExtras = colScreenX(cursorFrom);
                        itemCount = rowScreenY(cursorFrom);
                        this.swapDirection = 1;
                        changeMode(3, 1);
                        this.spotlightActive = false;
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
                    bonusMoves--;
                    // Stays in state 3 with reverse set, so the next frames run the slide
                    // backwards. bonusMoves drops again when that slide ends.
                    if (checkSwapMatches(false) && !this.tutorialShown[31]) {
                        this.tutorialSeen[31] = true;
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
                if (this.bonusScore + bonusPoints > columnLimits[columnIndex]) {
                    cursorActive = true;
                } else {
                    cursorActive = false;
                }
                setBestScore(this.layoutId, this.bonusScore + bonusPoints, true);
                if (bonusEnabled) {
                    this.tutorialShown[8] = true;
                }
                // achievementDone and completed must hold at least 32 entries.
                System.arraycopy(this.tutorialShown, 0, completed, 0, 32);

                // Below 24 the level always advances. Otherwise every dealt card must be combined,
                // or the board cleared.
                if (this.layoutId < 24) {
                    advanceLevel(this.layoutId);
                } else if (this.matchedCount == this.placedCount || isBoardCleared()) {
                    advanceLevel(this.layoutId);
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
        this.swapTimer -= delta;
        if (this.swapTimer > 0) {
            int tick;
            // This is true only when tick is odd. Example: 350 ms gives tick 3 and clears
            // gameOver, while 250 ms gives tick 2 and sets it. This step is skipped on frames that
            // return early.
            if ((tick = this.swapTimer / 100) - (tick >> 1) != (tick >> 1)) {
                this.scoreHighlighted = false;
                return;
            }
            this.scoreHighlighted = true;
        } else {
            this.scoreHighlighted = false;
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
     * 8-argument one, before initStateStack.
     */
    private GameCallback(Object dummy1, Object dummy2, Object dummy3, Object dummy4, Object dummy5) {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        initStateStack();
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

    private Sprite createPauseMenu(int state) {
        Sprite result = this.currentSprite;
        switch (state) {
            case 44:
                buildLevel(44, -2, textAt(16, buttonTexts, 0), -2, -3, this.cmdSelect, this.cmdBack);
                addLevelEntry(44, 0, textAt(11, buttonTexts, 0), (char[][]) null, -1);
                if (gameState != 8) {
                    // Entry numbers are fixed, so the sound toggle stays entry 2 when entry 1 is
                    // left out.
                    addLevelEntry(44, 1, textAt(12, buttonTexts, 0), (char[][]) null, 45);
                }
                addLevelEntry(44, 2, this.soundEnabled ? textAt(47, buttonTexts, 0) : textAt(48, buttonTexts, 0), (char[][]) null, -1);
                addLevelEntry(44, 3, textAt(43, buttonTexts, 0), (char[][]) null, 47);
                addLevelEntry(44, 4, textAt(15, buttonTexts, 0), (char[][]) null, 46);
                result = finishLevel();
                break;
            case 45:
                buildLevel(45, -3, null, -1, 44, this.cmdYes, this.cmdNo);
                addLevelEntry(45, 0, textAt(184, this.levelTextLines, 3), (char[][]) null, -1);
                result = finishLevel();
                break;
            case 46:
                int questionText = moved ? 14 : 13;
                buildLevel(46, -3, null, -1, 44, this.cmdYes, this.cmdNo);
                addLevelEntry(46, 0, textAt(questionText, buttonTexts, 0), (char[][]) null, -1);
                result = finishLevel();
                break;
            case 47:
                result = buildScreen(47, 44);
                break;
            default:
                if (state >= 12 && state <= 21) {
                    // '/' is 47, so menus 12 to 21 return to menu 47.
                    result = buildScreen(state, (int) '/');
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
        if ((result = section[row - this.offsets[offset]]).length == 0) {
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
            DataInputStream stream = GameMidlet.openResource(path);
            try {
                // File layout: a short N, then N pairs of ints giving each section's first line
                // and its end line (exclusive), then UTF lines. Each call replaces cardWidths,
                // which textAt relies on.
                this.offsets = new int[stream.readShort() * 2];
                for (int i = 0; i < this.offsets.length; i++) {
                    this.offsets[i] = stream.readInt();
                }
                int first = this.offsets[section * 2];
                int last = this.offsets[section * 2 + 1];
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

    private void resetMenus() {
        resetBoard();
    }

    private void onPauseMenuSelect(Sprite menu, int val) {
        int selected = menu.getCurrentValue();
        switch (val) {
            case 9:
                // The first press only snaps a running animation to its end. A second press opens
                // the chosen screen.
                if (!isAnimationAtEnd()) {
                    snapAnimation();
                } else {
                    loadLevel(menu.findRef(this.cmdBack));
                }
                break;
            case 44:
                switch (selected) {
                    case 0:
                        popValue();
                        break;
                    case 2:
                        setMuted(!this.soundEnabled);
                        saveSettings(-1);
                        if (this.soundEnabled) {
                            playSound(0, 0);
                        }
                        // The menu is rebuilt so entry 2 shows the label matching paused. The old
                        // index is restored so the highlight stays on that entry.
                        int oldIndex = this.currentSprite.getIndex();
                        loadLevel(44);
                        this.currentSprite.setIndex(oldIndex);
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
                    loadLevel(menu.findRef(this.cmdBack));
                }
                break;
        }
    }

    /**
     * backCommand confirms dialogs 45 and 46. Any other command returns to menu 44.
     */
    private void onPauseItemChange(int offs, Object cmd) {
        switch (offs) {
            case 45:
                if (cmd == this.cmdYes) {
                    resetBoard();
                    stepBackAnimation();
                    popValue();
                    enterOverlayState();
                } else {
                    loadLevel(44);
                }
                break;
            case 46:
                if (cmd == this.cmdYes) {
                    resetBoard();
                    stepBackAnimation();
                    popValue();
                    setStackTop(4);
                } else {
                    loadLevel(44);
                }
        }
    }

    private void initLayout() {

        // The step between cells is the stored value plus a 2-pixel gap.
        cellStepX = Sprite.frameData[this.cardImages.getHeader()[0] + 270 + 3] + 2;
        cellStepY = Sprite.frameData[this.cardImages.getHeader()[0] + 270 + 4] + 2;
        this.previewCellWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1358 + 2];
        this.previewCellHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1358 + 3];

        cellFlags = new byte[64];

        animator = new Slider(this.cardImages, 1, true);

        // Centres the bank. Example: width 176 and a bank of 160 give 8. The top is raised a
        // further 7 pixels.
        jewelBoardX = this.cellW / 2 - getJewelBoardWidth() / 2;
        jewelBoardY = this.cellH / 2 - getJewelBoardHeight() / 2 - 7;
    }

    /**
     * cellFlags and animator are created only in initLayout, and startNewGame only clears
     * cellFlags. initLayout must run again before the next startNewGame.
     */
    private void releaseSharedResources() {
        this.historyCells = null;
        this.historyWasMatch = null;
        columnFills = null;
        animator = null;
        this.cellStates = null;
        cellFlags = null;
        cellGems = null;
        cellFlags = null;

        this.flyingX = null;

        this.flyingY = null;

        animVelocity = null;
        animTargets = null;
        fallTypes = null;

    }

    private void initStateStack() {
        stateStack = new int[10];
        stackTop = 0;
        pauseState = 0;
        this.syncLock = new Object();
        this.maxCodeLength = 0;
        this.commandCodes = new Vector();
        this.pendingCommand = -1;
        loadPaused = false;
        overlayLines = new char[1][];
        initKeyState();
        addMenuItem("#2005");
        threadLock = new Object();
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
        this.cellStates = new byte[64];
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
        this.scoreHighlighted = false;

        this.historyCells = new byte[64];
        this.historyWasMatch = new boolean[64];
        setCursorIndex(0);

        this.placementLimit = 0;
        this.placedCount = 0;
        this.matchedCount = 0;
        for (int i = 0; i < cellGems.length; i++) {
            if (cellGems[i] == -2) {
                // Counts cells that start as -2.
                this.placementLimit++;
            }
        }
        computeBounds();
        this.overlayState = -2;

        bonusPoints = 0;
        this.animationX = Math.abs(this.random.nextInt()) % this.cellW;
        this.animationY = Math.abs(this.random.nextInt()) % this.cellH;
        animator.setDirection(0);
        this.spotlightActive = false;
        moved = false;
    }

    /**
     * Cells flagged 5 update their row and column before being reset to 0. Always returns false.
     */
    private boolean clearAnimations() {
        for (int i = 0; i < cellGems.length; i++) {
            if (this.cellStates[i] == 5) {
                updateMatches(7, rowOf(i));
                updateMatches(columnOf(i), 7);
                this.cellStates[i] = 0;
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
        for (int i = 0; i < this.cellStates.length; i++) {
            if (this.cellStates[i] == 3) {
                found = true;

                columnFills[columnOf(i)]++;
                this.cellStates[i] = -1;
                cellGems[i] = -2;
                // Number of rows after this cell's row. Example: cell 19 is in row 2, giving 5, so
                // cells 27, 35, 43, 51 and 59 are checked.
                int count2 = 8 - (i / 8 + 1);
                for (int offset = 0; offset < count2; offset++) {
                    if (this.cellStates[i + (offset + 1) * 8] != 3 && this.cellStates[i + (offset + 1) * 8] != -2 && this.cellStates[i + (offset + 1) * 8] != -1) {
                        this.cellStates[i + (offset + 1) * 8] = 4;
                    }

                }

            }
        }
        // One slot for each moving gem (flag 4) plus one for each new gem (the sum of the column
        // counts), so the arrays hold both kinds.
        int actions = 0;
        for (int i = 0; i < this.cellStates.length; i++) {
            if (this.cellStates[i] == 4) {
                actions++;
            }
        }
        for (int i = 0; i < columnFills.length; i++) {
            actions += columnFills[i];
        }
        if (found) {
            this.flyingX = new int[actions];
            this.flyingY = new int[actions];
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
                if (cellGems[i] != -1 && this.cellStates[i] == 4) {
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
                    this.flyingY[depth] = GameMidlet.intToFixed(rowScreenY(i));
                    this.flyingX[depth] = GameMidlet.intToFixed(colScreenX(i));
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
                        this.flyingY[depth] = GameMidlet.intToFixed(rowScreenY(storeCell + row * 8));
                        this.flyingX[depth] = GameMidlet.intToFixed(colScreenX(columnIndex));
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
                        if (this.cellStates[i * 8 + columnIndex] == 4 || this.cellStates[i * 8 + columnIndex] == 0
                                || this.cellStates[i * 8 + columnIndex] == 5) {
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

    // 2 marks a cell whose gem is part of a match
    // Gem per cell: -1 is no cell, -2 is an empty cell

    /**
     * Layers are drawn as background, score box, cell tiles, gems, flying gems, cursor, overlay
     * message and labels, each covering the ones before it.
     */
    private void drawSplash(Graphics g) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // Each frame has a 7-short record whose entries 2 and 3 are width and height. 1477 is 211
        // * 7, so this reads frame 211's size.
        final short cellWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 2];
        final short cellHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 3];

        // One pixel of grid line lies between and around the cells; e.g. cells 20 wide give 8 * 21
        // + 1 = 169.
        final int boardWidth = (cellWidth + 1) * 8 + 1;
        final int boardHeight = (cellHeight + 1) * 8 + 1;

        // Centres the board, with the + 1 rounding an odd leftover up; e.g. width 176 and board
        // 169 give left 4.
        final int left = (this.cellW - boardWidth + 1) / 2;
        final int top = (this.cellH - boardHeight + 1) / 2;

        // Row 0 is the bottom row. Drawing starts at the lowest cell, 7 pixels above the centred
        // position, and moves up by cellStepY - 1 per row.
        int rowY = this.cellH - top - (cellHeight + 1) - 7;
        if (this.spotlightActive) {
            // The clip starts at the spotlight cell's centre and has the size of frame 183 (1281 =
            // 183 * 7), the cursor frame drawn at that same point below.
            g.setClip(left + (1 + cellWidth) * columnOf(this.spotlightCell) + (cellWidth + 1) / 2, rowY - (1 + cellHeight) * rowOf(this.spotlightCell) + cellHeight / 2, Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 2], Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 3]);
        }
        this.drawBackground(g);
        final StringBuffer sb;
        (sb = new StringBuffer()).append(this.textAt(172, this.levelTextLines, 3));
        sb.append(' ');
        sb.append(this.bonusMoves);
        final char[] scoreText = sb.toString().toCharArray();
        final int textWidth = this.font.measureText(scoreText, 0, scoreText.length);
        int boxColor = 15978120;

        if (this.scoreHighlighted) {
            boxColor = 16711376;
        }
        this.menuElements.drawFrame(g, 21, 21, this.jewelBoardX, this.jewelBoardY);
        final int boxX = (this.cellW - textWidth) / 2 - 5;
        final int boxY = (this.cellH - this.getJewelBoardHeight() - 0) / 2 - 7 - 1;
        final int boxWidth = textWidth + 2 * 5;
        int boxHeight = (this.font.getCellWidth() + 2);
        g.setColor(boxColor);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(5255722);
        g.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
        this.font.drawText(g, scoreText, 0, scoreText.length, (this.cellW - textWidth) / 2, (this.cellH - this.getJewelBoardHeight() - 0) / 2 - 7, 20);
        for (int i = 0; i < 8; ++i) {
            int cellX = left;
            for (int j = 0; j < 8; ++j) {
                // With a spotlight, only four cells are drawn: the spotlight cell, the next index,
                // and the two cells one row lower (index - 8), since row 0 is at the bottom.
                if ((!this.spotlightActive || i * 8 + j == this.spotlightCell || i * 8 + j == this.spotlightCell + 1 || i * 8 + j == this.spotlightCell - 8 || i * 8 + j == this.spotlightCell - 8 + 1) && this.cellGems[i * 8 + j] != -1) {
                    switch (this.cellFlags[i * 8 + j]) {
                        case 2: {
                            this.cardImages.drawFrame(g, 211, 211, cellX + 1, rowY + 1);
                            break;
                        }
                        default: {
                            this.cardImages.drawFrame(g, 213, 213, cellX + 1, rowY + 1);
                            break;
                        }
                    }
                    g.setColor(BLACK_COLOR);
                    g.drawRect(cellX, rowY, cellWidth + 1, cellHeight + 1);
                }
                cellX += this.cellStepX - 1;
            }
            rowY -= this.cellStepY - 1;
        }
        int gemY = this.cellH - top - (cellHeight + 1) - 7;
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
                            final short gemWidth = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 2];
                            final short gemHeight = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 3];
                            this.cardImages.drawFrame(g, frame, frame, gemX + 1 + (cellWidth - gemWidth) / 2, gemY + 1 + (cellHeight - gemHeight) / 2);
                        } else if (this.cellStates[i * 8 + j] == 3) {
                            final short effectWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1498 + 2];
                            final short effectHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1498 + 3];
                            this.animator.sprite.drawFrame(g, this.animator.position, -1, gemX + 1 + (cellWidth - effectWidth) / 2, gemY + 1 + (cellHeight - effectHeight) / 2);
                        }
                    } else if (this.cellGems[i * 8 + j] != -2 && this.cellGems[i * 8 + j] != -1 && this.cellStates[i * 8 + j] != -1 && this.cursorFrom != -1 && this.cursorTo != -1) {
                        this.drawGemAt(g, this.cursorFrom, this.firstX, this.firstY - 7);
                        this.drawGemAt(g, this.cursorTo, this.secondX, this.secondY - 7);
                    }
                }
                gemX += this.cellStepX - 1;
            }
            gemY -= this.cellStepY - 1;
        }
        if (this.fallTypes != null) {
            for (int k = 0; k < this.fallTypes.length; ++k) {
                final int frame = 184 + this.fallTypes[k];
                final short gemWidth = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 2];
                final short gemHeight = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 3];
                // flyingX and flyingY are fixed-point values and get the same 7-pixel lift as the
                // board.
                this.cardImages.drawFrame(g, frame, frame, GameMidlet.fixedToInt(this.flyingX[k]) + 1 + (cellWidth - gemWidth) / 2, GameMidlet.fixedToInt(this.flyingY[k]) + 1 + (cellHeight - gemHeight) / 2 - 7);
            }
        }
        // The cursor shows only with no overlay (-2) and overlayTimer at zero.
        if (this.allPilesDone && this.overlayState == -2 && this.dialogMode == 0) {
            final int baseY = this.cellH - top - (cellHeight + 1) - 7;
            final int baseX = left;
            // The green outline marks the first chosen cell, only in modes 0 and 1.
            if (this.cursorFrom != -1 && (this.boardMode == 0 || this.boardMode == 1)) {
                final int selectedX = baseX + (1 + cellWidth) * columnOf(this.cursorFrom);
                final int selectedY = baseY - (1 + cellHeight) * rowOf(this.cursorFrom);
                g.setColor(65280);
                g.drawRect(selectedX, selectedY, cellWidth + 1, cellHeight + 1);
            }
            final int cursorX = baseX + (1 + cellWidth) * columnOf(this.cursorCell) + (cellWidth + 1) / 2;
            final int cursorY = baseY - (1 + cellHeight) * rowOf(this.cursorCell) + cellHeight / 2;
            if (this.spotlightActive) {
                g.setClip(cursorX, cursorY, Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 2], Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 3]);
            }
            this.cardImages.drawFrame(g, 183, 183, cursorX, cursorY);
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
        this.drawSoftKeys(g, (char[]) this.leftSoftKey, (char[]) this.rightSoftKey);
        // setClip replaces the clip rather than narrowing it, so the caller's clip saved on entry
        // must be put back.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawMessage(final Graphics graphics, final int textId) {
        final StringBuffer sb;
        (sb = new StringBuffer()).delete(0, sb.length());
        sb.append(this.textAt(textId, this.levelTextLines, 3));
        final char[] charArray = sb.toString().toCharArray();
        final Sprite font;
        final char[][] wrappedLines = this.wrapText(font = this.accentFont, charArray, this.cellW, (char[][]) null);
        this.drawTextLines(graphics, font, wrappedLines, 0, this.cellH / 2 - font.getCellWidth() / 2 - 7, this.cellW, 0, Integer.MAX_VALUE, true);
        // The effect animation follows the text only in overlay states 1 and 5.
        if (this.overlayState == 1 || this.overlayState == 5) {
            this.updateAnimationPosition();
            this.animator.sprite.drawFrame(graphics, this.animator.position, -1, this.animationX, this.animationY);
        }
    }

    private void drawGemAt(Graphics g, int cell, int x, int y) {
        final short cellWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 2];
        final short cellHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 3];
        final int frame = 184 + this.cellGems[rowOf(cell) * 8 + columnOf(cell)];
        final short gemWidth = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 2];
        final short gemHeight = Sprite.frameData[this.cardImages.getHeader()[2] + frame * 7 + 3];
        this.cardImages.drawFrame(g, frame, frame, x + 1 + (cellWidth - gemWidth) / 2, y + 1 + (cellHeight - gemHeight) / 2);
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
        int i = 0;
        if (++this.placedCount > this.placementLimit) {
            for (i = 0; i < this.cellGems.length; ++i) {
                if (this.cellGems[i] == gem && this.cellFlags[i] != 2) {
                    this.cellFlags[i] = 2;
                    target = i;
                    break;
                }
            }
            // No unmarked cell held this gem, so it scores 1 point, or 100 bonus points once the
            // board is cleared.
            if (i >= this.cellGems.length) {
                if (!cleared) {
                    ++this.bonusMoves;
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
            // -1 when no cell was marked: undo then has no mark to clear.
            this.historyCells[this.historyIndex] = (byte) (i < this.cellGems.length ? target : -1);
            this.cursorIndex = target;
        } else if (this.placedCount > this.placementLimit && cleared) {
            this.historyWasMatch[this.historyIndex] = true;
            this.historyCells[this.historyIndex] = -2;
            this.cursorIndex = this.cellGems.length / 2;
        }
        this.setCursorIndex(this.historyIndex + 1);
    }

    /**
     * Undoes the newest history entry that placeGem wrote. It steps placedCount and the history
     * index back, reverses that entry, then clears its slot.
     */
    private void undoMove() {
        --this.placedCount;
        this.setCursorIndex(this.historyIndex - 1);
        // A placed gem is removed by emptying its cell and clearing the marks to its left in its
        // row and below it in its column. Then every full row and column is rescanned, so marks
        // still backed by another triple come back.
        if (!this.historyWasMatch[this.historyIndex] && this.historyCells[this.historyIndex] >= 0) {
            this.cellGems[this.historyCells[this.historyIndex]] = -2;
            this.cellStates[this.historyCells[this.historyIndex]] = -1;
            final int column = columnOf(this.historyCells[this.historyIndex]);
            final int row = rowOf(this.historyCells[this.historyIndex]);
            for (int i = column; i >= 0; --i) {
                this.cellFlags[row * 8 + i] = 0;
            }
            for (int j = row; j >= 0; --j) {
                this.cellFlags[j * 8 + column] = 0;
            }
            for (int k = 7; k >= 0; --k) {
                this.markColumnMatches(k, 7);
            }
            for (int l = 7; l >= 0; --l) {
                this.markRowMatches(7, l);
            }
        } else if (this.historyWasMatch[this.historyIndex] && this.historyCells[this.historyIndex] >= 0) {
            this.cellFlags[this.historyCells[this.historyIndex]] = 0;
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
        this.bonusMoves += amount;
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
                this.cursorFrom = -1;
                this.cursorTo = -1;
                break;
            }
            case 1: {
                this.playSound(7, 0);
                this.cursorFrom = this.cursorCell;
                final int x = this.colScreenX(this.cursorFrom);
                final int y = this.rowScreenY(this.cursorFrom);
                this.firstX = x;
                this.firstY = y;
                this.reverse = false;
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
                this.animator.reset(1, 0, 0, true);
                this.bonusTimer = 4000;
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
                final short tileWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1372 + 2];
                final short tileHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1372 + 3];
                int tileFrame = 194;
                if (this.cellFlags[i * 8 + j] == 2) {
                    tileFrame = 196;
                }
                this.cardImages.drawFrame(g, tileFrame, tileFrame, cellX + this.previewCellWidth / 2 - tileWidth / 2 + 1, cellY + this.previewCellHeight / 2 - tileHeight / 2 + 1);
                g.setColor(BLACK_COLOR);
                g.drawRect(cellX, cellY, this.previewCellWidth + 1, this.previewCellHeight + 1);
                if (this.cellGems[i * 8 + j] == -2) {
                    continue;
                }
                // The preview uses the small gem frames from 198 and tile frames 194 or 196
                // (marked), not the board's 184 and 211/213.
                final int gemFrame = 198 + this.cellGems[i * 8 + j];
                final short gemWidth = Sprite.frameData[this.cardImages.getHeader()[2] + gemFrame * 7 + 2];
                final short gemHeight = Sprite.frameData[this.cardImages.getHeader()[2] + gemFrame * 7 + 3];
                this.cardImages.drawFrame(g, gemFrame, gemFrame, cellX + this.previewCellWidth / 2 - gemWidth / 2 + 1, cellY + this.previewCellHeight / 2 - gemHeight / 2 + 1);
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
            if (this.cellFlags[i] == 2 && this.cellGems[i] != -1 && this.cellGems[i] != -2) {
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
                    this.cellFlags[row * 8 + i - k] = 2;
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
                    this.cellFlags[(i - k) * 8 + column] = 2;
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


    // Advances the swap animation of the two selected cells; returns true once the cells have been exchanged.
    private boolean stepSlide(int delta, boolean dirty)
    {
        // When dirty is set nothing moves and true is returned at once.
        if (!dirty)
        {
            this.cellStates[this.cursorFrom] = 1;
            this.cellStates[this.cursorTo] = 2;

            // Movement is kept in thousandths of a pixel and scales with boardOriginY and the
            // frame delta. With boardOriginY 40 and delta 10 this adds 40*1000/200*10 = 2000,
            // which is two whole steps.
            int pixels = this.swapDistance * 1000 / 200 * delta;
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

            switch (this.swapDirection)
            {
            case 1:
                if (this.cursorFrom < this.cursorTo)
                {
                    if ((this.firstX < this.bestTotal) || (this.secondX > this.hasExtras))
                    {
                        this.firstX += steps;
                        this.secondX -= steps;

                        // Whole steps can overshoot the target, so both positions are clamped to
                        // it.
                        if (this.firstX > this.bestTotal)
                            this.firstX = this.bestTotal;
                        if (this.secondX < this.hasExtras) {
                            this.secondX = this.hasExtras;
                        }
                        return false;
                    }
                    else
                    {
                        this.firstX = this.bestTotal;
                        this.secondX = this.hasExtras;
                    }
                }
                else if ((this.firstX > this.bestTotal) && (this.secondX < this.hasExtras))
                {
                    this.firstX -= steps;
                    this.secondX += steps;

                    if (this.firstX < this.bestTotal)
                        this.firstX = this.bestTotal;
                    if (this.secondX > this.hasExtras) {
                        this.secondX = this.hasExtras;
                    }
                    return false;
                }
                else
                {
                    this.firstX = this.bestTotal;
                    this.secondX = this.hasExtras;
                }
                break;
            case 2:
                if (this.cursorFrom < this.cursorTo)
                {
                    if ((this.firstY > this.fromY) && (this.secondY < this.itemCount))
                    {
                        this.firstY -= steps;
                        this.secondY += steps;

                        if (this.firstY < this.fromY)
                            this.firstY = this.fromY;
                        if (this.secondY > this.itemCount) {
                            this.secondY = this.itemCount;
                        }
                        return false;
                    }
                    else
                    {
                        this.firstY = this.fromY;
                        this.secondY = this.itemCount;
                    }
                }
                else if ((this.firstY < this.fromY) && (this.secondY > this.itemCount))
                {
                    this.firstY += steps;
                    this.secondY -= steps;

                    if (this.firstY > this.fromY)
                        this.firstY = this.fromY;
                    if (this.secondY < this.itemCount) {
                        this.secondY = this.itemCount;
                    }
                    return false;
                }
                else
                {
                    this.firstY = this.fromY;
                    this.secondY = this.itemCount;
                }

                break;
            }
            // The indices are saved here because cursorFrom and cursorTo are exchanged below, and
            // the flags must be reset on these same two cells.
            int x = this.cursorFrom;
            int y = this.cursorTo;

            byte g = this.cellGems[this.cursorTo];

            this.cellGems[this.cursorTo] = this.cellGems[this.cursorFrom];
            this.cellGems[this.cursorFrom] = g;

            int from = this.cursorFrom;
            this.cursorFrom = this.cursorTo;
            this.cursorTo = from;

            // The flag becomes 0 for a cell holding a gem, -1 for an empty cell (-2) and -2 for a
            // position off the board (-1).
            this.cellStates[x] = (byte)(this.cellGems[x] != -2 ? 0 : -1);
            if (this.cellGems[x] == -1)
                this.cellStates[x] = -2;
            this.cellStates[y] = (byte)(this.cellGems[y] != -2 ? 0 : -1);
            if (this.cellGems[y] == -1)
                this.cellStates[y] = -2;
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
                    this.cellStates[(h_row * 8 + h)] = 3;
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
                    this.cellStates[(v * 8 + v_column)] = 3;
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
            if (this.flyingY[i] < this.animTargets[i])
            {
                bIsAnimation = true;

                // The distance uses the velocity from before this frame, so the velocity increase
                // must stay after it.
                int t = GameMidlet.fixedDiv(GameMidlet.intToFixed(dt), 4096000);
                int s = GameMidlet.fixedMul(this.animVelocity[i], t) + GameMidlet.fixedMul(2048, GameMidlet.fixedMul(614, GameMidlet.fixedMul(t, t)));
                this.animVelocity[i] += 614 * t;

                this.flyingY[i] += s;

                // Progress is clamped so it never passes its target.
                if (this.flyingY[i] >= this.animTargets[i])
                    this.flyingY[i] = this.animTargets[i];
            }
            else
            {
                this.flyingY[i] = this.animTargets[i];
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
                        if ((this.cellStates[(row * 8 + column)] == 4) || (this.cellStates[(row * 8 + column)] == 0) || (this.cellStates[(row * 8 + column)] == 5))
                        {
                            ++fallCount;
                        }

                        if (this.cellStates[(row * 8 + column)] == 0)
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
                            this.cellStates[(row * 8 + column)] = -1;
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
                                this.cellStates[(row * 8 + column)] = 0;
                            }
                            else
                            {
                                this.cellStates[(row * 8 + column)] = 6;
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
            for (int i = 0; i < this.cellStates.length; ++i)
            {
                if (this.cellStates[i] == 6)
                {
                    this.cellStates[i] = 5;
                }
            }

            // Releasing the arrays ends the animation, and the next call needs them set again.
            this.animTargets = null;
            this.fallTypes = null;
            this.animVelocity = null;
            this.flyingX = null;
            this.flyingY = null;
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

        int offset = (this.cellH - h + 1) / 2;

        int o = this.cellH - offset - (cellHeight + 1);

        return o - (1 + cellHeight) * rowOf(row);
    }

    private int colScreenX(int col)
    {
        int ga = 0;

        int cellWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1477 + 2];

        // With width 240 and cellWidth 26: w = 216, offset = 12, so x = 12 + 27 * columnOf(col).
        int w = (cellWidth + 1) * 8 + ga;

        int offset = (this.cellW - w + 1) / 2;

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
        if (index > this.historyCells.length - 1)
            this.historyIndex = 0;
        else if (index < 0)
            this.historyIndex = (this.historyCells.length - 1);
        else
            this.historyIndex = index;
    }

    private void updateHints(int scene)
    {
        boolean bShow = false;
        int id = 0;
        boolean bBreak = false;

        boolean achieved[] = this.tutorialSeen;
        boolean showed[] = this.tutorialShown;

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
                    this.spotlightActive = false;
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
        this.minColumn = 8;
        this.minRow = 8;
        this.maxColumn = 0;
        this.maxRow = 0;

        for (int row = 0; row < 8; ++row)
        {
            for (int column = 0; column < 8; ++column)
            {
                if (this.cellGems[(row * 8 + column)] != -1)
                {
                    if (column < this.minColumn)
                    {
                        this.minColumn = column;
                    }
                    if (column > this.maxColumn)
                    {
                        this.maxColumn = column;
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

        this.matchedCount = tiles;

        changeMode(0, 0);

        this.spotlightActive = false;
    }

    private void updateAnimationPosition()
    {
        // A finished animator is restarted at a new random position; otherwise it advances one
        // step.
        if (this.animator.finished)
        {
            this.animator.reset(1, 0, 0, true);
            this.animationX = (Math.abs(this.random.nextInt()) % this.cellW);
            this.animationY = (Math.abs(this.random.nextInt()) % this.cellH);
        }
        else
        {
            this.animator.advance();
        }
    }

    private int getJewelBoardWidth()
    {
        return Sprite.frameData[this.menuElements.getHeader()[2] + 147 + 2];
    }

    private int getJewelBoardHeight() {
        return Sprite.frameData[this.menuElements.getHeader()[2] + 147 + 3];
    }

    private boolean loadMenuResources(int scene)
    {
        switch (scene) {
        case 5:
            {
                this.hintKey = 21;
                this.keyBack = 22;
                // Seeded with the clock, so the random sequence differs between runs.
                this.random = new Random(System.currentTimeMillis());

                this.levelTextLines = loadLocalizedText(3);

                this.dialogText = loadLocalizedText(5);

                loadLayout(this.columnIndex);

                this.mainBank = this.font;

                this.footerHeight = this.mainBank.getCellWidth();

                this.backgroundBank = new Sprite(73, null);

                this.backgroundBankFrames = this.backgroundBank.getCellWidth();

                // The background set cycles with the card total.
                int tag = this.layoutId % 5;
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
                this.buttonSprites.drawFrame(null, this.bgFrameStart, -1, 0, 0);
                this.buttonSprites.drawFrame(null, this.bgFrameEnd, -1, 0, 0);
                this.buttonSprites.drawFrame(null, this.bgFrameMid, -1, 0, 0);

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
            this.spriteBankId = Sprite.getDataOffset();

            this.spriteBankLoaded = true;

            this.cardImages = Sprite.load("/CardElements.uspac", "/CardElements.png,/cardFlip.png,/Cards.png", null, null, false, false);

            // All three sliders share the cardImages sheet loaded just above.
            this.cardAnimator = new Slider(this.cardImages, 2, true);
            this.cardAnimator.setDirection(0);

            this.cursorAnimation = new Slider(this.cardImages, 7, true);
            this.cursorAnimation.setDirection(1);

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


    /**
     * Per-frame update, where delta is the elapsed time. The game state switch only runs while no
     * dialog is open (dialogMode 0). The dialog switch runs once a game exists. The soft key
     * labels are refreshed unless disposed is set.
     */
    private void updateOverlay(int delta) {
        // && binds tighter than ||, so inputLocked alone is enough to leave. keyBack is only read
        // outside state 10, because case 10 handles it there itself. Both paths skip the rest of
        // the frame, including the soft key refresh.
        if (this.pauseRequested || gameState != 10 && resolveKey(keyBack)) {
            this.pauseRequested = false;
            pushValue(7);
            return;
        }
        // The state is captured before the switch. On the frame where case 6 builds a game and
        // switches to state 0, the dialog block below still sees 6 and stays skipped.
        int state = gameState;
        if (dialogMode == 0) {
            switch (state) {
                case 0:
                case 3:
                case 12:
                    updateTasks(delta);
                    stepAnimations(delta);
                    if (allPilesDone && (resolveKey(hintKey) || resolveKey(14))) {
                        // Keeps dealing until animating turns true, and deals nothing if it is
                        // already true. Each pass reads the last dealt entry, so dealIndex must be
                        // at least 1 after placeCard.
                        do {
                            if (animating) {
                                break;
                            }

                            placeCard(0, true);
                            commitMove(dealIndex - 1, 0);
                            if (canAutoPlay()) {
                                placeGem(cardSuit[dealIndex - 1]);
                                ++idleCount;
                            }
                        } while (!animating);

                        // Slot 0 still holding -1 means the dealing loop above started no
                        // animation.
                        if (animCards[0] == -1) {
                            setState(4);
                        }

                        rowCounts[0] = 2;
                    }

                    // This flush runs once per change of boardCardCount. The snapshot blocks a
                    // repeat until more cards exist. Every cell still in an animation slot, and
                    // every card with flag 0, is forced to state 2.
                    if (boardSnapshot != boardCardCount && (resolveKey(hintKey) || resolveKey(14))) {
                        for (int slot = 0; slot < 10; ++slot) {
                            if (animCards[slot] != -1) {
                                setCellState(animCards[slot], (byte) 2);
                                animCards[slot] = -1;
                            }
                        }

                        for (int card = 0; card < boardCardCount; ++card) {
                            if (cardFlags[card] == 0) {
                                setCellState(card, (byte) 2);
                                ++dealIndex;
                                --remainingDeal;
                                // Board positions are in fixed fractions of a card. Case 6 sets
                                // boardScaleNum/baseWidth to card width over 8, and
                                // rowScaleNum/rowScaleDen to card height over 11. With a 24 px
                                // card, pointerX 16 gives 16 * 24 / 8 = 48 px. Multiplying before
                                // dividing keeps the integer precision.
                                addDirtyRect(
                                        cardBoardX + this.deckPosX * boardScaleNum / baseWidth - 2 * getCardWidth(),
                                        cardBoardY + this.deckPosY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight()
                                );
                            }
                        }

                        boardSnapshot = boardCardCount;
                    }
                    break;
                case 1: {
                    this.cursorAnimation.advance();
                    updateTasks(delta);
                    if (questMode) {
                        // Queue the first tutorial hint that has not been shown yet.
                        int acted = 0;
                        // At most one tutorial achievement is raised per frame. The checks run in
                        // this order: several paths, then face-up special faces, then attached
                        // faces. cellGap records the card that triggered it.
                        if (pathCount > 1 && !this.tutorialShown[24]) {
                            acted = 1;
                            this.tutorialSeen[24] = true;
                        }

                        for (int card = 0; card < boardCardCount && acted == 0; ++card) {
                            if (cardFlags[card] == 1 && cardFace[card] >= 13) {
                                byte face = cardFace[card];
                                if (face == 13 && !this.tutorialShown[17]) {
                                    acted = 1;
                                    this.tutorialSeen[17] = true;
                                    this.tutorialCell = card;
                                } else if (face == 18 && !this.tutorialShown[21]) {
                                    acted = 1;
                                    this.tutorialSeen[21] = true;
                                    this.tutorialCell = card;
                                } else if (face == 22 && !this.tutorialShown[22]) {
                                    acted = 1;
                                    this.tutorialSeen[22] = true;
                                    this.tutorialCell = card;
                                } else if (face == 21 && !this.tutorialShown[19]) {
                                    acted = 1;
                                    this.tutorialSeen[19] = true;
                                    this.tutorialCell = card;
                                } else if (face == 19 && !this.tutorialShown[20]) {
                                    acted = 1;
                                    this.tutorialSeen[20] = true;
                                    this.tutorialCell = card;
                                } else if (face == 20 && !this.tutorialShown[23]) {
                                    acted = 1;
                                    this.tutorialSeen[23] = true;
                                    this.tutorialCell = card;
                                } else if ((face == 15 || face == 16 || face == 17) && !this.tutorialShown[18]) {
                                    acted = 1;
                                    this.tutorialSeen[18] = true;
                                    this.tutorialCell = card;
                                }
                            }
                        }

                        for (int path = 0; path < pathCount && acted == 0; ++path) {
                            if (cardFace[attachedCards[path]] == 14 && !this.tutorialShown[27]) {
                                acted = 1;
                                this.tutorialSeen[27] = true;
                            }
                        }

                        // Achievement 6 is raised when nothing is animating and no face-up card
                        // (flag 1) can be played anywhere.
                        if (!this.tutorialShown[6] && !animating) {
                            int playable = 0;

                            for (int card = 0; card < boardCardCount; ++card) {
                                if (cardFlags[card] == 1 && matchesAny(card)) {
                                    playable = 1;
                                }
                            }

                            if (playable == 0) {
                                this.tutorialSeen[6] = true;
                            }
                        }
                    } else {
                        // This is an assignment, not a set, so the flag turns false again once
                        // achievementDone[28] is true.
                        this.tutorialSeen[28] = !this.tutorialShown[28];
                    }

                    int levelMode = getLevelMode();
                    int acted = 1;
                    switch (levelMode) {
                        case 0:
                            if (resolveKey(0)) {
                                // freeCellIndex == -9 means no free cell is selected. It only steps
                                // from -9 while animating, where -9 + 1 = -8 wraps to 0. Otherwise
                                // the key switches to mode 1.
                                if (freeCellIndex != -9 && freeCellIndex + 1 < freeCells.length || animating) {
                                    ++freeCellIndex;
                                    // Past the last free cell it wraps to the first.
                                    if (freeCellIndex >= freeCells.length || freeCellIndex == -8) {
                                        freeCellIndex = 0;
                                    }

                                    if (freeCellIndex < freeCells.length) {
                                        this.selectedCell = freeCells[freeCellIndex];
                                    }
                                    break;
                                }

                                freeCellIndex = -9;
                                setLevelMode(1);
                            } else if (resolveKey(17)) {
                                freeCellIndex = -9;
                                findHint(2, cardValues[this.selectedCell], cardSuits[this.selectedCell], this.selectedCell);
                            } else if (resolveKey(18)) {
                                freeCellIndex = -9;
                                findHint(3, cardValues[this.selectedCell], cardSuits[this.selectedCell], this.selectedCell);
                            } else if (resolveKey(15)) {
                                freeCellIndex = -9;
                                findHint(0, cardValues[this.selectedCell], cardSuits[this.selectedCell], this.selectedCell);
                            } else if (resolveKey(16)) {
                                freeCellIndex = -9;
                                findHint(1, cardValues[this.selectedCell], cardSuits[this.selectedCell], this.selectedCell);
                            } else if (resolveKey(14)) {
                                // A card that matches nothing does nothing here. The only
                                // exception is achievement 8, raised on the first level when
                                // questMode is set.
                                if (!matchesAny(this.selectedCell) && !cheatMode) {
                                    if (questMode && this.layoutId == 0 && !this.tutorialShown[8]) {
                                        this.tutorialSeen[8] = true;
                                    }
                                    break;
                                }

                                // With one path the move goes to path 0. With several, a single
                                // match goes straight to that path. More than one opens mode 2,
                                // starting at the first match with cursorY2 reset.
                                if (pathCount > 1) {
                                    int matches = 0;
                                    int lastMatch = 0;
                                    int firstMatch = -1;

                                    for (int path = 0; path < pathCount; ++path) {
                                        if (canMatch(this.selectedCell, path) || cheatMode) {
                                            ++matches;
                                            lastMatch = path;
                                            if (firstMatch == -1) {
                                                firstMatch = path;
                                            }
                                        }
                                    }

                                    // Face 18 never opens the path chooser. With several matching
                                    // paths it goes straight to the last one found.
                                    if (matches > 1 && cardFace[this.selectedCell] != 18) {
                                        this.currentSlot = firstMatch;
                                        setLevelMode(2);
                                        this.animationTime = 0;
                                        if (questMode) {
                                            this.tutorialSeen[25] = !this.tutorialShown[25];
                                        }
                                        break;
                                    }

                                    saveMove(this.selectedCell, lastMatch);
                                    break;
                                }

                                saveMove(this.selectedCell, 0);
                            } else if (resolveKey(hintKey)) {
                                triggerSpecialMove();
                            } else {
                                acted = 0;
                            }
                            break;
                        case 1:
                            if (resolveKey(0)) {
                                if (freeCells.length > 0) {
                                    freeCellIndex = 0;
                                    this.selectedCell = freeCells[freeCellIndex];
                                    setLevelMode(0);
                                }
                            } else if (resolveKey(14)) {
                                placeCard(0, false);
                                int nearest;
                                // Only when animating does the cursor jump back to the card
                                // nearest the pointer, together with mode 0.
                                if (animating && (nearest = findNearestCard(this.deckPosX, this.deckPosY, -9)) != -1) {
                                    this.selectedCell = nearest;
                                    setLevelMode(0);
                                }
                            } else if (resolveKey(hintKey)) {
                                triggerSpecialMove();
                            } else if (resolveKey(17)) {
                                findHint(2, this.deckPosX, this.deckPosY, -1);
                            } else if (resolveKey(18)) {
                                findHint(3, this.deckPosX, this.deckPosY, -1);
                            } else if (resolveKey(15)) {
                                findHint(0, this.deckPosX, this.deckPosY, -1);
                            } else if (resolveKey(16)) {
                                findHint(1, this.deckPosX, this.deckPosY, -1);
                            } else {
                                acted = 0;
                            }
                            break;
                        case 2:
                            // cursorY2 counts time spent in mode 2 and is clamped at 0.
                            this.animationTime += delta;
                            if (this.animationTime < 0) {
                                this.animationTime = 0;
                            }

                            acted = 0;
                            if (!resolveKey(17) && !resolveKey(16)) {
                                if (!resolveKey(18) && !resolveKey(15)) {
                                    if (resolveKey(14)) {
                                        saveMove(this.selectedCell, this.currentSlot);
                                        setLevelMode(0);
                                    } else if (resolveKey(hintKey) && bestScore > 0) {
                                        --bestScore;
                                        previewDirty = true;
                                        setLevelMode(0);
                                    }
                                    break;
                                }

                                // Steps forward before testing, so it always leaves the current
                                // path, wrapping from pathCount - 1 to 0. The loop ends only when
                                // some path passes canMatch, as more than one did when mode 2 was
                                // entered, or when cheatMode is on.
                                for (int found = 0; found == 0; found = !canMatch(this.selectedCell, this.currentSlot) && !cheatMode ? 0 : 1) {
                                    ++this.currentSlot;
                                    if (this.currentSlot >= pathCount) {
                                        this.currentSlot = 0;
                                    }
                                }
                            } else {
                                // Same walk in the other direction, wrapping from 0 to pathCount -
                                // 1.
                                for (int found = 0; found == 0; found = !canMatch(this.selectedCell, this.currentSlot) && !cheatMode ? 0 : 1) {
                                    --this.currentSlot;
                                    if (this.currentSlot < 0) {
                                        this.currentSlot = pathCount - 1;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if (canAutoPlay() && resolveKey(10)) {
                        acted = 1;
                        fullRedraw = true;
                        initMenu();
                        setState(11);
                    }

                    // Mode 2 always takes the else branch, so the hint in row 7 is cleared every
                    // frame while a path is being chosen. In the other modes it only advances on
                    // frames with no handled key.
                    if (acted == 0 && levelMode != 2) {
                        if (rowCounts[7] == 2) {
                            cardBackSprite.advance();
                            if (cardBackSprite.finished) {
                                rowCounts[7] = 1;
                                colCounts[7] = 0;
                                this.hintActive = false;
                            }
                        }
                    } else {
                        rowCounts[7] = 1;
                        colCounts[7] = 0;
                        this.hintActive = false;
                    }

                    int pending = 0;

                    for (int card = 0; card < boardCardCount && pending == 0; ++card) {
                        if (cardFlags[card] != 3) {
                            pending = 1;
                        }
                    }

                    // Every card has flag 3, so the game is won. The break skips the canFinish
                    // check.
                    if (pending == 0) {
                        allPilesDone = true;
                        setState(4);
                        break;
                    }

                    // canFinish needs free animation slots and no playable face-up card. The 4000
                    // timer in row 4 starts only once, guarded by rowCounts[4].
                    if (animating) {
                        canFinish = true;

                        for (int slot = 0; slot < 10; ++slot) {
                            if (animCards[slot] != -1) {
                                canFinish = false;
                            }
                        }

                        for (int card = 0; card < boardCardCount && canFinish; ++card) {
                            if (cardFlags[card] == 1 && matchesAny(card)) {
                                canFinish = false;
                            }
                        }

                        if (canFinish && rowCounts[4] != 1) {
                            colCounts[4] = 0;
                            diagCounts[4] = 4000;
                            rowCounts[4] = 1;
                        }
                    }
                    break;
                }
                case 2: {
                    // A move leads to state 7 while matches animate, or straight back to 1. Either
                    // way the cursor moves to the card nearest the old target, or falls back to
                    // pointer mode 1.
                    if (checkMatches()) {
                        rowCounts[1] = 1;
                        diagCounts[1] = 100;
                        cardAnimator.reset(2, 0, 0, true);
                        setState(7);
                    } else {
                        setState(1);
                    }

                    rebuildFreeCellList();
                    int nearest;
                    if ((nearest = findNearestCard(cardValues[this.selectedCell], cardSuits[this.selectedCell], this.selectedCell)) != -1) {
                        this.selectedCell = nearest;
                        break;
                    }

                    setLevelMode(1);
                    break;
                }
                case 4:
                    if (allPilesDone) {
                        // The state stays 4 and keeps calling placeCard each frame until animating
                        // turns true.
                        if (!animating) {
                            if (questMode && !this.tutorialShown[11]) {
                                this.tutorialSeen[11] = true;
                            }

                            placeCard(0, false);
                            break;
                        }

                        // The clamp keeps the count from going negative. For example, 12 - 9 gives
                        // 3 gems, while 9 - 12 gives none.
                        int remaining = Math.max(this.placementLimit - this.placedCount, 0);

                        for (int gem = 0; gem < remaining; ++gem) {
                            placeGem(nextRandomValue());
                        }

                        setState(9);
                        bonusTimer = 4000;
                        break;
                    }

                    setState(9);
                    bonusTimer = 4000;
                    break;
                case 5:
                    updateJewelBoard(delta);
                    break;
                case 6: {
                    boardScaleNum = getCardWidth();
                    baseWidth = 8;
                    rowScaleNum = getCardHeight();
                    rowScaleDen = 11;
                    pathCount = initialCount;
                    animating = false;
                    savedFlagC = false;
                    canFinish = false;
                    allPilesDone = false;
                    this.currentSlot = 0;
                    this.bonusScore = 0;
                    this.comboMultiplier = 1;
                    lastFlag = 0;
                    deckCount = 0;
                    cardTiles = new short[10];
                    cardOrder = new int[10];
                    animFrames = new short[10][this.slotCount];
                    historyCounts = new byte[10];
                    cellLocked = new boolean[10];
                    cellSelected = new boolean[10];
                    cellHidden = new boolean[10];
                    cellMarks = new byte[10];
                    cellScores = new int[10];
                    hintTimes = new int[10];
                    hintIndexes = new int[10];
                    cellLinks = new byte[10];

                    for (int slot = 0; slot < 10; ++slot) {
                        // Every link slot starts at -128, not 0.
                        cellLinks[slot] = -128;
                    }

                    cellColors = new byte[10];
                    cellGroups = new int[10];
                    historyTop = -1;
                    // This is the count that hintKey spends in mode 2, and it also decides the
                    // left soft key in state 1.
                    bestScore = 10;
                    redoRemaining = 0;
                    animStartX = new int[10];
                    animStartY = new int[10];
                    animEndX = new int[10];
                    animEndY = new int[10];
                    this.effectType = new int[10];
                    animElapsed = new int[10];
                    animDelay = new int[10];
                    animCards = new int[10];

                    // -1 marks a free animation slot. The checks in states 0, 1 and 4 depend on
                    // this.
                    for (int slot = 0; slot < animCards.length; ++slot) {
                        animCards[slot] = -1;
                    }

                    boardSnapshot = 0;
                    rowCounts = new int[8];
                    colCounts = new int[8];
                    diagCounts = new int[8];
                    rowCounts[0] = 1;
                    diagCounts[0] = 150;
                    this.animSource = -1;
                    this.summaryStep = 0;
                    cellOffsets = new int[10];
                    playableCount = 0;

                    // Collects the indices of positive cellData entries in order. cellOffsets has
                    // 10 entries, so at most 10 entries may be positive.
                    for (int cell = 0; cell < this.layoutRowData.length; ++cell) {
                        if (this.layoutRowData[cell] > 0) {
                            cellOffsets[playableCount] = cell;
                            ++playableCount;
                        }
                    }

                    idleCount = 0;
                    bonusMoves = 1;
                    this.leftSoftKey = null;
                    this.rightSoftKey = this.cmdMenu;
                    this.tutorialSeen = new boolean[32];
                    this.dialogMode = 0;
                    // width / 32 and height / 32.
                    this.popupX = this.cellW >> 5;
                    this.popupY = this.cellH >> 5;
                    startNewGame();
                    resetDealCounters();
                    shuffleCards();
                    assignJokers();
                    attachedCards = new short[this.slotCount];

                    for (int path = 0; path < attachedCards.length; ++path) {
                        attachedCards[path] = -1;
                    }

                    matchByValue = false;
                    matchBySuit = false;
                    recalcTotal();
                    counterPad = Sprite.frameData[this.cardImages.getHeader()[2] + 1680 + 2];
                    soundRight = Sprite.frameData[this.cardImages.getHeader()[2] + 1680 + 3];
                    int barHeight = Math.max(getMenuOffsetX(), Math.max(backgroundBankFrames, soundRight));
                    hintIconWidth = getButtonFrame(true, 15);
                    leftWidthB = getButtonFrame(true, 14);
                    leftWidthC = getButtonFrame(true, 17);
                    leftWidthD = getButtonFrame(true, 16);
                    leftWidth = Math.max(hintIconWidth, leftWidthB);
                    leftWidth = Math.max(leftWidth, leftWidthC);
                    // The widest of the four left button frames, plus 2 px of padding.
                    leftWidth = Math.max(leftWidth, leftWidthD) + 2;
                    rightWidthA = getButtonFrame(false, 15);
                    rightWidthB = getButtonFrame(false, 14);
                    redoIconHeight = getButtonFrame(false, 17);
                    levelIconHeight = getButtonFrame(false, 16);
                    bottomBarHeight = Math.max(rightWidthA, rightWidthB);
                    bottomBarHeight = Math.max(bottomBarHeight, redoIconHeight);
                    bottomBarHeight = Math.max(barHeight, Math.max(bottomBarHeight, levelIconHeight));
                    int boardWidth = boardCols2 * boardScaleNum / baseWidth + getCardWidth();
                    int boardHeight = boardRows * rowScaleNum / rowScaleDen + getCardHeight() + 2;
                    // Subtraction binds tighter than >>, so this centers the board. For example,
                    // 40 columns with a 24 px card give 40 * 24 / 8 + 24 = 144, and a 176 px
                    // screen gives (176 - 144) / 2 = 16.
                    cardBoardX = this.cellW - boardWidth >> 1;
                    // The board must clear the larger of the header and twice the bottom bar. If
                    // it does not fit, it is pinned to the top instead of centered.
                    int freeHeight = this.cellH - Math.max(contentHeight(), (bottomBarHeight << 1) + 0);
                    if (boardHeight < freeHeight) {
                        cardBoardY = freeHeight - boardHeight >> 1;
                    } else {
                        cardBoardY = 0;
                    }

                    rowCounts[7] = 1;
                    diagCounts[7] = 4000;
                    this.hintActive = false;
                    this.tutorialShown = new boolean[32];
                    // This is a per-game copy of the persistent flags. Only the loss path in state
                    // 9 copies it back into completed.
                    System.arraycopy(completed, 0, this.tutorialShown, 0, 32);
                    // Captured at game start, so earning achievement 8 during this game does not
                    // change it.
                    bonusEnabled = this.tutorialShown[8];
                    this.selectedCell = 0;
                    confirmPending = false;
                    confirmCount = 0;
                    this.dirtyX = new int[30];
                    this.dirtyY = new int[30];
                    this.dirtyW = new int[30];
                    this.dirtyH = new int[30];
                    this.dirtyCount = 0;
                    previewDirty = true;
                    fullRedraw = true;
                    disposed = false;
                    awaitingDeal = false;
                    setState(0);
                    break;
                }
                case 7:
                    updateTasks(delta);
                    break;
                case 8:
                    updateTasks(delta);
                    // The results panel is built once, and the null check guards later frames.
                    // Case 6 does not reset hintTextRows.
                    if (this.summaryTitle == null) {
                        short frameMargin = Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 2];
                        int inset = Math.max(this.cellW >> 7, frameMargin) + marginX;
                        int textWidth = this.cellW - (inset << 1);
                        char[] title = textAt(173, this.levelTextLines, 3);
                        StringBuffer scoreBuffer;
                        (scoreBuffer = new StringBuffer()).append(textAt(177, this.levelTextLines, 3));
                        scoreBuffer.append(new StringBuffer().append(" ").append(this.bonusScore).toString());
                        char[] scoreText = scoreBuffer.toString().toCharArray();
                        StringBuffer bonusBuffer;
                        (bonusBuffer = new StringBuffer()).append(textAt(175, this.levelTextLines, 3));
                        bonusBuffer.append(new StringBuffer().append(" ").append(bonusPoints).toString());
                        char[] bonusText = bonusBuffer.toString().toCharArray();
                        StringBuffer totalBuffer;
                        (totalBuffer = new StringBuffer()).append(textAt(181, this.levelTextLines, 3));
                        totalBuffer.append(new StringBuffer().append(" ").append(this.bonusScore + bonusPoints).toString());
                        char[] totalText = totalBuffer.toString().toCharArray();
                        char[] noteText = textAt(178, this.levelTextLines, 3);
                        char[] comboText = textAt(179, this.levelTextLines, 3);
                        char[] deckText = textAt(180, this.levelTextLines, 3);
                        char[] highScoreTitle;
                        char[] highScoreText;
                        // Only in this branch is the score written into columnLimits and the high
                        // scores updated. fastMode adds the two high score blocks.
                        if (cursorActive) {
                            highScoreTitle = textAt(185, this.levelTextLines, 3);
                            columnLimits[columnIndex] = this.bonusScore + bonusPoints;
                            recalcTotal();
                            this.showBonusLines = true;
                            StringBuffer bestBuffer;
                            (bestBuffer = new StringBuffer()).append(textAt(182, this.levelTextLines, 3));
                            bestBuffer.append(new StringBuffer().append(" ").append(finalScore).toString());
                            highScoreText = bestBuffer.toString().toCharArray();
                        } else {
                            highScoreTitle = "".toCharArray();
                            highScoreText = "".toCharArray();
                            this.showBonusLines = false;
                        }

                        this.summaryTitle = wrapText(mainBank, title, textWidth, (char[][]) null);
                        StringBuffer levelBuffer = new StringBuffer();
                        // Splits cardTotal into 1-based group and level. For example, 19 gives
                        // group 19 / 8 + 1 = 3 and level 19 - 16 + 1 = 4.
                        int group = this.layoutId / 8;
                        int level = this.layoutId - group * 8;
                        group++;
                        level++;
                        levelBuffer.append(textAt(174, this.levelTextLines, 3));
                        levelBuffer.append(new StringBuffer().append(" ").append(group).append("  ").toString());
                        levelBuffer.append(textAt(176, this.levelTextLines, 3));
                        levelBuffer.append(new StringBuffer().append(" ").append(level).toString());
                        char[] levelText = levelBuffer.toString().toCharArray();
                        scoreLines = wrapText(mainBank, levelText, textWidth, (char[][]) null);
                        bodyRows = wrapText(mainBank, scoreText, textWidth, (char[][]) null);
                        this.summaryBonus = wrapText(mainBank, bonusText, textWidth, (char[][]) null);
                        detailRows = wrapText(mainBank, totalText, textWidth, (char[][]) null);
                        bestLines = wrapText(mainBank, noteText, textWidth, (char[][]) null);
                        if (this.showBonusLines) {
                            extraLines = wrapText(mainBank, highScoreTitle, textWidth, (char[][]) null);
                        }

                        char[] comboLabel = new StringBuffer().append(this.comboMultiplier).append("x").toString().toCharArray();
                        // The combo label is measured and its width plus 5 px is reserved, so the
                        // combo text wraps beside it. The deck label below works the same way.
                        int comboWidth = mainBank.measureText(comboLabel, 0, comboLabel.length) + 5;
                        this.summaryMultiplier = wrapText(mainBank, comboText, textWidth - comboWidth, (char[][]) null);
                        char[] deckLabel = Integer.toString(deckCount + 1).toCharArray();
                        int deckWidth = mainBank.measureText(deckLabel, 0, deckLabel.length) + 5;
                        levelRows = wrapText(mainBank, deckText, textWidth - deckWidth, (char[][]) null);
                        if (this.showBonusLines) {
                            extraLinesB = wrapText(mainBank, highScoreText, textWidth, (char[][]) null);
                        }

                        // This counts wrapped lines, not pixels.
                        this.summaryLineCount = this.summaryTitle.length + levelRows.length + this.summaryMultiplier.length + bodyRows.length + this.summaryBonus.length + detailRows.length
                                + bestLines.length + scoreLines.length;
                        if (this.showBonusLines) {
                            this.summaryLineCount += extraLinesB.length + extraLines.length;
                        }

                        panelLimit = this.cellH - this.topMargin - getMenuOffsetX();
                        startAnimation(panelLimit, this.summaryLineCount, mainBank.getCellWidth() + 3, 0, true);
                        scrollOpen = true;
                        diagCounts[3] = 300;
                        rowCounts[3] = 1;
                    }

                    if (resolveKey(14) || resolveKey(hintKey)) {
                        // The threshold is 10 stages with the high score blocks and 9 without.
                        // Pressing before that jumps stageCount to 11, past both thresholds, so
                        // the next press acts.
                        if (this.summaryStep > (this.showBonusLines ? 10 : 9)) {
                            if (isAnimationAtEnd()) {
                                stepBackAnimation();
                                scrollOpen = false;
                                setStackTop(14);
                                break;
                            }

                            snapAnimation();
                            updateAnimation();
                            break;
                        }

                        this.summaryStep = 11;
                        break;
                    }

                    if (resolveKey(16) && !isAnimationAtEnd()) {
                        ++this.summaryStep;
                    }
                    updateAnimation();
                    break;
                case 9:
                    fullRedraw = true;
                    // The won and lost paths differ. Only the lost path shows dialog 184 and
                    // writes the achievements back into completed.
                    if (allPilesDone) {
                        this.overlayState = 5;
                        if (resolveKey(14) || tickTimer(delta) || resolveKey(hintKey)) {
                            if (questMode) {
                                initMenu();
                                setState(11);
                            } else {
                                setStackTop(10);
                            }
                        }
                        break;
                    }

                    this.overlayState = 4;
                    if (resolveKey(14) || tickTimer(delta) || resolveKey(hintKey)) {
                        showDialog(184, this.levelTextLines, 3, (char[][]) null);
                        this.overlayState = 6;
                        setState(10);
                        // Achievement 8 is only persisted if it was already done when the game
                        // started.
                        if (bonusEnabled) {
                            this.tutorialShown[8] = true;
                        }

                        System.arraycopy(this.tutorialShown, 0, completed, 0, 32);
                    }
                    break;
                case 10:
                    if (resolveKey(hintKey)) {
                        stepBackAnimation();
                        scrollOpen = false;
                        this.overlayState = -2;
                        enterOverlayState();
                    } else if (resolveKey(keyBack)) {
                        stepBackAnimation();
                        scrollOpen = false;
                        this.overlayState = -2;
                        if (questMode) {
                            setStackTop(14);
                        } else {
                            setStackTop(10);
                        }
                    } else {
                        updateAnimation();
                    }
                    break;
                default:
                    if (gameState == 11) {
                        // Counts up to 250 and stops, then runs one of the two branches below.
                        if (this.frameProgress < 250) {
                            this.frameProgress += delta;
                        }

                        if (this.frameProgress >= 250) {
                            if (this.frameOpening) {
                                this.frameOpening = false;
                                this.frameProgress = 0;
                                if (allPilesDone) {
                                    setState(8);
                                }

                                pushState(5);
                            } else {
                                setState(1);
                                fullRedraw = true;
                            }
                        }
                    }
                    break;
            }
        }

        if (state != 6 && this.tutorialSeen != null) {
            elapsedTicks += delta;
            int dialog;
            // dialog keeps the mode from before handleLevelEvents, which may change dialogMode.
            // updateHints only runs if the mode is still 0.
            switch (dialog = dialogMode) {
                case 0:
                case 4:
                    handleLevelEvents();
                    if (dialogMode == 0) {
                        updateHints(dialog);
                    }
                    break;
                case 1:
                    if ((resolveKey(hintKey) || resolveKey(14)) && isAnimationAtEnd()) {
                        // While confirmPending is set, each confirm counts and shows the next
                        // message instead of closing.
                        if (confirmPending) {
                            ++confirmCount;
                            stepBackAnimation();
                            scrollOpen = false;
                            showMessage();
                        } else {
                            dialogMode = 0;
                            stepBackAnimation();
                            scrollOpen = false;
                            if (this.tutorialTopic == 1) {
                                this.tutorialSeen[2] = true;
                                dialogMode = 4;
                            } else if (this.tutorialTopic == 3) {
                                this.tutorialSeen[4] = true;
                                dialogMode = 4;
                            } else if (this.tutorialTopic == 6) {
                                this.tutorialSeen[7] = true;
                                dialogMode = 4;
                            } else if (this.tutorialTopic == 13) {
                                this.tutorialSeen[14] = true;
                                dialogMode = 4;
                            } else if (this.tutorialTopic == 15) {
                                this.tutorialSeen[16] = true;
                                dialogMode = 4;
                            }

                            // 13 also matches the achievement 14 branch above. The later test
                            // wins, so 13 ends in dialogMode 7 with cellSize2 set to -1.
                            if (this.tutorialTopic == 17 || this.tutorialTopic == 18 || this.tutorialTopic == 19 || this.tutorialTopic == 20 || this.tutorialTopic == 21 || this.tutorialTopic == 23) {
                                this.tutorialTopic = -1;
                                dialogMode = 6;
                            }

                            if (this.tutorialTopic == 10 || this.tutorialTopic == 12 || this.tutorialTopic == 13 || this.tutorialTopic == 11) {
                                this.tutorialTopic = -1;
                                dialogMode = 7;
                            }
                        }
                    } else {
                        if (resolveKey(hintKey)) {
                            snapAnimation();
                        }

                        updateAnimation();
                    }
                    break;
                case 2:
                    // Timed dialogs close once elapsedTicks reaches boardY, or earlier on key 14.
                    if (elapsedTicks >= boardY || resolveKey(14)) {
                        dialogMode = 0;
                        if (!this.tutorialShown[1]) {
                            this.tutorialSeen[1] = true;
                            dialogMode = 4;
                        } else if (this.tutorialShown[2] && !this.tutorialShown[3]) {
                            this.tutorialSeen[3] = true;
                            dialogMode = 4;
                        }
                    }
                    break;
                case 3:
                    if (elapsedTicks >= boardY || resolveKey(14)) {
                        dialogMode = 0;
                    }
                    break;
                case 5:
                    if (elapsedTicks >= boardY || resolveKey(14)) {
                        dialogMode = 0;
                        if (!this.tutorialShown[15]) {
                            this.tutorialSeen[15] = true;
                            dialogMode = 4;
                        }
                    }
                    break;
                case 6:
                case 7:
                    if (elapsedTicks >= boardY || resolveKey(14)) {
                        // cellSize2 == -1 means no follow-up, so the dialog closes. Otherwise it
                        // returns to the confirm dialog.
                        if (this.tutorialTopic == -1) {
                            dialogMode = 0;
                        } else {
                            dialogMode = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        if (!disposed) {
            // Pick the soft key labels for the current screen.
            Object leftKey = null;
            Object rightKey = this.cmdMenu;
            if (dialogMode != 0) {
                leftKey = this.cmdOk;
            } else if (gameState == 8) {
                leftKey = this.cmdOk;
            } else if (gameState == 1) {
                // This reads as (redoRemaining <= 0 && mode != 2) || bestScore <= 0 ||
                // allPilesDone.
                if (redoRemaining <= 0 && mode != 2 || bestScore <= 0 || allPilesDone) {
                    leftKey = null;
                } else {
                    leftKey = this.cmdUndo;
                }
            } else if (gameState == 5) {
                if (this.boardMode == 7) {
                    leftKey = this.cmdOk;
                } else {
                    leftKey = null;
                }
            } else if (gameState != 9 && gameState != 0 && gameState != 12 && gameState != 4) {
                if (gameState == 10) {
                    leftKey = this.cmdYes;
                    rightKey = this.cmdNo;
                }
            } else {
                leftKey = this.cmdOk;
            }

            // The corner is redrawn only when the label object changes. itemX is null until case 6
            // has run, so nothing is queued before the first game.
            if (this.leftSoftKey != leftKey) {
                this.leftSoftKey = leftKey;
                if (this.dirtyX != null) {
                    addDirtyRect(0, this.cellH - getMenuOffsetX(), getMenuOffsetY(), getMenuOffsetX());
                }
            }

            if (this.rightSoftKey != rightKey) {
                this.rightSoftKey = rightKey;
                if (this.dirtyX != null) {
                    addDirtyRect(
                            this.cellW - getMenuOffsetY(), this.cellH - getMenuOffsetX(),
                            getMenuOffsetY(), getMenuOffsetX()
                    );
                }
            }
        }
    }

    /** Cached canvas width. */
    /** Cached canvas height. */
    /** Selected language index. */
    /**
     * Row spacing in this class is always lineHeight + 3, so the 3 pixels of leading must be
     * included wherever a row height is computed.
     */
    /**
     * cardValues and cardSuits hold each card's grid column and row, not its face; paintCards
     * scales them to pixels.
     */
    /**
     * cardFace and cardSuit are the values passed to paintCard to choose the card frame.
     */
    /**
     * Per-card state: 0 and 3 are never drawn, 1 draws the face, 2 the back, 4 the selection
     * frame.
     */
    /** Board grid horizontal scale: boardScaleNum / baseWidth. */
    /** Board grid vertical scale: rowScaleNum / rowScaleDen. */
    /**
     * Only slot 0 of the anim arrays is read here; it holds the card being moved, and animDelay[0]
     * must not be zero.
     */
    /**
     * Clip edges used to decide whether a card lies in the repainted area when fullRedraw is off
     * and no dialog is open.
     */
    /**
     * Parallel arrays of dirty rectangles; each must hold at least 29 entries, and itemCount2 is
     * the number in use.
     */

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
            int nlCount = Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 3] / (font.getCellWidth() + 3) + 1;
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
            if (!this.tutorialShown[i] && this.tutorialSeen[i]) {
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
            this.tutorialTopic = i;
            // Only tip events attach blank rows; every other event passes null as the extra rows.
            if (buildTips) {
                int nlCount = Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 3] / (font.getCellWidth() + 3) + 1;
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
                this.tutorialSeen[i] = false;
                if (i != 8) {
                    this.tutorialShown[i] = true;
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
        this.popupWidth = this.cellW - (this.popupX << 1);
        this.popupHeight = this.cellH >> 1;
        // childOffset first holds the height limit, then the height that measureDialog returns.
        this.popupHeight = measureDialog(this.popupWidth, this.popupHeight, textAt(textId, texts, mode), extraRows);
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
        if (textHeight / (this.footerHeight + 3) > 3) {
            // Also shrinks the returned height to fit the three rows. For example, with lineHeight
            // 12 the text area becomes 45 pixels.
            textHeight = (this.footerHeight + 3) * 3;
            height = textHeight + 4 + (Math.max(0, getArrowHeight()) << 1);
        }
        tipRows = wrapText(mainBank, text, textWidth, extraRows);
        startAnimation(textHeight, tipRows.length, this.footerHeight + 3, 0, true);
        scrollOpen = true;
        int totalRows = tipRows.length;
        // While animationStep is below the number of rows, the full height is kept.
        if (animationStep() < totalRows) {
            return height;
        }
        // No leading follows the last row. For example, 2 rows of lineHeight 12 take 2 * 15 - 3 =
        // 27 pixels.
        int textBlockHeight = totalRows * (this.footerHeight + 3) - 3;
        return 4 + (Math.max(0, getArrowHeight()) << 1) + textBlockHeight;
    }

    /**
     * Draws the frame, the wrapped lines and the scroll arrows. The dirty area covers an arrow
     * height above and below the body.
     */
    private void drawPopup(Graphics g, int x, int y, char[][] lines, int w, int h) {
        // Read from header slot 0 of buttonSprites2, whereas getArrowHeight reads header slot 2.
        int arrowHeight = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
        addDirtyRect(x, y, w, h + 2 * arrowHeight);
        drawFrame(g, x, y, w, h + arrowHeight);
        int topRecessBottom = y + arrowHeight / 2;
        int offsetX = x + 2 + 4;
        int offsetY = topRecessBottom + 2 + 0 + getArrowHeight();
        drawTextLines(g, mainBank, lines, offsetX, offsetY, textWidth, getAnimationPosition(), animationStep(), true);
        g.setColor(BLACK_COLOR);
        int arrowX = x + w - 2 - getArrowWidth();
        int arrowTopY = topRecessBottom + 2;
        int arrowBottomY = topRecessBottom + h - 2 - getArrowHeight();
        // The up arrow (frame 33) appears unless the scroll is at its start, and the down arrow
        // (frame 32) unless it is at its end.
        if (!isAnimationAtStart()) {
            this.menuElements.drawFrame(g, 33, -1, arrowX, arrowTopY);
        }
        if (!isAnimationAtEnd()) {
            this.menuElements.drawFrame(g, 32, -1, arrowX, arrowBottomY);
        }
    }

    private int getArrowWidth() {
        return Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 2];
    }

    private int getArrowHeight() {
        return Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 3];
    }

    /**
     * Paints every card except selectedCard in its board position, then paints the moving card
     * last so it sits on top.
     */
    private void drawStacks(Graphics g, int offsetX, int offsetY, int selectedCard, boolean hintVisible, boolean showBack) {
        for (int idx = 0; idx < boardCardCount; idx++) {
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
            doPaint = rectsOverlap(this.dirtyLeft, this.dirtyRight, this.dirtyTop, this.dirtyBottom, x, y, getCardWidth(), getCardHeight());
        }
        if (doPaint) {
            this.cardImages.drawFrame(g, 181, -1, x, y);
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
            doPaint = rectsOverlap(this.dirtyLeft, this.dirtyRight, this.dirtyTop, this.dirtyBottom, x, y, getCardWidth(), getCardHeight());
        }
        // showTransitionBackground forces drawing even outside the clip area.
        if (doPaint || showTransitionBackground) {
            int frameIndex = 0;
            boolean wildCardFace = false;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                        wildCardFace = true;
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
                int intValue = GameMidlet.fixedDiv(GameMidlet.intToFixed(hudIconHeight), GameMidlet.intToFixed(maxHeight));
                int scaledWidth = GameMidlet.fixedToInt(GameMidlet.fixedMul(GameMidlet.intToFixed(getCardWidth()), intValue));
                int scaledHeight = GameMidlet.fixedToInt(GameMidlet.fixedMul(GameMidlet.intToFixed(getCardHeight()), intValue));
                int bufferX = (scaledWidth / 2) - (getCardWidth() / 2);
                int bufferY = (scaledHeight / 2) - (getCardHeight() / 2);
                if (wildCardFace) {
                    this.wildCardElements.drawFrame(g, 53, -1, x - bufferX, y - bufferY);
                    this.wildCardElements.drawFrameRotated(g, frameIndex, frameIndex, x - bufferX, y - bufferY, intValue);
                } else {
                    this.cardImages.drawFrame(g, 258, -1, x - bufferX, y - bufferY);
                    this.cardImages.drawFrameRotated(g, frameIndex, frameIndex, x - bufferX, y - bufferY, intValue);
                }
                // The scaled card extends past the card cell, so its larger area is what is
                // recorded as dirty.
                addDirtyRect(x - bufferX, y - bufferY, scaledWidth, scaledHeight);
            } else {
                // The background frame is drawn first and the face frame over it.
                if (wildCardFace) {
                    this.wildCardElements.drawFrame(g, 54, -1, x, y);
                    this.wildCardElements.drawFrame(g, frameIndex, frameIndex, x, y);
                } else {
                    this.cardImages.drawFrame(g, 0, -1, x, y);
                    this.cardImages.drawFrame(g, frameIndex, frameIndex, x, y);
                }
            }
            if (stroked) {
                this.cardImages.drawFrame(g, 182, -1, x, y);
            }
            // Overlays the current frame of cardBackSprite's animation and records the card area
            // as dirty.
            if (forcePaint) {
                cardBackSprite.sprite.drawFrame(g, cardBackSprite.position, -1, x, y);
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
        int selW = Sprite.frameData[this.cardImages.getHeader()[2] + 1575 + 2];
        int selH = Sprite.frameData[this.cardImages.getHeader()[2] + 1575 + 3];
        int offX = Math.abs(getCardWidth() - selW);
        int offY = Math.abs(getCardHeight() - selH);
        addDirtyRect(x - offX, y - offY, selW + (2 * offX), selH + (2 * offY));
        cardAnimator.sprite.drawFrame(g, cardAnimator.position, -1, x, y);
    }

    /**
     * Records one area to repaint.
     */
    private void addDirtyRect(int x, int y, int width, int height) {
        // When the list is full, fall back to repainting everything
        if (this.dirtyCount < 29) {
            this.dirtyX[this.dirtyCount] = x;
            this.dirtyY[this.dirtyCount] = y;
            this.dirtyW[this.dirtyCount] = width;
            this.dirtyH[this.dirtyCount] = height;
            this.dirtyCount++;
            return;
        }
        fullRedraw = true;
    }


    /**
     * Paints one frame. State 8 draws the scrolling summary panel and state 5 the splash. Every
     * other state clips to the dirty region; state 6 also skips the board. The tutorial highlight
     * and the softkeys are drawn on top in every state.
     */
    private void paintOverlay(Graphics graphics) {
        int state;
        if ((state = this.gameState) == 8) {
            boolean showUpArrow = false;
            boolean showDownArrow = false;
            // Entries 2 and 3 of a frame record are used as that frame's width and height; the
            // cursor and corner lookups below read the same entries.
            short arrowWidth = Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 2];
            short arrowHeight = Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 3];
            // The side margin is at least the arrow width, so text never runs under the scroll
            // arrows. Example: width 176 gives 176 >> 7 = 1, so an 8-pixel arrow wins and left = 8
            // + panelMargin.
            int left = Math.max(this.cellW >> 7, arrowWidth) + this.marginX;
            int textWidth = this.cellW - (left << 1);
            drawFrame(graphics);
            int top = this.topMargin;
            int y;
            // Each summary line is counted as the font line height plus 3 pixels of spacing. Only
            // when the lines overflow the view is the text scrolled and the arrows considered.
            if (this.summaryLineCount * (this.font.getCellWidth() + 3) < this.panelLimit) {
                y = this.topMargin;
            } else {
                y = top - animationValue();
                if (!isAnimationAtStart()) {
                    showUpArrow = true;
                }
                if (!isAnimationAtEnd()) {
                    showDownArrow = true;
                }
            }
            // Without a title nothing is drawn, not even the scroll arrows.
            if (this.summaryTitle != null) {
                int bottom = this.cellH - getMenuOffsetX() - this.footerHeight - 3;
                // Lines outside the visible panel are passed a null Graphics.
                if (summaryStep > 1) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.summaryTitle, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 2) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.scoreLines, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, this.cellW - left * 2);
                }
                if (summaryStep > 3) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.bodyRows, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 4) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.summaryBonus, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, this.cellW - left * 2);
                }
                if (summaryStep > 5) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.detailRows, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 6 && this.showBonusLines) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.extraLines, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (summaryStep > 7) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    y = drawTextLines(target, this.mainBank, this.bestLines, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                    drawDivider(target, left, y, this.cellW - left * 2);
                }
                if (summaryStep > 8) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    // The value is drawn right-aligned at the top of the line before the label
                    // block moves y down. Anchor 20 is TOP | LEFT. The arrow width is kept clear
                    // on the right as well.
                    char[] chars = new StringBuffer().append(this.comboMultiplier).append("x").toString().toCharArray();
                    int charsWidth = this.mainBank.measureText(chars, 0, chars.length);
                    this.mainBank.drawText(target, chars, 0, chars.length, this.cellW - charsWidth - left - arrowWidth, y, 20);
                    y = drawTextLines(target, this.mainBank, this.summaryMultiplier, left, y, textWidth, 0, Integer.MAX_VALUE, false);
                }
                if (summaryStep > 9) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    char[] chars = Integer.toString(this.deckCount + 1).toCharArray();
                    int charsWidth = this.mainBank.measureText(chars, 0, chars.length);
                    this.mainBank.drawText(target, chars, 0, chars.length, this.cellW - left - charsWidth - arrowWidth, y, 20);
                    y = drawTextLines(target, this.mainBank, this.levelRows, left, y, textWidth, 0, Integer.MAX_VALUE, false);
                    drawDivider(target, left, y, this.cellW - left * 2);
                }
                if (summaryStep > 10 && this.showBonusLines) {
                    Graphics target = y >= this.topMargin && y <= bottom ? graphics : null;
                    // Last block, so the y it returns is not needed.
                    drawTextLines(target, this.mainBank, this.extraLinesB, left, y, textWidth, 0, Integer.MAX_VALUE, true);
                }
                if (showUpArrow) {
                    int arrowX = this.cellW - this.marginX - arrowWidth;
                    int arrowY = this.marginX + arrowHeight;
                    this.menuElements.drawFrame(graphics, 33, -1, arrowX, arrowY);
                }
                if (showDownArrow) {
                    int arrowX = this.cellW - this.marginX - arrowWidth;
                    int arrowY = this.cellH - this.topMargin - getMenuOffsetX() - arrowHeight;
                    this.menuElements.drawFrame(graphics, 32, -1, arrowX, arrowY);
                }
            }
        } else if (state == 5) {
            drawSplash(graphics);
        } else {
            // Union of the queued dirty rectangles, or the whole screen on a full redraw.
            if (fullRedraw) {
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = this.cellW;
                dirtyBottom = this.cellH;
            } else {
                // The bounds start inverted, so the first queued rectangle sets all four of them.
                dirtyLeft = Integer.MAX_VALUE;
                dirtyRight = Integer.MIN_VALUE;
                dirtyTop = Integer.MAX_VALUE;
                dirtyBottom = Integer.MIN_VALUE;
                for (int i = 0; i < this.dirtyCount; i++) {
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
            if (this.dirtyCount == 0 && !fullRedraw) {
                // Nothing to repaint: park the region just outside the screen.
                dirtyLeft = this.cellW + 1;
                dirtyRight = this.cellW + 2;
                dirtyTop = this.cellH + 1;
                dirtyBottom = this.cellH + 2;
            } else {
                graphics.setClip(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft, dirtyBottom - dirtyTop);
            }
            if (this.dirtyCount != 0 || fullRedraw) {
                drawBackground(graphics);
            }
            // The queue is emptied before the board is drawn. Rectangles added during the rest of
            // this paint, such as cursors and blinking outlines, are therefore repainted on the
            // next frame, which erases them when they move or blink off.
            this.dirtyCount = 0;
            if (state != 6) {
                drawBoard(graphics, this.cardBoardX, this.cardBoardY);
                drawTiles(graphics, this.cardBoardX, this.cardBoardY, !this.animating && this.hintActive && -9 == this.hintIndex && this.gameState != 11);
                drawStacks(graphics, this.cardBoardX, this.cardBoardY, this.animSource, this.hintActive && this.gameState != 11, false);
                // The HUD and the second stacks pass are drawn unclipped, and the bounds are
                // widened to the whole screen to match.
                graphics.setClip(0, 0, this.cellW, this.cellH);
                drawHud(graphics);
                dirtyLeft = 0;
                dirtyTop = 0;
                dirtyRight = this.cellW;
                dirtyBottom = this.cellH;
                drawStacks(graphics, this.cardBoardX, this.cardBoardY, this.animSource, this.hintActive && this.gameState != 11, true);
                if (this.animSource == -1) {
                    drawBoardOverlay(graphics, this.cardBoardX, this.cardBoardY);
                }
                if (this.hintActive && -9 == this.hintIndex && !this.animating) {
                    // Layout coordinates are scaled to the screen by scaleXNum / scaleXDen.
                    // Multiplying first keeps the fraction. Example: 20 * 3 / 2 = 30.
                    int x = this.cardBoardX + this.deckPosX * this.boardScaleNum / this.baseWidth;
                    int y = this.cardBoardY + this.deckPosY * this.rowScaleNum / this.rowScaleDen;
                    addDirtyRect(x, y, getCardWidth(), getCardHeight());
                    this.cardBackSprite.sprite.drawFrame(graphics, this.cardBackSprite.position, -1, x, y);
                }
                if (state == 1) {
                    int posX = 0;
                    int posY = 0;
                    switch (getLevelMode()) {
                        case 0:
                            posX = this.cardValues[this.selectedCell];
                            posY = this.cardSuits[this.selectedCell];
                            if (this.dialogMode == 0) {
                                paintCard(graphics, this.cardBoardX + posX * this.boardScaleNum / this.baseWidth, this.cardBoardY + posY * this.rowScaleNum / this.rowScaleDen,
                                        this.cardFace[this.selectedCell], this.cardSuit[this.selectedCell], false,
                                        this.hintActive && this.gameState != 11 && this.selectedCell == this.hintIndex, true, false);
                            }
                            break;
                        case 1:
                            posX = this.deckPosX;
                            posY = this.deckPosY;
                            break;
                        case 2:
                            {
                                posX = this.slotPosX[this.currentSlot];
                                posY = this.slotPosY[this.currentSlot];
                                // The blink period is animationTime / 600. blink - (blink >> 1)
                                // equals blink >> 1 only when blink is even. Example: 4 - 2 = 2
                                // draws the outline, 5 - 2 = 3 does not. So the outline is on and
                                // off for equal spans.
                                int blink = this.animationTime / 600;
                                for (int slot = 0; slot < this.pathCount; slot++) {
                                    if (canMatch(this.selectedCell, slot) || cheatMode) {
                                        int x = this.cardBoardX + this.slotPosX[slot] * this.boardScaleNum / this.baseWidth;
                                        int y = this.cardBoardY + this.slotPosY[slot] * this.rowScaleNum / this.rowScaleDen;
                                        if (blink - (blink >> 1) == blink >> 1) {
                                            for (int inset = 1; inset < 3; inset++) {
                                                graphics.setColor(WHITE_COLOR);
                                                // drawRect covers width + 1 pixels, hence the -1.
                                                // The outline at inset i then spans exactly the tile
                                                // plus i pixels on each side.
                                                graphics.drawRect(x - inset, y - inset, getCardWidth() + (inset << 1) - 1,
                                                        getCardHeight() + (inset << 1) - 1);
                                            }
                                        }
                                        // The dirty rectangle is queued in both blink phases, so
                                        // the off phase erases the outline. It is 2 pixels larger
                                        // on each side, which covers both insets.
                                        addDirtyRect(x - 2, y - 2, getCardWidth() + 4, getCardHeight() + 4);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    if (this.dialogMode == 0) {
                        this.cardImages.drawFrame(graphics, this.cursorAnimation.position, -1,
                                this.cardBoardX + posX * this.boardScaleNum / this.baseWidth + (getCardWidth() >> 1),
                                this.cardBoardY + posY * this.rowScaleNum / this.rowScaleDen + (getCardHeight() >> 1));
                        short cursorWidth = Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 2];
                        short cursorHeight = Sprite.frameData[this.cardImages.getHeader()[2] + 1281 + 3];
                        // This rectangle starts at the tile centre, where the cursor is anchored,
                        // and spans twice the cursor frame size.
                        addDirtyRect(this.cardBoardX + posX * this.boardScaleNum / this.baseWidth + (getCardWidth() >> 1),
                                this.cardBoardY + posY * this.rowScaleNum / this.rowScaleDen + (getCardHeight() >> 1), cursorWidth * 2, cursorHeight * 2);
                    }
                }
                switch (this.overlayState) {
                    case 4:
                        drawMessage(graphics, 188);
                        break;
                    case 5:
                        drawMessage(graphics, 189);
                        break;
                    case 6:
                        drawPopup(graphics, this.popupX, popupY, this.tipRows, this.popupWidth, this.popupHeight);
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
                    if (this.frameOpening) {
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
                    int right = fromX[1] + (toX[1] - fromX[1]) * this.frameProgress / 250;
                    int top = fromY[1] + (toY[1] - fromY[1]) * this.frameProgress / 250;
                    int bottom = fromY[3] + (toY[3] - fromY[3]) * this.frameProgress / 250;
                    int left = fromX[0] + (toX[0] - fromX[0]) * this.frameProgress / 250;
                    // Edge pieces are stepped by half a frame's size.
                    int stepY = Sprite.frameData[this.menuElements.getHeader()[2] + 105 + 3] >> 1;
                    int stepX = Sprite.frameData[this.menuElements.getHeader()[2] + 91 + 2] >> 1;
                    short cornerWidth = Sprite.frameData[this.menuElements.getHeader()[2] + 63 + 2];
                    short cornerHeight = Sprite.frameData[this.menuElements.getHeader()[2] + 63 + 3];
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
                            this.menuElements.drawFrame(graphics, 14, -1, left + cornerWidth + stepX * column, frameBottom);
                            this.menuElements.drawFrame(graphics, 13, -1, left + cornerWidth + stepX * column, top);
                        }
                    }
                    for (int row = 0; row < rows; row++) {
                        if (row >> 1 << 1 == row || row == rows - 1) {
                            this.menuElements.drawFrame(graphics, 16, -1, frameRight, top + cornerHeight + stepY * row);
                            this.menuElements.drawFrame(graphics, 15, -1, left, top + cornerHeight + stepY * row);
                        }
                    }
                    // The corners go last so they cover the ends of the edge runs.
                    this.menuElements.drawFrame(graphics, 10, -1, frameRight, top);
                    this.menuElements.drawFrame(graphics, 12, -1, frameRight, frameBottom);
                    this.menuElements.drawFrame(graphics, 9, -1, left, top);
                    this.menuElements.drawFrame(graphics, 11, -1, left, frameBottom);
                }
            }
        }
        // Runs only while tutorial data is loaded, which releaseLevel clears.
        if (this.tutorialSeen != null) {
            // Blinking highlight of the element the current tutorial step points at.
            int step = this.dialogMode;
            boolean highlightSlot = false;
            boolean highlightDeck = false;
            boolean highlightButton = false;
            boolean highlightCell = false;
            boolean highlightSoftkey = false;
            switch (step) {
                case 1:
                    if (this.tutorialTopic != 1 && this.tutorialTopic != 3 && this.tutorialTopic != 27) {
                        if (this.tutorialTopic == 6) {
                            highlightDeck = true;
                            break;
                        }
                        if (this.tutorialTopic != 15 && this.tutorialTopic != 26) {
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
            if (this.tutorialTopic == 17 || this.tutorialTopic == 18 || this.tutorialTopic == 19 || this.tutorialTopic == 20
                    || this.tutorialTopic == 21 || this.tutorialTopic == 23) {
                highlightCell = true;
            }
            if (this.tutorialTopic == 10 || this.tutorialTopic == 12 || this.tutorialTopic == 13 || this.tutorialTopic == 11) {
                highlightSoftkey = true;
            }
            // A slot, the deck or a cell takes precedence over the button and softkey highlights.
            // Among those three, the deck wins over a cell, and slot 0 is the default.
            if (!highlightSlot && !highlightDeck && !highlightCell) {
                if (highlightButton) {
                    // Subtraction binds tighter than >>, so this is (width - getButtonAreaWidth())
                    // / 2.
                    int x = this.cellW - contentWidth() >> 1;
                    int blink;
                    // The blink period is tutorialTimer / 200, with the same even/odd test as the
                    // slot outline.
                    if ((blink = this.elapsedTicks / 200) - (blink >> 1) == blink >> 1) {
                        graphics.setColor(WHITE_COLOR);
                        for (int inset = 0; inset < 2; inset++) {
                            graphics.drawRect(x + inset - 1, this.cellH - contentHeight() + inset,
                                    contentWidth() - (inset << 1) - 1, contentHeight() - (inset << 1) - 1);
                        }
                    }
                    // Queued in both phases so the off phase clears the outline.
                    addDirtyRect(x - 1 + 2, this.cellH - contentHeight() + 2, contentWidth(), contentHeight());
                } else if (highlightSoftkey) {
                    int x = this.cellW - contentWidth() >> 1;
                    int blink;
                    if ((blink = this.elapsedTicks / 200) - (blink >> 1) == blink >> 1) {
                        graphics.setColor(WHITE_COLOR);
                        int barTop = this.cellH - bottomBarHeight;
                        int buttonWidth = contentWidth();
                        // The same precedence applies: (width - buttonWidth) / 2 is the width of
                        // each side beside the centred button.
                        int sideWidth = this.cellW - buttonWidth >> 1;
                        int softkeyX = buttonWidth + sideWidth;
                        for (int inset = 0; inset < 2; inset++) {
                            graphics.drawRect(softkeyX + inset, barTop + inset, sideWidth - getMenuOffsetY() - (inset << 1) - 1,
                                    bottomBarHeight - (inset << 1) - 1);
                        }
                        addDirtyRect(softkeyX + 2, barTop + 2, sideWidth - getMenuOffsetY(), bottomBarHeight);
                    }
                    // The button area is also repainted, so a button outline from an earlier step
                    // does not stay on screen.
                    addDirtyRect(x + 2, this.cellH - contentHeight() + 2, contentWidth(), contentHeight());
                }
            } else {
                int blink = this.elapsedTicks / 200;
                graphics.setColor(WHITE_COLOR);
                int posX = this.slotPosX[0];
                int posY = this.slotPosY[0];
                if (highlightDeck) {
                    posX = this.deckPosX;
                    posY = this.deckPosY;
                } else if (highlightCell) {
                    posX = this.cardValues[this.tutorialCell];
                    posY = this.cardSuits[this.tutorialCell];
                }
                int x = this.cardBoardX + posX * this.boardScaleNum / this.baseWidth;
                int y = this.cardBoardY + posY * this.rowScaleNum / this.rowScaleDen;
                if (blink - (blink >> 1) == blink >> 1) {
                    for (int inset = 1; inset < 3; inset++) {
                        graphics.drawRect(x - inset, y - inset, getCardWidth() + (inset << 1) - 1, getCardHeight() + (inset << 1) - 1);
                    }
                }
                addDirtyRect(x - 2, y - 2, getCardWidth() + 4, getCardHeight() + 4);
            }
            // Step 1 is the only step that shows the tutorial popup here.
            if (step == 1) {
                drawPopup(graphics, this.popupX, popupY, this.tipRows, this.popupWidth, this.popupHeight);
            }
        }
        drawSoftKeys(graphics, (char[]) this.leftSoftKey, (char[]) this.rightSoftKey);
        // A full redraw request lasts for exactly one paint, whichever state drew it.
        fullRedraw = false;
    }

    /**
     * Frees everything held for the current level. Music is stopped first. The sprite bank is
     * released only while it is flagged as loaded, so a second call does not release it again.
     */
    private void freeBoard() {
        if (this.scrollOpen) {
            stepBackAnimation();
            this.scrollOpen = false;
        }
        if (spriteBankLoaded) {
            Sprite.setDataOffset(this.spriteBankId);
            spriteBankLoaded = false;
        }
        this.buttonSprites = null;
        this.cardImages = null;
        this.levelTextLines = null;
        this.dialogText = null;
        this.cardAnimator = null;
        this.cursorAnimation = null;
        this.cardBackSprite = null;
        this.cellLocked = null;
        this.cardTiles = null;
        this.cardOrder = null;
        this.historyCounts = null;
        this.cellScores = null;
        // The inner frame arrays are dropped one by one before the outer array.
        if (this.animFrames != null) {
            for (int i = 0; i < this.animFrames.length; i++) {
                this.animFrames[i] = null;
            }
        }
        this.animFrames = null;
        this.hintIndexes = null;
        this.cellSelected = null;
        this.hintTimes = null;
        this.cellHidden = null;
        this.cellLinks = null;
        this.cellColors = null;
        this.cellGroups = null;
        this.animStartX = null;
        this.animStartY = null;
        this.animElapsed = null;
        this.animDelay = null;
        this.animCards = null;
        this.animEndX = null;
        this.animEndY = null;
        this.effectType = null;
        this.rowCounts = null;
        this.colCounts = null;
        this.diagCounts = null;
        this.summaryTitle = null;
        this.scoreLines = null;
        this.bodyRows = null;
        this.summaryBonus = null;
        this.detailRows = null;
        this.extraLines = null;
        this.bestLines = null;
        this.summaryMultiplier = null;
        this.levelRows = null;
        this.extraLinesB = null;
        this.freeCells = null;
        this.cellOffsets = null;
        layoutRowData = null;
        layoutColumnData = null;
        this.cardValues = null;
        this.cardSuits = null;
        this.cardSuit = null;
        this.cardFlags = null;
        this.slotPosX = null;
        this.slotPosY = null;
        this.attachedCards = null;
        this.tutorialSeen = null;
        this.tutorialShown = null;
        this.tipRows = null;
        this.backgroundImage = null;
        dirtyX = null;
        dirtyY = null;
        dirtyW = null;
        dirtyH = null;
        // Shared resources are released after the level's own references are cleared.
        // levelReleased is set last.
        releaseSharedResources();
        this.disposed = true;
    }

    /**
     * Switches to state 6, where paintGame skips the board. A full redraw is requested so the next
     * paint covers the whole screen rather than only the queued rectangles.
     */
    private void enterOverlayState() {
        if (this.scrollOpen) {
            stepBackAnimation();
            this.scrollOpen = false;
        }
        setState(6);
        fullRedraw = true;
        setLevelMode(0);
        this.dialogMode = 0;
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
                    this.initialCount = stream.readByte();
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
                    cellCount = checksum(layoutRowData, layoutColumnData);
                    this.boardCardCount = stream.readShort();
                    this.cardValues = new byte[cellCount];
                    this.cardSuits = new byte[cellCount];
                    this.cardFace = new byte[cellCount];
                    this.cardSuit = new byte[cellCount];
                    this.cardFlags = new byte[cellCount];
                    for (int i = 0; i < this.boardCardCount; i++) {
                        this.cardValues[i] = stream.readByte();
                        this.cardSuits[i] = stream.readByte();
                    }
                    this.boardCols2 = stream.readByte();
                    this.boardRows = stream.readByte();
                    slotCount = stream.readByte();
                    this.slotPosX = new byte[slotCount];
                    this.slotPosY = new byte[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        this.slotPosX[i] = stream.readByte();
                        this.slotPosY[i] = stream.readByte();
                    }
                    this.deckPosX = stream.readByte();
                    this.deckPosY = stream.readByte();
                    this.autoPlayMode = stream.readInt();
                    this.autoPlayLevel = stream.readInt();
                }
            } finally {
                stream.close();
            }
        } catch (Exception e1) {}
    }


   /**
    * Both arrays must hold at least 10 entries. The result equals the number of cards buildDeck
    * writes from cellData and gridHeaderB, 13 per full run plus one per special card. For example,
    * two runs of suit 0 and one special card give 2*13 + 1 = 27.
    */
   private static int checksum(byte[] firstGroup, byte[] secondGroup) {
      int sum = 0;

      for(int i = 0; i < 10; ++i) {
         sum += 13 * firstGroup[i];
      }

      for(int i = 0; i < 10; ++i) {
         sum += secondGroup[i];
      }

      return sum;
   }

   /**
    * cardFace and cardSuit must be at least as long as that total. Each count in cellData is a
    * number of full 13-face runs of that suit.
    */
   private void buildDeck() {
      int cardIndex = 0;

      int sameCard;
      for(sameCard = 0; sameCard < 10; ++sameCard) {
         int k;
         for(k = 0; (byte)k < this.layoutRowData[sameCard]; ++k) {
            for(int j = 0; (byte)j < 13; ++cardIndex) {
               cardFace[cardIndex] = (byte)j;
               cardSuit[cardIndex] = (byte)sameCard;
               ++j;
            }
         }
      }

      // Special cards: face 13 and up, suit 10
      for(sameCard = 0; sameCard < 10; ++sameCard) {
         for(int k = 0; (byte)k < this.layoutColumnData[sameCard]; ++cardIndex) {
            cardFace[cardIndex] = (byte)(13 + sameCard);
            cardSuit[cardIndex] = 10;
            ++k;
         }
      }

   }

   private void resetDealCounters() {
      for(int i = 0; i < this.cellCount; ++i) {
         cardFlags[i] = 0;
      }

      dealIndex = 0;
      remainingDeal = this.cellCount;
   }

   private void setState(int newState) {
      if(newState == 5) {
         resetCursor();
      } else if(newState == 9) {
         if(allPilesDone) {
            this.playSound(2, 1);
         } else if(canFinish) {
            this.playSound(3, 1);
         }

         // The best score is recorded only when every pile is done and no pair is pending. It is
         // saved only when not busy.
         if(allPilesDone && !questMode) {
            setBestScore(this.layoutId, this.bonusScore + bonusPoints, false);
            if(!this.onlineDisabled) {
               saveState(-1);
            }
         }
      } else if(awaitingDeal || newState != 3) {
         if(newState != 12) {
            awaitingDeal = false;
         }
      }

      gameState = newState;
   }

   /**
    * Only one level is kept, so a second push before popState loses the first saved state.
    */
   private void pushState(int newState) {
      savedGameState = gameState;
      setState(newState);
   }

   private void popState() {
      gameState = savedGameState;
   }

   private boolean isBlocked(int cardIndex) {
      boolean foundBlocking = false;
      int cardLeft = cardValues[cardIndex];
      int cardRight = cardLeft + 7;
      int cardTop = cardSuits[cardIndex];
      int cardBottom = cardTop + 10;

      // Only later cards can cover this one. Cards flagged 3 are skipped. Cards are 7 units wide
      // and 10 tall.
      for(int k = cardIndex + 1; k < boardCardCount && cardIndex + 1 < boardCardCount && !foundBlocking; ++k) {
         if(cardFlags[k] != 3) {
            foundBlocking = rectsOverlap(cardLeft, cardRight, cardTop, cardBottom, cardValues[k], cardSuits[k], 7, 10);
         }
      }

      return foundBlocking;
   }

   /**
    * The first rectangle is given by its edges and the second by origin and size. Only the second
    * rectangle's corners are tested against the first, so one that fully encloses the first is not
    * reported. drawHud therefore calls this both ways round.
    */
   private static boolean rectsOverlap(int left1, int right1, int top1, int bottom1, int left2, int top2, int width2, int height2) {
      boolean overlap1 = false;
      if(left2 >= left1 && left2 <= right1) {
         overlap1 = top2 >= top1 & top2 <= bottom1 || top2 + height2 >= top1 & top2 + height2 <= bottom1;
      } else if(left2 + width2 >= left1 && left2 + width2 <= right1) {
         overlap1 = top2 >= top1 & top2 <= bottom1 || top2 + height2 >= top1 & top2 + height2 <= bottom1;
      }

      return overlap1;
   }

   // Moves the selection to the nearest open card, or to the deal pile (-9), lying in the given direction;
   // each pass widens the accepted slope.
   private void findHint(int direction, int startX, int startY, int selfIdx) {
      int bestIdx = -1;
      int bestDist = 0;

      int pass;
      for(pass = 0; pass < 3 && bestIdx == -1; ++pass) {
         int slopeLimit1;
         int slopeLimit2;
         if(pass == 0) {
            slopeLimit1 = 4096;
            slopeLimit2 = 4096;
         } else if(pass == 1) {
            slopeLimit1 = 8192;
            slopeLimit2 = 2048;
         } else {
            slopeLimit1 = 8192000;
            slopeLimit2 = 1;
         }

         bestDist = Integer.MAX_VALUE;

         for(int dx = 0; dx < boardCardCount; ++dx) {
            if(cardFlags[dx] == 1 && dx != selfIdx) {
               int dx1 = cardValues[dx] - startX;
               int dy1 = cardSuits[dx] - startY;
               int slope;
               int d;
               // Slopes are 12-bit fixed point, so 4096 is a 45-degree line. For dx1 = 4 and dy1 =
               // 2 the slope is 2048, which the first pass accepts for a left or right move. The
               // dx1 > 0 or dx1 < 0 test keeps the division from ever seeing zero.
               if((direction == 3 && dx1 > 0 || direction == 2 && dx1 < 0) && (slope = (dy1 << 12) / dx1) > -slopeLimit1 && slope < slopeLimit1 && (d = dx1 * dx1 + dy1 * dy1) < bestDist) {
                  bestDist = d;
                  bestIdx = dx;
               }

               // An up or down move accepts a target only when |slope| is at least slopeLimit2. A
               // straight vertical target (dx1 == 0) is handled on its own so the slope is never
               // computed with a zero divisor.
               if(direction == 0 && dy1 < 0 || direction == 1 && dy1 > 0) {
                  if(dx1 == 0) {
                     if((d = dy1 * dy1) < bestDist) {
                        bestDist = d;
                        bestIdx = dx;
                     }
                  } else if(((slope = (dy1 << 12) / dx1) >= slopeLimit2 || slope <= -slopeLimit2) && (d = dx1 * dx1 + dy1 * dy1) < bestDist) {
                     bestDist = d;
                     bestIdx = dx;
                  }
               }
            }

            // The deal pile counts as a target only while cards remain to deal. It is tested
            // inside the card loop, so with boardCardCount == 0 it is never reached.
            if(!animating) {
               int deckDx = this.deckPosX - startX;
               int deckDy = this.deckPosY - startY;
               if(direction == 3 && deckDx > 0 || direction == 2 && deckDx < 0 && selfIdx != -1) {
                  int slope;
                  int d;
                  if((slope = (deckDy << 12) / deckDx) > -slopeLimit1 && slope < slopeLimit1 && (d = deckDx * deckDx + deckDy * deckDy) < bestDist) {
                     bestDist = d;
                     bestIdx = -9;
                  }
               } else if((direction == 0 && deckDy < 0 || direction == 1 && deckDy > 0) && selfIdx != -1) {
                  // This is the deckDx == 0 case, taken before the slope division for the same
                  // reason as above.
                  if(deckDx < 1 && deckDx > -1) {
                     int distSq;
                     if((distSq = deckDy * deckDy) < bestDist) {
                        bestDist = distSq;
                        bestIdx = -9;
                     }
                  } else {
                     int slope;
                     int d;
                     if(((slope = (deckDy << 12) / deckDx) >= slopeLimit2 || slope <= -slopeLimit2) && (d = deckDx * deckDx + deckDy * deckDy) < bestDist) {
                        bestDist = d;
                        bestIdx = -9;
                     }
                  }
               }
            }
         }
      }

      // When nothing is found (-1), hintTarget and mode stay as they were.
      if(bestIdx > -1) {
         this.selectedCell = bestIdx;
         setLevelMode(0);
      } else if(bestIdx == -9) {
         setLevelMode(1);
      }

      if(questMode) {
         checkSpecialPair();
      }

   }

   private void checkSpecialPair() {
      // The check runs only in mode 0 with a card, not the deal pile, as target. It sets the
      // achievement when target and pile faces are 0 and 12 in either order.
      if(questMode && !this.tutorialShown[9] && mode == 0 && this.selectedCell != -9) {
         byte targetFace = cardFace[this.selectedCell];

         for(int i = 0; i < pathCount; ++i) {
            if(cardFace[attachedCards[i]] == 0 && targetFace == 12 || cardFace[attachedCards[i]] == 12 && targetFace == 0) {
               this.tutorialSeen[9] = true;
            }
         }
      }

   }

   int getCardWidth() {
      return Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 2];
   }

   private int getCardHeight() {
      return Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 3];
   }

   private int getHudIconHeight() {
      return Sprite.frameData[this.cardImages.getHeader()[2] + 1806 + 3];
   }

   private void placeCard(int rolloverCard, boolean isRollover) {
      if(!animating) {
         setCellState(dealIndex, (byte)3);
         if(gameState != 0 && gameState != 3) {
            // Deals made in state 0 or 3 are not recorded. cardOrder 0 marks a deal entry, where
            // saveMove writes 1. Only the one slot that changed is saved, not the whole pile row.
            ++historyTop;
            ++redoRemaining;
            if(historyTop > 9) {
               historyTop = 0;
            }

            cardTiles[historyTop] = (short)dealIndex;
            cardOrder[historyTop] = 0;
            historyCounts[historyTop] = (byte)rolloverCard;
            animFrames[historyTop][rolloverCard] = attachedCards[rolloverCard];
            cellLinks[historyTop] = (byte)lastBonus;
            cellGroups[historyTop] = bonusMoves;
            hintIndexes[historyTop] = this.comboMultiplier;
         }

         ++dealIndex;
         --remainingDeal;
         // The dirty area spans two card widths to the left of the deal pile, where the
         // remaining-count text is drawn.
         addDirtyRect(cardBoardX + ((this.deckPosX * boardScaleNum) / baseWidth) - 2 * this.getCardWidth(), cardBoardY + ((this.deckPosY * rowScaleNum) / rowScaleDen), 2 * this.getCardWidth(), this.getCardHeight());
         // Once the pile is empty, this method and drawDealCounter do nothing.
         animating = remainingDeal == 0;
         lastFlag = 0;
         lastBonus = -128;
         if(!isRollover) {
            setAnimation(0, this.deckPosX, this.deckPosY, this.slotPosX[rolloverCard], this.slotPosY[rolloverCard], dealIndex - 1, 2, 30 * (rolloverCard + 1));
            animSlot = rolloverCard;
            cardAnimator.reset(6, 0, 0, true);
         }

         if(allPilesDone) {
            setState(12);
         } else {
            setState(3);
         }

      }
   }

   private void drawBoard(Graphics g, int boardLeft, int boardTop) {
      for(int i = 0; i < pathCount; ++i) {
         short cardIdx;
         if((cardIdx = attachedCards[i]) != -1) {
            // Board units are scaled to pixels. For example, with boardScaleNum 3 and baseWidth 2,
            // cardX 10 lands 15 pixels right of boardLeft. Empty slots (-1) are skipped.
            this.paintCard(g, boardLeft + ((this.slotPosX[i] * boardScaleNum) / baseWidth), boardTop + ((this.slotPosY[i] * rowScaleNum) / rowScaleDen), cardFace[cardIdx], cardSuit[cardIdx], false, false, false, false);
         }
      }

   }

   private void drawTiles(Graphics g, int boardLeft, int boardTop, boolean focused) {
      if(!animating) {
         int drawX = boardLeft + ((this.deckPosX * boardScaleNum) / baseWidth);
         int drawY = boardTop + ((this.deckPosY * rowScaleNum) / rowScaleDen);
         // The top deal card is shown face up only while the face-20 power-up is active.
         if(savedFlagC) {
            this.paintCard(g, drawX, drawY, cardFace[dealIndex], cardSuit[dealIndex], true, focused, false, false);
         } else {
            this.paintCardBack(g, drawX, drawY);
         }

         // An extra stack frame is drawn for more than 10 cards and a smaller one for 6 to 10.
         // Nothing extra is drawn for 5 or fewer.
         if(remainingDeal > 10) {
            this.cardImages.drawFrame(g, 210, -1, drawX, drawY);
         } else if(remainingDeal > 5) {
            this.cardImages.drawFrame(g, 209, -1, drawX, drawY);
         }

         char[] remainingChars = Integer.toString(remainingDeal).toCharArray();
         int remainingWidth = backgroundBank.measureText(remainingChars, 0, remainingChars.length);
         // The count text ends 3 pixels left of the pile. 4 | 16 is LEFT | TOP anchoring.
         int textX = boardLeft - (2 + 1 + remainingWidth);
         int textY = boardTop + (this.getCardHeight() - backgroundBankFrames >> 1);
         backgroundBank.drawText(g, remainingChars, 0, remainingChars.length, textX + ((this.deckPosX * boardScaleNum) / baseWidth), textY + ((this.deckPosY * rowScaleNum) / rowScaleDen), 4 | 16);
      }

   }

   private void saveMove(int cardIndex, int targetPile) {
      // History is a ring of 10 entries. historyTop wraps from 9 to 0, and older entries are
      // overwritten.
      ++historyTop;
      ++redoRemaining;
      if(historyTop > 9) {
         historyTop = 0;
      }

      cardTiles[historyTop] = (short)cardIndex;
      cardOrder[historyTop] = 1;
      historyCounts[historyTop] = (byte)targetPile;

      for(int i = 0; i < pathCount; ++i) {
         animFrames[historyTop][i] = attachedCards[i];
      }

      // The rule flags and comboStreak are saved before applyPowerUp runs, so an undo restores the
      // values in force before the special card took effect.
      cellLocked[historyTop] = matchByValue;
      cellSelected[historyTop] = matchBySuit;
      cellHidden[historyTop] = savedFlagC;
      hintTimes[historyTop] = this.bonusScore;
      hintIndexes[historyTop] = this.comboMultiplier;
      cellGroups[historyTop] = bonusMoves;
      cellScores[historyTop] = lastFlag;
      cellMarks[historyTop] = (byte)pathCount;
      byte face = cardFace[cardIndex];
      // Faces 13 and up occur only on suit-10 special cards (see buildDeck).
      if(face >= 13) {
         applyPowerUp(face);
      }

      cellLinks[historyTop] = (byte)lastBonus;
      this.animSlot = targetPile;
      animTarget = targetPile;
      // Face 18 changes no rule in applyPowerUp. It animates toward slot pathCount, one past the
      // last pile, so cardX and cardY need room for that index.
      if(face == 18) {
         this.animSlot = pathCount;
         animTarget = targetPile;
      }

      int targetX = this.slotPosX[this.animSlot];
      int targetY = this.slotPosY[this.animSlot];
      setAnimation(0, cardValues[cardIndex], cardSuits[cardIndex], targetX, targetY, cardIndex, 1, 160);
      this.animSource = cardIndex;
      setState(3);
   }

   // Special cards always match; otherwise faces one apart match, equal faces when matchBySuit is set,
   // and king/ace wrap-around unless matchByValue is set.
   private boolean canMatch(int leftIdx, int rightIdx) {
      // leftIdx is a card index while rightIdx is a pile slot whose attached card is compared.
      // Faces 5 and 6 match. Faces 0 and 12 match only while matchByValue is false.
      byte leftFace = cardFace[attachedCards[rightIdx]];
      byte rightFace = cardFace[leftIdx];
      boolean matchFound = false;
      if(leftFace >= 13 || rightFace >= 13) {
         return true;
      }

      if(Math.abs(rightFace - leftFace) == 1) {
         matchFound = true;
      }

      if(matchBySuit && Math.abs(rightFace - leftFace) == 0) {
         matchFound = true;
      }

      if(!matchByValue && (rightFace == 0 & leftFace == 12 || rightFace == 12 & leftFace == 0)) {
         matchFound = true;
      }

      return matchFound;
   }

   private boolean matchesAny(int cardIndex) {
      boolean foundMatch = false;

      for(int i = 0; i < pathCount && !foundMatch; ++i) {
         foundMatch = canMatch(cardIndex, i);
      }

      return foundMatch;
   }

   /**
    * Cards in state 2 that nothing covers any more are moved to state 4. Returns whether any card
    * changed.
    */
   private boolean checkMatches() {
      boolean flagged = false;

      for(int i = 0; i < boardCardCount; ++i) {
         if(cardFlags[i] == 2 && !this.isBlocked(i)) {
            this.setCellState(i, (byte)4);
            flagged = true;
         }
      }

      return flagged;
   }

   /**
    * Face and suit always move together, so the multiset of cards is unchanged.
    */
   private void shuffleCards() {
      for(int i = 0; i < this.cellCount; ++i) {
         int j = Math.abs(this.random.nextInt()) % this.cellCount;
         if(i != j) {
            byte rank = cardSuit[i];
            byte face = cardFace[i];
            cardSuit[i] = cardSuit[j];
            cardFace[i] = cardFace[j];
            cardSuit[j] = rank;
            cardFace[j] = face;
         }
      }

   }

   /**
    * Face 14 goes to index boardCardCount, the first card past the board. Other specials are
    * swapped with a random board card that is not special. There must be at least one such board
    * card, or the retry loop does not end.
    */
   private void assignJokers() {
      for(int i = 0; i < this.cellCount; ++i) {
         if(cardSuit[i] == 10) {
            if(cardFace[i] == 14) {
               this.swapCards(i, boardCardCount);
            } else {
               int j = 0;

               for(boolean needsRetry = true; needsRetry; needsRetry = cardSuit[j] == 10) {
                  j = Math.abs(this.random.nextInt()) % boardCardCount;
               }

               this.swapCards(i, j);
            }
         }
      }

   }

   private void swapCards(int first, int second) {
      byte tempRank = cardSuit[first];
      byte tempFace = cardFace[first];
      cardSuit[first] = cardSuit[second];
      cardFace[first] = cardFace[second];
      cardSuit[second] = tempRank;
      cardFace[second] = tempFace;
   }

   private int findNearestCard(int targetX, int targetY, int selfIdx) {
      int nearestDist = Integer.MAX_VALUE;
      int nearestIdx = -1;

      for(int i = 0; i < boardCardCount; ++i) {
         // Flag-1 cards are always eligible, including selfIdx. Flag-4 cards are eligible only
         // when they are not selfIdx. Returns -1 when none qualify.
         if(cardFlags[i] == 1 || cardFlags[i] == 4 && i != selfIdx) {
            int dx = targetX - cardValues[i];
            int dy = targetY - cardSuits[i];
            int distSq;
            if((distSq = dx * dx + dy * dy) < nearestDist) {
               nearestDist = distSq;
               nearestIdx = i;
            }
         }
      }

      return nearestIdx;
   }

   private static void setLevelMode(int newMode) {
      mode = newMode;
   }

   private static int getLevelMode() {
      return mode;
   }

   private static void toggleMute() {
      cheatMode = !cheatMode;
   }

   /**
    * Faces 15, 16 and 17 add 3, 5 and 7 to both the streak and the dealt cards. 19 and 21 enable a
    * match rule. 20 turns the deal top face up. 22 clears all three. Other faces do nothing here.
    */
   private void applyPowerUp(int face) {
      switch(face) {
      case 15:
         this.comboMultiplier += 3;
         addRandomCards(3);
         break;
      case 16:
         this.comboMultiplier += 5;
         addRandomCards(5);
         break;
      case 17:
         this.comboMultiplier += 7;
         addRandomCards(7);
         break;
      case 18:
         break;
      case 19:
         matchBySuit = true;
         break;
      case 20:
         savedFlagC = true;
         break;
      case 21:
         matchByValue = true;
         break;
      case 22:
         matchByValue = false;
         matchBySuit = false;
         savedFlagC = false;
      }

   }

   private void drawHud(Graphics g) {
      boolean barsVisible = true;
      // The two bars occupy the bottom 2 * bottomBarHeight pixels, so a clip ending above them
      // skips repainting. previewDirty forces a repaint anyway.
      if(!fullRedraw && this.dirtyBottom < this.cellH - ((bottomBarHeight << 1) + 0)) {
         barsVisible = false;
      }

      if(barsVisible || previewDirty) {
         int barY = this.cellH - bottomBarHeight;
         int contentW = this.contentWidth();
         int contentX = this.cellW - contentW >> 1;
         buttonSprites.drawFrame(g, bgFrameStart, -1, this.getMenuOffsetY() + 1, barY);
         int tileX = this.getMenuOffsetY() + 1;
         int step = barLeftGap;

         int nextX;
         for(; (nextX = tileX + step) < contentX - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, barY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, contentX - barRightGap - 1, barY);
         buttonSprites.drawFrame(g, bgFrameStart, -1, contentW + contentX + 1, barY);
         step = barLeftGap;

         for(tileX = contentW + contentX + 1; (nextX = tileX + step) < this.cellW - this.getMenuOffsetY() - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, barY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, this.cellW - this.getMenuOffsetY() - barRightGap - 1, barY);
         // While frameIndex is positive, fixed values are shown instead of the live multiplier and
         // score. The icons are also forced on: frameIndex 1 shows the suit and value icons, and 2
         // shows the other two.
         char[] multiplierText = ((frameIndex > 0 ? 100 : this.comboMultiplier) + "x").toCharArray();
         backgroundBank.drawText(g, multiplierText, 0, multiplierText.length, contentX + contentW + ((contentX - this.getMenuOffsetY() - backgroundBank.measureText(multiplierText, 0, multiplierText.length)) >> 1) + 0, barY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
         char[] scoreText = Integer.toString(bestScore).toCharArray();
         int scoreWidth = counterPad + backgroundBank.measureText(scoreText, 0, scoreText.length);
         int menuOffset = this.getMenuOffsetY();
         int leftSpan = contentX - this.getMenuOffsetY();
         backgroundBank.drawText(g, scoreText, 0, scoreText.length, menuOffset + ((leftSpan - scoreWidth) >> 1) + counterPad, barY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
         this.cardImages.drawFrame(g, 240, -1, menuOffset + ((leftSpan - scoreWidth) >> 1), barY + (bottomBarHeight - backgroundBankFrames >> 1));
         int topY = barY - bottomBarHeight;
         buttonSprites.drawFrame(g, bgFrameStart, -1, 1, topY);
         tileX = 1;
         step = barLeftGap;

         for(; (nextX = tileX + step) < contentX - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, topY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, contentX - barRightGap - 1, topY);
         int iconSpan = contentX - 2;
         buttonSprites.drawFrame(g, bgFrameStart, -1, contentW + contentX + 1, topY);
         tileX = contentW + contentX + 1;
         step = barLeftGap;

         for(; (nextX = tileX + step) < this.cellW - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, topY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, this.cellW - barRightGap - 1, topY);
         // Active power-up icons are laid out right to left in the left half of the top bar
         int iconX = 1 + iconSpan / 2;
         if(savedFlagC && frameIndex != 1 || frameIndex == 2) {
            this.wildCardElements.drawFrame(g, 15, -1, iconX + (iconSpan / 2 - hintIconWidth) / 2, topY + (bottomBarHeight - rightWidthA >> 1));
            iconX -= iconSpan / 2;
         }

         if(matchBySuit && frameIndex != 2 || frameIndex == 1) {
            this.wildCardElements.drawFrame(g, 17, -1, iconX + (iconSpan / 2 - redoIconHeight) / 2, topY + (bottomBarHeight - redoIconHeight >> 1));
            iconX -= iconSpan / 2;
         }

         if(matchByValue && frameIndex != 2 || frameIndex == 1) {
            int valueIcon = 14;
            if(languageIndex == 1) {
               valueIcon = 55;
            }

            this.wildCardElements.drawFrame(g, valueIcon, -1, iconX + (iconSpan / 2 - leftWidthB) / 2, topY + (bottomBarHeight - rightWidthB >> 1));
            iconX -= iconSpan / 2;
         }

         if(pathCount > initialCount && frameIndex != 1 || frameIndex == 2) {
            this.wildCardElements.drawFrame(g, 16, -1, iconX + (iconSpan / 2 - leftWidthD) / 2, topY + (bottomBarHeight - levelIconHeight >> 1));
         }

         String scoreString = Integer.toString(frameIndex > 0 ? 9999 : this.bonusScore);
         char[] scoreChars = scoreString.toCharArray();
         int scoreTextWidth = backgroundBank.measureText(scoreChars, 0, scoreChars.length);
         backgroundBank.drawText(g, scoreChars, 0, scoreChars.length, contentX + contentW + ((contentX - scoreTextWidth) >> 1), topY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
      }

      int previewX = this.cellW - this.contentWidth() >> 1;
      if(this.canAutoPlay()) {
         boolean touchingCard = true;
         if(!fullRedraw) {
            touchingCard = rectsOverlap(previewX, previewX + this.contentWidth(), this.cellH - this.contentHeight(), this.cellH, this.dirtyLeft, this.dirtyTop, this.dirtyRight - this.dirtyLeft, this.dirtyBottom - this.dirtyTop) || rectsOverlap(this.dirtyLeft, this.dirtyRight, this.dirtyTop, this.dirtyBottom, previewX, this.cellH - this.contentHeight(), this.contentWidth(), this.contentHeight());
         }

         if(touchingCard || previewDirty) {
            // The preview is not painted in state 11 while the bonus is armed. previewDirty is
            // cleared either way once the preview area is handled.
            if(gameState != 11 || !this.frameOpening) {
               paintPreview(g, previewX, this.cellH);
            }

            previewDirty = false;
         }
      }

   }

   private int getButtonFrame(boolean toggledOn, int big) {
      int toggledState = 3;
      if(toggledOn) {
         toggledState = 2;
      }

      // An offset of 2 selects the on frame and 3 the off frame, within a block of 7 entries per
      // big step.
      return Sprite.frameData[this.wildCardElements.getHeader()[2] + big * 7 + toggledState];
   }

   /**
    * Index into the ten-entry history ring (cardTiles, cellMarks, cellColors and the arrays beside
    * them). Stepping back below 0 wraps to 9.
    */
   /**
    * The anim* arrays hold ten slots. A slot is free when animCards holds -1, and animEndX2 stores
    * the kind that decides how the slot is drawn and what happens on arrival.
    */
   /**
    * Eight timed tasks share these arrays: rowCounts is the state (1 counting, 3 due, 2 idle),
    * colCounts the elapsed time and diagCounts the threshold.
    */

   /**
    * Frame entries are seven shorts long. The wide form reads field 2 of the entry, the other form
    * field 3.
    */
   private static int layoutIndex(boolean wide, int index, Sprite sprite) {
      int offset = 3;
      if(wide) {
         offset = 2;
      }

      return Sprite.frameData[sprite.getHeader()[2] + index * 7 + offset];
   }

   /**
    * Handles a card played onto slot bonus. Playing onto the same slot as last time lengthens the
    * run in lastFlag, and deckCount keeps the longest run. A lastBonus of -128 means no previous
    * slot.
    */
   private void commitMove(int cell, int bonus) {
      byte face = cardFace[cell];
      byte suit = cardSuit[cell];
      if(bonus == this.lastBonus && this.lastBonus != -128 && !allPilesDone) {
         ++lastFlag;
         if(lastFlag > deckCount) {
            deckCount = lastFlag;
         }

         if(questMode && lastFlag >= 2 & !this.tutorialShown[10]) {
            this.tutorialSeen[10] = true;
         }
      } else {
         this.lastBonus = bonus;
         lastFlag = 0;
      }

      short attachedIdx;
      byte otherSuit;
      // Extra streak only when the card already attached at that slot has the same suit; an
      // attached suit of 10 never counts.
      if((attachedIdx = attachedCards[bonus]) != -1 && !allPilesDone && (otherSuit = cardSuit[attachedCards[bonus]]) != 10 && otherSuit == suit) {
         if(questMode && !this.tutorialShown[12] && this.tutorialShown[10]) {
            this.tutorialSeen[12] = true;
         }

         ++this.comboMultiplier;
         addScore(1);
      }

      if(lastFlag > 0) {
         ++this.comboMultiplier;
      }

      if(allPilesDone) {
         ++this.comboMultiplier;
      }

      this.bonusScore += this.comboMultiplier;
      // Gems are placed only when canAutoPlay holds. A face of 13 or more takes a random value
      // instead of its suit.
      if(this.canAutoPlay()) {
         int matchValue = suit;
         byte faceCopy = face;
         if(face >= 13) {
            matchValue = nextRandomValue();
         }

         if(lastFlag > 0) {
            placeGem(matchValue);
            ++idleCount;
         }

         short attachedIdx2;
         if((attachedIdx2 = attachedCards[bonus]) != -1 && cardSuit[attachedIdx2] == matchValue && suit != 10 && !allPilesDone) {
            placeGem(matchValue);
            ++idleCount;
         }
      }

      if(questMode && idleCount > 0 && !this.tutorialShown[13]) {
         this.tutorialSeen[13] = true;
      }

      // The number of gems placed by this move is stored with the history entry, so undo can call
      // undoMove that many times.
      cellColors[historyTop] = (byte)idleCount;
      idleCount = 0;
   }

   private boolean canAutoPlay() {
      return questMode && autoPlayLevel != 0 && autoPlayMode != 0;
   }

   private void addRandomCards(int count) {
      for(int k = 0; k < count; ++k) {
         placeGem(nextRandomValue());
         ++idleCount;
      }

   }

   /**
    * playableCount must be positive; zero makes the modulo throw ArithmeticException.
    */
   private int nextRandomValue() {
      return cellOffsets[Math.abs(this.random.nextInt()) % playableCount];
   }

   /**
    * Does nothing unless bestScore and redoRemaining are both positive, then uses up one of each.
    * cardOrder at the top of history picks how the last move is taken back.
    */
   private void triggerSpecialMove() {
      if(bestScore > 0 && redoRemaining > 0) {
         playSound(5, 1);
         awaitingDeal = true;
         --bestScore;
         --redoRemaining;
         int card;
         byte value;
         byte suitVal;
         switch (cardOrder[historyTop]) {
         // Sends the card from slot 0 back to the pointer at speed 30. The kind-3 arrival then
         // pops the history entry.
         case 0:
            card = cardTiles[historyTop];
            setCellState(card, (byte) 0);
            attachCard(0, animFrames[historyTop][0]);
            setAnimation(0, (int) this.slotPosX[0], (int) this.slotPosY[0], this.deckPosX, this.deckPosY, card, 3, 30);
            cardAnimator.reset(2, 3, 6, true);
            setState(3);
            break;
         case 1:
            card = cardTiles[historyTop];
            value = cardValues[card];
            int x = value + 7;
            suitVal = cardSuits[card];
            int y = suitVal + 10;
            boolean moved = false;

            // Only cards with a lower index are checked. Those still in state 1 that overlap this
            // card are marked 4, so task 2 can turn them to 2 once the animator finishes.
            for (int j = card - 1; j >= 0; --j) {
               if (rectsOverlap(value, x, suitVal, y, (int) cardValues[j], (int) cardSuits[j], 7, 10) && cardFlags[j] == 1) {
                  this.setCellState(j, (byte) 4);
                  moved = true;
               }
            }

            if (moved) {
               cardAnimator.reset(2, 3, 6, true);
            }

            // Arms task 2 to fire after 100 time units.
            rowCounts[2] = 1;
            colCounts[2] = 0;
            diagCounts[2] = 100;
            this.selectedCell = card;
            setState(3);
         }
      }

   }

   /**
    * A task in state 1 adds delta to its elapsed time and becomes due (3) once it reaches its
    * threshold. A due task is set idle (2) and then runs its action, which may rearm it or leave
    * it at 3 to retry on the next call.
    */
   private void updateTasks(int delta) {
      int card;
      int allClear;
      int placed;
      for(int task = 0; task < 8; ++task) {
         switch(rowCounts[task]) {
         case 1:
            // Task 7 only counts while gameState is 1.
            if(task != 7 || task == 7 && gameState == 1) {
               colCounts[task] += delta;
               if(colCounts[task] >= diagCounts[task]) {
                  rowCounts[task] = 3;
               }
            }
         }

         if(rowCounts[task] == 3) {
            rowCounts[task] = 2;
            switch(task) {
            case 0:
               // Once every card is dealt, this waits for all ten animation slots to be free. It
               // then fills the first slot below initialCount that is empty or whose card is not
               // in state 3. With none left, the state moves to 4 when allPilesDone holds, else to
               // 2.
               if(boardSnapshot == boardCardCount) {
                  allClear = 1;

                  int k;
                  for(k = 0; k < 10 && allClear != 0; ++k) {
                     if(animCards[k] != -1) {
                        allClear = 0;
                     }
                  }

                  placed = 0;
                  if(allClear != 0) {
                     for(k = 0; k < this.initialCount && placed == 0; ++k) {
                        if(attachedCards[k] == -1 || cardFlags[(int)attachedCards[k]] != 3) {
                           placeCard(k, false);
                           placed = 1;
                        }
                     }

                     if(placed == 0) {
                        rowCounts[task] = 2;
                        if(allPilesDone) {
                           setState(4);
                        } else {
                           setState(2);
                        }
                     }
                  } else {
                     rowCounts[task] = 3;
                  }
               } else if(dealReserveCard()) {
                  colCounts[task] = 0;
                  rowCounts[task] = 1;
               }
               break;
            case 1:
               // The animator steps once per firing; until it finishes, the task rearms with zero
               // elapsed.
               cardAnimator.advance();
               if(cardAnimator.finished) {
                  allClear = 1;

                  for(int k = 0; k < boardCardCount; ++k) {
                     if(cardFlags[k] == 1) {
                        allClear = 0;
                     }

                     if(cardFlags[k] == 4) {
                        setCellState(k, (byte) 1);
                     }
                  }

                  if(allClear != 0 && questMode && this.layoutId == 0 && !this.tutorialShown[0]) {
                     this.tutorialSeen[0] = true;
                  }

                  if(allClear != 0 && questMode && this.layoutId == 24 && !this.tutorialShown[26]) {
                     this.tutorialSeen[26] = true;
                  }

                  setState(1);
               } else {
                  rowCounts[1] = 1;
                  colCounts[1] = 0;
               }
               break;
            case 2:
               cardAnimator.advance();
               if(cardAnimator.finished) {
                  int k;
                  for(k = 0; k < boardCardCount; ++k) {
                     if(cardFlags[k] == 4) {
                        this.setCellState(k, (byte) 2);
                     }
                  }

                  card = cardTiles[historyTop];
                  placed = historyCounts[historyTop];

                  for(k = 0; k < cellMarks[historyTop]; ++k) {
                     this.attachCard(k, animFrames[historyTop][k]);
                  }

                  // Undoing a face-18 card also releases the last path slot that its play added,
                  // so the card returns one slot further along.
                  if(cardFace[card] == 18) {
                     addDirtyRect(cardBoardX + this.slotPosX[pathCount - 1] * boardScaleNum / baseWidth, cardBoardY + this.slotPosY[pathCount - 1] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
                     --pathCount;
                     ++placed;
                  }

                  this.setAnimation(0, (int)this.slotPosX[placed], (int)this.slotPosY[placed], (int)cardValues[card], (int)cardSuits[card], card, 4, 160);
               } else {
                  rowCounts[2] = 1;
                  colCounts[2] = 0;
               }
               break;
            case 3:
               // Without fastMode, stage 7 is skipped: 6 goes straight to 8.
               if(!this.showBonusLines && this.summaryStep == 6) {
                  this.summaryStep += 2;
               } else {
                  ++this.summaryStep;
               }

               rowCounts[3] = 1;
               colCounts[3] = 0;
               break;
            case 4:
               this.setState(4);
               break;
            case 5:
               placed = 0;

               // Every path card beyond initialCount flies to slot 0. The card at animSlot goes
               // last, so it takes the highest animation index. The number moved must stay within
               // the ten slots.
               int slot;
               for(slot = this.initialCount; slot < pathCount; ++slot) {
                  if(slot != animSlot) {
                     card = (int)attachedCards[slot];
                     this.setAnimation(placed, (int)this.slotPosX[slot], (int)this.slotPosY[slot], (int)this.slotPosX[0], (int)this.slotPosY[0], card, 5, 160);
                     ++placed;
                  }
               }

               card = (int)attachedCards[animSlot];
               this.setAnimation(placed, (int)this.slotPosX[animSlot], (int)this.slotPosY[animSlot], (int)this.slotPosX[0], (int)this.slotPosY[0], card, 5, 160);

               for(slot = 0; slot < pathCount; ++slot) {
                  this.addDirtyRect(cardBoardX + this.slotPosX[slot] * boardScaleNum / baseWidth, cardBoardY + this.slotPosY[slot] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
               }

               // A threshold of 1 makes task 6 fire on the next call with a positive delta.
               pathCount = this.initialCount;
               colCounts[6] = 0;
               diagCounts[6] = 1;
               rowCounts[6] = 1;
               break;
            case 6:
               // Waits until every active slot has reached its end. Only then are slots below
               // dealCount freed, including kind-5 slots, which stay occupied after arrival.
               allClear = 1;

               for(placed = 0; placed < 10 && allClear != 0; ++placed) {
                  if(animCards[placed] != -1 && animElapsed[placed] < animDelay[placed]) {
                     allClear = 0;
                  }
               }

               if(allClear != 0) {
                  for(placed = 0; placed < this.slotCount; ++placed) {
                     animCards[placed] = -1;
                  }

                  this.attachCard(0, attachedCards[animSlot]);
                  this.setState(2);
               } else {
                  rowCounts[task] = 3;
               }
               break;
            case 7:
               // -9 means no hint. The first state-1 card that matchesAny accepts becomes the
               // hint.
               this.hintActive = true;
               hintIndex = -9;

               for(placed = 0; placed < boardCardCount && hintIndex == -9; ++placed) {
                  if(cardFlags[placed] == 1 && matchesAny(placed)) {
                     hintIndex = placed;
                  }
               }

               cardBackSprite.reset(9, 0, 0, true);
            }
         }
      }

   }

   /**
    * Starts card boardSnapshot from the pointer in the first free animation slot. Returns false
    * and changes nothing when all ten slots are busy. The redrawn area lies left of the pointer
    * and is two cards wide.
    */
   private boolean dealReserveCard() {
      boolean found = false;
      int slot = 0;
      int k = 0;

      while(k < 10 && !found) {
         if(animCards[k] == -1) {
            found = true;
            slot = k;
         }

         ++k;
      }

      if(found) {
         this.setAnimation(slot, this.deckPosX, this.deckPosY, (int)cardValues[boardSnapshot], (int)cardSuits[boardSnapshot], boardSnapshot, 0, 225);
         ++boardSnapshot;
         ++dealIndex;
         --remainingDeal;
         this.addDirtyRect(cardBoardX + this.deckPosX * boardScaleNum / baseWidth - 2 * getCardWidth(), cardBoardY + this.deckPosY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight());
      }

      return found;
   }

   // Duration is derived from the travel distance and the given speed.
   private void setAnimation(int slot, int startX, int startY, int endX, int endY, int card, int kind, int duration) {
      animStartX[slot] = startX;
      animStartY[slot] = startY;
      animEndX[slot] = endX;
      animEndY[slot] = endY;
      animElapsed[slot] = 0;
      animCards[slot] = card;
      this.effectType[slot] = kind;
      // The delay is distance * 1000 / duration. A 30-by-40 move is 50 long, so with 160 it takes
      // 312 time units.
      int deltaX = endX - startX;
      int deltaY = endY - startY;
      animDelay[slot] = integerSqrt(deltaX * deltaX + deltaY * deltaY) * 1000 / duration;
   }

   /**
    * Elapsed time is clamped at the delay so drawAnimations paints the exact end point; arrival
    * actions then run by kind.
    */
   private void stepAnimations(int elapsed) {
      for(int k = 0; k < 10; ++k) {
         if(animCards[k] != -1) {
            animElapsed[k] += elapsed;
            if(animElapsed[k] >= animDelay[k]) {
               animElapsed[k] = animDelay[k];
               switch(this.effectType[k]) {
               case 0:
                  this.setCellState(animCards[k], (byte) 2);
                  break;
               case 1:
                  int card = animCards[k];
                  if(cardFace[card] == 18) {
                     ++pathCount;
                  }

                  // The card is scored against animTarget, attached at animSlot and set to state
                  // 3. A face-22 card with extra path slots arms task 5 instead of returning to
                  // state 2.
                  this.animSource = -1;
                  this.commitMove(card, animTarget);
                  this.attachCard(animSlot, (short)card);
                  this.setCellState(card, (byte) 3);
                  if(cardFace[card] == 22 && pathCount != initialCount) {
                     this.colCounts[5] = 0;
                     this.diagCounts[5] = 1;
                     this.rowCounts[5] = 1;
                  } else {
                     this.setState(2);
                  }
                  break;
               case 2:
                  this.attachCard(animSlot, (short) animCards[k]);
                  this.setCellState(animCards[k], (byte) 3);
                  if(this.allPilesDone) {
                     this.commitMove(dealIndex - 1, 0);
                     if(this.canAutoPlay()) {
                        this.placeGem(this.cardSuit[dealIndex - 1]);
                        ++this.idleCount;
                     }
                  }

                  this.colCounts[0] = 0;
                  this.rowCounts[0] = 1;
                  break;
               case 3:
                  this.lastBonus = cellLinks[historyTop];
                  this.lastFlag = cellScores[historyTop];
                  this.comboMultiplier = this.hintIndexes[historyTop];
                  --historyTop;
                  if(historyTop < 0) {
                     historyTop = 9;
                  }

                  this.dealIndex = (short)animCards[k];
                  ++remainingDeal;
                  addDirtyRect(cardBoardX + this.deckPosX * boardScaleNum / baseWidth - 2 * getCardWidth(), cardBoardY + this.deckPosY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight());
                  this.rebuildFreeCellList();
                  this.animating = false;
                  this.setState(1);
                  this.fullRedraw = true;
                  break;
               // The flags, path length, run and streak fields are restored from the history
               // entry. Gems placed by that move are removed only when canAutoPlay holds, matching
               // how commitMove placed them.
               case 4:
                  this.setCellState(cardTiles[historyTop], (byte) 1);
                  this.matchByValue = cellLocked[historyTop];
                  this.matchBySuit = cellSelected[historyTop];
                  this.savedFlagC = cellHidden[historyTop];
                  this.pathCount = cellMarks[historyTop];
                  this.lastBonus = cellLinks[historyTop];
                  this.comboMultiplier = hintIndexes[historyTop];
                  this.lastFlag = cellScores[historyTop];
                  if(this.canAutoPlay()) {
                     this.bonusMoves = cellGroups[historyTop];
                     byte undoCount = cellColors[historyTop];

                     for(int n = 0; n < undoCount; ++n) {
                        this.undoMove();
                     }
                  }

                  // Restored after undoMove: the saved score is from before the move, so the 100
                  // points that undoMove takes back for a cleared board are not taken twice.
                  this.bonusScore = hintTimes[historyTop];

                  --historyTop;
                  if(historyTop < 0) {
                     historyTop = 9;
                  }

                  this.rebuildFreeCellList();
                  this.setState(1);
                  this.fullRedraw = true;
               }

               // Kind-5 slots stay occupied after arrival until task 6 frees them.
               if(this.effectType[k] != 5) {
                  animCards[k] = -1;
               }

               // Any arrival stops task 4 if it was counting.
               if(rowCounts[4] == 1) {
                  rowCounts[4] = 2;
               }
            } else {
               switch(this.effectType[k]) {
               case 2:
               case 3:
                  cardAnimator.advance();
               }
            }
         }
      }

   }

   private void setCellState(int cell, byte state) {
      cardFlags[cell] = state;
      byte value = cardValues[cell];
      byte suit = cardSuits[cell];
      switch(state)
      {
         // State 3 redraws the pointer cell and every path slot; other states redraw the card's
         // own rectangle.
         case 3:
            int px = this.deckPosX;
            int py = this.deckPosY;
            this.addDirtyRect(cardBoardX + px * boardScaleNum / baseWidth, cardBoardY + py * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());

            for(int k = 0; k < pathCount; ++k) {
               byte pathX = this.slotPosX[k];
               byte pathY = this.slotPosY[k];
               this.addDirtyRect(cardBoardX + pathX * boardScaleNum / baseWidth, cardBoardY + pathY * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
            }
            break;
         default:
            this.addDirtyRect(cardBoardX + value * boardScaleNum / baseWidth, cardBoardY + suit * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
            break;
      }

      // State 4 is a temporary mark and leaves previewDirty unset.
      if(state != 4) {
         previewDirty = true;
      }

   }

   private void attachCard(int slot, short card) {
      attachedCards[slot] = card;
      this.addDirtyRect(cardBoardX + this.slotPosX[slot] * boardScaleNum / baseWidth, cardBoardY + this.slotPosY[slot] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
   }

   private void drawBoardOverlay(Graphics graphics, int offX, int offY) {
      for(int k = 0; k < 10; ++k) {
         if(animCards[k] != -1) {
            int duration;
            // A zero delay would divide by zero below, so such slots are skipped.
            if((duration = animDelay[k]) <= 0) {
               continue;
            }

            // Linear interpolation: halfway through a 312 delay from x 0 to 30 gives 15.
            int px = animStartX[k] + animElapsed[k] * (animEndX[k] - animStartX[k]) / duration;
            int py = animStartY[k] + animElapsed[k] * (animEndY[k] - animStartY[k]) / duration;
            this.addDirtyRect(offX + px * boardScaleNum / baseWidth, offY + py * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
            switch(this.effectType[k]) {
            case 0:
            case 1:
               this.paintCardBack(graphics, offX + px * boardScaleNum / baseWidth, offY + py * rowScaleNum / rowScaleDen);
               break;
            case 2:
            case 3:
               this.paintSelection(graphics, offX + px * boardScaleNum / baseWidth, offY + py * rowScaleNum / rowScaleDen);
               break;
            case 4:
               int card = animCards[k];
               this.paintCard(graphics, offX + px * boardScaleNum / baseWidth, offY + py * rowScaleNum / rowScaleDen, cardFace[card], cardSuit[card], false, false, false, false);
               break;
            case 5:
               int movedCard = animCards[k];
               this.paintCard(graphics, offX + px * boardScaleNum / baseWidth, offY + py * rowScaleNum / rowScaleDen, cardFace[movedCard], cardSuit[movedCard], false, false, false, false);
            }
         }
      }

   }

   // Integer square root by Newton iteration, capped at 16 steps.
   private static int integerSqrt(int value) {
      // Values below 2, including 0 and negatives, give 1, so a move of no length still gets a
      // positive delay with the speeds used here. Example: 10 goes 5, 3, 3 and returns 3.
      if(value < 2) {
         return 1;
      } else {
         int guess = value + 1 >> 1;
         int prev = 0;
         int iter = 0;

         while(iter < 16 && prev != guess) {
            prev = guess;
            guess = guess + value / guess >> 1;
            ++iter;
         }

         return guess;
      }
   }

   /**
    * Acts only when peekValue gives 8 or 12.
    */
   private void onFireKey() {
      int state = gameState;
      if(peekValue() == 8 || peekValue() == 12) {
         if(state == 5) {
            countTiles();
            return;
         }

         if(gameState == 1 && dialogMode == 0) {
            allPilesDone = true;
            // With fewer than two cards left and none dealt, the game ends with two random gems;
            // otherwise with 20 points.
            if(remainingDeal < 2 && this.placedCount == 0) {
               placeGem(nextRandomValue());
               placeGem(nextRandomValue());
            } else {
               this.addScore(20);
            }

            // Task 4 is idled so it does not fire again after setState(4).
            rowCounts[4] = 2;
            setState(4);
         }
      }

   }

   private void handleSoftKey() {
      if(gameState == 1 && dialogMode == 0) {
         canFinish = true;
         this.setState(4);
      }

   }

   /**
    * Cycles 0, 1, 2 and forces a full redraw.
    */
   private void handleBack() {
      ++frameIndex;
      if(frameIndex > 2) {
         frameIndex = 0;
      }

      fullRedraw = true;
   }

   /**
    * Two passes with the same test: the first sizes freeCells exactly, the second fills it, so
    * both conditions must stay equal. freeCellIndex = -9 clears the cursor.
    */
   private void rebuildFreeCellList() {
      int count = 0;
      int k = 0;

      while(true) {
         if(k >= boardCardCount) {
            freeCells = new int[count];
            k = 0;

            int out;
            for(out = 0; k < boardCardCount; ++k) {
               if((cardFlags[k] == 1 || cardFlags[k] == 4) && matchesAny(k)) {
                  int slot = out++;
                  freeCells[slot] = k;
               }
            }

            freeCellIndex = -9;
            return;
         }

         if((cardFlags[k] == 1 || cardFlags[k] == 4) && matchesAny(k)) {
            ++count;
         }

         ++k;
      }
   }

   private static void drawDivider(Graphics graphics, int x, int y, int length) {
      if(graphics != null) {
         graphics.setColor(12945725);
         // The line is drawn two pixels above y; a null Graphics draws nothing.
         graphics.drawLine(x, y - 3 + 1, x + length, y - 3 + 1);
      }
   }

   /**
    * 35 is entry 5 of seven shorts, so this equals layoutIndex(false, 5, buttonSprites2) and the Y
    * form equals the wide variant.
    */
   private int getMenuOffsetX() {
      return Sprite.frameData[this.menuElements.getHeader()[2] + 35 + 3];
   }

   private int getMenuOffsetY() {
      return Sprite.frameData[this.menuElements.getHeader()[2] + 35 + 2];
   }

   private void initMenu() {
      if(Settings.defaultOff) {
         debugMode = true;
      }

      this.frameStartX = new int[4];
      this.frameStartY = new int[4];
      this.frameEndX = new int[4];
      this.frameEndY = new int[4];
      this.frameProgress = 0;
      this.frameOpening = true;
      // Entry 9 (offset 63) gives the half width and half height. The button is centred at
      // width/2, half the content height above the bottom. Corners 0, 1, 2, 3 are top-left,
      // top-right, bottom-left, bottom-right.
      int midX = this.cellW >> 1;
      int top = this.cellH - (contentHeight() >> 1);
      short halfW = Sprite.frameData[this.menuElements.getHeader()[2] + 63 + 2];
      short halfH = Sprite.frameData[this.menuElements.getHeader()[2] + 63 + 3];
      this.frameStartX[0] = midX - halfW;
      this.frameStartY[0] = top - halfH;
      this.frameStartX[1] = midX + halfW;
      this.frameStartY[1] = top - halfH;
      this.frameStartX[3] = midX + halfW;
      this.frameStartY[3] = top + halfH;
      this.frameStartX[2] = midX - halfW;
      this.frameStartY[2] = top + halfH;
      this.frameEndX[0] = jewelBoardX;
      this.frameEndY[0] = jewelBoardY;
      this.frameEndX[1] = jewelBoardX + getJewelBoardWidth();
      this.frameEndY[1] = jewelBoardY;
      this.frameEndX[3] = jewelBoardX + getJewelBoardWidth();
      this.frameEndY[3] = jewelBoardY + getJewelBoardHeight();
      this.frameEndX[2] = jewelBoardX;
      this.frameEndY[2] = jewelBoardY + getJewelBoardHeight();
   }

   /**
    * The null check lets this run before the task arrays exist. The hint task fires after 4000
    * units of state-1 time.
    */
   private void resetHintTask() {
      if(rowCounts != null) {
         rowCounts[7] = 1;
         colCounts[7] = 0;
         diagCounts[7] = 4000;
         this.hintActive = false;
      }

   }

   private void drawBackground(Graphics graphics) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(backgroundImage, 0, 0, 20);
   }

   private static void initStatics() {
      debugMode = false;
   }

   /**
    * Only kinds 6, 7 and 10 do anything, and the result is always true. For kind 10, arrays still
    * missing after loadLayout are created with fieldCount entries, with names as empty arrays
    * rather than null.
    */
   private boolean loadBoardResources(int kind) {
      if(kind == 7) {
         firstLocked = 1;
         questLevel = 1;
         this.addMenuItem("#7867");
      } else if(kind == 6) {
         stringTable = this.loadLocalizedText(4);
         helpLines = this.loadLocalizedText(2);
      } else if(kind == 10) {
         this.loadLayout();
         if(fieldNames == null || fieldNames.length == 0) {
            fieldNames = new char[fieldCount][];

            for(int k = 0; k < fieldCount; ++k) {
               fieldNames[k] = new char[0];
            }
         }

         if(bestScores == null || bestScores.length == 0) {
            bestScores = new int[fieldCount];
         }

         if(columnLimits == null || columnLimits.length == 0) {
            columnLimits = new int[fieldCount];
         }

         this.recalcTotal();
         if(columnFull == null || columnFull.length == 0) {
            columnFull = new boolean[fieldCount];
         }
      }

      return true;
   }

	


	private void showPopup(Sprite sprite, boolean secondArg)
	{
		popupActive = true;
		
		// The outgoing screen is kept here. Callers call showPopup before loadLevel or before
		// changing columnIndex, so the popup still holds the screen as it was before the switch.
		this.popupNode = sprite.copy();
		this.popupLeft = secondArg;
		// Saved so case 2 of paintPopup can redraw the old page at the animation position it had
		// when the turn began.
		this.savedCursor = getAnimationPosition();

		if (this.popupLeft) {
			this.pageTurnAnimation.reset(0, 0, 0, true);
		} else {
			this.pageTurnAnimation.reset(1, 0, 0, true);
		}
	}

	private int paintPopup(Graphics graphics)
	{
		int seamX = 0;
		
		if (this.popupActive) {
			int header[] = this.pageTurnAnimation.sprite.getHeader();
			// Frame records in Sprite.frameData are seven shorts long. Field 0 is x and field 2 is
			// width, so seamX is the horizontal middle of the current page-turn frame, where the
			// old and new screens meet.
			int offset = header[2] + this.pageTurnAnimation.position * 7;
			seamX = Sprite.frameData[0 + offset] + Sprite.frameData[2 + offset] / 2;
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			
			// The outgoing screen is clipped to one side of the seam: the right side when the turn
			// goes left, otherwise the left side. The clip is restored before the turning page is
			// drawn over both.
			if (this.popupLeft) {
				graphics.setClip(seamX, 0, this.cellW - seamX, this.cellH);
			} else {
				graphics.setClip(0, 0, seamX, this.cellH);
			}
			
			switch (this.popupNode.getState()) {
				case 0:
					drawFrame(graphics);
					int textY = this.topMargin;
					short pictureWidth = Sprite.frameData[this.storyPictures.getHeader()[2] + 35 + 2];
					short pictureHeight = Sprite.frameData[this.storyPictures.getHeader()[2] + 35 + 3];
					this.storyPictures.drawFrame(graphics, 5, 5, this.cellW / 2 - pictureWidth / 2, this.topMargin);
					textY += pictureHeight;
					if (this.popupNode.getChars() != null) {
						graphics.setColor(WHITE_COLOR);
						
						for (int idx = 0; idx < this.popupNode.getChars().length; ++idx) {
							this.font.drawText(graphics, this.popupNode.getChars()[idx], 0, this.popupNode.getChars()[idx].length, this.cellW / 2, textY, 0x100 | 0x80 | 0x10 | 1);
							textY += this.font.getCellWidth() + 3;
						}
					}
					
					this.drawItemList(graphics, this.buttonHeight, textY, this.blockHeight, this.popupNode, this.cellW - this.buttonHeight * 2);
				break;
				
				case 1:
					paintLevel(graphics, ((Integer)this.popupNode.getExtra()).intValue());
				break;
				
				case 2:
					// The state and the animation position are swapped in temporarily so the old
					// page draws as it was, then both are put back. Keep the restores in this
					// order so the live screen is not left with the popup's values.
					this.layoutItem(this.popupNode, this.currentSprite.getState());
					int livePosition = this.getAnimationPosition();
					this.setAnimationPosition(this.savedCursor);
					this.drawHeaderPage(graphics, this.popupNode, this.storyPictures);
					this.layoutItem(this.currentSprite, this.popupNode.getState());
					this.setAnimationPosition(livePosition);
				break;
			}
			
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			this.pageTurnAnimation.sprite.drawFrame(graphics, this.pageTurnAnimation.position, -1, 0, this.cellH);
		}
		return seamX;
	}

	
	private void paintLevel(Graphics graphics, int idx)
	{
		int backdropColor = 13419416;
		int fillColor = 15978120;
		boolean canPlay = this.columnFull[idx];
		graphics.setColor(backdropColor);
		graphics.fillRect(0, 0, this.cellW, this.cellH);
		graphics.setColor(fillColor);
		
		if (canPlay && this.questMode) {
			int insetX = Sprite.frameData[this.menuElements.getHeader()[0] + 155 + 3];
			int insetY = Sprite.frameData[this.menuElements.getHeader()[0] + 150 + 4];
			graphics.fillRect(insetX, insetY, this.cellW - insetX * 2, this.cellH - insetY * 2);
		}
		
		else {
			int width2 = this.cellW - this.marginX * 2;
			int height2 = this.cellH - this.marginX * 2;
			graphics.fillRect(this.marginX, this.marginX, width2, height2);
		}
		
		int insetX;
		if (canPlay && this.questMode) {
			insetX = Sprite.frameData[this.menuElements.getHeader()[0] + 155 + 3];
			this.menuElements.drawFrame(graphics, 34, 34, 0, 0);				// top left corner
			this.menuElements.drawFrame(graphics, 35, 35, this.cellW, this.cellH); // bottom right corner
			this.menuElements.drawFrame(graphics, 23, 23, this.cellW, 0);		// top right corner
			this.menuElements.drawFrame(graphics, 24, 24, 0, this.cellH);		// bottom left corner
		}
		
		else {
			insetX = Sprite.frameData[this.menuElements.getHeader()[0] + 50 + 3];
			this.menuElements.drawFrame(graphics, 17, 17, 0, 0);				// top left corner
			this.menuElements.drawFrame(graphics, 18, 18, this.cellW, this.cellH); // bottom right corner
			this.menuElements.drawFrame(graphics, 19, 19, this.cellW, 0);		// top right corner
			this.menuElements.drawFrame(graphics, 20, 20, 0, this.cellH);		// bottom left corner
		}
		
		StringBuffer buff = new StringBuffer();
		// Eight levels per page. The label is "page-level", both counted from 1. Example: idx 10
		// on pageIndex 1 gives "2-3".
		int levelOnPage = idx - this.pageIndex * 8 + 1;
		buff.append(this.pageIndex + 1);
		buff.append('-');
		buff.append(levelOnPage);
		char[] chars = buff.toString().toCharArray();
		int xLoc = this.cellW >> 1;
		int topData = this.cellH - this.font.getCellWidth() - this.topMargin - 3;
		this.font.drawText(graphics, chars, 0, chars.length, xLoc, topData, 1 | 0x10);
		int layoutBase = idx * 7;
		int firstCoord = this.levelLayout[layoutBase + 6];
		int endCoord = firstCoord + this.levelLayout[layoutBase + 2] * 2;
		int pileCount = this.levelLayout[layoutBase + 5];
		int drawWidth = this.cellW - (this.marginX << 1);
		int drawHeight = this.cellH - (this.topMargin << 1);
		int mapTop = this.topMargin;
		int mapHeight = 3 * (drawHeight >> 2);
		
		int textTop = mapHeight + this.font.getCellWidth();
		int extentX = this.levelLayout[layoutBase + 3];
		int extentY = this.levelLayout[layoutBase + 4];
		// The divisor is levelLayout entry 3, so a layout with 0 there throws ArithmeticException.
		// Coordinates are scaled by scaleX / divisorX and scaleY / divisorY.
		int scaleX = (drawWidth - this.cellWidth) / extentX;
		int scaleY = (mapTop - mapHeight - this.cellHeight) / extentY;
		int divisorX = 7;
		int divisorY = 10;
		
		if (7 * scaleX > this.cellWidth) {
			scaleX = this.cellWidth;
		}
		
		if (10 * scaleY > this.cellHeight) {
			scaleY = this.cellHeight;
		}
		
		// shrink the cell scale until the layout fits
		if (scaleX <= 7) {
			divisorX = 8;
			// The scale falls from cellWidth/8 until the widest coordinate fits. Example:
			// cellWidth 20, extentX 12, drawWidth 200 gives 12*20/8 = 30, which fits at once. The
			// loop always ends for a non-negative drawWidth, because the quotient falls toward 0.
			for (scaleX = this.cellWidth; scaleX * extentX / divisorX > drawWidth; ++divisorX) { }
		}
		
		if (scaleY <= 10) {
			divisorY = 11;
			for (scaleY = this.cellHeight; extentY * scaleY / divisorY > drawHeight; ++divisorY) { }
		}
		
		// Subtraction binds tighter than >>, so this is (width - span) / 2, which centres the
		// grid.
		int originX = this.cellW - (extentX * scaleX / divisorX + this.cellWidth) >> 1;
		
		// + binds tighter than >>, so the shift halves the whole sum including mapTop.
		int originY = mapTop + (mapHeight - extentY * scaleY / divisorY + this.cellHeight) >> 1;
		int ySpace = 0;
		int xSpace = 0;
		int lastFree = this.firstLocked;
		
		if (this.questMode) {
			lastFree = this.questLevel;
		}
		
		int freeFrame;
		int freeFrame2;
		
		// Levels below lastFree use frames 1 and 3, the others frames 2 and 4. lastFree is
		// firstLocked, or questLevel when questMode is set.
		if (idx < lastFree) {
			freeFrame = 1;
			freeFrame2 = 3;
		}
		
		else {
			freeFrame = 2;
			freeFrame2 = 4;
		}
		
		boolean canAddX = true;
		int bgFill = freeFrame2;
		
		// levelLayout entry 6 is this layout's first index in cellCoords, and entry 2 is its pair
		// count. The last pileCount pairs (entry 5) are drawn with the bgFill frame, the rest with
		// freeFrame.
		for (int coord = firstCoord ; coord < endCoord; ++coord) {
			
			if (coord < endCoord - (pileCount << 1)) {
				// Java evaluates arguments left to right. x uses cellCoords[coord], then ++coord
				// moves to the y byte, and the loop's own increment steps past the pair.
				this.menuElements.drawFrame(graphics, freeFrame, freeFrame, originX + this.cellCoords[coord] * scaleX / divisorX, originY + this.cellCoords[++coord] * scaleY / divisorY);
				canAddX = true;
			}
			
			else {
				if (canAddX) {
					xSpace = originX + this.cellCoords[coord] * scaleX / divisorX;
					// This only peeks at the y byte. The drawFrame call below does the increment
					// for this pair.
					ySpace = originY + this.cellCoords[coord + 1] * scaleY / divisorY;
					if (this.levelLayout[layoutBase + 1] != this.levelLayout[layoutBase + 2])
						for (int x = 0; x < 3; ++x) {
							// Drawn only at the first trailing pair: three freeFrame sprites at
							// 3-pixel steps, starting cellWidth + 3 left of it.
							this.menuElements.drawFrame(graphics, freeFrame, freeFrame, xSpace - this.cellWidth - 3 - 3 * x, ySpace);
						}
					canAddX = false;
				}
				this.menuElements.drawFrame(graphics, bgFill, bgFill, originX + this.cellCoords[coord] * scaleX / divisorX, originY + this.cellCoords[++coord] * scaleY / divisorY);
			}
		}
		
		
		if (!this.questMode && idx < this.firstLocked) {
			if (this.hintTextA != null) {
				this.drawTextLines(graphics, this.font, this.hintTextA, this.marginX, textTop, this.cellW - 2 * this.marginX, 0, this.hintTextA.length, true);
			}
		}
		
		else if (this.questMode && idx < lastFree) {
			if (this.blinkOn) {
				if (this.hintTextB != null) {
					this.drawTextLines(graphics, this.font, this.hintTextB, this.marginX, textTop, this.cellW - 2 * this.marginX, 0, this.hintTextB.length, true);
				}
			}
			
			else if (this.hintTextA != null) {
				this.drawTextLines(graphics, this.font, this.hintTextA, this.marginX, textTop, this.cellW - 2 * this.marginX, 0, this.hintTextA.length, true);
			}
			
		}
		
		else {
			char text[] = textAt(33, this.buttonTexts, 0);
			this.font.drawText(graphics, text, 0, text.length, this.cellW - this.font.measureText(text, 0, text.length) >> 1, textTop, 16 | 4);
		}
		
		int leftBound = this.pageIndex * 8;
		// Clamped so a short last page stops at the final level.
		int rightBound = Math.min((this.pageIndex + 1) * 8 - 1, this.fieldCount - 1);
		boolean drawLeft = true;
		boolean drawRight = true;
		// On a page with a single level, idx equals both bounds. The else-if then hides only the
		// left arrow.
		if (idx == leftBound) {
			drawLeft = false;
		}
		
		else if (idx == rightBound) {
			drawRight = false;
		}
		
		if (drawLeft) {
			this.menuElements.drawFrame(graphics, 30, 30, insetX, this.cellH >> 1);
		}
		
		if (drawRight) {
			int buttonWidth = Sprite.frameData[this.menuElements.getHeader()[2] + 217 + 2];
			this.menuElements.drawFrame(graphics, 31, 31, this.cellW - insetX - buttonWidth, this.cellH >> 1);
		}
		
	}

	private void updateSelection(int elapsed)
	{	
		switch (this.currentLevel) {
			case 49:
			case 51:
			    if (this.currentLevel == 51) {
			        // A level whose columnLimits value is 0 keeps the hint steady. Otherwise it
			        // flips once more than 1000 units of elapsed have added up.
			        if (this.columnLimits[this.columnIndex] == 0)
			            this.blinkOn = true;
			        else {
			            this.blinkTimer += elapsed;
			            
			            if (this.blinkTimer > 1000) {
			                this.blinkOn = !this.blinkOn;
			                this.blinkTimer = 0;
			            }
			            
			        }
			    }
			    
				int leftBound = this.pageIndex * 8;
				int rightBound = Math.min((this.pageIndex + 1) * 8 - 1, this.fieldCount - 1);
				
				if (resolveKey(18)) {
					
					if (this.columnIndex < rightBound) {
						
						// The popup starts before the index moves, so it captures the old level.
						// loadLevel below rebuilds the same state for the new index.
						showPopup(this.currentSprite, false);
						++this.columnIndex;
					}
					
					else {
						this.columnIndex = rightBound;
					}
					
					if (this.currentLevel == 51) {
						loadLevel(51);
					}
					
					else {
						loadLevel(49);
					}
				}
				
				if (resolveKey(17)) {
					
					if (this.columnIndex > leftBound) {
						showPopup(this.currentSprite, true);
						--this.columnIndex;
						
					}
					
					else {
						this.columnIndex = leftBound;
					}
					
					if (this.currentLevel == 51) {
						loadLevel(51);
					}
					
					else {
						loadLevel(49);
					}
				}
			break;
		}
		
		// finished is tested before advance, so the popup is dropped on the update after the
		// animation first reports finished.
		if (this.popupActive && this.pageTurnAnimation != null) {
			if (this.pageTurnAnimation.finished) {
				this.popupActive = false;
				this.popupNode = null;
			}
			
			this.pageTurnAnimation.advance();
		}
	}

	private void onGameMenuSelect(Sprite sprite, int screenId)
	{
		int item = sprite.getCurrentValue();
		
		switch (screenId) {
			case 54:
				// While the animation runs, a press only snaps it to the end. The action needs a
				// second press once it has finished.
				if (isAnimationAtEnd()) {
					initLevel();
					if (!isOperatorCommunity()) {
						this.setStackTop(6);
					}
					
					else {
						this.setStackTop(5);
						loadLevel(5);
					}
					return;
				}
				
				snapAnimation();
			break;
			
			case 55:
				if (isAnimationAtEnd()) {
					showPopup(sprite, false);
					this.selectLastLevel();
				}
				
				else {
					snapAnimation();
				}
			break;
			
			case 48:
				pageIndex = item;
				columnIndex = pageIndex * 8;
				showPopup(sprite, false);
				loadLevel(49);
			break;
			
			case 49:
				if (columnIndex < firstLocked) {
					setStackTop(11);
				}
			break;
			
			case 50:
				pageIndex = item;
				// The saved level is preselected only when it lies on this page and the page holds
				// a full eight levels. Otherwise the page's first level is used.
				if (questLevel - 1 > pageIndex * 8 && (pageIndex + 1) * 8 <= fieldCount && questLevel - 1 < (pageIndex + 1) * 8) {
					columnIndex = questLevel - 1;
				}
				
				else {
					columnIndex = pageIndex * 8;
				}
				
				showPopup(sprite, false);
				loadLevel(51);
			break;
			
			case 51:
				// The first play sets hasSavedGame and persists it, unless onlineDisabled is set.
				if (!hasSavedGame) {
					hasSavedGame = true;
					
					if (!this.onlineDisabled) {
						saveState(-1);
					}
				}
			    // Only levels below questLevel react. The newest one (questLevel - 1) goes
			    // straight to state 15, and earlier ones go through screen 52.
			    if (columnIndex < questLevel) {
			        if (columnIndex < questLevel  -1) {
			        	showPopup(sprite, false);
			            loadLevel(52);
			            }
			        else {
			        	this.setStackTop(15);
			        	}
			      }
			break;
			
			case 52:
				if (isAnimationAtEnd()) {
					this.setStackTop(15);
				}
				
				else {
					snapAnimation();
				}
				return;
				
			case 53:
				if (isAnimationAtEnd()) {
					showPopup(sprite, false);
					this.loadLevel(50);
				}
				
				else {
					snapAnimation();
				}
			break;
			
			case 57:
			case 58:
				if (isAnimationAtEnd()) {
					showPopup(sprite, false);
					goToNextState(peekValue(), -1);
				}
				
				else {
					snapAnimation();
				}
			break;
		}
		
	}

	private void onGameItemChange(Sprite sprite, int cmd, Object param)
	{
		switch (cmd) {
			default:
			break;
			
			case 48:
			case 50:
				// Commands are matched by identity, so param must be the same object stored in
				// these fields.
				if (param == this.cmdExit) {
					setStackTop(5);
				}
			break;
			
			case 49:
				if (param == this.cmdOk) {
					setStackTop(11);
				}
				
				else {
					showPopup(sprite, true);
					loadLevel(48);
				}
			break;
			
			case 51:
				showPopup(sprite, true);
				loadLevel(50);
			break;
			
			case 52:
				showPopup(sprite, true);
				loadLevel(51);
			break;
			
			case 53:
				setStackTop(5);
			break;

			case 28:
				if (param == this.cmdCancelWait) {
					resetAudio();
					goToNextState(peekValue(), -1);
				}
			break;
		
		case 56:
			if (param == this.cmdYes) {
				startWait(56, 56);
				int top;
				if ((top = peekValue()) == 9)
					queueAction(bestScores[columnIndex]);
				else
					queueAction(finalScore);
			}
			else {
				goToNextState(peekValue(), -1);
			}
		}
		
	}

	private void selectLastLevel()
	{
		if (this.playerName.length == 0) {
			loadLevel(54);
		}
		
		else {
			// Opens on the newest unlocked level and its page, using the same 8-per-page
			// arithmetic as goToNextState.
			loadLevel(50);
			pageIndex = (questLevel - 1) / 8;
			columnIndex = questLevel - 1;
		}
	}

	private void clearBoardState()
	{
		cellCoords = null;
		levelLayout = null;
		helpLines = null;
		stringTable = null;
	}

	private void goToNextState(int state, int callback)
	{
		
		// Callbacks 5, 14 and 10 cancel any page turn in progress. Callback 5 also drops a pending
		// save prompt.
		if ( callback == 5 ||
				callback == 14 ||
				callback == 10)
			popupActive = false;
			
		
		if (callback == 5) {

			pendingSave = false;
		}
		
		// Screen 56 is shown at most once per pendingSave, because the flag is cleared first.
		if (isOperatorCommunity() && !this.onlineDisabled && pendingSave) {
			pendingSave = false;
			loadLevel(56);
		}
		
		else if (state == 9) {
			loadLevel(48);
		}
		
		else {
			this.pageIndex = (this.questLevel - 1) / 8;
			this.columnIndex = this.questLevel - 1;
			if (!this.hasSavedGame) {
				loadLevel(53);
			}
			
			else {
				
				if (this.levelCleared) {
					pageIndex = (questLevel - 1) / 8;
					columnIndex = questLevel - 1;
					levelCleared = false;
					loadLevel(55);
				}
				
				else {
					loadLevel(50);
				}
			}
		}
		
	}

	private void initLevel()
	{
		questLevel = 1;
		hasSavedGame = false;
		
		pageIndex = (questLevel - 1) / 8;
		columnIndex = questLevel - 1;

		completed = new boolean[32];
		// Sized by fieldCount, so loadLayout must have run before this. completed is fixed at 32
		// entries.
		columnFull = new boolean[fieldCount];
		columnLimits = new int[fieldCount];

		recalcTotal();
	}

	private void loadLayout() {
		int layoutEntry = -1;
		int coordEntry = -1;
		
		try {
			DataInputStream input = GameMidlet.openResource("/layout.dat");
			
			try {
				
				// readByte is signed, so level counts above 127 come out negative.
				this.fieldCount = input.readByte();
				this.levelLayout = new int[this.fieldCount * 7];
				// The file gives the total cell count, and each cell takes an x byte and a y byte.
				this.cellCoords = new byte[input.readInt() * 2];
				
				// seven entries per layout in levelLayout, cell coordinates as x/y byte pairs in cellCoords
				for (int level = 0; level < this.fieldCount; ++level) {
					
					this.levelLayout[++layoutEntry] = input.readByte();
					input.readByte();
					int pileCount = input.readByte();
					byte runs[] = new byte[10];
					byte specials[] = new byte[10];
					
					for (int i = 0; i < 10; ++i) {
						runs[i] = input.readByte();
					}
					
					for (int i = 0; i < 10; ++i) {
						specials[i] = input.readByte();
					}
					
					this.levelLayout[++layoutEntry] = this.checksum(runs, specials);

					int boardCells = input.readShort();
					this.levelLayout[++layoutEntry] = boardCells + pileCount;
					int firstCell = coordEntry + 1;
					
					for (int cell = 0; cell < boardCells; ++cell) {
						this.cellCoords[++coordEntry] = input.readByte();
						this.cellCoords[++coordEntry] = input.readByte();
					}
					
					this.levelLayout[++layoutEntry] = input.readByte();
					this.levelLayout[++layoutEntry] = input.readByte();
					int slotCount = input.readByte();
					this.levelLayout[++layoutEntry] = pileCount;
					
					// Of the slotCount trailing pairs, only the first pileCount are kept. The rest
					// are read and discarded so the stream stays aligned.
					for (int slot = 0; slot < slotCount; ++slot) {
						
						if (slot < pileCount) {
							this.cellCoords[++coordEntry] = input.readByte();
							this.cellCoords[++coordEntry] = input.readByte();
						}
						
						else {
							input.readByte();
							input.readByte();
						}
					}
					
					this.levelLayout[++layoutEntry] = firstCell;
					
					for (int i = 0; i < 10; i++) {
						
					       input.readByte();
					}
				}
				
			}
			
			finally {
				
				input.close();
			}
		
		}
		
		catch (Exception e) { } 

		// Cell size is read from the width and height fields (+2, +3) of the frame record at
		// offset 7.
		this.cellWidth = Sprite.frameData[this.menuElements.getHeader()[2] + 7 + 2];
		this.cellHeight = Sprite.frameData[this.menuElements.getHeader()[2] + 7 + 3];
	}
	
	
	private void unlockAllLevels()
	{
		// Both counters are set to the full count. The change is persisted unless onlineDisabled is
		// set.
		this.firstLocked = this.fieldCount;
		this.questLevel = this.fieldCount;
		
		if (!this.onlineDisabled) {
			saveState(-1);
		}
	}
	
	
	private Sprite buildLevelMenu(Object leftLabel, int leftTarget, int screenId, Object rightLabel, int rightTarget)
	{
		int scores[] = bestScores;
		if (questMode) {
			scores = columnLimits;
		}
		
		// A stored value of 0 means no hint text. columnLimits replaces bestScores when questMode
		// is set.
		if (scores[columnIndex] != 0) {
			char chars[][] = new char[1][];
			chars[0] = Integer.toString(scores[columnIndex]).toCharArray();
			hintTextA = wrapText(font, textAt(198, stringTable, 4), this.cellW - 2 * marginX, chars);
		}
		
		else { 
			hintTextA = null;
		}
		
		if (screenId == 51 && columnIndex < questLevel) {
			
			char chars[][] = new char[1][];
			chars[0] = Integer.toString(finalScore).toCharArray();
			hintTextB = wrapText(font, textAt(197, stringTable, 4), this.cellW - 2 * marginX, chars);
		}
		
		else {
			hintTextB = null;
		}
		
		blinkTimer = 0;
		buildLevel(screenId, 1, null, leftTarget, rightTarget, leftLabel, rightLabel);
		addLevelEntry(screenId, 0, new char[0], null, -1);
		Sprite sprite = finishLevel();
		// paintPopup case 1 reads this Integer back as the level to draw.
		sprite.setExtra(new Integer(columnIndex));
		return sprite;
	}

	private Sprite createGameMenu(int which)
	{
		Sprite menu = this.currentSprite;
		
		switch (which) {
			default:
				return menu;
				
			case 49:
				return buildLevelMenu(this.columnIndex < this.firstLocked ? this.cmdOk : null, -1, 49, this.cmdBack, -1);
			
			case 48:
			case 50:
				buildLevel(which, 0, textAt(195, stringTable, 4), -2, -1, this.cmdSelect, this.cmdExit);
				// Pages needed to reach the newest level. Example: 17 gives 16/8 + 1 = 3 pages.
				// For screen 50, the last page is preselected.
				int pageCount = ((which == 50 ? this.questLevel : this.firstLocked) - 1) / 8 + 1;
				StringBuffer label = new StringBuffer();
				
				for (int page = 0; page < pageCount; ++page) {
					
					label.append(textAt(194, stringTable, 4));
					label.append(' ');
					label.append(page + 1);
					this.addLevelEntry(which, page, label.toString().toCharArray(), (char[][])null, -1);
					label.delete(0, label.length());
				}
				
				menu = finishLevel();
				if (which == 50) {
					menu.setIndex(pageCount - 1);
				}
				
				return menu;
				
			case 51:
				return buildLevelMenu(this.columnIndex < this.questLevel ? this.cmdOk : null, -2, 51, this.cmdBack, -1);
				
			case 58:
				buildLevel(58, 2, null, -2, -3, this.cmdOk, null);
				if (this.messageText == null) {
					this.addLevelEntry(58, 0, textAt(192, stringTable, 4), null, -1);
				}
				
				else {
					this.addLevelEntry(58, 0, this.messageText, (char[][])null, -1);
				}
				
				menu = finishLevel();
				menu.setExtra(new Integer(this.columnIndex % 10));
				return menu;
				
			case 57:
				buildLevel(57, -3, null, -2, -3, this.cmdOk, null);
				addLevelEntry(57, 0, textAt(190, stringTable, 4), null, -1);
				menu = finishLevel();
				return menu;
				
			case 56:
				buildLevel(56, -3, null, -1, -1, this.cmdYes, this.cmdNo);
				if (getOperatorCommunity().equals("CNG")) {
					addLevelEntry(56, 0, textAt(191, stringTable, 4), (char[][])null, -1);
				}
				else {
					addLevelEntry(56, 0, textAt(193, stringTable, 4), (char[][])null, -1);
				}
				
				menu = finishLevel();
				return menu;
				
			case 52:
			case 53:
			case 54:
			case 55:
				int rightTarget;
				Object rightLabel;
				char chars[];
				if (which == 53) {
					rightTarget = -1;
					rightLabel = this.cmdBack;
					chars = textAt(196, stringTable, 4);
				}
				
				else if (which == 54) {
					rightTarget = -3;
					rightLabel = null;
					chars = textAt(199, stringTable, 4);
				}
				
				else {
					char pages[][];
					int helpPage;
					if (which == 52) {
						rightTarget = -1;
						rightLabel = this.cmdBack;
						pages = helpLines;
						helpPage = columnIndex;
					}
					else {
						rightTarget = -3;
						rightLabel = null;
						pages = helpLines;
						helpPage = columnIndex - 1;
					}
					
					chars = pages[helpPage];
				}
				buildLevel(which, 2, null, -2, rightTarget, this.cmdOk, rightLabel);
				addLevelEntry(which, 0, chars, null, -1);
				menu = finishLevel();
				menu.setExtra(new Integer(columnIndex % 10));
				return menu;
				
			case 28:
				menu = createWaitMenu();
				return menu;
				
			     
		}
	}

  
	 /**
	  * Keeps the higher of the stored and new score. When total is set, the score goes into
	  * columnLimits instead of bestScores, and finalScore is then rebuilt from that array. index
	  * must lie within whichever array is chosen.
	  */
	 private void setBestScore(int index, int score, boolean total) {
		 int[] scores = this.bestScores;
		 if (total) {
			 scores = columnLimits;
		 }

		 // The comparison is strict, so an equal score leaves the entry untouched.
		 if (score > scores[index]) {
			 scores[index] = score;
		 }

		 if (total) {
			 recalcTotal();
		 }

		 // A save is requested even when the new score did not beat the stored one.
		 this.pendingSave = true;
	 }

	 /**
	  * finalScore is the plain sum of columnLimits; for example {120, 300, 0} gives 420. It is
	  * rebuilt from zero each time, so it always matches the array. int addition wraps on
	  * overflow.
	  */
	 private void recalcTotal() {
		 this.finalScore = 0;

		 for (int idx = 0; idx < this.columnLimits.length; ++idx) {
			 this.finalScore += columnLimits[idx];
		 }
	 }

	 /**
	  * Only clearing the newest reachable stage counts. With questLevel at 3, stage 2 advances
	  * it to 4, while replaying stage 0 or 1 changes nothing and saves nothing.
	  */
	 private void advanceLevel(int stage) {
		 if (stage == questLevel - 1) {
			 levelCleared = true;

			 // Below fieldCount the next stage unlocks, and firstLocked is raised to match but
			 // never lowered.
			 if (questLevel < fieldCount) {
				 ++questLevel;

				 if (firstLocked < questLevel) {
					 firstLocked = questLevel;
				 }
			 } else {
				 // Clearing the last stage still increments, leaving questLevel at fieldCount +
				 // 1, and firstLocked is not raised here.
				 ++questLevel;

				 if (!isOperatorCommunity()) {
					 insertLabel(this.playerName, finalScore);
				 }

				 // emptyText is emptied after being recorded with finalScore, so the same text is
				 // recorded at most once.
				 this.playerName = new char[0];
			 }

			 // onlineDisabled is set by the final message on screen 33 and suppresses saving here.
			 if (!this.onlineDisabled) {
				 saveState(-1);
			 }
		 }
	 }
	 /**
	  * State 2 loads the win and splash images and starts the overlay slider with a countdown of
	  * 10. Any other state only loads the help texts. Always returns true.
	  */
	 private boolean loadGameResources(int state) {
		 if (state == 2) {
			 this.background = GameMidlet.loadImage("/iwin.png");
			 this.splashImage = GameMidlet.loadImage("/splash.png");
			 this.selectorAnimation = new Slider(this.menuSelector, 0, true);
			 this.selectorAnimation.setDirection(1);
			 this.countdown = 10;
		 } else {
			 this.helpTexts = loadLocalizedText(1);
		 }

		 return true;
	 }
	 /**
	  * Builds the screen with the given id from helpTexts and buttonTexts entries and returns it.
	  * Ids with no case, and operator-only cases whose condition fails, return currentScreen
	  * unchanged. Cases that return directly bypass the final assignment from built.
	  */
	 private Sprite createMainMenu(int screen) {
		 Sprite current = this.currentSprite;
		 Sprite built;
		 switch(screen) {
		 case 0:
			 this.buildLevel(0, -2, (char[])null, -2, -3, this.cmdSelect, this.cmdBack);
			 this.addLevelEntry(0, 0, this.textAt(81, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 1, this.textAt(82, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 2, this.textAt(83, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 3, this.textAt(84, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 4, this.textAt(85, this.helpTexts, 1), (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 case 1:
			 this.buildLevel(1, -3, (char[])null, -1, -1, this.cmdYes, this.cmdNo);
			 char[][] countText = new char[1][];
			 countText[0] = Integer.toString(this.countdown).toCharArray();
			 // The countdown text is one of four, chosen by paused and by whether more than one
			 // step remains. The count itself is passed as the argument.
			 if (this.soundEnabled) {
				 if (this.countdown > 1) {
					 this.addLevelEntry(1, 0, this.textAt(69, this.helpTexts, 1), countText, -1);
				 } else {
					 this.addLevelEntry(1, 0, this.textAt(67, this.helpTexts, 1), countText, -1);
				 }
			 } else if (this.countdown > 1) {
				 this.addLevelEntry(1, 0, this.textAt(68, this.helpTexts, 1), countText, -1);
			 } else {
				 this.addLevelEntry(1, 0, this.textAt(66, this.helpTexts, 1), countText, -1);
			 }

			 current = this.finishLevel();
			 current.setBase(1000);
			 return current;
		 case 3:
			 buildLevel(3, -6, (char[])null, -3, -3, this.cmdOk, this.cmdBack);
			 if (hasFrame) {
				 addLevelEntry(3, 0, textAt(63, helpTexts, 1), (char[][])null, -1);
			 } else {
				 // Without a frame the entry is still added, with empty text, so screens 3 and 4
				 // always have exactly one entry.
				 addLevelEntry(3, 0, "".toCharArray(), (char[][])null, -1);
			 }

			 current = finishLevel();
			 // Screens 3 and 4 share base 600 and differ in limit, 10000 versus 2000. Screen 4's
			 // entry also targets screen 3.
			 current.setBase(600);
			 current.setLimit(10000);
			 return current;
		 case 4:
			 buildLevel(4, -7, (char[])null, -3, -3, this.cmdOk, this.cmdBack);
			 if (hasFrame) {
				 addLevelEntry(4, 0, textAt(63, helpTexts, 1), (char[][])null, 3);
			 } else {
				 addLevelEntry(4, 0, "".toCharArray(), (char[][])null, 3);
			 }

			 current = finishLevel();
			 current.setBase(600);
			 current.setLimit(2000);
			 return current;
		 case 5:
			 buildLevel(5, -2, textAt(76, helpTexts, 1), -2, 23, this.cmdSelect, this.cmdMenu);
			 // A non-empty emptyText adds entry 0 and makes entry 2 lead to screen 25. With no
			 // text, entry 2 has no target.
			 if (this.playerName.length != 0) {
				 this.addLevelEntry(5, 0, this.textAt(61, this.helpTexts, 1), (char[][])null, -1);
			 }

			 if (this.playerName.length != 0) {
				 this.addLevelEntry(5, 2, this.textAt(62, this.helpTexts, 1), (char[][])null, 25);
			 } else {
				 this.addLevelEntry(5, 2, this.textAt(62, this.helpTexts, 1), (char[][])null, -1);
			 }

			 this.addLevelEntry(5, 1, this.textAt(64, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(5, 6, this.textAt(43, this.buttonTexts, 0), (char[][])null, 11);
			 this.isOperatorCommunity();
			 this.addLevelEntry(5, 3, this.textAt(65, this.helpTexts, 1), (char[][])null, 6);

			 if (hasCatalogUrl()) {
				 this.addLevelEntry(5, 4, this.textAt(71, this.helpTexts, 1), (char[][])null, 8);
			 }

			 // Entry 41 is hidden once onlineDisabled is set.
			 if (this.isOperatorCommunity() && !this.onlineDisabled) {
				 if (getOperatorCommunity().equals("CNG")) {
					 this.addLevelEntry(5, 41, this.textAt(99, this.helpTexts, 1), (char[][])null, 41);
				 } else {
					 this.addLevelEntry(5, 41, this.textAt(125, this.helpTexts, 1), (char[][])null, 41);
				 }
			 }

			 if (!this.isOperatorCommunity()) {
				 this.addLevelEntry(5, 7, this.textAt(74, this.helpTexts, 1), (char[][])null, 9);
			 }

			 this.addLevelEntry(5, 8, this.textAt(60, this.helpTexts, 1), (char[][])null, 22);
			 this.addLevelEntry(5, 9, this.textAt(38, this.buttonTexts, 0), (char[][])null, 23);
			 built = this.finishLevel();
			 break;
		 case 6:
			 this.buildLevel(6, -2, this.textAt(65, this.helpTexts, 1), -2, 5, this.cmdSelect, this.cmdBack);
			 this.addLevelEntry(6, 0, this.textAt(75, this.helpTexts, 1), (char[][])null, -1);
			 if (isLocked()) {
				 this.addLevelEntry(6, 3, this.textAt(-1, this.helpTexts, 1), (char[][])null, 7);
			 }

			 this.addLevelEntry(6, 1, this.soundEnabled ? this.textAt(47, this.buttonTexts, 0) : this.textAt(48, this.buttonTexts, 0), (char[][])null, -1);
			 this.addLevelEntry(6, 2, this.textAt(37, this.buttonTexts, 0), (char[][])null, 5);
			 built = this.finishLevel();
			 break;
		 case 7:
			 return current;
		 case 8:
			 buildLevel(8, -3, null, -1, 5, this.cmdYes, this.cmdNo);
			 addLevelEntry(8, 0, textAt(70, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 9:
			 built = this.createListMenu(9, this.cmdOk, -2, this.cmdBack, 5);
			 break;
		 case 10:
			 built = this.createListMenu(10, this.cmdOk, -2, (Object) null, -3);
			 break;
		 case 11:
			 built = this.buildScreen(screen, 5);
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
			 built = this.buildScreen(screen, 11);
			 break;
		 case 22:
			 char[][] v = new char[3][];
			 v[0] = getAppName().toCharArray();
			 v[1] = getAppVersion().toCharArray();
			 v[2] = getVendorName().toCharArray();
			 built = this.createOptionMenu(22, 3, 5, this.helpTexts, 1, 59, v);
			 break;
		 case 23:
			 buildLevel(23, -3, null, -1, 5, this.cmdYes, this.cmdNo);
			 addLevelEntry(23, 0, textAt(78, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 24:
			 buildLevel(24, -2, textAt(75, helpTexts, 1), -2, 6, this.cmdSelect, this.cmdBack);
			 addLevelEntry(24, 0, textAt(81, helpTexts, 1), (char[][])null, -1);
			 addLevelEntry(24, 1, textAt(82, helpTexts, 1), (char[][])null, -1);
			 addLevelEntry(24, 2, textAt(83, helpTexts, 1), (char[][])null, -1);
			 addLevelEntry(24, 3, textAt(84, helpTexts, 1), (char[][])null, -1);
			 addLevelEntry(24, 4, textAt(85, helpTexts, 1), (char[][])null, -1);
			 addLevelEntry(24, 5, textAt(37, buttonTexts, 0), (char[][])null, 6);
			 built = finishLevel();
			 break;
		 case 25:
			 if (isOperatorCommunity()) {
				 buildLevel(25, -3, null, -1, 5, this.cmdYes, this.cmdNo);
			 } else {
				 buildLevel(25, -3, null, -1, 5, this.cmdYes, this.cmdNo);
			 }
			 addLevelEntry(25, 0, textAt(73, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 26:
			 char[] typed = this.textInput;
			 // append a cursor while input is still open
			 if (!this.isInputReady()) {
				 char[] withCursor = new char[typed.length + 1];
				 System.arraycopy(typed, 0, withCursor, 0, typed.length);
				 withCursor[withCursor.length - 1] = '_';
				 typed = withCursor;
			 }
			 // The layout follows currentText, not typed, so the cursor alone never counts as
			 // input. Empty text selects the null and cachedTile pair.
			 this.buildLevel(26, -4, (char[])null, this.textInput.length != 0 ? -1 : -3, -1, this.textInput.length != 0 ? this.cmdOk : null, this.textInput.length != 0 ? this.cmdClear : this.cmdBack);
			 this.addLevelEntry(26, 0, this.textAt(72, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(26, 1, typed, (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 case 27:
			 buildLevel(27, -3, (char[])null, -2, -3, this.cmdOk, this.cmdBack);
			 this.addLevelEntry(27, 0, this.textAt(77, this.helpTexts, 1), (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 default:
			 if (isOperatorCommunity()) {
				 switch(screen) {
				 case 28:
					 built = createWaitMenu();
					 break;
				 case 29:
					 buildLevel(29, -2, textAt(112, helpTexts, 1), -1, -3, this.cmdSelect, this.cmdBack);
					 // The label text and the detail text are joined with a single space.
					 addLevelEntry(29, 0, new StringBuffer().append(new String(textAt(87, helpTexts, 1))).append(" ")
							 .append(new String(getDisplayText(true))).toString().toCharArray(), (char[][])null, -1);
					 addLevelEntry(29, 1, textAt(113, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 30:
					 buildLevel(30, -2, this.textAt(111, this.helpTexts, 1), -1, -3, this.cmdSelect, this.cmdBack);
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(30, 0, this.textAt(88, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 this.addLevelEntry(30, 0, this.textAt(126, this.helpTexts, 1), (char[][])null, -1);
					 }
					 this.addLevelEntry(30, 1, this.textAt(113, this.helpTexts, 1), (char[][])null, -1);

					 built = this.finishLevel();
					 break;
				 case 31:
					 {
						 // Communities other than "CNG" get a single field with focus on entry 0.
						 // "CNG" gets two fields, and the second, taken from altText, shows no
						 // cursor.
						 if (!this.getOperatorCommunity().equals("CNG")) {
							 char[] input = this.textInput;
							 if (!this.isInputReady()) {
								 char[] withCursor = new char[input.length + 1];
								 System.arraycopy(input, 0, withCursor, 0, input.length);
								 withCursor[withCursor.length - 1] = '_';
								 input = withCursor;
							 }
							 buildLevel(31, -4, this.textAt(89, this.helpTexts, 1), -1, -1, this.textInput.length != 0 ? this.cmdOk : null, this.textInput.length != 0 ? this.cmdClear : this.cmdBack);
							 addLevelEntry(31, 1, this.textAt(90, this.helpTexts, 1), (char[][])null, -1);
							 addLevelEntry(31, 2, input, (char[][])null, -1);
							 current = finishLevel();
							 current.setIndex(0);
							 return current;
						 }
						 char[] input = this.textInput;
						 if (!this.isInputReady()) {
							 char[] withCursor = new char[input.length + 1];
							 System.arraycopy(input, 0, withCursor, 0, input.length);
							 withCursor[withCursor.length - 1] = '_';
							 input = withCursor;
						 }
						 char[] secondInput = this.numberInput;
						 buildLevel(31, -4, this.textAt(89, this.helpTexts, 1), -1, -1, this.textInput.length != 0 ? this.cmdSelect : null, this.textInput.length != 0 ? this.cmdClear : this.cmdBack);
						 addLevelEntry(31, 1, this.textAt(90, this.helpTexts, 1), (char[][])null, -1);
						 if (input.length != 0) {
							 addLevelEntry(31, 2, input, (char[][])null, -1);
						 } else {
							 addLevelEntry(31, 2, new char[0], (char[][])null, -1);
						 }
						 addLevelEntry(31, 3, this.textAt(91, this.helpTexts, 1), (char[][])null, -1);
						 if (secondInput.length != 0) {
							 addLevelEntry(31, 4, secondInput, (char[][])null, -1);
						 } else {
							 addLevelEntry(31, 4, new char[0], (char[][])null, -1);
						 }
						 built = finishLevel();
						 break;
					 }
				 case 32:
					 {
						 if (!this.getOperatorCommunity().equals("CNG")) {
							 return current;
						 }
						 // the second field is being edited, so it carries the cursor
						 char[] secondInput = this.numberInput;
						 char[] withCursor = new char[secondInput.length + 1];
						 System.arraycopy(secondInput, 0, withCursor, 0, secondInput.length);
						 withCursor[withCursor.length - 1] = '_';
						 char[] firstInput = this.textInput;
						 // Here the layout follows altText, the field being edited, rather than
						 // currentText.
						 buildLevel(32, -5, this.textAt(89, this.helpTexts, 1), -1, -1, this.numberInput.length != 0 ? this.cmdSelect : null, this.numberInput.length != 0 ? this.cmdClear : this.cmdBack);
						 this.addLevelEntry(32, 1, this.textAt(90, this.helpTexts, 1), (char[][])null, -1);
						 if (firstInput.length != 0) {
							 this.addLevelEntry(32, 2, firstInput, (char[][])null, -1);
						 } else {
							 this.addLevelEntry(32, 2, new char[0], (char[][])null, -1);
						 }
						 this.addLevelEntry(32, 3, this.textAt(91, this.helpTexts, 1), (char[][])null, -1);
						 if (withCursor.length != 0) {
							 this.addLevelEntry(32, 4, withCursor, (char[][])null, -1);
						 } else {
							 this.addLevelEntry(32, 4, new char[0], (char[][])null, -1);
						 }
						 current = this.finishLevel();
						 // Focus starts on entry 3, the label of the second field.
						 current.setIndex(3);
						 return current;
					 }
				 case 33:
					 {
						 int target = 31;
						 int textIndex;
						 // animFrame values -1000 to -1003 map to texts 94 to 97, and their entry
						 // leads back to screen 31 for another try. Any other value is final: it
						 // sets onlineDisabled and gives the entry no target.
						 switch(this.statusValue) {
						 case -1003:
							 textIndex = 97;
							 break;
						 case -1002:
							 textIndex = 96;
							 break;
						 case -1001:
							 textIndex = 95;
							 break;
						 case -1000:
							 textIndex = 94;
							 break;
						 default:
							 textIndex = getOperatorCommunity().equals("CNG") ? 98 : 128;
							 this.onlineDisabled = true;
							 target = -1;
							 break;
						 }

						 buildLevel(33, -3, null, -2, -3, this.cmdOk, null);
						 addLevelEntry(33, 0, this.textAt(textIndex, this.helpTexts, 1), (char[][])null, target);
						 built = finishLevel();
						 break;
					 }
				 case 34:
					 buildLevel(34, -3, null, -2, -3, this.cmdOk, null);
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(34, 0, this.textAt(114, this.helpTexts, 1), (char[][])null, -1);
					 } else if (this.getOperatorCommunity().equals("IPC")) {
						 this.addLevelEntry(34, 0, this.textAt(130, this.helpTexts, 1), (char[][])null, -1);
					 }

					 built = this.finishLevel();
					 break;
				 case 35:
					 buildLevel(35, -3, null, -2, -3, this.cmdOk, this.cmdBack);
					 if (getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(35, 0, this.textAt(93, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 this.addLevelEntry(35, 0, this.textAt(127, this.helpTexts, 1), (char[][])null, -1);
					 }
					 built = finishLevel();
					 break;
				 case 36:
					 if (getOperatorCommunity().equals("IPC")) {
						 buildLevel(36, -2, textAt(139, helpTexts, 1), -2, 41, this.cmdSelect, this.cmdBack);
						 addLevelEntry(36, 5, textAt(131, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 6, textAt(132, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 7, textAt(133, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 8, textAt(134, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 9, textAt(135, helpTexts, 1), (char[][])null, -1);
					 } else {
						 buildLevel(36, -2, textAt(107, helpTexts, 1), -2, 41, this.cmdSelect, this.cmdBack);
						 addLevelEntry(36, 0, textAt(115, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 1, textAt(116, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 2, textAt(117, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 3, textAt(118, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 4, textAt(119, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 5, textAt(120, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 6, textAt(121, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 7, textAt(122, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 8, textAt(123, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 9, textAt(124, helpTexts, 1), (char[][])null, -1);
					 }

					 current = finishLevel();
					 // For "CNG", focus starts on entry 5; other communities keep the default
					 // focus.
					 if (getOperatorCommunity().equals("CNG")) {
						 current.setIndex(5);
					 }
					 return current;
				 case 37:
					 if (getOperatorCommunity().equals("IPC")) {
						 char[][] choiceText = new char[1][];

						 // lastChoice values 5 to 9 match the entry numbers of the "IPC" list on
						 // screen 36. Any other value leaves the argument null.
						 switch(lastChoice) {
						 case 5:
							 choiceText[0] = textAt(131, helpTexts, 1);
							 break;
						 case 6:
							 choiceText[0] = textAt(132, helpTexts, 1);
							 break;
						 case 7:
							 choiceText[0] = textAt(133, helpTexts, 1);
							 break;
						 case 8:
							 choiceText[0] = textAt(134, helpTexts, 1);
							 break;
						 case 9:
							 choiceText[0] = textAt(135, helpTexts, 1);
							 break;
						 default:
							 break;
						 }

						 buildLevel(37, -3, null, -2, 36, this.cmdRatingOk, this.cmdBack);
						 addLevelEntry(37, 0, textAt(129, helpTexts, 1), choiceText, -1);
						 current = finishLevel();
					 } else {
						 buildLevel(37, -3, null, -2, -3, this.cmdRatingOk, (Object)null);
						 addLevelEntry(37, 0, textAt(108, helpTexts, 1), (char[][])null, -1);
						 current = finishLevel();
					 }
					 return current;
				 case 38:
					 buildLevel(38, -3, null, -2, -3, this.cmdRatingOk, this.cmdBack);
					 addLevelEntry(38, 0, textAt(109, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 39:
					 buildLevel(39, -3, null, -2, -3, this.cmdOk, this.cmdBack);
					 addLevelEntry(39, 0, textAt(104, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 40:
					 if (this.getOperatorCommunity().equals("IPC")) {
						 this.buildLevel(40, -9, this.textAt(136, this.helpTexts, 1), -2, 41, this.cmdOk, this.cmdBack);
					 } else {
						 this.buildLevel(40, -9, this.textAt(103, this.helpTexts, 1), -2, 41, this.cmdOk, this.cmdBack);
					 }

					 // Item entries are numbered from 1, so entry 0 appears only as the empty-list
					 // message.
					 if (this.rankings.getCount() == 0) {
						 this.addLevelEntry(40, 0, this.textAt(110, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 int count = this.rankings.getCount();

						 for(int rank = 0; rank < count; ++rank) {
							 this.addLevelEntry(40, rank + 1, formatScoreEntry(rank + 1, this.rankings.getLabels()[rank].toCharArray(), this.rankings.getSizes()[rank]), (char[][])null, -1);
						 }
					 }

					 if (this.rankings.getFlags() != 0) {
						 char[][] flagText;
						 (flagText = new char[1][])[0] = (new StringBuffer()).append("").append(this.rankings.getFlags()).toString().toCharArray();
						 // The footer wraps to the width minus two button heights; width 176 with
						 // buttonHeight 20 wraps at 136. A nonzero flag count is passed to the
						 // text as its argument.
						 this.footerLines = this.wrapText(this.font, this.textAt(137, this.helpTexts, 1), this.cellW - this.buttonHeight * 2 + 0, flagText);
					 } else {
						 this.footerLines = this.wrapText(this.font, this.textAt(138, this.helpTexts, 1), this.cellW - this.buttonHeight * 2, (char[][])null);
					 }

					 built = this.finishLevel();
					 break;
				 case 41:
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.buildLevel(41, -2, this.textAt(99, this.helpTexts, 1), -2, 5, this.cmdSelect, this.cmdBack);
					 } else {
						 this.buildLevel(41, -2, this.textAt(125, this.helpTexts, 1), -2, 5, this.cmdSelect, this.cmdBack);
					 }

					 if (this.getOperatorCommunity().equals("IPC")) {
						 this.addLevelEntry(41, 0, this.textAt(136, this.helpTexts, 1), (char[][])null, -1);
						 this.addLevelEntry(41, 1, this.textAt(139, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 this.addLevelEntry(41, 0, this.textAt(103, this.helpTexts, 1), (char[][])null, -1);
						 this.addLevelEntry(41, 1, this.textAt(107, this.helpTexts, 1), (char[][])null, -1);
					 }

					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(41, 3, this.textAt(101, this.helpTexts, 1), (char[][])null, -1);
					 }

					 this.addLevelEntry(41, 4, this.textAt(37, this.buttonTexts, 0), (char[][])null, 5);
					 built = this.finishLevel();
					 break;
				 case 42:
					 // Screens 42 and 43 are built only for "CNG"; otherwise the current screen is
					 // returned as is.
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.buildLevel(42, -3, null, -2, -3, this.cmdOk, this.cmdBack);
						 this.addLevelEntry(42, 0, this.textAt(105, this.helpTexts, 1), (char[][])null, -1);
						 built = this.finishLevel();
						 break;
					 }
					 return current;
				 case 43:
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.buildLevel(43, -3, null, -3, 41, this.cmdOk, this.cmdBack);
						 this.addLevelEntry(43, 0, this.textAt(106, this.helpTexts, 1), (char[][])null, -1);
						 built = this.finishLevel();
						 break;
					 }
					 return current;
				 default:
					 return current;
				 }
				 break;
			 }
			 return current;
		 }

		 current = built;
		 return current;
	 }


    private Sprite buildScreen(int screenId, int returnId) {
        Sprite result = null;
        Sprite built;
        switch (screenId) {
            case 11:
            case 47:
                // The last argument of each item is the screen it opens. The item ids are not in
                // display order, and the final item leads back to returnId.
                buildLevel(screenId, -2, textAt(43, buttonTexts, 0), -2, returnId, this.cmdSelect, this.cmdBack);
                addLevelEntry(screenId, 0, textAt(20, buttonTexts, 0), (char[][]) null, 12);
                addLevelEntry(screenId, 1, textAt(17, buttonTexts, 0), (char[][]) null, 13);
                addLevelEntry(screenId, 3, textAt(19, buttonTexts, 0), (char[][]) null, 14);
                addLevelEntry(screenId, 9, textAt(30, buttonTexts, 0), (char[][]) null, 18);
                addLevelEntry(screenId, 2, textAt(18, buttonTexts, 0), (char[][]) null, 15);
                addLevelEntry(screenId, 4, textAt(22, buttonTexts, 0), (char[][]) null, 16);
                addLevelEntry(screenId, 5, textAt(0, buttonTexts, 0), (char[][]) null, 17);
                addLevelEntry(screenId, 6, textAt(24, buttonTexts, 0), (char[][]) null, 19);
                addLevelEntry(screenId, 7, textAt(26, buttonTexts, 0), (char[][]) null, 20);
                addLevelEntry(screenId, 8, textAt(28, buttonTexts, 0), (char[][]) null, 21);
                addLevelEntry(screenId, 10, textAt(37, buttonTexts, 0), (char[][]) null, returnId);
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
                    (labels = new char[5][])[0] = (char[]) this.cmdYes;
                    labels[1] = (char[]) this.cmdNo;
                    labels[2] = (char[]) this.cmdExit;
                    labels[3] = (char[]) this.cmdBack;
                    labels[4] = (char[]) this.cmdClear;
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
        (labels = new char[2][])[0] = (char[]) this.cmdMenu;
        labels[1] = (char[]) this.cmdUndo;
        return createOptionMenu(screenId, 3, returnId, buttonTexts, 0, textId, labels);
    }

    private Sprite createOptionMenu(int screenId, int layout, int returnId, char[][] texts, int textBase, int textId, char[][] options) {
        buildLevel(screenId, layout, null, -2, returnId, this.cmdOk, this.cmdBack);
        addLevelEntry(screenId, 0, textAt(textId, texts, textBase), options, -1);
        Sprite sprite = finishLevel();
        // layoutSprite reads this tag back as an Integer and indexes frameData with a stride of 7
        // (base + variant * 7 + 3). Screen 16 gives variant 6 and offset 45, and screen 14 gives
        // variant 4. The tag must stay an Integer holding the last digit of the screen id.
        int variant = screenId % 10;
        sprite.setExtra(new Integer(variant));
        return sprite;
    }

    private Sprite createSpacerMenu(int screenId, int returnId) {
        short space;
        // enough empty lines to fill the title area
        int lineCount = (space = Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 3]) / (font.getCellWidth() + 3) + 1;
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

    private Sprite createListMenu(int screenId, Object leftCommand, int returnId, Object rightCommand, int layout) {
        buildLevel(screenId, -8, textAt(74, helpTexts, 1), returnId, layout, leftCommand, rightCommand);
        int count = countScores();
        for (int k = 0; k < count; k++) {
            // Item ids and printed ranks are 1-based, while itemTexts and itemIds are read
            // 0-based.
            addLevelEntry(screenId, k + 1, formatScoreEntry(k + 1, this.highScoreNames[k], this.highScores[k]), (char[][]) null, -1);
        }
        return finishLevel();
    }

    private void showSplash() {
        helpTexts = (char[][]) null;
        this.background = null;
        splashImage = GameMidlet.loadImage("/splash.png");
    }

    // Record "a" (readState/writeState) holds progress but no board, so there is never a game to
    // resume into straight after the splash.
    private boolean hasSavedGame() {
        return false;
    }

    private boolean isGameInProgress() {
        return hasSavedGame;
    }

    private void onMainMenuSelect(Sprite sprite, int screenId) {
        int selected = sprite.getCurrentValue();
        switch (screenId) {
            case 0:
                {
                    this.languageIndex = selected;
                    saveSettings(-1);
                    setStackTop(17);
                    return;
                }
            case 3:
                {
                    // The splash sprite is released before either branch. A saved game resumes
                    // through state 15 with resumePending set, and otherwise the main menu (5) is
                    // shown.
                    Sprite.unregister(this.logoFont);
                    this.logoFont = null;
                    if (hasSavedGame()) {
                        initLevel();
                        this.pauseRequested = true;
                        this.questMode = true;
                        setStackTop(15);
                        return;
                    }
                    loadLevel(5);
                    return;
                }
            case 5:
                if (selected == 0) {
                    setStackTop(13);
                    this.questMode = true;
                    return;
                }
                if (selected == 2) {
                    this.questMode = true;
                    if (isOperatorCommunity() && !this.onlineDisabled) {
                        this.playerName = getDisplayText(false);
                        initLevel();
                        setStackTop(13);
                        return;
                    }
                    loadLevel(26);
                    return;
                }
                if (selected == 1) {
                    setStackTop(9);
                    this.questMode = false;
                    return;
                }
                break;
            case 6:
                if (selected == 0) {
                    loadLevel(24);
                    return;
                }
                if (selected == 1) {
                    setMuted(!soundEnabled);
                    saveSettings(-1);
                    // A sound plays only when sound has just been switched on, as audible
                    // confirmation.
                    if (soundEnabled) {
                        playSound(0, 0);
                    }
                    // The focus is taken before showScreen(6) rebuilds the menu and restored
                    // afterwards, so the cursor stays on the sound item whose label just changed.
                    int focus = currentSprite.getIndex();
                    loadLevel(6);
                    currentSprite.setIndex(focus);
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
                if (!isAnimationAtEnd()) {
                    snapAnimation();
                    return;
                }
                loadLevel(sprite.findRef(this.cmdBack));
                return;
            case 10:
                if (!isAnimationAtEnd()) {
                    snapAnimation();
                    return;
                }
                selectedIndex = -1;
                setStackTop(5);
                return;
            case 24:
                {
                    this.languageIndex = selected;
                    setStackTop(16);
                    saveSettings(-1);
                    return;
                }
            case 27:
                if (isOperatorCommunity()) {
                    // A stored non-empty name skips the account check and goes straight to screen
                    // 29. Otherwise the account is checked while the wait screen is shown, and it
                    // returns to 34 on Retry.
                    if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                        loadLevel(29);
                        return;
                    }
                    startWait(29, 34);
                    this.requestThread.requestNickname(this);
                    return;
                }
                setStackTop(3);
                return;
            default:
                if (isOperatorCommunity()) {
                    switch (screenId) {
                        case 29:
                            if (selected == 0) {
                                this.onlineDisabled = false;
                                setStackTop(3);
                                return;
                            }
                            if (selected == 1) {
                                this.onlineDisabled = true;
                                setStackTop(3);
                                return;
                            }
                            break;
                        case 30:
                            if (selected == 0) {
                                loadLevel(31);
                                return;
                            }
                            setStackTop(3);
                            this.onlineDisabled = true;
                            return;
                        case 31:
                            // An empty user name leaves the screen unchanged.
                            if (this.textInput.length > 0) {
                                // Only carrier code "CNG" asks for a password on screen 32. Other
                                // carriers log in with the user name alone and a null password.
                                if (!getOperatorCommunity().equals("CNG")) {
                                    startWait(31, 31);
                                    this.requestThread.requestRegister(new String(this.textInput), null, this);
                                    return;
                                }
                                loadLevel(32);
                                return;
                            }
                            break;
                        case 32:
                            if (this.numberInput.length > 0) {
                                startWait(32, 32);
                                this.requestThread.requestRegister(new String(this.textInput), new String(this.numberInput), this);
                                return;
                            }
                            break;
                        case 33:
                        case 34:
                        case 35:
                            setStackTop(3);
                            return;
                        case 36:
                            this.lastChoice = selected;
                            // The request count falls as the row index rises: row 0 asks for 10
                            // and row 2 for 8.
                            startWait(36, 36);
                            this.requestThread.requestPostRating(10 - selected, this);
                            return;
                        case 37:
                        case 38:
                        case 39:
                        case 42:
                        case 43:
                            loadLevel(41);
                            return;
                        case 40:
                            if (!isAnimationAtEnd()) {
                                snapAnimation();
                                return;
                            }
                            loadLevel(sprite.findRef(this.cmdBack));
                            break;
                        case 41:
                            if (selected == 1) {
                                loadLevel(36);
                                return;
                            }
                            if (selected == 0) {
                                startWait(40, 41);
                                this.requestThread.requestHighScore(this, 0, 10);
                                return;
                            }
                            // The account refresh entry exists only for carrier "CNG" and is the
                            // fourth row.
                            if (getOperatorCommunity().equals("CNG") && selected == 3) {
                                startWait(3, 41);
                                this.requestThread.requestRecommendations(this);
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

    private void advanceSlide(int screenId) {
        switch (screenId) {
            case 3:
                {
                    // This is the same exit from the splash as a selection on screen 3, so timing
                    // out and pressing a key lead to the same place.
                    Sprite.unregister(this.logoFont);
                    this.logoFont = null;
                    if (hasSavedGame()) {
                        initLevel();
                        this.pauseRequested = true;
                        this.questMode = true;
                        setStackTop(15);
                        return;
                    }
                    loadLevel(5);
                    return;
                }
            case 4:
                loadLevel(3);
                return;
            default:
                if (isOperatorCommunity()) {
                    switch (screenId) {
                        case 28:
                            resetAudio();
                            // repeat the request that timed out
                            switch (pendingAction) {
                                case 0:
                                    retrySync();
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

    private void advanceIdle(int event) {
        if (event == 4) {
            // Events 3 and 4 only toggle the blink phase and redraw.
            this.hasFrame = !this.hasFrame;
            createPanel(event);
            return;
        }
        if (event == 3) {
            this.hasFrame = !this.hasFrame;
            createPanel(event);
            return;
        }
        if (event == 1) {
            this.countdown--;
            if (this.countdown <= 0) {
                // When the countdown ends, a failed settings save shows screen 27 instead of
                // moving on. The <= test also ends the countdown if it was already below zero.
                if (!saveSettings(-1)) {
                    loadLevel(27);
                    return;
                }
                if (isOperatorCommunity()) {
                    if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                        loadLevel(29);
                        return;
                    }
                    startWait(29, 34);
                    this.requestThread.requestNickname(this);
                    return;
                }
                setStackTop(3);
                return;
            }
            createPanel(event);
        }
    }

    private void onMainItemChange(Sprite sprite, int screenId, Object command) {
        switch (screenId) {
            case 1:
                if (command == this.cmdYes) {
                    setMuted(true);
                } else if (command == this.cmdNo) {
                    setMuted(false);
                }
                // && evaluates left to right, so settings are saved only if the scores were saved.
                // A failure in either shows screen 27.
                if (saveState(-1) && saveSettings(-1)) {
                    if (isOperatorCommunity()) {
                        if (getDisplayText(false) != null && getDisplayText(false).length != 0) {
                            loadLevel(29);
                            return;
                        }
                        startWait(29, 34);
                        this.requestThread.requestNickname(this);
                        return;
                    }
                    setStackTop(3);
                    return;
                }
                loadLevel(27);
                return;
            case 7:
                loadLevel(6);
                return;
            case 8:
                if (command == this.cmdYes) {
                    // Settings and scores are written before openUrl is called.
                    saveSettings(-1);
                    saveState(-1);
                    openUrl(((MIDlet) GameMidlet.getInstance()).getAppProperty("UNITYGAMECATALOGURL"));
                    loadLevel(5);
                    return;
                }
                break;
            case 23:
                if (command == this.cmdYes) {
                    saveSettings(-1);
                    // Scores are saved only while online play is enabled. Everything is saved
                    // before shutdown and destroyApp.
                    if (!this.onlineDisabled) {
                        saveState(-1);
                    }
                    stopThread();
                    GameMidlet.getInstance().destroyApp(true);
                    return;
                }
                break;
            case 25:
                if (command == this.cmdYes) {
                    this.questMode = true;
                    if (isOperatorCommunity() && !this.onlineDisabled) {
                        this.playerName = getDisplayText(false);
                        initLevel();
                        setStackTop(13);
                        return;
                    }
                    loadLevel(26);
                    return;
                }
                if (command == this.cmdNo) {
                    loadLevel(5);
                    return;
                }
                break;
            case 26:
                if (command == this.cmdOk) {
                    // An empty name keeps the entry screen open.
                    if (this.textInput.length > 0) {
                        // playerName is set to the same array as userName, not a copy, so later
                        // edits to userName also show through playerName.
                        this.playerName = this.textInput;
                        initLevel();
                        setStackTop(13);
                        return;
                    }
                    break;
                }
                if (command == this.cmdClear) {
                    backspaceInput();
                    return;
                }
                if (command == this.cmdBack) {
                    loadLevel(5);
                    return;
                }
                break;
            default:
                if (isOperatorCommunity()) {
                    switch (screenId) {
                        case 28:
                            if (command == this.cmdCancelWait) {
                                resetAudio();
                                loadLevel(returnScreenId);
                                return;
                            }
                            break;
                        case 29:
                            {
                                int selected;
                                if ((selected = sprite.getCurrentValue()) == 0) {
                                    this.onlineDisabled = false;
                                    setStackTop(3);
                                    break;
                                }
                                if (selected == 1) {
                                    this.onlineDisabled = true;
                                    setStackTop(3);
                                }
                                return;
                            }
                        case 30:
                            if (command == this.cmdSelect) {
                                int selected;
                                if ((selected = sprite.getCurrentValue()) == 0) {
                                    loadLevel(31);
                                    break;
                                }
                                this.onlineDisabled = true;
                                setStackTop(3);
                                return;
                            }
                            break;
                        case 31:
                            if (command == this.cmdSelect) {
                                if (!getOperatorCommunity().equals("CNG")) {
                                    startWait(31, 31);
                                    this.requestThread.requestRegister(new String(this.textInput), null, this);
                                    return;
                                }
                                loadLevel(32);
                                return;
                            }
                            if (command == this.cmdClear) {
                                backspaceInput();
                                return;
                            }
                            if (command == this.cmdBack) {
                                loadLevel(30);
                                return;
                            }
                            break;
                        case 32:
                            if (command == this.cmdSelect) {
                                startWait(32, 32);
                                this.requestThread.requestRegister(new String(this.textInput), new String(this.numberInput), this);
                                return;
                            }
                            if (command == this.cmdClear) {
                                backspaceSecondary();
                                return;
                            }
                            if (command == this.cmdBack) {
                                loadLevel(31);
                                return;
                            }
                            break;
                        case 36:
                            if (command == this.cmdSelect) {
                                int selected = sprite.getCurrentValue();
                                startWait(36, 36);
                                this.requestThread.requestPostRating(10 - selected, this);
                                return;
                            }
                            loadLevel(41);
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    private void checkAccount(int returnScreenId) {
        startWait(29, returnScreenId);
        this.requestThread.requestNickname(this);
    }

    /**
     * pendingAction 31 is the login without password (not "CNG"), 32 the one with the password
     * typed on screen 32.
     */
    private void requestLogin(int returnScreenId) {
        startWait(pendingAction, returnScreenId);
        this.requestThread.requestRegister(new String(this.textInput), pendingAction == 32 ? new String(this.numberInput) : null, this);
    }

    private void refreshAccount() {
        this.requestThread.requestRecommendations(this);
    }

    private void requestRankings() {
        this.requestThread.requestPostRating(10 - this.lastChoice, this);
    }

    // actionInFlight is the score upload in flight; queuedAction stays queued behind it.
    private void retrySync() {
        this.requestThread.request(this.actionInFlight, this);
    }

    private void startWait(int pendingAction, int returnScreenId) {
        // Both fields are stored before showScreen(28) because createWaitMenu reads returnScreenId
        // while building. pendingAction selects what onExpired repeats: 0 upload, 3 account
        // refresh, 29 account check, 31/32 login, 36 rankings, 56 sync.
        this.pendingAction = pendingAction;
        this.returnScreenId = returnScreenId;
        loadLevel(28);
    }

    private Sprite createWaitMenu() {
        // A returnScreenId of -1 builds the wait screen without a Retry command. It must be set
        // before this runs, which startWait does.
        buildLevel(28, -3, null, -3, returnScreenId == -1 ? -3 : -1, null, returnScreenId == -1 ? null : this.cmdCancelWait);
        addLevelEntry(28, 0, textAt(86, helpTexts, 1), (char[][]) null, -1);
        Sprite sprite;
        (sprite = finishLevel()).setLimit(60000);
        return sprite;
    }

    private void retryState() {
        loadLevel(this.currentLevel);
    }

    /**
     * Moving between the name and password fields applies only to carrier "CNG", the only one with
     * a password screen.
     */
    private void advanceToConfirm() {
        if (this.currentLevel == 31) {
            if (!getOperatorCommunity().equals("CNG")) {
                return;
            }
            loadLevel(32);
        }
    }

    private void returnToName() {
        if (this.currentLevel == 32) {
            if (!getOperatorCommunity().equals("CNG")) {
                return;
            }
            loadLevel(31);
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

    private void insertLabel(char[] name, int score) {
        selectedIndex = insertScore(name, score);
        // Scores are saved only when the new score made the table and online play is enabled.
        if (selectedIndex != -1 && !this.onlineDisabled) {
            saveState(-1);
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
        while (k < this.highScores.length) {
            if (score <= this.highScores[k]) {
                k++;
                continue;
            }
            // The copy length uses each array's own length minus k minus 1, so itemTexts and
            // itemIds must be the same size. At the last index the length is 0 and the slot is
            // simply overwritten.
            System.arraycopy(this.highScoreNames, k, this.highScoreNames, k + 1, this.highScoreNames.length - k - 1);
            System.arraycopy(this.highScores, k, this.highScores, k + 1, this.highScores.length - k - 1);
            this.highScoreNames[k] = name;
            this.highScores[k] = score;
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
        buffer.append(textAt(80, helpTexts, 1));
        buffer.append("\u00a0");
        buffer.append(fitText(name, 6));
        buffer.append("\u00a0");
        buffer.append(textAt(79, helpTexts, 1));
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    private int countScores() {
        int count;
        // Counting stops at the first empty name or at 10. The score table is filled from the top
        // with no gaps.
        for (count = 0; count < 10 && this.highScoreNames[count] != null; count++) {}
        return count;
    }

    private void updateTextWidth() {
        // Text uses 95% of the screen width; a width of 240 gives 228.
        this.blockWidth = this.cellW * 95 / 100;
    }

    private void layoutItem(Sprite sprite, int previousType) {
        switch (sprite.getState()) {
            case -9:
            case -8:
                {
                    // Each title line costs the font height plus 3 px. Two lines at height 12 take
                    // 30 px of contentHeight.
                    int linesHeight = sprite.getChars() == null ? 0 : font.getCellWidth() * sprite.getChars().length + 3 * sprite.getChars().length;
                    int footerHeight = 0;
                    if (sprite.getState() == -9) {
                        // Only type -9 reserves room for the footer lines, at the same height per
                        // line as the title.
                        footerHeight = footerLines.length * (font.getCellWidth() + 3);
                    }
                    int unusedA = 0;
                    int unusedB = 0;
                    short frameSpace = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
                    this.blockHeight = this.cellH - linesHeight - footerHeight - getMenuOffsetX() - 3 - frameSpace;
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
                    if (sprite.getState() != -2 && sprite.getState() != -4 && sprite.getState() != -5) {
                        if (sprite.getState() == 0) {
                            data = Sprite.frameData;
                            base = this.storyPictures.getHeader()[2];
                            offset = 35;
                            bodySpace = data[base + offset + 3];
                        }
                    } else {
                        data = Sprite.frameData;
                        base = this.titleAnimation.sprite.getHeader()[2];
                        offset = 0;
                        bodySpace = data[base + offset + 3];
                    }
                    int linesHeight = sprite.getChars() == null ? 0 : font.getCellWidth() * sprite.getChars().length + 3 * sprite.getChars().length;
                    int unused = 0;
                    short frameSpace = 0;
                    int margin;
                    if (sprite.getState() != -2 && sprite.getState() != -4 && sprite.getState() != -5) {
                        margin = this.buttonHeight;
                    } else {
                        frameSpace = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
                        margin = 9;
                    }
                    int gap = margin;
                    // The available height is the screen height minus the title lines, the frame
                    // and body spacing from frameData, the softkey bar, and the margin.
                    this.blockHeight = this.cellH - linesHeight - frameSpace - bodySpace - getMenuOffsetX() - gap;
                    break;
                }
            case -3:
                {
                    int unused = 0;
                    // Here the margin is counted twice, once above and once below the content.
                    int margin = sprite.getState() == -2 ? (int) Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4] : this.topMargin;
                    this.blockHeight = this.cellH - margin * 2 - getMenuOffsetX();
                    break;
                }
            case 0:
            case 1:
                {
                    int unused = 0;
                    short bodySpace = Sprite.frameData[this.storyPictures.getHeader()[2] + 35 + 3];
                    int linesHeight = sprite.getChars() == null ? 0 : font.getCellWidth() * sprite.getChars().length + 3 * sprite.getChars().length;
                    this.blockHeight = this.cellH - linesHeight - getMenuOffsetX() - this.topMargin - bodySpace;
                    break;
                }
            case 2:
            case 3:
            case 4:
                {
                    short bodySpace = 0;
                    if (sprite.getExtra() != null) {
                        // This tag is the variant stored by createOptionMenu, and a screen without
                        // a tag gets no body spacing.
                        int variant = (Integer) sprite.getExtra();
                        bodySpace = Sprite.frameData[this.storyPictures.getHeader()[2] + variant * 7 + 3];
                    }
                    int margin = this.topMargin;
                    this.blockHeight = this.cellH - margin - getMenuOffsetX() - bodySpace;
                    break;
                }
            default:
                break;
        }
        // The scroll position survives only when the previous screen had one of these types. Any
        // other previous type starts the new screen scrolled to the top.
        if (previousType != -1 && previousType != -2 && previousType != 0 && previousType != -4 && previousType != -5) {
            stepBackAnimation();
        }
        if (sprite.getState() != -2 && sprite.getState() != -2 && sprite.getState() != 0 && sprite.getState() != -4 && sprite.getState() != -5) {
            // Scrolling works in steps of one text line (font height + 3) over the content height
            // less a border on each side.
            startAnimation(this.blockHeight - 2 * getArrowHeight(), sprite.getTotalLength(), font.getCellWidth() + 3, 0, false);
        }
    }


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

    /**
     * Draws one page according to its state and finishes with the two labels. The LEVEL, EXIT and
     * LEVEL_COMPLETED cases assume page.getFrames() is non-null and has at least one entry.
     */
    private void drawPage(Graphics graphics, Sprite page, int key) {
        graphics.setClip(0, 0, this.cellW, this.cellH);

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
                    if (!Settings.defaultOn && this.logoImage == null) {
                        paddingY += buttonHeight2;
                    }
                    paddingY += drawTitle(graphics, paddingY);
                }
                paddingY += 3;
                // Box height is one cellHeight + 3 row per title line; it is 0 when the page has
                // no title lines.
                int heightBox = (page.getChars() == null ? 0 : font.getCellHeight() * page.getChars().length + 3 * page.getChars().length);
                int paddingOffset = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
                int listHeight = 0;
                if (page.getState() == STATE_LEVEL_SELECTION_CONFIRM) {
                    listHeight = footerLines.length * (font.getCellHeight() + 3);
                }

                heightBox += blockHeight + paddingOffset + listHeight;

                drawFrame(graphics, this.cellW / 2 - blockWidth / 2, paddingY, blockWidth, heightBox);
                paddingY += paddingOffset / 2;

                if (page.getChars() != null) {
                    graphics.setColor(WHITE_COLOR);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics,
                                page.getChars()[i],
                                0, page.getChars()[i].length,
                                this.cellW / 2, paddingY,
                                401);
                        paddingY += font.getCellHeight() + 3;
                    }
                }
                if (page.getFrames() != null) {
                    int leftPadding = Sprite.frameData[this.menuElements.getHeader()[0] + 50 + 3];
                    int rightPadding = Sprite.frameData[this.selectorAnimation.sprite.getHeader()[0] + 0 + 3];
                    if (currentLevel == 0) {
                        paddingY += 0;
                    }
                    drawItemList(graphics, this.cellW / 2 - blockWidth / 2 + leftPadding / 2 + rightPadding, paddingY, blockHeight, page, blockWidth - leftPadding - rightPadding * 2);
                }

                if (page.getState() == STATE_LEVEL_SELECTION_CONFIRM) {
                    graphics.setColor(WHITE_COLOR);
                    paddingY += blockHeight;
                    for (int i = 0; i < footerLines.length; ++i) {
                        font.drawText(graphics, footerLines[i], 0, footerLines[i].length, this.cellW / 2, paddingY, 273);
                        paddingY += font.getCellHeight() + 3;
                    }

                }
                break;
            }
            case STATE_LEVEL_COMPLETED: {
                graphics.setColor(0x000193FF);
                graphics.fillRect(0, 0, this.cellW, this.cellH);
                graphics.drawImage(background, this.cellW / 2 - background.getWidth() / 2, this.cellH / 2 - background.getHeight() / 2, 20);
                if (hasFrame) {
                    // Anchors the text to the bottom: it ends topMargin above the screen edge,
                    // however many lines it has.
                    int paddingY = this.cellH - this.topMargin - (accentFont.getCellHeight() + 3) * page.getFrames()[0].length;
                    drawTextLines(graphics, accentFont, page.getFrames()[0], marginX, paddingY, this.cellW - marginX * 2, getAnimationPosition(), animationStep(), true);
                }
                break;
            }
            case STATE_LEVEL: {
                drawLogo(graphics);

                int titleBottom = 3 + drawTitle(graphics, 3);
                // Starts the text halfway down the space left under the title: height 200 with
                // titleBottom 40 gives y = 120.
                int paddingY = titleBottom + (this.cellH - titleBottom) / 2;

                paddingY += 0;

                // The frame is skipped when the first line is empty, but the text is still drawn.
                if (page.getFrames()[0][0].length != 0) {
                    int paddingFooter = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
                    paddingFooter *= 2;
                    drawFrame(graphics, this.cellW / 2 - blockWidth / 2, paddingY - paddingFooter / 2, blockWidth, page.getFrames()[0].length * (font.getCellHeight() + 3) + paddingFooter);
                }

                drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, this.cellW - marginX * 2, getAnimationPosition(), animationStep(), true);
                break;
            }
            case STATE_EXIT: {
                drawLogo(graphics);
                int textHeight = 0;
                if (page.getChars() != null) {
                    textHeight = page.getChars().length * (font.getCellHeight() + 3) + 3;
                }

                // Centres the title lines and body lines together around the screen middle.
                int paddingY = (this.cellH / 2) - (page.getFrames()[0].length * (font.getCellHeight() + 3) + textHeight) / 2;
                int paddingOffset = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
                drawFrame(graphics, this.cellW / 2 - blockWidth / 2, paddingY - paddingOffset,
                        blockWidth, page.getFrames()[0].length * (font.getCellHeight() + 3) + textHeight + paddingOffset * 2);

                if (page.getChars() != null) {
                    graphics.setColor(WHITE_COLOR);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics, page.getChars()[i], 0, page.getChars()[i].length, this.cellW / 2, paddingY, 401);
                        paddingY += font.getCellHeight() + 3 + 0;
                    }
                    paddingY += 3;
                }

                drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, this.cellW - marginX * 2, getAnimationPosition(), animationStep(), true);

                int canScrollUp = 0;
                int canScrollDown = 0;
                if (!isAnimationAtStart()) {
                    canScrollUp = 1;
                }
                if (!isAnimationAtEnd()) {
                    canScrollDown = 1;
                }
                if (canScrollUp != 0) {
                    int imageX = this.cellW - buttonHeight - getArrowWidth() + 0;
                    this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_UP, FRAME_DIRECTIONS_UP, imageX, buttonHeight);
                }
                if (canScrollDown != 0) {
                    int imageX = this.cellW - buttonHeight - getArrowWidth() + 0;
                    int imageY = this.cellH - getMenuOffsetX() - getArrowHeight();
                    this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, FRAME_DIRECTIONS_DOWN, imageX, imageY);
                }
                break;
            }
            case STATE_LOADING: {
                drawFrame(graphics);
                int top = this.topMargin;
                int headerWidth = Sprite.frameData[this.storyPictures.getHeader()[2] + 35 + 2];
                int headerHeight = Sprite.frameData[this.storyPictures.getHeader()[2] + 35 + 3];
                this.storyPictures.drawFrame(graphics, 5, 5, this.cellW / 2 - headerWidth / 2, this.topMargin);
                int paddingY = top + headerHeight;
                if (page.getChars() != null) {
                    graphics.setColor(WHITE_COLOR);
                    for (int i = 0; i < page.getChars().length; ++i) {
                        font.drawText(graphics, page.getChars()[i], 0, page.getChars()[i].length, this.cellW / 2, paddingY, 401);
                        paddingY += font.getCellHeight() + 3;
                    }
                }
                drawItemList(graphics, buttonHeight, paddingY, blockHeight, page, this.cellW - buttonHeight * 2);
                paintPopup(graphics);
                break;
            }
            case STATE_SPLASH: {
                // Splash pages must carry an Integer in extra, or this cast throws.
                paintLevel(graphics, ((Integer) page.getExtra()).intValue());
                paintPopup(graphics);
                break;
            }
            case STATE_MENU:
            case STATE_ANIMATED:
            case STATE_GAME: {
                drawHeaderPage(graphics, page, this.storyPictures);
                if (page.getState() == STATE_MENU) {
                    paintPopup(graphics);
                }
                break;
            }
            default:
                break;
        }

        Object hint = this.leftSoftKey;
        Object sprite = this.rightSoftKey;
        this.drawSoftKeys(graphics, (char[]) hint, (char[]) sprite);
        // Saving runs only for numeric key 7 with debugMode set, and only once, because debugMode
        // is cleared after saving. State is not saved while onlineDisabled is set.
        if (Settings.defaultOff && debugMode && key == KEY_NUM7) { //сохраняем
            saveSettings(-1);
            if (!this.onlineDisabled) {
                saveState(-1);
            }

            System.out.println("Just saved");

            debugMode = false;
        }
    }

    private void drawLogo(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, which is why the position subtracts half the
        // image size to centre it.
        graphics.drawImage(splashImage, this.cellW / 2 - splashImage.getWidth() / 2, this.cellH / 2 - splashImage.getHeight() / 2, 20);
    }

    /**
     * Draws the rows of page into the given area, clipped to the whole rows that fit, and adds
     * up/down arrows when more rows exist above or below.
     */
    private void drawItemList(Graphics graphics, int areaX, int areaY, int areaHeight, Sprite page, int areaWidth) {
        int listHeight = areaHeight - 2 * getArrowHeight();

        int startingY = areaY + getArrowHeight() / 2;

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
                int mark2Width = Sprite.frameData[this.menuElements.getHeader()[2] + 42 + 2];
                int mark2Height = Sprite.frameData[this.menuElements.getHeader()[2] + 42 + 3];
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
                        graphics.fillRect(this.cellW / 2 - boxWidth / 2, imageY, boxWidth, mark2Height);

                        this.menuElements.drawFrame(graphics, 6, 6, this.cellW / 2 - boxWidth / 2 - mark2Width, imageY);
                        this.menuElements.drawFrame(graphics, 6, 6, this.cellW / 2 + boxWidth / 2, imageY);
                        imageY += font.getCellHeight();
                    }
                }
            }

            int textY = cursorY;
            for (int j = 0; j < page.getFrames()[i].length; ++j) {
                font.drawText(graphics, page.getFrames()[i][j], 0, page.getFrames()[i][j].length, this.cellW / 2, textY, Graphics.TOP | Graphics.HCENTER);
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
                this.selectorAnimation.sprite.drawFrame(graphics, this.selectorAnimation.position, -1, this.cellW / 2 - maxItemSize / 2 - markWidth - markWidth / 2, top);
                this.selectorAnimation.sprite.drawFrame(graphics, this.selectorAnimation.position, -1, this.cellW / 2 + maxItemSize / 2 + markWidth - markWidth / 2, top);
                if (overflow > 0) {
                    graphics.setClip(graphics.getClipX(), clipY, graphics.getClipWidth(), clipHeight);
                }
            }

            cursorY += page.getFrames()[i].length * (font.getCellHeight() + 3);
        }
        // Resets the clip to the full screen so the arrows, drawn outside the list area, are not
        // cut off.
        graphics.setClip(0, 0, this.cellW, this.cellH);

        graphics.setColor(BLACK_COLOR);

        if (atStart) {
            int canLessX = areaX + areaWidth - getArrowWidth() + 0;
            int canLessY = areaY;
            this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_UP, FRAME_DIRECTIONS_UP, canLessX, canLessY);
        }
        if (atEnd) {
            int canMoreX = areaX + areaWidth - getArrowWidth() + 0;
            int canMoreY = areaY + areaHeight - getArrowHeight();
            this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, FRAME_DIRECTIONS_DOWN, canMoreX, canMoreY);
        }

    }


    /**
     * Wrap width depends on the page state. For READY and the selection states it is blockWidth -
     * 3 * borderWidth - 2 * buttonHeight, so 200 - 30 - 16 = 154 with a border of 10 and a button
     * height of 8. EXIT and LEVEL use blockWidth minus one side padding; the rest use the screen
     * width minus 3 * panelHeight2.
     */
    private char[][] layoutLines(char[] string, char[][] wrap, int state) {
        int wrapWidth;
        int paddingX;
        int hr = 3;

        if (state == STATE_READY || state == STATE_LEVEL_SELECTION || state == STATE_LEVEL_SELECTION_CONFIRM) {

            hr = 2;

            int padding = buttonHeight;
            paddingX = getBorderWidth();
            wrapWidth = (blockWidth - paddingX * 3);
            paddingX = padding;
        } else if (state == STATE_EXIT || state == STATE_LEVEL) {
            hr = 1;
            paddingX = Sprite.frameData[this.menuElements.getHeader()[0] + 50 + 3];
            wrapWidth = (blockWidth);
        } else {
            paddingX = panelHeight2;
            if (state == STATE_EXIT || state == STATE_LEVEL) {
                paddingX = buttonHeight;
            }

            hr = 3;
            wrapWidth = (this.cellW);
        }
        paddingX *= hr;

        wrapWidth -= paddingX;

        Sprite textFont = font;

        // Only LEVEL_COMPLETED text is measured with accentFont, the font it is later drawn with.
        if (state == STATE_LEVEL_COMPLETED) {
            textFont = accentFont;
        }

        return wrapText(textFont
                , string
                , wrapWidth
                , wrap);
    }

    /**
     * Draws the optional header image, then the scrolled text block under it with up/down arrows.
     * A null extra means no header and no extra top padding.
     */
    private void drawHeaderPage(Graphics graphics, Sprite page, Sprite header) {

        drawFrame(graphics);

        int paddingHeader = 0;
        int id = -1;

        if (page.getExtra() != null) {
            // extra must be an Integer when present, or this cast throws.
            id = ((Integer) page.getExtra()).intValue();
        }
        if (id != -1) {
            int optionButtonW = Sprite.frameData[header.getHeader()[2] + id * 7 + 2];
            paddingHeader = Sprite.frameData[header.getHeader()[2] + id * 7 + 3];
            header.drawFrame(graphics, id, id, this.cellW / 2 - optionButtonW / 2, this.topMargin);
        }

        int heightBox = animationStep() * (font.getCellHeight() + 3) - 3;
        // Centres the visible lines inside blockHeight, below the header.
        int paddingY = (blockHeight - heightBox) / 2 + this.topMargin + paddingHeader;
        drawTextLines(graphics, font, page.getFrames()[0], marginX, paddingY, this.cellW - marginX * 2, getAnimationPosition(), animationStep(), true);
        int optionDownW = Sprite.frameData[this.menuElements.getHeader()[2] + 231 + 2];
        int canMoreX = this.cellW - panelHeight2 - optionDownW;
        int canLessY = this.topMargin + paddingHeader;
        int canMoreY = this.topMargin + paddingHeader - getArrowHeight() + blockHeight - 1;

        // The up arrow shows when the text is scrolled away from its start, the down arrow when
        // more text remains below.
        boolean canMore = !isAnimationAtStart();
        boolean canLess = !isAnimationAtEnd();

        if (canMore) {
            this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_UP, -1, canMoreX, canLessY);
        }
        if (canLess) {
            this.menuElements.drawFrame(graphics, FRAME_DIRECTIONS_DOWN, -1, canMoreX, canMoreY);
        }

    }

    /**
     * Draws at most count lines from chars, starting at line beginOffset, one row every cellHeight
     * + 3 pixels, and returns the y just below the last drawn row. A beginOffset at or past
     * chars.length draws nothing and returns top.
     */
    private static int drawTextLines(Graphics graphics, Sprite font, char[][] chars, int left, int top, int fullWidth, int beginOffset, int count, boolean centered) {
        int len = chars.length;
        int y = top;
        int line = beginOffset;
        int drawn = 0;

        while (line < len) {
            if (drawn >= count) {
                break;
            }

            int x = left;
            if (centered) {
                // The shift binds looser than the minus, so this is (fullWidth - textWidth) / 2: a
                // 200 px area with a 120 px line moves it right by 40.
                x += fullWidth - font.measureText(chars[line], 0, chars[line].length) >> 1;
            }

            font.drawText(graphics, chars[line], 0, chars[line].length, x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getCellHeight() + 3;

            ++line;
            ++drawn;
        }
        return y;
    }

    /**
     * Fills a w by h panel at (x, y) with tiled parchment, then draws its four corner frames.
     * The caller's clip is saved first and restored at the end.
     */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        short offsetAreaBorders = Sprite.frameData[this.menuElements.getHeader()[0] + 40 + 3];
        short offsetHeaderBorders = Sprite.frameData[this.menuElements.getHeader()[0] + 20 + 4];
        int widthHeaderBorder = Sprite.frameData[parchmentSprites.getHeader()[2] + 28 + 2];
        int heightHeaderBorder = Sprite.frameData[parchmentSprites.getHeader()[2] + 28 + 3];
        // One extra tile per axis covers the remainder: w = 100 with 32 px tiles gives 4 columns
        // (128 px), and the clip trims the excess.
        int max_i = w / widthHeaderBorder + 1;
        int max_j = h / heightHeaderBorder + 1;
        // Tiles are clipped inside the border insets so they stay within the panel edges; the
        // corners are then drawn with the full panel clip.
        graphics.setClip(x + offsetAreaBorders / 2, y + offsetHeaderBorders / 2, w - offsetAreaBorders, h - offsetHeaderBorders);

        // tile the panel background, then draw the four corners
        for (int j = 0; j < max_j; ++j) {
            int netY = y + j * heightHeaderBorder;
            for (int i = 0; i < max_i; ++i) {
                int netX = x + i * widthHeaderBorder;
                netX += offsetAreaBorders / 2;
                parchmentSprites.drawFrame(graphics, 4, 4, netX, netY);
            }
        }

        int left = x;
        int top = y;
        int right = x + w;
        int bottom = y + h;

        graphics.setClip(x, y, w, h);
        parchmentSprites.drawFrame(graphics, 0, 0, left, top);
        parchmentSprites.drawFrame(graphics, 1, 1, right, bottom);
        parchmentSprites.drawFrame(graphics, 2, 2, right, top);
        parchmentSprites.drawFrame(graphics, 3, 3, left, bottom);

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }


    /**
     * Header records are read at stride 7, with width at offset 2 and height at offset 3, here for
     * frame 0 of barPage.
     */
    private int getBorderWidth() {
        int defaultW = 0;

        int w = Sprite.frameData[this.menuSelector.getHeader()[2] + defaultW * 7 + 2];
        return w;
    }

    private int getBorderHeight() {
        int defaultW = 0;

        int h = Sprite.frameData[this.menuSelector.getHeader()[2] + defaultW * 7 + 3];
        return h;
    }

    /**
     * Field order and types must match writeState exactly, since nothing in the stream marks where
     * one field ends. Each list is preceded by its count, so an array written as null comes back
     * as an empty array, not null.
     */
    private void readState(DataInputStream dis) throws IOException {
        this.playerName = dis.readUTF().toCharArray();
        firstLocked = dis.readInt();
        hasSavedGame = dis.readBoolean();
        questLevel = dis.readInt();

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
        this.highScoreNames = new char[itemsCount][];
        this.highScores = new int[itemsCount];

        for (int i = 0; i < itemsCount; ++i) {
            this.highScoreNames[i] = dis.readUTF().toCharArray();
            this.highScores[i] = dis.readInt();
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
        actionInFlight = dis.readInt();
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
        dos.writeUTF(new String(this.playerName));
        dos.writeInt(firstLocked);
        dos.writeBoolean(hasSavedGame);
        dos.writeInt(questLevel);

        dos.writeInt(fieldNames == null ? 0 : fieldNames.length);

        for (int i = 0; i < (fieldNames == null ? 0 : fieldNames.length); ++i) {
            dos.writeUTF(new String(fieldNames[i]));
            dos.writeInt(bestScores[i]);
        }

        dos.writeInt(columnLimits == null ? 0 : columnLimits.length);
        for (int i = 0; i < (columnLimits == null ? 0 : columnLimits.length); ++i) {
            dos.writeInt(columnLimits[i]);
        }

        dos.writeInt(this.highScores == null ? 0 : this.highScores.length);
        for (int i = 0; i < (this.highScores == null ? 0 : this.highScores.length); ++i) {
            dos.writeUTF(new String(this.highScoreNames[i]));
            dos.writeInt(this.highScores[i]);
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
        dos.writeInt(actionInFlight);
        dos.writeBoolean(levelCleared);
    }

    /**
     * Two fields, boolean then int, in the same order that readSettings reads them.
     */
    private void writeSettings(DataOutputStream dos) throws IOException {
        dos.writeBoolean(this.soundEnabled);
        dos.writeInt(languageIndex);
    }


    /** Runs one loading step; returns false while the step is not finished yet. */
    private boolean initStage(int step) {
        // Steps that load in several passes report false until their last pass. All other steps
        // finish in one call.
        boolean done = true;
        switch (step) {
            case 0:
                this.buttonTexts = loadLocalizedText(0);
                break;
            case 1:
                {
                    this.storyRandom = new Random(System.currentTimeMillis());
                    logoImage = GameMidlet.loadImage("/iplay.png");
                    setupCanvas();
                    this.playerName = new char[0];
                    setMuted(false);
                    this.actionInFlight = -1;
                    this.queuedAction = -1;
                    addMenuItem("#3000");
                    this.completed = new boolean[32];
                    // Stays -1 unless loadSettings sets it. enterState uses it to choose the first
                    // menu after start-up.
                    this.languageIndex = -1;
                    loadSettings();
                    this.maxNumberLength = 8;
                    this.font = new Sprite(72, null);
                    this.accentFont = new Sprite(74, null);
                    this.logoFont = new Sprite(75, null);
                    this.parchmentSprites = Sprite.load("/Parchment.uspac", "/Parchment.png,/ParchmentTile.png", null, null, false, false);
                    this.menuSelector = Sprite.load("/Menu_selector.uspac", "/Menu_selector.png", null, null, false, false);
                    this.menuElements = Sprite.load("/MenuElements.uspac", "/MenuElements.png,/jewelBoardBack.png", null, null, false, false);
                    this.wildCardElements = Sprite.load("/WildCardElements.uspac", "/wildCardElements.png", null, null, false, false);
                    this.storyPictures = Sprite.load("/Story_pictures.uspac", "/Story_pictures.png", null, null, false, false);
                    // Layout sizes are read from the MenuElements frame data once, right after
                    // that sprite is loaded.
                    this.marginX = Sprite.frameData[this.menuElements.getHeader()[0] + 50 + 3];
                    this.topMargin = Sprite.frameData[this.menuElements.getHeader()[0] + 70 + 4];
                    this.panelHeight2 = Sprite.frameData[this.menuElements.getHeader()[2] + 70 + 2];
                    this.buttonHeight = Sprite.frameData[this.menuElements.getHeader()[0] + 40 + 3];
                    this.buttonHeight2 = Sprite.frameData[this.menuElements.getHeader()[0] + 45 + 4];
                    this.pageTurnAnimation = new Slider(Sprite.load("/pageTurn.uspac", "/pageTurn.png", null, null, false, false), 0, true);
                    this.highScoreNames = new char[10][];
                    this.highScores = new int[10];
                    // no stored scores yet: fill the table with defaults
                    if (countScores() == 0) {
                        insertScore("JADE".toCharArray(), 100000);
                        insertScore("OPAL".toCharArray(), 90000);
                        insertScore("RUBY".toCharArray(), 80000);
                        insertScore("ONYX".toCharArray(), 70000);
                        insertScore("AMBR".toCharArray(), 60000);
                        insertScore("GEM".toCharArray(), 40000);
                        insertScore("ZIRC".toCharArray(), 20000);
                        insertScore("BERY".toCharArray(), 10000);
                        insertScore("MICA".toCharArray(), 5000);
                        insertScore("TALC".toCharArray(), 1000);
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
                loadState();
                break;
            case 13:
                updateTextWidth();
                break;
            case 15:
                this.cmdOk = textAt(49, this.buttonTexts, 0);
                this.cmdBack = textAt(52, this.buttonTexts, 0);
                this.cmdSelect = textAt(49, this.buttonTexts, 0);
                this.cmdYes = textAt(49, this.buttonTexts, 0);
                this.cmdNo = textAt(50, this.buttonTexts, 0);
                cmdCancel = textAt(50, this.buttonTexts, 0);
                this.cmdMenu = textAt(53, this.buttonTexts, 0);
                this.cmdClear = textAt(51, this.buttonTexts, 0);
                this.cmdRatingOk = textAt(49, this.buttonTexts, 0);
                this.cmdUndo = textAt(54, this.buttonTexts, 0);
                this.cmdExit = textAt(55, this.buttonTexts, 0);
                this.cmdCancelWait = textAt(50, this.buttonTexts, 0);
                break;
            case 16:
                {
                    loadFonts();
                    this.smallFont = new Sprite(72, null);
                    break;
                }
            default:
                // Step 8 sets up the online client. Any other unlisted step does nothing and counts
                // as done.
                if (step == 8) {
                    ensureAudio();
                }
                break;
        }
        return done;
    }

    private void updateIntro() {
        int state;
        // -4096 means no load steps are pending
        switch (state = peekValue()) {
            case 0:
                Sprite.allocateFrameData(7650);
                titleAnimation = new Slider(Sprite.load("/TitleAnim.uspac", "/TitleAnim.png,/title.png", null, null, false, false), 0, true);
                setStackTop(2);
                break;
            case 2:
            case 4:
            case 16:
                // States 2, 4 and 16 are loading screens and move on to the menu state 5 as soon
                // as the load queue is empty.
                if (getLoadProgress() == -4096) {
                    setStackTop(5);
                }
                break;
            case 3:
                // The logo counts up by the fixed 43 per update. It stays for at least 47 updates
                // (47 * 43 = 2021 > 2000) even when loading finishes sooner.
                logoTime += 43;
                if (getLoadProgress() == -4096 && logoTime > 2000) {
                    setStackTop(5);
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
                updateSelection(43);
                break;
            case 8:
            case 12:
                updateOverlay(43);
                break;
            // Each loading state leads to its own target state once the queue is empty: 10 to 9,
            // 11 to 8, 14 to 13, 15 to 12 and 17 to 5.
            case 10:
                if (getLoadProgress() == -4096) {
                    setStackTop(9);
                }
                break;
            case 11:
                if (getLoadProgress() == -4096) {
                    setStackTop(8);
                }
                break;
            case 14:
                if (getLoadProgress() == -4096) {
                    setStackTop(13);
                }
                break;
            case 15:
                if (getLoadProgress() == -4096) {
                    setStackTop(12);
                }
                break;
            case 17:
                if (getLoadProgress() == -4096) {
                    setStackTop(5);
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
                this.selectorAnimation.advance();
                break;
            default:
                break;
        }
        switch (state) {
            case 5:
            case 7:
                titleAnimation.advance();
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

    private void paintState(Graphics graphics) {
        int state;
        switch (state = peekValue()) {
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
                    if (state != 3 && state != 2 && this.menuElements != null) {
                        drawFrame(graphics);
                        short pictureWidth = Sprite.frameData[this.storyPictures.getHeader()[2] + storyPicture * 7 + 2];
                        short pictureHeight = Sprite.frameData[this.storyPictures.getHeader()[2] + storyPicture * 7 + 3];
                        // Each frame record in offsets()[2] is 7 shorts, with width at +2 and
                        // height at +3. The picture is centred from these.
                        this.storyPictures.drawFrame(graphics, storyPicture, storyPicture, this.cellW / 2 - pictureWidth / 2, this.cellH / 2 - pictureHeight / 2);
                    } else if (state == 2) {
                        graphics.setColor(WHITE_COLOR);
                        graphics.fillRect(0, 0, this.cellW, this.cellH);
                        short titleHeight = Sprite.frameData[titleAnimation.sprite.getHeader()[2] + 0 + 3];
                        drawTitle(graphics, this.cellH / 2 - titleHeight / 2);
                    } else {
                        graphics.setColor(WHITE_COLOR);
                        graphics.fillRect(0, 0, this.cellW, this.cellH);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is centred by
                        // subtracting half its size.
                        graphics.drawImage(logoImage, this.cellW / 2 - logoImage.getWidth() / 2, this.cellH / 2 - logoImage.getHeight() / 2, 20);
                    }
                    int progress;
                    // progress bar while load steps are pending
                    if ((progress = getLoadProgress()) != -4096) {
                        int heightScale;
                        // Coordinates are scaled by 1000 to get percentages without floats. The
                        // text line sits at 85% of the height, e.g. height 208 gives 2080 * 85 /
                        // 1000 = 176.
                        int textY = (heightScale = this.cellH * 1000 / 100) * 85 / 1000;
                        if (state != 2) {
                            // States 11 and 15 show text 9, the other loading states text 10. The
                            // title state 2 draws no text at all.
                            char[] text = state != 11 && state != 15 ? textAt(10, this.buttonTexts, 0) : textAt(9, this.buttonTexts, 0);
                            Sprite font = state == 3 ? this.logoFont : this.font;
                            font.drawText(graphics, text, 0, text.length, this.cellW / 2, textY - this.font.getCellWidth(), 3);
                        }
                        int widthScale = this.cellW * 1000 / 100;
                        int barY = textY + 1;
                        // The bar starts at 15% of the width and spans 70% of it, e.g. width 176
                        // gives x 26 and width 123. Its height is 4% of the screen height.
                        int barX = widthScale * 15 / 1000;
                        int barWidth = widthScale * 70 / 1000;
                        int barHeight = heightScale * 4 / 1000 + 0;
                        graphics.setColor(BLACK_COLOR);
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

    private void changeState(int previousState, int newState) {
        // Math.abs is needed because % on a negative nextInt() gives -3..3. The result is a
        // picture index 0..3. Entering state 2 keeps the current picture.
        if (newState != 2) {
            storyPicture = Math.abs(this.storyRandom.nextInt() % 4);
        }
        switch (newState) {
            // The start-up load steps are queued in this order. Step 8 sets up the online client
            // and is added only in operator builds.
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
                if (isOperatorCommunity()) {
                    addLoadStep(8);
                }
                addLoadStep(4);
                return;
            case 3:
                this.leftSoftKey = null;
                this.rightSoftKey = null;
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
                    stopCurrentTrack();
                    freeBoard();
                }
                this.leftSoftKey = null;
                this.rightSoftKey = null;
                addLoadStep(4);
                addLoadStep(6);
                addLoadStep(10);
                return;
            case 5:
                titleAnimation.reset(0, 0, 0, true);
                titleIdleTime = 0;
                if (previousState == 3) {
                    logoImage = null;
                    playSound(0, 0);
                    loadLevel(4);
                    return;
                }
                if (previousState == 6) {
                    loadLevel(5);
                    return;
                }
                if (previousState == 4) {
                    loadLevel(5);
                    return;
                }
                if (previousState == 9) {
                    setLevelMode(1);
                    loadLevel(5);
                    return;
                }
                if (previousState == 13) {
                    setLevelMode(1);
                    loadLevel(5);
                    return;
                }
                // After start-up, menu 0 opens while savedLevel is still -1, and menu 1 otherwise.
                if (previousState == 2) {
                    if (this.languageIndex == -1) {
                        loadLevel(0);
                        return;
                    }
                    loadLevel(1);
                    return;
                }
                if (previousState == 16) {
                    loadLevel(6);
                    return;
                }
                if (previousState == 17) {
                    loadLevel(1);
                    return;
                }
                // Returning from the interrupt screen reopens the menu that was showing when
                // onInterrupt ran.
                if (previousState == 18) {
                    loadLevel(interruptedMenuId);
                    return;
                }
                break;
            case 6:
                loadLevel(10);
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
                    savedMenuTitle = this.leftSoftKey;
                    savedMenuSelection = this.rightSoftKey;
                    this.fullRedraw = true;
                    this.hintActive = false;
                    pauseCurrentTrack();
                }
                loadLevel(44);
                return;
            case 8:
            case 12:
                if (previousState != 11 && previousState != 15) {
                    if (previousState == 7) {
                        setLevelMode(0);
                        resetHintTask();
                    }
                } else {
                    buildDeck();
                    setLevelMode(1);
                }
                this.leftSoftKey = savedMenuTitle;
                this.rightSoftKey = savedMenuSelection;
                return;
            case 9:
            case 13:
                setLevelMode(0);
                playSound(1, 0);
                goToNextState(newState, previousState);
                return;
            case 11:
            case 15:
                // Coming from the pause state 7 only resumes, so no resources are queued. Any
                // other entry saves an active game and queues the load steps.
                if (previousState != 7) {
                    showSplash();
                    resetMenus();
                    if (previousState == 9 || previousState == 13 || isGameInProgress() && previousState == 5) {
                        saveState(-1);
                        clearBoardState();
                    }
                    addLoadStep(9);
                    addLoadStep(14);
                    addLoadStep(5);
                    addLoadStep(11);
                }
                this.leftSoftKey = null;
                this.rightSoftKey = null;
                break;
            case 16:
            case 17:
                addLoadStep(0);
                // Step 15 takes the soft key labels from the texts step 0 has just loaded.
                addLoadStep(15);
                addLoadStep(4);
                addLoadStep(6);
                return;
            case 18:
                loadLevel(2);
                return;
            default:
                break;
        }
    }

    /**
     * Builds the menu for menuId according to the current state and lays it out after the page
     * that was showing, so the current page must not be null here. A state not listed leaves the
     * menu null.
     */
    private Sprite createPanel(int menuId) {
        int state = peekValue();
        Sprite menu = null;
        int previousType = this.currentSprite.getState();
        if (state == 2 || state == 10 || state == 14 || state == 4 || state == 5 || state == 6) {
            menu = createMainMenu(menuId);
        } else if (state == 7 || state == 11 || state == 15) {
            menu = createPauseMenu(menuId);
        } else if (state == 9 || state == 13) {
            menu = createGameMenu(menuId);
        } else if (state == 18) {
            buildLevel(2, -3, textAt(16, this.buttonTexts, 0), -3, -3, null, null);
            addLevelEntry(2, 0, textAt(63, this.helpTexts, 1), null, -1);
            menu = finishLevel();
        }
        layoutItem(menu, previousType);
        return menu;
    }

    /**
     * Sends a menu selection to the handler of the current state. State 18 only confirms the
     * interrupt screen.
     */
    private void dispatchPanel(Sprite menu, int item) {
        int state = peekValue();
        if (state == 5 || state == 6) {
            onMainMenuSelect(menu, item);
        } else if (state == 7) {
            onPauseMenuSelect(menu, item);
        } else if (state == 9 || state == 13) {
            onGameMenuSelect(menu, item);
        } else if (state == 18) {
            popValue();
        }
    }

    /**
     * key is a key slot as resolveKey takes it: 16 down, 15 up, 14 FIRE.
     */
    private void navigateMenu(int key) {
        if (key == 16) {
            this.currentSprite.nextFrame();
        } else if (key == 15) {
            this.currentSprite.previousFrame();
        } else if (key == 14) {
            this.advanceLevel();
        }
    }

    /**
     * key is a soft key slot, 21 left or 22 right; the reference is followed as updateMenu does.
     */
    private void onSecondaryKey(int key) {
        Object ref = key == 21 ? this.leftSoftKey : key == 22 ? this.rightSoftKey : null;
        if (ref != null) {
            int index = this.currentSprite.findRef(ref);
            if (index == -2) {
                this.advanceLevel();
            } else if (index == -1) {
                this.routeEntry(this.currentSprite, this.currentLevel, ref);
            } else {
                this.loadLevel(index);
            }
        }
    }

    private void handleMenuNavigation(int key) {
        int state;
        if ((state = peekValue()) == 5 || state == 6 || state == 9 || state == 13) {
            navigateMenu(key);
        }
    }

    private void handleSecondaryKey(int key) {
        int state;
        if ((state = peekValue()) == 5 || state == 6) {
            onSecondaryKey(key);
        }
    }

    private void routeEntry(Sprite menu, int item, Object data) {
        int state = peekValue();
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
    private void checkExit() {
        int state;
        if ((state = peekValue()) != 11 && state != 15 && state != 8 && state != 12) {
            if (state == 3 || state == 5 && (this.currentLevel == 4 || this.currentLevel == 3 || this.currentLevel == 1)) {
                // Saved here so that entering state 5 from 18 can reopen this menu.
                interruptedMenuId = this.currentLevel;
                pushValue(18);
            }
            return;
        }
        this.pauseRequested = true;
    }

    private static void loadFonts() {
        GameMidlet.loadFonts();
    }

    private void runCommand(String command) {
        int state = peekValue();
        // Commands are compared by reference with ==. A command matches only when it is posted as
        // the same string literal, e.g. "#3000" as posted in load step 1, and never as a built
        // string.
        if (command == "#4283") {
            toggleMute();
            return;
        }
        if (command == "#2687") {
            onFireKey();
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
            resetHintTask();
            return;
        }
        if (command == "#3000") {
            this.displayText = null;
            saveState(-1);
            return;
        }
        // Handled only on the main menu state 5.
        if (command == "#7867" && state == 5) {
            unlockAllLevels();
        }
    }

    /**
     * Maps a key code to a game action, or -1 when the key has none. In state 5, menus 26, 32 and
     * 31 map no keys at all.
     */
    private int keyToState(int key) {
        int state = peekValue();
        int action = -1;
        if (state == 5 && this.currentLevel != 26 && this.currentLevel != 32 && this.currentLevel != 31 || state != 5) {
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
                    if (this.rightSoftKey == this.cmdBack) {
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
    public final void drawSymbol(Graphics graphics, char symbol, int x, int y) {
        int gemType = 13;
        if (symbol == textAt(1, this.buttonTexts, 0)[0]) {
            gemType = 15;
        } else if (symbol == textAt(2, this.buttonTexts, 0)[0]) {
            gemType = 19;
        } else if (symbol == textAt(3, this.buttonTexts, 0)[0]) {
            gemType = 21;
        } else if (symbol == textAt(4, this.buttonTexts, 0)[0]) {
            gemType = 22;
        } else if (symbol == textAt(5, this.buttonTexts, 0)[0]) {
            gemType = 20;
        } else if (symbol == textAt(6, this.buttonTexts, 0)[0]) {
            gemType = 18;
        } else if (symbol == textAt(7, this.buttonTexts, 0)[0]) {
            gemType = 14;
        }
        // 378 is 54 * 7, the width entry of frame 54, which is the frame drawn below.
        short cardWidth = Sprite.frameData[this.wildCardElements.getHeader()[2] + 378 + 2];
        this.wildCardElements.drawFrame(graphics, 54, -1, x - cardWidth / 2, y);
        paintCard(graphics, x - cardWidth / 2, y, gemType, 10, false, false, false, true);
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
        int fontHeight = this.font.getCellWidth();
        // 35 is 5 * 7, the record of frame 5 drawn for both soft keys.
        short keyHeight = Sprite.frameData[this.menuElements.getHeader()[2] + 35 + 3];
        short keyWidth = Sprite.frameData[this.menuElements.getHeader()[2] + 35 + 2];
        // The key text is centred vertically on the key image at the bottom edge of the screen.
        int textY = this.cellH - keyHeight / 2 - fontHeight / 2;
        graphics.setColor(WHITE_COLOR);
        if (leftText != null) {
            this.menuElements.drawFrame(graphics, 5, 5, 0, this.cellH - keyHeight);
            this.font.drawText(graphics, leftText, 0, leftText.length, keyWidth / 2 - this.font.measureText(leftText, 0, leftText.length) / 2, textY, 20);
        }
        if (rightText != null) {
            this.menuElements.drawFrame(graphics, 5, 5, this.cellW - keyWidth, this.cellH - keyHeight);
            this.font.drawText(graphics, rightText, 0, rightText.length, this.cellW - keyWidth / 2 - this.font.measureText(rightText, 0, rightText.length) / 2, textY, 20);
        }
    }

    /**
     * Draws the border colour over the whole screen and the inner colour inside frameBorder on
     * every side, then the four corner pieces.
     */
    private void drawFrame(Graphics graphics) {
        graphics.setColor(13419416);
        graphics.fillRect(0, 0, this.cellW, this.cellH);
        graphics.setColor(15978120);
        int innerWidth = this.cellW - this.marginX * 2;
        int innerHeight = this.cellH - this.marginX * 2;
        graphics.fillRect(this.marginX, this.marginX, innerWidth, innerHeight);
        // the four corners
        this.menuElements.drawFrame(graphics, 17, 17, 0, 0);
        this.menuElements.drawFrame(graphics, 18, 18, this.cellW, this.cellH);
        this.menuElements.drawFrame(graphics, 19, 19, this.cellW, 0);
        this.menuElements.drawFrame(graphics, 20, 20, 0, this.cellH);
    }

    /**
     * Returns the height of title frame 0 whatever frame is drawn. A finished animation rests on
     * frame 0.
     */
    private int drawTitle(Graphics graphics, int y) {
        short titleHeight = Sprite.frameData[titleAnimation.sprite.getHeader()[2] + 0 + 3];
        if (titleAnimation.finished) {
            titleAnimation.sprite.drawFrame(graphics, 0, -1, this.cellW / 2, y);
        } else {
            titleAnimation.sprite.drawFrame(graphics, titleAnimation.position, -1, this.cellW / 2, y);
        }
        return titleHeight;
    }

    /** Cuts the text to the given length and appends an ellipsis text when it was longer. */
    private char[] fitText(char[] text, int maxLength) {
        // Example: 12 characters with maxLength 8 give the first 8 followed by text 32. A text of
        // 8 or fewer is copied unchanged.
        StringBuffer buffer = new StringBuffer();
        if (text.length > maxLength) {
            buffer.append(text, 0, maxLength);
            buffer.append(textAt(32, this.buttonTexts, 0));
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

    private static void releaseStaticData() {
        mode = 0;
        debugMode = false;
        cheatMode = false;
    }
}
