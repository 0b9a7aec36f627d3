/*
 * Parses the binary level file "s<id>.scr" in one fixed order: header, tile grid size, tileset and
 * music names, block map, HUD view, tiles, props, actors, action scripts, choice sets, prop and
 * actor interaction tables, timers and conditional commands. It raises game.loadProgress and
 * repaints between sections. Parsed data lives in this object's fields and is also handed to
 * LevelScreen; actions and tiles are static and shared. Once readScene has run, the run and apply
 * methods turn opcode/operand pairs from these tables into dialogs, action scripts or flag-based
 * branches.
 */
import java.io.DataInputStream;

public final class LevelLoader {
	public TileMap scene;
	public LevelScreen game;
	public MapSprite[] sprites;
	public int[] spriteTypes;
	public MapSprite[] npcs;
	public int[] npcTypes;
	public int[][][] actorActions;
	public int[][][] propActions;
	public int[][][] actorItems;
	public int[][][] propItems;

	public static int[][][] actions;

	public int[][] commands;
	public int[][] timers;
	public int[][][] choices;

	public static byte[][] tiles;

	/**
	 * Keeps the screen that receives load progress, parsed arrays and every dispatched command.
	 */
	public LevelLoader(LevelScreen loader) {
		this.game = loader;
	}

	/**
	 * Drops only the listed per-level tables; scene, propItems, actorItems and the static actions
	 * and tiles arrays are left as they are.
	 */
	public final void clearData() {
		sprites = null;
		spriteTypes = null;
		npcs = null;
		npcTypes = null;
		actorActions = null;
		propActions = null;
		commands = null;
		timers = null;
		choices = null;
	}

	public final TileMap loadScene(int id) throws Exception {
		readScene(id);
		return scene;
	}

