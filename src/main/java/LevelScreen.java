/*
 * Runs one playable level on a MIDP canvas: it loads assets and a level, optionally restoring a
 * save slot, then drives a fixed-rate loop that updates a state machine, moves the camera, runs
 * scripted sequences and paints the board with overlays. Key callbacks only set boolean flags;
 * updateState reads and clears them once per frame, and paint draws whatever the current state
 * value selects. Scripts are integer rows handed to actors and props and resumed whenever every
 * unit is idle or a speech line is dismissed. Static flags and inventories hold progress that
 * saveGame and loadGame write to and read from a fixed-layout save record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The state field drives both updateState and paint: 0 free movement, 2 prop action ring, 3 actor
 * action ring, 4 while an inventory dialog is open, 5 loading screen, 6 script running, 7 speech
 * line shown, 8 choice menu, 9 chosen line spoken, 10 black-bar transition, 12 pause menu, 14
 * leave the level loop.
 */
public final class LevelScreen extends BaseScreen {
    /**
     * Both are refreshed from TileMap.tileWidth in startLevel; tileSize is the distance limit used
     * by the prop ring's proximity test.
     */
    public static int tileSize = 1;
    public static int tileSpan = 1;
    /**
     * One hundred progress bytes; index 0 selects the inventory row in use and index 33 selects
     * the pause-menu status text, while script ops 13, 16, 18 and 19 write into this array.
     */
    public static byte[] flags;
    /**
     * Three rows, indexed by flags[0]; initBuffers makes rows 50 wide, but a save-slot load
     * rebuilds them as wide as the item sprite frame count so that save and load read the same
     * number of entries.
     */
    public static boolean[][] inventories;
    private TileMap board;
    /**
     * Always points at actors[heroIndex] once actors exist; selectHero keeps the two in step.
     */
    public MapSprite hero;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keySelect;
    private boolean keySoftLeft;
    private boolean keySoftRight;
    /**
     * Frames of screen shake left; updateState only decrements while it is above 1, so it settles
     * at 1 rather than 0.
     */
    public int shakeFrames;
    public int state;
    /**
     * Set to 0 by initAssets and resetLevel and to 2 when the player quits from the pause menu.
     */
    public int outcome;
    /**
     * State to return to after a transition, speech or talk line; each of those entry points
     * overwrites it.
     */
    public int previousState;
    public int levelId;
    public int[] actorColors;
    public MapSprite[] props;
    public MapSprite[] actors;
    public String message;
    /**
     * Index into props of the prop the hero faces, or -1; it and selectedIndex are never both set,
     * because finding a nearby actor clears it.
     */
    public int targetIndex;
    public String hintText;
    /**
     * Index into actors of the actor found nearest the hero, or -1 when there is none.
     */
    public int selectedIndex;
    /**
     * Highlighted ring entry: 1 to 4 in the prop ring (left, right, up, down keys) and 3, 5, 6 in
     * the actor ring (up, right, left keys); 0 means nothing is chosen.
     */
    public int menuChoice;
    public LevelLoader controller;
    public int loadProgress;
    public static LevelScreen instance;
    /**
     * Actor the camera follows during states 6 and 7, or -1; script op 6 sets it and pan ops 4 and
     * 5 clear it.
     */
    public int pendingIndex;
    /**
     * Each row is kind, op, index, a, b: kind 0 queues a command on actors[index], kind 1 on
     * props[index], kind 2 runs a screen-level op.
     */
    public int[][] script;
    public int scriptPos;
    public String[] texts;
    public String pendingText;
    public int actorIndex;
    /**
     * Listener of the current speech line; any value of 100 or more means nobody is addressed.
     */
    public int targetActorIndex;
    /**
     * View origin saved by startShake; paint restores the viewport to it while shakeFrames is
     * above zero.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Stored by startChoice and passed to controller.runChoice when the chosen line is dismissed.
     */
    public int choiceAction;
    public int choiceResult;
    /**
     * propTexts maps a prop index to an entry of texts, and actorNames maps an actor index to a
     * string in block 1; script op 15 rewrites propTexts at run time.
     */
    public int[] propTexts;
    public int[] actorNames;
    public int heroIndex;
    /**
     * Milliseconds of script pause; while positive, updateState does nothing and runLogic
     * subtracts each frame's time.
     */
    public int waitMillis;
    public String musicName;
    public boolean fromSave;
    public IbsImage hud;
    private IbsImage gameIcons;
    private IbsImage itemSprites;
    private IbsImage iconSprites;
    /**
     * Only barSlots' length is read; barHeights holds the current height of each of the ten black
     * bars.
     */
    private int[] barSlots;
    private int[] barHeights;
    private boolean shrinking;
    private boolean growing;
    /**
     * Both equal one tenth of the screen height, so ten bars of barMax pixels cover the screen
     * from the board origin down.
     */
    private int barUnit;
    private int barMax;

    /**
     * Sets up the screen in loading state 5 and registers it as the static instance; the level
     * itself is built later by runLogic through loadLevel, so board, actors and props stay null
     * until then.
     */
    public LevelScreen(int level, boolean fromSave) throws Exception {
        targetIndex = -1;
        selectedIndex = -1;
        menuChoice = 0;
        levelId = level;
        this.fromSave = fromSave;
        instance = this;
        active = true;
        state = 5;
        initAssets();
    }

    /**
     * Builds the level and advances loadProgress in steps, repainting after each step so the
     * loading bar in paint moves. When fromSave is true, levelId is treated as a save slot and the
     * real level number is read from it first.
     */
    public final void loadLevel() throws Exception {
        loadProgress = 0;
        gameIcons = new IbsImage("gicons.is");
        if (fromSave) {
            // levelId holds the save slot here; the level itself is read from that slot
            int saveSlot = levelId;
            // Reads only the title and level byte, so the right level can be built before the full
            // saved state is applied to it.
            levelId = this.readSavedLevel(levelId);
            // startLevel has to run before loadGame, which writes into the actors, props and board
            // that startLevel sets up.
            this.startLevel(levelId);
            flags = new byte[100];
            // Rows are rebuilt as wide as the item sprite frame count because loadGame reads
            // exactly that many booleans per row.
            inventories = new boolean[3][itemSprites.getFrameCount()];
            loadProgress = 96;
            flushScreen();
            ResourceLoader.sleep(10L);
            // Applies the saved flags, inventories, unit states, hero choice and view onto the
            // freshly built level.
            this.loadGame(saveSlot);
            instance.loadProgress = 98;
            instance.flushScreen();
            ResourceLoader.sleep(10L);
            // Loads the level's own text table, which speech lines, prop messages and choice menus
            // index into.
            texts = BitmapFont.readStringBlock("levtxt.stg", levelId);
            ResourceLoader.playMusic(musicName, true);
            loadProgress = 100;
            flushScreen();
            ResourceLoader.sleep(10L);
        } else {
            this.startLevel(levelId);
            loadProgress = 97;
            flushScreen();
            ResourceLoader.sleep(10L);
            texts = BitmapFont.readStringBlock("levtxt.stg", levelId);
            loadProgress = 98;
            flushScreen();
            ResourceLoader.sleep(10L);
            ResourceLoader.playMusic(musicName, true);
            loadProgress = 100;
            flushScreen();
            ResourceLoader.sleep(10L);
        }

        // Both paths end here with one more repaint at 100 percent before runLogic leaves the
        // loading state.
        loadProgress = 100;
        flushScreen();
        ResourceLoader.sleep(10L);
    }

    /**
     * Gives the shared progress arrays fresh, zeroed storage with 50 inventory columns per row.
     */
    public static final void initBuffers() {
        flags = new byte[100];
        inventories = new boolean[3][50];
    }

    /**
     * Opens the slot's record (named by the slot number as text), skips the title string and
     * returns the level byte that follows it; the rest of the record is left unread.
     */
    public final int readSavedLevel(int slot) throws Exception {
        SaveStore store;
        (store = new SaveStore(new StringBuffer().append("").append(slot).toString())).loadRecord();
        DataInputStream input;
        (input = store.openReader()).readUTF();
        byte level = input.readByte();
        input.close();
        store.saveRecord();
        return level;
    }

