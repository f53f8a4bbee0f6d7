import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's full-screen canvas and its loop. Menus are GameScreen's; this class starts them,
 * feeds them keys, pointer and time, and plays the levels. Values are 16.16 fixed point where
 * the physics is concerned.
 */
public final class GameScreen2 extends Canvas implements Runnable
{
	static int screenWidth;
	static int screenHeight;
	// World units to pixels: 48 units span the screen's width. cameraScale is the inverse.
	static int worldScale;
	static int cameraScale;
	// Pixel distances laid out for a 320-pixel-high screen are scaled by this.
	static int rowScale;
	// Angles in 16.16 radians times angleScale >> 12 index the tables, 16 entries a radian;
	// fullTurn is the index of one whole turn.
	static final int angleScale = 65536;
	static final int fullTurn = 6588397;
	static final int[] sinTable = new int[(fullTurn >> 16) + 1];
	static final int[] cosTable = new int[(fullTurn >> 16) + 1];
	static final Vertex[] vertices = { new Vertex(), new Vertex(), new Vertex(), new Vertex() };
	static final Mat22 cameraTransform = new Mat22();

	// Scratch objects and switches of the physics step (ObjectList, ClothSolver, ContactSolver).
	static final Vec2 extentsA = new Vec2();
	static final Vec2 extentsB = new Vec2();
	static final Mat22 rotA = new Mat22();
	static final Mat22 rotB = new Mat22();
	static final Mat22 rotAT = new Mat22();
	static final Mat22 rotBT = new Mat22();
	static final Mat22 absC = new Mat22();
	static final Vec2 contactNormal = new Vec2();
	static final Vec2 frontNormal = new Vec2();
	static final Vec2 sideNormal = new Vec2();
	static final ClipVertex incidentEdge1 = new ClipVertex();
	static final ClipVertex incidentEdge2 = new ClipVertex();
	static final ClipVertex[] clipPoints1 = { new ClipVertex(), new ClipVertex() };
	static final ClipVertex[] clipPoints2 = { new ClipVertex(), new ClipVertex() };
	static final Contact scratchNodeA = new Contact();
	static final Contact scratchNodeB = new Contact();
	static boolean useDamping = true;
	static boolean useFriction = true;
	static boolean useWarmStart = true;
	static boolean accumulateImpulses = true;
	static boolean updateBounds = true;
	static int gameMode;
	static int levelIndex;

	// Pointer state: touchScreen means taps reach the bodies, pointerEnabled that drags scroll.
	static boolean touchScreen;
	static boolean pointerEnabled;
	static boolean pointerDown;
	static boolean pointerUp;
	static boolean releaseUsed;
	static int pointerX;
	static int pointerPos;
	private static boolean pointerHeld;
	private static int pressX;
	private static int pressY;

	static boolean cursorShown = true;
	static boolean showsBackdrop = true;
	static int splashState;
	static int frameDelta;

	static int musicSetting;
	private static Player[] effects;
	private static Player music;
	private static int musicCount;

	static int currentLevel = -1;
	static int difficulty = 1;
	static boolean inSpecialMode;
	static boolean levelKept;
	static boolean nextLevelOpen;
	static boolean demoLimit;
	static boolean allLevelsOpen;
	static String url;
	static boolean linkEnabled;
	static final String profilePrefix = "lz";
	static String[][] recordNames = new String[1][64];
	static int[] recordCounts = new int[1];
	static int[][] levelScores = new int[1][64];
	private static LevelView playing;
	private static boolean lost;

	Thread gameThread;
	int lastKey;
	int prevKey;
	int inputDelay;
	boolean inputEnabled;
	private int heldKey;
	int menuTimer;
	boolean inMenu = true;
	boolean gameActive;
	boolean levelLoaded;
	boolean reloadFlag;
	int levelCount;
	int highestCompleted;
	int progressIndex;
	String[] menuLines;
	String titleText;
	String storyText;
	LevelView levelView;
	private GameScreen screen;
	private Graphics graphics;
	private long lastFrame;
	private int playTime;
	private int endTimer;

