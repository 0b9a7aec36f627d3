import java.io.DataInputStream;

public final class LevelLoader {
	public TileMap scene;
	public LevelScreen game;
	public MapSprite[] sprites;
	public int[] spriteTypes;
	public MapSprite[] npcs;
	public int[] npcTypes;
	public int[][][] doors;
	public int[][][] hotspots;
	public int[][][] switches;
	public int[][][] pickups;

	public static int[][][] actions;

	public int[][] commands;
	public int[][] timers;
	public int[][][] sequences;

	public static byte[][] tiles;

	public LevelLoader(LevelScreen loader) {
		this.game = loader;
	}

	public final void clearData() {
		sprites = null;
		spriteTypes = null;
		npcs = null;
		npcTypes = null;
		doors = (int[][][])null;
		hotspots = (int[][][])null;
		commands = (int[][])null;
		timers = (int[][])null;
		sequences = (int[][][])null;
	}

	public final TileMap loadScene(int id) throws Exception {
		readScene(id);
		return scene;
	}

	public final void readScene(int id) throws Exception {
		DataInputStream in = ResourceLoader.open(new StringBuffer().append("s").append(id).append(".scr").toString());
		game.loadProgress = 1;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		// file format version
		byte version;
		if((version = in.readByte()) != 10)
			throw new Exception("");

		byte tileWidth = in.readByte();
		byte tileHeight = in.readByte();
		tiles = new byte[tileHeight][];

		for(int k = 0; k < tileHeight; k++)
			tiles[k] = new byte[tileWidth];

		game.loadProgress = 2;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		String tilesetName = readString(in);
		String musicName = new StringBuffer().append(readString(in)).append(".mid").toString();
		game.musicName = musicName;

		game.loadProgress = 3;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		byte blockCols = in.readByte();
		byte rows = in.readByte();
		int[][] blockMap = new int[rows][blockCols];

		for(int j = 0; j < rows; j++) {
			for(int col = 0; col < blockCols; col++)
				blockMap[j][col] = in.readShort() - 1;
		}

		game.loadProgress = 5;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		in.readByte();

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

		npcs = new MapSprite[in.readByte()];
		game.actorColors = new int[npcs.length];
		npcTypes = new int[npcs.length];
		sprites = new MapSprite[in.readByte()];
		spriteTypes = new int[sprites.length];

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
			sprites[spriteIndex].direction = layer;
		}

		game.loadProgress = 50;
		game.flushScreen();
		ResourceLoader.sleep(10L);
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
			int actorKind = in.readInt();
			boolean actorHidden = in.readByte() == 1;
			short bx1 = in.readShort();
			short by1 = in.readShort();
			short bx2 = in.readShort();
			short by2 = in.readShort();
			short offset = in.readShort();
			int moveDelay = 10;

			if(id == 0)
				moveDelay = 20;

