/**
 * A magic (record type 34 of config.sce). pattern sets the projectiles, slot is its place in the table.
 */
public class Script {
	public String name;
	public String description;
	public int cost;
	public int power;
	public int requiredLevel;
	public byte pattern;
	public byte slot;
}
