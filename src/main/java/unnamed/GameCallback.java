package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    private Object firstRef;
    private Object secondRef;
    public int currentTrack;
    public int trackTime;
    private int[] trackVolumes;
    public Vector activePlayers;
    public byte[][] trackData;
    public Player[] players;
    public String[] trackTypes;
    public Object soundLock;
    public boolean soundEnabled;
    private Object ref1;
    private int[] values1;
    private int[] values2;
    public Thread thread;
    public Object ref2;
    public boolean flag1;
    private int value1;
    private char[][] lines1;
    private Sprite sprite1;
    private int[] values3;
    private int value2;
    private boolean flag2;
    private volatile int value3;
    private Object ref3;
    private int value4;
    private Vector list1;
    private StringBuffer buffer;
    private int value5;
    private boolean flag3;
    private int[] values4;
    private int value6;
    private int value7;
    private int value8;
    private int value9;
    private boolean flag4;
    private long time1;
    public Image bufferImage;
    public Graphics bufferGraphics;
    private char[] chars1;
    private boolean flag5;
    private RequestThread requestThread;
    private char[] chars2;
    private int value10;
    private Sprite sprite2;
    private int value11;
    private int value12;
    private int value13;
    private int[] values5;
    private int value14;
    private int value15;
    private int value16;
    private byte[] bytes1;
    private byte[] bytes2;
    private byte[] bytes3;
    private int value17;
    private int value18;
    private byte[] bytes4;
    private int value19;
    private int value20;
    private int value21;
    private int value22;
    private int value23;
    private int value24;
    private int value25;
    private int value26;
    private int value27;
    private int value28;
    private boolean flag6;
    private int value29;
    private int value30;
    private int value31;
    private int value32;
    private int value33;
    private int value34;
    private int value35;
    private int value36;
    private int value37;
    private int value38;
    private int value39;
    private int value40;
    private int value41;
    private boolean[] flags1;
    private byte[] bytes5;
    private int value42;
    private Slider slider1;
    private int value43;
    private int value44;
    private int value45;
    private int value46;
    private int value47;
    private int value48;
    private int[] values6;
    private int[] values7;
    private int[] values8;
    private int[] values9;
    private int[] values10;
    private int value49;
    private boolean flag7;
    private int value50;
    private int value51;
    private boolean flag8;
    private int value52;
    private boolean flag9;
    private boolean flag10;
    private int value53;
    private int value54;
    private int value55;
    private static int sharedValue;
    public static boolean sharedFlag1;
    private char[][] lines2;
    private byte[] bytes6;
    private byte[] bytes7;
    private int value56;
    private byte[] bytes8;
    private byte[] bytes9;
    private byte[] bytes10;
    private byte[] bytes11;
    private byte[] bytes12;
    private boolean flag11;
    private boolean flag12;
    private boolean flag13;
    private int value57;
    private int value58;
    private int value59;
    private int value60;
    private boolean flag14;
    private int value61;
    private int value62;
    private int value63;
    private Sprite sprite3;
    private Sprite sprite4;
    private boolean flag15;
    private int value64;
    private byte[] bytes13;
    private byte[] bytes14;
    private short[] shorts1;
    private int value65;
    private int value66;
    private int value67;
    private int value68;
    private int value69;
    private Sprite sprite5;
    private Sprite sprite6;
    private int value70;
    private int value71;
    private int value72;
    private int value73;
    private int value74;
    private int value75;
    private String text1;
    private Image image1;
    private int value76;
    private int value77;
    private int value78;
    private int value79;
    private static boolean sharedFlag2;
    private int value80;
    private int value81;
    private int value82;
    private int value83;
    private boolean flag16;
    private boolean flag17;
    private int value84;
    private int value85;
    private int value86;
    private int value87;
    private int value88;
    private int value89;
    private short[] shorts2;
    private int[] values11;
    private short[][] shortTable;
    private byte[] bytes15;
    private byte[] bytes16;
    private int[] values12;
    private boolean[] flags2;
    private boolean[] flags3;
    private boolean[] flags4;
    private byte[] bytes17;
    private int[] values13;
    private byte[] bytes18;
    private int value90;
    private int value91;
    private int value92;
    private int[] values14;
    private int[] values15;
    private int[] values16;
    private int[] values17;
    private int[] values18;
    private int[] values19;
    private int[] values20;
    private int[] values21;
    private int[] values22;
    private int[] values23;
    private int value93;
    private int value94;
    private int value95;
    private int value96;
    private int[] values24;
    private int[] values25;
    private int[] values26;
    private Slider slider2;
    private Slider slider3;
    private Slider slider4;
    private int value97;
    private boolean flag18;
    private char[][] lines3;
    private char[][] lines4;
    private char[][] lines5;
    private char[][] lines6;
    private char[][] lines7;
    private char[][] lines8;
    private char[][] lines9;
    private char[][] lines10;
    private char[][] lines11;
    private char[][] lines12;
    private int value98;
    private int value99;
    private Random random1;
    private int[] values27;
    private int value100;
    private int value101;
    private boolean[] flags5;
    private boolean[] flags6;
    private boolean flag19;
    public int value102;
    public int value103;
    public int value104;
    public int value105;
    private int value106;
    private char[][] lines13;
    private char[][] lines14;
    private boolean flag20;
    private int value107;
    private int value108;
    private int value109;
    private int value110;
    private int value111;
    private int value112;
    private int value113;
    private Object ref4;
    private Object ref5;
    private int[] values28;
    private int[] values29;
    private int[] values30;
    private int[] values31;
    private boolean flag21;
    private int value114;
    private int value115;
    private int value116;
    private int value117;
    private int value118;
    private boolean flag22;
    private int[] values32;
    private int[] values33;
    private int[] values34;
    private int[] values35;
    private int value119;
    private boolean flag23;
    private int value120;
    private int value121;
    private int value122;
    private int value123;
    private int value124;
    private int value125;
    private int value126;
    private int value127;
    private int value128;
    private int value129;
    private int value130;
    private int value131;
    private int value132;
    private int value133;
    private int value134;
    private int value135;
    private int value136;
    public int[] values36;
    public int value137;
    public int value138;
    public boolean flag24;
    public boolean flag25;
    private boolean flag26;
    private boolean flag27;
    private boolean flag28;
    private boolean flag29;
    private char[][] lines15;
    private char[][] lines16;
    private int value139;
    private int[] values37;
    private int value140;
    private char[][] lines17;
    private char[][] lines18;
    private boolean[] flags7;
    private boolean flag30;
    private int value141;
    private int value142;
    private int value143;
    private int value144;
    private boolean flag31;
    private boolean flag32;
    private int[] values38;
    private char[][] lines19;
    private byte[] bytes19;
    private int[] values39;
    private int value145;
    private int value146;
    private boolean flag33;
    private int value147;
    private boolean flag34;
    private Slider slider5;
    private Sprite sprite7;
    private int value148;
    private boolean flag35;
    private boolean flag36;
    private int[] values40;
    private char[][] lines20;
    private int value149;
    private char[][] lines21;
    private Image image2;
    private Image image3;
    private boolean flag37;
    private int value150;
    private int value151;
    private int value152;
    private int value153;
    private char[][] lines22;
    private int value154;
    private int value155;
    private char[][] lines23;
    private Sprite sprite8;
    private Sprite sprite9;
    private Sprite sprite10;
    private Image image4;
    private Image image5;
    private Sprite sprite11;
    private Sprite sprite12;
    private Sprite sprite13;
    private Slider slider6;
    private int value156;
    public Object ref6;
    public Object ref7;
    public Object ref8;
    public Object ref9;
    public Object ref10;
    public Object ref11;
    public Object ref12;
    public Object ref13;
    public Object ref14;
    public Object ref15;
    public Object ref16;
    public Object ref17;
    private char[] chars3;
    private boolean[] flags8;
    private int value157;
    private int value158;
    private int value159;
    private int value160;
    private int value161;
    private int value162;
    private Random random2;
    private int value163;
    private Sprite sprite14;
    private Slider slider7;
    private Sprite sprite15;
    private int value164;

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
    
    private void initKeyTable() {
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
    
    private void resetCursor2() {
        this.currentKey = -1;
    }
    
    /**
     * The arguments are ignored. Each longer constructor runs the shorter one and adds its own
     * setup step.
     */
    private GameCallback(final Object o, final Object o2) {
        this(null);
        this.resetCursor2();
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
    
    private void initBoard() {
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
    
    private void buildLevel(final int id, final int state, final char[] text, final int firstIndex, final int secondIndex, final Object first, final Object second) {
        this.pendingSprite = new Sprite();
        this.pendingSprite.setState(state);
        this.pendingSprite.setChars((text == null) ? null : this.layoutLines(text, null, state));
        // -3 means no reference, and the pending sprite then stores -2. resetBoard stores -3
        // directly.
        if (firstIndex != -3) {
            this.pendingSprite.setFirstRef(first, firstIndex);
        }
        else {
            this.pendingSprite.setFirstRef(null, -2);
        }
        if (secondIndex != -3) {
            this.pendingSprite.setSecondRef(second, secondIndex);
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
        this.firstRef = this.currentSprite.getSlot(4);
        this.secondRef = this.currentSprite.getSlot(5);
    }
    
    private void paintLevel(final Graphics graphics) {
        this.drawPage(graphics, this.currentSprite, this.currentLevel);
    }
    
    private void updateGame2(final int elapsed) {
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
            final Object ref = this.firstRef;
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
            final Object ref = this.secondRef;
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
    
    private void initAudio(final int trackCount, final int options) {
        this.trackTypes = new String[trackCount];
        this.trackData = new byte[trackCount][];
        this.players = new Player[trackCount];
        this.trackVolumes = new int[trackCount];
        this.activePlayers = new Vector();
        // -1 means no current track.
        this.currentTrack = -1;
        this.soundLock = new Object();
    }
    
    private boolean hasPlayer(final int track) {
        return this.players[track] != null;
    }
    
    private boolean setTrackData(final byte[] data, final String type, final int track) {
        this.trackData[track] = data;
        this.trackTypes[track] = type;
        return true;
    }
    
    private boolean loadTrack(final String resource, final String type, final int track) {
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
    
    private void setTrackVolume(final int track, final int volume) {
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
    
}