			npcs[npcIndex] = scene.addActor(actorName, planar, moveDelay);
			npcs[npcIndex].posX = actorX;
			npcs[npcIndex].posY = actorY;
			npcs[npcIndex].posZ = actorFmt;
			npcs[npcIndex].direction = actorLayer;
			game.actorColors[npcIndex] = actorKind;
			npcs[npcIndex].stop();
			npcs[npcIndex].hidden = actorHidden;
			npcs[npcIndex].setBounds(bx1, by1, bx2, by2, offset);
		}

		game.actors = npcs;
		game.actorNames = npcTypes;
		short actionCount;
		actions = new int[(actionCount = in.readShort())][][];
		game.loadProgress = 60;
		game.flushScreen();
		ResourceLoader.sleep(10L);

		for(int actionIndex = 0; actionIndex < actionCount; actionIndex++) {
			short stepCount = in.readShort();
			actions[actionIndex] = new int[stepCount][];

			for(int stepIndex = 0; stepIndex < stepCount; stepIndex++) {
				actions[actionIndex][stepIndex] = new int[5];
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
		byte sequenceCount = in.readByte();
		sequences = new int[sequenceCount][][];

		for(int seqIndex = 0; seqIndex < sequenceCount; seqIndex++) {
			byte actCount = in.readByte();
			sequences[seqIndex] = new int[actCount][];

			for(int actIndex = 0; actIndex < actCount; actIndex++) {
				sequences[seqIndex][actIndex] = new int[3];
				short seqKind = in.readShort();
				short seqX = in.readShort();
				short seqY = in.readShort();
				sequences[seqIndex][actIndex][0] = seqKind;
				sequences[seqIndex][actIndex][1] = seqX;
				sequences[seqIndex][actIndex][2] = seqY;
			}
		}

		game.loadProgress = 75;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		byte hotspotCount = in.readByte();
		hotspots = new int[sprites.length][][];
		pickups = new int[sprites.length][][];

		for(int entry = 0; entry < hotspotCount; entry++) {
			byte hotspotId = in.readByte();
			hotspots[hotspotId] = new int[5][];

			for(int step = 0; step < 4; step++) {
				hotspots[hotspotId][step] = new int[2];
				hotspots[hotspotId][step][0] = in.readByte();
				hotspots[hotspotId][step][1] = in.readShort();
			}

			hotspots[hotspotId][4] = new int[1];
			hotspots[hotspotId][4][0] = in.readByte();
			pickups[hotspotId] = new int[in.readByte()][3];

			for(int row = 0; row < pickups[hotspotId].length; row++) {
				pickups[hotspotId][row][0] = in.readByte();
				pickups[hotspotId][row][1] = in.readShort();
				pickups[hotspotId][row][2] = in.readShort();
			}
		}

		game.loadProgress = 80;
		game.flushScreen();
		ResourceLoader.sleep(10L);
		byte switchCount = in.readByte();
		doors = new int[npcs.length][][];
		switches = new int[npcs.length][][];

		for(int switchId = 0; switchId < switchCount; switchId++) {
			byte switchGroup = in.readByte();
			doors[switchGroup] = new int[3][];

			for(int pos = 0; pos < 2; pos++) {
				doors[switchGroup][pos] = new int[2];
				doors[switchGroup][pos][0] = in.readByte();
				doors[switchGroup][pos][1] = in.readShort();
			}

			byte variantCount = in.readByte();
			switches[switchGroup] = new int[variantCount][3];

			for(int var = 0; var < switches[switchGroup].length; var++) {
				switches[switchGroup][var][0] = in.readByte();
				switches[switchGroup][var][1] = in.readShort();
				switches[switchGroup][var][2] = in.readShort();
			}
		}

		game.loadProgress = 83;
		game.flushScreen();
		ResourceLoader.sleep(10L);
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

	public final int getFirstValue(int key) {
		Object info = null;
		int[] values;

		if((values = scene.findBlockers(key)) != null)
			return values[0];

		return -1;
	}

	public final boolean hasFlag(int idx) {
		if(hotspots[idx][4][0] > 0)
			return true;

		return false;
	}

	public final void handleTrigger(int codeIndex, int switchIndex, int subCodeId) throws Exception {
		if(codeIndex != 2) {
			runCommand(doors[switchIndex][codeIndex][0], doors[switchIndex][codeIndex][1]);
			return;
		}

		if(switches != null && switches[switchIndex] != null) {
			boolean none = false;

			for(int i = 0; i < switches[switchIndex].length; i++) {
				if(switches[switchIndex][i][0] == subCodeId) {
					runCommand(switches[switchIndex][i][1], switches[switchIndex][i][2]);
					none = true;
					break;
				}
			}

			if(none == false)
				runCommand(1, 6);
		}
	}

	public final void handleHotspot(int codeIndex, int hotspotIndex, int subCodeId) throws Exception {
		if(codeIndex == 4) {
			boolean none = false;

			for(int i = 0; i < pickups[hotspotIndex].length; i++) {
				if(pickups[hotspotIndex][i][0] == subCodeId) {
					none = true;
					runCommand(pickups[hotspotIndex][i][1], pickups[hotspotIndex][i][2]);
					break;
				}
			}

			if(none == false)
				runCommand(1, 2);

			return;
		}

		runCommand(hotspots[hotspotIndex][codeIndex][0], hotspots[hotspotIndex][codeIndex][1]);
	}

	public final void runTimers() throws Exception {
		for(int i = 0; i < timers.length; i++) {
			if(timers[i][2] == 1)
				runCommand(timers[i][0], timers[i][1]);
			else
				runEvent(timers[i][0], timers[i][1]);
		}
	}

	public final void runScript(int idx, int actionCount) throws Exception {
		game.state = 0;
		runCommand(sequences[idx][actionCount][1], sequences[idx][actionCount][2]);
	}

	public final void runCommand(int opcode, int operand) throws Exception {
		switch(opcode) {
			case 1:
				game.showDialog(operand);
				return;
			case 3:
				showMessage(operand);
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

	public final void runEvent(int opcode, int operand) {
		switch(opcode) {
			case 3:
				playSound(operand);
				return;
			case 5: {
				int flagIndex = commands[operand][0];
				int flagValue = commands[operand][1];
				int thenOpcode = commands[operand][2];
				int thenOperand = commands[operand][3];
				int elseOpcode = commands[operand][4];
				int elseOperand = commands[operand][5];

				if(LevelScreen.flags[flagIndex] == flagValue) {
					runEvent(thenOpcode, thenOperand);
					return;
				}

				runEvent(elseOpcode, elseOperand);
				return;
			}
		}
	}

	public final void playSound(int actionIndex) {
		try {
			game.applyScriptNow(actions[actionIndex]);
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	public final void showMessage(int actionIndex) throws Exception {
		game.startScript(actions[actionIndex]);
	}

	public final void setFrames(int idx) {
		int[] frames = new int[sequences[idx].length];

		for(int i = 0; i < frames.length; i++)
			frames[i] = sequences[idx][i][0];

		game.startChoice(idx, frames);
	}
}
