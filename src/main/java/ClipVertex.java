/**
 * Pairs a Vec2 position with an integer index, both starting at zero.
 */
final class ClipVertex
{
	int index;
	Vec2 position = new Vec2();

	ClipVertex()
	{
		index = 0;
	}
}
