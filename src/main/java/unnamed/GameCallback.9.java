package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCallback extends FullCanvas implements Runnable {
   public int width;
   public int height;
   private int cursorRow;
   private int boardSize;
   public char[][] labels;
   private int boardOffset;
   public Player[] sounds;
   public Object soundLock;
   public boolean paused;
   public Thread gameThread;
   private int frameCount;
   private Vector undoStack;
   private int fontHeight;
   public Graphics graphics;
   private boolean busyFlag;
   private MenuLayer cardSprites;
   private int boardLeft;
   private int boardTop;
   private int languageIndex;
   private int[] cardWidths;
   private int boardOriginY;
   private int fractionMs;
   private int comboCount;
   private byte[] cellFlags;
   private byte[] cellFlags2;
   private byte[] columnFills;
   private int dragStartX;
   private int dealtCount;
   private int maxRow;
   private int bonusPoints2;
   private int hasExtras;
   private int bonusPoints;
   private int gameState;
   private int savedGameState;
   private static int mode;
   private byte[] cellData;
   private byte[] gridHeaderB;
   private int cardCount;
   private byte[] cardValues;
   private byte[] cardSuits;
   private byte[] cardFace;
   private byte[] cardSuit;
   private byte[] cardFlags;
   private boolean matchByValue;
   private boolean matchBySuit;
   private boolean savedFlagC;
   private int initialCount;
   private int pathCount;
   private int remainingDeal;
   private boolean animating;
   private int dealIndex;
   private int hintTarget;
   private int cardCount2;
   private MenuLayer cardImages;
   private MenuLayer buttonSprites;
   private int assetVariant;
   private byte[] cardX;
   private byte[] cardY;
   private short[] attachedCards;
   private int pointerX;
   private int pointerY;
   private MenuLayer backgroundBank;
   private int backgroundBankFrames;
   private int boardScaleNum;
   private int baseWidth;
   private int rowScaleNum;
   private int rowScaleDen;
   private int bgFrameStart;
   private int bgFrameEnd;
   private int bgFrameMid;
   private int frameIndex;
   private static boolean cheatMode;
   private int boardLeft3;
   private int boardOriginY2;
   private boolean allPilesDone;
   private boolean canFinish;
   private int cardTotal;
   private int comboStreak;
   private int lastCardY;
   private int lastFlag;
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
   private int historyTop;
   private int bestScore;
   private int redoRemaining;
   private int[] hintTimes;
   private int[] hintIndexes;
   private int animSlot;
   private int animTarget;
   private int animSource;
   private Slider cardAnimator;
   private Random random;
   private boolean[] achievements;
   private boolean[] achievementDone;
   public int elapsedTicks;
   private boolean bonusArmed;
   private int clipLeft;
   private int clipRight;
   private int clipTop;
   private int clipBottom;
   private boolean fullRedraw;
   private boolean dirty2;
   private int barLeftGap;
   private int barRightGap;
   private int barStep;
   private int hintIconWidth;
   private int leftWidthB;
   private int leftWidthD;
   private int rightWidthA;
   private int rightWidthB;
   private int redoIconHeight;
   private int levelIconHeight;
   private int bottomBarHeight;
   private int counterPad;
   private boolean awaitingDeal;
   private boolean hasPair;
   private MenuLayer bodyMetrics;
   public Object boardCache;
   public Object bonusImage;
   public Object cmdRetry;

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
         for(k = 0; (byte)k < cellData[sameCard]; ++k) {
            for(int j = 0; (byte)j < 13; ++cardIndex) {
               cardFace[cardIndex] = (byte)j;
               cardSuit[cardIndex] = (byte)sameCard;
               ++j;
            }
         }
      }

      // Special cards: face 13 and up, suit 10
      for(sameCard = 0; sameCard < 10; ++sameCard) {
         for(int k = 0; (byte)k < gridHeaderB[sameCard]; ++cardIndex) {
            cardFace[cardIndex] = (byte)(13 + sameCard);
            cardSuit[cardIndex] = 10;
            ++k;
         }
      }

   }

   private void resetDealCounters() {
      for(int i = 0; i < cardCount; ++i) {
         cardFlags[i] = 0;
      }

      dealIndex = 0;
      remainingDeal = cardCount;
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
         if(allPilesDone && !hasPair) {
            setBestScore(cardTotal, lastCardY + bonusPoints, false);
            if(!busyFlag) {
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
      for(int k = cardIndex + 1; k < cardCount2 && cardIndex + 1 < cardCount2 && !foundBlocking; ++k) {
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
         overlap1 = top2 >= top1 & top2 < bottom1 || top2 + height2 >= top1 & top2 + height2 <= bottom1;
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
            slopeLimit2 = 7168;
         } else {
            slopeLimit1 = 8192000;
            slopeLimit2 = 1;
         }

         bestDist = Integer.MAX_VALUE;

         for(int dx = 0; dx < cardCount2; ++dx) {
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
            // inside the card loop, so with cardCount2 == 0 it is never reached.
            if(!animating) {
               int deckDx = pointerX - startX;
               int deckDy = pointerY - startY;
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
         hintTarget = bestIdx;
         setLevelMode(0);
      } else if(bestIdx == -9) {
         setLevelMode(1);
      }

      if(hasPair) {
         checkSpecialPair();
      }

   }

   private void checkSpecialPair() {
      // The check runs only in mode 0 with a card, not the deal pile, as target. It sets the
      // achievement when target and pile faces are 0 and 12 in either order.
      if(hasPair && !achievementDone[9] && mode == 0 && hintTarget != -9) {
         byte targetFace = cardFace[hintTarget];

         for(int i = 0; i < pathCount; ++i) {
            if(cardFace[attachedCards[i]] == 0 && targetFace == 12 || cardFace[attachedCards[i]] == 12 && targetFace == 0) {
               achievements[9] = true;
            }
         }
      }

   }

   private int getCardWidth() {
      return MenuLayer.table[bodyMetrics.getHeader()[2] + 378 + 2];
   }

   private int getCardHeight() {
      return MenuLayer.table[bodyMetrics.getHeader()[2] + 378 + 3];
   }

   private int getHudIconHeight() {
      return MenuLayer.table[cardImages.getHeader()[2] + 1806 + 3];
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
            cellGroups[historyTop] = bonusPoints2;
            hintIndexes[historyTop] = comboStreak;
         }

         ++dealIndex;
         --remainingDeal;
         // The dirty area spans two card widths to the left of the deal pile, where the
         // remaining-count text is drawn.
         addDirtyRect(boardLeft3 + ((pointerX * boardScaleNum) / baseWidth) - 2 * this.getCardWidth(), boardOriginY2 + ((pointerY * rowScaleNum) / rowScaleDen), 2 * this.getCardWidth(), this.getCardHeight());
         // Once the pile is empty, this method and drawDealCounter do nothing.
         animating = remainingDeal == 0;
         lastFlag = 0;
         lastBonus = -128;
         if(!isRollover) {
            setAnimation(0, pointerX, pointerY, cardX[rolloverCard], cardY[rolloverCard], dealIndex - 1, 2, 30 * (rolloverCard + 1));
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

   private void drawCards(Graphics g, int boardLeft, int boardTop) {
      for(int i = 0; i < pathCount; ++i) {
         short cardIdx;
         if((cardIdx = attachedCards[i]) != -1) {
            // Board units are scaled to pixels. For example, with boardScaleNum 3 and baseWidth 2,
            // cardX 10 lands 15 pixels right of boardLeft. Empty slots (-1) are skipped.
            this.paintCard(g, boardLeft + ((cardX[i] * boardScaleNum) / baseWidth), boardTop + ((cardY[i] * rowScaleNum) / rowScaleDen), cardFace[cardIdx], cardSuit[cardIdx], false, false, false, false);
         }
      }

   }

   private void drawDealCounter(Graphics g, int boardLeft, int boardTop, boolean focused) {
      if(!animating) {
         int drawX = boardLeft + ((pointerX * boardScaleNum) / baseWidth);
         int drawY = boardTop + ((pointerY * rowScaleNum) / rowScaleDen);
         // The top deal card is shown face up only while the face-20 power-up is active.
         if(savedFlagC) {
            this.paintCard(g, drawX, drawY, cardFace[dealIndex], cardSuit[dealIndex], true, focused, false, false);
         } else {
            this.paintCardBack(g, drawX, drawY);
         }

         // An extra stack frame is drawn for more than 10 cards and a smaller one for 6 to 10.
         // Nothing extra is drawn for 5 or fewer.
         if(remainingDeal > 10) {
            cardImages.drawFrame(g, 210, -1, drawX, drawY);
         } else if(remainingDeal > 5) {
            cardImages.drawFrame(g, 209, -1, drawX, drawY);
         }

         char[] remainingChars = Integer.toString(remainingDeal).toCharArray();
         int remainingWidth = backgroundBank.measureText(remainingChars, 0, remainingChars.length);
         // The count text ends 3 pixels left of the pile. 4 | 16 is LEFT | TOP anchoring.
         int textX = boardLeft - (2 + 1 + remainingWidth);
         int textY = boardTop + (this.getCardHeight() - backgroundBankFrames >> 1);
         backgroundBank.drawText(g, remainingChars, 0, remainingChars.length, textX + ((pointerX * boardScaleNum) / baseWidth), textY + ((pointerY * rowScaleNum) / rowScaleDen), 4 | 16);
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
      hintTimes[historyTop] = lastCardY;
      hintIndexes[historyTop] = comboStreak;
      cellGroups[historyTop] = bonusPoints2;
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

      int targetX = cardX[this.animSlot];
      int targetY = cardY[this.animSlot];
      setAnimation(0, cardValues[cardIndex], cardSuits[cardIndex], targetX, targetY, cardIndex, 1, 160);
      animSource = cardIndex;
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
   private boolean flagBlockedCards() {
      boolean flagged = false;

      for(int i = 0; i < cardCount2; ++i) {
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
      for(int i = 0; i < cardCount; ++i) {
         int j = Math.abs(this.random.nextInt()) % cardCount;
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
    * Face 14 goes to index cardCount2, the first card past the board. Other specials are swapped
    * with a random board card that is not special. There must be at least one such board card, or
    * the retry loop does not end.
    */
   private void assignJokers() {
      for(int i = 0; i < cardCount; ++i) {
         if(cardSuit[i] == 10) {
            if(cardFace[i] == 14) {
               this.swapCards(i, cardCount2);
            } else {
               int j = 0;

               for(boolean needsRetry = true; needsRetry; needsRetry = cardSuit[j] == 10) {
                  j = Math.abs(this.random.nextInt()) % cardCount2;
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

      for(int i = 0; i < cardCount2; ++i) {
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
         comboStreak += 3;
         addRandomCards(3);
         break;
      case 16:
         comboStreak += 5;
         addRandomCards(5);
         break;
      case 17:
         comboStreak += 7;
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
      // skips repainting. dirty2 forces a repaint anyway.
      if(!fullRedraw && clipBottom < height - ((bottomBarHeight << 1) + 0)) {
         barsVisible = false;
      }

      if(barsVisible || dirty2) {
         int barY = height - bottomBarHeight;
         int contentW = this.contentWidth();
         int contentX = width - contentW >> 1;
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

         for(tileX = contentW + contentX + 1; (nextX = tileX + step) < width - this.getMenuOffsetY() - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, barY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, width - this.getMenuOffsetY() - barRightGap - 1, barY);
         // While frameIndex is positive, fixed values are shown instead of the live multiplier and
         // score. The icons are also forced on: frameIndex 1 shows the suit and value icons, and 2
         // shows the other two.
         char[] multiplierText = ((frameIndex > 0 ? 100 + comboStreak : comboStreak) + "x").toCharArray();
         backgroundBank.drawText(g, multiplierText, 0, multiplierText.length, contentX + contentW + ((contentX - this.getMenuOffsetY() - backgroundBank.measureText(multiplierText, 0, multiplierText.length)) >> 1) + 0, barY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
         char[] scoreText = Integer.toString(bestScore).toCharArray();
         int scoreWidth = counterPad + backgroundBank.measureText(scoreText, 0, scoreText.length);
         int menuOffset = this.getMenuOffsetY();
         int leftSpan = contentX - this.getMenuOffsetY();
         backgroundBank.drawText(g, scoreText, 0, scoreText.length, menuOffset + ((leftSpan - scoreWidth) >> 1) + counterPad, barY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
         cardImages.drawFrame(g, 240, -1, menuOffset + ((leftSpan - scoreWidth) >> 1), barY + (bottomBarHeight - backgroundBankFrames >> 1));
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

         for(; (nextX = tileX + step) < width - barRightGap - 1; tileX = nextX, step = barStep) {
            buttonSprites.drawFrame(g, bgFrameMid, -1, nextX, topY);
         }

         buttonSprites.drawFrame(g, bgFrameEnd, -1, width - barRightGap - 1, topY);
         // Active power-up icons are laid out right to left in the left half of the top bar
         int iconX = 1 + iconSpan / 2;
         if(savedFlagC && frameIndex != 1 || frameIndex == 2) {
            bodyMetrics.drawFrame(g, 15, -1, iconX + (iconSpan / 2 - hintIconWidth) / 2, topY + (bottomBarHeight - rightWidthA >> 1));
            iconX -= iconSpan / 2;
         }

         if(matchBySuit && frameIndex != 2 || frameIndex == 1) {
            bodyMetrics.drawFrame(g, 17, -1, iconX + (iconSpan / 2 - redoIconHeight) / 2, topY + (bottomBarHeight - redoIconHeight >> 1));
            iconX -= iconSpan / 2;
         }

         if(matchByValue && frameIndex != 2 || frameIndex == 1) {
            int valueIcon = 14;
            if(languageIndex == 1) {
               valueIcon = 55;
            }

            bodyMetrics.drawFrame(g, valueIcon, -1, iconX + (iconSpan / 2 - leftWidthB) / 2, topY + (bottomBarHeight - rightWidthB >> 1));
            iconX -= iconSpan / 2;
         }

         if(pathCount > initialCount && frameIndex != 1 || frameIndex == 2) {
            bodyMetrics.drawFrame(g, 16, -1, iconX + (iconSpan / 2 - leftWidthD) / 2, topY + (bottomBarHeight - levelIconHeight >> 1));
         }

         String scoreString = Integer.toString(frameIndex > 0 ? 9999 : lastCardY);
         char[] scoreChars = scoreString.toCharArray();
         int scoreTextWidth = backgroundBank.measureText(scoreChars, 0, scoreChars.length);
         backgroundBank.drawText(g, scoreChars, 0, scoreChars.length, contentX + contentW + ((contentX - scoreTextWidth) >> 1), topY + (bottomBarHeight - backgroundBankFrames >> 1), 4 | 16);
      }

      int previewX = width - this.contentWidth() >> 1;
      if(this.canAutoPlay()) {
         boolean touchingCard = true;
         if(!fullRedraw) {
            touchingCard = rectsOverlap(previewX, previewX + this.contentWidth(), height - this.contentHeight(), height, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop) || rectsOverlap(clipLeft, clipRight, clipTop, clipBottom, previewX, height - this.contentHeight(), this.contentWidth(), this.contentHeight());
         }

         if(touchingCard || dirty2) {
            // The preview is not painted in state 11 while the bonus is armed. dirty2 is cleared
            // either way once the preview area is handled.
            if(gameState != 11 || !bonusArmed) {
               paintPreview(g, previewX, height);
            }

            dirty2 = false;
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
      return MenuLayer.table[bodyMetrics.getHeader()[2] + big * 7 + toggledState];
   }
}
