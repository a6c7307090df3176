package PSOL;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

    static Player musicPlayer = null;
    static int[] slotValues = new int[8];
    public static boolean invincible = false;
    public static int animationSpeed = 2;
    public static int pause;
    public static int savedLevel = 0;
    public static int delay;
    public static int tries;
    public static int state = 0;
    public static boolean gameOver;
    public static boolean dragging;
    public static boolean confirmPending;
    public static boolean cardDrawn;
    public static int cursorX;
    public static GameApp app;
    public static int gameMode;
    public static int levelIndex;
    public static int[] cardValues;
    public static int delay2;
    public static int moveState;
    public static int[] columnCounts;
    public static int[] columnCounts2;
    public static int[][] handCards;
    public static int[][][] boardCells;
    public static int boardSize;
    public static int[][][] bankStacks;
    public static int[] heldCards;
    public static int emptyPileCount;
    public static int fadeStep;
    public static int[] pendingCards;
    public static int dealCountdown, dealRows, discardCount;
    public static int[] columnOffsets, blockedFlags;
    public static int animStep;
    public static Random random;
    public static int deckRemaining, animTick, animTarget, animStep2, exitFlag,
            activeColumn, activeRow, moveFlag, dragMode, scrollX, dragCount,
            columnX, sourceColumn, targetColumn, currentX2, currentY2,
            shakeAmount, flashTimer, bonusPoints, bonusTimer, dragOrigin,
            autoFlag, handOpen, score, bonusTimer2, deckState, hintCounter, flashTimer2;
    public static boolean autoSort;
    public static int cardWidth, cardHeight, bufferX, bufferY,
            cellSize, boardLeft, boardTop, boardOriginX, foundationY,
            baseX, baseY, cardGap, hudY;

    /**
     * Picks the next cursor target for input code dir, 0 to 8, starting from sourceColumn, then
     * lets computeTarget place and animate it. targetColumn starts equal to sourceColumn, so a
     * case that finds nothing leaves the cursor where it is.
     */
    private static void moveCursor(int dir) {
        int initialColumn = sourceColumn;

        targetColumn = sourceColumn;
        switch(dir) {
            case 0: {
                if (sourceColumn == -1) {
                    break;
                }
                if (sourceColumn < boardSize) {
                    if (gameMode == 9) {
                        targetColumn = 72;
                    } else if (dragCount > 0) {
                        if (gameMode == 8) {
                            targetColumn = nextFilledFoundation(0);
                        } else {
                            targetColumn = 8;
                        }
                    } else if (gameMode != 8) {
                        targetColumn = 72;
                    }
                }
                break;
            }
            case 1: {
                if (sourceColumn == -1) {
                    targetColumn = 72;
                    if (gameMode == 8) {
                        targetColumn = 72+2;
                    }
                } else if (sourceColumn < boardSize) {
                    if (gameMode == 9) {
                        int endCol = findPrevColumn(sourceColumn-1);
                        if (endCol != -1) {
                            targetColumn = endCol;

                        } else {
                            endCol = findPrevColumn(7-1);
                            if (endCol != -1) {
                                targetColumn = endCol;
                            } else {
                                targetColumn = 72;
                            }
                        }
                    } else {
                        if (dragCount == 0) {
                            int i = sourceColumn-1;
                            while (i >= 0) {
                                // When nothing is held, empty columns, whose first cell lacks bit
                                // 1, are skipped. The search wraps to the last occupied column,
                                // and if none is occupied the target stays unchanged.
                                if ((boardCells[i][0][0]&1) != 0) {
                                    break;
                                }
                                i--;
                            }
                            if (i > -1) {
                                targetColumn = i;

                            } else {
                                i = boardSize;
                                while ( --i >= 0) {
                                    if ((boardCells[i][0][0]&1) != 0) {
                                        break;
                                    }
                                }
                                if (i > -1) {
                                    targetColumn = i;
                                }
                            }
                        } else {
                            // While holding cards every column is accepted, so the move just steps
                            // one column and wraps.
                            targetColumn = sourceColumn-1;
                            if (targetColumn < 0) {
                                // wrap around
                                targetColumn = boardSize-1;
                            }
                        }
                    }
                } else if (sourceColumn == 72) {
                    if (dragCount == 0) {
                        handOpen = 1;
                    }
                } else if (sourceColumn > (72+2)) {
                    if (dragCount != 0) {
                        // Subtracting 72+2 gives the slot index passed to the search, 1 to 3 in
                        // this branch.
                        int endPos = prevFilledFoundation(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = prevOpenFoundation(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else if (sourceColumn == (72+2)) {
                    if (dragCount != 0) {
                        int endPos = prevFilledFoundation(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = prevOpenFoundation(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else {
                    if (dragCount == 0) {
                        // Suit pile positions are (i << 4)+8, so shifting right by 4 recovers the
                        // pile index: 40 gives 2.
                        int endPos = prevSuitPileX(sourceColumn >> 4);
                        if (endPos > -1) {
                            targetColumn = endPos;
                        } else if (gameMode == 8) {
                            endPos = prevOpenFoundation(4);
                            if (endPos != -1) {
                                targetColumn = endPos;
                            }
                        } else {
                            targetColumn = 72;
                            handOpen = 0;
                        }
                    } else {
                        handOpen = 0;
                        if (gameMode == 8) {
                            targetColumn = prevFilledFoundation(4);
                        } else {
                            targetColumn = 72;
                        }
                    }
                }
                break;
            }
            case 2: {
                if (sourceColumn == -1) {
                    int endPos;
                    if (dragCount == 0 && (endPos = nextSuitPileX(0)) != -1) {
                        targetColumn = endPos;
                    }
                } else if (sourceColumn < boardSize) {
                    if (gameMode == 9) {
                        int endCol = findNextColumn(sourceColumn+1);
                        if (endCol != -1) {
                            targetColumn = endCol;
                        } else {
                            endCol = findNextColumn(0);
                            if (endCol != -1) {
                                targetColumn = endCol;
                            } else {
                                targetColumn = 72;
                            }
                        }
                    } else {
                        if (dragCount == 0) {
                            int i = sourceColumn+1;
                            while (i < boardSize) {
                                if ((boardCells[i][0][0]&1) != 0) {
                                    break;
                                }
                                i++;
                            }
                            if (i < boardSize) {
                                targetColumn = i;
                            } else {
                                i = 0;
                                while (i < boardSize) {
                                    if ((boardCells[i][0][0]&1) != 0) {
                                        break;
                                    }
                                    i++;
                                }
                                if (i > -1) {
                                    targetColumn = i;
                                }
                            }
                        } else {
                            targetColumn = sourceColumn+1;
                            if (targetColumn >= boardSize) {
                                // wrap around
                                targetColumn = 0;
                            }
                        }
                    }
                } else if (sourceColumn == 72 || sourceColumn == (72+5)) {
                    if (gameMode != 9) {
                        int endPos;
                        if (handOpen == 1) {
                            if (autoFlag > 0) {
                                handOpen = 0;
                            } else if ((endPos = nextSuitPileX(0)) > -1) {
                                targetColumn = endPos;
                            }
                        } else {
                            if ((endPos = nextSuitPileX(0)) > -1) {
                                targetColumn = endPos;
                            } else if (dragCount == 1) {
                                targetColumn = 8;
                            }
                        }
                    } else if (handOpen == 1) {
                        if (autoFlag > 0) {
                            handOpen = 0;
                        }
                    }
                } else if (sourceColumn >= (72+2)
                        && sourceColumn < (72+5)) {
                    if (dragCount != 0) {
                        int endPos = nextFilledFoundation(sourceColumn-(72+2)+1);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = nextOpenFoundation(sourceColumn-(72+2)+1);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else {
                    if (dragCount == 0) {
                        // Looks for the next occupied pile in bankStacks after the current one. An
                        // index of 4 means none was found.
                        int i = (sourceColumn >> 4)+1;
                        while (i <= 3) {
                            if ((bankStacks[i][0][0]&1) != 0) {
                                break;
                            }
                            i++;
                        }
                        if (i < 4) {
                            targetColumn = (i << 4)+8;
                        } else if (gameMode == 8 &&
                                (i = nextOpenFoundation(0)) > -1) {
                            targetColumn = i;
                        }
                    } else if (gameMode == 8) {
                        targetColumn = nextFilledFoundation(0);
                    }
                }
                break;
            }
            case 3: {
                if (gameMode == 9) {
                    int endCol = findNextColumn(0);
                    if (endCol != -1) {
                        targetColumn = endCol;
                    } else {
                        targetColumn = 72;
                    }
                } else {
                    switch(sourceColumn) {
                    case 72:
                        if (gameMode == 7) {
                            targetColumn = findNearestPile(3);
                        } else if (handOpen == 1) {
                            targetColumn = findNearestPile(0);
                        } else {
                            targetColumn = findNearestPile(1);
                        }
                        break;
                    case 72+2:
                    case 72+3:
                    case 72+4:
                    case 72+5:
                        // The four slots from 72+2 map to indexes 0 to 3, and the suit piles map
                        // to boardSize-4 to boardSize-1.
                        targetColumn = findNearestPile(sourceColumn-(72+2));
                        break;
                    case 8:
                        targetColumn
                                = findNearestPile(boardSize-4);
                        break;
                    case 8+16:
                        targetColumn
                                = findNearestPile(boardSize-3);
                        break;
                    case 8+32:
                        targetColumn
                                = findNearestPile(boardSize-2);
                        break;
                    case 8+48:
                        targetColumn
                                = findNearestPile(boardSize-1);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (gameMode == 9) {
                    int endCol = findNextColumn(0);
                    if (endCol != -1) {
                        targetColumn = endCol;
                    } else {
                        targetColumn = 72;
                    }
                } else {
                    if (dragCount == 0) {
                        int i = 0;
                        while (i < boardSize) {
                            if ((boardCells[i][0][0]&1) != 0) {
                                break;
                            }
                            i++;
                        }
                        if (i < boardSize) {
                            targetColumn = i;
                        } else {
                            targetColumn = 72;
                        }
                    } else {
                        targetColumn = 0;
                    }
                }
                break;
            }
            case 5: {
                if (dragCount == 0) {
                    int i = boardSize-1;
                    while (i >= 0) {
                        if ((boardCells[i][0][0]&1) != 0) {
                            break;
                        }
                        i--;
                    }
                    if (i > -1) {
                        targetColumn = i;
                    }
                } else {
                    targetColumn = boardSize-1;
                }
                break;
            }
            case 6: {
                if (dragCount == 0) {
                    if (gameMode == 8) {
                        int endPos = nextOpenFoundation(0);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    } else {
                        if (dealCountdown == 0) {
                            handOpen = 0;
                        } else {
                            handOpen = 1;
                        }
                        targetColumn = 72;
                    }
                } else if (dragCount == 1 && sourceColumn == 72) {
                    handOpen = 1;
                    targetColumn = 72;
                }
                break;
            }
            case 7: {
                if (gameMode == 9 || gameMode == 7) {
                    if (gameMode == 7) {
                        handOpen = 1;
                        targetColumn = 72;
                    }
                    break;
                }
                if (dragCount > 0) {
                    if (gameMode == 8) {
                        // A held card fits its suit pile when it is one above the pile's top
                        // value. An empty pile takes only a card whose low bits are 1. In both
                        // cases 8 is set and computeTarget redirects it to the right suit pile.
                        int suit = (heldCards[0]&0x30) >> 4;
                        if (columnCounts[suit] > 0) {
                            if (bankStacks[suit][columnCounts[suit]-1][1]+1 == heldCards[0]) {
                                targetColumn = 8;
                            } else {
                                targetColumn = nextFilledFoundation(0);
                            }
                        } else {
                            if (1 == heldCards[0]
                                    || 0x11 == heldCards[0]
                                    || 0x21 == heldCards[0]
                                    || 0x31 == heldCards[0]) {
                                targetColumn = 8;
                            } else {
                                targetColumn = nextFilledFoundation(0);
                            }
                        }
                    } else {
                        targetColumn = 8;
                    }
                } else {
                    int endPos = prevSuitPileX(4);
                    if (endPos > -1) {
                        targetColumn = endPos;
                    }
                }
                break;
            }
            case 8: {
                if (dragCount == 0) {
                    if (gameMode == 8) {
                        int endPos = nextOpenFoundation(0);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    } else {
                        handOpen = 1;
                        targetColumn = 72;
                    }
                } else if (dragCount == 1 && targetColumn == sourceColumn) {
                    if (gameMode == 8) {
                        targetColumn = nextFilledFoundation(0);
                    } else {
                        targetColumn = 72;
                    }
                }
                break;
            }
        }
        computeTarget(initialColumn);
    }

    /**
     * Turns targetColumn into pixel coordinates bonusPoints and bonusTimer and starts the cursor
     * animation from the current position. Target codes are -1, board columns 0 to boardSize-1,
     * 72, 72+2 to 72+5, and (i << 4)+8 for bankStacks pile i from 0 to 3.
     */
    private static void computeTarget(int initialColumn) {
        if (targetColumn == 72 && autoFlag == 0) {
            if (dragCount == 0) {
                handOpen = 1;
            }
        }
        if (sourceColumn < boardSize && gameMode != 9) {
            // When blockedFlags is set for the column being left, one frame is drawn with dragMode
            // 0 before dragMode goes back to 1.
            if (blockedFlags[sourceColumn] > 0) {
                activeColumn = sourceColumn;
                dragMode = 0;
                drawFrame();
                dragMode = 1;
            }
        }
        if (targetColumn == -1) {
            bonusPoints = baseX+cardGap;
            bonusTimer = baseY+hudY;
        } else if (targetColumn < boardSize) {
            if (gameMode == 9) {
                bonusPoints = 106
                        + ((targetColumn-columnCounts2[targetColumn])*15)
                        +cardGap+(cardWidth>>2)+5;
                bonusTimer = boardTop+((targetColumn+columnCounts2[targetColumn])*16)+5;
            } else {
                if (gameMode == 7) {
                    // skip ahead to the next column whose first cell is occupied
                    int limit;
                    // Advances with wrap-around, at most boardSize+1 times, until it reaches a
                    // column whose first cell is occupied.
                    for (limit = 0; (boardCells[targetColumn][0][0]&1) == 0
                            && limit <= boardSize; limit++) {
                        targetColumn = (targetColumn+1) % boardSize;
                    }
                    if (limit == boardSize) {
                        return;
                    }
                }

                if (gameMode != 9 && blockedFlags[targetColumn] > 0) {
                    activeColumn = targetColumn;
                }
                // Columns are cardWidth+bufferY apart. Outside mode 8, column 2 lies at
                // 10+2*(28+4)+7 = 81.
                bonusPoints = boardLeft+targetColumn*
                        (cardWidth+bufferY)+cardGap;
                bonusTimer = boardTop+hudY;
                // Bit 1 of the first cell marks an occupied column. The cursor then sits
                // columnOffsets[targetColumn] below the top, less one card height.
                if ((boardCells[targetColumn][0][0]&1) != 0) {
                    bonusTimer += columnOffsets[targetColumn]-cardHeight;
                    if (dragCount > 0) {
                        bonusTimer += 12;
                    }
                    if (dragCount != 0) {
                        bonusPoints += 4;
                    }
                } else {
                    bonusPoints += 4;
                }
            }
        } else if (targetColumn == 72) {
            // While holding cards picked up elsewhere, a move onto 72 is refused. The target
            // reverts to where the cursor started and no animation state is entered.
            if (dragCount != 0 && dragOrigin != 72
                    && !confirmPending
                    && gameMode != 7) {
                targetColumn = initialColumn;
                return;
            } else {
                bonusPoints = baseX+cardGap
                            +4;
                bonusTimer = baseY+hudY;
                if (handOpen == 0) {
                    // With the hand closed, the cursor moves one card slot right, 28+4 = 32 pixels
                    // outside mode 8.
                    bonusPoints += cardWidth+bufferY;
                }
                if (dragCount > 0 && autoFlag == 1
                        && autoSort) {
                    bonusPoints += 2;
                }
            }
        } else if (targetColumn >= (72+2)) {
            bonusPoints = baseX+3+cardGap+(cardWidth+bufferY)*
                    (targetColumn-(72+2));
            bonusTimer = baseY+hudY;
        } else {
            // With cards held, any suit-pile target is redirected to the pile of the held card's
            // suit, bits 4 and 5 of heldCards[0]. 0x25 gives suit 2 and target (2 << 4)+8 = 40.
            // moveCursor relies on this when it sets 8 as a placeholder.
            if (dragCount > 0) {
                int suit = (heldCards[0]&0x30)>>4;
                targetColumn = (suit << 4)+8;
            }
            int pos = targetColumn >> 4;
            bonusPoints = boardOriginX+
                    pos*(cardWidth+bufferY)+cardGap+4;
            bonusTimer = foundationY+hudY;
            if (dragCount == 0) {
                bonusPoints -= 4;
            }
        }
        // Held cards are drawn 4 pixels right and 2 down, so the cursor follows them.
        if (dragCount > 0) {
            bonusPoints += 4;
            bonusTimer += 2;
        }
        // remember where the cursor animation starts
        shakeAmount = currentX2;
        flashTimer = currentY2;
        // One animation step per 25 pixels along the longer axis, minus one. A 60-pixel move gives
        // 60/25-1 = 1 step. A short non-zero move gives -1 and is raised to 1, while a zero move
        // leaves -1.
        animTarget = Math.max(Math.abs(bonusPoints-shakeAmount),
                Math.abs(bonusTimer-flashTimer))/25;
        animTarget--;
        if (animTarget < 0) {
            if (bonusPoints != shakeAmount
                    || bonusTimer != flashTimer) {
                // animation required
                animTarget = 1;
            }
        }
        setScreenState(6);
    }

    private static void animateCursor() {
        if (animStep2 > 0 && animTarget != 0) {
            // Multiplies before dividing, so integer division does not lose the fraction at each
            // step. With animTarget 4, animStep2 3 and a 100-pixel move, the offset is (4-3)*100/4
            // = 25.
            currentX2 = shakeAmount+
                    (animTarget-animStep2)*
                            (bonusPoints-shakeAmount)/animTarget;
            currentY2 = flashTimer+
                    (animTarget-animStep2)*
                            (bonusTimer-flashTimer)/animTarget;
        } else {
            currentX2 = bonusPoints;
            currentY2 = bonusTimer;
            // sourceColumn takes the new target only once the animation has finished, so
            // moveCursor still reads the old position while the cursor is moving.
            sourceColumn = targetColumn;
        }
        animStep2--;
        drawFrame();
    }

    /**
     * Sets the layout constants for gameMode. A full reset also resets the cursor, counters and
     * piles for a new game. Mode 8 uses 8 columns of smaller cards, the other modes 7 columns.
     */
    private static void resetBoard(boolean full) {
        animTick = 0;
        columnX = 0;
        activeRow = 1;
        exitFlag = 0;
        hintCounter = 0;
        if (gameMode == 8) {
            cardWidth = 25;
            cardHeight = 38;
            bufferY = 3;
            bufferX = 3;

            boardLeft = 9;
            boardTop = 54;
            boardOriginX = 127;
            foundationY = 4;
            baseX = 3;
            baseY = 4;
            cardGap = 1;
            hudY = 11;
            boardSize = 8;
            boardTop = 54;
            if (full) {
                sourceColumn = 0;
                targetColumn = 0;
                // In mode 8 the cursor starts over board column 0. The other modes start it on 72.
                currentX2 = boardLeft+cardGap+4;
                currentY2 = boardTop+hudY+72;
                emptyPileCount = 4;
            }
        } else {
            cardWidth = 28;
            cardHeight = 43;
            bufferY = 4;
            bufferX = 5;
            cellSize = 4;

            boardLeft = 10;
            boardOriginX = 103;
            foundationY = 9;
            switch(gameMode) {
            case 6:
                boardTop = 68;
                baseX = 10;
                baseY = 9;
                break;
            case 7:
                boardTop = 68;
                baseX = 90;
                baseY = 9;
                boardOriginX = 0;
                break;
            case 9:
                boardTop = 20;
                baseX = 3;
                baseY = 10;
                boardOriginX = 60;
                break;
            }
            cardGap = 7;
            hudY = 20;
            boardSize = 7;
            if (full) {
                sourceColumn = 72;
                targetColumn = 72;
                currentX2 = baseX+cardGap+4;
                currentY2 = baseY+hudY;
                dealCountdown = 24;
                dealRows = 24;
                if (gameMode == 9) {
                    discardCount = 0;
                    fadeStep = 0;
                    pendingCards[1] = -1;
                    pendingCards[0] = -1;
                }
            }
        }
        if (full) {
            dragOrigin = -1;
            dragCount = 0;
            animStep = 0;
            // Only the first boardSize entries are cleared, 8 in mode 8 and 7 otherwise.
            for (int i = 0; i < boardSize; i++) {
                columnCounts2[i] = 0;
                blockedFlags[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                columnCounts[i] = 0;
            }
            levelIndex = 0;
            moveState = 0;
            deckState = 0;
            handOpen = 1;
            flashTimer2 = 0;
            score = 0;
            delay2 = 0;
            bonusTimer2 = -1;
        } else {
            // A partial reset sets animStep from the level. levelIndex 2 gives 4*3 = 12, and mode
            // 7 at level 8 gives 36-1 = 35.
            animStep = 4*(levelIndex+1);
            if (gameMode == 7 && levelIndex == 8) {
                animStep--;
            }
        }
        dragging = false;
        cursorX = -1;
        moveFlag = 1;
        scrollX = -1;
    }

    // One step of the deal animation; animStep2 counts down from 40 to 0.
    private static void dealNextCard() {
        // Every index below assumes animTarget holds 40, the starting value of animStep2, so
        // animTarget-animStep2 runs from 0 to 40 as the deal proceeds. Changing either start value
        // shifts every dealt column and row.
        switch(animStep2) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Steps 3 to 0 visit the four suit piles. Step 3 gives 40-3-37 = 0, position 8,
                // and step 0 gives (3 << 4)+8 = 56.
                activeColumn = ((animTarget-animStep2-37) << 4)+8;
                break;
            case 4:
                activeColumn = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Sets bit 2 on the diagonal cell [k][k], the last card dealt to each column. Step
                // 11 gives k = 40-11-29 = 0 and step 5 gives k = 6.
                boardCells[animTarget-animStep2-29][animTarget-animStep2-29][0] |= 2;
                activeColumn = animTarget-animStep2-29;
                break;
            case 12:
                // The remaining 24 cards go to the hand, 52 with the 28 on the board. This matches
                // the 24 set in dealCountdown and dealRows by resetBoard. random is dropped
                // afterwards, so no later step may call pickRandomCard.
                for (int i = 0; i < 24; i++) {
                    handCards[i][1] = cardValues[pickRandomCard()];
                    handCards[i][0] = 1;
                }
                random = null;
                activeColumn = 72;
                break;
            case 13:
                boardCells[6][6][0] = 1;
                boardCells[6][6][1] = cardValues[pickRandomCard()];
                columnCounts2[6]++;
                activeColumn = 6;
                break;
            case 14:
            case 15:
                boardCells[animTarget-animStep2-20][5][0] = 1;
                boardCells[animTarget-animStep2-20][5][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2-20]++;
                activeColumn = animTarget-animStep2-20;
                break;
            case 16:
            case 17:
            case 18:
                boardCells[animTarget-animStep2-18][4][0] = 1;
                boardCells[animTarget-animStep2-18][4][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2-18]++;
                activeColumn = animTarget-animStep2-18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                boardCells[animTarget-animStep2-15][3][0] = 1;
                boardCells[animTarget-animStep2-15][3][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2-15]++;
                activeColumn = animTarget-animStep2-15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Row 2 for columns 2 to 6: step 27 gives 40-27-11 = 2 and step 23 gives 6.
                boardCells[animTarget-animStep2-11][2][0] = 1;
                boardCells[animTarget-animStep2-11][2][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2-11]++;
                activeColumn = animTarget-animStep2-11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Row 1 for columns 1 to 6: step 33 gives 40-33-6 = 1 and step 28 gives 6. Each
                // later row starts one column further right, so column c ends with c+1 cards, 28
                // in all.
                boardCells[animTarget-animStep2-6][1][0] = 1;
                boardCells[animTarget-animStep2-6][1][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2-6]++;
                activeColumn = animTarget-animStep2-6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Row 0 for columns 1 to 6: animStep2 39 gives column 1 and 34 gives column 6.
                // Column 0 was dealt at step 40.
                boardCells[animTarget-animStep2][0][0] = 1;
                boardCells[animTarget-animStep2][0][1] = cardValues[pickRandomCard()];
                columnCounts2[animTarget-animStep2]++;
                activeColumn = animTarget-animStep2;
                break;
            case 40:
                // The board is cleared on the first step, before any card is placed.
                clearBoard();
                boardCells[0][0][0] = 1;
                boardCells[0][0][1] = cardValues[pickRandomCard()];
                columnCounts2[0]++;
                activeColumn = 0;
                dragMode = 0;
                break;
        }
        drawFrame();
        animStep2--;
    }
}
