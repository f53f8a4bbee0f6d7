/**
 * Draws textured triangles into an int pixel buffer, and clears or copies that buffer.
 * drawTriangle copies the caller's vertices into three scratch vertices and passes them to
 * rasterizeTriangle. That method clips them recursively against the left and right clip edges,
 * sorts what remains by y and hands it to drawSpans, which fills the upper and lower halves row by
 * row within the top and bottom clip edges. Only the first instance built becomes current and gets
 * a buffer, a clip rectangle and scratch vertices; the recursion counter is static and so is
 * shared by every instance. drawSpans reads texture for every half that passes its clip test, so
 * nothing is drawn while texture is unset.
 */
public final class Rasterizer {

	/**
	 * Buffer height in rows; clearPixels uses it with width to size its copies, and copyPixels
	 * rejects any offset beyond it.
	 */
	int height;
	int width;
	/**
	 * Row-major color buffer of width*height entries, indexed as y*width + x, as rowBase in
	 * drawSpans shows.
	 */
	int[] pixels;
	/**
	 * Holds width<<scaleShift entries, all equal to the last clear value; clearPixels checks only
	 * element 0 to decide whether to refill it, so nothing else may write into it.
	 */
	private int[] clearTemplate;
	/**
	 * Set to 1 by the constructor, so the clear template spans two rows and clearPixels copies two
	 * rows per arraycopy.
	 */
	private int scaleShift;
	/**
	 * Source of texels for drawSpans; its frameCount picks between the indexed path and the direct
	 * path.
	 */
	Texture texture;
	/**
	 * clipY and clipHeight bound rows in drawSpans; clipX and clipWidth bound columns in
	 * rasterizeTriangle, with clipX + clipWidth - 1 as the last drawable column.
	 */
	private int clipHeight;
	private int clipWidth;
	private int clipX;
	private int clipY;
	/**
	 * Receives the extra vertex made by a right-edge split, as clipScratch does for left-edge
	 * splits; both are reused at every recursion depth.
	 */
	private Vertex clipScratch2;
	private Vertex clipScratch;
	/**
	 * Holds 1<<0 through 1<<15, filled by the static block and searched by indexOfPowerOfTwo.
	 */
	private static int[] powersOfTwo = new int[16];
	
	/**
	 * Last texel read in the upper half; the lower half holds its texel in a local instead.
	 */
	private int texel;
	private Vertex scratchC;
	/**
	 * Counts rasterizeTriangle calls since the last drawTriangle; once it exceeds 4, further calls
	 * return at once.
	 */
	private static int recursionDepth;
	private Vertex scratchA;
	/**
	 * Row range of the upper half after vertical clipping; the lower half reads upperEndY to
	 * resume stepping down the long edge.
	 */
	private int upperStartY;
	private int upperEndY;
	/**
	 * Equals width * height, set by allocate; copyPixels clamps to it, and clearPixels uses it
	 * when no template exists.
	 */
	private int pixelCount;
	/**
	 * Row range of the lower half; unlike the upper half, its end row is inclusive.
	 */
	private int lowerEndY;
	private int lowerStartY;
	private Vertex scratchB;

	/**
	 * The first Rasterizer constructed; later constructions leave it unchanged.
	 */
	static Rasterizer current;

	/**
	 * Only the first instance constructed fills the clip rectangle, allocates pixels and creates
	 * scratchA to scratchC; later instances keep null buffers and scratch vertices, so
	 * drawTriangle works only on the instance that became current.
	 */
	public Rasterizer(int screenWidth, int screenHeight) {
		this.scaleShift = 1;
		this.clipScratch = new Vertex();
		this.clipScratch2 = new Vertex();
		if (current == null) {
			current = this;
			this.clipX = 0;
			this.clipY = 0;
			this.clipWidth = screenWidth;
			this.clipHeight = screenHeight;
			this.allocate(screenWidth, screenHeight);
			this.scratchA = new Vertex();
			this.scratchB = new Vertex();
			this.scratchC = new Vertex();
		}
	}

	/**
	 * Copies whole rows of srcPixels into pixels, shifted by dstOffset rows, with stride as the
	 * row width of both arrays; a null source clears to fillColor instead. A negative offset skips
	 * that many source rows and a positive one starts that many rows down. The count shrinks by
	 * both and is clamped to the room left in pixels. Example: stride 4, height 3, dstOffset 1 and
	 * pixelCount 8 give pixelOffset 4 and a count of 12-4 = 8, clamped to 8-4 = 4.
	 */
	final void copyPixels(final int[] srcPixels, final int stride, final int height, final int dstOffset, int fillColor) {
		if (srcPixels == null) {
			this.clearPixels(fillColor);
			return;
		}
		// Nothing is copied when the source ends above row 0 or starts below the last row; an
		// offset equal to height is still accepted.
		if (dstOffset + height < 0 || dstOffset > this.height) {
			return;
		}
		final int[] pixels = this.pixels;
		int srcOffset = 0;
		int pixelOffset = 0;
		int pixelCount = stride * height;
		if (dstOffset < 0) {
			srcOffset = stride * Math.abs(dstOffset);
		}
		if (dstOffset > 0) {
			pixelOffset = stride * dstOffset;
		}
		final int offset = this.pixelCount;
		if ((pixelCount = pixelCount - srcOffset - pixelOffset) > offset - pixelOffset) {
			pixelCount = offset - pixelOffset;
		}
	
		System.arraycopy(srcPixels, srcOffset, pixels, pixelOffset, pixelCount);
	}

