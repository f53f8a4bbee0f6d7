/*
 * Checks how LevelView.loadLevel turns a Phone.layout byte image into bodies and named references:
 * marker ids filling the view's slots, how static and special bodies are set up, and a second load
 * after reset dropping the first level's fixed count and links. Each test builds its own
 * LevelView, apart from the running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutTest
{
	@Test
	public void markerIdsNameTheBodiesOfALayout() throws Exception
	{
		LevelView view = new LevelView();
		view.loadLevel(Phone.layout(new int[][] { { 40, 2, 0, 0, 0, 0, 0 }, { 4, 2, 0, 10, 1, 3, 101 },
				{ 4, 2, 0, 20, 1, 3, 100 }, { 4, 2, 10, 5, 1, 2, 5 }, { 4, 2, 10, 15, 1, 0, 6 },
				{ 4, 2, -10, 5, 0, 2, 7 }, { 4, 2, 5, 5, 1, 3, 60 }, { 4, 2, 5, 9, 0, 2, 70 } }), false, 0);
		view.clearObjectRefsAll();
		Body[] bodies = view.objectList.bodies;
		// Ranges are sorted by id, whatever the order in the file.
		assertSame(bodies[2], view.frontObjects[0]);
		assertSame(bodies[1], view.frontObjects[1]);
		// Id 5 at index 3 fills mainObject, and id 7 at index 5 fills sideObject even though it is
		// static (density 0).
		assertSame(bodies[3], view.mainObject);
		assertSame(bodies[5], view.sideObject);
		assertSame(bodies[6], view.headObjects[0]);
		assertSame(bodies[7], view.tailObjects[0]);
		// A body that is not a marker names nothing.
		assertNull(view.menuObject);
	}

	@Test
	public void staticBodiesAreNotSelectableAndGroundTheSpecialOne() throws Exception
	{
		LevelView view = new LevelView();
		// The slab is flagged selectable (flags 1) but has density 0, so it must still lack flag
		// 256 and keep an invMass of 0.
		view.loadLevel(Phone.layout(new int[][] { { 40, 2, 0, 0, 0, 1, 0 }, { 4, 4, 0, 3, 1, 1, 0 },
				{ 2, 2, 0, 6, 1, 4, 0 } }), false, 0);
		Body[] bodies = view.objectList.bodies;
		assertFalse(bodies[0].hasFlag(256));
		assertEquals(0, bodies[0].invMass);
		assertTrue(bodies[1].hasFlag(256 | 512));
		assertSame(bodies[2], view.specialObject);
		assertEquals(1, view.startCount);
		assertSame(bodies[0], view.startObjects[0]);
		assertEquals(1, view.countWithFlag(256));
	}

	@Test
	public void aLevelLoadedAfterAnotherKeepsNeitherItsFixedCountNorItsGroups() throws Exception
	{
		int[][] bodies = { { 40, 2, 0, 0, 0, 0, 5 }, { 4, 2, 0, 10, 1, 1, 200 } };
		LevelView fresh = new LevelView();
		fresh.loadLevel(Phone.layout(bodies), false, 0);
		// The id attribute (104) of body 0 read as a fixed count (109), of body 1 as a link (108).
		byte[] linked = Phone.layout(bodies);
		// Each body takes 61 bytes: a 0 byte, six ints, a 0 byte, six attributes of a code byte
		// plus an int, then a 0 byte and an int. Code 104 is 46 bytes in (1 + 24 + 1 + 4 × 5), and
		// the leading 1 skips the count byte.
		linked[1 + 46] = 109;
		linked[1 + 61 + 46] = 108;
		LevelView view = new LevelView();
		view.loadLevel(linked, false, 0);
		view.buildGroups();
		view.linkObjects();
		// Body 0's value 5, read as the fixed count, sets objectCount.
		assertEquals(5, view.objectCount);
		// reset must drop that count and body 1's link before the plain layout is loaded again.
		view.reset();
		view.loadLevel(Phone.layout(bodies), false, 0);
		view.buildGroups();
		view.linkObjects();
		assertEquals(fresh.objectCount, view.objectCount);
		assertEquals(2, view.objectList.bodyCount);
	}
}
