/**
 * Public-field record with no behaviour: int and byte fields plus four int arrays, all left unset,
 * so the arrays are null until assigned.
 */
public class TileMap {
	public int triggerMode;
	public int actorSlot;
	public int centerX;
	public int triggerWidth;
	public int centerY;
	public int[] choices;
	public int[] flags;
	public int[] enables;
	public int[] disables;
	public int portrait;
	public int zOrder;
	public int alpha;
	public int triggerHeight;
	public int id;
	public byte startCounter;
	public byte type;
	public byte flip;
	public byte targetArea;
	public byte entrance;
}
