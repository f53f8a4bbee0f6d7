/**
 * A screen vertex for the rasterizer: x and y in pixels, u and v the texture coordinate it
 * carries, s and t the coordinate it is drawn with after clipping.
 */
final class Vertex
{
	int x;
	int y;
	int u;
	int v;
	/**
	 * Clipping writes s and t; u and v keep the unclipped values.
	 */
	int s;
	int t;
}
