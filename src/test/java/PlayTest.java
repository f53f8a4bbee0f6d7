/*
 * Plays real levels of the shared running game through Phone. It covers starting a level from the
 * map, winning by removing every flag-256 box, losing when the special body lands, the pause
 * menu's rows, the story screen after the fifth level, and keeping progress across a fresh canvas.
 * Each test sets back the progress and statics it changed (highestCompleted, scores, levelKept,
 * difficulty). Where the record changed, saveAll runs again, so later tests start with no levels
 * won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
	/**
	 * Fire on each box the cursor can reach until none is left.
	 */
	private static void clearBoxes(GameScreen2 game)
	{
		// Each press of fire (53) runs 12 frames. The cap of 20 presses keeps a box the cursor
		// cannot reach from looping forever.
		for (int i = 0; i < 20 && game.levelView.countWithFlag(256) > 0; i++)
		{
			Phone.press(53);
		}
	}

	@Test
	public void aLevelChosenOnTheMapIsWonByTakingAwayItsBoxes() throws Exception
	{
		GameScreen2 game = Phone.start();
		game.highestCompleted = 0;
		GameScreen2.levelScores[0][0] = 0;
		// The map's first row starts level 0.
		Phone.tap(Phone.show(400).mapView.rowObjects[0]);
		assertTrue(game.gameActive && !game.inMenu);
		assertEquals(0, GameScreen2.currentLevel);
		clearBoxes(game);
		// With no box left the keys select nothing.
		Phone.press(50);
		assertNull(game.levelView.selected);
		Phone.frames(40);
		// 40 frames (2 s) let the rest settle, and the win opens result screen 820.
		assertEquals(820, GameScreen.instance.screenId);
		assertEquals(1, game.highestCompleted);
		assertTrue(GameScreen2.levelScores[0][0] >= 100);
		// Fire on the result window plays the next level.
		Phone.press(53);
		assertEquals(1, GameScreen2.currentLevel);
		assertTrue(game.gameActive);
		Phone.leave(200);
		// The map opens level 2 now, and again after a fresh start.
		assertFalse(Phone.show(400).mapView.rowObjects[1].hasFlag(2048));
		// restart builds a new canvas, so an open level 2 row shows the win was stored and not
		// only held in memory. Row 2 keeps the lock flag 2048.
		Phone.restart();
		assertFalse(Phone.show(400).mapView.rowObjects[1].hasFlag(2048));
		assertTrue(GameScreen.instance.mapView.rowObjects[2].hasFlag(2048));
		// Clears progress in memory and in the record for later tests.
		NET_Lizard.game.highestCompleted = 0;
		SaveManager.saveAll();
	}

	@Test
	public void aLevelIsLostWhenItsSpecialBodyTouchesTheGroundAndFireRetriesIt() throws Exception
	{
		GameScreen2 game = Phone.start();
		Phone.play(0);
		Phone.frames(5);
		LevelView view = game.levelView;
		// Without its pillar the red box drops onto the ground.
		view.removeObject(view.objectList.bodies[1]);
		Phone.frames(40);
		assertEquals(810, GameScreen.instance.screenId);
		assertFalse(game.gameActive);
		Phone.press(53);
		assertTrue(game.gameActive);
		assertEquals(0, GameScreen2.currentLevel);
		// The retry reloads level 0, so index 1 again holds a body with a nonzero invMass.
		assertTrue(game.levelView.objectList.bodies[1].invMass != 0);
		Phone.leave(200);
	}

	@Test
	public void aLevelIsNotWonWhileBoxesRemainOrBeforeTheRestHasSettled() throws Exception
	{
		GameScreen2 game = Phone.start();
		Phone.play(0);
		Phone.frames(40);
		assertTrue(game.gameActive);
		// Walking down from the end keeps the indices still to visit valid while removeObject
		// takes bodies out.
		for (int i = game.levelView.objectList.bodyCount - 1; i >= 0; i--)
		{
			Body b = game.levelView.objectList.bodies[i];
			if (b.hasFlag(256))
			{
				game.levelView.removeObject(b);
			}
		}
		Phone.frames(20);
		assertTrue(game.gameActive);
		// After 20 frames (1 s) the level still runs; by 40 frames (2 s) it has ended, so the win
		// waits for the rest to settle.
		Phone.frames(20);
		assertFalse(game.gameActive);
		Phone.leave(200);
	}

	@Test
	public void takingABoxAwayMovesTheCursorToTheNearestBox() throws Exception
	{
		GameScreen2 game = Phone.start();
		Phone.play(5);
		Phone.frames(20);
		LevelView view = game.levelView;
		Body removed = view.selected;
		// findNearest is asked before the press removes the selected box, so it is measured from
		// the box the cursor leaves.
		Body nearest = view.findNearest(removed);
		Phone.press(53);
		assertEquals(-1, indexOf(view, removed));
		assertSame(nearest, view.selected);
		assertNotSame(removed, view.selected);
		Phone.leave(200);
	}

	private static int indexOf(LevelView view, Body b)
	{
		// Linear scan by identity, giving -1 once the body has been removed.
		for (int i = 0; i < view.objectList.bodyCount; i++)
		{
			if (view.objectList.bodies[i] == b)
			{
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theMapOpensLevelsUpToTheNextOneAndPagesByTwenty() throws Exception
	{
		GameScreen2 game = Phone.start();
		game.highestCompleted = 3;
		LevelView view = Phone.show(400).mapView;
		assertEquals(20, view.rowObjects.length);
		assertEquals(1, view.rowObjects[0].id);
		for (int i = 0; i < 20; i++)
		{
			// With 3 levels won, ids 1 to 4 are open and ids from 5 carry lock flag 2048. So one
			// level past those won is playable, and focus lands on id 4.
			assertEquals(view.rowObjects[i].id > 4, view.rowObjects[i].hasFlag(2048));
		}
		assertEquals(4, view.focusObject.id);
		// A locked level does not start.
		Phone.tap(view.rowObjects[4]);
		assertEquals(400, GameScreen.instance.screenId);
		assertFalse(game.gameActive);
		// Row 226 pages forward, and the second page holds levelCount - 20 rows starting at id 21.
		// Row 225 pages back to id 1.
		Phone.tap(226);
		view = GameScreen.instance.mapView;
		assertEquals(game.levelCount - 20, view.rowObjects.length);
		assertEquals(21, view.rowObjects[0].id);
		Phone.tap(225);
		assertEquals(1, GameScreen.instance.mapView.rowObjects[0].id);
		game.highestCompleted = 0;
	}

	@Test
	public void progressIsKeptAcrossAFreshStart() throws Exception
	{
		GameScreen2 game = Phone.start();
		game.highestCompleted = 6;
		GameScreen2.levelScores[0][5] = 777;
		SaveManager.saveAll();
		game.highestCompleted = 0;
		GameScreen2.levelScores[0][5] = 0;
		// The new canvas reads the record back, giving 6 and 777. Row 6 (id 7) is then open and
		// row 7 (id 8) locked.
		game = Phone.restart();
		assertEquals(6, game.highestCompleted);
		assertEquals(777, GameScreen2.levelScores[0][5]);
		LevelView view = Phone.show(400).mapView;
		assertFalse(view.rowObjects[6].hasFlag(2048));
		assertTrue(view.rowObjects[7].hasFlag(2048));
		game.highestCompleted = 0;
		SaveManager.saveAll();
	}

	@Test
	public void thePauseMenuResumesRestartsSetsTheScoringAndLeaves() throws Exception
	{
		GameScreen2 game = Phone.start();
		GameScreen menus = GameScreen.instance;
		Phone.play(0);
		Phone.frames(20);
		int boxes = game.levelView.countWithFlag(256);
		// lastScreenIds[8] picks the pause screen's row: row 1 resumes on fire, and the second
		// fire takes one box away.
		menus.lastScreenIds[8] = 1;
		Phone.press(-7);
		assertEquals(700, menus.screenId);
		assertTrue(game.inMenu && GameScreen2.inSpecialMode);
		Phone.press(53);
		assertFalse(game.inMenu);
		Phone.press(53);
		assertEquals(boxes - 1, game.levelView.countWithFlag(256));
		// "Restart level", "Yes".
		menus.lastScreenIds[8] = 5;
		menus.lastScreenIds[7] = 1;
		Phone.press(-7);
		Phone.press(53);
		// Question screen 600 comes first, and only its fire restarts the level, restoring the box
		// count.
		assertEquals(600, menus.screenId);
		Phone.press(53);
		assertFalse(game.inMenu);
		assertEquals(boxes, game.levelView.countWithFlag(256));
		// "Scoring", "Double" resumes the level.
		menus.lastScreenIds[8] = 2;
		// lastScreenIds[9] picks the row that scoring screen 750 opens on.
		menus.lastScreenIds[9] = 1;
		Phone.press(-7);
		Phone.press(53);
		assertEquals(750, menus.screenId);
		Phone.press(53);
		assertEquals(2, GameScreen2.difficulty);
		assertFalse(game.inMenu);
		GameScreen2.difficulty = 1;
		// "Main menu", "Yes".
		menus.lastScreenIds[8] = 6;
		Phone.press(-7);
		Phone.press(53);
		Phone.press(53);
		assertEquals(200, menus.screenId);
		assertFalse(GameScreen2.inSpecialMode);
		assertTrue(GameScreen2.levelKept);
		GameScreen2.levelKept = false;
	}

	@Test
	public void everyFifthLevelWonTellsTheStoryThenTheNextLevelStarts() throws Exception
	{
		GameScreen2 game = Phone.start();
		// Level index 4 is the fifth, and winning it opens story screen 1500 at chapter 1 before
		// level 5 starts.
		Phone.play(4);
		Phone.frames(20);
		clearBoxes(game);
		Phone.frames(40);
		assertEquals(1500, GameScreen.instance.screenId);
		assertEquals(0, game.progressIndex);
		assertEquals("Chapter 1", game.titleText);
		Phone.press(53);
		assertEquals(5, GameScreen2.currentLevel);
		assertTrue(game.gameActive && !game.inMenu);
		Phone.leave(200);
		GameScreen2.levelKept = false;
	}

	@Test
	public void aPauseOfTheMidletCarriesOnWithTheLevel() throws Exception
	{
		GameScreen2 game = Phone.start();
		Phone.play(1);
		Phone.frames(5);
		// pauseApp then startApp keeps the same canvas and level, and gameThread stays null, so no
		// loop thread is started again.
		NET_Lizard.instance.pauseApp();
		NET_Lizard.instance.startApp();
		assertSame(game, NET_Lizard.game);
		assertEquals(null, game.gameThread);
		assertEquals(1, GameScreen2.currentLevel);
		assertTrue(game.gameActive);
		Phone.leave(200);
		GameScreen2.levelKept = false;
	}
}
