final class Cursor
{
	/**
	 * Starts at the first entry.
	 */
	int index;
	Vec2 position = new Vec2();

	Cursor()
	{
		index = 0;
	}
}