	/**
	 * Fills pixels with clearValue by copying the template one block of width<<scaleShift entries
	 * at a time. Example: width 4 and height 5 give blocks of 8; the loop runs 5>>1 = 2 times and
	 * ends at offset 16, and the tail copies the remaining 20-16 = 4 entries. Without a template
	 * it writes 0 everywhere, whatever clearValue is.
	 */
	final void clearPixels(final int clearValue) {
		final int[] pixels = this.pixels;
		final int[] clearTemplate;
		if ((clearTemplate = this.clearTemplate) != null) {
			// The template is kept uniform, so one element shows whether it already holds
			// clearValue; repeated clears with the same value skip the refill.
			if (clearTemplate[0] != clearValue) {
				for (int i = 0; i < clearTemplate.length; ++i) {
					clearTemplate[i] = clearValue;
				}
			}
			int srcOffset = 0;
			final int rowLength = this.width << this.scaleShift;
			for (int y = this.height >> this.scaleShift; y-- > 0; srcOffset += rowLength) {
				System.arraycopy(clearTemplate, 0, pixels, srcOffset, rowLength);
			}
			// Covers the rows left over when height is not a multiple of the block height; the
			// tail is capped at one block.
			if (srcOffset < this.height * this.width) {
				int rowLength2 = this.height * this.width - srcOffset;
				if (rowLength2 > rowLength) {
					rowLength2 = rowLength;
				}
				System.arraycopy(clearTemplate, 0, pixels, srcOffset, rowLength2);
			}
			return;
		}
		for (int i = this.pixelCount - 1; i >= 0; --i) {
			pixels[i] = 0;
		}
	}

	/**
	 * Left-edge split for a triangle with only v1 left of xOffset. v4 becomes the point where edge
	 * v2-v1 meets the clip line, and v1 moves to where edge v3-v1 meets it, so (v1, v2, v3) and
	 * (v1, v2, v4) together cover the visible part. Each point is reached from the inside vertex
	 * by its signed distance to the line times paramTable of the edge's x extent, applied as a
	 * 16.16 factor to the x, y and texture differences. Texture values come from u and v, which
	 * clipping never writes, and go into s and t.
	 */
	private static void clipEdgeSplit(final Vertex v1, final Vertex v2, final Vertex v3, final Vertex v4, final int xOffset) {
		final int v1_x_difference = v2.x - v1.x;
		final int v1_y_difference = v2.y - v1.y;
		int ratio = -(v2.x - xOffset) * LookupTables.paramTable[Math.abs(v1_x_difference)];
		v4.x = v2.x + (v1_x_difference * ratio >> 16);
		v4.y = v2.y + (v1_y_difference * ratio >> 16);
		v4.s = v2.u + ((v2.u - v1.u) * ratio >> 16);
		v4.t = v2.v + ((v2.v - v1.v) * ratio >> 16);
		final int v2_x_difference = v3.x - v1.x;
		final int v2_y_difference = v3.y - v1.y;
		ratio = -(v3.x - xOffset) * LookupTables.paramTable[Math.abs(v2_x_difference)];
		v1.x = v3.x + (v2_x_difference * ratio >> 16);
		v1.y = v3.y + (v2_y_difference * ratio >> 16);
		v1.s = v3.u + ((v3.u - v1.u) * ratio >> 16);
		v1.t = v3.v + ((v3.v - v1.v) * ratio >> 16);
	}

	/**
	 * Two-outside case on the left edge: v1 is the inside vertex, and v2 and v3 each slide along
	 * their edge from v1 to xOffset. Every value is measured from v1, which is not written, so the
	 * order of the two updates does not matter.
	 */
	private static void clipEdgeAdjust(final Vertex v1, final Vertex v2, final Vertex v3, final int xOffset) {
		final int v1_x_difference = v1.x - v2.x;
		final int v1_y_difference = v1.y - v2.y;
		int ratio = -(v1.x - xOffset) * LookupTables.paramTable[Math.abs(v1_x_difference)];
		v2.x = v1.x + (v1_x_difference * ratio >> 16);
		v2.y = v1.y + (v1_y_difference * ratio >> 16);
		v2.s = v1.u + ((v1.u - v2.u) * ratio >> 16);
		v2.t = v1.v + ((v1.v - v2.v) * ratio >> 16);
		final int v2_x_difference = v1.x - v3.x;
		final int v2_y_difference = v1.y - v3.y;
		ratio = -(v1.x - xOffset) * LookupTables.paramTable[Math.abs(v2_x_difference)];
		v3.x = v1.x + (v2_x_difference * ratio >> 16);
		v3.y = v1.y + (v2_y_difference * ratio >> 16);
		v3.s = v1.u + ((v1.u - v3.u) * ratio >> 16);
		v3.t = v1.v + ((v1.v - v3.v) * ratio >> 16);
	}

