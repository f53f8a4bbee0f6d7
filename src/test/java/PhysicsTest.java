import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhysicsTest
{
	@Test
	public void boxesDroppedOnAStaticBoxComeToRestOnIt() throws Exception
	{
		// A static slab 2 high at y 0, a 4x4 box falling from y 6, a 2x2 box from y 12.
		LevelView view = new LevelView();
		view.loadLevel(Phone.layout(new int[][] { { 20, 2, 0, 0, 0, 0, 0 }, { 4, 4, 0, 6, 1, 0, 0 },
				{ 2, 2, 1, 12, 1, 0, 0 } }), false, 0);
		for (int i = 0; i < 200; i++)
		{
			view.update();
		}
		Body lower = view.objectList.bodies[1];
		Body upper = view.objectList.bodies[2];
		// The slab's top is at 1, so the 4-high box rests centred at 3, and the 2-high box at 5 +
		// 1 = 6.
		assertEquals(3.0, lower.position.y / 65536.0, 0.05);
		assertEquals(6.0, upper.position.y / 65536.0, 0.1);
		assertEquals(0, lower.velocity.y);
		assertEquals(0, upper.velocity.y);
		assertEquals(1.0, upper.position.x / 65536.0, 0.05);
		// A cos close to 65536 (1.0) means the box has not tipped over.
		assertEquals(65536, upper.cos, 100);
		// Taking away a body that touches another frees its contacts for the next ones.
		for (int i = 0; i < 70; i++)
		{
			// Seventy rounds of remove, add back and contact removal; each round must free the
			// contacts it made.
			view.removeObject(upper);
			view.objectList.addBody(upper);
			view.update();
			view.objectList.removeContactsFor(upper);
			view.update();
		}
	}

	@Test
	public void frictionSlowsABoxSlidingAlongAWall() throws Exception
	{
		// A static wall left of a 4x4 box, pulled against it sideways while it slides up.
		LevelView view = new LevelView();
		view.loadLevel(Phone.layout(new int[][] { { 2, 40, -3, 0, 0, 0, 0 }, { 4, 4, 0, 0, 1, 0, 0 } }), false, 0);
		// Gravity points sideways, toward the wall, and no longer down.
		view.objectList.gravity.x = -10 << 16;
		view.objectList.gravity.y = 0;
		Body box = view.objectList.bodies[1];
		box.velocity.y = 5 << 16;
		for (int i = 0; i < 50; i++)
		{
			view.update();
		}
		assertEquals(0, box.velocity.y);
		// Friction stops it about 4.4 units up.
		assertEquals(4.4, box.position.y / 65536.0, 0.2);
	}
}
