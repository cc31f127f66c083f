/*
 * Loads a level from bundled binary resources and draws it: tile layers, animated actors, dialog
 * boxes and small interface pieces. loadArea drives the load: it reads the level's text lines,
 * then readHeader parses the map header and tile layers and passes object records to readLayers,
 * which builds actors and nodes, fills sprites, scripts, animations and transitions, and reads
 * frame tables from .anj files through readActor(InputStream, int); loadArea then loads the tile
 * and sheet images. During play, drawMap and drawSprite read those tables, setActor and
 * updateAnimation step actor sequences, and the rectangle helpers and getMoveDistance test boxes
 * against each other and against the collision grid. showDialog runs a blocking repaint loop that
 * ends once updateKeyAction sets closing. The byte, short and int readers are little-endian and
 * return 0 instead of throwing on stream errors.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All level state sits in public fields that the loaders write and the drawing and collision
 * methods read. One instance works for one GameCanvas, reached through game for shared images, key
 * mapping and repaints.
 */
public class GameView {
	// 游戏画布的引用
	public GameCanvas game = null;

	// 基本属性
	public static Random random;
	/**
	 * Used by loadArea to turn file names from the map header and .anj files into tile and sheet
	 * images.
	 */
	public ImageLoader imageStore;
	/**
	 * Null until the first playMusic; stopMusic releases the player but keeps this reference.
	 */
	public MusicPlayer music;
	/**
	 * Code set by updateKeyAction: 2, 8, 4 and 6 for the four directions, 5 for fire, and other
	 * codes for soft keys, star, pound, 0 and 7. It is forced to 0 while a dialog mode is active.
	 */
	public int keyAction;

	// 字体相关
	public Font font = null;
	/**
	 * Cached in the constructor and used for row spacing by drawChoiceBox; drawDialog asks the
	 * font directly.
	 */
	public int fontHeight = 0;

	// 视觉元素
	public Sprite[] sprites;
	/**
	 * Filled by readScript from type 34 records at slots 0 to 4.
	 */
	public Script[] scripts;
	public int scriptCount;
	public int magicIndex;
	/**
	 * Filled by readAnimation for object types 10 to 15, one entry per record in file order;
	 * loadArea resets animationCount to 0 first.
	 */
	public FrameData[] animations;
	/**
	 * Output of loadTextLines, replaced on every call; loadArea copies the level's lines into
	 * labels and then sets this to null.
	 */
	public String[] textLines;
	/**
	 * Indexed by the option bytes passed to drawChoiceList and drawChoiceBox.
	 */
	public String[] texts;
	
	// 文字列表
	public String[] labels;                 // 关卡文字列表
	/**
	 * First line of the level's pn text, or null when that file gave no complete line.
	 */
	public String areaName;
	
	// 关卡数据
	public TileMap[] nodes;                 // 关卡节点数据
	/**
	 * Indexed by node id. readActor merges each entry with the node's startCounter, so it must be
	 * sized above the largest node id.
	 */
	public byte[] taskCounters;                    // 关卡标志位
	/**
	 * Node ids in the order their records were read; readLayers replaces it with 30 slots on each
	 * load.
	 */
	public int[] order;                     // 关卡顺序
	public int orderCount;                  // 关卡顺序计数
	
	// 动画数据
	public int[][] transitions;             // 动画过渡数据

	// 对话框状态变量
	public int mode;                        // 对话框模式
	/**
	 * Set only through setDialog. drawDialog reads them, together with slide, to place the panel
	 * and text.
	 */
	public int boxX = 0, boxY = 0;          // 对话框位置
	public int boxWidth = 0, boxHeight = 0; // 对话框尺寸
	/**
	 * Character index in text where the last drawDialog pass stopped; updateKeyAction compares it
	 * with the text length to decide between closing and paging.
	 */
	public int textOffset = 0;              // 文字偏移量
	public String text = null;              // 对话框文字
	/**
	 * Every showDialog call passes true here, so the panel, hud images and band clip are drawn.
	 */
	public boolean hasPanel;                // 是否显示面板
	/**
	 * Opening progress from 0 to 5, stepped once per loop pass in showDialog. It scales the panel
	 * band height as boxHeight / 5 * slide, and reaching -1 while closing ends the dialog.
	 */
	public int slide = 0;                   // 滑动动画进度
	/**
	 * Set to 1 by updateKeyAction when the last page has been shown; showDialog then counts slide
	 * down.
	 */
	public int closing = 0;                 // 关闭标志
	/**
	 * -1 hides the head image in drawDialog. Any other value selects an 18 pixel wide column of
	 * game.headImage.
	 */
	public int pointer = -1;                // 指针位置
	public int tick;

	// 游戏数据
	public byte areaIndex;                  // 当前关卡索引
	
	// 关卡绘制相关
	public int cameraX;                      // 相机X坐标
	/**
	 * Together with cameraX, this is the map pixel that drawMap puts at the top left corner.
	 */
	public int cameraY;                      // 相机Y坐标
	/**
	 * log2 of tileWidth, set in loadArea, used as a shift to convert pixels to tile columns.
	 */
	public int tileShiftX;                   // 地图块X轴偏移位
	public int tileShiftY;                   // 地图块Y轴偏移位
	
	// 地图数据
	public int mapWidth;                    // 地图宽度
	/**
	 * Read in pixels by readHeader, then divided by tileHeight so that it counts tiles.
	 */
	public int mapHeight;                   // 地图高度
	/**
	 * Indexed [layer][column][row]. A value packs the tile image index in bits 12 to 15, the
	 * source row in bits 4 to 9 and the source column in bits 0 to 3. -1 from getTile means
	 * nothing is drawn.
	 */
	public short[][][] tileMap;             // 地图瓦片数据
	/**
	 * Per-layer sizes read from the file; they can differ from mapWidth and mapHeight, and drawMap
	 * bounds each layer by its own size.
	 */
	public int[] mapColumns;                 // 各图层宽度
	public int[] mapRows;                  // 各图层高度
	/**
	 * Indexed [x][y] in tiles. A value of 1 blocks movement in getMoveDistance, and getCollision
	 * reports 1 for any cell outside the grid.
	 */
	public byte[][] collisionMap;           // 地图碰撞数据
	
	// Tile和地图块相关
	public int tileWidth;                   // 地图块宽度
	/**
	 * Read as a signed byte. The shifts and masks in drawMap assume a power of two.
	 */
	public int tileHeight;                  // 地图块高度
	/**
	 * Number of 32 byte image names in the map header, and the length of tiles after loadArea.
	 */
	public int imageCount;                  // 图像数量
	/**
	 * Kept across levels when readHeader finds the same first name, so tile images can be reused.
	 */
	public String[] imageFiles;             // 图像文件列表
	/**
	 * Indexed by bits 12 to 15 of a tile value; a null entry makes drawMap skip that tile.
	 */
	public Image[] tiles;                   // 图像数据集合
	/**
	 * Set by readHeader; loadArea reloads tiles only when this is true.
	 */
	public boolean imagesChanged = true;       // 图像名称列表改变标志
	
	// 精灵表相关
	public int[] pageSizes;
    /**
     * Number of filled entries in actors. readLayers sets it, counting the player and each actor
     * of types 2 to 8.
     */
    public int actorCount;                   // 演员数量
    /**
     * Entry 0 is the player, built by readPlayer as a BattleUnit; readLayers casts it back on
     * later loads.
     */
    public Actor[] actors;                    // 演员数组 (BattleUnit extends Actor)


    /**
     * Count of filled entries in animations, also the index where readAnimation writes next.
     */
    public int animationCount;               // 动画数量
    /**
     * Maps a frame-set slot to its page in sheets and sheetNames. Slots of unit type 14 can share
     * one page.
     */
    public int[] sheetIndex;
    /**
     * Ten pages. Later loads keep pages 0 and 1 and reload the rest.
     */
    public Image[] sheets; // image 파일
    /**
     * Next page index for readActor(InputStream, int). allocateTables resets it to 0 on the first
     * load and to 2 afterwards.
     */
    public int pageCount;  // anj 파일 갯수
    /**
     * Per-page image names read from .anj files; loadArea loads sheets from these.
     */
    public String[] sheetNames; // 이미지 파일 이름들
    
    /**
     * Per slot and frame: the frame's top left corner in the sheet image. drawSprite shifts the
     * image by this to bring the frame under its clip.
     */
    private int[][] frameOffsetX; private int[][] frameOffsetY;
	/**
	 * Stored as right minus left from the .anj file, so left 10 and right 26 give 16.
	 */
	private int[][] frameWidth;
	private int[][] frameHeight;   
	/**
	 * Per slot and part: the body box relative to the actor position, used by getCollisionRect.
	 */
	private int[][] partDx;
	private int[][] partDy;
	private int[][] partWidth;
	private int[][] partHeight;
	/**
	 * Per slot and part: the hit box used by getAttackRect. Zero width or height makes
	 * getAttackRect return null.
	 */
	private int[][] hitDx;
	private int[][] hitDy;
	private int[][] hitWidth;
	private int[][] hitHeight;
	