	/**
	 * The file has no offsets, so every read depends on all earlier ones; adding or reordering a
	 * read shifts every later section. Each progress step repaints and sleeps so the loading
	 * screen gets a chance to draw.
	 */
	public final void readScene(int id) throws Exception {
		DataInputStream in = ResourceLoader.open(new StringBuffer().append("s").append(id).append(".scr").toString());
		game.loadProgress = 1;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		// file format version
		if(in.readByte() != 10)
			throw new Exception("");

		// Grid dimensions are single signed bytes, so each dimension is limited to 127.
		byte tileWidth = in.readByte();
		byte tileHeight = in.readByte();
		// Rows are only allocated here; the cell values come later in the file, after the actor
		// and prop counts.
		tiles = new byte[tileHeight][];

		for(int k = 0; k < tileHeight; k++)
			tiles[k] = new byte[tileWidth];

		game.loadProgress = 2;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		String tilesetName = readString(in);
		// The stored music name has no extension; ".mid" is appended, so "town" becomes
		// "town.mid".
		String musicName = new StringBuffer().append(readString(in)).append(".mid").toString();
		game.musicName = musicName;

		game.loadProgress = 3;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		byte blockCols = in.readByte();
		byte rows = in.readByte();
		// Block indices are stored one-based; subtracting 1 makes a stored 5 become 4 and a stored
		// 0 become -1.
		int[][] blockMap = new int[rows][blockCols];

		for(int j = 0; j < rows; j++) {
			for(int col = 0; col < blockCols; col++)
				blockMap[j][col] = in.readShort() - 1;
		}

		game.loadProgress = 5;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// One byte is consumed and discarded to stay aligned with the format.
		in.readByte();

		// Defaults give a full-screen view at 0. If the HUD image loads, the view starts below
		// frame 0 and loses both frame heights. For example, a 208-pixel screen with frames 20 and
		// 30 high gives viewX 20 and viewHeight 158.
		int viewX = 0;
		int viewY = 0;
		int viewWidth = GameCanvas.screenWidth;
		int viewHeight = GameCanvas.screenHeight;

		try {
			game.hud = ResourceLoader.loadImage("skin.is");
			viewX = game.hud.getFrameHeight(0);
			viewWidth = GameCanvas.screenWidth;
			viewHeight = GameCanvas.screenHeight - game.hud.getFrameHeight(0) - game.hud.getFrameHeight(1);
		} catch (Exception exc) {}

		game.loadProgress = 6;
		game.flushScreen();
		ResourceLoader.sleep(1000L);

		scene = new TileMap(tiles, blockMap, tilesetName, id, 0, viewX, viewWidth, viewHeight);
		game.loadProgress = 8;
		game.flushScreen();
		ResourceLoader.sleep(1000L);

		// The actor count comes before the prop count in the file, although props are parsed first
		// below.
		npcs = new MapSprite[in.readByte()];
		game.actorColors = new int[npcs.length];
		npcTypes = new int[npcs.length];
		sprites = new MapSprite[in.readByte()];
		spriteTypes = new int[sprites.length];

		// Fills the static tile grid row by row, into the rows allocated earlier.
		for(int row = 0; row < tileHeight; row++) {
			for(int col = 0; col < tileWidth; col++) {
				tiles[row][col] = in.readByte();
			}
		}

		game.loadProgress = 10;
		game.flushScreen();
		ResourceLoader.sleep(100L);
		game.loadProgress = 15;
		game.flushScreen();

		// Each prop record is: type byte, name, x, y, format, layer byte, mirror flag, four bound
		// shorts, offset, animation, hidden flag. Progress rises by one per prop, counting up from
		// 15.
		for(int spriteIndex = 0; spriteIndex < sprites.length; spriteIndex++) {
			game.loadProgress++;
			game.flushScreen();
			ResourceLoader.sleep(100L);
			System.gc();
			game.flushScreen();
			ResourceLoader.sleep(10L);
			spriteTypes[spriteIndex] = in.readByte();
			String spriteName = readString(in);
			short spriteX = in.readShort();
			short spriteY = in.readShort();
			short spriteFormat = in.readShort();
			byte layer = in.readByte();
			boolean mirror = in.readByte() == 1;
			short txMin = in.readShort();
			short tyMin = in.readShort();
			short txMax = in.readShort();
			short tyMax = in.readShort();
			short txOffset = in.readShort();
			short fmt = in.readShort();
			boolean hidden = in.readByte() == 1;
			sprites[spriteIndex] = scene.addProp(spriteName, spriteX, spriteY, spriteFormat, layer, mirror);
			sprites[spriteIndex].setBounds(txMin, tyMin, txMax, tyMax, txOffset);
			sprites[spriteIndex].hidden = hidden;
			sprites[spriteIndex].setAnim(fmt, true, true);
			// The layer byte also becomes the sprite's direction.
			sprites[spriteIndex].direction = layer;
		}

		game.loadProgress = 50;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// The screen receives the same arrays, not copies, so later changes through either
		// reference are seen by both.
		game.props = sprites;
		game.propTexts = spriteTypes;

		for(int npcIndex = 0; npcIndex < npcs.length; npcIndex++) {
			game.loadProgress++;
			game.flushScreen();
			ResourceLoader.sleep(10L);
			npcTypes[npcIndex] = in.readByte();
			String actorName = readString(in);
			boolean planar = in.readByte() == 1;
			short actorX = in.readShort();
			short actorY = in.readShort();
			short actorFmt = in.readShort();
			byte actorLayer = in.readByte();
			// Read as a full int, unlike the byte-sized fields around it; it is stored per actor
			// in game.actorColors.
			int actorKind = in.readInt();
			boolean actorHidden = in.readByte() == 1;
			short bx1 = in.readShort();
			short by1 = in.readShort();
			short bx2 = in.readShort();
			short by2 = in.readShort();
			short offset = in.readShort();
			// Actors move with delay 10, except in scene 0, where the delay is 20.
			int moveDelay = 10;

			if(id == 0)
				moveDelay = 20;

			npcs[npcIndex] = scene.addActor(actorName, planar, moveDelay);
			npcs[npcIndex].posX = actorX;
			npcs[npcIndex].posY = actorY;
			npcs[npcIndex].posZ = actorFmt;
			npcs[npcIndex].direction = actorLayer;
			game.actorColors[npcIndex] = actorKind;
			// The actor is stopped before its hidden flag and bounds are applied.
			npcs[npcIndex].stop();
			npcs[npcIndex].hidden = actorHidden;
			npcs[npcIndex].setBounds(bx1, by1, bx2, by2, offset);
		}

		game.actors = npcs;
		game.actorNames = npcTypes;
		short actionCount;
		// Each action is a list of five-int steps: kind, arg, x, y, duration. The array is static,
		// so the latest loaded scene replaces it for all users.
		actions = new int[(actionCount = in.readShort())][][];
		game.loadProgress = 60;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		for(int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
			short stepCount = in.readShort();
			actions[actionIndex] = new int[stepCount][];

			for(int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
				short stepKind = in.readShort();
				short stepArg = in.readShort();
				short stepX = in.readShort();
				short stepY = in.readShort();
				short stepDuration = in.readShort();
				actions[actionIndex][stepIndex] = new int[]{stepKind, stepArg, stepX, stepY, stepDuration};
			}
		}

		game.loadProgress = 70;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// Each choice set holds options of the form [frame, opcode, operand]. showChoice reads
		// column 0, and runChoice runs columns 1 and 2.
		byte sequenceCount = in.readByte();
		choices = new int[sequenceCount][][];

		for(int seqIndex = 0; seqIndex < sequenceCount; seqIndex++) {
			byte actCount = in.readByte();
			choices[seqIndex] = new int[actCount][];

			for(int actIndex = 0; actIndex < actCount; actIndex++) {
				choices[seqIndex][actIndex] = new int[3];
				short seqKind = in.readShort();
				short seqX = in.readShort();
				short seqY = in.readShort();
				choices[seqIndex][actIndex][0] = seqKind;
				choices[seqIndex][actIndex][1] = seqX;
				choices[seqIndex][actIndex][2] = seqY;
			}
		}

		game.loadProgress = 75;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// Prop records are sparse: each one names a prop index, and unlisted props keep null
		// entries. Slots 0 to 3 are (opcode, operand) pairs, and slot 4 holds one flag byte.
		// propItems rows are [item, opcode, operand].
		byte propRecordCount = in.readByte();
		propActions = new int[sprites.length][][];
		propItems = new int[sprites.length][][];

		for(int entry = 0; entry < propRecordCount; entry++) {
			byte prop = in.readByte();
			propActions[prop] = new int[5][];

			for(int step = 0; step < 4; step++) {
				propActions[prop][step] = new int[2];
				propActions[prop][step][0] = in.readByte();
				propActions[prop][step][1] = in.readShort();
			}

			propActions[prop][4] = new int[1];
			propActions[prop][4][0] = in.readByte();
			propItems[prop] = new int[in.readByte()][3];

			for(int row = 0; row < propItems[prop].length; row++) {
				propItems[prop][row][0] = in.readByte();
				propItems[prop][row][1] = in.readShort();
				propItems[prop][row][2] = in.readShort();
			}
		}

		game.loadProgress = 80;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// Actor records fill only slots 0 and 1 of the three-slot array. Action 2 is routed to
		// actorItems by runActorAction instead.
		byte actorRecordCount = in.readByte();
		actorActions = new int[npcs.length][][];
		actorItems = new int[npcs.length][][];

		for(int record = 0; record < actorRecordCount; record++) {
			byte actor = in.readByte();
			actorActions[actor] = new int[3][];

			for(int pos = 0; pos < 2; pos++) {
				actorActions[actor][pos] = new int[2];
				actorActions[actor][pos][0] = in.readByte();
				actorActions[actor][pos][1] = in.readShort();
			}

			byte variantCount = in.readByte();
			actorItems[actor] = new int[variantCount][3];

			for(int var = 0; var < actorItems[actor].length; var++) {
				actorItems[actor][var][0] = in.readByte();
				actorItems[actor][var][1] = in.readShort();
				actorItems[actor][var][2] = in.readShort();
			}
		}

		game.loadProgress = 83;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// Timer rows are used as [opcode, operand, mode]. With mode 1, runTimers runs the pair;
		// with any other mode, it applies the pair immediately.
		byte timerCount = in.readByte();
		timers = new int[timerCount][];

		for(int timerIndex = 0; timerIndex < timerCount; timerIndex++) {
			byte timerDelay = in.readByte();
			short timerTime = in.readShort();
			byte timerFlag = in.readByte();
			timers[timerIndex] = new int[3];
			timers[timerIndex][0] = timerDelay;
			timers[timerIndex][1] = timerTime;
			timers[timerIndex][2] = timerFlag;
		}

		game.loadProgress = 85;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		// Command rows are [flagIndex, flagValue, thenOpcode, thenOperand, elseOpcode,
		// elseOperand], the layout that opcode 5 reads.
		byte commandCount = in.readByte();
		commands = new int[commandCount][];

		for(int cmdIndex = 0; cmdIndex < commandCount; cmdIndex++) {
			short cmdFlagIndex = in.readShort();
			byte cmdIf = in.readByte();
			byte cmdThen = in.readByte();
			short cmdActionIndex = in.readShort();
			byte cmdElse = in.readByte();
			short cmdElseAction = in.readShort();
			commands[cmdIndex] = new int[6];
			commands[cmdIndex][0] = cmdFlagIndex;
			commands[cmdIndex][1] = cmdIf;
			commands[cmdIndex][2] = cmdThen;
			commands[cmdIndex][3] = cmdActionIndex;
			commands[cmdIndex][4] = cmdElse;
			commands[cmdIndex][5] = cmdElseAction;
		}

		game.loadProgress = 90;
		game.flushScreen();
		ResourceLoader.sleep(10L);
	}