    /**
     * Builds the menu label for a save slot: slot 2 with a stored title T yields "2- " followed by
     * T.
     */
    public final String readSaveTitle(int slot) throws Exception {
        SaveStore store;
        (store = new SaveStore(new StringBuffer().append("").append(slot).toString())).loadRecord();
        DataInputStream input = store.openReader();
        String label = new StringBuffer().append(slot).append("- ").append(input.readUTF()).toString();
        input.close();
        store.saveRecord();
        return label;
    }

    /**
     * Reads the record in exactly the order saveGame writes it: title, level byte, 100 flag bytes,
     * inventory booleans, ten actor records, hero index, fifty prop records and three view shorts.
     * Any exception is caught and printed, leaving whatever was already applied in place.
     */
    public final void loadGame(int slot) throws Exception {
        try {
            SaveStore store;
            (store = new SaveStore(new StringBuffer().append("").append(slot).toString())).loadRecord();
            DataInputStream input;
            (input = store.openReader()).readUTF();
            // Overwrites levelId with the stored byte, the same value readSavedLevel returned for
            // this slot.
            this.levelId = input.readByte();

            int index;
            for(index = 0; index < 100; ++index) {
                flags[index] = input.readByte();
            }

            // Row width comes from the item sprite frame count, so it has to match the count used
            // when the record was written.
            for(index = 0; index < 3; ++index) {
                for(int item = 0; item < this.itemSprites.getFrameCount(); ++item) {
                    inventories[index][item] = input.readBoolean();
                }
            }

            // The record always holds ten actor slots; slots beyond the level's actor count are
            // read and dropped so later fields stay aligned.
            for(index = 0; index < 10; ++index) {
                if (index < this.actors.length) {
                    this.actors[index].posX = input.readShort();
                    this.actors[index].posY = input.readShort();
                    this.actors[index].posZ = input.readShort();
                    // Animation id, looping and frozen flags come back in the order saveGame wrote
                    // getAnim, isLooping and isFrozen.
                    this.actors[index].setAnim(input.readByte(), input.readBoolean(), input.readBoolean());
                    this.actors[index].direction = input.readByte();
                    this.actors[index].active = input.readBoolean();
                    this.actors[index].talkable = input.readBoolean();
                } else {
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readByte();
                    input.readBoolean();
                    input.readBoolean();
                    input.readByte();
                    input.readBoolean();
                    input.readBoolean();
                }
            }

            // Restores the hero after the actor positions, so hero points at an already restored
            // actor.
            this.selectHero(input.readByte());

            // The record holds fifty prop slots with the same nine fields as an actor slot; extra
            // slots are skipped the same way.
            for(index = 0; index < 50; ++index) {
                if (index < this.props.length) {
                    this.props[index].posX = input.readShort();
                    this.props[index].posY = input.readShort();
                    this.props[index].posZ = input.readShort();
                    this.props[index].setAnim(input.readByte(), input.readBoolean(), input.readBoolean());
                    this.props[index].direction = input.readByte();
                    this.props[index].active = input.readBoolean();
                    this.props[index].talkable = input.readBoolean();
                } else {
                    input.readShort();
                    input.readShort();
                    input.readShort();
                    input.readByte();
                    input.readBoolean();
                    input.readBoolean();
                    input.readByte();
                    input.readBoolean();
                    input.readBoolean();
                }
            }

            // Moves the view to the stored position; the third stored short is always written as 0
            // by saveGame.
            this.board.moveViewTo(input.readShort(), input.readShort(), input.readShort());
            input.close();
            store.saveRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a fixed-layout record to the given slot and then shows a success or failure message
     * box. Missing actors and props are written as zero-filled slots, so every record has the same
     * length for a given inventory width.
     */
    public final void saveGame(int slot) {
        try {
            SaveStore store;
            (store = new SaveStore(new StringBuffer().append("").append(slot).toString())).loadRecord();
            DataOutputStream output = store.openWriter();
            Date now = new Date();
            Calendar calendar;
            (calendar = Calendar.getInstance()).setTime(now);
            calendar.setTimeZone(TimeZone.getDefault());
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so one is added to store a calendar month.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);
            // The title is a timestamp, year then month and day, then hour, minute and second,
            // with single-digit parts padded: month 3 and minute 5 become 03 and 05, while the
            // year is written as is.
            output.writeUTF(new StringBuffer().append("").append(year).append("/").append(month < 10 ? "0" : "").append(month).append("/").append(day < 10 ? "0" : "").append(day).append(" ").append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "").append(minute).append(":").append(second < 10 ? "0" : "").append(second).toString());
            output.writeByte((byte)this.levelId);

            int index;
            for(index = 0; index < 100; ++index) {
                output.writeByte(flags[index]);
            }

            for(index = 0; index < 3; ++index) {
                for(int item = 0; item < this.itemSprites.getFrameCount(); ++item) {
                    output.writeBoolean(inventories[index][item]);
                }
            }

            // Ten slots are written even when the level has fewer actors, matching the fixed loop
            // in loadGame.
            for(index = 0; index < 10; ++index) {
                output.writeShort(index < this.actors.length ? this.actors[index].posX : 0);
                output.writeShort(index < this.actors.length ? this.actors[index].posY : 0);
                output.writeShort(index < this.actors.length ? this.actors[index].posZ : 0);
                output.writeByte(index < this.actors.length ? this.actors[index].getAnim() : 0);
                output.writeBoolean(index < this.actors.length ? this.actors[index].isLooping() : false);
                output.writeBoolean(index < this.actors.length ? this.actors[index].isFrozen() : false);
                output.writeByte(index < this.actors.length ? this.actors[index].direction : 0);
                output.writeBoolean(index < this.actors.length ? this.actors[index].active : false);
                output.writeBoolean(index < this.actors.length ? this.actors[index].talkable : false);
            }

            // Written between the actor and prop blocks, matching where loadGame reads it to call
            // selectHero.
            output.writeByte(this.heroIndex);

            for(index = 0; index < 50; ++index) {
                output.writeShort(index < this.props.length ? this.props[index].posX : 0);
                output.writeShort(index < this.props.length ? this.props[index].posY : 0);
                output.writeShort(index < this.props.length ? this.props[index].posZ : 0);
                output.writeByte(index < this.props.length ? this.props[index].getAnim() : 0);
                output.writeBoolean(index < this.props.length ? this.props[index].isLooping() : false);
                output.writeBoolean(index < this.props.length ? this.props[index].isFrozen() : false);
                output.writeByte(index < this.props.length ? this.props[index].direction : 0);
                output.writeBoolean(index < this.props.length ? this.props[index].active : false);
                output.writeBoolean(index < this.props.length ? this.props[index].talkable : false);
            }

            // Saves the board's view position; the third value is a placeholder 0 that loadGame
            // passes on to moveViewTo.
            output.writeShort(this.board.viewX);
            output.writeShort(this.board.viewY);
            output.writeShort(0);
            output.close();
            store.saveRecord();
            // String 28 of block 0 is shown on success; the catch below shows string 29 instead,
            // ignoring any error from that box.
            new TextBox(BitmapFont.getString(0, 28), null).execute();
        } catch (Exception e) {
            try {
                new TextBox(BitmapFont.getString(0, 29), null).execute();
            } catch (Exception ignored) {
            }

            e.printStackTrace();
        }
    }

    /**
     * Loads the shared sprite sheets; itemSprites' frame count later sets the inventory width used
     * by save and load.
     */
    public final void initAssets() throws Exception {
        ResourceLoader.init();
        this.itemSprites = ResourceLoader.loadImage("items.is");
        this.iconSprites = ResourceLoader.loadImage("icons.is");
        ResourceLoader.loadImage("bl.is");
        this.outcome = 0;
    }

