package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas holding progress, best scores and the builder for every numbered menu screen.
 * Screen ids 28 and above are built only when isOperatorCommunity() is true.
 */
public final class GameCallback
  extends FullCanvas
  implements Runnable
{
  private char[][] buttonTexts;
  private char[][] helpTexts;
  private int bestTotal;
  private int[] bestScores;
  private int finalScore;
  private int level;
  private boolean levelCleared;
  private int fieldCount;
  private int currentLevel2;
  private int firstLocked;
  private int boardSize;
  private int dragMode;
  private int[] columnLimits;
  private Sprite currentScreen;
  public char[][] labels;
  private Image background;
  private Image splashImage;
  private Sprite barPage;
  public Object cachedImage;
  public Object cachedTile;
  public Object cachedBoard;
  public Object backCommand;
  public Object cmdNext;
  public Object retryLabel;
  public Object altLabel;
  public Object boardCache;
  public Object cmdRetry;
  private int lastChoice;
  private char[] emptyText;
  public boolean paused;
  public boolean paused2;
  private char[] altText;
  private Sprite activeScreen;
  private Slider overlayAnimation;
  private int animFrame;
  private int countdown;
  private int keyGroup;
  private int hasExtras;
  public Image backgroundImage2;
  private char[] currentText;
  public Graphics graphics;
  private boolean hasFrame;
  private Sprite font;
  private int buttonHeight;
  private char[][] footerLines;
  private int boardOffset;
  private Vector levelEntries;
  private Sprite cardSprites;
  private boolean pendingSave;
  public int boardY;
  private Object activeHint;
  private int assetVariant;
  private boolean busyFlag;
  public int width;
  public int currentLevel;
  public Player[] sounds;
  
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
	  * Only clearing the newest reachable stage counts. With currentLevel2 at 3, stage 2 advances
	  * it to 4, while replaying stage 0 or 1 changes nothing and saves nothing.
	  */
	 private void advanceLevel(int stage) {
		 if (stage == currentLevel2 - 1) {
			 levelCleared = true;

			 // Below fieldCount the next stage unlocks, and firstLocked is raised to match but
			 // never lowered.
			 if (currentLevel2 < fieldCount) {
				 ++currentLevel2;

				 if (firstLocked < currentLevel2) {
					 firstLocked = currentLevel2;
				 }
			 } else {
				 // Clearing the last stage still increments, leaving currentLevel2 at fieldCount +
				 // 1, and firstLocked is not raised here.
				 ++currentLevel2;

				 if (!isOperatorCommunity()) {
					 insertLabel(emptyText, finalScore);
				 }

				 // emptyText is emptied after being recorded with finalScore, so the same text is
				 // recorded at most once.
				 emptyText = new char[0];
			 }

			 // busyFlag is set by the final message on screen 33 and suppresses saving here.
			 if (!busyFlag) {
				 saveState(-1);
			 }
		 }
	 }
	 /**
	  * State 2 loads the win and splash images and starts the overlay slider with a countdown of
	  * 10. Any other state only loads the help texts. Always returns true.
	  */
	 private boolean initState(int state) {
		 if (state == 2) {
			 this.background = GameMidlet.loadImage("/iwin.png");
			 this.splashImage = GameMidlet.loadImage("/splash.png");
			 this.overlayAnimation = new Slider(this.barPage, 0, true);
			 this.overlayAnimation.setDirection(1);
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
	 private Sprite buildScreen(int screen) {
		 Sprite current = this.currentScreen;
		 Sprite built;
		 switch(screen) {
		 case 0:
			 this.buildLevel(0, -2, (char[])null, -2, -3, this.cachedBoard, this.cachedTile);
			 this.addLevelEntry(0, 0, this.textAt(81, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 1, this.textAt(82, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 2, this.textAt(83, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 3, this.textAt(84, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(0, 4, this.textAt(85, this.helpTexts, 1), (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 case 1:
			 this.buildLevel(1, -3, (char[])null, -1, -1, this.backCommand, this.cmdNext);
			 char[][] countText = new char[1][];
			 countText[0] = Integer.toString(this.countdown).toCharArray();
			 // The countdown text is one of four, chosen by paused and by whether more than one
			 // step remains. The count itself is passed as the argument.
			 if (this.paused) {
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
			 buildLevel(3, -6, (char[])null, -3, -3, cachedImage, cachedTile);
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
			 buildLevel(4, -7, (char[])null, -3, -3, cachedImage, cachedTile);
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
			 buildLevel(5, -2, textAt(76, helpTexts, 1), -2, 23, cachedBoard, retryLabel);
			 // A non-empty emptyText adds entry 0 and makes entry 2 lead to screen 25. With no
			 // text, entry 2 has no target.
			 if (this.emptyText.length != 0) {
				 this.addLevelEntry(5, 0, this.textAt(61, this.helpTexts, 1), (char[][])null, -1);
			 }

			 if (this.emptyText.length != 0) {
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

			 // Entry 41 is hidden once busyFlag is set.
			 if (this.isOperatorCommunity() && !this.busyFlag) {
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
			 this.buildLevel(6, -2, this.textAt(65, this.helpTexts, 1), -2, 5, this.cachedBoard, this.cachedTile);
			 this.addLevelEntry(6, 0, this.textAt(75, this.helpTexts, 1), (char[][])null, -1);
			 if (isLocked()) {
				 this.addLevelEntry(6, 3, this.textAt(-1, this.helpTexts, 1), (char[][])null, 7);
			 }

			 this.addLevelEntry(6, 1, this.paused ? this.textAt(47, this.buttonTexts, 0) : this.textAt(48, this.buttonTexts, 0), (char[][])null, -1);
			 this.addLevelEntry(6, 2, this.textAt(37, this.buttonTexts, 0), (char[][])null, 5);
			 built = this.finishLevel();
			 break;
		 case 7:
			 return current;
		 case 8:
			 buildLevel(8, -3, null, -1, 5, backCommand, cmdNext);
			 addLevelEntry(8, 0, textAt(70, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 9:
			 built = this.createListMenu(9, this.cachedImage, -2, this.cachedTile, 5);
			 break;
		 case 10:
			 built = this.createListMenu(10, this.cachedImage, -2, (Object) null, -3);
			 break;
		 case 11:
			 built = this.createMenu(screen, 5);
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
			 built = this.createMenu(screen, 11);
			 break;
		 case 22:
			 char[][] v = new char[3][];
			 v[0] = getAppName().toCharArray();
			 v[1] = getAppVersion().toCharArray();
			 v[2] = getVendorName().toCharArray();
			 built = this.createOptionMenu(22, 3, 5, this.helpTexts, 1, 59, v);
			 break;
		 case 23:
			 buildLevel(23, -3, null, -1, 5, backCommand, cmdNext);
			 addLevelEntry(23, 0, textAt(78, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 24:
			 buildLevel(24, -2, textAt(75, helpTexts, 1), -2, 6, cachedBoard, cachedTile);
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
				 buildLevel(25, -3, null, -1, 5, backCommand, cmdNext);
			 } else {
				 buildLevel(25, -3, null, -1, 5, backCommand, cmdNext);
			 }
			 addLevelEntry(25, 0, textAt(73, helpTexts, 1), (char[][])null, -1);
			 built = finishLevel();
			 break;
		 case 26:
			 char[] typed = this.currentText;
			 // append a cursor while input is still open
			 if (!this.isInputReady()) {
				 char[] withCursor = new char[typed.length + 1];
				 System.arraycopy(typed, 0, withCursor, 0, typed.length);
				 withCursor[withCursor.length - 1] = '_';
				 typed = withCursor;
			 }
			 // The layout follows currentText, not typed, so the cursor alone never counts as
			 // input. Empty text selects the null and cachedTile pair.
			 this.buildLevel(26, -4, (char[])null, this.currentText.length != 0 ? -1 : -3, -1, this.currentText.length != 0 ? this.cachedImage : null, this.currentText.length != 0 ? this.altLabel : this.cachedTile);
			 this.addLevelEntry(26, 0, this.textAt(72, this.helpTexts, 1), (char[][])null, -1);
			 this.addLevelEntry(26, 1, typed, (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 case 27:
			 buildLevel(27, -3, (char[])null, -2, -3, this.cachedImage, this.cachedTile);
			 this.addLevelEntry(27, 0, this.textAt(77, this.helpTexts, 1), (char[][])null, -1);
			 built = this.finishLevel();
			 break;
		 default:
			 if (isOperatorCommunity()) {
				 switch(screen) {
				 case 28:
					 built = createExtraScreen();
					 break;
				 case 29:
					 buildLevel(29, -2, textAt(112, helpTexts, 1), -1, -3, cachedBoard, cachedTile);
					 // The label text and the detail text are joined with a single space.
					 addLevelEntry(29, 0, new StringBuffer().append(new String(textAt(87, helpTexts, 1))).append(" ")
							 .append(new String(getDetailText(true))).toString().toCharArray(), (char[][])null, -1);
					 addLevelEntry(29, 1, textAt(113, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 30:
					 buildLevel(30, -2, this.textAt(111, this.helpTexts, 1), -1, -3, this.cachedBoard, this.cachedTile);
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
							 char[] input = this.currentText;
							 if (!this.isInputReady()) {
								 char[] withCursor = new char[input.length + 1];
								 System.arraycopy(input, 0, withCursor, 0, input.length);
								 withCursor[withCursor.length - 1] = '_';
								 input = withCursor;
							 }
							 buildLevel(31, -4, this.textAt(89, this.helpTexts, 1), -1, -1, this.currentText.length != 0 ? this.cachedImage : null, this.currentText.length != 0 ? this.altLabel : this.cachedTile);
							 addLevelEntry(31, 1, this.textAt(90, this.helpTexts, 1), (char[][])null, -1);
							 addLevelEntry(31, 2, input, (char[][])null, -1);
							 current = finishLevel();
							 current.setIndex(0);
							 return current;
						 }
						 char[] input = this.currentText;
						 if (!this.isInputReady()) {
							 char[] withCursor = new char[input.length + 1];
							 System.arraycopy(input, 0, withCursor, 0, input.length);
							 withCursor[withCursor.length - 1] = '_';
							 input = withCursor;
						 }
						 char[] secondInput = this.altText;
						 buildLevel(31, -4, this.textAt(89, this.helpTexts, 1), -1, -1, this.currentText.length != 0 ? this.cachedBoard : null, this.currentText.length != 0 ? this.altLabel : this.cachedTile);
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
						 char[] secondInput = this.altText;
						 char[] withCursor = new char[secondInput.length + 1];
						 System.arraycopy(secondInput, 0, withCursor, 0, secondInput.length);
						 withCursor[withCursor.length - 1] = '_';
						 char[] firstInput = this.currentText;
						 // Here the layout follows altText, the field being edited, rather than
						 // currentText.
						 buildLevel(32, -5, this.textAt(89, this.helpTexts, 1), -1, -1, this.altText.length != 0 ? this.cachedBoard : null, this.altText.length != 0 ? this.altLabel : this.cachedTile);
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
						 // sets busyFlag and gives the entry no target.
						 switch(this.animFrame) {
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
							 this.busyFlag = true;
							 target = -1;
							 break;
						 }

						 buildLevel(33, -3, null, -2, -3, this.cachedImage, null);
						 addLevelEntry(33, 0, this.textAt(textIndex, this.helpTexts, 1), (char[][])null, target);
						 built = finishLevel();
						 break;
					 }
				 case 34:
					 buildLevel(34, -3, null, -2, -3, cachedImage, null);
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(34, 0, this.textAt(114, this.helpTexts, 1), (char[][])null, -1);
					 } else if (this.getOperatorCommunity().equals("IPC")) {
						 this.addLevelEntry(34, 0, this.textAt(130, this.helpTexts, 1), (char[][])null, -1);
					 }

					 built = this.finishLevel();
					 break;
				 case 35:
					 buildLevel(35, -3, null, -2, -3, cachedImage, cachedTile);
					 if (getOperatorCommunity().equals("CNG")) {
						 this.addLevelEntry(35, 0, this.textAt(93, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 this.addLevelEntry(35, 0, this.textAt(127, this.helpTexts, 1), (char[][])null, -1);
					 }
					 built = finishLevel();
					 break;
				 case 36:
					 if (getOperatorCommunity().equals("IPC")) {
						 buildLevel(36, -2, textAt(139, helpTexts, 1), -2, 41, cachedBoard, cachedTile);
						 addLevelEntry(36, 5, textAt(131, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 6, textAt(132, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 7, textAt(133, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 8, textAt(134, helpTexts, 1), (char[][])null, -1);
						 addLevelEntry(36, 9, textAt(135, helpTexts, 1), (char[][])null, -1);
					 } else {
						 buildLevel(36, -2, textAt(107, helpTexts, 1), -2, 41, cachedBoard, cachedTile);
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
						 char[][] v5 = new char[1][];

						 // lastChoice values 5 to 9 match the entry numbers of the "IPC" list on
						 // screen 36. Any other value leaves the argument null.
						 switch(lastChoice) {
						 case 5:
							 v5[0] = textAt(131, helpTexts, 1);
							 break;
						 case 6:
							 v5[0] = textAt(132, helpTexts, 1);
							 break;
						 case 7:
							 v5[0] = textAt(133, helpTexts, 1);
							 break;
						 case 8:
							 v5[0] = textAt(134, helpTexts, 1);
							 break;
						 case 9:
							 v5[0] = textAt(135, helpTexts, 1);
							 break;
						 default:
							 break;
						 }

						 buildLevel(37, -3, null, -2, 36, boardCache, cachedTile);
						 addLevelEntry(37, 0, textAt(129, helpTexts, 1), v5, -1);
						 current = finishLevel();
					 } else {
						 buildLevel(37, -3, null, -2, -3, boardCache, (Object)null);
						 addLevelEntry(37, 0, textAt(108, helpTexts, 1), (char[][])null, -1);
						 current = finishLevel();
					 }
					 return current;
				 case 38:
					 buildLevel(38, -3, null, -2, -3, boardCache, cachedTile);
					 addLevelEntry(38, 0, textAt(109, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 39:
					 buildLevel(39, -3, null, -2, -3, cachedImage, cachedTile);
					 addLevelEntry(39, 0, textAt(104, helpTexts, 1), (char[][])null, -1);
					 built = finishLevel();
					 break;
				 case 40:
					 if (this.getOperatorCommunity().equals("IPC")) {
						 this.buildLevel(40, -9, this.textAt(136, this.helpTexts, 1), -2, 41, this.cachedImage, this.cachedTile);
					 } else {
						 this.buildLevel(40, -9, this.textAt(103, this.helpTexts, 1), -2, 41, this.cachedImage, this.cachedTile);
					 }

					 // Item entries are numbered from 1, so entry 0 appears only as the empty-list
					 // message.
					 if (this.cardSprites.getCount() == 0) {
						 this.addLevelEntry(40, 0, this.textAt(110, this.helpTexts, 1), (char[][])null, -1);
					 } else {
						 int count = this.cardSprites.getCount();

						 for(int v9 = 0; v9 < count; ++v9) {
							 this.addLevelEntry(40, v9 + 1, formatItemLabel(v9 + 1, this.cardSprites.getLabels()[v9].toCharArray(), this.cardSprites.getSizes()[v9]), (char[][])null, -1);
						 }
					 }

					 if (this.cardSprites.getFlags() != 0) {
						 char[][] v5;
						 (v5 = new char[1][])[0] = (new StringBuffer()).append("").append(this.cardSprites.getFlags()).toString().toCharArray();
						 // The footer wraps to the width minus two button heights; width 176 with
						 // buttonHeight 20 wraps at 136. A nonzero flag count is passed to the
						 // text as its argument.
						 this.footerLines = this.wrapText(this.font, this.textAt(137, this.helpTexts, 1), this.width - this.buttonHeight * 2 + 0, v5);
					 } else {
						 this.footerLines = this.wrapText(this.font, this.textAt(138, this.helpTexts, 1), this.width - this.buttonHeight * 2, (char[][])null);
					 }

					 built = this.finishLevel();
					 break;
				 case 41:
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.buildLevel(41, -2, this.textAt(99, this.helpTexts, 1), -2, 5, this.cachedBoard, this.cachedTile);
					 } else {
						 this.buildLevel(41, -2, this.textAt(125, this.helpTexts, 1), -2, 5, this.cachedBoard, this.cachedTile);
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
						 this.buildLevel(42, -3, null, -2, -3, this.cachedImage, this.cachedTile);
						 this.addLevelEntry(42, 0, this.textAt(105, this.helpTexts, 1), (char[][])null, -1);
						 built = this.finishLevel();
						 break;
					 }
					 return current;
				 case 43:
					 if (this.getOperatorCommunity().equals("CNG")) {
						 this.buildLevel(43, -3, null, -3, 41, this.cachedImage, this.cachedTile);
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
}
