/*
 * Runs the whole game as one state machine: tick advances the current top-level state each frame
 * and paint draws it, with states for staged loading, splash, language choice, sound prompt,
 * menus, level play and level loading. Menus form a second layer: a stack of menu ids in
 * stateStack with a cursor per level in stateSelect. updateInGame and drawMenuScreen read that
 * stack, and handleMenuAction, pushState and popState change it. Loading is split into numbered
 * steps driven by stepIndex and stepCount, so each frame does one chunk, and drawHeader turns the
 * same pair into a progress bar. Progress and options are packed into saveBuffer and read back in
 * the same order, and seventeen shared sprites use _flags bits to decide what is loaded or
 * released. An eight-slot tutorial table is dispatched by type each frame through updateTutorials
 * and drawTutorials.
 */
package com.ea.game;

import com.ea.sdk.GameCanvas;
import com.ea.sdk.GameTarget;
import com.ea.sdk.GameUtils;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.SdkGraphics;
import com.ea.sdk.SdkImage;
import com.ea.sdk.SdkSound;
import com.ea.sdk.SdkString;

import java.io.IOException;
import java.io.InputStream;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

/**
 * One instance is created with the canvas and stored in instance; nearly all state is static, so
 * the static methods called from other classes act on the same game.
 */
public class GameMidlet implements GameCallback, ResourceLoader, GameTarget, SystemListener2 {

	/**
	 * Set from the MIDlet-Version property in boot step 0 and appended to the text of menu 4 when
	 * that menu is pushed.
	 */
	public static SdkString version;
	public static long startTime = System.currentTimeMillis();
	/**
	 * Vertical offset from the bottom edge used by the loading screen; textY and lineY are
	 * computed from it once at class initialisation, so changing it later moves neither.
	 */
	static int lineOffset = 35;
	/**
	 * With an offset of 35 the loading text sits at SCREEN_HEIGHT - 30, five pixels below the
	 * progress bar drawn at lineY = SCREEN_HEIGHT - 35.
	 */
	static int textY = SCREEN_HEIGHT + 5 - GameMidlet.lineOffset;
	static int lineY = SCREEN_HEIGHT - GameMidlet.lineOffset;
	static int hudHeight = 26;
	/**
	 * Fetched in boot step 1; playMusic, setState and the option handlers call it directly, so
	 * they need that step to have run first.
	 */
	protected static SdkSound soundManager;
	static GameCanvas canvas;
	public static GameMidlet instance;
	/**
	 * Two font objects built from the same glyph data and the two images of spriteData; entry 0 is
	 * set for most text, entry 1 for the highlighted language, disabled cheat names, item 262 and
	 * label 274.
	 */
	public static Object[] palettes;
	private static SdkImage[] spriteData;
	public static SdkString textBuf = new SdkString("");
	/**
	 * Top-level mode, changed through setState (plus the -1 placeholder set in boot step 4); tick
	 * and paint switch on it: 0 boot loading, 1 splash, 2 data loading, 3 sound prompt, 4 and 7
	 * menus, 5 level play, 6 level with pause menu, 8 level setup steps, 9 unload back to the
	 * menus, 10 first-run language list, 11 level script loading.
	 */
	public static int state;
	public static boolean hasSavedGame;
	private static int screenW;
	private static int screenH;
	/**
	 * Step counter and total shared by every staged loader (runLoadStep, advanceStep,
	 * updateLoading, updateCreditsScroll and the state 8 level setup) and by drawHeader's progress
	 * bar; setState resets them when entering a loading state.
	 */
	static int stepIndex;
	static int stepCount;
	static int frameCounter;
	static int updateCount = 0;
	/**
	 * Time reference for the splash: set at the end of boot and compared in state 1, which moves
	 * on once more than 3000 ms have passed.
	 */
	private static long lastTimeMs;
	/**
	 * Saved progress: bestLevel is the highest of levels 0-3 finished, bonusLevel the highest of
	 * levels 4-6 finished (-1 for none, 7 after the unlock cheat) and lastLevel the most recent
	 * level below 7 (-1 for none); they decide which entries of menus 5 and 6 show and whether the
	 * resume entry 263 appears.
	 */
	static int bestLevel = 0;
	static int bonusLevel = -1;
	static int lastLevel = -1;
	/**
	 * Chosen at the state 3 prompt and flipped by actions 285/286; playMusic only starts music
	 * while it is true. It is not part of the saved record.
	 */
	static boolean soundOn = false;
	static boolean resultShown = false;
	static boolean spareFlag = false;
	static int bonusCount = 0;
	static int retryCount = 0;
	/**
	 * Saved as a single byte; actions 283/284 toggle it and vibrate for 500 ms when it turns on.
	 */
	static boolean vibrationOn = true;
	static boolean tutorialsEnabled = true;
	/**
	 * Holds the language slot picked in the language list: saved with the settings, passed to
	 * GameUtils.resolveLanguage at the end of the splash, and tested by updateSpriteFrame, which
	 * draws frame 2 of sprite 8 when it is 1.
	 */
	static int selectedLevel = -1;
	/**
	 * Record slot passed to GameUtils.saveRecord, loadRecord and isRecordEmpty.
	 */
	private static int saveSlot = 1;
	/**
	 * Byte image of the saved record; only the first 17 bytes are written (three ints, a bool, an
	 * int) and the rest go to saveRecord as they are.
	 */
	public static byte[] saveBuffer = new byte[70];
	/**
	 * Shared cursor for writeInt, writeBool, readInt and readBool; saveSettings resets it to 0
	 * before writing, while loadSettings reads from wherever it stands, which is 0 when called
	 * during boot.
	 */
	private static int saveOffset = 0;
	/**
	 * Percentage changed in steps of 10 by adjustVolume and kept within 0..100 by its checks.
	 */
	public static int volume = 100;
	/**
	 * Makes the first tick call onResume and return before any state runs.
	 */
	public static boolean firstFrame = true;
	public static boolean flagY = false;
	public static boolean flagZ = false;

	//////	Keyboard input related functions	//////

	//Key sequences to activate different cheats
	public static SdkString[] cheatCodes = 
	{ 	new SdkString("1234"),   //0 - UNLOCK_ALL_LEVELS
        new SdkString("2345"),   //1 - INSTANT_WIN
        new SdkString("3456"),   //2 - INSTANT_LOOSE
        new SdkString("1337"),   //3 - GOD_MODE
        new SdkString("4567")         //4 - REVEAL_MAP
        
	};

	//Names for the cheats used for displaying when being toggled
	public static SdkString[] cheatNames = 
	{ 	new SdkString("UNLOCK_ALL_LEVELS"),   //0 - UNLOCK_ALL_LEVELS
        new SdkString("INSTANT_WIN" ),   //1 - INSTANT_WIN
        new SdkString("INSTANT_LOOSE" ),   //2 - INSTANT_LOOSE
        new SdkString("GOD_MODE"),   //3 - GOD_MODE
        new SdkString("REVEAL_MAP")   //4 - REVEAL_MAP
	};

	//Stores the enabled or disabled status of the cheat codes
	public static boolean cheatsEnabled = false;
	//Buffer to store the entered key sequence
	public static char[] keyBuffer = new char[10];
	//Maintains the current position in the key buffer
	public static int keyPos;
	//Display time for the enabled cheats
	public static int cheatTimer;
	
	/**
	 * Bit i set means cheat i is on; isCheatEnabled reports false for every bit while
	 * cheatsEnabled is false.
	 */
	public static int cheatBits;

