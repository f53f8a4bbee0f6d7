/*
 * Walks the other menu screens through Phone: the records list's arrows, the intro's two splash
 * forms, the two new game choices, the back keys, and the main menu's continue and play-next rows
 * against a kept level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuScreensTest
{
	@Test
	public void recordsMoveByOneWithTheArrows() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(575);
		assertEquals(0, menus.recordsOffset);
		// Each tap on 20 adds one to recordsOffset, and each tap on 21 takes one away.
		Phone.tap(20);
		assertEquals(1, menus.recordsOffset);
		Phone.frames(12);
		Phone.tap(21);
		assertEquals(0, menus.recordsOffset);
	}

	@Test
	public void introShowsTheSplashWithSoundOrSilently() throws Exception
	{
		Phone.start();
		Phone.show(550);
		Phone.tap(551);
		Display display = Display.getDisplay(NET_Lizard.instance);
		assertTrue(display.getCurrent() instanceof Alert);
		// Hands the display back to the canvas so that later taps and frames reach the game.
		display.setCurrent(NET_Lizard.game);
		Phone.tap(552);
		assertEquals(1, GameScreen2.splashState);
		// Splash.begin sets 2500 ms, so 50 frames of 50 ms use it up and splashState returns to 0.
		Phone.frames(50);
		assertEquals(0, GameScreen2.splashState);
		Phone.tap(552);
		// press runs only 12 frames (600 ms), well under 2500 ms, so the key itself ends the
		// splash.
		Phone.press(53);
		assertEquals(0, GameScreen2.splashState);
	}

	@Test
	public void newGameSetsThePhysicsModeAndOpensTheMap() throws Exception
	{
		Phone.start();
		Phone.show(450);
		Phone.tap(452);
		assertEquals(400, GameScreen.instance.screenId);
		assertEquals(1, GameScreen2.gameMode);
		Phone.show(450);
		Phone.tap(451);
		assertEquals(400, GameScreen.instance.screenId);
		assertEquals(0, GameScreen2.gameMode);
	}

	@Test
	public void backGoesToTheParentOrToTheScreenItCameFrom() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(300);
		Phone.press(-7);
		assertEquals(200, menus.screenId);
		Phone.show(575);
		Phone.tap(5);
		assertEquals(200, menus.screenId);
		Phone.show(300);
		// Tap 7 opens question screen 600 from 300, and key -8 returns to 300, the screen it came
		// from. By contrast, -7 on 300 and tap 5 on 575 go to the parent, 200.
		Phone.tap(7);
		Phone.press(-8);
		assertEquals(300, menus.screenId);
	}

	@Test
	public void playNextStartsTheFirstLevelNotWonAndContinueReturnsToALevelLeft() throws Exception
	{
		GameScreen2 game = Phone.start();
		GameScreen menus = GameScreen.instance;
		game.highestCompleted = 2;
		Phone.show(200);
		// playNext calls setLevel(highestCompleted), so with 2 levels won, level 2 starts.
		Phone.tap(292);
		assertEquals(2, GameScreen2.currentLevel);
		assertTrue(game.gameActive && !game.inMenu);
		// Pause, "Main menu", "Yes": the level is kept.
		menus.lastScreenIds[8] = 6;
		menus.lastScreenIds[7] = 1;
		Phone.press(-7);
		Phone.press(53);
		Phone.press(53);
		assertEquals(200, menus.screenId);
		assertTrue(GameScreen2.levelKept);
		menus.lastScreenIds[8] = 1;
		// With the level kept, row 290 opens pause screen 700 in special mode, and fire resumes
		// the same level.
		Phone.tap(290);
		assertEquals(700, menus.screenId);
		assertTrue(GameScreen2.inSpecialMode);
		Phone.press(53);
		assertTrue(game.gameActive && !game.inMenu);
		// The level takes back its own physics tuning from the menus' default one.
		assertEquals(false, ObjectList.highQuality);
		assertEquals(2, GameScreen2.currentLevel);
		// Puts progress back to 0 for the other tests.
		game.highestCompleted = 0;
		Phone.leave(200);
	}
}