	/**
	 * Per slot and part: offset added to every piece of that part in drawSprite.
	 */
	private short[][] partBaseX;
	private short[][] partBaseY;
	/**
	 * Per slot and part: number of frame pieces drawn to compose the part.
	 */
	private int[][] partCount;
	/**
	 * Per slot, part and piece: the frame index for the piece, with partFrameX and partFrameY
	 * giving its position inside the part.
	 */
	private short[][][] partFrames;
	private short[][][] partFrameX;
	private short[][][] partFrameY;
	private int[] sequenceCounts;              // 每个精灵表的序列数量
	/**
	 * Per slot and sequence: the index in GameConstants.MOVE_NAMES that the sequence's name
	 * matched, or 0 if none matched.
	 */
	private int[][] sequenceActions;
	private int[][] sequenceLengths;
	/**
	 * Per slot, sequence and step: the part index drawn at that step.
	 */
	private short[][][] frameSeq;

	// Constructor
	public GameView(GameCanvas game) {
	
	
		// Stored first because updateKeyAction and all drawing methods reach the canvas through
		// game.
		this.game = game;
		this.imageStore = new ImageLoader();
		random = new Random();
		// Every width measurement for dialog and list text uses this font, including fitCharCount.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		mode = 0;
		// Ten slots of [style, dx, dy], indexed by the slot byte of each transition record.
		transitions = new int[10][3];
	}


	/**
	 * Two passes build the code: game actions first, then raw key codes, which overwrite the first
	 * result for a key that matches both.
	 */
	public void updateKeyAction(int keyCode) {
		keyAction = 0;
		
		// Mobile specific mapping using GameAction
		switch (game.getGameAction(keyCode)) {
			case Canvas.UP:
				keyAction = 2;
				break;
			case Canvas.DOWN:
				keyAction = 8;
				break;
			case Canvas.LEFT:
				keyAction = 4;
				break;
			case Canvas.RIGHT:
				keyAction = 6;
				break;
			case Canvas.FIRE:
				keyAction = 5;
				break;
		}

		// Soft keys and number keys
		switch (keyCode) {
			case -7:
				keyAction = 3;
				break;
			case -6:
				keyAction = 10;
				break;
			case Canvas.KEY_POUND:
				keyAction = 35;
				break;
			case Canvas.KEY_STAR:
				keyAction = 42;
				break;
			case Canvas.KEY_NUM0:
				keyAction = 13;
				break;
			case Canvas.KEY_NUM7:
				keyAction = 14;
				break;
		}
		
		// While a dialog is open (modes 2 and 3), fire or the -6 key pages or closes it, and the
		// key is then swallowed.
		switch (mode) {
		case 2:
		case 3:
			// Dialog close logic
			if (keyAction == 5 || keyAction == 10) {
				// textOffset comes from the last drawDialog pass. If all text was shown, closing
				// starts the slide out; otherwise the shown part is dropped, so with 40 characters
				// and 25 shown, text becomes characters 25 to 39 and the next draw starts there.
				if (this.textOffset >= this.text.length()) {
					this.closing = 1;
				} else {
					this.text = this.text.substring(this.textOffset, this.text.length());
				}
			}
			// Cleared so no other handler reacts to a key pressed while the dialog is up.
			keyAction = 0;
			break;
		}
	}

	/**
	 * Draws nothing except in modes 2 and 3, where the dialog is on screen.
	 */
	public void paintState(Graphics g) {
		switch (mode) {
		case 2:
		case 3:
			drawDialog(g);
			break;
		}
	}

