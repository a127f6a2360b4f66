package unnamed;

import com.nokia.mid.ui.FullCanvas;

public final class GameCallback extends FullCanvas implements Runnable {
    public int width;
    public int height;
    private int cursorRow;
    public char[][] labels;
    private int keyGroup;
    private int auxState;
    private Object activeSprite;
    private Object activeHint;
    public Object soundLock;
    public boolean paused;
    public Object backBuffer;
    public boolean paused2;
    private char[][] board;
    private int fontHeight;
    private long seed;
    private char[] displayText;
    private int animFrame;
    private Sprite cardSprites;
    private int boardLeft;
    private int[] cardWidths;
    private int boardOriginY;
    private int comboCount;
    private byte[] cellFlags;
    private byte[] cellFlags2;
    private byte[] columnFills;
    private int dragStartX;
    private int dealtCount;
    private byte[] cellGems;
    private int cellStepX;
    private int minRow;
    private int maxCol;
    private int maxRow;
    private int cursorIndex;
    private int bonusPoints2;
    private int bestTotal;
    private int animState;
    private int fadeLimit;
    private int bonusTimer;
    private int bonusPoints;
    private int gameState;
    private int stageCount;
    private static int mode;
    private char[][] hintCells;
    private byte[] cellData;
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
    private Sprite cardImages;
    private int assetVariant;
    private short[] attachedCards;
    private int hintColumn;
    private int pointerX;
    private int pointerY;
    private Sprite mainBank;
    private int backgroundBankFrames;
    private int boardScaleNum;
    private int baseWidth;
    private int rowScaleNum;
    private int rowScaleDen;
    private static boolean cheatMode;
    private int boardCols2;
    private int boardRows;
    private int boardLeft3;
    private int boardOriginY2;
    private boolean allPilesDone;
    private boolean canFinish;
    private int cardTotal;
    private int comboStreak;
    private int lastCardY;
    private int lastFlag;
    private int deckCount;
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
    private int[] animEndX2;
    private int[] animElapsed;
    private int[] animCards;
    private int[] animDelay;
    private int animSlot;
    private int boardSnapshot;
    private int[] rowCounts;
    private int[] colCounts;
    private int[] diagCounts;
    private Slider cardAnimator;
    private Slider dealPlayer;
    private Slider cardBackSprite;
    private boolean hintActive;
    private char[][] hintTextRows;
    private char[][] scoreLines;
    private char[][] bodyRows;
    private char[][] footerRows;
    private char[][] detailRows;
    private char[][] extraLines;
    private char[][] bestLines;
    private char[][] scoreRows;
    private char[][] levelRows;
    private char[][] extraLinesB;
    private int panelHeight;
    private int panelLimit;
    private int[] cellOffsets;
    private int playableCount;
    private int idleCount;
    private boolean[] achievements;
    private boolean[] achievementDone;
    private boolean bonusEnabled;
    public int elapsedTicks;
    public int boardY;
    public int cellSize2;
    public int cellGap;
    private int dialogMode;
    private boolean confirmPending;
    private int confirmCount;
    private int centerX;
    private int centerY;
    private boolean bonusArmed;
    private int bonusTimer2;
    private boolean fullRedraw;
    private int[] itemX;
    private int[] itemY;
    private int[] itemWidth;
    private int[] itemHeight;
    private int itemCount2;
    private boolean dirty2;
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
    public int cursorX2;
    public int cursorY2;
    public boolean dirty3;
    public boolean cursorActive;
    private boolean fastMode;
    private boolean disposed;
    private boolean inputLocked;
    private boolean awaitingDeal;
    private int[] columnLimits;
    private int finalScore;
    private int columnIndex;
    private boolean hasPair;
    private Sprite buttonSprites2;
    public Object cachedImage;
    public Object backCommand;
    public Object cmdNext;
    public Object bgImage;
    public Object boardCache;
    public Object bonusImage;
    private boolean[] completed;
    private int marginX;
    private int lineHeight;

