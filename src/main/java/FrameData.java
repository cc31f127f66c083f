/**
 * Public-field data record with no methods; both int arrays stay null until assigned.
 */
public class FrameData {
	public int label;
	public int[] dropItems;
	public int moneyReward;
	public int expReward;
	public int attack;
	public int hp;
	public int magicResist;
	public int evasion;
	public int armor;
	public byte kind;
	public int[] dropChances;
}
