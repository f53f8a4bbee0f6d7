/**
 * A 2x2 matrix in 16.16 fixed point, stored by columns.
 */
final class Mat22
{
	Vec2 col1 = new Vec2();
	Vec2 col2 = new Vec2();

	/**
	 * Arguments go column by column, col1 first and then col2, not row by row.
	 */
	final void set(int col1x, int col1y, int col2x, int col2y)
	{
		col1.set(col1x, col1y);
		col2.set(col2x, col2y);
	}

	/**
	 * The body's rotation: col1 is its local x axis in the world, col2 its local y axis.
	 */
	final void setRotation(Body b)
	{
		set(b.cos, b.sin, -b.sin, b.cos);
	}
}
