/**
 * Plain data holder; the arrays stay null until a caller assigns them.
 */
public class TileMap {
	public int columns;
	public int actorSlot;
	public int total;
	public int widths;
	public int gridWidth;
	public int[] choices;
	public int[] flags;
	public int[] enables;
	public int[] disables;
	public int param;
	public int zOrder;
	public int alpha;
	public int scrollX;
	public int scrollY;
	public byte layer;
	public byte type;
	public byte flip;
	public byte visible;
	public byte entrance;
}