	/**
	 * Per-menu tables indexed by menu id: menuItems gives item string ids (-1 for an empty slot,
	 * null for a menu without items), menuLabels the title string id (-1 for none) and softKeys
	 * the left and right soft-key ids at 2*id and 2*id+1 (0 or less draws nothing). Item and
	 * soft-key ids double as the action codes of handleMenuAction.
	 */
	public static short[][] menuItems = null;
	public static short[] menuLabels = null;
	public static short[] softKeys = null;
	/**
	 * Index of the top of the menu stack; clearStateStack sets it to -1 so the next pushState
	 * writes slot 0, and stateStack[stackTop] must not be read in between.
	 */
	static int stackTop;
	/**
	 * Menu ids from bottom to top, with each level's cursor position at the same index of
	 * stateSelect, so popping back restores the earlier selection.
	 */
	static int[] stateStack = new int[17];
	static int[] stateSelect = new int[17];
	/**
	 * Created in the constructor and shown as menu 20; updateInGame and onKeyPressed check its
	 * activity and key results.
	 */
	public static MoreGames moreGames = null;
	public static boolean moreGamesFlag;
	/**
	 * Number of entries in the language list, parsed from the /hdr resource in boot step 2;
	 * menuIndex wraps within 0..levelCount-1 and drawLevelList draws one row per entry.
	 */
	public static int levelCount = -1;
	/**
	 * Shared text and wrap buffers for multi-line strings; after GameUtils.wrapText every caller
	 * in this file takes wrapBuf[0] as the number of wrapped lines.
	 */
	public static SdkString labelBuf;
	public static short[] wrapBuf;
	/**
	 * Scroll state for text menus 3 and 4: visibleRows lines fit between the two 15-pixel bands,
	 * scrollPos is the first line shown and scrollMax the total number of lines.
	 */
	public static short visibleRows;
	public static short scrollPos = 0;
	public static short scrollMax = 0;
	/**
	 * Cursor in the language list.
	 */
	public static int menuIndex = 0;
	/**
	 * State that updateLoading switches to on its last step; entering state 9 sets it to 4.
	 */
	public static int nextState = 0;
	public static SdkImage[] cachedImages;
	/**
	 * Top of the scrolled objectives text (starting at 15, just below the title band) and the
	 * bottom y that drawCreditsScreen reached on its last paint; updateInGame uses both to limit
	 * scrolling in menu 16.
	 */
	public static int scrollY = 0;
	public static int scrollMaxY = 0;
	static String[] stringTable = null;
	/**
	 * Per-sprite type passed to the Sprite constructor, one entry for each of the 17 sprites.
	 */
	public static short[] spriteTypes = { 0, 0, 0, 16384, 16384, 0, 16384, 16384, 0, 0, 0, 8192, 0, 0, 0, 0, 16384 };
	/**
	 * Number of image resources following each sprite's data resource; loadStageSprites steps the
	 * resource index by it even for sprites it skips.
	 */
	public static byte[] spriteFrames = { 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1 };
	static SdkImage splashImage;
	public static final byte[] defaultDelay = { 10 };
	static Sprite[] sprites = new Sprite[17];
	/**
	 * Eight tutorial slots of 18 ints: [0] active flag, [1] type choosing the update and draw
	 * handler, [2] owner handle matched by cancelTutorialsFor, [3]/[4] target position, [5]
	 * per-tick counter, [7] pointer entity handle or a per-type value, [9]/[10] pending message
	 * ids (-1 once shown), [16] step of a message tutorial, [17] tracked unit handle; other
	 * entries vary by type.
	 */
	static int[][] tutorials;
	/**
	 * Unit steps for eight directions, clockwise from index 0: 0 is (0,-1) up, 2 right, 4 down, 6
	 * left, with y growing downwards.
	 */
	public static byte[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	public static byte[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };
	/**
	 * Scratch ARGB rows for drawPattern, allocated with 1034 entries in boot step 4.
	 */
	public static int[] pixelBuf;
	/**
	 * Colour and row width pixelBuf was last filled for, so drawPattern refills it only when
	 * either changes.
	 */
	public static int cachedKey = 0;
	public static int cachedStride = 0;
	static int[] scratch = new int[4];
	public static long randomSeed = 0L;
	static int[] sortKeys = null;
	static int[] sortValues = null;
	private static int miscValue;
	public static SdkString lineBufA = new SdkString(64, 1);
	public static SdkString lineBufB = new SdkString(64, 1);
	public static int lineKeyA = -1;
	public static int lineKeyB = -1;
	public static int lineKeyC = -1;
	public static int lineKeyD = -1;
	public static int moveCounter;
	public static boolean moveBarDark = false;
	public static int moveBarMax = 20;
	public static boolean moveBarUp = false;
	/**
	 * Updated by backlightStateChange; onResume asks the application to go to the background only
	 * while it is true and the state is above 3.
	 */
	public static boolean backlightOn = true;
	
	/**
	 * Keeps the canvas and this instance in statics for the static methods, and creates the
	 * more-games screen before any menu can push it.
	 */
	public GameMidlet(GameCanvas g){
		canvas = g;
		instance = this;
		moreGames = new MoreGames();			
	}
	
	/**
	 * Enters boot loading (state 0, five steps) and registers for system events so
	 * backlightStateChange gets called.
	 */
	public void init(){
		setState(0);
		stepIndex = 0;
		Application.getApplication().addSystemListener(this);
	}

	/**
	 * Performs one boot step per tick while state is 0: fonts, sound, header and tables, sprite
	 * objects, splash. Steps 0-3 end by advancing stepIndex; step 4 returns after switching to the
	 * splash and preparing the ten-step loader of state 2.
	 */
	public void runLoadStep() {
		switch (stepIndex) {
		case 0:
			version = new SdkString(SDKMIDlet.readProperty("MIDlet-Version"));
			palettes = new Object[2];
			// Two palette entries yield two images, each turned into a font sharing the glyph data
			// of resource 2.
			int[] bu_loadIndexSubset = {-1, 1};
			byte[] fontData;
			fontData = ResourceStream.loadBytes(2);
			spriteData = ResourceStream.loadImageWithPalette(0, bu_loadIndexSubset);
			palettes[0] = GameUtils.createFont(spriteData[0], fontData);
			palettes[1] = GameUtils.createFont(spriteData[1], fontData);
								
			// The reference is dropped before System.gc so the glyph array can be reclaimed once
			// both fonts are built.
			fontData = null;
			ErrorLog.logObject(palettes[0]);
			System.gc();
			break;
		case 1:
			soundManager = SdkSound.getInstance();				
			soundManager.setListener(this);
			soundManager.setSoundConfig(1);			
			break;		
		case 2:
			// A single read fills as much of the 1024-byte buffer as it returns; bytes it leaves
			// stay zero, and a failed read is only logged before parseHeader runs.
			byte[] header = new byte[1024];
			try{
				InputStream is=getClass().getResourceAsStream("/hdr");
				is.read(header);
				is.close();
				is=null;
			}
			catch(IOException ioException){
				ErrorLog.log("READING HDR FAILES");
			}
			levelCount=GameUtils.parseHeader(header);
			header=null;
			try	{
				ResourceStream rs1;
				// Resource 5 holds two tables of 11 ints read in stream order, the one stored at
				// index 1 first; any exception is swallowed and leaves the tables unset.
				rs1 = new ResourceStream(5);
				LevelController.levelTable = new int[2][];
				LevelController.levelTable[1] = readInts(rs1, 11, null, 0);
				LevelController.levelTable[0] = readInts(rs1, 11, null, 0);				
				rs1.close();
				rs1 = null;
			} catch (Exception e){}
			// Table 0 is the default BattleMenu colour table; pushState switches to table 1 for
			// levels above 3.
			BattleMenu.palette = LevelController.levelTable[0];	
			GameUtils.loadTextPack(1);			
			// Resets the menu stack to menu 0 and allocates the label and wrap buffers used by the
			// text menus.
			initState();
			break;
		case 3:
			// Sprites must exist before markSpritesVisible flags the twelve kept for the whole
			// session.
			createSprites();
			markSpritesVisible();
			break;			
		case 4:
			// Loads sprite 8 and the splash image, which drawSplash shows until state 1 drops it.
			loadSplashScreen();
			pixelBuf = new int[1034];
			state = -1;
			setState(1);
			// Prepares the shared step counter for the ten advanceStep steps run in state 2.
			stepIndex = 0;
			stepCount = 10;
			frameCounter = 0;			
			// Progress is reset before loadSettings so an empty record leaves these defaults.
			bestLevel = 0;
			bonusLevel = -1;
			lastLevel = -1;

			loadSettings();
			readCheatFlag();
			// Starts the three-second splash timer checked in state 1.
			lastTimeMs = System.currentTimeMillis();
			// Returns before the increment so stepIndex stays 0 for state 2.
			return;
		}
		stepIndex++;
	}

	/**
	 * Loader callback that hands back resource bytes by index straight from ResourceStream.
	 */
	public byte[] loadResource(int index) {
		return ResourceStream.loadBytes(index);
	}
	
	/**
	 * Runs every tick after the first; each tick a key is held changes volume by 10, so from 90
	 * one step up gives 100 and further presses do nothing, and at 0 the down key does nothing.
	 */
	public static void adjustVolume() {
		
		if ((GameCanvas.isKeyHeld(2097152)) && (volume < 100)) {
			volume += 10;
			soundManager = SdkSound.getInstance();
			soundManager.setVolumePercent(volume);
		}
		if ((GameCanvas.isKeyHeld(4194304)) && (volume > 0)) {
			volume -= 10;
			soundManager = SdkSound.getInstance();
			soundManager.setVolumePercent(volume);
		}
		
	}
	
	/**
	 * Per-frame update: caches the canvas size used by clearScreen, runs the input hooks, then
	 * advances whichever state is current.
	 */
	public void tick(long currentTime) {
		screenW = canvas.getWidth();
		screenH = canvas.getHeight();
							
		// The first tick only runs onResume and returns, so state handling starts on the second
		// tick.
		if (firstFrame) {
			firstFrame = false;
			onResume();
			return;
		} else {
			adjustVolume();
		}
		
		// Cheat keys are read before the state handler, so an instant win or loss they trigger
		// happens before the level updates in the same tick.
		readKeysForCheats();
		
		switch (state) {
		case 0:
			runLoadStep();
			break;
		case 1:
			// After 3 s, a language already known from the saved slot goes straight to loading
			// (state 2); otherwise the language list (state 10) opens with its cursor on entry 0.
			if (currentTime - lastTimeMs > 3000L){				
				lastTimeMs = currentTime;
				int slot = GameUtils.resolveLanguage(selectedLevel);
				if (slot >= 0) {					
					GameUtils.setLanguage(slot);
					selectedLevel = slot;					
					setState(2);
				} else {					
					setState(10);
					if (slot < 0) {
						slot = 0;
					} else if (slot >= levelCount) {
						slot = levelCount - 1;
					}
					menuIndex=slot;
					GameUtils.setLanguage(slot);
				}

				// The splash image is not drawn past state 1, so it is released here.
				splashImage = null;
				System.gc();
			} 
			break;
		case 2:
			// advanceStep increments stepIndex, so state 2 hands over to the sound prompt after
			// ten ticks (steps 0 to 9).
			if (stepIndex == stepCount) {
				setState(3);
			}
			else{
				advanceStep();
			}     
			break;
		case 3:
			handleTitleInput();
			break;
		case 4:
			updateInGame();
			break;
		case 5:
			updateFrameCounter();	
			break;
		case 6:
			updateInGame();			
			break;
		case 7:
			updateInGame();
			break;
		case 8:
			// The level setup is called with the current step every tick; once the step is 9 play
			// starts.
			LevelController.enterLevel(LevelController.currentLevel, stepIndex);
			if (stepIndex == 9) {
				// Only levels below 7 record progress: finishing level 2 with bestLevel 1 sets
				// lastLevel and bestLevel to 2, while levels 4-6 raise bonusLevel; the result is
				// saved at once.
				if (LevelController.currentLevel < 7) {
					lastLevel = LevelController.currentLevel;
					if (LevelController.currentLevel <= 3) {
						if (bestLevel < lastLevel) {
							bestLevel = lastLevel;
						}
					} else if (LevelController.currentLevel <= 7) {
						if (bonusLevel < lastLevel) {
							bonusLevel = lastLevel;
						}
					}
					saveSettings();
				}
				// Play begins with reset per-level counters, a purged resource cache and music 4.
				setState(5);
				resultShown = false;
				retryCount = 0;
				bonusCount = 0;								
				ResourceStream.purgeCache();
				System.gc();
				playMusic(4, -1);
			} 
			break;
		case 9:
			updateLoading();
			break;			
		case 10:
			updateTitleMenu();
			break;
		case 11:
			updateCreditsScroll();
			break;										
		}
	}

	/**
	 * Draws the current state; nothing is drawn while the application is in the background, and
	 * the cheat overlay goes last so it sits on top.
	 */
	public void paint(SdkGraphics g) {
		
		if (!((Application) UiApplication.getUiApplication()).isForeground()) {
        	return;
        }        
		
		try {
			Thread.sleep(5);
		} catch (Exception localException) {
			System.out.println("throwing exception");
		}		
		int skipClear = 0;
		
		// State 5 skips the full clear and draws the level straight over the previous frame.
		if (state == 5) {
			skipClear = 1;
		}
		if (skipClear == 0) {
			clearScreen(g, 0);
		}
		
		// GameUtils and Sprite keep the graphics context, so it is set before any draw call below.
		GameUtils.setGraphics(g);
		Sprite.setRenderer(g);
		
		switch (state) {
		case 0:
			drawHeader(g);
			break;
		case 1:
			drawSplash(g);
			break;
		case 2:
			drawHeader(g);
			break;
		case 3:
			drawTitleLabels(g);
			break;
		case 4:
			drawMenuScreen(g);
			break;
		case 5:
			drawLevelScreen(g);
			break;
		case 6:
			drawLevelScreen(g);
			drawMenuScreen(g);
			break;		
		case 7:
			drawMenuScreen(g);
			break;
		case 8:
			drawHeader(g);
			break;
		case 9:			
			drawStartScreen(g);
			break;
		case 10:
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawLevelList(g);
			break;
		case 11:
			drawHeader(g);
			break;			
		}
		drawCheatMenu(g);
	}
	
	/**
	 * Freezes play when the game is interrupted and on the first tick: cancels camera moves, stops
	 * sound, keeps runMode in pauseFlag for onPause to restore, and turns level play (state 5)
	 * into the pause menu (state 6).
	 */
	public void onResume() {
		Camera.scrolling = false;
		Camera.pendingX = -1;
		Camera.pendingY = -1;
		Camera.pendingTarget = -1;
		BattleMenu.holdTicks = 0;
		if(soundManager != null)
		soundManager.stopCurrentSound();
		LevelController.pauseFlag=LevelController.runMode;
		LevelController.runMode=1;
		// A level in levelState 1 or 2 is moved to 3, with the move bar reset to dark and a
		// maximum of 20.
		if((LevelController.levelState>0 && LevelController.levelState<3 )){
			moveBarDark=true;
			moveBarUp=false;
			moveBarMax=20;
			LevelController.levelState=3;
			LevelController.levelEnding=false;
		}					
		if (backlightOn && state >3) {
			((Application) UiApplication.getUiApplication()).requestBackground();
		}
		if (state == 5) {
			setState(6);
		}
	}

	/**
	 * Undoes onResume: restores the runMode kept in pauseFlag, restarts the music for the current
	 * state when sound is on, and clears the cursor and keys so no stale input acts on return.
	 */
	public void onPause() {
		LevelController.runMode=LevelController.pauseFlag;
		if (soundOn && state == 4) {
			playMusic(3, -1);
		}
		if (soundOn && (state == 5 || state == 6)) {
			playMusic(4, -1);
		}
		BattleMenu.resetCursor();
		GameCanvas.clearKeys(5);
		
	}
	
	public void saveAndStopSound(){
		saveSettings();
		soundManager.stopCurrentSound();
	}

	void drawSplash(SdkGraphics g) {		
		g.drawImage(splashImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 3);
	}

	/**
	 * Sound prompt: key 64 continues with sound off and key 32 with sound on; either enters the
	 * menus with a fresh stack.
	 */
	public static void handleTitleInput() {
		if (GameCanvas.isKeyHeld(64)) {
			soundOn=false;
			clearStateStack();			
			setState(4);
		} else if (GameCanvas.isKeyHeld(32)) {
			soundOn=true;
			clearStateStack();						
			setState(4);
		}
	}

	/**
	 * Draws the sound prompt: sprite 8 backdrop, string 18 centred, strings 13 and 14 as left and
	 * right soft keys.
	 */
	public static void drawTitleLabels(SdkGraphics g) {
		updateSpriteFrame();
		GameUtils.setFont(palettes[0]);
		GameUtils.getString(18, textBuf);
		GameUtils.drawString(textBuf, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 17);
		BattleMenu.drawSoftKey(g, GameUtils.getString(13, textBuf), true, true, false);
		BattleMenu.drawSoftKey(g, GameUtils.getString(14, textBuf), false, true, false);
	}

	/**
	 * Key callback: records the more-games exit request and, during play, opens the pause menu.
	 */
	public void onKeyPressed(int key, long code) {		
		// A result of 1 from the more games screen asks the game to exit.
		if (stateStack[stackTop] == 20 && moreGames != null && moreGames.isActive() && moreGames.handleKey(key) == 1) {
			moreGamesFlag=true;
		}
		switch (state) {
		case 5:
			if ((moveCounter>0) && ((key!=64)||(key!=1048576)))
				GameCanvas.clearKeys(0);
			// Keys 64, 524288 and 1048576 pause play by switching to state 6.
			if (key == 64 || key == 524288 || key == 1048576)
			{
				setState(6);
			}
				
			break;			
		}
	}

	public void onKeyReleased(int key, long code) {
	}

	public void onKeyRepeated(int key, long code) {
	}

	public void onKeyHeld(int key, long code) {
	}		
		
	/**
	 * State 5 tick: counts frames and advances the level.
	 */
	private void updateFrameCounter() {
		updateCount++;
		LevelController.update();
	}
	
	private void drawLevelScreen(SdkGraphics g) {
		LevelController.draw(g);		
		GameUtils.setFont(palettes[0]);
	}
	
	/**
	 * Loading screen: a 3-pixel bar at lineY clipped to the share of steps done, with string 17
	 * below it until the last step.
	 */
	public static void drawHeader(SdkGraphics g) {
		if ((state == 2) || (state == 11)) {
			updateSpriteFrame();
		}
		int height = 58;
		int width = 12;
		int x = 0;
		int y = lineY;
		
		// The clip width is (SCREEN_WIDTH / stepCount + 1) * (stepIndex + 1); for a width of 320
		// and ten steps, step 4 shows (32 + 1) * 5 = 165 pixels.
		g.setClip(0,0,(SCREEN_WIDTH/stepCount+1) * (stepIndex+1), SCREEN_HEIGHT);
		
		g.setColor(0x6600CC00);
		g.fillRect(x, y, SCREEN_WIDTH, 3);
				
		// The full clip is restored so later drawing is not cut to the bar width.
		g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
		if (stepIndex != stepCount) {
			GameUtils.setFont(palettes[0]);
			if (state == 0) return;
			GameUtils.getString(17, textBuf);
			GameUtils.drawString(textBuf, SCREEN_WIDTH >> 1, textY, 17);
		}	
	}

	/**
	 * Draws sprite 8 at the origin as the backdrop, frame 2 when selectedLevel is 1 and frame 1
	 * otherwise.
	 */
	public static void updateSpriteFrame() {
		Sprite s = sprites[8];
		if (selectedLevel == 1) {
			s.drawFrame(2,0,0,0);
		} else {
			s.drawFrame(1,0,0,0);
		}
	}

	/**
	 * Switches the top-level state: clears keys, runs setup for the new state, and assigns state
	 * last so the exit check and setup still see the old value.
	 */
	static void setState(int newState) {
		GameCanvas.clearKeys(0);
		switch (state) {
		case 6:
			GameCanvas.clearKeys(2);
			break;
		}
		switch (newState) {
		// Boot loading uses five steps, matching runLoadStep cases 0-4.
		case 0:
			stepIndex = 0;
			stepCount = 5;
			break;
		// Menus start at main menu 0 with text pack 11 and menu music.
		case 4:
			GameUtils.loadTextPack(11);
			playMusic(3, -1);
			clearStateStack();
			pushState(0);			
			GameCanvas.clearKeys(2);
			break;
		case 5:						
			BattleMenu.resetCursor();
      	  	BattleMenu.resetPanels(); 
			break;
		// Pause: cancels camera moves and replaces the menu stack with pause menu 9.
		case 6:
			Camera.scrolling = false;
			Camera.pendingX = -1;
			Camera.pendingY = -1;
			Camera.pendingTarget = -1;
			BattleMenu.holdTicks = 0;
			GameCanvas.clearKeys(2);
			clearStateStack();
			pushState(9);
			break;
		// Pushes menu 21 when a saved game is flagged, else 22; updateInGame turns either into the
		// real menu on its next tick.
		case 7:
			if (hasSavedGame) {
				pushState(21);
				break;
			}
			pushState(22);
			break;
		// Level setup over ten steps with the camera at the origin and the level reset; music
		// stops while it loads.
		case 8:
			Camera.viewX = 0;
			Camera.viewY = 0;
			LevelController.resetLevel();
			stepIndex = 0;
			stepCount = 10;
			LevelController.runMode = 0;
			GameCanvas.clearKeys(2);
			soundManager.stopCurrentSound();
			break;
		// Two unload steps in updateLoading, then state 4.
		case 9:
			stepIndex = 0;
			stepCount = 2;
			nextState = 4;
			soundManager.stopCurrentSound();
			break;
		// Reloads the level's scripts; stepCount = 2 + (lastScript - firstScript + 1), so scripts
		// 3 to 5 give 5 steps: text pack, three scripts, finish.
		case 11:
			ScriptEngine.unload();
			ScriptEngine.load(LevelController.currentLevel);
			stepIndex = 0;

			stepCount = 2 + ScriptEngine.lastScript - ScriptEngine.firstScript + 1;
			break;
		}
		state = newState;
	}

	/**
	 * Fills the canvas area cached by tick in one colour under a full clip.
	 */
	private void clearScreen(SdkGraphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, screenW, screenH);
		g.fillRect(0, 0, screenW, screenH);
	}