	// Reads a length-prefixed single-byte string
	private String readString(DataInputStream in) throws Exception {
		int length;
		String text = "";

		for(length = in.readByte(); length > 0; --length) {
			text = new StringBuffer().append(text).append((char)in.readByte()).toString();
		}

		return text;
	}

	/**
	 * Returns the first entry that scene.findBlockers gives for the actor, or -1 when it returns
	 * null.
	 */
	public final int findFacingProp(int actor) {
		int[] values;

		if((values = scene.findBlockers(actor)) != null)
			return values[0];

		return -1;
	}

	/**
	 * The prop must have a record in the prop table, because unlisted props have null entries. A
	 * positive slot-4 flag means true.
	 */
	public final boolean actsDirectly(int prop) {
		if(propActions[prop][4][0] > 0)
			return true;

		return false;
	}

	/**
	 * Actions 0 and 1 run the actor's stored pair. Action 2 searches actorItems for the item, and
	 * the first match wins; with no match it shows dialog 6. If the actor has no item table,
	 * nothing happens.
	 */
	public final void runActorAction(int action, int actor, int item) throws Exception {
		if(action != 2) {
			runCommand(actorActions[actor][action][0], actorActions[actor][action][1]);
			return;
		}

		if(actorItems != null && actorItems[actor] != null) {
			boolean found = false;

			for(int i = 0; i < actorItems[actor].length; i++) {
				if(actorItems[actor][i][0] == item) {
					runCommand(actorItems[actor][i][1], actorItems[actor][i][2]);
					found = true;
					break;
				}
			}

			if(!found)
				runCommand(1, 6);
		}
	}

