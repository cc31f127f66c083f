/**
 * Shared constant tables for the game: actor kinds with matching names, team, direction, action
 * and effect codes, movement pose codes with their name table, a menu panel layout and several
 * numeric limits. Only visibleRows and DEFAULT_VOLUME are non-final, so they are the only values
 * here that can change at run time.
 */
public final class GameConstants {
	public static final short NO_TARGET= 0;
	/**
	 * ACTOR_KINDS and ACTOR_NAMES both hold 22 entries, so any index valid in one is valid in the
	 * other; kind values are not contiguous and skip 9, 16 to 50 and 57 to 59.
	 */
	public static final short ACTOR_KINDS[]= { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 51, 52, 53, 54, 55, 56, 60 };
	public static final String ACTOR_NAMES[]= { "HERO1", "HERO2", "NPC1", "NPC2", "NPC3", "NPC4", "NPC5", "NPC7", "NPC6", "BOSS", "mb", "jg", "cl", "bxc", "shoulin", "magic1", "magic3", "magic4", "magic3", "magic1", "magic5", "daz" };
	public static final String SCENE_NAMES[]= { "pian" };
	/**
	 * Team, direction and action codes are plain ints with gaps between them, so they cannot be
	 * used as array indexes without a lookup.
	 */
	public static final int TEAM_ALLY  = 2;
	public static final int TEAM_ENEMY= 4;
	public static final int DIR_LEFT= 6;
	public static final int DIR_RIGHT= 8;
	public static final int ACTION_ATTACK= 10;
	public static final int ACTION_GUARD= 3;
	public static final int ACTION_MOVE= 5;
	public static final int ACTION_SKILL= 11;
	public static final int ACTION_ITEM= 12;
	public static final int ACTION_WAIT= 13;
	public static final int ACTION_FLEE= 14;
	public static final int EFFECT_HIT= 42;
	public static final int EFFECT_HEAL= 35;
	public static final int STATE_MAX_HP_BASE= 176;
	public static final int SCREEN_TILE_LIMIT= 209;
	/**
	 * Pose codes run from 0 to 33 with no gaps; from 9 on, each left (_Z) pose is odd and its
	 * right (_Y) partner is the next even value.
	 */
	public static final byte MOVE_NONE= 0;
	public static final byte MOVE_XZHAN= 1;
	public static final byte MOVE_SZHAN= 2;
	public static final byte MOVE_ZZHAN= 3;
	public static final byte MOVE_YZHAN= 4;
	public static final byte MOVE_XZOU= 5;
	public static final byte MOVE_SZOU= 6;
	public static final byte MOVE_ZZOU= 7;
	public static final byte MOVE_YZOU= 8;
	public static final byte MOVE_ZHAN_Z= 9;
	public static final byte MOVE_ZHAN_Y= 10;
	public static final byte MOVE_XZOU_Z= 11;
	public static final byte MOVE_XZOU_Y= 12;
	public static final byte MOVE_PAOK_Z= 13;
	public static final byte MOVE_PAOK_Y= 14;
	public static final byte MOVE_PAOC_Z= 15;
	public static final byte MOVE_PAOC_Y= 16;
	public static final byte MOVE_KAN_Z= 17;
	public static final byte MOVE_KAN_Y= 18;
	public static final byte MOVE_CI_Z= 19;
	public static final byte MOVE_CI_Y= 20;
	public static final byte MOVE_TIAOP_Z= 21;
	public static final byte MOVE_TIAOP_Y= 22;
	public static final byte MOVE_JUE_Z= 23;
	public static final byte MOVE_JUE_Y= 24;
	public static final byte MOVE_DAZ_Z= 25;
	public static final byte MOVE_DAZ_Y= 26;
	public static final byte MOVE_SIW_Z= 27;
	public static final byte MOVE_SIW_Y= 28;
	public static final byte MOVE_MOFA_Z= 29;
	public static final byte MOVE_MOFA_Y= 30;
	public static final byte MOVE_DONG1= 31;
	public static final byte MOVE_DONG2= 32;
	public static final byte MOVE_TIAO= 33;
	/**
	 * Has 34 entries, one per pose code, so MOVE_NAMES[code] gives the pose name, for example
	 * MOVE_KAN_Y (18) gives "kan_y".
	 */
	public static final String[] MOVE_NAMES= {"none","xzhan","szhan","zzhan","yzhan","xzou","szou","zzou","yzou","zhan_z","zhan_y","xzou_z","xzou_y","paok_z","paok_y","paoc_z","paoc_y","kan_z","kan_y","ci_z","ci_y","tiaop_z","tiaop_y","jue_z","jue_y","daz_z","daz_y","siw_z","siw_y","mofa_z","mofa_y","dong1","dong2","tiao"};
	/**
	 * Three panels of 5, 2 and 5 entries that together list the values 0 to 11 once each, in
	 * order; panel 1 holds 5 and 6.
	 */
	public static final byte[][] MENU_PANELS= { { 0, 1, 2, 3, 4 }, { 5, 6 }, { 7, 8, 9, 10, 11 } };
	/**
	 * Rows the last drawn list showed; scrollList and reduceTool use it as the window size.
	 */
	public static int visibleRows;
	public static final int SKILL_COST_BASE= 30;
	public static final int SKILL_LEVEL_MAX= 6;
	public static final int SKILL_COST_STEP= 31;
	public static final int ITEM_COUNT= 4;
	public static final int PARTY_SIZE= 5;
	/**
	 * Not final, so it can be changed at run time; passed to MusicPlayer.setVolume, level 3
	 * becomes 20*3 = 60 on the 0 to 100 scale.
	 */
	public static int DEFAULT_VOLUME= 3;
	public static final int ANIM_FRAME_COUNT= 51;
	public static final int ANIM_SPEED_LIMIT= 100;
	public static final int TURN_LIMIT= 30;
	public static final int DAMAGE_LIMIT= 100;
}