	/**
	 * One step of game-data loading in state 2: step 0 sets up the level buffers, steps 1-7 load
	 * sprite groups, step 8 scripts and objects, step 9 tutorials, random seed and text pack 2.
	 */
	public static void advanceStep() {
		switch (stepIndex) {
		case 0:
			LevelController.prepare();
			LevelController.allocateBuffers();
			LevelController.tileImage = GameUtils.createImage(TILE_BUFFER_WIDTH, TILE_BUFFER_HEIGHT);
			LevelController.tileCanvas =  LevelController.tileImage.getGraphics();
			LevelController.currentLevel = -1;
			LevelController.pendingCount = 2;
			LevelController.scoreCounter = 2;

			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// loadStageSprites switches on stepIndex as well, so it has to run before the
			// increment below.
			loadStageSprites();
			break;		
		case 8:
			ScriptEngine.load(-1);
			ScriptEngine.loadScript(-1);

			GameObject.initZones();
			GameObject.initTriggers();
			GameObject.initTiles();

			break;
		case 9:
			ScriptEngine.initGroups();
			initTutorialTable();
			setSeed(System.currentTimeMillis());
			GameUtils.loadTextPack(2);
			break;
		}
		stepIndex++;
	}
	/**
	 * Appends value little-endian at saveOffset: 258 becomes 02 01 00 00 and -1 becomes FF FF FF
	 * FF. It writes only while saveOffset + 4 is below 70, otherwise it logs and skips.
	 */
	public static void writeInt(int value) {
		if (saveOffset + 4 >= saveBuffer.length) {
			ErrorLog.log(new StringBuffer().append("int BUFFER_SIZE too small!").append(saveOffset).toString());
			return;
		}
		for (int i = 0; i < 4; i++) {
			saveBuffer[(saveOffset++)] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * Appends one byte, 1 for true and 0 for false, if room remains.
	 */
	public static void writeBool(boolean value) {
		if (saveOffset >= saveBuffer.length) {
			ErrorLog.log("bool BUFFER_SIZE too small!");
			return;
		}
		saveBuffer[(saveOffset++)] = (byte) (value ? 1 : 0);
	}

	/**
	 * Reads four little-endian bytes; FF FF FF FF sums to 0xFF + 0xFF00 + 0xFF0000 + 0xFF000000,
	 * which is -1, so negative values round-trip. Past the guard it returns 0 without moving the
	 * cursor.
	 */
	public static int readInt() {
		if (saveOffset + 4 >= saveBuffer.length) {
			return 0;
		}
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result += ((saveBuffer[(saveOffset++)] & 0xFF) << i * 8);
		}
		return result;
	}

	/**
	 * Only a stored 1 reads as true; past the end it returns false.
	 */
	public static boolean readBool() {
		if (saveOffset >= saveBuffer.length) {
			return false;
		}
		return saveBuffer[(saveOffset++)] == 1;
	}

	private static void afterSave() {}

	/**
	 * Writes the record in fixed order (bestLevel, bonusLevel, lastLevel, vibrationOn,
	 * selectedLevel at bytes 0, 4, 8, 12 and 13) and stores it; loadSettings must read in the same
	 * order.
	 */
	public static void saveSettings() {
		saveOffset = 0;
		writeInt(bestLevel);
		writeInt(bonusLevel);
		writeInt(lastLevel);
		writeBool(vibrationOn);
		writeInt(selectedLevel);
		GameUtils.saveRecord(saveSlot, saveBuffer);
		afterSave();
	}

	/**
	 * Leaves the defaults untouched when the record is empty; otherwise replaces saveBuffer with
	 * the stored bytes, so later saves write into that array.
	 */
	public static void loadSettings() {
		if (!GameUtils.isRecordEmpty(saveSlot)) {
			saveBuffer = GameUtils.loadRecord(saveSlot);
			bestLevel = readInt();
			bonusLevel = readInt();
			lastLevel = readInt();
			vibrationOn = readBool();
			selectedLevel = readInt();
		}
	}


	/**
	 * Restarts music only when sound is on and the application is in the foreground; in every
	 * other case it just stops the current sound.
	 */
	public static void playMusic(int soundId, int loopCount) {

		if (soundOn && (((Application) UiApplication.getUiApplication()).isForeground())) {
			soundManager.stopCurrentSound();
			soundManager.setLoopCount(loopCount);
			soundManager.playSound(soundId);
			return;
		}
		soundManager.stopCurrentSound();
	}

	//Reads the cheats flag from the application properties and sets the "cheatsEnabled" flag accordingly
	public static void readCheatFlag()
	{
		//Read the flag and set the cheatsEnabled flag accordingly
		try
		{
			// The value is trimmed and upper-cased before comparing, so " on " and "On" both
			// enable cheat entry.
			String flag = SDKMIDlet.readProperty("Enable-Cheats");	
			if(flag != null)
				//If the property is found, set the flag accordingly
				cheatsEnabled = (flag.trim().toUpperCase().equals("ON"))? true: false;
			else
				//If the specified property could not be found, default to "disabled"
				cheatsEnabled = false;
		}
		catch (Exception e)
		{
			cheatsEnabled = false;
		}
		
		//Cheats should be disabled in any case!
		cheatBits = 0;
  
		//Clear the buffer
		for (int i = 0; i < 10; i++)
			keyBuffer[i] = 0x0000;
		
		//Reset the position in the buffer
		keyPos = 0;
		}

	//Reads the key states and checks for any sequence of pressed keys 
	//to enable/disable cheats
	public static void readKeysForCheats()
	{
		//Return if cheats are disabled
		if (!cheatsEnabled)
			return;
		
		//Count down the display time of the toggled cheats
		if (cheatTimer > 0)
			cheatTimer--;
		
		int lookupKey;
		//Check if any of the number keys have been pressed
		if (GameCanvas.isKeyHeld(130944))
		{
			//Find which key has been pressed and add it to the internal buffer
			for (int i = 0; i < 10; i++)
			{
				// Bits 7 to 16 for i = 0..9, the same ten bits as the mask 130944; each held bit
				// appends digit i, and keyPos wraps at 10, so keyBuffer is a ring of the last ten
				// digits.
				lookupKey = (1 << 7) << i;
				if (GameCanvas.isKeyHeld(lookupKey))
				{
					//Numeric keys are arranged in contiguous fashion, hence the following expression works
					keyBuffer[keyPos++] = (char) (0x30 + i);
					
					if (keyPos >= 10)
						keyPos = 0;
					
				}
			}
			
			//Compare the keys pressed with predetermined sequences and toggle the cheat accordingly
			SdkString lastCharactersKeyed = null;
			int codeLength = 0;
			int matchCount = 0;
			
			//Check for placement of each of the key combos in the input key buffer
			for (int i = 0; i < cheatCodes.length; i++)
			{
				//Reset the matchCount
				codeLength = 0;
				matchCount = 0;
				lastCharactersKeyed = cheatCodes[i];
				
				codeLength = lastCharactersKeyed.length();
				
				//Check if this key combo is present in the input sequence of keys
				for (int k = codeLength-1; k >= 0; k--)
				{
					// Walks the code backwards against the digits just before keyPos: for "1234"
					// with keyPos 1, '4' is compared with slot 0 and '1' with slot (1 - 4 + 10) %
					// 10 = 7; the +10 keeps the index non-negative.
					if ((lastCharactersKeyed.charAt(k)) == keyBuffer[((keyPos - (codeLength - k)) + 10)%10])
						matchCount++;
					else
						break;
				}
				
				// A full match shows the cheat list for 20 ticks and flips that cheat.
				if (matchCount == codeLength)
				{
					//Start the timer for displaying the enabled cheats,
					//toggle the corresponding cheat
					cheatTimer = 20;
					toggleCheat(i);					
				}
			}
			
		}
	}

	//Displays a minimal cheat menu if the cheats flag is enabled
	//Else, just returns
	public static void drawCheatMenu(SdkGraphics g)
	{
		// While the timer runs, lists every cheat 20 pixels apart from y 5, in font 0 when on and
		// font 1 when off.
		if (!cheatsEnabled)
			return;
		
		if (cheatTimer > 0)
		{
			int y = 5;
			for (int i = 0; i < cheatNames.length; i++)
			{
				if (isCheatEnabled(i))
				{
					GameUtils.setFont(palettes[0]);
					GameUtils.drawString(cheatNames[i], 3, y, 0);
				}
				else
				{
					GameUtils.setFont(palettes[1]);
					GameUtils.drawString(cheatNames[i], 3, y, 0);
				}
				y += 20 ;
			}
		}
	}

	//This function can be used as a query to check if a particular cheat is enabled/disabled
	//Returns the current status of the given cheat
	public static boolean isCheatEnabled(int index)
	{
		if (!cheatsEnabled)
			return false;
		
		return ((cheatBits & (1 << index)) != 0);
	}

	//This function can be used to disable the cheat indexed by "index"
	public static void clearCheat(int index)
	{
		if (!cheatsEnabled)
			return;
		
		// Clears only the bit for index and leaves the others as they are.
		cheatBits &= ~(1 << index);
	}

	//This function can be used to toggle a cheat indexed by "index"
	public static void toggleCheat(int index) 
	{
		// Flips the bit, then applies every cheat that is now on, not only the one flipped: unlock
		// raises progress, and win or lose end the level only during play.
		cheatBits ^= (1 << index);
		if (isCheatEnabled(0)){ // Unlocking all Levels
			// bestLevel 3 shows entries 0-3 of menu 5; bonusLevel 7 gives 7 - 4 = 3, showing
			// entries 0-3 of menu 6.
			bestLevel = 3;
			bonusLevel= 7;
		}	
		if (isCheatEnabled(1) && state == 5){ // Instant win
			GameCanvas.clearKeys(2);
			LevelController.endLevel(0);
		}
		if (isCheatEnabled(2) && state == 5){ // Instant loose
			GameCanvas.clearKeys(2);
			LevelController.endLevel(1);				 
		}		
	}
	/**
	 * Puts menu 0 at the bottom of the stack and allocates the text buffers; wrapBuf holds 100
	 * shorts.
	 */
	static void initState(){
		stackTop = 0;
		stateStack[stackTop] = 0;
		stateSelect[stackTop] = 0;
		labelBuf = new SdkString("");
		wrapBuf = new short[100];
	}
	/**
	 * Menu tick for states 4, 6 and 7, dispatched on the top menu id: text menus 3 and 4 scroll,
	 * 19 hands over to BattleMenu, 20 runs more-games, 18 is the language list, 21 and 22 redirect
	 * for one tick, 16 scrolls objectives, and the rest use the generic list below.
	 */
	static void updateInGame() {
		boolean isIsGame = (state == 6);
		int current = stateStack[stackTop];
		if ((current == 4) || (current == 3)) {
			updateScrollList();
			return;
		}
		if (current == 19) {
			BattleMenu.update();
			return;
		}
		// Menu 20 closes on key 1048576 or once the more-games screen is no longer active, freeing
		// its images and restoring menu music.
		if (current == 20) {
			if (GameCanvas.isKeyHeld(1048576)){
				cachedImages = null;
				ResourceStream.purgeCache();
				System.gc();
				popState();
				if(soundOn){
					playMusic(3, -1);
				}
				return;
			}
			if(moreGames.isActive()){
				moreGames.update();
			}
			else{
				cachedImages = null;
				ResourceStream.purgeCache();
				System.gc();
				popState();
				if(soundOn){
					playMusic(3, -1);
				}
			}
			return;	
		}
		if (current == 18) {
			updateTitleMenu();
			return;
		}
		// Redirect menus from state 7: 22 leaves only menu 15 on the stack, 21 rebuilds from menu
		// 0 and resumes the last level.
		if ((current == 21) || (current == 22)) {
			
			GameCanvas.clearKeys(0);
			
			if (current == 22) {
				clearStateStack();
				pushState(15);
			} else {				
				BattleMenu.palette = LevelController.levelTable[0];
				clearStateStack();
				pushState(0);
				
				// Within 0..7 the next test holds only for level 4, which reopens menus 1 and 6;
				// any other saved level that differs from the current one is reloaded through
				// state 11, so lastLevel 2 sets currentLevel 2.
				if (lastLevel >= 0 && lastLevel != LevelController.currentLevel && lastLevel < 8){
					if (lastLevel > 3 && (lastLevel <= 4 || lastLevel > 7)) {
						pushState(1);						
						if(lastLevel==4){
							pushState(6);
						}
					} else {
						LevelController.currentLevel = lastLevel;
						setState(11);
					}
				}
								
			}
						
			return;
		}		
		// Menu 15: key 32 starts level setup and the back mask returns to menu 0; with neither key
		// it continues into the generic handling below.
		if (current == 15) 
        { 
               if (GameCanvas.isKeyHeld(32)) 
               { 
                      GameCanvas.clearKeys(0);
                      setState(8); 
               } 
               else if (GameCanvas.isKeyHeld(1572928))
               {
            	   GameCanvas.clearKeys(0);
                      clearStateStack(); 
                      pushState(0); 
                      return; 
               } 
        }
		else if (current == 16) {
			if (GameCanvas.isKeyHeld(1572928)) {
				popState();
			}
			else if(GameCanvas.wasKeyPressed(513)){
				if(scrollY<15){
					scrollY+=GameUtils.getLineHeight();							
				}															
			}
			else if(GameCanvas.wasKeyPressed(32770) && scrollMaxY>SCREEN_HEIGHT-15){
				scrollY-=GameUtils.getLineHeight();						
			}		
			return;
		}
		// In the pause (state 6) this key switches between pause menu 9 and play; elsewhere it
		// jumps to main menu 0 unless already there.
		if (GameCanvas.isKeyHeld(1048576)) {
			if (isIsGame) {
				if (current != 9) {
					pushState(9);
				} else {
					setState(5);
				}
				GameCanvas.clearKeys(1);
				return;
			}
			if (current != 0) {
				pushState(0);
				GameCanvas.clearKeys(1);
				return;
			}
		}
		short[] items = menuItems[current];
		if (items != null) {
			// The activation mask runs the action of the highlighted item.
			if (GameCanvas.isKeyHeld(4144)) {
				GameCanvas.clearKeys(0);
				handleMenuAction(items[stateSelect[stackTop]]);
			} else if (GameCanvas.wasKeyReleased(33283)) {
				int count = items.length;
				int step = (GameCanvas.wasKeyReleased(513)) ? -1 : 1;
				int prevSelection = stateSelect[stackTop];
				short item;
				// Move the cursor past entries that are hidden in the current context
				do {
					// Hidden entries are skipped until a visible one or the start entry is
					// reached, so the loop ends even if all are hidden. These rules must match
					// maySkip in drawMenuScreen; in menu 6 with bonusLevel 5 only entries 0 and 1
					// stay visible.
					stateSelect[stackTop] = (step + stateSelect[stackTop] + count) % count;
					item = items[stateSelect[stackTop]];
				} while (stateSelect[stackTop] != prevSelection
						&& ((item == -1)
						|| (item == 262 && !moreGames.isAvailable())
						|| (item == 261 && isIsGame)
						|| (item == 291 && isIsGame)
						|| (item == 263 && lastLevel < 0)
						|| (current == 1 && item == 278 && bonusLevel < 0)
						|| (current == 5 && stateSelect[stackTop] > bestLevel)
						|| (current == 6 && stateSelect[stackTop] > bonusLevel - 4)));
				GameCanvas.clearKeys(0);
			}
		}
		// Soft keys: the right entry (2*id+1) is taken when 524352 is held, else the left; id 6
		// means activate the highlighted item.
		if (GameCanvas.isKeyHeld(524384)) {
			short soft = softKeys[(current << 1) + ((GameCanvas.isKeyHeld(524352)) ? 1 : 0)];
			GameCanvas.clearKeys(0);
			if (soft == 6) {
				if (stateSelect[stackTop] < items.length) {
					handleMenuAction(items[stateSelect[stackTop]]);
				}
			} else {
				handleMenuAction((int) soft);
			}
		}
	}
	/**
	 * Clears to black, then draws the backdrop: sprite 8 in states 4 and 7, or in state 6 the
	 * level with a panel sized to the menu.
	 */
	static  void drawMenuBackground(SdkGraphics g, int current) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if ((state == 4 || state == 7)) {
			updateSpriteFrame();
		} else if (state == 6) {
			LevelController.draw(g);
			int height = 0;
			// Panel height = (items + 2 for a labelled menu 12 or 14) * line height + 3; three
			// items at 12 px give 39.
			if ((current == 12 || current == 14) && menuLabels[current] != -1) {
				height += 2;
			}
			if (menuItems[current] != null) {				
				height += menuItems[current].length;
			}
			height *= GameUtils.getLineHeight();
			height += 3;
			g.setColor(BattleMenu.palette[9]);
			g.fillRect(-1, MENU_Y_INGAME - 4, SCREEN_WIDTH + 1, height);
			g.setColor(BattleMenu.palette[10]);
			g.drawRect(-1, MENU_Y_INGAME - 4, SCREEN_WIDTH + 1, height);
		}
	}

