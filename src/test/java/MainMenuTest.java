/*
 * Drives the main menu (screen 200) of the one running game through Phone: which row leads to
 * which screen, the exit question, the link row, and how the view scrolls to keep the selected row
 * on screen. Tests that change shared statics (gameMode, url) put them back in finally blocks,
 * because every test shares the game that Phone.start booted once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest
{
	/**
	 * Phone.start only boots the emulator on its first call, and later calls reuse the game, so
	 * each choice starts again from screen 200.
	 */
	private static int chosen(int row) throws Exception
	{
		Phone.start();
		Phone.show(200);
		Phone.tap(row);
		return GameScreen.instance.screenId;
	}

	@Test
	public void rowsLeadToTheirScreens() throws Exception
	{
		assertEquals(450, chosen(201));
		assertEquals(300, chosen(206));
		assertEquals(575, chosen(207));
		assertEquals(1100, chosen(208));
		assertEquals(1200, chosen(209));
		assertEquals(550, chosen(211));
	}

	@Test
	public void exitAsksFirstAndNoGoesBack() throws Exception
	{
		// Row 299 opens question screen 600, and its row 602 goes back to 200.
		assertEquals(600, chosen(299));
		Phone.tap(602);
		assertEquals(200, GameScreen.instance.screenId);
	}

	@Test
	public void underFastPhysicsEveryRowStaysOnScreen() throws Exception
	{
		Phone.start();
		Phone.show(450);
		// Row 452 on screen 450 sets GameScreen2.gameMode to 1, the mode this test is about.
		Phone.tap(452);
		try
		{
			GameScreen menus = Phone.show(200);
			Phone.frames(400);
			LevelView view = menus.mapView;
			for (int i = 0; i < view.processedCount; i++)
			{
				// The player selects each row in turn; the view follows the selection.
				Body row = view.frontObjects[i];
				view.selected = row;
				// 30 frames (1.5 s at 50 ms) let the view settle before the row's position is
				// checked.
				Phone.frames(30);
				assertTrue(view.screenX(row) >= 0 && view.screenX(row) < GameScreen2.screenWidth);
				assertTrue(view.screenY(row) >= 0 && view.screenY(row) < GameScreen2.screenHeight);
			}
		}
		finally
		{
			GameScreen2.gameMode = 0;
		}
	}

	@Test
	public void theLinkRowShowsOnlyWithAUrlAndOpensIt() throws Exception
	{
		Phone.start();
		GameScreen2.url = null;
		// With no url, entry 9 of visibility row 1 is 0, so the link row is hidden.
		assertEquals(0, Phone.show(200).visibilityMap[1][9]);
		GameScreen2.url = "http://localhost/";
		try
		{
			assertEquals(1400, chosen(291));
			assertTrue(GameScreen.instance.mapView.firstObject != null);
			assertEquals(false, GameScreen2.linkEnabled);
		}
		finally
		{
			GameScreen2.url = null;
		}
	}

	@Test
	public void theViewFollowsTheSelectionOfALongList() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(200);
		LevelView view = menus.mapView;
		assertTrue(menus.visibleCount > 5);
		int low = view.originY;
		// The last processed row sits lowest, so following it should move originY below low.
		view.selected = view.frontObjects[view.processedCount - 1];
		Phone.frames(40);
		assertTrue(view.originY < low);
	}

	@Test
	public void aListWithNoRowShownKeepsNoItemBody() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(200);
		LevelView view = new LevelView();
		view.loadLevel(ResourceManager.instance.loadBytes("mml0"), false, 0);
		view.clearObjectRefsAll();
		short[] shown = menus.visibilityMap[menus.itemIndex];
		// Phone.frames updates under this lock, so holding it keeps a frame from seeing the
		// all-zero row while it is swapped in. The finally block restores the row even if
		// loadTextures throws.
		synchronized (NET_Lizard.game)
		{
			menus.visibilityMap[menus.itemIndex] = new short[shown.length];
			try
			{
				view.loadTextures(menus, false);
			}
			finally
			{
				menus.visibilityMap[menus.itemIndex] = shown;
			}
		}
		assertEquals(0, view.processedCount);
		assertNull(view.frontObjects[0]);
		// Item bodies (ids 100 on) and the bodies behind them (110 on) are gone; four others stay.
		assertEquals(4, view.objectList.bodyCount);
	}
}
