import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless runner (on the test's class loader, with
 * records in memory), stops its loop and lets the tests run frames themselves.
 */
final class Phone
{
	static int startScreen;
	static short[] startRows;
	static int[] startItemBodies;
	private static Graphics graphics;

	static synchronized GameScreen2 start() throws Exception
	{
		if (graphics == null)
		{
			// The system class loader keeps the MIDlet's classes and statics the same ones this
			// code reads.
			Headless.main(new String[] { "--usesystemclassloader", "NET_Lizard" });
			// Waits until the MIDlet has made its canvas and started its loop thread.
			while (NET_Lizard.game == null || NET_Lizard.game.gameThread == null)
			{
				Thread.sleep(10);
			}
			Thread loop = NET_Lizard.game.gameThread;
			// Clearing gameThread and then joining ends the MIDlet's own loop, so only frames run
			// from here move the game.
			NET_Lizard.game.gameThread = null;
			loop.join();
			startScreen = GameScreen.instance.screenId;
			startRows = GameScreen.instance.itemIds;
			Body[] items = GameScreen.instance.mapView.frontObjects;
			startItemBodies = new int[] { items[0].id, items[1].id };
			// An off-screen image of the screen's size takes the paints; a non-null graphics also
			// marks the start as done.
			graphics = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight).getGraphics();
		}
		return NET_Lizard.game;
	}

	/**
	 * Runs n frames of 50 ms as the loop does: update, paint, end of the pointer's frame.
	 */
	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// A fixed 50 ms per frame makes timing count in frames: 20 frames are one second.
			GameScreen2.frameDelta = 50;
			// The host may paint from its own thread (a repaint request): the lock keeps it out.
			synchronized (NET_Lizard.game)
			{
				NET_Lizard.game.update();
			}
			NET_Lizard.game.paint(graphics);
			// Clears this frame's key and pointer events so each is seen only once.
			GameScreen2.resetInputState();
		}
	}

	/**
	 * A fresh start of the game's canvas, as the MIDlet makes it.
	 */
	static GameScreen2 restart()
	{
		synchronized (NET_Lizard.game)
		{
			// A new canvas reads the saved record again, as at start-up.
			NET_Lizard.game = new GameScreen2();
		}
		return NET_Lizard.game;
	}

	/**
	 * Plays a level as the map or a result window starts it.
	 */
	static void play(int level)
	{
		synchronized (NET_Lizard.game)
		{
			NET_Lizard.game.setLevel(level);
		}
	}

	/**
	 * Leaves the level for a menu screen, as the pause menu does.
	 */
	static void leave(int screenId)
	{
		synchronized (NET_Lizard.game)
		{
			NET_Lizard.game.navigate(screenId);
		}
	}

	/**
	 * Enters a screen as a row leading there would, and lets its bodies settle.
	 */
	static GameScreen show(int screenId)
	{
		synchronized (NET_Lizard.game)
		{
			// Every screen is entered outside the special mode, whatever an earlier call left.
			GameScreen2.inSpecialMode = false;
			GameScreen.instance.showScreen(screenId);
		}
		// Sixty frames, three seconds, let the new screen's bodies settle.
		frames(60);
		return GameScreen.instance;
	}

	/**
	 * A key pressed and let go, then the frames its action and the key repeat delay take.
	 */
	static void press(int keyCode)
	{
		NET_Lizard.game.keyPressed(keyCode);
		NET_Lizard.game.keyReleased(keyCode);
		frames(12);
	}

	/**
	 * A tap on the first body with this id on the current screen.
	 */
	static void tap(int id)
	{
		LevelView view = GameScreen.instance.mapView;
		for (int i = 0; i < view.objectList.bodyCount; i++)
		{
			// Only selectable bodies (flag 256) take a tap; an unselectable body with the same id
			// is passed by.
			if (view.objectList.bodies[i].id == id && view.objectList.bodies[i].hasFlag(256))
			{
				tap(view.objectList.bodies[i]);
				return;
			}
		}
		throw new AssertionError("no body " + id + " on screen " + GameScreen.instance.screenId);
	}

	static void tap(Body b)
	{
		LevelView view = GameScreen.instance.mapView;
		// The player first brings the body into view (the view follows the selection).
		view.selected = b;
		// Thirty frames let the view scroll to the body before its screen point is read.
		frames(30);
		NET_Lizard.game.pointerPressed(view.screenX(b), view.screenY(b));
		NET_Lizard.game.pointerReleased(view.screenX(b), view.screenY(b));
		frames(12);
	}

	/**
	 * A layout in LevelView.loadLevel's format; each body is {width, height, x, y (world
	 * units), density (0 static), flags: 1 selectable, 2 marker, 4 special, id}.
	 */
	static byte[] layout(int[][] bodies)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The count is written as one byte, so a layout holds at most 255 bodies.
		out.write(bodies.length);
		for (int i = 0; i < bodies.length; i++)
		{
			int[] b = bodies[i];
			out.write(0);
			// Sizes and positions are shifted by 19, eight 16.16 units per world unit: width 4 is
			// 4 << 19 = 2097152; density is shifted by 16.
			int[] values = { b[0] << 19, b[1] << 19, b[4] << 16, b[2] << 19, b[3] << 19, 0 };
			for (int k = 0; k < values.length; k++)
			{
				writeInt(out, values[k]);
			}
			out.write(0);
			// Keys 100 dynamic, 106 selectable, 103 marker and 107 special take 0 or 1; key 104
			// takes the id.
			int[][] attributes = { { 100, b[4] != 0 ? 1 : 0 }, { 106, b[5] & 1 }, { 103, b[5] >> 1 & 1 },
					{ 107, b[5] >> 2 & 1 }, { 104, b[6] }, { 127, 0 } };
			for (int k = 0; k < attributes.length; k++)
			{
				out.write(attributes[k][0]);
				writeInt(out, attributes[k][1]);
			}
			out.write(0);
			writeInt(out, 0);
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value)
	{
		byte[] data = new byte[4];
		// Written through ResourceManager so the bytes keep the order the game reads.
		ResourceManager.writeInt(value, data, 0);
		out.write(data, 0, 4);
	}
}
