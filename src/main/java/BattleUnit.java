public class BattleUnit extends Actor {
	public int width;
	public int height;
	public int frameIndex;
	public int targetX;
	public int targetY;
	public int spawnX;
	public int spawnY;
	public int timer;
	public int attackRange;
	public int moveRange;
	public int cooldown;
	public int hitBox;
	public int damageDealt;
	public int animStep;
	public int frameCount;
	public int offsetX;
	public int offsetY;
	public byte skillId;
	public byte dirFlag;
	public byte actionState;
	public byte alive;
	public byte pose;
	public byte sound;
	/**
	 * Passes flags to Actor; every field declared here starts at zero.
	 */
	public BattleUnit(short flags){
		super(flags);
	}
}
