/**
 * A magic (record type 34 of config.sce). visible is the projectile pattern, grade its slot.
 */
public class Script {
	public String name;
	public String description;
	public int cost;
	public int power;
	public int requiredLevel;
	public byte visible;
	public byte grade;
}
