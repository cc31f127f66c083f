/**
 * Plain data holder; with no constructor, both arrays start null.
 */
public class FrameData {
	public int label;
	public int[] tiles;
	public int pivot;
	public int mode;
	public int step;
	public int length;
	public int offset;
	public int index;
	public short count;
	public byte kind;
	public int[] frameData;
}