    /**
     * Rebuilds the level through a new LevelLoader, which returns the board; with a tile width of
     * 16, tileSize becomes 16 and tileSpan 48. The hero is only bound when loadScene has left an
     * actors array.
     */
    public final void startLevel(int level) throws Exception {
        this.state = 5;
        this.active = true;
        tileSize = TileMap.tileWidth;
        tileSpan = TileMap.tileWidth * 3;
        this.controller = new LevelLoader(this);
        this.board = this.controller.loadScene(level);
        this.heroIndex = 0;
        if (this.actors != null) {
            this.hero = this.actors[this.heroIndex];
        }

        flushScreen();
        ResourceLoader.sleep(10L);
        System.gc();
    }

    /**
     * Ends the current level loop by moving to state 14, with the next level id stored and outcome
     * reset to 0.
     */
    public final void resetLevel(int level) {
        this.levelId = level;
        this.state = 14;
        this.outcome = 0;
    }

    /**
     * Drops every reference to level data and images so they can be reclaimed; the screen cannot
     * be painted again until startLevel runs.
     */
    public final void unload() {
        this.texts = null;
        this.controller.clearData();
        this.controller = null;
        this.hud = null;
        this.gameIcons = null;
        this.itemSprites = null;
        this.iconSprites = null;
        ResourceLoader.clearImages();
        this.board.dispose();
        this.board = null;
    }

    /**
     * Whole lifetime of the level: load, start timers, snap the camera to the hero, play the
     * bars-in transition, then loop until state 14 and finish with the bars-out transition.
     */
    public final void runLogic() throws Exception {
        this.active = true;
        flushScreen();
        ResourceLoader.sleep(10L);
        this.loadLevel();
        this.state = 0;
        this.controller.runTimers();
        // Instant camera move so the first frame already shows the hero; later frames pan smoothly
        // through panTo.
        this.centerOn(this.actors[this.heroIndex].posX, this.actors[this.heroIndex].posY, 0);
        this.startBarsIn();

        // One frame: start the frame timer, update, repaint, flush the board, then wait; the 80
        // passed to waitFrame sets the frame pacing.
        do {
            ResourceLoader.startTimer();
            this.updateState();
            this.flushScreen();
            this.board.flush();
            ResourceLoader.waitFrame(80);
            // waitMillis can go below zero here; updateState only checks that it is no longer
            // positive.
            if (this.waitMillis > 0) {
                this.waitMillis -= ResourceLoader.frameTime();
            }
        } while(this.state != 14);

        // Switches to state 10 with previousState 14, so the growing bars cover the screen before
        // the method returns.
        this.startBarsOut();

        // Runs until paint reports the bars fully grown or the player skips with select or the
        // right soft key; repaints stop as soon as growing is false.
        do {
            ResourceLoader.startTimer();
            this.updateState();
            if (this.growing) {
                this.flushScreen();
            }

            this.board.flush();
            ResourceLoader.waitFrame(80);
        } while(this.growing);

    }

    /**
     * Starts the opening transition: all ten bars begin at full height and paint shrinks them.
     * With a 320-pixel screen, barUnit and barMax are 32; the state before the transition is saved
     * so case 10 can return to it.
     */
    public final void startBarsIn() throws Exception {
        this.shrinking = true;
        this.barSlots = new int[10];
        this.barHeights = new int[10];
        this.barUnit = GameCanvas.screenHeight / 10;
        this.barMax = this.barUnit;

        for(int index = 0; index < this.barHeights.length; ++index) {
            this.barHeights[index] = this.barMax;
        }

        this.board.update();
        this.previousState = this.state;
        this.state = 10;
        this.shrinking = true;
    }

    /**
     * Starts the closing transition: bars begin at height 0 and paint grows them until the last
     * reaches barMax.
     */
    public final void startBarsOut() throws Exception {
        this.barSlots = new int[10];
        this.barHeights = new int[10];
        this.barUnit = GameCanvas.screenHeight / 10;
        this.barMax = this.barUnit;

        for(int index = 0; index < this.barHeights.length; ++index) {
            this.barHeights[index] = 0;
        }

        this.board.update();
        this.previousState = this.state;
        this.state = 10;
        this.growing = true;
    }

    /**
     * Saves the current view origin so paint can put the viewport back after each jittered frame.
     */
    public final void startShake(int frames) {
        this.shakeFrames = frames;
        this.cameraX = this.board.originX;
        this.cameraY = this.board.originY;
    }

