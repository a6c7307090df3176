package PSOL;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;

public final class GameScreen extends GameCanvas implements Runnable 
{		
	static Player musicPlayer = null;
	static int[] pileSizes = new int[8];
	static int[] cellValues = new int[8];
	static byte[] rawBytes;

	public static boolean drawLogo = false;
	public static boolean running = true;
	public static boolean jukeboxMode = true;
	public static int bufferX = 2;
	public static int panelCount;
	public static int nextTick = 0;
	public static int level;
	public static int buttonState;

	public static	boolean	autoPlay;
	public static	boolean	gameOver;
	public static	boolean	paused;
	public static	boolean	confirmPending;
	public static	boolean	flagM;
	public static	boolean	animating;
	public static	boolean	dragging;

	public static Sprite bigFont, smallFont;
	public static GameState gameState;
	public static String[]  strings;
	public static int gameMode;
	public static Image logoImage;
	public static int levelIndex;
	public static int[] multipliers;
	public static CMIDlet midlet;
	public static int frameCounter;
	public static int[][] moveHistory;
	public static int moveIndex;

	public static	int[]	columnCounts, 
							columnCounts2;
	public static	boolean[]	cardAvailable;
	public static	int[][]		foundations, 
								handCards;
	public static	int[][][]	boardCells;
	public static	int			boardSize;
	public static	int[][][]	bankStacks;
	public static	int[]	cardSeen, 
							heldCards;
	public static	int		emptyPileCount, fadeStep;
	public static	int[]	pendingCards;
	public static	int		dealCountdown, dealRows;
	public static	int[]	columnOffsets, 
							blockedFlags, 
							bonusLeft;
	public static	Random	random;

	public static	int	deckRemaining, animStep2, lastAction, savedLevel, moved,
						scrollX, dragCount, columnX, bossTimer,
						sourceColumn, targetColumn, cardX, cardY,
						dragOrigin, handOpen, score, deckState, featureFlags,
						flashTimer2, cardWidth, cardHeight, bufferY,
						boardLeft, boardTop, foundationY, baseX, baseY;

	static int renderPass;
	static int animationFrame;
	static boolean autoMoving;