	/**
	 * Draws the top menu with the same dispatch as updateInGame; generic menus get a title in
	 * state 6, an optional label for menus 11-15, the visible items 12 px apart with a box around
	 * the selection, and soft keys.
	 */
	static void drawMenuScreen(SdkGraphics g) {
		boolean isIsGame = (state == 6);
		int current = stateStack[stackTop];
		int x,patchY;
		if ((current == 4) || (current == 3)) {
			drawScrollList(g);
			return;
		}
		if (current == 19) {
			drawMenuBackground(g, 19);
			BattleMenu.draw(g);
			return;
		}
		if (current == 20) {
			moreGames.paint(g);
			return;
		}
		if (current == 18) {
			drawMenuBackground(g, current);
			drawLevelList(g);
			return;
		}

		if ((current == 21) || (current == 22)) return;
		
		if(current == 16){
			drawCreditsScreen(g);			
			return ;
		}		
		drawMenuBackground(g, current);
		x = SCREEN_WIDTH >> 1;
		patchY = MENU_Y_INGAME;
		if (!isIsGame) patchY = MENU_Y;		
		GameUtils.setFont(palettes[0]);
		short _temp = menuLabels[current];
		if (isIsGame) {
			// Shift binds after subtraction, so this is (38 - lineHeight) >> 1: 13 for a 12-px
			// font, centring the title in the 38-px top band.
			int titleY = 38 - GameUtils.getLineHeight() >> 1;
			if (current != 12 && current != 14) {
				GameUtils.drawString(GameUtils.getString((int) _temp, textBuf), x, titleY, 17);
			} else {
				// Menus 12 and 14 show menu 9's title here and their own label below.
				GameUtils.drawString(GameUtils.getString(menuLabels[9], textBuf), x, titleY, 17);
			}
		}
		// Label 274 is wrapped to screen width in font 1; other labels take a single line. After a
		// label the items start 20 px lower.
		if (_temp != -1 && current >= 11 && current <= 15) {			
			if(_temp == 274){
				GameUtils.setFont(palettes[1]);
			    labelBuf=GameUtils.getString((int)_temp,labelBuf);
				wrapBuf = GameUtils.wrapText(labelBuf, wrapBuf, SCREEN_WIDTH, (short) 124);
				GameUtils.drawWrappedText(labelBuf, wrapBuf, 1, wrapBuf[0], x, patchY, 17);				
			}
			else{
				GameUtils.drawString(GameUtils.getString((int) _temp,textBuf), x, patchY, 17);
			}
			patchY += 20;
		}
		short[] items = menuItems[current];
		if (items != null) {
			int highlightIndex = stateSelect[stackTop];

			for (int i = 0; i < items.length; i++) {
				short menuItem = items[i];
				// Same hidden rules as the cursor loop in updateInGame; skipped rows take no
				// space, so later rows move up.
				boolean maySkip = 
						((menuItem == -1)
			               || (menuItem == 262 && !moreGames.isAvailable())
			               || (isIsGame && (menuItem == 261 || menuItem == 291))
			               || (menuItem == 263 && lastLevel < 0)
			               || (current == 1 && menuItem == 278 && bonusLevel < 0)
			               || (current == 5 && i > bestLevel)
			               || (current == 6 && i > bonusLevel-4));

				if (maySkip) 
					continue; 

				// Once a level is finished, item 260 is drawn as 263; the stored id stays 260, so
				// selecting it still runs action 260.
				if (menuItem == 260 && bestLevel > 0) {
					menuItem = 263;
				}				
				GameUtils.setFont(palettes[0]);
				if(menuItem == 262){
					GameUtils.setFont(palettes[1]);
				}
				// The box is the item's text width plus 5, centred on the screen.
				if (i == highlightIndex) {
					int width = GameUtils.stringWidth(GameUtils.getString((int) menuItem, (SdkString)null));
					width+=5;
					g.setColor(0xFFFFFF);
					g.drawRect((SCREEN_WIDTH - width) >> 1, patchY + 1, width, GameUtils.getLineHeight() - 1);
				}
				textBuf = GameUtils.getString(menuItem, textBuf);
				GameUtils.drawString(textBuf, x, patchY, 17);
				patchY += 12;
			}
		}
		short left = softKeys[current << 1];

		if (left > 0) {
			BattleMenu.drawSoftKey(g, GameUtils.getString((int) left, textBuf), true, true, false);
		}
		short right = softKeys[(current << 1) + 1];

		if (right > 0) {
			BattleMenu.drawSoftKey(g, GameUtils.getString((int) right, textBuf), false, true, false);		
		}
	}	
    /**
     * Runs a menu action by its string id: fixed ids open menus or toggle options, id 13 confirms
     * according to the current menu, and any other id in menus 5 or 6 starts the selected level.
     */
    static void handleMenuAction(int action) { 
            int current = stateStack[stackTop]; 
            int selected = stateSelect[stackTop]; 

            if (action < 0) return; 
            
            switch (action) { 
                    case 3:
                            pushState(13);
                            break;
                    case 4: 
                            if (current == 9) { 
                               setState(5); 
                               break; 
                            } 
                            popState();                        
                            break; 
                    // Confirm in menu 11 resets progress, in 13 saves and quits, in 12 unloads
                    // back to the menus, in 14 reloads the level.
                    case 13:
                            if (current == 11) {
                                resetProgress();
                                popState();
                                break;
                            }
                            if (current == 13) {
                                saveSettings(); 
                                SDKMIDlet.stopRunning();
                                break;
                            }
                            if (current == 12) {
                                setState(9);
                                break;
                            }
                            if (current == 14) {
                                setState(8);
                            }
                            break;
                    case 14: 
                            popState(); 
                            break;
                    case 260:
                            pushState(1);
                            break;
                    case 261:
                            pushState(18);
                            break;
                    // More games: loads its text pack, stops music and tells it it is no longer in
                    // the main menu before opening menu 20.
                    case 262:
                            GameUtils.loadTextPack(12);
                            soundManager.stopCurrentSound();
                            moreGames.setInMenu(false);
                            pushState(20); 
                            break;
					case 263:
						if (lastLevel >= 0 && lastLevel < 8) {
							LevelController.currentLevel = lastLevel;
							setState(11);
						}
						break;  
                    // Writes the current sound and vibration labels into options menu 2 so its
                    // items show the present settings.
                    case 264:
                            pushState(2);
                            menuItems[2][0] = (short) (soundOn ? 285 : 286);
                            menuItems[2][1] = (short) (vibrationOn ? 283 : 284);
                       break;       
                    case 265:
                            pushState(3);
                            break;
                    case 266:
                            pushState(4);
                            break;
					// After setState(5) the state is 5, so the first check fails and music 4 plays
					// when sound is on.
					case 268:
						setState(5);
						if ((soundOn)&&(state==4))
							playMusic(3, -1);
						if ((soundOn) && ((state == 5) || (state == 6))) {
							playMusic(4, -1);
						}
						break;
                    case 269: 
                            pushState(14); 
                            break; 
                    case 270: 
                            pushState(12);   
				            break; 
                    case 271: 
                            pushState(16);
                            GameUtils.setFont(palettes[0]); 
							scrollY = 15;                           
                            break;                 
                    case 277:
                            if (current == 1) {
                                pushState(5);
                            }
                            break;
                    case 278:
                            if (current == 1) {
                                pushState(6);
                            }
                            break;
                    // Either label toggles vibration and rewrites the label in menu 2 before
                    // saving.
                    case 283: 
                    case 284:        
						vibrationOn = !vibrationOn;
						menuItems[2][1] = (short) (vibrationOn ? 283 : 284);
						if(vibrationOn){
							soundManager.vibrate(500);
						}
						saveSettings();
			break;
                    // Toggles sound after a 500 ms pause, then plays music 4 in the pause menu or
                    // 3 otherwise; the save that follows does not include soundOn.
                    case 285: 
                    case 286: 
                            soundOn = !soundOn; 
                            menuItems[2][0] = (short) (soundOn ? 285 : 286); 
							try{Thread.sleep(500);}catch(Exception e){}
                            soundManager.setSoundEnabled(soundOn); 
                            if(soundOn){
                            	if(state == 6) 
                            		playMusic(4, -1); 
                            	else
                            		playMusic(3, -1); 
                            }
                            else soundManager.stopCurrentSound();
                            saveSettings();             
                            break; 
                    case 291:
                            pushState(11);
                            break;
                    // Level lists: menu 5 maps entry n to level n and menu 6 to level 4 + n, so
                    // the third entry of menu 6 loads level 6.
                    default: 
                            if (current == 5 || current == 6) { 
                                    LevelController.currentLevel = (current == 5 ? 0 : 4) + selected; 
                                    setState(11); 
                            }                     
                            break; 
            } 
    } 
	/**
	 * Empties the stack; the next pushState fills slot 0.
	 */
	public static void clearStateStack() {
		stackTop = -1;
	}

	/**
	 * Pushes a menu with its cursor at 0; menus 0 and 9 always start an empty stack. Menu 0
	 * restores the default colours, 3 and 4 wrap their text (4 adds the version), and 19 picks the
	 * colour table by level.
	 */
	public static void pushState(int newState) {
		if ((newState == 0) || (newState == 9)) {
			clearStateStack();
		}
		stateStack[(++stackTop)] = newState;
		stateSelect[stackTop] = 0;
		if(newState == 0){
			moreGames.setInMenu(true);
			BattleMenu.palette = LevelController.levelTable[0];
		}
		else if (newState == 3) {
			labelBuf = GameUtils.getString(menuItems[newState][0], labelBuf);
			setupScrollList();
		} else if (newState == 4) {
			labelBuf = GameUtils.getString(menuItems[4][0], labelBuf);
			labelBuf=labelBuf.concat(version);
			setupScrollList();
		} else if (newState == 19) {
			if (LevelController.currentLevel <= 3) {
				BattleMenu.palette = LevelController.levelTable[0];
			} else {
				BattleMenu.palette = LevelController.levelTable[1];
			}
		}		
	}

	/**
	 * Pops unless only one entry remains, and restores the default colours when back at menu 0.
	 */
	public static void popState() {
		if (stackTop > 0) {
			stackTop -= 1;
		}
		if (stateStack[stackTop] == 0) {
			BattleMenu.palette = LevelController.levelTable[0];
		}
	}

	/**
	 * Unload back to the menus in state 9: step 0 frees the level and every sprite outside the
	 * kept set, step 1 reloads sprite 8, step 2 switches to nextState.
	 */
	public static void updateLoading() {
		switch (stepIndex) {
		case 0:
			LevelController.release();
			System.gc();
			for (int i = 0; i < 17; i++) {
				if (sprites[i] != null) {
					// -1025 is ~0x400, clearing the needed bit before the kept set is marked
					// again.
					sprites[i]._flags &= -1025;
				}
			}
			markSpritesVisible();
			releaseSprites();
			System.gc();
			break;
		case 1:
			loadSplashSprite();
			break;
		case 2:
			setState(nextState);
		}
			
		stepIndex++;
	}

	public static void drawStartScreen(SdkGraphics g) {
		drawHeader(g);		
	}
	
