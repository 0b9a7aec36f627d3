/*
 * A unit of a TileMap: the hero and the other actors, and the props. It holds the place, the
 * collision box and the facing, a queue of commands worked through by update(), and the state of
 * its Animation, which MapRenderer attaches, draws and advances. TileMap's two anonymous
 * subclasses handle their own command codes and leave the others to update() here.
 */
public abstract class MapSprite {

    /**
     * Place on the map: x and y are the feet, z lifts the sprite up.
     */
    public int posX, posY, posZ;
    /**
     * Collision box relative to the place, and its depth along z.
     */
    public int offsetX, offsetY, width, height, depth;
    /**
     * Facing: 0 north, 1 south, 2 east, 3 west.
     */
    public int direction;
    /**
     * Pixels moved by one step.
     */
    public int speed = 1;
    /**
     * active: the unit is shown, found by findBlockers and findNearest, and acts. solid: it stops
     * other units. hidden: it is not drawn. talkable: facing it shows its text.
     */
    public boolean active = true, solid = true, hidden, talkable = true;
    /**
     * Queue of commands, each row {code, arg1, arg2, arg3}.
     */
    public int[][] commands;
    /**
     * 1 while an actor has commands queued, 0 once they are all done.
     */
    public int commandState;
    /**
     * Current animation and frame. looping is setAnim's loop flag: the animation wraps around
     * instead of holding its last frame. frozen is setAnim's idle flag: the animation holds its
     * first frame. idle and finished are left to the subclasses.
     */
    public int currentAnim, currentFrame;
    public boolean looping, frozen, idle, finished;
    /**
     * The map the sprite stands on and its drawing, both given by MapRenderer.attachSprite.
     */
    public TileMap map;
    public Animation sheet;

    public abstract void addCommand(int command, int arg1, int arg2);

    public abstract int getAnim();

    public abstract boolean isLooping();

    public abstract boolean isFrozen();

    /**
     * Applies the head command at once and pops it: 2 animation (arg1, idle when arg2 is 1),
     * 3 disable, 4 enable, 5 talkable, 6 not talkable. Other codes are dropped.
     */
    public void update() throws Exception {
        if (commands == null || commands.length == 0) return;
        int[] command = commands[0];
        switch (command[0]) {
            case 2:
                setAnim(command[1], true, command[2] == 1);
                break;
            case 3:
                active = false;
                break;
            case 4:
                active = true;
                break;
            case 5:
                talkable = true;
                break;
            case 6:
                talkable = false;
                break;
        }
        removeCommand();
    }

    public void removeCommand() {
        int[][] rest = new int[commands.length - 1][];
        System.arraycopy(commands, 1, rest, 0, rest.length);
        commands = rest;
    }

    public void setAnim(int anim, boolean loop, boolean idle) {
        currentAnim = anim;
        currentFrame = 0;
        looping = loop;
        frozen = idle;
    }

    public void stop() throws Exception {
    }

    public void keyReleased(int key) throws Exception {
    }

    /**
     * Runs an action at once, as releasing its key does. Action 12 also steps one speed in the
     * facing when canMoveTo allows the spot.
     */
    public void setAction(int action) throws Exception {
        keyReleased(action);
        if (action == 12) {
            int newX = posX + (direction == 2 ? speed : direction == 3 ? -speed : 0);
            int newY = posY + (direction == 1 ? speed : direction == 0 ? -speed : 0);
            if (canMoveTo(newX, newY, posZ)) {
                posX = newX;
                posY = newY;
            }
        }
    }

    /**
     * True when the box placed at (x, y) lies on floor tiles (0) only and touches no solid prop
     * or actor.
     */
    public boolean canMoveTo(int x, int y, int z) {
        int left = x + offsetX, top = y + offsetY;
        if (map.tileAt(left, top) != 0 || map.tileAt(left + width, top) != 0
                || map.tileAt(left, top + height) != 0 || map.tileAt(left + width, top + height) != 0) {
            return false;
        }
        return !map.collidesProp(this, x, y) && !map.collidesActor(this, x, y);
    }

    public void setBounds(int x1, int y1, int x2, int y2, int depth) {
        offsetX = x1;
        offsetY = y1;
        width = x2 - x1;
        height = y2 - y1;
        this.depth = depth;
    }
}
