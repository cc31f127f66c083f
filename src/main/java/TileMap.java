/**
 * Plain data holder; the arrays stay null until a caller assigns them.
 */
public class TileMap {
	public int columns;
	public int rows;
	public int total;
	public int tileCount;
	public int gridWidth;
	public int[] ids;
	public int[] offsets;
	public int[] widths;
	public int[] heights;
	public int stride;
	public int zOrder;
	public int alpha;
	public int scrollX;
	public int scrollY;
	public byte layer;
	public byte tileType;
	public byte flip;
	public byte visible;
	public byte blend;
}