	/**
	 * Language list for state 10 and menu 18: the select mask applies menuIndex and saves it, then
	 * starts loading in state 10 or pops the menu; back and soft keys do nothing in state 10.
	 */
	public static void updateTitleMenu(){
		if (GameCanvas.wasKeyReleased(1048576)) {
			if (state != 10) {
				pushState(0);
			}
		} else if (GameCanvas.isKeyHeld(4144)) {
			GameUtils.setLanguage(menuIndex);
			selectedLevel = menuIndex;
			saveSettings();
			if (state == 10) {
				setState(2);
			} else {
				popState();
			}				
		} else if (GameCanvas.isKeyHeld(524352)) {
			if (state != 10) {
				popState();
			}
		} else if (GameCanvas.wasKeyReleased(513)) {
			// Up and down wrap: with 4 entries, up from 0 gives 3 and down from 3 gives 0.
			menuIndex -= 1;
			if (menuIndex < 0) {
				menuIndex = (levelCount - 1);
			}
		} else if (GameCanvas.wasKeyReleased(32770)) {
			menuIndex = ((menuIndex + 1) % levelCount);
		}				
	}

	/**
	 * Draws one row per language; in state 10 the list is centred vertically, so 4 rows of 12 px
	 * on a 240-px screen start at 120 - 24 = 96. The selected row uses font 1.
	 */
	public static void drawLevelList(SdkGraphics g) {
		boolean drawAllShoftKeys;
		
		drawAllShoftKeys = (state != 10);
		GameUtils.setFont(palettes[0]);
		int levelId, y;		
		y = (int)(SCREEN_HEIGHT >>1);
		if(!drawAllShoftKeys)
			y -= (levelCount * GameUtils.getLineHeight()) >> 1;
		
		for (levelId = 0; levelId < levelCount; levelId = (levelId + 1)) {
			GameUtils.getLanguageString(levelId, 0, textBuf);			
			
			if (levelId == menuIndex) {				
				GameUtils.setFont(palettes[1]);				
				GameUtils.drawString(textBuf, (SCREEN_WIDTH>>1), y, 17);
				GameUtils.setFont(palettes[0]);
			}
			else{
				GameUtils.drawString(textBuf, (SCREEN_WIDTH>>1), y, 1);
			}
			y+=GameUtils.getLineHeight();			
		}
		// Outside state 10 strings 6 and 4 are the soft keys; in state 10 only the left one shows,
		// taken from the highlighted language's own strings.
		if(state != 10){
			BattleMenu.drawSoftKey(g, GameUtils.getString(6, textBuf), true, drawAllShoftKeys, false);
			BattleMenu.drawSoftKey(g, GameUtils.getString(4, textBuf), false, drawAllShoftKeys, false);
		}
		else
			BattleMenu.drawSoftKey(g, GameUtils.getLanguageString(menuIndex,1, textBuf), true, drawAllShoftKeys, false);
	}
    