    /**
     * Advances the game by one frame according to state. Nothing happens while a script wait is
     * running, and states 8, 12 and 4 do their work inside modal menus opened elsewhere.
     */
    public final void updateState() throws Exception {
        // The highlight is hidden every frame and shown again only when case 0 finds a talkable
        // prop or a nearby actor.
        this.board.setHighlightVisible(false);
        if (this.waitMillis <= 0) {
            // shake the view while frames remain
            if (this.shakeFrames > 1) {
                --this.shakeFrames;
                // Each shaking frame moves the viewport by a random offset from
                // ResourceLoader.random, bounded by -1..1 horizontally and -3..3 vertically;
                // startShake(5) gives four jittered frames, from 5 down to 1.
                this.board.setViewport(this.board.originX + ResourceLoader.random(-1, 1), this.board.originY + ResourceLoader.random(-3, 3), this.board.viewWidth, this.board.viewHeight);
            }

            switch (this.state) {
                // Free movement: walk, update the board, pan toward the hero, then find what the
                // hero can interact with.
                case 0:
                    this.walkHero();
                    this.board.update();
                    this.panTo(this.hero.posX, this.hero.posY, this.hero.posZ);
                    // A nearby actor takes priority; a facing prop is only looked for when no
                    // actor is found.
                    this.selectedIndex = this.board.findNearest(this.heroIndex);
                    if (this.selectedIndex == -1) {
                        this.targetIndex = this.controller.findFacingProp(this.heroIndex);
                        if (this.targetIndex >= 0) {
                            // A non-talkable prop keeps targetIndex but gets no highlight and
                            // leaves message unchanged.
                            if (this.props[this.targetIndex].talkable) {
                                this.message = this.texts[this.propTexts[this.targetIndex]];
                                this.board.setHighlightVisible(true);
                                this.board.setHighlight(this.props[this.targetIndex].posX, this.props[this.targetIndex].posY, this.props[this.targetIndex].posZ + this.props[this.targetIndex].height / 2);
                            }
                        } else {
                            this.message = "";
                        }
                    } else {
                        this.targetIndex = -1;
                        this.message = "";
                        // Actor names come from string block 1; paint shows this text at the top
                        // while selectedIndex is set.
                        this.hintText = BitmapFont.getString(1, this.actorNames[this.selectedIndex]);
                        this.board.setHighlightVisible(true);
                        this.board.setHighlight(this.actors[this.selectedIndex].posX, this.actors[this.selectedIndex].posY, this.actors[this.selectedIndex].posZ + this.actors[this.selectedIndex].height / 2);
                    }

                    // Select stops the hero and clears all direction keys so walking does not
                    // resume when the ring closes.
                    if (this.keySelect) {
                        this.hero.stop();
                        this.keySelect = false;
                        this.keyRight = false;
                        this.keyLeft = false;
                        this.keyUp = false;
                        this.keyDown = false;
                        // Props for which the controller reports direct action skip the ring and
                        // run prop action 1 at once.
                        if (this.targetIndex != -1 && this.controller.actsDirectly(this.targetIndex)) {
                            this.controller.runPropAction(1, this.targetIndex, 0);
                        } else {
                            if (this.selectedIndex >= 0) {
                                this.state = 3;
                            }

                            if (this.targetIndex >= 0) {
                                this.state = 2;
                            }
                        }
                    }

                    // Pause menu loop: entries 1 to 3 leave state at 12, so the menu opens again
                    // after a status view, save or sound change; only resume, quit or cancel end
                    // the loop.
                    if (this.keySoftLeft) {
                        do {
                            this.state = 12;
                            this.keySoftLeft = false;
                            TextMenu pauseMenu;
                            (pauseMenu = new TextMenu(new byte[]{15, 14, 16, 17, 18}, 5, null, 0, null)).execute();
                            int pauseChoice = pauseMenu.getSelectedIndex();
                            pauseMenu.dispose();
                            switch (pauseChoice) {
                                case 0:
                                    this.state = 0;
                                    break;
                                case 1:
                                    // The status text shown is string flags[33] of block 4, a
                                    // value set by script op 13.
                                    new TextBox(BitmapFont.getString(4, flags[33]), null).execute();
                                    break;
                                case 2:
                                    // Titles of all four slots are read so the player can see what
                                    // each slot holds before overwriting it.
                                    String[] saveTitles = new String[4];

                                    for(int slot = 0; slot < 4; ++slot) {
                                        saveTitles[slot] = this.readSaveTitle(slot);
                                    }

                                    TextMenu saveMenu;
                                    (saveMenu = new TextMenu(saveTitles, 5, BitmapFont.getString(0, 16), 0, null)).execute();
                                    int saveSlot = saveMenu.getSelectedIndex();
                                    saveMenu.dispose();
                                    // A negative index means the save menu was cancelled, and
                                    // nothing is written.
                                    if (saveSlot >= 0) {
                                        this.saveGame(saveSlot);
                                    }
                                    break;
                                case 3:
                                    TextMenu soundMenu;
                                    (soundMenu = new TextMenu(new byte[]{12, 13}, 2, BitmapFont.getString(0, 2), 0, null)).execute();
                                    switch (soundMenu.getSelectedIndex()) {
                                        case 0:
                                            ResourceLoader.setSoundEnabled(true);
                                            // Music restarts only after sound is enabled, so the
                                            // current level's track resumes.
                                            ResourceLoader.playMusic(this.musicName, true);
                                            break;
                                        case 1:
                                            ResourceLoader.stopMusic();
                                            ResourceLoader.setSoundEnabled(false);
                                            break;
                                        default:
                                            break;
                                    }

                                    soundMenu.dispose();
                                    break;
                                case 4:
                                    // Quitting ends the main loop with outcome 2.
                                    this.state = 14;
                                    this.outcome = 2;
                                    break;
                                default:
                                    this.state = 0;
                            }
                        } while(this.state == 12);
                    }

                    // Opens the inventory in a mode picked by what the hero is next to: 1 for an
                    // actor, 2 for a prop, 0 for neither. State 4 covers the time the dialog is
                    // open.
                    if (this.keySoftRight) {
                        this.state = 4;
                        this.keySoftRight = false;
                        if (this.selectedIndex != -1) {
                            InventoryScreen itemDialog;
                            (itemDialog = new InventoryScreen(inventories[flags[0]], 1, this.hintText)).execute();
                            if (itemDialog.getResultType() == 3) {
                                int selection;
                                if ((selection = itemDialog.getSelectedItem()) != -1) {
                                    this.state = 3;
                                    // Using an item on an actor: state 3 routes issueOrder to the
                                    // actor, and order 6 becomes actor command 2 with the item as
                                    // argument.
                                    this.issueOrder(6, selection);
                                } else {
                                    this.state = 0;
                                }
                            } else {
                                this.state = 0;
                            }
                        } else if (this.targetIndex != -1) {
                            InventoryScreen targetDialog;
                            (targetDialog = new InventoryScreen(inventories[flags[0]], 2, this.message)).execute();
                            if (targetDialog.getResultType() == 2) {
                                int selection;
                                if ((selection = targetDialog.getSelectedItem()) != -1) {
                                    this.state = 2;
                                    // Using an item on a prop: state 2 routes to the prop, and
                                    // order 8 becomes prop command 4 with the item as argument.
                                    this.issueOrder(8, selection);
                                } else {
                                    this.state = 0;
                                }
                            } else {
                                this.state = 0;
                            }
                        } else {
                            new InventoryScreen(inventories[flags[0]], 0, null).execute();
                            this.state = 0;
                        }
                        // Returns early so no more of this frame's update runs after the dialog.
                        return;
                    }
                    break;
                // Prop ring: direction keys only choose an entry, which paint highlights; select
                // carries it out.
                case 2:
                    if (this.keyUp) {
                        this.menuChoice = 3;
                    }

                    if (this.keyDown) {
                        this.menuChoice = 4;
                    }

                    if (this.keyLeft) {
                        this.menuChoice = 1;
                    }

                    if (this.keyRight) {
                        this.menuChoice = 2;
                    }

                    if (this.keySelect) {
                        this.keySelect = false;
                        this.keyRight = false;
                        this.keyLeft = false;
                        this.keyUp = false;
                        this.keyDown = false;
                        this.keySoftRight = false;
                        this.keySoftLeft = false;
                        switch (this.menuChoice) {
                            case 1:
                                // only acts when the hero stands next to the target
                                if (Math.abs(this.hero.posX - this.props[this.targetIndex].posX) - this.props[this.targetIndex].width / 2 < tileSize && Math.abs(this.hero.posY - this.props[this.targetIndex].posY) - this.props[this.targetIndex].height / 2 < tileSize) {
                                    this.issueOrder(1, 0);
                                    break;
                                }

                                // Too far away: speech 9 has actor 0 speak string 36 with nobody
                                // addressed.
                                this.showDialog(9);
                                break;
                            case 2:
                                // Right becomes order 2, up order 3 and down order 4; issueOrder
                                // maps them to prop commands 1, 0 and 2.
                                this.issueOrder(2, 0);
                                break;
                            case 3:
                                this.issueOrder(3, 0);
                                break;
                            case 4:
                                this.issueOrder(4, 0);
                                break;
                            default:
                                this.state = 0;
                                break;
                        }

                        this.keySelect = false;
                        this.keyRight = false;
                        this.keyLeft = false;
                        this.keyUp = false;
                        this.keyDown = false;
                        this.menuChoice = 0;
                    }

                    // Either soft key closes the ring with nothing done.
                    if (this.keySoftRight || this.keySoftLeft) {
                        this.keySoftRight = false;
                        this.keySoftLeft = false;
                        this.menuChoice = 0;
                        this.state = 0;
                        return;
                    }
                    break;
                // Actor ring: up, right and left choose entries 3, 5 and 6; the down key is
                // ignored here.
                case 3:
                    if (this.keyUp) {
                        this.menuChoice = 3;
                    }

                    if (this.keyLeft) {
                        this.menuChoice = 6;
                    }

                    if (this.keyRight) {
                        this.menuChoice = 5;
                    }

                    if (this.keySelect) {
                        this.keySelect = false;
                        this.keyRight = false;
                        this.keyLeft = false;
                        this.keyUp = false;
                        this.keyDown = false;
                        this.keySoftRight = false;
                        this.keySoftLeft = false;
                        switch (this.menuChoice) {
                            case 3:
                                this.issueOrder(3, 0);
                                break;
                            case 5:
                                this.issueOrder(5, 0);
                                break;
                            case 6:
                                // State is reset first so the dialog runs outside the ring; it is
                                // set back to 3 only if an item is picked, so issueOrder targets
                                // the selected actor.
                                this.state = 0;
                                InventoryScreen useDialog;
                                (useDialog = new InventoryScreen(inventories[flags[0]], 1, this.hintText, 3)).execute();
                                if (useDialog.getResultType() == 3) {
                                    int selection;
                                    if ((selection = useDialog.getSelectedItem()) != -1) {
                                        this.state = 3;
                                        this.issueOrder(6, selection);
                                    }
                                } else {
                                    this.state = 0;
                                }
                                break;
                            default:
                                this.state = 0;
                                break;
                        }

                        this.keySelect = false;
                        this.keyRight = false;
                        this.keyLeft = false;
                        this.keyUp = false;
                        this.keyDown = false;
                        this.menuChoice = 0;
                    }

                    if (this.keySoftRight || this.keySoftLeft) {
                        this.keySoftRight = false;
                        this.keySoftLeft = false;
                        this.menuChoice = 0;
                        this.state = 0;
                    }
                    break;
                // Script running: the script moves on once every actor and prop is idle, and the
                // camera follows pendingIndex if one is set.
                case 6:
                    this.checkUnitsDone();
                    this.board.update();
                    if (this.pendingIndex >= 0) {
                        this.panTo(this.actors[this.pendingIndex].posX, this.actors[this.pendingIndex].posY, 0);
                        return;
                    }
                    break;
                // Speech line: select with text still pending dismisses it, stops the speaker and
                // resumes the script, or returns to state 0 when no script remains.
                case 7:
                    if (this.keySelect && !this.pendingText.equals("")) {
                        this.keySelect = false;
                        this.pendingText = "";
                        this.state = 6;
                        this.actors[this.actorIndex].stop();
                        this.advanceScript();
                    }

                    this.board.update();
                    if (this.pendingIndex != -1) {
                        this.panTo(this.actors[this.pendingIndex].posX, this.actors[this.pendingIndex].posY, 0);
                        return;
                    }
                    break;
                // Choice menu: startChoice runs the modal menu itself, so no per-frame work is
                // needed.
                case 8:
                    return;
                // Chosen line spoken by actor 0: select dismisses it, stops both speakers,
                // restores the state startTalk saved and lets the controller act on the choice;
                // through startChoice that saved state is 8.
                case 9:
                    this.board.update();
                    this.panTo(this.actors[0].posX, this.actors[0].posY, 0);
                    if (this.keySelect && !this.pendingText.equals("")) {
                        this.keySelect = false;
                        this.pendingText = "";
                        if (this.targetActorIndex < 100) {
                            this.actors[this.targetActorIndex].stop();
                        }

                        this.actors[this.actorIndex].stop();
                        this.state = this.previousState;
                        this.controller.runChoice(this.choiceAction, this.choiceResult);
                        return;
                    }
                    break;
                // Transition: the bars themselves move in paint; select or the right soft key ends
                // the animation at once.
                case 10:
                    this.board.update();
                    this.panTo(this.hero.posX, this.hero.posY, 0);
                    if (this.keySelect || this.keySoftRight) {
                        this.shrinking = false;
                        this.growing = false;
                    }

                    if (!this.shrinking && !this.growing) {
                        this.state = this.previousState;
                        return;
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Turns a ring or inventory order into a controller command (1 becomes 3; 2 and 5 become 1; 3
     * becomes 0; 4 and 6 become 2; 8 becomes 4; any other value is passed on unchanged) and sends
     * it to the selected actor in state 3 or to the targeted prop in state 2. In any other state
     * nothing is sent.
     */
    public final void issueOrder(int order, int argument) throws Exception {
        int command = order;
        switch (order) {
            case 1:
                command = 3;
                break;
            case 2:
            case 5:
                command = 1;
                break;
            case 3:
                command = 0;
                break;
            case 4:
            case 6:
                command = 2;
                break;
            case 8:
                command = 4;
                break;
            default:
                break;
        }

        // State drops to 0 before the controller call, so a script or speech the action starts can
        // set its own state.
        if (this.state == 3) {
            this.state = 0;
            this.controller.runActorAction(command, this.selectedIndex, argument);
        } else if (this.state == 2) {
            this.state = 0;
            this.controller.runPropAction(command, this.targetIndex, argument);
        }

    }

    /**
     * Starts a script from its first row, clearing the top-line texts so they are not drawn during
     * it. The board is disabled after the first batch has run and is enabled again by
     * advanceScript when the script ends.
     */
    public final void startScript(int[][] commands) throws Exception {
        this.script = commands;
        this.scriptPos = 0;
        this.hintText = "";
        this.message = "";
        this.previousState = this.state;
        this.state = 6;
        this.runScript();
        this.board.disable();
    }

    /**
     * Executes rows from scriptPos until the script ends or a row pauses it. Kind 0 and 1 rows
     * only queue commands, so many of them run in one call; checkUnitsDone calls again once all
     * units are idle.
     */
    public final void runScript() throws Exception {
        boolean paused = false;
        boolean started = false;

        while(this.scriptPos < this.script.length && !paused) {
            if (this.script[this.scriptPos][0] == 0) {
                this.actors[this.script[this.scriptPos][2]].addCommand(this.script[this.scriptPos][1], this.script[this.scriptPos][3], this.script[this.scriptPos][4]);
            } else if (this.script[this.scriptPos][0] == 1) {
                this.props[this.script[this.scriptPos][2]].addCommand(this.script[this.scriptPos][1], this.script[this.scriptPos][3], this.script[this.scriptPos][4]);
            } else if (this.script[this.scriptPos][0] == 2) {
                // Screen-level ops for kind 2 rows; unknown ops are skipped.
                switch (this.script[this.scriptPos][1]) {
                    case 1:
                        this.startShake(this.script[this.scriptPos][2]);
                        break;
                    case 2:
                        this.resetLevel(this.script[this.scriptPos][2]);
                        break;
                    case 3:
                        // The track name is built from the argument: op 3 with value 4 plays
                        // "m4.mid".
                        ResourceLoader.playMusic("m" + this.script[this.scriptPos][2] + ".mid", true);
                        break;
                    case 4:
                        // Op 4 pans smoothly toward a point, op 5 jumps there; both stop following
                        // an actor.
                        this.panTo(this.script[this.scriptPos][2], this.script[this.scriptPos][3], this.script[this.scriptPos][4]);
                        this.pendingIndex = -1;
                        break;
                    case 5:
                        this.pendingIndex = -1;
                        this.centerOn(this.script[this.scriptPos][2], this.script[this.scriptPos][3], this.script[this.scriptPos][4]);
                        break;
                    case 6:
                        // The camera follows this actor in states 6 and 7.
                        this.pendingIndex = this.script[this.scriptPos][2];
                        break;
                    case 7:
                        this.panTo(this.props[this.script[this.scriptPos][2]].posX, this.props[this.script[this.scriptPos][2]].posY, this.props[this.script[this.scriptPos][2]].posZ);
                        break;
                    case 8:
                        // Row a picks the inventory row and index picks the item, so row 2, 7, 1
                        // gives inventories[1][7] = true; op 17 clears the same entry.
                        inventories[this.script[this.scriptPos][3]][this.script[this.scriptPos][2]] = true;
                        break;
                    case 9:
                        // Switches the hero and the inventory row in use together.
                        this.selectHero(this.script[this.scriptPos][2]);
                        flags[0] = (byte)this.script[this.scriptPos][3];
                        break;
                    case 10:
                        // Pauses after this row; scriptPos still advances past it, so the next
                        // call starts with the row after it.
                        paused = true;
                        break;
                    case 11:
                        // a text line that is not the first command waits for the next step
                        if (started) {
                            // Stepping back one row cancels the increment below, so the next call
                            // starts at this row with started false. For rows 4 to 6 with row 5
                            // being op 11, this call runs 4, stops, and the next call shows row 5.
                            paused = true;
                            --this.scriptPos;
                            break;
                        }

                        // The camera is told to follow the speaker only when it is not fully on
                        // screen.
                        if (!this.board.renderer.isFullyVisible(this.actors[this.script[this.scriptPos][2]])) {
                            this.pendingIndex = this.script[this.scriptPos][2];
                        }

                        this.showTextByIndex(this.script[this.scriptPos][2], this.script[this.scriptPos][3], this.script[this.scriptPos][4]);
                        break;
                    case 12:
                        // Ops 12 and 14 block the same way as op 11, so each starts only as the
                        // first row of a call.
                        if (started) {
                            paused = true;
                            --this.scriptPos;
                            break;
                        }

                        this.controller.showChoice(this.script[this.scriptPos][2]);
                        break;
                    case 13:
                        flags[33] = (byte)this.script[this.scriptPos][2];
                        break;
                    case 14:
                        if (started) {
                            paused = true;
                            --this.scriptPos;
                            break;
                        }

                        // Sets the script wait; updateState does nothing until runLogic has
                        // counted it down.
                        this.waitMillis = this.script[this.scriptPos][2];
                        break;
                    case 15:
                        this.propTexts[this.script[this.scriptPos][2]] = this.script[this.scriptPos][3];
                        break;
                    case 16:
                        // Op 16 sets a flag to a value; ops 18 and 19 add to it, with the result
                        // stored as a byte.
                        flags[this.script[this.scriptPos][2]] = (byte)this.script[this.scriptPos][3];
                        break;
                    case 17:
                        inventories[this.script[this.scriptPos][3]][this.script[this.scriptPos][2]] = false;
                        break;
                    case 18:
                        flags[this.script[this.scriptPos][2]] += this.script[this.scriptPos][3];
                        break;
                    case 19:
                        flags[this.script[this.scriptPos][2]] += this.script[this.scriptPos][3];
                        break;
                    default:
                        break;
                }
            }

            // started marks that at least one row has run in this call; blocking ops check it
            // above.
            started = true;
            ++this.scriptPos;
        }

    }

    /**
     * Applies a list of script rows at once, without queuing or waiting: positions are set
     * directly, pans become instant jumps and rows that would pause are ignored. Only the ops
     * listed below have any effect.
     */
    public final void applyScriptNow(int[][] commands) throws Exception {
        for(int index = 0; index < commands.length; ++index) {
            if (commands[index][0] == 0) {
                // Actor ops: 1 and 7 set the position, 2 sets a looping animation, 3 and 4 set
                // active, 5 and 6 set talkable, 8 sets the direction.
                switch (commands[index][1]) {
                    case 1:
                    case 7:
                        this.actors[commands[index][2]].posX = commands[index][3];
                        this.actors[commands[index][2]].posY = commands[index][4];
                        // Ops that use continue skip the stop call below; only ops 8 to 11 fall
                        // through to it.
                        continue;
                    case 2:
                        try {
                            this.actors[commands[index][2]].setAnim(commands[index][3], true, commands[index][4] == 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        continue;
                    case 3:
                        this.actors[commands[index][2]].active = false;
                        continue;
                    case 4:
                        this.actors[commands[index][2]].active = true;
                        continue;
                    case 5:
                        this.actors[commands[index][2]].talkable = true;
                        continue;
                    case 6:
                        this.actors[commands[index][2]].talkable = false;
                        continue;
                    case 8:
                        this.actors[commands[index][2]].direction = commands[index][3];
                        break;
                    case 9:
                    case 10:
                    case 11:
                        break;
                    default:
                        continue;
                }

                this.actors[commands[index][2]].stop();
            } else if (commands[index][0] == 1) {
                switch (commands[index][1]) {
                    case 2:
                        // Prop animations set here always loop and use true for the third flag,
                        // unlike actor op 2, where b decides it.
                        this.props[commands[index][2]].setAnim(commands[index][3], true, true);
                        break;
                    case 3:
                        this.props[commands[index][2]].active = false;
                        break;
                    case 4:
                        this.props[commands[index][2]].active = true;
                        break;
                    case 5:
                        this.props[commands[index][2]].talkable = true;
                        break;
                    case 6:
                        this.props[commands[index][2]].talkable = false;
                        break;
                    case 7:
                        this.props[commands[index][2]].posX = commands[index][3];
                        this.props[commands[index][2]].posY = commands[index][4];
                        break;
                    default:
                        break;
                }
            } else if (commands[index][0] == 2) {
                switch (commands[index][1]) {
                    case 1:
                        this.startShake(commands[index][2]);
                        break;
                    // Both pan ops jump the view here, since nothing animates during an instant
                    // apply.
                    case 4:
                    case 5:
                        this.centerOn(commands[index][2], commands[index][3], commands[index][4]);
                        this.pendingIndex = -1;
                        break;
                    case 6:
                        this.pendingIndex = commands[index][2];
                        break;
                    case 7:
                        this.centerOn(this.props[commands[index][2]].posX, this.props[commands[index][2]].posY, this.props[commands[index][2]].posZ);
                        break;
                    case 8:
                        inventories[commands[index][3]][commands[index][2]] = true;
                        break;
                    case 9:
                        this.selectHero(commands[index][2]);
                        break;
                    case 11:
                        // Uses isVisible where runScript uses isFullyVisible to decide whether the
                        // camera should follow the speaker.
                        if (!this.board.renderer.isVisible(this.actors[commands[index][2]])) {
                            this.pendingIndex = commands[index][2];
                        }

                        this.showTextByIndex(commands[index][2], commands[index][3], commands[index][4]);
                        break;
                    case 13:
                        flags[33] = (byte)commands[index][2];
                        break;
                    case 15:
                        this.propTexts[commands[index][2]] = commands[index][3];
                        break;
                    case 16:
                        flags[commands[index][2]] = (byte)commands[index][3];
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * heroIndex is set even when actors is not loaded yet, so loadGame can restore it early and
     * startLevel still binds actors[heroIndex] afterwards.
     */
    public final void selectHero(int index) {
        this.heroIndex = index;

        try {
            this.hero = this.actors[this.heroIndex];
        } catch (Exception e) {
            // actors may not be loaded yet
        }

    }

    /**
     * Scans actors and then props for a non-zero commandState and continues the script only when
     * none is found; one busy unit holds the whole script.
     */
    public final void checkUnitsDone() throws Exception {
        boolean busy = false;

        int index;
        for(index = 0; index < this.actors.length; ++index) {
            if (this.actors[index].commandState != 0) {
                busy = true;
                break;
            }
        }

        if (!busy) {
            for(index = 0; index < this.props.length; ++index) {
                if (this.props[index].commandState != 0) {
                    busy = true;
                    break;
                }
            }
        }

        if (!busy) {
            this.advanceScript();
        }

    }

    /**
     * With rows left the script runs on; otherwise the screen returns to free movement and the
     * board is enabled again.
     */
    public final void advanceScript() throws Exception {
        if (this.script != null && this.scriptPos < this.script.length) {
            this.runScript();
        } else {
            this.state = 0;
            this.board.enable();
        }

    }

    /**
     * Smooth camera move: the board heads toward the target over later updates.
     */
    public final void panTo(int x, int y, int z) {
        this.board.setTargetPosition(x, y, z);
    }

    /**
     * Instant camera move; z is ignored and 0 is passed.
     */
    public final void centerOn(int x, int y, int z) {
        this.board.moveViewTo(x, y, 0);
    }

    /**
     * Clearing the script makes the dismissed line return to state 0 through advanceScript. Each
     * kind has actor 0 say a fixed string of block 0 with nobody addressed; kind 9 uses string 36,
     * and kinds not listed show nothing.
     */
    public final void showDialog(int kind) throws Exception {
        this.script = null;
        switch (kind) {
            case 1:
                this.showTextById(0, 255, 35);
                return;
            case 2:
                this.showTextById(0, 255, 30);
                return;
            case 3:
                this.showTextById(0, 255, 34);
                return;
            case 4:
                this.showTextById(0, 255, 31);
                return;
            case 5:
                this.showTextById(0, 255, 32);
                return;
            case 6:
                this.showTextById(0, 255, 33);
                return;
            case 9:
                this.showTextById(0, 255, 36);
                break;
            default:
                break;
        }

    }

    /**
     * Line taken from string block 0 of the font's table.
     */
    public final void showTextById(int speaker, int listener, int textId) throws Exception {
        this.startSpeech(speaker, listener, BitmapFont.getString(0, textId));
    }

    /**
     * Line taken from this level's text table.
     */
    public final void showTextByIndex(int speaker, int listener, int textIndex) throws Exception {
        this.startSpeech(speaker, listener, this.texts[textIndex]);
    }

    /**
     * Enters state 7 with the line to show. When a listener is given, speaker and listener turn to
     * face each other along the axis with the larger distance before the speaker starts action 9.
     */
    public final void startSpeech(int speaker, int listener, String text) throws Exception {
        this.previousState = this.state;
        this.state = 7;
        this.pendingText = text;
        this.actorIndex = speaker;
        this.targetActorIndex = listener;
        // a listener index of 100 or more means nobody is addressed
        if (this.targetActorIndex >= 100) {
            this.actors[this.actorIndex].setAction(9);
        } else {
            // With the speaker at x 10 and the listener at x 50 and a smaller y gap, dx is -40, so
            // the speaker gets direction 2 (the one walkHero uses for right) and the listener 3
            // (the one used for left).
            int dx = this.actors[this.actorIndex].posX - this.actors[this.targetActorIndex].posX;
            int dy = this.actors[this.actorIndex].posY - this.actors[this.targetActorIndex].posY;
            if (Math.abs(dx) >= Math.abs(dy)) {
                if (dx < 0) {
                    this.actors[this.targetActorIndex].direction = 3;
                    this.actors[this.actorIndex].direction = 2;
                } else {
                    this.actors[this.targetActorIndex].direction = 2;
                    this.actors[this.actorIndex].direction = 3;
                }
            } else if (dy < 0) {
                this.actors[this.targetActorIndex].direction = 0;
                this.actors[this.actorIndex].direction = 1;
            } else {
                this.actors[this.targetActorIndex].direction = 1;
                this.actors[this.actorIndex].direction = 0;
            }

            // The listener stops so it holds its new facing while the line is shown.
            this.actors[this.targetActorIndex].stop();
            this.actors[this.actorIndex].setAction(9);
        }
    }

    /**
     * Actor speaker says the given line in state 9; no listener turns, and previousState records
     * the state to return to.
     */
    public final void startTalk(int speaker, String text) throws Exception {
        this.previousState = this.state;
        this.state = 9;
        this.pendingText = text;
        this.actorIndex = speaker;
        this.actors[this.actorIndex].setAction(9);
    }

    /**
     * Shows the listed lines from this level's text table as a menu that cannot be cancelled, then
     * has actor 0 say the chosen line. Exceptions are printed and leave state at 8.
     */
    public final void startChoice(int action, int[] textIndices) {
        this.state = 8;
        this.choiceAction = action;

        try {
            String[] options = new String[textIndices.length];

            for(int index = 0; index < textIndices.length; ++index) {
                options[index] = this.texts[textIndices[index]];
            }

            TextMenu menu;
            (menu = new TextMenu(options, 0, null, 1, null)).setCancelable(false);
            menu.execute();
            this.choiceResult = menu.getSelectedIndex();
            this.startTalk(0, options[this.choiceResult]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the four prop-ring icons around the hero (up, right, down, left at 18-pixel offsets),
     * each in its highlighted frame when chosen, and the label of the chosen entry below them.
     */
    public final void drawPropRing(Graphics graphics) {
        int originX = this.board.originX;
        int originY = this.board.originY;
        // Hero screen position: the board's projected point minus the sprite offset, and below
        // through half the vertical offset; the renderer offset and board origin are applied to
        // each icon.
        int heroX = this.board.probe(this.hero.posX, this.hero.posY, this.hero.posZ) - this.hero.offsetX;
        int heroY = this.board.probeSecondary(this.hero.posX, this.hero.posY, this.hero.posZ) - this.hero.offsetY / 2;
        int iconY = heroY - 15;
        int iconX = heroX - this.board.renderer.getOffsetX() + originX;
        // Each icon is kept on screen horizontally: with a 20-pixel frame on a 240-wide screen, x
        // values of 230 or more become 229 and values below 11 become 11.
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 3 ? 11 : 5, iconX, iconY - this.board.renderer.getOffsetY() + originY - 18, -16777183, 0);
        iconX = heroX - this.board.renderer.getOffsetX() + originX + 18;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 2 ? 7 : 1, iconX, iconY - this.board.renderer.getOffsetY() + originY, -16777183, 0);
        iconX = heroX - this.board.renderer.getOffsetX() + originX;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 4 ? 9 : 3, iconX, iconY - this.board.renderer.getOffsetY() + originY + 18, -16777183, 0);
        iconX = heroX - this.board.renderer.getOffsetX() + originX - 18;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 1 ? 6 : 0, iconX, iconY - this.board.renderer.getOffsetY() + originY, -16777183, 0);
        // The label is drawn in white through setBackdrop, using a fixed string id per entry.
        graphics.setColor(16777215);
        this.setBackdrop(16777215);
        switch (this.menuChoice) {
            case 1:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 30, 0, 0, 39);
                break;
            case 2:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 30, 0, 0, 22);
                break;
            case 3:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 30, 0, 0, 19);
                break;
            case 4:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 30, 0, 0, 38);
                break;
            default:
                break;
        }

    }

    /**
     * Same layout as the prop ring with three icons (up, right, left) at 15-pixel offsets and the
     * label 40 pixels below the icon row.
     */
    public final void drawActorRing(Graphics graphics) {
        int heroX = this.board.probe(this.hero.posX, this.hero.posY, this.hero.posZ) - this.hero.offsetX;
        int heroY = this.board.probeSecondary(this.hero.posX, this.hero.posY, this.hero.posZ) - this.hero.offsetY / 2;
        int originX = this.board.originX;
        int originY = this.board.originY;
        int iconY = heroY - 15;
        int iconX = heroX - this.board.renderer.getOffsetX() + originX;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 3 ? 11 : 5, iconX, iconY - this.board.renderer.getOffsetY() + originY - 15, -16777183, 0);
        iconX = heroX - this.board.renderer.getOffsetX() + originX + 15;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 5 ? 10 : 4, iconX, iconY - this.board.renderer.getOffsetY() + originY, -16777183, 0);
        iconX = heroX - this.board.renderer.getOffsetX() + originX - 15;
        if (iconX >= GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2) {
            iconX = GameCanvas.screenWidth - this.iconSprites.getFrameWidth(0) / 2 - 1;
        } else if (iconX < this.iconSprites.getFrameWidth(0) / 2 + 1) {
            iconX = this.iconSprites.getFrameWidth(0) / 2 + 1;
        }

        this.iconSprites.drawFrame(graphics, this.menuChoice == 6 ? 8 : 2, iconX, iconY - this.board.renderer.getOffsetY() + originY, -16777183, 0);
        graphics.setColor(16777215);
        this.setBackdrop(16777215);
        switch (this.menuChoice) {
            case 3:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 40, 0, 0, 19);
                return;
            case 5:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 40, 0, 0, 37);
                return;
            case 6:
                BitmapFont.drawTextAt(graphics, heroX - this.board.renderer.getOffsetX() + originX - 15, iconY - this.board.renderer.getOffsetY() + originY + 40, 0, 0, 21);
                break;
            default:
                break;
        }

    }

    /**
     * Selects the outlined font and puts the given color into its palette with full alpha.
     */
    public final void setBackdrop(int color) {
        BitmapFont.selectFont("fcont");
        BitmapFont.setPalette(new int[]{0, -16777216, -16777216 | color, -16777216});
    }

    /**
     * Draws the loading screen in state 5; otherwise it draws the board, then the transition bars,
     * the HUD, the top-line text and the overlay for the current state. The bar animation advances
     * here, so it only moves when a repaint happens.
     */
    public final void paint(Graphics graphics, boolean refresh) {
        if (this.state == 5) {
            // loading screen with progress bar
            BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, GameCanvas.centerY, GameCanvas.screenWidth, GameCanvas.centerY);
            graphics.setColor(15649860);
            graphics.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
            // Bar width scales progress onto the screen width less a 10-pixel margin on each side:
            // 96 percent on a 240-wide screen fills 96 * 220 / 100 = 211 pixels.
            int barWidth = this.loadProgress * (GameCanvas.screenWidth - 20) / 100;
            graphics.setColor(15649860);
            graphics.fillRect(10, GameCanvas.centerY * 5 / 3, barWidth, 10);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, centering the percentage on the
            // bottom edge.
            graphics.drawString(new StringBuffer().append("").append(this.loadProgress).append("%").toString(), GameCanvas.centerX, GameCanvas.screenHeight - 1, 33);
            graphics.setColor(5842944);
            graphics.drawRect(10, GameCanvas.centerY * 5 / 3, GameCanvas.screenWidth - 20, 10);
            graphics.setColor(15649860);
            BitmapFont.selectFont("fd");
            BitmapFont.setPalette(new int[]{-16777216, -1127356});
            // The title text is jittered by a random offset each repaint.
            BitmapFont.drawText(graphics, GameCanvas.screenWidth / 2 + ResourceLoader.random(-1, 1), GameCanvas.centerY + ResourceLoader.random(-1, 1), -16777199, BitmapFont.getString(0, 0));
        } else {
            this.board.render(graphics, refresh);
            if (this.state == 10) {
                // black bars sliding over the view
                for(int bar = 0; bar < this.barSlots.length; ++bar) {
                    graphics.setColor(0);
                    // Bar i starts at i * barMax below the board origin and is as tall as its
                    // current height.
                    graphics.fillRect(0, this.board.originY + bar * this.barMax, GameCanvas.screenWidth, this.barHeights[bar]);
                }

                // Shrinking runs from the bottom bar upward: each bar starts once the bar below
                // drops under four fifths of barMax. With barMax 32 the threshold is 25, so the
                // bottom bar goes 30, 28, 26, 24 and the one above starts on that fourth repaint;
                // it ends when the top bar goes negative.
                if (this.shrinking) {
                    this.barHeights[this.barHeights.length - 1] -= 2;

                    for(int bar = this.barHeights.length - 2; bar >= 0; --bar) {
                        if (this.barHeights[bar + 1] < this.barMax * 4 / 5) {
                            this.barHeights[bar] -= 2;
                        }
                    }

                    if (this.barHeights[0] < 0) {
                        this.shrinking = false;
                    }
                } else if (this.growing) {
                    // Growing runs from the top down: each bar starts once the one above exceeds a
                    // fifth of barMax (6 for 32), and it ends when the bottom bar reaches barMax.
                    this.barHeights[0] += 2;

                    for(int bar = 1; bar <= this.barHeights.length - 1; ++bar) {
                        if (this.barHeights[bar - 1] > this.barMax * 1 / 5) {
                            this.barHeights[bar] += 2;
                        }
                    }

                    if (this.barHeights[this.barHeights.length - 1] >= this.barMax) {
                        this.growing = false;
                    }
                }
            }

            if (this.shakeFrames > 0) {
                // Puts the viewport back on the saved origin after the jittered board has been
                // drawn.
                this.board.setViewport(this.cameraX, this.cameraY, this.board.viewWidth, this.board.viewHeight);
            }

            if (this.hud != null) {
                this.hud.drawFrame(graphics, 0, GameCanvas.centerX, 0, -16777199, 0);
                this.hud.drawFrame(graphics, 1, GameCanvas.centerX, GameCanvas.screenHeight, -16777183, 0);
            }

            // The top line shows the nearby actor's name, or else the facing prop's message.
            if (this.selectedIndex != -1) {
                BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                BitmapFont.selectFont("ft");
                BitmapFont.setColor(16777215);
                BitmapFont.drawText(graphics, GameCanvas.centerX, 2, -16777199, this.hintText);
            } else if (this.targetIndex != -1) {
                BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                BitmapFont.selectFont("ft");
                BitmapFont.setColor(16777215);
                BitmapFont.drawText(graphics, GameCanvas.centerX, 2, -16777199, this.message);
            }

            if (this.state == 2) {
                this.drawPropRing(graphics);
            } else if (this.state == 3) {
                this.drawActorRing(graphics);
            } else if (this.state == 7 || this.state == 9) {
                // speech text above the speaking unit, kept on screen
                int color = this.actorColors[this.actorIndex];
                int textX = this.board.probe(this.actors[this.actorIndex].posX, this.actors[this.actorIndex].posY, this.actors[this.actorIndex].posZ) - this.board.renderer.getOffsetX() + this.board.originX;
                int textY = this.board.probeSecondary(this.actors[this.actorIndex].posX, this.actors[this.actorIndex].posY, this.actors[this.actorIndex].posZ) - this.actors[this.actorIndex].sheet.getHeight(0, 0) + this.board.originY - this.board.renderer.getOffsetY();
                this.setBackdrop(color);
                // Lines as wide as the screen are wrapped once and the wrapped text is kept in
                // pendingText, so later repaints measure the wrapped form.
                int textWidth = BitmapFont.measureWidth(this.pendingText);
                if (textWidth >= GameCanvas.screenWidth - 2) {
                    this.pendingText = BitmapFont.wrapText(this.pendingText, GameCanvas.screenWidth);
                    textWidth = BitmapFont.measureWidth(this.pendingText);
                }

                // Shifts the text right by the amount its left edge sticks out: x 20 with width
                // 100 has its left edge at -30, so x becomes 50.
                if (textX - textWidth / 2 <= 0) {
                    textX += -(textX - textWidth / 2);
                }

                // Shifts the text left so its right edge lands on the screen edge: x 220 with
                // width 100 on a 240-wide screen moves back 30, to 190.
                if (textX + textWidth / 2 >= GameCanvas.screenWidth - 2) {
                    textX -= textX + textWidth / 2 - GameCanvas.screenWidth;
                }

                int textHeight = BitmapFont.measureHeight(this.pendingText);
                // Text that would rise above the top is placed just below it instead.
                if (textY - textHeight < 0) {
                    textY = textHeight + 2;
                }

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                BitmapFont.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                BitmapFont.drawText(graphics, textX, textY, -16777183, this.pendingText);
            } else if (this.state == 0) {
                // Free movement shows the two soft-key icons in the bottom corners.
                this.gameIcons.drawFrame(graphics, 0, 0, GameCanvas.screenHeight, -16777180, 0);
                this.gameIcons.drawFrame(graphics, 1, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777176, 0);
            }

        }
    }