	// Picks which hint text (strings[126 + renderPass]) fits the current selection; -1 shows none.
	private static void chooseAction()
	{
		if(GameScreen.autoPlay)
		{
			renderPass = -1;
			return;
		}
		if(GameScreen.gameMode == 9 || GameScreen.gameMode == 7)
		{
			if(GameScreen.gameMode == 9)
			{
				if(GameScreen.targetColumn == 72 && GameScreen.handOpen != 0)
				{
					renderPass = 6;
					return;
				}
				if((GameScreen.targetColumn < GameScreen.boardSize || GameScreen.targetColumn == 72 && GameScreen.handOpen == 0) && GameScreen.fadeStep != 0)
				{
					int song = 0;
					if(GameScreen.pendingCards[0] < GameScreen.boardSize)
					{
						song = GameScreen.boardCells[GameScreen.pendingCards[0]][GameScreen.columnCounts2[GameScreen.pendingCards[0]] - 1][1] & 0xf;
					} else
					{
						song = GameScreen.handCards[GameScreen.dealCountdown][1] & 0xf;
					}
					int viewIndex = 0;
					if(GameScreen.targetColumn < GameScreen.boardSize)
					{
						viewIndex = GameScreen.boardCells[GameScreen.targetColumn][GameScreen.columnCounts2[GameScreen.targetColumn] - 1][1] & 0xf;
					} else
					{
						viewIndex = GameScreen.handCards[GameScreen.dealCountdown][1] & 0xf;
					}
					// In mode 9 a hint shows when the two ranks add up to 13, for example 6 and 7.
					if(viewIndex + song == 13)
					{
						renderPass = 5;
						return;
					}
				}
				if((GameScreen.targetColumn < GameScreen.boardSize || GameScreen.targetColumn == 73) && GameScreen.fadeStep != 0)
				{
					renderPass = 9;
					return;
				}
			} else
			if(GameScreen.gameMode == 7)
			{
				if(GameScreen.targetColumn == 72 && GameScreen.handOpen != 0)
				{
					renderPass = 6;
					return;
				}
				if(GameScreen.targetColumn < GameScreen.boardSize)
				{
					int viewIndex = GameScreen.columnCounts2[GameScreen.targetColumn] - 1;
					// In mode 7 the hand card must be exactly one rank above or below the column's
					// top card.
					if(GameScreen.dealCountdown > 0 && viewIndex >= 0 && ((GameScreen.handCards[GameScreen.dealCountdown][1] & 0xf) == (GameScreen.boardCells[GameScreen.targetColumn][viewIndex][1] & 0xf) - 1 || (GameScreen.handCards[GameScreen.dealCountdown][1] & 0xf) == (GameScreen.boardCells[GameScreen.targetColumn][viewIndex][1] & 0xf) + 1))
					{
						renderPass = 8;
						return;
					}
				}
			}
		} else
		{
			if(GameScreen.scrollX == 3)
				renderPass = 0;
			if(GameScreen.dragCount < 1 && findAutoTarget(false))
			{
				renderPass = 1;
				return;
			}
			if(GameScreen.targetColumn < GameScreen.boardSize && GameScreen.columnCounts2[GameScreen.targetColumn] > 1 && GameScreen.dragCount == 0)
			{
				int v = GameScreen.columnCounts2[GameScreen.targetColumn] - 1;
				int t = GameScreen.columnCounts2[GameScreen.targetColumn] - 2;
				if((GameScreen.boardCells[GameScreen.targetColumn][v][0] & 2) != 0)
				{
					if((GameScreen.boardCells[GameScreen.targetColumn][v][1] & 0xf) == (GameScreen.boardCells[GameScreen.targetColumn][t][1] & 0xf) - 1 && (GameScreen.boardCells[GameScreen.targetColumn][v][1] & 0x10) != (GameScreen.boardCells[GameScreen.targetColumn][t][1] & 0x10))
					{
						renderPass = 2;
						return;
					}
				} else
				if(GameScreen.dragCount < 1)
				{
					renderPass = 6;
					return;
				}
			}
			if(GameScreen.targetColumn < GameScreen.boardSize && GameScreen.gameMode != 9 && GameScreen.gameMode != 7 && GameScreen.sourceColumn >= 0 && GameScreen.sourceColumn < GameScreen.boardSize && GameScreen.sourceColumn == GameScreen.dragOrigin && GameScreen.columnCounts2[GameScreen.targetColumn] > 0 && GameScreen.dragCount > 0)
			{
				int sfx = GameScreen.columnCounts2[GameScreen.targetColumn] - 1;
				if((GameScreen.heldCards[0] & 0xf) == (GameScreen.boardCells[GameScreen.targetColumn][sfx][1] & 0xf) - 1 && (GameScreen.heldCards[0] & 0x10) != (GameScreen.boardCells[GameScreen.targetColumn][sfx][1] & 0x10))
				{
					renderPass = 3;
					return;
				}
			}
			if(GameScreen.targetColumn < GameScreen.boardSize && GameScreen.dragCount < 1 && GameScreen.blockedFlags[GameScreen.targetColumn] > 0)
			{
				renderPass = 4;
				return;
			}
			if(GameScreen.targetColumn < GameScreen.boardSize || GameScreen.targetColumn == 72 && GameScreen.handOpen == 0)
			{
				if(GameScreen.dragCount < 1)
				{
					renderPass = 5;
					return;
				}
			}
			if(GameScreen.targetColumn == 72 && GameScreen.handOpen != 0)
			{
				renderPass = 6;
				return;
			}
			if(GameScreen.targetColumn < GameScreen.boardSize && GameScreen.gameMode != 9 && GameScreen.gameMode != 7 && GameScreen.sourceColumn >= 0 && GameScreen.sourceColumn < GameScreen.boardSize && GameScreen.sourceColumn != GameScreen.dragOrigin && GameScreen.columnCounts2[GameScreen.targetColumn] > 0 && GameScreen.dragCount > 0)
			{
				int sfx = GameScreen.columnCounts2[GameScreen.targetColumn] - 1;
				if((GameScreen.heldCards[0] & 0xf) == (GameScreen.boardCells[GameScreen.targetColumn][sfx][1] & 0xf) - 1 && (GameScreen.heldCards[0] & 0x10) != (GameScreen.boardCells[GameScreen.targetColumn][sfx][1] & 0x10))
				{
					renderPass = 7;
					return;
				}
			}
		}
		renderPass = -1;
	}