	/**
	 * Action 4 means using an item on the prop. It is matched against propItems, with dialog 2 as
	 * the fallback. Other action values index the four stored pairs directly.
	 */
	public final void runPropAction(int action, int prop, int item) throws Exception {
		if(action == 4) {
			boolean found = false;

			for(int i = 0; i < propItems[prop].length; i++) {
				if(propItems[prop][i][0] == item) {
					found = true;
					runCommand(propItems[prop][i][1], propItems[prop][i][2]);
					break;
				}
			}

			if(!found)
				runCommand(1, 2);

			return;
		}

		runCommand(propActions[prop][action][0], propActions[prop][action][1]);
	}

	/**
	 * Every call walks all timers and dispatches each one by its mode column.
	 */
	public final void runTimers() throws Exception {
		for(int i = 0; i < timers.length; i++) {
			if(timers[i][2] == 1)
				runCommand(timers[i][0], timers[i][1]);
			else
				applyCommand(timers[i][0], timers[i][1]);
		}
	}

	/**
	 * Sets game.state to 0 before the chosen option runs, so the option's command sees the reset
	 * state.
	 */
	public final void runChoice(int choice, int option) throws Exception {
		game.state = 0;
		runCommand(choices[choice][option][1], choices[choice][option][2]);
	}

	/**
	 * Opcode 1 shows a dialog, 3 starts an action script and 5 branches on a flag; any other
	 * opcode does nothing. For example, with commands[2] = {7,1,1,4,3,0}, opcode 5 with operand 2
	 * shows dialog 4 when flags[7] is 1, and otherwise starts action 0.
	 */
	public final void runCommand(int opcode, int operand) throws Exception {
		switch(opcode) {
			case 1:
				game.showDialog(operand);
				return;
			case 3:
				startAction(operand);
				return;
			case 5: {
				// conditional: pick one of two commands depending on a game flag
				int flagIndex = commands[operand][0];
				int flagValue = commands[operand][1];
				int thenOpcode = commands[operand][2];
				int thenOperand = commands[operand][3];
				int elseOpcode = commands[operand][4];
				int elseOperand = commands[operand][5];

				if(LevelScreen.flags[flagIndex] == flagValue) {
					runCommand(thenOpcode, thenOperand);
					return;
				}

				runCommand(elseOpcode, elseOperand);
				return;
			}
		}
	}

