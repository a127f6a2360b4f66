package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCallback extends FullCanvas implements Runnable
{
	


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
		int i = 0;
		
		if (this.popupActive) {
			int header[] = this.pageTurnAnimation.board.getHeader();
			// Frame records in Sprite.frameData are seven shorts long. Field 0 is x and field 2 is
			// width, so i is the horizontal middle of the current page-turn frame, where the old
			// and new screens meet.
			int offset = header[2] + this.pageTurnAnimation.position * 7;
			i = Sprite.frameData[0 + offset] + Sprite.frameData[2 + offset] / 2;
			int j = graphics.getClipX();
			int k = graphics.getClipY();
			int l = graphics.getClipWidth();
			int i1 = graphics.getClipHeight();
			
			// The outgoing screen is clipped to one side of the seam: the right side when the turn
			// goes left, otherwise the left side. The clip is restored before the turning page is
			// drawn over both.
			if (this.popupLeft) {
				graphics.setClip(i, 0, this.width - i, this.height);
			} else {
				graphics.setClip(0, 0, i, this.height);
			}
			
			switch (this.popupNode.getState()) {
				case 0:
					drawBackdrop(graphics);
					int idx2 = this.lineHeight;
					short s0 = Sprite.frameData[this.buttonMetrics.getHeader()[2] + 35 + 2];
					short s1 = Sprite.frameData[this.buttonMetrics.getHeader()[2] + 35 + 3];
					this.buttonMetrics.drawFrame(graphics, 5, 5, this.width / 2 - s0 / 2, this.lineHeight);
					idx2 += s1;
					if (this.popupNode.getChars() != null) {
						graphics.setColor(0xffffff);
						
						for (int idx = 0; idx < this.popupNode.getChars().length; ++idx) {
							this.font.drawText(graphics, this.popupNode.getChars()[idx], 0, this.popupNode.getChars()[idx].length, this.width / 2, idx2, 0x100 | 0x80 | 0x10 | 1);
							idx2 += this.font.getCellWidth() + 3;
						}
					}
					
					this.drawItemList(graphics, this.buttonHeight, idx2, this.blockHeight, this.popupNode, this.width - this.buttonHeight * 2);
				break;
				
				case 1:
					paintLevel(graphics, ((Integer)this.popupNode.getExtra()).intValue());
				break;
				
				case 2:
					// The state and the animation position are swapped in temporarily so the old
					// page draws as it was, then both are put back. Keep the restores in this
					// order so the live screen is not left with the popup's values.
					this.layoutItem(this.popupNode, this.currentScreen.getState());
					int inttt = this.getAnimationPosition();
					this.setAnimationPosition(this.savedCursor);
					this.drawHeaderPage(graphics, this.popupNode, this.buttonMetrics);
					this.layoutItem(this.currentScreen, this.popupNode.getState());
					this.setAnimationPosition(inttt);
				break;
			}
			
			graphics.setClip(j, k, l, i1);
			this.pageTurnAnimation.board.drawFrame(graphics, this.pageTurnAnimation.position, -1, 0, this.height);
		}
		return i;
	}

	
	private void paintLevel(Graphics graphics, int idx)
	{
		int backdropColor = 13419416;
		int int1 = 15978120;
		int currentColor = 0;
		boolean canPlay = this.columnFull[idx];
		boolean playEasy = this.hasPair;
		graphics.setColor(backdropColor);
		graphics.fillRect(currentColor, currentColor, this.width, this.height);
		graphics.setColor(int1);
		
		if (canPlay && playEasy) {
			int currentTile = Sprite.frameData[this.buttonSprites2.getHeader()[currentColor] + 155 + 3];
			int currentTileTop = Sprite.frameData[this.buttonSprites2.getHeader()[currentColor] + 150 + 4];
			graphics.fillRect(currentTile, currentTileTop, this.width - currentTile * 2, this.height - currentTileTop * 2);
		}
		
		else {
			int width2 = this.width - this.marginX * 2;
			int height2 = this.height - this.marginX * 2;
			graphics.fillRect(this.marginX, this.marginX, width2, height2);
		}
		
		int currentTile;
		if (canPlay && playEasy) {
			currentTile = Sprite.frameData[this.buttonSprites2.getHeader()[currentColor] + 155 + 3];
			this.buttonSprites2.drawFrame(graphics, 34, 34, 0, 0);				// top left corner
			this.buttonSprites2.drawFrame(graphics, 35, 35, this.width, this.height); // bottom right corner
			this.buttonSprites2.drawFrame(graphics, 23, 23, this.width, 0);		// top right corner
			this.buttonSprites2.drawFrame(graphics, 24, 24, 0, this.height);		// bottom left corner
		}
		
		else {
			currentTile = Sprite.frameData[this.buttonSprites2.getHeader()[currentColor] + 50 + 3];
			this.buttonSprites2.drawFrame(graphics, 17, 17, 0, 0);				// top left corner
			this.buttonSprites2.drawFrame(graphics, 18, 18, this.width, this.height); // bottom right corner
			this.buttonSprites2.drawFrame(graphics, 19, 19, this.width, 0);		// top right corner
			this.buttonSprites2.drawFrame(graphics, 20, 20, 0, this.height);		// bottom left corner
		}
		
		StringBuffer buff = new StringBuffer();
		// Eight levels per page. The label is "page-level", both counted from 1. Example: idx 10
		// on pageIndex 1 gives "2-3".
		int pape = idx - this.pageIndex * 8 + 1;
		buff.append(this.pageIndex + 1);
		buff.append('-');
		buff.append(pape);
		char[] chars = buff.toString().toCharArray();
		int drawee = 0;
		int xLoc = this.width >> 1;
		int topData = this.height - this.font.getCellWidth() - this.lineHeight - 3;
		this.font.drawText(graphics, chars, drawee, chars.length, xLoc, topData, 1 | 0x10);
		drawee = idx * 7;
		int Hexey0 = this.levelLayout[drawee + 6];
		int hz = Hexey0 + this.levelLayout[drawee + 2] * 2;
		int Hexey1 = this.levelLayout[drawee + 5];
		int drawWidth = this.width - (this.marginX << 1);
		int drawHeight = this.height - (this.lineHeight << 1);
		int right = this.lineHeight;
		int middleLeft = this.lineHeight;
		int middleRight = 3 * (drawHeight >> 2);
		
		int nintendo = middleRight + this.font.getCellWidth();
		int Hexx1 = this.levelLayout[drawee + 3];
		int Hexy1_1 = this.levelLayout[drawee + 4];
		// The divisor is levelLayout entry 3, so a layout with 0 there throws ArithmeticException.
		// Coordinates are scaled by marDraw / drawAdjust.
		int marDraw1 = (drawWidth - this.cellWidth) / Hexx1;
		int marDraw2 = (right - middleRight - this.cellHeight) / Hexy1_1;
		int drawAdjust1 = 7;
		int drawAdjust2 = 10;
		
		if (7 * marDraw1 > this.cellWidth) {
			marDraw1 = this.cellWidth;
		}
		
		if (10 * marDraw2 > this.cellHeight) {
			marDraw2 = this.cellHeight;
		}
		
		// shrink the cell scale until the layout fits
		if (marDraw1 <= 7) {
			drawAdjust1 = 8;
			// The scale falls from cellWidth/8 until the widest coordinate fits. Example:
			// cellWidth 20, Hexx1 12, drawWidth 200 gives 12*20/8 = 30, which fits at once. The
			// loop always ends for a non-negative drawWidth, because the quotient falls toward 0.
			for (marDraw1 = this.cellWidth; marDraw1 * Hexx1 / drawAdjust1 > drawWidth; ++drawAdjust1) { }
		}
		
		if (marDraw2 <= 10) {
			drawAdjust2 = 11;
			for (marDraw2 = this.cellHeight; Hexy1_1 * marDraw1 / drawAdjust2 > drawHeight; ++drawAdjust2) { }
		}
		
		// Subtraction binds tighter than >>, so this is (width - span) / 2, which centres the
		// grid.
		int Ulziy0 = this.width - (Hexx1 * marDraw1 / drawAdjust1 + this.cellWidth) >> 1;
		
		// + binds tighter than >>, so the shift halves the whole sum including right.
		int Ulziy1 = right + (middleRight - Hexy1_1 * marDraw2 / drawAdjust2 + this.cellHeight) >> 1;
		int ySpace = 0;
		int xSpace = 0;
		int lastFree = this.firstLocked;
		
		if (this.hasPair) {
			lastFree = this.currentLevel2;
		}
		
		int freeFrame;
		int freeFrame2;
		
		// Levels below lastFree use frames 1 and 3, the others frames 2 and 4. lastFree is
		// firstLocked, or currentLevel2 when hasPair is set.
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
		// count. The last Hexey1 pairs (entry 5) are drawn with the bgFill frame, the rest with
		// freeFrame.
		for (int xBoo = Hexey0 ; xBoo < hz; ++xBoo) {
			
			if (xBoo < hz - (Hexey1 << 1)) {
				// Java evaluates arguments left to right. x uses cellCoords[xBoo], then ++xBoo
				// moves to the y byte, and the loop's own increment steps past the pair.
				this.buttonSprites2.drawFrame(graphics, freeFrame, freeFrame, Ulziy0 + this.cellCoords[xBoo] * marDraw1 / drawAdjust1, Ulziy1 + this.cellCoords[++xBoo] * marDraw2 / drawAdjust2);
				canAddX = true;
			}
			
			else {
				if (canAddX) {
					xSpace = Ulziy0 + this.cellCoords[xBoo] * marDraw1 / drawAdjust1;
					// This only peeks at the y byte. The drawFrame call below does the increment
					// for this pair.
					ySpace = Ulziy1 + this.cellCoords[xBoo + 1] * marDraw2 / drawAdjust2;
					if (this.levelLayout[drawee + 1] != this.levelLayout[drawee + 2])
						for (int x = 0; x < 3; ++x) {
							// Drawn only at the first trailing pair: three freeFrame sprites at
							// 3-pixel steps, starting cellWidth + 3 left of it.
							this.buttonSprites2.drawFrame(graphics, freeFrame, freeFrame, xSpace - this.cellWidth - 3 - 3 * x, ySpace);
						}
					canAddX = false;
				}
				this.buttonSprites2.drawFrame(graphics, bgFill, bgFill, Ulziy0 + this.cellCoords[xBoo] * marDraw1 / drawAdjust1, Ulziy1 + this.cellCoords[++xBoo] * marDraw2 / drawAdjust2);
			}
		}
		
		Object desc = null;
		
		if (!this.hasPair && idx < this.firstLocked) {
			if (this.hintTextA != null) {
				this.drawTextLines(graphics, this.font, this.hintTextA, this.marginX, nintendo, this.width - 2 * this.marginX, 0, this.hintTextA.length, true);
			}
		}
		
		else if (this.hasPair && idx < lastFree) {
			if (this.blinkOn) {
				if (this.hintTextB != null) {
					this.drawTextLines(graphics, this.font, this.hintTextB, this.marginX, nintendo, this.width - 2 * this.marginX, 0, this.hintTextB.length, true);
				}
			}
			
			else if (this.hintTextA != null) {
				this.drawTextLines(graphics, this.font, this.hintTextA, this.marginX, nintendo, this.width - 2 * this.marginX, 0, this.hintTextA.length, true);
			}
			
		}
		
		else {
			char thechar[] = textAt(33, this.buttonTexts, 0);
			this.font.drawText(graphics, thechar, 0, thechar.length, this.width - this.font.measureText(thechar, 0, thechar.length) >> 1, nintendo, 16 | 4);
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
			this.buttonSprites2.drawFrame(graphics, 30, 30, currentTile, this.height >> 1);
		}
		
		if (drawRight) {
			int buttonWidth = Sprite.frameData[this.buttonSprites2.getHeader()[2] + 217 + 2];
			this.buttonSprites2.drawFrame(graphics, 31, 31, this.width - currentTile - buttonWidth, this.height >> 1);
		}
		
	}

	private void updateSelection(int boopy)
	{	
		switch (this.currentLevel) {
			case 49: // '1'
			case 51: // '3'
			    if (this.currentLevel == 51) {
			        // A level whose columnLimits value is 0 keeps the hint steady. Otherwise it
			        // flips once more than 1000 units of boopy have added up.
			        if (this.columnLimits[this.columnIndex] == 0)
			            this.blinkOn = true;
			        else {
			            this.blinkTimer += boopy;
			            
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
						showPopup(currentScreen, false);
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
						showPopup(currentScreen, true);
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

	private void onKeyAction(Sprite sprite, int idk)
	{
		int item = sprite.getCurrentValue();
		
		switch (idk) {
			case 54: // '6'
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
			
			case 55: // '7'
				if (isAnimationAtEnd()) {
					showPopup(sprite, false);
					this.selectLastLevel();
				}
				
				else {
					snapAnimation();
				}
			break;
			
			case 48: // '0'
				pageIndex = item;
				columnIndex = pageIndex * 8;
				showPopup(sprite, false);
				loadLevel(49);
			break;
			
			case 49: // '1'
				if (columnIndex < firstLocked) {
					setStackTop(11);
				}
			break;
			
			case 50: // '2'
				pageIndex = item;
				// The saved level is preselected only when it lies on this page and the page holds
				// a full eight levels. Otherwise the page's first level is used.
				if (currentLevel2 - 1 > pageIndex * 8 && (pageIndex + 1) * 8 <= fieldCount && currentLevel2 - 1 < (pageIndex + 1) * 8) {
					columnIndex = currentLevel2 - 1;
				}
				
				else {
					columnIndex = pageIndex * 8;
				}
				
				showPopup(sprite, false);
				loadLevel(51);
			break;
			
			case 51: // '3'
				// The first play sets hasSavedGame and persists it, unless busyFlag is set.
				if (!hasSavedGame) {
					hasSavedGame = true;
					
					if (!busyFlag) {
						saveState(-1);
					}
				}
			    // Only levels below currentLevel2 react. The newest one (currentLevel2 - 1) goes
			    // straight to state 15, and earlier ones go through screen 52.
			    if (columnIndex < currentLevel2) {
			        if (columnIndex < currentLevel2  -1) {
			        	showPopup(sprite, false);
			            loadLevel(52);
			            }
			        else {
			        	this.setStackTop(15);
			        	}
			      }
			break;
			
			case 52: // '4'
				if (isAnimationAtEnd()) {
					this.setStackTop(15);
				}
				
				else {
					snapAnimation();
				}
				return;
				
			case 53: // '5'
				if (isAnimationAtEnd()) {
					showPopup(sprite, false);
					this.loadLevel(50);
				}
				
				else {
					snapAnimation();
				}
			break;
			
			case 57: // '9'
			case 58: // ':'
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

	private void handleSelect(Sprite sprite, int cmd, Object param)
	{
		switch (cmd) {
			default:
			break;
			
			case 48: // '0'
			case 50: // '2'
				// Commands are matched by identity, so param must be the same object stored in
				// these fields.
				if (param == cmdRetry) {
					setStackTop(5);
				}
			break;
			
			case 49: // '1'
				if (param == cachedImage) {
					setStackTop(11);
				}
				
				else {
					showPopup(sprite, true);
					loadLevel(48);
				}
			break;
			
			case 51: // '3'
				showPopup(sprite, true);
				loadLevel(50);
			break;
			
			case 52: // '4'
				showPopup(sprite, true);
				loadLevel(51);
			break;
			
			case 53: // '5'
				setStackTop(5);
			break;

			case 28: // '\034'
				if (param == cmdMenu) {
					resetAudio();
					goToNextState(peekValue(), -1);
				}
			break;
		
		case 56: // '8'
			if (param == backCommand) {
				setPending(56, 56);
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
		if (emptyText.length == 0) {
			loadLevel(54);
		}
		
		else {
			// Opens on the newest unlocked level and its page, using the same 8-per-page
			// arithmetic as goToNextState.
			loadLevel(50);
			pageIndex = (currentLevel2 - 1) / 8;
			columnIndex = currentLevel2 - 1;
		}
	}

	private void clearLevelData()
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
		if (isOperatorCommunity() && !busyFlag && pendingSave) {
			pendingSave = false;
			loadLevel(56);
		}
		
		else if (state == 9) {
			loadLevel(48);
		}
		
		else {
			this.pageIndex = (this.currentLevel2 - 1) / 8;
			this.columnIndex = this.currentLevel2 - 1;
			if (!this.hasSavedGame) {
				loadLevel(53);
			}
			
			else {
				
				if (this.levelCleared) {
					pageIndex = (currentLevel2 - 1) / 8;
					columnIndex = currentLevel2 - 1;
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
		currentLevel2 = 1;
		hasSavedGame = false;
		
		pageIndex = (currentLevel2 - 1) / 8;
		columnIndex = currentLevel2 - 1;

		completed = new boolean[32];
		// Sized by fieldCount, so loadLayout must have run before this. completed is fixed at 32
		// entries.
		columnFull = new boolean[fieldCount];
		columnLimits = new int[fieldCount];

		recalcTotal();
	}

	private void loadLayout() {
		int idx = -1;
		int idx0 = -1;
		
		try {
			DataInputStream input = GameMidlet.openResource("/layout.dat");
			
			try {
				
				// readByte is signed, so level counts above 127 come out negative.
				this.fieldCount = input.readByte();
				this.levelLayout = new int[this.fieldCount * 7];
				// The file gives the total cell count, and each cell takes an x byte and a y byte.
				this.cellCoords = new byte[input.readInt() * 2];
				
				// seven entries per layout in levelLayout, cell coordinates as x/y byte pairs in cellCoords
				for (int idx2 = 0; idx2 < this.fieldCount; ++idx2) {
					
					this.levelLayout[++idx] = input.readByte();
					input.readByte();
					int j1 = input.readByte();
					byte abyte1[] = new byte[10];
					byte abyte2[] = new byte[10];
					
					for (int l1 = 0; l1 < 10; ++l1) {
						abyte1[l1] = input.readByte();
					}
					
					for (int i2 = 0; i2 < 10; ++i2) {
						abyte2[i2] = input.readByte();
					}
					
					this.levelLayout[++idx] = this.checksum(abyte1, abyte2);

					int i5 = input.readShort();
					this.levelLayout[++idx] = i5 + j1;
					int firstCell = idx0 + 1;
					
					for (int k4 = 0; k4 < i5; ++k4) {
						this.cellCoords[++idx0] = input.readByte();
						this.cellCoords[++idx0] = input.readByte();
					}
					
					this.levelLayout[++idx] = input.readByte();
					this.levelLayout[++idx] = input.readByte();
					int j3 = input.readByte();
					this.levelLayout[++idx] = j1;
					
					// Of the j3 trailing pairs, only the first j1 are kept. The rest are read and
					// discarded so the stream stays aligned.
					for (int j4 = 0; j4 < j3; ++j4) {
						
						if (j4 < j1) {
							this.cellCoords[++idx0] = input.readByte();
							this.cellCoords[++idx0] = input.readByte();
						}
						
						else {
							input.readByte();
							input.readByte();
						}
					}
					
					this.levelLayout[++idx] = firstCell;
					
					for (int iq = 0; iq < 10; iq++) {
						
					       input.readByte();
					}
				}
				
			}
			
			finally {
				
				input.close();
			}
		
		}
		
		catch (Exception e4) { } 

		// Cell size is read from the width and height fields (+2, +3) of the frame record at
		// offset 7.
		this.cellWidth = Sprite.frameData[this.buttonSprites2.getHeader()[2] + 7 + 2];
		this.cellHeight = Sprite.frameData[this.buttonSprites2.getHeader()[2] + 7 + 3];
	}
	
	
	private void unlockAllLevels()
	{
		// Both counters are set to the full count. The change is persisted unless busyFlag is set.
		this.firstLocked = this.fieldCount;
		this.currentLevel2 = this.fieldCount;
		
		if (!busyFlag) {
			saveState(-1);
		}
	}
	
	
	private Sprite buildLevelMenu(Object object, int second, int third, Object object2, int fifth)
	{
		int ai[] = bestScores;
		if (hasPair) {
			ai = columnLimits;
		}
		
		// A stored value of 0 means no hint text. columnLimits replaces bestScores when hasPair is
		// set.
		if (ai[columnIndex] != 0) {
			char chars[][] = new char[1][];
			chars[0] = Integer.toString(ai[columnIndex]).toCharArray();
			hintTextA = wrapText(font, textAt(198, stringTable, 4), width - 2 * marginX, chars);
		}
		
		else { 
			hintTextA = null;
		}
		
		if (third == 51 && columnIndex < currentLevel2) {
			
			char chars[][] = new char[1][];
			chars[0] = Integer.toString(finalScore).toCharArray();
			hintTextB = wrapText(font, textAt(197, stringTable, 4), width - 2 * marginX, chars);
		}
		
		else {
			hintTextB = null;
		}
		
		blinkTimer = 0;
		buildLevel(third, 1, null, second, fifth, object, object2);
		addLevelEntry(third, 0, new char[0], null, -1);
		Sprite sprite = finishLevel();
		// paintPopup case 1 reads this Integer back as the level to draw.
		sprite.setExtra(new Integer(columnIndex));
		return sprite;
	}

	private Sprite buildMenu(int which)
	{
		Sprite menu = currentScreen;
		
		switch (which) {
			default:
				return menu;
				
			case 49: // '1'
				return buildLevelMenu(this.columnIndex < this.firstLocked ? cachedImage : null, -1, 49, cachedTile, -1);
			
			case 48: // '0'
			case 50: // '2'
				buildLevel(which, 0, textAt(195, stringTable, 4), -2, -1, cachedBoard, cmdRetry);
				// Pages needed to reach the newest level. Example: 17 gives 16/8 + 1 = 3 pages.
				// For screen 50, the last page is preselected.
				int l1 = ((which == 50 ? this.currentLevel2 : this.firstLocked) - 1) / 8 + 1;
				StringBuffer stringbuffer = new StringBuffer();
				int i2 = 0;
				
				for (int j2 = 0; j2 < l1; ++j2) {
					
					stringbuffer.append(textAt(194, stringTable, 4));
					stringbuffer.append(' ');
					stringbuffer.append(j2 + 1);
					this.addLevelEntry(which, j2, stringbuffer.toString().toCharArray(), (char[][])null, -1);
					stringbuffer.delete(0, stringbuffer.length());
				}
				
				menu = finishLevel();
				if (which == 50) {
					menu.setIndex(l1 - 1);
				}
				
				return menu;
				
			case 51: // '3'
				return buildLevelMenu(this.columnIndex < this.currentLevel2 ? cachedImage : null, -2, 51, cachedTile, -1);
				
			case 58: // ':'
				buildLevel(58, 2, null, -2, -3, cachedImage, null);
				if (this.messageText == null) {
					this.addLevelEntry(58, 0, textAt(192, stringTable, 4), null, -1);
				}
				
				else {
					this.addLevelEntry(58, 0, this.messageText, (char[][])null, -1);
				}
				
				menu = finishLevel();
				int k1 = this.columnIndex % 10;
				menu.setExtra(new Integer(k1));
				return menu;
				
			case 57: // '9'
				buildLevel(57, -3, null, -2, -3, cachedImage, null);
				addLevelEntry(57, 0, textAt(190, stringTable, 4), null, -1);
				menu = finishLevel();
				return menu;
				
			case 56: // '8'
				buildLevel(56, -3, null, -1, -1, backCommand, cmdNext);
				if (getOperatorCommunity().equals("CNG")) {
					addLevelEntry(56, 0, textAt(191, stringTable, 4), (char[][])null, -1);
				}
				else {
					addLevelEntry(56, 0, textAt(193, stringTable, 4), (char[][])null, -1);
				}
				
				menu = finishLevel();
				return menu;
				
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
				int s0;
				Object object;
				char chars[];
				if (which == 53) {
					s0 = -1;
					object = cachedTile;
					chars = textAt(196, stringTable, 4);
				}
				
				else if (which == 54) {
					s0 = -3;
					object = null;
					chars = textAt(199, stringTable, 4);
				}
				
				else {
					char chars1[][];
					int i1;
					if (which == 52) {
						s0 = -1;
						object = cachedTile;
						chars1 = helpLines;
						i1 = columnIndex;
					}
					else {
						s0 = -3;
						object = null;
						chars1 = helpLines;
						i1 = columnIndex - 1;
					}
					
					chars = chars1[i1];
				}
				buildLevel(which, 2, null, -2, s0, cachedImage, object);
				addLevelEntry(which, 0, chars, null, -1);
				menu = finishLevel();
				int l = columnIndex % 10;
				menu.setExtra(new Integer(l));
				return menu;
				
			case 28: // '\034'
				menu = createWaitMenu();
				return menu;
				
			     
		}
	}
	

	
	public int width;
	public int height;
	public char labels[][];
	private char currentText[];
	private boolean dirty;
	private short animData[];
	private Sprite currentScreen;
	private int currentLevel;
	private long elapsedTime;
	private Vector levelEntries;
	private Object soundLock;
	public int level;
	public int bonus;
	public Object backBuffer;
	public Object activeHint;
	public boolean paused2;
	public Graphics graphics;
	private boolean busyFlag;
	private char messageText[];
	private int cursorCell;
	private int cursorFrom;
	private int fromX;
	private int bestTotal;
	private int dragMode;
	private int extrasCount;
	private int assetVariant;
	private int bonusCount;
	public static boolean debugMode;
	private int elapsedMs;
	public int cursorX2;
	public int cursorY2;
	public boolean dirty2;
	private char stringTable[][];
	private char helpLines[][];
	private int currentLevel2;
	private int columnLimits[];
	private int finalScore;
	private char hintTextA[][];
	private char hintTextB[][];
	private boolean columnFull[];
	private boolean pendingSave;
	private int pageIndex;
	private int fieldCount;
	private int columnIndex;
	private int firstLocked;
	private boolean levelCleared;
	private boolean hasSavedGame;
	private int bestScores[];
	private byte cellCoords[];
	private int levelLayout[];
	private int cellWidth;
	private int cellHeight;
	private boolean hasPair;
	private int blinkTimer;
	private boolean blinkOn;
	private Slider pageTurnAnimation;
	private Sprite popupNode;
	private int savedCursor;
	private boolean popupLeft;
	private boolean popupActive;
	private int blockHeight;
	private char buttonTexts[][];
	private Sprite font;
	private Sprite buttonSprites2;
	private Sprite buttonMetrics;
	public Object cachedImage;
	public Object cachedTile;
	public Object cachedBoard;
	public Object backCommand;
	public Object cmdNext;
	public Object cmdRetry;
	public Object cmdMenu;
	private char emptyText[];
	private boolean completed[];
	private int marginX;
	private int lineHeight;
	private int buttonHeight;
	

	
}
