package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that runs the card board. Board positions are kept in board units and mapped to pixels as
 * boardLeft3 + x * boardScaleNum / baseWidth and boardOriginY2 + y * rowScaleNum / rowScaleDen.
 * For example, x = 20 with a 240/120 scale lands 40 pixels right of boardLeft3.
 */
public final class GameCallback extends FullCanvas implements Runnable {
   public int width;
   public int height;
   public char[][] labels;
   private int boardOffset;
   private int keyGroup;
   private int spareValue;
   private char[] currentText;
   private char[] altText;
   public int level;
   public Player[] sounds;
   public Object backBuffer;
   private int flashTimer;
   private int fontHeight;
   private int cellSize;
   private int averageValue;
   private boolean averageDirty;
   private int[] cardWidths;
   private int boardOriginY;
   private int dealtCount;
   private byte[] cellGems;
   private int cellStepX;
   private int cellStepY;
   private int cellPixelW;
   private int cellPixelH;
   private int minCol;
   private int minRow;
   private int maxCol;
   private int maxRow;
   private int cursorIndex;
   private int bonusPoints2;
   private boolean gameOver;
   private int fromX;
   private int bestTotal;
   private int boardLeft2;
   private int boardTop2;
   private int gameState;
   private int stageCount;
   public static boolean debugMode;
   private byte[] cardValues;
   private byte[] cardSuits;
   private byte[] cardFace;
   private byte[] cardSuit;
   private byte[] cardFlags;
   private boolean matchByValue;
   private boolean matchBySuit;
   private boolean savedFlagC;
   private int initialCount;
   private int dealCount;
   private int pathCount;
   private int remainingDeal;
   private boolean animating;
   private int dealIndex;
   private int hintTarget;
   private int cardCount2;
   private byte[] cardX;
   private byte[] cardY;
   private short[] attachedCards;
   private int pointerX;
   private int pointerY;
   private int autoPlayMode;
   private int autoPlayLevel;
   private int boardScaleNum;
   private int baseWidth;
   private int rowScaleNum;
   private int rowScaleDen;
   private Image backgroundImage;
   private int frameIndex;
   private int boardLeft3;
   private int boardOriginY2;
   private boolean allPilesDone;
   private boolean canFinish;
   private int cardTotal;
   private int comboStreak;
   private int lastCardY;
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
   /**
    * Index into the ten-entry history ring (cardTiles, cellMarks, cellColors and the arrays beside
    * them). Stepping back below 0 wraps to 9.
    */
   private int historyTop;
   private int bestScore;
   private int redoRemaining;
   private int[] hintTimes;
   private int[] hintIndexes;
   /**
    * The anim* arrays hold ten slots. A slot is free when animCards holds -1, and animEndX2 stores
    * the kind that decides how the slot is drawn and what happens on arrival.
    */
   private int[] animStartX;
   private int[] animStartY;
   private int[] animEndX;
   private int[] animEndY;
   private int[] animEndX2;
   private int[] animElapsed;
   private int[] animCards;
   private int[] animDelay;
   private int animSlot;
   private int animTarget;
   private int animSource;
   private int boardSnapshot;
   /**
    * Eight timed tasks share these arrays: rowCounts is the state (1 counting, 3 due, 2 idle),
    * colCounts the elapsed time and diagCounts the threshold.
    */
   private int[] rowCounts;
   private int[] colCounts;
   private int[] diagCounts;
   private Slider cardAnimator;
   private Slider cardBackSprite;
   private int hintIndex;
   private boolean hintActive;
   private Random random;
   private int[] cellOffsets;
   private int playableCount;
   private int idleCount;
   private boolean[] achievements;
   private boolean[] achievementDone;
   public int dealIndex2;
   public int index;
   private int dialogMode;
   private int[] menuCornersX;
   private int[] menuCornersY;
   private int[] menuPolyX;
   private int[] menuPolyY;
   private boolean bonusArmed;
   private int bonusTimer2;
   private boolean fullRedraw;
   private boolean dirty2;
   public int[] freeCells;
   public int cursorX2;
   private boolean fastMode;
   private boolean awaitingDeal;
   private char[][] stringTable;
   private char[][] helpLines;
   private int currentLevel2;
   private int[] columnLimits;
   private boolean[] columnFull;
   private int fieldCount;
   private int firstLocked;
   private int[] bestScores;
   private char[][] fieldNames;
   private boolean hasPair;
   private Sprite buttonSprites2;
   public Object boardCache;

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

         if(hasPair && lastFlag >= 2 & !achievementDone[10]) {
            achievements[10] = true;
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
         if(hasPair && !achievementDone[12] && achievementDone[10]) {
            achievements[12] = true;
         }

         ++comboStreak;
         addScore(1);
      }

      if(lastFlag > 0) {
         ++comboStreak;
      }

      if(allPilesDone) {
         ++comboStreak;
      }

