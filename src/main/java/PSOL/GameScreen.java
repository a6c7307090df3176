/*
 * Runs a solitaire card game on a 240x320 canvas in four variants, gameMode 6 to 9, from one
 * thread. Each frame, run handles at most one queued key through handleInput, then paintState
 * draws and advances the current state; setScreenState switches states and primes animStep, which
 * the animation methods count down one step per frame. All game data is static and shared: board
 * columns in boardCells, suit piles in suitPiles, stock and waste together in handCards split at
 * stockCount, plus free cells, discards and the cards on the cursor in heldCards. Piles go by one
 * integer code everywhere (columns below boardSize, suit pile i as (i << 4) + 8, 72 and 73 for the
 * hand, 74 to 77 for free cells, 80 for discards), which links cursor moves, card moves and
 * redraws. Drawing goes into backBuffer, redrawing only the pile in dirtyPile unless dirty asks
 * for everything, and is then copied to the screen.
 */
package PSOL;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import jukebox.CMIDlet;
import jukebox.SoundManager;

// Main game canvas. Holds the game state (board, cards, score) and the music playback.
/**
 * All state lives in static fields, so every GameScreen shares one game. Drawing targets a 240x320
 * screen. state selects the current screen and handleInput moves between screens; run is the frame
 * loop, and paintState draws and advances the current state.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // MIME type of each track in SOUND.pak
    public static final String[] TRACK_MIME_TYPES = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
        "audio/midi", "audio/midi"
    };

    /** Classic solitaire: 13 ranks x 4 suits. */
    private static final int DECK_SIZE = 52;
    /**
     * -1 means no track is loaded. playTrack records the index only after the player has started,
     * and stopTrack sets it back to -1 after closing the player.
     */
    static int currentTrack = -1;

    /**
     * At most one Player exists at a time: loadTrack closes the previous one before creating the
     * next, and stopTrack closes it and clears this reference.
     */
    static Player musicPlayer = null;
    // size and offset of each track inside rawBytes
    static int[] trackSizes = new int[8];
    static int[] trackOffsets = new int[8];
    /**
     * Largest value in trackSizes, found while loadSoundData reads the header.
     */
    static int maxTrackSize;
    /**
     * The whole SOUND.pak file stays in memory, so each playTrack can copy its track out again
     * without reopening the resource.
     */
    static byte[] rawBytes;
    /**
     * Set by pauseTrack once the player has stopped, and cleared by playTrack and by a successful
     * resumeTrack. resumeTrack does nothing while it is false.
     */
    static boolean resumePending = false;
    /**
     * Player position saved by pauseTrack, in microseconds; resumeTrack seeks to it and then sets
     * it back to 0.
     */
    static long savedMediaTime = 0L;

    /**
     * Raised by the pause key during animations, by the pause key with cards held, and by
     * hideNotify. In state 2 paintState turns it into the pause menu and clears it. While it is
     * set, run does not restart a track stopped by hideNotify.
     */
    public static boolean paused = false;
    /**
     * Index of the first of the five menu rows on screen, worked out by drawMenu from the cursor
     * row.
     */
    public static int menuTop = 0;
    /**
     * Cursor row within the current menu, that is menuItem less the first item number of the menu.
     */
    public static int menuRow = 0;
    /**
     * True until refreshDisplay starts the game, and again whenever the canvas is hidden. While it
     * is set, run only sleeps and updateTimer does not count down.
     */
    public static boolean suspended = true;
    /**
     * When true, the next entry into state 11 leaves the current track playing instead of starting
     * track 0. setScreenState clears it there, so it covers one transition only.
     */
    public static boolean keepMenuTrack = true;
    /**
     * State to go back to, or the state just left. paintState tests it for 2, 26, 28, 31, 36 and
     * 46, and hideNotify stores the interrupted state here so the pause menu can restore it.
     */
    public static int returnState = 2;
    /**
     * animStep of the interrupted state, saved by hideNotify when the game is paused.
     */
    public static int savedAnimStep;
    /**
     * Asks the next drawFrame to repaint the background and every pile; drawFrame clears it after
     * that full redraw.
     */
    public static boolean dirty;
    /**
     * One flag per mode, indexed by gameMode - 6. While a flag is set, loading (state 30) shows
     * the keys picture and waits for a key. The flag is cleared the first time the picture is
     * dismissed, and the data reset sets it again.
     */
    public static boolean[] showKeysHelp = {true, true, true, true};
    /**
     * Two-slot key queue shared with the key event thread. enqueueKey writes it and pollKey reads
     * it, and both are synchronized.
     */
    public static int[] keyQueue;
    /**
     * Number of valid entries in keyQueue, from 0 to 2.
     */
    public static int keyCount = 0;
    /**
     * Stake level 0 to 3. It scales every score and stake by power(10, level) and picks the
     * background colour palette[level] and the card back frame.
     */
    public static int level;
    /**
     * 0 lets a new game pick a random unlocked level; any other value fixes the level at
     * fixedLevel - 1.
     */
    public static int fixedLevel;
    /**
     * Set when a game is started from main menu entry 1; the mode entry then picks the level again
     * before loading.
     */
    public static boolean playChosen;
    /**
     * Most recently unlocked or chosen level. Entering state 34 starts the level choice from it.
     */
    public static int unlockedLevel = 0;
    /**
     * Background fill colour per level, read by drawBackground as palette[level].
     */
    public static int[] palette = new int[]{171520, 10354688, 10387712, 14238};

    /**
     * Loaded only while the keys picture is painted, and set back to null right after.
     */
    public static SpriteSheet keysSprite;
    /**
     * When set, the next setScreenState(2) clears it and returns without changing the state.
     */
    public static boolean fireHeld;
    /**
     * True while the scripted tutorial in tutorialSteps runs. Arrow keys then act as number keys,
     * hints and the status bar are off, columns are shorter, and the footer shows tutorial text
     * from labels.
     */
    public static boolean autoPlay;
    /**
     * Set by payRound when a level unlocks. Menu loading (state 45) then shows the unlock notice,
     * state 56, before the menus.
     */
    public static boolean newUnlock;
    /**
     * Set when a card scores on a suit pile, or on the hand in mode 7. The end of state 8 turns it
     * into the banking animation, state 33.
     */
    public static boolean bankedCard;
    /**
     * Blocks a second undo of the same move: stepBack sets it, and commitMove clears it when the
     * next move is recorded.
     */
    public static boolean undoUsed;
    /**
     * True while a recorded move is played back. dropCards then skips both the validity check and
     * the recording, and the last step of the undo animation clears it.
     */
    public static boolean undoing;
    /**
     * Asks dropCards to write the current move into moveHistory; it is cleared after that one
     * write.
     */
    public static boolean recordMove;
    /**
     * When the cursor animation (state 6) ends, dropCards runs at the new pile instead of play
     * resuming; paintState clears the flag after that call.
     */
    public static boolean dropOnArrival;
    /**
     * Makes the next drawCellColumn redraw only the column's top card; it is cleared after that
     * use.
     */
    public static boolean topCardChanged;
    /**
     * Makes the next drawCellColumn clear the slot of a removed card and redraw its neighbours; it
     * is cleared after that use.
     */
    public static boolean cardRemoved;
    /**
     * True loads a game without dealing, keeping the cards already on the board; false makes
     * loading go on into the deal, state 3.
     */
    public static boolean skipDeal;
    /**
     * Second leg of a two-step move used by undo: once the cards are lifted in state 7 or 9, the
     * cursor carries them to this pile. -1 means none is queued.
     */
    public static int queuedTarget;
    /**
     * Column of the last tap that lifted or dropped cards. In mode 7 the cursor is sent back to it
     * after each banking animation.
     */
    public static int tapColumn;
    public static SpriteSheet bigFont;
    public static SpriteSheet smallFont;
    public static SpriteSheet fontTiny;
    public static SpriteSheet handSprite;
    public static SpriteSheet menuSprite;
    public static SpriteSheet softKeySprite;
    public static SpriteSheet arrowSprite;
    public static SpriteSheet footerSprite;
    public static SpriteSheet creditsSprite;
    public static SpriteSheet backdropSprite;
    public static SpriteSheet backgroundSprite;
    /**
     * Card faces and backs in one sheet; drawCard turns a card value into a frame index of it.
     */
    public static SpriteSheet cardSprites;
    public static SpriteSheet bubbleSprite;
    public static SpriteSheet animSprites;
    /**
     * Hand cursor animation over handSprite. drawCursor plays animation 0 when the player has been
     * idle, and state 31 plays animation 1 during an automatic move.
     */
    public static GameState cursor;
    public static GameState gameButtons;
    /**
     * Banking animation drawn in state 33 over the pile that took the card.
     */
    public static GameState bankAnim;
    /**
     * Animation drawn on the won-game screen (state 43) and in state 26.
     */
    public static GameState resultAnim;
    /**
     * Text table loaded from str.bin. Drawing code indexes it with fixed numbers, and menuItems
     * holds indexes into it.
     */
    public static String[] strings;
    /**
     * Tutorial footer texts, indexed by value 1 of the current tutorialSteps entry.
     */
    public static String[] labels;
    /**
     * Game variant, 6 to 9. Layout, move rules and scoring branch on it, and every per-mode array
     * is indexed by gameMode - 6.
     */
    public static int gameMode;
    /**
     * Image drawn centred by the splash state 1 and dropped at shutdown.
     */
    public static Image logoImage;
    public static Image splashImage;
    /**
     * Off-screen 240x320 image. Piles, backgrounds and the status bar are drawn into it through
     * backGraphics, and drawFrame copies it to the screen each frame.
     */
    public static Image backBuffer;
    /**
     * Graphics of the canvas, taken when run starts; what is drawn on it appears after
     * flushGraphics at the end of each frame.
     */
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    /**
     * Page of the level intro, 0 or 1; a key or 150 frames moves on to the next page.
     */
    public static int introPage;
    /**
     * 1 while bounceOffset grows and 0 while it shrinks; stepCycle flips it at either end.
     */
    public static int cycleDirection;
    /**
     * Goes 0 to 3 and back, one step per menu frame, moving the scroll arrows of long menus apart
     * and together.
     */
    public static int bounceOffset;
    /**
     * Number of pages of each help screen, indexed by menuId - 11.
     */
    public static int[] pageCounts;
    /**
     * One flag per level, set on entering state 42, so the level intro pages show only the first
     * time.
     */
    public static boolean[] levelIntroSeen;
    /**
     * Four unlock flags, one per level. initStage sets entry 0, and payRound sets the others as
     * credits reach their targets.
     */
    public static boolean[] unlockedLevels;
    /**
     * Credits needed to unlock levels 0 to 3; payRound reads entries 1 to 3.
     */
    public static int[] unlockCredits;
    /**
     * Per level, the mode whose full clear pays a doubled bonus in payRound.
     */
    public static int[] levelModes;
    /**
     * Best payout per mode, indexed by gameMode - 6; payRound writes it.
     */
    public static int[] bestScores;
    /**
     * Games finished per mode, indexed by gameMode - 6; entering state 35 or 43 adds one.
     */
    public static int[] gamesPlayed;
    /**
     * Games won per mode, indexed by gameMode - 6; entering state 43 adds one.
     */
    public static int[] gamesWon;
    /**
     * Step 0 to 8 within a round. It indexes multipliers and baseScores, and the goal of a step is
     * cardGoal = 4 * (levelIndex + 1) banked cards.
     */
    public static int levelIndex;
    /**
     * Points per banked card at each step, before scaling by power(10, level).
     */
    public static int[] multipliers;
    /**
     * Stake at each step, before scaling by power(10, level); entry 8 also sets the size of the
     * full-clear bonus.
     */
    public static int[] baseScores;
    /**
     * Per mode, indexed by gameMode - 6: divisor of the full-clear bonus in payRound.
     */
    public static int[] modeDivisors;
    /**
     * String indexes of each menu's rows, indexed by menuId and row.
     */
    public static int[][] menuItems;
    /**
     * First and last menuItem number of each menuId. menuItem counts across all menus, so the row
     * on screen is menuItem - menuRanges[menuId][0].
     */
    public static int[][] menuRanges;
    public static int[] cardValues;
    public static int[][] wobbleOffsets;
    /**
     * One flag per state number, read by pollKey: true keeps a second queued key, false discards
     * it. state must stay below the array length.
     */
    public static final boolean[] repeatableKeys;
    /**
     * Current screen or game phase. setScreenState sets it, except that the pause menu's resume
     * writes the saved state back directly.
     */
    public static int state;
    /**
     * Nonzero makes menu loading (state 45) open the game selection, menu 1, instead of the main
     * menu.
     */
    public static int toGameSelection;
    /**
     * 34 makes menu loading go on to the stake screen; step 0 of state 45 then sets it to 11.
     */
    public static int pendingEvent;
    /**
     * The running MIDlet, set by initGame; run calls destroyApp on it once the frame loop ends.
     */
    public static CMIDlet midlet;
    /**
     * Global number of the selected menu entry; handleInput dispatches menu actions on it.
     */
    public static int menuItem;
    /**
     * Index of the current tutorialSteps entry.
     */
    public static int tutorialStep;
    /**
     * Number of tutorialSteps entries; 0 means no footer text is drawn.
     */
    public static int tutorialLength;
    /**
     * Tutorial script. Value 1 of each entry indexes labels, or is -1 for no text, and the values
     * are also checked to hold the game in place.
     */
    public static int[][] tutorialSteps;
    /**
     * Number of cards in the move being undone; states 7 and 9 count it down while lifting them.
     */
    public static int undoCards;
    /**
     * Undo record of from pile, to pile and card count. It has a single entry, so only the latest
     * move is kept.
     */
    public static int[][] moveHistory;
    /**
     * 0 or 1: whether moveHistory holds a move that can still be undone.
     */
    public static int undoAvailable;
    /**
     * Index of the next history entry; with one entry it stays 0.
     */
    public static int moveIndex;
    /**
     * Number of cards on each of the four suit piles.
     */
    public static int[] suitCounts;
    /**
     * Number of cards in each board column.
     */
    public static int[] columnCounts;
    /**
     * One flag per index of cardValues: true while that card has not been dealt.
     */
    public static boolean[] cardAvailable;
    /**
     * Four free cells as [flags, card]; flag bit 0 marks an occupied cell.
     */
    public static int[][] freeCells;
    /**
     * Stock and waste in one array of [flags, card]. Entries below stockCount are the stock,
     * entries from stockCount to handCount - 1 the waste, and the current waste card sits at
     * stockCount. Flag bit 0 marks a present card, bit 1 face up, bit 2 selected.
     */
    public static int[][] handCards;
    /**
     * [column][row][flags, card] with 21 rows; row 0 is the bottom card. Flags use the same bits
     * as handCards, so 1 is a face-down card and 3 a face-up one.
     */
    public static int[][][] boardCells;
    /**
     * Number of board columns: 8 in mode 8, otherwise 7.
     */
    public static int boardSize;
    /**
     * [pile][position][flags, card] for the four suit piles of up to 13 cards each.
     */
    public static int[][][] suitPiles;
    /**
     * Cards removed in mode 9; the last removed sits at discardCount - 1.
     */
    public static int[] discards;
    /**
     * Cards on the cursor, dragCount of them; heldCards[0] is the deepest card of a held run.
     */
    public static int[] heldCards;
    /**
     * Empty board columns plus empty free cells, kept up to date on every take and place. Mode 8
     * uses it to cap how many cards may move at once.
     */
    public static int emptyPileCount;
    /**
     * Number of mode 9 selections, 0 to 2.
     */
    public static int selectedCount;
    /**
     * Pile codes of the mode 9 selections, packed from index 0; -1 marks an unused slot.
     */
    public static int[] selectedPiles;
    /**
     * Number of cards in the stock, which is also the index of the current waste card in
     * handCards.
     */
    public static int stockCount;
    /**
     * Number of used entries in handCards.
     */
    public static int handCount;
    /**
     * Number of used entries in discards.
     */
    public static int discardCount;
    public static int frameLimit;
    public static int[] hintMoves;
    /**
     * Pixel height of each column, from layoutColumn; computeTarget uses it to put the cursor on
     * the column's top card.
     */
    public static int[] columnHeights;
    /**
     * Cards hidden in each column so it fits its height limit, from layoutColumn.
     */
    public static int[] collapsedCards;
    /**
     * Length of the descending run at the top of each column, from layoutColumn.
     */
    public static int[] runLengths;
    /**
     * Banked cards needed to clear the current step; payRound forfeits the score below it.
     */
    public static int cardGoal;
    /**
     * Random source for the deal and for the level pick; it is set to null once used.
     */
    public static Random random;
    /**
     * Cards not yet dealt; pickRandomCard picks among these.
     */
    public static int deckRemaining;
    /**
     * Frames since the last setScreenState; paintState adds one each frame, and blinking text uses
     * it.
     */
    public static int animTick;
    /**
     * Number of steps of the current animation, set with animStep by setScreenState; progress bars
     * and the deal read animLength - animStep.
     */
    public static int animLength;
    /**
     * Counts down one per frame. A state runs its animation while it is 0 or more and moves on
     * once it is negative.
     */
    public static int animStep;
    public static int idleFrames;
    /**
     * When 1, drawStock leaves the stock cards out; dealStock sets it to 0.
     */
    public static int lastAction;
    /**
     * Set by key 0: when the cursor then reaches the stock, setScreenState(2) deals instead of
     * returning to play.
     */
    public static int drawAfterMove;
    /**
     * Pile code whose area drawFrame redraws next, or -1 for none.
     */
    public static int dirtyPile;
    /**
     * 1 makes the next drawFrame repaint the background first.
     */
    public static int backgroundDirty;
    /**
     * 1 makes the next drawFrame redraw the status bar.
     */
    public static int scoreDirty;
    /**
     * 1 shows the cursor hand or the held cards; 0 hides them.
     */
    public static int cursorVisible;
    /**
     * Makes the next drawFrame during the tutorial redraw the footer text.
     */
    public static boolean footerDirty;
    /**
     * 3 selects hint 0 in chooseHint; resetBoard sets it to -1.
     */
    public static int scrollX;
    /**
     * Number of cards in heldCards.
     */
    public static int dragCount;
    /**
     * Set when a lift takes the last card that can be taken from the run; the next single lift
     * clears it.
     */
    public static int runExhausted;
    /**
     * 1 while a multi-card move must go on after the current step; setScreenState(2) then
     * continues it through dropCards or handleAction instead of returning to play.
     */
    public static int movePending;
    /**
     * Pile the cursor was on before an automatic move; state 31 puts the cursor back there.
     */
    public static int autoMoveFrom;
    /**
     * Pile under the cursor, and the pile cards are taken from; animateCursor sets it to
     * targetColumn on arrival.
     */
    public static int sourceColumn;
    /**
     * Pile the cursor is moving to, or the pile a card is placed on.
     */
    public static int targetColumn;
    /**
     * Slot position from positionSlot, where the card of an automatic move starts its flight.
     */
    public static int cardX;
    public static int cardY;
    public static int cursorIndex;
    /**
     * Cursor position in screen pixels.
     */
    public static int cursorX;
    public static int cursorY;
    public static int wobbleX;
    public static int wobbleY;
    /**
     * Start point of the cursor animation, saved by computeTarget.
     */
    public static int cursorFromX;
    public static int cursorFromY;
    /**
     * End point of the cursor animation, computed by computeTarget from targetColumn.
     */
    public static int cursorToX;
    public static int cursorToY;
    /**
     * Pile the held cards came from, or -1 when nothing is held; a refused drop sends them back
     * here.
     */
    public static int dragOrigin;
    /**
     * wasteShown as of the last drawStock, so the cursor can sit on the card actually drawn.
     */
    public static int wasteDrawn;
    /**
     * At pile 72, 1 puts the cursor on the stock and 0 on the waste. In mode 9, code 73 sets it to
     * 1 to mean the stock's top card.
     */
    public static int handOpen;
    /**
     * Money carried between rounds. It starts at 100 and payRound caps it at 999999999.
     */
    public static int credits;
    /**
     * Points of the current round; each banked card adds multipliers[levelIndex] * power(10,
     * level).
     */
    public static int score;
    /**
     * -1 until the first action of a game, when it becomes 0 if featureFlags bit 4 is set.
     */
    public static int bonusTimer2;
    /**
     * Times the stock has been recycled; mode 9 allows two.
     */
    public static int recycles;
    /**
     * 1 asks the menu state to redraw the whole menu.
     */
    public static int menuDirty;
    /**
     * 1 asks the current screen to redraw its panel or menu; the drawing code sets it back to 0.
     */
    public static int dirtyBits;
    /**
     * Option bits: 1 shortens the first three columns, 2 enables card tips, 4 starts bonusTimer2,
     * 8 marks a round with stakes and credits, 16 turns music on, 64 enables hints.
     */
    public static int featureFlags;
    /**
     * Current menu; it picks the rows in menuRanges and menuItems and how drawMenu paints.
     */
    public static int menuId;
    /**
     * Page of the current help screen.
     */
    public static int pageIndex;
    /**
     * -1 before loading, 1 while the menu backdrop is in backBuffer, 0 during a game.
     */
    public static int inMenus;
    /**
     * Depth of nested lifts; above 1 each further lift raises the cursor 12 px and each drop
     * lowers it again.
     */
    public static int liftLevel;
    /**
     * Set when help is opened from the pause menu, so the back key returns to the pause menu.
     */
    public static boolean helpFromPause;
    /**
     * Waste cards to draw above stockCount; updateWasteShown keeps it at 0 or 1.
     */
    public static int wasteShown;
    /**
     * Whether the held card came off the waste while it was showing; computeTarget shifts the
     * cursor 2 px for it.
     */
    public static boolean heldFromWaste;
    /**
     * Card and gap sizes and pile positions, set per mode by resetBoard.
     */
    public static int cardWidth;
    public static int cardHeight;
    public static int suitPileGap;
    public static int columnGap;
    public static int wasteGap;
    public static int boardLeft;
    public static int boardTop;
    public static int suitPilesX;
    public static int suitPilesY;
    public static int stockX;
    public static int stockY;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    /**
     * Time the current frame began; run waits until 50 ms have passed since it.
     */
    public static long frameStart;
    /**
     * Full-clear bonus of the last payRound.
     */
    public static int baseGain;
    /**
     * Total paid out by the last payRound.
     */
    public static int bestScore;
    /**
     * Banked cards that payRound counts from the score.
     */
    public static int bankedCards;
    /**
     * Track stopped when the canvas was hidden; run restarts it on the next frame. -1 means none.
     */
    public static int pausedTrack;
    /**
     * Stock pile offset, stockCount >> 3, applied while a draw animates.
     */
    public static int stockShift;
    public static int fallDistance;
    static boolean introShown;
    /**
     * Column a mode 9 king returns to when its removal is undone.
     */
    public static int currentSlot;
    public static int[] dropBounceY;
    public static int[] putBackBounceY;
    /**
     * Frame count of the splash screen.
     */
    public static int introStep;
    static final int[] bandColors;
    static final int[] bandOffsets;
    static int hintIndex;
    /**
     * Frames since the last key press; keyPressed resets it, and state 2 uses it to time the hint.
     */
    static int framesSinceKey;
    /**
     * Times each hint was shown; created on first use and dropped at each new deal.
     */
    static int[] hintShownCounts;
    /**
     * Score as last seen by syncLastSeen, taken every 30 frames of play.
     */
    static int lastSeen;
    /**
     * The frame loop runs while this is true; clearing it makes run shut down and destroy the
     * MIDlet.
     */
    static boolean loopRunning;
    /**
     * 181 little-endian 16-bit values read from cosin.bin, one per index 0 to 180.
     */
    static short[] cosineTable;
    /**
     * Clock time of the last updateTimer call.
     */
    public static long elapsedMillis;
    /**
     * Remaining play time in milliseconds, counted down in play states.
     */
    public static long elapsedSeconds;
    /**
     * Sound state from SoundManager.queryState, taken once when run starts; the main menu title
     * shows it and menu entry 1 checks it before starting a game.
     */
    static byte busyLevel;
    /**
     * Lock icon, loaded on first use by drawLockIcon.
     */
    static Image lockImage;
    /**
     * Cursor position recorded for each mode 9 selection.
     */
    public static int[] selectedX;
    public static int[] selectedY;
    public static int[] currentX;
    public static int[] currentY;
    public static int flagA;
    public static int flagB;
    public static int[] extraTable;
    public static int[] extraTable2;
    /**
     * Set by toggleSelect when the selection is a king or a pair adding up to 13; state 24 then
     * sends it to removal.
     */
    public static boolean pairRemovable;
    /**
     * Set when the current move turned a card face up, so stepBack can turn it back; commitMove
     * clears it.
     */
    static boolean cardFlipped;

    static {
        // Help screens 11 to 18 have 6, 4, 5, 4, 4, 3, 2 and 2 pages.
        pageCounts = new int[]{6, 4, 5, 4, 4, 3, 2, 2};
        // Unlock targets for levels 0 to 3; level 0 needs nothing.
        unlockCredits = new int[]{0, 1000, 10000, 100000};
        levelModes = new int[]{7, 8, 9, 6};
        bestScores = new int[]{0, 0, 0, 0, 0};
        // Nine steps per round, so levelIndex runs 0 to 8 in both tables.
        multipliers = new int[]{3, 4, 5, 6, 8, 10, 13, 16, 20};
        baseScores = new int[]{10, 20, 35, 50, 65, 80, 100, 115, 135};
        modeDivisors = new int[]{200, 200, 330, 330};
        // Rows of each menu as string indexes. Row counts match menuRanges; for example menu 0 has
        // six rows for items 0 to 5.
        menuItems = new int[][]{{147, 146, 7, 8, 1, 2}, {3, 4, 5, 6}, {147, 10, 7, 8, 14, 2},
            {24, 25, 42, 26, 38, 81}, {15, 19, 41, 81}, {10, 12}, {120, 121, 122, 123, 124},
            {24, 25, 42, 26, 81}};
        // Item ranges per menu; for example menu 2 covers items 10 to 15. handleInput wraps
        // menuItem within these bounds.
        menuRanges = new int[][]{{0, 5}, {6, 9}, {10, 15}, {16, 21}, {22, 25}, {31, 32}, {33, 37}, {38, 42}};
        // There are 52 values, each with a rank 1..13 in the low four bits and a group 0..3 in
        // bits 4-5. For example, 35 gives group (35 & 48) >> 4 = 2 and rank 3. The suit pile code reads
        // that group the same way.
        cardValues = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
            59, 60, 61};
        wobbleOffsets = new int[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
        // One entry per state number, read as repeatableKeys[state] by pollKey.
        repeatableKeys = new boolean[]{false, false, true, false, false, false, false, false, false, false, false, true,
            true, false, true, true, true, true, true, true, true, false, false, false, false, true, true, false, true,
            false, false, false, true, true, true, true, true, true, true, true, true, true, true, false, false, true,
            true, true, true, true, true, false, false, false, false, false, false, true, true, false, true, true,
            true, true, false};
        // A new player starts with 100 credits.
        credits = 100;
        // -1 until the first menu backdrop is drawn.
        inMenus = -1;
        liftLevel = 0;
        pausedTrack = -1;
        introShown = false;
        dropBounceY = new int[]{-1, -1, -1, -1, 1, 1};
        putBackBounceY = new int[]{3, 3, 6};
        introStep = -1;
        bandColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        bandOffsets = new int[320];
        hintIndex = 0;
        framesSinceKey = 0;
        hintShownCounts = null;
        lastSeen = 0;
        loopRunning = false;
        cosineTable = null;
        elapsedMillis = 0L;
        // 90000 ms, the countdown updateTimer runs during play.
        elapsedSeconds = 90000L;
        busyLevel = 0;
        lockImage = null;
        cardFlipped = false;
    }

    // load SOUND.pak into memory and read the size and offset of each track
    private static void loadSoundData() {
        try {
            InputStream inputStream;
            // SOUND.pak starts with a 32-byte header of eight little-endian 32-bit track sizes,
            // followed by the tracks back to back. The file size comes from available(), and
            // readFully fills the buffer; any failure is swallowed, so rawBytes may stay null or
            // be only partly filled.
            rawBytes = new byte[(inputStream = Resources.anchor.getClass().getResourceAsStream("/PSOL/SOUND.pak"))
                .available()];
            new DataInputStream(inputStream).readFully(rawBytes);
            inputStream.close();
            maxTrackSize = 0;

            // Track i's size is header bytes 4i to 4i+3, lowest byte first; track 2 reads bytes 8
            // to 11.
            for (int i = 0; i < 8; i++) {
                trackSizes[i] = (rawBytes[i << 2] & 255) + ((rawBytes[(i << 2) + 1] & 255) << 8) + ((rawBytes[(i << 2) + 2] & 255) << 16)
                    + ((rawBytes[(i << 2) + 3] & 255) << 24);
                if (i != 0) {
                    // Tracks follow each other, so each offset is the previous offset plus its
                    // size. Sizes 100 and 200 put track 0 at 32, track 1 at 132 and track 2 at
                    // 332.
                    trackOffsets[i] = trackOffsets[i - 1] + trackSizes[i - 1];
                } else {
                    trackOffsets[i] = 32;
                }

                if (trackSizes[i] > maxTrackSize) {
                    maxTrackSize = trackSizes[i];
                }
            }

        } catch (Exception ignored) {
        }
    }

    // load track chunk from rawBytes
    private static void loadTrack(int trackIndex) {
        try {
            // The track is copied into its own array, so the player's stream covers that track
            // alone.
            byte[] trackData = new byte[trackSizes[trackIndex]];
            System.arraycopy(rawBytes, trackOffsets[trackIndex], trackData, 0, trackSizes[trackIndex]);
            // Closing the old player first keeps at most one player holding audio resources.
            if (musicPlayer != null) {
                musicPlayer.close();
            }

            musicPlayer = null;
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(trackData, 0, trackSizes[trackIndex]),
                TRACK_MIME_TYPES[trackIndex]);
            // On any failure musicPlayer may be left null; playTrack's prefetch then throws inside
            // its own try, and nothing plays.
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void stopTrack() {
        // Acts only when a track 0 to 7 is recorded. A started player is stopped before it is
        // closed, and the gc call asks the VM to reclaim the player right away.
        if (currentTrack < 8 && currentTrack >= 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                musicPlayer.close();
                musicPlayer = null;
                System.gc();
                currentTrack = -1;
            } catch (Exception ignored) {
            }
        }
    }

    // stop current + load + start trackIndex, if music is enabled
    private static void playTrack(int trackIndex) {
        // Cleared first, so any pending resume is dropped even when music is switched off.
        resumePending = false;
        // Bit 16 of featureFlags is the music switch.
        if ((featureFlags & 16) == 0) {
            return;
        }

        System.gc();
        if (trackIndex < 0 || trackIndex >= 8) {
            return;
        }

        try {
            // Stop, load, prefetch, then start; currentTrack is set only if all of these succeed,
            // so a failure leaves it at -1.
            stopTrack();
            loadTrack(trackIndex);
            musicPlayer.prefetch();
            musicPlayer.start();
            currentTrack = trackIndex;
        } catch (Exception ignored) {
        }
    }

    // has the track music been Prefetched?
    private static boolean isTrackPrefetched() {
        if (musicPlayer != null && musicPlayer.getState() == Player.PREFETCHED) {
            return true;
        } else {
            return false;
        }
    }

    // has the track music STARTED?
    private static boolean isTrackPlaying() {
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    // resume the current track from the saved media time, restarting it if that fails
    private static void resumeTrack() {
        // Read before the try, because the fallback stopTrack sets currentTrack to -1.
        int track = currentTrack;
        if (!resumePending) {
            return;
        }

        try {
            // A player stopped by pauseTrack stays PREFETCHED and can seek. In any other state the
            // catch restarts the same track from its beginning.
            if (!isTrackPrefetched()) {
                throw new Exception();
            }

            resumePending = false;
            musicPlayer.setMediaTime(savedMediaTime);
            musicPlayer.start();
        } catch (Exception e) {
            stopTrack();
            playTrack(track);
        }

        savedMediaTime = 0L;
    }

    // Pauses the playing track where it is, so that resumeTrack can start it again from there.
    private static void pauseTrack() {
        if (isTrackPlaying()) {
            try {
                // getMediaTime gives microseconds, as setMediaTime takes them.
                savedMediaTime = musicPlayer.getMediaTime();
                // Stopping returns the player to PREFETCHED, which resumeTrack checks for before
                // seeking.
                musicPlayer.stop();
                resumePending = true;
            } catch (Exception ignored) {
            }
        }
    }

    // card move animation steps below
    private static void liftCard() {
        // State 7 starts this at animStep 5, so the cases run 5 down to 0. Steps 5 and 4 move the
        // cursor 3 right and 1 up, step 3 takes the card off the source pile, and steps 2 to 0
        // move it down again, a net shift of 8 right and 2 down.
        switch (animStep) {
            case 0 -> {
                cursorY++;
                ++cursorX;
                drawFrame();
            }
            case 1 -> {
                cursorX++;
                cursorY++;
                drawFrame();
            }
            case 2 -> {
                cursorY++;
                drawFrame();
            }
            case 3 -> {
                // The source encoding is checked in order, and the first match wins. Below
                // boardSize is a board column, 74..77 is a free cell, 8..71 is a suit pile,
                // and anything else is the hand slot at stockCount.
                if (sourceColumn < boardSize) {
                    // top is the index of the top card; 0 means this lift empties the column, so
                    // it is counted as empty.
                    int top = columnCounts[sourceColumn] - 1;
                    heldCards[0] = boardCells[sourceColumn][top][1];
                    if (top == 0) {
                        ++emptyPileCount;
                    }

                    boardCells[sourceColumn][top][0] = 0;
                    boardCells[sourceColumn][top][1] = 0;
                    --columnCounts[sourceColumn];
                    // Mode 9 lays out its columns in drawCellColumn instead, so layoutColumn is
                    // skipped there.
                    if (gameMode != 9) {
                        layoutColumn(sourceColumn);
                    }
                } else if (sourceColumn >= 74 && sourceColumn <= 77) {
                    heldCards[0] = freeCells[sourceColumn - 74][1];
                    freeCells[sourceColumn - 74][0] = 0;
                    freeCells[sourceColumn - 74][1] = 0;
                    ++emptyPileCount;
                } else if (sourceColumn >= 8 && sourceColumn < 72) {
                    // Bits 4-5 of the column code pick the suit pile. For example, 40 & 48 = 32,
                    // and 32 >> 4 = 2.
                    int suit = (sourceColumn & 48) >> 4;
                    int top = suitCounts[suit] - 1;
                    heldCards[0] = suitPiles[suit][top][1];
                    suitPiles[suit][top][0] = 0;
                    suitPiles[suit][top][1] = 0;
                    --suitCounts[suit];
                    // Taking a card off a suit pile subtracts the same amount that landCard
                    // adds when placing on the hand in mode 7.
                    score -= multipliers[levelIndex] * power(10, level);
                    scoreDirty = 1;
                } else {
                    // The waste card under the cursor sits at stockCount.
                    heldCards[0] = handCards[stockCount][1];

                    int slot;
                    // Closes the gap left at stockCount by shifting later hand entries down one
                    // slot. The freed last slot is then zeroed.
                    for (slot = stockCount; slot < handCount - 1; ++slot) {
                        handCards[slot][1] = handCards[slot + 1][1];
                        handCards[slot][0] = handCards[slot + 1][0];
                    }

                    handCards[handCount - 1][1] = 0;
                    handCards[handCount - 1][0] = 0;
                    --handCount;
                    // In mode 7 taking a card back from the hand costs the points it earned there.
                    if (gameMode == 7) {
                        score -= multipliers[levelIndex] * power(10, level);
                        scoreDirty = 1;
                    }

                    // Remembers whether the waste was showing, so computeTarget can offset the
                    // cursor for this card.
                    if (wasteDrawn == 1) {
                        heldFromWaste = true;
                    } else {
                        heldFromWaste = false;
                    }

                    updateWasteShown();
                }

                // dragOrigin lets a refused drop send the card back to this pile.
                dragOrigin = sourceColumn;
                // Only the source pile is redrawn for this frame, and dirtyPile is cleared after
                // the draw.
                dirtyPile = sourceColumn;
                ++cursorY;
                cursorVisible = 1;
                dragCount = 1;
                drawFrame();
                dirtyPile = -1;
            }
            case 4 -> {
                drawFrame();
                cursorX += 3;
                cursorY--;
            }
            case 5 -> {
                cursorVisible = 0;
                drawFrame();
                cursorX += 3;
                cursorY--;
            }
            default -> {

            }
        }

        --animStep;
    }

    private static void landCard() {
        // This is only valid while animStep is 0..5, since dropBounceY has six entries. The
        // first three steps move the card up by 1 and the last three move it down by 1.
        cursorY += dropBounceY[5 - animStep];
        // State 8 starts at animStep 5: steps 5 and 4 move 1 left, step 3 only draws, step 2
        // places the cards on targetColumn, and steps 1 and 0 move 3 left each. The total of 8
        // left cancels the 8 right added by liftCard.
        switch (animStep) {
            case 0 -> {
                dragOrigin = -1;
                cursorX -= 3;
                drawFrame();
                dirtyPile = -1;
                if (undoing) {
                    undoing = false;
                }
            }
            case 1 -> {
                cursorVisible = 1;
                cursorX -= 3;
                drawFrame();
            }
            case 2 -> {
                // Held cards go on in order from heldCards[0], the deepest of the run, so the run
                // keeps its order on the column.
                if (targetColumn < boardSize) {
                    int top;
                    // A negative top means the column was empty, so it no longer counts as empty.
                    if ((top = columnCounts[targetColumn] - 1) < 0) {
                        --emptyPileCount;
                    }

                    for (int offset = 0; offset < dragCount; ++offset) {
                        boardCells[targetColumn][top + 1 + offset][0] = 3;
                        boardCells[targetColumn][top + 1 + offset][1] = heldCards[offset];
                        ++columnCounts[targetColumn];
                        heldCards[offset] = 0;
                    }

                    if (gameMode != 9) {
                        layoutColumn(targetColumn);
                        // The cursor moves onto the new top card: boardTop plus the column height,
                        // less one card height.
                        cursorY = boardTop + cursorOffsetY + columnHeights[targetColumn] - cardHeight;
                    }

                    playTrack(2);
                } else if (targetColumn == 72) {
                    // Pile 72 is the hand; in mode 7 placing a card there banks it.
                    if (gameMode == 7) {
                        // The condition reduces to "not autoplay, or not the last autoplay round".
                        // On the last round the sound is skipped, but score and bankedCard are still
                        // applied.
                        if (!autoPlay || autoPlay && tutorialStep < tutorialLength - 1) {
                            playTrack(4);
                        }

                        score += multipliers[levelIndex] * power(10, level);
                        bankedCard = true;
                    }

                    // handCount grows first, so the shift loop can move the last entry into the
                    // new slot.
                    ++handCount;

                    int slot;
                    // Opens a slot at stockCount by shifting up entries whose flag bit 0 is
                    // set. When the loop runs, slot ends equal to stockCount.
                    for (slot = handCount - 1; slot > stockCount; --slot) {
                        if ((handCards[slot - 1][0] & 1) != 0) {
                            handCards[slot][1] = handCards[slot - 1][1];
                            handCards[slot][0] = handCards[slot - 1][0];
                        }
                    }

                    // wasteShown 1 makes drawStock show the new waste card, and flags 3 mark it
                    // present and face up.
                    wasteShown = 1;
                    handCards[slot][1] = heldCards[0];
                    handCards[slot][0] = 3;
                    if (gameMode != 7) {
                        playTrack(2);
                    }
                } else if (targetColumn >= 74 && targetColumn <= 77) {
                    freeCells[targetColumn - 74][0] = 3;
                    freeCells[targetColumn - 74][1] = heldCards[0];
                    // The free cell is assumed to be empty, so the count is lowered without
                    // checking.
                    --emptyPileCount;
                    heldCards[0] = 0;
                    playTrack(2);
                } else {
                    // The suit pile comes from bits 4-5 of the card value itself, not from
                    // targetColumn.
                    int suit = (heldCards[0] & 48) >> 4;
                    int height = suitCounts[suit];
                    suitPiles[suit][height][0] = 3;
                    suitPiles[suit][height][1] = heldCards[0];
                    ++suitCounts[suit];
                    scoreDirty = 1;
                    playTrack(4);
                }

                // Only the target pile is redrawn this frame, with the cursor hidden.
                dirtyPile = targetColumn;
                dragCount = 0;
                cursorVisible = 0;
                drawFrame();
                dirtyPile = -1;
            }
            case 3 -> drawFrame();

            case 4 -> {
                cursorX--;
                drawFrame();
            }
            case 5 -> {
                cursorX--;
                drawFrame();
            }
            default -> {

            }
        }

        --animStep;
    }

    private static void pickUpCard() {
        dirtyPile = sourceColumn;
        // setScreenState(9) starts this at animStep 0, so one call takes one more card off
        // sourceColumn underneath the held ones; state 9 enters itself again while an undo still
        // has cards to take.
        switch (animStep) {
            case 0 -> {
                int slot;
                // Held cards shift up one slot, so the card taken now becomes heldCards[0], the
                // deepest of the run.
                for (slot = dragCount; slot > 0; --slot) {
                    heldCards[slot] = heldCards[slot - 1];
                }

                // A top index of 0 means this take empties the column.
                if ((slot = columnCounts[sourceColumn] - 1) == 0) {
                    ++emptyPileCount;
                }

                heldCards[0] = boardCells[sourceColumn][slot][1];
                boardCells[sourceColumn][slot][0] = 0;
                boardCells[sourceColumn][slot][1] = 0;
                --columnCounts[sourceColumn];
                if (gameMode != 9) {
                    layoutColumn(sourceColumn);
                }

                ++dragCount;
                cursorVisible = 1;
                dirtyPile = sourceColumn;
                drawFrame();
                if (runExhausted == 1) {
                    runExhausted = 0;
                }
            }

            case 1 -> {
                // Cases 1 and 2 draw the held card by hand over the frame, 10 px left of and 4 px
                // above the cursor.
                cursorX -= 5;
                drawFrame();
                drawCard(screenGraphics, heldCards[0] - 1, cursorX - 10, cursorY - 4, false);
            }

            case 2 -> {
                cursorX += 13;
                cursorY -= 4;
                drawFrame();
                drawCard(screenGraphics, heldCards[0] - 1, cursorX - 10, cursorY - 4, false);
            }
            default -> {

            }
        }

        --animStep;
    }

    private static void putBackCard() {
        if (collapsedCards[targetColumn] == 0) {
            // Only valid for animStep 0..2, since putBackBounceY has three entries. A blocked target
            // makes the card rise by 2 each step instead.
            cursorY += putBackBounceY[2 - animStep];
        } else {
            cursorY -= 2;
        }

        // setScreenState(10) starts at animStep 0, so case 0 runs once per entry: the deepest held
        // card goes back on sourceColumn, and the rest shift down one slot.
        switch (animStep--) {
            case 0 -> {
                cursorVisible = 1;
                int top;
                if ((top = columnCounts[sourceColumn] - 1) < 0) {
                    --emptyPileCount;
                }

                boardCells[sourceColumn][top + 1][1] = heldCards[0];
                boardCells[sourceColumn][top + 1][0] = 3;
                ++columnCounts[sourceColumn];
                if (gameMode != 9) {
                    layoutColumn(sourceColumn);
                }

                for (int slot = 0; slot < dragCount; ++slot) {
                    heldCards[slot] = heldCards[slot + 1];
                }

                --dragCount;
                dirtyPile = sourceColumn;
                // The cursor drops 10 px onto the card just placed.
                cursorY += 10;
                drawFrame();
                dirtyPile = -1;
            }
            default -> {

            }
        }
    }

    /**
     * State 13 starts at animStep 8, so over nine frames the cursor shows at steps 8, 5, 4, 1 and
     * 0 and hides at 7, 6, 3 and 2, two blinks over an empty column.
     */
    private static void blinkCursor() {
        // Bit 1 of the step gives whether the cursor shows. Steps 3 and 2 give 0, and steps 1 and 0
        // give 1; for example, 6 (binary 110) gives 0.
        cursorVisible = 1 - (animStep >> 1 & 1);
        drawFrame();
        --animStep;
    }

    /**
     * This runs from step 6 down to 0. A hand card is lifted in step 6 and put back in step 2 at
     * the same stockCount slot. X moves +21 then -21, and the stockShift offsets cancel, so
     * the card ends where it started.
     */
    private static void animateDraw() {
        // State 4 starts at 6: step 6 takes the top stock card into heldCards[0], steps 5 to 3
        // carry it right, step 2 puts it down, and steps 1 and 0 bring the cursor back.
        switch (animStep) {
            case 0 -> {
                cursorX -= 7;
                cursorY--;
                cursorX -= stockShift;
                cursorY -= stockShift;
                cursorVisible = 1;
                dirtyPile = 72;
                drawFrame();
            }
            case 1 -> {
                cursorX -= 7;
                cursorY--;
                cursorVisible = 1;
                dirtyPile = 72;
                drawFrame();
            }
            case 2 -> {
                ++handCount;

                int i;
                // Step 6 lowered stockCount, so the slot opened here is now the first waste slot;
                // the card comes back on the waste side of the hand, face up.
                for (i = handCount - 1; i > stockCount; --i) {
                    if ((handCards[i - 1][0] & 1) != 0) {
                        handCards[i][1] = handCards[i - 1][1];
                        handCards[i][0] = handCards[i - 1][0];
                    }
                }

                wasteShown = 1;
                handCards[i][1] = heldCards[0];
                handCards[i][0] = 3;
                dragCount = 0;
                cursorX -= 7;
                cursorY += 2;
                cursorVisible = 1;
                drawFrame();
                dirtyPile = -1;
            }
            case 3, 4, 5 -> {
                cursorVisible = 1;
                cursorX += 7;
                dirtyPile = 72;
                drawFrame();
            }
            case 6 -> {
                // The offset comes from stockCount before the decrement; for example, 17 >> 3 =
                // 2. Step 0 subtracts the same amount.
                stockShift = stockCount >> 3;
                cursorX += stockShift;
                cursorY += stockShift;
                cursorVisible = 1;
                drawFrame();
                // stockCount is decremented before reading, so the card is taken from the slot
                // below the old value. It must be at least 1 here.
                stockCount--;
                heldCards[0] = handCards[stockCount][1];
                dragCount = 1;

                int k;
                // Closes the gap at stockCount while the card is on the cursor.
                for (k = stockCount; k < handCount - 1; ++k) {
                    handCards[k][1] = handCards[k + 1][1];
                    handCards[k][0] = handCards[k + 1][0];
                }

                handCards[handCount - 1][1] = 0;
                handCards[handCount - 1][0] = 0;
                --handCount;
                if (wasteDrawn == 1) {
                    heldFromWaste = true;
                } else {
                    heldFromWaste = false;
                }

                updateWasteShown();
            }
            default -> {
            }
        }
        animStep--;
    }

    // Undo of a draw, steps 6 to 0: the waste top goes back onto the stock face down.
    private static void animateUndoDraw() {
        if (animStep == 6) {
            // Marking the current waste card face down (1) and moving stockCount past it puts it
            // back on top of the stock; the other steps only redraw.
            handCards[stockCount][0] = 1;
            stockCount++;
            updateWasteShown();
            dirtyPile = 72;
        }
        if (animStep == 0) {
            undoing = false;
        }
        drawFrame();
        animStep--;
    }

    /**
     * Recycle, steps 5 to 0, then back to play: at step 0 every hand card goes face down and the
     * stock takes them all, in the order they were drawn. The undo of a recycle (undoing,
     * step 0 only) turns the stock back into the waste.
     */
    private static void animateRecycle() {
        // Only step 0 changes the cards; the earlier steps only redraw.
        if (animStep == 0) {
            for (int i = 0; i < handCount; i++) {
                handCards[i][0] = undoing ? 3 : 1;
            }
            // Undoing a recycle sets stockCount to 0, so every hand card is waste again.
            stockCount = undoing ? 0 : handCount;
            wasteShown = undoing ? 1 : 0;
            undoing = false;
            dirtyPile = 72;
            setScreenState(2);
        }
        drawFrame();
        animStep--;
    }

    // Flip of the face-down top card of sourceColumn, steps 6 to 0: it turns face up at once.
    private static void animateFlip() {
        if (animStep == 6) {
            boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] = 3;
            layoutColumn(sourceColumn);
            dirtyPile = sourceColumn;
        }
        drawFrame();
        animStep--;
    }

    /**
     * Auto-move of the top card of sourceColumn to its suit pile targetColumn, steps 7 to 0: the
     * card is lifted at step 7, flies from where it lay to the pile, and is put down at step 0.
     */
    private static void animateDrop() {
        if (animStep == 7) {
            // positionSlot runs before the take, while the slot still holds the card, so cardX and
            // cardY mark where it lay.
            positionSlot(sourceColumn);
            pickUpCard(sourceColumn);
            dirtyPile = sourceColumn;
        } else if (animStep == 0) {
            dropCard(targetColumn);
            dirtyPile = targetColumn;
        }
        drawFrame();
        if (animStep > 0) {
            // x is the left edge of the target suit pile; pile code 40 gives 40 >> 4 = 2.
            int x = suitPilesX + (targetColumn >> 4) * (cardWidth + suitPileGap);
            // The card's distance from the pile shrinks with animStep / 7. With x 103 and cardX
            // 10, step 7 draws it at 10 and step 1 at 103 - 93 / 7 = 90.
            drawCard(screenGraphics, heldCards[0] - 1, x + (cardX - x) * animStep / 7,
                    suitPilesY + (cardY - suitPilesY) * animStep / 7, false);
        }
        cursor.paint(screenGraphics);
        animStep--;
    }

    // Mode 9, steps 10 to 0: the selected pair, or king, goes onto the discard pile at step 10.
    private static void animateRemoval() {
        if (animStep == 10) {
            // The history keeps the first and last selected piles and the count, which stepBack
            // reads back for the undo.
            moveHistory[moveIndex][0] = selectedPiles[0];
            moveHistory[moveIndex][1] = selectedPiles[selectedCount - 1];
            moveHistory[moveIndex][2] = selectedCount;
            commitMove();
            // Cards are taken from the last selection down and pushed on discards, so selection
            // 0's card ends on top; animateUndoPair pops them in reverse, so each card returns to
            // the pile it came from.
            for (int n = selectedCount - 1; n >= 0; n--) {
                takeFromSlot(n);
                discards[discardCount++] = heldCards[n];
                selectedPiles[n] = -1;
            }
            dirty = true;
        }
        drawFrame();
        animStep--;
    }

    // Mode 9 undo of a king, steps 4 to 0: the card comes back from the discard pile at step 4.
    private static void animateUndoKing() {
        if (animStep == 4) {
            heldCards[0] = discards[--discardCount];
            pushCard(currentSlot, 0);
            undoing = false;
            dirty = true;
        }
        drawFrame();
        animStep--;
    }

    // Mode 9 undo of a pair, steps 10 to 0: both cards come back from the discard pile at step 10.
    private static void animateUndoPair() {
        if (animStep == 10) {
            heldCards[0] = discards[--discardCount];
            heldCards[1] = discards[--discardCount];
            pushCard(moveHistory[moveIndex][0], 0);
            pushCard(moveHistory[moveIndex][1], 1);
            undoing = false;
            dirty = true;
        }
        drawFrame();
        animStep--;
    }


	// Picks which hint text (strings[126 + hintIndex]) fits the current selection; -1 shows none.
	private static void chooseHint()
	{
		if(autoPlay)
		{
			hintIndex = -1;
			return;
		}
		// Modes 9 and 7 have their own short set of hints; the other modes go through the longer
		// chain below.
		if(gameMode == 9 || gameMode == 7)
		{
			if(gameMode == 9)
			{
				// Hint 6 whenever the cursor is on the stock side of the hand.
				if(targetColumn == 72 && handOpen != 0)
				{
					hintIndex = 6;
					return;
				}
				// Hint 5 when the card under the cursor and the selected card add up to 13, e.g. a
				// selected 6 with a 7 under the cursor.
				if((targetColumn < boardSize || targetColumn == 72 && handOpen == 0) && selectedCount != 0)
				{
					int selectedRank = 0;
					if(selectedPiles[0] < boardSize)
					{
						selectedRank = boardCells[selectedPiles[0]][columnCounts[selectedPiles[0]] - 1][1] & 0xf;
					} else
					{
						selectedRank = handCards[stockCount][1] & 0xf;
					}
					int targetRank = 0;
					if(targetColumn < boardSize)
					{
						targetRank = boardCells[targetColumn][columnCounts[targetColumn] - 1][1] & 0xf;
					} else
					{
						targetRank = handCards[stockCount][1] & 0xf;
					}
					if(targetRank + selectedRank == 13)
					{
						hintIndex = 5;
						return;
					}
				}
				// Otherwise, with a selection open over a column or the stock top (73), hint 9.
				if((targetColumn < boardSize || targetColumn == 73) && selectedCount != 0)
				{
					hintIndex = 9;
					return;
				}
			} else
			if(gameMode == 7)
			{
				if(targetColumn == 72 && handOpen != 0)
				{
					hintIndex = 6;
					return;
				}
				if(targetColumn < boardSize)
				{
					int top = columnCounts[targetColumn] - 1;
					// Hint 8 when the waste card is one rank above or below the column's top card,
					// e.g. a 5 over a 4 or a 6.
					if(stockCount > 0 && top >= 0 && ((handCards[stockCount][1] & 0xf) == (boardCells[targetColumn][top][1] & 0xf) - 1 || (handCards[stockCount][1] & 0xf) == (boardCells[targetColumn][top][1] & 0xf) + 1))
					{
						hintIndex = 8;
						return;
					}
				}
			}
		} else
		{
			// The other modes test their hints in a fixed order, and the first that applies wins.
			if(scrollX == 3)
			{
				hintIndex = 0;
				return;
			}
			// findAutoTarget(false) only checks that some card can go up; it moves nothing.
			if(dragCount < 1 && findAutoTarget(false))
			{
				hintIndex = 1;
				return;
			}
			if(targetColumn < boardSize && columnCounts[targetColumn] > 1 && dragCount == 0)
			{
				int top = columnCounts[targetColumn] - 1;
				int below = columnCounts[targetColumn] - 2;
				// A face-up top card that continues the run below it (one rank lower, other 0x10
				// bit) gives hint 2; a face-down top with nothing held gives hint 6.
				if((boardCells[targetColumn][top][0] & 2) != 0)
				{
					if((boardCells[targetColumn][top][1] & 0xf) == (boardCells[targetColumn][below][1] & 0xf) - 1 && (boardCells[targetColumn][top][1] & 0x10) != (boardCells[targetColumn][below][1] & 0x10))
					{
						hintIndex = 2;
						return;
					}
				} else
				if(dragCount < 1)
				{
					hintIndex = 6;
					return;
				}
			}
			// Hint 3 when the cursor is still on the column the cards came from and the held card
			// fits the target's top card.
			if(targetColumn < boardSize && gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize && sourceColumn == dragOrigin && columnCounts[targetColumn] > 0 && dragCount > 0)
			{
				int top = columnCounts[targetColumn] - 1;
				if((heldCards[0] & 0xf) == (boardCells[targetColumn][top][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (boardCells[targetColumn][top][1] & 0x10))
				{
					hintIndex = 3;
					return;
				}
			}
			// Hint 4 over a column with hidden cards while nothing is held.
			if(targetColumn < boardSize && dragCount < 1 && collapsedCards[targetColumn] > 0)
			{
				hintIndex = 4;
				return;
			}
			// Hint 5 over a column or the waste while nothing is held.
			if(targetColumn < boardSize || targetColumn == 72 && handOpen == 0)
			{
				if(dragCount < 1)
				{
					hintIndex = 5;
					return;
				}
			}
			if(targetColumn == 72 && handOpen != 0)
			{
				hintIndex = 6;
				return;
			}
			// Hint 7 is hint 3's case after the cursor has left the source column.
			if(targetColumn < boardSize && gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize && sourceColumn != dragOrigin && columnCounts[targetColumn] > 0 && dragCount > 0)
			{
				int top = columnCounts[targetColumn] - 1;
				if((heldCards[0] & 0xf) == (boardCells[targetColumn][top][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (boardCells[targetColumn][top][1] & 0x10))
				{
					hintIndex = 7;
					return;
				}
			}
		}
		hintIndex = -1;
	}
	private static void drawHint(Graphics graphics)
	{
		if(hintIndex == -1)
			return;
		if(hintShownCounts == null)
			hintShownCounts = new int[10];
		// The count rises once per display, on frame 16, the first frame it is drawn; from the
		// sixth display on the hint stays hidden.
		if(framesSinceKey == 16)
			hintShownCounts[hintIndex]++;
		// each hint is shown only a limited number of times
		if(hintShownCounts[hintIndex] > 5)
			return;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffef);
		// A light box across the lower right with a one-pixel black border, the hint text centred
		// in it.
		graphics.fillRect(75, 278, 164, 30);
		graphics.setColor(0);
		graphics.drawRect(75, 278, 163, 29);
		smallFont.palette = 0;
		smallFont.drawString(graphics, strings[126 + hintIndex].toUpperCase(), 157, 293, 3);
	}

	private static void initGame(CMIDlet app)
	{
		// Stores the MIDlet, clears suspended so run starts frames, loads the logo, small font and
		// text table, and opens the splash state 1; load errors are swallowed.
		midlet = app;
		suspended = false;
		midlet.getAppProperty("MIDlet-Version");
		try
		{
			logoImage = Image.createImage("/PSOL/gameloft.png");
			smallFont = new SpriteSheet("/font_small.bsprite");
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
			boolean appendVersion = false;
			try
			{
				is = path.getClass().getResourceAsStream((new StringBuffer()).append("/PSOL").append(path).toString());
				// The stream opens /PSOL plus path; path.getClass() is String's class, used only
				// to reach getResourceAsStream. The file starts with a 2-byte little-endian string
				// count.
				byte b[] = new byte[2];
				is.read(b);
				n = readShort(b);
				res = new String[n];
				// Each string follows as a 2-byte little-endian length and that many bytes.
				for(int l = 0; l < n; l++)
				{
					b = new byte[2];
					is.read(b);
					i = readShortAt(b, 0);
					byte b2[] = new byte[i];
					is.read(b2);
					StringBuffer stringbuffer;
					(stringbuffer = new StringBuffer()).setLength(i);
					// Each byte becomes one char, after the three marker bytes are swapped.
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
							appendVersion = true;
						}
						stringbuffer.setCharAt(j, (char)b2[j]);
					}
			
					res[l] = stringbuffer.toString();
					// The version goes on the end of the string, after the tab that replaced the
					// '~'.
					if(appendVersion)
					{
						res[l] = (new StringBuffer()).append(res[l]).append(AppMain.instance.getAppProperty("MIDlet-Version")).toString();
						appendVersion = false;
					}
				}			
				is.close();
			}
			catch(Exception exception)
			{
			}
			
			// When reading throws, the array is returned as far as it was filled.
			return res;
	}

	/**
	 * Runs one loading stage per frame for state 21.
	 */
	private static void runSafely()
	{
		try
		{
			initStage();
			return;		
		}
		catch(Exception exception) 
		{
			// An exception from initStage is swallowed, and animStep still advances.
			System.gc();
			animStep++;
			return;
		}
	}
			
	private static void updateWasteShown()
	{
		// Decrements the count; if none is left it goes back to 1 when any of the first 24 hand
		// entries is face up (bit 1), so a waste card stays showing.
		if(--wasteShown < 1)
		{
			for(int i = 24; --i >= 0;)
			{
				if((handCards[i][0] & 2) != 2)
					continue;
				wasteShown = 1;
				break;
			}
	
		}
		// This zeroes the timer whenever stockCount equals handCount, whatever the loop did.
		if(stockCount == handCount)
			wasteShown = 0;
	}
			
	/**
	 * Searches the piles below index for one whose bottom entry is occupied and returns its code
	 * (pile << 4) + 8, or -1; pile 2 gives 40.
	 */
	private static int prevSuitPile(int index)
	{
		int result = -1;
		int pile;
		for(pile = index - 1; pile >= 0 && (suitPiles[pile][0][0] & 1) == 0; pile--);
		if(pile > -1)
		result = (pile << 4) + 8;
		return result;
	}
			
	/**
	 * Same as prevSuitPile, but searching from index itself upward.
	 */
	private static int nextSuitPile(int index)
	{
		int result = -1;
		int pile;
		for(pile = index; pile < 4 && (suitPiles[pile][0][0] & 1) == 0; pile++);
		if(pile < 4)
		result = (pile << 4) + 8;
		return result;
	}
			
	/**
	 * Nearest occupied free cell below index as 74 + slot; with none, the last occupied suit pile.
	 */
	private static int prevFilledCell(int index)
	{
		int result = 0;
		int slot;
		for(slot = index - 1; slot >= 0 && (freeCells[slot][0] & 1) == 0; slot--);
		if(slot > -1)
			result = 74 + slot;
		else
			result = prevSuitPile(4);
		return result;
	}
			
	/**
	 * Nearest empty free cell below index as 74 + slot.
	 */
	private static int prevEmptyCell(int index)
	{
		// When every slot up to index is filled, this falls back to 56, the last suit pile code;
		// nextEmptyCell falls back to 8, the first.
		int result = 56;
		int slot;
		for(slot = index - 1; slot >= 0 && (freeCells[slot][0] & 1) != 0; slot--);
		
		if(slot > -1)
			result = 74 + slot;
		
		return result;
	}
			
	/**
	 * Nearest occupied free cell from index upward; with none, the first occupied suit pile.
	 */
	private static int nextFilledCell(int index)
	{
		int result = 0;
		int slot;
		for(slot = index; slot < 4 && (freeCells[slot][0] & 1) == 0; slot++);
		
		if(slot < 4)
			result = 74 + slot;
		else
			result = nextSuitPile(0);		

		return result;
	}
			
	/**
	 * Nearest empty free cell from index upward as 74 + slot.
	 */
	private static int nextEmptyCell(int index)
	{
		int result = 8;
		int slot;
		for(slot = index; slot < 4 && (freeCells[slot][0] & 1) != 0; slot++);
	
		if(slot < 4)
			result = 74 + slot;

		return result;
	}
			
	private static int findPrevColumn(int index)
	{
		int column;
		// Column 6 is chosen when it has cards. A lower column is chosen when its bottom card has
		// bit 0 set and it holds more cards than the next column. columnCounts[column + 1] is
		// read only for columns below 6.
		for(column = index; column >= 0 && (column != 6 || columnCounts[column] <= 0) && (column >= 6 || (boardCells[column][0][0] & 1) == 0 || columnCounts[column + 1] >= columnCounts[column]);
		column--);
	
		if(column > -1)
			return column;
		else
			return -1;
	}
			
	private static int findNextColumn(int index)
	{
		// Walks upward from index with the same test as findPrevColumn and returns the first
		// column that passes, or -1.
		int column;
		for(column = index; column < 7 && (column >= 6 || (boardCells[column][0][0] & 1) == 0 || columnCounts[column + 1] >= columnCounts[column]) && (column != 6 || columnCounts[column] <= 0);
		column++);
		
		if(column < 7)
			return column;
		else
			return -1;
	}
		
	private static void dropCards()
	{
		// Runs on a tap or on arrival, and either starts a lift or settles the held cards on
		// targetColumn. With nothing held the lift starts from sourceColumn; an empty column only
		// blinks the cursor (state 13).
		if(dragCount == 0)
		{
			dragOrigin = targetColumn = sourceColumn;
			if(sourceColumn >= 0 && sourceColumn < boardSize)
			{
				if(columnCounts[sourceColumn] - 1 < 0)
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
			// A refused drop turns around: source and target swap, and the cursor flies back to
			// dragOrigin with dropOnArrival set, where validDropCount always accepts.
			if(validDropCount() <= 0 && !undoing)
			{
				// invalid drop: send the cards back to where they came from
				int j1 = targetColumn;
				targetColumn = dragOrigin;
				sourceColumn = j1;
				dropOnArrival = true;
				computeTarget(dragOrigin);
				break label0;
			}
			
			// A single card lands in state 8. A run goes down one card at a time in state 10, and
			// movePending makes setScreenState(2) call dropCards again until one card is left for
			// state 8.
			if(dragCount == 1)
			{
				movePending = 0;
				// Clearing recordMove here means each move is written to moveHistory at most once.
				if(!autoPlay && recordMove && dragOrigin != targetColumn && !undoing)
				{
					recordMove = false;
					moveHistory[moveIndex][0] = dragOrigin;
					moveHistory[moveIndex][1] = targetColumn;
					moveHistory[moveIndex][2] = dragCount;
					commitMove();
					cardFlipped = false;
				}
				setScreenState(8);
				break label0;
			}
			
			if(columnCounts[sourceColumn] - 1 < 0)
			{
				runExhausted = 1;
			}
			movePending = 1;
			if(!autoPlay && recordMove && dragOrigin != targetColumn && !undoing)
			{
				recordMove = false;
				moveHistory[moveIndex][0] = dragOrigin;
				moveHistory[moveIndex][1] = targetColumn;
				moveHistory[moveIndex][2] = dragCount;
				commitMove();
				cardFlipped = false;
			}
			setScreenState(10);
		}
	}
					
	/**
	 * confirm true tries to take one more card into the held run from sourceColumn; false with a
	 * run held puts one card back; otherwise the tap goes to dropCards.
	 */
	private	static void handleAction(boolean confirm)
	{
		if(confirm)
		{
			if(dragCount >= 1)
			{
				int v;
				// v ends on the highest face-up card, since the scan moves down from the top while
				// cards are face down.
				for(v = columnCounts[sourceColumn] - 1; v > -1 && (boardCells[sourceColumn][v][0] & 2) == 0; v--);

				// In mode 8 a run may not grow past emptyPileCount + 1 cards.
				if(gameMode == 8 && emptyPileCount + 1 == dragCount)
				{
					movePending = 0;
					setScreenState(2);
					return;
				}
				
				// The next card fits when it is one rank above the deepest held card with the
				// other 0x10 bit, e.g. 0x16 over a held 0x05; state 9 then takes it.
				if(v >= 0 && (heldCards[0] & 0xf) == (boardCells[sourceColumn][v][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (boardCells[sourceColumn][v][1] & 0x10))
				{
					// When that card is the last face-up one, the run ends with this take.
					if(v == 0 || (boardCells[sourceColumn][v - 1][0] & 2) == 0)
					{
						runExhausted = 1;
						movePending = 0;
					}
					setScreenState(9);	
					return;
				}
				
				movePending = 0;
				setScreenState(2);
				return;
			}
		} else
		if(dragCount > 1)
		{
			// With more than one card held, a release puts the deepest back in state 10.
			int v1;
			// Scanning from 20 covers all 21 slots per column that clearBoard clears.
			for(v1 = 20; v1 > -1 && (boardCells[sourceColumn][v1][0] & 2) == 0; v1--);
				
			if(v1 < 0)
			{
				runExhausted = 1;
			}
			movePending = 0;
			setScreenState(10);
			return;
		}	
		dropCards();
		return;
	}
			
	/**
	 * Deals from the stock, or recycles an empty one, and records either as an undoable move; an
	 * empty hand does nothing.
	 */
	private	static	void dealStock()
	{
		playTrack(3);
		int i;
		if((i = handCount - 1) > -1)
		{
			// With stock cards left, both draw branches do the same: record, then animate the draw
			// in state 4.
			if((handCards[i][0] & 2) == 0 && stockCount > 0)
			{
				if(!autoPlay)
				{
					// Each entry is written at moveIndex before commitMove() is called. A deal is
					// recorded as 72, 72, 0 and a recycle as 72, 72, 1.
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 0;
					commitMove();
				}
				setScreenState(4);
			} else	
			if(stockCount < 1)
			{
				// Recycling an empty stock is allowed only in mode 6, or in mode 9 while recycles
				// is below 2, so mode 9 gets two recycles.
				if(!(gameMode == 6 || gameMode == 9 && recycles < 2))
				{
					lastAction = 0;
					return;
				}
				if(!autoPlay)
				{
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 1;
					commitMove();
				}
				setScreenState(5);
				recycles++;
			} else
			{
				if(!autoPlay)
				{
					moveHistory[moveIndex][0] = 72;
					moveHistory[moveIndex][1] = 72;
					moveHistory[moveIndex][2] = 0;
					commitMove();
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
	
		// The hand takes any card in mode 7.
		if(targetColumn == 72 && gameMode == 7)
		{
			return dragCount;
		}
		
		// Dropping back where the cards came from is always accepted.
		if(targetColumn == dragOrigin)
		{
			if(!(targetColumn < 8 || targetColumn > 56))
			{
				// Besides returning a count, this adds to score, and a suit pile drop also sets
				// bankedCard and scoreDirty, so every call counts again.
				score += multipliers[levelIndex] * power(10, level);
			}
			return dragCount;
		}

		int j = 0;
		if(targetColumn < boardSize)
		{
			int v;
			// An empty column (v < 0) takes a king in mode 6 and, in other modes, any run unless
			// it is exactly emptyPileCount + 1 cards. A filled column takes a card one rank lower
			// with the other 0x10 bit, e.g. 0x05 on 0x16.
			if((v = columnCounts[targetColumn] - 1) < 0)
			{
				if(gameMode == 6)
				{
					j = (heldCards[0] & 0xf) != 13 ? 0 : dragCount;
				} else
				{
					// With one empty pile, a two-card run onto an empty column is refused.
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
			// Outside mode 7 the hand takes nothing.
			return 0;
		} else
		if(targetColumn >= 74)
		{
			// A free cell takes one card, and only while its bit 0 is clear.
			if(dragCount > 1)
				return 0;
			if((freeCells[targetColumn - 74][0] & 1) != 0)
				return 0;
			return 1;
		} else
		{
			if(dragCount > 1)
				return 0;

			// Suit pile codes are (pile << 4) + 8, as built by prevSuitPile and nextSuitPile;
			// for example, code 40 >> 4 gives pile 2.
			int pile = targetColumn >> 4;
			int i1;
			// An empty suit pile takes an ace; otherwise the card value must be exactly one above
			// the top, which keeps the suit bits, e.g. 0x23 on 0x22.
			if((i1 = suitCounts[pile] - 1) < 0)
			{
				j = (heldCards[0] & 0xf) != 1 ? 0 : dragCount;
			} else
			if(heldCards[0] == suitPiles[pile][i1][1] + 1)
			{
				j = dragCount;
			}
			if(j > 0)
			{
				score += multipliers[levelIndex] * power(10, level);
				bankedCard = true;
				scoreDirty = 1;
			}
		}
				
		return j;
	}

	/**
	 * Marks all 52 cards undealt, reseeds the Random and zeroes every column, pile, hand entry,
	 * free cell and discard; the deal calls it at its first step.
	 */
	private	static	void clearBoard()
	{
		for(int i = 0; i < DECK_SIZE; i++)
			cardAvailable[i] = true;

		// A fresh clock-seeded Random for this deal.
		random = new Random(System.currentTimeMillis());
		deckRemaining = DECK_SIZE;
		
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
				suitPiles[i3][i4][1] = 0;
				suitPiles[i3][i4][0] = 0;
			}
		}
		
		for(int i5 = 0; i5 < DECK_SIZE; i5++)
		{
			handCards[i5][1] = 0;
			handCards[i5][0] = 0;
		}
		
		for(int i6 = 0; i6 < 4; i6++)
		{
			freeCells[i6][1] = 0;
			freeCells[i6][0] = 0;
		}
		for(int i7 = 0; i7 < DECK_SIZE; i7++)
			discards[i7] = 0;
	}
	
	
	private	static	int		pickRandomCard()
	{

		// i counts down over available cards only, so with i = 1 the second undealt index is
		// taken; the result indexes cardValues.
		int i = Math.abs(random.nextInt()) % deckRemaining;
		for(int j = 0; j < DECK_SIZE; j++)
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

	/**
	 * Measures one column: runLengths, columnHeights and collapsedCards. A face-down top card is
	 * counted as face up while measuring, and its flag goes back to 1 at the end.
	 */
	private	static	void	layoutColumn(int column)
	{
		int faceUp = 0, inRun = 1, topTurned = 0;
		runLengths[column] = 1;
		// temporarily treat the top card as face up while measuring
		if(columnCounts[column] > 0 && (boardCells[column][columnCounts[column] - 1][0] & 2) == 0)
		{
			boardCells[column][columnCounts[column] - 1][0] = 3;
			topTurned = 1;
		}
		for(int row = columnCounts[column] - 1; row >= 0; row--)
		{
			if((boardCells[column][row][0] & 2) != 0)
			{
				faceUp++;
				if(row != columnCounts[column] - 1 && inRun != 0)
				{
					// runLengths counts the run down from the top card while each card is one rank
					// below the card above it with the opposite 0x10 bit, and stops at the first
					// break.
					if((boardCells[column][row + 1][1] & 0xf) == (boardCells[column][row][1] & 0xf) - 1 && (boardCells[column][row + 1][1] & 0x10) != (boardCells[column][row][1] & 0x10))
						runLengths[column]++;
					else
						inRun = 0;
				}
			}
		}
		int faceDown = columnCounts[column] - faceUp;
		// Face-down cards take 2 px, each face-up card after the first 12 px, plus one card
		// height; 3 down and 4 up give 6 + 36 + 43 = 85.
		columnHeights[column] = faceDown * 2 + (faceUp - 1) * 12 + cardHeight;
		int maxHeight = 150;
		// Bit 1 of featureFlags limits the first three columns to 120 px, and the tutorial limits
		// every column to 120.
		if(column < 3 && (featureFlags & 1) != 0 || autoPlay)
			maxHeight = 120;
		if(columnHeights[column] > maxHeight)
		{
			// Overflow is measured against maxHeight - 4 and rounded up to whole 12-px cards; a
			// height of 170 at limit 150 gives 24, so 2 cards collapse.
			int overflow = columnHeights[column] - (maxHeight - 4);
			collapsedCards[column] = overflow / 12;
			if(overflow % 12 != 0)
				collapsedCards[column]++;
			columnHeights[column] = maxHeight;
		} else
		{
			collapsedCards[column] = 0;
		}
		if(topTurned != 0)
			boardCells[column][columnCounts[column] - 1][0] = 1;
	}


	private static void positionSlot(int i)
	{
		if (i < boardSize) 
		{
			cardX = boardLeft + i * (cardWidth + columnGap);
			// Column cards stack 12 px apart. Any code that is not a column or a free cell maps
			// to the one stock position.
			cardY = boardTop + 12 * columnCounts[i];
		} else
		if (i >= 74 && i <= 77) 
		{
			// Free cells sit along the top row from stockX, one card width plus gap apart.
			cardX = stockX + (i - 74) * (cardWidth + columnGap);
			cardY = suitPilesY;
		} else
		{
			cardX = stockX + cardWidth + columnGap;
			cardY = stockY;
		}
	}

    
    /**
     * Takes the top card of any pile code at once into heldCards[0], for the automatic move; pile
     * codes read as in liftCard.
     */
    private static void pickUpCard(int col) {
        if (col < boardSize) {
            // take the top card of the column
            heldCards[0] = boardCells[col][columnCounts[col] - 1][1];
            boardCells[col][columnCounts[col] - 1][0] = 0;
            boardCells[col][columnCounts[col] - 1][1] = 0;
            columnCounts[col]--;
            
            // The column is laid out again only in animStep state 18.
            if (animStep == 18) {
                layoutColumn(col);
            }
            
            if (columnCounts[col] == 0) {
                emptyPileCount++;
            }
        } else if ((col >= 74) && (col <= 77)) {
            // take the card of free cell 74-77
            heldCards[0] = freeCells[col - 74][1];
            freeCells[col - 74][1] = 0;
            freeCells[col - 74][0] = 0;
            emptyPileCount++;
        } else if (col >= 8 && col < 72) {
            // take the top card of the suit pile
            int pileIndex = (col & 0x30) >> 4;
            int top = suitCounts[pileIndex] - 1;
            heldCards[0] = suitPiles[pileIndex][top][1];
            suitPiles[pileIndex][top][0] = 0;
            suitPiles[pileIndex][top][1] = 0;
            suitCounts[pileIndex]--;
            // Taking from a suit pile removes the points the card earned there.
            score -= multipliers[levelIndex] * power(10, level);
            scoreDirty = 1;
        } else {
            // take the current hand (waste) card
            heldCards[0] = handCards[stockCount][1];
            int i = stockCount;
            while (i < handCount - 1) {
                handCards[i][1] = handCards[i + 1][1];
                handCards[i][0] = handCards[i + 1][0];
                i++;
            }
            handCards[handCount - 1][1] = 0;
            handCards[handCount - 1][0] = 0;
            handCount--;
            updateWasteShown();
        }
    }

    
    /**
     * Puts heldCards[0] on a pile code at once; the counterpart of pickUpCard(col).
     */
    private static void dropCard(int col) {
        int top;
        if (col < boardSize) {
            // put the card on the column (tableau)
            if ((top = columnCounts[col] - 1) < 0) {
                emptyPileCount--;
            }
            boardCells[col][top + 1][0] = 3;
            boardCells[col][top + 1][1] = heldCards[0];
            columnCounts[col]++;
            heldCards[0] = 0;
        } else if (col == 72) {
            // put the card back into the hand (waste)
            handCount++;
            int i = handCount - 1;
            while (i > stockCount) {
                // Only occupied slots (bit 1) are shifted up, and the new card goes into the freed
                // slot at stockCount.
                if ((handCards[i - 1][0] & 1) != 0) {
                    handCards[i][1] = handCards[i - 1][1];
                    handCards[i][0] = handCards[i - 1][0];
                }
                i--;
            }
            wasteShown = 1;
            handCards[i][1] = heldCards[0];
            handCards[i][0] = 3;
        } else if ((col >= 74) && (col <= 77)) {
            // put the card in free cell 74-77
            freeCells[col - 74][0] = 3;
            freeCells[col - 74][1] = heldCards[0];
            emptyPileCount--;
            heldCards[0] = 0;
        } else {
            // put the card on its suit pile
            int pileIndex = (heldCards[0] & 48) >> 4;
            int i = suitCounts[pileIndex];
            suitPiles[pileIndex][i][0] = 3;
            suitPiles[pileIndex][i][1] = heldCards[0];
            suitCounts[pileIndex]++;
            // Each card placed on a suit pile scores multipliers[levelIndex] * power(10, level).
            score += multipliers[levelIndex] * power(10, level);
            if (animStep == 11) playTrack(4);
            scoreDirty = 1;
        }
    }

    
    /**
     * Clears bit 2 on the hand card or column top, empties the selection and redraws that pile at
     * once.
     */
    private static void deselectSlot(int col) {
        if (col >= boardSize) {
            // deselect the hand (waste) card
            handCards[stockCount][0] &= 0xfffffffb; // clear the selected mark
            // selectedCount goes to 0 before the index is read, so selectedPiles[0] is the slot
            // set to -1.
            selectedCount = 0;
            selectedPiles[selectedCount] = -1;
        } else {
            // deselect the tableau column
            int i = columnCounts[col] - 1;
            boardCells[col][i][0] &= 0xfffffffb; // clear the selected mark
            selectedCount = 0;
            selectedPiles[selectedCount] = -1;
            topCardChanged = true;
        }
        dirtyPile = col;
        drawFrame();
    }

    
    /**
     * Mode 9 selection: marks or clears bit 2 on the card at col and keeps selectedPiles packed
     * from index 0, with two selections at most.
     */
    private static void toggleSelect(int col) {
        int top = 0;
        if (col >= boardSize) {
            // select or deselect the hand (waste) card
            if (col == 73) {
                // Code 73 is the stock's top card: it is handled as 72 with handOpen 1, and
                // recorded again as 73 (col + 1) in selectedPiles.
                col = 72;
                handOpen = 1;
            }
            if (handOpen == 0) {
                // the current hand card
                if ((handCards[stockCount][0] & 1) == 0) {
                    return;
                }
                if ((handCards[stockCount][0] & 4) == 0) {
                    // select the hand card
                    if (selectedCount < 2) {
                        handCards[stockCount][0] |= 4; // mark as selected
                        selectedCount++;
                        selectedPiles[selectedCount - 1] = col;
                        selectedX[selectedCount - 1] = cursorX - 5;
                        selectedY[selectedCount - 1] = cursorY - 7;
                    }
                } else {
                    // deselect
                    handCards[stockCount][0] &= 0xfffffffb; // clear the selected mark
                    selectedCount--;
                    // When the cleared selection was slot 0, slot 1 moves down, so the one left
                    // stays at index 0.
                    if (selectedCount > 0 && selectedPiles[0] == col) {
                        selectedPiles[0] = selectedPiles[1];
                        selectedX[0] = selectedX[1];
                        selectedY[0] = selectedY[1];
                    }
                    selectedPiles[selectedCount] = -1;
                }
            } else {
                // the previous hand card, with the hand open
                if ((top = stockCount - 1) >= 0) {
                    if ((handCards[top][0] & 4) == 0) {
                        // select the hand card
                        if (selectedCount < 2) {
                            handCards[top][0] |= 4; // mark as selected
                            selectedCount++;
                            selectedPiles[selectedCount - 1] = col + 1;
                            selectedX[selectedCount - 1] = cursorX - 5;
                            selectedY[selectedCount - 1] = cursorY - 7;
                        }
                    } else {
                        // deselect
                        handCards[stockCount - 1][0] &= 0xfffffffb;
                        selectedCount--;
                        if (selectedCount > 0 && selectedPiles[0] == col + 1) {
                            selectedPiles[0] = selectedPiles[1];
                            selectedX[0] = selectedX[1];
                            selectedY[0] = selectedY[1];
                        }
                        selectedPiles[selectedCount] = -1;
                    }
                }
            }
        } else {
            // select or deselect the tableau column
            if ((top = columnCounts[col] - 1) >= 0) {
                if ((boardCells[col][top][0] & 4) == 0) {
                    // try to select
                    if (selectedCount < 2) {
                        boardCells[col][top][0] |= 4; // mark as selected
                        selectedCount++;
                        selectedPiles[selectedCount - 1] = col;
                        selectedX[selectedCount - 1] = cursorX - 5;
                        selectedY[selectedCount - 1] = cursorY - 7;
                    }
                } else {
                    // deselect
                    boardCells[col][top][0] &= 0xfffffffb;
                    selectedCount--;
                    if (selectedCount > 0 && selectedPiles[0] == col) {
                        selectedPiles[0] = selectedPiles[1];
                        selectedX[0] = selectedX[1];
                        selectedY[0] = selectedY[1];
                    }
                    selectedPiles[selectedCount] = -1;
                }
            }
            topCardChanged = true;
        }
        dirtyPile = col;
        // check for a removable rank combination
        if (selectedCount == 1) {
            // A single king (rank 13), or two cards whose ranks add up to 13 such as 4 and 9, is
            // removable. State 24 then shows the selection for four frames and either removes it
            // or clears both selections.
            if (rankAt(selectedPiles[0]) == 13) {
                pairRemovable = true; // removable
            } else {
                return;
            }
        } else if (selectedCount == 2) {
            if (rankAt(selectedPiles[0]) + rankAt(selectedPiles[1]) == 13) {
                pairRemovable = true; // removable
            }
        } else {
            return;
        }
        setScreenState(24);
    }

    
    /**
     * Puts heldCards[index] back on a column or into the hand at stockCount, for the mode 9 undo.
     */
    private static void pushCard(int dstCol, int index) {
        if (dstCol < boardSize) {
            // put the card on the tableau column
            boardCells[dstCol][columnCounts[dstCol]][1] = heldCards[index];
            boardCells[dstCol][columnCounts[dstCol]][0] = 3;
            columnCounts[dstCol]++;
            topCardChanged = true;
        } else {
            // put the card into the hand (waste)
            handCount++;
            int i = handCount - 1;
            // Occupied entries above stockCount shift up one, opening the slot at stockCount.
            while (i > stockCount) {
                if ((handCards[i - 1][0] & 1) != 0) {
                    handCards[i][1] = handCards[i - 1][1];
                    handCards[i][0] = handCards[i - 1][0];
                }
                i--;
            }
            handCards[i][1] = heldCards[index];
            handCards[i][0] = 3;
            // Inserting through 73 moves stockCount past the new card, so it becomes the
            // previous card and the current card stays the same.
            if (dstCol == 73)
                stockCount++;
            wasteShown = 1;
            // No current card remains once stockCount reaches handCount.
            if (stockCount == handCount)
                wasteShown = 0;
        }
        dirtyPile = dstCol = dstCol == 73 ? dstCol - 1 : dstCol;
    }

    
    /**
     * Moves the card of selection slot index into heldCards[index], from a column top or from the
     * hand.
     */
    private static void takeFromSlot(int index) {
        int pile = selectedPiles[index];
        int i;
        if (pile < boardSize) {
            // take the card off the tableau column
            i = columnCounts[pile] - 1;
            heldCards[index] = boardCells[pile][i][1];
            boardCells[pile][i][0] = 0;
            boardCells[pile][i][1] = 0;
            columnCounts[pile]--;
            cardRemoved = true;
        } else {
            // take the hand (waste) card
            i = pile == 72 ? stockCount : stockCount - 1;
            // Code 72 takes the waste card at stockCount, 73 the stock top just below it.
            heldCards[index] = handCards[i][1];
            int j = i;
            while (j < handCount - 1) {
                handCards[j][1] = handCards[j + 1][1];
                handCards[j][0] = handCards[j + 1][0];
                j++;
            }
            handCards[handCount - 1][1] = 0;
            handCards[handCount - 1][0] = 0;
            handCount--;
            // Taking the stock top shrinks the stock, so stockCount drops by one.
            if (pile == 73)
                stockCount--;
            updateWasteShown();
        }
        dirtyPile = pile = pile == 73 ? pile - 1 : pile;
    }

    
    /**
     * Mode 9 end check: true when no removal is left on the board or the hand.
     */
    private static boolean noPairLeft() {
        
        // && binds before ||, so this fails when stockCount has moved off 0, or when hand cards
        // remain and recycles is not 2.
        if (stockCount != 0 || recycles != 2 && handCount != 0) {
            return false;
        }
        
        // A king on the waste can still be removed.
        if ((handCards[stockCount][1] & 0xf) == 13) {
            return false;
        }
        
        if (columnCounts[7] == 1 && columnCounts[6] == 1 && (boardCells[7][columnCounts[7] - 1][1] & 0xf) != 13 && stockCount == 0) {
            return true;
        }
        
        for (int i = 0; i < 7; i++) {
            
            // Only exposed columns count: column 6, or a lower column holding more cards than the
            // next one.
            if (columnCounts[i] <= 0 || i != 6 && columnCounts[i] <= columnCounts[i + 1] && i != 6) continue;
            // A free top card that pairs with the waste card to 13, or is itself a king, keeps the
            // game going.
            if (((boardCells[i][columnCounts[i] - 1][1] & 0xf) + (handCards[stockCount][1] & 0xf) == 13 || (boardCells[i][columnCounts[i] - 1][1] & 0xf) == 13)) return false;
            if (i == 6) continue;
            // Any two free column tops adding up to 13 also keep it going.
            for (int j = i + 1; j < 7; ++j) {
                if (columnCounts[j] <= 0 || j != 6 && columnCounts[j] <= columnCounts[j + 1] && j != 6 || (boardCells[i][columnCounts[i] - 1][1] & 0xf) + (boardCells[j][columnCounts[j] - 1][1] & 0xf) != 13) continue;
                return false;
            }
        }
        
        return true;
    }

    
    /**
     * Mode 9 win test: columns 0 to 6 and the hand are all empty.
     */
    private static boolean isTableauEmpty() {
        
        int i = 0;
        for (i = 0; i < 7; i++) {
            if (columnCounts[i] != 0) return false;
        }
        
        if (handCount != 0) {
            return false;
        }
        
        return true;
    }

    
    /**
     * Rank of the top card of a pile code: columns as usual, 72 the waste card, any other code the
     * stock top below it.
     */
    private static int rankAt(int col) {
        if (col < boardSize) {
            // rank of the tableau column top card
            return boardCells[col][columnCounts[col] - 1][1] & 0xf;
        } else if (col == 72) {
            // rank of the current hand card
            return handCards[stockCount][1] & 0xf;
        } else {
            // rank of the previous hand card
            return handCards[stockCount - 1][1] & 0xf;
        }
    }


    private static int peekCard() {
        int pile = -1;
        
        // No card tip is shown while dealing.
        if (state == 3) {
            return pile;
        }
        
        if (state == 41) {
            // the card at the column (low 4 bits) and position (high bits) held in keyQueue
            int col = keyQueue[frameLimit] & 0xf;
            return boardCells[col][keyQueue[frameLimit] >> 4][1];
        } else if (sourceColumn < boardSize) {
            // the tableau column top card
            if (columnCounts[sourceColumn] == 0 || (boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] & 2) != 2) {
                return pile;
            }
            return boardCells[sourceColumn][columnCounts[sourceColumn] - 1][1];
        } else if ((sourceColumn >= 74) && (sourceColumn <= 77)) {
            // the card in free cell 74-77
            if ((freeCells[sourceColumn - 74][0] & 1) != 0) {
                pile = freeCells[sourceColumn - 74][1];
            }
            return pile;
        } else if (sourceColumn >= 8 && sourceColumn < 72) {
            // the top card of the suit pile
            int pileIndex = (sourceColumn & 0x30) >> 4;
            int top = suitCounts[pileIndex] - 1;
            if (top < 0) {
                return pile;
            }
            return suitPiles[pileIndex][top][1];
        } else if (sourceColumn == 72) {
            // the current hand (waste) card
            if (handCount == 0) {
                return pile;
            }
            // The previous card is readable only in mode 9 with stockCount in 1..handCount.
            // Otherwise the current card is returned, if one remains.
            if (handOpen == 1) {
                if (stockCount <= 0 || stockCount > handCount || gameMode != 9) {
                    pile = -1;
                } else {
                    pile = handCards[stockCount - 1][1];
                }
            } else if (stockCount != handCount) {
                pile = handCards[stockCount][1];
            }
        }
        return pile;
    }

    
    private static int findNearestPile(int ordinal) {
        // Only an empty column with no cards held is redirected. The search widens one step
        // at a time and checks left before right, so with columns 2 and 4 both filled, 3 becomes
        // 2.
        if (columnCounts[ordinal] == 0 && dragCount == 0) {
            
            for (int i = 1; i < boardSize; ++i) {
                
                if (ordinal - i >= 0 && columnCounts[ordinal - i] != 0) {
                    return ordinal - i;
                }
                
                if (ordinal + i < boardSize && columnCounts[ordinal + i] != 0) {
                    return ordinal + i;
                }
            }
        }
        
        return ordinal;
    }

    
    /**
     * Acts on a tap of the pile under the cursor, by mode and by what is held.
     */
    private static void handleTap() {
        int i;
        if (sourceColumn == 72 && handOpen == 1) {
            if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                bonusTimer2 = 0;
            }
            // On the stock, mode 9 selects the face-up stock top when a selection is open or that
            // card is a king; otherwise the stock deals.
            if (!(gameMode != 9 || gameMode == 9 && selectedCount == 0 && (stockCount == 0 || (handCards[stockCount - 1][1] & 0xf) != 13))) {
                if (stockCount < 1) return;
                toggleSelect(sourceColumn);
                return;
            }
            dealStock();
            return;
        }
        // On the waste, mode 7 ignores the tap, mode 9 toggles its selection, and the other modes
        // lift or drop there.
        if (sourceColumn == 72 && handOpen == 0) {
            if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                bonusTimer2 = 0;
            }
            if (gameMode != 7) {
                if (gameMode != 9) {
                    
                    if (dragCount > 0) {
                        recordMove = true;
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
        // In mode 8 an empty free cell with nothing held has nothing to lift.
        if (gameMode == 8 && dragCount == 0 && sourceColumn >= 74 && sourceColumn <= 77 && (freeCells[sourceColumn - 74][0] & 1) == 0) {
            return;
        }
        // Mode 9 taps toggle the selection, and mode 7 ignores a column whose top is not one rank
        // from the waste card; other modes, and adjacent mode 7 taps, go on to lift or drop.
        if (!(gameMode != 9 && gameMode != 7 || gameMode == 7 && isAdjacentRank())) {
            if (gameMode == 9) {
                toggleSelect(sourceColumn);
            }
            return;
        }
        // An occupied top card without bit 2 is handled here. With cards held and a column
        // other than tapColumn, the source takes the old target, the target becomes dragOrigin, and
        // the move animates.
        if (sourceColumn < boardSize && columnCounts[sourceColumn] > 0 && !((boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] & 2) != 0) && (boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] & 1) != 0 && dragCount != 0 && tapColumn != sourceColumn) {
            i = targetColumn;
            targetColumn = dragOrigin;
            sourceColumn = i;
            dropOnArrival = true;
            computeTarget(dragOrigin);
            return;
        }
        // A face-down top with nothing held is turned over in state 53, and cardFlipped lets undo
        // turn it back.
        if (sourceColumn < boardSize && columnCounts[sourceColumn] > 0 && !((boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] & 2) != 0) && (boardCells[sourceColumn][columnCounts[sourceColumn] - 1][0] & 1) != 0 && dragCount == 0) {
            setScreenState(53);
            cardFlipped = true;
            return;
        }
        
        if (dragCount > 0) {
            recordMove = true;
        }
        tapColumn = sourceColumn;
        dropCards();
    }

    
    /**
     * With drop false only reports whether an automatic action exists, as the hint does; with drop
     * true it also starts it, usually as state 31.
     */
    private static boolean findAutoTarget(boolean drop) {
        
        if (gameMode == 6) {
            for (int i = 0; i < boardSize; ++i) {
                
                // In mode 6 with drop true, a face-down top card is turned over first, and that
                // counts as the automatic action.
                if (columnCounts[i] <= 0 || (boardCells[i][columnCounts[i] - 1][0] & 2) != 0 || (boardCells[i][columnCounts[i] - 1][0] & 1) == 0 || !drop) continue;
                
                boardCells[i][columnCounts[i] - 1][0] = 3;
                dirtyPile = i;
                drawFrame();
                cardFlipped = true;
                return true;
            }
        }
        
        // can a column top card go onto its suit pile (an empty pile takes only an ace)
        for (int i = 0; i < boardSize; ++i) {
            if (columnCounts[i] == 0) continue;
            int suit = (boardCells[i][columnCounts[i] - 1][1] & 0x30) >> 4;
            int top;
            // The suit comes from bits 4 and 5. An ace goes on an empty pile, or the card value
            // one above the pile top, which keeps the suit bits: 0x25 follows 0x24.
            if ((top = suitCounts[suit] - 1) < 0 && (boardCells[i][columnCounts[i] - 1][1] & 0xf) == 1 || top >= 0 && boardCells[i][columnCounts[i] - 1][1] == suitPiles[suit][top][1] + 1) {
                if (drop) {
                    autoMoveFrom = sourceColumn;
                    targetColumn = 8 + (suit << 4);
                    sourceColumn = i;
                    setScreenState(31);
                }
                return true;
            }
        }
        
        if (gameMode == 6) {
            // Mode 6 also tries the waste card at stockCount.
            if (stockCount < 24 && stockCount >= 0) {
                int suit = (handCards[stockCount][1] & 0x30) >> 4;
                int top;
                if ((top = suitCounts[suit] - 1) < 0 && (handCards[stockCount][1] & 0xf) == 1 || top >= 0 && handCards[stockCount][1] == suitPiles[suit][top][1] + 1) {
                    if (drop) {
                        autoMoveFrom = sourceColumn;
                        targetColumn = 8 + (suit << 4);
                        sourceColumn = 72;
                        setScreenState(31);
                    }
                    return true;
                }
            }
        } else if (gameMode == 8) {
            
            for (int i = 0; i < 4; ++i) {
                if ((freeCells[i][0] & 1) == 0) continue;
                int suit = (freeCells[i][1] & 0x30) >> 4;
                int top;
                // Mode 8 sends a free cell card up only when piles (suit + 1) % 4 and (suit + 3) %
                // 4 hold at least top cards; a 5 going onto pile 0 with top index 3 needs 3 or
                // more on piles 1 and 3.
                if ((top = suitCounts[suit] - 1) < 0 && (freeCells[i][1] & 0xf) == 1 || top >= 0 && freeCells[i][1] == suitPiles[suit][top][1] + 1 && suitCounts[(suit + 1) % 4] >= top && suitCounts[(suit + 3) % 4] >= top) {
                    if (drop) {
                        autoMoveFrom = sourceColumn;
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

    
    /**
     * Mode 7 block test: the stock is empty and no column top is one rank above or below the waste
     * card.
     */
    private static boolean noPlayableWaste() {
        
        if (stockCount != 0) {
            return false;
        }
        for (int i = 0; i < boardSize; ++i) {
            
            if (columnCounts[i] <= 0 || (boardCells[i][columnCounts[i] - 1][1] & 0xf) != (handCards[stockCount][1] & 0xf) + 1 && (boardCells[i][columnCounts[i] - 1][1] & 0xf) != (handCards[stockCount][1] & 0xf) - 1) continue;
            return false;
        }
        
        return true;
    }

    
    /**
     * Mode 7 test of the column under the cursor against the waste card; false when there is no
     * waste card (stockCount == handCount).
     */
    private static boolean isAdjacentRank() {
        
        if (stockCount == handCount) {
            return false;
        }
        
        if ((boardCells[sourceColumn][columnCounts[sourceColumn] - 1][1] & 0xf) != (handCards[stockCount][1] & 0xf) + 1 && (boardCells[sourceColumn][columnCounts[sourceColumn] - 1][1] & 0xf) != (handCards[stockCount][1] & 0xf) - 1) {
            return false;
        }
        
        return true;
    }

    
    // Career round over (state 12): on to the stake screen 34, reached through menu loading.
    private static void advanceStage() {
        pendingEvent = 34;
        setScreenState(45);
    }

    // A game loaded without a deal keeps the cards it has: they are shown, with the cursor.
    private static void showKeptDeal() {
        dirtyPile = -1;
        cursorVisible = 1;
        dirty = true;
    }

    /**
     * Plays a recorded move backwards; stepBack passes the entry's target as from and its source
     * as to.
     */
    private static void startMove(int from, int to, int cards) {
        undoCards = cards;
        if (from != to) {
            
            // In mode 9 a move between two piles is a removed pair, undone in state 27.
            if (gameMode == 9) {
                setScreenState(27);
                return;
            }
            // The cursor first goes to from, where dropOnArrival with nothing held makes dropCards
            // lift the cards; queuedTarget then carries them on to to.
            queuedTarget = to;
            targetColumn = from;
            handOpen = 0;
            dragCount = 0;
            dropOnArrival = true;
            computeTarget(dragOrigin);
        } else {
            // from equal to to is a stock action (72) or a mode 9 king; the king goes back to
            // column to in state 23.
            targetColumn = to;
            // Choosing the hand again first closes the hand, so that toggleSelect then releases a
            // mode 9 selection that points at the current hand card.
            if (targetColumn == 72) {
                handOpen = 0;
                if (gameMode == 9 && selectedPiles[0] == 72) {
                    toggleSelect(selectedPiles[0]);
                }
                targetColumn = 72;
                computeTarget(dragOrigin);
                return;
            }
            currentSlot = targetColumn;
            undoUsed = false;
            setScreenState(23);
        }
    }

    
    /**
     * Settles a round: counts banked cards, works out the bonus and payout, adds to credits,
     * unlocks at most one level and keeps the best payout.
     */
    private static void payRound() {
        baseGain = 0;
        bestScore = 0;
        if ((featureFlags & 8) != 0) {
            // Here bankedCards is the number of banked cards, recovered by dividing the score by the
            // per-card value; e.g. 2600 / (5 * 100) = 5. Mode 7 is offset by 17, which is removed
            // again before the best-score check.
            bankedCards = score / (multipliers[levelIndex] * power(10, level));
            if (gameMode == 7) {
                bankedCards += 17;
            }
        } else {
            // Without bit 8 the score is dropped and bankedCards is forced to 52, so only the
            // full-clear bonus is paid.
            bankedCards = score = 0;
            bankedCards = DECK_SIZE;
        }
        if (bankedCards >= DECK_SIZE) {
            int level = 4;
            if ((featureFlags & 8) != 0) {
                level = PSOL.GameScreen.level;
            } else {
                
                // Starts at 3 and walks down to the highest unlocked entry. At least one of
                // unlockedLevels[0..3] must be true, or the index goes negative.
                --level;
                while (!unlockedLevels[level]) {
                    --level;
                }
                levelIndex = 8;
            }
            // The full-clear bonus uses the top stake baseScores[8] scaled by level, then the mode
            // divisor; at level 2 in mode 6, 135 * 100 = 13500 and 1000 * 13500 / 200 = 67500.
            baseGain = baseScores[8] * power(10, level);
            baseGain = 1000 * baseGain / modeDivisors[gameMode - 6];
            baseGain -= baseGain % 10;
            if (PSOL.GameScreen.level == 0) {
                baseGain += 500;
            }
            if (gameMode == levelModes[PSOL.GameScreen.level] && (featureFlags & 8) != 0) {
                baseGain += baseGain;
            }
        } else {
            // Fewer banked cards than cardGoal (plus 17 in mode 7) forfeit the score.
            if (bankedCards < cardGoal + (gameMode == 7 ? 17 : 0)) {
                score = 0;
            }
        }
        bestScore = (featureFlags & 8) != 0 ? score + baseGain : baseGain;
        if (score == 0 && (featureFlags & 8) != 0) {
            bestScore -= baseScores[levelIndex] * power(10, level);
        }
        if ((featureFlags & 8) != 0) {
            // In the credit round the payout also returns the stake, baseScores[levelIndex] *
            // power(10, level); otherwise levelIndex goes back to 0.
            credits += bestScore + baseScores[levelIndex] * power(10, level);
        } else {
            credits += bestScore;
            levelIndex = 0;
        }
        if (credits > 999999999) {
            credits = 999999999;
        }
        newUnlock = false;
        int i = 1;
        // Unlocks at most one entry per call, the lowest index from 1 whose target the credits
        // have reached; unlockedLevel records which one.
        while (i < 4) {
            if (!unlockedLevels[i] && unlockCredits[i] <= credits) {
                newUnlock = true;
                unlockedLevels[i] = true;
                unlockedLevel = i;
                break;
            }
            ++i;
        }
        if ((featureFlags & 8) == 0 && baseGain <= 0) return;
        if (gameMode == 7) {
            bankedCards -= 17;
        }
        if (bankedCards < 28 && cardGoal > bankedCards) return;
        if (score + baseGain <= bestScores[gameMode - 6]) return;
        if ((featureFlags & 8) != 0) {
        }
        bestScores[gameMode - 6] = bestScore;
    }

    /**
     * Picks the next pile for a direction code and then starts the cursor move. Codes 1 and 2 step
     * left and right, 3 goes down from the top row, 4 and 5 jump to the first and last column, 6
     * and 8 go to the hand, and 7 goes to the suit piles.
     */
    private static void moveCursor(int dir) {
        int initialColumn = sourceColumn;

        // targetColumn starts as the current pile, so a case that finds nothing leaves the cursor
        // in place; computeTarget is called at the end in every case.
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
                            targetColumn = nextEmptyCell(0);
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
                                // With nothing held, empty columns (bit 0 of the bottom cell
                                // clear) are skipped; while holding cards, every column can be
                                // reached.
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
                            // With cards held the cursor steps one column and wraps from the first
                            // to the last.
                            targetColumn = sourceColumn-1;
                            if (targetColumn < 0) {
                                // wrap around
                                targetColumn = boardSize-1;
                            }
                        }
                    }
                } else if (sourceColumn == 72) {
                    // Left from the waste moves onto the stock when nothing is held.
                    if (dragCount == 0) {
                        handOpen = 1;
                    }
                } else if (sourceColumn > (72+2)) {
                    if (dragCount != 0) {
                        int endPos = prevEmptyCell(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = prevFilledCell(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else if (sourceColumn == (72+2)) {
                    if (dragCount != 0) {
                        int endPos = prevEmptyCell(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = prevFilledCell(sourceColumn-(72+2));
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else {
                    if (dragCount == 0) {
                        // On a suit pile, left goes to the previous occupied pile, then to the
                        // free cells in mode 8, else to the waste.
                        int endPos = prevSuitPile(sourceColumn >> 4);
                        if (endPos > -1) {
                            targetColumn = endPos;
                        } else if (gameMode == 8) {
                            endPos = prevFilledCell(4);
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
                            targetColumn = prevEmptyCell(4);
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
                    if (dragCount == 0 && (endPos = nextSuitPile(0)) != -1) {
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
                                if (i < boardSize) {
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
                    // Right from the hand goes from the stock to the waste when a waste card
                    // shows, and otherwise on to the first occupied suit pile.
                    if (gameMode != 9) {
                        int endPos;
                        if (handOpen == 1) {
                            if (wasteDrawn > 0) {
                                handOpen = 0;
                            } else if ((endPos = nextSuitPile(0)) > -1) {
                                targetColumn = endPos;
                            }
                        } else {
                            if ((endPos = nextSuitPile(0)) > -1) {
                                targetColumn = endPos;
                            } else if (dragCount == 1) {
                                targetColumn = 8;
                            }
                        }
                    } else if (handOpen == 1) {
                        if (wasteDrawn > 0) {
                            handOpen = 0;
                        }
                    }
                } else if (sourceColumn >= (72+2)
                        && sourceColumn < (72+5)) {
                    if (dragCount != 0) {
                        int endPos = nextEmptyCell(sourceColumn-(72+2)+1);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        } else {
                            targetColumn = 8;
                        }
                    } else {
                        int endPos = nextFilledCell(sourceColumn-(72+2)+1);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    }
                } else {
                    if (dragCount == 0) {
                        // Looks for the next occupied pile in suitPiles after the current one. An
                        // index of 4 means none was found.
                        int i = (sourceColumn >> 4)+1;
                        while (i <= 3) {
                            if ((suitPiles[i][0][0]&1) != 0) {
                                break;
                            }
                            i++;
                        }
                        if (i < 4) {
                            targetColumn = (i << 4)+8;
                        } else if (gameMode == 8 &&
                                (i = nextFilledCell(0)) > -1) {
                            targetColumn = i;
                        }
                    } else if (gameMode == 8) {
                        targetColumn = nextEmptyCell(0);
                    }
                }
                break;
            }
            case 3: {
                // Down from the top row: mode 9 goes to the first exposed column; the others to
                // the nearest filled column under the pile.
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
                        targetColumn = findNearestPile(sourceColumn-(72+2));
                        break;
                    // Suit piles 0 to 3 sit above the last four columns.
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
                    // Key 7 goes to the first filled column, or to the hand when all are empty;
                    // with cards held, to column 0.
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
                    // With cards held key 9 goes to the last column, filled or not.
                    targetColumn = boardSize-1;
                }
                break;
            }
            case 6: {
                // Key 0 goes to the stock in most modes, or to the waste when the stock is empty;
                // mode 8 goes to the first occupied free cell.
                if (dragCount == 0) {
                    if (gameMode == 8) {
                        int endPos = nextFilledCell(0);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    } else {
                        if (stockCount == 0) {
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
                    // Mode 8 sends a held card to the suit piles only if it fits there, the next
                    // card of its pile or an ace (0x01, 0x11, 0x21, 0x31); otherwise to the first
                    // empty free cell.
                    if (gameMode == 8) {
                        int suit = (heldCards[0]&0x30) >> 4;
                        if (suitCounts[suit] > 0) {
                            if (suitPiles[suit][suitCounts[suit]-1][1]+1 == heldCards[0]) {
                                targetColumn = 8;
                            } else {
                                targetColumn = nextEmptyCell(0);
                            }
                        } else {
                            if (1 == heldCards[0]
                                    || 0x11 == heldCards[0]
                                    || 0x21 == heldCards[0]
                                    || 0x31 == heldCards[0]) {
                                targetColumn = 8;
                            } else {
                                targetColumn = nextEmptyCell(0);
                            }
                        }
                    } else {
                        targetColumn = 8;
                    }
                } else {
                    int endPos = prevSuitPile(4);
                    if (endPos > -1) {
                        targetColumn = endPos;
                    }
                }
                break;
            }
            case 8: {
                if (dragCount == 0) {
                    if (gameMode == 8) {
                        int endPos = nextFilledCell(0);
                        if (endPos != -1) {
                            targetColumn = endPos;
                        }
                    } else {
                        handOpen = 1;
                        targetColumn = 72;
                    }
                } else if (dragCount == 1 && targetColumn == sourceColumn) {
                    if (gameMode == 8) {
                        targetColumn = nextEmptyCell(0);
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
     * Turns targetColumn into pixel coordinates cursorToX and cursorToY and starts the cursor
     * animation from the current position. Target codes are -1, board columns 0 to boardSize-1,
     * 72, 72+2 to 72+5, and (i << 4)+8 for suitPiles pile i from 0 to 3.
     */
    private static void computeTarget(int initialColumn) {
        // With no waste card drawn, pile 72 is approached on its stock side.
        if (targetColumn == 72 && wasteDrawn == 0) {
            if (dragCount == 0) {
                handOpen = 1;
            }
        }
        if (sourceColumn >= 0 && sourceColumn < boardSize && gameMode != 9) {
            // When collapsedCards is set for the column being left, one frame is drawn with cursorVisible
            // 0 before cursorVisible goes back to 1.
            if (collapsedCards[sourceColumn] > 0) {
                dirtyPile = sourceColumn;
                cursorVisible = 0;
                drawFrame();
                cursorVisible = 1;
            }
        }
        if (targetColumn == -1) {
            cursorToX = stockX+cursorOffsetX;
            cursorToY = stockY+cursorOffsetY;
        } else if (targetColumn < boardSize) {
            if (gameMode == 9) {
                // Mode 9 cells sit diagonally, with the same 15 and 16 px steps as drawCellColumn.
                cursorToX = 106
                        + ((targetColumn-columnCounts[targetColumn])*15)
                        +cursorOffsetX+(cardWidth>>2)+5;
                cursorToY = boardTop+((targetColumn+columnCounts[targetColumn])*16)+5;
            } else {
                if (gameMode == 7) {
                    // skip ahead to the next column whose first cell is occupied
                    int limit;
                    // Advances with wrap-around, at most boardSize times, until it reaches a
                    // column whose first cell is occupied; with none, it stops where it began.
                    for (limit = 0; (boardCells[targetColumn][0][0]&1) == 0
                            && limit < boardSize; limit++) {
                        targetColumn = (targetColumn+1) % boardSize;
                    }
                    if (limit == boardSize) {
                        return;
                    }
                }

                if (gameMode != 9 && collapsedCards[targetColumn] > 0) {
                    dirtyPile = targetColumn;
                }
                // Columns are cardWidth+columnGap apart. Outside mode 8, column 2 lies at
                // 10+2*(28+4)+7 = 81.
                cursorToX = boardLeft+targetColumn*
                        (cardWidth+columnGap)+cursorOffsetX;
                cursorToY = boardTop+cursorOffsetY;
                // Bit 1 of the first cell marks an occupied column. The cursor then sits
                // columnHeights[targetColumn] below the top, less one card height.
                if ((boardCells[targetColumn][0][0]&1) != 0) {
                    cursorToY += columnHeights[targetColumn]-cardHeight;
                    if (dragCount > 0) {
                        cursorToY += 12;
                    }
                    if (dragCount != 0) {
                        cursorToX += 4;
                    }
                } else {
                    cursorToX += 4;
                }
            }
        } else if (targetColumn == 72) {
            // Outside mode 7, held cards may not travel onto the hand unless they came from it or
            // an undo runs; targetColumn reverts and no animation starts.
            if (dragCount != 0 && dragOrigin != 72
                    && !undoing
                    && gameMode != 7) {
                targetColumn = initialColumn;
                return;
            } else {
                cursorToX = stockX+cursorOffsetX
                            +4;
                cursorToY = stockY+cursorOffsetY;
                if (handOpen == 0) {
                    cursorToX += cardWidth+columnGap;
                }
                if (dragCount > 0 && wasteDrawn == 1
                        && heldFromWaste) {
                    cursorToX += 2;
                }
            }
        } else if (targetColumn >= (72+2)) {
            cursorToX = stockX+3+cursorOffsetX+(cardWidth+columnGap)*
                    (targetColumn-(72+2));
            cursorToY = stockY+cursorOffsetY;
        } else {
            if (dragCount > 0) {
                int suit = (heldCards[0]&0x30)>>4;
                targetColumn = (suit << 4)+8;
            }
            int pos = targetColumn >> 4;
            cursorToX = suitPilesX+
                    pos*(cardWidth+columnGap)+cursorOffsetX+4;
            cursorToY = suitPilesY+cursorOffsetY;
            if (dragCount == 0) {
                cursorToX -= 4;
            }
        }
        if (dragCount > 0) {
            cursorToX += 4;
            cursorToY += 2;
        }
        // remember where the cursor animation starts
        cursorFromX = cursorX;
        cursorFromY = cursorY;
        // A 110-px move gives 110 / 25 - 1 = 3 steps, so animateCursor draws 0, 1/3 and 2/3 of the
        // way and arrives on the fourth frame.
        animLength = Math.max(Math.abs(cursorToX-cursorFromX),
                Math.abs(cursorToY-cursorFromY))/25;
        animLength--;
        if (animLength < 0) {
            if (cursorToX != cursorFromX
                    || cursorToY != cursorFromY) {
                // animation required
                animLength = 1;
            }
        }
        setScreenState(6);
    }

    private static void animateCursor() {
        if (animStep > 0 && animLength != 0) {
            // Multiplies before dividing, so integer division does not lose the fraction at each
            // step. With animLength 4, animStep 3 and a 100-pixel move, the offset is (4-3)*100/4
            // = 25.
            cursorX = cursorFromX+
                    (animLength-animStep)*
                            (cursorToX-cursorFromX)/animLength;
            cursorY = cursorFromY+
                    (animLength-animStep)*
                            (cursorToY-cursorFromY)/animLength;
        } else {
            cursorX = cursorToX;
            cursorY = cursorToY;
            // Arrival makes the target the pile under the cursor.
            sourceColumn = targetColumn;
        }
        animStep--;
        drawFrame();
    }

    /**
     * Sets the layout for the mode. full also resets the game; a partial reset only sets cardGoal
     * for the next step.
     */
    private static void resetBoard(boolean full) {
        animTick = 0;
        runExhausted = 0;
        backgroundDirty = 1;
        drawAfterMove = 0;
        liftLevel = 0;
        // Mode 8 uses smaller cards and eight columns to fit the free cells in the top row.
        if (gameMode == 8) {
            cardWidth = 25;
            cardHeight = 38;
            columnGap = 3;
            suitPileGap = 3;

            boardLeft = 9;
            boardTop = 54;
            suitPilesX = 127;
            suitPilesY = 4;
            stockX = 3;
            stockY = 4;
            cursorOffsetX = 1;
            cursorOffsetY = 11;
            boardSize = 8;
            boardTop = 54;
            if (full) {
                sourceColumn = 0;
                targetColumn = 0;
                cursorX = boardLeft+cursorOffsetX+4;
                cursorY = boardTop+cursorOffsetY+72;
                emptyPileCount = 4;
            }
        } else {
            cardWidth = 28;
            cardHeight = 43;
            columnGap = 4;
            suitPileGap = 5;
            wasteGap = 4;

            boardLeft = 10;
            suitPilesX = 103;
            suitPilesY = 9;
            switch(gameMode) {
            case 6:
                boardTop = 68;
                stockX = 10;
                stockY = 9;
                break;
            case 7:
                boardTop = 68;
                stockX = 90;
                stockY = 9;
                suitPilesX = 0;
                break;
            case 9:
                boardTop = 20;
                stockX = 3;
                stockY = 10;
                suitPilesX = 60;
                break;
            }
            cursorOffsetX = 7;
            cursorOffsetY = 20;
            boardSize = 7;
            if (full) {
                sourceColumn = 72;
                targetColumn = 72;
                cursorX = stockX+cursorOffsetX+4;
                cursorY = stockY+cursorOffsetY;
                // All 24 hand cards start in the stock.
                stockCount = 24;
                handCount = 24;
                if (gameMode == 9) {
                    discardCount = 0;
                    selectedCount = 0;
                    selectedPiles[1] = -1;
                    selectedPiles[0] = -1;
                }
            }
        }
        // A full reset clears the counts, the history, the score and the round step.
        if (full) {
            dragOrigin = -1;
            dragCount = 0;
            cardGoal = 0;
            for (int i = 0; i < boardSize; i++) {
                columnCounts[i] = 0;
                collapsedCards[i] = 0;
            }
            for (int i = 0; i < 4; i++) {
                suitCounts[i] = 0;
            }
            levelIndex = 0;
            moveIndex = 0;
            recycles = 0;
            handOpen = 1;
            wasteShown = 0;
            score = 0;
            undoAvailable = 0;
            bonusTimer2 = -1;
        } else {
            // A partial reset sets cardGoal from the level. levelIndex 2 gives 4*3 = 12, and mode
            // 7 at level 8 gives 36-1 = 35.
            cardGoal = 4*(levelIndex+1);
            if (gameMode == 7 && levelIndex == 8) {
                cardGoal--;
            }
        }
        undoUsed = false;
        queuedTarget = -1;
        scoreDirty = 1;
        scrollX = -1;
    }

    // One step of the deal animation; animStep counts down from 40 to 0.
    private static void dealNextCard() {
        // Every index below assumes animLength holds 40, the starting value of animStep, so
        // animLength-animStep runs from 0 to 40 as the deal proceeds. Changing either start value
        // shifts every dealt column and row.
        switch(animStep) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Steps 3 to 0 redraw suit piles 0 to 3: step 3 gives ((40 - 3 - 37) << 4) + 8 =
                // 8, step 0 gives 56.
                dirtyPile = ((animLength-animStep-37) << 4)+8;
                break;
            case 4:
                dirtyPile = 72;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Steps 11 to 5 turn face up the top card of columns 0 to 6, which is row c of
                // column c.
                boardCells[animLength-animStep-29][animLength-animStep-29][0] |= 2;
                dirtyPile = animLength-animStep-29;
                break;
            case 12:
                // The remaining 24 cards go to the hand, 52 with the 28 on the board. This matches
                // the 24 set in stockCount and handCount by resetBoard. random is dropped
                // afterwards, so no later step may call pickRandomCard.
                for (int i = 0; i < 24; i++) {
                    handCards[i][1] = cardValues[pickRandomCard()];
                    handCards[i][0] = 1;
                }
                random = null;
                dirtyPile = 72;
                break;
            case 13:
                boardCells[6][6][0] = 1;
                boardCells[6][6][1] = cardValues[pickRandomCard()];
                columnCounts[6]++;
                dirtyPile = 6;
                break;
            case 14:
            case 15:
                // Steps 15 and 14 deal row 5 to columns 5 and 6; the cases below do rows 4 to 1
                // the same way, each row starting one column further left.
                boardCells[animLength-animStep-20][5][0] = 1;
                boardCells[animLength-animStep-20][5][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep-20]++;
                dirtyPile = animLength-animStep-20;
                break;
            case 16:
            case 17:
            case 18:
                boardCells[animLength-animStep-18][4][0] = 1;
                boardCells[animLength-animStep-18][4][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep-18]++;
                dirtyPile = animLength-animStep-18;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
                // Steps 22 to 19 give columns 40 - 22 - 15 = 3 up to 6 for row 3.
                boardCells[animLength-animStep-15][3][0] = 1;
                boardCells[animLength-animStep-15][3][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep-15]++;
                dirtyPile = animLength-animStep-15;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                // Steps 27 to 23 give columns 2 to 6 for row 2.
                boardCells[animLength-animStep-11][2][0] = 1;
                boardCells[animLength-animStep-11][2][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep-11]++;
                dirtyPile = animLength-animStep-11;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                // Steps 33 to 28 give columns 1 to 6 for row 1.
                boardCells[animLength-animStep-6][1][0] = 1;
                boardCells[animLength-animStep-6][1][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep-6]++;
                dirtyPile = animLength-animStep-6;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Row 0 for columns 1 to 6: animStep 39 gives column 1 and 34 gives column 6.
                // Column 0 was dealt at step 40.
                boardCells[animLength-animStep][0][0] = 1;
                boardCells[animLength-animStep][0][1] = cardValues[pickRandomCard()];
                columnCounts[animLength-animStep]++;
                dirtyPile = animLength-animStep;
                break;
            case 40:
                // Step 40 clears everything and reseeds before dealing column 0's only card.
                clearBoard();
                boardCells[0][0][0] = 1;
                boardCells[0][0][1] = cardValues[pickRandomCard()];
                columnCounts[0]++;
                dirtyPile = 0;
                cursorVisible = 0;
                break;
        }
        drawFrame();
        animStep--;
    }

    // Draws and advances the current state; animStep >= 0 means a state transition is still running.
    private void paintState(Graphics graphics) {
        // All state cases share one try: an exception is printed, and the frame still ends with
        // animTick advanced.
        Graphics screen;
        (screen = screenGraphics).setClip(0, 0, 240, 320);
        try {
            switch (state) {
                case 1:
                    // Incremented before the test, so introStep == 0 holds only if it entered
                    // at -1. Otherwise the black fill depends on dirty.
                    introStep++;
                    if (introStep == 0 || dirty) {
                        screen.setClip(0, 0, 240, 320);
                        screen.setColor(0);
                        screen.fillRect(0, 0, 240, 320);
                    }
                    drawSplash(screen);
                    // Moves on after 44 frames if introStep started at 0. Dropping splashImage
                    // lets the image be collected.
                    if (introStep > 43) {
                        setScreenState(21);
                        splashImage = null;
                    }
                    // return, not break, so animTick is not advanced while the splash runs.
                    return;
                case 2:
                    drawFrame();
                    if ((featureFlags & 0x40) != 0) {
                        framesSinceKey++;
                        // The tip is loaded once at frame 15 and drawn on frames 16 to 74.
                        // framesSinceKey is not reset here.
                        if (framesSinceKey == 15) {
                            chooseHint();
                        }
                        if (framesSinceKey > 15 && framesSinceKey < 75) {
                            drawHint(screenGraphics);
                        }
                    }
                    syncLastSeen();
                    // Handled after syncLastSeen, so the frame's game step completes. returnState
                    // 2 marks where the menu returns to.
                    if (paused) {
                        returnState = 2;
                        setScreenState(11);
                        paused = false;
                        pauseTrack();
                    }
                    break;
                case 3:
                    if (animStep >= 0) {
                        switch (gameMode) {
                            case 6:
                                dealNextCard();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Mode 9 keeps its piles. Every other mode resets each of the boardSize piles.
                    if (gameMode != 9) {
                        for (int i = 0; i < boardSize; i++) {
                            layoutColumn(i);
                        }
                    }
                    dirtyPile = -1;
                    cursorVisible = 1;
                    // In the credit round, a new deal goes to the level intro the first time and
                    // otherwise to the stake screen 25; returnState 36, a restart, goes straight
                    // to play.
                    if ((featureFlags & 8) != 0) {
                        if (returnState != 36) {
                            levelIndex = 0;
                            if (!levelIntroSeen[level]) {
                                setScreenState(42);
                            } else {
                                setScreenState(25);
                            }
                        } else {
                            pauseTrack();
                            clearKeys();
                            setScreenState(2);
                        }
                    } else {
                        clearKeys();
                        setScreenState(2);
                    }
                    // Set after setScreenState, so these values are what the next state starts with.
                    animLength = 1;
                    hintShownCounts = null;
                    break;
                case 4:
                    if (animStep >= 0) {
                        if (gameMode != 9) {
                            if (!undoing) {
                                animateDraw();
                                break;
                            }
                            animateUndoDraw();
                            break;
                        }
                        if (!undoing) {
                            animateDraw();
                            break;
                        }
                        animateUndoDraw();
                        break;
                    }
                    // During the tutorial a step waiting on these codes holds the game in this
                    // state.
                    if (autoPlay && tutorialSteps[tutorialStep][0] == 2 && (tutorialSteps[tutorialStep][2] == 53 || tutorialSteps[tutorialStep][2] == 48)) {
                        break;
                    }
                    // Stock not yet turned and nothing drawn: turn it (handOpen 1) and start a
                    // move toward pile 72.
                    if (handOpen == 0 && wasteShown == 0) {
                        handOpen = 1;
                        targetColumn = 72;
                        computeTarget(dragOrigin);
                        break;
                    }
                    // && binds tighter than ||: (mode 7 and noPlayableWaste) or (mode 9 and
                    // noPairLeft). Each check runs only for its own mode.
                    if (gameMode == 7 && noPlayableWaste() || gameMode == 9 && noPairLeft()) {
                        setScreenState(35);
                        break;
                    }
                    setScreenState(2);
                    break;
                case 5:
                    // Recycling runs steps 5 to 0; the undo of a recycle enters at step 0 only.
                    if (animStep >= 0 && animStep <= 5) {
                        animateRecycle();
                    }
                    break;
                case 6:
                    if (animStep >= 0) {
                        animateCursor();
                        break;
                    }
                    // A cursor move that was carrying cards, or heading to a tap, ends in
                    // dropCards.
                    if (dropOnArrival) {
                        dropCards();
                        dropOnArrival = false;
                        break;
                    }
                    // Undo of a stock move: a draw (undoCards 0) is taken back in state 4, a recycle
                    // takes one off recycles and is taken back in state 5.
                    if (undoing) {
                        if (undoCards == 0) {
                            setScreenState(4);
                            break;
                        }
                        recycles--;
                        setScreenState(5);
                        break;
                    }
                    setScreenState(2);
                    break;
                case 7:
                    if (gameMode != 9) {
                        if (animStep >= 0) {
                            liftCard();
                            break;
                        }
                        // Pre-decrement, and only when undoing is set, since && short-circuits.
                        // With undoCards 3 this gives 2 and goes to state 9; state 9 then gives
                        // 1 and repeats, and at 0 it falls through.
                        if (undoing && --undoCards > 0) {
                            setScreenState(9);
                            break;
                        }
                        // && binds tighter than ||, so this reads (queuedTarget != -1 and no move
                        // running) or undoing. During an undo the move always starts, toward
                        // queuedTarget.
                        if (queuedTarget != -1 && !dropOnArrival || undoing) {
                            dropOnArrival = true;
                            targetColumn = queuedTarget;
                            recordMove = true;
                            computeTarget(dragOrigin);
                            queuedTarget = -1;
                            break;
                        }
                        // Mode 7 with nothing queued always sends the card from dragOrigin to 72
                        // and sets handOpen to 0.
                        if (gameMode == 7) {
                            dropOnArrival = true;
                            targetColumn = 72;
                            handOpen = 0;
                            recordMove = true;
                            computeTarget(dragOrigin);
                            queuedTarget = -1;
                            break;
                        }
                        setScreenState(2);
                        break;
                    }
                    setScreenState(2);
                    break;
                case 8:
                    if (animStep >= 0) {
                        landCard();
                        break;
                    }
                    // Win: all four suit piles at 13 cards, or in mode 7 all 52 cards placed.
                    // This is checked before the tutorial and follow-up holds, so a win is never
                    // delayed by them.
                    if (suitCounts[0] == 13 && suitCounts[1] == 13 && suitCounts[2] == 13 && suitCounts[3] == 13 || gameMode == 7 && handCount == DECK_SIZE) {
                        clearKeys();
                        setScreenState(43);
                        break;
                    }
                    // Same tutorial hold as state 4, except target 53 only holds while movePending
                    // is 0.
                    if (autoPlay && tutorialSteps[tutorialStep][0] == 2 && (tutorialSteps[tutorialStep][2] == 53 && movePending == 0 || tutorialSteps[tutorialStep][2] == 48)) {
                        break;
                    }
                    if (bankedCard) {
                        bankedCard = false;
                        setScreenState(33);
                        break;
                    }
                    setScreenState(2);
                    break;
                case 9:
                    if (animStep >= 0) {
                        pickUpCard();
                        break;
                    }
                    if (undoing && --undoCards > 0) {
                        setScreenState(9);
                        break;
                    }
                    if (queuedTarget != -1 && !dropOnArrival) {
                        dropOnArrival = true;
                        targetColumn = queuedTarget;
                        computeTarget(dragOrigin);
                        queuedTarget = -1;
                        break;
                    }
                    setScreenState(2);
                    break;
                case 10:
                    if (animStep >= 0) {
                        putBackCard();
                        break;
                    }
                    setScreenState(2);
                    break;
                case 11:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 47:
                case 48:
                    {
                        int i = 0;
                        // Menus redraw fully only when something changed, and menu 1 is redrawn
                        // every frame.
                        if (dirtyBits == 1 || menuDirty == 1 || menuId == 1) {
                            drawMenu();
                        }
                        // Only the boxed menus refresh their arrow strips below.
                        if (menuId != 0 && menuId != 2 && menuId != 4 && menuId != 3 && menuId != 6 && menuId != 5) {
                            break;
                        }
                        // The clip limits each repaint to a 16-pixel strip. The strip is restored
                        // from backBuffer before drawPanelMode, so only that strip changes each
                        // frame. Anchor 20 is TOP|LEFT.
                        screenGraphics.setClip(30, 120, 180, 16);
                        screenGraphics.drawRegion(backBuffer, 30, 120, 180, 16, 0, 30, 120, 20);
                        drawPanelMode(30, 120, 180, 112, true);
                        menuRow = menuItem - menuRanges[menuId][0];
                        // scroll arrows only for menus with enough entries
                        if (menuId != 6 && menuId != 5 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                            // Top arrow sits at 130 - bounceOffset, and the bottom one at 222 +
                            // bounceOffset. The two move apart as bounceOffset grows.
                            arrowSprite.drawFrame(screenGraphics, 2, 120, 120 - bounceOffset + 10, 0, 0, 0);
                        }
                        if (menuId == 5) {
                            screenGraphics.setClip(30, 168, 180, 16);
                            screenGraphics.drawRegion(backBuffer, 30, 168, 180, 16, 0, 30, 168, 20);
                            drawPanelMode(30, 120, 180, 64, true);
                        } else {
                            screenGraphics.setClip(30, 216, 180, 16);
                            screenGraphics.drawRegion(backBuffer, 30, 216, 180, 16, 0, 30, 216, 20);
                            drawPanelMode(30, 120, 180, 112, true);
                            if (menuId != 6 && menuRanges[menuId][1] - menuRanges[menuId][0] >= 5) {
                                arrowSprite.drawFrame(screenGraphics, 3, 120, 232 + bounceOffset - 10, 0, 0, 0);
                            }
                        }
                        stepCycle();
                        break;
                    }
                case 13:
                    if (animStep >= 0) {
                        blinkCursor();
                        break;
                    }
                    setScreenState(2);
                    break;
                case 21:
                    if (animStep >= 0) {
                        runSafely();
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        // Filled part is steps done out of animLength, for example length 10
                        // and step 7 give 3 of 10.
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 300);
                        smallFont.palette = 1;
                        smallFont.drawString(screenGraphics, strings[33].toUpperCase(), 20, 290, 20);
                        smallFont.palette = 0;
                        animStep--;
                        break;
                    }
                    // Keeps bit 0x10 of featureFlags in step with the jukebox music setting before the
                    // first track starts.
                    if (jukebox.Jukebox.musicOn) {
                        featureFlags |= 0x10;
                    } else {
                        featureFlags &= ~0x10;
                    }
                    setScreenState(54);
                    playTrack(0);
                    break;
                case 22:
                    if (animStep >= 0) {
                        animateRemoval();
                        break;
                    }
                    selectedCount = 0;
                    setScreenState(33);
                    break;
                case 23:
                    if (animStep >= 0) {
                        animateUndoKing();
                        break;
                    }
                    setScreenState(2);
                    break;
                case 24:
                    {
                        if (animStep >= 0) {
                            drawFrame();
                            animStep--;
                            break;
                        }
                        // A removable pair, or king, goes to its removal in state 22 instead of
                        // being deselected below.
                        if (pairRemovable) {
                            setScreenState(22);
                            pairRemovable = false;
                            break;
                        }
                        // Destination (selectedPiles[1]) first, then the source (selectedPiles[0]).
                        toggleSelect(selectedPiles[1]);
                        drawFrame();
                        // The source pile is drawn with handOpen forced to 0 when it is pile 72.
                        // The saved value is put back before the next drawFrame, so only that one
                        // pile sees the change.
                        int savedHandOpen = handOpen;
                        if (selectedPiles[0] == 72) {
                            handOpen = 0;
                        }
                        toggleSelect(selectedPiles[0]);
                        handOpen = savedHandOpen;
                        drawFrame();
                        setScreenState(2);
                        break;
                    }
                case 25:
                    if (dirtyBits == 1) {
                        drawResultScreen();
                    }
                    break;
                case 26:
                    if (menuDirty == 1 || dirtyBits == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        bigFont.palette = 0;
                        drawSoftKeyText(bigFont, strings[28].toUpperCase(), true);
                        drawSoftKey(-1, false);
                        menuDirty = 0;
                    }
                    // The animation area is restored from backBuffer every frame before the
                    // animation draws over it.
                    screenGraphics.setClip(18, 175, 135, 50);
                    screenGraphics.drawImage(backBuffer, 0, 0, 0);
                    resultAnim.paint(screenGraphics);
                    // Animation 2 goes back to 0 once it has finished, and the text box shows
                    // while animation 0 plays.
                    if (resultAnim.animation == 2 && resultAnim.isFinished()) {
                        resultAnim.setAnimation(0);
                        break;
                    }
                    if (resultAnim.animation == 0) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawTextBox(screenGraphics, fontTiny, 0, strings[111].toUpperCase(), 2, 10, 4, true, 0);
                    }
                    break;
                case 27:
                    if (animStep >= 0) {
                        animateUndoPair();
                        break;
                    }
                    // After a pair comes back, the cursor steps right with moveCursor(2).
                    moveCursor(2);
                    break;
                case 30:
                    if (animStep >= 0) {
                        // Steps count down, so work runs highest first. 3 fills the back buffer
                        // with the keys help or black, 2 frees images, 1 loads game images, 0
                        // prepares the game. resetBoard must stay last, after the images it needs
                        // are loaded.
                        switch (animStep) {
                            case 0:
                                resetBoard(!skipDeal);
                                break;
                            case 1:
                                loadGameImages();
                                break;
                            case 2:
                                freeImages();
                                break;
                            case 3:
                                screenGraphics.setClip(0, 0, 240, 320);
                                freeImages();
                                if (showKeysHelp[gameMode - 6]) {
                                    if (keysSprite == null) {
                                        keysSprite = new SpriteSheet();
                                        keysSprite.load("/keys.bsprite", true);
                                    }
                                    backGraphics.setClip(0, 0, 240, 320);
                                    backGraphics.setColor(527397);
                                    backGraphics.fillRect(0, 0, 240, 320);
                                    keysSprite.drawFrame(backGraphics, 0, 100, 100, 0, 0, 0);
                                    if (gameMode != 9 && gameMode != 7) {
                                        keysSprite.drawFrame(backGraphics, 1, 100, 100, 0, 0, 0);
                                    }
                                    // The sprite is only painted once into backBuffer, so the
                                    // reference is dropped right away. The buffer keeps the
                                    // picture.
                                    keysSprite = null;
                                    break;
                                }
                                backGraphics.setClip(0, 0, 240, 320);
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                        // The back buffer is copied, then the bar shows done steps of animLength;
                        // 3 steps with animStep 1 fill 2 of 3.
                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 300);
                        if (animStep < 5) {
                            smallFont.palette = 1;
                            smallFont.drawString(screenGraphics, strings[33], 20, 290, 20);
                            smallFont.palette = 0;
                        }
                        animStep--;
                    }
                    // Without keys help, a negative step is bumped to 5. The next frame runs step
                    // 5 (no work), counts down to 4 and passes the check below in that same frame.
                    // With keys help shown, the blinking prompt stays until animStep is set
                    // to 4 elsewhere.
                    if (showKeysHelp[gameMode - 6]) {
                        if (animStep < 0) {
                            screenGraphics.drawImage(backBuffer, 0, 0, 0);
                            // blinking prompt
                            if (animTick % 10 < 5) {
                                bigFont.palette = 0;
                                bigFont.drawString(screenGraphics, strings[143], 120, 300, 17);
                            }
                        }
                    } else if (animStep < 0) {
                        animStep = 5;
                    }
                    if (animStep == 4) {
                        clearKeys();
                        inMenus = 0;
                        showKeysHelp[gameMode - 6] = false;
                        // A game loaded without a deal (skipDeal) lays out the piles it
                        // keeps here and goes straight to play. Otherwise state 3 deals.
                        if (skipDeal) {
                            if (gameMode != 9) {
                                for (int i = 0; i < boardSize; i++) {
                                    layoutColumn(i);
                                }
                            }
                            returnState = 2;
                            showKeptDeal();
                            // Menu 2, the pause menu, is primed so that pausing opens at its first
                            // entry.
                            menuItem = menuRanges[2][0];
                            menuId = 2;
                            setScreenState(2);
                        } else {
                            setScreenState(3);
                        }
                    }
                    break;
                case 31:
                    if (animStep >= 0) {
                        animateDrop();
                        break;
                    }
                    // Only indices below boardSize are real piles; 72 is not reset here.
                    if (sourceColumn < boardSize) {
                        layoutColumn(sourceColumn);
                    }
                    // A card sent up from the waste with the cursor left on the waste: the
                    // cursor goes to the stock, handOpen 1 at stockX + cursorOffsetX + 4.
                    if (handOpen == 0 && sourceColumn == 72 && autoMoveFrom == 72) {
                        handOpen = 1;
                        cursorVisible = 1;
                        cursorX = stockX + cursorOffsetX + 4;
                        drawFrame();
                    }
                    if (suitCounts[0] == 13 && suitCounts[1] == 13 && suitCounts[2] == 13 && suitCounts[3] == 13 || gameMode == 7 && handCount == DECK_SIZE) {
                        dirty = true;
                        drawFrame();
                        paused = false;
                        clearKeys();
                        setScreenState(43);
                        break;
                    }
                    if (autoPlay && tutorialSteps[tutorialStep][0] == 2 && tutorialSteps[tutorialStep][2] == 48) {
                        break;
                    }
                    // returnState 31 tells state 33 to try auto-complete after this drop.
                    sourceColumn = autoMoveFrom;
                    returnState = 31;
                    setScreenState(33);
                    break;
                case 33:
                    if (animStep >= 0) {
                        // On the first frame the status bar is redrawn; at step 10 the banking
                        // animation switches to animation 2 at 203, 296.
                        if (animStep == animLength) {
                            scoreDirty = 1;
                        }
                        drawFrame();
                        if (animStep == 10) {
                            bankAnim.loopCount = -1;
                            bankAnim.setAnimation(2);
                            bankAnim.setPosition(203, 296);
                        }
                        bankAnim.paint(screenGraphics);
                        animStep--;
                        break;
                    }
                    scoreDirty = 1;
                    if (gameMode == 7) {
                        // Mode 7 keeps going toward tapColumn until noPlayableWaste reports a
                        // block.
                        if (!noPlayableWaste()) {
                            targetColumn = tapColumn;
                            computeTarget(tapColumn);
                            break;
                        }
                        setScreenState(35);
                        break;
                    }
                    if (gameMode == 9) {
                        if (isTableauEmpty()) {
                            clearKeys();
                            setScreenState(43);
                            break;
                        }
                        if (noPairLeft()) {
                            setScreenState(35);
                            break;
                        }
                        // After a removal from a column, mode 9 moves the cursor off the emptied
                        // cell. Otherwise control returns to the player.
                        if (sourceColumn < boardSize) {
                            moveCursor(2);
                            break;
                        }
                        setScreenState(2);
                        break;
                    }
                    if (returnState == 31) {
                        // State 2 follows only when findAutoTarget returns false. On true the
                        // state is left as it is.
                        if (!findAutoTarget(true)) {
                            setScreenState(2);
                        }
                        break;
                    }
                    setScreenState(2);
                    break;
                case 35:
                    if (dirtyBits == 1) {
                        drawFrame();
                        // The panel is as tall as the wrapped title plus 25 px, and the prompt
                        // sits 5 px above its bottom.
                        bigFont.measureWrapped(strings[59]);
                        int i = 10 + SpriteSheet.wrappedHeight + 15;
                        drawPanel(1, 141, 236, i);
                        bigFont.palette = 1;
                        bigFont.drawWrappedString(screenGraphics, strings[59], 120, 146, 17);
                        smallFont.palette = 1;
                        smallFont.drawWrappedString(screenGraphics, strings[44], 120, 141 + i - 5, 33);
                        smallFont.palette = 0;
                    }
                    break;
                case 36:
                case 39:
                case 55:
                    if (dirtyBits == 1) {
                        drawFrame();
                        drawPanel(1, 270, 237, 50);
                        bigFont.palette = 1;
                        int i = 144;
                        // The message depends on the state: 55 shows string 16, 39 string 57, 36
                        // string 51, and the others string 144.
                        if (state == 55) {
                            i = 16;
                        }
                        if (state == 39) {
                            i = 57;
                        } else if (state == 36) {
                            i = 51;
                        }
                        bigFont.drawWrappedString(screenGraphics, strings[i].toUpperCase(), 120, 275, 17);
                        bigFont.palette = 0;
                        drawSoftKeyText(bigFont, strings[53].toUpperCase(), false);
                        drawSoftKeyText(bigFont, strings[52].toUpperCase(), true);
                        dirtyBits = 0;
                    }
                    break;
                case 37:
                    if (dirtyBits == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawPanel(1, 270, 237, 50);
                        bigFont.palette = 1;
                        bigFont.drawWrappedString(screenGraphics, strings[40].toUpperCase(), 120, 275, 17);
                        bigFont.palette = 0;
                        drawSoftKeyText(bigFont, strings[53].toUpperCase(), false);
                        drawSoftKeyText(bigFont, strings[52].toUpperCase(), true);
                        dirtyBits = 0;
                    }
                    break;
                case 38:
                    if (dirtyBits == 1) {
                        if (inMenus == 0) {
                            drawFrame();
                        }
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawPanel(1, 270, 237, 50);
                        bigFont.palette = 1;
                        bigFont.drawWrappedString(screenGraphics, strings[55].toUpperCase(), 120, 275, 17);
                        bigFont.palette = 0;
                        drawSoftKeyText(bigFont, strings[53].toUpperCase(), false);
                        drawSoftKeyText(bigFont, strings[52].toUpperCase(), true);
                        dirtyBits = 0;
                    }
                    break;
                case 40:
                    if (dirtyBits == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawPanel(1, 270, 237, 50);
                        bigFont.palette = 1;
                        bigFont.drawWrappedString(screenGraphics, strings[58].toUpperCase(), 120, 275, 17);
                        drawSoftKeyText(bigFont, strings[53].toUpperCase(), false);
                        drawSoftKeyText(bigFont, strings[52].toUpperCase(), true);
                        bigFont.palette = 0;
                        dirtyBits = 0;
                    }
                    break;
                case 42:
                    cursorVisible = 0;
                    drawFrame();
                    if ((featureFlags & 1) == 0) {
                        drawIntroPage();
                    }
                    // Every 150 frames the next intro page shows; after page 1 the stake screen 25
                    // follows.
                    if (animTick == 150) {
                        animTick = 0;
                        if (introPage < 1) {
                            introPage++;
                        } else {
                            cursorVisible = 1;
                            clearKeys();
                            setScreenState(25);
                        }
                    }
                    break;
                case 43:
                    // the won game: the board, the level marker and the credits after payment
                    drawFrame();
                    resultAnim.paint(screenGraphics);
                    drawPanel(1, 141, 236, 50);
                    bigFont.palette = 1;
                    bigFont.drawString(screenGraphics, strings[45].toUpperCase(), 120, 146, 17);
                    bigFont.drawString(screenGraphics, strings[39].toUpperCase() + credits + "$", 120, 166, 17);
                    bigFont.palette = 0;
                    break;
                case 45:
                    // Menu loading runs steps 3 to 0 under a progress bar: 3 collects garbage, 2
                    // swaps the game images for the menu images, 1 draws the backdrop and 0 picks
                    // the menu.
                    if (animStep >= 0) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawProgressBar(screenGraphics, animLength - animStep, animLength, 300);
                        smallFont.palette = 1;
                        smallFont.drawString(screenGraphics, strings[33], 20, 290, 20);
                        smallFont.palette = 0;
                        switch (animStep) {
                            case 0:
                                // Step 0 picks the menu and cursor to open. For pendingEvent 34 it
                                // switches state at once and sets pendingEvent back to 11.
                                if (returnState == 28) {
                                    menuId = 1;
                                    menuItem = gameMode;
                                    break;
                                }
                                if (returnState == 26) {
                                    menuId = 0;
                                    menuItem = 1;
                                    break;
                                }
                                if (pendingEvent == 34) {
                                    setScreenState(34);
                                    pendingEvent = 11;
                                    break;
                                }
                                if (toGameSelection != 0) {
                                    menuId = 1;
                                    menuItem = gameMode;
                                    break;
                                }
                                menuId = 0;
                                break;
                            case 1:
                                showMenuBackdrop();
                                paused = false;
                                break;
                            case 2:
                                freeImages();
                                loadMenuImages();
                                System.gc();
                                break;
                            case 3:
                                System.gc();
                                break;
                            default:
                                break;
                        }
                        animStep--;
                        break;
                    }
                    // newUnlock is cleared on the way to the menus (not on the way to 34).
                    if (returnState == 46) {
                        setScreenState(56);
                    } else if (newUnlock) {
                        setScreenState(56);
                    } else {
                        toGameSelection = 1;
                        setScreenState(11);
                    }
                    newUnlock = false;
                    break;
                case 49:
                case 56:
                    // 49: data reset; 56: a level unlocked by the last win
                    if (dirtyBits == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        // The unlock or reset notice is drawn over the menu in a panel across the
                        // bottom.
                        screenGraphics.drawImage(backBuffer, 0, 0, 20);
                        drawMenu();
                        drawPanelMode(1, 270, 237, 50, false);
                        bigFont.palette = 1;
                        bigFont.drawString(screenGraphics, strings[state == 56 ? 46 : 47].toUpperCase(), 120, 275, 17);
                        bigFont.palette = 0;
                        drawSoftKeyText(bigFont, strings[28].toUpperCase(), true);
                        drawSoftKey(-1, false);
                        dirtyBits = 0;
                    }
                    break;
                case 50:
                    if (dirtyBits == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawPanel(1, 140, 238, 42);
                        bigFont.palette = 0;
                        bigFont.drawWrappedString(screenGraphics, strings[125].toUpperCase(), 120, 161, 3);
                        drawSoftKeyText(bigFont, strings[53].toUpperCase(), false);
                        drawSoftKeyText(bigFont, strings[52].toUpperCase(), true);
                        dirtyBits = 0;
                    }
                    break;
                case 53:
                    if (animStep >= 0) {
                        animateFlip();
                        break;
                    }
                    setScreenState(2);
                    break;
                case 54:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.drawImage(backBuffer, 0, 0, 20);
                    // Blinks with a 10-frame period, shown on frames 0 to 4 of each ten.
                    if (animTick % 10 < 5) {
                        bigFont.palette = 2;
                        bigFont.drawWrappedString(screenGraphics, strings[143].toUpperCase(), 120, 160, 3);
                    }
                    break;
                case 63:
                    // State 63 ends the frame loop, and run then shuts down.
                    loopRunning = false;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        animTick++;
    }
    
    
    /**
     * Moves bounceOffset one step per call between 0 and 3; each end value repeats once as the
     * direction flips, e.g. 1, 2, 3, 3, 2, 1, 0, 0.
     */
    private static void stepCycle() {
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
    
    private static void drawStock() {
        backGraphics.setClip(stockX, stockY, cardWidth * 2 + wasteGap, cardHeight + 2);
        drawBackground(backGraphics);
        wasteDrawn = wasteShown;
        // i is one past the last waste card to draw, so the loop covers indexes stockCount to
        // stockCount + wasteDrawn - 1.
        int i = stockCount + wasteDrawn;
        int i1 = 0;
        int i2 = i;
        // Draws the wasteShown cards just above stockCount, highest index leftmost, each 8 px
        // to the right over the previous one. With wasteShown at 0 nothing is drawn.
        while (--i2 >= i - wasteDrawn) {
            drawCard(backGraphics, handCards[i2][1] - 1, stockX + (cardWidth + wasteGap) + i1++ * 8, stockY, (handCards[i2][0] & 4) != 0);
        }
        // The stock shows as up to three stacked backs, one more for each 8 cards, offset 1 px
        // up-left per step; 20 cards give backs at offsets 0, 1 and 2.
        if (stockCount != 0 && (handCards[0][0] & 1) != 0 && lastAction != 1) {
            if (stockCount >= 16) {
                drawCard(backGraphics, 13, stockX + (stockCount - 1 >> 3) - 2, stockY + (stockCount - 1 >> 3) - 2, false);
            }
            if (stockCount >= 8) {
                drawCard(backGraphics, 13, stockX + (stockCount - 1 >> 3) - 1, stockY + (stockCount - 1 >> 3) - 1, false);
            }
            // In mode 9 the stock's top card is drawn face up, with its selection tint.
            if (gameMode == 9) {
                drawCard(backGraphics, handCards[stockCount - 1][1] - 1, stockX + (stockCount - 1 >> 3), stockY + (stockCount - 1 >> 3), (handCards[stockCount - 1][0] & 4) != 0);
            } else {
                drawCard(backGraphics, 13, stockX + (stockCount - 1 >> 3), stockY + (stockCount - 1 >> 3), false);
            }
        } else if (gameMode != 6 && (gameMode != 9 || recycles >= 2)) {
            // empty stock: draw a cross over the slot
            backGraphics.setColor(0);
            // The cross is drawn only where the stock can no longer be recycled: always in modes 7
            // and 8, and in mode 9 after two recycles.
            backGraphics.drawLine(stockX + 1, stockY + 2, stockX + cardWidth - 2, stockY + cardHeight - 3);
            backGraphics.drawLine(stockX + cardWidth - 2, stockY + 2, stockX + 1, stockY + cardHeight - 3);
        }
    }
    
    private static void drawDiscards() {
        backGraphics.setClip(200, 11, cardWidth + 2, cardHeight + 2);
        drawBackground(backGraphics);
        // Up to two backs lie under the top card, added at 16 and 24 discards, each 1 px up-left
        // of the next.
        if (discardCount >= 24) {
            drawCard(backGraphics, 13, 200, 11, false);
        }
        if (discardCount >= 16) {
            drawCard(backGraphics, 13, 201, 12, false);
        }
        if (discardCount > 0) {
            drawCard(backGraphics, discards[discardCount - 1] - 1, 202, 13, false);
        }
        // Side effect: every redraw of this pile resets dirtyPile to -1.
        dirtyPile = -1;
    }
    
    private static void drawFreeCell(int i) {
        // The clip keeps the redraw inside this one cell.
        backGraphics.setClip(stockX + i * (cardWidth + columnGap), suitPilesY, cardWidth, cardHeight);
        drawBackground(backGraphics);
        if ((freeCells[i][0] & 1) != 0) {
            drawCard(backGraphics, freeCells[i][1] - 1, stockX + i * (cardWidth + columnGap), suitPilesY, false);
        }
    }
    
    private static void drawCursor() {
        // Nothing is drawn in state 11 unless inMenus is set, and only cursorVisible 1 draws at all.
        if (inMenus == 0 && state == 11) {
            return;
        }
        if (cursorVisible == 1) {
            if (animStep > 0) {
                wobbleX = 0;
                wobbleY = 0;
            } else {
                // The wobble offset changes every 4 ticks and cycles over 8 rows of wobbleOffsets,
                // so that table needs at least 8 rows of two values. While animStep is positive
                // the wobble is zero.
                wobbleX = wobbleOffsets[animTick >> 2 & 7][0];
                wobbleY = wobbleOffsets[animTick >> 2 & 7][1];
            }
            if (idleFrames >= 15 && (featureFlags & 2) != 0 && !hasKey() && !autoPlay) {
                drawCardTip();
            }
            // idleFrames counts frames. It is reset in state 3 with nothing held and increased every
            // frame in state 2. At 15 it enables drawCardTip and at 600 the idle animation,
            // both only while no key is held.
            if (dragCount == 0) {
                if (state == 3) {
                    idleFrames = 0;
                }
                // after a long idle time the cursor plays its idle animation
                if (idleFrames >= 600 && !hasKey()) {
                    screenGraphics.setClip(cursorX - 20, cursorY - 20, 60, 64);
                    cursor.currentFrame = -1;
                    cursor.frameTimer = -1;
                    cursor.setAnimation(0);
                    cursor.setPosition(cursorX, cursorY);
                    cursor.paint(screenGraphics);
                } else {
                    screenGraphics.setClip(0, 0, 240, 320);
                    handSprite.drawAnimationFrame(screenGraphics, 0, 0, cursorX + wobbleX, cursorY + wobbleY, 0, 0, 0);
                }
            } else {
                screenGraphics.setClip(0, 0, 240, 320);
                // The second held card is drawn first and 2 px lower, so heldCards[0] covers it.
                // Frame 4 of handSprite goes at the held card's lower-right corner.
                if (dragCount > 1) {
                    drawCard(screenGraphics, heldCards[1] - 1, cursorX + wobbleX - 10, cursorY + wobbleY - 4 + 2, false);
                }
                drawCard(screenGraphics, heldCards[0] - 1, cursorX + wobbleX - 10, cursorY + wobbleY - 4, false);
                handSprite.drawFrame(screenGraphics, 4, cursorX + wobbleX - 10 + cardWidth, cursorY + wobbleY - 4 + cardHeight, 0, 0, 0);
            }
            if (state == 2) {
                idleFrames++;
            }
        }
    }
    
    /**
     * Mode 9 columns: card j of column i sits at x = 106 + (i - j) * 15 and y = boardTop + (i + j)
     * * 16.
     */
    private static void drawCellColumn(int i) {
        int i1 = 106 + i * 15;
        int i2 = boardTop + i * 16;
        // topCardChanged takes precedence over cardRemoved. Each flag is cleared after one use, so
        // the next call does a full redraw unless a flag is set again.
        if (topCardChanged) {
            int i3 = columnCounts[i] - 1;
            int i4 = i1 - i3 * 15;
            int i5 = i2 + i3 * 16;
            backGraphics.setClip(i4, i5, cardWidth, cardHeight);
            drawCard(backGraphics, boardCells[i][i3][1] - 1, i4, i5, (boardCells[i][i3][0] & 4) != 0);
            topCardChanged = false;
        } else if (cardRemoved) {
            // clear the slot of the removed card and redraw the neighbouring cards over it
            int i3 = columnCounts[i] - 1;
            // The removed card was at row i3 + 1; its area is cleared, and the overlapping cards
            // of column i - 1 and of this column are drawn again over it.
            int i4 = i1 - (i3 + 1) * 15;
            int i5 = i2 + (i3 + 1) * 16;
            backGraphics.setClip(i4, i5, cardWidth, cardHeight);
            drawBackground(backGraphics);
            i--;
            i1 -= 15;
            i2 -= 16;
            if (i >= 0 && i3 >= 0 && columnCounts[i] - 1 >= i3) {
                drawCard(backGraphics, boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (boardCells[i][i3][0] & 4) != 0);
            }
            i++;
            i1 += 15;
            i2 += 16;
            if (i3 >= 0) {
                drawCard(backGraphics, boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (boardCells[i][i3][0] & 4) != 0);
            }
            i--;
            i1 -= 15;
            i2 -= 16;
            i3++;
            if (i >= 0 && columnCounts[i] - 1 >= i3) {
                drawCard(backGraphics, boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (boardCells[i][i3][0] & 4) != 0);
            }
            cardRemoved = false;
        } else {
            backGraphics.setClip(0, 0, 240, 320);
            for (int i3 = 0; i3 < columnCounts[i]; i3++) {
                drawCard(backGraphics, boardCells[i][i3][1] - 1, i1 - i3 * 15, i2 + i3 * 16, (boardCells[i][i3][0] & 4) != 0);
            }
        }
    }
    
    /**
     * Draws one column of the other modes into its clip strip: face-down cards 2 px apart, face-up
     * cards 12 px apart, hidden cards replaced by one marker.
     */
    private static void drawColumn(int i) {
        // The strip is 120 px high in the tutorial and 150 px otherwise, the same limits
        // layoutColumn uses.
        int i1 = autoPlay ? 120 : 150;
        backGraphics.setClip(boardLeft + i * (cardWidth + columnGap), boardTop, cardWidth, i1);
        drawBackground(backGraphics);
        // Bit 1 of the first cell marks a non-empty column. An empty one gets only its background,
        // and footerDirty is then not set.
        if ((boardCells[i][0][0] & 1) == 0) {
            return;
        }
        // This local boardTop grows 2 px per face-down card, so the face-up cards start below the
        // face-down edges.
        int boardTop = GameScreen.boardTop;
        int i2 = 0;
        for (int i3 = 0; i3 < columnCounts[i]; i3++) {
            if ((boardCells[i][i3][0] & 2) == 0) {
                drawCard(backGraphics, 13, boardLeft + i * (cardWidth + columnGap), GameScreen.boardTop + i3 * 2, false);
                boardTop += 2;
            } else {
                // For the target column, runLengths is reset to the card count when it equals
                // collapsedCards + 1. Outside autoPlay it is also reset when (runLengths - 2) >> 1
                // falls below collapsedCards + 1. For example, blocked 2 and runLengths 7 give 2 < 3,
                // so it resets. This check runs for every face-up card, so the reset takes effect
                // within the current draw.
                if (targetColumn == i && runLengths[i] == collapsedCards[i] + 1) {
                    runLengths[i] = columnCounts[i];
                } else if (!autoPlay && targetColumn == i && runLengths[i] - 2 >> 1 < collapsedCards[i] + 1) {
                    runLengths[i] = columnCounts[i];
                }
                // Collapse rule. For a column other than targetColumn, the collapsedCards[i] cards
                // just under the top card are hidden. For targetColumn the hidden run starts at
                // index count - runLengths + 1 and spans collapsedCards[i] cards. Both cases need
                // runLengths[i] > 2. Example: six face-up cards, collapsedCards 2, runLengths 3, not
                // the target. Cards 0 to 2 take 12 px each, card 3 is skipped, card 4 draws the
                // marker at 36 and card 5 is drawn at 40.
                if (collapsedCards[i] > 0 && runLengths[i] > 2 && targetColumn != i && i3 < columnCounts[i] - 1 && i3 >= columnCounts[i] - 1 - collapsedCards[i] && runLengths[i] > 2 || targetColumn == i && i3 < columnCounts[i] - runLengths[i] + 1 + collapsedCards[i] && i3 >= columnCounts[i] - runLengths[i] + 1 && runLengths[i] > 2) {
                    // collapsed cards are drawn as a thin striped marker
                    if (targetColumn != i && i3 == columnCounts[i] - 2 || targetColumn == i && i3 == columnCounts[i] - runLengths[i] + 1) {
                        backGraphics.setColor(0, 0, 0);
                        backGraphics.drawLine(boardLeft + i * (cardWidth + columnGap) + 1, boardTop + i2, boardLeft + i * (cardWidth + columnGap) + cardWidth - 2, boardTop + i2);
                        backGraphics.setColor(255, 0, 0);
                        backGraphics.drawLine(boardLeft + i * (cardWidth + columnGap) + 1, boardTop + i2 + 2, boardLeft + i * (cardWidth + columnGap) + cardWidth - 2, boardTop + i2 + 2);
                        backGraphics.setColor(255, 255, 255);
                        backGraphics.drawLine(boardLeft + i * (cardWidth + columnGap) + 1, boardTop + i2 + 1, boardLeft + i * (cardWidth + columnGap) + cardWidth - 2, boardTop + i2 + 1);
                        backGraphics.drawLine(boardLeft + i * (cardWidth + columnGap) + 1, boardTop + i2 + 3, boardLeft + i * (cardWidth + columnGap) + cardWidth - 2, boardTop + i2 + 3);
                        i2 += 4;
                    }
                } else {
                    drawCard(backGraphics, boardCells[i][i3][1] - 1, boardLeft + i * (cardWidth + columnGap), boardTop + i2, false);
                    i2 += 12;
                }
            }
        }
        if (autoPlay) {
            footerDirty = true;
        }
    }
    
    private static void drawSuitPile(int i) {
        backGraphics.setClip(suitPilesX + i * (cardWidth + suitPileGap), suitPilesY, cardWidth, cardHeight);
        drawBackground(backGraphics);
        // Only the highest occupied card of the pile is drawn.
        for (int i1 = suitCounts[i] - 1; i1 > -1; i1--) {
            if ((suitPiles[i][i1][0] & 1) != 0) {
                drawCard(backGraphics, suitPiles[i][i1][1] - 1, suitPilesX + i * (cardWidth + suitPileGap), suitPilesY, false);
                return;
            }
        }
    }

    /**
     * Handles at most one queued key per call and dispatches it on state. In most menu states,
     * menuId picks the menu and menuItem the entry within menuRanges.
     */
    private static void handleInput() {
        int key;
        if (hasKey()) {
            key = pollKey();
            // in auto play the direction keys act like the number keys
            if (autoPlay) {
                // Up, down, left and right become the number keys 2, 8, 4 and 6.
                if (key == -1) {
                    key = KEY_NUM2;
                } else if (key == -2) {
                    key = KEY_NUM8;
                } else if (key == -3) {
                    key = KEY_NUM4;
                } else if (key == -4) {
                    key = KEY_NUM6;
                }
            }

            // The pause key during a cursor move, a lift, a landing or the banking animation arms
            // the pause; it opens once play returns to state 2.
            if (key == -6 && (state == 6 || state == 7 || state == 8 || state == 33)) {
                if (autoPlay) {
                    menuId = 5;
                    menuItem = 31;
                } else {
                    menuId = 2;
                    menuItem = menuRanges[2][0];
                }
                paused = true;
            }

            switch (state) {
                case 30:
                    // showKeysHelp has four entries, indexed by gameMode - 6, so gameMode must be
                    // between 6 and 9 here. Any key other than -10 restarts animStep at 5, but
                    // only once the previous run has gone below 0.
                    if (showKeysHelp[gameMode - 6] && animStep < 0 && key != -10) {
                        animStep = 5;
                    }
                    break;

                case 50:
                    switch (key) {
                        case -6:
                        case KEY_NUM5:
                            featureFlags |= 0x10;
                            setScreenState(54);
                            playTrack(0);
                            break;
                        case -7:
                            featureFlags &= ~0x10;
                            setScreenState(54);
                            break;
                    }
                    break;

                case 35:
                    // Any key leaves the no-moves notice: in the credit round on to the stake
                    // screen through menu loading, otherwise back to the menus.
                    if ((featureFlags & 8) != 0) {
                        setScreenState(12);
                        advanceStage();
                    } else {
                        setScreenState(45);
                    }
                    break;

                case 43:
                    // back to the game selection through menu loading
                    toGameSelection = 1;
                    setScreenState(45);
                    break;

                case 56:
                    setScreenState(11);
                    break;

                case 34:
                    switch (key) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // The chosen level opens only if its unlockedLevels flag is set and
                            // credits reach power(10, level + 1). That is 10 credits for level 0
                            // and 10000 for level 3.
                            if (unlockedLevels[level] && credits >= power(10, level + 1)) {
                                menuId = 1;
                                menuItem = 6;
                                setScreenState(11);
                                unlockedLevel = level;
                            }
                            break;
                        case -4:
                        case KEY_NUM6:
                            // level cycles through 0 to 3 in both directions. This matches the
                            // four unlockedLevels entries the unlock checks read.
                            if (level < 3) {
                                level++;
                            } else {
                                level = 0;
                            }
                            dirtyBits = 1;
                            animTick = 0;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (level > 0) {
                                level--;
                            } else {
                                level = 3;
                            }
                            dirtyBits = 1;
                            animTick = 0;
                            break;
                        case -7:
                            // Leaving the stake screen settles the round with payRound and returns
                            // to the main menu, with bit 8 set afterwards.
                            payRound();
                            menuId = 0;
                            featureFlags |= 8;
                            menuItem = 1;
                            setScreenState(11);
                            break;
                    }
                    break;

                case 39:
                    switch (key) {
                        case -7:
                            setScreenState(11);
                            drawFrame();
                            break;
                        case -6:
                            undoUsed = true;
                            setScreenState(63);
                            break;
                    }
                    break;

                case 38:
                    switch (key) {
                        case -6:
                            loopRunning = false;
                            break;
                        case -7:
                            setScreenState(11);
                            if (inMenus == 0) {
                                drawFrame();
                            }
                            break;
                    }
                    break;

                case 37:
                    switch (key) {
                        case -6:
                            credits = 100;
                            unlockedLevel = 0;

                            // The reset sets credits to 100, clears scores, counts and unlocks for
                            // levels 1 to 3, and sets all four showKeysHelp entries. fixedLevel 0
                            // means the next game start picks a random level.
                            for (int i = 0; i < 4; i++) {
                                bestScores[i] = 0;
                            }

                            unlockedLevels[1] = false;
                            unlockedLevels[2] = false;
                            unlockedLevels[3] = false;

                            levelIntroSeen[1] = false;
                            levelIntroSeen[2] = false;
                            levelIntroSeen[3] = false;

                            gamesPlayed[0] = 0;
                            gamesPlayed[1] = 0;
                            gamesPlayed[2] = 0;
                            gamesPlayed[3] = 0;

                            gamesWon[0] = 0;
                            gamesWon[1] = 0;
                            gamesWon[2] = 0;
                            gamesWon[3] = 0;

                            showKeysHelp[0] = true;
                            showKeysHelp[1] = true;
                            showKeysHelp[2] = true;
                            showKeysHelp[3] = true;

                            levelIntroSeen[0] = false;
                            levelIntroSeen[1] = false;
                            levelIntroSeen[2] = false;
                            levelIntroSeen[3] = false;

                            fixedLevel = 0;
                            setScreenState(49);
                            break;
                        case -7:
                            setScreenState(11);
                            break;
                    }
                    break;

                case 36:
                    switch (key) {
                        case -6:
                            resetBoard(true);
                            setScreenState(3);
                            break;
                        case -7:
                            toGameSelection = 1;
                            setScreenState(45);
                            break;
                    }
                    break;

                case 55:
                    switch (key) {
                        case -6:
                            returnState = 2;
                            toGameSelection = 0;
                            setScreenState(45);
                            menuItem = 0;
                            break;
                        case -7:
                            setScreenState(11);
                            drawFrame();
                            break;
                    }
                    break;

                case 54:
                    if (key != -10) {
                        System.gc();
                        menuItem = 0;
                        setScreenState(11);
                    }
                    break;

                case 40:
                    switch (key) {
                        case -6:
                            featureFlags &= ~8;
                            skipDeal = true;
                            setScreenState(30);
                            menuId = 1;
                            menuItem = 6;
                            break;
                        case -7:
                            skipDeal = false;
                            menuId = 1;
                            menuItem = 6;
                            setScreenState(11);
                            break;
                    }
                    break;

                case 28:
                    if (key != -10) {
                        footerSprite = null;
                        labels = null;
                        returnState = 28;
                        setScreenState(45);
                    }
                    break;

                case 42:
                    if (key != -10) {
                        // Two keys are needed to leave this screen. The first only raises
                        // introPage from 0 to 1, and the second sets cursorVisible and moves to state
                        // 25.
                        if (introPage < 1) {
                            introPage++;
                        } else {
                            cursorVisible = 1;

                            setScreenState(25);
                        }
                    }
                    break;

                case 33:
                    scoreDirty = 1;
                    if (gameMode == 7) {
                        if (!noPlayableWaste()) {
                            targetColumn = tapColumn;
                            computeTarget(tapColumn);
                        } else {
                            setScreenState(35);
                        }
                    } else if (gameMode == 9) {
                        if (isTableauEmpty()) {
                            clearKeys();
                            setScreenState(43);
                        } else if (noPairLeft()) {
                            setScreenState(35);
                        }
                    } else if (returnState == 31) {
                        if (!findAutoTarget(true)) {
                            setScreenState(2);
                        }
                    } else {
                        setScreenState(2);
                    }
                    break;

                case 2:
                    // Any key in play resets the idle counter, so the card tip and the idle
                    // animation wait again.
                    idleFrames = 0;

                    switch (key) {
                        case KEY_NUM4:
                        case -3:
                            moveCursor(1);
                            break;
                        case KEY_NUM6:
                        case -4:
                            moveCursor(2);
                            break;
                        case KEY_NUM5:
                        case 23:
                        case -5:
                            handleTap();
                            break;
                        case -6:
                            // With cards held, the pause key also taps, so the held cards are
                            // settled before the pause menu opens.
                            if (dragCount == 0) {
                                menuItem = menuRanges[2][0];
                                menuId = 2;
                                setScreenState(11);
                            } else {
                                menuItem = menuRanges[2][0];
                                menuId = 2;
                                paused = true;
                                handleTap();
                            }
                            break;
                        case KEY_POUND:
                            // The # key undoes the last move, but only with nothing held.
                            if (dragCount == 0) {
                                stepBack();
                            }
                            break;
                        case KEY_NUM2:
                        case -1:
                            // Up with nothing held goes to the hand, with one card to the suit
                            // piles; with a run over its own column it puts one card back.
                            if (dragCount == 0) {
                                moveCursor(8);
                            } else if (dragCount == 1) {
                                moveCursor(7);
                            } else if (gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize && sourceColumn == dragOrigin) {
                                handleAction(false);
                            }
                            break;
                        case KEY_NUM7:
                            moveCursor(4);
                            break;
                        case KEY_NUM9:
                            moveCursor(5);
                            break;
                        case KEY_NUM0:
                            // For modes 6 and 8 findAutoTarget(true) runs first and starts an
                            // automatic move when one exists; only mode 6 without one, and modes 7
                            // and 9 always, go on to the stock with a deal on arrival.
                            if (dragCount == 0 && (gameMode == 9 || gameMode == 7 || (!findAutoTarget(true) && gameMode == 6))) {
                                if ((featureFlags & 4) != 0 && bonusTimer2 < 0) {
                                    bonusTimer2 = 0;
                                }
                                if (gameMode == 9 && selectedCount != 0) {
                                    deselectSlot(selectedPiles[0]);
                                }
                                drawAfterMove = 1;
                                moveCursor(6);
                            }
                            break;
                        case KEY_NUM1:
                            moveCursor(8);
                            break;
                        case KEY_NUM3:
                            moveCursor(7);
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Down from the top row goes into the columns. On the source column it
                            // takes another card, and on another column with nothing held and a
                            // face-up top, a multi-card lift starts with movePending 1.
                            if (sourceColumn >= boardSize) {
                                moveCursor(3);
                            } else if (gameMode != 9 && gameMode != 7 && sourceColumn >= 0 && sourceColumn < boardSize) {
                                targetColumn = sourceColumn;
                                if (sourceColumn == dragOrigin) {
                                    handleAction(true);
                                } else if (dragCount == 0 && columnCounts[targetColumn] > 0 && (boardCells[targetColumn][columnCounts[targetColumn] - 1][0] & 2) != 0) {
                                    movePending = 1;
                                    dropCards();
                                }
                            }
                            break;
                    }
                    break;

                case 11:
                    switch (key) {
                        case -7:
                            // While helpFromPause is set, the first -7 only clears it and reopens
                            // menu 2 at its first entry. The return skips the rest of the back
                            // handling for this key.
                            if (helpFromPause) {
                                helpFromPause = false;
                                menuItem = menuRanges[2][0];
                                menuId = 2;
                                menuDirty = 1;
                                return;
                            }
                            // Back from the pause menu resumes play: the track resumes, and the
                            // cursor is sent to its pile again.
                            if (menuId == 2 || menuId == 5) {
                                resumeTrack();
                                animTick = 0;
                                animStep = -1;
                                scoreDirty = 1;
                                targetColumn = sourceColumn;
                                computeTarget(sourceColumn);
                                drawFrame();
                                dirtyPile = -1;

                                if (autoPlay) {
                                    footerDirty = true;
                                }
                            } else if (menuId != 0) {
                                // Back from menus 3 and 4 returns to the entry that opened them,
                                // in the main menu or in the pause menu.
                                if (menuId == 3) {
                                    if (inMenus == 1) {
                                        menuItem = 2;
                                        menuId = 0;
                                    } else {
                                        menuItem = 12;
                                        menuId = 2;
                                    }
                                } else if (menuId == 4) {
                                    if (inMenus == 1) {
                                        menuItem = 3;
                                        menuId = 0;
                                    } else {
                                        menuItem = 13;
                                        menuId = 2;
                                    }
                                } else if (menuId != 1) {
                                    menuItem = 4;
                                    menuId = 0;
                                }
                                menuDirty = 1;
                                dirtyBits = 1;
                            }
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            switch (menuItem) {
                                case 0:
                                case 10:
                                    SoundManager.stopAll();
                                    loopRunning = false;
                                    return;
                                case 1:
                                    stopTrack();
                                    // With busyLevel at 0 or below, this entry stops the track and
                                    // returns, leaving every flag and the state unchanged. Only a
                                    // elapsedSeconds of exactly 90000 triggers releaseSound.
                                    if (busyLevel <= 0) {
                                        loopRunning = false;
                                        return;
                                    } else if (elapsedSeconds == 90000L) {
                                        releaseSound((byte) 0);
                                    }
                                    featureFlags &= ~8;
                                    skipDeal = false;
                                    menuId = 1;
                                    menuItem = 6;
                                    playChosen = true;

                                    if (fixedLevel == 0) {
                                        int count = 0;
                                        for (int i = 0; i < unlockedLevels.length; i++) {
                                            if (unlockedLevels[i]) {
                                                count++;
                                            }
                                        }
                                        random = new Random(System.currentTimeMillis());
                                        // count must be at least 1, because a modulo by zero
                                        // throws ArithmeticException. So at least one
                                        // unlockedLevels entry has to be set before this menu
                                        // entry is chosen.
                                        int sub = Math.abs(random.nextInt()) % count;
                                        random = null;
                                        int index;
                                        // Walks to the entry just past the sub-th set flag in
                                        // unlockedLevels. For example, with {true, true, true,
                                        // false}, count is 3, and a sub of 2 stops with index 2,
                                        // so level becomes 2. A sub of 0 leaves level at 0.
                                        for (index = 0; index < unlockedLevels.length && sub > 0; index++) {
                                            if (unlockedLevels[index]) {
                                                sub--;
                                            }
                                        }
                                        level = index;
                                    } else {
                                        // A nonzero fixedLevel fixes the level at fixedLevel -
                                        // 1. Zero, which the reset in state 37 sets, picks a
                                        // random unlocked level instead.
                                        level = fixedLevel - 1;
                                    }
                                    dirtyBits = 1;

                                    gameMode = 6;
                                    skipDeal = false;
                                    setScreenState(30);
                                    break;
                                case 2:
                                case 12:
                                    menuItem = 16;
                                    menuId = 3;
                                    menuDirty = 1;
                                    break;
                                case 3:
                                    menuItem = 22;
                                    menuId = 4;
                                    menuDirty = 1;
                                    break;
                                case 4:
                                    menuId = 8;
                                    dirtyBits = 1;
                                    setScreenState(15);
                                    break;
                                case 5:
                                    setScreenState(38);
                                    break;
                                case 6:
                                    // gameMode becomes the chosen item number, which for this
                                    // entry is 6.
                                    gameMode = menuItem;

                                    if (!autoPlay) {
                                        if (playChosen) {
                                            int count = 0;

                                            for (int i = 0; i < unlockedLevels.length; i++) {
                                                if (unlockedLevels[i]) {
                                                    count++;
                                                }
                                            }

                                            if (fixedLevel == 0) {
                                                random = new Random(System.currentTimeMillis());
                                                level = Math.abs(random.nextInt()) % count;
                                            } else {
                                                level = fixedLevel - 1;
                                            }
                                        }

                                        // (A && (!A || B)) is A && B: in the credit round a stake
                                        // the credits cannot cover keeps the menu open.
                                        if ((featureFlags & 8) != 0 && ((featureFlags & 8) == 0 || credits < baseScores[0] * power(10, level))) {
                                            break;
                                        }

                                        skipDeal = false;
                                        setScreenState(30);
                                    } else {
                                        setScreenState(29);
                                    }
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    break;
                                case 11:
                                case 31:
                                    resumeTrack();
                                    // computeTarget switches to state 6, so the saved state and
                                    // animStep are written back afterwards to resume where the
                                    // game was paused.
                                    int resumeState = returnState;
                                    int savedStep = animStep;
                                    animTick = 0;
                                    animStep = -1;
                                    scoreDirty = 1;
                                    targetColumn = sourceColumn;
                                    computeTarget(sourceColumn);
                                    drawFrame();
                                    dirtyPile = -1;

                                    if (autoPlay) {
                                        footerDirty = true;
                                    }

                                    state = resumeState;
                                    animStep = savedStep;
                                    break;
                                case 13:
                                    menuItem = 22;
                                    menuId = 4;
                                    helpFromPause = true;
                                    menuDirty = 1;
                                    break;
                                case 14:
                                    setScreenState(55);
                                    break;
                                case 15:
                                    if ((featureFlags & 8) != 0) {
                                        setScreenState(39);
                                    } else {
                                        setScreenState(39);
                                    }
                                    break;
                                case 16:
                                    // Toggles bit 0x10. Turning it on starts track 0 when inMenus
                                    // is 1 and track 5 otherwise.
                                    if ((featureFlags & 0x10) != 0) {
                                        stopTrack();
                                        featureFlags &= ~0x10;
                                    } else {
                                        featureFlags |= 0x10;

                                        if (inMenus == 1) {
                                            playTrack(0);
                                        } else {
                                            playTrack(5);
                                        }
                                    }
                                    dirtyBits = 1;
                                    break;
                                case 21:
                                case 25:
                                    clearKeys();
                                    // Queues a back key, so the next frame handles it as if
                                    // pressed.
                                    enqueueKey(-7);
                                    break;
                                case 22:
                                    menuId = 10;
                                    setScreenState(16);
                                    break;
                                case 23:
                                    menuId = 11;
                                    setScreenState(17);
                                    break;
                                case 24:
                                    menuId = 16;
                                    setScreenState(47);
                                    break;
                                case 26:
                                    menuId = 12;
                                    setScreenState(17);
                                    break;
                                case 27:
                                    menuId = 13;
                                    setScreenState(17);
                                    break;
                                case 28:
                                    menuId = 14;
                                    setScreenState(17);
                                    break;
                                case 29:
                                    menuId = 15;
                                    setScreenState(19);
                                    break;
                                case 30:
                                    menuId = 17;
                                    setScreenState(48);
                                    break;
                                case 32:
                                    footerSprite = null;
                                    toGameSelection = 0;
                                    returnState = 28;
                                    setScreenState(45);
                                    break;
                            }
                            break;
                        case -4:
                        case -2:
                        case KEY_NUM6:
                        case KEY_NUM8:
                            // menu 1 steps with left/right, the others with up/down
                            if (menuId == 1 ? (key != KEY_NUM6 && key != -4) : (key != KEY_NUM8 && key != -2)) {
                                break;
                            }

                            // Stepping past the last entry wraps to the first.
                            if (menuItem == menuRanges[menuId][1]) {
                                menuItem = menuRanges[menuId][0];
                            } else {
                                menuItem++;
                            }

                            if (menuId == 3 && inMenus == 0 && menuItem == 20) {
                                menuItem = 21;
                            }
                            // skip entries that do not apply to the current game mode
                            if (menuId == 4 && inMenus == 0) {
                                switch (gameMode) {
                                    case 6:
                                        if (menuItem == 26) {
                                            menuItem = 29;
                                        }
                                        break;
                                    case 7:
                                        if (menuItem == 23) {
                                            menuItem = 26;
                                        } else if (menuItem == 27) {
                                            menuItem = 29;
                                        }
                                        break;
                                    case 8:
                                        if (menuItem == 23) {
                                            menuItem = 27;
                                        } else if (menuItem == 28) {
                                            menuItem = 29;
                                        }
                                        break;
                                    case 9:
                                        if (menuItem == 23) {
                                            menuItem = 28;
                                        }
                                        break;
                                }
                            }
                            dirtyBits = 1;
                            break;
                        case -3:
                        case -1:
                        case KEY_NUM2:
                        case KEY_NUM4:
                            if (menuId == 1 ? (key != KEY_NUM4 && key != -3) : (key != KEY_NUM2 && key != -1)) {
                                break;
                            }

                            // from the first entry of menu 6 jump past the unlocked entries
                            if (menuId == 6 && menuItem == menuRanges[menuId][0]) {
                                // steps - 1 equals the number of leading set flags in
                                // unlockedLevels[0..3]. With {true, true, false, false} the cursor
                                // moves two entries ahead. With no flags set it stays put. This
                                // branch never wraps to the last entry.
                                int steps = 1;
                                for (int i = 0; i <= 3; i++) {
                                    if (unlockedLevels[i]) {
                                        steps++;
                                    } else {
                                        break;
                                    }
                                }
                                menuItem += steps - 1;
                                dirtyBits = 1;
                                break;
                            }

                            if (menuItem == menuRanges[menuId][0]) {
                                menuItem = menuRanges[menuId][1];
                            } else {
                                menuItem--;
                            }

                            if (menuId == 3 && inMenus == 0 && menuItem == 20) {
                                menuItem = 19;
                            }
                            // These jumps mirror the downward skips so that the same entries stay
                            // hidden in both directions. For example, in mode 6, stepping up from
                            // 29 reaches 28 and jumps back to 25.
                            if (menuId == 4 && inMenus == 0) {
                                switch (gameMode) {
                                    case 6:
                                        if (menuItem == 28) {
                                            menuItem = 25;
                                        }
                                        break;
                                    case 7:
                                        if (menuItem == 28) {
                                            menuItem = 26;
                                        } else if (menuItem == 25) {
                                            menuItem = 22;
                                        }
                                        break;
                                    case 8:
                                        if (menuItem == 28) {
                                            menuItem = 27;
                                        } else if (menuItem == 26) {
                                            menuItem = 22;
                                        }
                                        break;
                                    case 9:
                                        if (menuItem == 27) {
                                            menuItem = 22;
                                        }
                                        break;
                                }
                            }
                            dirtyBits = 1;
                            break;
                    }
                    break;

                case 22:
                case 24:
                case 27:
                    break;
                case 15:
                    switch (key) {
                        case -4:
                        case KEY_NUM6:
                            // On this screen pageIndex is held to 0 or 1.
                            if (pageIndex < 1) {
                                pageIndex++;
                            }
                            dirtyBits = 1;
                            menuDirty = 1;
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (pageIndex > 0) {
                                pageIndex--;
                            }
                            dirtyBits = 1;
                            menuDirty = 1;
                            break;
                        case -7:
                            menuItem = 4;
                            menuId = 0;
                            keepMenuTrack = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 16:
                    switch (key) {
                        case -7:
                            menuId = 4;
                            menuItem = 22;
                            keepMenuTrack = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 47:
                    switch (key) {
                        case -7:
                            menuId = 4;
                            menuItem = 24;
                            keepMenuTrack = true;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 17:
                case 19:
                case 48:
                    switch (key) {
                        case -4:
                        case KEY_NUM6:
                            // The index into pageCounts is menuId - 11, so menuId must
                            // be 11 or more on these screens. pageIndex stays between 0 and
                            // pageCounts entry - 1.
                            if (pageIndex < pageCounts[menuId - 11] - 1) {
                                pageIndex++;
                                dirtyBits = 1;
                                menuDirty = 1;
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (pageIndex > 0) {
                                pageIndex--;
                                dirtyBits = 1;
                                menuDirty = 1;
                            }
                            break;
                        case -7:
                            switch (state) {
                                case 17:
                                    // back to the entry that opened the page: 23, or 26 to 28
                                    menuItem = menuId == 11 ? 23 : menuId + 14;
                                    break;
                                case 19:
                                    menuItem = 29;
                                    break;
                                case 48:
                                    menuItem = 30;
                                    break;
                            }
                            keepMenuTrack = true;
                            menuId = 4;
                            setScreenState(11);
                            break;
                    }
                    break;
                case 18:
                    keepMenuTrack = true;
                    setScreenState(11);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Every 30 frames of play with nothing held, lastSeen takes the current score.
     */
    private static void syncLastSeen() {
        if (state == 2 && dragCount == 0 && (lastSeen != score) && (animTick % 30 == 0)) {
            lastSeen = score;
        }
    }

    public final void run() {
        // The sound state is sampled once, before the loop starts.
        busyLevel = getSoundState((byte) 0);
        screenGraphics = getGraphics();
        loopRunning = true;
        while (loopRunning) {
            // While suspended is set (canvas hidden, or the game not yet started) no input or
            // painting happens; the loop only polls every 50 ms.
            if (suspended) // hidden: stop the music and remember the track to restart it later
            {
                if (isTrackPlaying()) {
                    pausedTrack = currentTrack;
                    stopTrack();
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception exception) {
                }
                continue;
            }

            frameStart = System.currentTimeMillis();
            Thread.yield();
            // The countdown runs before input, so a key cannot act after time is up.
            updateTimer();
            // The queued track is cleared even while the pause menu is pending, so the music is
            // not restarted behind it.
            if (pausedTrack >= 0) {
                if (!paused) playTrack(pausedTrack);
                pausedTrack = -1;
            }
            handleInput();
            paintState(screenGraphics);
            flushGraphics();
            try {
                Thread.sleep(50L);
            } catch (Exception exception) {
            }
            // After the 50 ms sleep the thread yields until 50 ms have passed since frameStart, so
            // a frame lasts at least that long.
            for (; System.currentTimeMillis() - frameStart < 50L; Thread.yield());
        }

        // Shutdown releases the music, the images and the MIDlet reference before destroyApp.
        stopTrack();
        releaseSplashImage();
        freeImages();
        backBuffer = null;
        AppMain.instance = null;
        System.gc();
        midlet.destroyApp(false);
    }

    /**
     * Every path that reaches the end stores the new state in GameScreen.state. The early returns
     * in state 2 leave GameScreen.state unchanged, so the stage it was in still drives the next
     * step.
     */
    private static void setScreenState(int state) {
        // animTick restarts at 0 on every change, even on the early returns.
        animTick = 0;
        switch (state) {
            case 2:
                returnState = 2;
                // A run being put down (state 10) goes on through dropCards.
                if (GameScreen.state == 10 && movePending == 1) {
                    dropCards();
                    return;
                }
                // The lift states 7 and 9 go on through handleAction(true) while movePending asks
                // for more cards.
                if (GameScreen.state != 7 && GameScreen.state != 9 || movePending != 1) {
                    // Arriving at the stock after key 0 deals instead of resuming play.
                    if (GameScreen.state == 6 && drawAfterMove == 1) {
                        drawAfterMove = 0;
                        dealStock();
                        return;
                    }
                    if (fireHeld) {
                        fireHeld = false;
                        return;
                    }
                    break;
                }
                handleAction(true);
                return;

            case 3:
                // The deal runs 40 steps, or 60 in mode 8.
                playTrack(1);
                if (gameMode != 8) {
                    animLength = 40;
                    animStep = 40;
                    break;
                }
                animLength = 60;
                animStep = 60;
                break;

            case 4:
                // The draw animation runs steps 6 to 0.
                animStep = 6;
                animLength = 6;
                break;

            case 5:
                // A recycle animates five steps; its undo runs only step 0.
                if (!undoing) {
                    animLength = 5;
                    animStep = 5;
                    break;
                }
                animStep = 0;
                break;

            case 6:
                // The number of cursor steps was set by computeTarget.
                animStep = animLength;
                break;

            case 7:
                // Each lift deepens liftLevel; from the second level on the cursor rises 12 px.
                animStep = 5;
                liftLevel++;
                if (liftLevel > 1) {
                    cursorY -= 12;
                }
                break;

            case 8:
                // Each landing undoes one lift level, lowering the cursor again unless the target
                // column has hidden cards.
                animStep = 5;
                liftLevel--;
                if (liftLevel > 0 && collapsedCards[targetColumn] == 0) {
                    cursorY += 12;
                }
                break;

            case 9:
                // One more card joins the held run in a single step.
                animStep = 0;
                liftLevel++;
                if (liftLevel > 1 && collapsedCards[targetColumn] == 0) {
                    cursorY -= 12;
                }
                break;

            case 10:
                // One card goes back in a single step, and the cursor rises 12 px.
                animStep = 0;
                liftLevel--;
                cursorY -= 12;
                break;

            case 11:
                bounceOffset = 0;
                // Entering a menu from the menus, other than the game list, restarts track 0
                // unless keepMenuTrack holds the current one.
                if (inMenus == 1 && menuId != 1 && !keepMenuTrack) {
                    playTrack(0);
                }
                keepMenuTrack = false;
                menuDirty = 1;
                dirtyBits = 1;
                break;

            case 13:
                // Nine blink frames, steps 8 to 0.
                animStep = 8;
                break;

            case 15:
            case 17:
            case 18:
            case 19:
            case 48:
                pageIndex = 0;
                // fall through
            case 16:
            case 47:
                menuDirty = 1;
                break;

            case 21:
                // Startup loading takes seven frames, steps 6 to 0, one initStage stage each.
                animLength = 6;
                animStep = 6;
                break;

            case 22:
                // The removal animation runs steps 10 to 0 and does its work at step 10.
                animStep = 10;
                animLength = 10;
                break;

            case 23:
                animStep = 4;
                break;

            case 24:
                animStep = 4;
                break;

            case 27:
                animStep = 10;
                animLength = 10;
                break;

            case 28:
                animLength = 1;
                animStep = 1;
                break;

            case 29:
                animStep = 6;
                animLength = 6;
                break;

            case 30:
            case 45:
                animLength = 3;
                animStep = 3;
                break;

            case 31:
                // The automatic move runs steps 7 to 0 with the cursor's animation 1.
                animStep = 7;
                // Records the move before commitMove(), which resets undoUsed and cardFlipped for
                // the new move.
                moveHistory[moveIndex][0] = sourceColumn;
                moveHistory[moveIndex][1] = targetColumn;
                moveHistory[moveIndex][2] = 1;
                commitMove();
                cursor.currentFrame = -1;
                cursor.frameTimer = -1;
                cursor.setAnimation(1);
                cursor.setPosition(cursorX, cursorY);
                break;

            case 33:
                bankAnim.currentFrame = -1;
                bankAnim.setAnimation(0);
                if (gameMode == 9) {
                    targetColumn = 72;
                }
                // Column x comes from targetColumn >> 4. Example: the forced 72 gives column 4, so
                // x is suitPilesX + 4 * (cardWidth + suitPileGap).
                bankAnim.setPosition(suitPilesX + (targetColumn >> 4) * (cardWidth + suitPileGap),
                        stockY + 10);
                // The banking animation runs steps 16 to 0.
                animLength = 16;
                animStep = 16;
                break;

            case 34:
                // The stake screen opens on the last unlocked or chosen level.
                level = unlockedLevel;
                dirtyBits = 1;
                break;

            case 35:
                // gamesPlayed and gamesWon hold 4 entries, so this needs gameMode in 6..9.
                gamesPlayed[gameMode - 6]++;
                dirtyBits = 1;
                break;

            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 49:
            case 50:
            case 55:
            case 56:
                dirtyBits = 1;
                break;

            case 42:
                introPage = 0;
                levelIntroSeen[level] = true;
                break;

            case 43:
                // A win counts as played and won, then pays out the round.
                gamesWon[gameMode - 6]++;
                gamesPlayed[gameMode - 6]++;
                clearKeys();
                payRound();
                if (gameMode != 6 && gameMode != 8) {
                    break;
                }
                cardSprites.palette = 0;
                resultAnim.frameTimer = -1;
                resultAnim.currentFrame = -1;
                resultAnim.setAnimation(0);
                resultAnim.setPosition(suitPilesX - 70, suitPilesY + 20);
                break;

            case 44:
                // The panel is drawn at once on entering state 44, and the game sprites are
                // dropped.
                drawPanel(1, 140, 237, 38);
                smallFont.palette = 1;
                smallFont.drawWrappedString(screenGraphics, strings[44], 120, 170, 17);
                smallFont.palette = 0;
                backdropSprite = null;
                bubbleSprite = null;
                bankAnim = null;
                cardSprites = null;
                System.gc();
                break;

            case 53:
                animStep = 6;
                animLength = 6;
                break;

            default:
                break;
        }
        GameScreen.state = state;
    }

    private static void drawSoftKey(int row, boolean left) {
        if (row == -1)
            return;
        int x;
        // The right soft key is right-aligned at x 236, the left one at x 4, both on the bottom
        // edge.
        if (!left) {
            x = 236 - softKeySprite.getFrameWidth(row);
        } else {
            x = 4;
        }
        int y = 319 - softKeySprite.getFrameHeight(row);
        softKeySprite.drawFrameAt(screenGraphics, row, x, y, 0);
    }

    private static void drawSoftKeyText(SpriteSheet font, String text,
            boolean left) {
        // Digits are swapped for other characters of the font before drawing.
        text = text.replace('0', '\344');
        text = text.replace('1', '\351');
        text = text.replace('2', '\332');
        text = text.replace('3', '\334');
        text = text.replace('6', '\323');
        text = text.replace('7', '\331');
        text = text.replace('4', '\315');
        text = text.replace('5', '\314');
        text = text.replace('6', '\363');
        text = text.replace('7', '\331');
        // right-aligned at the right edge unless drawn on the left side
        int x;
        int anchor;
        if (!left) {
            x = 236;
            anchor = Graphics.RIGHT;
        } else {
            x = 4;
            anchor = Graphics.LEFT;
        }
        // Combined with BOTTOM, so the text's bottom edge sits on the last pixel row.
        font.drawString(screenGraphics, text, x, 319, anchor | Graphics.BOTTOM);
    }

    private static void commitMove() {
        moveIndex++;
        // The history has a single slot and undoAvailable is capped at 1, so only the last move can be
        // undone; the modulo keeps moveIndex at 0.
        moveIndex %= 1;
        undoAvailable++;
        if (undoAvailable > 1)
            undoAvailable = 1;
        undoUsed = false;
        cardFlipped = false;
    }

    private static void stepBack() {
        // Nothing to undo, or the move was undone already.
        if (undoAvailable == 0 || undoUsed)
            return;
        undoAvailable--;
        moveIndex--;
        if (moveIndex < 0)
            moveIndex = 0;
        // lock undo until the next move
        undoing = true;
        undoUsed = true;
        // A card the move turned face up goes face down again (flags 1) on the move's source
        // column.
        if (cardFlipped) {
            if (moveHistory[moveIndex][0] < boardSize
                    && columnCounts[moveHistory[moveIndex][0]] > 0) {
                boardCells[moveHistory[moveIndex][0]][columnCounts[moveHistory[moveIndex][0]] - 1][0] = 1;
                dirtyPile = moveHistory[moveIndex][0];
            }
            cardFlipped = false;
        }
        // An open mode 9 selection is cleared before the move plays back.
        if (gameMode == 9 && selectedCount != 0) {
            deselectSlot(selectedPiles[0]);
        }
        // from and to swap, so the move runs backwards.
        startMove(moveHistory[moveIndex][1], moveHistory[moveIndex][0],
                moveHistory[moveIndex][2]);
    }

    /**
     * Loads one stage per call, chosen by how far animStep has counted down from animLength, which
     * spreads allocation and resource loading over several frames. The first stage runs when the
     * two are equal, then animLength-1 down to animLength-6.
     */
    private static void initStage() {

        if (animStep == animLength) {
            // Stage 1 creates the back buffer and the per-level and per-mode tables.
            backBuffer = Image.createImage(240, 320);
            backGraphics = backBuffer.getGraphics();
            hintMoves = new int[52];
            levelIntroSeen = new boolean[4];
            unlockedLevels = new boolean[4];
            // Level 0 is always unlocked, which the random level pick needs, since it divides by
            // the number of unlocked levels.
            unlockedLevels[0] = true;
            gamesPlayed = new int[4];
            gamesWon = new int[4];
            return;
        }
        if (animStep == animLength - 1) {
            suitPiles = new int[4][13][2];
            // Eight columns of 21 rows, enough for mode 8's eight columns and for the others'
            // seven.
            boardCells = new int[8][21][2];
            columnHeights = new int[8];
            collapsedCards = new int[8];
            runLengths = new int[8];
            discards = new int[DECK_SIZE];
            handCards = new int[DECK_SIZE][2];
            freeCells = new int[4][2];
            selectedPiles = new int[2];
            columnCounts = new int[8];
            suitCounts = new int[4];
            moveHistory = new int[1][3];
            selectedX = new int[2];
            selectedY = new int[2];
            currentX = new int[2];
            currentY = new int[2];
            extraTable = new int[2];
            extraTable2 = new int[2];
            smallFont.prepare();
            fontTiny = new SpriteSheet("/font_small_7.bsprite");
            fontTiny.prepare();
            fontTiny.spacing = 4;
            return;
        }
        if (animStep == animLength - 2) {
            bigFont = new SpriteSheet("/font_middle.bsprite");
            bigFont.spacing = 4;
            bigFont.prepare();
            loadMenuImages();
            return;
        }
        if (animStep == animLength - 3) {
            arrowSprite = new SpriteSheet();
            arrowSprite.load("/big_arrows.bsprite", true);
            arrowSprite.prepare();
            softKeySprite = new SpriteSheet();
            softKeySprite.load("/arrows.bsprite", true);
            softKeySprite.prepare();
            cardAvailable = new boolean[DECK_SIZE];
            return;
        }
        if (animStep == animLength - 4) {
            // Room for a held run of up to 14 cards.
            heldCards = new int[14];
            loadSoundData();
            return;
        }
        if (animStep == animLength - 5) {
            animTick = 0;
            cosineTable = new short[181];
            byte buf[] = null;
            try {
                // The string literal's class is only a way to reach getResourceAsStream.
                InputStream instr = "a".getClass().getResourceAsStream(
                        "/PSOL/cosin.bin");
                buf = new byte[cosineTable.length * 2];
                for (int i = 0; i < cosineTable.length * 2; i++) {
                    buf[i] = (byte) instr.read();
                }
                instr.close();
            } catch (Exception exception) {
            }
            // little-endian 16-bit values
            for (int i = 0; i <= 180; i++) {
                cosineTable[i] = (short) ((((buf[i * 2 + 1] & 0xff) << 8) | buf[i * 2] & 0xff));
            }
            return;
        }
        if (animStep == animLength - 6) {
            inMenus = 1;
            showMenuBackdrop();
            return;
        }
    }

    // Game loading (state 30): the table, the cards, the hand cursor and the game's animations.
    private static void loadGameImages() {
        cardSprites = new SpriteSheet("/cards.bsprite");
        backdropSprite = new SpriteSheet("/backdrop.bsprite");
        backgroundSprite = new SpriteSheet("/background.bsprite");
        handSprite = new SpriteSheet("/hand.bsprite");
        footerSprite = new SpriteSheet("/footer.bsprite");
        creditsSprite = new SpriteSheet("/credits.bsprite");
        bubbleSprite = new SpriteSheet("/bubble.bsprite");
        animSprites = new SpriteSheet("/anims.bsprite");
        cursor = new GameState(handSprite);
        bankAnim = new GameState(animSprites);
        resultAnim = new GameState(animSprites);
    }

    // Drops the sprites of the game and of the menus; the fonts and the arrows stay.
    private static void freeImages() {
        // The fonts and arrow sheets are kept; everything else is dropped and collected.
        cardSprites = backdropSprite = backgroundSprite = handSprite = footerSprite = creditsSprite = null;
        bubbleSprite = animSprites = menuSprite = null;
        cursor = bankAnim = resultAnim = null;
        System.gc();
    }

    // The menus' backdrop art.
    private static void loadMenuImages() {
        menuSprite = new SpriteSheet("/menu.bsprite");
    }

    // Menu mode: the backdrop goes into the back buffer, over which the menus are drawn.
    private static void showMenuBackdrop() {
        inMenus = 1;
        backGraphics.setClip(0, 0, 240, 320);
        menuSprite.drawFrame(backGraphics, 0, 0, 0, 0, 0, 0);
    }

    private static void releaseSplashImage() {
        logoImage = null;
        splashImage = null;
    }

    private static void drawBackground(Graphics pg) {
        // Fills palette[level], then draws the mode's backdrop frame (gameMode - 6) and frame 4
        // within the current clip.
        pg.setColor(palette[level]);
        pg.fillRect(0, 0, 240, 320);
        backdropSprite.drawFrame(pg, gameMode - 6, 120, 123, 0, 0, 0);
        backdropSprite.drawFrame(pg, 4, 120, 173, 0, 0, 0);
    }

    private static void drawResultScreen() {
        drawFrame();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(48, 128, 142, 24);
        screenGraphics.fillRect(35, 208, 167, 33);
        screenGraphics.fillRect(10, 128, 32, 74);
        screenGraphics.fillRect(196, 128, 32, 74);
        creditsSprite.drawFrame(screenGraphics, 0, 102, 160, 0, 0, 0);
        // The left column shows a mark for each step above levelIndex and the right one a mark per
        // step reached; levelIndex 2 gives 6 on the left and 3 on the right.
        for (int i = levelIndex + 1; i < 9; i++) {
            creditsSprite.drawFrame(screenGraphics, 1, 10,
                    202 - 8 * (i - levelIndex), 0, 0, 0);
        }

        for (int i = 1; i <= levelIndex + 1; i++) {
            creditsSprite.drawFrame(screenGraphics, 1, 196, 202 - 8 * i, 0, 0,
                    0);
        }

        bigFont.palette = 0;
        bigFont.drawString(screenGraphics,
                (new StringBuffer()).append(strings[37].toUpperCase()).append(
                        baseScores[levelIndex] * power(10, level)).toString(),
                120, 213, 17);
        bigFont.drawString(screenGraphics,
                (new StringBuffer()).append(strings[39].toUpperCase()).append(
                        credits).append("$").toString(), 120, 135, 17);
        backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
        drawSoftKey(4, false);
        drawSoftKey(6, true);
        smallFont.palette = 1;
        // cardGoal is worked out here as resetBoard does, so the goal shown matches the coming
        // step.
        cardGoal = 4 * (levelIndex + 1);
        if (gameMode == 7 && levelIndex == 8) {
            cardGoal--;
        }
        smallFont.drawString(screenGraphics, (new StringBuffer()).append(
                cardGoal).append(" ").append(strings[82].toUpperCase())
                .toString(), 120, 227, 17);
        smallFont.palette = 0;
        dirtyBits = 0;
    }

    private static void drawFrame() {
        int i;
        // The background is repainted for a full redraw or when asked for.
        if (backgroundDirty == 1 || dirty) {
            backGraphics.setClip(0, 0, 240, 320);
            drawBackground(backGraphics);
            backgroundDirty = 0;
        }

        // A full redraw draws every column, pile, stock and cell; otherwise only dirtyPile is
        // redrawn.
        if (dirty) {
            if (gameMode == 9) {
                for (i = 0; i < boardSize; i++)
                    drawCellColumn(i);

                drawDiscards();
            } else {
                for (i = 0; i < boardSize; i++)
                    drawColumn(i);

                for (i = 0; i < 4; i++)
                    drawSuitPile(i);

            }
            if (gameMode != 8)
                drawStock();
            else
                for (i = 0; i < 4; i++)
                    drawFreeCell(i);

            dirty = false;
        } else if (dirtyPile != -1) {
            // Dirty-pile codes: below boardSize is a board column, 8..71 is a suit pile
            // (dirtyPile >> 4, so 16..31 is 1), 72 is the stock, 80 is the discard pile, and 74
            // and up is a free cell (74 is cell 0). 80 must be tested before the 74-and-up
            // branch.
            if (dirtyPile < boardSize) {
                if (gameMode == 9)
                    drawCellColumn(dirtyPile);
                else
                    drawColumn(dirtyPile);
            } else if (dirtyPile >= 8 && dirtyPile < 72)
                drawSuitPile(dirtyPile >> 4);
            else if (dirtyPile == 72)
                drawStock();
            else if (dirtyPile == 80)
                drawDiscards();
            else if (dirtyPile >= 74)
                drawFreeCell(dirtyPile - 74);
            dirtyPile = -1;
        }

        // The status bar is skipped on the stake screen, the deal and the intro, and in the
        // tutorial; state 33 draws it in palette 1.
        if (scoreDirty == 1
                && (state != 25 && state != 3
                        && state != 42 && !autoPlay))
            drawStatusBar(state == 33 ? 1 : 0);
        if (autoPlay && footerDirty) {
            backGraphics.setClip(0, 240, 240, 60);
            footerSprite.drawFrame(backGraphics, 0, 120, 240, 0, 0, 0);
            if (tutorialLength > 0 && tutorialSteps[tutorialStep][1] != -1) {
                int offset = 0;
                if (tutorialSteps[tutorialStep][0] == 3) {
                    offset = 4;
                    smallFont.drawString(backGraphics, strings[44], 120,
                            296, 33);
                }
                fontTiny.drawWrappedString(backGraphics,
                        labels[tutorialSteps[tutorialStep][1]], 120, 270 - offset, 3);
            }
            footerDirty = false;
        }
        backGraphics.setClip(0, 0, 240, 320);
        softKeySprite.drawFrame(backGraphics, 5, 22, 312, 0, 0, 0);
        // The composed board is copied to the screen, then the cursor and the timer are drawn on
        // top.
        screenGraphics.drawImage(backBuffer, 0, 0, 20);
        // Bit 1 of featureFlags resets the clip before the cursor draws.
        if (!autoPlay && (featureFlags & 1) != 0)
            resetClip();
        if (state != 25)
            drawCursor();
        try {
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();
            screenGraphics.setClip(0, 0, 240, 320);

            // Anchor 24 is TOP|RIGHT, so the text ends at x = 120; elapsedSeconds is in milliseconds
            // and is shown in whole seconds.
            bigFont.drawString(screenGraphics, (new StringBuffer()).append(
                    "").append(elapsedSeconds / 1000L).toString(), 120, 301,
                    24);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } catch (Exception exception) {
        }
    }

    private static void drawCard(Graphics g, int cardCode, int x, int y, boolean enabled) {
        int y_offs = 0;
        if (gameMode == 8)
            y_offs += 56;
        else
            y_offs += 0;
        // Callers pass the card value minus one, so code 13 stands for value 14, which no card
        // has; it draws the card back, frame 26 + level, or 82 + level in mode 8.
        if (cardCode == 13) {
            cardSprites.palette = 0;
            if (gameMode == 8) {
                cardSprites.drawFrame(g, 82 + level, x, y, 0, 0, 0);
                return;
            }
            cardSprites.drawFrame(g, 26 + level, x, y, 0, 0, 0);
            return;
        }
        int n;
        // Bits 0x10 and 0x20 pick a block of 13 frames at 13, 43, 0 or 30 for groups 0 to 3, plus
        // 56 in mode 8, and the low bits pick the rank; value 0x03, code 2, gives frame 15.
        if (((cardCode & 0x10) >> 4) == 0) {
            if ((cardCode & 0x20) == 0)
                y_offs += 13;
            n = y_offs + (cardCode & 0xf);
        } else {
            y_offs += 30;
            if ((cardCode & 0x20) == 0)
                y_offs += 13;
            n = y_offs + (cardCode & 0xf);
        }
        if (enabled)
            cardSprites.palette = 1;
        else
            cardSprites.palette = 0;
        cardSprites.drawFrame(g, n, x, y, 0, 0, 0);
    }

    private static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }
	
	public final void refreshDisplay() {
		// started makes this a one-shot setup. After the first pass with suspended set, later calls
		// return before repainting.
		if (AppMain.started) {
			return;
		}
		if (suspended) {
			AppMain.started = true;
			Display.getDisplay(AppMain.instance).setCurrent(this);
			initGame(AppMain.instance);
		}
		repaint();
	}
	
	protected final void showNotify() {
		clearKeys();
		// hideNotify leaves suspended true, so this call only resets elapsedMillis and the time
		// spent hidden is never taken off the countdown. Setting suspended to false afterwards makes
		// later calls count down again.
		updateTimer();
		suspended = false;
		dirtyBits = 1;
	}
	
	protected final void hideNotify() {
		// The track number is kept in pausedTrack before stopping, so the same track can be resumed
		// later.
		if (isTrackPlaying()) {
			pausedTrack = currentTrack;
			stopTrack();
		}
		// The current state and animStep are saved, and the pause menu is opened, only outside
		// the listed states and cursor positions. In the listed ones the game is not paused.
		if (inMenus == 0
				&& (state != 29 && state != 11 && state != 12
						&& state != 30 && state != 3 && state != 25
						&& state != 43 && state != 44 && state != 46
						&& state != 28 && state != 14 && state != 15
						&& state != 16 && state != 17 && state != 18
						&& state != 19 && state != 20) && menuItem != 24
				&& menuItem != 30 && state != 35 && state != 36
				&& state != 37 && state != 38 && state != 39 && state != 40
				&& state != 26 && state != 55 && state != 42) {
			returnState = state;
			savedAnimStep = animStep;
			paused = true;
			if (autoPlay) {
				menuId = 5;
				menuItem = 31;
			} else {
				menuId = 2;
				menuItem = menuRanges[2][0];
			}
		}
		dirty = true;
		dirtyBits = 1;
		clearKeys();
		suspended = true;
	}
	
	public final void keyRepeated(int keyCode) {
	}
	
	public final void keyPressed(int keyCode) {
		enqueueKey(keyCode);
		// A key press restarts the hint timer.
		framesSinceKey = 0;
	}
	
	/**
	 * The key queue exists before the frame thread starts, so run can poll it at once; the thread
	 * idles while suspended is true.
	 */
	public GameScreen() {
		super(false);
		setFullScreenMode(true);
		keyQueue = new int[2];
		new Thread(this).start();
		Display.getDisplay(AppMain.instance);
	}
	
	// Takes the oldest queued key code, or -9999 when the queue is empty.
	private static synchronized int pollKey() {
		if (keyCount > 0) {
			int i = keyQueue[0];
			// In repeatable states the next key moves to the front and stays queued; otherwise the
			// whole queue is dropped after one key.
			if (repeatableKeys[state]) {
				for (int index = 1; index < keyCount; index++) {
					keyQueue[index - 1] = keyQueue[index];
				}
				if (keyCount > 0) {
					keyCount--;
				}
			} else {
				keyCount = 0;
			}
			return i;
		}
		return -9999;
	}
	
	// Little-endian 16-bit value at the given offset.
	private static int readShortAt(byte[] bytes, int index) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		return (bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
	}
	
	private static int readShort(byte[] bytes) {
		// Same as readShortAt at offset 0.
		return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
	}
	
	// Only digits, '*', '#', the soft keys and the navigation keys are accepted.
	private static boolean isIgnoredKey(int keyCode) {
		boolean ignored = true;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			ignored = false;
		} else if (keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6
				|| keyCode == -7 || keyCode == -5 || keyCode == 23
				|| keyCode == -1 || keyCode == -2 || keyCode == -3
				|| keyCode == -4) {
			ignored = false;
		}
		return ignored;
	}
	
	private static synchronized void enqueueKey(int keyCode) {
		if (isIgnoredKey(keyCode))
			return;
		// The queue holds at most two codes because keyQueue has two slots. Presses beyond that
		// are dropped until a poll frees a slot.
		if (keyCount < 2) {
			keyQueue[keyCount] = keyCode;
			keyCount++;
		}
	}
	
	private static synchronized boolean hasKey() {
		if (keyCount > 0)
			return true;
		return false;
	}
	
	private static synchronized void clearKeys() {
		keyCount = 0;
	}
	
	// state 1: the logo in the middle of the screen
	private static void drawSplash(Graphics g) {
		g.drawImage(logoImage, 120, 160, 3);
	}

	// Loading bar at y: done steps out of total.
	private static void drawProgressBar(Graphics g, int done, int total, int y) {
		g.setColor(0xffffff);
		g.drawRect(20, y, 200, 8);
		// The fill is 196 * done / total pixels wide; 2 of 6 gives 65.
		g.fillRect(22, y + 2, 196 * done / total, 5);
	}

	// Dialog box: the menu panel without its inner frame.
	private static void drawPanel(int x, int y, int w, int h) {
		drawPanelMode(x, y, w, h, false);
	}

	// Panel on the screen within the caller's clip; framed adds the menus' inner frame.
	private static void drawPanelMode(int x, int y, int w, int h, boolean framed) {
		// Filled black with a white border one pixel inside the size, and the inner frame 2 px
		// further in.
		screenGraphics.setColor(0);
		screenGraphics.fillRect(x, y, w, h);
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawRect(x, y, w - 1, h - 1);
		if (framed) {
			screenGraphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
	}

	// Text in a box across the screen from (x, y), as high as the wrapped text and the padding.
	private static void drawTextBox(Graphics g, SpriteSheet font, int fontPalette, String text, int x, int y,
			int padding, boolean framed, int colour) {
		font.measureWrapped(text);
		// The height is the wrapped text plus padding above and below, and the box spans the
		// screen less x on each side.
		int h = SpriteSheet.wrappedHeight + 2 * padding;
		g.setColor(colour);
		g.fillRect(x, y, 240 - 2 * x, h);
		if (framed) {
			g.setColor(0xffffff);
			g.drawRect(x, y, 239 - 2 * x, h - 1);
		}
		font.palette = fontPalette;
		font.drawWrappedString(g, text, 120, y + padding, 17);
	}

	// state 42: intro page introPage (0 or 1) over the board, the first rules pages
	private static void drawIntroPage() {
		drawPanel(5, 70, 230, 200);
		bigFont.palette = 0;
		bigFont.drawWrappedString(screenGraphics, strings[61 + introPage].toUpperCase(), 120, 170, 3);
	}

	/**
	 * Paints the current menu over a black fill: the game list, a help page, the options with on
	 * and off labels, or a five-row scrolling list.
	 */
	private static void drawMenu() {
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(0, 0, 240, 320);
		// Option 1, the game selection, shows the four games on the black fill.
		if (menuId == 1) {
			screenGraphics.setClip(0, 0, 240, 320);
			for (int index = 0; index < 4; index++) {
				bigFont.palette = 0;
				if (index == menuItem - menuRanges[1][0]) {
					bigFont.palette = 1;
					drawItemHighlight(screenGraphics, 120, 120 + 16, 16, index);
				}
				bigFont.drawString(screenGraphics, (strings[menuItems[1][index]]).toUpperCase(),
						120, 120 + index * 16 + 16 + 8, 3);
			}
			drawSoftKey(6, true);
			return;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		if (inMenus == 1) {
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			drawPanelMode(30, 120, 180, 112, true);
		} else {
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			if (menuId == 0 || menuId == 4 || menuId == 3
					|| menuId == 6 || menuId == 2
					|| menuId == 5) {
				if (menuId == 5) {
					drawPanelMode(30, 120, 180, 64, true);
				} else {
					drawPanelMode(30, 120, 180, 112, true);
				}
			} else {
				backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
			}
		}
		screenGraphics.setColor(-1);
		int i;
		if (menuId == 18) {
			drawPanel(35, 100, 170, 174);
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId == 8) {
			i = 0;
			
			drawPanel(5, 70, 230, 200);
			bigFont.drawWrappedString(screenGraphics,
					strings[98 + pageIndex], 120,
					170, 3);
			if (pageIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (pageIndex != 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId == 10) {
			screenGraphics.setClip(0, 0, 240, 320);
			if (keysSprite == null) {
				keysSprite = new SpriteSheet();
				keysSprite.load("/keys.bsprite", true);
			}
			screenGraphics.setColor(527397);
			screenGraphics.fillRect(0, 0, 240, 320);
			keysSprite.drawFrame(screenGraphics, 0, 100, 100, 0, 0, 0);
			keysSprite.drawFrame(screenGraphics, 1, 100, 100, 0, 0, 0);
			keysSprite = null;
			screenGraphics.setColor(0);
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId == 16) {
			drawPanel(5, 70, 230, 200);
			bigFont.drawWrappedString(screenGraphics, (strings[112]).toUpperCase(), 120, 170, 3);
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId == 15 || menuId == 17) {
			i = 0;
			drawPanel(5, 70, 230, 200);
			int j = 107;
			i = 0;
			switch (menuId) {
			case 15:
				j = 107;
				break;
			case 17:
				j = 113;
				break;
			default:
			}
			bigFont.drawWrappedString(screenGraphics, (strings[pageIndex + j]).toUpperCase(),
					120, 170, 3);
			if (pageIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (pageIndex != (pageCounts[menuId - 11])
					- 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId >= 11 && menuId <= 14) {
			i = 0;
			drawPanel(5, 70, 230, 200);
			int j = 61;
			switch (menuId) {
			case 11:
				j = 61;
				break;
			case 12:
				j = 67;
				break;
			case 13:
				j = 71;
				break;
			case 14:
				j = 76;
				break;
			default:
			}
			bigFont.drawWrappedString(screenGraphics, (strings[pageIndex + j]).toUpperCase(),
					117, 170, 3);
			if (pageIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (pageIndex != (pageCounts[menuId - 11])
					- 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawSoftKey(4, false);
			drawSoftKey(-1, true);
		} else if (menuId == 0) {
			menuRow = menuItem
					- menuRanges[menuId][0];
			// The five-row window keeps the cursor row in the middle where it can: in menu 0
			// (items 0 to 5), row 2 gives menuTop 0, and rows 3 to 5 give 5 - 5 + 1 = 1.
			if (menuRow < 2) {
				menuTop = 0;
			} else if (menuRow < menuRanges[menuId][1]
					- menuRanges[menuId][0] - 2) {
				menuTop = menuRow - 2;
			} else {
				menuTop = menuRanges[menuId][1]
						- menuRanges[menuId][0] - 5 + 1;
			}
			// The title carries busyLevel after the main menu text.
			String title = (expandAccents(strings[148])).toUpperCase()
					+ " " + busyLevel;
			screenGraphics.setClip(0, 0, 240, 320);
			bigFont.palette = 2;
			bigFont.drawString(screenGraphics, title, 120, 95, 17);
			for (int index = menuTop; index < menuTop + 5; index++) {
				if (index == menuRow) {
					bigFont.palette = 1;
					drawItemHighlight(screenGraphics, 120, 120 + 16, 16,
							index - menuTop);
				} else {
					bigFont.palette = 0;
				}
				// Row 0 of the main menu is always drawn in palette 3.
				if (index == 0) {
					bigFont.palette = 3;
				}
				bigFont.drawString(screenGraphics,
						(strings[menuItems[menuId][index]]).toUpperCase(),
						120, 120 + (index - menuTop) * 16
								+ 16 + 8, 3);
			}
			screenGraphics.setColor(0);
			drawSoftKey(6, true);
			drawSoftKey(-1, false);
		} else {
			i = 0;
			int j = 0;
			int listY = 120 + 16;
			if (menuId == 4) {
				listY += 10;
			}
			if (menuId == 3) {
				if (inMenus == 0) {
					backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
				}
				int menu = menuId;
				menuTop = 0;
				int currentIndex = menuItem
						- menuRanges[menuId][0];
				// With inMenus 0 the rows come from menu 7 and the cursor row is capped at 4.
				if (inMenus == 0) {
					menu = 7;
					if (currentIndex > 3) {
						currentIndex = 4;
					}
				}
				if (currentIndex > 1
						&& currentIndex < menuRanges[menu][1]
								- menuRanges[menu][0] - 2) {
					menuTop = currentIndex - 2;
				} else if (currentIndex < 2) {
					menuTop = 0;
				} else {
					menuTop = menuRanges[menu][1]
							- menuRanges[menu][0] - 5 + 1;
				}
				for (int index = menuTop; index < menuTop + 5; index++) {
					if (index == currentIndex) {
						bigFont.palette = 1;
						drawItemHighlight(screenGraphics, 120, listY, 16,
								index - menuTop);
					} else {
						bigFont.palette = 0;
					}
					// Rows 0 to 3 add the on or off text for featureFlags bits 16, 2, 1 and 64.
					switch (index) {
					case 0:
						bigFont.drawString(screenGraphics, (strings[menuItems[menu][0]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 16) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								listY + (index - menuTop) * 16 + 8,
								3);
						break;
					case 1:
						bigFont.drawString(screenGraphics, (strings[menuItems[menu][1]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 2) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								listY + (index - menuTop) * 16 + 8,
								3);
						break;
					case 2:
						bigFont.drawString(screenGraphics, (strings[menuItems[menu][2]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 1) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								listY + (index - menuTop) * 16 + 8,
								3);
						break;
					case 3:
						bigFont.drawString(screenGraphics, (strings[menuItems[menu][3]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 64) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								listY + (index - menuTop) * 16 + 8,
								3);
						break;
					case 4:
					case 5:
					case 6:
						bigFont.drawString(screenGraphics,
								(strings[menuItems[menu][index]]).toUpperCase(),
								120, listY + (index - menuTop) * 16
										+ 8, 3);
						break;
					default:
						break;
					}
					// In menu 7, rows 0 and 4, and in menu 3, rows 0 and 5, get no lock; every
					// other row shown does.
					if (((menu != 7 || (index != (38
							- menuRanges[menu][0]) && index != (42
							- menuRanges[menu][0])))
							&& (menu == 7 || (index != (16
									- menuRanges[menu][0]) && index != (21
									- menuRanges[menu][0]))))) {
						drawLockIcon(screenGraphics, 240 - 32,
								listY + (index - menuTop) * 16 + 8,
								10);
					}
				}
				drawSoftKey(4, false);
				drawSoftKey(6, true);
			} else {
				screenGraphics.setClip(0, 0, 240, 320);
				if (inMenus == 0) {
					if ((menuId == 2 || menuId == 4
							|| menuId == 5 || menuId == 3 || menuId == 6)) {
						backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
						drawSoftKey(4, false);
						drawSoftKey(-1, true);
					}
				}
				menuTop = 0;
				int currentIndex;
				if ((currentIndex = menuItem
						- menuRanges[menuId][0]) > 1
						&& currentIndex < (menuRanges[menuId][1]
								- menuRanges[menuId][0]) - 2) {
					menuTop = currentIndex - 2;
				} else if (currentIndex < 2) {
					menuTop = 0;
				} else {
					menuTop = menuRanges[menuId][1]
							- menuRanges[menuId][0] - 5 + 1;
				}
				if (menuTop < 0) {
					menuTop = 0;
				}
				int mainItemCount = menuRanges[menuId][1]
						- menuRanges[menuId][0] + 1;
				// Menu 5 shows only two rows.
				if (menuId == 5) {
					mainItemCount = 2;
				}
				if (mainItemCount > 5) {
					mainItemCount = 5;
				}
				for (int index = menuTop; index < menuTop
						+ mainItemCount; index++) {
					if (index == currentIndex) {
						bigFont.palette = 1;
						drawItemHighlight(screenGraphics, 120, listY, 16,
								index - menuTop);
					} else {
						bigFont.palette = 0;
					}
					// String 147 is always drawn in palette 3.
					if (menuItems[menuId][index] == 147 ) {
						bigFont.palette = 3;
					}
					bigFont.drawString(screenGraphics,
							strings[menuItems[menuId][index]], 120,
							listY + (index - menuTop) * 16
									+ 8, 3);
				}
				screenGraphics.setColor(0);
				drawSoftKey(6, true);
				if (menuId == 4) {
					drawSoftKey(4, false);
				}
			}
		}
		dirtyBits = 0;
		menuDirty = 0;
	}
	
	private static void drawItemHighlight(Graphics graphics, int x, int y,
			int height, int index) {
		graphics.setColor(9, 9, 51);
		// A bar 178 px wide centred on x, one row of height down per index.
		graphics.fillRect((x - 89), (y + (index * height)), 178, 16);
	}
	
	private static void drawStatusBar(int arg) {
		backGraphics.setClip(0, 296, 240, 21);
		drawBackground(backGraphics);
		// The score is divided by the level's multiplier times 10^level. For example, 4500 / (3 *
		// 100) = 15, shown in palette 3 below cardGoal, 0 when equal and 2 above.
		int scoreBase = (score
				/ (multipliers[levelIndex] * (power(10, level))));
		if ((featureFlags & 8) != 0) {
			if (scoreBase < cardGoal) {
				bigFont.palette = 3;
			} else if (scoreBase == cardGoal) {
				bigFont.palette = 0;
			} else {
				bigFont.palette = 2;
			}
			bigFont.drawString(backGraphics, String.valueOf(scoreBase), 100, 306, 10);
		} else {
			bigFont.palette = 0;
		}
		if (arg == 1) {
			bigFont.palette = arg;
		}
		bigFont.drawString(backGraphics, String.valueOf(score), 213, 306, 10);
		if ((featureFlags & 8) != 0) {
			bigFont.palette = 0;
			bigFont.drawString(backGraphics, "/" + (cardGoal), 100, 306, 6);
		}
		scoreDirty = 0;
	}
	
	private static void drawCardTip() {
		int card;
		if ((card = peekCard()) < 0) {
			return;
		}
		boolean mirror = false;
		boolean scaled = false;
		int px = cursorX + 10;
		int py = cursorY + (24);
		if (dragCount != 0) {
			px += 5;
			py += 10;
		}
		// The bubble opens to the right while px is at most 187, and is mirrored beyond it.
		if (px <= 176 + 11) {
			scaled = true;
		} else {
			mirror = true;
			if (dragCount != 0) {
				px -= 10;
			}
		}
		// At idleFrames 15 only frame 18 is drawn and cursorVisible set, with no labels.
		if (idleFrames == 15) {
			bubbleSprite.drawFrame(screenGraphics, 18, px, py,
					mirror == false ? 0 : 1, 0, 0);
			cursorVisible = 1;
			return;
		}
		int base;
		int colorBase;
		if (scaled) {
			bubbleSprite.drawFrame(screenGraphics, 0, px, py,
					mirror == false ? 0 : 1, 0, 0);
		} else {
			bubbleSprite.drawFrame(screenGraphics, 0, px, py,
					mirror == false ? 0 : 1, 0, 0);
			px -= 53;
		}
		// Bits 4 and 5 pick the second frame (1 to 4) and the bubble palette; the rank picks the
		// first frame.
		if (((card & 16) >> 4) == 0) {
			if ((card & 32) == 0) {
				colorBase = 1;
			} else {
				colorBase = 3;
			}
			base = 5 + (card & 15);
			bubbleSprite.palette = 1;
		} else {
			if ((card & 32) == 0) {
				colorBase = 4;
			} else {
				colorBase = 2;
			}
			base = 5 + (card & 15);
			bubbleSprite.palette = 0;
		}
		// base is rank + 3, so ranks 2 to 13 use frames 5 to 16 and an ace frame 17.
		base -= 2;
		if (base == 4) {
			base += 13;
		}
		bubbleSprite.drawFrame(screenGraphics, base, px + 2,
				py + 18, 0, 0, 0);
		bubbleSprite.drawFrame(screenGraphics, colorBase, px
				+ 28, py + 18, 0, 0, 0);
	}
	
	// Counts down the remaining time while a timed state is active.
	private static void updateTimer() {
		// Only play and game animation states count down (2 and 4 to 10, 13, 22 to 27, 31, 33,
		// 35); elsewhere elapsedMillis just follows the clock, so time spent there is not charged.
		if (!suspended
				&& state != 3
				&& (state == 13 || state == 31 || state == 33 || state == 35
						|| (state >= 2 && state <= 10) || (state >= 22 && state <= 27))) {
			long millis = System.currentTimeMillis();
			elapsedSeconds -= millis - elapsedMillis;
			elapsedMillis = millis;
			// Below zero the game ends through state 63, which stops the frame loop.
			if (elapsedSeconds < 0) {
				dirty = true;
				setScreenState(63);
			}
		} else {
			elapsedMillis = System.currentTimeMillis();
		}
	}
	
	private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
		try {
			if (lockImage == null) {
				lockImage = Image.createImage("/lock.png");
			}
			// The HCENTER, RIGHT, VCENTER and BOTTOM anchors are turned into a top-left position by
			// hand before drawing with anchor 0.
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= lockImage.getWidth() >> 1;
			}
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= lockImage.getWidth();
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= lockImage.getHeight() >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lockImage.getHeight();
			}
			if (lockImage != null) {
				g.drawImage(lockImage, x, y, 0);
			}
		} catch (Exception e) {
			lockImage = null;
		}
	}
	
	private static byte getSoundState(byte type) {
		// Type 0 asks SoundManager for its state, type 1 reads its last stored state, any other
		// type gives 0.
		if (type == 0) {
			return (byte) jukebox.SoundManager.queryState();
		} else if (type == 1) {
			return jukebox.SoundManager.lastState;
		} else {
			return 0;
		}
	}
	
	private static void releaseSound(byte type) {
		if (type == 0) {
			jukebox.SoundManager.release();
		}
	}
	
	private static String replaceAll(String source, String oldString,
			String newString) {
		// Each pass searches again from the start of the new string.
		int i = source.indexOf(oldString);
		while (i != -1) {
			source = new StringBuffer().append(source.substring(0, i)).append(
					newString).append(
					source.substring(i + oldString.length())).toString();
			i = source.indexOf(oldString);
		}
		return source;
	}
	
	// Turns the slash markup of the text resources into accented characters.
	private static String expandAccents(String text) {
		String substituted = text;
		// Longer markers go first, so "//a" is replaced before "/a" can match its tail.
		substituted = replaceAll(substituted, "//a", "ä");
		substituted = replaceAll(substituted, "/e", "é");
		substituted = replaceAll(substituted, "/!", "¡");
		substituted = replaceAll(substituted, "//u", "ú");
		substituted = replaceAll(substituted, "\\/u", "ü");
		substituted = replaceAll(substituted, "\\e", "è");
		substituted = replaceAll(substituted, "/a", "á");
		substituted = replaceAll(substituted, "\\/i", "ì");
		substituted = replaceAll(substituted, "//i", "í");
		return substituted;
	}
	
	// Integer power: base raised to exponent.
	private static int power(int base, int exponent) {
		// An exponent of 0 gives 1, so level 0 scales by 1 and level 3 by 1000.
		int result = 1;
		for (int n = 0; n < exponent; n++) {
			result *= base;
		}
		return result;
	}
}