	/**
	 * Right-edge counterpart of clipEdgeSplit, with v1 the only vertex right of xOffset, here the
	 * last drawable column. A computed x that lands on xOffset or beyond is pulled back to xOffset
	 * - 1. When v1 and v2 share an x it returns before writing anything, leaving v1 and v4 as they
	 * were.
	 */
	private static void clipEdgeBottomSplit(final Vertex v1, final Vertex v2, final Vertex v3, final Vertex v4, final int xOffset) {
		int v1_x_difference = v2.x - v1.x;
		if (v1_x_difference == 0) {
			return;
		}
		final int v1_y_difference = v2.y - v1.y;
		int ratio = -(xOffset - v2.x) * LookupTables.paramTable[Math.abs(v1_x_difference)];
		v4.x = v2.x + (v1_x_difference * ratio >> 16);
		if (v4.x >= xOffset) {
			v4.x = xOffset - 1;
		}
		v4.y = v2.y + (v1_y_difference * ratio >> 16);
		v4.s = v2.u + ((v2.u - v1.u) * ratio >> 16);
		v4.t = v2.v + ((v2.v - v1.v) * ratio >> 16);
		
		final int v2_x_difference = v3.x - v1.x;
		final int v2_y_difference = v3.y - v1.y;
		ratio = -(xOffset - v3.x) * LookupTables.paramTable[Math.abs(v2_x_difference)];
		v1.x = v3.x + (v2_x_difference * ratio >> 16);
		if (v1.x >= xOffset) {
			v1.x = xOffset - 1;
		}
		v1.y = v3.y + (v2_y_difference * ratio >> 16);
		v1.s = v3.u + ((v3.u - v1.u) * ratio >> 16);
		v1.t = v3.v + ((v3.v - v1.v) * ratio >> 16);
	}

	/**
	 * Right-edge counterpart of clipEdgeAdjust: v1 is inside, and v2 and v3 move along their edges
	 * to column xOffset. If v1 and v2 share an x, neither v2 nor v3 is moved.
	 */
	private static void clipEdgeBottom(final Vertex v1, final Vertex v2, final Vertex v3, final int xOffset) {
		final int v1_x_difference = v1.x - v2.x;
		final int v1_y_difference = v1.y - v2.y;
		if (v1_x_difference == 0) {
			return;
		}
		int ratio = -(xOffset - v1.x) * LookupTables.paramTable[Math.abs(v1_x_difference)];
		v2.x = v1.x + (v1_x_difference * ratio >> 16);
		v2.y = v1.y + (v1_y_difference * ratio >> 16);
		v2.s = v1.u + ((v1.u - v2.u) * ratio >> 16);
		v2.t = v1.v + ((v1.v - v2.v) * ratio >> 16);
		
		final int v2_x_difference = v1.x - v3.x;
		final int v2_y_difference = v1.y - v3.y;
		ratio = -(xOffset - v1.x) * LookupTables.paramTable[Math.abs(v2_x_difference)];
		v3.x = v1.x + (v2_x_difference * ratio >> 16);
		v3.y = v1.y + (v2_y_difference * ratio >> 16);
		v3.s = v1.u + ((v1.u - v3.u) * ratio >> 16);
		v3.t = v1.v + ((v1.v - v3.v) * ratio >> 16);
	}

	/**
	 * Works on copies, so clipping never changes the caller's vertices. s and t start equal to u
	 * and v and are the values clipping overwrites, while u and v keep the originals that every
	 * clip interpolates from. The counter is reset here, so each triangle gets its own clipping
	 * budget.
	 */
	final void drawTriangle(final Vertex vertex1, final Vertex vertex2, final Vertex vertex3) {
		this.scratchA.x = vertex1.x;
		this.scratchA.y = vertex1.y;
		this.scratchA.u = vertex1.u;
		this.scratchA.v = vertex1.v;
		this.scratchA.s = vertex1.u;
		this.scratchA.t = vertex1.v;
		this.scratchB.x = vertex2.x;
		this.scratchB.y = vertex2.y;
		this.scratchB.u = vertex2.u;
		this.scratchB.v = vertex2.v;
		this.scratchB.s = vertex2.u;
		this.scratchB.t = vertex2.v;
		this.scratchC.x = vertex3.x;
		this.scratchC.y = vertex3.y;
		this.scratchC.u = vertex3.u;
		this.scratchC.v = vertex3.v;
		this.scratchC.s = vertex3.u;
		this.scratchC.t = vertex3.v;
		Rasterizer.recursionDepth = 0;
		this.rasterizeTriangle(this.scratchA, this.scratchB, this.scratchC);
	}

