/*
 * Draws textured triangles into a fresh 16 by 16 Rasterizer and reads its pixel array back. The
 * cases are a palette texture, a texture made from an image, a triangle clipped at both sides, and
 * a palette that fails to load. Rasterizer.current is cleared for each test and restored
 * afterwards, so the game's own rasterizer is left as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RasterizerTest
{
	private Rasterizer shown;
	private Rasterizer rasterizer;

	@Before
	public void setUp() throws Exception
	{
		Phone.start();
		shown = Rasterizer.current;
		Rasterizer.current = null;
		rasterizer = new Rasterizer(16, 16);
	}

	@After
	public void tearDown()
	{
		Rasterizer.current = shown;
	}

	private void drawSquare(int size)
	{
		// Two triangles cover the square from 2 to 12. Each corner maps to texel 0 or size - 1 on
		// each axis.
		Vertex[] v = { new Vertex(), new Vertex(), new Vertex(), new Vertex() };
		int[][] corners = { { 2, 2 }, { 12, 2 }, { 12, 12 }, { 2, 12 } };
		for (int i = 0; i < 4; i++)
		{
			v[i].x = corners[i][0];
			v[i].y = corners[i][1];
			v[i].u = corners[i][0] == 2 ? 0 : size - 1;
			v[i].v = corners[i][1] == 2 ? 0 : size - 1;
		}
		rasterizer.clearPixels(0);
		rasterizer.drawTriangle(v[0], v[1], v[2]);
		rasterizer.drawTriangle(v[0], v[2], v[3]);
	}

	@Test
	public void drawsAPaletteTexture()
	{
		Texture texture = new Texture();
		texture.frameCount = 2;
		texture.framePixels = new int[] { 0, 0xff00ff00 };
		texture.width = 8;
		texture.height = 8;
		texture.bits = 3;
		texture.spanLimit = 8 * 7;
		texture.fracShift = 13;
		texture.alphaData = new byte[64];
		// Every texel holds 1, so each pixel drawn takes framePixels[1], the green.
		java.util.Arrays.fill(texture.alphaData, (byte) 1);
		rasterizer.texture = texture;
		drawSquare(8);
		// Pixel (7, 7) lies inside the square, while pixel 0 lies outside and keeps the cleared
		// value 0.
		assertEquals(0xff00ff00, rasterizer.pixels[7 * 16 + 7]);
		assertEquals(0, rasterizer.pixels[0]);
	}

	@Test
	public void drawsATextureMadeFromAnImage()
	{
		int[] red = new int[64];
		java.util.Arrays.fill(red, 0xffff0000);
		rasterizer.texture = new Texture(Image.createRGBImage(red, 8, 8, true));
		drawSquare(8);
		assertEquals(0xffff0000, rasterizer.pixels[7 * 16 + 7]);
		// Pixel (15, 15) lies outside the square and stays cleared.
		assertEquals(0, rasterizer.pixels[15 * 16 + 15]);
	}

	@Test
	public void aTriangleCutByBothSideEdgesIsDrawnUpToTheRightOne()
	{
		int[] red = new int[64];
		java.util.Arrays.fill(red, 0xffff0000);
		rasterizer.texture = new Texture(Image.createRGBImage(red, 8, 8, true));
		Vertex[] v = { new Vertex(), new Vertex(), new Vertex() };
		// The vertices (-8, 8), (24, 0) and (24, 15) reach past both sides of the 16-pixel width.
		int[] xy = { -8, 8, 24, 0, 24, 15 };
		for (int i = 0; i < 3; i++)
		{
			v[i].x = xy[2 * i];
			v[i].y = xy[2 * i + 1];
		}
		rasterizer.clearPixels(0);
		rasterizer.drawTriangle(v[0], v[1], v[2]);
		// Under the upper edge, which falls from y 8 at x -8 to y 0 at x 24.
		assertEquals(0xffff0000, rasterizer.pixels[4 * 16 + 8]);
		// At x 8 the upper edge is at 8 - 16/4 = 4, and the lower edge is near 8 + 16 × 7/32 =
		// 11.5, so (8, 4) is inside. At x 12 the upper edge is at 3.
		assertEquals(0xffff0000, rasterizer.pixels[3 * 16 + 12]);
	}

	@Test
	public void aPaletteOfMoreColoursThanItsIndicesReachFailsToLoad()
	{
		// load must return false for the "palette" resource.
		assertFalse(new Texture().load("palette"));
	}
}