	/**
	 * Immediate variant: opcode 3 applies an action script at once, and 5 branches the same way as
	 * runCommand. Dialogs (opcode 1) and unknown opcodes are ignored.
	 */
	public final void applyCommand(int opcode, int operand) {
		switch(opcode) {
			case 3:
				applyAction(operand);
				return;
			case 5: {
				int flagIndex = commands[operand][0];
				int flagValue = commands[operand][1];
				int thenOpcode = commands[operand][2];
				int thenOperand = commands[operand][3];
				int elseOpcode = commands[operand][4];
				int elseOperand = commands[operand][5];

				if(LevelScreen.flags[flagIndex] == flagValue) {
					applyCommand(thenOpcode, thenOperand);
					return;
				}

				applyCommand(elseOpcode, elseOperand);
				return;
			}
		}
	}

	/**
	 * Exceptions thrown while applying the script are printed and swallowed, whereas startAction
	 * lets them propagate to the caller.
	 */
	public final void applyAction(int actionIndex) {
		try {
			game.applyScriptNow(actions[actionIndex]);
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public final void startAction(int actionIndex) throws Exception {
		game.startScript(actions[actionIndex]);
	}

	/**
	 * Collects column 0 (the frame) of each option in the choice set and passes the frames to the
	 * screen together with the set index.
	 */
	public final void showChoice(int idx) {
		int[] frames = new int[choices[idx].length];

		for(int i = 0; i < frames.length; i++)
			frames[i] = choices[idx][i][0];

		game.startChoice(idx, frames);
	}
}