	/**
	 * Frames the text with a tiled panel 5 pixels larger on every side, then centres the string
	 * horizontally and places it 2 pixels below y.
	 */
	public void drawLabel(Graphics g, String str, int x, int y, int w, int h, int c) {
		drawTiledPanel(g, game.bgImage, x - 5, y - 5, w + 10, h + 10);
		g.setFont(this.font);
		g.setColor(c);
		g.drawString(str, x + (w >> 1), y + 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Option i is drawn at offset xOffset * i and yOffset * i from the centred start. The cursor
	 * option is outlined with c2 and filled with c1 through drawOutlinedText; the others are plain
	 * green.
	 */
	public void drawChoiceList(Graphics g, byte[] options, byte cursor, int x, int y, int w, int h, int numPerPage, int c1, int c2,
			int xOffset, int yOffset) {
		drawTiledPanel(g, game.bgImage, x - 5, y - 5, w + 10, h + 10);
		g.setFont(this.font);
		for (int i = 0; i < options.length; i++) {
			if (i == cursor) {
				drawOutlinedText(g, this.texts[options[i]], x + (w >> 1) + xOffset * i, y + 2 + yOffset * i, c2, c1, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.setColor(0xFF00);
				g.drawString(this.texts[options[i]], x + (w >> 1) + xOffset * i, y + 2 + yOffset * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public void drawChoiceBox(Graphics g, byte[] options, byte cursor, int x, int y, int numPerPage, int c1, int c2) {
		// Width is the first option's text width plus 4. Height is 4 plus fontHeight + 2 per
		// option, and each row steps fontHeight + 2 down. With fontHeight 12 and 3 options, h is 4
		// + 14 * 3 = 46.
		drawChoiceList(g, options, cursor, x, y, this.font.stringWidth(this.texts[options[0]]) + 4, 4 + (this.fontHeight + 2) * options.length, numPerPage, c1, c2, 0, this.fontHeight + 2);
	}

	public void drawDialog(Graphics g) {
		if (this.text == null) {
			return;
		}
		// Lines that fit in the box. For boxes from assignSideDialog, a height of (fontHeight + 4) *
		// lines + 8 gives exactly lines rows.
		int maxLines = (this.boxHeight - 8) / (this.font.getHeight() + 4);
		int displayLines = 0;
		int offset = 0;
		int x = this.boxX + 5;
		int y = this.boxY + 5;
		// Starts from the full 176 by 209 clip, because earlier drawing may have left a narrow
		// one.
		g.setClip(0, 0, 176, 209);
		// The band is centred on the box's middle and grows by boxHeight / 10 each way per slide
		// step. With boxHeight 40, slide 1 gives a band 8 high starting 16 below the centred top,
		// and slide 5 gives the full 40 from the top. hudImage sits just above the band and
		// hudIconImage at its lower edge.
		if (this.hasPanel) {
			g.setColor(0x543);
			g.fillRect(0, this.boxY - (game.hudIconImage.getHeight() >> 1) + (this.boxHeight >> 1) - this.boxHeight / 10 * this.slide, 176, this.boxHeight / 5 * this.slide);
			g.drawImage(game.hudImage, 0, this.boxY - game.hudImage.getHeight() + 2 - (game.hudIconImage.getHeight() >> 1)
					+ (this.boxHeight >> 1) - this.boxHeight / 10 * this.slide, 0);
			g.drawImage(game.hudIconImage, 0, this.boxY - (game.hudIconImage.getHeight() >> 1) + this.boxHeight
					- (this.boxHeight >> 1) + this.boxHeight / 10 * this.slide, 0);
			// Text is clipped to the band, so it is revealed as the panel opens and hidden as it
			// closes.
			g.setClip(0, this.boxY - (game.hudIconImage.getHeight() >> 1) + (this.boxHeight >> 1) - this.boxHeight / 10 * this.slide, 176, this.boxHeight / 5 * this.slide);
		}
		g.setColor(0xFF, 0xFF, 0xFF);
		int lineIndex = 0;
		int charIndex = 0;
		// Always draws maxLines rows. Once offset reaches the end of text, fitCharCount returns 0
		// and the remaining rows draw empty strings.
		for (lineIndex = 0; lineIndex < maxLines; lineIndex++) {
			// The width limit is boxWidth minus the absolute x; for a box at x 11 and width 154, x
			// is 16 and each row may take 138 pixels.
			charIndex = fitCharCount(this.text, offset, this.boxWidth - x);
			g.drawString(this.text.substring(offset, offset + charIndex), x, y, 0);
			offset += charIndex;
			y += this.font.getHeight() + 4;
		}
		this.textOffset = offset;
		// clipRect intersects with the band clip, so the head is cut off while the panel is still
		// opening.
		if (this.pointer >= 0 && this.hasPanel) {
			g.clipRect(5, this.boxY + (this.boxHeight - game.headImage.getHeight() >> 1), 18, 19);
			g.drawImage(game.headImage, 5 - this.pointer * 18, this.boxY + (this.boxHeight - game.headImage.getHeight() >> 1), 0);
		}
	}

	/**
	 * Adds units from charUnitLength until the running width reaches maxWidth. The unit that
	 * reaches or passes the limit is left out: with 8 pixel single-character units and maxWidth
	 * 20, the third unit brings the total to 24, so 2 is returned. A first unit wider than the
	 * limit, or a start at the end, gives 0.
	 */
	public int fitCharCount(String str, int startIndex, int maxWidth) {
		int totalWidth = 0;
		int count = 0;
		int charLen = 0;
		for (count = 0; startIndex + count < str.length(); count += charLen) {
			charLen = charUnitLength(str, startIndex + count);
			totalWidth += this.font.substringWidth(str, startIndex + count, charLen);
			if (totalWidth >= maxWidth) {
				break;
			}
		}
		return count;
	}

	/**
	 * A run of characters from 'A' to 'z' in char order stays together as one unit so words wrap
	 * whole; any other character is a unit of length 1.
	 */
	public int charUnitLength(String str, int start) {
		int length = start;
		do {
			String s = str.substring(length, length + 1);
			if (s.compareTo("A") >= 0 && s.compareTo("z") <= 0) {
				if (++length < str.length()) {
					continue;
				}
				// A run that reaches the end of str is cut one short, so its last character
				// becomes a separate unit: for "ab" at 0 it returns 1, and then 1 for the "b".
				length = str.length() - 1;
				break;
			}
			break;
		} while (true);
		return (length > start) ? (length - start) : 1;
	}

	/**
	 * Blocks the caller until the dialog has opened and closed again. It repaints once per pass
	 * with no sleep, so the open takes 5 passes and the close 6, counting slide from 5 down to -1.
	 */
	public void showDialog(String txt, int x, int y, int w, int h, int newMode) {
		game.clearFrame();
		game.softKeyAction = 0;
		setDialog(txt, x, y, w, h, true);
		mode = newMode;
		/* Dialog event loop */
		while (mode == newMode) {
			// closing is set by updateKeyAction between passes; until then slide climbs and holds
			// at 5.
			if (this.closing == 0) {
				if (this.slide < 5) {
					this.slide++;
				}
			} else if (this.slide >= 0) {
				this.slide--;
				if (this.slide < 0) {
					this.text = null;
					// Only a mode 3 dialog changes the canvas state and choice values when it
					// closes.
					if (mode == 3) {
						game.state = 0x1060;
						game.choice = 0;
						game.choiceCount = 0x0003;
					}
					// This is the only place that changes mode inside the loop, so the loop ends
					// only through closing.
					mode = 0;
				}
			}
			// serviceRepaints makes drawDialog run before the next pass reads textOffset or slide.
			game.repaint();
			game.serviceRepaints();
		}
		game.clearFrame();
		game.softKeyAction = 1;
		
	}

	/**
	 * Only type 1 shows a box: 154 wide at x 11, centred vertically as (209 - rowHeight * lines +
	 * 8) >> 1. With font height 12 and 3 lines, rows are 16 high, y is 84 and the height is 56. It
	 * returns 0 in every case.
	 */
	public int assignSideDialog(String txt, int lines, int type, int newMode) {
		this.pointer = -1;
		switch (type) {
		case 1:
			showDialog(txt, 11, (209 - (this.font.getHeight() + 4) * lines + 8) >> 1, 154, (this.font.getHeight() + 4) * lines + 8, newMode);
			break;
		}
		return 0;
	}

	/**
	 * Only type 2 shows a box: 146 wide at x 30, with its bottom edge at 193 whatever the number
	 * of lines. pointer is stored for any type.
	 */
	public void showDialog(String txt, int pointer, int lines, int type, int nextMode) {
		this.pointer = pointer;
		switch (type) {
		case 2:
			showDialog(txt, 30, 209 - (this.font.getHeight() + 4) * lines - 8 - 16, 146, (this.font.getHeight() + 4) * lines + 8, nextMode);
			break;
		}
	}

	/**
	 * Resets slide and closing, so each dialog opens from zero even if the previous one ended
	 * mid-animation.
	 */
	public void setDialog(String txt, int x, int y, int w, int h, boolean hasHUD) {
		this.text = txt;
		this.boxX = x;
		this.boxY = y;
		this.boxWidth = w;
		this.boxHeight = h;
		this.hasPanel = hasHUD;
		this.slide = 0;
		this.closing = 0;
	}

	/**
	 * Signed: a byte above 127 comes back negative, and the end of the stream gives -1. Callers
	 * that index textLines with it therefore need indexes below 128. A thrown exception gives 0.
	 */
	public byte readByte(InputStream is) {
		byte result = 0x00;
		try {
			result = (byte) is.read();
		} catch (Exception e) {
		}
		return result;
	}

	public short readShort(InputStream is) {
		byte[] b = new byte[2];
		short result = 0x0000;
		try {
			is.read(b, 0, 2);
			// Little-endian, each byte unsigned 0 to 255. Bytes 0x34, 0x12 give 0x1234. If the read
			// fails, the result is 0; if the read is short, the missing bytes count as 0.
			result = (short) ((b[0] & 0xff) + ((b[1] & 0xff) << 8));
		} catch (Exception e) {
		}
		return result;
	}

	public int readInt(InputStream is) {
		byte[] b = new byte[4];
		int result = 0;
		try {
			is.read(b, 0, 4);
			// Little-endian like readShort: bytes 01 00 00 00 give 1. A failed read gives 0, and
			// bytes missing from a short read count as 0.
			result = (b[0] & 0xff) + ((b[1] & 0xff) << 8) + ((b[2] & 0xff) << 16) + ((b[3] & 0xff) << 24);
		} catch (Exception e) {
		}
		return result;
	}

	public void skipBytes(InputStream is, int n) {
		try {
			// The count actually skipped isn't checked; each record layout assumes all n bytes
			// were passed over.
			is.skip(n);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads exactly len bytes, one at a time, and decodes them as UTF-8. Padding bytes in fixed 32
	 * byte fields stay in the string, which is why indexOfName trims before comparing. If the
	 * encoding is missing, the result is an empty string.
	 */
	public String readString(InputStream is, int len) {
		String result = "";
		byte[] bs = new byte[len];
		for (int i = 0; i < len; i++) {
			bs[i] = readByte(is);
		}
		try {
			result = new String(bs, 0, bs.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			System.out.println("change error!!!");
		}
		return result;
	}

	public void loadText(String fileName, int maxBytes, int maxStrings) {
		// -1 turns off wrapping, so each CR LF line fills one slot.
		this.loadTextLines(fileName, maxBytes, maxStrings, -1);
	}

	/**
	 * Splits CR LF terminated lines into textLines, starting after 3 bytes. Only text followed by CR
	 * LF before the last two bytes is stored. A piece under two bytes is not split off and runs
	 * into the next line. With maxWidth > 0, each line is wrapped and every piece takes its own
	 * slot. Any read or overflow error stops parsing quietly, and the count so far is returned.
	 */
	public int loadTextLines(String name, int total, int cap, int maxWidth) {
		textLines = new String[cap];
		int count = 0;
		byte[] b = new byte[total];
		try {
			InputStream in = this.getClass().getResourceAsStream("bin/" + name + ".bin");
			// One read into a buffer of total bytes; bytes past what the read returned stay 0 and
			// never look like CR LF.
			in.read(b, 0, total);
			in.close();
			// 跳过文件开头的3个字节
			int start = 3;
			for (int i = 3; i < total; i++) {
				if (i < total - 2 && b[i] == '\r' && b[i + 1] == '\n' && i - 1 > start) {
					if (maxWidth > 0) {
						String tmp = new String(b, start, i - start, "UTF-8");
						int j = 0;
						while (true) {
							int len = fitCharCount(tmp, j, maxWidth);
							// Ends wrapping when the line is used up or its next unit alone is
							// wider than maxWidth.
							if (len <= 0) {
								break;
							}
							textLines[count] = tmp.substring(j, j + len);
							count++;
							j += len;
						}
					} else {
						textLines[count] = new String(b, start, i - start, "UTF-8");
						count++;
					}
					// The next line starts after the CR LF pair.
					start = i + 2;
				}
			}
		} catch (Exception ex) {
		}
		return count;
	}

	/**
	 * Reads the map header and body in file order, then closes the stream. Map size is read in
	 * pixels and converted to tiles. Bits 0 to 3 of the flag word each add one tile layer, bit 4
	 * calls readLayers and bit 5 adds a collision grid, so flags 0x23 give two layers and
	 * collision but no object records.
	 */
	public void readHeader(InputStream is) {
		mapWidth = readInt(is);
		mapHeight = readInt(is);
		tileWidth = readByte(is);
		tileHeight = readByte(is);
		mapWidth /= tileWidth;
		mapHeight /= tileHeight;
		short start = readShort(is);
		int layerCount = 0;
		if ((start & 1) == 1) {
			layerCount++;
		}
		if ((start & 2) == 2) {
			layerCount++;
		}
		if ((start & 4) == 4) {
			layerCount++;
		}
		if ((start & 8) == 8) {
			layerCount++;
		}
		imageCount = readInt(is);
		String[] imageFileNames = new String[imageCount];
		for (int i = 0; i < imageCount; i++)
			imageFileNames[i] = readString(is, 32);
		// The old list is reused only when it has more than one name and its first name matches
		// the new one; then imagesChanged is false and loadArea keeps the loaded tiles.
		if (imageFiles == null) {
			imagesChanged = true;
			imageFiles = imageFileNames;
		} else if (imageFiles.length <= 1) {
			imagesChanged = true;
			imageFiles = imageFileNames;
		} else if (imageFiles[0].equals(imageFileNames[0])) {
			imagesChanged = false;
		} else {
			imagesChanged = true;
			imageFiles = imageFileNames;
		}
		// A short after the image names is read and discarded to keep the stream aligned.
		readShort(is);
		if ((start & 0xf) != 0) {
			tileMap = new short[layerCount][][];
			mapColumns = new int[layerCount];
			mapRows = new int[layerCount];
			for (int i = 0; i < layerCount; i++) {
				mapColumns[i] = readInt(is);
				mapRows[i] = readInt(is);
				// The file lists a layer row by row, but the array is [column][row]; the loops
				// below swap the indexes accordingly.
				tileMap[i] = new short[mapColumns[i]][mapRows[i]];
				for (int j = 0; j < mapRows[i]; j++) {
					for (int k = 0; k < mapColumns[i]; k++) {
						tileMap[i][k][j] = readShort(is);
					}
				}
			}
		}
		if ((start & 0x20) == 32) {
			collisionMap = new byte[mapWidth][mapHeight];
			for (int i = 0; i < mapHeight; i++) {
				for (int j = 0; j < mapWidth; j++) {
					collisionMap[j][i] = readByte(is);
				}
			}
		}
		if ((start & 0x10) == 16) {
			readLayers(is);
		}
		// readLayers leaves the stream open, so it is closed here for every header.
		try {
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads numLayers records, each starting with an object-type short. Actors of types 2 to 8 get
	 * a frame-set slot in animIDs, with slots 0 and 1 reserved for types 0 and 1. Later, .anj
	 * frame tables are loaded for every slot from pageCount up to the last one used.
	 */
	public void readLayers(InputStream is) {
		int numLayers = readInt(is);
		this.actorCount = 0;
		// On a later load the player in actors[0] carries over, actors[1] becomes a fresh type 1
		// actor on sheet 1, and capacity is fixed at 20. On the first load the array has numLayers
		// + 2 entries and counting starts at 0.
		if (this.actors != null) {
			BattleUnit userPlay = (BattleUnit) actors[0];
			this.actors = new Actor[20];
			this.actors[0] = userPlay;
			this.actors[1] = new Actor((short) 1);
			this.actors[1].sheet = 1;
			this.actorCount = 2;
		}else{
			this.actors = new Actor[numLayers + 2];
		}

		// Capacity 30, so a level may hold at most 30 node records of types 2 to 8, 31 and 33.
		this.order = new int[30];
		this.orderCount = 0;
		short[] animIDs = new short[numLayers + 2];
		animIDs[0] = 0;
		animIDs[1] = 1;
		int animCount = 2;
		for (int i = 0; i < numLayers; i++) {
			short objectType = readShort(is);
			switch (objectType) {
			case 0:
				readPlayer(is);
				this.actorCount++;
				break;
			case 30:
				readSprite(is);
				break;
			case 31:
			case 33:
				readActor(objectType, -1, is);
				break;
			case 32:
				readTransition(is);
				break;
			case 34:
				readScript(is);
				break;
			default:
				if (objectType >= 10 && objectType <= 15) {
					readAnimation(is, objectType);
				} else if (objectType >= 2 && objectType <= 8) {
					// Types reuse a slot: records of types 3, 5 and 3 get slots 2, 3 and 2,
					// leaving animCount at 4.
					int slot = 0;
					while (objectType != animIDs[slot] && ++slot != animCount) {
					}
					if (slot == animCount) {
						animIDs[animCount] = objectType;
						animCount++;
					}
					readActor(objectType, slot, is);
					this.actorCount++;
				} else {
					skipSection(is);
				}
				break;
			}
		}
		// Must run before the .anj loop, because it sets pageCount to 0 on the first load or 2 on
		// later ones, which decides whether slots 0 and 1 are read again.
		allocateTables(10);
		for (int i = this.pageCount; i < animCount; i++) {
			// The slot's type is looked up in ACTOR_KINDS to find the .anj file name; a type with
			// no match gets no frame tables.
			for (int k = 0; k < GameConstants.ACTOR_KINDS.length; k++) {
				if (GameConstants.ACTOR_KINDS[k] == animIDs[i]) {
					readActor(
							getClass().getResourceAsStream("anj/" + GameConstants.ACTOR_NAMES[k] + ".anj"),
							i);
					break;
				}
			}
		}
		// Every actor starts on the animation whose id it holds in action.
		for (int i = 0; i < this.actorCount; i++) {
			setActor(i, this.actors[i].action);
		}
	}

	/**
	 * The first call allocates every frame table with capacity slots. Later calls keep the tables
	 * and set pageCount to 2, so slots and pages 0 and 1 survive while later slots are
	 * overwritten; capacity is then ignored.
	 */
	public void allocateTables(int capacity) {
		this.pageCount = 0;
		if (this.sheetIndex != null) {
			// 이미 그리는 공간을 가지고 있다
			this.pageCount = 2;
			return;
		}
		this.sheetIndex = new int[capacity];
		this.sheetNames = new String[capacity];
		this.frameOffsetX = new int[capacity][];
		this.frameOffsetY = new int[capacity][];
		this.frameWidth = new int[capacity][];
		this.frameHeight = new int[capacity][];
		this.partDx = new int[capacity][];
		this.partDy = new int[capacity][];
		this.partWidth = new int[capacity][];
		this.partHeight = new int[capacity][];
		this.hitDx = new int[capacity][];
		this.hitDy = new int[capacity][];
		this.hitWidth = new int[capacity][];
		this.hitHeight = new int[capacity][];
		this.partBaseX = new short[capacity][];
		this.partBaseY = new short[capacity][];
		this.partCount = new int[capacity][];
		this.partFrames = new short[capacity][][];
		this.partFrameX = new short[capacity][][];
		this.partFrameY = new short[capacity][][];
		this.sequenceCounts = new int[capacity];
		this.sequenceActions = new int[capacity][];
		this.sequenceLengths = new int[capacity][];
		this.frameSeq = new short[capacity][][];
	}	

	/**
	 * Reads one .anj stream into the tables for slot and closes it. In order: a skipped 32 byte
	 * name, the sheet image name, a skipped int, the frame rectangles, the parts with their boxes
	 * and pieces, and the named sequences.
	 */
	public void readActor(InputStream is, int slot) {
		// Slots of unit type 14 share the first such sheet page recorded in game.kind14Page.
		if (game.unitTypes != null && game.unitTypes[slot] == 14) {
			if (game.kind14Page == 0) {
				game.kind14Page = this.pageCount;
				this.sheetIndex[slot] = this.pageCount;
			} else {
				this.sheetIndex[slot] = game.kind14Page;
			}
		} else {
			this.sheetIndex[slot] = this.pageCount;
		}
		readString(is, 32);
		this.sheetNames[this.sheetIndex[slot]] = readString(is, 32);
		// Advances for each call, including calls whose slot reuses the shared type 14 page.
		this.pageCount++;
		readInt(is);
		int temp = readInt(is);
		this.frameOffsetX[slot] = new int[temp];
		this.frameOffsetY[slot] = new int[temp];
		this.frameWidth[slot] = new int[temp];
		this.frameHeight[slot] = new int[temp];
		for (int i = 0; i < temp; i++) {
			this.frameOffsetX[slot][i] = readInt(is);
			this.frameOffsetY[slot][i] = readInt(is);
			// The file stores right and bottom edges, so each width is stored as right minus left.
			this.frameWidth[slot][i] = readInt(is) - this.frameOffsetX[slot][i];
			this.frameHeight[slot][i] = readInt(is) - this.frameOffsetY[slot][i];
		}
		temp = readInt(is);
		this.partBaseX[slot] = new short[temp];
		this.partBaseY[slot] = new short[temp];
		this.partDx[slot] = new int[temp];
		this.partDy[slot] = new int[temp];
		this.partWidth[slot] = new int[temp];
		this.partHeight[slot] = new int[temp];
		this.hitDx[slot] = new int[temp];
		this.hitDy[slot] = new int[temp];
		this.hitWidth[slot] = new int[temp];
		this.hitHeight[slot] = new int[temp];
		this.partCount[slot] = new int[temp];
		this.partFrames[slot] = new short[temp][];
		this.partFrameX[slot] = new short[temp][];
		this.partFrameY[slot] = new short[temp][];
		for (int i = 0; i < temp; i++) {
			readString(is, 32);
			this.partBaseX[slot][i] = readShort(is);
			this.partBaseY[slot][i] = readShort(is);
			this.partDx[slot][i] = readInt(is);
			this.partDy[slot][i] = readInt(is);
			this.partWidth[slot][i] = readInt(is) - this.partDx[slot][i];
			this.partHeight[slot][i] = readInt(is) - this.partDy[slot][i];
			this.hitDx[slot][i] = readInt(is);
			this.hitDy[slot][i] = readInt(is);
			this.hitWidth[slot][i] = readInt(is) - this.hitDx[slot][i];
			this.hitHeight[slot][i] = readInt(is) - this.hitDy[slot][i];
			this.partCount[slot][i] = readInt(is);
			this.partFrames[slot][i] = new short[this.partCount[slot][i]];
			this.partFrameX[slot][i] = new short[this.partCount[slot][i]];
			this.partFrameY[slot][i] = new short[this.partCount[slot][i]];
			for (int j = 0; j < this.partCount[slot][i]; j++) {
				this.partFrames[slot][i][j] = readShort(is);
				this.partFrameX[slot][i][j] = readShort(is);
				this.partFrameY[slot][i][j] = readShort(is);
				// A fourth short per piece is read and discarded.
				readShort(is);
			}
		}
		this.sequenceCounts[slot] = readInt(is);
		this.sequenceActions[slot] = new int[this.sequenceCounts[slot]];
		this.sequenceLengths[slot] = new int[this.sequenceCounts[slot]];
		this.frameSeq[slot] = new short[this.sequenceCounts[slot]][];
		for (int i = 0; i < this.sequenceCounts[slot]; i++) {
			// The 32 byte name is matched against MOVE_NAMES; the short after it is discarded.
			this.sequenceActions[slot][i] = indexOfName(readString(is, 32));
			readShort(is);
			this.sequenceLengths[slot][i] = readInt(is);
			this.frameSeq[slot][i] = new short[this.sequenceLengths[slot][i]];
			for (int j = 0; j < this.sequenceLengths[slot][i]; j++) {
				this.frameSeq[slot][i][j] = readShort(is);
			}
		}
		try {
			is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Names that match nothing give 0, the same index as the first name.
	 */
	private int indexOfName(String commandName) {
		int i = 0;
		while (!commandName.trim().equals(GameConstants.MOVE_NAMES[i])) {
			i++;
			if (i == GameConstants.MOVE_NAMES.length) {
				return 0;
			}
		}
		return i;
	}

	/**
	 * Returns -1 when there are no layers or when x or y is past the layer's size. Negative
	 * coordinates aren't checked here; drawMap filters them before calling.
	 */
	public short getTile(int i, int x, int y) {
		if (this.tileMap == null) {
			return -1;
		}
		if (x >= this.mapColumns[i] || y >= this.mapRows[i]) {
			System.out.println("Get map ID failed: use the coordinate based on tile or check the coordinate if correct.");
			return -1;
		}
		return this.tileMap[i][x][y];
	}

	/**
	 * Without a grid nothing blocks (0); with one, every cell outside it blocks (1), so actors
	 * stop at the map edge.
	 */
	public byte getCollision(int x, int y) {
		if (this.collisionMap == null) {
			return 0;
		}
		if (x >= this.mapWidth || y >= this.mapHeight || x < 0 || y < 0) {
			return 1;
		}
		return this.collisionMap[x][y];
	}

	/**
	 * Level text must load before readHeader, because records look up labels in textLines. Exactly 50
	 * entries are copied, matching the cap of 50.
	 */
	public void loadArea(int level) {
		// Level text goes into a 2000 byte buffer with up to 50 lines.
		loadText("lv" + level, 2000, 50);
		animationCount = 0;
		readHeader(getClass().getResourceAsStream("sce/lv" + level + ".sce"));
		this.labels = new String[50];
		System.arraycopy(this.textLines, 0, this.labels, 0, 50);
		this.textLines = null;
		// Only 100 bytes and 4 lines are read; areaName is null when no complete line was found.
		loadText("pn" + level, 100, 4);
		if (this.textLines != null) {
			this.areaName = this.textLines[0];
		} else {
			this.areaName = null;
		}
		int w = this.tileWidth;
		this.tileShiftX = 0;
		this.tileShiftY = 0;
		// log2 of the tile size (16 gives 4). drawMap and getMoveDistance need power-of-two tiles for
		// their shifts and masks.
		while (w > 1) {
			w >>= 1;
			this.tileShiftX++;
		}
		int h = this.tileHeight;
		while (h > 1) {
			h >>= 1;
			this.tileShiftY++;
		}
		System.gc();
		// When readHeader kept the old image list, the Image objects from the previous level are
		// reused as they are.
		if (this.imagesChanged) {
			this.tiles = new Image[this.imageCount];
			for (int i = 0; i < this.imageCount; i++) {
				this.tiles[i] = imageStore.load(imageFiles[i]);
			}
		}
		int iStart;
		// The first load allocates ten pages and loads all of them. Later loads start at page 2,
		// matching the pageCount of 2 that allocateTables leaves, so pages 0 and 1 keep their
		// images.
		if (sheets == null) {
			sheets = new Image[10];
			iStart = 0;
		} else {
			iStart = 2;
		}
		for (int i = iStart; i < this.pageCount; i++) {
			this.sheets[i] = this.imageStore.load(sheetNames[i]);
		}
		this.areaIndex = (byte) level;
	}

	/**
	 * Draws the tiles of one layer that fall in the 176 by 209 view. The camera splits into a tile
	 * index by shift and a sub-tile offset by mask: with 16 pixel tiles and cameraX 37, drawing
	 * starts at column 2 with offsetX -5. Both end indexes are inclusive so partly visible tiles
	 * at each edge are drawn.
	 */
	public void drawMap(Graphics g, int layer) {
		int offsetX = -(this.cameraX & (this.tileWidth - 1));
		for (int tx = this.cameraX >> this.tileShiftX; tx <= this.cameraX + 176 >> this.tileShiftX; tx++) {
			int offsetY = -(this.cameraY & (this.tileHeight - 1));
			for (int ty = this.cameraY >> this.tileShiftY; ty <= this.cameraY + 209 >> this.tileShiftY; ty++) {
				if (tx >= 0 && tx < this.mapColumns[layer] && ty >= 0 && ty < this.mapRows[layer]) {
					short tile = getTile(layer, tx, ty);
					if (tile != -1) {
						g.setClip(offsetX, offsetY, this.tileWidth, this.tileHeight);
						// Adding 65536 before the shift reads bits 12 to 15 of the 16 bit value
						// unsigned, so a negative short still gives 8 to 15. For 0x1234, the image
						// is 1, the source row 35 and the column 4.
						if (tiles[tile + 65536 >> 12 & 0xf] != null) {
							g.drawImage(tiles[tile + 65536 >> 12 & 0xf], offsetX - ((tile & 0xf) << this.tileShiftX), offsetY
									- ((tile & 0x3f0) >> 4 << this.tileShiftY), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				offsetY += this.tileHeight;
			}
			offsetX += this.tileWidth;
		}
	}

	/**
	 * frameSeq gives the part to draw at this step. Each piece is clipped to its frame's size at x
	 * plus the part base and piece offset, and the sheet is drawn shifted back by the frame's
	 * corner so only that frame shows. Frame tables come from the slot, but the image comes
	 * through sheetIndex, so slots that share a page draw the same image.
	 */
	public void drawSprite(Graphics g, int x, int y, int sheet, int animIdx, int frameIdx) {
		short part = this.frameSeq[sheet][animIdx][frameIdx];
		for (int i = 0; i < this.partCount[sheet][part]; i++) {
			short f = this.partFrames[sheet][part][i];
			g.setClip(x + this.partBaseX[sheet][part]
					+ this.partFrameX[sheet][part][i], y + this.partBaseY[sheet][part]
					+ this.partFrameY[sheet][part][i], this.frameWidth[sheet][f], this.frameHeight[sheet][f]);
			g.drawImage(sheets[sheetIndex[sheet]], x + this.partBaseX[sheet][part]
					+ this.partFrameX[sheet][part][i] - this.frameOffsetX[sheet][f], y
					+ this.partBaseY[sheet][part] + this.partFrameY[sheet][part][i]
					- this.frameOffsetY[sheet][f], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns the first sequence tagged with action, or 0 when none is; the slot must hold at
	 * least one sequence.
	 */
	private int findSequence(int slot, int action) {
		int i = 0;
		while (action != this.sequenceActions[slot][i]) {
			i++;
			if (i == this.sequenceCounts[slot]) {
				return 0;
			}
		}
		return i;
	}

	public void setActor(int actor, int animIdx) {
		// sheet is the frame-set slot; an unknown animation id falls back to sequence 0.
		this.actors[actor].frame = findSequence(this.actors[actor].sheet, animIdx);
		this.actors[actor].action = (byte) animIdx;
		this.actors[actor].frameData = 0x0;
		// frameData restarts at 0 and frameCount takes the new sequence's length, so
		// updateAnimation restarts on every call.
		this.actors[actor].frameCount = this.sequenceLengths[this.actors[actor].sheet][this.actors[actor].frame];
	}

	public void setActorIfChanged(int actor, int animIdx) {
		// Skips the reset when the action is unchanged, so an ongoing animation isn't restarted
		// every tick.
		if (this.actors[actor].action != animIdx) {
			setActor(actor, animIdx);
		}
	}

	/**
	 * Returns true only on the last frame, then wraps. With frameCount 4: frameData 1 and 2 give
	 * false, 3 gives true, and 4 resets to 0. With frameCount 1 it never returns true.
	 */
	public boolean updateAnimation(int actor) {
		this.actors[actor].frameData++;
		if (this.actors[actor].frameData >= this.actors[actor].frameCount) {
			this.actors[actor].frameData = 0x0; // 반복문
			return false;
		} else if (this.actors[actor].frameData >= this.actors[actor].frameCount - 0x1) {
			return true;
		}
		return false;
	}

	/**
	 * The box is the actor's x and y plus the current frame's offsets. It is null when it has no
	 * width or height.
	 */
	public int[] getAttackRect(int actor) {
		int[] data = new int[4];
		data[0] = this.actors[actor].x
				+ this.hitDx[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[1] = this.actors[actor].y
				+ this.hitDy[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[2] = this.hitWidth[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[3] = this.hitHeight[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		return (data[2] != 0 && data[3] != 0) ? data : null;
	}

	/**
	 * Same as getAttackRect but using the body box of the current part: [x, y, width, height] in
	 * map pixels, or null when the width or height is 0.
	 */
	public int[] getCollisionRect(int actor) {
		int[] data = new int[4];
		data[0] = this.actors[actor].x
				+ this.partDx[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[1] = this.actors[actor].y
				+ this.partDy[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[2] = this.partWidth[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		data[3] = this.partHeight[this.actors[actor].sheet][this.frameSeq[this.actors[actor].sheet][this.actors[actor].frame][this.actors[actor].frameData]];
		return (data[2] != 0 && data[3] != 0) ? data : null;
	}

	/**
	 * Returns how far a box can move by delta on one side. Side 0 tests the strip above the box, 1
	 * to the right, 2 below and 3 to the left, and each blocking tile in the strip cuts the result
	 * down to the gap before it. A null box or an unknown side gives delta.
	 */
	public int getMoveDistance(int[] hit, int side, int delta) {
		if (hit == null) {
			return delta;
		}
		int xStart = 0;
		int xEnd = 0;
		int yStart = 0;
		int yEnd = 0;
		int result = delta;
		switch (side) {
		case 0:
			xStart = hit[0];
			xEnd = hit[0] + hit[2];
			yStart = hit[1] - delta;
			yEnd = hit[1];
			break;
		case 1:
			xStart = hit[0] + hit[2];
			xEnd = hit[0] + hit[2] + delta;
			yStart = hit[1];
			yEnd = hit[1] + hit[3];
			break;
		case 2:
			xStart = hit[0];
			xEnd = hit[0] + hit[2];
			yStart = hit[1] + hit[3];
			yEnd = hit[1] + hit[3] + delta;
			break;
		case 3:
			xStart = hit[0] - delta;
			xEnd = hit[0];
			yStart = hit[1];
			yEnd = hit[1] + hit[3];
			break;
		default:
			return delta;
		}
		for (int tx = xStart >> this.tileShiftX; tx <= xEnd - 1 >> this.tileShiftX; tx++) {
			for (int ty = yStart >> this.tileShiftY; ty <= yEnd - 1 >> this.tileShiftY; ty++) {
				if (getCollision(tx, ty) == 1) {
					switch (side) {
					case 0:
						result = Math.min(result, delta - ((ty + 1 << this.tileShiftY) - yStart));
						break;
					case 1:
						// With 16 pixel tiles, a box with right edge 30 and delta 8 tests pixels
						// 30 to 37; a blocking tile at column 2 starts at 32, giving 8 - (38 - 32)
						// = 2. If the edge already lies inside a blocking tile the result is
						// negative: an edge at 33 gives -1.
						result = Math.min(result, delta - (xEnd - (tx << this.tileShiftX)));
						break;
					case 2:
						result = Math.min(result, delta - (yEnd - (ty << this.tileShiftY)));
						break;
					case 3:
						result = Math.min(result, delta - ((tx + 1 << this.tileShiftX) - xStart));
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Compares doubled centre distances with the summed sizes on each axis, which avoids halving.
	 * The test is strict, so boxes that only touch, such as x 0 and x 10 both 10 wide, give 0.
	 * Either box null also gives 0.
	 */
	public byte getOverlap(int[] a, int[] b) {
		return (a != null && b != null)
				? ((Math.abs((a[0] - b[0] << 0x1) + a[2] - b[2]) < a[2] + b[2] && Math.abs((a[1] - b[1] << 0x1) + a[3]
						- b[3]) < a[3] + b[3]) ? (byte) 0x1 : (byte) 0x0)
				: (byte) 0x0;
	}

	/**
	 * Each axis takes the larger start plus half of first's size less the start gap. With first at
	 * 0 and 20 wide and second at 12, x is 12 + (20 - 12) / 2 = 16. Only first's size is used.
	 */
	public int[] overlapCenter(int[] first, int[] second) {
		int[] result = new int[2];
		result[0] = Math.max(first[0], second[0]) + (first[2] - Math.abs(first[0] - second[0]) >> 0x1);
		result[1] = Math.max(first[1], second[1]) + (first[3] - Math.abs(first[1] - second[1]) >> 0x1);
		return result;
	}

	/**
	 * Every object record starts with 44 fixed bytes, skipped here, then a property count. Each
	 * property has a size code, an id and a value; known ids read their value and continue, and
	 * others are skipped by size code: 0 a byte, 1 a short, 2 an int, any other n a string of n -
	 * 3 bytes.
	 */
	public void readSprite(InputStream is) {
		Sprite sprite = new Sprite();
		skipBytes(is, 44);
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			case -30234:
				sprite.price = readInt(is);
				continue;
			case 10343:
				// Text properties hold a byte index into the level's textLines.
				sprite.text = textLines[readByte(is)];
				continue;
			case -24310:
				sprite.attackBonus = readInt(is);
				continue;
			case -28724:
				sprite.type = readByte(is);
				continue;
			case -28806:
				sprite.defenseBonus = readInt(is);
				continue;
			case 5224:
				sprite.accuracyBonus = readInt(is);
				continue;
			case 6604:
				sprite.maxMpBonus = readInt(is);
				continue;
			case -21311:
				sprite.maxHpBonus = readInt(is);
				continue;
			case 22007:
				sprite.id = readByte(is);
				continue;
			case 22358:
				sprite.hpHeal = readInt(is);
				continue;
			case -7405:
				sprite.name = textLines[readByte(is)];
				continue;
			case -4934:
				sprite.mpHeal = readInt(is);
				continue;
			}
			switch (dataSize) {
			case 0:
				readByte(is);
				break;
			case 1:
				readShort(is);
				break;
			case 2:
				readInt(is);
				break;
			default:
				readString(is, dataSize - 3);
				break;
			}
		}
		// Ids of 31 or more are read but not stored, so sprites needs 31 slots.
		if (sprite.id < 31) {
			this.sprites[sprite.id] = sprite;
		}
	}

	/**
	 * Same property layout as readSprite. Slots of 5 or more are read and dropped, so scripts
	 * needs 5 slots.
	 */
	public void readScript(InputStream is) {
		Script scriptRecord = new Script();
		skipBytes(is, 44);
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			case -30234:
				scriptRecord.cost = readInt(is);
				continue;
			case 10343:
				scriptRecord.description = textLines[readByte(is)];
				continue;
			case -16692:
				scriptRecord.power = readInt(is);
				continue;
			case 22007:
				scriptRecord.slot = readByte(is);
				continue;
			case -7405:
				scriptRecord.name = textLines[readByte(is)];
				continue;
			case 22358:
				scriptRecord.requiredLevel = readInt(is);
				continue;
			case 21267:
				scriptRecord.pattern = readByte(is);
				continue;
			}
			switch (dataSize) {
			case 0:
				readByte(is);
				continue;
			case 1:
				readShort(is);
				continue;
			case 2:
				readInt(is);
				continue;
			default:
				readString(is, dataSize - 3);
				continue;
			}
		}
		// scripts needs 5 slots; scriptCount tracks the highest slot + 1.
		if (scriptRecord.slot < 5) {
			this.scripts[scriptRecord.slot] = scriptRecord;
			if (scriptRecord.slot > this.scriptCount - 1) {
				this.scriptCount = scriptRecord.slot + 1;
			}
		}
	}

	/**
	 * Always rebuilds actors[0] as a BattleUnit on sheet slot 0. Position and state take 9 of the
	 * 44 fixed bytes, and the other 35 are skipped.
	 */
	public void readPlayer(InputStream is) {
		this.actors[0] = new BattleUnit((short) 0);
		this.actors[0].x = readInt(is);
		this.actors[0].y = readInt(is);
		this.actors[0].state = readByte(is);
		this.actors[0].sheet = 0;
		skipBytes(is, 35);
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			case 22358:
				((BattleUnit) this.actors[0]).baseMaxHp = readInt(is);
				((BattleUnit) this.actors[0]).currentHp = ((BattleUnit) this.actors[0]).baseMaxHp;
				continue;
			case 3431:
				((BattleUnit) this.actors[0]).equipSlot1 = readByte(is);
				continue;
			case 23779:
				((BattleUnit) this.actors[0]).equipSlot2 = readByte(is);
				continue;
			case -19141:
				((BattleUnit) this.actors[0]).equipSlot3 = readByte(is);
				continue;
			case 30858:
				((BattleUnit) this.actors[0]).equipSlot4 = readByte(is);
				continue;
			case 27280:
				((BattleUnit) this.actors[0]).equipSlot5 = readByte(is);
				continue;
			case -16692:
				((BattleUnit) this.actors[0]).baseAttack = readInt(is);
				continue;
			case -31283:
				// The starting action is stored as a byte; readLayers later passes it to setActor.
				this.actors[0].action = (byte) readInt(is);
				continue;
			case -6034:
				((BattleUnit) this.actors[0]).equipSlot6 = readByte(is);
				continue;
			case -30234:
				((BattleUnit) this.actors[0]).baseDefense = readInt(is);
				continue;
			case -24310:
				((BattleUnit) this.actors[0]).baseMagicPower = readInt(is);
				continue;
			case -4934:
				((BattleUnit) this.actors[0]).baseAccuracy = readInt(is);
				continue;
			case -28806:
				((BattleUnit) this.actors[0]).baseMaxMp = readInt(is);
				((BattleUnit) this.actors[0]).mp = ((BattleUnit) this.actors[0]).baseMaxMp;
				continue;
			case -14424:
				((BattleUnit) this.actors[0]).expBase = readInt(is);
				continue;
			case -11820:
				this.actors[0].level = readInt(is);
				continue;
			case -1457:
				this.actors[0].speed = readInt(is);
				continue;
			case -13111:
				((BattleUnit) this.actors[0]).offsetX = readInt(is);
				((BattleUnit) this.actors[0]).offsetY = 1371;
				continue;
			}
			switch (dataSize) {
			case 0:
				readByte(is);
				break;
			case 1:
				readShort(is);
				break;
			case 2:
				readInt(is);
				break;
			default:
				readString(is, dataSize - 3);
				break;
			}
		}
	}

	/**
	 * sheet -1 (types 31 and 33) reads the same 44 bytes but creates no actor.
	 */
	public void readActor(short objectType, int sheet, InputStream is) {
		// Builds a node for every record; for types 2 to 8, sheet is the frame-set slot and an
		// Actor is also created at index actorCount. Both branches consume the same 44 header
		// bytes and keep the position as the node centre.
		TileMap node = new TileMap();
		if (sheet >= 0) {
			this.actors[this.actorCount] = new Actor(objectType);
			this.actors[this.actorCount].x = readInt(is);
			this.actors[this.actorCount].y = readInt(is);
			this.actors[this.actorCount].state = readByte(is);
			this.actors[this.actorCount].sheet = sheet;
			skipBytes(is, 35);
			node.centerX = this.actors[this.actorCount].x;
			node.centerY = this.actors[this.actorCount].y;
		} else {
			node.centerX = readInt(is);
			node.centerY = readInt(is);
			skipBytes(is, 36);
		}
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			case 30076:
				node.triggerMode = readInt(is);
				break;
			case 14487:
				// The byte is read either way so the stream stays aligned when no actor exists.
				if (sheet >= 0) {
					this.actors[this.actorCount].text = this.textLines[readByte(is)];
				} else {
					readByte(is);
				}
				break;
			case 19164:
				node.enables = parseIntList(readString(is, dataSize - 3));
				break;
			case 3569:
				node.triggerHeight = readInt(is);
				break;
			case -1457:
				node.portrait = readInt(is);
				break;
			case 31104:
				node.id = readInt(is);
				break;
			case -17876:
				node.triggerWidth = readInt(is);
				break;
			case -573:
				node.choices = parseIntList(readString(is, dataSize - 3));
				break;
			case 8426:
				node.entrance = readByte(is);
				break;
			case -11820:
				node.alpha = readInt(is);
				break;
			case -31283:
				// For an actor this also becomes its starting action, which setActor applies at
				// the end of readLayers.
				node.targetArea = readByte(is);
				if (sheet >= 0) {
					this.actors[this.actorCount].action = node.targetArea;
				}
				break;
			case -22551:
				node.startCounter = readByte(is);
				break;
			case -31693:
				node.type = readByte(is);
				break;
			case -28339:
				node.flags = parseIntList(readString(is, dataSize - 3));
				break;
			case -28197:
				node.disables = parseIntList(readString(is, dataSize - 3));
				break;
			case 2876:
				node.flip = readByte(is);
				break;
			case -26700:
				node.zOrder = readByte(is);
				break;
			default:
				switch (dataSize) {
				case 0:
					readByte(is);
					break;
				case 1:
					readShort(is);
					break;
				case 2:
					readInt(is);
					break;
				default:
					readString(is, dataSize - 3);
					break;
				}
			}

		}
		// actorSlot is the index of the actor just created; the caller increments actorCount afterward.
		node.actorSlot = this.actorCount;
		// A later record with the same id replaces the node, while order keeps both entries.
		this.nodes[node.id] = node;
		this.order[this.orderCount++] = node.id;
		// A non-negative counter overrides the record's startCounter. A negative counter has
		// startCounter + 1 added: -1 with startCounter 2 becomes 2.
		if (this.taskCounters[node.id] >= 0) {
			this.nodes[node.id].startCounter = this.taskCounters[node.id];
		} else {
			this.taskCounters[node.id] += this.nodes[node.id].startCounter + 1;
		}

	}

	/**
	 * Reads a stat record for types 10 to 15 into the next free entry of animations, using the
	 * same property layout as readSprite. The entry must exist in animations, and kind keeps the
	 * record's type.
	 */
	public void readAnimation(InputStream is, short objectType) {
	    this.animations[this.animationCount] = new FrameData();
	    skipBytes(is, 44);
	    int propertyCount = readInt(is);
	    for (int i = 0; i < propertyCount; i++) {
	        short dataSize = readShort(is);
	        short property = readShort(is);
	        switch (property) {
	            case -4934:
	                this.animations[this.animationCount].hp = readInt(is);
	                break;
	            case -28806:
	                this.animations[this.animationCount].attack = readInt(is);
	                break;
	            case -16692:
	                this.animations[this.animationCount].armor = readInt(is);
	                break;
	            case -30234:
	                this.animations[this.animationCount].evasion = readInt(is);
	                break;
	            case -24310:
	                this.animations[this.animationCount].magicResist = readInt(is);
	                break;
	            case -28339:
	                this.animations[this.animationCount].dropChances = parseIntList(readString(is, dataSize - 3));
	                break;
	            case -15237:
	                this.animations[this.animationCount].dropItems = parseIntList(readString(is, dataSize - 3));
	                break;
	            case -13111:
	                this.animations[this.animationCount].expReward = readInt(is);
	                break;
	            case -17678:
	                this.animations[this.animationCount].moneyReward = readInt(is);
	                break;
	            default:
	                switch (dataSize) {
	                    case 0:
	                        readByte(is);
	                        break;
	                    case 1:
	                        readShort(is);
	                        break;
	                    case 2:
	                        readInt(is);
	                        break;
	                    default:
	                        readString(is, dataSize - 3);
	                        break;
	                }
	        }
	    }
	    this.animations[this.animationCount].kind = (byte) objectType;
	    this.animationCount++;
	}

	/**
	 * Stores position and style in the slot named by the record; style and slot default to 0 when
	 * their properties are absent.
	 */
	public void readTransition(InputStream is) {
		int dx = readInt(is);
		int dy = readInt(is);
		byte style = 0;
		byte slot = 0;
		skipBytes(is, 36);
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			case -31283:
				style = readByte(is);
				break;
			case 8426:
				slot = readByte(is);
				break;
			default:
				switch (dataSize) {
				case 0:
					readByte(is);
					break;
				case 1:
					readShort(is);
					break;
				case 2:
					readInt(is);
					break;
				default:
					readString(is, dataSize - 3);
					break;
				}
				break;
			}
		}
		this.transitions[slot][0] = style;
		this.transitions[slot][1] = dx;
		this.transitions[slot][2] = dy;
	}

	/**
	 * Consumes a record of a type readLayers does not handle, using the size codes, so the next
	 * record starts on its type short.
	 */
	public void skipSection(InputStream is) {
		skipBytes(is, 44);
		int propertyCount = readInt(is);
		for (int i = 0; i < propertyCount; i++) {
			short dataSize = readShort(is);
			short property = readShort(is);
			switch (property) {
			default:
				switch (dataSize) {
				case 0:
					readByte(is);
					break;
				case 1:
					readShort(is);
					break;
				case 2:
					readInt(is);
					break;
				default:
					readString(is, dataSize - 3);
					break;
				}
			}
		}
	}
	/**
	 * An interrupt ends the sleep early without an error.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * The remainder lies between -(bound - 1) and bound - 1, and its absolute value gives 0 to
	 * bound - 1. A result of 0 comes only from remainder 0, while every other value comes from
	 * both signs. bound must not be 0.
	 */
	public int randomInt(int bound) {
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Draws one value from 0 to 99, then up to length more, and returns true at the first match;
	 * length 0 gives false.
	 */
	public boolean hasDuplicateRoll(int length) {
		int value = randomInt(100);
		for (int i = 0; i < length; i++) {
			if (randomInt(100) == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads fixed 4 character fields and parses the first 3 characters of each, so "005,120,"
	 * gives 5 and 120. A partial field at the end is ignored, and null input gives null.
	 * Non-digits make parseInt throw.
	 */
	public int[] parseIntList(String str) {
		int[] result = null;
		if (str != null) {
			int len = str.length() / 4;
			result = new int[len];
			for (int i = 0; i < len; i++) {
				result[i] = Integer.parseInt(str.substring(i << 2, (i << 2) + 3));
			}
		}
		return result;
	}

	/**
	 * Nine-slice drawing from a 48 by 48 source of 16 pixel cells: corners, edge cells and centre
	 * cells. col and row count whole cells, and the right and bottom edges are drawn at w - 16 and
	 * h - 16, so a width of 50 puts middles at 16 and 32 and the right edge at 34, overlapping by
	 * 14. The clip is reset to the full area at the end.
	 */
	public void drawTiledPanel(Graphics g, Image img, int x, int y, int w, int h) {
		int col = w >> 4;
		int row = h >> 4;
		drawImagePart(g, x, y, img, 0, 0, 16, 16);
		for (int i = 1; i < col; i++) {
			drawImagePart(g, x + (i << 4), y, img, 16, 0, 16, 16);
		}
		drawImagePart(g, x + w - 16, y, img, 32, 0, 16, 16);
		int j;
		for (j = 1; j < row; j++) {
			drawImagePart(g, x, y + (j << 4), img, 0, 16, 16, 16);
			for (int i = 1; i < col; i++) {
				drawImagePart(g, x + (i << 4), y + (j << 4), img, 16, 16, 16, 16);
			}
			drawImagePart(g, x + w - 16, y + (j << 4), img, 32, 16, 16, 16);
		}
		drawImagePart(g, x, y + h - 16, img, 0, 32, 16, 16);
		for (j = 1; j < col; j++) {
			drawImagePart(g, x + (j << 4), y + h - 16, img, 16, 32, 16, 16);
		}
		drawImagePart(g, x + w - 16, y + h - 16, img, 32, 32, 16, 16); 
		g.setClip(0, 0, 176, 209);
	}

	public static void fillBar(Graphics g, int color,
			int x, int y, int w, int h) {
		// Leaves the clip set to this rectangle.
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void fillScreen(Graphics g, int color) {
		fillBar(g, color, 0, 0, 176, 209);
	}

	/**
	 * Shows the w by h area of img starting at sx, sy by clipping to the target and drawing the
	 * whole image shifted back. With a null image nothing is drawn, but the clip stays set.
	 */
	public static void drawImagePart(Graphics g, int x, int y, Image img, int sx, int sy, int w, int h) {
		g.setClip(x, y, w, h);
		if ((img != null)) {
			g.drawImage(img, x - sx, y - sy, 0);
		} else {
			System.out.println("null");
		}
	}

	/**
	 * Draws str in c1 at all eight one-pixel neighbours, then in c2 on top, for a one pixel
	 * outline.
	 */
	public void drawOutlinedText(Graphics g, String str, int x, int y, int c1, int c2, int anchor) {
		g.setColor(c1);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.setColor(c2);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Fans lines from one point to a vertical span to make a triangle that pulses with
	 * GameCanvas.frameCounter. Phase 4 of 0 to 7 draws spans 0 to 8, the full triangle, and phase
	 * 0 draws only span 4. Direction 0 puts the apex on the left, 1 on the right.
	 */
	public void drawHorizontalArrow(Graphics g, int x, int y, int direction, int color) {
		g.setClip(0, 0, 176, 209);
		int flashIndex = GameCanvas.frameCounter;
		g.setColor(color);
		switch (direction) {
		case 0:
			for (int i = Math.abs(4 - (flashIndex & 7)); i < 9 - Math.abs(4 - (flashIndex & 7)); i++) {
				g.drawLine(x, y + 4, x + 10, y + i);
			}
			break;
		case 1:
			for (int i = Math.abs(4 - (flashIndex & 7)); i < 9 - Math.abs(4 - (flashIndex & 7)); i++) {
				g.drawLine(x, y + i, x + 10, y + 4);
			}
			break;
		}
	}

	/**
	 * Uses 2 characters per glyph: the first is parsed as a digit and selects row digit * h of
	 * img, and the second is ignored. "3,7," draws rows 3h and 7h, each step moving by dx and dy.
	 * A trailing odd character is ignored.
	 */
	public void drawDigitString(Graphics g, Image img, String str, int x, int y, int w, int h, int dx, int dy) {
		int px = x;
		int py = y;
		if (str != null) {
			for (int i = 0; i < str.length() / 2; i++) {
				drawImagePart(g, px, py, img, 0, Byte.parseByte(str.substring(i << 1, (i << 1) + 1)) * h, w, h);
				px += dx;
				py += dy;
			}
		}
	}

	/**
	 * Draws 6 by 8 glyphs from right to left, digit d taken from source x 6d. For 305, the 5 lands
	 * at endX, the 0 at endX - 6 and the 3 at endX - 12. 0 draws a single zero, and negative
	 * numbers draw nothing.
	 */
	public void drawDigits(Graphics g, Image img, int num, int endX, int y) {
		int x = 0;
		if (num == 0) {
			drawImagePart(g, endX - x, y, img, 0, 0, 6, 8);
		} else {
			while (num > 0) {
				drawImagePart(g, endX - x, y, img, (num % 10) * 6, 0, 6, 8);
				num /= 10;
				x += 6;
			}
		}
	}

	/**
	 * Releases the player but keeps the reference; playMusic rebuilds it once music.player
	 * is null.
	 */
	public void stopMusic() {
		if (music != null) {
			this.music.stop();
			this.music.release();
		}
	}

	/**
	 * Does nothing while a player exists, even for a different track, so stopMusic must run first
	 * to switch tracks.
	 */
	public void playMusic(int track) {
		if (this.music == null || this.music.player == null) {
			this.music = new MusicPlayer(track, -1);
			this.music.setVolume(GameConstants.DEFAULT_VOLUME);
			this.music.play(true);
		}
	}

	/**
	 * Same pulse as drawHorizontalArrow, but the fan runs down 5 pixels; direction 0 puts the apex
	 * at the top, 1 at the bottom.
	 */
	public void drawVerticalArrow(Graphics g, int x, int y, int direction, int color) {
		g.setClip(0, 0, 176, 209);
		int flashIndex = GameCanvas.frameCounter;
		g.setColor(color);
		switch (direction) {
		case 0:
			for (int i = Math.abs(4 - (flashIndex & 7)); i < 9 - Math.abs(4 - (flashIndex & 7)); i++) {
				g.drawLine(x + 4, y, x + i, y + 5);
			}
			break;
		case 1:
			for (int i = Math.abs(4 - (flashIndex & 7)); i < 9 - Math.abs(4 - (flashIndex & 7)); i++) {
				g.drawLine(x + i, y, x + 4, y + 5);
			}
			break;
		}
	}
	

}