	// vertex1 is the top, vertex2 the middle and vertex3 the bottom vertex; u and v are the per-pixel texture steps
	private void drawSpans(final Vertex vertex1, final Vertex vertex2, final Vertex vertex3, final int u, final int v) {
		// Any exception thrown while filling, such as an index outside pixels or the texture
		// arrays, ends this call silently and leaves the rows already written.
		try {
			this.upperStartY = vertex1.y;
			this.upperEndY = vertex2.y;
			// The upper half covers rows from vertex1.y up to but not including vertex2.y, because
			// the middle row belongs to the lower half; a flat top has zero height and is skipped.
			int upperHeight = this.upperEndY - this.upperStartY;
			if (this.upperStartY + upperHeight > this.clipY && this.upperStartY < this.clipY + this.clipHeight && upperHeight > 0) {
				
				if (this.upperStartY < this.clipY) {
					this.upperStartY = this.clipY;
				}
				if (this.upperEndY > this.clipY + this.clipHeight) {
					this.upperEndY = this.clipY + this.clipHeight;
				}
				// A palette texture (non-zero frameCount) selects the indexed path, where texels are
				// looked up through alphaData into framePixels; otherwise pixels is read directly. In
				// both paths a texel value of 0 is skipped, acting as transparency.
				if (this.texture.frameCount != 0) {
					final int[] pixels = this.pixels;
					final int[] fPixels = this.texture.framePixels;
					final byte[] indexedPixels = this.texture.alphaData;
					final int[] paramTable = LookupTables.paramTable;
					final int y = this.upperStartY;
					final int yEnd = this.upperEndY;
					int leftS = vertex1.s << 16;
					int leftT = vertex1.t << 16;
					// These are the paramTable entries for the heights of the long edge v1-v3 and
					// the upper short edge v1-v2; the left and right names follow the edge, not
					// its side on screen.
					final int leftInv = paramTable[vertex3.y - vertex1.y];
					final int rightInv = paramTable[vertex2.y - vertex1.y];
					final int leftDs = (vertex3.s - vertex1.s) * leftInv;
					final int rightDs = (vertex2.s - vertex1.s) * rightInv;
					final int leftDt = (vertex3.t - vertex1.t) * leftInv;
					final int rightDt = (vertex2.t - vertex1.t) * rightInv;
					
					int leftX = vertex1.x + ((vertex3.x - vertex1.x) * (paramTable[vertex3.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					int rightX = vertex1.x + ((vertex2.x - vertex1.x) * (paramTable[vertex2.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					int rowBase = y * this.width;
					// Rows clipped off above clipY still count: the edge texture values advance by
					// y - vertex1.y steps so the first drawn row starts where it would unclipped.
					// Example: vertex1.y 5 and clipY 8 advance them by 3 steps.
					leftS += (y - vertex1.y) * leftDs;
					leftT += (y - vertex1.y) * leftDt;
					int rightS = (y - vertex1.y) * rightDs + (vertex1.s << 16);
					int rightT = (y - vertex1.y) * rightDt + (vertex1.t << 16);
					// u and v are shifted by fracShift just as the edge values are on each row, so
					// uStep and vStep are in the same units as s and t.
					final int uStep = u >> this.texture.fracShift;
					final int vStep = v >> this.texture.fracShift;
					int s;
					int t;
					// Decides which edge is left: leftX is on the long edge v1-v3 at the middle
					// vertex's row, rightX on the short edge. Texture coordinates are stepped along
					// whichever edge starts the span.
					if (leftX < rightX) {
						// Moving the start back by u and v takes one step's worth off the row's
						// first s and t, which offsets the pre-increment in the inner loop; this
						// happens only when u > v.
						if (u > v) {
							leftS -= u;
							leftT -= v;
						}
						for (int row = y; row < yEnd; ++row) {
							s = leftS >> this.texture.fracShift;
							t = leftT >> this.texture.fracShift;
							// Span start and length are recomputed from the row number each time
							// rather than accumulated, so x does not drift. length is short-edge x
							// minus long-edge x, and a zero or negative length draws nothing.
							// Columns are not clipped here, because rasterizeTriangle has already
							// brought x inside the clip columns.
							int pixel = rowBase + vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16);
							int length = vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16) - (vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16));
							
							while (--length >= 0) {
								// spanLimit masks the coordinate and bits turns the u part into
								// a column, so texture coordinates wrap rather than read past
								// the texture.
								this.texel = fPixels[indexedPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]];
								if (this.texel != 0) {
									pixels[pixel] = this.texel;
								}
								++pixel;
							}
							// Only the starting edge's texture values are stepped per row, because
							// u and v stay the same across the whole triangle.
							rowBase += this.width;
							leftS += leftDs;
							leftT += leftDt;
						}
					} else {
						// Mirror case: the short edge v1-v2 is on the left, so spans start on it
						// and run to the long edge, with rightS and rightT as the stepped values.
						if (u > v) {
							rightS -= u;
							rightT -= v;
						}
						for (int row = y; row < yEnd; ++row) {
							s = rightS >> this.texture.fracShift;
							t = rightT >> this.texture.fracShift;
							int pixel = rowBase + vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16);
							int length = vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16) - (vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16));
							
							while (--length >= 0) {
								this.texel = fPixels[indexedPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]];
								if (this.texel != 0) {
									pixels[pixel] = this.texel;
								}
								++pixel;
							}
							rowBase += this.width;
							rightS += rightDs;
							rightT += rightDt;
						}
					}
				} else {
					// Same stepping as the indexed path, except that texels come straight from
					// texture.pixels.
					final int[] pixels = this.pixels;
					final int[] texPixels = this.texture.pixels;
					final int[] paramTable = LookupTables.paramTable;
					final int y = this.upperStartY;
					final int yEnd = this.upperEndY;
					int leftS = vertex1.s << 16;
					int leftT = vertex1.t << 16;
					final int leftInv = paramTable[vertex3.y - vertex1.y];
					final int rightInv = paramTable[vertex2.y - vertex1.y];
					final int leftDs = (vertex3.s - vertex1.s) * leftInv;
					final int rightDs = (vertex2.s - vertex1.s) * rightInv;
					final int leftDt = (vertex3.t - vertex1.t) * leftInv;
					final int rightDt = (vertex2.t - vertex1.t) * rightInv;
					
					int leftX = vertex1.x + ((vertex3.x - vertex1.x) * (paramTable[vertex3.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					int rightX = vertex1.x + ((vertex2.x - vertex1.x) * (paramTable[vertex2.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					int rowBase = y * this.width;
					leftS += (y - vertex1.y) * leftDs;
					leftT += (y - vertex1.y) * leftDt;
					int rightS = (y - vertex1.y) * rightDs + (vertex1.s << 16);
					int rightT = (y - vertex1.y) * rightDt + (vertex1.t << 16);
					final int uStep = u >> this.texture.fracShift;
					final int vStep = v >> this.texture.fracShift;
					int s;
					int t;
					if (leftX < rightX) {
						if (u > v) {
							leftS -= u;
							leftT -= v;
						}
						for (int row = y; row < yEnd; ++row) {
							s = leftS >> this.texture.fracShift;
							t = leftT >> this.texture.fracShift;
							int pixel = rowBase + vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16);
							for (int length = vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16) - (vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16)); --length >= 0; ++pixel) {
								this.texel = texPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)];
								if (this.texel != 0) {
									pixels[pixel] = this.texel;
								}
							}
							rowBase += this.width;
							leftS += leftDs;
							leftT += leftDt;
						}
					} else {
						if (u > v) {
							rightS -= u;
							rightT -= v;
						}
						for (int row = y; row < yEnd; ++row) {
							s = rightS >> this.texture.fracShift;
							t = rightT >> this.texture.fracShift;
							int pixel = rowBase + vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16);
							for (int length = vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16) - (vertex1.x + ((vertex2.x - vertex1.x) * ((row - vertex1.y) * rightInv) >> 16)); --length >= 0; ++pixel) {
								this.texel = texPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)];
								if (this.texel != 0) {
									pixels[pixel] = this.texel;
								}
							}
							rowBase += this.width;
							rightS += rightDs;
							rightT += rightDt;
						}
					}
				}
			}
			// The lower half runs from the middle row through the bottom row inclusive, and its
			// end is clamped to the last visible row rather than one past it.
			this.lowerStartY = vertex2.y;
			this.lowerEndY = vertex3.y;
			int lowerHeight = this.lowerEndY - this.lowerStartY;
			if (this.lowerStartY + lowerHeight > this.clipY && this.lowerStartY < this.clipY + this.clipHeight && lowerHeight > 0) {
				if (this.lowerStartY < this.clipY) {
					this.lowerStartY = this.clipY;
				}
				if (this.lowerEndY >= this.clipY + this.clipHeight) {
					this.lowerEndY = this.clipY + this.clipHeight - 1;
				}
				
				if (this.texture.frameCount != 0) {
					final int[] pixels = this.pixels;
					final int[] fPixels = this.texture.framePixels;
					final byte[] indexedPixels = this.texture.alphaData;
					final int[] paramTable = LookupTables.paramTable;
					// Here right names the lower short edge v2-v3, with rightInv taken from its
					// height; left is still the long edge v1-v3.
					final int topS = vertex1.s << 16;
					final int middleS = vertex2.s << 16;
					final int topT = vertex1.t << 16;
					final int middleT = vertex2.t << 16;
					final int leftInv = paramTable[vertex3.y - vertex1.y];
					final int rightInv = paramTable[vertex3.y - vertex2.y];
					final int leftDs = (vertex3.s - vertex1.s) * leftInv;
					final int rightDs = (vertex3.s - vertex2.s) * rightInv;
					final int leftDt = (vertex3.t - vertex1.t) * leftInv;
					final int rightDt = (vertex3.t - vertex2.t) * rightInv;
					int leftX = vertex1.x + ((vertex3.x - vertex1.x) * (paramTable[vertex3.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					// rightX always equals vertex2.x because its fraction is multiplied by
					// vertex2.y - vertex2.y, which is 0. The side test is therefore the long edge
					// at the middle row against the middle vertex, as in the upper half.
					int rightX = vertex2.x + ((vertex3.x - vertex2.x) * (paramTable[vertex3.y - vertex2.y] * (vertex2.y - vertex2.y)) >> 16);
					final int uStep = u >> this.texture.fracShift;
					final int vStep = v >> this.texture.fracShift;
					int y = this.lowerStartY;
					int yEnd = this.lowerEndY;
					int rowBase = y * this.width;
					// The long edge resumes where the upper half stopped: upperEndY - vertex1.y
					// rows to the middle, plus y - vertex2.y more. Example: vertex1.y 10,
					// vertex2.y 20 and lowerStartY clipped to 25 advance it by 10 + 5 = 15 steps,
					// while the short edge starts at the middle vertex and advances 5.
					int leftS = topS + ((this.upperEndY - vertex1.y) * leftDs + (y - vertex2.y) * leftDs);
					int leftT = topT + ((this.upperEndY - vertex1.y) * leftDt + (y - vertex2.y) * leftDt);
					int rightS = middleS + (y - vertex2.y) * rightDs;
					int rightT = middleT + (y - vertex2.y) * rightDt;
					
					if (leftX < rightX) {
						if (u > v) {
							leftS -= u;
							leftT -= v;
						}
						for (int row = y; row <= yEnd; ++row) {
							int s = leftS >> this.texture.fracShift;
							int t = leftT >> this.texture.fracShift;
							// Lower-half spans start on the long edge at row - vertex1.y and end
							// on the short edge at row - vertex2.y, each measured from its own top
							// vertex.
							int pixel = rowBase + vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16);
							int length = vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16) - (vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16));
							
							while (--length >= 0) {
								int argb;
								if ((argb = fPixels[indexedPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]]) != 0) {
									pixels[pixel] = argb;
								}
								++pixel;
							}
							rowBase += this.width;
							leftS += leftDs;
							leftT += leftDt;
						}
					} else {
						if (u > v) {
							rightS -= u;
							rightT -= v;
						}
						for (int row = y; row <= yEnd; ++row) {
							int s = rightS >> this.texture.fracShift;
							int t = rightT >> this.texture.fracShift;
							// Mirror case: spans start on the short edge v2-v3 and run right to
							// the long edge.
							int pixel = rowBase + vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16);
							int length = vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16) - (vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16));
							
							while (--length >= 0) {
								int argb;
								if ((argb = fPixels[indexedPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]]) != 0) {
									pixels[pixel] = argb;
								}
								++pixel;
							}
							rowBase += this.width;
							rightS += rightDs;
							rightT += rightDt;
						}
					}
				} else {
					// Direct-color lower half, stepped the same way as the indexed one above.
					final int[] pixels = this.pixels;
					final int[] texPixels = this.texture.pixels;
					final int[] paramTable = LookupTables.paramTable;
					final int topS = vertex1.s << 16;
					final int middleS = vertex2.s << 16;
					final int topT = vertex1.t << 16;
					final int middleT = vertex2.t << 16;
					final int leftInv = paramTable[vertex3.y - vertex1.y];
					final int rightInv = paramTable[vertex3.y - vertex2.y];
					final int leftDs = (vertex3.s - vertex1.s) * leftInv;
					final int rightDs = (vertex3.s - vertex2.s) * rightInv;
					final int leftDt = (vertex3.t - vertex1.t) * leftInv;
					final int rightDt = (vertex3.t - vertex2.t) * rightInv;
					int leftX = vertex1.x + ((vertex3.x - vertex1.x) * (paramTable[vertex3.y - vertex1.y] * (vertex2.y - vertex1.y)) >> 16);
					int rightX = vertex2.x + ((vertex3.x - vertex2.x) * (paramTable[vertex3.y - vertex2.y] * (vertex2.y - vertex2.y)) >> 16);
					final int uStep = u >> this.texture.fracShift;
					final int vStep = v >> this.texture.fracShift;
					final int y = this.lowerStartY;
					int yEnd = this.lowerEndY;
					int rowBase = y * this.width;
					int leftS = topS + ((this.upperEndY - vertex1.y) * leftDs + (y - vertex2.y) * leftDs);
					int leftT = topT + ((this.upperEndY - vertex1.y) * leftDt + (y - vertex2.y) * leftDt);
					int rightS = middleS + (y - vertex2.y) * rightDs;
					int rightT = middleT + (y - vertex2.y) * rightDt;
					if (leftX < rightX) {
						if (u > v) {
							leftS -= u;
							leftT -= v;
						}
						for (int row = y; row <= yEnd; ++row) {
							int s = leftS >> this.texture.fracShift;
							int t = leftT >> this.texture.fracShift;
							int pixel = rowBase + vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16);
							int length = vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16) - (vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16));
							
							while (--length >= 0) {
								int argb;
								if ((argb = texPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]) != 0) {
									pixels[pixel] = argb;
								}
								++pixel;
							}
							rowBase += this.width;
							leftS += leftDs;
							leftT += leftDt;
						}
					} else {
						if (u > v) {
							rightS -= u;
							rightT -= v;
						}
						for (int row = y; row <= yEnd; ++row) {
							int s = rightS >> this.texture.fracShift;
							int t = rightT >> this.texture.fracShift;
							int pixel = rowBase + vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16);
							int length = vertex1.x + ((vertex3.x - vertex1.x) * ((row - vertex1.y) * leftInv) >> 16) - (vertex2.x + ((vertex3.x - vertex2.x) * ((row - vertex2.y) * rightInv) >> 16));
							
							while (--length >= 0) {
								int argb;
								if ((argb = texPixels[((t += vStep) & this.texture.spanLimit) + (((s += uStep) & this.texture.spanLimit) >> this.texture.bits)]) != 0) {
									pixels[pixel] = argb;
								}
								++pixel;
							}
							rowBase += this.width;
							rightS += rightDs;
							rightT += rightDt;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Clips to the vertical clip edges by recursion, then sorts by y and draws. Vertices are
	 * mutated in place and clipScratch and clipScratch2 are shared across all depths; a left split
	 * restores the vertex its two pieces share before the second. Beyond depth 4 the piece is
	 * dropped silently.
	 */
	private void rasterizeTriangle(final Vertex v1, final Vertex v2, final Vertex v3) {
		if (Rasterizer.recursionDepth > 4) {
			return;
		}
		++Rasterizer.recursionDepth;
		// Counts vertices left of the clip line. If all three are out, nothing is visible; if one
		// is out, the triangle is split in two; if two are out, only those two vertices are moved.
		int negativeCount = 0;
		final int xOffset = this.clipX;
		// xEnd is the last drawable column, so a vertex exactly on it counts as inside.
		final int xEnd = this.clipX + this.clipWidth - 1;
		if (v1.x < xOffset) {
			++negativeCount;
		}
		if (v2.x < xOffset) {
			++negativeCount;
		}
		if (v3.x < xOffset) {
			++negativeCount;
		}
		if (negativeCount > 2) {
			return;
		}
		if (negativeCount < 3 && negativeCount > 0) {
			if (negativeCount == 1) {
				// Clipping the first piece at the right edge may move the vertex both pieces share
				// and uses up calls; the second piece gets both back.
				final Vertex shared = v1.x < xOffset ? v2 : v1;
				final int sharedX = shared.x, sharedY = shared.y, sharedS = shared.s, sharedT = shared.t;
				final int depth = Rasterizer.recursionDepth;
				if (v1.x < xOffset) {
					// Example: with v1 left of the line and v2 and v3 right of it, v1 moves onto
					// edge v1-v3 and clipScratch onto edge v1-v2. The two recursive calls then
					// draw (v1, v2, v3) and (v1, v2, clipScratch), which share v2.
					clipEdgeSplit(v1, v2, v3, this.clipScratch, xOffset);
					this.rasterizeTriangle(v1, v2, v3);
					shared.x = sharedX; shared.y = sharedY; shared.s = sharedS; shared.t = sharedT; Rasterizer.recursionDepth = depth;
					this.rasterizeTriangle(v1, v2, this.clipScratch);
				} else if (v2.x < xOffset) {
					clipEdgeSplit(v2, v1, v3, this.clipScratch, xOffset);
					this.rasterizeTriangle(v2, v1, v3);
					shared.x = sharedX; shared.y = sharedY; shared.s = sharedS; shared.t = sharedT; Rasterizer.recursionDepth = depth;
					this.rasterizeTriangle(v2, v1, this.clipScratch);
				} else {
					clipEdgeSplit(v3, v1, v2, this.clipScratch, xOffset);
					this.rasterizeTriangle(v3, v1, v2);
					shared.x = sharedX; shared.y = sharedY; shared.s = sharedS; shared.t = sharedT; Rasterizer.recursionDepth = depth;
					this.rasterizeTriangle(v3, v1, this.clipScratch);
				}
			} else {
				// The vertex not left of xOffset is passed first as the inside one and the other
				// two move onto the line; the recursive call then checks both edges again, so
				// right-edge clipping still applies to the result.
				if (v1.x >= xOffset) {
					clipEdgeAdjust(v1, v2, v3, xOffset);
				} else if (v2.x >= xOffset) {
					clipEdgeAdjust(v2, v1, v3, xOffset);
				} else {
					clipEdgeAdjust(v3, v2, v1, xOffset);
				}
				this.rasterizeTriangle(v1, v2, v3);
			}
			return;
		}
		// Left clipping always returns after its recursive calls, so this right-edge pass only
		// sees triangles with no vertex left of clipX.
		negativeCount = 0;
		if (v1.x > xEnd) {
			++negativeCount;
		}
		if (v2.x > xEnd) {
			++negativeCount;
		}
		if (v3.x > xEnd) {
			++negativeCount;
		}
		if (negativeCount > 2) {
			return;
		}
		if (negativeCount < 3 && negativeCount > 0) {
			if (negativeCount == 1) {
				if (v1.x > xEnd) {
					// clipScratch2 takes the point on edge v1-v2 and v1 moves onto edge v1-v3,
					// giving the pieces (v1, v2, v3) and (v1, clipScratch2, v2).
					clipEdgeBottomSplit(v1, v2, v3, this.clipScratch2, xEnd);
					this.rasterizeTriangle(v1, v2, v3);
					this.rasterizeTriangle(v1, this.clipScratch2, v2);
				} else if (v2.x > xEnd) {
					clipEdgeBottomSplit(v2, v1, v3, this.clipScratch2, xEnd);
					this.rasterizeTriangle(v2, v1, v3);
					this.rasterizeTriangle(v2, this.clipScratch2, v1);
				} else if (v3.x > xEnd) {
					clipEdgeBottomSplit(v3, v1, v2, this.clipScratch2, xEnd);
					this.rasterizeTriangle(v3, v1, v2);
					this.rasterizeTriangle(v3, this.clipScratch2, v1);
				}
			} else {
				// The first vertex strictly left of xEnd is treated as the inside one, and the
				// other two are moved onto column xEnd.
				if (v1.x < xEnd) {
					clipEdgeBottom(v1, v2, v3, xEnd);
				} else if (v2.x < xEnd) {
					clipEdgeBottom(v2, v1, v3, xEnd);
				} else if (v3.x < xEnd) {
					clipEdgeBottom(v3, v2, v1, xEnd);
				}
				this.rasterizeTriangle(v1, v2, v3);
			}
			return;
		}
		// sort the vertices by y: top, middle, bottom
		Vertex top = v1;
		Vertex middle = v2;
		Vertex bottom = v3;
		Vertex swap;
		// Three compare-and-swap steps sort by y. Example: y values 30, 10, 20 give top 10 and
		// middle 30 after the first step, no change after the second, and middle 20 with bottom 30
		// after the third.
		if (top.y > middle.y) {
			swap = top;
			top = middle;
			middle = swap;
		}
		if (top.y > bottom.y) {
			swap = top;
			top = bottom;
			bottom = swap;
		}
		if (middle.y > bottom.y) {
			swap = middle;
			middle = bottom;
			bottom = swap;
		}
		final int[] paramTable = LookupTables.paramTable;
		// shiftedY is the 16.16 fraction of the way down the long edge at the middle vertex's row;
		// gap is the horizontal gap from the middle vertex to the long edge at that row.
		final int shiftedY = (middle.y - top.y) * paramTable[bottom.y - top.y];
		final int gap = top.x + ((bottom.x - top.x) * shiftedY >> 16) - middle.x;
		// A negative gap puts the middle vertex right of the long edge. The texture difference and
		// the gap are negated so paramTable gets a non-negative width and the step still runs left
		// to right. Example: long edge at x 40 and middle vertex at x 50 give gap -10, a span of
		// 10 pixels starting on the long edge.
		if (gap < 0) {
			// Texture differences across the widest row; multiplying them by paramTable of that
			// row's width gives drawSpans its constant per-pixel steps.
			final int u = top.s + ((bottom.s - top.s) * shiftedY >> 16) - middle.s;
			final int v = top.t + ((bottom.t - top.t) * shiftedY >> 16) - middle.t;
			this.drawSpans(top, middle, bottom, -u * paramTable[-gap], -v * paramTable[-gap]);
		} else {
			final int u = top.s + ((bottom.s - top.s) * shiftedY >> 16) - middle.s;
			final int v = top.t + ((bottom.t - top.t) * shiftedY >> 16) - middle.t;
			this.drawSpans(top, middle, bottom, u * paramTable[gap], v * paramTable[gap]);
		}
	}

	/**
	 * Returns the exponent when targetValue is one of 1<<0 through 1<<15, and -1 otherwise.
	 * Example: 256 gives 8, while 3 and 65536 give -1.
	 */
	static final int indexOfPowerOfTwo(final int targetValue) {
		for (int i = 0; i < Rasterizer.powersOfTwo.length; ++i) {
			if (Rasterizer.powersOfTwo[i] == targetValue) {
				return i;
			}
		}
		return -1;
	}

	static {
		for (int i = 0; i < 16; ++i) {
			Rasterizer.powersOfTwo[i] = 1 << i;
		}
	}

	/**
	 * Sizes the buffer to width*height and the template to width<<scaleShift entries, so
	 * scaleShift must already be set, as the constructor does before calling here. It then resets
	 * the clip rectangle to the whole buffer.
	 */
	private void allocate(final int width, final int height) {
		this.pixelCount = width * height;
		this.width = width;
		this.height = height;
		this.pixels = new int[this.pixelCount];
		final int max_length = this.width << this.scaleShift;
		this.clearTemplate = new int[this.width << this.scaleShift];
		for (int i = 0; i < max_length; ++i) {
			this.clearTemplate[i] = 0;
		}
		this.setBounds(this.width, this.height, 0, 0);
	}

	/**
	 * Stores the clip rectangle without checking it against the buffer size; the arguments run
	 * width, height, x, y.
	 */
	private void setBounds(final int width, final int height, final int x, final int y) {
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
	}
}