	/**
	 * Wraps labelBuf to SCREEN_WIDTH - 10 and counts the rows that fit between the 15-px bands: a
	 * 240-px screen with 12-px lines gives 210 / 12 = 17.
	 */
	public static void setupScrollList(){
		GameUtils.setFont(palettes[0]);
		GameUtils.wrapText(labelBuf, wrapBuf, (SCREEN_WIDTH-10), (short) 124);
		visibleRows = (short) ((SCREEN_HEIGHT - 15 - 15) / GameUtils.getLineHeight());
		scrollMax = wrapBuf[0];
		scrollPos = 0;   
	}
	/**
	 * Scrolls text menus one line per press while keeping scrollPos + visibleRows within
	 * scrollMax: with 20 lines and 17 visible the last position is 3, and shorter text never
	 * moves.
	 */
	public static void updateScrollList() {
		GameUtils.setFont(palettes[0]);
		if (GameCanvas.wasKeyPressed(513)) {
			scrollPos -= 1;
			if (scrollPos < 0) {
				scrollPos = 0;
			}
		} else if (GameCanvas.wasKeyPressed(32770)) {
			scrollPos += 1;
			if (scrollPos + visibleRows > scrollMax) {
				scrollPos -= 1;
			}
		} else if (GameCanvas.wasKeyPressed(524352)) {
			popState();
		} else if (GameCanvas.isKeyHeld(1048576)) {
			if (state == 6) {
				pushState(9);
			} else {
				pushState(0);
			}
		}
	}
	public static void drawScrollList(SdkGraphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int current = stateStack[stackTop];

		GameUtils.setFont(palettes[0]);
		int index = Math.min(visibleRows, scrollMax - scrollPos);
		GameUtils.drawWrappedText(labelBuf, wrapBuf, 1 + scrollPos, index, 0, 15, 20);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, 15);
		short label = menuLabels[current];
		if (label != -1) {
			GameUtils.drawString(GameUtils.getString((int) label, textBuf), SCREEN_WIDTH >> 1, 2, 17);
		}
		g.setColor(BattleMenu.palette[10]);
		g.drawLine(0, 15, SCREEN_WIDTH, 15);
		Sprite scrollbar = sprites[14];
		// Arrows come from sprite 14 only while its 0x800 bit is set; going by loadSplashSprite
		// and releaseSprites, that bit marks a sprite whose data is loaded.
		if ((scrollbar._flags & 0x800) != 0) {
			if (scrollPos > 0) {
				scrollbar.drawFrame(1, SCREEN_WIDTH - 10, 20, 0);
			}
			if (scrollPos + visibleRows < scrollMax) {
				scrollbar.drawFrame(0, SCREEN_WIDTH - 10, SCREEN_HEIGHT - 15 - 5, 0);
			}
		}
		g.setColor(0);
		g.fillRect(0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);
		short left = softKeys[current << 1];
		if (left > 0) {
			BattleMenu.drawSoftKey(g, GameUtils.getString((int) left, textBuf), true, true, false);
		}
		short right = softKeys[(current << 1) + 1];
		if (right > 0) {
			BattleMenu.drawSoftKey(g, GameUtils.getString((int) right, textBuf), false, true, false);
		}
		g.setColor(BattleMenu.palette[10]);
		g.drawLine(0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, SCREEN_HEIGHT - 15);
	}		
	/**
	 * Clears progress to its defaults and saves at once.
	 */
	private static void resetProgress() {
		bestLevel = 0;
		bonusLevel = -1;
		lastLevel = -1;
		saveSettings();
	}
	/**
	 * Level script loading in state 11: step 0 loads the level's text pack (stat 18, -1 for none),
	 * steps 1 to lastScript - firstScript + 1 load one script each, and the next step saves, sets
	 * the briefing from stat 12 and opens the menus.
	 */
	public static void updateCreditsScroll(){
		int scriptSteps = ScriptEngine.lastScript - ScriptEngine.firstScript;
		int stepAction = stepIndex;
		if(stepAction == 0){
			int textPack = LevelController.getStatD(LevelController.currentLevel, 18);		
			if (textPack != -1) {
				GameUtils.loadTextPack(textPack);
			}
		}
		else if(stepAction >= 1 && stepAction <= (scriptSteps + 1)){
			ScriptEngine.loadScript(stepAction - 1);
		}
		else{
			ResourceStream.purgeCache();
			System.gc();
			saveSettings();
			BattleMenu.setBriefing(LevelController.getStatD(LevelController.currentLevel, 12));
			// setState(4) leaves menu 0 on the stack, so BattleMenu screen 19 sits above it.
			setState(4);
			pushState(19);			
		}
		stepIndex++;
	}     
	/**
	 * Objectives screen (menu 16): title, heading 272, active objectives whose field 8 is 0, then
	 * heading 273 and those whose field 8 is 1 if any of them has a string; the text is drawn from
	 * scrollY inside a clip below the title band.
	 */
	public static void drawCreditsScreen(SdkGraphics g){
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int current = stateStack[stackTop];
		short label = menuLabels[current];
		if (label != -1) 
			GameUtils.drawString(GameUtils.getString((int)label, textBuf), SCREEN_WIDTH >> 1, 2, 17);
		g.setColor(BattleMenu.palette[10]);
		g.drawLine(0, 15, SCREEN_WIDTH, 15);
		g.setClip(0, 15, SCREEN_WIDTH, SCREEN_HEIGHT-15);
		int offX = 0;
		int listY = scrollY;
		GameUtils.setFont(palettes[0]);
		labelBuf = GameUtils.getString(272, labelBuf);
		wrapBuf = GameUtils.wrapText(labelBuf, wrapBuf, SCREEN_WIDTH, (short) 124);
		GameUtils.drawWrappedText(labelBuf, wrapBuf, 1, wrapBuf[0], offX, listY, 16);
		listY += GameUtils.getLineHeight(); 
		for (int k = 0; k < 10; ++k){
			// Field 1 is the objective's string id; each entry advances by its wrapped line count
			// times the line height.
			if(GameObject.isObjectiveActive(k) && GameObject.getObjectiveField(k, 8) == 0){
				int val = GameObject.getObjectiveField(k, 1);
				if(val >= 0){
					labelBuf = GameUtils.getString(val, labelBuf);
					wrapBuf = GameUtils.wrapText(labelBuf, wrapBuf, SCREEN_WIDTH, (short) 124);
					GameUtils.drawWrappedText(labelBuf, wrapBuf, 1, wrapBuf[0], offX, listY, 16);
					listY += GameUtils.getLineHeight()*wrapBuf[0];
				}
			}
		}
		boolean match = false;
		for(int m = 0;m<10;m++){
			if(GameObject.isObjectiveActive(m) && GameObject.getObjectiveField(m, 8) == 1 && GameObject.getObjectiveField(m, 1) >= 0){
				match = true;
				break;
			}
		}
		if(match){
			listY += GameUtils.getLineHeight(); 
			labelBuf = GameUtils.getString(273, labelBuf);
			wrapBuf = GameUtils.wrapText(labelBuf, wrapBuf, SCREEN_WIDTH, (short) 124);
			GameUtils.drawWrappedText(labelBuf, wrapBuf, 1, wrapBuf[0], offX, listY, 16);
			listY += GameUtils.getLineHeight(); 
			for (int k = 0; k < 10; ++k){
				if(GameObject.isObjectiveActive(k) && GameObject.getObjectiveField(k, 8) == 1){
					int val = GameObject.getObjectiveField(k, 1);
					if(val >= 0){
						labelBuf = GameUtils.getString(val, labelBuf);
						wrapBuf = GameUtils.wrapText(labelBuf, wrapBuf, SCREEN_WIDTH, (short) 124);
						GameUtils.drawWrappedText(labelBuf, wrapBuf, 1, wrapBuf[0], offX, listY, 16);
						listY += GameUtils.getLineHeight()*wrapBuf[0];
					}
				}
			}
		}
		
		// Bottom of the drawn text, read by updateInGame to allow scrolling up.
		scrollMaxY=listY;
		g.setColor(0);
		g.fillRect(0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);
		short left = softKeys[current << 1];
		if (left > 0) {
			BattleMenu.drawSoftKey(g, GameUtils.getString((int)left, textBuf), true, true, false);
		}
		short right = softKeys[(current << 1) + 1];
		if (right > 0) 
			BattleMenu.drawSoftKey(g, GameUtils.getString((int)right, textBuf), false, true, false);
		g.setColor(BattleMenu.palette[10]);
		g.drawLine(0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, SCREEN_HEIGHT - 15);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			
		// Up arrow (apex at SCREEN_HEIGHT - 13) while scrollY is below 15, meaning text is hidden
		// above; down arrow while the text bottom passes the footer. Both use palette[10], the
		// last colour set.
		if(scrollY<15)
			g.fillTriangle((SCREEN_WIDTH>>1)-4-1, SCREEN_HEIGHT-8, SCREEN_WIDTH>>1, SCREEN_HEIGHT-12-1, (SCREEN_WIDTH>>1)+4+1, SCREEN_HEIGHT-8);
		if(scrollMaxY>(SCREEN_HEIGHT-15))
			g.fillTriangle((SCREEN_WIDTH>>1)-4, SCREEN_HEIGHT-8+1, (SCREEN_WIDTH>>1), SCREEN_HEIGHT-4+1, (SCREEN_WIDTH>>1)+4, SCREEN_HEIGHT-8+1);			
	}
	
	/**
	 * Creates all 17 sprite objects with their types; data and images are loaded later according
	 * to their flags.
	 */
	public static void createSprites() {
		for (int i = 0; i < 17; i++) {
			sprites[i] = new Sprite(spriteTypes[i], i);
		}
	}
    
	/**
	 * Recomputes which sprites the current level needs: clears the needed bit and low palette bits
	 * (0x43f) on each, marks the tileset, active entities, path entries and unit sprites, then
	 * releases the rest.
	 */
	public static void refreshSprites() {
		for (int i = 0; i < 17; i++) {
			Sprite s = sprites[i];
			if (s != null) {
				s._flags &= ~0x43f;
			}
		}
		if (LevelController.tileSetId >= 0) {
			sprites[LevelController.tileSetId]._flags |= 0x400 | 1 << LevelController.tileSetBase;
		}
		if (LevelController.entities != null) {
			for (int i = 0; i < 122; i++) {
				if (LevelController.entityActive[i] == 1) {
					LevelController.entities[i].markOccupied();
				}
			}
		}
		// Path data is in 5-byte records; a record without bit 0x80 in byte 0 needs the sprite
		// named in byte 3.
		for (int i = 0; i < LevelController.pathOffset; i += 5) {
			if ((LevelController.pathData[(i + 0)] & 0x80) == 0) {
				byte spriteIndex = LevelController.pathData[(i + 3)];
				sprites[spriteIndex]._flags |= 0x401;
			}
		}
		updateUnitVisibility();
		releaseSprites();
		System.gc();
	}

	/**
	 * Frees sprites that are loaded (0x800) but no longer needed (0x400 clear), skipping the
	 * eleven indices kept for the session.
	 */
	public static void releaseSprites() {
		for (int i = 0; i < 17; i++) {
			switch (i) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
				break;
			default:
				Sprite sprite = sprites[i];
				if (sprite == null) {
					break;
				}
				if ((sprite._flags & 0x400) == 0) {
					if ((sprite._flags & 0x800) != 0) {
						sprite.releaseData();
					}
					break;
				}
				if ((sprite._flags & 0x800) != 0) {
				}
			}
		}
	}

	/**
	 * Sprite 1 is released if no longer needed, then marked with palette bit startX; startX 0
	 * selects sprite 12 over 5 (otherwise the reverse), marking the chosen one with bits 0-2 and
	 * clearing the other's flags.
	 */
	public static void updateUnitVisibility() {
		if (((sprites[1]._flags & 0x400) == 0) && ((sprites[1]._flags & 0x800) != 0)) {
			sprites[1].releaseData();
		}
		sprites[1]._flags |= 0x400 | 1 << LevelController.startX;
		if (LevelController.startX == 0) {
			sprites[12]._flags |= 0x407;
			sprites[5]._flags = 0;
		} else {
			sprites[5]._flags |= 0x407;
			sprites[12]._flags = 0;
		}
		sprites[14]._flags |= 0x401;
		sprites[2]._flags |= 0x401;
		sprites[13]._flags |= 0x401;
	}

	/**
	 * Loads the sprite group for advanceStep steps 1-7. Each sprite owns one data resource
	 * followed by spriteFrames image resources, so each group starts where the previous one ended:
	 * 14 (sprite 0), 16 (1-2), 21, 23, 25 (5-6), 29 (7-8, putting sprite 8 on 31/32 as in
	 * loadSplashSprite) and 34 (9-16).
	 */
	public static void loadStageSprites() {
		int start;
		int dataIndex;
		int end;
		switch (stepIndex) {
		case 1:
			start = 0;
			dataIndex = 14;
			end = 0;
			break;
		case 2:
			start = 1;
			dataIndex = 16;
			end = 2;
			break;
		case 3:
			start = 3;
			dataIndex = 21;
			end = 3;
			break;
		case 4:
			start = 4;
			dataIndex = 23;
			end = 4;
			break;
		case 5:
			start = 5;
			dataIndex = 25;
			end = 6;
			break;
		case 6:
			start = 7;
			dataIndex = 29;
			end = 8;
			break;
		case 7:
			start = 9;
			dataIndex = 34;
			end = 16;
			break;
		default:
			return;
		}

		for (int spriteCount = start; spriteCount <= end; spriteCount++) {
			Sprite sprite = sprites[spriteCount];
			// Only sprites marked needed (0x400) and not yet holding data (0x800) load; the others
			// just move the index past their resources.
			boolean hasData = ((sprite._flags & 0x400) != 0) && ((sprite._flags & 0x800) == 0);
			byte frameCount = spriteFrames[spriteCount];
			if (frameCount == 0) {
				continue;
			}
			if (!hasData) {
				dataIndex += frameCount + 1;
				continue;
			}
			try {
				// Data is read from the current index, which then points at the first image
				// resource.
				ResourceStream rs = new ResourceStream(dataIndex++);
				sprite.loadData(rs);
				ErrorLog.currentSprite = spriteCount;
				rs.close();
				rs = null;
			} catch (IOException ex) {
				ErrorLog.logError("IO exception while loading sprite data", ex);
			}
			System.gc();
			int p = 0;
			// Counts palette bits 0-3 that fall within the sprite's resource count; bit 0 adds -1
			// and bit j adds resource dataIndex + j, so sprite 1 with bits 0 and 1 and data at 16
			// gets {-1, 18}.
			for (int j = 0; (j < 4) && (j < frameCount); j++) {
				if ((sprite._flags & 1 << j) != 0) {
					p++;
				}
			}
			int[] palette_indices = new int[p];
			int k = 0;
			if ((sprite._flags & 0x1) != 0) {
				palette_indices[(k++)] = -1;
			}
			for (int j = 1; (j < 4) && (j < frameCount); j++) {
				if ((sprite._flags & 1 << j) != 0) {
					palette_indices[(k++)] = (dataIndex + j);
				}
			}
			sprite.images = ResourceStream.loadImageWithPalette(dataIndex, palette_indices);
			palette_indices = null;
			// Skips the image resources so the next sprite starts at its data resource.
			dataIndex += frameCount;
		}
		ResourceStream.purgeCache();
		System.gc();
	}

	public static void releaseSplashSprite() {
		sprites[8].releaseData();
		System.gc();
	}

	/**
	 * Loads sprite 8 from resources 31 (data) and 32 (its single image) unless already loaded, and
	 * marks it needed.
	 */
	public static void loadSplashSprite() {
		if ((sprites[8]._flags & 0x800) == 0) {
			try {
				ResourceStream rs = new ResourceStream(31);
				sprites[8].loadData(rs);
				sprites[8]._flags |= 0x400;
				rs.close();
				rs = null;
			} catch (IOException ex) {
				ErrorLog.logError("IO exception while loading splash data", ex);
			}
			System.gc();
			sprites[8].images = new SdkImage[1];
			sprites[8].images[0] = ResourceStream.loadImageObject(32);
		}
	}

	public static void loadSplashScreen() {
		loadSplashSprite();
		splashImage = ResourceStream.loadImageObject(33);
	}

	/**
	 * 0x401 marks a sprite needed with palette bit 0; these twelve stay marked, and apart from 8
	 * they are the indices releaseSprites never frees.
	 */
	public static void markSpritesVisible() {
		sprites[8]._flags |= 0x401;
		sprites[0]._flags |= 0x401;
		sprites[2]._flags |= 0x401;
		sprites[3]._flags |= 0x401;
		sprites[4]._flags |= 0x401;
		sprites[6]._flags |= 0x401;
		sprites[7]._flags |= 0x401;
		sprites[11]._flags |= 0x401;
		sprites[13]._flags |= 0x401;
		sprites[14]._flags |= 0x401;
		sprites[15]._flags |= 0x401;
		sprites[16]._flags |= 0x401;
	}

	/**
	 * Allocates eight inactive tutorial slots; done once during data loading.
	 */
	static void initTutorialTable() {
		tutorials = new int[8][];
		for (int i = 0; i < 8; i++) {
			tutorials[i] = new int[18];
			tutorials[i][0] = 0;
			tutorials[i][2] = 0;
		}
	}

	static void resetTutorialTable() {
		for (int i = 0; i < 8; i++) {
			tutorials[i][0] = 0;
			tutorials[i][2] = 0;
		}
	}

	/**
	 * Runs the update of every active slot by type; arrowHintActive is cleared first so only an
	 * active type 5 tutorial turns it on this tick.
	 */
	static void updateTutorials() {
		BattleMenu.arrowHintActive = false;
		for (int i = 0; i < 8; i++) {
			if (tutorials[i][0] == 1) {
				switch (tutorials[i][1]) {
				case 0:
					tickTutorialTimer(i);
					break;
				case 1:
					updateTutorialFlash(i);
					break;
				case 2:
					updateTutorialWait(i);
					break;
				case 4:
					updateTutorialPulse(i);
					break;
				case 5:
					updateTutorialArrow(i);
					break;
				case 6:
					updateTutorialGate(i);
					break;
				case 7:
					updateTutorialFocus(i);
					break;
				case 11:
					updateTutorialMessage(i);
					break;
				}
			}
		}
	}

	/**
	 * Draws every active slot by type; types 4 and 11 draw nothing.
	 */
	static void drawTutorials(SdkGraphics g) {
		for (int i = 0; i < 8; i++) {
			if (tutorials[i][0] == 1) {
				switch (tutorials[i][1]) {
				case 0:
					drawPointerA(i, g);
					break;
				case 1:
					drawPointerB(i, g);
					break;
				case 2:
					drawPointerC(i, g);
					break;
				case 4:
					drawPointerD(i, g);
					break;
				case 5:
					drawSelectionTutorial(i, g);
					break;
				case 6:
					drawTargetTutorial(i, g);
					break;
				case 7:
					drawTutorialRally(i, g);
					break;
				case 11:
					drawNothingTutorial(i, g);
					break;
				}
			}
		}
	}

	/**
	 * Stops all slots owned by handle, removing the pointer entity of types 1 and 2. Message
	 * tutorials store owner 0, so a call with 0 stops them too.
	 */
	static void cancelTutorialsFor(int handle) {
		for (int i = 0; i < 8; i++) {
			if (tutorials[i][2] == handle) {
				tutorials[i][0] = 0;
				tutorials[i][2] = 0;
				switch (tutorials[i][1]) {
				case 1:
				case 2:
					if (tutorials[i][7] != -1) {
						LevelController.removeEntity(LevelController.findEntityByHandle(tutorials[i][7]));
					}
					break;
				}
			}
		}
	}

	/**
	 * First inactive slot, or -1 when all eight are in use, in which case every queue function
	 * does nothing.
	 */
	static int findFreeTutorialSlot() {
		for (int i = 0; i < 8; i++) {
			if (tutorials[i][0] == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Type 0: a timed overlay of direction boxes that locks the camera until it expires.
	 */
	static void queueTutorial(int handle, int duration) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 0;
			tutorials[index][5] = 0;
			tutorials[index][6] = duration;
			tutorials[index][7] = 1;
			Camera.locked = true;
		}
	}

	/**
	 * Counts only while [7] is 0 (queueTutorial stores 1); it ends and unlocks the camera once the
	 * count exceeds the duration, at 31 for a duration of 30.
	 */
	static void tickTutorialTimer(int tutorialId) {
		if (tutorials[tutorialId][7] == 0) {
			tutorials[tutorialId][5] += 1;
		}
		if (tutorials[tutorialId][5] > tutorials[tutorialId][6]) {
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
			Camera.locked = false;
		}
	}

	/**
	 * Draws four 15-px boxes 32 px above, below, left and right of the cursor, each fill
	 * brightening while its key mask was pressed. World positions become screen positions by
	 * subtracting the view and adding the 38-px top band, as throughout this file.
	 */
	static void drawPointerA(int tutorialId, SdkGraphics g) {
		int baseX = 0 + Camera.cursorX - Camera.viewX;
		int baseY = 38 + Camera.cursorY - Camera.viewY;
		if (GameCanvas.wasKeyPressed(513)) {
			g.setColor(0xFFC30000);
		} else {
			g.setColor(0xE0300000);
		}
		g.fillRect(baseX - 7, baseY - 32 - 7, 15, 15);
		g.setColor(0xFFC30000);
		g.drawRect(baseX - 7, baseY - 32 - 7, 15, 15);
		drawCachedTextA(2, baseX, baseY - 32 - 6, 3);
		if (GameCanvas.wasKeyPressed(32770)) {
			g.setColor(0xFFC30000);
		} else {
			g.setColor(0xE0300000);
		}
		g.fillRect(baseX - 7, baseY + 32 - 7, 15, 15);
		g.setColor(0xFFC30000);
		g.drawRect(baseX - 7, baseY + 32 - 7, 15, 15);
		drawCachedTextA(8, baseX, baseY + 32 - 6, 3);
		if (GameCanvas.wasKeyPressed(2052)) {
			g.setColor(0xFFC30000);
		} else {
			g.setColor(0xE0300000);
		}
		g.fillRect(baseX - 32 - 7, baseY - 7, 15, 15);
		g.setColor(0xFFC30000);
		g.drawRect(baseX - 32 - 7, baseY - 7, 15, 15);
		drawCachedTextA(4, baseX - 32, baseY - 6, 3);
		if (GameCanvas.wasKeyPressed(8200)) {
			g.setColor(0xFFC30000);
		} else {
			g.setColor(0xE0300000);
		}
		g.fillRect(baseX + 32 - 7, baseY - 7, 15, 15);
		g.setColor(0xFFC30000);
		g.drawRect(baseX + 32 - 7, baseY - 7, 15, 15);
		drawCachedTextA(6, baseX + 32, baseY - 6, 3);
	}
	/**
	 * Fills a w by h rectangle with one colour by blitting pixelBuf in chunks of n =
	 * pixelBuf.length / w rows: for w 100 that is 10, so h 25 draws 10, 10 and 5 rows. Rows wider
	 * than the buffer draw nothing.
	 */
	public static void drawPattern(SdkGraphics g, int color, int x, int y, int w, int h) {
		int n = pixelBuf.length / w;
		if (n == 0) {
			return;
		}
		if (n > h) {
			n = h;
		}
		// Only the n * w entries that get blitted are refilled, and only when colour or width
		// changed since the last call.
		if ((cachedKey != color) || (cachedStride != w)) {
			cachedKey = color;
			cachedStride = w;
			fillIntRange(pixelBuf, color, pixelBuf.length / w * w);
		}
		if ((x >= 0) && (y >= 0)) {
			int i;
			for (i = 0; i + n < h; i += n) {
				g.drawRGB(pixelBuf, 0, w, x, y + i, w, n, true);
			}
			g.drawRGB(pixelBuf, 0, w, x, y + i, w, h - i, true);
		} else {
			int clipLeft = 0;
			int clipTop = 0;
			if (x < 0) {
				clipLeft = -x;
			}
			if (y < 0) {
				clipTop = -y;
			}
			int i;
			for (i = 0; i + n < h; i += n) {
				int top = Math.max(clipTop - i, 0);
				if (top < n) {
					g.drawRGB(pixelBuf, clipLeft + top * w, w, x + clipLeft, y + top + i, w - clipLeft, n - top, true);
				}
			}
			int top = Math.max(clipTop - i, 0);
			if (top < h - i) {
				g.drawRGB(pixelBuf, clipLeft + top * w, w, x + clipLeft, y + top + i, w - clipLeft, h - i - top, true);
			}
		}
	}

	/**
	 * Type 1 draw: shows the select box under the cursor when it is within Manhattan distance 16
	 * of the target in input mode 1; the fill is bright while [5] is above 2.
	 */
	static void drawPointerB(int tutorialId, SdkGraphics g) {
		int baseX = 0 + tutorials[tutorialId][3] - Camera.viewX;
		int baseY = 38 + tutorials[tutorialId][4] - Camera.viewY;
		int dx = tutorials[tutorialId][3] - Camera.cursorX;
		int dy = tutorials[tutorialId][4] - Camera.cursorY;
		if (Math.abs(dx) + Math.abs(dy) < 16) {
			baseX = 0 + Camera.cursorX - Camera.viewX;
			baseY = 38 + Camera.cursorY - Camera.viewY;
			if (BattleMenu.inputMode == 1) {
				if (tutorials[tutorialId][5] > 2) {
					g.setColor(0xFFC30000);
				} else {
					g.setColor(0xE0300000);
				}
				g.fillRect(baseX - 7, baseY + 24 - 7, 15, 15);
				g.setColor(0xFFC30000);
				g.drawRect(baseX - 7, baseY + 24 - 7, 15, 15);
				drawCachedTextA(5, baseX, baseY + 24 - 6, 3);
			}
		}
	}

	/**
	 * Type 1: marks a target position, shows messageId once, and spawns a pointer entity there
	 * whose handle goes in [7] (-1 if none could be spawned).
	 */
	static void queueTutorialB(int handle, int targetX, int targetY, int messageId) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 1;
			tutorials[index][5] = 0;
			tutorials[index][3] = targetX;
			tutorials[index][4] = targetY;
			tutorials[index][9] = messageId;
			GameObject pointer = LevelController.spawnEntity(2);
			if (pointer != null) {
				pointer.spawn(targetX, targetY, 14, 18, 0, 2, 0);
				tutorials[index][7] = pointer.getHandle();
			} else {
				tutorials[index][7] = -1;
			}
		}
	}

	/**
	 * [5] cycles 0-3, and the message is consumed on the first tick even when levelState is not 0.
	 * The tutorial ends when a side-0 unit among the first 40 entities comes within Manhattan 32
	 * of the target, e.g. (120,110) against (100,100) gives 30.
	 */
	static void updateTutorialFlash(int tutorialId) {
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 4) {
			tutorials[tutorialId][5] = 0;
		}
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		for (int i = 0; i < 40; i++) {
			if (LevelController.entityActive[i] == 1) {
				Unit unit = (Unit) LevelController.entities[i];
				if (unit.side == 0) {
					int dx = tutorials[tutorialId][3] - unit.posX;
					int dy = tutorials[tutorialId][4] - unit.posY;
					if (Math.abs(dx) + Math.abs(dy) < 32) {
						tutorials[tutorialId][0] = 0;
						tutorials[tutorialId][2] = 0;
						if (tutorials[tutorialId][7] != -1) {
							LevelController.removeEntity(LevelController.findEntityByHandle(tutorials[tutorialId][7]));
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Type 2 draw: as type 1, but it also needs camera mode 4.
	 */
	static void drawPointerC(int tutorialId, SdkGraphics g) {
		int dx = tutorials[tutorialId][3] - Camera.cursorX;
		int dy = tutorials[tutorialId][4] - Camera.cursorY;
		if ((Camera.getMode() != 4) || (Math.abs(dx) + Math.abs(dy) >= 16)) {
			return;
		}
		int baseX = 0 + Camera.cursorX - Camera.viewX;
		int baseY = 38 + Camera.cursorY - Camera.viewY;
		if (BattleMenu.inputMode == 1) {
			if (tutorials[tutorialId][5] > 2) {
				g.setColor(0xFFC30000);
			} else {
				g.setColor(0xE0300000);
			}
			g.fillRect(baseX - 7, baseY + 24 - 7, 15, 15);
			g.setColor(0xFFC30000);
			g.drawRect(baseX - 7, baseY + 24 - 7, 15, 15);
			drawCachedTextA(5, baseX, baseY + 24 - 6, 3);
		}
	}

	/**
	 * Type 2: ends on a key release in camera mode 4 while the camera is idle, or when the tracked
	 * entity is gone or, for type 5, its health is 0 or below; meanwhile the pointer follows it at
	 * (-16, -8).
	 */
	static void updateTutorialWait(int tutorialId) {
		boolean done = false;
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 4) {
			tutorials[tutorialId][5] = 0;
		}
		if ((Camera.getMode() == 4) && (GameCanvas.wasKeyReleased(4112)) && (!Camera.busy)) {
			done = true;
		}
		if (tutorials[tutorialId][17] > 0) {
			GameObject unit = LevelController.findEntityByHandle(tutorials[tutorialId][17]);
			if (unit == null) {
				done = true;
			} else {
				GameObject pointer = LevelController.findEntityByHandle(tutorials[tutorialId][7]);
				if (pointer != null) {
					pointer.posX = (unit.posX - 16);
					pointer.posY = (unit.posY - 8);
				}
				switch (unit.type) {
				case 5:
					Unit unit2 = (Unit) unit;
					if (unit2.health <= 0) {
						done = true;
					}
					break;
				}
			}
		}
		if (done) {
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
			if (tutorials[tutorialId][7] != -1) {
				LevelController.removeEntity(LevelController.findEntityByHandle(tutorials[tutorialId][7]));
			}
		}
	}

	/**
	 * Type 2: with unitTeam above 0 the target becomes the position of the entity findEntityByType
	 * returns and [17] its handle; if none is found the slot is freed again.
	 */
	static void queueTutorialC(int handle, int targetX, int targetY, int messageId, int unitTeam) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 2;
			tutorials[index][17] = unitTeam;
			tutorials[index][3] = targetX;
			tutorials[index][4] = targetY;
			if (unitTeam > 0) {
				GameObject unit = LevelController.findEntityByType(-1, unitTeam);
				if (unit == null) {
					tutorials[index][0] = 0;
					tutorials[index][2] = 0;
					return;
				}
				tutorials[index][3] = unit.posX;
				tutorials[index][4] = unit.posY;
				tutorials[index][17] = unit.getHandle();
			}
			tutorials[index][9] = messageId;
			tutorials[index][5] = 0;
			GameObject pointer = LevelController.spawnEntity(2);
			if (pointer != null) {
				pointer.spawn(tutorials[index][3] - 16, tutorials[index][4] - 8, 14, 20, 0, 4, 0);
				tutorials[index][7] = pointer.getHandle();
			} else {
				tutorials[index][7] = -1;
			}
		}
	}

	/**
	 * Type 4: [8] is the action that ends it and [9] its message.
	 */
	static void queuePulseTutorial(int handle, int actionId, int messageId) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 4;
			tutorials[index][8] = actionId;
			tutorials[index][9] = messageId;
		}
	}

	/**
	 * Toggles BattleMenu.blinkOn every second tick and ends, with blinking off, once
	 * LevelController.currentAction equals [8].
	 */
	static void updateTutorialPulse(int tutorialId) {
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 2) {
			tutorials[tutorialId][5] = 0;
			BattleMenu.blinkOn = (BattleMenu.blinkOn ? false : true);
		}
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		if (LevelController.currentAction == tutorials[tutorialId][8]) {
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
			BattleMenu.blinkOn = false;
		}
	}

	static void drawPointerD(int tutorialId, SdkGraphics g) {
	}

	/**
	 * Type 5: [6] is the watched item and unit type, [8] an option to highlight, [9] and [10]
	 * start and end messages, and [7] the count of own units of that type at queue time. Queue 0
	 * becomes active and the panel leaves tab 1.
	 */
	static void queueTutorialD(int handle, int pathIndex, int targetUnit, int startMsg,
			int endMsg) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 5;
			tutorials[index][5] = 0;
			tutorials[index][6] = pathIndex;
			tutorials[index][8] = targetUnit;
			tutorials[index][9] = startMsg;
			tutorials[index][10] = endMsg;
			int count = 0;
			for (int i = 0; i < 40; i++) {
				if (LevelController.entityActive[i] == 1) {
					Unit unit = (Unit) LevelController.entities[i];
					if ((unit.type2 == pathIndex) && (unit.side == 0)) {
						count++;
					}
				}
			}
			tutorials[index][7] = count;
			BattleMenu.activeQueue = 0;
			if (tutorials[index][8] > 0) {
				BattleMenu.highlightOption = tutorials[index][8];
			}
			if ((BattleMenu.inputMode == 2) && (BattleMenu.panelTab == 1)) {
				BattleMenu.selectPanel(0);
			}
		}
	}

	/**
	 * Sets the arrow hint, shows the end message once queue 0's cursor is on the item in tab 1,
	 * and ends when unitSlots[0] for the item is no longer -1.
	 */
	static void updateTutorialArrow(int tutorialId) {
		BattleMenu.arrowHintActive = true;
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 4) {
			tutorials[tutorialId][5] = 0;
		}
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		if ((tutorials[tutorialId][10] >= 0) && (BattleMenu.inputMode == 2) && (BattleMenu.panelTab == 1)
				&& (BattleMenu.queueItems[0][BattleMenu.queueCursor[0]] == tutorials[tutorialId][6])) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][10], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][10] = -1;
		}
		if (LevelController.unitSlots[0][tutorials[tutorialId][6]] != -1) {
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
		}
	}

	/**
	 * Highlights the item in queue 0, whose rows are 31 px apart from y 99: the cursor row with
	 * highlightA, else one of the four visible rows with highlightB, else a marker at the top or
	 * bottom; tab 1 boxes the option, and input mode 1 draws hint frames with strings 60 and 69.
	 */
	static void drawSelectionTutorial(int tutorialId, SdkGraphics g) {
		if (BattleMenu.inputMode == 2) {
			if ((BattleMenu.panelTab != 1) && (BattleMenu.activeQueue == 0)) {
				int prio = BattleMenu.queueCursor[0];
				int slot = BattleMenu.queueScroll[0];
				byte[] qid = BattleMenu.queueItems[0];
				int y = 99;
				boolean found = false;
				if ((prio != -1)
						&& ((qid[prio] == tutorials[tutorialId][6]) || (qid[prio] - 50 == tutorials[tutorialId][6]))) {
					found = true;
					y = 99 + (prio - slot) * 31;
					highlightA(tutorialId, y, g);
				} else {
					for (int i = slot; i < slot + 4; i++) {
						if (((qid[i] == tutorials[tutorialId][6])
								|| (qid[i] - 50 == tutorials[tutorialId][6])) && (!found)) {
							found = true;
							highlightB(tutorialId, y, g);
						}
						y += 31;
					}
				}
				if ((!found) && (tutorials[tutorialId][6] < slot) && (tutorials[tutorialId][5] > 0)) {
					highlightC(tutorialId, y, g);
				}
				if ((!found) && (tutorials[tutorialId][6] >= slot + 4) && (tutorials[tutorialId][5] > 0)) {
					highlightD(tutorialId, y, g);
				}
			}
			if (BattleMenu.panelTab == 1) {
				int opt = tutorials[tutorialId][8];
				int qid = tutorials[tutorialId][6];
				if ((opt > 0) && (qid == BattleMenu.queueItems[BattleMenu.activeQueue][BattleMenu.queueCursor[BattleMenu.activeQueue]])) {
					int prio = BattleMenu.queueCursor[BattleMenu.activeQueue];
					int slot = BattleMenu.queueScroll[BattleMenu.activeQueue];
					int panelX = PANEL_CENTER_X;
					int optionY = 99 + (prio - slot) * 29 - 24 + 6;
					for (int i = 1; i < 5; i++) {
						if (i == opt) {
							if (tutorials[tutorialId][5] > 0) {
								int iw = 3;
								int ox = 0;
								int rowY;
								if (prio < 2) {
									rowY = 99 + (prio - slot) * 29 - 5 - 14;
								} else {
									rowY = 99 + (prio - slot) * 29 - 5 - iw * 11 - 14;
								}
								int boxX = VIEW_WIDTH - 137 - 4;
								if (BattleMenu.queueCursor[BattleMenu.activeQueue] < 2) {
									rowY += 15;
								} else {
									rowY += 11 * iw + 11 - 9 + 22 - 10;
								}
								int boxY = rowY + i * 11;
								g.setColor(0xFFFF00);
								if (BattleMenu.highlightOption == opt) {
									g.drawRect(boxX + 12, boxY - 17, 56, 12);
									return;
								}
								g.drawRect(panelX - 18, optionY - 8, 36, 16);
							}
							return;
						}
						optionY += 12;
					}
					return;
				}
			}
		} else if (BattleMenu.inputMode == 1) {
			Sprite s = sprites[1];
			int frame;
			if (tutorials[tutorialId][5] > 2) {
				frame = 7;
			} else {
				frame = 8;
			}
			GameUtils.setFont(palettes[0]);
			s.drawFrame(frame, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - GameUtils.getLineHeight(), 0);
			GameUtils.getString(60, textBuf);
			GameUtils.drawString(textBuf, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 38, 33);
			GameUtils.getString(69, textBuf);
			GameUtils.drawString(textBuf, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, 33);
		}
	}

	/**
	 * Type 6: waits until an own unit of type param2 is selected.
	 */
	static void queueTutorialA(int handle, int param2, int messageId) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][5] = 0;
			tutorials[index][1] = 6;
			tutorials[index][6] = param2;
			tutorials[index][9] = messageId;
		}
	}

	/**
	 * Ends as soon as any selected side-0 unit among the first 40 entities has type [6].
	 */
	static void updateTutorialGate(int tutorialId) {
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 4) {
			tutorials[tutorialId][5] = 0;
		}
		int count = 0;
		for (int i = 0; i < 40; i++) {
			if (LevelController.entityActive[i] == 1) {
				Unit unit = (Unit) LevelController.entities[i];
				if ((unit.type2 == tutorials[tutorialId][6]) && (unit.side == 0) && (unit.selected)) {
					count++;
				}
			}
		}
		if (count > 0) {
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
		}
	}

	/**
	 * Blinks an arrow from sprite 14 over each unselected own unit of the type and, if the
	 * camera's selected unit has that type, a select box under the cursor. The low 16 bits of
	 * selectedHandle must be a slot 0..39 before the lookup.
	 */
	static void drawTargetTutorial(int tutorialId, SdkGraphics g) {
		int camTeam = Camera.selectedHandle & 0xFFFF;
		Sprite arrowSprite = sprites[14];
		for (int t = 0; t < 40; t++) {
			if (LevelController.entityActive[t] == 1) {
				Unit unit = (Unit) LevelController.entities[t];
				if ((unit.type2 == tutorials[tutorialId][6]) && (unit.side == 0) && (!unit.selected)) {
					int baseX = 0 + unit.posX - Camera.viewX;
					int baseY = 38 + unit.posY - Camera.viewY;
					if (BattleMenu.inputMode == 1) {
						if (tutorials[tutorialId][5] > 2) {
							arrowSprite.drawFrame(63, baseX, baseY - 24, 0);
						} else {
							arrowSprite.drawFrame(64, baseX, baseY - 24, 0);
						}
					}
				}
			}
		}
		if ((camTeam >= 0) && (camTeam < 40)) {
			Unit unit = (Unit) LevelController.findEntityByHandle(Camera.selectedHandle);
			if ((unit != null) && (unit.type2 == tutorials[tutorialId][6])) {
				int baseX = 0 + Camera.cursorX - Camera.viewX;
				int baseY = 38 + Camera.cursorY - Camera.viewY;
				if (BattleMenu.inputMode == 1) {
					if (tutorials[tutorialId][5] > 2) {
						g.setColor(0xFFC30000);
					} else {
						g.setColor(0xE0300000);
					}
					g.fillRect(baseX - 7, baseY + 24 - 7, 15, 15);
					g.setColor(0xFFC30000);
					g.drawRect(baseX - 7, baseY + 24 - 7, 15, 15);
					drawCachedTextA(5, baseX, baseY + 24 - 6, 3);
				}
			}
		}
	}

	/**
	 * Type 7: [6] item, [9] intro message, [10] message on selecting it in tab 3, [8] message on
	 * selecting it anywhere in input mode 2; makes queue 1 active and leaves tab 3.
	 */
	static void queueTutorialE(int handle, int itemId, int messageId, int selectMsg, int doneMsg) {
		if (!tutorialsEnabled) {
			return;
		}
		int index = findFreeTutorialSlot();
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = handle;
			tutorials[index][1] = 7;
			tutorials[index][5] = 0;
			tutorials[index][6] = itemId;
			tutorials[index][9] = messageId;
			tutorials[index][10] = selectMsg;
			tutorials[index][8] = doneMsg;
			BattleMenu.activeQueue = 1;
			if ((BattleMenu.inputMode == 2) && (BattleMenu.panelTab == 3)) {
				BattleMenu.selectPanel(0);
			}
		}
	}

	/**
	 * Type 11: a scripted walkthrough stepped through [16], showing messages [9]-[12] and pointing
	 * at units of teams [13] and [15]; the owner is 0 and tutorialsEnabled is not checked.
	 */
	static void queueMessageTutorial(int message0, int message1, int message2, int message3, int unit0,int unit1,int unit2) {
		int index = findFreeTutorialSlot();		
		ErrorLog.log(" Tutorial index = " +index);
		ErrorLog.log(" message0 = " +message0+" message1 = "+message1+" message2 = "+message2+" message3 = "+message3);
		if (index >= 0) {
			tutorials[index][0] = 1;
			tutorials[index][2] = 0;
			tutorials[index][1] = 11;
			tutorials[index][5] = 0;
			tutorials[index][6] = 0;
			tutorials[index][9] = message0;
			ErrorLog.log(" message0 = " +tutorials[index][9]);
			tutorials[index][10] = message1;
			ErrorLog.log(" message1 = " +tutorials[index][10]);
			tutorials[index][11] = message2;
			ErrorLog.log(" message2 = " +tutorials[index][11]);
			tutorials[index][12] = message3;
			ErrorLog.log(" message3 = " +tutorials[index][12]);
			tutorials[index][13] = unit0;
			tutorials[index][14] = unit1;
			tutorials[index][15] = unit2;
			tutorials[index][16]=0;
			LevelController.tutorialShown = true;
			ErrorLog.log(" unit0 = " +tutorials[index][13]+" uni1="+tutorials[index][14]+" unit2="+tutorials[index][15]);
			ErrorLog.log("Begin tutorial");
		}
	}

	/**
	 * Moves the walkthrough on one step at a time; steps 1, 3 and 4 need a message showing, steps
	 * 0, 5, 6 and 7 need none. 0 shows message 0, 1 scrolls to the team-[13] unit, 3 places a
	 * pointer 40 px above-left of the team-[15] unit, 4 waits for the rally point to reach it, 5
	 * waits for the rally to clear, 6 shows message 3, 7 waits, 8 finishes.
	 */
	static void updateTutorialMessage(int tutorialId){
		int tutorialstate			= tutorials[tutorialId][16];
		GameObject tutorialpointer 	= LevelController.findEntityByHandle(tutorials[tutorialId][7]);
		
		if(tutorialpointer != null){
			tutorialpointer.refresh();
		}
		switch(tutorialstate){
		case 0:
			// Wait until no message is showing, then show message 0.
			if(LevelController.messageVisible)
			{
				return;
			}
			if(tutorials[tutorialId][9] >= 0) {
				ErrorLog.log("Initial Pause Message = " +tutorials[tutorialId][9]);
				if(LevelController.levelState == 0) {				
					BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
				}			
				tutorials[tutorialId][9] = -1;
				tutorials[tutorialId][16] = 1;
			}
			break;
		case 1:
			if(!LevelController.messageVisible)
			{
				return;
			}
			int targetX,targetY;
			targetX = targetY = -1;
			for (int i=0;i<40;i++)
			{
				if(LevelController.entityActive[i] == 1)
				{
					Unit uEntity = (Unit) LevelController.entities[i];
					if (uEntity.team == tutorials[tutorialId][13])
					{
						targetX = uEntity.posX;
						targetY = uEntity.posY;
						break;
					}
				}
			}
			
			if(targetX != -1 && targetY != -1)
			{
				// Centres the unit and clamps to the map: with a 240-px view on a 480-px map, x
				// 100 gives -20, clamped to 0, and x 450 gives 330, clamped to 240.
				int toX = targetX - (VIEW_WIDTH >> 1);
				int toY = targetY - (VIEW_HEIGHT >> 1);
				if (toX < 0) {
					toX = 0;
				}
				if (toX > LevelController.mapPixelWidth - VIEW_WIDTH) {
					toX = LevelController.mapPixelWidth - VIEW_WIDTH;
				}
				if (toY < 0) {
					toY = 0;
				}
				if (toY > LevelController.mapPixelHeight - VIEW_HEIGHT) {
					toY = LevelController.mapPixelHeight - VIEW_HEIGHT;
				}
				Camera.scrollTo(toX, toY);
				tutorials[tutorialId][16]=3;
			}			
			break;
		case 3:
			// Check if camera has reached its destination
			if(!LevelController.messageVisible)
			{
				return;
			}
			// The pointer is placed only after the scroll has arrived.
			if(Camera.viewX == Camera.destX && Camera.viewY == Camera.destY)
			{
				// Create a pointer near the unit given as unit2
				int x,y;
				x = y = -1;
				GameObject pointer = LevelController.spawnEntity(2);
				if(pointer != null){
					for (int i=0;i<40;i++)
					{
						if(LevelController.entityActive[i] == 1)
						{
							Unit uEntity = (Unit) LevelController.entities[i];
							if (uEntity.team == tutorials[tutorialId][15])
							{
								x = uEntity.posX;
								y = uEntity.posY;
								break;
							}
						}
					}
					ErrorLog.log("x = "+x+" y = "+y);
					pointer.spawn(x - 40, y - 40 , 14, 18, 0, 2, 0);
					tutorials[tutorialId][7] = pointer.getHandle();
					if(LevelController.levelState == 0) {				
						BattleMenu.showMessage(tutorials[tutorialId][10], 26, 6, 32, 8, 0);
					}	
					tutorials[tutorialId][5]= 0;					
					tutorials[tutorialId][16] = 4;
				}
			}
			break;
		case 4:			
			if(!LevelController.messageVisible)
			{
				return;
			}
			
			int destX,destY;
			destX = destY = -1;
			for (int i=0;i<40;i++)
			{
				if(LevelController.entityActive[i] == 1)
				{
					Unit uEntity = (Unit) LevelController.entities[i];
					if (uEntity.team == tutorials[tutorialId][15])
					{
						destX = uEntity.posX;
						destY = uEntity.posY;
						break;
					}
				}
			}			
			// The rally point must fall strictly within 10 px of the pointer position on both
			// axes.
			destX -= 40;
			destY -= 40;			
			Unit aUnit = null;
			for (int i=0;i<40;i++)
			{
				if(LevelController.entityActive[i] == 1)
				{
					aUnit = (Unit) LevelController.entities[i];
					if (aUnit.team == tutorials[tutorialId][13])
					{	
						break;
					}
					else
						aUnit = null;
				}
			}
			if (aUnit == null) {
				break;
			}
			ErrorLog.log("unit._rallyX = "+aUnit.rallyX+" unit._rallyY = "+aUnit.rallyY+" x = "+destX+" y = "+destY);
			if(((aUnit.rallyX > (destX - 10)) && (aUnit.rallyX < (destX+10))) && ((aUnit.rallyY > (destY - 10)) && (aUnit.rallyY < (destY+10))))
			{
				if(LevelController.levelState == 0) {				
					BattleMenu.showMessage(tutorials[tutorialId][11], 26, 6, 32, 8, 0);
				}	
				tutorials[tutorialId][5]= 0;					
				tutorials[tutorialId][16]=5;
				// The pointer is released once the rally point is placed.
				LevelController.releaseEntity(tutorials[tutorialId][7]);
			}
			break;
		case 5:
			ErrorLog.log("Reacing for the 5th case");
			if(LevelController.messageVisible)
			{
				return;
			}
			aUnit = null;
			for (int i=0;i<40;i++)
			{
				if(LevelController.entityActive[i] == 1)
				{
					aUnit = (Unit) LevelController.entities[i];
					if (aUnit.team == tutorials[tutorialId][13])
					{	
						break;
					}
					else
						aUnit = null;
				}
			}
			if (aUnit == null) {
				break;
			}
			ErrorLog.log("unit._rallyX = "+aUnit.rallyX+" unit._rallyY = "+aUnit.rallyY);
			// Both coordinates at -1 means the rally point has been cleared.
			if(aUnit.rallyX == -1 && aUnit.rallyY == -1)
			{
				tutorials[tutorialId][16]=6;				
			}
			break;
		case 6:
			if(LevelController.messageVisible)
			{
				return;
			}
			if(LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][12], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][16]=7;
			tutorials[tutorialId][5] = 0;
			break;
		case 7:
			if(LevelController.messageVisible)
			{
				return;
			}
			ErrorLog.log("Increment time");
			tutorials[tutorialId][5] ++;
			// Ends after 61 ticks with no message showing.
			if(tutorials[tutorialId][5]> 60)
			{
				tutorials[tutorialId][16] = 8;
			}
			break;
		case 8:
			ErrorLog.log("Delete the tutorial");
			// Only the active flag is cleared; the level is told the tutorial is over and a dialog
			// opens.
			tutorials[tutorialId][0] = 0;
			LevelController.tutorialShown = false;
			LevelController.dialogOpen	= true;
			break;
		default:
			break;		
		}
	}
	static void drawNothingTutorial(int tutorialId, SdkGraphics g)
	{
	}
	/**
	 * Type 7 update: [5] cycles 0-3 and the intro shows once; it ends after showing [10] when the
	 * item is selected in tab 3, or [8] when it is selected in input mode 2.
	 */
	static void updateTutorialFocus(int tutorialId) {
		tutorials[tutorialId][5] += 1;
		if (tutorials[tutorialId][5] >= 4) {
			tutorials[tutorialId][5] = 0;
		}
		if (tutorials[tutorialId][9] >= 0) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][9], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][9] = -1;
		}
		if ((tutorials[tutorialId][10] >= 0) && (BattleMenu.inputMode == 2) && (BattleMenu.panelTab == 3)
				&& (BattleMenu.selectedItem == tutorials[tutorialId][6])) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][10], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][10] = -1;
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
		}
		if ((tutorials[tutorialId][8] >= 0) && (BattleMenu.inputMode == 2)
				&& (BattleMenu.selectedItem == tutorials[tutorialId][6])) {
			if (LevelController.levelState == 0) {
				BattleMenu.showMessage(tutorials[tutorialId][8], 26, 6, 32, 8, 0);
			}
			tutorials[tutorialId][8] = -1;
			tutorials[tutorialId][0] = 0;
			tutorials[tutorialId][2] = 0;
		}
	}

	/**
	 * Type 7 draw: like drawSelectionTutorial but for queue 1, whose cursor row sits at 29-px
	 * spacing; in input mode 1 a hint frame blinks at the bottom while the item's count is 0.
	 */
	static void drawTutorialRally(int tutorialId, SdkGraphics g) {
		int prio;
		int target = tutorials[tutorialId][6];
		if (BattleMenu.inputMode == 2) {
			if ((BattleMenu.panelTab != 3) && (BattleMenu.activeQueue == 1)) {
				prio = BattleMenu.queueCursor[1];
				int slot = BattleMenu.queueScroll[1];
				byte[] qid = BattleMenu.queueItems[1];
				int y = 99;
				boolean found = false;
				if ((prio != -1)
						&& ((qid[prio] == tutorials[tutorialId][6]) || (qid[prio] - 50 == tutorials[tutorialId][6]))) {
					y = 99 + (prio - slot) * 29;
					found = true;
					highlightA(tutorialId, y, g);
				} else {
					for (int i = slot; i < slot + 4; i++) {
						if (((qid[i] == target) || (qid[i] - 50 == target)) && (!found)) {
							found = true;
							highlightB(tutorialId, y, g);
						}
						y += 31;
					}
				}
				if ((!found) && (target < slot) && (tutorials[tutorialId][5] > 0)) {
					highlightC(tutorialId, y, g);
				}
				if ((!found) && (target >= slot + 4) && (tutorials[tutorialId][5] > 0)) {
					highlightD(tutorialId, y, g);
				}
			}
		} else if (BattleMenu.inputMode == 1) {
			prio = target;
			if (BattleMenu.itemCounts[prio] == 0) {
				Sprite s = sprites[1];
				if (tutorials[tutorialId][5] > 2) {
					s.drawFrame(9, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, 0);
				} else {
					s.drawFrame(10, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, 0);
				}
			}
		}
	}
	/**
	 * The highlights draw only while [5] is above 0, so with a 0-3 counter they show three ticks
	 * of four. A marks the cursor row and B a visible row; C and D ignore y and mark fixed spots
	 * at the top (75) and bottom (206) of the list for items scrolled out.
	 */
	static void highlightA(int tutorialId, int y, SdkGraphics g) {
		if (tutorials[tutorialId][5] > 0) {
			g.setColor(0xFFFF00);
			g.drawRect(PANEL_X - 19, y - 12 - 1, 25, 25);
		}
	}
	static void highlightB(int tutorialId, int y, SdkGraphics g) {
		if (tutorials[tutorialId][5] > 0) {
			g.setColor(0xFFFF00);
			g.drawRect(PANEL_X - 16, y - 20 - 1, 42, 39);
		}
	}
	static void highlightC(int tutorialId, int y, SdkGraphics g) {
		if (tutorials[tutorialId][5] > 0) {
			g.setColor(0xFFFF00);
			g.drawRect(PANEL_X - 11, 76 - 1, 28, 8);
		}
	}

	static void highlightD(int tutorialId, int y, SdkGraphics g) {
		if (tutorials[tutorialId][5] > 0) {
			g.setColor(0xFFFF00);
			g.drawRect(PANEL_X - 11, 207 - 1, 28, 8);
		}
	}
    
    /**
     * Stores the backlight state for onResume.
     */
    public void backlightStateChange(boolean set) {
            if (set) {
                    backlightOn = true;
            } else {
                    backlightOn = false;
            }
    }

	/**
	 * The remaining system events need no action.
	 */
	public void usbConnectionStateChange(int arg0) {}
	public void batteryStatusChange(int arg0) {}
	public void batteryGood() {}
	public void batteryLow() {}
	public void cradleMismatch(boolean arg0) {}
	public void fastReset() {}
	public void powerOffRequested(int arg0) {}
	public void powerOff() {}
	public void powerUp() {}


}
