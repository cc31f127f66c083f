/*
 * Runs a full-screen role-playing game on a 176x209 canvas as one state machine. run calls update
 * about every 100 ms. update advances the screen chosen by the static state value, then
 * updateCurrentState hands the latest engine.keyAction to that screen's key handler, and paint
 * draws the same screen followed by engine overlays and soft-key labels. Each screen's phase 0x100
 * or 0x200 loads resources and then moves itself to phase 0, so entering a screen means setting
 * its 0x?100 or 0x?200 code. Field walking fires tasks through findTask and runTask, which start
 * dialogs, shops, area changes, battles, scripted moves and two mini-stages. Battles, the pause
 * menu and the shop share the hero, toolList, money and the actor slots held by engine, and
 * saveGame and loadGame keep these in record 1 of saveStore in one fixed field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The MIDlet that owns this canvas; its destroyApp(true) is called when the player exits from
     * the title menu or the quit flow.
     */
    public Main midlet;
    /**
     * Static loop flag for run; the constructor sets it true, and run checks it before every
     * frame.
     */
    public static boolean running = false;
    /**
     * volatile so that a change made from another thread, such as the platform calling hideNotify
     * or showNotify, is seen by the run loop on its next check.
     */
    public volatile boolean paused = false;
    public long lastUpdate;
    public Runtime runtime;
    public long usedMemory;
    /**
     * Time at which the current frame started; run waits until 100 ms have passed from it before
     * it starts the next frame.
     */
    public long frameStartTime;
    /**
     * Shared engine that owns the actors, sheets, text tables, camera and the decoded key. Almost
     * every method here reads or writes it. It is created before resetGame because resetGame
     * writes engine.areaIndex.
     */
    private GameView engine = null;
    /**
     * Counts frames and wraps from 1001 back to 0, so it stays in 0..1000.
     */
    public static int frameCounter = 0;
    /**
     * While false, keyPressed zeroes engine.keyAction right after decoding, so handlers see no
     * key. Loading steps, the logos, task runs, encounters and spell casts switch it off.
     */
    boolean inputEnabled = true;
    /**
     * Battle key held in the dash window: the first keyAction pressed while this is 0. It is
     * cleared when keyHoldTimer runs out.
     */
    public int heldKey;
    /**
     * Frames left in the dash window; updateCurrentState decrements it once per frame and clears
     * heldKey when it reaches 0.
     */
    public int keyHoldTimer;
    // screen in bits 0xf000, phase in 0x0f00, sub-menu in 0x00f0
    public static int state;
    /**
     * State to return to after help, the quit or inn question, or a shop dialog; it is set just
     * before switching away.
     */
    public static int savedState;
    /**
     * 1 while a scripted action runs: update then calls only updateAction and skips screen logic
     * and key handling. 3 is the normal value, and field walking only works at 3.
     */
    private int subState;
    /**
     * Title menu row 0..5, wrapping at both ends; the rows are new game, load, help, about,
     * settings and exit.
     */
    public byte menuRow;
    /**
     * Row in the pause menu's current panel. The title sets it to -1 and the pause menu sets 0 or
     * more, so help, log and settings test its sign to decide between returning to the title and
     * returning to the game menu.
     */
    public byte cursor;
    /**
     * Highlighted entry of a choice handled by handleNavigate; it wraps in 0..choiceCount-1.
     */
    public byte choice;
    /**
     * Number of entries handleNavigate wraps choice over: 3 for the shop menu, 2 for the yes/no
     * confirms.
     */
    public byte choiceCount;
    /**
     * Shop menu choice kept while the buy or sell list is open and restored on back; drawShopPanel
     * highlights from it.
     */
    public byte savedChoice;
    /**
     * Yes (0) or no (1) highlight for the sell and buy confirms, drawn by drawShopPanel.
     */
    public byte sideChoice;
    /**
     * Which GameConstants.MENU_PANELS entry the pause menu shows: 0 main, 1 items, 2 system.
     * drawQuitScreen also reads it, and a value above 0 draws the yes/no question.
     */
    public byte panel;
    /**
     * Record store opened as "Game0029" in the constructor. Record 1 holds the save, and a null
     * read(1) means no save exists.
     */
    public static SaveStore saveStore;
    /**
     * The field hero, cast from engine.actors[0] when game data loads. It carries the stats,
     * equipment slots and experience used in battle, while the figure that fights in battle is
     * actors[1].
     */
    BattleUnit hero;
    Actor actor;
    /**
     * Which mini-stage the 0xA000 screen runs: 0 the sliding puzzle, 1 the gun stage. runTask sets
     * it for tasks 17 and 93.
     */
    public int stageIndex = 1;
    Image puzzleImage;
    Image turretImage;
    /**
     * 3x3 sliding puzzle with 0 as the gap. The first index is the screen column and the second
     * the row, since drawStage places cell [i][j] at x 39+33*i, y 55+33*j.
     */
    public int[][] puzzleBoard;
    /**
     * True when tiles 1..8 are in order. drawStage recomputes it on every paint, and saveGame
     * stores it.
     */
    public boolean puzzleSolved;
    /**
     * Gun position for the current gun layout, moved by gunDelta times gunSpeed on each gun-stage
     * frame.
     */
    public int gunX;
    public int gunY;
    /**
     * Per-step gun movement set for each gunIndex in updateStage: 4 px for guns 1 to 4 and 8 px
     * for guns 5 to 8.
     */
    public int gunDeltaX;
    public int gunDeltaY;
    public int gunSpeed = 1;
    /**
     * Current gun layout, 1..8. It advances every 34 steps, and finishing gun 8 ends the stage.
     */
    public int gunIndex = 1;
    /**
     * Gun-stage step count. It runs on across all eight guns (34 steps each, 272 in total), so the
     * hit windows in updateStage are absolute step numbers.
     */
    public int stepCounter = 0;
    /**
     * Screen positions where drawStage draws the two side actors, slots 0 and 2.
     */
    public int leftSideX = 60;
    public int leftSideY = 95;
    public int rightSideX = 110;
    public int rightSideY = 120;
    /**
     * Set when the player presses that side's key, and a hit window skips a side while its flag is
     * set. It clears when that side's animation ends.
     */
    public boolean leftDone;
    public boolean rightDone;
    /**
     * Lives of each side in the gun stage, starting at 3; either one reaching 0 ends the stage.
     */
    public int leftCount;
    public int rightCount;
    /**
     * Steps until that side can lose another life. 5 is longer than a 3-step window, so one window
     * costs at most one life.
     */
    public int leftCooldown;
    public int rightCooldown;
    /**
     * Scripted action read from a task's flags by runTask: type 0 pans the camera, 1 lifts an
     * actor, 2 lowers it. actionTarget is the pan leg or the step count, and actionArg is the
     * actor slot.
     */
    public int actionType;
    public int actionTarget;
    public int actionArg;
    /**
     * Moving frames left until the next random encounter; it is reset to 30 + randomInt(30) on
     * each field load.
     */
    public int encounterTimer;
    /**
     * Length in frames of the battle wipe (submenu 0xC0); frameIndex counts from 0 up to it.
     */
    public int maxFrames = 10;
    public int frameIndex;
    /**
     * Ten damage popups, each {damage, x, y, lift}. A damage of 0 or less is drawn as a miss, x 0
     * marks an unused slot, and drawBattle raises y by 4 on each frame.
     */
    public int[][] effects;
    /**
     * Next popup slot to overwrite. It wraps from 9 to 0, so the oldest popup is reused first.
     */
    public int effectIndex = 0;
    /**
     * Horizontal battle scroll, kept in -80..0 by scrollCamera; an actor's screen x is its x plus
     * scrollX.
     */
    public int scrollX = 0;
    /**
     * Actor slot of the targeted enemy, from 2 up. The hero's attacks and spells aim at it, and
     * drawBattle marks it.
     */
    public int selectedUnit;
    /**
     * Whether walking off a battle edge flees; true only for random encounters.
     */
    public boolean canFlee;
    /**
     * Whether defeat revives the hero in area 25 instead of ending at the title; set for each
     * battle by runTask or handleMapNav.
     */
    public boolean reviveOnDefeat;
    /**
     * Unit kind for each readActor index in the current battle or gun stage. Entries 0 and 1 stay
     * 0, and each kind is matched to an animation file through GameConstants.ACTOR_KINDS.
     */
    public short[] unitTypes;
    /**
     * Number of used unitTypes entries; it starts at 2, the index of the first enemy slot.
     */
    public int unitTypeCount;
    public int kind14Page = 0;
    /**
     * Inventory of up to 50 rows {item id, count}. Rows 0..toolCount-1 are in use, and item ids
     * index engine.sprites.
     */
    public int[][] toolList;
    public int toolCount = 0;
    /**
     * Item ids sold by the current shop, copied from the task node's choices.
     */
    public int[] itemList;
    public int itemCount;
    /**
     * Row count of the list that scrollList currently walks: tools, shop stock or spells.
     */
    public int listCount;
    public int money;
    /**
     * Frames the hero has pushed against a battle edge. 30 in a row flee when canFlee allows, and
     * keyReleased resets it.
     */
    public int idleFrames;
    /**
     * Enemies still alive. A slot stops counting once its death animation and stun have ended.
     */
    public int enemyCount;
    /**
     * Enemy count at battle start. Enemy slots are 2..enemyLimit+1, and the other battle slots are
     * placed after them.
     */
    public int enemyLimit;
    /**
     * First visible row of the list and the selected row; scrollList, reduceTool and the list
     * draws keep listSelect in 0..listCount-1.
     */
    public int listOffset;
    public int listSelect;
    /**
     * Status panel page: 0 stats, 1 equipment.
     */
    public int statusPage = 0;
    /**
     * Intro scene being shown, an index into GameConstants.SCENE_NAMES.
     */
    public byte sceneIndex;
    /**
     * Battle slot of the hit spark, placed right after the enemies.
     */
    public int hitEffectSlot;
    public int firstMagicSlot;
    public int magicSlotCount;
    /**
     * At 0, battles create no partnerSlot actor; above 0 they create one. At exactly 1, kind-10
     * enemies take no damage. It starts at 1, and task 78 sets it to 2.
     */
    public int hasPartner = 1;
    public int partnerSlot;
    /**
     * Projectiles whose action 31 has finished during the current cast; the cast ends when this
     * reaches magicSlotCount.
     */
    public int landedCount;
    /**
     * Frames left for the area-name banner. runTask sets 29 when the hero leaves areas 1 to 4 or
     * 10, and the plain field view counts it down.
     */
    public int messageTimer;
    public boolean casting;
    public boolean partnerFalling;
    public boolean scrolling;
    public boolean panning;
    /**
     * Direction of the opening battle pan: 0 scrolls left until scrollX is below -80, then 1
     * scrolls back.
     */
    public int panDirection;
    /**
     * Help page shown and the highest page index.
     */
    public int helpPage;
    public int helpPageCount;
    /**
     * Y offset of each credits line. The array is one element longer than the text, and the last
     * element is never moved.
     */
    public int[] creditsY;
    /**
     * Last task run, kept across saves.
     */
    public int lastTask = 0;
    public int taskCount = 0;
    /**
     * Task ids. Each run of a listed task bumps taskCount, which picks the log text and is saved.
     */
    public int[] loggedTasks = {50, 62, 54, 69, 77, 81, 85, 88};
    /**
     * Music setting: 0 on, 1 off.
     */
    public int musicChoice;
    /**
     * Set to 1 by hideNotify and by the off setting. showNotify, help, quit and settings reset it
     * to 0 when musicChoice is 0.
     */
    public byte musicOff;
    /**
     * Highlighted answer on the quit or inn question: 0 for texts[16], 1 for texts[17]. Keys 4 and
     * 6 pick it.
     */
    public byte endChoice;
    /**
     * Set just before destroyApp; update then skips serviceRepaints.
     */
    public boolean exitRequested = false;
    /**
     * Flag with two uses. For credits: 0 about, 1 intro movie, 2 ending. For log and settings: 0
     * field, 1 battle, which chooses where they return to.
     */
    public byte screenMode;
    /**
     * Purpose of the 0x8000 screen: 0 is the quit question from the menu, 1 the inn save question,
     * and 2 or more exits without asking.
     */
    public int quitMode;
    /**
     * Set by the title menu or the load confirm. The data load at 0x1200 then calls loadGame after
     * the tables exist.
     */
    public boolean loadFlag;
    /**
     * Pixels the target marker is raised; 40 over kind-15 enemies.
     */
    public int markerLift;
    /**
     * Soft-key labels drawn by drawSoftKeys; -1 and -2 draw none.
     */
    public byte softKeyAction = -1;
    /**
     * Images loaded by name through engine.imageStore. showMenu sets the field and battle ones to
     * null so that they can be collected.
     */
    Image logoImage;
    Image menuBg;
    Image bgImage;
    Image hudImage;
    Image hudIconImage;
    Image hudBarImage;
    Image uiImage;
    Image mapBgImage;
    Image headImage;
    Image digitsImage;
    Image missImage;
    Image jianImage;

    /**
     * Creates the engine first, because resetGame writes into it. Then it starts at the logo
     * screen (0x4100), opens the save store and marks the loop as running.
     */
    public GameCanvas(Main app) {
        midlet = app;
        engine = new GameView(this);
        state = 0x4100;
        resetGame();
        saveStore = new SaveStore("Game0029");
        running = true;
        paused = false;
        runtime = Runtime.getRuntime();
    }

    /**
     * Restores new-game values: 100 money, area 10, empty tables and a starting inventory of item
     * 0 x7 and item 2 x1. The tables are reallocated before addTool runs, so the starting items
     * land in an empty list. The title and the load confirm both call it before the data load, and
     * for a load, loadGame later overwrites these values.
     */
    public void resetGame() {
        money = 100;
        toolCount = 0;
        sceneIndex = 0;
        // subState 3 turns field walking back on in case a scripted action was running.
        subState = 3;
        engine.areaIndex = 10;
        cursor = 0;
        panel = 0;
        puzzleBoard = new int[3][3];
        effects = new int[10][4];
        toolList = new int[50][2];
        taskCount = 0;
        messageTimer = 0;
        addTool((byte) 0, 7);
        addTool((byte) 2, 1);
        inputEnabled = true;
    }

    /**
     * Draws the soft-key labels chosen by type at the bottom corners: 0 and 2 show SELECT on the
     * left, 1 shows MENU, and 2 adds BACK on the right; any other value draws nothing. The clip is
     * reset first because list and stage drawing set their own clips.
     */
    public void drawSoftKeys(Graphics g, byte type) {
        g.setClip(0, 0, 176, 209);
        switch (type) {
            case 0:
                engine.drawOutlinedText(g, "SELECT", 5, 193, 0x0033FF, 0xCCCCCC, 0);
                break;
            case 1:
                engine.drawOutlinedText(g, "MENU", 5, 193, 0x0033FF, 0xCCCCCC, 0);
                break;
            case 2:
                engine.drawOutlinedText(g, "SELECT", 5, 193, 0x0033FF, 0xCCCCCC, 0);
                engine.drawOutlinedText(g, "BACK", 142, 193, 0x0033FF, 0xCCCCCC, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame. A scripted action (subState 1) replaces all screen logic. Otherwise the
     * screen in bits 0xf000 of state gets its update, and then updateCurrentState applies the
     * current key. Each frame ends with a repaint, which serviceRepaints waits for unless the app
     * is exiting, so paint always shows the state this frame produced.
     */
    public void update() {
        if (subState == 1) {
            updateAction();
        } else {
            switch (state & 0xf000) {
                case 0x1000:
                    switch (state & 0xf00) {
                        case 0: {
                            switch (state & 0xf0) {
                                case 0:
                                    // The plain field view shows the MENU soft key and runs the
                                    // banner timer and the animations of actors 0 and 1.
                                    softKeyAction = 1;
                                    if (messageTimer > 0) {
                                        messageTimer--;
                                    }
                                    for (int k = 0; k < 2; k++) {
                                        engine.updateAnimation(k);
                                    }
                                    break;
                                // Battle wipe: frameIndex grows by one per frame until it equals
                                // maxFrames (10 frames), and then the battle setup starts. The
                                // return paints on its own and skips updateCurrentState and the
                                // frameCounter step, so no key is handled on that frame.
                                case 0xC0:
                                    if (frameIndex < maxFrames) {
                                        frameIndex++;
                                        break;
                                    }
                                    state = 0x2100;
                                    repaint();
                                    serviceRepaints();
                                    return;
                                default:
                                    break;
                            }
                            // The task search runs after every field submenu case, but findTask
                            // only answers when state is exactly 0x1000, so an open menu or the
                            // wipe never starts a task.
                            int taskId = findTask();
                            if (taskId >= 0) {
                                runTask(taskId);
                                // lastTask is saved with the game. The loop counts it at most
                                // once, because the loggedTasks entries are distinct.
                                lastTask = taskId;
                                for (int k = 0; k < loggedTasks.length; k++) {
                                    if (loggedTasks[k] == lastTask) {
                                        taskCount++;
                                    }
                                }
                            }
                            break;
                        }
                        // Field load: rebuilds the current area, centres the camera on the hero,
                        // loads the HUD images once and returns to the plain field view with input
                        // on. Battles end here too, whether won, fled or lost with revival.
                        case 0x100:
                            clearFrame();
                            engine.keyAction = 0;
                            // The last battle's unit kinds no longer apply: readActor would give a
                            // field frame set in a kind-14 slot that battle's page.
                            unitTypes = null;
                            // clampCamera reads the loaded map sizes, so it must come after
                            // loadArea.
                            engine.loadArea(engine.areaIndex);
                            clampCamera();
                            // At least 30 moving frames pass before the next random encounter.
                            encounterTimer = 30 + engine.randomInt(30);
                            // The HUD images load only once. showMenu nulls bgImage, which makes
                            // the next field load fetch them again.
                            if (bgImage == null) {
                                bgImage = engine.imageStore.load("UI");
                                hudImage = engine.imageStore.load("UI2");
                                hudIconImage = engine.imageStore.load("UI3");
                                headImage = engine.imageStore.load("head");
                                digitsImage = engine.imageStore.load("shuzi");
                                missImage = engine.imageStore.load("miss");
                                jianImage = engine.imageStore.load("jian");
                            }
                            // Puts actor 0 into action 1, one of the standing poses 1 to 4 that
                            // handleNavigate and keyReleased also restore.
                            engine.setActor(0, 1);
                            // Music restarts from the field track on every field load.
                            engine.stopMusic();
                            // musicOff 0 allows music; 1 keeps it off after the player muted it or
                            // the app was hidden.
                            if (musicOff == 0) {
                                engine.playMusic(2);
                            }
                            state = 0x1000;
                            inputEnabled = true;
                            break;
                        // Game-data load: frees the previous screen's actors and sheets, reads the
                        // engine tables from config and the system text, then creates the hero and
                        // the task counters. Input stays off until the field load that follows
                        // turns it back on.
                        case 0x200: {
                            inputEnabled = false;
                            engine.keyAction = 0;
                            engine.sheetIndex = null;
                            engine.sheets = null;
                            engine.actors = null;
                            System.gc();
                            engine.loadText("config", 1500, 70);
                            InputStream input = getClass().getResourceAsStream("sce/config.sce");
                            // The sprites, animations and scripts arrays are allocated before
                            // readHeader reads config.sce into the engine.
                            engine.sprites = new Sprite[31];
                            engine.animations = new FrameData[4];
                            engine.scripts = new Script[5];
                            engine.readHeader(input);
                            engine.textLines = null;
                            // The system text is loaded after the config data, and its first 60
                            // lines become engine.texts.
                            engine.loadText("system", 1000, 60);
                            // arraycopy throws unless engine.textLines holds at least 60 entries
                            // after loadText.
                            engine.texts = new String[60];
                            System.arraycopy(engine.textLines, 0, engine.texts, 0, 60);
                            engine.textLines = null;
                            // 100 task nodes, each with a counter that starts at -1. findTask only
                            // fires a task whose counter is exactly 1, and runTask moves counters
                            // through each task's enables and disables lists.
                            engine.nodes = new TileMap[100];
                            engine.taskCounters = new byte[100];
                            for (int k = 0; k < 100; k++) {
                                engine.taskCounters[k] = -1;
                            }
                            hero = (BattleUnit) engine.actors[0];
                            // loadGame needs hero and the fresh taskCounters array. recalcStats must
                            // follow it so derived stats match the loaded base stats and
                            // equipment.
                            if (loadFlag) {
                                loadGame();
                            }
                            recalcStats();
                            state = 0x1100;
                            break;
                        }
                        // Status panel opened from the field: only actor 1, the figure
                        // drawStatusPanel draws, is animated.
                        case 0x300:
                            engine.updateAnimation(1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 0x2000:
                    updateBattle();
                    break;
                case 0x3000:
                    showMenu();
                    break;
                case 0x4000:
                    showLogo();
                    break;
                case 0x5000:
                    showHelp();
                    break;
                case 0x6000:
                    showCredits();
                    break;
                case 0x7000:
                    showSettings();
                    break;
                case 0x8000:
                    confirmQuit();
                    break;
                case 0x9000:
                    switch (state & 0xf00) {
                        case 0:
                            // When updateAnimation returns true, the next intro scene loads. After
                            // the last one, sceneIndex goes back to 0 and the movie credits
                            // (screenMode 1) play before the game load at 0x1200.
                            if (engine.updateAnimation(0)) {
                                sceneIndex++;
                                if (sceneIndex >= GameConstants.SCENE_NAMES.length) {
                                    sceneIndex = 0;
                                    screenMode = 1;
                                    state = 0x6100;
                                    break;
                                }
                                state = 0x9100;
                                break;
                            }
                            // The sleep counts toward run's 100 ms frame, so it only lengthens a
                            // frame whose other work already takes more than 60 ms.
                            GameView.sleep(40);
                            break;
                        // Scene load: keeps only one actor and one sheet in memory, both read from
                        // the scene's .anj file, then plays the intro music unless it is muted.
                        case 0x100: {
                            clearFrame();
                            softKeyAction = -1;
                            engine.sheetIndex = null;
                            engine.sheets = null;
                            engine.actors = null;
                            System.gc();
                            engine.allocateTables(1);
                            engine.actors = new Actor[1];
                            engine.actors[0] = new Actor((short) 0);
                            InputStream input = getClass().getResourceAsStream(
                                    "anj/" + GameConstants.SCENE_NAMES[sceneIndex] + ".anj");
                            engine.readActor(input, 0);
                            // The sheet array is sized from pageCount after readActor has run, and
                            // only sheet 0 is loaded for the scene.
                            engine.sheets = new Image[engine.pageCount];
                            engine.sheets[0] = engine.imageStore.load(engine.sheetNames[0]);
                            engine.setActor(0, 0);
                            state = 0x9000;
                            if (musicOff == 0) {
                                engine.playMusic(1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 0xA000:
                    updateStage(stageIndex);
                    break;
                case 0xB000:
                    showLogScreen();
                    break;
                default:
                    break;
            }
            // Key handling runs after the screen update, so a key acts on the state the update
            // left, including a state just switched by a finished load.
            updateCurrentState();
        }
        repaint();
        // serviceRepaints waits until paint has run; after destroyApp it is skipped so that
        // nothing waits on a closing app.
        if (!exitRequested) {
            serviceRepaints();
        }
        frameCounter++;
        if (frameCounter > 1000) {
            frameCounter = 0;
        }
    }

    /**
     * Runs the mini-stage picked by index. Both stages start at phase 0x200 (set by runTask) and
     * pass through 0x100, which loads images or sets up a gun, then play in phase 0 until they
     * switch state away. The gun stage returns to 0x100 for each new gun.
     */
    protected void updateStage(int index) {
        switch (index) {
            case 0:
                switch (state & 0xf00) {
                    case 0:
                        // puzzleSolved is computed by drawStage during paint, so this reads the
                        // result of the last painted frame.
                        if (!puzzleSolved) {
                            break;
                        }
                        // Once the puzzle is solved, the SELECT soft key appears, and
                        // handleStageKeys then leaves on key 3, 5 or 10.
                        softKeyAction = 0;
                        break;
                    case 0x100:
                        puzzleImage = engine.imageStore.load("game");
                        state = 0xA000;
                        break;
                    // Fixed starting layout, listed by screen column: column 0 holds 4, 1, 2 from
                    // top to bottom, column 1 holds 7, 3, 8, and column 2 holds 5, 6 and the gap
                    // at the bottom right.
                    case 0x200:
                        puzzleBoard[0][0] = 4;
                        puzzleBoard[0][1] = 1;
                        puzzleBoard[0][2] = 2;
                        puzzleBoard[1][0] = 7;
                        puzzleBoard[1][1] = 3;
                        puzzleBoard[1][2] = 8;
                        puzzleBoard[2][0] = 5;
                        puzzleBoard[2][1] = 6;
                        puzzleBoard[2][2] = 0;
                        puzzleSolved = false;
                        softKeyAction = -1;
                        state = 0xA100;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (state & 0xf00) {
                    // Each frame animates the four actors, checks the hit windows, moves the gun
                    // and then ticks the cooldowns. Because the tick comes after the check, a life
                    // lost at step 9 sets the cooldown to 5, which reads 4 at step 10, so steps 10
                    // and 11 cannot cost another life.
                    case 0: {
                        // When a side's animation ends, that side returns to action 1 and its
                        // press is cleared, so one press covers it only for one animation.
                        if (engine.updateAnimation(0)) {
                            leftDone = false;
                            engine.setActor(0, 1);
                        }
                        if (engine.updateAnimation(2)) {
                            rightDone = false;
                            engine.setActor(2, 1);
                        }
                        engine.updateAnimation(3);
                        engine.updateAnimation(4);
                        // Left hit windows, three steps each. If the left side has not pressed in
                        // time and is off cooldown, it loses a life; for example leftCount 3
                        // becomes 2 at step 9. The right windows are tested only when no left
                        // window matches, and no left window overlaps a right one.
                        if (stepCounter >= 9 && stepCounter <= 11 || stepCounter >= 58 && stepCounter <= 60
                                || stepCounter >= 77 && stepCounter <= 79 || stepCounter >= 124 && stepCounter <= 126
                                || stepCounter >= 150 && stepCounter <= 152 || stepCounter >= 197 && stepCounter <= 199
                                || stepCounter >= 225 && stepCounter <= 227 || stepCounter >= 259 && stepCounter <= 261) {
                            if (!leftDone && leftCooldown == 0) {
                                leftCount--;
                                leftCooldown = 5;
                            }
                        } else if ((stepCounter >= 21 && stepCounter <= 23 || stepCounter >= 47 && stepCounter <= 49
                                || stepCounter >= 83 && stepCounter <= 85 || stepCounter >= 117 && stepCounter <= 119
                                || stepCounter >= 159 && stepCounter <= 161 || stepCounter >= 189 && stepCounter <= 191
                                || stepCounter >= 228 && stepCounter <= 230 || stepCounter >= 256 && stepCounter <= 258)
                                && !rightDone && rightCooldown == 0) {
                            rightCount--;
                            rightCooldown = 5;
                        }
                        // The gun moves by its delta times gunSpeed. Gun 1 starts at x 15, moves 4
                        // px per step and reaches 151 after 34 steps.
                        gunX += gunDeltaX * gunSpeed;
                        gunY += gunDeltaY * gunSpeed;
                        stepCounter++;
                        // Losing all lives on either side ends the stage in the field, which is
                        // loaded anew. Otherwise a new gun is set up every 34 steps, and finishing
                        // gun 8 plays the ending credits.
                        if (leftCount > 0 && rightCount > 0) {
                            if (stepCounter % 34 == 0) {
                                if (gunIndex == 8) {
                                    gunIndex = 1;
                                    stepCounter = 0;
                                    engine.assignSideDialog(engine.labels[4], 2, 1, 2);
                                    screenMode = 2;
                                    state = 0x6100;
                                } else {
                                    gunIndex++;
                                    state = 0xA100;
                                }
                            }
                        } else {
                            gunIndex = 1;
                            stepCounter = 0;
                            state = 0x1100;
                        }
                        if (leftCooldown > 0) {
                            leftCooldown--;
                        }
                        if (rightCooldown > 0) {
                            rightCooldown--;
                        }
                        // A short sleep inside the frame; run still pads each frame to 100 ms.
                        GameView.sleep(5);
                        break;
                    }
                    // Per-gun setup: odd guns load a new turret image and even guns reuse the one
                    // before. Each case places the gun at its start and sets its direction; actors
                    // 3 and 4 get action 7 or 8 according to the layout, and gun 4 keeps gun 3's
                    // actions.
                    case 0x100:
                        engine.setActor(0, 1);
                        switch (gunIndex) {
                            case 1:
                                turretImage = engine.imageStore.load("gun2");
                                engine.setActor(3, 8);
                                engine.setActor(4, 8);
                                gunX = 15;
                                gunY = 50;
                                gunDeltaX = 4;
                                gunDeltaY = 0;
                                break;
                            case 2:
                                engine.setActor(3, 7);
                                engine.setActor(4, 7);
                                gunX = 161;
                                gunY = 50;
                                gunDeltaX = -4;
                                gunDeltaY = 0;
                                break;
                            case 3:
                                turretImage = engine.imageStore.load("gun1");
                                engine.setActor(3, 8);
                                engine.setActor(4, 7);
                                gunX = 15;
                                gunY = 50;
                                gunDeltaX = 0;
                                gunDeltaY = 4;
                                break;
                            case 4:
                                gunX = 15;
                                gunY = 179;
                                gunDeltaX = 0;
                                gunDeltaY = -4;
                                break;
                            case 5:
                                turretImage = engine.imageStore.load("gun4");
                                engine.setActor(3, 8);
                                engine.setActor(4, 8);
                                gunX = -15;
                                gunY = 50;
                                gunDeltaX = 8;
                                gunDeltaY = 0;
                                break;
                            case 6:
                                engine.setActor(3, 7);
                                engine.setActor(4, 7);
                                gunX = 337;
                                gunY = 50;
                                gunDeltaX = -8;
                                gunDeltaY = 0;
                                break;
                            case 7:
                                turretImage = engine.imageStore.load("gun3");
                                engine.setActor(3, 8);
                                engine.setActor(4, 8);
                                gunX = -161;
                                gunY = 50;
                                gunDeltaX = 8;
                                gunDeltaY = 0;
                                break;
                            case 8:
                                engine.setActor(3, 7);
                                engine.setActor(4, 7);
                                gunX = 191;
                                gunY = 50;
                                gunDeltaX = -8;
                                gunDeltaY = 0;
                                break;
                            default:
                                break;
                        }
                        state = 0xA000;
                        break;
                    case 0x200: {
                        // Builds slots 2 to 4 for the gun stage: slot 2 uses sheet 2, and slots 3
                        // and 4 share sheet 3. Each slot's animation comes from the ACTOR_NAMES
                        // entry whose ACTOR_KINDS value matches its kind.
                        unitTypes = new short[5];
                        engine.actors[2] = new Actor((short) 2);
                        engine.actors[2].sheet = 2;
                        unitTypes[2] = 2;
                        engine.actors[3] = new Actor((short) 4);
                        engine.actors[3].sheet = 3;
                        unitTypes[3] = 4;
                        engine.actors[4] = new Actor((short) 4);
                        engine.actors[4].sheet = 3;
                        unitTypes[4] = 4;
                        for (int i = 2; i < 5; i++) {
                            for (int j = 0; j < GameConstants.ACTOR_KINDS.length; j++) {
                                if (GameConstants.ACTOR_KINDS[j] == unitTypes[i]) {
                                    InputStream input = getClass().getResourceAsStream(
                                            "anj/" + GameConstants.ACTOR_NAMES[j] + ".anj");
                                    engine.readActor(input, i);
                                    break;
                                }
                            }
                        }
                        for (int i = 2; i < 5; i++) {
                            engine.sheets[i] = engine.imageStore.load(engine.sheetNames[i]);
                        }
                        engine.setActor(2, 1);
                        engine.setActor(3, 1);
                        engine.setActor(4, 1);
                        state = 0xA100;
                        // Each side starts with three lives and no cooldown.
                        leftCount = 3;
                        rightCount = 3;
                        leftCooldown = 0;
                        rightCooldown = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows three logo images for 1.1 s each inside one update call, so the loop is held for about
     * 3.3 s. Input is off throughout, and the title load follows.
     */
    protected void showLogo() {
        inputEnabled = false;
        logoImage = engine.imageStore.load("Logo1");
        repaint();
        serviceRepaints();
        GameView.sleep(1100);
        logoImage = engine.imageStore.load("Logo2");
        repaint();
        serviceRepaints();
        GameView.sleep(1100);
        logoImage = engine.imageStore.load("Logo3");
        repaint();
        serviceRepaints();
        GameView.sleep(1100);
        logoImage = null;
        System.gc();
        inputEnabled = true;
        state = 0x3100;
    }

    /**
     * Loads the log text for the current taskCount once (phase 0x100) and then shows it at 0xB000,
     * where handleLogKeys leaves it.
     */
    protected void showLogScreen() {
        switch (state & 0xf00) {
            case 0x100:
                // The log text depends on how many listed tasks have run (see loggedTasks).
                engine.loadTextLines("log" + taskCount, 1000, 50, 136);
                softKeyAction = 2;
                state = 0xB000;
                break;
            default:
                break;
        }
    }

    /**
     * Title screen. Phase 0x100 stops the music, drops every field and battle image and the actor
     * tables, then loads the menu background, the title animation and the system texts; phase 0
     * only animates. cursor -1 marks that help, log and settings were reached from the title.
     */
    protected void showMenu() {
        switch (state & 0xf00) {
            case 0:
                softKeyAction = 0;
                engine.updateAnimation(0);
                GameView.sleep(40);
                break;
            case 0x100: {
                clearFrame();
                engine.stopMusic();
                engine.sheetIndex = null;
                engine.sheets = null;
                engine.actors = null;
                bgImage = null;
                hudImage = null;
                hudIconImage = null;
                hudBarImage = null;
                uiImage = null;
                mapBgImage = null;
                headImage = null;
                digitsImage = null;
                missImage = null;
                jianImage = null;
                System.gc();
                if (menuBg == null) {
                    menuBg = engine.imageStore.load("menu");
                }
                engine.allocateTables(1);
                engine.actors = new Actor[1];
                engine.actors[0] = new Actor((short) 0);
                InputStream input = getClass().getResourceAsStream("anj/pian2.anj");
                engine.readActor(input, 0);
                engine.sheets = new Image[engine.pageCount];
                engine.sheets[0] = engine.imageStore.load(engine.sheetNames[0]);
                engine.setActor(0, 9);
                engine.loadText("system", 1000, 60);
                // texts keeps the first 60 system lines, the same copy the game-data load makes,
                // and textLines is cleared right after, so texts is the copy that lasts.
                engine.texts = new String[60];
                System.arraycopy(engine.textLines, 0, engine.texts, 0, 60);
                engine.textLines = null;
                cursor = -1;
                menuRow = 0;
                panel = 0;
                state = 0x3000;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the help text and turns its line count into the last page index.
     */
    protected void showHelp() {
        switch (state & 0xf00) {
            case 0x100:
                clearFrame();
                softKeyAction = 2;
                helpPage = 0;
                // loadTextLines returns the line count, and the next line turns it into the
                // highest page index: 13 lines give (13 + 5) / 6 - 1 = 2, so pages 0 to 2.
                helpPageCount = engine.loadTextLines("help", 1000, 50, 150);
                // six lines per page
                helpPageCount = (helpPageCount + 5) / 6 - 1;
                state = 0x5000;
                break;
            default:
                break;
        }
    }

    /**
     * Scrolls the loaded text up 1 px per frame. Setup gives line k the y 172 + 20k, and a line
     * that passes -16 wraps to 172 + 20 * creditsY.length. For 3 lines the array has 4 entries,
     * the lines start at 172, 192 and 212, and each wraps to 252.
     */
    protected void showCredits() {
        switch (state & 0xf00) {
            case 0:
                for (int i = 0; i < creditsY.length - 1; i++) {
                    if (creditsY[i] > -16) {
                        creditsY[i]--;
                    } else {
                        creditsY[i] = 172 + 20 * creditsY.length;
                        // When the last text line wraps, the movie ends into the game load and the
                        // ending ends at the title; the about text keeps looping until a key
                        // leaves it.
                        if (screenMode == 1 && i == creditsY.length - 2) {
                            state = 0x1200;
                        } else if (screenMode == 2 && i == creditsY.length - 2) {
                            state = 0x3100;
                        }
                    }
                }
                break;
            case 0x100: {
                clearFrame();
                int textLength;
                // screenMode picks the text: 0 the about text with a BACK key, 1 the intro movie,
                // 2 the ending, the last two without soft keys.
                if (screenMode == 0) {
                    softKeyAction = 2;
                    textLength = engine.loadTextLines("about", 1000, 50, 156);
                } else if (screenMode == 1) {
                    softKeyAction = -1;
                    textLength = engine.loadTextLines("movie", 1000, 50, 156);
                } else {
                    softKeyAction = -1;
                    textLength = engine.loadTextLines("end", 1000, 50, 156);
                }
                creditsY = new int[textLength + 1];
                for (int k = 0; k < creditsY.length - 1; k++) {
                    creditsY[k] = 172 + 20 * k;
                }
                state = 0x6000;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Phase 0x100 shows the question, and in phase 0 only quitMode 2 or more acts, exiting without
     * waiting for a key.
     */
    protected void confirmQuit() {
        switch (state & 0xf00) {
            case 0:
                // quitMode 2 or more exits at once. 0 comes from the menu's quit entry and 1
                // from an inn task. Setting state to 0 before destroyApp leaves update with
                // nothing to run.
                if (quitMode > 1) {
                    exitRequested = true;
                    state = 0;
                    midlet.destroyApp(true);
                }
                break;
            case 0x100:
                clearFrame();
                if (quitMode < 2) {
                    softKeyAction = 2;
                }
                state = 0x8000;
                break;
            default:
                break;
        }
    }

    /**
     * Settings need no loading, so phase 0x100 only switches to 0x7000, where handleSettingsKeys
     * reads the keys.
     */
    protected void showSettings() {
        switch (state & 0xf00) {
            case 0x100:
                state = 0x7000;
                break;
            default:
                break;
        }
    }

    /**
     * Runs the side-view battle. Phase 0x100 builds the actor slots from the area's enemy table.
     * Phase 0 runs one frame of opening pan, AI, camera, hit checks, recovery, projectiles and the
     * victory check, in that order. The phase 0 work happens only when state is exactly 0x2000, so
     * the battle stands still while a battle menu is open.
     */
    protected void updateBattle() {
        switch (state & 0xf00) {
            case 0:
                if (state == 0x2000) {
                    softKeyAction = 1;
                    // markerLift is only used as the target marker's offset in drawBattle, which
                    // lifts the marker 40 px over kind-15 enemies.
                    if (engine.actors[selectedUnit].state == 15) {
                        markerLift = 40;
                    } else {
                        markerLift = 0;
                    }
                    // Opening pan: scrollX moves 12 px per frame. From 0 it reaches -84 after 7
                    // frames and turns, because -84 is below -80, then it is back at 0 after 7
                    // more, where the test for above -10 ends the pan and turns input on.
                    if (panning) {
                        if (panDirection == 0) {
                            scrollX -= 12;
                        } else {
                            scrollX += 12;
                        }
                        if (scrollX > -10) {
                            panning = false;
                            inputEnabled = true;
                        }
                        if (scrollX < -80) {
                            panDirection = 1;
                        }
                        break;
                    }
                    // casting is true while a cast spell is in flight, and scrolling while the
                    // camera catches up. Either one freezes all AI.
                    if (!casting && !scrolling) {
                        // The hero (slot 1) has no AI of its own: handleBattleKeys sets aiState 1,
                        // this starts the attack once, and advanceUnit then carries it out.
                        if (engine.actors[1].aiState == 1) {
                            startAttack(1);
                            engine.actors[1].aiState = 2;
                        } else if (engine.actors[1].aiState == 2) {
                            advanceUnit(1);
                        }
                        // Enemy AI by aiState: 0 picks a target, 1 attacks when randomInt(4)
                        // returns 0 and otherwise goes back to 0, 2 carries out the attack, and 3
                        // walks 12 px per frame toward a wander point and idles there. Hidden
                        // enemies (action 0) and dying ones (27, 28) are skipped.
                        for (int s = 2; s < enemyLimit + 2; s++) {
                            if (engine.actors[s].action != 0 && engine.actors[s].action != 28
                                    && engine.actors[s].action != 27) {
                                if (engine.actors[s].aiState == 0) {
                                    chooseEnemyTarget(s);
                                } else if (engine.actors[s].aiState == 1) {
                                    if (engine.randomInt(4) == 0) {
                                        startAttack(s);
                                        engine.actors[s].aiState = 2;
                                    } else {
                                        engine.actors[s].aiState = 0;
                                    }
                                } else if (engine.actors[s].aiState == 2) {
                                    // Kind 10 uses its mode-3 attack one time in ten, and never
                                    // while partnerFalling is set.
                                    if (engine.actors[s].state == 10) {
                                        if (engine.randomInt(10) == 0 && !partnerFalling) {
                                            engine.actors[s].mode = 3;
                                        } else {
                                            engine.actors[s].mode = 1;
                                        }
                                    }
                                    advanceUnit(s);
                                } else if (engine.actors[s].aiState == 3) {
                                    // Snapping to targetX once within 12 px keeps the walk from
                                    // overshooting back and forth.
                                    if (engine.actors[s].x > engine.actors[s].targetX + 12) {
                                        engine.setActorIfChanged(s, 14);
                                        engine.actors[s].x -= 12;
                                    } else if (engine.actors[s].x < engine.actors[s].targetX - 12) {
                                        engine.setActorIfChanged(s, 13);
                                        engine.actors[s].x += 12;
                                    } else {
                                        if (engine.actors[s].action % 2 == 0) {
                                            engine.setActor(s, 10);
                                        } else {
                                            engine.setActor(s, 9);
                                        }
                                        engine.actors[s].x = engine.actors[s].targetX;
                                        engine.actors[s].aiState = 0;
                                    }
                                }
                            }
                        }
                    }
                    // The camera follows the targeted enemy during a cast and the hero otherwise,
                    // 12 px per frame at most.
                    if (casting) {
                        scrollCamera(selectedUnit, 12);
                    } else {
                        scrollCamera(1, 12);
                    }
                    // Hit checks for an enemy run only while its stunTimer is 0, so an enemy that
                    // was just hit cannot be hit again for 4 frames.
                    for (int s = 2; s < enemyLimit + 2; s++) {
                        if (engine.actors[s].stunTimer == 0) {
                            if (engine.actors[s].action != 0) {
                                if (casting) {
                                    // magic projectiles against this enemy
                                    for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                                        // A projectile hurts only after it reaches y 120. Damage
                                        // is power * (100 + magicPower) / 100 * (100 -
                                        // magicResist) / 100 in integer steps: power 50,
                                        // magicPower 20 and resist 30 give 60 and then 42.
                                        if (engine.actors[m].y >= 120
                                                && engine.getOverlap(engine.getAttackRect(m), engine.getCollisionRect(s)) > 0) {
                                            if (engine.actors[s].state == 10 && hasPartner == 1) {
                                                effects[effectIndex][0] = 0;
                                            } else {
                                                effects[effectIndex][0] = engine.scripts[engine.magicIndex].power
                                                        * (100 + hero.magicPower) / 100
                                                        * (100 - engine.animations[engine.actors[s].enemyIndex].magicResist) / 100;
                                            }
                                            effects[effectIndex][1] = engine.actors[s].x;
                                            effects[effectIndex][2] = engine.actors[s].y - 10;
                                            // Popups for kind-10 enemies are drawn 25 px higher.
                                            if (engine.actors[s].state == 10) {
                                                effects[effectIndex][3] = 25;
                                            } else {
                                                effects[effectIndex][3] = 0;
                                            }
                                            engine.actors[s].hp -= effects[effectIndex][0];
                                            effectIndex++;
                                            if (effectIndex >= 10) {
                                                effectIndex = 0;
                                            }
                                            // Knockback is 12 px: an enemy in an even action is
                                            // pushed toward +x, one in an odd action toward -x.
                                            // The reaction is 25 or 26 while hp is left and 27 or
                                            // 28 when it is gone.
                                            if (engine.actors[s].action % 2 == 0) {
                                                engine.actors[s].x += 12;
                                                if (engine.actors[s].hp > 0) {
                                                    engine.setActorIfChanged(s, 26);
                                                } else {
                                                    engine.setActorIfChanged(s, 28);
                                                }
                                            } else {
                                                engine.actors[s].x -= 12;
                                                if (engine.actors[s].hp > 0) {
                                                    engine.setActorIfChanged(s, 25);
                                                } else {
                                                    engine.setActorIfChanged(s, 27);
                                                }
                                            }
                                            // A kind-14 enemy that drops to 300 hp or less without
                                            // dying becomes kind 11 with 1000 hp. Raised attack,
                                            // armor and magic resistance are written into its
                                            // enemy table entry, and its kind-14 animation slot is
                                            // reloaded from mb.anj with sheet mb1.
                                            if (engine.actors[s].state == 14 && engine.actors[s].hp <= 300
                                                    && engine.actors[s].hp > 0) {
                                                engine.actors[s].state = 11;
                                                engine.actors[s].hp = 1000;
                                                engine.animations[engine.actors[s].enemyIndex].attack = 150;
                                                engine.animations[engine.actors[s].enemyIndex].armor = 50;
                                                engine.animations[engine.actors[s].enemyIndex].magicResist = 100;
                                                for (int t = 2; t < unitTypeCount; t++) {
                                                    if (unitTypes[t] == 14) {
                                                        // Decrementing pageCount before readActor is the
                                                        // same pairing spawnMagic uses when it replaces a
                                                        // slot's animation data.
                                                        engine.pageCount--;
                                                        InputStream input = getClass().getResourceAsStream("anj/mb.anj");
                                                        engine.readActor(input, t);
                                                        engine.sheets[engine.sheetIndex[t]] = engine.imageStore.load("mb1");
                                                        engine.setActor(s, 10);
                                                        break;
                                                    }
                                                }
                                            }
                                            // stunTimer 4 keeps the enemy from being hit for four
                                            // frames, and aiState 0 cancels its current attack.
                                            engine.actors[s].stunTimer = 4;
                                            engine.actors[s].aiState = 0;
                                        }
                                    }
                                }
                                // hero attack hits this enemy
                                if (engine.actors[1].action >= 17 && engine.actors[1].action <= 24
                                        && engine.getOverlap(engine.getAttackRect(1), engine.getCollisionRect(s)) > 0) {
                                    // Hit roll: randomInt(100 + accuracy) must exceed the enemy's
                                    // evasion. Damage is attack * (100 + r - 25) / 100 - armor for
                                    // r = randomInt(51); attack 40, r 30 and armor 10 give 42 - 10
                                    // = 32. A miss, or damage of 0 or less, leaves hp alone and
                                    // shows the miss image.
                                    if (engine.randomInt(100 + hero.accuracy) > engine.animations[engine.actors[s].enemyIndex].evasion) {
                                        if (engine.actors[s].state == 10 && hasPartner == 1) {
                                            effects[effectIndex][0] = -1;
                                        } else {
                                            effects[effectIndex][0] = hero.attack * (100 + (engine.randomInt(51) - 25)) / 100
                                                    - engine.animations[engine.actors[s].enemyIndex].armor;
                                        }
                                    } else {
                                        effects[effectIndex][0] = -1;
                                    }
                                    effects[effectIndex][1] = engine.actors[s].x;
                                    effects[effectIndex][2] = engine.actors[s].y - 10;
                                    if (engine.actors[s].state == 10) {
                                        effects[effectIndex][3] = 25;
                                    } else {
                                        effects[effectIndex][3] = 0;
                                    }
                                    // The hitEffectSlot actor moves to the centre of the overlap and
                                    // plays 17 or 18 there. It is hidden again (action 0) when
                                    // that animation ends.
                                    int[] center = engine.overlapCenter(engine.getCollisionRect(s), engine.getAttackRect(1));
                                    engine.actors[hitEffectSlot].x = center[0];
                                    engine.actors[hitEffectSlot].y = center[1];
                                    if (engine.actors[1].action % 2 == 1) {
                                        engine.setActorIfChanged(hitEffectSlot, 17);
                                    } else {
                                        engine.setActorIfChanged(hitEffectSlot, 18);
                                    }
                                    if (effects[effectIndex][0] > 0) {
                                        engine.actors[s].hp -= effects[effectIndex][0];
                                    }
                                    effectIndex++;
                                    if (effectIndex >= 10) {
                                        effectIndex = 0;
                                    }
                                    if (engine.actors[s].action % 2 == 0) {
                                        engine.actors[s].x += 12;
                                        if (engine.actors[s].hp > 0) {
                                            engine.setActorIfChanged(s, 26);
                                        } else {
                                            engine.setActorIfChanged(s, 28);
                                        }
                                    } else {
                                        engine.actors[s].x -= 12;
                                        if (engine.actors[s].hp > 0) {
                                            engine.setActorIfChanged(s, 25);
                                        } else {
                                            engine.setActorIfChanged(s, 27);
                                        }
                                    }
                                    if (engine.actors[s].state == 14 && engine.actors[s].hp <= 300
                                            && engine.actors[s].hp > 0) {
                                        engine.actors[s].state = 11;
                                        engine.actors[s].hp = 1000;
                                        engine.animations[engine.actors[s].enemyIndex].attack = 150;
                                        engine.animations[engine.actors[s].enemyIndex].armor = 50;
                                        engine.animations[engine.actors[s].enemyIndex].magicResist = 100;
                                        for (int t = 2; t < unitTypeCount; t++) {
                                            if (unitTypes[t] == 14) {
                                                engine.pageCount--;
                                                InputStream input = getClass().getResourceAsStream("anj/mb.anj");
                                                engine.readActor(input, t);
                                                engine.sheets[engine.sheetIndex[t]] = engine.imageStore.load("mb1");
                                                engine.setActor(s, 10);
                                                break;
                                            }
                                        }
                                    }
                                    engine.actors[s].stunTimer = 4;
                                    engine.actors[s].aiState = 0;
                                }
                                // The partnerSlot actor hurts the hero for 30 + randomInt(20) when
                                // their rects overlap. Hero actions 23 to 26 are exempt, and the
                                // 25 or 26 reaction set after a hit keeps that exemption until the
                                // stun ends, so one overlap hits only once even though this runs
                                // once per enemy.
                                if (engine.actors[partnerSlot].action != 0
                                        && (engine.actors[1].action < 23 || engine.actors[1].action > 26)
                                        && engine.getOverlap(engine.getAttackRect(partnerSlot), engine.getCollisionRect(1)) > 0) {
                                    effects[effectIndex][0] = 30 + engine.randomInt(20);
                                    effects[effectIndex][1] = engine.actors[1].x;
                                    effects[effectIndex][2] = engine.actors[1].y - 10;
                                    if (effects[effectIndex][0] > 0) {
                                        hero.currentHp -= effects[effectIndex][0];
                                        // Hp is clamped at 0 only when it would go below 0.
                                        // Without reviveOnDefeat (random encounters) the game ends at
                                        // the title. With reviveOnDefeat (task battles) the hero is
                                        // restored in area 25 at (70, 100).
                                        if (hero.currentHp < 0) {
                                            hero.currentHp = 0;
                                            if (engine.actors[1].action % 2 == 1) {
                                                engine.setActorIfChanged(1, 27);
                                            } else {
                                                engine.setActorIfChanged(1, 28);
                                            }
                                            if (!reviveOnDefeat) {
                                                engine.assignSideDialog(engine.texts[52], 2, 1, 2);
                                                state = 0x3100;
                                            } else {
                                                engine.areaIndex = 25;
                                                hero.x = 70;
                                                hero.y = 100;
                                                hero.currentHp = hero.maxHp;
                                                hero.mp = hero.maxMp;
                                                state = 0x1100;
                                            }
                                        }
                                    }
                                    effectIndex++;
                                    if (effectIndex >= 10) {
                                        effectIndex = 0;
                                    }
                                    // Hero knockback mirrors the enemy one, and mode 0 drops any
                                    // run or heavy attack.
                                    if (engine.actors[1].action % 2 == 0) {
                                        engine.actors[1].x += 12;
                                        engine.setActorIfChanged(1, 26);
                                    } else {
                                        engine.actors[1].x -= 12;
                                        engine.setActorIfChanged(1, 25);
                                    }
                                    engine.actors[1].mode = 0;
                                    engine.actors[1].stunTimer = 4;
                                    engine.actors[1].aiState = 0;
                                }
                                // enemy attack hits the hero
                                if (engine.actors[s].action >= 17 && engine.actors[s].action <= 24
                                        && (engine.actors[1].action < 23 || engine.actors[1].action > 26)
                                        && engine.getOverlap(engine.getAttackRect(s), engine.getCollisionRect(1)) > 0) {
                                    // Enemy hit roll: randomInt(100 + evasion + attack) must reach
                                    // the hero's baseAccuracy. Damage is attack * (100 + r - 20) /
                                    // 100 - defense for r = randomInt(30); attack 50, r 10 and
                                    // defense 12 give 45 - 12 = 33.
                                    if (engine.randomInt(100 + engine.animations[engine.actors[s].enemyIndex].evasion
                                            + engine.animations[engine.actors[s].enemyIndex].attack) >= hero.baseAccuracy) {
                                        effects[effectIndex][0] = engine.animations[engine.actors[s].enemyIndex].attack
                                                * (100 + (engine.randomInt(30) - 20)) / 100
                                                - engine.actors[0].defense;
                                    } else {
                                        effects[effectIndex][0] = -1;
                                    }
                                    effects[effectIndex][1] = engine.actors[1].x;
                                    effects[effectIndex][2] = engine.actors[1].y - 10;
                                    if (effects[effectIndex][0] > 0) {
                                        hero.currentHp -= effects[effectIndex][0];
                                        if (hero.currentHp < 0) {
                                            hero.currentHp = 0;
                                            if (engine.actors[1].action % 2 == 1) {
                                                engine.setActorIfChanged(1, 27);
                                            } else {
                                                engine.setActorIfChanged(1, 28);
                                            }
                                            if (!reviveOnDefeat) {
                                                engine.assignSideDialog(engine.texts[52], 2, 1, 2);
                                                state = 0x3100;
                                            } else {
                                                engine.areaIndex = 25;
                                                hero.x = 70;
                                                hero.y = 100;
                                                hero.currentHp = hero.maxHp;
                                                hero.mp = hero.maxMp;
                                                state = 0x1100;
                                            }
                                        }
                                    }
                                    effectIndex++;
                                    if (effectIndex >= 10) {
                                        effectIndex = 0;
                                    }
                                    if (engine.actors[1].action % 2 == 0) {
                                        engine.actors[1].x += 12;
                                        engine.setActorIfChanged(1, 26);
                                    } else {
                                        engine.actors[1].x -= 12;
                                        engine.setActorIfChanged(1, 25);
                                    }
                                    engine.actors[1].mode = 0;
                                    engine.actors[1].stunTimer = 4;
                                    engine.actors[1].aiState = 0;
                                }
                            }
                        } else {
                            // Stun countdown. At 0, a hit reaction returns to idle 10 or 9, while
                            // a dying enemy is hidden (action 0), drops out of enemyCount and
                            // hands the target to the nearest enemy left.
                            engine.actors[s].stunTimer--;
                            if (engine.actors[s].stunTimer == 0) {
                                if (engine.actors[s].action != 28 && engine.actors[s].action != 27) {
                                    if (engine.actors[s].action == 26) {
                                        engine.setActorIfChanged(s, 10);
                                    } else if (engine.actors[s].action == 25) {
                                        engine.setActorIfChanged(s, 9);
                                    }
                                } else {
                                    engine.setActorIfChanged(s, 0);
                                    enemyCount--;
                                    selectedUnit = pickNearestEnemy();
                                }
                            }
                        }
                    }
                    // Hero stun recovery works the same way but never hides the hero.
                    if (engine.actors[1].stunTimer > 0) {
                        engine.actors[1].stunTimer--;
                        if (engine.actors[1].stunTimer == 0) {
                            if (engine.actors[1].action == 26) {
                                engine.setActorIfChanged(1, 10);
                            } else if (engine.actors[1].action == 25) {
                                engine.setActorIfChanged(1, 9);
                            }
                        }
                    }
                    // Regeneration on every frame from the item in equipSlot2: hpHeal / 10, so 25
                    // gives 2 hp per frame, capped at baseMaxHp.
                    hero.currentHp += engine.sprites[hero.equipSlot2].hpHeal / 10;
                    if (hero.currentHp > hero.baseMaxHp) {
                        hero.currentHp = hero.baseMaxHp;
                    }
                    // When updateAnimation reports the end of an attack animation, a unit in phase
                    // 1 of an attack moves to phase 2 and walks home. While a cast or catch-up
                    // runs, the hero and enemies do not animate.
                    if (!casting && !scrolling) {
                        for (int i = 1; i < enemyLimit + 2; i++) {
                            if (engine.updateAnimation(i) && engine.actors[i].aiState == 2 && engine.actors[i].phase == 1
                                    && engine.actors[i].action >= 17 && engine.actors[i].action <= 24) {
                                engine.actors[i].phase++;
                            }
                        }
                    }
                    // The hit spark hides itself when its animation ends.
                    if (engine.updateAnimation(hitEffectSlot)) {
                        engine.setActorIfChanged(hitEffectSlot, 0);
                    }
                    // Projectile fall, paused while the camera catches up. Modes 1 and 3 move 10
                    // px right and down per frame and switch to action 31 at y 120; the other
                    // modes only drop 10 px per frame.
                    if (!scrolling) {
                        for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                            if (engine.actors[m].mode != 1 && engine.actors[m].mode != 3) {
                                if (engine.actors[m].y < 120) {
                                    engine.actors[m].y += 10;
                                }
                            } else if (engine.actors[m].y < 120) {
                                engine.actors[m].x += 10;
                                engine.actors[m].y += 10;
                            } else if (engine.actors[m].action != 0) {
                                engine.setActorIfChanged(m, 31);
                            }
                        }
                    }
                    // The partner actor drops 10 px per frame to y 120 and then plays its landing
                    // action 32.
                    if (hasPartner > 0) {
                        if (engine.actors[partnerSlot].y < 120) {
                            engine.actors[partnerSlot].y += 10;
                        } else if (engine.actors[partnerSlot].action != 0) {
                            engine.setActorIfChanged(partnerSlot, 32);
                        }
                    }
                    // A projectile is finished when its action 31 ends. Because of the && order,
                    // projectiles in modes 0, 2 and 5 do not animate until they reach y 120. When
                    // all magicSlotCount projectiles have finished, the cast is over and input
                    // returns.
                    for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                        if ((engine.actors[m].mode != 0 && engine.actors[m].mode != 2 && engine.actors[m].mode != 5
                                || engine.actors[m].y >= 120) && engine.updateAnimation(m) && engine.actors[m].action == 31) {
                            landedCount++;
                            if (landedCount >= magicSlotCount) {
                                casting = false;
                                inputEnabled = true;
                            }
                            engine.setActorIfChanged(m, 0);
                            if (engine.actors[1].action % 2 == 1) {
                                engine.setActor(1, 9);
                            } else {
                                engine.setActor(1, 10);
                            }
                        }
                    }
                    // When the partner's landing action 32 ends, the partner disappears and
                    // partnerFalling clears. Kind-10 enemies still in attack phase 1 go back to idle;
                    // their mode-3 actions 29/30 fall outside 17 to 24, so the phase loop above
                    // never advances them.
                    if (hasPartner > 0 && engine.updateAnimation(partnerSlot) && engine.actors[partnerSlot].action == 32) {
                        engine.setActorIfChanged(partnerSlot, 0);
                        partnerFalling = false;
                        for (int i = 1; i < enemyLimit + 2; i++) {
                            if (engine.actors[i].state == 10 && engine.updateAnimation(i) && engine.actors[i].phase == 1) {
                                engine.actors[i].mode = 0;
                                if (engine.actors[i].action % 2 == 1) {
                                    engine.setActor(i, 9);
                                } else {
                                    engine.setActor(i, 10);
                                }
                            }
                        }
                    }
                    // Every unit, the hero included, is kept within x 10..240. The flee checks in
                    // handleBattleKeys test exactly these bounds.
                    for (int s = 1; s < enemyLimit + 2; s++) {
                        if (engine.actors[s].x < 10) {
                            engine.actors[s].x = 10;
                        }
                        if (engine.actors[s].x > 240) {
                            engine.actors[s].x = 240;
                        }
                    }
                    // Victory once no enemy is left and no cast or catch-up is running: rewards,
                    // level-ups and drops, then the field load.
                    if (!casting && !scrolling && enemyCount <= 0) {
                        inputEnabled = false;
                        engine.assignSideDialog(engine.texts[20], 1, 1, 2);
                        int gainedExp = 0;
                        int gainedMoney = 0;
                        // Each enemy adds reward * (100 + r - 20) / 100 for r = randomInt(100);
                        // expReward 10 with r 50 gives 13. The totals are capped at 99999.
                        for (int n = 2; n < enemyLimit + 2; n++) {
                            gainedExp += engine.animations[engine.actors[n].enemyIndex].expReward
                                    * (100 + engine.randomInt(100) - 20) / 100;
                            gainedMoney += engine.animations[engine.actors[n].enemyIndex].moneyReward
                                    * (100 + engine.randomInt(100) - 20) / 100;
                        }
                        hero.exp = hero.exp + gainedExp < 99999 ? hero.exp + gainedExp : 99999;
                        money = money + gainedMoney < 99999 ? money + gainedMoney : 99999;
                        engine.assignSideDialog(engine.texts[21] + gainedExp + "," + engine.texts[48] + gainedMoney, 2, 1, 2);
                        // Levels up while exp - expBase - 16 reaches 126 * (level - 1) / 10, so
                        // one battle can give several levels. At level 1 with expBase 0 the hero
                        // needs 16 exp; expBase then becomes 16, and level 2 needs 16 + 16 + 12 =
                        // 44.
                        while (hero.exp - hero.expBase - 16 >= 126 * (hero.level - 1) / 10) {
                            hero.expBase += 16 + 126 * (hero.level - 1) / 10;
                            hero.level++;
                            String msg = engine.texts[22] + hero.level;
                            // Each gain is half of a range plus randomInt(half + 1). The range
                            // widens every 10 levels for hp and mp and every 20 for the other
                            // stats. At level 2, hp gains 3 + randomInt(4) and mp 1 +
                            // randomInt(3), and every stat is capped at 999.
                            int range = (hero.level / 10 + 1) * 6;
                            int gain = (range >> 1) + engine.randomInt((range >> 1) + 1);
                            hero.baseMaxHp = hero.baseMaxHp + gain < 999 ? hero.baseMaxHp + gain : 999;
                            hero.currentHp = hero.baseMaxHp;
                            msg = msg + engine.texts[23] + hero.baseMaxHp;
                            range = (hero.level / 10 + 1) * 3;
                            gain = range / 3 + engine.randomInt(range / 3 * 2 + 1);
                            hero.baseMaxMp = hero.baseMaxMp + gain < 999 ? hero.baseMaxMp + gain : 999;
                            // mp is refilled from the old maxMp plus the gain; recalcStats below
                            // rebuilds maxMp from the new base and clamps mp to it.
                            hero.mp = hero.maxMp + gain < 999 ? hero.maxMp + gain : 999;
                            msg = msg + engine.texts[24] + hero.baseMaxMp;
                            range = (hero.level / 20 + 1) * 4;
                            gain = (range >> 1) + engine.randomInt((range >> 1) + 1);
                            hero.baseAttack = hero.baseAttack + gain < 999 ? hero.baseAttack + gain : 999;
                            msg = msg + engine.texts[25] + hero.baseAttack;
                            range = (hero.level / 20 + 1) * 2;
                            gain = (range >> 1) + engine.randomInt((range >> 1) + 1);
                            hero.baseDefense = hero.baseDefense + gain < 999 ? hero.baseDefense + gain : 999;
                            msg = msg + engine.texts[26] + hero.baseDefense;
                            range = (hero.level / 20 + 1) * 1;
                            gain = (range >> 1) + engine.randomInt((range >> 1) + 1);
                            hero.baseMagicPower = hero.baseMagicPower + gain < 999 ? hero.baseMagicPower + gain : 999;
                            msg = msg + engine.texts[27] + hero.baseMagicPower;
                            range = (hero.level / 20 + 1) * 1;
                            gain = (range >> 1) + engine.randomInt((range >> 1) + 1);
                            hero.baseAccuracy = hero.baseAccuracy + gain < 999 ? hero.baseAccuracy + gain : 999;
                            msg = msg + engine.texts[28] + hero.baseAccuracy;
                            engine.assignSideDialog(msg, 3, 1, 2);
                            // Stats are rebuilt after each level, so the next pass's mp refill
                            // uses the new maxMp.
                            recalcStats();
                        }
                        String msg = engine.texts[29];
                        // dropped item id and count per distinct item
                        int[][] totals = new int[enemyLimit][2];
                        for (int j = 2; j < enemyLimit + 2; j++) {
                            int length = engine.animations[engine.actors[j].enemyIndex].dropChances.length;
                            for (int d = 0; d < length; d++) {
                                // For each drop entry that hasDuplicateRoll accepts, the item is
                                // counted into the first row that already holds it or into the
                                // first empty row. A row counts as empty while its count is 0.
                                if (engine.hasDuplicateRoll(engine.animations[engine.actors[j].enemyIndex].dropChances[d])) {
                                    for (int t = 0; t < enemyLimit; t++) {
                                        if (totals[t][0] == engine.animations[engine.actors[j].enemyIndex].dropItems[d]) {
                                            totals[t][1]++;
                                            break;
                                        }
                                        if (totals[t][1] == 0) {
                                            totals[t][0] = engine.animations[engine.actors[j].enemyIndex].dropItems[d];
                                            totals[t][1]++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // The dropped items are listed and added to the inventory, and addTool
                        // caps each stack at 99.
                        for (int t = 0; t < enemyLimit; t++) {
                            if (totals[t][1] > 0) {
                                msg = msg + engine.sprites[totals[t][0]].name + " " + totals[t][1];
                                addTool(engine.sprites[totals[t][0]].id, totals[t][1]);
                            }
                        }
                        // The drop message shows only if something was appended, since a string
                        // that extends texts[29] compares greater than it.
                        if (msg.compareTo(engine.texts[29]) > 0) {
                            engine.assignSideDialog(msg, 3, 1, 2);
                        }
                        state = 0x1100;
                        clearFrame();
                    }
                }
                break;
            // Battle setup: picks 1 + randomInt(3) enemies from the area's enemy table, or exactly
            // 1 when entry 0 is kind 10. It assigns each new kind a sheet and a unitTypes entry,
            // places the hero and the enemies, builds the spark, partner and magic slots, and
            // loads every animation and sheet.
            case 0x100: {
                engine.keyAction = 0;
                kind14Page = 0;
                if (engine.animations[0].kind == 10) {
                    enemyCount = 1;
                } else {
                    enemyCount = engine.randomInt(3) + 1;
                }
                enemyLimit = enemyCount;
                int enemyX = 130;
                int enemyY = 120;
                byte sheetIndex = 1;
                // per enemy: kind, sheet index, enemy table index
                short[][] picks = new short[enemyCount][3];
                // Room for the two leading entries, the hit spark, the magic and the optional
                // partner, plus animationCount enemy kinds.
                int typeSlots;
                if (hasPartner > 0) {
                    typeSlots = engine.animationCount + 5;
                } else {
                    typeSlots = engine.animationCount + 4;
                }
                unitTypes = new short[typeSlots];
                unitTypeCount = 2;
                // Each pick takes a random table entry and its kind. A kind seen before is loaded
                // only once, except that a second kind 14 becomes kind 11 using table entry 1
                // minus the earlier pick's entry. Each newly loaded kind takes the next sheet,
                // starting at 2.
                for (int e1 = 0; e1 < enemyLimit; e1++) {
                    picks[e1][2] = (short) engine.randomInt(engine.animationCount);
                    picks[e1][0] = engine.animations[picks[e1][2]].kind;
                    boolean isNew = true;
                    for (int prev = 0; prev < e1; prev++) {
                        if (picks[e1][0] == picks[prev][0]) {
                            if (picks[prev][0] != 14) {
                                isNew = false;
                                break;
                            }
                            picks[e1][0] = 11;
                            picks[e1][2] = (short) (1 - picks[prev][2]);
                            for (int k = 0; k < e1; k++) {
                                if (picks[e1][0] == picks[k][0] && picks[k][0] == 11) {
                                    isNew = false;
                                }
                            }
                        }
                    }
                    if (isNew) {
                        sheetIndex++;
                        unitTypes[unitTypeCount++] = picks[e1][0];
                    }
                    picks[e1][1] = (short) sheetIndex;
                    // All kind-11 enemies share the sheet of the first one.
                    for (int prev = 0; prev < e1; prev++) {
                        if (picks[e1][0] == picks[prev][0] && picks[prev][0] == 11) {
                            picks[e1][1] = picks[prev][1];
                        }
                    }
                }
                // The hero's battle figure starts at x 30 on the same y 120 line as the enemies.
                engine.actors[1].x = 30;
                engine.actors[1].y = 120;
                engine.actors[1].sheet = 1;
                int slot = 2;
                // Enemies take slots 2 onward at x 130, 170 and 210, each with the hp of its table
                // entry.
                while (slot < enemyLimit + 2) {
                    engine.actors[slot] = new Actor(picks[slot - 2][0]);
                    engine.actors[slot].x = enemyX;
                    engine.actors[slot].y = enemyY;
                    engine.actors[slot].sheet = picks[slot - 2][1];
                    engine.actors[slot].hp = engine.animations[picks[slot - 2][2]].hp;
                    engine.actors[slot].enemyIndex = picks[slot - 2][2];
                    slot++;
                    enemyX += 40;
                }
                // Slots after the enemies are fixed: hitEffectSlot (kind 60), then partnerSlot (kind
                // 56, created only with hasPartner), then magicSlotCount actors of magic kind 51 +
                // magicIndex. firstMagicSlot follows partnerSlot even when no partner is created.
                hitEffectSlot = enemyLimit + 2;
                engine.actors[hitEffectSlot] = new Actor((short) 60);
                engine.actors[hitEffectSlot].sheet = sheetIndex + 1;
                unitTypes[unitTypeCount++] = 60;
                partnerSlot = hitEffectSlot + 1;
                if (hasPartner > 0) {
                    engine.actors[partnerSlot] = new Actor((short) 56);
                    engine.actors[partnerSlot].mode = 4;
                    engine.actors[partnerSlot].sheet = sheetIndex + 2;
                    unitTypes[unitTypeCount++] = 56;
                }
                firstMagicSlot = partnerSlot + 1;
                // The magic's pattern sets the projectile count: 3 gives 12, 5 gives 10, 2
                // gives 7, anything else 1. The same value becomes each projectile's mode, which
                // chooses the launch pattern in handleBattleKeys.
                if (engine.scripts[engine.magicIndex].pattern == 3) {
                    magicSlotCount = 12;
                } else if (engine.scripts[engine.magicIndex].pattern == 5) {
                    magicSlotCount = 10;
                } else if (engine.scripts[engine.magicIndex].pattern == 2) {
                    magicSlotCount = 7;
                } else {
                    magicSlotCount = 1;
                }
                for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                    // Every projectile is a kind 51 + magicIndex actor whose mode is the spell
                    // pattern, and all of them share sheet sheetIndex + 3.
                    engine.actors[m] = new Actor((short) (51 + engine.magicIndex));
                    engine.actors[m].mode = engine.scripts[engine.magicIndex].pattern;
                    engine.actors[m].sheet = sheetIndex + 3;
                }
                unitTypes[unitTypeCount++] = (short) (51 + engine.magicIndex);
                // readActor receives the unitTypes index. Enemy, hitEffectSlot and partner sheets were
                // assigned in that same order above.
                for (int i = 2; i < unitTypeCount; i++) {
                    for (int j = 0; j < GameConstants.ACTOR_KINDS.length; j++) {
                        if (GameConstants.ACTOR_KINDS[j] == unitTypes[i]) {
                            InputStream input = getClass().getResourceAsStream(
                                    "anj/" + GameConstants.ACTOR_NAMES[j] + ".anj");
                            engine.readActor(input, i);
                            break;
                        }
                    }
                }
                // Sheets 0 and 1 are left as they are; every battle sheet from 2 up is loaded now.
                for (int i = 2; i < engine.pageCount; i++) {
                    engine.sheets[i] = engine.imageStore.load(engine.sheetNames[i]);
                }
                // Starting actions: hero 9 and enemies 10 (idle), projectiles and partner 0
                // (hidden until used).
                engine.setActor(1, 9);
                for (int i = 2; i < enemyLimit + 2; i++) {
                    engine.setActor(i, 10);
                }
                for (int i = firstMagicSlot; i < firstMagicSlot + magicSlotCount; i++) {
                    engine.setActor(i, 0);
                }
                if (hasPartner > 0) {
                    engine.setActor(partnerSlot, 0);
                }
                hudBarImage = engine.imageStore.load("UI4");
                uiImage = engine.imageStore.load("UI5");
                if (engine.areaIndex >= 20 && engine.areaIndex <= 23) {
                    mapBgImage = engine.imageStore.load("bg3");
                } else if (engine.areaIndex >= 11 && engine.areaIndex <= 15) {
                    mapBgImage = engine.imageStore.load("bg2");
                } else if (engine.areaIndex >= 27 && engine.areaIndex <= 29
                        || engine.areaIndex >= 6 && engine.areaIndex <= 9) {
                    mapBgImage = engine.imageStore.load("bg4");
                } else {
                    mapBgImage = engine.imageStore.load("bg1");
                }
                // The first enemy is targeted, and panning true starts the opening pan, which
                // keeps keys out until it ends.
                selectedUnit = 2;
                casting = false;
                scrolling = false;
                panning = true;
                panDirection = 0;
                engine.stopMusic();
                if (musicOff == 0) {
                    engine.playMusic(3);
                }
                state = 0x2000;
                // Task battles (reviveOnDefeat) show an extra opening message.
                if (reviveOnDefeat) {
                    engine.assignSideDialog(engine.labels[13], 2, 1, 2);
                }
                break;
            }
            // Status panel opened in battle: only the hero figure animates.
            case 0x300:
                engine.updateAnimation(1);
                break;
            default:
                break;
        }
    }

    /**
     * Centres the camera on the hero and clamps it to the map for a 176x209 view. A map narrower
     * or shorter than the view gets an offset that centres it: 160 px wide gives (160 - 176) >> 1
     * = -8. On a 512 px wide map, a hero at x 300 gives 212, inside the 0..336 range.
     */
    protected void clampCamera() {
        if (engine.mapColumns[0] << engine.tileShiftX >= 176) {
            engine.cameraX = hero.x - 88;
            if (engine.cameraX < 0) {
                engine.cameraX = 0;
            }
            if (engine.cameraX > (engine.mapColumns[0] << engine.tileShiftX) - 176) {
                engine.cameraX = (engine.mapColumns[0] << engine.tileShiftX) - 176;
            }
        } else {
            engine.cameraX = (engine.mapColumns[0] << engine.tileShiftX) - 176 >> 1;
        }
        if (engine.mapRows[0] << engine.tileShiftY >= 209) {
            engine.cameraY = hero.y - 104;
            if (engine.cameraY < 0) {
                engine.cameraY = 0;
            }
            if (engine.cameraY > (engine.mapRows[0] << engine.tileShiftY) - 209) {
                engine.cameraY = (engine.mapRows[0] << engine.tileShiftY) - 209;
            }
        } else {
            engine.cameraY = (engine.mapRows[0] << engine.tileShiftY) - 209 >> 1;
        }
    }

    /**
     * Keeps unit inside 44 px margins of the 176 px battle view by moving scrollX by at most speed
     * per call, within -80..0. scrolling is true only while more than one step remains. A unit at
     * x 200 with scrollX 0 is 68 px past the right margin, so scrollX becomes -12 and scrolling
     * stays true.
     */
    protected void scrollCamera(int unit, int speed) {
        int difference = 0;
        int oldScrollX = scrollX;
        if (176 - engine.actors[unit].x - scrollX < 44) {
            difference = -132 + engine.actors[unit].x + scrollX;
            scrollX -= speed < difference ? speed : difference;
            if (scrollX < -80) {
                scrollX = -80;
            }
        } else if (engine.actors[unit].x + scrollX < 44) {
            difference = 44 - engine.actors[unit].x - scrollX;
            scrollX += speed < difference ? speed : difference;
            if (scrollX > 0) {
                scrollX = 0;
            }
        }
        if (Math.abs(scrollX - oldScrollX) > 0 && speed < difference) {
            scrolling = true;
        } else {
            scrolling = false;
        }
    }

    /**
     * Runs the task with this id. A few ids add their own effect first: 17 and 93 start the puzzle
     * and gun stages, 81 grants item 27, and 78 sets hasPartner to 2. The node's type then chooses
     * the action. Afterwards its enables raise and its disables lower other tasks' counters, which
     * is how tasks unlock one another. Input is off while it runs.
     */
    protected void runTask(int taskIndex) {
        inputEnabled = false;
        System.out.println("TaskID " + taskIndex);
        if (taskIndex == 17) {
            stageIndex = 0;
            state = 0xA200;
        } else if (taskIndex == 81) {
            addTool((byte) 27, 1);
        } else if (taskIndex == 93) {
            stageIndex = 1;
            state = 0xA200;
        } else if (taskIndex == 78) {
            hasPartner = 2;
        }
        // Node types: 1 dialog, 2 shop, 3 area change, 4 battle, 5 script, 6 ending, 7 inn, 8 move
        // to area 25.
        switch (engine.nodes[taskIndex].type) {
            case 1:
                if (engine.actors[engine.nodes[taskIndex].actorSlot].text != null
                        && !engine.actors[engine.nodes[taskIndex].actorSlot].text.equals("")) {
                    engine.showDialog(engine.actors[engine.nodes[taskIndex].actorSlot].text,
                            engine.nodes[taskIndex].portrait, 2, 2, 2);
                }
                break;
            case 2:
                if (engine.actors[engine.nodes[taskIndex].actorSlot].text != null
                        && !engine.actors[engine.nodes[taskIndex].actorSlot].text.equals("")) {
                    // The shop's stock is copied from the node's choices, and savedState keeps the
                    // field state for the return.
                    itemCount = engine.nodes[taskIndex].choices.length;
                    itemList = new int[itemCount];
                    for (int k = 0; k < itemCount; k++) {
                        itemList[k] = engine.nodes[taskIndex].choices[k];
                    }
                    savedState = state;
                    engine.showDialog(engine.actors[engine.nodes[taskIndex].actorSlot].text,
                            engine.nodes[taskIndex].portrait, 2, 2, 3);
                    clearFrame();
                    softKeyAction = 2;
                }
                break;
            case 3: {
                // Leaving areas 1 to 4 or 10 shows the banner for 29 frames.
                if (engine.areaIndex >= 1 && engine.areaIndex <= 4 || engine.areaIndex == 10) {
                    messageTimer = 29;
                }
                // The node's entrance indexes engine.transitions of the newly loaded area, whose
                // entries 1 and 2 give the hero's x and y.
                byte entrance = engine.nodes[taskIndex].entrance;
                engine.loadArea(engine.nodes[taskIndex].targetArea);
                hero.x = engine.transitions[entrance][1];
                hero.y = engine.transitions[entrance][2];
                clampCamera();
                break;
            }
            case 4:
                frameIndex = 0;
                state = 0x10C0;
                clearFrame();
                // flags[0] 0 marks a battle the hero cannot lose outright, since defeat revives in
                // area 25. canFlee false means the battle cannot be fled.
                reviveOnDefeat = engine.nodes[taskIndex].flags[0] == 0;
                canFlee = false;
                break;
            case 5:
                // Script tasks by flags[0]: 1 shows label flags[2] with portrait flags[1]; 2
                // starts a scripted action of type flags[2] on actor flags[1] with target
                // flags[3]; 3 sets the node's actor to action flags[1].
                switch (engine.nodes[taskIndex].flags[0]) {
                    case 1:
                        engine.showDialog(engine.labels[engine.nodes[taskIndex].flags[2]],
                                engine.nodes[taskIndex].flags[1], 2, 2, 2);
                        break;
                    case 2:
                        // subState 1 hands the following frames to updateAction until it sets
                        // subState back to 3.
                        subState = 1;
                        actionType = engine.nodes[taskIndex].flags[2];
                        actionTarget = engine.nodes[taskIndex].flags[3];
                        actionArg = engine.nodes[taskIndex].flags[1];
                        switch (actionType) {
                            case 0:
                                panning = true;
                                break;
                            case 1:
                                engine.setActor(actionArg, 2);
                                break;
                            case 2:
                                engine.setActor(actionArg, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        engine.setActor(engine.nodes[taskIndex].actorSlot, engine.nodes[taskIndex].flags[1]);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                screenMode = 2;
                state = 0x6100;
                break;
            case 7:
                if (engine.actors[engine.nodes[taskIndex].actorSlot].text != null
                        && !engine.actors[engine.nodes[taskIndex].actorSlot].text.equals("")) {
                    engine.showDialog(engine.actors[engine.nodes[taskIndex].actorSlot].text,
                            engine.nodes[taskIndex].portrait, 2, 2, 2);
                }
                // A full restore costs 5 money and then opens the save question (quitMode 1).
                // With less than 5, only the dialog shows.
                if (money >= 5) {
                    hero.currentHp = hero.maxHp;
                    hero.mp = hero.maxMp;
                    money -= 5;
                    quitMode = 1;
                    panel = 1;
                    savedState = state;
                    state = 0x8100;
                }
                break;
            case 8:
                engine.loadArea(25);
                hero.x = 70;
                hero.y = 70;
                break;
            default:
                break;
        }
        // Counters change only when both lists exist, and ids of 0 or less are skipped. findTask
        // only fires tasks whose counter is exactly 1.
        if (engine.nodes[taskIndex].enables != null && engine.nodes[taskIndex].disables != null) {
            for (int k = 0; k < engine.nodes[taskIndex].enables.length; k++) {
                if (engine.nodes[taskIndex].enables[k] > 0) {
                    engine.taskCounters[engine.nodes[taskIndex].enables[k]]++;
                }
            }
            for (int k = 0; k < engine.nodes[taskIndex].disables.length; k++) {
                if (engine.nodes[taskIndex].disables[k] > 0) {
                    engine.taskCounters[engine.nodes[taskIndex].disables[k]]--;
                }
            }
        }
        inputEnabled = true;
    }

    /**
     * Runs one frame of the scripted action. Type 0 pans the camera 4 px per frame in legs: leg 0
     * goes right to cameraX 40 and then leg 1 up to cameraY 0, or leg 2 goes down to 111 and then
     * leg 3 left to 0. Types 1 and 2 move actor actionArg up or down 6 px per frame for
     * actionTarget frames, so 5 frames move it 30 px. Finishing sets subState 3, which returns
     * control to the field.
     */
    protected void updateAction() {
        switch (actionType) {
            case 0:
                if (panning) {
                    if (actionTarget == 0) {
                        engine.cameraX += 4;
                    } else if (actionTarget == 1) {
                        engine.cameraY -= 4;
                    } else if (actionTarget == 2) {
                        engine.cameraY += 4;
                    } else {
                        engine.cameraX -= 4;
                    }
                    // From cameraX 0, leg 0 takes 10 frames; reaching 40 switches to leg 1 without
                    // ending the pan.
                    if (actionTarget == 0 && engine.cameraX >= 40) {
                        actionTarget = 1;
                        break;
                    }
                    if (actionTarget == 1 && engine.cameraY <= 0) {
                        panning = false;
                        subState = 3;
                        actionTarget = 0;
                        break;
                    }
                    if (actionTarget == 2 && engine.cameraY >= 111) {
                        actionTarget = 3;
                        break;
                    }
                    if (actionTarget == 3 && engine.cameraX <= 0) {
                        panning = false;
                        subState = 3;
                        actionTarget = 0;
                    }
                }
                break;
            case 1:
                if (actionTarget > 0) {
                    engine.actors[actionArg].y = engine.actors[actionArg].y - 6;
                    // Only actor 0, the hero, gets a walking animation during the move and a
                    // standing pose at the end: 2 after moving up, 1 after moving down.
                    if (actionArg == 0) {
                        engine.setActorIfChanged(actionArg, 6);
                        engine.updateAnimation(actionArg);
                    }
                    actionTarget--;
                    break;
                }
                subState = 3;
                if (actionArg == 0) {
                    engine.setActorIfChanged(actionArg, 2);
                }
                break;
            case 2:
                if (actionTarget > 0) {
                    engine.actors[actionArg].y = engine.actors[actionArg].y + 6;
                    if (actionArg == 0) {
                        engine.setActorIfChanged(actionArg, 5);
                        engine.updateAnimation(actionArg);
                    }
                    actionTarget--;
                    break;
                }
                subState = 3;
                if (actionArg == 0) {
                    engine.setActorIfChanged(actionArg, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first task in engine.order that fires now, or -1, so at most one task runs per
     * frame. Trigger mode 0 fires at once. Mode 1 fires when the hero stands in the box centred on
     * (centerX, centerY), with full size triggerWidth by triggerHeight. Mode 2 also needs keyAction
     * 5. Centre (100, 60) with triggerWidth 32 and triggerHeight 20 accepts x 84..116 and y 50..70.
     */
    protected int findTask() {
        // Only the plain field view starts tasks.
        if (state != 0x1000) {
            return -1;
        }
        // The scan follows engine.order, so an earlier entry wins when several tasks could fire.
        for (int i = 0; i < engine.orderCount; i++) {
            if (engine.taskCounters[engine.order[i]] == 1) {
                switch (engine.nodes[engine.order[i]].triggerMode) {
                    case 0:
                        return engine.order[i];
                    case 1:
                        if (Math.abs(engine.nodes[engine.order[i]].centerX - hero.x) <= engine.nodes[engine.order[i]].triggerWidth >> 1
                                && Math.abs(engine.nodes[engine.order[i]].centerY - hero.y) <= engine.nodes[engine.order[i]].triggerHeight >> 1) {
                            return engine.order[i];
                        }
                        break;
                    case 2:
                        if (Math.abs(engine.nodes[engine.order[i]].centerX - hero.x) <= engine.nodes[engine.order[i]].triggerWidth >> 1
                                && Math.abs(engine.nodes[engine.order[i]].centerY - hero.y) <= engine.nodes[engine.order[i]].triggerHeight >> 1
                                && engine.keyAction == 5) {
                            return engine.order[i];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Routes the decoded key to the current screen's handler after the screen update. Field
     * submenus: 0x10 pause menu, 0x20 load question, 0x30 use list, 0x40 equip list, 0x50 equip
     * preview, 0x60 shop menu, 0x70 sell list, 0x80 sell confirm, 0x90 buy list, 0xA0 buy confirm,
     * 0xB0 spell list. The logo screen reads no keys.
     */
    protected void updateCurrentState() {
        // The dash window ticks once per frame, whatever the screen.
        if (keyHoldTimer > 0) {
            keyHoldTimer--;
            if (keyHoldTimer == 0) {
                heldKey = 0;
            }
        }
        switch (state & 0xf000) {
            case 0x1000:
                switch (state & 0xf00) {
                    case 0:
                        switch (state & 0xf0) {
                            case 0:
                                // Walking works only while no scripted action has the field
                                // (subState 3).
                                if (subState == 3) {
                                    handleMapNav();
                                }
                                break;
                            case 0x10:
                                handleMainMenu();
                                break;
                            case 0x20:
                            case 0x80:
                            case 0xA0:
                                handleNavigate(0);
                                break;
                            case 0x30:
                            case 0x40:
                            case 0x70:
                            case 0x90:
                            case 0xB0:
                                scrollList();
                                break;
                            case 0x50:
                                confirmEquip();
                                break;
                            case 0x60:
                                handleNavigate(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 0x300:
                        handleStatusKeys();
                        break;
                    default:
                        break;
                }
                break;
            case 0x2000:
                handleBattleKeys();
                break;
            case 0x3000:
                handleTitleMenu();
                break;
            case 0x5000:
                handleHelpScroll();
                break;
            case 0x6000:
                handleCreditsScroll();
                break;
            case 0x7000:
                handleSettingsKeys();
                break;
            case 0x8000:
                handleQuitKeys();
                break;
            case 0x9000:
                handleIntroKeys();
                break;
            case 0xA000:
                handleStageKeys(stageIndex);
                break;
            case 0xB000:
                handleLogKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Skips to the next intro scene on key 5 or 10; past the last scene the movie credits start.
     * keyAction is cleared every frame, so one press skips one scene.
     */
    protected void handleIntroKeys() {
        switch (engine.keyAction) {
            case 5:
            case 10:
                sceneIndex++;
                if (sceneIndex >= GameConstants.SCENE_NAMES.length) {
                    sceneIndex = 0;
                    screenMode = 1;
                    state = 0x6100;
                    break;
                }
                state = 0x9100;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Stage 0: keys 2, 4, 6 and 8 slide one tile into the gap, moving it up, left, right or down
     * on screen, the same directions as field walking; once solved, 3, 5 or 10 return to the
     * field. Stage 1: key 42 marks the left side done and 35 the right, each starting that side's
     * action 33.
     */
    protected void handleStageKeys(int index) {
        switch (index) {
            case 0:
                if (!puzzleSolved) {
                    // slide a tile into the empty cell
                    switch (engine.keyAction) {
                        // Key 2 moves the tile below the gap up. The inner break stops after one
                        // move, and since the board has one gap, one press moves at most one tile;
                        // with the gap on the bottom row nothing moves.
                        case 2:
                            for (int row = 0; row < 3; row++) {
                                for (int j = 1; j < 3; j++) {
                                    if (puzzleBoard[row][j - 1] == 0) {
                                        puzzleBoard[row][j - 1] = puzzleBoard[row][j];
                                        puzzleBoard[row][j] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        // Key 4 moves the tile to the right of the gap left.
                        case 4:
                            for (int row = 2; row > 0; row--) {
                                for (int j = 0; j < 3; j++) {
                                    if (puzzleBoard[row - 1][j] == 0) {
                                        puzzleBoard[row - 1][j] = puzzleBoard[row][j];
                                        puzzleBoard[row][j] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        // Key 6 moves the tile to the left of the gap right.
                        case 6:
                            for (int row = 0; row < 2; row++) {
                                for (int j = 0; j < 3; j++) {
                                    if (puzzleBoard[row + 1][j] == 0) {
                                        puzzleBoard[row + 1][j] = puzzleBoard[row][j];
                                        puzzleBoard[row][j] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        // Key 8 moves the tile above the gap down.
                        case 8:
                            for (int row = 0; row < 3; row++) {
                                for (int j = 0; j < 2; j++) {
                                    if (puzzleBoard[row][j + 1] == 0) {
                                        puzzleBoard[row][j + 1] = puzzleBoard[row][j];
                                        puzzleBoard[row][j] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (engine.keyAction) {
                        case 3:
                        case 5:
                        case 10:
                            softKeyAction = 1;
                            // Leaves for the plain field view and gives actionArg, the actor of
                            // the last scripted action, standing pose 2.
                            engine.setActorIfChanged(actionArg, 2);
                            state = 0x1000;
                            break;
                        default:
                            break;
                    }
                }
                engine.keyAction = 0;
                break;
            case 1:
                switch (engine.keyAction) {
                    case 35:
                        rightDone = true;
                        engine.setActorIfChanged(2, 33);
                        break;
                    case 42:
                        leftDone = true;
                        engine.setActorIfChanged(0, 33);
                        break;
                    default:
                        break;
                }
                engine.keyAction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Equip preview keys: 3 returns to the equip list; 5 or 10 equips the selected tool into the
     * slot given by its sprite type, rebuilds the stats and returns.
     */
    protected void confirmEquip() {
        switch (engine.keyAction) {
            case 3:
                state = state & 0xff00 | 0x40;
                break;
            case 5:
            case 10:
                equipItem(engine.sprites[toolList[listSelect][0]].type, (byte) toolList[listSelect][0]);
                recalcStats();
                state = state & 0xff00 | 0x40;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Keys for every scrolling list: use, equip, sell, buy and spells. With an empty list only
     * back works. Moving changes listSelect, and listOffset by the same step when the list is
     * longer than visibleRows, each clamped; visibleRows is whatever the last drawn list set. With
     * 5 rows and 3 visible, three presses down give selections 1, 2, 3 and offsets 1, 2, 2.
     */
    protected void scrollList() {
        if (listCount == 0 && engine.keyAction != 3) {
            return;
        }
        switch (engine.keyAction) {
            case 2:
                listSelect--;
                if (listSelect < 0) {
                    listSelect = 0;
                }
                if (listCount > GameConstants.visibleRows) {
                    listOffset--;
                    if (listOffset < 0) {
                        listOffset = 0;
                    }
                }
                break;
            case 3:
                // Back from the use, equip or spell list returns to the pause menu; back from a
                // shop list returns to the shop menu with its last choice.
                switch (state & 0xf0) {
                    case 0x30:
                    case 0x40:
                    case 0xB0:
                        state = state & 0xf000 | 0x10;
                        break;
                    case 0x70:
                    case 0x90:
                        choiceCount = 3;
                        choice = savedChoice;
                        engine.text = null;
                        state = state & 0xf000 | 0x60;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 10:
                switch (state & 0xf0) {
                    case 0x30:
                        // Only consumables (sprite type 0) can be used. The heal is capped at
                        // maxHp and maxMp, and one item is taken from the stack.
                        if (engine.sprites[toolList[listSelect][0]].type == 0) {
                            hero.currentHp += engine.sprites[toolList[listSelect][0]].hpHeal;
                            hero.mp += engine.sprites[toolList[listSelect][0]].mpHeal;
                            if (hero.currentHp > hero.maxHp) {
                                hero.currentHp = hero.maxHp;
                            }
                            if (hero.mp > hero.maxMp) {
                                hero.mp = hero.maxMp;
                            }
                            reduceTool(listSelect, 1);
                        }
                        break;
                    case 0x40:
                        // Only equipment (type above 0) opens the preview; actor 1 is set to 9 for
                        // the figure drawn there.
                        if (engine.sprites[toolList[listSelect][0]].type > 0) {
                            engine.setActor(1, 9);
                            state = state & 0xf000 | 0x50;
                        }
                        break;
                    case 0x70:
                        choice = 0;
                        sideChoice = 0;
                        choiceCount = 2;
                        state = state & 0xf000 | 0x80;
                        break;
                    case 0x90:
                        // Buying asks for confirmation only when money covers the price.
                        if (money >= engine.sprites[itemList[listSelect]].price) {
                            choice = 0;
                            sideChoice = 0;
                            choiceCount = 2;
                            state = state & 0xf000 | 0xA0;
                        }
                        break;
                    case 0xB0:
                        // A spell needs its required level. In battle, spawnMagic rebuilds the
                        // projectile slots at once; in the field, the new magicIndex takes effect
                        // at the next battle setup.
                        if (hero.level >= engine.scripts[listSelect].requiredLevel) {
                            engine.magicIndex = listSelect;
                            if ((state & 0xf000) == 0x2000) {
                                spawnMagic();
                            }
                            state = state & 0xf000 | 0x10;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                listSelect++;
                if (listSelect > listCount - 1) {
                    listSelect = listCount - 1;
                }
                if (listCount > GameConstants.visibleRows) {
                    listOffset++;
                    if (listOffset > listCount - GameConstants.visibleRows) {
                        listOffset = listCount - GameConstants.visibleRows;
                    }
                }
                break;
            default:
                break;
        }
        // The sell and buy lists refresh the description box for the new selection on every call.
        if ((state & 0xf0) == 0x70) {
            engine.setDialog(engine.sprites[toolList[listSelect][0]].text, 5, 156, 166,
                    (engine.font.getHeight() + 8) * 2, false);
        } else if ((state & 0xf0) == 0x90) {
            engine.setDialog(engine.sprites[itemList[listSelect]].text, 5, 156, 166,
                    (engine.font.getHeight() + 8) * 2, false);
        }
        engine.keyAction = 0;
    }

    /**
     * Status panel: left and right switch between stats (statusPage 0) and equipment (1). Back or
     * confirm returns to the menu of the same screen.
     */
    protected void handleStatusKeys() {
        switch (engine.keyAction) {
            case 3:
            case 5:
            case 10:
                state = state & 0xf000 | 0x10;
                break;
            case 4:
                statusPage--;
                if (statusPage < 0) {
                    statusPage = 1;
                }
                break;
            case 6:
                statusPage++;
                if (statusPage > 1) {
                    statusPage = 0;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Moves and confirms choice for two-way and three-way questions. With no 0 the choice moves on
     * keys 4 and 6 and ignores 2 and 8; with no 1 it moves on 2 and 8 and ignores 4 and 6. An
     * ignored key returns early, which leaves keyAction as it was.
     */
    protected void handleNavigate(int no) {
        switch (engine.keyAction) {
            case 2:
            case 4:
                if (no == 0 ? engine.keyAction == 2 : engine.keyAction == 4) {
                    return;
                }
                choice--;
                if (choice < 0) {
                    choice = (byte) (choiceCount - 1);
                }
                break;
            case 3:
                // Back closes the menu: state keeps only its screen bits, and a walking hero
                // (actions 5 to 8) gets the matching standing pose 1 to 4, so 6 becomes 2.
                clearFrame();
                softKeyAction = 1;
                state &= 0xf000;
                if (hero.action <= 8 && hero.action >= 5) {
                    engine.setActor(0, hero.action - 4);
                }
                break;
            case 5:
            case 10:
                switch (state & 0xf0) {
                    // Load question: choice 1 cancels; choice 0 reloads only if record 1 exists,
                    // through resetGame and the data load with loadFlag set.
                    case 0x20:
                        if (choice == 1) {
                            softKeyAction = 1;
                            state &= 0xf000;
                            break;
                        }
                        if (choice == 0) {
                            if (saveStore.read(1) != null) {
                                loadFlag = true;
                                resetGame();
                                state = 0x1200;
                            }
                            break;
                        }
                        state = state & 0xf000 | 0x10;
                        break;
                    case 0x60:
                        // Shop menu: 1 opens the sell list, or a notice when the inventory is
                        // empty; 0 opens the buy list; 2 leaves the shop.
                        if (choice == 1) {
                            if (toolCount != 0) {
                                listSelect = 0;
                                listOffset = 0;
                                listCount = toolCount;
                                engine.setDialog(engine.sprites[toolList[listSelect][0]].text, 5, 156, 166,
                                        (engine.font.getHeight() + 8) * 2, false);
                                state = state & 0xf000 | 0x70;
                                break;
                            }
                            engine.setDialog("You have no tools", 5, 156, 166, (engine.font.getHeight() + 8) * 2, false);
                            break;
                        }
                        if (choice == 0) {
                            listSelect = 0;
                            listOffset = 0;
                            listCount = itemCount;
                            engine.setDialog(engine.sprites[itemList[listSelect]].text, 5, 156, 166,
                                    (engine.font.getHeight() + 8) * 2, false);
                            state = state & 0xf000 | 0x90;
                            break;
                        }
                        softKeyAction = 1;
                        state &= 0xf000;
                        if (hero.action <= 8 && hero.action >= 5) {
                            engine.setActor(0, hero.action - 4);
                        }
                        break;
                    case 0x80:
                        if (choice == 0) {
                            // Selling pays half the price, so 30 gives 15, and removes one item;
                            // selling the last item returns to the shop menu.
                            money += engine.sprites[toolList[listSelect][0]].price >> 1;
                            reduceTool(listSelect, 1);
                            state = state & 0xf000 | 0x70;
                            if (toolCount == 0) {
                                engine.text = null;
                                choice = 0;
                                choiceCount = 3;
                                state = state & 0xf000 | 0x60;
                            }
                            break;
                        }
                        state = state & 0xf000 | 0x70;
                        break;
                    case 0xA0:
                        // Buying adds one item and takes the full price; money is then capped at
                        // 9999.
                        if (choice == 0) {
                            addTool((byte) itemList[listSelect], 1);
                            money -= engine.sprites[itemList[listSelect]].price;
                            if (money > 9999) {
                                money = 9999;
                            }
                        }
                        state = state & 0xf000 | 0x90;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 8:
                if (no == 0 ? engine.keyAction == 8 : engine.keyAction == 6) {
                    return;
                }
                choice++;
                if (choice > choiceCount - 1) {
                    choice = 0;
                }
                break;
            default:
                break;
        }
        // Keeps the highlighted entry for drawShopPanel: savedChoice for the shop menu, sideChoice
        // for the sell and buy confirms.
        if ((state & 0xff) == 0x60) {
            savedChoice = choice;
        } else if ((state & 0xff) == 0x80 || (state & 0xff) == 0xA0) {
            sideChoice = choice;
        }
        engine.keyAction = 0;
    }

    /**
     * Pause menu keys. Keys 2 and 8 move the cursor, wrapping over the current panel's entries.
     * Back leaves a sub-panel for panel 0, or closes the menu from panel 0. Confirm on panel 0
     * opens status, spells, log, the items panel or the system panel; on panel 1 the equip or use
     * list; on panel 2 settings, the load question, save, help or the quit question.
     */
    protected void handleMainMenu() {
        switch (engine.keyAction) {
            case 2:
                cursor--;
                if (cursor < 0) {
                    cursor = (byte) (GameConstants.MENU_PANELS[panel].length - 1);
                }
                break;
            case 3:
                if (panel != 0) {
                    panel = 0;
                } else {
                    state &= 0xf000;
                }
                clearFrame();
                if (hero.action <= 8 && hero.action >= 5) {
                    engine.setActor(0, hero.action - 4);
                }
                break;
            case 5:
            case 10:
                switch (panel) {
                    case 0:
                        switch (cursor) {
                            case 0:
                                engine.setActor(1, 9);
                                statusPage = 0;
                                state = state & 0xf000 | 0x300;
                                break;
                            case 1:
                                listSelect = 0;
                                listOffset = 0;
                                listCount = engine.scriptCount;
                                state = state & 0xf000 | 0xB0;
                                break;
                            case 2:
                                // screenMode records field (0) or battle (1), so the log and
                                // settings screens return to the right menu.
                                if ((state & 0xf000) == 0x1000) {
                                    screenMode = 0;
                                } else {
                                    screenMode = 1;
                                }
                                state = 0xB100;
                                break;
                            case 3:
                                panel = 1;
                                cursor = 0;
                                break;
                            case 4:
                                panel = 2;
                                cursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (cursor) {
                            case 0:
                                listSelect = 0;
                                listOffset = 0;
                                listCount = toolCount;
                                state = state & 0xf000 | 0x40;
                                break;
                            case 1:
                                listSelect = 0;
                                listOffset = 0;
                                listCount = toolCount;
                                state = state & 0xf000 | 0x30;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (cursor) {
                            case 0:
                                if ((state & 0xf000) == 0x1000) {
                                    screenMode = 0;
                                } else {
                                    screenMode = 1;
                                }
                                state = 0x7100;
                                break;
                            case 1:
                                state = state & 0xf000 | 0x20;
                                choiceCount = 2;
                                break;
                            case 2:
                                // Saving is allowed only from the field menu, which then returns
                                // to the plain field view.
                                if ((state & 0xf000) == 0x1000) {
                                    saveGame();
                                    state = 0x1000;
                                }
                                break;
                            case 3:
                                // Help and quit remember the menu state so they can return to it.
                                savedState = state;
                                state = 0x5100;
                                break;
                            case 4:
                                quitMode = 0;
                                savedState = state;
                                state = 0x8100;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                cursor++;
                if (cursor > GameConstants.MENU_PANELS[panel].length - 1) {
                    cursor = 0;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Field walking: each direction key moves the hero by getMoveDistance for a 6 px step against
     * its collision rect and sets walking action 6 up, 7 left, 8 right or 5 down. The camera
     * follows in 6 px steps when the hero comes within 52 px (vertical) or 44 px (horizontal) of
     * the view edge on a map larger than the view. Key 10 opens the pause menu.
     */
    protected void handleMapNav() {
        switch (engine.keyAction) {
            case 2:
                hero.y = hero.y - engine.getMoveDistance(engine.getCollisionRect(0), 0, 6);
                if (engine.mapRows[0] << engine.tileShiftY > 209 && hero.y - engine.cameraY < 52) {
                    engine.cameraY -= 6;
                    if (engine.cameraY < 0) {
                        engine.cameraY = 0;
                    }
                }
                engine.setActorIfChanged(0, 6);
                break;
            case 4:
                hero.x = hero.x - engine.getMoveDistance(engine.getCollisionRect(0), 3, 6);
                if (engine.mapColumns[0] << engine.tileShiftX > 176 && hero.x - engine.cameraX < 44) {
                    engine.cameraX -= 6;
                    if (engine.cameraX < 0) {
                        engine.cameraX = 0;
                    }
                }
                engine.setActorIfChanged(0, 7);
                break;
            case 6:
                hero.x = hero.x + engine.getMoveDistance(engine.getCollisionRect(0), 1, 6);
                if (engine.mapColumns[0] << engine.tileShiftX > 176 && 176 - hero.x + engine.cameraX < 44) {
                    engine.cameraX += 6;
                    if (engine.cameraX > (engine.mapColumns[0] << engine.tileShiftX) - 176) {
                        engine.cameraX = (engine.mapColumns[0] << engine.tileShiftX) - 176;
                    }
                }
                engine.setActorIfChanged(0, 8);
                break;
            case 8:
                hero.y = hero.y + engine.getMoveDistance(engine.getCollisionRect(0), 2, 6);
                if (engine.mapRows[0] << engine.tileShiftY > 209 && 209 - hero.y + engine.cameraY < 52) {
                    engine.cameraY += 6;
                    if (engine.cameraY > (engine.mapRows[0] << engine.tileShiftY) - 209) {
                        engine.cameraY = (engine.mapRows[0] << engine.tileShiftY) - 209;
                    }
                }
                engine.setActorIfChanged(0, 5);
                break;
            case 10:
                // Opens the pause menu on panel 0 with SELECT and BACK; clearing keyAction uses up
                // the press.
                state = 0x1010;
                panel = 0;
                cursor = 0;
                clearFrame();
                softKeyAction = 2;
                engine.keyAction = 0;
                break;
            default:
                break;
        }
        // random encounters count down while walking
        if (engine.animationCount > 0 && (engine.keyAction == 2 || engine.keyAction == 6 || engine.keyAction == 8
                || engine.keyAction == 4)) {
            // The timer does not run in areas 8, 10 and 20, and area 10 never starts an encounter.
            if (engine.areaIndex != 10 && engine.areaIndex != 8 && engine.areaIndex != 20) {
                encounterTimer--;
            }
            if (encounterTimer <= 0 && engine.areaIndex != 10) {
                inputEnabled = false;
                engine.keyAction = 0;
                frameIndex = 0;
                // An encounter starts the same wipe as a task battle.
                state = 0x10C0;
                // Random encounters can be fled (canFlee) and end the game if lost (reviveOnDefeat
                // false).
                canFlee = true;
                reviveOnDefeat = false;
            }
        }
    }

    /**
     * Battle keys. Nothing is read while the opening pan runs. In the plain view the keys attack,
     * walk, dash, cast or open the menu; keyAction is not cleared there, so a held key acts on
     * every frame until keyReleased clears it. The battle menus use the same handlers as the field
     * menus.
     */
    protected void handleBattleKeys() {
        if (panning) {
            return;
        }
        // handleStatusKeys clears keyAction, so the switch below sees no key on the same frame.
        if ((state & 0xf00) == 0x300) {
            handleStatusKeys();
        }
        switch (state & 0xf0) {
            case 0:
                // Keys are ignored while the hero shows a hit reaction (25, 26).
                if (engine.actors[1].action != 25 && engine.actors[1].action != 26) {
                    switch (engine.keyAction) {
                        // Attack keys need an idle hero. Key 14 is a heavy attack (mode 2) that
                        // costs 5 hp when hp is above 5, and a normal attack otherwise; key 2 gets
                        // the longer reach of 40 in startAttack.
                        case 2:
                        case 5:
                        case 14:
                            if (engine.actors[1].aiState != 0) {
                                break;
                            }
                            selectedUnit = pickNearestEnemy();
                            if (selectedUnit < 2) {
                                break;
                            }
                            if (engine.keyAction == 14 && hero.currentHp > 5) {
                                engine.actors[1].mode = 2;
                                hero.currentHp -= 5;
                            }
                            engine.actors[1].aiState = 1;
                            break;
                        // Walking 4 px per frame cancels any attack and retargets. Holding against
                        // x 10 for 30 frames flees when canFlee is set.
                        case 4:
                            engine.actors[1].x -= 4;
                            if (engine.actors[1].x < 0) {
                                engine.actors[1].x = 0;
                            }
                            engine.actors[1].mode = 0;
                            engine.actors[1].aiState = 0;
                            engine.setActorIfChanged(1, 12);
                            selectedUnit = pickNearestEnemy();
                            if (engine.actors[1].x <= 10) {
                                idleFrames++;
                                if (idleFrames >= 30 && canFlee) {
                                    clearFrame();
                                    state = 0x1100;
                                }
                                break;
                            }
                            idleFrames = 0;
                            break;
                        case 6:
                            engine.actors[1].x += 4;
                            if (engine.actors[1].x > 256) {
                                engine.actors[1].x = 256;
                            }
                            engine.actors[1].mode = 0;
                            engine.actors[1].aiState = 0;
                            engine.setActorIfChanged(1, 11);
                            selectedUnit = pickNearestEnemy();
                            if (engine.actors[1].x >= 240 && canFlee) {
                                idleFrames++;
                                if (idleFrames >= 30) {
                                    clearFrame();
                                    state = 0x1100;
                                }
                                break;
                            }
                            idleFrames = 0;
                            break;
                        // Opens the battle menu; the battle stands still while state is not
                        // exactly 0x2000.
                        case 10:
                            state = 0x2010;
                            panel = 0;
                            cursor = 0;
                            engine.keyAction = 0;
                            clearFrame();
                            softKeyAction = 2;
                            break;
                        // The dash keys from keyPressed move 12 px per frame with the run actions
                        // 14 and 13.
                        case 11:
                            engine.actors[1].x -= 12;
                            if (engine.actors[1].x < 0) {
                                engine.actors[1].x = 0;
                            }
                            engine.setActorIfChanged(1, 14);
                            selectedUnit = pickNearestEnemy();
                            if (engine.actors[1].x <= 10) {
                                idleFrames++;
                                if (idleFrames >= 30 && canFlee) {
                                    clearFrame();
                                    state = 0x1100;
                                }
                                break;
                            }
                            idleFrames = 0;
                            break;
                        case 12:
                            engine.actors[1].x += 12;
                            if (engine.actors[1].x > 256) {
                                engine.actors[1].x = 256;
                            }
                            engine.setActorIfChanged(1, 13);
                            selectedUnit = pickNearestEnemy();
                            if (engine.actors[1].x >= 240) {
                                idleFrames++;
                                if (idleFrames >= 30 && canFlee) {
                                    clearFrame();
                                    state = 0x1100;
                                }
                                break;
                            }
                            idleFrames = 0;
                            break;
                        // Cast: needs no cast running, an idle hero and enough mp. The hero faces
                        // the target, input stays off until every projectile has landed, and the
                        // projectiles are placed according to the first slot's mode.
                        case 13:
                            if (!casting && engine.actors[1].aiState == 0
                                    && hero.mp >= engine.scripts[engine.magicIndex].cost) {
                                hero.mp -= engine.scripts[engine.magicIndex].cost;
                                if (engine.actors[1].x < engine.actors[selectedUnit].x) {
                                    engine.setActorIfChanged(1, 29);
                                } else {
                                    engine.setActorIfChanged(1, 30);
                                }
                                casting = true;
                                inputEnabled = false;
                                if (engine.actors[firstMagicSlot].mode == 5) {
                                    // Mode 5: each projectile starts above the target at a random
                                    // x offset in 8 px steps and a height of 70 + randomInt(100),
                                    // then drops straight down.
                                    for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                                        engine.setActorIfChanged(m, 31);
                                        int px = (engine.randomInt(12) - 6) * 8 + engine.actors[selectedUnit].x;
                                        int py = engine.actors[selectedUnit].y;
                                        int lift = 70 + engine.randomInt(100);
                                        engine.actors[m].x = px;
                                        engine.actors[m].y = py - lift;
                                    }
                                } else if (engine.actors[firstMagicSlot].mode == 3) {
                                    // Mode 3: each projectile starts up and left of its landing
                                    // point by the same lift on both axes, a multiple of 10.
                                    // Falling 10 px right and down per frame therefore brings it
                                    // to its x exactly at the target's y 120: lift 90 starts at
                                    // (px - 90, 30) and lands after 9 frames.
                                    for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                                        engine.setActorIfChanged(m, 32);
                                        int px = (engine.randomInt(15) - 7) * 5 + engine.actors[selectedUnit].x;
                                        int py = engine.actors[selectedUnit].y;
                                        int lift = 70 + engine.randomInt(10) * 10;
                                        engine.actors[m].x = px - lift;
                                        engine.actors[m].y = py - lift;
                                    }
                                } else if (engine.actors[firstMagicSlot].mode == 2) {
                                    // Mode 2: seven projectiles 20 px apart, centred on the target
                                    // (offsets -60 to 60), each 30 px higher than the one before,
                                    // so they land one after another. When the hero stands right
                                    // of the target, the x places stay and the heights are
                                    // reversed, so the end nearer the hero lands first.
                                    for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
                                        engine.setActorIfChanged(m, 31);
                                        if (engine.actors[1].x < engine.actors[selectedUnit].x) {
                                            engine.actors[m].x = engine.actors[selectedUnit].x + (m - firstMagicSlot - 3) * 20;
                                            engine.actors[m].y = engine.actors[selectedUnit].y - (m - firstMagicSlot) * 30;
                                        } else {
                                            engine.actors[m].x = engine.actors[selectedUnit].x
                                                    - (magicSlotCount - 1 + firstMagicSlot - m - 3) * 20;
                                            engine.actors[m].y = engine.actors[selectedUnit].y
                                                    - (magicSlotCount - 1 + firstMagicSlot - m) * 30;
                                        }
                                    }
                                } else if (engine.actors[firstMagicSlot].mode == 1) {
                                    // Mode 1: one projectile starts 70 px up and left of the
                                    // target and reaches it after 7 frames.
                                    engine.setActorIfChanged(firstMagicSlot, 32);
                                    engine.actors[firstMagicSlot].x = engine.actors[selectedUnit].x - 70;
                                    engine.actors[firstMagicSlot].y = engine.actors[selectedUnit].y - 70;
                                } else {
                                    // Other modes: one projectile appears on the target at once.
                                    engine.setActorIfChanged(firstMagicSlot, 31);
                                    engine.actors[firstMagicSlot].x = engine.actors[selectedUnit].x;
                                    engine.actors[firstMagicSlot].y = engine.actors[selectedUnit].y;
                                }
                                landedCount = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return;
            case 0x10:
                handleMainMenu();
                break;
            case 0x20:
            case 0x80:
            case 0xA0:
                handleNavigate(0);
                break;
            case 0x30:
            case 0x40:
            case 0x70:
            case 0x90:
            case 0xB0:
                scrollList();
                break;
            case 0x50:
                confirmEquip();
                break;
            case 0x60:
                handleNavigate(1);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares an attack from the unit's current x. The hero aims at the selected enemy with reach
     * 40 on key 2 and 20 otherwise; enemies keep the targetX from chooseEnemyTarget, with reach 30
     * for kind 10 and 20 otherwise. direction 0 means the target lies toward +x. Phase 0 walks in
     * first, and phase 1 attacks at once when the unit is already within reach. From x 30 to a
     * target at 130 with reach 20, 30 < 110 gives direction 0 and phase 0.
     */
    public void startAttack(int unit) {
        if (unit == 1) {
            engine.actors[unit].homeX = engine.actors[unit].x;
            engine.actors[unit].targetX = engine.actors[selectedUnit].x;
            if (engine.keyAction == 2) {
                engine.actors[unit].reach = 40;
            } else {
                engine.actors[unit].reach = 20;
            }
        } else {
            engine.actors[unit].homeX = engine.actors[unit].x;
            if (engine.actors[unit].state == 10) {
                engine.actors[unit].reach = 30;
            } else {
                engine.actors[unit].reach = 20;
            }
        }
        engine.actors[unit].phase = 0;
        if (engine.actors[unit].homeX < engine.actors[unit].targetX - engine.actors[unit].reach) {
            engine.actors[unit].direction = 0;
        } else if (engine.actors[unit].homeX > engine.actors[unit].targetX + engine.actors[unit].reach) {
            engine.actors[unit].direction = 1;
        } else {
            if (engine.actors[unit].homeX < engine.actors[unit].targetX) {
                engine.actors[unit].direction = 0;
            } else {
                engine.actors[unit].direction = 1;
            }
            engine.actors[unit].phase = 1;
        }
    }

    /**
     * One frame of an attack. Phase 0 walks 12 px per frame toward target - reach (or + reach)
     * with walk actions 13/14, or run 15/16 in mode 1, and passes to phase 1 once inside that
     * point: from 30 toward 110, seven frames of walking reach 114. Phase 1 plays the attack
     * action, and updateBattle moves it to phase 2 when that ends. Phase 2 walks back to homeX and
     * ends idle with mode and aiState 0. Odd actions go with +x movement and even ones with -x.
     */
    public void advanceUnit(int unit) {
        if (unit == 1) {
            System.out.println(engine.actors[selectedUnit].x);
            // The hero re-aims on every frame at the selected enemy's current x.
            engine.actors[unit].targetX = engine.actors[selectedUnit].x;
        }
        switch (engine.actors[unit].phase) {
            case 0:
                if (engine.actors[unit].direction == 0) {
                    if (engine.actors[unit].x < engine.actors[unit].targetX - engine.actors[unit].reach) {
                        engine.actors[unit].x += 12;
                        if (engine.actors[unit].mode != 1) {
                            engine.setActorIfChanged(unit, 13);
                            break;
                        }
                        engine.setActorIfChanged(unit, 15);
                        break;
                    }
                    engine.actors[unit].phase++;
                    break;
                }
                if (engine.actors[unit].x > engine.actors[unit].targetX + engine.actors[unit].reach) {
                    engine.actors[unit].x -= 12;
                    if (engine.actors[unit].mode != 1) {
                        engine.setActorIfChanged(unit, 14);
                        break;
                    }
                    engine.setActorIfChanged(unit, 16);
                    break;
                }
                engine.actors[unit].phase++;
                break;
            case 1:
                // Attack action by facing and mode: 17/18 plain, 19/20 mode 1, 23/24 mode 2, 29/30
                // mode 3, and 21/22 for the 40 px reach, which slides 4 px per frame.
                if (engine.actors[unit].action % 2 == 0) {
                    // startAttack only gives reach 40 to slot 1, so these branches always animate the
                    // hero.
                    if (engine.actors[unit].reach != 20 && engine.actors[unit].reach != 30) {
                        engine.setActorIfChanged(1, 22);
                    } else if (engine.actors[unit].mode == 0) {
                        engine.setActorIfChanged(unit, 18);
                    } else if (engine.actors[unit].mode == 1) {
                        engine.setActorIfChanged(unit, 20);
                    } else if (engine.actors[unit].mode == 2) {
                        engine.setActorIfChanged(unit, 24);
                    } else if (engine.actors[unit].mode == 3) {
                        // Mode 3 also drops the partnerSlot actor from 70 px above the hero, once
                        // until partnerFalling clears.
                        engine.setActorIfChanged(unit, 30);
                        if (!partnerFalling) {
                            partnerFalling = true;
                            engine.setActorIfChanged(partnerSlot, 31);
                            engine.actors[partnerSlot].x = engine.actors[1].x;
                            engine.actors[partnerSlot].y = engine.actors[1].y - 70;
                        }
                    }
                } else if (engine.actors[unit].reach != 20 && engine.actors[unit].reach != 30) {
                    engine.setActorIfChanged(1, 21);
                } else if (engine.actors[unit].mode == 0) {
                    engine.setActorIfChanged(unit, 17);
                } else if (engine.actors[unit].mode == 1) {
                    engine.setActorIfChanged(unit, 19);
                } else if (engine.actors[unit].mode == 2) {
                    engine.setActorIfChanged(unit, 23);
                } else if (engine.actors[unit].mode == 3 && !partnerFalling) {
                    engine.setActorIfChanged(unit, 29);
                    if (!partnerFalling) {
                        partnerFalling = true;
                        engine.setActorIfChanged(partnerSlot, 31);
                        engine.actors[partnerSlot].x = engine.actors[1].x;
                        engine.actors[partnerSlot].y = engine.actors[1].y - 70;
                    }
                }
                if (engine.actors[unit].action == 22) {
                    engine.actors[unit].x -= 4;
                    break;
                }
                if (engine.actors[unit].action == 21) {
                    engine.actors[unit].x += 4;
                }
                break;
            case 2:
                if (engine.actors[unit].direction == 0) {
                    if (engine.actors[unit].x > engine.actors[unit].homeX) {
                        engine.actors[unit].x -= 12;
                        if (engine.actors[unit].mode != 1) {
                            engine.setActorIfChanged(unit, 14);
                            break;
                        }
                        engine.setActorIfChanged(unit, 16);
                        break;
                    }
                    engine.setActor(unit, 9);
                    engine.actors[unit].mode = 0;
                    engine.actors[unit].aiState = 0;
                    break;
                }
                if (engine.actors[unit].x < engine.actors[unit].homeX) {
                    engine.actors[unit].x += 12;
                    if (engine.actors[unit].mode != 1) {
                        engine.setActorIfChanged(unit, 13);
                        break;
                    }
                    engine.setActorIfChanged(unit, 15);
                    break;
                }
                engine.setActor(unit, 10);
                engine.actors[unit].mode = 0;
                engine.actors[unit].aiState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Picks the enemy slot to target. Among visible enemies it finds the closest one at or right
     * of the hero (nearestIndex) and the closest one left of it (farthestIndex). A hero in an odd
     * action prefers the right one and otherwise the left one, each falling back to the other
     * side, and with none it returns 2. Scanning down from the highest slot with >= and <= lets
     * the lower slot win ties. With the hero at 50 and enemies at 130 (slot 2) and 30 (slot 3), an
     * odd action gives 2 and an even one gives 3.
     */
    public int pickNearestEnemy() {
        int nearestIndex = -1;
        int nearestK = 256;
        int farthestIndex = -1;
        int farthestK = -256;
        for (int k = enemyLimit + 1; k > 1; k--) {
            if (engine.actors[k].action != 0) {
                if (engine.actors[k].x - engine.actors[1].x >= 0) {
                    if (nearestK >= engine.actors[k].x - engine.actors[1].x) {
                        nearestK = engine.actors[k].x - engine.actors[1].x;
                        nearestIndex = k;
                    }
                } else if (farthestK <= engine.actors[k].x - engine.actors[1].x) {
                    farthestK = engine.actors[k].x - engine.actors[1].x;
                    farthestIndex = k;
                }
            }
        }
        int k;
        if (engine.actors[1].action % 2 == 1) {
            if (nearestIndex > 0) {
                k = nearestIndex;
            } else {
                k = farthestIndex;
            }
        } else if (farthestIndex > 0) {
            k = farthestIndex;
        } else {
            k = nearestIndex;
        }
        if (k > 0) {
            return k;
        }
        return 2;
    }

    /**
     * Back, 5 or 10 return to the pause menu of the field or the battle, chosen by screenMode;
     * with cursor at 0 or below nothing happens.
     */
    protected void handleLogKeys() {
        switch (engine.keyAction) {
            case 3:
            case 5:
            case 10:
                if (cursor > 0) {
                    if (screenMode == 0) {
                        state = 0x1010;
                        break;
                    }
                    state = 0x2010;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Title keys: 4 and 6 move menuRow, wrapping over 0..5. Confirm starts a new game through the
     * intro, loads record 1 if it exists, opens help, the about text (credits mode 0) or settings,
     * or exits.
     */
    protected void handleTitleMenu() {
        switch (engine.keyAction) {
            case 4:
                menuRow--;
                if (menuRow < 0) {
                    menuRow = 5;
                }
                break;
            case 5:
            case 10:
                switch (menuRow) {
                    case 0:
                        // New game: resetGame with loadFlag false, so the data load after the
                        // intro skips loadGame.
                        loadFlag = false;
                        resetGame();
                        state = 0x9100;
                        break;
                    case 1:
                        if (saveStore.read(1) != null) {
                            loadFlag = true;
                            resetGame();
                            state = 0x1200;
                        }
                        break;
                    case 2:
                        state = 0x5100;
                        break;
                    case 3:
                        screenMode = 0;
                        state = 0x6100;
                        break;
                    case 4:
                        screenMode = 0;
                        state = 0x7100;
                        break;
                    case 5:
                        exitRequested = true;
                        midlet.destroyApp(true);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                menuRow++;
                if (menuRow > 5) {
                    menuRow = 0;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Keys 2 and 8 page through 0..helpPageCount. Leaving returns to savedState when help came
     * from the pause menu (cursor above 0) and to the title otherwise; musicOff is cleared when
     * music is set on.
     */
    protected void handleHelpScroll() {
        switch (engine.keyAction) {
            case 2:
                if (helpPage > 0) {
                    helpPage--;
                }
                break;
            case 3:
            case 5:
            case 10:
                if (cursor > 0) {
                    state = savedState;
                    if (musicChoice == 0) {
                        musicOff = 0;
                    }
                    break;
                }
                state = 0x3100;
                break;
            case 8:
                if (helpPage < helpPageCount) {
                    helpPage++;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    protected void handleCreditsScroll() {
        switch (engine.keyAction) {
            case 3:
            case 5:
            case 10:
                // The movie (screenMode 1) can be skipped straight into the game load; the other
                // texts return to the title.
                if (screenMode == 1) {
                    state = 0x1200;
                    break;
                }
                state = 0x3100;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Yes/no screen for quitting (quitMode 0) and saving at the inn (1). For quit, endChoice 1
     * resumes and 0 goes to the title. For the inn, confirm always saves and returns to the field.
     * Back resumes savedState unless quitMode is 2 or more.
     */
    protected void handleQuitKeys() {
        switch (engine.keyAction) {
            case 3:
                if (quitMode < 2) {
                    state = savedState;
                    // Returning to the plain field view brings back the MENU soft key.
                    if (state == 0x1000) {
                        clearFrame();
                        softKeyAction = 1;
                    }
                    if (musicChoice == 0) {
                        musicOff = 0;
                    }
                }
                break;
            case 4:
                endChoice = 0;
                break;
            case 5:
            case 10:
                if (quitMode == 0) {
                    if (endChoice == 1) {
                        state = savedState;
                        if (state == 0x1000) {
                            clearFrame();
                            softKeyAction = 1;
                        }
                        break;
                    }
                    state = 0x3100;
                    break;
                }
                if (quitMode == 1) {
                    saveGame();
                    state = 0x1000;
                }
                break;
            case 6:
                endChoice = 1;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Keys 2 and 8 pick on (musicChoice 0) or off (1). Confirm applies the choice: turning music
     * on restarts the field or battle track if it was stopped, and turning it off stops it and
     * sets musicOff. Back and confirm return to the pause menu of the screen in screenMode, or to
     * the title when cursor is negative.
     */
    protected void handleSettingsKeys() {
        switch (engine.keyAction) {
            case 2:
                musicChoice = 0;
                break;
            case 3:
                if (cursor >= 0) {
                    if (screenMode == 0) {
                        state = 0x1010;
                    } else {
                        state = 0x2010;
                    }
                    if (musicChoice == 0) {
                        musicOff = 0;
                    }
                    break;
                }
                state = 0x3100;
                break;
            case 5:
            case 10:
                if (musicChoice == 0) {
                    // The track restarts only if it was stopped, so confirming on while music
                    // plays does not restart it.
                    if (musicOff != 0) {
                        if (screenMode == 0) {
                            engine.stopMusic();
                            engine.playMusic(2);
                        } else if (screenMode == 1) {
                            engine.stopMusic();
                            engine.playMusic(3);
                        }
                    }
                    musicOff = 0;
                } else {
                    engine.stopMusic();
                    musicOff = 1;
                }
                if (cursor >= 0) {
                    if (screenMode == 0) {
                        state = 0x1010;
                        break;
                    }
                    state = 0x2010;
                    break;
                }
                state = 0x3100;
                break;
            case 8:
                musicChoice = 1;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Decodes the key into engine.keyAction; with input off the action is dropped at once. In the
     * plain battle view it also detects dashes.
     */
    protected void keyPressed(int keyCode) {
        engine.updateKeyAction(keyCode);
        if (!inputEnabled) {
            engine.keyAction = 0;
        }
        if (state == 0x2000) {
            // a repeated direction within the hold window becomes a dash
            if (heldKey == 0) {
                // A 5-frame window, about 0.5 s at 100 ms frames, starts with the first key. The
                // same direction again inside it becomes dash 11 (key 4) or 12 (key 6), and 5
                // after a direction sets the hero's mode 1. heldKey stays set, so further presses
                // inside the window dash too.
                keyHoldTimer = 5;
                heldKey = engine.keyAction;
            } else if (heldKey == 4 && engine.keyAction == 4) {
                engine.keyAction = 11;
            } else if (heldKey == 6 && engine.keyAction == 6) {
                engine.keyAction = 12;
            } else if (engine.keyAction == 5 && (heldKey == 4 || heldKey == 6)) {
                engine.actors[1].mode = 1;
            }
        }
    }

    protected void keyReleased(int key) {
        // In the field, a pending 5 is not cleared on release, so findTask's mode-2 check can
        // still see it later. In battle, any release clears the key and returns an idle hero to
        // its standing pose.
        if (state == 0x1000 && engine.keyAction != 5 || state == 0x2000) {
            if (state == 0x1000 && hero.action <= 8 && hero.action >= 5) {
                engine.setActor(0, hero.action - 4);
            }
            if (state == 0x2000 && engine.actors[1].aiState == 0 && !casting) {
                if (engine.actors[1].action % 2 == 1) {
                    engine.setActor(1, 9);
                } else {
                    engine.setActor(1, 10);
                }
            }
            engine.keyAction = 0;
        }
        // Any release breaks the 30-frame push needed to flee.
        idleFrames = 0;
    }

    /**
     * Draws the current screen, then engine.paintState on top and the soft keys last. Intro scenes
     * return early after the same overlays, phase 0 showing the scene's actor 0 on black.
     */
    public void paint(Graphics g) {
        // Small system font for every screen; text widths elsewhere are measured with engine.font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (state & 0xf000) {
            case 0x1000:
                drawField(g);
                break;
            case 0x2000:
                drawBattle(g);
                break;
            case 0x3000:
                drawTitleScreen(g);
                break;
            case 0x4000:
                drawLogo(g);
                break;
            case 0x5000:
                drawHelp(g);
                break;
            case 0x6000:
                drawCredits(g);
                break;
            case 0x7000:
                drawSettings(g);
                break;
            case 0x8000:
                drawQuitScreen(g);
                break;
            case 0x9000:
                switch (state & 0xf00) {
                    case 0:
                        GameView.fillScreen(g, 0);
                        engine.drawSprite(g, 0, 0, 0, engine.actors[0].frame, engine.actors[0].frameData);
                        engine.paintState(g);
                        drawSoftKeys(g, softKeyAction);
                        g.setColor(0);
                        return;
                    default:
                        engine.paintState(g);
                        drawSoftKeys(g, softKeyAction);
                        g.setColor(0);
                        return;
                }
            case 0xA000:
                drawStage(g, stageIndex);
                break;
            case 0xB000:
                drawMission(g);
                break;
            default:
                break;
        }
        engine.paintState(g);
        drawSoftKeys(g, softKeyAction);
        g.setColor(0);
    }

    /**
     * Draws a mini-stage over map layer 0, in phase 0 only. The puzzle draws its tiles and sets
     * puzzleSolved; the gun stage draws the gun for its layout and both side actors.
     */
    protected void drawStage(Graphics g, int index) {
        engine.drawMap(g, 0);
        switch (state & 0xf00) {
            case 0:
                switch (index) {
                    case 0: {
                        engine.drawTiledPanel(g, bgImage, 0, 0, 176, 209);
                        // Solved test: cells are read column by column, and each tile must equal
                        // its position count 1..9. The gap is skipped but still uses up a
                        // position, so the board counts as solved only with tiles 1 to 8 in order
                        // and the gap last. Tile n is cut from puzzleImage at x (n - 1) * 32, and
                        // the 33 px pitch leaves a 1 px line between tiles.
                        int expected = 1;
                        puzzleSolved = true;
                        for (int row = 0; row < 3; row++) {
                            for (int j = 0; j < 3; j++) {
                                if (puzzleBoard[row][j] > 0) {
                                    GameView.drawImagePart(g, 39 + row * 33, 55 + j * 33, puzzleImage,
                                            (puzzleBoard[row][j] - 1) * 32, 0, 32, 32);
                                    if (puzzleBoard[row][j] != expected) {
                                        puzzleSolved = false;
                                    }
                                }
                                expected++;
                            }
                        }
                        return;
                    }
                    // Gun layouts: 1 and 2 are a vertical column of four 8x32 pieces from actor 3
                    // at the top down to actor 4 at y 189; 3 and 4 a horizontal bar of five 32x8
                    // pieces with actor 4 at x 166; 5 and 6 a diagonal of eight 16x24 pieces
                    // running down and left to actor 4; 7 and 8 the same running down and right.
                    case 1:
                        g.setClip(0, 0, 176, 208);
                        switch (gunIndex) {
                            case 1:
                            case 2:
                                engine.drawSprite(g, gunX, gunY + 10, engine.actors[3].sheet, engine.actors[3].frame,
                                        engine.actors[3].frameData);
                                for (int n = 0; n < 4; n++) {
                                    GameView.drawImagePart(g, gunX, gunY + n * 32 + 10, turretImage, 0, 0, 8, 32);
                                }
                                engine.drawSprite(g, gunX, 189, engine.actors[4].sheet, engine.actors[4].frame,
                                        engine.actors[4].frameData);
                                break;
                            case 3:
                            case 4:
                                for (int n = 0; n < 5; n++) {
                                    GameView.drawImagePart(g, gunX + n * 32, gunY, turretImage, 0, 0, 32, 8);
                                }
                                engine.drawSprite(g, gunX, gunY + 10, engine.actors[3].sheet, engine.actors[3].frame,
                                        engine.actors[3].frameData);
                                engine.drawSprite(g, 166, gunY + 10, engine.actors[4].sheet, engine.actors[4].frame,
                                        engine.actors[4].frameData);
                                break;
                            case 5:
                            case 6:
                                engine.drawSprite(g, gunX, gunY + 10, engine.actors[3].sheet, engine.actors[3].frame,
                                        engine.actors[3].frameData);
                                for (int n = 0; n < 8; n++) {
                                    GameView.drawImagePart(g, gunX - (n + 1) * 16, gunY + n * 16, turretImage, 0, 0, 16, 24);
                                }
                                engine.drawSprite(g, gunX - 128, gunY + 128 + 8, engine.actors[4].sheet,
                                        engine.actors[4].frame, engine.actors[4].frameData);
                                break;
                            case 7:
                            case 8:
                                engine.drawSprite(g, gunX, gunY + 10, engine.actors[3].sheet, engine.actors[3].frame,
                                        engine.actors[3].frameData);
                                for (int n = 0; n < 8; n++) {
                                    GameView.drawImagePart(g, gunX + n * 16, gunY + n * 16, turretImage, 0, 0, 16, 24);
                                }
                                engine.drawSprite(g, gunX + 128, gunY + 128 + 8, engine.actors[4].sheet,
                                        engine.actors[4].frame, engine.actors[4].frameData);
                                break;
                            default:
                                break;
                        }
                        // The side actors are drawn last, over the gun.
                        engine.drawSprite(g, leftSideX, leftSideY, engine.actors[0].sheet, engine.actors[0].frame,
                                engine.actors[0].frameData);
                        engine.drawSprite(g, rightSideX, rightSideY, engine.actors[2].sheet, engine.actors[2].frame,
                                engine.actors[2].frameData);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    protected void drawLogo(Graphics g) {
        GameView.fillScreen(g, 0xFFFFFF);
        if (logoImage != null) {
            // These offsets centre the image on the 176x209 screen.
            g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 209 - logoImage.getHeight() >> 1,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void drawMission(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                g.setColor(0xFFFFFF);
                g.drawString("Mission", 88, 20, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < engine.textLines.length; i++) {
                    if (engine.textLines[i] != null) {
                        g.drawString(engine.textLines[i], 88, 52 + i * 20, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 draws the title animation and the current row from menuBg through drawDigitString,
     * with arrows on either side; phase 0x100 shows Loading and hides the soft keys.
     */
    protected void drawTitleScreen(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                engine.drawSprite(g, 0, 0, 0, engine.actors[0].frame, engine.actors[0].frameData);
                engine.drawDigitString(g, menuBg, menuRow + ":", 59, 177, 57, 13, 0, 0);
                engine.drawHorizontalArrow(g, 41, 179, 0, 0xFF0000);
                engine.drawHorizontalArrow(g, 125, 179, 1, 0xFF0000);
                break;
            case 0x100:
                softKeyAction = -2;
                GameView.fillScreen(g, 0);
                engine.drawOutlinedText(g, "Loading", 88, 96, 0xFF0000, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    protected void drawHelp(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                for (int i = 0; i < 6; i++) {
                    g.setColor(0xFFFFFF);
                    if (engine.textLines[i + 6 * helpPage] != null) {
                        g.drawString(engine.textLines[i + 6 * helpPage], 88, 10 + (engine.font.getHeight() + 4) * i,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                }
                engine.drawVerticalArrow(g, 82, 171, 0, 0xFF0000);
                engine.drawVerticalArrow(g, 82, 185, 1, 0xFF0000);
                break;
            default:
                break;
        }
    }

    /**
     * Draws each text line at 10 + its creditsY, in green.
     */
    protected void drawCredits(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                g.setColor(22, 154, 0);
                for (int i = 0; i < creditsY.length - 1; i++) {
                    if (engine.textLines[i] != null) {
                        g.drawString(engine.textLines[i], 88, 10 + creditsY[i], Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With panel above 0 it shows the question (texts[15] for quit, texts[51] for the inn) and the
     * two answers 25 px left and right of centre, the endChoice one outlined in red. With panel 0
     * it shows texts[18] and texts[19] centred as a block. (176 - w) >> 1 centres a string of
     * width w.
     */
    protected void drawQuitScreen(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                if (panel > 0) {
                    g.setColor(0xFFFFFF);
                    if (quitMode == 0) {
                        g.drawString(engine.texts[15], 176 - engine.font.stringWidth(engine.texts[15]) >> 1, 64, 0);
                    } else {
                        g.drawString(engine.texts[51], 176 - engine.font.stringWidth(engine.texts[51]) >> 1, 64, 0);
                    }
                    if (endChoice == 0) {
                        g.setColor(0xFFFFFF);
                        g.drawString(engine.texts[17], (176 - engine.font.stringWidth(engine.texts[17]) >> 1) + 25, 124, 0);
                        engine.drawOutlinedText(g, engine.texts[16],
                                (176 - engine.font.stringWidth(engine.texts[16]) >> 1) - 25, 124, 0xFF0000, 0xFFFFFF, 0);
                        break;
                    }
                    g.setColor(0xFFFFFF);
                    g.drawString(engine.texts[16], (176 - engine.font.stringWidth(engine.texts[16]) >> 1) - 25, 124, 0);
                    engine.drawOutlinedText(g, engine.texts[17],
                            (176 - engine.font.stringWidth(engine.texts[17]) >> 1) + 25, 124, 0xFF0000, 0xFFFFFF, 0);
                    break;
                }
                g.setColor(0xFFFFFF);
                g.drawString(engine.texts[18], 176 - engine.font.stringWidth(engine.texts[18]) >> 1,
                        209 - ((engine.font.getHeight() << 1) + 10) >> 1, 0);
                g.drawString(engine.texts[19], 176 - engine.font.stringWidth(engine.texts[19]) >> 1,
                        (209 - ((engine.font.getHeight() << 1) + 10) >> 1) + 20, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Box with the heading texts[12] and the two options texts[13] (on) and texts[14] (off); the
     * option matching musicChoice is outlined in red.
     */
    protected void drawSettings(Graphics g) {
        switch (state & 0xf00) {
            case 0:
                GameView.fillScreen(g, 0);
                g.setColor(0xFF0000);
                g.drawRect(33, 59, 110, 90);
                if (musicChoice == 0) {
                    engine.drawOutlinedText(g, engine.texts[13],
                            33 + (110 - engine.font.stringWidth(engine.texts[13]) >> 1), 94, 0xFF0000, 0xFFFFFF, 0);
                    g.setColor(255, 255, 255);
                    g.drawString(engine.texts[14], 33 + (110 - engine.font.stringWidth(engine.texts[14]) >> 1), 124, 0);
                } else {
                    g.setColor(255, 255, 255);
                    g.drawString(engine.texts[13], 33 + (110 - engine.font.stringWidth(engine.texts[13]) >> 1), 94, 0);
                    engine.drawOutlinedText(g, engine.texts[14],
                            33 + (110 - engine.font.stringWidth(engine.texts[14]) >> 1), 124, 0xFF0000, 0xFFFFFF, 0);
                }
                g.setColor(0xFFFFFF);
                g.drawString(engine.texts[12], 33 + (110 - engine.font.stringWidth(engine.texts[12]) >> 1), 64, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 draws the scrolled background, all actors, the target marker, the damage popups and
     * the HUD with hp and mp gauges; phase 0x100 shows Battle Begins while the setup runs; 0x300
     * draws the status panel.
     */
    protected void drawBattle(Graphics g) {
        switch (state & 0xf00) {
            case 0: {
                // The background repeats from scrollX across the 176 px view.
                for (int x = scrollX; x < 176; x += mapBgImage.getWidth()) {
                    GameView.drawImagePart(g, x, 54, mapBgImage, 0, 0, mapBgImage.getWidth(), mapBgImage.getHeight());
                }
                if (hasPartner > 0 && engine.actors[partnerSlot].action != 0) {
                    engine.drawSprite(g, scrollX + engine.actors[partnerSlot].x, engine.actors[partnerSlot].y + 13,
                            engine.actors[partnerSlot].sheet, engine.actors[partnerSlot].frame,
                            engine.actors[partnerSlot].frameData);
                }
                // Draws from the last magic slot (enemyLimit + magicSlotCount + 3) down to slot 1,
                // so the hero is painted over everything else. Mode-2 projectiles stay hidden
                // until they land at y 120.
                for (int s = enemyLimit + magicSlotCount + 2 + 1; s > 0; s--) {
                    if (engine.actors[s].action != 0 && (engine.actors[s].mode != 2 || engine.actors[s].y >= 120)) {
                        engine.drawSprite(g, scrollX + engine.actors[s].x, engine.actors[s].y + 13, engine.actors[s].sheet,
                                engine.actors[s].frame, engine.actors[s].frameData);
                    }
                }
                // The hit spark is drawn again, on top of the hero.
                if (engine.actors[hitEffectSlot].action != 0) {
                    engine.drawSprite(g, scrollX + engine.actors[hitEffectSlot].x, engine.actors[hitEffectSlot].y + 13,
                            engine.actors[hitEffectSlot].sheet, engine.actors[hitEffectSlot].frame, engine.actors[hitEffectSlot].frameData);
                }
                // Target marker above the selected enemy, raised by markerLift.
                if (enemyCount > 0) {
                    g.setClip(0, 0, 176, 209);
                    g.setColor(0xFF0000);
                    GameView.drawImagePart(g, scrollX + engine.actors[selectedUnit].x - (jianImage.getWidth() >> 1),
                            85 - markerLift + 13, jianImage, 0, 0, jianImage.getWidth(), jianImage.getHeight());
                }
                // Popups in use rise 4 px per frame and are drawn while y is above 84 - lift: one
                // starting at y 110 with lift 0 shows for 7 frames, 110 down to 86.
                for (int i = 0; i < 10; i++) {
                    if (effects[i][1] > 0 && effects[i][2] > 84 - effects[i][3]) {
                        if (effects[i][0] > 0) {
                            engine.drawDigits(g, digitsImage, effects[i][0], scrollX + effects[i][1] + 13,
                                    effects[i][2] - effects[i][3]);
                        } else {
                            GameView.drawImagePart(g, scrollX + effects[i][1], effects[i][2] + 13, missImage, 0, 0, 17, 7);
                        }
                        effects[i][2] -= 4;
                    }
                }
                GameView.drawImagePart(g, 0, 0, uiImage, 0, 0, 176, 45);
                GameView.drawImagePart(g, 0, 164, uiImage, 0, 0, 176, 45);
                GameView.drawImagePart(g, 0, 54 - hudImage.getHeight() + 2, hudImage, 0, 0, hudImage.getWidth(),
                        hudImage.getHeight());
                GameView.drawImagePart(g, 0, 164 - hudIconImage.getHeight(), hudIconImage, 0, 0,
                        hudIconImage.getWidth(), hudIconImage.getHeight());
                GameView.drawImagePart(g, 0, 54, hudBarImage, 0, 0, hudBarImage.getWidth(), hudBarImage.getHeight());
                // The hp bar is (maxHp - currentHp) * 45 / maxHp px long and ends at x 71, so it
                // grows as hp falls; 60 of 100 hp gives 18 px. The mp bar works the same way with
                // 38 px, ending at x 65.
                GameView.fillBar(g, 0, 71 - (hero.maxHp - hero.currentHp) * 45 / hero.maxHp, 60,
                        (hero.maxHp - hero.currentHp) * 45 / hero.maxHp, 4);
                GameView.fillBar(g, 0, 65 - (hero.maxMp - hero.mp) * 38 / hero.maxMp, 67,
                        (hero.maxMp - hero.mp) * 38 / hero.maxMp, 3);
                drawIngameUI(g);
                break;
            }
            case 0x100:
                softKeyAction = -1;
                GameView.fillScreen(g, 0);
                engine.drawOutlinedText(g, "Battle Begins", 88, 96, 0xFF0000, 0xFFFFFF,
                        Graphics.TOP | Graphics.HCENTER);
                break;
            case 0x300:
                drawStatusPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 draws map layer 0, the other actors from slot 2, then the hero (slot 0) on top, the
     * area banner and the menus; 0x100 hides the soft keys while the area loads; 0x200 shows
     * Loading; 0x300 the status panel.
     */
    protected void drawField(Graphics g) {
        switch (state & 0xf00) {
            case 0: {
                GameView.fillScreen(g, 0);
                engine.drawMap(g, 0);
                for (int k = 2; k < engine.actorCount; k++) {
                    if (engine.actors[k].action != 0) {
                        engine.drawSprite(g, engine.actors[k].x - engine.cameraX, engine.actors[k].y - engine.cameraY,
                                engine.actors[k].sheet, engine.actors[k].frame, engine.actors[k].frameData);
                    }
                }
                engine.drawSprite(g, engine.actors[0].x - engine.cameraX, engine.actors[0].y - engine.cameraY,
                        engine.actors[0].sheet, engine.actors[0].frame, engine.actors[0].frameData);
                if (engine.areaName != null && messageTimer > 0) {
                    // area name slides in, holds, then slides out
                    int offsetX;
                    // Banner x from messageTimer, with w the text width plus 10: from 29 to 21 it
                    // slides in by tenths (25 shows half of w), from 20 to 10 it holds at 176 - w,
                    // and from 9 to 1 it slides out (9 shows nine tenths).
                    if (messageTimer > 20) {
                        offsetX = 176 - (engine.font.stringWidth(engine.areaName) + 10) * (10 - messageTimer % 10) / 10;
                    } else if (messageTimer >= 10) {
                        offsetX = 176 - (engine.font.stringWidth(engine.areaName) + 10);
                    } else {
                        offsetX = 176 - (engine.font.stringWidth(engine.areaName) + 10) * (messageTimer % 10) / 10;
                    }
                    engine.drawLabel(g, engine.areaName, offsetX + 5, 5, engine.font.stringWidth(engine.areaName),
                            engine.font.getHeight(), 0xFFFFFF);
                }
                drawIngameUI(g);
                break;
            }
            case 0x100:
                softKeyAction = -2;
                break;
            case 0x200:
                softKeyAction = -1;
                GameView.fillScreen(g, 0);
                engine.drawOutlinedText(g, "Loading", 88, 96, 0xFF0000, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0x300:
                drawStatusPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the open submenu over the field or battle: the menu panels with money, the load
     * question, the item, equip, shop and spell panels, or the wipe.
     */
    public void drawIngameUI(Graphics g) {
        switch (state & 0xf0) {
            case 0x10:
                engine.drawChoiceBox(g, GameConstants.MENU_PANELS[panel], cursor, 10, 10, 0x00FF00, 0x484848, 0xFF0000);
                engine.drawLabel(g, engine.texts[48] + money, 86, 10, 80, 24, 0x00FF00);
                break;
            case 0x20:
                engine.drawLabel(g, engine.texts[44], 10, 10, 80, 24, 0x00FF00);
                engine.drawLabel(g, engine.texts[16], 25, 46, 20, 24, choice == 0 ? 0x00FF00 : 0xFF0000);
                engine.drawLabel(g, engine.texts[17], 65, 46, 20, 24, choice == 1 ? 0x00FF00 : 0xFF0000);
                break;
            case 0x30:
                drawItemPanel(g, 1);
                break;
            case 0x40:
                drawItemPanel(g, 0);
                break;
            case 0x50:
                drawEquipPanel(g);
                break;
            case 0x60:
            case 0x70:
            case 0x80:
                drawShopPanel(g, 1);
                break;
            case 0x90:
            case 0xA0:
                drawShopPanel(g, 0);
                break;
            case 0xB0:
                drawMagicPanel(g);
                break;
            // Wipe: two bars grow from the top and bottom by 104 * frameIndex / maxFrames px, 52
            // px each at frame 5 and 104 at frame 10.
            case 0xC0:
                GameView.fillBar(g, 0, 0, 0, 176, 104 * frameIndex / maxFrames);
                GameView.fillBar(g, 0, 0, 209 - 104 * frameIndex / maxFrames, 176, 104 * frameIndex / maxFrames);
                break;
            default:
                break;
        }
    }

    /**
     * Shop screen: the three shop options highlighted by savedChoice (0 leads to buying, 1 to
     * selling), the tool list while selling or the stock while buying, money, a price (half price
     * for selling, 0 when no list is open), the description box and, in a confirm, the two answers
     * marked by sideChoice. The checks compare whole field states, so the lists show only in field
     * shops.
     */
    public void drawShopPanel(Graphics g, int n) {
        engine.drawLabel(g, engine.texts[45], 5, 5, 70, 23, savedChoice == 0 ? 0xFF0000 : 0xFFFFFF);
        engine.drawLabel(g, engine.texts[46], 5, 37, 70, 23, savedChoice == 1 ? 0xFF0000 : 0xFFFFFF);
        engine.drawLabel(g, engine.texts[47], 5, 69, 70, 23, savedChoice == 2 ? 0xFF0000 : 0xFFFFFF);
        engine.drawTiledPanel(g, bgImage, 79, 0, 97, 97);
        if (state == 0x1070 || state == 0x1080) {
            drawToolList(g, 2, 80, 3, 96, 4);
        }
        if (state == 0x1090 || state == 0x10A0) {
            drawShopList(g, 2, 80, 3, 96, 4);
        }
        engine.drawLabel(g, engine.texts[48] + money, 5, 101, 70, 22, 0xFFFFFF);
        if (state != 0x1070 && state != 0x1080) {
            if (state != 0x1090 && state != 0x10A0) {
                engine.drawLabel(g, engine.texts[49] + "0", 84, 101, 87, 22, 0xFFFFFF);
            } else {
                engine.drawLabel(g, engine.texts[49] + engine.sprites[itemList[listSelect]].price, 84, 101, 87, 22,
                        0xFFFFFF);
            }
        } else {
            engine.drawLabel(g, engine.texts[49] + (engine.sprites[toolList[listSelect][0]].price >> 1), 84, 101, 87,
                    22, 0xFFFFFF);
        }
        engine.drawTiledPanel(g, bgImage, 0, 154, 176, 55);
        engine.drawDialog(g);
        if (state == 0x1080 || state == 0x10A0) {
            if (sideChoice == 0) {
                g.setColor(0xFF0000);
                g.drawString("[" + engine.texts[16] + "]", 101, 181, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString(engine.texts[16], 101, 181, Graphics.TOP | Graphics.HCENTER);
            }
            if (sideChoice == 1) {
                g.setColor(0xFF0000);
                g.drawString("[" + engine.texts[17] + "]", 131, 181, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.setColor(0xFFFFFF);
                g.drawString(engine.texts[17], 131, 181, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws up to rows stock entries from listOffset, 20 px apart, greying those priced above
     * money (red when selected) and marking an affordable selection in green. It stores rows into
     * GameConstants.visibleRows, which scrollList and reduceTool then use for scrolling.
     */
    public void drawShopList(Graphics g, int num, int left, int top, int width, int rows) {
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 176, 209);
        for (int row = this.listOffset; row < (itemCount - this.listOffset > rows ? rows + this.listOffset : itemCount); row++) {
            if (engine.sprites[itemList[row]].price > money) {
                if (listSelect == row) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0x686868);
                }
            } else if (listSelect == row) {
                g.setColor(0x00FF00);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(engine.sprites[itemList[row]].name, left + 5, (row - this.listOffset) * 20 + top + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
        // Separator lines between the visible rows, one fewer than visibleRows.
        for (int i = 0; i < GameConstants.visibleRows - 1; i++) {
            g.setColor(0xFFFFFF);
            g.drawLine(left + 8, (i + 1) * 20 + top + 4, width + left - 10, (i + 1) * 20 + top + 4);
        }
    }

    /**
     * Same layout for the inventory, with item counts. num picks the greyed entries: 1 greys
     * equipment (type above 0), 0 greys consumables, 2 greys none.
     */
    public void drawToolList(Graphics g, int num, int left, int top, int width, int rows) {
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 176, 209);
        for (int row = this.listOffset; row < (toolCount - this.listOffset > rows ? rows + this.listOffset : toolCount); row++) {
            if (num != 2 && (num == 1 ? engine.sprites[toolList[row][0]].type > 0
                    : engine.sprites[toolList[row][0]].type == 0)) {
                if (listSelect == row) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0x686868);
                }
            } else if (listSelect == row) {
                g.setColor(0x00FF00);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(engine.sprites[toolList[row][0]].name + " " + toolList[row][1], left + 5,
                    (row - this.listOffset) * 20 + top + 5, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < GameConstants.visibleRows - 1; i++) {
            g.setColor(0xFFFFFF);
            g.drawLine(left + 8, (i + 1) * 20 + top + 4, width + left - 10, (i + 1) * 20 + top + 4);
        }
    }

    /**
     * List and description box for the use list (num 1) and the equip list (num 0). engine.text is
     * cleared after drawing, so the description is rebuilt on each frame for the current
     * selection.
     */
    public void drawItemPanel(Graphics g, int num) {
        engine.drawTiledPanel(g, bgImage, 25, 30, 120, 70);
        engine.drawTiledPanel(g, bgImage, 25, 99, 120, 55);
        drawToolList(g, num, 25, 30, 120, 3);
        // The description is set only while the selected row holds items.
        if (toolList[listSelect][1] > 0) {
            engine.setDialog(engine.sprites[toolList[listSelect][0]].text, 25, 98, 140,
                    (engine.font.getHeight() + 8) * 2, false);
        }
        engine.drawDialog(g);
        engine.text = null;
    }

    /**
     * Spell list that greys spells above the hero's level, with the same row layout and the same
     * visibleRows side effect.
     */
    public void drawMagicList(Graphics g, int left, int top, int width, int rows) {
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 176, 209);
        for (int row = this.listOffset; row < (engine.scriptCount - this.listOffset > rows ? rows + this.listOffset
                : engine.scriptCount); row++) {
            if (hero.level < engine.scripts[row].requiredLevel) {
                if (listSelect == row) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0x686868);
                }
            } else if (listSelect == row) {
                g.setColor(0x00FF00);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(engine.scripts[row].name, left + 5, (row - this.listOffset) * 20 + top + 5,
                    Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < GameConstants.visibleRows - 1; i++) {
            g.setColor(0xFFFFFF);
            g.drawLine(left + 8, (i + 1) * 20 + top + 4, width + left - 10, (i + 1) * 20 + top + 4);
        }
    }

    public void drawMagicPanel(Graphics g) {
        engine.drawTiledPanel(g, bgImage, 25, 30, 120, 70);
        engine.drawTiledPanel(g, bgImage, 25, 99, 120, 55);
        drawMagicList(g, 25, 30, 120, 3);
        engine.setDialog(engine.scripts[listSelect].description, 25, 98, 140, (engine.font.getHeight() + 8) * 2, false);
        engine.drawDialog(g);
        engine.text = null;
    }

    /**
     * Page 0 shows the stats, with exp as current / next, where the next threshold is expBase + 16
     * + 126 * (level - 1) / 10 as in the level-up loop, plus the battle figure. Page 1 lists
     * equipment slots 6, 2, 1, 3, 4, 5 with each item's describe text.
     */
    public void drawStatusPanel(Graphics g) {
        engine.drawTiledPanel(g, bgImage, 0, 0, 176, 209);
        g.setColor(0xFFFFFF);
        if (statusPage == 0) {
            g.drawString(engine.texts[30] + hero.exp + "/" + (hero.expBase + 16 + 126 * (hero.level - 1) / 10), 65, 35,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[31] + hero.currentHp + "/" + hero.maxHp, 65, 55, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[32] + hero.mp + "/" + hero.maxMp, 65, 75, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[33] + hero.attack, 25, 95, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[34] + hero.defense, 105, 95, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[35] + hero.magicPower, 25, 115, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[36] + hero.accuracy, 105, 115, Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[37] + hero.level, 25, 135, Graphics.TOP | Graphics.LEFT);
            engine.drawSprite(g, 40, 60, engine.actors[1].sheet, engine.actors[1].frame, engine.actors[1].frameData);
        } else {
            g.drawString(engine.texts[38] + engine.sprites[hero.equipSlot6].describe(6), 15, 35,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[39] + engine.sprites[hero.equipSlot2].describe(2), 15, 55,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[40] + engine.sprites[hero.equipSlot1].describe(1), 15, 75,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[41] + engine.sprites[hero.equipSlot3].describe(3), 15, 95,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[42] + engine.sprites[hero.equipSlot4].describe(4), 15, 115,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(engine.texts[43] + engine.sprites[hero.equipSlot5].describe(5), 15, 135,
                    Graphics.TOP | Graphics.LEFT);
        }
        engine.drawHorizontalArrow(g, 41, 179, 0, 0xFF0000);
        engine.drawHorizontalArrow(g, 125, 179, 1, 0xFF0000);
    }

    /**
     * Equip preview: the current stats, then each stat as it would be with the selected item,
     * worked out as item bonus + current value - bonus of the item now in that slot. Attack 50
     * with a +10 item worn and a +15 item selected shows 55 with an up arrow. Magic power has no
     * preview.
     */
    public void drawEquipPanel(Graphics g) {
        engine.drawTiledPanel(g, bgImage, 0, 0, 176, 209);
        g.setColor(0xFFFFFF);
        g.drawString(engine.texts[31] + hero.maxHp, 70, 35, Graphics.TOP | Graphics.LEFT);
        g.drawString(engine.texts[32] + hero.maxMp, 70, 55, Graphics.TOP | Graphics.LEFT);
        g.drawString(engine.texts[33] + hero.attack, 70, 75, Graphics.TOP | Graphics.LEFT);
        g.drawString(engine.texts[34] + hero.defense, 70, 95, Graphics.TOP | Graphics.LEFT);
        g.drawString(engine.texts[35] + hero.magicPower, 70, 115, Graphics.TOP | Graphics.LEFT);
        g.drawString(engine.texts[36] + hero.accuracy, 70, 135, Graphics.TOP | Graphics.LEFT);
        drawStatDelta(g, engine.sprites[toolList[listSelect][0]].maxHpBonus + hero.maxHp
                - equipBonus(engine.sprites[toolList[listSelect][0]].type, 4), hero.maxHp, 130, 35);
        drawStatDelta(g, engine.sprites[toolList[listSelect][0]].maxMpBonus + hero.maxMp
                - equipBonus(engine.sprites[toolList[listSelect][0]].type, 3), hero.maxMp, 130, 55);
        drawStatDelta(g, engine.sprites[toolList[listSelect][0]].attackBonus + hero.attack
                - equipBonus(engine.sprites[toolList[listSelect][0]].type, 0), hero.attack, 130, 75);
        drawStatDelta(g, engine.sprites[toolList[listSelect][0]].defenseBonus + hero.defense
                - equipBonus(engine.sprites[toolList[listSelect][0]].type, 1), hero.defense, 130, 95);
        drawStatDelta(g, engine.sprites[toolList[listSelect][0]].accuracyBonus + hero.accuracy
                - equipBonus(engine.sprites[toolList[listSelect][0]].type, 2), hero.accuracy, 130, 135);
        g.setColor(0xFFFFFF);
        g.drawString(equippedName(engine.sprites[toolList[listSelect][0]].type), 37, 95,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u2193", 37, 115, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x00FF00);
        g.drawString(engine.sprites[toolList[listSelect][0]].name, 37, 135, Graphics.TOP | Graphics.HCENTER);
        engine.drawSprite(g, 40, 60, engine.actors[1].sheet, engine.actors[1].frame, engine.actors[1].frameData);
    }

    /**
     * Puts item other into slot type (1 to 6), takes one of the selected tool from the inventory,
     * and returns the previous item to the inventory when its sprite type is above 0. reduceTool
     * runs before addTool, so the selected row shrinks before the old item is added back.
     */
    public void equipItem(byte type, byte other) {
        byte previous = 0;
        switch (type) {
            case 1:
                previous = hero.equipSlot1;
                hero.equipSlot1 = other;
                break;
            case 2:
                previous = hero.equipSlot2;
                hero.equipSlot2 = other;
                break;
            case 3:
                previous = hero.equipSlot3;
                hero.equipSlot3 = other;
                break;
            case 4:
                previous = hero.equipSlot4;
                hero.equipSlot4 = other;
                break;
            case 5:
                previous = hero.equipSlot5;
                hero.equipSlot5 = other;
                break;
            case 6:
                previous = hero.equipSlot6;
                hero.equipSlot6 = other;
                break;
            default:
                break;
        }
        reduceTool(listSelect, 1);
        if (engine.sprites[previous].type > 0) {
            addTool(previous, 1);
        }
    }

    /**
     * Takes quantity from row index. When the count reaches 0, the later rows shift up and
     * toolCount drops; if the end of the list is in view, the selection and offset also step back
     * one, clamped at 0. listCount follows toolCount.
     */
    public void reduceTool(int index, int quantity) {
        toolList[index][1] -= quantity;
        if (toolList[index][1] <= 0) {
            for (int k = index; k < toolCount - 1; k++) {
                toolList[k][0] = toolList[k + 1][0];
                toolList[k][1] = toolList[k + 1][1];
            }
            if (toolCount - listOffset <= GameConstants.visibleRows) {
                listSelect--;
                listOffset--;
                if (listSelect < 0) {
                    listSelect = 0;
                }
                if (listOffset < 0) {
                    listOffset = 0;
                }
            }
            toolCount--;
        }
        listCount = toolCount;
    }

    /**
     * Adds to the row that already holds itemId, capped at 99 per row; otherwise appends a new row
     * when amount is positive.
     */
    public void addTool(byte itemId, int amount) {
        for (int i = 0; i < toolCount; i++) {
            if (toolList[i][0] == itemId) {
                toolList[i][1] += amount;
                if (toolList[i][1] > 99) {
                    toolList[i][1] = 99;
                }
                return;
            }
        }
        if (toolCount < 51 && amount > 0) {
            toolList[toolCount][0] = itemId;
            toolList[toolCount][1] = amount;
            toolCount++;
            listCount = toolCount;
        }
    }

    /**
     * Rebuilds the projectile slots for a newly chosen spell during a battle, keeping the sheet of
     * the first magic slot. The count and mode follow the same pattern rule as the battle setup.
     * The spell's animation is read into that index, its sheet image is reloaded, and the first
     * projectile is set to action 0.
     */
    public void spawnMagic() {
        int sheet = engine.actors[firstMagicSlot].sheet;
        if (engine.scripts[engine.magicIndex].pattern == 3) {
            magicSlotCount = 12;
        } else if (engine.scripts[engine.magicIndex].pattern == 5) {
            magicSlotCount = 10;
        } else if (engine.scripts[engine.magicIndex].pattern == 2) {
            magicSlotCount = 7;
        } else {
            magicSlotCount = 1;
        }
        for (int m = firstMagicSlot; m < firstMagicSlot + magicSlotCount; m++) {
            engine.actors[m] = new Actor((short) (51 + engine.magicIndex));
            engine.actors[m].mode = engine.scripts[engine.magicIndex].pattern;
            engine.actors[m].sheet = sheet;
        }
        engine.pageCount--;
        for (int j = 0; j < GameConstants.ACTOR_KINDS.length; j++) {
            if (GameConstants.ACTOR_KINDS[j] == 51 + engine.magicIndex) {
                InputStream input = getClass().getResourceAsStream("anj/" + GameConstants.ACTOR_NAMES[j] + ".anj");
                System.out.println("magic anj - " + GameConstants.ACTOR_NAMES[j]);
                engine.readActor(input, sheet);
                break;
            }
        }
        engine.sheets[engine.sheetIndex[sheet]] = engine.imageStore.load(engine.sheetNames[engine.sheetIndex[sheet]]);
        System.out.println("magic name - " + engine.sheetNames[engine.sheetIndex[sheet]]);
        engine.setActor(firstMagicSlot, 0);
    }

    /**
     * Name of the item in slot 1 to 6, or texts[50] when the slot holds 0; other slot numbers give
     * null.
     */
    public String equippedName(int slot) {
        switch (slot) {
            case 1:
                return hero.equipSlot1 > 0 ? engine.sprites[hero.equipSlot1].name : engine.texts[50];
            case 2:
                return hero.equipSlot2 > 0 ? engine.sprites[hero.equipSlot2].name : engine.texts[50];
            case 3:
                return hero.equipSlot3 > 0 ? engine.sprites[hero.equipSlot3].name : engine.texts[50];
            case 4:
                return hero.equipSlot4 > 0 ? engine.sprites[hero.equipSlot4].name : engine.texts[50];
            case 5:
                return hero.equipSlot5 > 0 ? engine.sprites[hero.equipSlot5].name : engine.texts[50];
            case 6:
                return hero.equipSlot6 > 0 ? engine.sprites[hero.equipSlot6].name : engine.texts[50];
            default:
                return null;
        }
    }

    /**
     * Draws stat1 with an up arrow in green when it is above stat2, or with a down arrow in red
     * when below; equal values draw nothing.
     */
    public void drawStatDelta(Graphics g, int stat1, int stat2, int x, int y) {
        if (stat1 > stat2) {
            g.setColor(0x00FF00);
            g.drawString("\u2191 " + stat1, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (stat1 < stat2) {
            g.setColor(0xFF0000);
            g.drawString("\u2193 " + stat1, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Rebuilds the derived stats as base value plus the bonuses of the equipped items; magicPower
     * gets no item bonus. Only mp is clamped to the new maximum. It must run after any change to
     * base stats or equipment, as the game-data load, level-ups and equipping do.
     */
    public void recalcStats() {
        hero.defense = hero.baseDefense;
        hero.attack = hero.baseAttack;
        hero.accuracy = hero.baseAccuracy;
        hero.maxMp = hero.baseMaxMp;
        hero.magicPower = hero.baseMagicPower;
        hero.maxHp = hero.baseMaxHp;
        for (int x = 0; x < 7; x++) {
            hero.attack += equipBonus(x, 0);
            hero.defense += equipBonus(x, 1);
            hero.accuracy += equipBonus(x, 2);
            hero.maxMp += equipBonus(x, 3);
            hero.maxHp += equipBonus(x, 4);
        }
        if (hero.maxMp < hero.mp) {
            hero.mp = hero.maxMp;
        }
    }

    /**
     * Bonus of the item in slot num for stat value: 0 attack, 1 defense, 2 accuracy, 3 max mp, 4
     * max hp. Items of type 0 give 0, and a slot number outside 1 to 6 reads item 0.
     */
    private int equipBonus(int num, int value) {
        byte equipped = 0;
        switch (num) {
            case 1:
                equipped = hero.equipSlot1;
                break;
            case 2:
                equipped = hero.equipSlot2;
                break;
            case 3:
                equipped = hero.equipSlot3;
                break;
            case 4:
                equipped = hero.equipSlot4;
                break;
            case 5:
                equipped = hero.equipSlot5;
                break;
            case 6:
                equipped = hero.equipSlot6;
                break;
            default:
                break;
        }
        if (engine.sprites[equipped].type > 0) {
            switch (value) {
                case 0:
                    return engine.sprites[equipped].attackBonus;
                case 1:
                    return engine.sprites[equipped].defenseBonus;
                case 2:
                    return engine.sprites[equipped].accuracyBonus;
                case 3:
                    return engine.sprites[equipped].maxMpBonus;
                case 4:
                    return engine.sprites[equipped].maxHpBonus;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * For an enemy in aiState 0: within 80 px of the hero it targets the hero's x and gets ready
     * (aiState 1). Otherwise, when randomInt(5) is 0, it picks a wander point randomInt(50) + 30
     * px to either side and walks there (aiState 3); otherwise it stays idle. targetX is clamped
     * to 10..240, the same bounds units are kept in.
     */
    public void chooseEnemyTarget(int unit) {
        if (Math.abs(engine.actors[1].x - engine.actors[unit].x) < 80) {
            engine.actors[unit].targetX = engine.actors[1].x;
            engine.actors[unit].aiState = 1;
        } else if (engine.randomInt(5) == 0) {
            if (engine.randomInt(2) == 0) {
                engine.actors[unit].targetX = engine.randomInt(50) + 30 + engine.actors[unit].x;
            } else {
                engine.actors[unit].targetX = -engine.randomInt(50) - 30 + engine.actors[unit].x;
            }
            engine.actors[unit].aiState = 3;
        } else {
            engine.actors[unit].aiState = 0;
        }
        if (engine.actors[unit].targetX < 10) {
            engine.actors[unit].targetX = 10;
        }
        if (engine.actors[unit].targetX > 240) {
            engine.actors[unit].targetX = 240;
        }
    }

    /**
     * Writes the save to record 1 in a fixed order that loadGame reads back field for field: area
     * and position, task progress, level and base stats, equipment (slots 1, 2, 6, 4, 5, 3),
     * money, inventory rows, task counters 10 to 99, spell, puzzle flag, hasPartner and the music
     * setting. Any change here needs the same change in loadGame, or existing saves are read
     * wrongly.
     */
    public void saveGame() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(engine.areaIndex);
            dos.writeInt(hero.x);
            dos.writeInt(hero.y);
            dos.writeInt(lastTask);
            dos.writeInt(taskCount);
            dos.writeInt(hero.level);
            dos.writeInt(hero.baseDefense);
            dos.writeInt(hero.baseAttack);
            dos.writeInt(hero.baseAccuracy);
            dos.writeInt(hero.baseMagicPower);
            dos.writeInt(hero.exp);
            dos.writeInt(hero.expBase);
            dos.writeInt(hero.currentHp);
            dos.writeInt(hero.mp);
            dos.writeInt(hero.baseMaxHp);
            dos.writeInt(hero.baseMaxMp);
            dos.writeByte(hero.equipSlot1);
            dos.writeByte(hero.equipSlot2);
            dos.writeByte(hero.equipSlot6);
            dos.writeByte(hero.equipSlot4);
            dos.writeByte(hero.equipSlot5);
            dos.writeByte(hero.equipSlot3);
            dos.writeInt(money);
            dos.writeInt(toolCount);
            for (int s = 0; s < toolCount; s++) {
                dos.writeInt(toolList[s][0]);
                dos.writeInt(toolList[s][1]);
            }
            // Counters 0 to 9 are not stored.
            for (int s = 10; s < 100; s++) {
                dos.writeByte(engine.taskCounters[s]);
            }
            dos.writeInt(engine.magicIndex);
            dos.writeInt(puzzleSolved ? 1 : 0);
            dos.writeInt(hasPartner);
            dos.writeInt(musicChoice);
            dos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        byte[] data = bos.toByteArray();
        saveStore.write(1, data);
    }

    /**
     * Reads record 1 in saveGame's order into the hero and the engine. It needs hero and
     * engine.taskCounters to exist, which the game-data load sets up before calling it and then
     * follows with recalcStats. areaIndex is narrowed to a byte as it is read.
     */
    public void loadGame() {
        byte[] data = saveStore.read(1);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            engine.areaIndex = (byte) dis.readInt();
            hero.x = dis.readInt();
            hero.y = dis.readInt();
            lastTask = dis.readInt();
            taskCount = dis.readInt();
            hero.level = dis.readInt();
            hero.baseDefense = dis.readInt();
            hero.baseAttack = dis.readInt();
            hero.baseAccuracy = dis.readInt();
            hero.baseMagicPower = dis.readInt();
            hero.exp = dis.readInt();
            hero.expBase = dis.readInt();
            hero.currentHp = dis.readInt();
            hero.mp = dis.readInt();
            hero.baseMaxHp = dis.readInt();
            hero.baseMaxMp = dis.readInt();
            hero.equipSlot1 = dis.readByte();
            hero.equipSlot2 = dis.readByte();
            hero.equipSlot6 = dis.readByte();
            hero.equipSlot4 = dis.readByte();
            hero.equipSlot5 = dis.readByte();
            hero.equipSlot3 = dis.readByte();
            money = dis.readInt();
            toolCount = dis.readInt();
            // Inventory rows are overwritten from the start; rows beyond toolCount keep whatever
            // resetGame left there.
            for (int s = 0; s < toolCount; s++) {
                toolList[s][0] = dis.readInt();
                toolList[s][1] = dis.readInt();
            }
            for (int s = 10; s < 100; s++) {
                engine.taskCounters[s] = dis.readByte();
            }
            engine.magicIndex = dis.readInt();
            puzzleSolved = dis.readInt() == 1;
            hasPartner = dis.readInt();
            musicChoice = dis.readInt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops music while hidden; musicOff 1 marks it as stopped.
     */
    protected void hideNotify() {
        paused = true;
        if (musicOff == 0) {
            musicOff = 1;
            engine.stopMusic();
        }
    }

    /**
     * Music resumes when the setting is on (musicChoice 0). Returning to the plain field or
     * battle view opens the pause menu, unless a popup, a scripted action or the battle slide is
     * running.
     */
    protected void showNotify() {
        paused = false;
        // The track follows the screen: 2 for the field, 3 for battle.
        if (musicChoice == 0) {
            musicOff = 0;
            switch (state & 0xf000) {
                case 0x1000:
                    engine.playMusic(2);
                    break;
                case 0x2000:
                    engine.playMusic(3);
                    break;
                default:
                    break;
            }
        }
        if (state == 0x1000 && engine.mode == 0 && subState != 1) {
            state = 0x1010;
        } else {
            if (state != 0x2000 || engine.mode != 0 || panning) {
                return;
            }
            state = 0x2010;
        }
        softKeyAction = 2;
    }

    /**
     * Game loop: each frame calls update and then yields until 100 ms have passed since the frame
     * began, giving at most 10 frames per second; an update that takes longer just makes a longer
     * frame. While paused, the loop keeps spinning without updating.
     */
    public void run() {
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                update();
                while (System.currentTimeMillis() - frameStartTime < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    public void clearFrame() {}
}
