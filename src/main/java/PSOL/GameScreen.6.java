package PSOL;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas  implements Runnable {

    public static boolean autoPlay;
    public static boolean confirmPending;
    public static boolean flagM;
    public static boolean animating;
    public static boolean redrawTopOnly;
    public static boolean cardDrawn;
    public static Sprite Bottom;
    public static Sprite scroll;
    public static FontRenderer cursor;
    public static int gameMode;
    public static Graphics s;
    public static Graphics g;
    public static int cycleDirection;
    public static int bounceOffset;
    public static int[][] cellOffsets;
    public static int state;
    public static int[] columnCounts;
    public static int[] columnCounts2;
    public static int[][] foundations;
    public static int[][] handCards;
    public static int[][][] boardCells;
    public static int[][][] bankStacks;
    public static int[] cardSeen;
    public static int[] heldCards;
    public static int dealCountdown;
    public static int discardCount;
    public static int[] blockedFlags;
    public static int[] bonusLeft;
    public static int animTick;
    public static int animTarget;
    public static int animStep2;
    public static int iconMode;
    public static int lastAction;
    public static int activeColumn;
    public static int dragMode;
    public static boolean dragging2;
    public static int dragCount;
    public static int bossTimer;
    public static int targetColumn;
    public static int currentX2;
    public static int currentY2;
    public static int animFrame;
    public static int animTotal;
    public static int autoFlag;
    public static int deckState;
    public static int featureFlags;
    public static int demoFlag;
    public static int flashTimer2;
    public static int cardWidth;
    public static int cardHeight;
    public static int bufferX;
    public static int bufferY;
    public static int cellSize;
    public static int boardLeft;
    public static int boardTop;
    public static int boardOriginX;
    public static int foundationY;
    public static int baseX;
    public static int baseY;
    
    
    private static void stepCycle() {
        // bounceOffset runs 0 to 3 and back, holding each end for two steps: 0,1,2,3,3,2,1,0,0,1.
        if (cycleDirection == 1) {
            bounceOffset++;
            if (bounceOffset > 3) {
                bounceOffset = 3;
                cycleDirection = 0;
            }
        } else {
            bounceOffset--;
            if (bounceOffset < 0) {
                bounceOffset = 0;
                cycleDirection = 1;
            }
        }
    }
    
    private static void drawStackPanel() {
        // The clip spans the stock slot plus the fanned-card area, so the background erases both
        // before redrawing.
        GameScreen.g.setClip(GameScreen.baseX, GameScreen.baseY, GameScreen.cardWidth * 2 + GameScreen.cellSize, GameScreen.cardHeight + 2);
        drawBackground(GameScreen.g);
        GameScreen.autoFlag = GameScreen.flashTimer2;
        int autoFlag = GameScreen.autoFlag;
        int i = PSOL.GameScreen.dealCountdown + autoFlag;
        int i1 = 0;
        int i2 = i;
        // Draws the flashTimer2 cards just above dealCountdown, highest index leftmost, each 8 px
        // to the right over the previous one. With flashTimer2 at 0 nothing is drawn.
        while (--i2 >= i - autoFlag) {
            drawIcon(GameScreen.g, PSOL.GameScreen.handCards[i2][1] - 1, GameScreen.baseX + (GameScreen.cardWidth + GameScreen.cellSize) + i1++ * 8, GameScreen.baseY, (PSOL.GameScreen.handCards[i2][0] & 4) != 0);
        }
        int i3;
        if ((i3 = PSOL.GameScreen.dealCountdown) != 0 && (PSOL.GameScreen.handCards[0][0] & 1) != 0 && PSOL.GameScreen.lastAction != 1) {
            // The stock shifts one pixel right and down per 8 cards. With 20 cards the top sits at
            // +2 and the back layers at +0 and +1; those layers appear from 8 and 16 cards.
            if (PSOL.GameScreen.dealCountdown >= 16) {
                drawIcon(GameScreen.g, 13, GameScreen.baseX + (PSOL.GameScreen.dealCountdown - 1 >> 3) - 2, GameScreen.baseY + (PSOL.GameScreen.dealCountdown - 1 >> 3) - 2, false);
            }
            if (PSOL.GameScreen.dealCountdown >= 8) {
                drawIcon(GameScreen.g, 13, GameScreen.baseX + (PSOL.GameScreen.dealCountdown - 1 >> 3) - 1, GameScreen.baseY + (PSOL.GameScreen.dealCountdown - 1 >> 3) - 1, false);
            }
            // Only mode 9 shows the top stock card's face; other modes draw icon 13.
            if (PSOL.GameScreen.gameMode == 9) {
                drawIcon(GameScreen.g, PSOL.GameScreen.handCards[PSOL.GameScreen.dealCountdown - 1][1] - 1, GameScreen.baseX + (PSOL.GameScreen.dealCountdown - 1 >> 3), GameScreen.baseY + (PSOL.GameScreen.dealCountdown - 1 >> 3), (PSOL.GameScreen.handCards[PSOL.GameScreen.dealCountdown - 1][0] & 4) != 0);
            } else {
                drawIcon(GameScreen.g, 13, GameScreen.baseX + (PSOL.GameScreen.dealCountdown - 1 >> 3), GameScreen.baseY + (PSOL.GameScreen.dealCountdown - 1 >> 3), false);
            }
        } else if (PSOL.GameScreen.gameMode != 6 && (PSOL.GameScreen.gameMode != 9 || PSOL.GameScreen.deckState >= 2)) {
            // empty stock: draw a cross over the slot
            GameScreen.g.setColor(0);
            GameScreen.g.drawLine(GameScreen.baseX + 1, GameScreen.baseY + 2, GameScreen.baseX + GameScreen.cardWidth - 2, GameScreen.baseY + GameScreen.cardHeight - 3);
            GameScreen.g.drawLine(GameScreen.baseX + GameScreen.cardWidth - 2, GameScreen.baseY + 2, GameScreen.baseX + 1, GameScreen.baseY + GameScreen.cardHeight - 3);
        }
    }
    
    private static void drawHotIndicators() {
        GameScreen.g.setClip(200, 11, GameScreen.cardWidth + 2, GameScreen.cardHeight + 2);
        drawBackground(GameScreen.g);
        // Same layering as the stock but at fixed coordinates. The top card stays at (202, 13),
        // with back layers one and two pixels up-left from 16 and 24 cards.
        if (PSOL.GameScreen.discardCount >= 24) {
            drawIcon(GameScreen.g, 13, 200, 11, false);
        }
        if (PSOL.GameScreen.discardCount >= 16) {
            drawIcon(GameScreen.g, 13, 201, 12, false);
        }
        if (PSOL.GameScreen.discardCount > 0) {
            drawIcon(GameScreen.g, PSOL.GameScreen.cardSeen[PSOL.GameScreen.discardCount - 1] - 1, 202, 13, false);
        }
        // Side effect: every redraw of this pile resets activeColumn to -1.
        PSOL.GameScreen.activeColumn = -1;
    }
    
    private static void drawTopSlot(int i) {
        GameScreen.g.setClip(GameScreen.baseX + i * (GameScreen.cardWidth + GameScreen.bufferY), GameScreen.foundationY, GameScreen.cardWidth, GameScreen.cardHeight);
        drawBackground(GameScreen.g);
        if ((PSOL.GameScreen.foundations[i][0] & 1) != 0) {
            drawIcon(GameScreen.g, PSOL.GameScreen.foundations[i][1] - 1, GameScreen.baseX + i * (GameScreen.cardWidth + GameScreen.bufferY), GameScreen.foundationY, false);
        }
    }
    
    private static void drawPlayerUnit() {
        // Nothing is drawn in state 11 unless demoFlag is set, and only dragMode 1 draws at all.
        if (PSOL.GameScreen.demoFlag == 0 && PSOL.GameScreen.state == 11) {
            return;
        }
        if (PSOL.GameScreen.dragMode == 1) {
            if (PSOL.GameScreen.animStep2 > 0) {
                PSOL.GameScreen.animFrame = 0;
                PSOL.GameScreen.animTotal = 0;
            } else {
                // The wobble offset changes every 4 ticks and cycles over 8 rows of cellOffsets,
                // so that table needs at least 8 rows of two values. While animStep2 is positive
                // the wobble is zero.
                PSOL.GameScreen.animFrame = PSOL.GameScreen.cellOffsets[PSOL.GameScreen.animTick >> 2 & 7][0];
                PSOL.GameScreen.animTotal = PSOL.GameScreen.cellOffsets[PSOL.GameScreen.animTick >> 2 & 7][1];
            }
            if (PSOL.GameScreen.iconMode >= 15 && (PSOL.GameScreen.featureFlags & 2) != 0 && !hasKey() && !PSOL.GameScreen.autoPlay) {
                drawPlayerIcon();
            }
            // iconMode counts frames. It is reset in state 3 with nothing held and increased every
            // frame in state 2. At 15 it enables drawPlayerIcon and at 600 the idle animation,
            // both only while no key is held.
            if (PSOL.GameScreen.dragCount == 0) {
                if (PSOL.GameScreen.state == 3) {
                    PSOL.GameScreen.iconMode = 0;
                }
                // after a long idle time the cursor plays its idle animation
                if (PSOL.GameScreen.iconMode >= 600 && !hasKey()) {
                    PSOL.GameScreen.s.setClip(PSOL.GameScreen.currentX2 - 20, PSOL.GameScreen.currentY2 - 20, 60, 64);
                    PSOL.GameScreen.cursor.currentFrame = -1;
                    PSOL.GameScreen.cursor.frameTimer = -1;
                    PSOL.GameScreen.cursor.setAnimation(0);
                    PSOL.GameScreen.cursor.setPosition(PSOL.GameScreen.currentX2, PSOL.GameScreen.currentY2);
                    PSOL.GameScreen.cursor.paint(PSOL.GameScreen.s);
                } else {
                    PSOL.GameScreen.s.setClip(0, 0, 240, 320);
                    PSOL.GameScreen.Bottom.drawAnimationFrame(PSOL.GameScreen.s, 0, 0, PSOL.GameScreen.currentX2 + PSOL.GameScreen.animFrame, PSOL.GameScreen.currentY2 + PSOL.GameScreen.animTotal, 0, 0, 0);
                }
            } else {
                PSOL.GameScreen.s.setClip(0, 0, 240, 320);
                // The second held card is drawn first and 2 px lower, so heldCards[0] covers it.
                // Frame 4 of Bottom goes at the held card's lower-right corner.
                if (PSOL.GameScreen.dragCount > 1) {
                    drawIcon(PSOL.GameScreen.s, PSOL.GameScreen.heldCards[1] - 1, PSOL.GameScreen.currentX2 + PSOL.GameScreen.animFrame - 10, PSOL.GameScreen.currentY2 + PSOL.GameScreen.animTotal - 4 + 2, false);
                }
                drawIcon(PSOL.GameScreen.s, PSOL.GameScreen.heldCards[0] - 1, PSOL.GameScreen.currentX2 + PSOL.GameScreen.animFrame - 10, PSOL.GameScreen.currentY2 + PSOL.GameScreen.animTotal - 4, false);
                PSOL.GameScreen.Bottom.drawFrame(PSOL.GameScreen.s, 4, PSOL.GameScreen.currentX2 + PSOL.GameScreen.animFrame - 10 + PSOL.GameScreen.cardWidth, PSOL.GameScreen.currentY2 + PSOL.GameScreen.animTotal - 4 + PSOL.GameScreen.cardHeight, 0, 0, 0);
            }
            if (PSOL.GameScreen.state == 2) {
                PSOL.GameScreen.iconMode++;
            }
        }
    }
    
    private static void drawCellColumn(int i) {
        // Cell (i, j) sits at x = 106 + 15(i - j), y = boardTop + 16(i + j). For example, column
        // 2, card 1 is at x 121, y boardTop + 48.
        int i1 = 106 + i * 15;
        int i2 = PSOL.GameScreen.boardTop + i * 16;
        // redrawTopOnly takes precedence over cardDrawn. Each flag is cleared after one use, so
        // the next call does a full redraw unless a flag is set again.
        if (PSOL.GameScreen.redrawTopOnly) {
            int i3 = PSOL.GameScreen.columnCounts2[i] - 1;
            int i4 = i1 - i3 * 15;
            int i5 = i2 + i3 * 16;
            int cardWidth = GameScreen.cardWidth;
            int cardHeight = GameScreen.cardHeight;
            PSOL.GameScreen.g.setClip(i4, i5, cardWidth, cardHeight);
            drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.boardCells[i][i3][1] - 1, i4, i5, (PSOL.GameScreen.boardCells[i][i3][0] & 4) != 0);
            PSOL.GameScreen.redrawTopOnly = false;
        } else if (PSOL.GameScreen.cardDrawn) {
            // clear the slot of the removed card and redraw the neighbouring cards over it
            int i3 = PSOL.GameScreen.columnCounts2[i] - 1;
            int i4 = i1 - (i3 + 1) * 15;
            int i5 = i2 + (i3 + 1) * 16;
            int cardWidth = GameScreen.cardWidth;
            int cardHeight = GameScreen.cardHeight;
            PSOL.GameScreen.g.setClip(i4, i5, cardWidth, cardHeight);
            drawBackground(PSOL.GameScreen.g);
            // i, i1 and i2 step to column i-1 and back, so the same position formula serves both
            // columns.
            i--;
            i1 -= 15;
            i2 -= 16;
            if (i >= 0 && i3 >= 0 && PSOL.GameScreen.columnCounts2[i] - 1 >= i3) {
                drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (PSOL.GameScreen.boardCells[i][i3][0] & 4) != 0);
            }
            i++;
            i1 += 15;
            i2 += 16;
            if (i3 >= 0) {
                drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (PSOL.GameScreen.boardCells[i][i3][0] & 4) != 0);
            }
            i--;
            i1 -= 15;
            i2 -= 16;
            i3++;
            if (i >= 0 && PSOL.GameScreen.columnCounts2[i] - 1 >= i3) {
                drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (PSOL.GameScreen.boardCells[i][i3][0] & 4) != 0);
            }
            PSOL.GameScreen.cardDrawn = false;
        } else {
            PSOL.GameScreen.g.setClip(0, 0, 240, 320);
            for (int i3 = 0; i3 < PSOL.GameScreen.columnCounts2[i]; i3++) {
                drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (PSOL.GameScreen.boardCells[i][i3][0] & 4) != 0);
            }
        }
    }
    
    private static void drawBonusColumn(int i) {
        int i1 = autoPlay ? 120 : 150;
        g.setClip(GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY), GameScreen.boardTop, GameScreen.cardWidth, i1);
        drawBackground(g);
        // Bit 1 of the first cell marks a non-empty column. An empty one gets only its background,
        // and dragging2 is then not set.
        if ((boardCells[i][0][0] & 1) == 0) {
            return;
        }
        int boardTop = GameScreen.boardTop;
        int i2 = 0;
        for (int i3 = 0; i3 < columnCounts2[i]; i3++) {
            // Face-down cards (bit 2 clear) stack 2 px apart and push the local boardTop down, so
            // face-up cards start below them.
            if ((boardCells[i][i3][0] & 2) == 0) {
                drawIcon(g, 13, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY), GameScreen.boardTop + i3 * 2, false);
                boardTop += 2;
            } else {
                // For the target column, bonusLeft is reset to the card count when it equals
                // blockedFlags + 1. Outside autoPlay it is also reset when (bonusLeft - 2) >> 1
                // falls below blockedFlags + 1. For example, blocked 2 and bonusLeft 7 give 2 < 3,
                // so it resets. This check runs for every face-up card, so the reset takes effect
                // within the current draw.
                if (PSOL.GameScreen.targetColumn == i && PSOL.GameScreen.bonusLeft[i] == PSOL.GameScreen.blockedFlags[i] + 1) {
                    PSOL.GameScreen.bonusLeft[i] = PSOL.GameScreen.columnCounts2[i];
                } else if (!autoPlay && PSOL.GameScreen.targetColumn == i && PSOL.GameScreen.bonusLeft[i] - 2 >> 1 < PSOL.GameScreen.blockedFlags[i] + 1) {
                    PSOL.GameScreen.bonusLeft[i] = PSOL.GameScreen.columnCounts2[i];
                }
                // Collapse rule. For a column other than targetColumn, the blockedFlags[i] cards
                // just under the top card are hidden. For targetColumn the hidden run starts at
                // index count - bonusLeft + 1 and spans blockedFlags[i] cards. Both cases need
                // bonusLeft[i] > 2. Example: six face-up cards, blockedFlags 2, bonusLeft 3, not
                // the target. Cards 0 to 2 take 12 px each, card 3 is skipped, card 4 draws the
                // marker at 36 and card 5 is drawn at 40.
                if (PSOL.GameScreen.blockedFlags[i] > 0 && PSOL.GameScreen.bonusLeft[i] > 2 && PSOL.GameScreen.targetColumn != i && i3 < PSOL.GameScreen.columnCounts2[i] - 1 && i3 >= PSOL.GameScreen.columnCounts2[i] - 1 - PSOL.GameScreen.blockedFlags[i] && PSOL.GameScreen.bonusLeft[i] > 2 || PSOL.GameScreen.targetColumn == i && i3 < PSOL.GameScreen.columnCounts2[i] - PSOL.GameScreen.bonusLeft[i] + 1 + PSOL.GameScreen.blockedFlags[i] && i3 >= PSOL.GameScreen.columnCounts2[i] - PSOL.GameScreen.bonusLeft[i] + 1 && PSOL.GameScreen.bonusLeft[i] > 2) {
                    // collapsed cards are drawn as a thin striped marker
                    if (PSOL.GameScreen.targetColumn != i && i3 == PSOL.GameScreen.columnCounts2[i] - 2 || PSOL.GameScreen.targetColumn == i && i3 == PSOL.GameScreen.columnCounts2[i] - PSOL.GameScreen.bonusLeft[i] + 1) {
                        g.setColor(0, 0, 0);
                        g.drawLine(GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + 1, boardTop + i2, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + GameScreen.cardWidth - 2, boardTop + i2);
                        g.setColor(255, 0, 0);
                        g.drawLine(GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + 1, boardTop + i2 + 2, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + GameScreen.cardWidth - 2, boardTop + i2 + 2);
                        g.setColor(255, 255, 255);
                        g.drawLine(GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + 1, boardTop + i2 + 1, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + GameScreen.cardWidth - 2, boardTop + i2 + 1);
                        g.drawLine(GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + 1, boardTop + i2 + 3, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY) + GameScreen.cardWidth - 2, boardTop + i2 + 3);
                        i2 += 4;
                    }
                } else {
                    drawIcon(g, PSOL.GameScreen.boardCells[i][i3][1] - 1, GameScreen.boardLeft + i * (GameScreen.cardWidth + GameScreen.bufferY), boardTop + i2, false);
                    i2 += 12;
                }
            }
        }
        if (autoPlay) {
            PSOL.GameScreen.dragging2 = true;
        }
    }
    
    private static void drawSideColumn(int i) {
        PSOL.GameScreen.g.setClip(PSOL.GameScreen.boardOriginX + i * (GameScreen.cardWidth + GameScreen.bufferX), GameScreen.foundationY, GameScreen.cardWidth, GameScreen.cardHeight);
        drawBackground(PSOL.GameScreen.g);
        // Scans from the top entry down and shows only the highest one with bit 1 set. With none,
        // the slot is just background.
        for (int i1 = PSOL.GameScreen.columnCounts[i] - 1; i1 > -1; i1--) {
            if ((PSOL.GameScreen.bankStacks[i][i1][0] & 1) != 0) {
                drawIcon(PSOL.GameScreen.g, PSOL.GameScreen.bankStacks[i][i1][1] - 1, PSOL.GameScreen.boardOriginX + i * (GameScreen.cardWidth + GameScreen.bufferX), GameScreen.foundationY, false);
                return;
            }
        }
    }
    
}