	static
	{
		for (int i = 0; i < sinTable.length; i++)
		{
			// Entry i holds sin(i / 16) in 16.16. fullTurn >> 16 is 100, so the 101 entries run
			// from 0 to 100.
			sinTable[i] = (int) (Math.sin(i / 16.0) * 65536);
			cosTable[i] = (int) (Math.cos(i / 16.0) * 65536);
		}
	}

	public GameScreen2()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Screen width divided by 48, in 16.16. For example, a 240-pixel width gives 5.0 (327680),
		// and cameraScale is then 13107, about 0.2.
		worldScale = (screenWidth << 16) / 48;
		cameraScale = (int) (4294967296L / worldScale);
		// For example, a 320-pixel height gives 1.0 and a 640-pixel height gives 2.0.
		rowScale = (screenHeight << 16) / 320;
		touchScreen = hasPointerEvents();
		pointerEnabled = hasPointerMotionEvents();
		ResourceManager.init();
		url = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
		linkEnabled = url != null;
		// Levels are counted by probing lv1, lv2 and so on; the first missing number ends the
		// count. Music tracks are counted the same way below.
		while (ResourceManager.instance.exists("/lv" + (levelCount + 1) + ".png"))
		{
			levelCount++;
		}
		while (ResourceManager.instance.exists("/mus" + (musicCount + 1) + ".png"))
		{
			musicCount++;
		}
		screen = new GameScreen();
		screen.loadScreenTables("menu");
		GameScreen.initFont();
		screen.attachGameState(this);
		for (int i = 0; i < 64; i++)
		{
			// Default record names are the level word followed by a 1-based number. They are set
			// before the saved state is loaded.
			recordNames[0][i] = screen.strings[3][0] + " " + (i + 1);
		}
		SaveManager.loadAll(this);
		screen.showScreen(100);
	}

	final void start()
	{
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);
		resetCounters();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Ends the loop and quits the MIDlet.
	 */
	static final void stopLoop()
	{
		// Clearing gameThread ends run's loop at its next check.
		NET_Lizard.game.gameThread = null;
		stopSound();
		NET_Lizard.quit();
	}

	public final void run()
	{
		// The loop lives only while gameThread is this thread. A later start() replaces the field,
		// and the older thread then leaves.
		while (gameThread == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			// frameDelta is clamped to 1 to 100 ms, so a long stall advances the timers by at most
			// 100 ms and a frame is never 0 ms.
			frameDelta = (int) Math.min(100, Math.max(1, now - lastFrame));
			lastFrame = now;
			try
			{
				// update holds the same lock as paint and the key and pointer handlers, so none of
				// them sees a half-done frame.
				synchronized (this)
				{
					update();
				}
				repaint();
				serviceRepaints();
				// The press and release flags are cleared only after the frame is painted, so
				// update and paint both see them for exactly one frame.
				resetInputState();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			long spent = System.currentTimeMillis() - now;
			try
			{
				// Frames aim at 50 ms, with at least a 5 ms sleep. For example, 30 ms of work
				// leaves a 20 ms sleep.
				Thread.sleep(Math.max(5, 50 - spent));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame: timers, the held key's repeat, then the menu's animation or the level's play.
	 */
	final void update()
	{
		if (inputDelay > 0)
		{
			inputDelay -= frameDelta;
		}
		// Splash.timeLeft counts down only while a splash is up.
		if (splashState != 0 && (Splash.timeLeft -= frameDelta) <= 0)
		{
			splashState = 0;
		}
		if (reloadFlag)
		{
			// The key that chose "resume" is not carried into the level.
			resetInput();
			reloadFlag = false;
		}
		if (inMenu)
		{
			menuTimer += frameDelta;
			// A held key acts again each frame until a handler marks it used (inputEnabled),
			// and only once the screen has been shown a moment.
			if (heldKey != 0 && !inputEnabled && menuTimer > 250)
			{
				prevKey = lastKey;
				handleKey(heldKey);
			}
			screen.updateAnimation();
			return;
		}
		levelView.update();
		playTime += frameDelta;
		if (lost)
		{
			finishLevel(false);
		}
		else if (levelView.countWithFlag(256) == 0)
		{
			// With no selectable body left the level is won once the rest has had time to
			// settle without the special body reaching the ground.
			if (endTimer < 0)
			{
				// endTimer is -1 until the timer starts; setLevel sets it to -1.
				endTimer = 1500;
			}
			else if ((endTimer -= frameDelta) < 0)
			{
				finishLevel(true);
			}
		}
	}

	protected final void paint(Graphics g)
	{
		synchronized (this)
		{
			graphics = g;
			if (inMenu)
			{
				screen.paint(g);
			}
			else
			{
				drawGame(g);
			}
			// The splash is drawn last, over the menu or the game.
			drawSplash(screenWidth, screenHeight);
		}
	}

	/**
	 * The running splash (see Splash), centred in its band.
	 */
	final void drawSplash(int w, int h)
	{
		if (splashState == 0)
		{
			return;
		}
		graphics.setClip(0, 0, w, h);
		graphics.setColor(GameScreen.COLOR_BG);
		graphics.fillRect(0, Splash.top, w, Splash.height);
		if (Splash.image != null)
		{
			graphics.drawImage(Splash.image, w >> 1, Splash.top + (Splash.height >> 1), Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}

	protected final void keyPressed(int keyCode)
	{
		synchronized (this)
		{
			// While a splash is up, a key only dismisses it.
			if (splashState != 0)
			{
				splashState = 0;
				return;
			}
			prevKey = lastKey;
			lastKey = keyCode;
			heldKey = keyCode;
			// Clearing inputEnabled lets update repeat this key in menus until a handler marks it
			// used.
			inputEnabled = false;
			handleKey(keyCode);
		}
	}

	protected final void keyReleased(int keyCode)
	{
		synchronized (this)
		{
			resetInput();
		}
	}

	/**
	 * Menus: 2/8 or up/down move, 4/6 or left/right change, 5 or fire (or the left soft key)
	 * chooses, the right soft key or clear goes back. Levels: the same keys move the cursor,
	 * fire removes the body under it, back pauses.
	 */
	final void handleKey(int code)
	{
		int action = 0;
		try
		{
			// getGameAction may throw for a code the device does not map. action then stays 0 and
			// only the key codes are compared.
			action = getGameAction(code);
		}
		catch (Exception e)
		{
		}
		boolean back = code == -7 || code == -8;
		if (!inMenu)
		{
			inputEnabled = true;
			if (back)
			{
				screen.showScreen(700);
			}
			else if (code == KEY_NUM5 || code == -6 || action == FIRE)
			{
				removeSelected();
			}
			else if (code == KEY_NUM2 || action == UP)
			{
				levelView.moveSelection(0, 1);
			}
			else if (code == KEY_NUM8 || action == DOWN)
			{
				levelView.moveSelection(0, -1);
			}
			else if (code == KEY_NUM4 || action == LEFT)
			{
				levelView.moveSelection(-1, 0);
			}
			else if (code == KEY_NUM6 || action == RIGHT)
			{
				levelView.moveSelection(1, 0);
			}
			return;
		}
		if (back)
		{
			screen.goBack();
		}
		else if (code == KEY_NUM5 || code == -6 || action == FIRE)
		{
			screen.handleSelect(false);
		}
		else if (code == KEY_NUM2 || action == UP)
		{
			screen.movePrevOrUp();
		}
		else if (code == KEY_NUM8 || action == DOWN)
		{
			screen.moveNextOrDown();
		}
		else if (code == KEY_NUM4 || action == LEFT)
		{
			screen.selectPrevious();
		}
		else if (code == KEY_NUM6 || action == RIGHT)
		{
			screen.selectNext();
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		synchronized (this)
		{
			pointerHeld = true;
			pointerDown = true;
			releaseUsed = false;
			// The press point is kept apart from pointerX and pointerPos, which follow drags, so
			// touchDown tests where the press began.
			pressX = pointerX = x;
			pressY = pointerPos = y;
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		synchronized (this)
		{
			pointerX = x;
			pointerPos = y;
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		synchronized (this)
		{
			pointerHeld = false;
			pointerUp = true;
			pointerX = x;
			pointerPos = y;
			if (splashState != 0)
			{
				splashState = 0;
			}
			else if (!inMenu)
			{
				// A tap on a selectable body of the level moves the cursor there and removes it.
				for (int i = 0; i < levelView.objectList.bodyCount; i++)
				{
					Body b = levelView.objectList.bodies[i];
					if (b.hasFlag(256) && levelView.isInRange(b, x, y))
					{
						levelView.selected = b;
						removeSelected();
						break;
					}
				}
			}
		}
	}

	/**
	 * True while the pointer is held down inside the rectangle.
	 */
	static final boolean inRect(int x, int y, int w, int h)
	{
		return pointerHeld && inside(x, y, w, h);
	}

	private static boolean inside(int x, int y, int w, int h)
	{
		// The rectangle is half-open: x through x + w - 1, and y through y + h - 1.
		return pointerX >= x && pointerX < x + w && pointerPos >= y && pointerPos < y + h;
	}

	/**
	 * True in the frame the pointer was let go inside the rectangle, unless that release has
	 * already been used (releaseUsed).
	 */
	static final boolean pointerReleased(int x, int y, int w, int h)
	{
		return pointerUp && !releaseUsed && inside(x, y, w, h);
	}

	static final boolean touchOver(LevelView view, Body b)
	{
		return pointerHeld && view.isInRange(b, pointerX, pointerPos);
	}

	/**
	 * True while the pointer that was pressed on the body is held down.
	 */
	static final boolean touchDown(LevelView view, Body b)
	{
		return pointerHeld && view.isInRange(b, pressX, pressY);
	}

	static final boolean touchUp(LevelView view, Body b)
	{
		return pointerUp && !releaseUsed && view.isInRange(b, pointerX, pointerPos);
	}

	/**
	 * Ends the frame's pointer press and release.
	 */
	static final void resetInputState()
	{
		pointerDown = false;
		pointerUp = false;
	}

	static final void requestRedraw()
	{
		if (NET_Lizard.game != null)
		{
			NET_Lizard.game.repaint();
		}
	}

	final void resetInput()
	{
		heldKey = 0;
		lastKey = 0;
		prevKey = 0;
	}

	final void resetCounters()
	{
		lastFrame = System.currentTimeMillis();
	}

	/**
	 * Called as each menu screen is entered.
	 */
	final void enterMenu(boolean menu)
	{
		inMenu = menu;
		nextLevelOpen = highestCompleted < levelCount;
	}

	/**
	 * A settings row changed: music (305), volume (306) or the cursor (302) take effect and
	 * are saved. Choosing a volume switches the music on.
	 */
	final void refreshRow(int row)
	{
		if (row == 306 && musicSetting == 0)
		{
			musicSetting = 1;
			// The music row is kept in step with the switch just turned on.
			screen.setValueAt(300, 305, (short) 1);
		}
		else if (row == 305)
		{
			musicSetting = screen.getItemValue(300, 305);
		}
		cursorShown = screen.getItemValue(300, 302) == 0;
		if (row == 305 || row == 306)
		{
			playRandomSound();
		}
		SaveManager.saveAll();
	}

	/**
	 * Clears the saved progress and the record that holds it.
	 */
	final void resetProgress()
	{
		highestCompleted = 0;
		recordCounts[0] = 0;
		levelScores[0] = new int[64];
		levelKept = false;
		ResourceManager.deleteStore(profilePrefix + "cfg");
	}

	static final Image loadImage(String name)
	{
		try
		{
			// A name starting with "/" is used as it is; any other name becomes "/name.png". Any
			// failure gives null.
			return Image.createImage(name.startsWith("/") ? name : "/" + name + ".png");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A landscape screen takes the wide variant of a background (name_w.png) when there is one.
	 */
	static final String backgroundName(String name)
	{
		// name must end in a four-character extension. For example, "bg.png" becomes "bg_w.png".
		String wide = name.substring(0, name.length() - 4) + "_w.png";
		if (screenWidth > screenHeight && ResourceManager.instance.exists(wide))
		{
			return wide;
		}
		return name;
	}

	/**
	 * A mutable copy of img over a background of color, which its transparent parts take.
	 */
	static final Image tintImage(Image img, int color)
	{
		Image out = Image.createImage(img.getWidth(), img.getHeight());
		Graphics g = out.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		return out;
	}

	static final void fillTranslucent(Graphics g, int x, int y, int w, int h, int color, int alpha)
	{
		if (w <= 0)
		{
			return;
		}
		// One row of ARGB pixels is built once and drawn h times. For example, alpha 128 with
		// colour 0x00ff00 gives 0x8000ff00.
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			// Only the low 24 bits of color are used, so alpha must lie in 0 to 255.
			row[i] = alpha << 24 | color & 0xffffff;
		}
		for (int j = 0; j < h; j++)
		{
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	static final void drawFrameBuffer(Graphics g, Rasterizer rasterizer)
	{
		g.drawRGB(rasterizer.pixels, 0, rasterizer.width, 0, 0, rasterizer.width, rasterizer.height, false);
	}

	/**
	 * 16.16 square root.
	 */
	static final int sqrt(int x)
	{
		// sqrt(x / 65536) * 65536 equals sqrt(x * 65536). For example, 4.0 (262144) gives 131072,
		// which is 2.0. A value of zero or below gives 0.
		return x <= 0 ? 0 : (int) Math.sqrt(x * 65536.0);
	}

	/**
	 * A pair of bodies touched: the special body of the level being played loses it when the
	 * other is one of the level's start bodies (the ground).
	 */
	static final void onContact(Body a, Body b)
	{
		if (playing == null || playing.specialObject == null)
		{
			return;
		}
		Body other = a == playing.specialObject ? b : b == playing.specialObject ? a : null;
		for (int i = 0; i < playing.startCount; i++)
		{
			if (other == playing.startObjects[i])
			{
				// lost stays set until setLevel clears it; update acts on it in the next frame.
				lost = true;
			}
		}
	}

	/**
	 * Loads the sound effects named, in the order playTrack numbers them.
	 */
	static final void loadSounds(String[] names)
	{
		effects = new Player[names.length];
		for (int i = 0; i < names.length; i++)
		{
			effects[i] = createPlayer(names[i]);
		}
	}

	private static Player createPlayer(String name)
	{
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceManager.instance.loadBytes(name)),
					"audio/x-wav");
			player.realize();
			VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
			if (volume != null)
			{
				// Setting n gives level (n + 1) * 20 on VolumeControl's 0 to 100 scale. For
				// example, setting 2 gives 60.
				volume.setLevel((GameScreen.instance.getItemValue(300, 306) + 1) * 20);
			}
			return player;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static final void playTrack(int i)
	{
		// An effect is silent when music is off, when i is past the list, or when its player
		// failed to load.
		if (musicSetting == 0 || effects == null || i >= effects.length || effects[i] == null)
		{
			return;
		}
		try
		{
			// Stopping and rewinding makes an effect that is already playing start over.
			effects[i].stop();
			effects[i].setMediaTime(0);
			effects[i].start();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts one of the music tracks (mus1, mus2, ...) at random, looping, when music is on.
	 */
	static final void playRandomSound()
	{
		// The current track is always stopped first, so switching music off silences it.
		stopSound();
		if (musicSetting == 0 || musicCount == 0)
		{
			return;
		}
		music = createPlayer("mus" + (ResourceManager.randomInt(musicCount) + 1));
		try
		{
			// A loop count of -1 repeats without end.
			music.setLoopCount(-1);
			music.start();
		}
		catch (Exception e)
		{
		}
	}

	static final void stopSound()
	{
		if (music != null)
		{
			music.close();
			music = null;
		}
	}

	/**
	 * Plays level (0-based); past the last level the map is shown. A level other than the
	 * current one is loaded anew, the current one keeps its textures.
	 */
	final void setLevel(int level)
	{
		if (level >= levelCount)
		{
			gameActive = false;
			navigate(400);
			return;
		}
		if (levelView == null)
		{
			levelView = new LevelView();
		}
		if (level != currentLevel)
		{
			levelView.reset();
		}
		else
		{
			levelView.resetState();
		}
		// levelLoaded is passed to one load only and then cleared.
		levelView.loadLevel(ResourceManager.instance.loadBytes("lv" + (level + 1)), levelLoaded, level);
		levelLoaded = false;
		levelView.buildGroups();
		levelView.linkObjects();
		levelView.loadMaterials(true);
		levelView.loadCursors(true);
		levelView.selectFirst();
		currentLevel = level;
		levelIndex = level;
		if (Rasterizer.current == null)
		{
			new Rasterizer(screenWidth, screenHeight);
		}
		playing = levelView;
		lost = false;
		playTime = 0;
		endTimer = -1;
		inSpecialMode = true;
		levelKept = false;
		resumeGame();
	}

	final void resumeGame()
	{
		ObjectList.highQuality = false;
		inMenu = false;
		gameActive = true;
		resetCounters();
	}

	/**
	 * Leaves the level for the menu screen given; a level still being played is kept for the
	 * main menu's "continue".
	 */
	final void navigate(int screenId)
	{
		// levelKept must be read before gameActive is cleared.
		levelKept = gameActive;
		gameActive = false;
		inSpecialMode = false;
		screen.showScreen(screenId);
	}

	/**
	 * Fire: removes the body under the cursor, which moves on to the nearest selectable body.
	 */
	private void removeSelected()
	{
		Body removed = levelView.selected;
		if (removed == null || !removed.hasFlag(256))
		{
			return;
		}
		levelView.removeObject(removed);
		levelView.selected = levelView.findNearest(removed);
		if (levelView.selected == null)
		{
			levelView.selectFirst();
		}
	}

	/**
	 * A won level keeps its best score (1000 less 10 a second of play, times the difficulty, at
	 * least 100) and opens the next; then the result window shows.
	 */
	private void finishLevel(boolean won)
	{
		gameActive = false;
		String[] texts = screen.strings[3];
		if (!won)
		{
			menuLines = new String[] { texts[0] + " " + (currentLevel + 1), texts[3] };
			screen.showScreen(810);
			return;
		}
		// playTime is in ms, so /100 takes 10 points a second. For example, 45 s gives 550, and
		// difficulty 2 makes it 1100. From 90 s on the score is 100 times the difficulty.
		int score = Math.max(100, 1000 - playTime / 100) * difficulty;
		if (score > levelScores[0][currentLevel])
		{
			levelScores[0][currentLevel] = score;
		}
		// Winning an earlier level again never lowers highestCompleted.
		if (highestCompleted <= currentLevel)
		{
			highestCompleted = currentLevel + 1;
		}
		recordCounts[0] = highestCompleted;
		SaveManager.saveAll();
		menuLines = new String[] { texts[0] + " " + (currentLevel + 1), texts[1], texts[2] + " " + score };
		screen.showScreen(820);
	}

	/**
	 * Every fifth level won: the story panel 1500 with the text st<n> (its first line the
	 * title) and the picture pr<n>.
	 */
	static final void onMilestone()
	{
		GameScreen2 game = GameScreen.instance.gameState;
		// Levels 0 to 4 give index 0, and levels 5 to 9 give index 1.
		game.progressIndex = currentLevel / 5;
		String text = ImageUtils.instance.readText("st" + game.progressIndex);
		// The story text must hold a line break to separate the title from the body.
		int lineEnd = text.indexOf('\n');
		game.titleText = text.substring(0, lineEnd);
		game.storyText = text.substring(lineEnd + 1);
		GameScreen.instance.loadPending = true;
		GameScreen.instance.showScreen(1500);
	}

	/**
	 * After the story panel the next level starts.
	 */
	final void advanceDialog()
	{
		setLevel(currentLevel + 1);
	}

	final void drawGame(Graphics g)
	{
		Rasterizer rasterizer = Rasterizer.current;
		// Order: clear, project the bodies, copy the frame buffer, then draw the selection and the
		// title over it.
		rasterizer.clearPixels(GameScreen.COLOR_BG);
		levelView.projectAll(rasterizer);
		drawFrameBuffer(g, rasterizer);
		// The cursor is drawn pressed while the select key is held.
		levelView.drawSelection(g, 0, heldKey == KEY_NUM5 || heldKey == -5);
		g.setClip(0, 0, screenWidth, screenHeight);
		GameScreen.font.drawString(g, screen.strings[3][0] + " " + (currentLevel + 1), screenWidth >> 1, 2,
				Graphics.TOP | Graphics.HCENTER);
	}
}
