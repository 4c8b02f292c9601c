/*
 * Runs a depth-scaled arcade game on a MIDP canvas. One thread, started by the constructor, loops
 * in run(): it takes the key that the input callbacks leave in pendingKey, advances the current
 * state (menu, start, play or result), then repaints at about 40 ms per frame. During play, pools
 * of parallel arrays for enemies, energy pickups, extra-life bonuses and bombs spawn at the
 * horizon line skyTop, fan out along clamped angles using a fixed-point sine table, pick frames by
 * depth and are tested against the player sprite. setState and hideNotify carry out the
 * transitions, free images and keep the best distance, and paint draws the current state from the
 * same fields. The loop holds the view's lock for each shown pass and hideNotify takes it when
 * leaving play, so images are not freed mid-frame; ad banners are requested by frame count and
 * placed on menu and result screens.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * GameCallback is served by onResult and onDone for the ad loader, and Runnable by run for the
 * game thread.
 */
public final class GameView extends Canvas implements GameCallback, Runnable {
	SpeedUpMidlet midlet;
	/**
	 * Logical layout size, copied into screenWidth and screenHeight; game coordinates use these,
	 * while the real canvas size is used only for the clip, the fill and the menu button's corner
	 * position.
	 */
	private static final int VIEW_WIDTH = 320;
	private static final int VIEW_HEIGHT = 240;
	/**
	 * Clamp range in degrees for a spawned object's flight angle, where 90 means straight down;
	 * any aimed angle is forced into 25..155.
	 */
	private static final int TOOL_TILT_MAX = 155;
	private static final int TOOL_TILT_MIN = 25;
	/**
	 * Farthest, in pixels, that steering may scroll playerX away from playerBaseX in either
	 * direction.
	 */
	private static final int BONUS_EXTRA_DIST = 70;
	/**
	 * Used twice: as the bottom margin in the depth-to-frame formula, and as the distance to the
	 * left of a struck enemy where its crash effect is placed.
	 */
	private static final int BONUS_HIT_X_OFFSET = 30;
	/**
	 * Divisor on an object's angle distance from 90 that adds to its acceleration; at angle 25,
	 * |25 - 90| / 40 = 1 extra pixel per frame.
	 */
	private static final int ENEMY_WEAVE_FREQ = 40;
	/**
	 * Every 5 km the speed changes by one step in the wind's direction; the same value also caps
	 * speed at 5.
	 */
	private static final int WIND_CHANGE_DISTANCE = 5;
	/**
	 * Every 25 km the wind direction flips, so the speed then starts to fall back toward 2.
	 */
	private static final int WIND_SHIFT_INTERVAL = 25;

	private TextRenderer textRenderer;
	ScreenManager screens;
	private Thread gameThread;
	/**
	 * Holds the start time of a pass, then is overwritten with that pass's elapsed time to size
	 * the sleep.
	 */
	private long lastFrameTime;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Top-level GAME_STATE_* value; screens.state separately selects which menu sub-screen is
	 * shown.
	 */
	int state;
	/**
	 * Translated key written by the input callbacks and read by the loop; 0 means none. Steering
	 * keys are left in place until release, so a held key acts on every frame.
	 */
	int pendingKey = 0;
	/**
	 * Internal codes that keyPressed maps the confirm and cancel keys to; they differ from the
	 * digit characters '6' and '7'.
	 */
	int keyConfirm = 6;
	int keyCancel  = 7;
	/**
	 * Counts shown passes and works as a timer: splash length, result input delay, hit flash and
	 * energy drain all read it, and hits, state changes and the ad refresh reset it.
	 */
	int frameCounter;
	int canvasWidth;
	int canvasHeight;
	/**
	 * Values stored in state; GAME_STATE_LINK is drawn the same way as play.
	 */
	private static final int GAME_STATE_MENU = 0;
	private static final int GAME_STATE_PLAY = 1;
	private static final int GAME_STATE_LINK = 2;
	private static final int GAME_STATE_RESULT = 4;
	private static final int GAME_STATE_START = 5;
	private static Random random;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Play-scene background; the whole play drawing is skipped while it is null.
	 */
	Image background;
	// --- Panel Rendering States ---
	Image pressedImage;
	Image normalImage;
	// --- Cached Images ---
	private Image menuBackground;
	private Image distanceLabel;
	private Image newRecordLabel;
	/**
	 * Distance captured when the run ended, shown on the result screen and compared with the best.
	 */
	private int resultKm;
	private int resultM;
	/**
	 * Best distance so far, compared kilometres first, then metres.
	 */
	int bestKm;
	int bestM;
	int scoreTick;
	int levelIndex;
	/**
	 * While true, input callbacks drop events, the loop discards pendingKey and, after 3 frames,
	 * paint draws nothing.
	 */
	boolean transitioning;
	/**
	 * Set by a hit and cleared once frameCounter passes 3; because a hit zeroes the counter, the
	 * player shakes for about 4 frames.
	 */
	private boolean hitFlash;
	private boolean newRecord;
	private ImageButton replayButton;
	ImageButton menuButton;
	/**
	 * Left edge of the playfield on screen. Objects keep their x relative to it through their base
	 * X, so scrolling playerX moves every object with it.
	 */
	private int playerX;
	/**
	 * Starting playerX, the centre of the ±70 pixel scroll range.
	 */
	private int playerBaseX;
	/**
	 * Horizon y. Objects above it descend straight and are not drawn; below it they follow their
	 * angle.
	 */
	private int skyTop;

	/**
	 * Width of the strip objects spawn in; its centre, playerX + 67, is the point they fan away
	 * from.
	 */
	private int playfieldWidth;
	private int maxTilt;
	private int minTilt;

	/**
	 * Animation frames indexed by depth band (or by effect timer for the last two), so lower
	 * objects use later frames.
	 */
	Image[] enemyFrames;
	Image[] bombFrames;
	Image[] toolFrames;     /* energy pickup */
	Image[] coinFrames;     /* extra-life bonus */
	Image[] pickupFrames;   /* pickup effect */
	Image[] hitFrames;      /* crash effect */
	Image playerImage;
	/**
	 * Used only for pixel collision; it is repositioned to the player image offset by (20, 30)
	 * before each test block.
	 */
	Sprite playerSprite;

	/**
	 * Enemy pool, one slot per index across these arrays. enemyAngle of -1 marks a free slot; base
	 * X is relative to playerX, base Y is where the angled flight starts, and velocity is the
	 * distance flown along the angle.
	 */
	private int[] enemyX;
	private int[] enemyY;
	private int[] enemyAngle;
	private int[] enemyFrame;
	private int[] enemyBaseX;

	private int[] enemyBaseY;
	private int[] enemyVelocity;

	/**
	 * Number of enemy slots in use, at most the 15 allocated by initLevel.
	 */
	private byte enemyCount;
	/**
	 * Energy pickup pool of 3 slots, laid out like the enemy pool.
	 */
	private int[] toolX;
	private int[] toolY;
	private int[] toolAngle;

	private int[] toolFrame;
	private int[] toolBaseX;
	private int[] toolBaseY;

	private int[] toolVelocity;
	/**
	 * Extra-life pool of 3 slots, laid out like the enemy pool.
	 */
	private int[] coinX;
	private int[] coinY;
	private int[] coinAngle;

	private int[] coinFrame;
	private int[] coinBaseX;
	private int[] coinBaseY;

	private int[] coinVelocity;
	/**
	 * Bomb pool of 2 slots, laid out like the enemy pool and active only after 4 km.
	 */
	private int[] bombX;
	private int[] bombY;
	private int[] bombAngle;

	private int[] bombFrame;
	private int[] bombBaseX;
	private int[] bombBaseY;

	private int[] bombVelocity;
	/**
	 * Effect slots of 3 each. A timer of -1 means free; otherwise it is the frame index shown,
	 * advanced once per play frame.
	 */
	private int[] hitEffectX;
	private int[] hitEffectY;
	private int[] pickupEffectX;
	private int[] pickupEffectY;
	private byte[] hitEffectTimers;
	private byte[] pickupEffectTimers;
	/**
	 * Screen position of the player image; steering moves playerDrawX within 0..screenWidth minus
	 * the image width.
	 */
	private int playerDrawX;

	private int playerDrawY;
	/**
	 * Grows by speed on each frame a steering key is held, capped at 100, and is zeroed on key or
	 * pointer release; it sets both the player's step and the playfield scroll.
	 */
	private byte throttle;
	/**
	 * Ranges 2..5 and drives descent rate, acceleration, propeller rate and how fast distance
	 * accrues.
	 */
	private byte speed;
	/**
	 * Frames per metre of distance; 0 and 1 both mean one metre every frame.
	 */
	private byte frameDivider;

	// HUD icon row
	Image energyIcon;   /* energy icon */
	Image livesIcon;    /* lives icon */
	Image emptyCell;    /* empty gauge cell */
	Image filledCell;   /* filled gauge cell */
	/**
	 * Energy runs 0..40 and lives 0..20; either reaching 0 ends the run.
	 */
	private byte energy;
	private byte lives;
	// Score frame/suffix images
	Image scoreFrame;
	Image scoreSuffix;
	private Image kmLabelImage;
	private int distanceKm;

	/**
	 * Distance text built on each paint, as two-digit kilometres, a colon, then metres.
	 */
	private String timeText;
	/**
	 * Metres within the current kilometre, 0..999.
	 */
	private int distanceM;
	/**
	 * When true, each fifth kilometre raises speed; when false, it lowers it.
	 */
	private boolean windRight;
	Image[] leftWheelFrames;
	Image[] rightWheelFrames;
	/**
	 * Toggles between the two side frames every second frame.
	 */
	private byte wheelPhase;

	Image[] propellerFrames;
	/**
	 * Advances every 6 - speed frames and wraps at the frame count.
	 */
	private byte propellerIndex;