      lastCardY += comboStreak;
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

      if(hasPair && idleCount > 0 && !achievementDone[13]) {
         achievements[13] = true;
      }

      // The number of gems placed by this move is stored with the history entry, so undo can call
      // undoMove that many times.
      cellColors[historyTop] = (byte)idleCount;
      idleCount = 0;
   }

   private boolean canAutoPlay() {
      return hasPair && autoPlayLevel != 0 && autoPlayMode != 0;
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
      return cellOffsets[Math.abs(random.nextInt()) % playableCount];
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
            setAnimation(0, (int) cardX[0], (int) cardY[0], pointerX, pointerY, card, 3, 30);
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
            diagCounts[2] = 100;
            hintTarget = card;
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
               if(boardSnapshot == cardCount2) {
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

                  for(int k = 0; k < cardCount2; ++k) {
                     if(cardFlags[k] == 1) {
                        allClear = 0;
                     }

                     if(cardFlags[k] == 4) {
                        setCellState(k, (byte) 1);
                     }
                  }

                  if(allClear != 0 && hasPair && cardTotal == 0 && !achievementDone[0]) {
                     achievements[0] = true;
                  }

                  if(allClear != 0 && hasPair && cardTotal == 24 && !achievementDone[26]) {
                     achievements[26] = true;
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
                  for(k = 0; k < cardCount2; ++k) {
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
                     addDirtyRect(boardLeft3 + cardX[pathCount - 1] * boardScaleNum / baseWidth, boardOriginY2 + cardY[pathCount - 1] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
                     --pathCount;
                     ++placed;
                  }

                  this.setAnimation(0, (int)cardX[placed], (int)cardY[placed], (int)cardValues[card], (int)cardSuits[card], card, 4, 160);
               } else {
                  rowCounts[2] = 1;
                  colCounts[2] = 0;
               }
               break;
            case 3:
               // Without fastMode, stage 7 is skipped: 6 goes straight to 8.
               if(!fastMode && stageCount == 6) {
                  stageCount += 2;
               } else {
                  ++stageCount;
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
                     this.setAnimation(placed, (int)cardX[slot], (int)cardY[slot], (int)cardX[0], (int)cardY[0], card, 5, 160);
                     ++placed;
                  }
               }

               card = (int)attachedCards[animSlot];
               this.setAnimation(placed, (int)cardX[animSlot], (int)cardY[animSlot], (int)cardX[0], (int)cardY[0], card, 5, 160);

               for(slot = 0; slot < pathCount; ++slot) {
                  this.addDirtyRect(boardLeft3 + cardX[slot] * boardScaleNum / baseWidth, boardOriginY2 + cardY[slot] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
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
                  for(placed = 0; placed < dealCount; ++placed) {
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
               hintActive = true;
               hintIndex = -9;

               for(placed = 0; placed < cardCount2 && hintIndex == -9; ++placed) {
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
         this.setAnimation(slot, pointerX, pointerY, (int)cardValues[boardSnapshot], (int)cardSuits[boardSnapshot], boardSnapshot, 0, 225);
         ++boardSnapshot;
         ++dealIndex;
         --remainingDeal;
         this.addDirtyRect(boardLeft3 + pointerX * boardScaleNum / baseWidth - 2 * getCardWidth(), boardOriginY2 + pointerY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight());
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
      animEndX2[slot] = kind;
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
               switch(animEndX2[k]) {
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
                     this.commitMove(cardFlags[dealIndex - 1], 0);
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
                  this.comboStreak = this.hintIndexes[historyTop];
                  --historyTop;
                  if(historyTop < 0) {
                     historyTop = 9;
                  }

                  this.dealIndex = (short)animCards[k];
                  ++remainingDeal;
                  addDirtyRect(boardLeft3 + pointerX * boardScaleNum / baseWidth - 2 * getCardWidth(), boardOriginY2 + pointerY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight());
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
                  this.lastCardY = hintTimes[historyTop];
                  this.comboStreak = hintIndexes[historyTop];
                  this.lastFlag = cellScores[historyTop];
                  if(this.canAutoPlay()) {
                     this.bonusPoints2 = cellGroups[historyTop];
                     byte undoCount = cellColors[historyTop];

                     for(int n = 0; n < undoCount; ++n) {
                        this.undoMove();
                     }
                  }

                  --historyTop;
                  if(historyTop < 0) {
                     historyTop = 9;
                  }

                  this.rebuildFreeCellList();
                  this.setState(1);
                  this.fullRedraw = true;
               }

               // Kind-5 slots stay occupied after arrival until task 6 frees them.
               if(animEndX2[k] != 5) {
                  animCards[k] = -1;
               }

               // Any arrival stops task 4 if it was counting.
               if(rowCounts[4] == 1) {
                  rowCounts[4] = 2;
               }
            } else {
               switch(animEndX2[k]) {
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
            int px = pointerX;
            int py = pointerY;
            this.addDirtyRect(boardLeft3 + px * boardScaleNum / baseWidth, boardOriginY2 + py * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());

            for(int k = 0; k < pathCount; ++k) {
               byte pathX = cardX[k];
               byte pathY = cardY[k];
               this.addDirtyRect(boardLeft3 + pathX * boardScaleNum / baseWidth, boardOriginY2 + pathY * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
            }
            break;
         default:
            this.addDirtyRect(boardLeft3 + value * boardScaleNum / baseWidth, boardOriginY2 + suit * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
            break;
      }

      // State 4 is a temporary mark and leaves dirty2 unset.
      if(state != 4) {
         dirty2 = true;
      }

   }

   private void attachCard(int slot, short card) {
      attachedCards[slot] = card;
      this.addDirtyRect(boardLeft3 + cardX[slot] * boardScaleNum / baseWidth, boardOriginY2 + cardY[slot] * rowScaleNum / rowScaleDen, getCardWidth(), getCardHeight());
   }

   private void drawAnimations(Graphics graphics, int offX, int offY) {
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
            switch(animEndX2[k]) {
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
            if(remainingDeal < 2 && dealtCount == 0) {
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

   private void onSoftKey() {
      if(gameState == 1 && dialogMode == 0) {
         canFinish = true;
         this.setState(4);
      }

   }

   /**
    * Cycles 0, 1, 2 and forces a full redraw.
    */
   private void advanceFrame() {
      ++frameIndex;
      if(frameIndex > 2) {
         frameIndex = 0;
      }

      fullRedraw = true;
   }

   /**
    * Two passes with the same test: the first sizes freeCells exactly, the second fills it, so
    * both conditions must stay equal. cursorX2 = -9 clears the cursor.
    */
   private void rebuildFreeCellList() {
      int count = 0;
      int k = 0;

      while(true) {
         if(k >= cardCount2) {
            freeCells = new int[count];
            k = 0;

            int out;
            for(out = 0; k < cardCount2; ++k) {
               if((cardFlags[k] == 1 || cardFlags[k] == 4) && matchesAny(k)) {
                  int slot = out++;
                  freeCells[slot] = k;
               }
            }

            cursorX2 = -9;
            return;
         }

         if((cardFlags[k] == 1 || cardFlags[k] == 4) && matchesAny(k)) {
            ++count;
         }

         ++k;
      }
   }

   private static void drawHighlight(Graphics graphics, int x, int y, int length) {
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
      return Sprite.frameData[buttonSprites2.getHeader()[2] + 35 + 3];
   }

   private int getMenuOffsetY() {
      return Sprite.frameData[buttonSprites2.getHeader()[2] + 35 + 2];
   }

   private void initMenu() {
      if(Settings.defaultOff) {
         debugMode = true;
      }

      menuCornersX = new int[4];
      menuCornersY = new int[4];
      menuPolyX = new int[4];
      menuPolyY = new int[4];
      bonusTimer2 = 0;
      bonusArmed = true;
      // Entry 9 (offset 63) gives the half width and half height. The button is centred at
      // width/2, half the content height above the bottom. Corners 0, 1, 2, 3 are top-left,
      // top-right, bottom-left, bottom-right.
      int midX = width >> 1;
      int top = height - (contentHeight() >> 1);
      short halfW = Sprite.frameData[buttonSprites2.getHeader()[2] + 63 + 2];
      short halfH = Sprite.frameData[buttonSprites2.getHeader()[2] + 63 + 3];
      menuCornersX[0] = midX - halfW;
      menuCornersY[0] = top - halfH;
      menuCornersX[1] = midX + halfW;
      menuCornersY[1] = top - halfH;
      menuCornersX[3] = midX + halfW;
      menuCornersY[3] = top + halfH;
      menuCornersX[2] = midX - halfW;
      menuCornersY[2] = top + halfH;
      menuPolyX[0] = boardLeft2;
      menuPolyY[0] = boardTop2;
      menuPolyX[1] = boardLeft2 + getBankOffsetA();
      menuPolyY[1] = boardTop2;
      menuPolyX[3] = boardLeft2 + getBankOffsetA();
      menuPolyY[3] = boardTop2 + getBankOffsetB();
      menuPolyX[2] = boardLeft2;
      menuPolyY[2] = boardTop2 + getBankOffsetB();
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
         hintActive = false;
      }

   }

   private void drawBackground(Graphics graphics) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(backgroundImage, 0, 0, 20);
   }

   private static void clearGameLoaded() {
      debugMode = false;
   }

   /**
    * Only kinds 6, 7 and 10 do anything, and the result is always true. For kind 10, arrays still
    * missing after loadLayout are created with fieldCount entries, with names as empty arrays
    * rather than null.
    */
   private boolean loadResourcesFor(int kind) {
      if(kind == 7) {
         firstLocked = 1;
         currentLevel2 = 1;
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
}
