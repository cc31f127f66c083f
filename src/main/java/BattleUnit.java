/**
 * Extends Actor with base and current combat stats, draw offsets and six byte equipment slots; the
 * constructor only passes flags up to Actor, so every added field starts at zero.
 */
public class BattleUnit extends Actor {
	public int baseAttack;
	public int baseMagicPower;
	public int baseDefense;
	public int baseMaxHp;
	public int currentHp;
	public int magicPower;
	public int accuracy;
	public int expBase;
	public int baseMaxMp;
	public int maxMp;
	public int cooldown;
	public int hitBox;
	public int damageDealt;
	public int animStep;
	public int baseAccuracy;
	public int offsetX;
	public int offsetY;
	public byte equipSlot6;
	public byte equipSlot1;
	public byte equipSlot4;
	public byte equipSlot2;
	public byte equipSlot5;
	public byte equipSlot3;
	public BattleUnit(short flags){
		super(flags);
	}
}
