/**
 * An item (record type 30 of config.sce). type 0 is usable, 1 to 6 the equipment slot; the
 * bonuses are attack, defense, accuracy, max mp and max hp.
 */
public class Sprite {
	public byte id;
	public byte type;
	public String name;
	public String text;
	public int price;
	public int attackBonus;
	public int defenseBonus;
	public int accuracyBonus;
	public int maxMpBonus;
	public int maxHpBonus;
	public int hpHeal;
	public int mpHeal;

	/**
	 * The name when this item is of the given slot, else "" (an empty slot holds item 0).
	 */
	public String describe(int slot) {
		return type == slot ? name : "";
	}
}
