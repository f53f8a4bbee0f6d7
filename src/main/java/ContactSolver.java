/**
 * Box-box clipping for ObjectList, in 16.16 fixed point. A clip vertex's index packs the
 * edges it lies on, one per byte: the reference box's incoming and outgoing edge in bytes 0
 * and 1, the incident box's in bytes 2 and 3. The statics are shared by one step at a time.
 */
final class ContactSolver
{
	static int axis;
	static ClipVertex[] clipPoints;
	static int frontOffset;
	static Mat22 rotA;
	static Mat22 rotB;

	/**
	 * The edge of the incident box (half extents h, at pos, rotated by rot) that faces most
	 * against the reference normal, as two world points with their edge numbers 1 to 4.
	 */
	static final void computeIncidentEdge(ClipVertex c1, ClipVertex c2, Vec2 h, Vec2 pos, Mat22 rot,
			Vec2 normal)
	{
		// The normal in the incident box's frame, reversed.
		int nx = -((int) ((long) rot.col1.x * normal.x >> 16) + (int) ((long) rot.col1.y * normal.y >> 16));
		int ny = -((int) ((long) rot.col2.x * normal.x >> 16) + (int) ((long) rot.col2.y * normal.y >> 16));
		// When |nx| equals |ny|, the y faces are chosen.
		if (Math.abs(nx) > Math.abs(ny))
		{
			if (nx > 0)
			{
				setVertex(c1, h.x, -h.y, 3, 4, pos, rot);
				setVertex(c2, h.x, h.y, 4, 1, pos, rot);
			}
			else
			{
				setVertex(c1, -h.x, h.y, 1, 2, pos, rot);
				setVertex(c2, -h.x, -h.y, 2, 3, pos, rot);
			}
		}
		else if (ny > 0)
		{
			setVertex(c1, h.x, h.y, 4, 1, pos, rot);
			setVertex(c2, -h.x, h.y, 1, 2, pos, rot);
		}
		else
		{
			setVertex(c1, -h.x, -h.y, 2, 3, pos, rot);
			setVertex(c2, h.x, -h.y, 3, 4, pos, rot);
		}
	}

	private static void setVertex(ClipVertex c, int x, int y, int inEdge, int outEdge, Vec2 pos, Mat22 rot)
	{
		c.position.x = pos.x + (int) ((long) rot.col1.x * x >> 16) + (int) ((long) rot.col2.x * y >> 16);
		c.position.y = pos.y + (int) ((long) rot.col1.y * x >> 16) + (int) ((long) rot.col2.y * y >> 16);
		// The incident edges go in bytes 2 and 3, and the reference bytes stay 0. For example,
		// edges 3 and 4 give 0x04030000.
		c.index = inEdge << 16 | outEdge << 24;
	}

	/**
	 * Keeps the part of segment in0-in1 on the inner side of the line normal . p = offset,
	 * writing it to out; a point made on the line takes clipEdge as its reference edge.
	 * Returns the number of points kept.
	 */
	static final int clip(ClipVertex[] out, ClipVertex in0, ClipVertex in1, Vec2 normal, int offset, char clipEdge)
	{
		// At most two points come out, because two kept ends rule out a crossing. out therefore
		// needs two entries.
		int count = 0;
		int distance0 = (int) ((long) normal.x * in0.position.x >> 16) + (int) ((long) normal.y * in0.position.y >> 16)
				- offset;
		int distance1 = (int) ((long) normal.x * in1.position.x >> 16) + (int) ((long) normal.y * in1.position.y >> 16)
				- offset;
		// A point lying on the line (distance 0) is kept.
		if (distance0 <= 0)
		{
			copy(out[count++], in0);
		}
		if (distance1 <= 0)
		{
			copy(out[count++], in1);
		}
		// A crossing is made only when the ends lie strictly on opposite sides. That keeps
		// distance0 - distance1 from being zero in the division below.
		if (distance0 < 0 && distance1 > 0 || distance0 > 0 && distance1 < 0)
		{
			// interp is the 16.16 fraction of the way from in0 to in1. For example, distances -1.0
			// and 3.0 give 0.25 (16384).
			int interp = (int) (((long) distance0 << 16) / (distance0 - distance1));
			ClipVertex v = out[count++];
			v.position.x = in0.position.x + (int) ((long) interp * (in1.position.x - in0.position.x) >> 16);
			v.position.y = in0.position.y + (int) ((long) interp * (in1.position.y - in0.position.y) >> 16);
			if (distance0 > 0)
			{
				// Entering the kept side: the reference edge comes in, the incident one is cut.
				v.index = in0.index & 0xff00ff00 | clipEdge;
			}
			else
			{
				// Leaving the kept side keeps bytes 0 and 2 of in1, and clipEdge becomes the
				// reference box's outgoing edge in byte 1.
				v.index = in1.index & 0x00ff00ff | clipEdge << 8;
			}
		}
		return count;
	}

	private static void copy(ClipVertex to, ClipVertex from)
	{
		to.position.set(from.position.x, from.position.y);
		to.index = from.index;
	}
}