	/**
	 * Flips together with the propeller and selects one of two frames.
	 */
	private byte wheelIndex;
	Image[] wheelFrames;
	// --- Vserv Ad State ---
	private AdLoader adLoader;
	ImageButton adBanner;
	private String[] storeLinks = {"http://store.ovi.mobi/content/250717", "http://store.ovi.mobi/content/260452",
			"http://store.ovi.mobi/content/252616"};
	/**
	 * Cleared when an image ad arrives.
	 */
	private boolean adLoading;
	// Sine of 0..90 degrees, scaled by 2^14
	private static short[] SIN_TABLE = {
		0,286,572,857,1143,1428,1713,1997,
		2280,2563,2845,3126,3406,3686,3964,4240,
		4516,4790,5063,5334,5604,5872,6138,6402,
		6664,6924,7182,7438,7692,7943,8192,8438,
		8682,8923,9162,9397,9630,9860,10087,10311,
		10531,10749,10963,11174,11381,11585,11786,11982,
		12176,12365,12551,12733,12911,13085,13255,13421,
		13583,13741,13894,14044,14189,14330,14466,14598,
		14726,14849,14968,15082,15191,15296,15396,15491,
		15582,15668,15749,15826,15897,15964,16026,16083,
		16135,16182,16225,16262,16294,16322,16344,16362,
		16374,16382,16384
	};

	/**
	 * Full-screen mode is set before reading getWidth and getHeight so the stored canvas size is
	 * the full screen. The thread starts at the end of setup, so the first pass sees initialised
	 * screens.
	 */
	public GameView(SpeedUpMidlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		screenWidth = VIEW_WIDTH;
		screenHeight  = VIEW_HEIGHT;
		if (screens == null) {
			if (textRenderer == null) {
				textRenderer = new TextRenderer();
			}
			screens = new ScreenManager(this, textRenderer);
		}

		// Static, so each new view replaces the generator shared by all instances.
		random = new Random();
		screens.init();
		gameThread = new Thread(this);
		gameThread.start();
		// The ad starter gets an application id through this property table.
		Hashtable implicitProperties = new Hashtable();
		implicitProperties.put("appId","31339");
		new AdStarter(this.midlet, implicitProperties);
	}

	/**
	 * Called from the loop every 500 frames and when the splash ends. The new loader replaces the
	 * old one, so onResult ignores anything a previous loader still delivers.
	 */
	public final void loadAd() {
		layoutAdBanner();
		adLoader = new AdLoader(this);
		adLoader.load();
	}

	/**
	 * For an image ad, a second frame is built with a red 1 px border. That frame is the
	 * highlighted state used when the banner is selected. Only ads from the current loader are
	 * used, and a later one replaces the banner's images.
	 */
	public final void onResult(Object ad) {
		System.out.println("==========vservAdReceived==========");
		if (ad == adLoader) {
			if (((AdLoader) ad).getType().equals("image")) {
				Image raw = (Image)((AdLoader) ad).getContent();
				// A new banner starts at the bottom-left; layoutAdBanner below may move it to the
				// top centre.
				if (adBanner == null) adBanner = new ImageButton(0, screenHeight - raw.getHeight(), raw, null);
				else adBanner.images[0] = raw;
				// The framed copy has the banner's own size, so the red outline sits on its outer
				// pixels.
				Image framed = Image.createImage(adBanner.width, adBanner.height);
				Graphics framedGfx = framed.getGraphics();
				framedGfx.drawImage(adBanner.images[0],0,0,20);
				framedGfx.setColor(0xff0000);
				framedGfx.drawRect(0,0,adBanner.width-1,adBanner.height-1);
				adBanner.images[1] = framed;
				adLoading = false;
			} else if (((AdLoader) ad).getType().equals("text")) {
				((AdLoader) ad).getContent();
			}
		}
		// Runs for ignored and text results too, which only re-places any existing banner.
		layoutAdBanner();
	}

	/**
	 * A failed load leaves any current banner as it is.
	 */
	public final void onDone() {
		System.out.println("==========vservAdFailed==========");
	}

	/**
	 * Centres the banner horizontally at y = 1, e.g. a 300 px banner goes to x = (320 - 300) >> 1
	 * = 10. On other screens it keeps its last position.
	 */
	public final void layoutAdBanner() {
		if (adBanner == null) return;
		// Only on menu screens 1, 3, 4 and 5, or on the result screen
		if (screens.state != 1 && state != GAME_STATE_RESULT && screens.state != 3 && screens.state != 4 && screens.state != 5) return;
		int frameWidth = screenWidth - adBanner.width;
		int x = frameWidth >> 1;
		adBanner.setPosition(x, 1);
	}

	/**
	 * Returns whether the banner was hit and, if so, dismisses the ad. pointerReleased calls it
	 * only when no game button took the tap.
	 */
	private boolean handleAdTap(int pointerX, int pointerY) {
		boolean consumed = false;
		if (adBanner != null) {
			if (consumed = adBanner.hit(pointerX,pointerY)) {
				dismissAd();
			}
		}
		return consumed;
	}

