final class Vec2
{
	/**
	 * Integer coordinates; set() is the only way to give values.
	 */
	int x;
	int y;

	// The arguments are ignored; both coordinates start at zero.
	Vec2(int x, int y)
	{
		this.x = 0;
		this.y = 0;
	}

	Vec2()
	{
	}

	final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