    /**
     * Turns held direction keys into a walk (action 12) in the matching direction, checking up,
     * down, left and right in that order so only one applies; with no key held the hero stops.
     * Nothing happens in script state 6.
     */
    public final void walkHero() throws Exception {
        if (this.state != 6) {
            if (this.keyUp) {
                this.hero.direction = 0;
                this.hero.setAction(12);
            } else if (this.keyDown) {
                this.hero.direction = 1;
                this.hero.setAction(12);
            } else if (this.keyLeft) {
                this.hero.direction = 3;
                this.hero.setAction(12);
            } else if (this.keyRight) {
                this.hero.direction = 2;
                this.hero.setAction(12);
            } else {
                this.hero.stop();
            }
        }

    }

    /**
     * Sets a flag for each recognised key; each action accepts a game-specific code or the
     * matching Canvas number key, and several codes lead to select.
     */
    public final void keyPressed(int key) {
        if (key == 8192 || key == Canvas.KEY_NUM6) {
            this.keyRight = true;
        }

        if (key == 4096 || key == Canvas.KEY_NUM4) {
            this.keyLeft = true;
        }

        if (key == 12288 || key == Canvas.KEY_NUM2) {
            this.keyUp = true;
        }

        if (key == 16384 || key == Canvas.KEY_NUM8) {
            this.keyDown = true;
        }

        if (key == 5 || key == 8 || key == Canvas.KEY_NUM5) {
            this.keySelect = true;
        }

        // The soft-key flags are one-shot: keyReleased never clears them, and updateState clears
        // them when it acts.
        if (key == 6) {
            this.keySoftLeft = true;
        }

        if (key == 7) {
            this.keySoftRight = true;
        }

    }

    /**
     * Clears the held flags for directions and select, so movement stops as soon as a key is let
     * go.
     */
    public final void keyReleased(int key) {
        if (key == 8192 || key == Canvas.KEY_NUM6) {
            this.keyRight = false;
        }

        if (key == 4096 || key == Canvas.KEY_NUM4) {
            this.keyLeft = false;
        }

        if (key == 12288 || key == Canvas.KEY_NUM2) {
            this.keyUp = false;
        }

        if (key == 16384 || key == Canvas.KEY_NUM8) {
            this.keyDown = false;
        }

        if (key == 5 || key == 8 || key == Canvas.KEY_NUM5) {
            this.keySelect = false;
        }

    }

    /**
     * Clears every key flag so no key stays held or queued while the screen is hidden.
     */
    public final void onHide() {
        this.keyRight = false;
        this.keyLeft = false;
        this.keyUp = false;
        this.keyDown = false;
        this.keySelect = false;
        this.keySoftRight = false;
        this.keySoftLeft = false;
    }
}