    /**
     * Per-frame update, where delta is the elapsed time. The game state switch only runs while no
     * dialog is open (dialogMode 0). The dialog switch runs once a game exists. The soft key
     * labels are refreshed unless disposed is set.
     */
    private void updateGame(int delta) {
        // && binds tighter than ||, so inputLocked alone is enough to leave. keyBack is only read
        // outside state 10, because case 10 handles it there itself. Both paths skip the rest of
        // the frame, including the soft key refresh.
        if (inputLocked || gameState != 10 && resolveKey(keyBack)) {
            inputLocked = false;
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
                    updateBoard(delta);
                    if (allPilesDone && (resolveKey(hintKey) || resolveKey(14))) {
                        // Keeps dealing until animating turns true, and deals nothing if it is
                        // already true. Each pass reads the last dealt entry, so dealIndex must be
                        // at least 1 after placeCard.
                        do {
                            if (animating) {
                                break;
                            }

                            placeCard(0, true);
                            commitMove(cardFlags[dealIndex - 1], 0);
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

                    // This flush runs once per change of cardCount2. The snapshot blocks a repeat
                    // until more cards exist. Every cell still in an animation slot, and every
                    // card with flag 0, is forced to state 2.
                    if (boardSnapshot != cardCount2 && (resolveKey(hintKey) || resolveKey(14))) {
                        for (int slot = 0; slot < 10; ++slot) {
                            if (animCards[slot] != -1) {
                                setCellState(animCards[slot], (byte) 2);
                                animCards[slot] = -1;
                            }
                        }

                        for (int card = 0; card < cardCount2; ++card) {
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
                                        boardLeft3 + pointerX * boardScaleNum / baseWidth - 2 * getCardWidth(),
                                        boardOriginY2 + pointerY * rowScaleNum / rowScaleDen, 2 * getCardWidth(), getCardHeight()
                                );
                            }
                        }

                        boardSnapshot = cardCount2;
                    }
                    break;
                case 1: {
                    dealPlayer.advance();
                    updateTasks(delta);
                    if (hasPair) {
                        // Queue the first tutorial hint that has not been shown yet.
                        int acted = 0;
                        // At most one tutorial achievement is raised per frame. The checks run in
                        // this order: several paths, then face-up special faces, then attached
                        // faces. cellGap records the card that triggered it.
                        if (pathCount > 1 && !achievementDone[24]) {
                            acted = 1;
                            achievements[24] = true;
                        }

                        for (int card = 0; card < cardCount2 && acted == 0; ++card) {
                            if (cardFlags[card] == 1 && cardFace[card] >= 13) {
                                byte face = cardFace[card];
                                if (face == 13 && !achievementDone[17]) {
                                    acted = 1;
                                    achievements[17] = true;
                                    cellGap = card;
                                } else if (face == 18 && !achievementDone[21]) {
                                    acted = 1;
                                    achievements[21] = true;
                                    cellGap = card;
                                } else if (face == 22 && !achievementDone[22]) {
                                    acted = 1;
                                    achievements[22] = true;
                                    cellGap = card;
                                } else if (face == 21 && !achievementDone[19]) {
                                    acted = 1;
                                    achievements[19] = true;
                                    cellGap = card;
                                } else if (face == 19 && !achievementDone[20]) {
                                    acted = 1;
                                    achievements[20] = true;
                                    cellGap = card;
                                } else if (face == 20 && !achievementDone[23]) {
                                    acted = 1;
                                    achievements[23] = true;
                                    cellGap = card;
                                } else if ((face == 15 || face == 16 || face == 17) && !achievementDone[18]) {
                                    acted = 1;
                                    achievements[18] = true;
                                    cellGap = card;
                                }
                            }
                        }

                        for (int path = 0; path < pathCount && acted == 0; ++path) {
                            if (cardFace[attachedCards[path]] == 14 && !achievementDone[27]) {
                                acted = 1;
                                achievements[27] = true;
                            }
                        }

                        // Achievement 6 is raised when nothing is animating and no face-up card
                        // (flag 1) can be played anywhere.
                        if (!achievementDone[6] && !animating) {
                            int playable = 0;

                            for (int card = 0; card < cardCount2; ++card) {
                                if (cardFlags[card] == 1 && matchesAny(card)) {
                                    playable = 1;
                                }
                            }

                            if (playable == 0) {
                                achievements[6] = true;
                            }
                        }
                    } else {
                        // This is an assignment, not a set, so the flag turns false again once
                        // achievementDone[28] is true.
                        achievements[28] = !achievementDone[28];
                    }

                    int levelMode = getLevelMode();
                    int acted = 1;
                    switch (levelMode) {
                        case 0:
                            if (resolveKey(0)) {
                                // cursorX2 == -9 means no free cell is selected. It only steps
                                // from -9 while animating, where -9 + 1 = -8 wraps to 0. Otherwise
                                // the key switches to mode 1.
                                if (cursorX2 != -9 && cursorX2 + 1 < freeCells.length || animating) {
                                    ++cursorX2;
                                    // After the increment, an index equal to freeCells.length is
                                    // kept, but hintTarget is left unchanged.
                                    if (cursorX2 > freeCells.length || cursorX2 == -8) {
                                        cursorX2 = 0;
                                    }

                                    if (cursorX2 < freeCells.length) {
                                        hintTarget = freeCells[cursorX2];
                                    }
                                    break;
                                }

                                cursorX2 = -9;
                                setLevelMode(1);
                            } else if (resolveKey(17)) {
                                cursorX2 = -9;
                                findHint(2, cardValues[hintTarget], cardSuits[hintTarget], hintTarget);
                            } else if (resolveKey(18)) {
                                cursorX2 = -9;
                                findHint(3, cardValues[hintTarget], cardSuits[hintTarget], hintTarget);
                            } else if (resolveKey(15)) {
                                cursorX2 = -9;
                                findHint(0, cardValues[hintTarget], cardSuits[hintTarget], hintTarget);
                            } else if (resolveKey(16)) {
                                cursorX2 = -9;
                                findHint(1, cardValues[hintTarget], cardSuits[hintTarget], hintTarget);
                            } else if (resolveKey(14)) {
                                // A card that matches nothing does nothing here. The only
                                // exception is achievement 8, raised on the first level when
                                // hasPair is set.
                                if (!matchesAny(hintTarget) && !cheatMode) {
                                    if (hasPair && cardTotal == 0 && !achievementDone[8]) {
                                        achievements[8] = true;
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
                                        if (canMatch(hintTarget, path) || cheatMode) {
                                            ++matches;
                                            lastMatch = path;
                                            if (firstMatch == -1) {
                                                firstMatch = path;
                                            }
                                        }
                                    }

                                    // Face 18 never opens the path chooser. With several matching
                                    // paths it goes straight to the last one found.
                                    if (matches > 1 && cardFace[hintTarget] != 18) {
                                        hintColumn = firstMatch;
                                        setLevelMode(2);
                                        cursorY2 = 0;
                                        if (hasPair) {
                                            achievements[25] = !achievementDone[25];
                                        }
                                        break;
                                    }

                                    saveMove(hintTarget, lastMatch);
                                    break;
                                }

                                saveMove(hintTarget, 0);
                            } else if (resolveKey(hintKey)) {
                                triggerSpecialMove();
                            } else {
                                acted = 0;
                            }
                            break;
                        case 1:
                            if (resolveKey(0)) {
                                if (freeCells.length > 0) {
                                    cursorX2 = 0;
                                    hintTarget = freeCells[cursorX2];
                                    setLevelMode(0);
                                }
                            } else if (resolveKey(14)) {
                                placeCard(0, false);
                                int nearest;
                                // Only when animating does the cursor jump back to the card
                                // nearest the pointer, together with mode 0.
                                if (animating && (nearest = findNearestCard(pointerX, pointerY, -9)) != -1) {
                                    hintTarget = nearest;
                                    setLevelMode(0);
                                }
                            } else if (resolveKey(hintKey)) {
                                triggerSpecialMove();
                            } else if (resolveKey(17)) {
                                findHint(2, pointerX, pointerY, -1);
                            } else if (resolveKey(18)) {
                                findHint(3, pointerX, pointerY, -1);
                            } else if (resolveKey(15)) {
                                findHint(0, pointerX, pointerY, -1);
                            } else if (resolveKey(16)) {
                                findHint(1, pointerX, pointerY, -1);
                            } else {
                                acted = 0;
                            }
                            break;
                        case 2:
                            // cursorY2 counts time spent in mode 2 and is clamped at 0.
                            cursorY2 += delta;
                            if (cursorY2 < 0) {
                                cursorY2 = 0;
                            }

                            acted = 0;
                            if (!resolveKey(17) && !resolveKey(16)) {
                                if (!resolveKey(18) && !resolveKey(15)) {
                                    if (resolveKey(14)) {
                                        saveMove(hintTarget, hintColumn);
                                        setLevelMode(0);
                                    } else if (resolveKey(hintKey) && bestScore > 0) {
                                        --bestScore;
                                        dirty2 = true;
                                        setLevelMode(0);
                                    }
                                    break;
                                }

                                // Steps forward before testing, so it always leaves the current
                                // path, wrapping from pathCount - 1 to 0. The loop ends only when
                                // some path passes canMatch, as more than one did when mode 2 was
                                // entered, or when cheatMode is on.
                                for (int found = 0; found == 0; found = !canMatch(hintTarget, hintColumn) && !cheatMode ? 0 : 1) {
                                    ++hintColumn;
                                    if (hintColumn >= pathCount) {
                                        hintColumn = 0;
                                    }
                                }
                            } else {
                                // Same walk in the other direction, wrapping from 0 to pathCount -
                                // 1.
                                for (int found = 0; found == 0; found = !canMatch(hintTarget, hintColumn) && !cheatMode ? 0 : 1) {
                                    --hintColumn;
                                    if (hintColumn < 0) {
                                        hintColumn = pathCount - 1;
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
                                hintActive = false;
                            }
                        }
                    } else {
                        rowCounts[7] = 1;
                        colCounts[7] = 0;
                        hintActive = false;
                    }

                    int pending = 0;

                    for (int card = 0; card < cardCount2 && pending == 0; ++card) {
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

                        for (int card = 0; card < cardCount2 && canFinish; ++card) {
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
                        cardAnimator.start(2, 0, 0, true);
                        setState(7);
                    } else {
                        setState(1);
                    }

                    refreshFreeCells();
                    int nearest;
                    if ((nearest = findNearestCard(cardValues[hintTarget], cardSuits[hintTarget], hintTarget)) != -1) {
                        hintTarget = nearest;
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
                            if (hasPair && !achievementDone[11]) {
                                achievements[11] = true;
                            }

                            placeCard(0, false);
                            break;
                        }

                        // The clamp keeps the count from going negative. For example, 12 - 9 gives
                        // 3 gems, while 9 - 12 gives none.
                        int remaining = Math.max(dragStartX - dealtCount, 0);

                        for (int gem = 0; gem < remaining; ++gem) {
                            placeGem(nextGem());
                        }

                        setState(9);
                        bonusTimer = 4000;
                        break;
                    }

                    setState(9);
                    bonusTimer = 4000;
                    break;
                case 5:
                    updateGame3(delta);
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
                    hintColumn = 0;
                    lastCardY = 0;
                    comboStreak = 1;
                    lastFlag = 0;
                    deckCount = 0;
                    cardTiles = new short[10];
                    cardOrder = new int[10];
                    animFrames = new short[10][dealCount];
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
                    animEndX2 = new int[10];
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
                    animSlot = -1;
                    stageCount = 0;
                    cellOffsets = new int[10];
                    playableCount = 0;

                    // Collects the indices of positive cellData entries in order. cellOffsets has
                    // 10 entries, so at most 10 entries may be positive.
                    for (int cell = 0; cell < cellData.length; ++cell) {
                        if (cellData[cell] > 0) {
                            cellOffsets[playableCount] = cell;
                            ++playableCount;
                        }
                    }

                    idleCount = 0;
                    bonusPoints2 = 1;
                    activeSprite = null;
                    activeHint = bgImage;
                    achievements = new boolean[32];
                    this.dialogMode = 0;
                    // width / 32 and height / 32.
                    centerX = width >> 5;
                    centerY = height >> 5;
                    startNewGame();
                    resetDealCounters();
                    shuffleCards();
                    assignJokers();
                    attachedCards = new short[dealCount];

                    for (int path = 0; path < attachedCards.length; ++path) {
                        attachedCards[path] = -1;
                    }

                    matchByValue = false;
                    matchBySuit = false;
                    recalcTotal();
                    counterPad = Sprite.frameData[cardImages.getHeader()[2] + 1680 + 2];
                    soundRight = Sprite.frameData[cardImages.getHeader()[2] + 1680 + 3];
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
                    boardLeft3 = width - boardWidth >> 1;
                    // The board must clear the larger of the header and twice the bottom bar. If
                    // it does not fit, it is pinned to the top instead of centered.
                    int freeHeight = height - Math.max(getHeaderHeight(), (bottomBarHeight << 1) + 0);
                    if (boardHeight < freeHeight) {
                        boardOriginY2 = freeHeight - boardHeight >> 1;
                    } else {
                        boardOriginY2 = 0;
                    }

                    rowCounts[7] = 1;
                    diagCounts[7] = 4000;
                    hintActive = false;
                    achievementDone = new boolean[32];
                    // This is a per-game copy of the persistent flags. Only the loss path in state
                    // 9 copies it back into completed.
                    System.arraycopy(completed, 0, achievementDone, 0, 32);
                    // Captured at game start, so earning achievement 8 during this game does not
                    // change it.
                    bonusEnabled = achievementDone[8];
                    hintTarget = 0;
                    confirmPending = false;
                    confirmCount = 0;
                    itemX = new int[30];
                    itemY = new int[30];
                    itemWidth = new int[30];
                    itemHeight = new int[30];
                    itemCount2 = 0;
                    dirty2 = true;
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
                    if (hintTextRows == null) {
                        short frameMargin = Sprite.frameData[buttonSprites2.getHeader()[2] + 231 + 2];
                        int inset = Math.max(width >> 7, frameMargin) + marginX;
                        int textWidth = width - (inset << 1);
                        char[] title = textAt(173, hintCells, 3);
                        StringBuffer scoreBuffer;
                        (scoreBuffer = new StringBuffer()).append(textAt(177, hintCells, 3));
                        scoreBuffer.append(new StringBuffer().append(" ").append(lastCardY).toString());
                        char[] scoreText = scoreBuffer.toString().toCharArray();
                        StringBuffer bonusBuffer;
                        (bonusBuffer = new StringBuffer()).append(textAt(175, hintCells, 3));
                        bonusBuffer.append(new StringBuffer().append(" ").append(bonusPoints).toString());
                        char[] bonusText = bonusBuffer.toString().toCharArray();
                        StringBuffer totalBuffer;
                        (totalBuffer = new StringBuffer()).append(textAt(181, hintCells, 3));
                        totalBuffer.append(new StringBuffer().append(" ").append(lastCardY + bonusPoints).toString());
                        char[] totalText = totalBuffer.toString().toCharArray();
                        char[] noteText = textAt(178, hintCells, 3);
                        char[] comboText = textAt(179, hintCells, 3);
                        char[] deckText = textAt(180, hintCells, 3);
                        char[] highScoreTitle;
                        char[] highScoreText;
                        // Only in this branch is the score written into columnLimits and the high
                        // scores updated. fastMode adds the two high score blocks.
                        if (cursorActive) {
                            highScoreTitle = textAt(185, hintCells, 3);
                            columnLimits[columnIndex] = lastCardY + bonusPoints;
                            updateHighScores();
                            fastMode = true;
                            StringBuffer bestBuffer;
                            (bestBuffer = new StringBuffer()).append(textAt(182, hintCells, 3));
                            bestBuffer.append(new StringBuffer().append(" ").append(finalScore).toString());
                            highScoreText = bestBuffer.toString().toCharArray();
                        } else {
                            highScoreTitle = "".toCharArray();
                            highScoreText = "".toCharArray();
                            fastMode = false;
                        }

                        hintTextRows = wrapText(mainBank, title, textWidth, (char[][]) null);
                        StringBuffer levelBuffer = new StringBuffer();
                        // Splits cardTotal into 1-based group and level. For example, 19 gives
                        // group 19 / 8 + 1 = 3 and level 19 - 16 + 1 = 4.
                        int group = cardTotal / 8;
                        int level = cardTotal - group * 8;
                        group++;
                        level++;
                        levelBuffer.append(textAt(174, hintCells, 3));
                        levelBuffer.append(new StringBuffer().append(" ").append(group).append("  ").toString());
                        levelBuffer.append(textAt(176, hintCells, 3));
                        levelBuffer.append(new StringBuffer().append(" ").append(level).toString());
                        char[] levelText = levelBuffer.toString().toCharArray();
                        scoreLines = wrapText(mainBank, levelText, textWidth, (char[][]) null);
                        bodyRows = wrapText(mainBank, scoreText, textWidth, (char[][]) null);
                        footerRows = wrapText(mainBank, bonusText, textWidth, (char[][]) null);
                        detailRows = wrapText(mainBank, totalText, textWidth, (char[][]) null);
                        bestLines = wrapText(mainBank, noteText, textWidth, (char[][]) null);
                        if (fastMode) {
                            extraLines = wrapText(mainBank, highScoreTitle, textWidth, (char[][]) null);
                        }

                        char[] comboLabel = new StringBuffer().append(comboStreak).append("x").toString().toCharArray();
                        // The combo label is measured and its width plus 5 px is reserved, so the
                        // combo text wraps beside it. The deck label below works the same way.
                        int comboWidth = mainBank.measureText(comboLabel, 0, comboLabel.length) + 5;
                        scoreRows = wrapText(mainBank, comboText, textWidth - comboWidth, (char[][]) null);
                        char[] deckLabel = Integer.toString(deckCount + 1).toCharArray();
                        int deckWidth = mainBank.measureText(deckLabel, 0, deckLabel.length) + 5;
                        levelRows = wrapText(mainBank, deckText, textWidth - deckWidth, (char[][]) null);
                        if (fastMode) {
                            extraLinesB = wrapText(mainBank, highScoreText, textWidth, (char[][]) null);
                        }

                        // This counts wrapped lines, not pixels.
                        panelHeight = hintTextRows.length + levelRows.length + scoreRows.length + bodyRows.length + footerRows.length + detailRows.length
                                + bestLines.length + scoreLines.length;
                        if (fastMode) {
                            panelHeight += extraLinesB.length + extraLines.length;
                        }

                        panelLimit = height - lineHeight - getMenuOffsetX();
                        startAnimation(panelLimit, panelHeight, mainBank.getCellWidth() + 3, 0, true);
                        dirty3 = true;
                        diagCounts[3] = 300;
                        rowCounts[3] = 1;
                    }

                    if (resolveKey(14) || resolveKey(hintKey)) {
                        // The threshold is 10 stages with the high score blocks and 9 without.
                        // Pressing before that jumps stageCount to 11, past both thresholds, so
                        // the next press acts.
                        if (stageCount > (fastMode ? 10 : 9)) {
                            if (isAnimationAtEnd()) {
                                stepBackAnimation();
                                dirty3 = false;
                                setStackTop(14);
                                break;
                            }

                            snapAnimation();
                            updateAnimation();
                            break;
                        }

                        stageCount = 11;
                        break;
                    }

                    if (resolveKey(16) && !isAnimationAtEnd()) {
                        ++stageCount;
                    }
                    updateAnimation();
                    break;
                case 9:
                    fullRedraw = true;
                    // The won and lost paths differ. Only the lost path shows dialog 184 and
                    // writes the achievements back into completed.
                    if (allPilesDone) {
                        fadeLimit = 5;
                        if (resolveKey(14) || matchesBoard(delta) || resolveKey(hintKey)) {
                            if (hasPair) {
                                initMenu();
                                setState(11);
                            } else {
                                setStackTop(10);
                            }
                        }
                        break;
                    }

                    fadeLimit = 4;
                    if (resolveKey(14) || matchesBoard(delta) || resolveKey(hintKey)) {
                        showDialog(184, hintCells, 3, (char[][]) null);
                        fadeLimit = 6;
                        setState(10);
                        // Achievement 8 is only persisted if it was already done when the game
                        // started.
                        if (bonusEnabled) {
                            achievementDone[8] = true;
                        }

                        System.arraycopy(achievementDone, 0, completed, 0, 32);
                    }
                    break;
                case 10:
                    if (resolveKey(hintKey)) {
                        stepBackAnimation();
                        dirty3 = false;
                        fadeLimit = -2;
                        confirmSelection();
                    } else if (resolveKey(keyBack)) {
                        stepBackAnimation();
                        dirty3 = false;
                        fadeLimit = -2;
                        if (hasPair) {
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
                        if (bonusTimer2 < 250) {
                            bonusTimer2 += delta;
                        }

                        if (bonusTimer2 >= 250) {
                            if (bonusArmed) {
                                bonusArmed = false;
                                bonusTimer2 = 0;
                                if (allPilesDone) {
                                    setState(8);
                                }

                                switchScreen(5);
                            } else {
                                setState(1);
                                fullRedraw = true;
                            }
                        }
                    }
                    break;
            }
        }

        if (state != 6 && achievements != null) {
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
                            dirty3 = false;
                            showMessage();
                        } else {
                            dialogMode = 0;
                            stepBackAnimation();
                            dirty3 = false;
                            if (cellSize2 == 1) {
                                achievements[2] = true;
                                dialogMode = 4;
                            } else if (cellSize2 == 3) {
                                achievements[4] = true;
                                dialogMode = 4;
                            } else if (cellSize2 == 6) {
                                achievements[7] = true;
                                dialogMode = 4;
                            } else if (cellSize2 == 13) {
                                achievements[14] = true;
                                dialogMode = 4;
                            } else if (cellSize2 == 15) {
                                achievements[16] = true;
                                dialogMode = 4;
                            }

                            // 13 also matches the achievement 14 branch above. The later test
                            // wins, so 13 ends in dialogMode 7 with cellSize2 set to -1.
                            if (cellSize2 == 17 || cellSize2 == 18 || cellSize2 == 19 || cellSize2 == 20 || cellSize2 == 21 || cellSize2 == 23) {
                                cellSize2 = -1;
                                dialogMode = 6;
                            }

                            if (cellSize2 == 10 || cellSize2 == 12 || cellSize2 == 13 || cellSize2 == 11) {
                                cellSize2 = -1;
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
                        if (!achievementDone[1]) {
                            achievements[1] = true;
                            dialogMode = 4;
                        } else if (achievementDone[2] && !achievementDone[3]) {
                            achievements[3] = true;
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
                        if (!achievementDone[15]) {
                            achievements[15] = true;
                            dialogMode = 4;
                        }
                    }
                    break;
                case 6:
                case 7:
                    if (elapsedTicks >= boardY || resolveKey(14)) {
                        // cellSize2 == -1 means no follow-up, so the dialog closes. Otherwise it
                        // returns to the confirm dialog.
                        if (cellSize2 == -1) {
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
            Object rightKey = bgImage;
            if (dialogMode != 0) {
                leftKey = cachedImage;
            } else if (gameState == 8) {
                leftKey = cachedImage;
            } else if (gameState == 1) {
                // This reads as (redoRemaining <= 0 && mode != 2) || bestScore <= 0 ||
                // allPilesDone.
                if (redoRemaining <= 0 && mode != 2 || bestScore <= 0 || allPilesDone) {
                    leftKey = null;
                } else {
                    leftKey = bonusImage;
                }
            } else if (gameState == 5) {
                if (animState == 7) {
                    leftKey = cachedImage;
                } else {
                    leftKey = null;
                }
            } else if (gameState != 9 && gameState != 0 && gameState != 12 && gameState != 4) {
                if (gameState == 10) {
                    leftKey = backCommand;
                    rightKey = cmdNext;
                }
            } else {
                leftKey = cachedImage;
            }

            // The corner is redrawn only when the label object changes. itemX is null until case 6
            // has run, so nothing is queued before the first game.
            if (activeSprite != leftKey) {
                activeSprite = leftKey;
                if (itemX != null) {
                    addDirtyRect(0, height - getMenuOffsetX(), getMenuOffsetY(), getMenuOffsetX());
                }
            }

            if (activeHint != rightKey) {
                activeHint = rightKey;
                if (itemX != null) {
                    addDirtyRect(
                            width - getMenuOffsetY(), height - getMenuOffsetX(),
                            getMenuOffsetY(), getMenuOffsetX()
                    );
                }
            }
        }
    }
}
