package PSOL;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean running = true;
    public static boolean dirty;
    public static int auxValues[];
    public static int level;
    public static int frameCounter;
    public static boolean hardMode;
    public static int combo = 0;
    public static boolean fireHeld;
    public static boolean autoPlay;
    public static boolean exitRequested;
    public static boolean dragging;
    public static boolean flagM;
    public static boolean animating;
    public static boolean flagO;
    public static boolean cardDrawn;
    public static int cursorX;
    public static int cursorY;
    public static Sprite smallFont;
    public static Sprite bottomSprite;
    public static Sprite helpScreen;
    public static GameState cursor;
    public static int gameMode;
    public static boolean foundationDone[];
    public static int foundationTargets[];
    public static int levelModes[];
    public static int bestScores[];
    public static int levelIndex;
    public static int multipliers[];
    public static int baseScores[];
    public static int modeDivisors[];
    public static int state;
    public static int bonus;
    public static int columnCounts[];
    public static int columnCounts2[];
    public static int foundations[][];
    public static int boardSize;
    public static int emptyPileCount;
    public static int fadeStep;
    public static int dealCountdown;
    public static int dealRows;
    public static int discardCount;
    public static int animStep;
    public static int animStep2;
    public static int activeColumn;
    public static int stacksChanged;
    public static int scrollX;
    public static int dragCount;
    public static int dropY;
    public static int sourceColumn;
    public static int targetColumn;
    public static int currentX2;
    public static int currentY2;
    public static int dragOrigin;
    public static int handOpen;
    public static int credits;
    public static int score;
    public static int bonusTimer2;
    public static int deckState;
    public static int featureFlags;
    public static int flashTimer2;
    public static int baseGain;
    public static int bestScore;
    public static int bestLevel;
    public static int currentSlot;
    public static int scratchB[];
    public static boolean debugFlag;
    static boolean autoMoving;

    
    private static void pickUpCard(int col) {
        if (col < boardSize) {
            // 从列顶部移除牌
            heldCards[0] = boardCells[col][columnCounts2[col] - 1][1];
            boardCells[col][columnCounts2[col] - 1][0] = 0;
            boardCells[col][columnCounts2[col] - 1][1] = 0;
            columnCounts2[col]--;
            
            // The column is laid out again only in animStep2 state 18.
            if (animStep2 == 18) {
                layoutColumn(col);
            }
            
            if (columnCounts2[col] == 0) {
                emptyPileCount++;
            }
        } else if ((col >= 74) && (col <= 77)) {
            // 从 74-77 号单格移除
            heldCards[0] = foundations[col - 74][1];
            foundations[col - 74][1] = 0;
            foundations[col - 74][0] = 0;
            emptyPileCount++;
        } else if (col >= 8 && col < 72) {
            // 从按花色收牌的牌堆移除
            int pileIndex = (col & 0x30) >> 4;
            int top = columnCounts[pileIndex] - 1;
            heldCards[0] = bankStacks[pileIndex][top][1];
            bankStacks[pileIndex][top][0] = 0;
            bankStacks[pileIndex][top][1] = 0;
            columnCounts[pileIndex]--;
            // Takes back exactly what dropCard adds when a card lands on a suit pile, so the score
            // follows the number of banked cards; e.g. multiplier 5 at level 2 costs 500.
            score -= multipliers[levelIndex] * power(10, level);
            stacksChanged = 1;
        } else {
            // 从手牌（发牌区）移除
            heldCards[0] = handCards[dealCountdown][1];
            int i = dealCountdown;
            // Shifts the later hand cards down one slot to close the gap, then clears the last
            // slot.
            while (i < dealRows - 1) {
                handCards[i][1] = handCards[i + 1][1];
                handCards[i][0] = handCards[i + 1][0];
                i++;
            }
            handCards[dealRows - 1][1] = 0;
            handCards[dealRows - 1][0] = 0;
            dealRows--;
            updateIdleTimer();
        }
    }

    
    private static void dropCard(int col) {
        int top;
        if (col < boardSize) {
            // 放置到列（tableau）
            if ((top = columnCounts2[col] - 1) < 0) {
                emptyPileCount--;
            }
            // Flag value 3 sets bit 1 (occupied) and bit 2, which peekCard requires before a top
            // card can be picked up.
            boardCells[col][top + 1][0] = 3;
            boardCells[col][top + 1][1] = heldCards[0];
            columnCounts2[col]++;
            heldCards[0] = 0;
        } else if (col == 72) {
            // 放置到手牌（弃牌区）
            dealRows++;
            int i = dealRows - 1;
            while (i > dealCountdown) {
                // Only occupied slots (bit 1) are shifted up, and the new card goes into the freed
                // slot at dealCountdown.
                if ((handCards[i - 1][0] & 1) != 0) {
                    handCards[i][1] = handCards[i - 1][1];
                    handCards[i][0] = handCards[i - 1][0];
                }
                i--;
            }
            flashTimer2 = 1;
            handCards[i][1] = heldCards[0];
            handCards[i][0] = 3;
        } else if ((col >= 74) && (col <= 77)) {
            // 放置到 74-77 号单格
            foundations[col - 74][0] = 3;
            foundations[col - 74][1] = heldCards[0];
            emptyPileCount--;
            heldCards[0] = 0;
        } else {
            // 放置到按花色收牌的牌堆
            int pileIndex = (heldCards[0] & 48) >> 4;
            int i = columnCounts[pileIndex];
            bankStacks[pileIndex][i][0] = 3;
            bankStacks[pileIndex][i][1] = heldCards[0];
            columnCounts[pileIndex]++;
            score += multipliers[levelIndex] * power(10, level);
            if (animStep2 == 11) playTrack(4);
            stacksChanged = 1;
        }
    }

    
    private static void selectSlot(int col) {
        if (col >= boardSize) {
            // 取消手牌（弃牌区）选择
            handCards[dealCountdown][0] &= 0xfffffffb; // 取消选择标记
            fadeStep = 0;
            pendingCards[fadeStep] = -1;
        } else {
            // 取消tableau列选择
            int i = columnCounts2[col] - 1;
            boardCells[col][i][0] &= 0xfffffffb; // 取消选择标记
            fadeStep = 0;
            pendingCards[fadeStep] = -1;
            flagO = true;
        }
        activeColumn = col;
        drawFrame();
    }

    
    private static void toggleSelect(int col) {
        int top = 0;
        if (col >= boardSize) {
            // 选择/取消选择手牌（弃牌区）
            if (col == 73) {
                col = 72;
                handOpen = 1;
            }
            if (handOpen == 0) {
                // 处理当前手牌
                if ((handCards[dealCountdown][0] & 1) == 0) {
                    return;
                }
                if ((handCards[dealCountdown][0] & 4) == 0) {
                    // 选中手牌
                    if (fadeStep < 2) {
                        handCards[dealCountdown][0] |= 4; // 标记为选中
                        fadeStep++;
                        pendingCards[fadeStep - 1] = col;
                        animTable[fadeStep - 1] = currentX2 - 5;
                        scratchB[fadeStep - 1] = currentY2 - 7;
                    }
                } else {
                    // 取消选择
                    handCards[dealCountdown][0] &= 0xfffffffb; // 取消选择标记
                    fadeStep--;
                    // When the first of two selections is released, the second moves into slot 0,
                    // so slot 0 always holds the older remaining selection.
                    if (fadeStep > 0 && pendingCards[0] == col) {
                        pendingCards[0] = pendingCards[1];
                        animTable[0] = animTable[1];
                        scratchB[0] = scratchB[1];
                    }
                    pendingCards[fadeStep] = -1;
                }
            } else {
                // 翻开状态下的手牌处理
                if ((top = dealCountdown - 1) >= 0) {
                    if ((handCards[top][0] & 4) == 0) {
                        // 选中手牌
                        if (fadeStep < 2) {
                            handCards[top][0] |= 4; // 标记为选中
                            fadeStep++;
                            pendingCards[fadeStep - 1] = col + 1;
                            animTable[fadeStep - 1] = currentX2 - 5;
                            scratchB[fadeStep - 1] = currentY2 - 7;
                        }
                    } else {
                        // 取消选择
                        handCards[dealCountdown - 1][0] &= 0xfffffffb;
                        fadeStep--;
                        if (fadeStep > 0 && pendingCards[0] == col + 1) {
                            pendingCards[0] = pendingCards[1];
                            animTable[0] = animTable[1];
                            scratchB[0] = scratchB[1];
                        }
                        pendingCards[fadeStep] = -1;
                    }
                }
            }
        } else {
            // 选择/取消选择tableau列
            if ((top = columnCounts2[col] - 1) >= 0) {
                if ((boardCells[col][top][0] & 4) == 0) {
                    // 尝试选中
                    if (fadeStep < 2) {
                        boardCells[col][top][0] |= 4; // 标记为选中
                        fadeStep++;
                        pendingCards[fadeStep - 1] = col;
                        animTable[fadeStep - 1] = currentX2 - 5;
                        scratchB[fadeStep - 1] = currentY2 - 7;
                    }
                } else {
                    // 取消选择
                    boardCells[col][top][0] &= 0xfffffffb;
                    fadeStep--;
                    if (fadeStep > 0 && pendingCards[0] == col) {
                        pendingCards[0] = pendingCards[1];
                        animTable[0] = animTable[1];
                        scratchB[0] = scratchB[1];
                    }
                    pendingCards[fadeStep] = -1;
                }
            }
            flagO = true;
        }
        activeColumn = col;
        // 检查形成可消除的rank组合
        if (fadeStep == 1) {
            if (rankAt(pendingCards[0]) == 13) {
                debugFlag = true; // 可消除
            } else {
                return;
            }
        } else if (fadeStep == 2) {
            if (rankAt(pendingCards[0]) + rankAt(pendingCards[1]) == 13) {
                debugFlag = true; // 可消除
            }
        } else {
            return;
        }
        setScreenState(24);
    }

    
    private static void pushCard(int dstCol, int N) {
        if (dstCol < boardSize) {
            // 将牌放置到tableau列
            boardCells[dstCol][columnCounts2[dstCol]][1] = heldCards[N];
            boardCells[dstCol][columnCounts2[dstCol]][0] = 3;
            columnCounts2[dstCol]++;
            flagO = true;
        } else {
            // 将牌放置到手牌（弃牌区）
            dealRows++;
            int i = dealRows - 1;
            while (i > dealCountdown) {
                if ((handCards[i - 1][0] & 1) != 0) {
                    handCards[i][1] = handCards[i - 1][1];
                    handCards[i][0] = handCards[i - 1][0];
                }
                i--;
            }
            handCards[i][1] = heldCards[N];
            handCards[i][0] = 3;
            // Inserting through 73 moves dealCountdown past the new card, so it becomes the
            // previous card and the current card stays the same.
            if (dstCol == 73)
                dealCountdown++;
            flashTimer2 = 1;
            // No current card remains once dealCountdown reaches dealRows.
            if (dealCountdown == dealRows)
                flashTimer2 = 0;
        }
        activeColumn = dstCol = dstCol == 73 ? dstCol - 1 : dstCol;
    }

    
    private static void takeFromSlot(int N) {
        int c2 = pendingCards[N];
        int i;
        if (c2 < boardSize) {
            // 从tableau列移除
            i = columnCounts2[c2] - 1;
            heldCards[N] = boardCells[c2][i][1];
            boardCells[c2][i][0] = 0;
            boardCells[c2][i][1] = 0;
            columnCounts2[c2]--;
            cardDrawn = true;
        } else {
            // 从手牌（弃牌区）移除
            i = c2 == 72 ? dealCountdown : dealCountdown - 1;
            heldCards[N] = handCards[i][1];
            int j = i;
            while (j < dealRows - 1) {
                handCards[j][1] = handCards[j + 1][1];
                handCards[j][0] = handCards[j + 1][0];
                j++;
            }
            handCards[dealRows - 1][1] = 0;
            handCards[dealRows - 1][0] = 0;
            dealRows--;
            if (c2 == 73)
                dealCountdown--;
            updateIdleTimer();
        }
        activeColumn = c2 = c2 == 73 ? c2 - 1 : c2;
    }

    
    private static boolean canAutoMove() {
        
        // && binds before ||, so this fails when dealCountdown has moved off 0, or when hand cards
        // remain and deckState is not 2.
        if (dealCountdown != 0 || deckState != 2 && dealRows != 0) {
            return false;
        }
        
        if ((handCards[dealCountdown][1] & 0xf) == 13) {
            return false;
        }
        
        // Reads columns 6 and 7 directly, so this assumes at least eight tableau columns.
        if (columnCounts2[7] == 1 && columnCounts2[6] == 1 && (boardCells[7][columnCounts2[7] - 1][1] & 0xf) != 13 && dealCountdown == 0) {
            return true;
        }
        
        for (int i = 0; i < 7; i++) {
            
            // Only columns taller than their right neighbour are considered. Column 6 has no
            // neighbour in this check and is always considered.
            if (columnCounts2[i] <= 0 || i != 6 && columnCounts2[i] <= columnCounts2[i + 1] && i != 6) continue;
            // A considered top card that is a 13 leaves a move open, as does one that sums to 13
            // with the hand card or with another considered top.
            if (((boardCells[i][columnCounts2[i] - 1][1] & 0xf) + (handCards[dealCountdown][1] & 0xf) == 13 || (boardCells[i][columnCounts2[i] - 1][1] & 0xf) == 13)) return false;
            if (i == 6) continue;
            for (int j = i + 1; j < 7; ++j) {
                if (columnCounts2[j] <= 0 || j != 6 && columnCounts2[j] <= columnCounts2[j + 1] && j != 6 || (boardCells[i][columnCounts2[i] - 1][1] & 0xf) + (boardCells[j][columnCounts2[j] - 1][1] & 0xf) != 13) continue;
                return false;
            }
        }
        
        return true;
    }

    
    private static boolean isTableauEmpty() {
        
        int i = 0;
        for (i = 0; i < 7; i++) {
            if (columnCounts2[i] != 0) return false;
        }
        
        if (dealRows != 0) {
            return false;
        }
        
        return true;
    }

    
    private static int rankAt(int col) {
        // There is no empty check, so the column or hand slot must hold a card.
        if (col < boardSize) {
            // 返回tableau列顶牌的rank
            return boardCells[col][columnCounts2[col] - 1][1] & 0xf;
        } else if (col == 72) {
            // 返回当前手牌的rank
            return handCards[dealCountdown][1] & 0xf;
        } else {
            // 返回上一张手牌的rank
            return handCards[dealCountdown - 1][1] & 0xf;
        }
    }


    private static int peekCard() {
        int pile = -1;
        
        if (state == 3) {
            return pile;
        }
        
        if (state == 41) {
            // 由 cardIndexes 中的列号（低 4 位）和位置（高位）定位牌
            int col = cardIndexes[frameLimit] & 0xf;
            return boardCells[col][cardIndexes[frameLimit] >> 4][1];
        } else if (sourceColumn < boardSize) {
            // 返回tableau列顶牌
            if (columnCounts2[sourceColumn] == 0 || (boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][0] & 2) != 2) {
                return pile;
            }
            return boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][1];
        } else if ((sourceColumn >= 74) && (sourceColumn <= 77)) {
            // 返回 74-77 号单格中的牌
            if ((foundations[sourceColumn - 74][0] & 1) != 0) {
                pile = foundations[sourceColumn - 74][1];
            }
            return pile;
        } else if (sourceColumn >= 8 && sourceColumn < 72) {
            // 返回按花色收牌的牌堆顶牌
            int pileIndex = (sourceColumn & 0x30) >> 4;
            int top = columnCounts[pileIndex] - 1;
            if (top < 0) {
                return pile;
            }
            return bankStacks[pileIndex][top][1];
        } else if (sourceColumn == 72) {
            // 返回手牌（弃牌区）当前牌
            if (dealRows == 0) {
                return pile;
            }
            // The previous card is readable only in mode 9 with dealCountdown in 1..dealRows.
            // Otherwise the current card is returned, if one remains.
            if (handOpen == 1) {
                if (dealCountdown <= 0 || dealCountdown > dealRows || gameMode != 9) {
                    pile = -1;
                } else {
                    pile = handCards[dealCountdown - 1][1];
                }
            } else if (dealCountdown != dealRows) {
                pile = handCards[dealCountdown][1];
            }
        }
        return pile;
    }

    
    private static int findNearestPile(int ordinal) {
        // Only an empty column with no discards pending is redirected. The search widens one step
        // at a time and checks left before right, so with columns 2 and 4 both filled, 3 becomes
        // 2.
        if (columnCounts2[ordinal] == 0 && discardCount == 0) {
            
            for (int i = 1; i < boardSize; ++i) {
                
                if (ordinal - i >= 0 && columnCounts2[ordinal - i] != 0) {
                    return ordinal - i;
                }
                
                if (ordinal + i < boardSize && columnCounts2[ordinal + i] != 0) {
                    return ordinal + i;
                }
            }
        }
        
        return ordinal;
    }

    
    private static void handleTap() {
        int i;
        if (sourceColumn == 72 && handOpen == 1) {
            if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                bonusTimer2 = 0;
            }
            // In mode 9, a tap on the open hand selects the previous card when a selection is
            // already in progress or when that card is a 13, and only if such a card exists. Every
            // other case deals from the stock.
            if (!(gameMode != 9 || gameMode == 9 && fadeStep == 0 && (dealCountdown == 0 || (handCards[dealCountdown - 1][1] & 0xf) != 13))) {
                if (dealCountdown < 1) return;
                toggleSelect(sourceColumn);
                return;
            }
            dealStock();
            return;
        }
        if (sourceColumn == 72 && handOpen == 0) {
            if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                bonusTimer2 = 0;
            }
            if (gameMode != 7) {
                if (gameMode != 9) {
                    
                    if (discardCount > 0) {
                        flagM = true;
                    }
                    dropCards();
                    return;
                }
                toggleSelect(sourceColumn);
                return;
            }
            return;
        }
        if (sourceColumn == -1) return;
        if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
            bonusTimer2 = 0;
        }
        if (gameMode == 8 && discardCount == 0 && sourceColumn >= 74 && sourceColumn <= 77 && (foundations[sourceColumn - 74][0] & 1) == 0) {
            return;
        }
        // Mode 9 only toggles selection here. Mode 7 carries on only when the tapped top card is
        // one rank above or below the current hand card. Other modes always carry on.
        if (!(gameMode != 9 && gameMode != 7 || gameMode == 7 && isAdjacentRank())) {
            if (gameMode == 9) {
                toggleSelect(sourceColumn);
            }
            return;
        }
        // An occupied top card without bit 2 is handled here. With discards pending and a column
        // other than cursorY, the source takes the old target, the target becomes dragOrigin, and
        // the move animates.
        if (sourceColumn < boardSize && columnCounts2[sourceColumn] > 0 && !((boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][0] & 2) != 0) && (boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][0] & 1) != 0 && discardCount != 0 && cursorY != sourceColumn) {
            i = targetColumn;
            targetColumn = dragOrigin;
            sourceColumn = i;
            animating = true;
            computeTarget(dragOrigin);
            return;
        }
        if (sourceColumn < boardSize && columnCounts2[sourceColumn] > 0 && !((boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][0] & 2) != 0) && (boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][0] & 1) != 0 && discardCount == 0) {
            setScreenState(53);
            autoMoving = true;
            return;
        }
        
        if (discardCount > 0) {
            flagM = true;
        }
        cursorY = sourceColumn;
        dropCards();
    }

    
    private static boolean findAutoTarget(boolean drop) {
        
        if (gameMode == 6) {
            for (int i = 0; i < boardSize; ++i) {
                
                // In mode 6 the first occupied top card lacking bit 2 is flagged 3 (occupied plus
                // bit 2). With drop false, this loop never matches.
                if (columnCounts2[i] <= 0 || (boardCells[i][columnCounts2[i] - 1][0] & 2) != 0 || (boardCells[i][columnCounts2[i] - 1][0] & 1) == 0 || !drop) continue;
                
                boardCells[i][columnCounts2[i] - 1][0] = 3;
                activeColumn = i;
                drawFrame();
                autoMoving = true;
                return true;
            }
        }
        
        // 列顶牌能否接到同花色牌堆上（空堆只收 A）
        for (int i = 0; i < boardSize; ++i) {
            if (columnCounts2[i] == 0) continue;
            int suit = (boardCells[i][columnCounts2[i] - 1][1] & 0x30) >> 4;
            int top;
            // A card can join its suit pile only as an ace on an empty pile, or when its whole
            // value, suit bits included, is the pile top plus one; e.g. a top of 0x25 (suit 2,
            // rank 5) accepts only 0x26.
            if ((top = columnCounts[suit] - 1) < 0 && (boardCells[i][columnCounts2[i] - 1][1] & 0xf) == 1 || top >= 0 && boardCells[i][columnCounts2[i] - 1][1] == bankStacks[suit][top][1] + 1) {
                if (drop) {
                    dropY = sourceColumn;
                    // Suit piles are addressed as 8 + (suit << 4), giving 8, 24, 40 and 56.
                    // pickUpCard and peekCard get the suit back with (col & 0x30) >> 4, so this
                    // encoding must stay in step with them.
                    targetColumn = 8 + (suit << 4);
                    sourceColumn = i;
                    setScreenState(31);
                }
                return true;
            }
        }
        
        if (gameMode == 6) {
            // Only hand positions 0 to 23 are checked.
            if (dealCountdown < 24 && dealCountdown >= 0) {
                int suit = (handCards[dealCountdown][1] & 0x30) >> 4;
                int top;
                if ((top = columnCounts[suit] - 1) < 0 && (handCards[dealCountdown][1] & 0xf) == 1 || top >= 0 && handCards[dealCountdown][1] == bankStacks[suit][top][1] + 1) {
                    if (drop) {
                        dropY = sourceColumn;
                        targetColumn = 8 + (suit << 4);
                        sourceColumn = 72;
                        setScreenState(31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 8) {
            
            for (int i = 0; i < 4; ++i) {
                if ((foundations[i][0] & 1) == 0) continue;
                int suit = (foundations[i][1] & 0x30) >> 4;
                int top;
                // An ace skips the neighbour check. Any other card needs the piles of suits
                // (suit+1)%4 and (suit+3)%4 to hold at least as many cards as this pile's top
                // index; e.g. with 5 cards on suit 0, suits 1 and 3 each need 4 or more.
                if ((top = columnCounts[suit] - 1) < 0 && (foundations[i][1] & 0xf) == 1 || top >= 0 && foundations[i][1] == bankStacks[suit][top][1] + 1 && columnCounts[(suit + 1) % 4] >= top && columnCounts[(suit + 3) % 4] >= top) {
                    if (drop) {
                        dropY = sourceColumn;
                        targetColumn = 8 + (suit << 4);
                        sourceColumn = 74 + i;
                        setScreenState(31);
                    }
                    return true;
                }
            }
        }
        
        return false;
    }

    
    private static boolean noPlayableWaste() {
        
        if (dealCountdown != 0) {
            return false;
        }
        for (int i = 0; i < boardSize; ++i) {
            
            // Ranks do not wrap here: a 13 and a 1 are not adjacent.
            if (columnCounts2[i] <= 0 || (boardCells[i][columnCounts2[i] - 1][1] & 0xf) != (handCards[dealCountdown][1] & 0xf) + 1 && (boardCells[i][columnCounts2[i] - 1][1] & 0xf) != (handCards[dealCountdown][1] & 0xf) - 1) continue;
            return false;
        }
        
        return true;
    }

    
    private static boolean isAdjacentRank() {
        
        if (dealCountdown == dealRows) {
            return false;
        }
        
        if ((boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][1] & 0xf) != (handCards[dealCountdown][1] & 0xf) + 1 && (boardCells[sourceColumn][columnCounts2[sourceColumn] - 1][1] & 0xf) != (handCards[dealCountdown][1] & 0xf) - 1) {
            return false;
        }
        
        return true;
    }

    
    private static void startMove(int W, int H, int S) {
        bonus = S;
        if (W != H) {
            
            if (gameMode == 9) {
                setScreenState(27);
                return;
            }
            cursorX = H;
            targetColumn = W;
            handOpen = 0;
            discardCount = 0;
            animating = true;
            computeTarget(dragOrigin);
        } else {
            targetColumn = H;
            // Choosing the hand again first releases a mode 9 selection that points at the current
            // hand card, then closes the hand.
            if (targetColumn == 72) {
                if (gameMode == 9 && pendingCards[0] == 72) {
                    toggleSelect(pendingCards[0]);
                }
                handOpen = 0;
                targetColumn = 72;
                computeTarget(dragOrigin);
                return;
            }
            currentSlot = targetColumn;
            dragging = false;
            setScreenState(23);
        }
    }

    
    private static void scoreMove() {
        baseGain = 0;
        bestScore = 0;
        if ((featureFlags & 8) != 0) {
            // Here bestLevel is the number of banked cards, recovered by dividing the score by the
            // per-card value; e.g. 2600 / (5 * 100) = 5. Mode 7 is offset by 17, which is removed
            // again before the best-score check.
            bestLevel = score / (multipliers[levelIndex] * power(10, level));
            if (gameMode == 7) {
                bestLevel += 17;
            }
        } else {
            // Without bit 8 the score is dropped and bestLevel is forced to 52, so only the
            // full-clear bonus is paid.
            bestLevel = score = 0;
            bestLevel = 52;
        }
        if (bestLevel >= 52) {
            // This local shadows the static level, so the static one is written out as
            // PSOL.GameScreen.level below.
            int level = 4;
            if ((featureFlags & 8) != 0) {
                level = PSOL.GameScreen.level;
            } else {
                
                // Starts at 3 and walks down to the highest unlocked entry. At least one of
                // foundationDone[0..3] must be true, or the index goes negative.
                --level;
                while (!foundationDone[level]) {
                    --level;
                }
                levelIndex = 8;
            }
            // E.g. baseScores[8] = 3 at level 2 gives 300; with a divisor of 700, 1000 * 300 / 700
            // = 428, which the next lines trim to 420.
            baseGain = baseScores[8] * power(10, level);
            // gameMode - 6 indexes modeDivisors and bestScores, so gameMode must be 6 or higher.
            baseGain = 1000 * baseGain / modeDivisors[gameMode - 6];
            baseGain -= baseGain % 10;
            if (PSOL.GameScreen.level == 0) {
                baseGain += 500;
            }
            if (gameMode == levelModes[PSOL.GameScreen.level] && (featureFlags & 8) != 0) {
                baseGain += baseGain;
            }
        } else {
            // Fewer banked cards than animStep (plus 17 in mode 7) forfeit the score.
            if (bestLevel < animStep + (gameMode == 7 ? 17 : 0)) {
                score = 0;
            }
        }
        bestScore = (featureFlags & 8) != 0 ? score + baseGain : baseGain;
        if (score == 0 && (featureFlags & 8) != 0) {
            bestScore -= baseScores[levelIndex] * power(10, PSOL.GameScreen.level);
        }
        if ((featureFlags & 8) != 0) {
            credits += bestScore + baseScores[levelIndex] * power(10, PSOL.GameScreen.level);
        } else {
            credits += bestScore;
            levelIndex = 0;
        }
        // Caps credits at nine digits, well inside the int range.
        if (credits > 999999999) {
            credits = 999999999;
        }
        exitRequested = false;
        int i = 1;
        // Unlocks at most one entry per call, the lowest index from 1 whose target the credits
        // have reached; combo records which one.
        while (i < 4) {
            if (!foundationDone[i] && foundationTargets[i] <= credits) {
                exitRequested = true;
                foundationDone[i] = true;
                combo = i;
                break;
            }
            ++i;
        }
        if ((featureFlags & 8) == 0 && baseGain <= 0) return;
        if (gameMode == 7) {
            bestLevel -= 17;
        }
        if (bestLevel < 28 && animStep > bestLevel) return;
        // The check compares score + baseGain, while the value stored is bestScore.
        if (score + baseGain <= bestScores[gameMode - 6]) return;
        if ((featureFlags & 8) != 0) {
        }
        bestScores[gameMode - 6] = bestScore;
    }

static int[] cellValues = new int[8];
static byte[] rawBytes;
public static int[] cardIndexes;
public static int frameLimit;
public static int[] palette = {171520, 10354688, 10387712, 14238};
public static int[][] handCards;
public static int[][][] boardCells;
public static int[][][] bankStacks;
public static int[] heldCards;
public static int[] pendingCards;
public static int[] animTable;
}
