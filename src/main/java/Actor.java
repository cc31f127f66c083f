/**
 * Mutable public-field record for one actor: stats, position, team, animation and AI counters. No
 * field is range-checked, so values such as hp and maxHp are kept in step only by whatever code
 * writes them.
 */
public class Actor {
	public String text;
	public int maxHp;
	public int hp;
	public int mp;
	public int level;
	public int exp;
	public int strength;
	public int agility;
	public int intelligence;
	public int stamina;
	public int attack;
	public int defense;
	public int speed;
	public int hitPoints;
	public int armor;
	public int mana;
	public int luck;
	public int x;
	public int y;
	public byte team;
	public byte kind;
	public byte moving;
	public short state;
	public byte action;
	public int aiState;
	public int direction;
	public int enemyIndex;
	public int frame;
	public int frameData;
	public int frameCount;
	public int homeX;
	public int mode;
	public int phase;
	public int reach;
	public int sheet;
	public int stunTimer;
	public int targetX;
	/**
	 * Only state comes from the caller.
	 */
	public Actor(short flags){
		this.state= flags;
		this.team= 0;
		this.x= 1;
		this.y= 0;
		this.kind= 0;
		// Starts in pose MOVE_SZHAN (2), whose MOVE_NAMES entry is "szhan"; every field not set
		// here starts at zero or null.
		this.moving= GameConstants.MOVE_SZHAN;
	}
}