	/**
	 * Acts only once the loader reports ready; any exception is printed and swallowed so input
	 * handling continues.
	 */
	public final void dismissAd() {
		try {
			if (adLoader != null && adLoader.ready) adLoader.dismiss();
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	/**
	 * Goes through the start state, which begins the transition rather than play itself.
	 */
	public final void startGame() {
		setState(GAME_STATE_START);
	}

	/**
	 * Folds any whole degree into 0..360, then uses sine symmetry on the 0..90 table. Example: 135
	 * reads entry 45; 200 gives -entry 20; -30 becomes 330 and gives -entry 30; 360 stays and
	 * gives -entry 0, which is 0.
	 */
	private static int lookupSine(int index) {

		if (index < 0) index = (index % 360) + 360; else
		if (index > 360) index = index % 360;
		if (index < 91) return SIN_TABLE[index]; else
		if (index < 181) return SIN_TABLE[180 - index]; else
		if (index < 271) return -SIN_TABLE[index - 180]; else
		return -SIN_TABLE[360 - index];
	}

	/**
	 * Drops the play-scene images so they can be collected. It reads every frame array's length,
	 * so all of them must be loaded when it is called; draw and update code guards with null
	 * checks on the frame arrays.
	 */
	private void releaseImages() {
		background = null;

		scoreFrame = null;
		scoreSuffix = null;

		kmLabelImage      = null;
		pressedImage      = null;

		normalImage       = null;
		System.gc();
		menuBackground    = null;
		if (replayButton != null) {
			replayButton.images[0] = null;
			replayButton.images[1] = null;
			replayButton = null;
		}
		energyIcon  = null;
		livesIcon   = null;
		emptyCell   = null;
		filledCell  = null;
		playerImage   = null;
		playerSprite  = null;
		for (byte i = 0; i < enemyFrames.length; i++) enemyFrames[i] = null;
		enemyFrames = null;
		for (byte i = 0; i < toolFrames.length; i++) toolFrames[i] = null;
		toolFrames = null;
		for (byte i = 0; i < coinFrames.length; i++) coinFrames[i] = null;

		coinFrames = null;
		for (byte i = 0; i < pickupFrames.length; i++) pickupFrames[i] = null;
		for (byte i = 0; i < bombFrames.length; i++) bombFrames[i] = null;
		bombFrames = null;
		pickupFrames = null;
		for (byte i = 0; i < hitFrames.length; i++) hitFrames[i] = null;
		hitFrames = null;
		leftWheelFrames[0] = null;
		leftWheelFrames[1] = null;
		leftWheelFrames = null;
		rightWheelFrames[0] = null;
		rightWheelFrames[1] = null;
		rightWheelFrames = null;
		for (byte i = 0; i < propellerFrames.length; i++) propellerFrames[i] = null;
		propellerFrames = null;
		wheelFrames[0] = null;
		wheelFrames[1] = null;
		System.gc();
	}


	/**
	 * The menu button moves to the canvas's bottom-right corner. ResetTask runs on its own thread,
	 * so this returns at once and the game loop keeps going.
	 */
	private void startFinalTransition() {
		if (menuButton != null) {
			int newX = canvasWidth - 103;
			int newY = canvasHeight - 25;
			menuButton.setPosition(newX, newY);
		}
		Thread startHandler = new Thread(new ResetTask(this));
		startHandler.start();
	}

	/**
	 * Each branch performs its side effects first and stores newState only afterwards, so while
	 * the result branch runs, state still holds the old value.
	 */
	private void setState(int newState) {
		switch (newState) {
		case GAME_STATE_MENU:
			screens.reset();
			pendingKey = 0;
			break;
		case GAME_STATE_START:
			transitioning = true;
			pendingKey = 0;
			frameCounter = 0;
			startFinalTransition();
			break;

		// Images are freed before the distance is copied and compared. Example: best 3 km 200 m
		// against a result of 3 km 450 m ties on kilometres, wins on metres, becomes the new best
		// and is saved.
		case GAME_STATE_RESULT:
			releaseImages();
			frameCounter = 0;

			resultKm = distanceKm;
			resultM = distanceM;
			screens.enterResult();
			System.out.println("highScore1:" + bestKm);
			System.out.println("highScore2:" + bestM);
			if (resultKm > bestKm) {
				bestKm = resultKm;
				bestM = resultM;
				newRecord = true;
				screens.saveSettings();
			} else if (resultKm == bestKm) {
				if (resultM > bestM) {
					bestKm = resultKm;
					bestM = resultM;
					newRecord = true;
					screens.saveSettings();
				} else {
					newRecord = false;
				}
			} else {
				newRecord = false;
			}

			// If an image fails to load, the rest of this block is skipped, but pendingKey is
			// still cleared and the state still changes.
			try {
				if (menuBackground == null) menuBackground = Image.createImage("/res/menu/menuBg.png");
				distanceLabel = Image.createImage("/res/distanceCovered.png");
				newRecordLabel = Image.createImage("/res/new_record.png");
				kmLabelImage = Image.createImage("/res/kms1.png");
				midlet.vibrate();
				if (newRecord) {
					// With a new record the buttons sit 26 px lower (y 170 instead of 144) to
					// leave room for the record label; the menu button always goes 30 px below
					// replay. An existing replay button keeps its old position.
					if (replayButton == null) replayButton = new ImageButton(screenWidth - 177, screenHeight - 70, "/res/playagain0.png", "/res/playagain1.png");
					if (menuButton != null) {
						menuButton.state = 0;
						menuButton.setPosition(replayButton.x, replayButton.y + 30);
					}
				} else {
					if (replayButton == null) replayButton = new ImageButton(screenWidth - 177, screenHeight - 96, "/res/playagain0.png", "/res/playagain1.png");
					if (menuButton != null) {
						menuButton.state = 0;
						menuButton.setPosition(replayButton.x, replayButton.y + 30);
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
			pendingKey = 0;
			break;
		}
		// layoutAdBanner runs after the store because it checks for the result state.
		state = newState;
		layoutAdBanner();
	}


	/**
	 * Resets one run. It reads playerImage's size, so that image must be loaded first. With the
	 * 134 px strip, playerX = ((320 - 134) >> 1) - 11 = 82. The object arrays are allocated once
	 * and reused; the effect arrays are rebuilt on each call.
	 */
	public final void initLevel(int level) {
		playfieldWidth = 134;
		playerX = ((screenWidth - playfieldWidth) >> 1) - 11;

		skyTop = 58;
		maxTilt = TOOL_TILT_MAX;
		minTilt = TOOL_TILT_MIN;
		playerBaseX = playerX;
		energy = 40;
		lives = 20;
		speed = 2;
		hitFlash = false;

		enemyCount = 4;
		distanceKm = 0;

		distanceM = 0;
		windRight = true;

		playerDrawX = (screenWidth >> 1) - (playerImage.getWidth() >> 1);
		// Places the player image 20 px above the bottom edge.
		playerDrawY = (screenHeight - playerImage.getHeight()) - 20;

		if (enemyX == null) {
			enemyX = new int[15];

			enemyY = new int[enemyX.length];
			enemyAngle  = new int[enemyX.length];
			enemyFrame = new int[enemyX.length];
			enemyBaseX = new int[enemyX.length];

			enemyBaseY = new int[enemyY.length];

			enemyVelocity  = new int[enemyY.length];
		}
		// An angle and frame of -1 mark every enemy slot free, so the first play frame spawns into
		// them.
		for (byte i = 0; i < enemyAngle.length; i++) {
			enemyAngle[i] = -1;
			enemyFrame[i] = -1;
		}
		if (toolX == null) {
			toolX = new int[3];

			toolY  = new int[toolX.length];
			toolAngle = new int[toolX.length];
			toolFrame = new int[toolX.length];
			toolBaseX = new int[toolX.length];
			toolBaseY = new int[toolX.length];
			toolVelocity = new int[toolX.length];
		}
		if (coinX == null){
			coinX = new int[3];
			coinY = new int[coinX.length];
			coinAngle = new int[coinX.length];
			coinFrame = new int[coinX.length];
			coinBaseX = new int[coinX.length];
			coinBaseY = new int[coinX.length];
			coinVelocity = new int[coinX.length];
		}
		if (bombX == null){
			bombX = new int[2];

			bombY = new int[bombX.length];
			bombAngle = new int[bombX.length];

			bombFrame = new int[bombX.length];

			bombBaseX = new int[bombX.length];

			bombBaseY = new int[bombX.length];

			bombVelocity = new int[bombX.length];
		}
		// Tools and coins share the length 3, so one loop frees both pools, and bombs are freed
		// while i is below 2.
		for (byte i = 0; i < toolAngle.length; i++) {
			toolAngle[i] = -1;
			toolFrame[i] = -1;

			coinAngle[i] = -1;
			coinFrame[i] = -1;
			if (i < bombAngle.length) {
				bombAngle[i] = -1;
				bombFrame[i] = -1;
			}
		}
		hitEffectX = new int[3];
		hitEffectY = new int[hitEffectX.length];
		hitEffectTimers = new byte[hitEffectX.length];
		pickupEffectX = new int[3];
		pickupEffectY = new int[pickupEffectX.length];
		pickupEffectTimers = new byte[pickupEffectX.length];
		// Frees every effect slot.
		for (byte i = 0; i < pickupEffectTimers.length; i++) {
			pickupEffectTimers[i] = -1;
			if (i < hitEffectTimers.length) hitEffectTimers[i] = -1;
		}

		levelIndex = level;
	}

	/**
	 * Game loop. It runs until gameThread points at another thread, so replacing or clearing that
	 * field is what stops it. Each pass handles input, updates the current state, then repaints.
	 * Nothing happens while the canvas is hidden, and each such pass waits a frame.
	 */
	public final void run() {

		Thread owner = Thread.currentThread();
		while (owner == gameThread) {
			lastFrameTime = System.currentTimeMillis();
			try {
				if (isShown()) {
					// The pass holds the view's lock up to the repaint, so hideNotify cannot free
					// images amid a frame.
					synchronized (this) {
					// Every 500 shown frames a new ad is requested and the counter restarts at 1,
					// which also restarts the timers that read frameCounter.
					frameCounter++;
					if (frameCounter % 500 == 0) {
						loadAd();
						frameCounter = 1;
					}
					GameView game = this;

					// Process key input
					if (game.transitioning) {
						// A key pressed during a transition is dropped instead of acting
						// afterwards.
						game.pendingKey = 0;
					} else {
						switch (game.state) {
						case GAME_STATE_MENU:
							game.screens.handleKey(game.pendingKey);
							break;

						case GAME_STATE_PLAY:
							if (game.pendingKey == game.keyConfirm) {
								game.pendingKey = 0;
							} else if (game.pendingKey == game.keyCancel) {
								game.transitioning = true;
								game.releaseImages();
								game.screens.selectedItem = 0;
								game.screens.showContinue = true;
								game.screens.reset();
								game.setState(GAME_STATE_MENU);
								game.transitioning = false;
								game.pendingKey = 0;
								game.layoutAdBanner();
							} else if (game.pendingKey == '1') {
								game.playerX -= 1;
							} else if (game.pendingKey == '3') {
								game.playerX += 1;
							} else if (game.pendingKey == '4') {
								// Left steering speeds up while held. With speed 2 the player
								// moves 2 px, then 4, then 6, and so on up to 102 px per frame.
								// While the player is left of screen centre, the playfield scrolls
								// right by throttle, stopping 70 px past playerBaseX.
								if (game.playerImage != null) {
									game.playerDrawX = game.playerDrawX - (2 + game.throttle);
									if (game.playerDrawX < 0) game.playerDrawX = 0;

									game.throttle += game.speed;
									if (game.throttle > 100) game.throttle = 100;
									if ((game.playerDrawX + (game.playerImage.getWidth() >> 1)) < (screenWidth >> 1) && game.playerX < game.playerBaseX + BONUS_EXTRA_DIST) {
										game.playerX += game.throttle;
										if (game.playerX > game.playerBaseX + BONUS_EXTRA_DIST) game.playerX = game.playerBaseX + BONUS_EXTRA_DIST;
									}
								}
							} else if (game.pendingKey == '6') {
								// Mirrors left steering: the player moves right within the screen
								// and, once right of centre, the playfield scrolls left by up to
								// 70 px.
								if (game.playerImage != null) {
									game.playerDrawX = 2 + game.playerDrawX + game.throttle;
									if ((game.playerDrawX + game.playerImage.getWidth()) > screenWidth) game.playerDrawX = screenWidth - game.playerImage.getWidth();
									game.throttle += game.speed;
									if (game.throttle > 100) game.throttle = 100;
									if ((game.playerDrawX + (game.playerImage.getWidth() >> 1)) > (screenWidth >> 1) && game.playerX > game.playerBaseX - BONUS_EXTRA_DIST) {
										game.playerX -= game.throttle;
										if (game.playerX < game.playerBaseX - BONUS_EXTRA_DIST) game.playerX = game.playerBaseX - BONUS_EXTRA_DIST;
									}
								}
							} else if ((game.pendingKey == Canvas.KEY_NUM2) || (game.pendingKey == Canvas.KEY_NUM5)) {
								game.pendingKey = 0;
							}
							break;

						case GAME_STATE_RESULT:
							// Keys are ignored for the first 10 frames of the result screen, so a
							// key held when the run ended does not choose an option.
							if (game.frameCounter > 10) {
								if (game.pendingKey == '5') {
									// The forced repaint shows the pressed look before the result
									// images are dropped; the run then restarts at level 1 through
									// the transition thread.
									if (game.screens.optionCursor == 0) {
										game.screens.pressed = true;
										game.transitioning = true;
										game.pendingKey = 0;
										game.frameCounter = 0;
										game.repaint();
										game.serviceRepaints();
										try {
											Thread.sleep(10);
										} catch (Exception error) {
										}
										game.frameCounter = 10;
										game.menuBackground = null;
										game.distanceLabel = null;
										game.newRecordLabel = null;

										if (game.replayButton != null) {
											game.replayButton.images[0] = null;
											game.replayButton.images[1] = null;
											game.replayButton = null;
										}
										game.levelIndex = 1;
										game.startFinalTransition();
									} else if (game.screens.optionCursor == 1) {
										game.menuBackground = null;
										game.distanceLabel = null;
										game.newRecordLabel = null;
										if (game.replayButton != null) {
											game.replayButton.images[0] = null;
											game.replayButton.images[1] = null;
											game.replayButton = null;
										}
										System.gc();

										game.screens.selectedItem = 1;
										game.screens.showContinue = false;
										game.setState(GAME_STATE_MENU);
									} else if (game.screens.optionCursor == 2 && game.adBanner != null) {
										game.dismissAd();
									}
								} else {
									// '8' moves the cursor down and '2' moves it up, wrapping
									// through 0..2 when a banner exists (the banner being option
									// 2), otherwise through 0..1.
									if (game.pendingKey == '8') {
										if (game.screens.optionCursor >= (game.adBanner != null ? 2 : 1)) {
											game.screens.optionCursor = 0;
										} else {
											game.screens.optionCursor++;
										}
									} else if (game.pendingKey == '2') {
										if (game.screens.optionCursor > 0) {
											game.screens.optionCursor--;
										} else {
											game.screens.optionCursor = (byte)(game.adBanner != null ? 2 : 1);
										}
									}
								}
							}
							game.pendingKey = 0;
							break;

						case GAME_STATE_START:
							// Assigned directly rather than through setState, so play starts with
							// no transition side effects.
							if (game.pendingKey == '5') game.state = GAME_STATE_PLAY;

							game.pendingKey = 0;
							break;
						}
					}
					// Run state-specific logic first, then draw
					switch (state) {
					case GAME_STATE_MENU: {
						// Leave the splash screen after a while and show the main menu
						ScreenManager screenManager = screens;
						switch (screenManager.state) {
						case 0:
							// The splash lasts 60 frames, about 2.4 s at 40 ms per frame; its
							// images are dropped and the first ad request is made.
							if (frameCounter > 60) {
								screenManager.splashImage = null;
								screenManager.loadingImage = null;
								screenManager.setState(1);
								loadAd();
							}
							break;
						}
						break;
					}

					case GAME_STATE_PLAY:

						if (enemyFrames != null) {
							for (byte i = 0; i < enemyCount; i++) {
								// Each pool below follows the same path: a slot with a
								// non-negative angle is live, anything above skyTop falls straight
								// at speed px per frame while tracking the scroll, and at or below
								// skyTop it flies along its angle.
								if (enemyAngle[i] >= 0) {
									// Enemy moving down - descend straight
									if (enemyY[i] < skyTop) {
										enemyY[i] += speed;
										enemyX[i] = enemyBaseX[i] + playerX;
									}

									// Enemy has aligned - fly toward player tilt
									else {
										// Velocity grows each frame by speed, plus the angle term,
										// plus half the frame index, so objects accelerate and
										// speed up further as they come closer.
										enemyVelocity[i] += speed + Math.abs((enemyAngle[i] - 90) / ENEMY_WEAVE_FREQ) + (enemyFrame[i] >> 1);
										// Offsets are velocity times cos and sin of the angle (sin
										// of 90 - angle for cos), shifted right 14 bits to undo
										// the table scale. Example: velocity 100 at angle 60 moves
										// 100*8192 >> 14 = 50 px across and 86 px down. Angles
										// over 90 move left.
										enemyX[i] = enemyBaseX[i] + playerX + ((enemyVelocity[i] * lookupSine(90 - enemyAngle[i])) >> 14);
										enemyY[i] = enemyBaseY[i] + ((
										enemyVelocity[i] * lookupSine(enemyAngle[i])) >> 14);

										// Animate enemy based on depth
										enemyFrame[i] = (enemyY[i] - skyTop) / ((screenHeight - BONUS_HIT_X_OFFSET - skyTop) / enemyFrames.length);
										if ((enemyFrame[i]) >= enemyFrames.length) enemyFrame[i] = enemyFrames.length - 1; else
										if (enemyFrame[i] < 0) enemyFrame[i] = 0;

										// Deactivate if off screen
										if ((enemyY[i] > screenHeight) || (enemyX[i] + enemyFrames[enemyFrame[i]].getWidth()) < 0 || (enemyX[i] - enemyFrames[enemyFrame[i]].getWidth()) > screenWidth) enemyAngle[i] = -1;
									}
								} else {
									// Spawn new enemy at a random spot on the horizon
									enemyX[i] = (playerX + 20) + Math.abs(random.nextInt() % (playfieldWidth - 23 - (enemyFrames[0].getWidth() >> 2)));
									enemyY[i] = skyTop;

									enemyAngle[i] = 90;
									enemyFrame[i] = 0;
									enemyBaseX[i] = enemyX[i] - playerX;

									enemyBaseY[i] = enemyY[i];
									enemyVelocity[i] = 0;
									// Raises the new enemy above any live enemy or bomb closer
									// than 20 + 5*speed px vertically, and repeats because each
									// move can cause a new overlap. At speed 2 the gap is 30, so a
									// neighbour at 58 sends it to 28, which it then falls from
									// straight down.
									boolean separated;
									do {
										separated = true;
										for (byte slot = 0; slot < enemyCount; slot++) {
											if (slot != i && enemyAngle[slot] >= 0 && Math.abs(enemyY[i] - enemyY[slot]) < 20 + speed * 5) {
												enemyY[i] = enemyY[slot] - (20 + speed * 5);
												separated = false;
											}
										}
										for (byte slot = 0; slot < bombAngle.length; slot++) {
											if (bombAngle[slot] >= 0 && Math.abs(enemyY[i] - bombY[slot]) < 20 + speed * 5) {
												enemyY[i] = bombY[slot] - (20 + speed * 5);
												separated = false;
											}
										}
									} while (!separated);

									// Set flight path toward player
									if (Math.abs(enemyX[i] - ((playerX) + (playfieldWidth >> 1))) > 2) {
										if (enemyX[i] < ((playerX) + (playfieldWidth >> 1))) enemyAngle[i] += Math.abs(enemyX[i] - ((playerX) + (playfieldWidth >> 1))); else
										enemyAngle[i] -= Math.abs(enemyX[i] - ((playerX) + (playfieldWidth >> 1)));
									}
									if (enemyAngle[i] > maxTilt) enemyAngle[i] = maxTilt; else
									if (enemyAngle[i] < minTilt) enemyAngle[i] = minTilt;
								}
							}
						}
						if (toolFrames != null) {
							for (byte i = 0; i < toolAngle.length; i++) {
								if (toolAngle[i] >= 0) {
									// Tool moving down - descend straight
									if (toolY[i] < skyTop) {
										toolY[i] += speed;
										toolX[i] = toolBaseX[i] + playerX;
									}

									// Tool has aligned - fly toward player tilt
									else {
										toolVelocity[i] += speed + Math.abs((toolAngle[i] - 90) / ENEMY_WEAVE_FREQ) + (toolFrame[i] >> 1);
										toolX[i] = toolBaseX[i] + playerX + ((toolVelocity[i] * lookupSine(90 - toolAngle[i])) >> 14);
										toolY[i] = toolBaseY[i] + ((toolVelocity[i] * lookupSine(toolAngle[i])) >> 14);

										// Animate tool based on depth
										toolFrame[i] = (toolY[i] - skyTop) / ((screenHeight - BONUS_HIT_X_OFFSET - skyTop) / toolFrames.length);
										if ((toolFrame[i]) >= toolFrames.length) toolFrame[i] = toolFrames.length - 1; else
										if (toolFrame[i] < 0) toolFrame[i] = 0;

										// Deactivate if off screen
										if ((toolY[i] > screenHeight) || (toolX[i] + toolFrames[toolFrame[i]].getWidth()) < 0 || (toolX[i] - toolFrames[toolFrame[i]].getWidth()) > screenWidth) toolAngle[i] = -1;
									}
								} else {
									// Spawn tool conditionally - denser when low on energy
									if ((distanceKm > 15 || energy < 20 || Math.abs(random.nextInt() % 500) == 5) && (Math.abs(random.nextInt() % 50) < 5 || energy < 10)) {
										toolX[i] = (playerX + 10) + Math.abs(random.nextInt() % (playfieldWidth - 30 - (toolFrames[0].getWidth() >> 2)));
										toolY[i] = skyTop;
										toolAngle[i] = 90;
										toolFrame[i] = 0;
										toolBaseX[i] = toolX[i] - playerX;
										toolBaseY[i] = toolY[i];
										toolVelocity[i] = 0;
										// Starting up to 399 px above the horizon delays its
										// arrival; one pass then lifts it 50 + 5*speed px above a
										// nearby enemy or 40 + 5*speed px above a nearby bomb,
										// without rechecking.
										toolY[i] -= Math.abs(random.nextInt() % 400);
										for (byte slot = 0; slot < enemyCount; slot++) {
											if (enemyAngle[slot] >= 0 && Math.abs(toolY[i] - enemyY[slot]) < 50 + speed * 5) toolY[i] = enemyY[slot] - (50 + speed * 5);
										}
										for (byte slot = 0; slot < bombAngle.length; slot++) {
											if (bombAngle[slot] >= 0 && Math.abs(toolY[i] - bombY[slot]) < 40 + speed * 5) toolY[i] = bombY[slot] - (40 + speed * 5);
										}
										if (Math.abs(toolX[i] - ((playerX) + (playfieldWidth >> 1))) > 2) {
											if (toolX[i] < ((playerX) + (playfieldWidth >> 1))) toolAngle[i] += Math.abs(toolX[i] - ((playerX) + (playfieldWidth >> 1))); else
											toolAngle[i] -= Math.abs(toolX[i] - ((playerX) + (playfieldWidth >> 1)));
										}
										if (toolAngle[i] > maxTilt) toolAngle[i] = maxTilt; else
										if (toolAngle[i] < minTilt) toolAngle[i] = minTilt;
									}
								}
							}
						}
						if (coinFrames != null) {
							for (byte i = 0; i < coinAngle.length; i++) {
								if (coinAngle[i] >= 0) {
									// Coin moving down - descend straight
									if (coinY[i] < skyTop) {
										coinY[i] += speed;
										coinX[i] = coinBaseX[i] + playerX;
									}

									// Coin has aligned - fly toward player tilt
									else {
										coinVelocity[i] += speed + Math.abs((coinAngle[i] - 90) / ENEMY_WEAVE_FREQ) + (coinFrame[i] >> 1);
										coinX[i] = coinBaseX[i] + playerX + ((coinVelocity[i] * lookupSine(90 - coinAngle[i])) >> 14);
										coinY[i] = coinBaseY[i] + ((coinVelocity[i] * lookupSine(coinAngle[i])) >> 14);
										// Animate
										coinFrame[i] = (coinY[i] - skyTop) / ((screenHeight - BONUS_HIT_X_OFFSET - skyTop) / coinFrames.length);
										if ((coinFrame[i]) >= coinFrames.length) coinFrame[i] = coinFrames.length - 1; else
										if (coinFrame[i] < 0) coinFrame[i] = 0;

										// Deactivate if off screen
										if ((coinY[i] > screenHeight) || (coinX[i] + coinFrames[coinFrame[i]].getWidth()) < 0 || (coinX[i] - coinFrames[coinFrame[i]].getWidth()) > screenWidth) coinAngle[i] = -1;
									}
								} else if ((distanceKm > 15 || lives < 20 || Math.abs(random.nextInt() % 800) == 5) && (Math.abs(random.nextInt() % 50) < 10 || lives < 10)) {
									// Spawn coin conditionally - denser when low on lives
									coinX[i] = (playerX + 10) + Math.abs(random.nextInt() % (playfieldWidth - 30 - (coinFrames[0].getWidth() >> 2)));
									coinY[i] = skyTop;
									coinAngle[i] = 90;
									coinFrame[i] = 0;
									coinBaseX[i] = coinX[i] - playerX;
									coinBaseY[i] = coinY[i];
									coinVelocity[i] = 0;
									coinY[i] -= Math.abs(random.nextInt() % 800);
									if (Math.abs(coinX[i] - ((playerX) + (playfieldWidth >> 1))) > 2) {
										if (coinX[i] < ((playerX) + (playfieldWidth >> 1))) coinAngle[i] += Math.abs(coinX[i] - ((playerX) + (playfieldWidth >> 1))); else
										coinAngle[i] -= Math.abs(coinX[i] - ((playerX) + (playfieldWidth >> 1)));
									}
									if (coinAngle[i] > maxTilt) coinAngle[i] = maxTilt; else
									if (coinAngle[i] < minTilt) coinAngle[i] = minTilt;
								}
							}
						}
						// Bombs move and spawn only after 4 km, and paint uses the same test to
						// draw them.
						if (distanceKm > 4 && bombFrames != null) {
							for (byte i = 0; i < bombAngle.length; i++) {
								if (bombAngle[i] >= 0) {
									if (bombY[i] < skyTop) {
										bombX[i]= bombBaseX[i] + playerX;
										bombY[i] += speed;
									} else {
										bombVelocity[i] += speed + Math.abs((bombAngle[i] - 90) / ENEMY_WEAVE_FREQ) + (bombFrame[i] >> 1);
										bombX[i] = bombBaseX[i] + playerX + ((bombVelocity[i] * lookupSine(90 - bombAngle[i])) >> 14);
										bombY[i] = bombBaseY[i] + ((bombVelocity[i] * lookupSine(bombAngle[i])) >> 14);
										bombFrame[i] = (bombY[i] - skyTop) / ((screenHeight - BONUS_HIT_X_OFFSET - skyTop) / bombFrames.length);
										if (bombFrame[i] > (bombFrames.length - 1)) bombFrame[i] = bombFrames.length - 1; else
										if (bombFrame[i] < 0) bombFrame[i] = 0;

										// Deactivate if off screen
										if ((bombY[i] > screenHeight) || (bombX[i] + bombFrames[bombFrame[i]].getWidth()) < 0 || ((bombX[i]) > screenWidth)) bombAngle[i] = -1;
									}
								} else {
									// A free bomb slot refills on the next frame with no random
									// gate, up to 199 px above the horizon, and is lifted 40 +
									// 5*speed px above any enemy or other bomb within 50 + 5*speed
									// px. Bombs aim with no 2 px dead zone.
									bombX[i] = (playerX + 20) + Math.abs(random.nextInt() % (playfieldWidth - 25 - (bombFrames[0].getWidth() >> 2)));
									bombY[i] = skyTop;

									bombAngle[i] = 90;
									bombFrame[i] = 0;

									bombBaseX[i] = bombX[i] - playerX;
									bombBaseY[i] = bombY[i];
									bombVelocity[i] = 0;
									bombY[i] -= Math.abs(random.nextInt() % 200);
									for (byte slot = 0; slot < enemyCount; slot++) {
										if (enemyAngle[slot] >= 0 && Math.abs(bombY[i] - enemyY[slot]) < 50 + speed * 5) bombY[i] = enemyY[slot] - (40 + speed * 5);
									}
									for (byte slot = 0; slot < bombAngle.length; slot++) {
										if (slot != i && bombAngle[slot] >= 0 && Math.abs(bombY[i] - bombY[slot]) < 50 + speed * 5) bombY[i] = bombY[slot] - (40 + speed * 5);
									}
									if (bombX[i] < ((playerX) + (playfieldWidth >> 1))) bombAngle[i] += Math.abs(bombX[i] - ((playerX) + (playfieldWidth >> 1))); else
									bombAngle[i] -= Math.abs(bombX[i] - ((playerX) + (playfieldWidth >> 1)));
									if (bombAngle[i] > maxTilt) bombAngle[i] = maxTilt; else
									if (bombAngle[i] < minTilt) bombAngle[i] = minTilt;
								}
							}
						}
						// Each effect shows one frame per pass and frees its slot after the last
						// frame.
						if (pickupFrames != null) {
							for (byte i = 0; i < pickupEffectTimers.length; i++) {
								if (pickupEffectTimers[i] >= 0) {
									pickupEffectTimers[i] += 1;
									if (pickupEffectTimers[i] >= pickupFrames.length) pickupEffectTimers[i] = -1;
								}
							}
						}
						if (hitFrames != null) {
							for (byte i = 0; i < hitEffectTimers.length; i += 1) {
								if (hitEffectTimers[i] >= 0) {
									hitEffectTimers[i] += 1;
									if (hitEffectTimers[i] >= hitFrames.length) hitEffectTimers[i] = -1;
								}
							}
						}
						if (frameCounter % 2 == 0) {
							if (wheelPhase == 0) wheelPhase = 1; else wheelPhase = 0;
						}
						// speed stays at or below 5, so the divisor is at least 1: at speed 2 the
						// propeller steps every 4 frames, at 5 every frame.
						if (propellerFrames != null && ((frameCounter % (6 - speed)) == 0)) {
							propellerIndex++;
							if (propellerIndex >= (propellerFrames.length)) propellerIndex = 0;
							if (wheelIndex == 0) wheelIndex = 1; else wheelIndex = 0;
						}
						// The sprite is repositioned before each pool's test. Objects are offset
						// by half their frame because they are drawn centred. The break handles at
						// most one hit per pool per frame.
						if (playerSprite != null && enemyFrames != null) {
							playerSprite.setPosition(playerDrawX + 20, playerDrawY + 30);
							for (byte i = 0; i < enemyCount; i++) {
								if (enemyAngle[i] >= 0 && playerSprite.collidesWith(enemyFrames[enemyFrame[i]], enemyX[i] - (enemyFrames[enemyFrame[i]].getWidth() >> 1), enemyY[i] - (enemyFrames[enemyFrame[i]].getHeight() >> 1), true)) {
									enemyAngle[i] = -1;
									lives--;
									hitFlash = true;
									midlet.playSound(0);
									midlet.vibrate();
									frameCounter = 0;
									// setState(RESULT) frees the frame arrays, so the pickup,
									// bonus and bomb blocks below skip themselves by their null
									// checks in this same pass.
									if (lives <= 0) {
										lives = 0;

										setState(GAME_STATE_RESULT);
										layoutAdBanner();
									}
									// The first free effect slot is used; if all 3 are busy, the
									// hit shows no effect.
									byte slot = 0;
									while (true) {
										if (slot >= hitEffectTimers.length) break;
										if (hitEffectTimers[slot] == -1) {
											hitEffectX[slot] = enemyX[i] - BONUS_HIT_X_OFFSET;
											hitEffectY[slot] = enemyY[i];
											hitEffectTimers[slot] = 0;
											break;
										}
										slot++;
									}
									break;
								}
							}
						}
						if (playerSprite != null && toolFrames != null) {
							playerSprite.setPosition(playerDrawX + 20, playerDrawY + 30);
							for (byte i = 0; i < toolAngle.length; i++) {
								if (toolAngle[i] >= 0 && playerSprite.collidesWith(toolFrames[toolFrame[i]], toolX[i] - (toolFrames[toolFrame[i]].getWidth() >> 1), toolY[i] - (toolFrames[toolFrame[i]].getHeight() >> 1), true)) {
									toolAngle[i] = -1;
									// Energy is capped, e.g. 38 + 4 = 42 becomes 40.
									energy += 4;
									midlet.playSound(1);
									if (energy > 40) energy = 40;
									byte slot = 0;
									while (true) {
										if (slot >= pickupEffectTimers.length) break;
										if (pickupEffectTimers[slot] == -1) {
											pickupEffectX[slot] = toolX[i];
											pickupEffectY[slot] = toolY[i];
											pickupEffectTimers[slot] = 0;
											break;
										}
										slot++;
									}
									break;
								}
							}
						}
						if (playerSprite != null && coinFrames != null) {
							playerSprite.setPosition(playerDrawX + 20, playerDrawY + 30);
							for (byte i = 0; i < coinAngle.length; i++) {
								if (coinAngle[i] >= 0 && playerSprite.collidesWith(coinFrames[coinFrame[i]], coinX[i] - (coinFrames[coinFrame[i]].getWidth() >> 1), coinY[i] - (coinFrames[coinFrame[i]].getHeight() >> 1), true)) {
									coinAngle[i] = -1;
									System.out.println("CollisionWithTool");
									// Lives are capped at 20.
									lives++;
									midlet.playSound(1);
									if (lives > 20) lives = 20;

									byte slot = 0;
									while (true) {
										if (slot >= pickupEffectTimers.length) break;
										if (pickupEffectTimers[slot] == -1) {
											pickupEffectX[slot] = coinX[i];
											pickupEffectY[slot] = coinY[i];
											pickupEffectTimers[slot] = 0;
											break;
										}
										slot++;
									}
									break;
								}
							}
						}
						if (playerSprite != null && bombFrames != null) {
							playerSprite.setPosition(playerDrawX + 20, playerDrawY + 30);
							for (byte i = 0; i < bombAngle.length; i++) {
								if (bombAngle[i] >= 0 && playerSprite.collidesWith(bombFrames[bombFrame[i]], bombX[i] - (bombFrames[bombFrame[i]].getWidth() >> 1), bombY[i] - (bombFrames[bombFrame[i]].getHeight() >> 1), true)) {
									bombAngle[i] = -1;
									lives--;
									hitFlash = true;
									midlet.playSound(0);
									midlet.vibrate();
									frameCounter = 0;
									if (lives <= 0) {
										lives = 0;
										setState(GAME_STATE_RESULT);
										layoutAdBanner();
									}
									byte slot = 0;
									while (true) {
										if (slot >= hitEffectTimers.length) break;
										if (hitEffectTimers[slot] == -1) {
											// The bomb's crash effect is placed 30 px to the right
											// of it.
											hitEffectX[slot] = bombX[i] + 30;
											hitEffectY[slot] = bombY[i];
											hitEffectTimers[slot] = 0;
											break;
										}
										slot++;
									}
									break;
								}
							}
						}
						// Energy drains by 1 every 64 frames. From 40 that is 2560 frames, about
						// 102 s at 40 ms per frame, without pickups. A hit that took the last life
						// has already ended the run in this frame, so it drains no more.
						if ((frameCounter & 63) == 0 && state == GAME_STATE_PLAY) {
							// Hits zero frameCounter, so each hit restarts the 64-frame wait
							// before the next drain.
							energy--;
							if (energy <= 0) {
								energy = 0;
								setState(GAME_STATE_RESULT);
								layoutAdBanner();
							}
						}
						// Clears the flash once more than 3 frames have passed since the last hit
						// zeroed the counter.
						if (frameCounter > 3)
						hitFlash = false;
						// At 40 ms per frame, speed 2 or 3 adds a metre every second frame, so 1
						// km takes about 80 s; speed 4 or 5 adds one every frame, about 40 s.
						if (speed <= 3) frameDivider = 2;
						else if (speed == 4) frameDivider = 1; else frameDivider = 0;
						if (frameDivider == 0 || frameDivider > 0 && frameCounter % frameDivider == 0) {
							distanceM = distanceM + 1;
							if (distanceM >= 1000) {
								distanceM = 0;
								distanceKm = distanceKm + 1;

								// Enemy count is 2 + km/4, so the 4 set by initLevel drops to 2 at
								// the first kilometre, returns to 4 at 8 km and reaches the cap of
								// 15 at 52 km.
								enemyCount = (byte)(2 + (distanceKm / 4));
								if (enemyCount > enemyAngle.length) enemyCount = (byte)enemyAngle.length;
								// The flip is tested before the change. Starting with wind right,
								// speed goes 3, 4, 5 at 5, 10 and 15 km and stays 5 at 20; at 25
								// km the wind turns and speed drops to 4, reaching 2 at 35 km.
								if ((distanceKm % WIND_SHIFT_INTERVAL) == 0) windRight = !windRight;
								if ((distanceKm % WIND_CHANGE_DISTANCE) == 0) {
									if (windRight) {
										if (speed < WIND_CHANGE_DISTANCE)
										speed++;
									} else if (speed > 2) speed--;
								}
							}
						}
						break;
					}
					}
					repaint();
					// Timing: calculate elapsed time and sleep remainder (target ~40ms per frame)
					lastFrameTime = System.currentTimeMillis() - lastFrameTime;
					if (lastFrameTime < 40) Thread.sleep(40 - lastFrameTime);
				} else Thread.sleep(40);
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
	}

	/**
	 * Anchor 20 is TOP|LEFT and 3 is HCENTER|VCENTER, the standard MIDP Graphics constants.
	 */
	public final void paint(Graphics targetGraphics) {
		// Skip paint while transitioning
		if (transitioning && frameCounter > 3) {
			if (state == GAME_STATE_START && screens.menuBackground != null) {
				screens.menuBackground = null;
				System.gc();
			}
			return;
		} else {
			targetGraphics.setClip(0, 0, canvasWidth, canvasHeight);
			// Blue game background
			targetGraphics.setColor(4758998);
			targetGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
			switch (state) {
			case GAME_STATE_MENU: {  // Main menu screens (splash/menu/settings/help)
				Graphics destination = targetGraphics;
				ScreenManager screenManager = screens;
				// ---------- Set default font ----------
				destination.setFont(screenManager.font);
				// ---------- Draw screen background and buttons based on current screen ----------
				switch (screenManager.state) {
				case 0:	  // Splash screen with fade fill
					// The first 40 frames show the loading image on white; after that the splash
					// stays until the loop leaves it at frame 60.
					if (frameCounter < 40) {
						destination.setColor(16777215);
						destination.fillRect(0, 0, screenManager.screenWidth, screenManager.screenHeight);
						destination.drawImage(screenManager.loadingImage, screenManager.screenWidth >> 1, screenManager.screenHeight >> 1, 3);
					} else {
						destination.drawImage(screenManager.splashImage, 0, 0, 20);
					}
					break;

				case 1: // Main menu buttons with selection highlight
					destination.drawImage(screenManager.menuBackground, 0, 0, 20);
					destination.drawImage(screenManager.menuBox, screenManager.screenWidth - 182, screenManager.screenHeight - screenManager.menuBox.getHeight(), 20);
					if (screenManager.showContinue) screenManager.continueItem.draw(destination);
					screenManager.playItem.draw(destination);
					screenManager.optionsItem.draw(destination);
					screenManager.helpItem.draw(destination);
					screenManager.aboutItem.draw(destination);
					screenManager.exitItem.draw(destination);
					// Flash the selected button using state toggle
					switch (screenManager.selectedItem) {
					case 0:
						if (screenManager.showContinue && screenManager.continueItem.state == 0) {
							screenManager.continueItem.state = 1;
							screenManager.continueItem.draw(destination);
							screenManager.continueItem.state = 0;
						}
						break;

					case 1:
						if (screenManager.playItem.state == 0) {
							screenManager.playItem.state = 1;
							screenManager.playItem.draw(destination);
							screenManager.playItem.state = 0;
						}
						break;

					case 2:
						if (screenManager.optionsItem.state == 0) {
							screenManager.optionsItem.state = 1;
							screenManager.optionsItem.draw(destination);
							screenManager.optionsItem.state = 0;
						}
						break;

					case 3:
						if (screenManager.helpItem.state == 0) {
							screenManager.helpItem.state = 1;
							screenManager.helpItem.draw(destination);
							screenManager.helpItem.state = 0;
						}
						break;

					case 4:
						if (screenManager.aboutItem.state == 0) {
							screenManager.aboutItem.state = 1;
							screenManager.aboutItem.draw(destination);
							screenManager.aboutItem.state = 0;
						}
						break;

					case 5:
						if (screenManager.exitItem.state == 0) {
							screenManager.exitItem.state = 1;
							screenManager.exitItem.draw(destination);
							screenManager.exitItem.state = 0;
						}
						break;
					}
					break;

				case 3:	  // Settings screen with sound/vibrate toggles
					destination.drawImage(screenManager.menuBackground, 0, 0, 20);
					destination.drawImage(screenManager.optionsBox, screenManager.screenWidth - screenManager.optionsBox.getWidth() - 2, 57, 20);
					destination.drawImage(screenManager.optionsHeading, screenManager.screenWidth - 165, 52, 20);
					if (screenManager.soundOn) screenManager.soundOnItem.draw(destination); else
					screenManager.soundOffItem.draw(destination);
					if (screenManager.vibrateOn) screenManager.vibrateOnItem.draw(destination); else
					screenManager.vibrateOffItem.draw(destination);
					// Flash selected toggle
					if (screenManager.optionCursor == 0) {
						if (screenManager.soundOn) {
							if (screenManager.soundOnItem.state == 0) {
								screenManager.soundOnItem.state = 1;
								screenManager.soundOnItem.draw(destination);
								screenManager.soundOnItem.state = 0;
							}
						} else if (screenManager.soundOffItem.state == 0) {
							screenManager.soundOffItem.state = 1;
							screenManager.soundOffItem.draw(destination);
							screenManager.soundOffItem.state = 0;
						}
					} else if (screenManager.optionCursor == 1) {
						if (screenManager.vibrateOn) {
							if (screenManager.vibrateOnItem.state == 0) {
								screenManager.vibrateOnItem.state = 1;
								screenManager.vibrateOnItem.draw(destination);
								screenManager.vibrateOnItem.state = 0;
							}
						} else if (screenManager.vibrateOffItem.state == 0) {
							screenManager.vibrateOffItem.state = 1;
							screenManager.vibrateOffItem.draw(destination);
							screenManager.vibrateOffItem.state = 0;
						}
					}
					screenManager.homeItem.draw(destination);
					break;

				case 4:	   // Help/instructions screen with scrollable text
					destination.drawImage(screenManager.backgroundImage, 0, 0, 20);
					destination.drawImage(screenManager.helpBox, screenManager.screenWidth >> 1, (screenManager.screenHeight >> 1) + 13 + 10, 3);
					// Draw scrollable instructions text
					destination.drawImage(screenManager.helpHeading, screenManager.screenWidth - screenManager.helpHeading.getWidth() >> 1, 54, 20);
					// Text is clipped to the scroller rectangle and drawn starting at scrollY,
					// which falls below y as the text scrolls up.
					destination.setClip(screenManager.helpScroller.x, screenManager.helpScroller.y, screenManager.helpScroller.width, screenManager.helpScroller.height);
					destination.setColor(0);
					destination.setFont(TextUtil.defaultFont);
					TextUtil.drawWrapped(screenManager.helpScroller.text, destination, screenManager.helpScroller.originX, screenManager.helpScroller.scrollY, screenManager.helpScroller.width, 0);
					destination.setClip(0, 0, screenManager.screenWidth, screenManager.screenHeight);
					// up
					if (screenManager.helpScroller.scrollY < screenManager.helpScroller.y) {
						destination.drawImage(screenManager.upArrow, screenManager.screenWidth >> 1, screenManager.screenHeight - 20, 3);
					}

					// down
					if (screenManager.helpScroller.scrollY + (screenManager.helpLineCount * TextUtil.lineHeight - screenManager.helpScroller.height) > screenManager.helpScroller.y) {
						destination.drawImage(screenManager.downArrow, screenManager.screenWidth >> 1, screenManager.screenHeight - 9, 3);
					}
					screenManager.homeItem.draw(destination);
					break;

				case 5:	 // About screen
					destination.drawImage(screenManager.menuBackground, 0, 0, 20);
					destination.drawImage(screenManager.optionsBox, 139, 58, 20);
					destination.drawImage(screenManager.aboutHeading, screenManager.screenWidth - 183 + 18, 51, 20);
					destination.drawImage(screenManager.aboutScreen, 230, 145, 3);
					screenManager.homeItem.draw(destination);
					break;
				}
				// Draw the vserv ad banner on every menu screen but the splash,
				// highlighted when it is the selected item.
				if (adBanner != null) {
					if (screens.state != 0) {
						adBanner.draw(targetGraphics);
						// The banner is highlighted when the menu selection is 6, on the help and
						// about screens, or at settings cursor 2.
						if (screens.selectedItem == 6 || screens.state == 5 || screens.state == 4 || screens.optionCursor == 2 && screens.state == 3) {
							if (adBanner.state == 0) {
								adBanner.state = 1;
								adBanner.draw(targetGraphics);
								adBanner.state = 0;
							}
						}
					}
				}
				break;
			}

			case GAME_STATE_START:   // Level transition screen
				// While transitioning, the start screen shows the menu background and the logo
				// centred in the right 150 px, then returns; otherwise it falls through and draws
				// the play scene under the start prompt.
				if (transitioning) {
					targetGraphics.drawImage(screens.menuBackground, 0, 0, 20);
					int midX = screenWidth - 150 + ((150 - screens.logoImage.getWidth()) >> 1);
					targetGraphics.drawImage(screens.logoImage, midX, screenHeight >> 1, 3);
					return;
				}
			case GAME_STATE_PLAY: // Active gameplay screen
			case GAME_STATE_LINK: // Same rendering as play
				// Draw the game elements (background, sprites, HUD)
				targetGraphics.setFont(font);
				targetGraphics.setClip(0, 0, screenWidth, screenHeight);
				if (background != null) {
					targetGraphics.drawImage(background, 0, 0, 20);
					targetGraphics.drawImage(wheelFrames[wheelIndex], playerX - playerBaseX - 28, skyTop, 20);
					targetGraphics.drawImage(leftWheelFrames[wheelPhase], (playerX - leftWheelFrames[0].getWidth()) + 20, skyTop, 20);
					targetGraphics.drawImage(rightWheelFrames[wheelPhase], playerX + playfieldWidth + 5, skyTop, 20);
					if (enemyFrames != null) {
						// One index walks all pools at once, drawing bombs, enemies, pickups,
						// bonuses, then effects, and stops at the first index past every pool.
						// Objects still above skyTop are not drawn.
						for (byte i = 0; i < 50; i++) {
							boolean more = false;
							if (distanceKm > 4 && i < bombAngle.length) {
								if (bombAngle[i] >= 0 && bombFrame[i] >= 0) {
									if (bombY[i] >= skyTop) targetGraphics.drawImage(bombFrames[bombFrame[i]], bombX[i], bombY[i], 3);
								}
								more = true;
							}
							if (i < enemyCount) {
								if (enemyAngle[i] >= 0 && enemyFrame[i] >= 0) {
									if (enemyY[i] >= skyTop) targetGraphics.drawImage(enemyFrames[enemyFrame[i]], enemyX[i], enemyY[i], 3);
								}
								more = true;
							}
							if (i < toolAngle.length) {
								if (toolAngle[i] >= 0 && toolFrame[i] >= 0) {
									if (toolY[i] >= skyTop) targetGraphics.drawImage(toolFrames[toolFrame[i]], toolX[i], toolY[i], 3);
								}
								more = true;
							}
							if (i < coinAngle.length) {
								if (coinAngle[i] >= 0 && coinFrame[i] >= 0) {
									if (coinY[i] >= skyTop) targetGraphics.drawImage(coinFrames[coinFrame[i]], coinX[i], coinY[i], 3);
								}
								more = true;
							}
							if (i < hitEffectTimers.length) {
								if (hitEffectTimers[i] >= 0) {
									targetGraphics.drawImage(hitFrames[hitEffectTimers[i]], hitEffectX[i], hitEffectY[i], 3);
								}
								more = true;
							}
							if (i < pickupEffectTimers.length) {
								if (pickupEffectTimers[i] >= 0) {
									targetGraphics.drawImage(pickupFrames[pickupEffectTimers[i]], pickupEffectX[i], pickupEffectY[i], 3);
								}
								more = true;
							}
							if (!more) break;
						}
					}
					if (playerImage != null) {
						// The shake offsets the player by random.nextInt() % 5, that is -4..4 px.
						if (hitFlash && state == GAME_STATE_PLAY) targetGraphics.drawImage(playerImage, playerDrawX - random.nextInt() % 5, playerDrawY, 20); else
						targetGraphics.drawImage(playerImage, playerDrawX, playerDrawY, 20);
					}
					if (propellerFrames != null) targetGraphics.drawImage(propellerFrames[propellerIndex], playerDrawX - 37, playerDrawY + 22, 20);
					if (scoreFrame != null) {
						targetGraphics.drawImage(livesIcon, 2, 2, 20);
						targetGraphics.drawImage(energyIcon, 2, 2 + livesIcon.getHeight() + 2, 20);

						// Draw lives gauge in HUD top-left
						if (lives < 3) {
							if ((frameCounter & 1) == 0) {
								for (byte i = 0; i < 20; i++) if (i < lives) targetGraphics.drawImage(filledCell, 38 + (i << 2), 4, 20); else targetGraphics.drawImage(emptyCell, 38 + (i << 2), 4, 20);
							}
						} else {
							for (byte i = 0; i < 20; i++) if (i < lives) targetGraphics.drawImage(filledCell, 38 + (i << 2), 4, 20); else targetGraphics.drawImage(emptyCell, 38 + (i << 2), 4, 20);
						}

						// Draw energy gauge in HUD top-left
						if (energy < 3) {
							if ((frameCounter & 1) == 0) {
								for (byte i = 0; i < 20; i++) if (i < (energy) >> 1) targetGraphics.drawImage(filledCell, 38 + (i << 2), 2 + livesIcon.getHeight() + 2 + 2, 20); else targetGraphics.drawImage(emptyCell, 38 + (i << 2), 2 + livesIcon.getHeight() + 2 + 2, 20);
							}
						} else {
							for (byte i = 0; i < 20; i++) if (i < (energy) >> 1) targetGraphics.drawImage(filledCell, 38 + (i << 2), 2 + livesIcon.getHeight() + 2 + 2, 20); else targetGraphics.drawImage(emptyCell, 38 + (i << 2), 2 + livesIcon.getHeight() + 2 + 2, 20);
						}
						targetGraphics.setClip(0, 0, screenWidth, screenHeight);
						targetGraphics.drawImage(scoreFrame, ((screenWidth - scoreFrame.getWidth()) >> 1) + 96, 9, 20);
						// Only values under 10 get a leading zero: 3 km 5 m shows as 03:05, but 3
						// km 250 m as 03:250.
						if (this.distanceKm < 10) timeText = "0" + this.distanceKm + ":"; else
						timeText = "" + this.distanceKm + ":";
						if (this.distanceM < 10) timeText += "0" + this.distanceM; else
						timeText += "" + this.distanceM;
						this.textRenderer.drawText(timeText, targetGraphics, (screenWidth >> 1) - 14 + 96, 13, 1);
						// The suffix is placed after the text at half of 9 px per character, e.g.
						// 27 px for a six-character string.
						targetGraphics.drawImage(scoreSuffix, ((screenWidth >> 1) - 14 + 96) + (timeText.length() * 9 >> 1), 13, 20);
					}
					targetGraphics.setClip(0, 0, screenWidth, screenHeight);
					if (state == GAME_STATE_START) {
						if (!(this.screens.pressed)) targetGraphics.drawImage(normalImage, screenWidth >> 1, screenHeight >> 1, 3); else
						targetGraphics.drawImage(pressedImage, screenWidth >> 1, screenHeight >> 1, 3);
					}
					// The menu button must already exist whenever the play scene is drawn.
					menuButton.draw(targetGraphics);
				}
				break;

			case GAME_STATE_RESULT: {// Result screen
				if (menuBackground != null) {
					if (resultKm < 10) timeText = "0" + resultKm + ":"; else
					timeText = "" + resultKm + ":";
					if (resultM < 10) timeText += "0" + resultM; else
					timeText += "" + resultM;
					// The layout depends on newRecord: the label and distance sit higher (70 and
					// 98 instead of 84 and 118) to make room for the record label.
					targetGraphics.drawImage(menuBackground, screenWidth >> 1, screenHeight >> 1, 3);
					if (newRecord) {
						targetGraphics.drawImage(distanceLabel, 119, 70, 20);
						textRenderer.drawLabel(timeText, targetGraphics, screenWidth - 118 - (this.kmLabelImage.getWidth() >> 1), 98, 1);
						targetGraphics.drawImage(kmLabelImage, (screenWidth - 118 - (this.kmLabelImage.getWidth() >> 1)) + (timeText.length() * 11 >> 1) + 2, 98, 20);
						targetGraphics.drawImage(newRecordLabel, screenWidth - 189, 118, 20);
					} else {
						targetGraphics.drawImage(distanceLabel, 119, 84, 20);
						textRenderer.drawLabel(timeText, targetGraphics, screenWidth - 118 - (kmLabelImage.getWidth() >> 1), 118, 1);
						targetGraphics.drawImage(kmLabelImage, (screenWidth - 118 - (this.kmLabelImage.getWidth() >> 1)) + (timeText.length() * 11 >> 1) + 2, 118, 20);
					}
					// Once replay is chosen, the logo covers the buttons; they only appear after
					// 10 frames, matching the input delay.
					if (transitioning) {
						targetGraphics.drawImage(screens.logoImage, replayButton.x + 30, replayButton.y, 20);
					} else if (frameCounter > 10) {
						replayButton.draw(targetGraphics);
						menuButton.draw(targetGraphics);
						// Flash selected button (play again or menu) via state toggle
						if (screens.optionCursor == 0) {
							if (replayButton.state == 0) {
								replayButton.state = 1;
								replayButton.draw(targetGraphics);
								replayButton.state = 0;
							}
						} else if (screens.optionCursor == 1) {
							if (menuButton.state == 0) {
								menuButton.state = 1;
								menuButton.draw(targetGraphics);
								menuButton.state = 0;
							}
						}
					}
				}
				break;
			}
			}
		}
		// Draw ad banner on the result screen (GAME_STATE_RESULT), so ads appear in results
		if (adBanner != null && state == GAME_STATE_RESULT) {
			adBanner.draw(targetGraphics);
			if (screens.optionCursor == 2 && adBanner.state == 0) {
				adBanner.state = 1;
				adBanner.draw(targetGraphics);
				adBanner.state = 0;
			}
		}
	}

	/**
	 * Maps raw codes onto internal keys: several raw values per key, then the device's game
	 * actions for the D-pad and fire. The last translated key overwrites pendingKey, so the loop
	 * sees one key per frame.
	 */
	protected final void keyPressed(int keyCode) {
		GameView game = this;
		// Ignore all input while a screen transition is in progress
		if (!game.transitioning) {
			// Map physical keys to internal key codes

			// ---- Confirm / OK key ----
			if (Math.abs(keyCode) == 6 || keyCode == 113 || keyCode == 81) {
				keyCode = game.keyConfirm;
			} // ---- Cancel / Back key ----
			else if (Math.abs(keyCode) == 7 || keyCode == 112 || keyCode == 80) {
				keyCode = game.keyCancel;
			} else {
				// ---- Number keys 1-9 ----
				if (keyCode == '1' || keyCode == 114 || keyCode == 82) {
					keyCode = '1';
				} else if (keyCode == '2' || keyCode == 116 || keyCode == 84) {
					keyCode = '2';
				} else if (keyCode == '3' || keyCode == 121 || keyCode == 89) {
					keyCode = '3';
				} else if (keyCode == '4' || keyCode == 102 || keyCode == 70) {
					keyCode = '4';
				} else if (keyCode == '5' || keyCode == 103 || keyCode == 71) {
					keyCode = '5';
				} else if (keyCode == '6' || keyCode == 104 || keyCode == 72) {
					keyCode = '6';
				} else if (keyCode == '7' || keyCode == 118 || keyCode == 86) {
					keyCode = '7';
				} else if (keyCode == '8' || keyCode == 98 || keyCode == 66) {
					keyCode = '8';
				} else if (keyCode == '9' || keyCode == 110 || keyCode == 78) {
					keyCode = '9';
				} else if (keyCode == '*' || keyCode == 117 || keyCode == 85) {
					// Asterisk - kept during gameplay, ignored elsewhere
					if (game.state == GAME_STATE_PLAY) {
						keyCode = '*';
					} else {
						keyCode = 0;
					}
				} else if (keyCode == '#' || keyCode == 106 || keyCode == 74) {
					// Hash key - ignore entirely
					keyCode = 0;
				} else {
					// ---- Fall back to game action mapping for D-pad / softkeys ----
					switch (game.getGameAction(keyCode)) {
					case UP:
						keyCode = '2';
						break;

					case LEFT:
						keyCode = '4';
						break;

					case RIGHT:
						keyCode = '6';
						break;

					case DOWN:
						keyCode = '8';
						break;

					case FIRE:
						keyCode = '5';
						break;

					// Unmapped keys return early, so an earlier steering key keeps acting.
					default:
						// Unmapped keys leave the pending key unchanged
						return;
					}
				}
			}
			game.pendingKey = keyCode;
		}
	}

	/**
	 * Zeroing throttle means the next press starts at the slowest step again.
	 */
	protected final void keyReleased(int keyCode) {
		// Reset throttle and clear key on release
		throttle  = 0;
		pendingKey = 0;
	}

	/**
	 * Repeats count as presses, refreshing pendingKey while a key is held.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * A press only sets selection state or queues steering; menu and result actions happen on
	 * release.
	 */
	protected final void pointerPressed(int x, int y) {
		// Block touch input during screen transitions
		if (!transitioning) {
			boolean consumed = false;
			switch (state) {
			case GAME_STATE_MENU: {								  // Menu screen - handle button hit testing
				int touchY = y;
				int touchX = x;
				ScreenManager screenManager = screens;
				boolean buttonHit = false;
				switch (screenManager.state) {
				case 1:
					// Items are tested in screen order, and the first that reports a hit sets
					// selectedItem.
					if (screenManager.showContinue && (buttonHit = screenManager.continueItem.pressedAt(touchX, touchY))) {
						screenManager.selectedItem = 0;
					}
					if (!buttonHit) {
						boolean buttonHit2;
						if (!(buttonHit = screenManager.playItem.pressedAt(touchX, touchY))) {
							if (!(buttonHit2 = screenManager.optionsItem.pressedAt(touchX, touchY))) {
								if (!(buttonHit2 = screenManager.helpItem.pressedAt(touchX, touchY))) {
									if (!(buttonHit2 = screenManager.aboutItem.pressedAt(touchX, touchY))) {

										if (buttonHit2 = screenManager.exitItem.pressedAt(touchX, touchY)) {
											screenManager.selectedItem = 5;
										}
									} else {
										screenManager.selectedItem = 4;
									}
								} else {
									screenManager.selectedItem = 3;
								}
							} else {
								screenManager.selectedItem = 2;
							}
						} else {
							screenManager.selectedItem = 1;
						}
					}
					break;

				case 3:
					// buttonHit3 ends up holding only the vibrate toggle's result, so homeItem is
					// tested unless the vibrate toggle was hit.
					boolean buttonHit3;
					if (screenManager.soundOn) {
						if (buttonHit3 = screenManager.soundOnItem.pressedAt(touchX, touchY)) {
							screenManager.optionCursor = 0;
						}
					} else {

						if (buttonHit3 = screenManager.soundOffItem.pressedAt(touchX, touchY)) {
							screenManager.optionCursor = 0;
						}
					}
					if (screenManager.vibrateOn) {
						if (buttonHit3 = screenManager.vibrateOnItem.pressedAt(touchX, touchY)) {
							screenManager.optionCursor = 1;
						}
					} else if (buttonHit3 = screenManager.vibrateOffItem.pressedAt(touchX, touchY)) {
						screenManager.optionCursor = 1;
					}
					if (!buttonHit3) screenManager.homeItem.pressedAt(touchX, touchY);
					break;

				case 4:
					boolean buttonHit4;
					// A press that misses both home and the scroller but lands in the right 30 px
					// within the scroller's height starts a drag from that y.
					if (!(buttonHit4 = screenManager.homeItem.pressedAt(touchX, touchY)) && !(buttonHit4 = screenManager.helpScroller.pressedAt(touchX, touchY)) && touchX > screenManager.screenWidth - 30 && touchY > screenManager.helpScroller.y && touchY < screenManager.helpScroller.y + screenManager.helpScroller.height) {
						screenManager.helpScroller.dragStartY = touchY;
					}
					break;

				case 5:
					screenManager.homeItem.pressedAt(touchX, touchY);
					break;
				}
				break;
			}

			case GAME_STATE_PLAY:// Active gameplay - tap left/right side to move player
				// A tap left of the player's centre queues left steering and one right of it
				// queues right; a tap exactly at the centre does nothing. The key stays set until
				// release, so holding keeps steering.
				if (!(consumed = menuButton.pressedAt(x, y)) && playerImage != null) {
					if (x < playerDrawX + (playerImage.getWidth() >> 1)) pendingKey = '4'; else
					if (x > playerDrawX + (playerImage.getWidth() >> 1)) {
						pendingKey = '6';
					}
				}
				break;

			case GAME_STATE_RESULT:	  										// Result screen - check touch on action buttons
				if (!(consumed = replayButton.pressedAt(x, y))) {
					if ((consumed = menuButton.pressedAt(x, y))) screens.optionCursor = 1;
				} else {
					screens.optionCursor = 0;
				}
				break;
			}
			// Outside play, an unconsumed press goes to the banner, except on the splash screen.
			if (!consumed && state != GAME_STATE_PLAY) {
				if (screens.state != 0 && adBanner != null) adBanner.pressedAt(x, y);
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		// Reset throttle and block input during transitions
		throttle  = 0;
		GameView game = this;
		if (!game.transitioning) {
			boolean consumed = false;
			switch (game.state) {
			case GAME_STATE_MENU:
				// Menu - handle button release
				game.screens.handlePointer(x, y);
				break;

			// Releasing on the menu button queues cancel, which the loop turns into abandoning the
			// run.
			case GAME_STATE_PLAY:
				// Game - stop moving; menu button goes back to the menu
				game.pendingKey = 0;
				game.throttle = 0;
				if (consumed = game.menuButton.hit(x, y)) game.pendingKey = game.keyCancel;
				break;

			case GAME_STATE_RESULT:
				// Result screen - handle button tap (replay or back)
				if (consumed = game.replayButton.hit(x, y)) {
					game.pendingKey = '5';

				} else {
					// Releasing on either result button queues '5'. Which action happens depends
					// on the optionCursor set when the touch was pressed.
					if (consumed = game.menuButton.hit(x, y)) game.pendingKey = '5';
				}
				break;

			case GAME_STATE_START:
				// Start screen - tap to proceed to gameplay
				game.pendingKey = '5';
				break;
			}
			// Only taps that no game button took can reach the banner.
			if (!consumed && game.state != GAME_STATE_PLAY) {
				if (game.screens.state != 0) game.handleAdTap(x, y);
			}
		}
	}

	/**
	 * Scrolls the help text by the drag delta since the last event, clamped between y and y minus
	 * the overflow. Example: y 80 with 50 px overflow keeps scrollY in 30..80.
	 */
	protected final void pointerDragged(int x, int y) {
		// Block dragging during transitions
		if (!transitioning) {
			switch (state) {
			case GAME_STATE_MENU:
				// Scrolling on help screen - update scroll position
				int touchY = y;
				ScreenManager screenManager = screens;
				if (screens.state == 4 && screenManager.helpScroller.scrollable && screenManager.helpScroller.state == 1) {
					screenManager.helpScroller.scrollY += touchY - screenManager.helpScroller.dragStartY;
					screenManager.helpScroller.dragStartY = touchY;
					if (screenManager.helpScroller.scrollY > screenManager.helpScroller.y) screenManager.helpScroller.scrollY = screenManager.helpScroller.y; else
					if (screenManager.helpScroller.scrollY < screenManager.helpScroller.y - (screenManager.helpLineCount * TextUtil.lineHeight - screenManager.helpScroller.height)) {
						screenManager.helpScroller.scrollY = screenManager.helpScroller.y - (screenManager.helpLineCount * TextUtil.lineHeight - screenManager.helpScroller.height);
					}
				}
				break;
			}
		}
	}

	/**
	 * Reacts only in play: the run is abandoned, settings are saved, images are freed and the menu
	 * returns with Continue offered. Other states are left as they are.
	 */
	protected final void hideNotify() {
		// It waits for a play pass to end, and for no other: a result pass may wait in
		// serviceRepaints for the thread that calls this. That pass may have ended the run.
		if (state == GAME_STATE_PLAY) synchronized (this) {
		// Checked again inside the lock because the pass it waited for may have changed the state.
		if (state == GAME_STATE_PLAY) {
			screens.saveSettings();
			transitioning = true;
			releaseImages();
			screens.selectedItem = 0;
			screens.showContinue = true;
			screens.reset();
			setState(GAME_STATE_MENU);
			transitioning = false;
			layoutAdBanner();
		}
		}
	}

}
