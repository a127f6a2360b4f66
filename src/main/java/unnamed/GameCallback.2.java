package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCallback extends FullCanvas implements Runnable {
   public int width;
   public int height;
   private int menuRow;
   private int menuColumn;
   public char[][] textLines;
   private int textX;
   private int textY;
   private int textWidth;
   private char[] currentText;
   private char[] titleText;
   private boolean textChanged;
   private short[] tableValues;
   private int waitTicks;
   private MenuLayer titleLayer;
   private MenuLayer bodyLayer;
   private int scrollOffset;
   private long lastTickTime;
   private long pauseStartTime;
   private Vector pendingItems;
   private Object firstResource;
   private Object secondResource;
   public int level;
   public int bonus;
   private int[] columnCounts;
   public Vector effects;
   public byte[][] boardLayouts;
   public Player[] sounds;
   public String[] menuTitles;
   public Object soundLock;
   public boolean paused;
   private Object keyLock;
   private int[] cellFont;
   private int[] previousKeys;
   public Thread gameThread;
   public Object backBuffer;
   public boolean paused2;
   private int frameCount;
   private char[][] board;
   private MenuLayer backScreen;
   private int[] moveHistory;
   private int flashTimer;
   private boolean initialized;
   private volatile int pauseState;
   private Object cursorRef;
   private int numNumbers;
   private Vector commandCodes;
   private StringBuffer typedCode;
   private int pendingCommand;
   private boolean hintShown;
   private int[] boardCounts;
   private int boardCols;
   private int cellSize;
   private int hintTimer;
   private int averageValue;
   private boolean averageDirty;
   private long seed;
   public Image image2;
   public Graphics graphics;
   private char[] displayText;
   private boolean busyFlag;
   private RequestThread audioManager;
   private char[] messageText;
   private int animFrame;
   private MenuLayer cardSprites;
   private int boardLeft;
   private int boardTop;
   private int spareCount;
   private GameState gameState;
   private int stateIndex;
   public static boolean debugMode;
   private int commandState;
   public int screenState;
   public int updateState;
   private int pendingFrom;
   public Object attachment;
   public Object payload;
   public Object context;
   public Object userData;
   public Object tag;

   /**
    * Plays only while paused is true, which enableSound sets. Players are built lazily from the
    * stored bytes using the matching content type.
    */
   private void playSound(int index, int priority) {
      if (this.paused && (this.sounds[index] != null || this.boardLayouts[index] != null)) {
         synchronized(this.soundLock) {
            // A started track (state 400) of equal or higher priority is not interrupted.
            if (this.level != -1 && this.sounds[this.level].getState() == 400 && this.bonus >= priority) {
               return;
            }

            if (this.sounds[index] == null && this.boardLayouts[index] != null) {
               // at most seven players are kept; the oldest one is closed first
               if (this.effects.size() == 7) {
                  Object oldest = this.effects.elementAt(0);

                  for(int slot = 0; slot < this.sounds.length; ++slot) {
                     if (this.sounds[slot] == oldest) {
                        this.closePlayer(slot);
                        break;
                     }
                  }
               }

               this.sounds[index] = this.createPlayer(new ByteArrayInputStream(this.boardLayouts[index]), this.menuTitles[index]);
            }

            this.rewindTrack(this.level);
            this.level = index;
            this.bonus = priority;

            try {
               // effects is kept in order of use, with the most recent player last, so the
               // eviction above closes the least recently played one.
               if (this.effects.size() == 0 || this.effects.elementAt(this.effects.size() - 1) != this.sounds[index]) {
                  this.effects.removeElement(this.sounds[index]);
                  this.effects.addElement(this.sounds[index]);
               }

               // Failures here are ignored because some players refuse these calls in certain
               // states.
               try {
                  this.sounds[index].setLoopCount(1);
                  this.sounds[index].setMediaTime(0L);
               } catch (Exception e) {
               }

               try {
                  this.sounds[index].realize();
                  VolumeControl control = (VolumeControl)this.sounds[index].getControl("VolumeControl");
                  control.setLevel(this.columnCounts[index]);
               } catch (IllegalStateException e) {
               }

               this.sounds[index].start();
               if (this.sounds[index] != null) {
                  VolumeControl volume = (VolumeControl)this.sounds[index].getControl("VolumeControl");
                  if (volume != null) {
                     volume.setLevel(50);
                  }
               }
            } catch (Exception e) {
               // Any failure while starting stops the current track instead of leaving it half set
               // up.
               this.stopCurrentTrack();
            }
         }
      }

      if (this.level != -1 && this.menuTitles[this.level] == "audio/midi") {
         try {
            Thread.sleep(250L);
            return;
         } catch (Exception e) {
            return;
         }
      }

   }

   private void enableSound() {
      this.paused = true;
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

   public final void start2() {
      this.startThread();
   }

   public final void pause() {
      this.pauseThread();
   }

   public final void stop2() {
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
      this.cellFont = new int[23];
      this.previousKeys = new int[23];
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
      int[] keysRef = down ? this.cellFont : this.previousKeys;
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
         this.cellFont[code] |= 2;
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
               this.cellFont[code] = state;
            } else {
               this.cellFont[code] |= state;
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
         System.arraycopy(this.cellFont, 0, this.previousKeys, 0, 23);

         for(int slot = 0; slot < 23; ++slot) {
            if (this.cellFont[slot] == 7) {
               this.cellFont[slot] = 0;
            } else if (this.cellFont[slot] != 0) {
               this.cellFont[slot] |= 4;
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
      // numNumbers tracks the longest registered code, which caps how many digits appendMenuKey
      // accepts.
      this.numNumbers = Math.max(code.length(), this.numNumbers);
   }

   private void appendMenuKey(int key) {
      // '#' always starts a new code. Digits are accepted only while the code is shorter than the
      // longest registered code. '*' and '#' are always appended, and any other key abandons the
      // code.
      if (key == 35) {
         this.typedCode = new StringBuffer();
      }

      if (this.typedCode != null) {
         if (this.typedCode.length() < this.numNumbers && key >= 48 && key <= 57 || key == 42 || key == 35) {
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
      if (this.image2 == null) {
         this.image2 = Image.createImage(this.getWidth(), this.getHeight());
      }

      this.graphics = screen;
      Graphics offscreen = this.image2.getGraphics();
      // Drawing holds the same lock the game thread holds while updating, so a frame never shows
      // half-updated state.
      synchronized(this.cursorRef) {
         this.paintState(offscreen);
         if (this.board[0] != null) {
            offscreen.setClip(0, 0, this.width, this.height);
            int lineHeight = this.backScreen.getCellWidth() + 1;
            int y = 0;

            for(int row = 0; row < 1; ++row) {
               char[] line;
               if ((line = this.board[row]) != null) {
                  int lineWidth = this.backScreen.measureText(line, 0, line.length);
                  offscreen.setColor(16777215);
                  offscreen.fillRect(0, y, lineWidth, lineHeight);
                  offscreen.setColor(0);
                  this.backScreen.drawText(offscreen, line, 0, line.length, 0, y, 20);
               }

               y += lineHeight;
            }
         }
      }

      this.graphics.drawImage(this.image2, 0, 0, 20);
   }

   /**
    * Nominal elapsed milliseconds at 43 ms per frame. Example: 100 frames give 4300.
    */
   public final int getOffset() {
      return this.frameCount * 43;
   }

   private void setStackTop(int value) {
      int previous = this.moveHistory[this.flashTimer];
      this.moveHistory[this.flashTimer] = value;
      this.changeState(previous, value);
   }

   /**
    * flashTimer is the top index of moveHistory. Every change reports the old and new top to
    * changeState.
    */
   private void pushValue(int value) {
      int prevTop = this.moveHistory[this.flashTimer];
      ++this.flashTimer;
      this.moveHistory[this.flashTimer] = value;
      this.changeState(prevTop, value);
   }

   /**
    * changeState receives the old top and the new top after the pop.
    */
   private int popValue() {
      this.changeState(this.moveHistory[this.flashTimer], this.moveHistory[--this.flashTimer]);
      return this.moveHistory[this.flashTimer];
   }

   private int peekValue() {
      return this.moveHistory[this.flashTimer];
   }

   // appends to a ring buffer that grows by ten slots when full
   private void enqueueValue(int value) {
      this.averageDirty = false;
      if (this.cellSize == 0) {
         this.boardCounts = new int[10];
         this.boardCols = 0;
         this.hintTimer = 0;
      }

      // When the buffer is full, it is unrolled so the head moves to 0, then grown by 10. Example:
      // with capacity 10 and head 7, slots 7..9 go to 0..2 and slots 0..6 go to 3..9.
      int capacity = this.boardCounts.length;
      if (this.cellSize == capacity) {
         int tail = capacity - this.boardCols;
         int[] grown = new int[capacity + 10];
         System.arraycopy(this.boardCounts, this.boardCols, grown, 0, tail);
         System.arraycopy(this.boardCounts, 0, grown, tail, this.boardCols);
         this.boardCounts = grown;
         this.boardCols = 0;
         capacity += 10;
      }

      int slot = (this.boardCols + this.cellSize) % capacity;
      this.boardCounts[slot] = value;
      ++this.cellSize;
      ++this.hintTimer;
   }

   // progress of the queue in 20.12 fixed point
   private int computeAverage() {
      // hintTimer counts values enqueued since the queue last emptied, and cellSize counts those
      // still waiting. -4096 means nothing has been queued.
      if (this.hintTimer == 0) {
         return -4096;
      } else {
         // Fraction already processed. Example: with 10 queued and 4 left, 6/10 gives about 2457.
         int ratio = GameMidlet.fixedDiv(this.hintTimer - this.cellSize << 12, this.hintTimer << 12);
         // A nonzero averageValue acts as a base that the ratio fills towards 4096. Example: a
         // base of 2048 and a ratio of 0.6 give about 3276. While averageDirty is set, the base is
         // returned unchanged.
         return this.averageValue == 0 ? ratio : (this.averageDirty ? this.averageValue : this.averageValue + GameMidlet.fixedMul(4096 - this.averageValue, ratio));
      }
   }

   public final void run() {
      this.initAnimation();
      this.seed = System.currentTimeMillis();
      long fpsTime = System.currentTimeMillis();
      int frames = 0;

      while(this.initialized) {
         if (this.pendingCommand != -1) {
            // Command index 0 toggles the overlay line. Every other matched code is run as a
            // command.
            if (this.pendingCommand == 0) {
               this.board[0] = this.board[0] == null ? "N/A".toCharArray() : null;
            } else {
               this.runCommand((String)this.commandCodes.elementAt(this.pendingCommand));
            }

            this.pendingCommand = -1;
         }

         this.updateKeys();
         // The queue is drained for at most 100 ms per frame so input and drawing keep running. A
         // failed initStage ends the loop after the current frame.
         if (!this.hintShown && this.cellSize > 0) {
            long started = System.currentTimeMillis();

            do {
               if (!this.initStage(this.boardCounts[this.boardCols])) {
                  this.initialized = false;
               }

               this.boardCols = (this.boardCols + 1) % this.boardCounts.length;
               if (--this.cellSize <= 0) {
                  this.cellSize = 0;
                  // Dropping the array makes the next enqueueValue start from a fresh buffer of
                  // 10.
                  this.boardCounts = null;
                  break;
               }
            } while(System.currentTimeMillis() - started < 100L);
         } else {
            this.hintTimer = 0;
         }

         synchronized(this.cursorRef) {
            this.updateIntro();
         }

         this.repaintScreen();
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
         // Frames are paced to 43 ms. seed holds the start time of the previous frame, so work
         // done inside the frame counts towards the 43 ms.
         while((delay = (int)(43L - ((now = System.currentTimeMillis()) - this.seed))) > 0) {
            try {
               Thread.sleep((long)delay);
            } catch (Exception e) {
            }
         }

         this.seed = now;
         char[][] overlay = this.board;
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
      // Clearing gameThread and notifying under backBuffer releases any stopThread caller, but
      // only after both saves have finished.
      synchronized(this.backBuffer) {
         this.gameThread = null;
         this.backBuffer.notifyAll();
      }

      GameMidlet.getInstance().notifyDestroyed();
   }

   private synchronized void startThread() {
      // A new thread is made only if none exists and the game is still initialized. Otherwise the
      // call acts as a resume.
      if (this.gameThread == null && this.initialized) {
         this.pauseState = 0;
         this.gameThread = new Thread(this);
         this.gameThread.start();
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
      if (Thread.currentThread() != this.gameThread) {
         synchronized(this.backBuffer) {
            if (this.gameThread != null) {
               try {
                  this.backBuffer.wait();
               } catch (Exception e) {
               }
            }

         }
      }
   }

   private boolean saveState(int slot) {
      boolean saved = false;
      if (slot <= 4) {
         // Saving is refused until the matching load has set paused2, so an early save can't
         // overwrite stored data before it is read. Slots above 4 are rejected.
         if (!this.paused2) {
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
         if (!this.paused2) {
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
      this.paused2 = true;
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

      this.paused2 = true;
   }

   // replaces "$0".."$9" with the given arguments, then breaks the text into lines no wider than maxWidth
   private static char[][] wrapText(MenuLayer layer, char[] text, int maxWidth, char[][] args) {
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
      if (this.audioManager == null) {
         this.audioManager = new RequestThread(GameMidlet.getInstance());
      }

      this.busyFlag = true;
   }

   private void resetAudio() {
      this.audioManager.stop();
      this.audioManager = new RequestThread(GameMidlet.getInstance());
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

   public final void setPanel(MenuLayer stab) {
      this.cardSprites = stab;
      this.loadLevel(this.pendingFrom);
   }

   public final void resumeGame() {
      this.loadLevel(39);
   }

   /**
    * boardLeft holds the action in flight and boardTop one queued action. A later call replaces
    * the queued one.
    */
   private void queueAction(int action) {
      if (this.boardLeft != -1) {
         this.boardTop = action;
         this.audioManager.dispatch(this.boardLeft, this);
      } else {
         this.boardLeft = action;
         this.audioManager.dispatch(action, this);
      }

   }

   public final void setMessage(String highScores) {
      // If an action is queued, it is promoted and dispatched, and the text passed in is not used.
      if (this.boardTop != -1) {
         this.boardLeft = this.boardTop;
         this.boardTop = -1;
         this.audioManager.dispatch(this.boardLeft, this);
      } else {
         this.boardLeft = -1;
         this.messageText = null;
         if (highScores != null) {
            this.messageText = highScores.toCharArray();
         } else {
            this.messageText = null;
         }

         this.loadLevel(58);
      }

   }

   public final void showAbout() {
      this.loadLevel(57);
   }

   public final void setPlayerName(String name) {
      this.displayText = name.toCharArray();
      this.saveSettings(-1);
      this.saveState(-1);
      this.loadLevel(29);
   }

   public final void handleCommand(int index) {
      if (index == -40) {
         this.loadLevel(30);
      } else {
         this.loadLevel(34);
         this.busyFlag = true;
      }

   }

   public final void showOptions() {
      this.loadLevel(37);
   }

   public final void pauseGame() {
      this.loadLevel(38);
   }

   public final void restartGame2() {
      this.loadLevel(42);
   }

   public final void nextLevel() {
      this.loadLevel(43);
   }

   public final void previousLevel() {
      this.displayText = this.currentText;
      this.saveSettings(-1);
      this.saveState(-1);
      this.loadLevel(35);
      this.busyFlag = false;
   }

   public final void setLevelIndex(int index) {
      this.animFrame = index;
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
}
