/*
 * Holds a tile grid, the actors and props that move over it, and a camera, and hands drawing and
 * probing to a MapRenderer built in the constructor. Each tick, update() eases the camera toward
 * its target, updates the renderer, then runs every actor's and prop's update, which works through
 * a per-sprite command queue. Actors test steps through tryMove and canMoveTo. collidesProp and
 * collidesActor scan the same arrays and are switched off by disable(). findBlockers and
 * findNearest tell callers what lies in front of an actor. The pixel sizes are static, so every
 * TileMap shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {

    /**
     * Pixel size of one tile. tileAt divides by these and the constructor multiplies grid
     * dimensions by them, so change them before building a map.
     */
    public static int tileWidth = 40, unitSize = 40;
    public static int tileHeight = 40;
    /**
     * Written by each constructor call, so the last TileMap built sets them for all maps.
     * hudPixelHeight is six units, 240 with the default unit of 40.
     */
    public static int mapPixelWidth, mapPixelHeight, hudPixelHeight;

    MapRenderer renderer;
    /**
     * Current camera position. update() moves it halfway toward targetX/targetY each tick.
     */
    public int viewX, viewY, viewLayer;
    private int targetX, targetY;
    /**
     * Once non-null, actors and props are always exactly actorCount and propCount long, because
     * every add regrows them by one. Both stay null until the first add.
     */
    public int actorCount;
    public MapSprite[] actors;
    public int propCount;
    public MapSprite[] props;
    /**
     * Indexed [row][column]. Row 0's length gives the map width, so rows are expected to share one
     * length.
     */
    public byte[][] tiles;
    /**
     * frame cycles through pointerAnimation's frames, advancing one per update().
     */
    private int highlightX, highlightY, highlightSize,frame = 0;
    private boolean highlightVisible;
    /**
     * When false, collidesProp and collidesActor report no collision at all.
     */
    private boolean enabled = true;
    /**
     * Screen rectangle the map is drawn into, possibly shrunk and centered by the constructor.
     */
    public int originX, originY, viewWidth, viewHeight;
    private IbsImage pointerAnimation;

    /**
     * The renderer has to be built with the requested area before its own size is known. If it
     * comes out smaller, the area is shrunk to it and centered, and the final rectangle is pushed
     * back with setViewport. For example, a 240-wide area with a 200-wide renderer gives originX
     * += 20 and viewWidth 200.
     */
    public TileMap(byte[][] tileData, int[][] collision, String tileset, int scale, int areaX, int areaY, int areaWidth, int areaHeight) throws Exception {
        this.tiles = tileData;
        mapPixelWidth = tiles[0].length * tileWidth;
        mapPixelHeight = tiles.length * tileHeight;
        hudPixelHeight = 6 * unitSize;
        this.viewWidth = areaWidth;
        this.viewHeight = areaHeight;
        this.originX = areaX;
        this.originY = areaY;
        renderer = new MapRenderer(tileset, scale, collision, originX, originY, viewWidth, viewHeight, this);
        if (renderer.getWidth() < this.viewWidth) {
            originX += (viewWidth - renderer.getWidth()) / 2;
            viewWidth = renderer.getWidth();
        }
        if (renderer.getHeight() < this.viewHeight) {
            originY += (viewHeight - renderer.getHeight()) / 2;
            viewHeight = renderer.getHeight();
        }
        renderer.setViewport(originX, originY, viewWidth, viewHeight);
        actorCount = 0;
        pointerAnimation = ResourceLoader.loadImage("pointer.is");
    }

    public final void enable() {
        enabled = true;
    }

    public final void disable() {
        enabled = false;
    }

    /**
     * Releases the renderer and clears both sprite arrays. update and render dereference renderer,
     * so neither can be called afterwards.
     */
    public final void dispose() {
        renderer.dispose();
        renderer = null;
        for (int i=0;actors != null && i<actors.length; i++) {
            actors[i] = null;
        }
        for (int i=0;props != null && i<props.length; i++) {
            props[i] = null;
        }
    }

    /**
     * Stores where render draws the pointer animation. It shows only after
     * setHighlightVisible(true).
     */
    public final void setHighlight(int x, int y, int size) {
        highlightX = x;
        highlightY = y;
        highlightSize = size;
    }

    public final void setHighlightVisible(boolean visible) {
        highlightVisible = visible;
    }

    /**
     * Grows actors by one, copying the existing references, and appends a new actor sprite whose
     * behaviour is defined inline; returns that sprite. The actorCount == 1 branch only makes
     * actors non-null before the copy loop, which then copies nothing.
     */
    public final MapSprite addActor(String animation, boolean playerControlled, int step) throws Exception {
        actorCount++;
        if (actorCount == 1) {
            actors = new MapSprite[1];
        }
        MapSprite[] copy = new MapSprite[actorCount];
        for (int i=0;i<actorCount-1;i++) {
            copy[i] = actors[i];
        }
        copy[actorCount - 1] = new MapSprite() {
            // Animation groups. The animation index is group * 4 + direction, so run (2) facing
            // east (2) plays animation 10.
            public short walkAnim = 0, standAnim = 1, runAnim = 2, useAnim = 3, crouchAnim = 4;
            // commandState is set to 1 while commands are queued through addCommand, and reset
            // to 0 when removeCommand empties the queue.

            {
                // The instance initializer first attaches the sprite to the renderer, then faces
                // it south, marks it active and sets speed to the step argument.
                TileMap.this.renderer.attachSprite(this, animation, true, false);
                direction = 1;
                active = true;
                this.speed = step;
            }

            // Directions: 0 north, 1 south, 2 east, 3 west
            public final void update() throws Exception {
                // Each tick handles only the head of the queue, where each row is {code, arg1,
                // arg2, arg3}. super.update() runs only when the queue is non-empty and the head
                // code is not handled here.
                if (commands != null && commands.length > 0) {
                    boolean performed = false;
                    switch (commands[0][0]) {
						// Teleports to (arg1, arg2, arg3) and stops. Rows added through addCommand
						// leave arg3 at 0, so posZ then becomes 0.
						case 1: // place at position
							posX = commands[0][1];
							posY = commands[0][2];
							posZ = commands[0][3];
							stop();
							removeCommand();
							performed = true;
							break;
						// Steps one pixel per tick, vertical axis first, and treats an axis as
						// reached once within speed of the target. For example, with speed 4, posY
						// 10 and target 20, 16 > 10, so posY becomes 11 and the actor faces south.
						// The command is popped only when both axes are within range.
						case 7: // walk towards position
							performed = true;
                                // These locals shadow the fields, which is why this.posX and
                                // this.posY are needed for the actor's own position.
                                int posX = commands[0][1];
                                int posY = commands[0][2];
                                boolean moveVertically = true;
                                boolean moveHorizontally = true;
                                if (posY - speed > this.posY) {
                                        direction = 1;
                                        this.posY ++;
                                } else if (posY + speed < this.posY) {
                                        direction = 0;
                                        this.posY --;
                                } else
                                	moveVertically = false;
                                if (!moveVertically) {
                                	if (posX - speed > this.posX) {
                                        direction = 2;
                                        this.posX ++;
                                    } else if (posX + speed < this.posX) {
                                        direction = 3;
                                        this.posX --;
                                    } else moveHorizontally = false;
                                } 
                                
                                if (!moveVertically && !moveHorizontally) {
                                        stop();
                                        removeCommand();
                                } else {
                                        // tryMove only turns the actor, sets the stand animation
                                        // and tests canMoveTo. The position was already changed
                                        // above, and its result is not used here.
                                        tryMove(direction);
                                }
                                break;
						// Key-style commands are forwarded to keyPressed with the command code as
						// the key.
						case 8:
						case 9:
						case 10:
						case 11:
							performed = true;
                            keyPressed(commands[0][0]);
                            break;
                    }
                    if (!performed) super.update();
                }
            }
            // Handles codes 8 to 12. Use and Crouch leave the command queued on the first call, so
            // the next update calls again; once currentAnim matches that animation, the actor
            // stops and the command is popped. Walk reads its direction from the head command, so
            // case 8 needs a non-empty queue.
            public final void keyPressed(int key) throws Exception {
                switch (key) {
                    case 9: {	// Run
                        setAnim(runAnim * 4 + this.direction, true, true);
                        this.removeCommand();
                        return;
                    }
                    case 10: {	// Use
						System.out.println ("action Use");
                        if (currentAnim != useAnim * 4 + this.direction) {
                            setAnim(useAnim * 4 + this.direction, true, false);
                        } else {
                            stop();
                            removeCommand();
                        }
                        return;
                    }
                    case 11: {	// Crouch
						System.out.println ("action Crouch");
                        if (currentAnim != crouchAnim * 4 + this.direction) {
                            setAnim(crouchAnim * 4 + this.direction, true, false);
                        } else {
                            stop();
                            removeCommand();
                        }
                        return;
                    }
                    case 8: {	// Walk
                        this.direction = commands[0][1];
                        setAnim(walkAnim * 4 + this.direction, true, false);
                        this.removeCommand();
                        return;
                    }
                    // Not popped here; the move is tested again in the current facing.
                    case 12:
                        tryMove(direction);
                        break;
                }
            }
            // Sets the looping animation for the released key, skipping Use and Crouch when they
            // are already playing. Key 12 retries a step in the current facing and stops once
            // tryMove reports the step blocked.
            public final void keyReleased(int key) throws Exception {
                switch (key) {
                    case 11: {
                        if (this.currentAnim != crouchAnim * 4 + this.direction) {
                            setAnim(crouchAnim * 4 + this.direction, true, false);
                            return;
                        }
                        break;
                    }
                    case 8: {
                        setAnim(walkAnim * 4 + direction, true, false);
                        return;
                    }
                    case 9: {
                        setAnim(runAnim * 4 + direction, true, true);
                        return;
                    }
                    case 10: {
                        if (this.currentAnim != useAnim * 4 + this.direction) {
                            setAnim(useAnim * 4 + this.direction, true, false);
                            return;
                        }
                        break;
                    }
                    case 12: {
					switch (this.direction) {
						case 0: {
							if (!tryMove(0)) {
								this.stop();
							}
							break;
						}
						case 1: {
							if (!tryMove(1)) {
								this.stop();
							}
							break;
						}
						case 2: {
							if (!tryMove(2)) {
								this.stop();
							}
							break;
						}
						case 3: {
							if (!tryMove(3)) {
								this.stop();
							}
							break;
						}
					}
                        break;
                    }
                }
            }
            // Drops the head command by deep-copying rows 1..n into a new array. The queue must be
            // non-empty: at length 0 the new size would be -1, and Java throws
            // NegativeArraySizeException.
            public final void removeCommand() {
                int[][] copy = new int[commands.length - 1][];
                for (int j=1; j<commands.length; j++) {
                    copy[j - 1] = new int[commands[j].length];
                    for (int i=0; i<commands[j].length; i++) {
                        copy[j - 1][i] = commands[j][i];
                    }
                }
                commands = copy;
                if (commands.length == 0) commandState = 0;
            }
            // Stopping means playing the looping walk animation for the current facing, via
            // keyReleased(8).
            public final void stop() throws Exception {
                keyReleased(8);
            }
            // Appends a row of four ints but fills only the first three. Existing rows are also
            // copied by those three slots, so slot 3 is always 0 in a queue built here. Marks
            // commandState 1.
            public final void addCommand(int command, int arg1, int arg2) {
                int[][] copy;
                if (commands == null || commands.length == 0) {
                    copy = new int[1][4];
                    copy[0][0] = command;
                    copy[0][1] = arg1;
                    copy[0][2] = arg2;
                } else {
                    copy = new int[commands.length + 1][4];
                    for (int i=0; i<commands.length; i++) {
                        copy[i][0] = commands[i][0];
                        copy[i][1] = commands[i][1];
                        copy[i][2] = commands[i][2];
                    }
                    copy[commands.length][0] = command;
                    copy[commands.length][1] = arg1;
                    copy[commands.length][2] = arg2;
                }
                commands = copy;
                commandState = 1;
            }
            // Sets the facing, computes the spot one speed-step away and asks canMoveTo about it
            // at the current posZ; it never moves the sprite. For example, posX 100, speed 4, east
            // tests x 104. An unknown direction tests the current position.
            public final boolean tryMove(int direction) throws Exception {
                int newX, newY;
                newX = posX;
                newY = posY;
                switch (direction) {
                    case 0: {
						if (this.direction != 0) {
							this.direction = 0;
						}
                        newY -= speed;
                        break;
					}
                    case 2: {
						if (this.direction != 2) {
							this.direction = 2;
						}
                        newX += speed;
                        break;
					}
                    case 1: {
						if (this.direction != 1) {
							this.direction = 1;
						}
                        newY += speed;
                        break;
					}
                    case 3: {
						if (this.direction != 3) {
							this.direction = 3;
						}
                        newX -= speed;
                        break;
					}
                }
                // Switches to the stand animation only when it is not already playing, so the
                // animation is not restarted on every call.
                if (currentAnim != standAnim * 4 + this.direction) {
                    setAnim(standAnim * 4 + this.direction, true, true);
                }
                return canMoveTo(newX, newY, posZ);
            }
            // Clears idle after every successful switch. Exceptions from super.setAnim are caught
            // and their stack trace printed, so callers need not handle them.
            public final void setAnim(int anim, boolean loop, boolean idle) {
                try {
                    super.setAnim(anim, loop, idle);
                    this.idle = false;
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
            public final int getAnim() {
                return currentAnim;
            }
            public final boolean isLooping() {
                return looping;
            }
            public final boolean isFrozen() {
                return frozen;
            }
        };
        actors = copy;
        return actors[actorCount - 1];
    }

    /**
     * Appends a prop the same way addActor appends an actor. Every prop gets solid = true, which
     * collidesProp reads; the solid argument is stored in active, which findBlockers reads.
     */
    public final MapSprite addProp(String animation, int x, int y, int z, int direction, boolean solid) throws Exception {
        propCount++;
        if (propCount == 1) {
            props = new MapSprite[1];
        }
        MapSprite[] copy = new MapSprite[propCount];
        for (int i=0;i<propCount-1;i++) {
            copy[i] = props[i];
        }
        copy[propCount - 1] = new MapSprite() {
            {
                // The initializer sets the position, attaches the sprite to the renderer with
                // different flags than an actor uses, and faces it south. The facing is then
                // overwritten with the direction argument after construction.
                posX = x;
                posY = y;
                posZ = z;                
                TileMap.this.renderer.attachSprite(this, animation, false, false);
                this.solid = true;
                this.direction = 1;
            }
            // Same append as the actor version, but there is no commandState to set.
            public final void addCommand(int command, int arg1, int arg2) {
                int[][] copy;
                if (commands == null || commands.length == 0) {
                    copy = new int[1][4];
                    copy[0][0] = command;
                    copy[0][1] = arg1;
                    copy[0][2] = arg2;
                } else {
                    copy = new int[commands.length + 1][4];
                    for (int i=0; i<commands.length; i++) {
                        copy[i][0] = commands[i][0];
                        copy[i][1] = commands[i][1];
                        copy[i][2] = commands[i][2];
                    }
                    copy[commands.length][0] = command;
                    copy[commands.length][1] = arg1;
                    copy[commands.length][2] = arg2;
                }
                commands = copy;
            }
            // Codes 1 and 7 both teleport the prop to (arg1, arg2, arg3) and pop the command;
            // other codes fall through to super.update(). finished is recomputed every tick and is
            // true exactly when the prop faces direction 3.
            public final void update() throws Exception {
				if (commands != null && commands.length > 0) {
					boolean performed = false;
					switch (commands[0][0]) {
						case 1:
						case 7:
							this.posX = commands[0][1];
							this.posY = commands[0][2];
							this.posZ = commands[0][3];
							removeCommand();
							performed = true;
							break;
					}
					if (!performed) super.update();
				}
				if (direction == 3) finished = true;
				else finished = false;
            }
            public final int getAnim() {
                return currentAnim;
            }
            public final boolean isLooping() {
                return looping;
            }
            public final boolean isFrozen() {
                return frozen;
            }
        };
        copy[propCount - 1].direction = direction;
        props = copy;
        props[propCount - 1].active = solid;
        return props[propCount - 1];
    }

    /**
     * Eases the camera: while either axis is more than 2 pixels off, both axes move to the
     * midpoint. From 0 toward 100 the steps are 50, 75, 87, 93, 96, 98, and it then rests at 98
     * because the gap is 2. Sprites update after the renderer, actors before props.
     */
    public final void update() throws Exception {
        if (Math.abs(this.viewX - targetX) > 2 || Math.abs(this.viewY - targetY) > 2) {
            this.viewX = (this.viewX + targetX) / 2;
            this.viewY = (this.viewY + targetY) / 2;
        }
        renderer.setView(this.viewX, this.viewY, this.viewLayer);
        renderer.update();
        if (actors != null) {
            for (int i=0;i<actors.length;i++) {
                actors[i].update();
            }
        }
        if (props != null) {
            for (int i=0;i<props.length;i++) {
                props[i].update();
            }
        }
        frame++;
        // Wraps the pointer frame so render always passes a valid frame index.
        if (frame >= pointerAnimation.getFrameCount()) frame = 0;
    }
    public final void flush() {
        renderer.flush();
    }
    /**
     * Jumps with no easing. Setting the target as well keeps update() from drifting back to an old
     * target.
     */
    public final void moveViewTo(int x, int y, int layer) {
        this.targetX = x;
        this.targetY = y;
        this.viewX = x;
        this.viewY = y;
        this.viewLayer = layer;
        renderer.setView(this.viewX, this.viewY, this.viewLayer);
    }
    /**
     * Only the target changes; update() eases the view toward it over the next ticks.
     */
    public final void setTargetPosition(int x, int y, int layer) {
        this.targetX = x;
        this.targetY = y;
    }
    /**
     * Unlike the constructor, this does not shrink or center the rectangle to the renderer's size.
     */
    public final void setViewport(int viewX, int viewY, int viewWidth, int viewHeight) {
        this.originX = viewX;
        this.originY = viewY;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        renderer.setViewport(this.originX, this.originY, this.viewWidth, this.viewHeight);
    }
    /**
     * Converts pixels to a cell and returns 0xFF outside the grid; for example, x 85 with 40-pixel
     * tiles is column 2. The x < 0 and y < 0 tests are needed because integer division truncates
     * toward zero (-5 / 40 is 0). y < 0 is checked before tiles[row] is read. Stored bytes are
     * sign-extended, so a stored -1 comes back as -1, not 0xFF.
     */
    public final int tileAt(int x, int y) {
        int row, column;
        column = x / tileWidth;
        row = y / tileHeight;
        if (row >= tiles.length || y < 0 || column >= tiles[row].length || x < 0) return 0xFF;
        return tiles[row][column];
    }
    /**
     * Recomputes the width from the grid, matching mapPixelWidth for this map.
     */
    public final int getMapWidth() {
        return tiles[0].length * tileWidth;
    }
    public final int probe(int x, int y, int z) {
        return renderer.probe(x, y, z);
    }
    public final int probeSecondary(int x, int y, int z) {
        return renderer.probeSecondary(x, y, z);
    }
    /**
     * Returns the larger of the two axis gaps, each padded by both sprites' offsets. For example,
     * positions 30 apart in x and 5 in y, with offsets summing to 4 and 6, give max(34, 11) = 34.
     */
    public final int distance(MapSprite source, MapSprite target) {
        int horizontalDistance, verticalDistance;
        horizontalDistance = Math.abs(source.posX - target.posX) + source.offsetX + target.offsetX;
        verticalDistance = Math.abs(source.posY - target.posY) + source.offsetY + target.offsetY;
        return horizontalDistance > verticalDistance ? horizontalDistance : verticalDistance;
    }
    /**
     * Returns the indices of active props in front of actor npcIndex, sorted nearest first by
     * distance(). Returns null when there are no props or none qualifies. npcIndex must be a valid
     * actors index.
     */
    public final int[] findBlockers(int npcIndex) {
        int[] blockers = null;
        if (props != null && props.length > 0) {
            MapSprite npc = actors[npcIndex];
            // The actor's bounding box: position plus offset, extended by width and height.
            int npcX1 = npc.posX + npc.offsetX;
            int npcX2 = npcX1 + npc.width;
            int npcY1 = npc.posY + npc.offsetY;
            int npcY2 = npcY1 + npc.height;
            for (int i=0;i<props.length;i++) {
                MapSprite prop = props[i];
                if (!prop.active) continue;
                int propX1 = prop.posX + prop.offsetX;
                int propX2 = propX1 + prop.width;
                int propY1 = prop.posY + prop.offsetY;
                int propY2 = propY1 + prop.height;
                boolean blocker = false;
                // A prop blocks when its anchor lies on the facing side, its box overlaps the
                // actor's along the other axis, and the gap between the facing edges is under
                // LevelScreen.tileSpan.
                switch (npc.direction) {
                    case 0: {
                        if (prop.posY <= npc.posY && propX2 >= npcX1 && propX1 <= npcX2 && Math.abs(npcY1 - propY2) < LevelScreen.tileSpan) {
                            blocker = true;
                        }
                        break;
                    }
                    case 1: {
                        if (prop.posY >= npc.posY && propX2 >= npcX1 && propX1 <= npcX2 && Math.abs(propY1 - npcY2) < LevelScreen.tileSpan) {
                            blocker = true;
                        }
                        break;
                    }
                    case 2: {
                        if (prop.posX >= npc.posX && propY2 >= npcY1 && propY1 <= npcY2 && Math.abs(propX1 - npcX2) < LevelScreen.tileSpan) {
                            blocker = true;
                        }
                        break;
                    }
                    case 3: {
                        if (prop.posX <= npc.posX && propY2 >= npcY1 && propY1 <= npcY2 && Math.abs(npcX1 - propX2) < LevelScreen.tileSpan) {
                            blocker = true;
                        }
                        break;
                    }
                }
                // Second chance for a prop whose box already contains the actor's anchor point: it
                // counts when the prop's anchor lies ahead in the facing direction.
                if (!blocker && npc.posY > propY1 && npc.posY < propY2 && npc.posX > propX1 && npc.posX < propX2) {
                    switch (npc.direction) {
                        case 0: {
                            if (npc.posY > prop.posY) blocker = true;
                            break;
                        }
                        case 1: {
                            if (npc.posY < prop.posY) blocker = true;
                            break;
                        }
                        case 2: {
                            if (npc.posX < prop.posX) blocker = true;
                            break;
                        }
                        case 3: {
                            if (npc.posX > prop.posX) blocker = true;
                            break;
                        }
                    }
                }
                // Grows the result by one each time, keeping props in index order until the sort
                // below.
                if (blocker) {
                    if (blockers == null) {
                        blockers = new int[1];
                        blockers[0] = i;
                    } else {
                        int[] copy = new int[blockers.length + 1];
                        for (int j=0;j<blockers.length;j++) {
                            copy[j] = blockers[j];
                        }
                        copy[blockers.length] = i;
                        blockers = copy;
                    }
                }
            }
            if (blockers != null && blockers.length > 0) {
                // Pairwise swap sort, quadratic in the number of blockers, ordering them by
                // ascending distance.
                for (int i=0;i<blockers.length-1;i++) {
                    for (int j=i+1;j<blockers.length;j++) {
                        if (distance(npc, props[blockers[i]]) > distance(npc, props[blockers[j]])) {
                            int temp = blockers[i];
                            blockers[i] = blockers[j];
                            blockers[j] = temp;
                        }
                    }
                }
            }
        }
        return blockers;
    }
    /**
     * Returns the index of an active actor in front of actor npcIndex and within
     * LevelScreen.tileSpan of it on both axes. Returns -1 when none qualifies or there is only one
     * actor.
     */
    public final int findNearest(int npcIndex) {
        MapSprite npc = actors[npcIndex];
        if (actors.length > 1) {
            int nearest = -1;
            int npcX1 = npc.posX + npc.offsetX;
            int npcX2 = npcX1 + npc.width;
            int npcY1 = npc.posY + npc.offsetY;
            int npcY2 = npcY1 + npc.height;
            for (int i=0;i<actors.length;i++) {
                MapSprite actor = actors[i];
                // Skips the actor itself, compared by reference, and any inactive actor.
                if (actor == actors[npcIndex] || !actor.active) continue;
                boolean nearby = false;
                int actorX1 = actor.posX + actor.offsetX;
                int actorX2 = actorX1 + actor.width;
                int actorY1 = actor.posY + actor.offsetY;
                int actorY2 = actorY1 + actor.height;
                // The overlap test along the other axis is waived for an actor lying further in
                // the facing direction than the current nearest.
                switch (npc.direction) {
                    case 0: {
                        if (actor.posY <= npc.posY && actorX2 >= npcX1 && (actorX1 <= npcX2 || (nearest != -1 && actor.posY < actors[nearest].posY))) {
                            nearby = true;
                        }
                        break;
                    }
                    case 1: {
                        if (actor.posY >= npc.posY && actorX2 >= npcX1 && (actorX1 <= npcX2 || (nearest != -1 && actor.posY > actors[nearest].posY))) {
                            nearby = true;
                        }
                        break;
                    }
                    case 2: {
                        if (actor.posX >= npc.posX && actorY2 >= npcY1 && (actorY1 <= npcY2 || (nearest != -1 && actor.posX > actors[nearest].posX))) {
                            nearby = true;
                        }
                        break;
                    }
                    case 3: {
                        if (actor.posX <= npc.posX && actorY2 >= npcY1 && (actorY1 <= npcY2 || (nearest != -1 && actor.posX < actors[nearest].posX))) {
                            nearby = true;
                        }
                        break;
                    }
                }
                if (nearby) {
                    if (Math.abs(actor.posX - npc.posX) < LevelScreen.tileSpan && Math.abs(actor.posY - npc.posY) < LevelScreen.tileSpan) {
                        // A candidate replaces the current nearest when it is closer on either
                        // axis, so with several candidates the result can depend on their order in
                        // actors.
                        if (nearest == -1 ||
                            Math.abs(actors[i].posX - npc.posX) < Math.abs(actors[nearest].posX - npc.posX) ||
                            Math.abs(actors[i].posY - npc.posY) < Math.abs(actors[nearest].posY - npc.posY)) {
                            nearest = i;
                        }
                    }
                }
            }
            return nearest;
        } else return -1;
    }
    /**
     * Draws the background through the renderer, then the pointer animation at the highlight when
     * it is visible.
     */
    public final void render(Graphics gc, boolean clear) {
        renderer.paintBackground(gc);
        if (highlightVisible) {
            renderer.drawPointer(gc, pointerAnimation, frame, highlightX, highlightY, highlightSize);
        }
    }
    /**
     * True when source, placed at (newX, newY), would touch a solid prop of positive size whose
     * depth range overlaps its own. All bounds are inclusive, so boxes that only share an edge
     * collide: source at x 0 with width 10 against a prop starting at x 10 gives 10 >= 10.
     */
    public final boolean collidesProp(MapSprite source, int newX, int newY) {
        if (!enabled) return false;
        if (props != null) {
            for (int i=0;i<props.length;i++) {
                if (source == props[i] || !props[i].solid || props[i].width <= 0 || props[i].height <= 0) continue;
                MapSprite prop = props[i];
                // The z ranges [posZ, posZ + depth] must overlap, endpoints included.
                if (source.posZ <= prop.posZ + prop.depth && source.posZ + source.depth >= prop.posZ) {
                    if (newX + source.offsetX <= prop.posX + prop.offsetX + prop.width && newY + source.offsetY <= prop.posY + prop.offsetY + prop.height) {
                        if (newX + source.offsetX + source.width >= prop.posX + prop.offsetX && newY + source.offsetY + source.height >= prop.posY + prop.offsetY) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Same inclusive box test against solid actors, but without the depth check or the size
     * filter.
     */
    public final boolean collidesActor(MapSprite source, int newX, int newY) {
        if (!enabled) return false;
        if (actors != null) {
            for (int i=0;i<actors.length;i++) {
                if (source == actors[i] || !actors[i].solid) continue;
                MapSprite actor = actors[i];
                if (newX + source.offsetX <= actor.posX + actor.offsetX + actor.width && newY + source.offsetY <= actor.posY + actor.offsetY + actor.height) {
                    if (newX + source.offsetX + source.width >= actor.posX + actor.offsetX && newY + source.offsetY + source.height >= actor.posY + actor.offsetY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