	static int actionUsage[];
	private static void drawActionButton(Graphics graphics)
	{
		if(renderPass == -1)
			return;
		if(actionUsage == null)
			actionUsage = new int[10];
		if(animationFrame == 16)
			actionUsage[renderPass]++;
		// each hint is shown only a limited number of times
		if(actionUsage[renderPass] > 5)
			return;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffef);
		// The border is one pixel smaller than the fill so it stays inside it. The text point
		// 157,293 is the middle of the 164 by 30 box at 75,278.
		graphics.fillRect(75, 278, 164, 30);
		graphics.setColor(0);
		graphics.drawRect(75, 278, 163, 29);
		smallFont.palette = 0;
		smallFont.drawString(graphics, strings[126 + renderPass].toUpperCase(), 157, 293, 3);
	}

	private static void initGame(CMIDlet jukebox)
	{
		GameScreen.midlet = jukebox;
		GameScreen.running = false;
		((MIDlet) GameScreen.midlet).getAppProperty("MIDlet-Version");
		try
		{
			logoImage = Image.createImage("/PSOL/gameloft.png");
			smallFont = new Sprite("/font_small.bsprite");
			smallFont.spacing = 2;
			strings = loadStrings("/str.bin");
		}
		catch(Exception exception) { }

		setScreenState(1);
	}
	
	// Reads the string table: '|' becomes a line break, '^' becomes 0x01, and '~' becomes a tab
	// with the MIDlet version appended to the string.
	private static String[] loadStrings(String path)
	{
			String res[] = null;
			InputStream is;
			int n;
			int i;
			boolean flag3 = false;
			try
			{
				is = ((Object) (path)).getClass().getResourceAsStream((new StringBuffer()).append("/PSOL").append(path).toString());
				byte b[] = new byte[2];
				is.read(b);
				n = readShort(b);
				res = new String[n];
				for(int l = 0; l < n; l++)
				{
					b = new byte[2];
					is.read(b);
					i = readShortAt(b, 0);
					byte b2[] = new byte[i];
					is.read(b2);
					StringBuffer stringbuffer;
					(stringbuffer = new StringBuffer()).setLength(i);
					for(int j = 0; j < i; j++)
					{
						if(b2[j] == 124)
							b2[j] = 10;
						else
						if(b2[j] == 94)
							b2[j] = 1;
						else
						if(b2[j] == 126)
						{
							b2[j] = 9;
							flag3 = true;
						}
						stringbuffer.setCharAt(j, (char)b2[j]);
					}
			
					res[l] = stringbuffer.toString();
					if(flag3)
					{
						res[l] = (new StringBuffer()).append(res[l]).append(((MIDlet) (Launcher.instance)).getAppProperty("MIDlet-Version")).toString();
						// The flag is reset so the version is appended only to strings that
						// contained '~'.
						flag3 = false;
					}
				}			
				is.close();
			}
			catch(Exception exception)
			{
			}
			
			return res;
	}

	private static void runSafely()
	{
		try
		{
			drawSplash();
			return;		
		}
		catch(Exception exception) 
		{
			// An exception from drawSplash is swallowed, and animStep2 still advances.
			System.gc();
			animStep2++;
			return;
		}
	}
			
	private static void updateIdleTimer()
	{
		if(--flashTimer2 < 1)
		{
			// When the timer runs out, it restarts at 1 only if one of the first 24 hand cards has
			// bit 1 set.
			for(int i = 24; --i >= 0;)
			{
				if((handCards[i][0] & 2) != 2)
					continue;
				flashTimer2 = 1;
				break;
			}
	
		}
		// This zeroes the timer whenever dealCountdown equals dealRows, whatever the loop did.
		if(dealCountdown == dealRows)
			flashTimer2 = 0;
	}
			
	private static int prevSuitPileX(int index)
	{
		int result = -1;
		int pile;
		for(pile = index - 1; pile >= 0 && (bankStacks[pile][0][0] & 1) == 0; pile--);
		if(pile > -1)
		result = (pile << 4) + 8;
		return result;
	}
			
	private static int nextSuitPileX(int index)
	{
		int result = -1;
		int pile;
		for(pile = index; pile < 4 && (bankStacks[pile][0][0] & 1) == 0; pile++);
		if(pile < 4)
		result = (pile << 4) + 8;
		return result;
	}
			
	private static int prevOpenFoundation(int index)
	{
		int result = 0;
		int slot;
		for(slot = index - 1; slot >= 0 && (foundations[slot][0] & 1) == 0; slot--);
		if(slot > -1)
			result = 74 + slot;
		else
			result = prevSuitPileX(4);
		return result;
	}
			
	private static int prevFilledFoundation(int index)
	{
		// When every slot up to index is filled, this falls back to 56, the last bank pile code;
		// nextFilledFoundation falls back to 8, the first.
		int result = 56;
		int slot;
		for(slot = index - 1; slot >= 0 && (foundations[slot][0] & 1) != 0; slot--);
		
		if(slot > -1)
			result = 74 + slot;
		
		return result;
	}
			
	private static int nextOpenFoundation(int index)
	{
		int result = 0;
		int slot;
		for(slot = index; slot < 4 && (foundations[slot][0] & 1) == 0; slot++);
		
		if(slot < 4)
			result = 74 + slot;
		else
			result = nextSuitPileX(0);		

		return result;
	}
			
	private static int nextFilledFoundation(int index)
	{
		int result = 8;
		int slot;
		for(slot = index; slot < 4 && (foundations[slot][0] & 1) != 0; slot++);
	
		if(slot < 4)
			result = 74 + slot;

		return result;
	}
			
	private static int findPrevColumn(int index)
	{
		int column;
		// Column 6 is chosen when it has cards. A lower column is chosen when its bottom card has
		// bit 0 set and it holds more cards than the next column. columnCounts2[column + 1] is
		// read only for columns below 6.
		for(column = index; column >= 0 && (column != 6 || columnCounts2[column] <= 0) && (column >= 6 || (boardCells[column][0][0] & 1) == 0 || columnCounts2[column + 1] >= columnCounts2[column]);
		column--);
	
		if(column > -1)
			return column;
		else
			return -1;
	}
			
	private static int findNextColumn(int index)
	{
		int column;
		for(column = index; column < 7 && (column >= 6 || (boardCells[column][0][0] & 1) == 0 || columnCounts2[column + 1] >= columnCounts2[column]) && (column != 6 || columnCounts2[column] <= 0);
		column++);
		
		if(column < 7)
			return column;
		else
			return -1;
	}
		
	private static void dropCards()
	{
		if(dragCount == 0)
		{
			dragOrigin = targetColumn = sourceColumn;
			if(sourceColumn >= 0 && sourceColumn < boardSize)
			{
				int i;
				// Picking up from an empty column goes to state 13 instead of the drag state.
				if((i = columnCounts2[sourceColumn] - 1) < 0)
				{
					setScreenState(13);
					return;
				}
				
				if(gameMode == 7)
					dragOrigin = sourceColumn;
				
				setScreenState(7);
			}
			else
			{
				setScreenState(7);
			}
			return;
		}	
		label0:
		{
			if(validDropCount() <= 0 && !confirmPending)
			{
				// invalid drop: send the cards back to where they came from
				int j1 = targetColumn;
				targetColumn = dragOrigin;
				sourceColumn = j1;
				animating = true;
				computeTarget(dragOrigin);
				break label0;
			}
			
			if(dragCount == 1)
			{
				bossTimer = 0;
				// Clearing flagM here means each move is written to moveHistory at most once.
				if(!autoPlay && flagM && dragOrigin != targetColumn && !confirmPending)
				{
					flagM = false;
					moveHistory[moveIndex][0] = dragOrigin;
					moveHistory[moveIndex][1] = targetColumn;
					moveHistory[moveIndex][2] = dragCount;
					advance();
					autoMoving = false;
				}
				setScreenState(8);
				break label0;
			}
			
			int sfx;
			if((sfx = columnCounts2[sourceColumn] - 1) < 0)
			{
				columnX = 1;
			}
			bossTimer = 1;
			if(!autoPlay && flagM && dragOrigin != targetColumn && !confirmPending)
			{
				flagM = false;
				moveHistory[moveIndex][0] = dragOrigin;
				moveHistory[moveIndex][1] = targetColumn;
				moveHistory[moveIndex][2] = dragCount;
				advance();
				autoMoving = false;
			}
			setScreenState(10);
		}
	}
					
	private	static void handleAction(boolean confirm)
	{
		if(confirm)
		{
			if(dragCount >= 1)
			{
				int v;
				// This searches down from the top for the highest face-up card in the source
				// column.
				for(v = columnCounts2[sourceColumn] - 1; v > -1 && (boardCells[sourceColumn][v][0] & 2) == 0; v--);

				// In mode 8, a held stack of emptyPileCount + 1 cards skips the face-up match and
				// goes straight to state 2.
				if(gameMode == 8 && emptyPileCount + 1 == dragCount)
				{
					bossTimer = 0;
					setScreenState(2);
					return;
				}
				
				if(v >= 0 && (heldCards[0] & 0xf) == (boardCells[sourceColumn][v][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (boardCells[sourceColumn][v][1] & 0x10))
				{
					if(v == 0 || (boardCells[sourceColumn][v - 1][0] & 2) == 0)
					{
						columnX = 1;
						bossTimer = 0;
					}
					setScreenState(9);	
					return;
				}
				
				bossTimer = 0;
				setScreenState(2);
				return;
			}
		} else
		if(dragCount > 1)
		{
			int v1;
			// Scanning from 20 covers all 21 slots per column that resetBoard clears.
			for(v1 = 20; v1 > -1 && (boardCells[sourceColumn][v1][0] & 2) == 0; v1--);
				
			if(v1 < 0)
			{
				columnX = 1;
			}
			bossTimer = 0;
			setScreenState(10);
			return;
		}	
		dropCards();
		return;
	}
			
	private	static	void dealStock()
	{
		playTrack(3);
		int i;
		if((i = dealRows - 1) > -1)
		{
			if((handCards[i][0] & 2) == 0 && dealCountdown > 0)
			{
				if(!autoPlay)
				{
					// Each entry is written at moveIndex before advance() is called. A deal is
					// recorded as 72, 72, 0 and a recycle as 72, 72, 1.
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 0;
					advance();
				}
				setScreenState(4);
			} else	
			if(dealCountdown < 1)
			{
				// Recycling an empty stock is allowed only in mode 6, or in mode 9 while deckState
				// is below 2, so mode 9 gets two recycles.
				if(!(gameMode == 6 || gameMode == 9 && deckState < 2))
				{
					lastAction = 0;
					return;
				}
				if(!autoPlay)
				{
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 1;
					advance();
				}
				setScreenState(5);
				deckState++;
			} else
			{
				if(!autoPlay)
				{
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 0;
					advance();
				}
				setScreenState(4);
			}
		}
		lastAction = 0;
	}
			
	// Returns how many of the held cards may be dropped on targetColumn (0 if none).
	private	static	int	validDropCount()
	{
		int i;
	
		if(targetColumn == 72 && gameMode == 7)
		{
			return dragCount;
		}
		
		if(targetColumn == dragOrigin)
		{
			if(!(targetColumn < 8 || targetColumn > 56))
			{
				// Besides returning a count, this adds to score, and a bank-pile drop also sets
				// gameOver and moved, so every call counts again.
				score += multipliers[levelIndex] * power(10, level);
			}
			return dragCount;
		}

		int j = 0;
		if(targetColumn < boardSize)
		{
			int v;
			if((v = columnCounts2[targetColumn] - 1) < 0)
			{
				if(gameMode == 6)
				{
					j = (heldCards[0] & 0xf) != 13 ? 0 : dragCount;
				} else
				{
					// On an empty column outside mode 6, a stack of exactly emptyPileCount + 1
					// cards is refused.
					if(dragCount == emptyPileCount + 1)
						return 0;

					j = dragCount;
				}
			} else
			if((heldCards[0] & 0xf) == (boardCells[targetColumn][v][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (boardCells[targetColumn][v][1] & 0x10))
				j = dragCount;
		} else
		if(targetColumn == 72)
		{
			return 0;
		} else
		if(targetColumn >= 74)
		{
			// A foundation slot takes one card, and only while its bit 0 is clear.
			if(dragCount > 1)
				return 0;
			if((foundations[targetColumn - 74][0] & 1) != 0)
				return 0;
			return 1;
		} else
		{
			if(dragCount > 1)
				return 0;

			// Bank pile codes are (pile << 4) + 8, as built by prevSuitPileX and nextSuitPileX;
			// for example, code 40 >> 4 gives pile 2.
			int pile = targetColumn >> 4;
			int i1;
			if((i1 = columnCounts[pile] - 1) < 0)
			{
				j = (heldCards[0] & 0xf) != 1 ? 0 : dragCount;
			} else
			if(heldCards[0] == bankStacks[pile][i1][1] + 1)
			{
				j = dragCount;
			}
			if(j > 0)
			{
				score += multipliers[levelIndex] * power(10, level);
				gameOver = true;
				moved = 1;
			}
		}
				
		return j;
	}

	private	static	void resetBoard()
	{
		for(int i = 0; i < 52; i++)
			cardAvailable[i] = true;

		// The generator is reseeded from the clock, so each deal differs. The loops below rely on
		// columns of 21 slots, piles of 13 and 52 hand cards.
		random = new Random(System.currentTimeMillis());
		deckRemaining = 52;
		
		for(int i1 = 0; i1 < boardSize; i1++)
		{
			for(int i2 = 0; i2 < 21; i2++)
			{
				boardCells[i1][i2][1] = 0;
				boardCells[i1][i2][0] = 0;
			}
				
		}
		
		for(int i3 = 0; i3 < 4; i3++)
		{
			for(int i4 = 0; i4 < 13; i4++)
			{
				bankStacks[i3][i4][1] = 0;
				bankStacks[i3][i4][0] = 0;
			}
		}
		
		for(int i5 = 0; i5 < 52; i5++)
		{
			handCards[i5][1] = 0;
			handCards[i5][0] = 0;
		}
		
		for(int i6 = 0; i6 < 4; i6++)
		{
			foundations[i6][1] = 0;
			foundations[i6][0] = 0;
		}
		for(int i7 = 0; i7 < 52; i7++)
			cardSeen[i7] = 0;
	}	
	
	private	static	int		pickRandomCard()
	{

		// deckRemaining must be above 0 or the modulo throws. The loop takes the i-th card still
		// marked available and removes it from the pool.
		int i = Math.abs(random.nextInt()) % deckRemaining;
		for(int j = 0; j < 52; j++)
		{
		
			if(cardAvailable[j] && --i < 0)
			{
				cardAvailable[j] = false;
    			deckRemaining--;
				return j;
    		}
    	}
    	return -1;
	}

	private	static	void	layoutColumn(int i)
	{
		int k = 0, l = 1, i1 = 0;
		bonusLeft[i] = 1;
		// temporarily treat the top card as face up while measuring
		if(columnCounts2[i] > 0 && (boardCells[i][columnCounts2[i] - 1][0] & 2) == 0)
		{
			boardCells[i][columnCounts2[i] - 1][0] = 3;
			i1 = 1;
		}
		for(int j1 = columnCounts2[i] - 1; j1 >= 0; j1--)
		{
			if((boardCells[i][j1][0] & 2) != 0)
			{
				k++;
				if(j1 != columnCounts2[i] - 1 && l != 0)
				{
					// bonusLeft counts the run down from the top card while each card is one rank
					// below the card above it with the opposite 0x10 bit, and stops at the first
					// break.
					if((boardCells[i][j1 + 1][1] & 0xf) == (boardCells[i][j1][1] & 0xf) - 1 && (boardCells[i][j1 + 1][1] & 0x10) != (boardCells[i][j1][1] & 0x10))
						bonusLeft[i]++;
					else
						l = 0;
				}
			}
		}
		int j = columnCounts2[i] - k;
		// Face-down cards take 2 px and face-up cards 12 px. With 3 down, 4 up and cardHeight 40,
		// the height is 6 + 36 + 40 = 82. An empty column gives cardHeight - 12.
		columnOffsets[i] = j * 2 + (k - 1) * 12 + cardHeight;
		int k1 = 150;
		if(i < 3 && (featureFlags & 1) != 0 || autoPlay)
			k1 = 120;
		if(columnOffsets[i] > k1)
		{
			// The overflow is counted in 12 px steps, rounding up. With a limit of 150, a height
			// of 170 gives 24 / 12 = 2 and a height of 171 gives 3.
			int l2 = columnOffsets[i] - (k1 - 4);
			blockedFlags[i] = l2 / 12;
			if(l2 % 12 != 0)
				blockedFlags[i]++;
			columnOffsets[i] = k1;
		} else
		{
			blockedFlags[i] = 0;
		}
		// This puts back the face-down top card that was set to 3 above.
		if(i1 != 0)
			boardCells[i][columnCounts2[i] - 1][0] = 1;
	}


	private static void positionSlot(int i)
	{
		if (i < boardSize) 
		{
			cardX = boardLeft + i * (cardWidth + bufferY);
			// Column cards stack 12 px apart. Any code that is not a column or a foundation maps
			// to the one stock position.
			cardY = boardTop + 12 * columnCounts2[i];
		} else
		if (i >= 74 && i <= 77) 
		{
			cardX = baseX + (i - 74) * (cardWidth + bufferY);
			cardY = foundationY;
		} else
		{
			cardX = baseX + cardWidth + bufferY;
			cardY = baseY;
		}
	}
}
