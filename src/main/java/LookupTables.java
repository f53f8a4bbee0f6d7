final class LookupTables
{
	/**
	 * 16.16 reciprocals: paramTable[n] is 65536 / n (entry 0 holds 1.0). Its length bounds the
	 * edges the rasterizer can step, well past any screen's width and height.
	 */
	static final int[] paramTable = new int[2048];

	static
	{
		paramTable[0] = 65536;
		for (int n = 1; n < paramTable.length; n++)
		{
			// Integer division truncates: n = 3 gives 21845, n = 2047 gives 32.
			paramTable[n] = 65536 / n;
		}
	}
}
