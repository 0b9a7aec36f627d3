/*
 * Draws a TileMap: the tile blocks of the tileset under the view, then the shown sprites in depth
 * order with their Animation frames, then the pointer. The view is a rectangle of map pixels,
 * kept inside the map, shown at a rectangle of the screen. Map points project straight down:
 * probe gives the x of a point, probeSecondary its y lifted by its height.
 */
import javax.microedition.lcdui.Graphics;

public final class MapRenderer {

    private IbsImage tileset;
    /**
     * Tileset frame of each block, indexed [row][column]; -1 draws nothing.
     */
    private int[][] blocks;
    private int blockWidth, blockHeight, mapWidth, mapHeight;
    private TileMap map;
    /**
     * Screen rectangle of the view, and its top-left corner in map pixels.
     */
    private int screenX, screenY, viewWidth, viewHeight, offsetX, offsetY;

    public MapRenderer(String tilesetName, int level, int[][] blockMap, int x, int y, int width, int height, TileMap map) throws Exception {
        this.tileset = ResourceLoader.loadImage(tilesetName + ".is");
        this.blocks = blockMap;
        this.map = map;
        blockWidth = tileset.getFrameWidth(0);
        blockHeight = tileset.getFrameHeight(0);
        mapWidth = blocks[0].length * blockWidth;
        mapHeight = blocks.length * blockHeight;
        setViewport(x, y, width, height);
    }

    /**
     * The width of the view: the requested width, or the map's when the map is narrower.
     */
    public final int getWidth() {
        return Math.min(viewWidth, mapWidth);
    }

    public final int getHeight() {
        return Math.min(viewHeight, mapHeight);
    }

    public final void setViewport(int x, int y, int width, int height) {
        screenX = x;
        screenY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Centres the view on a map point, keeping it inside the map.
     */
    public final void setView(int x, int y, int z) {
        offsetX = Math.max(0, Math.min(x - viewWidth / 2, mapWidth - viewWidth));
        offsetY = Math.max(0, Math.min(y - z - viewHeight / 2, mapHeight - viewHeight));
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int probe(int x, int y, int z) {
        return x;
    }

    public final int probeSecondary(int x, int y, int z) {
        return y - z;
    }

    /**
     * Gives the sprite its map and its Animation, read from name.anm or else name.is.
     */
    public final void attachSprite(MapSprite sprite, String name, boolean actor, boolean colored) throws Exception {
        sprite.map = map;
        sprite.sheet = new Animation(name, colored);
    }

    /**
     * Advances the animation of every sprite. A sprite whose animation is frozen holds its
     * frame; one that is not looping holds the last frame instead of wrapping around.
     */
    public final void update() {
        update(map.actors);
        update(map.props);
    }

    private void update(MapSprite[] sprites) {
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            MapSprite sprite = sprites[i];
            if (sprite.frozen) continue;
            int count = sprite.sheet.getFrameCount(sprite.currentAnim);
            if (++sprite.currentFrame >= count) sprite.currentFrame = sprite.looping ? 0 : count - 1;
        }
    }

    /**
     * The screen rectangle the sprite's current frame covers.
     */
    private int[] bounds(MapSprite sprite) {
        int width = sprite.sheet.getWidth(sprite.currentAnim, sprite.currentFrame);
        int height = sprite.sheet.getHeight(sprite.currentAnim, sprite.currentFrame);
        int x = probe(sprite.posX, sprite.posY, sprite.posZ) - offsetX + screenX - width / 2;
        int y = probeSecondary(sprite.posX, sprite.posY, sprite.posZ) - offsetY + screenY - height;
        return new int[] { x, y, width, height };
    }

    public final boolean isVisible(MapSprite sprite) {
        int[] box = bounds(sprite);
        return box[0] + box[2] > screenX && box[0] < screenX + viewWidth && box[1] + box[3] > screenY && box[1] < screenY + viewHeight;
    }

    public final boolean isFullyVisible(MapSprite sprite) {
        int[] box = bounds(sprite);
        return box[0] >= screenX && box[0] + box[2] <= screenX + viewWidth && box[1] >= screenY && box[1] + box[3] <= screenY + viewHeight;
    }

    /**
     * Draws the blocks under the view, then the active, unhidden sprites from the farthest (the
     * smallest y) to the nearest.
     */
    public final void paintBackground(Graphics g) {
        g.setClip(screenX, screenY, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(screenX, screenY, viewWidth, viewHeight);
        for (int row = offsetY / blockHeight; row < blocks.length && row * blockHeight < offsetY + viewHeight; row++) {
            for (int col = offsetX / blockWidth; col < blocks[row].length && col * blockWidth < offsetX + viewWidth; col++) {
                if (blocks[row][col] >= 0) {
                    tileset.drawFrame(g, blocks[row][col], col * blockWidth - offsetX + screenX, row * blockHeight - offsetY + screenY, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
        int count = (map.actors == null ? 0 : map.actors.length) + (map.props == null ? 0 : map.props.length);
        MapSprite[] shown = new MapSprite[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            MapSprite sprite = i < map.actorCount ? map.actors[i] : map.props[i - map.actorCount];
            if (!sprite.active || sprite.hidden) continue;
            int j = n++;
            for (; j > 0 && shown[j - 1].posY > sprite.posY; j--) shown[j] = shown[j - 1];
            shown[j] = sprite;
        }
        for (int i = 0; i < n; i++) {
            MapSprite sprite = shown[i];
            sprite.sheet.draw(g, sprite.currentAnim, sprite.currentFrame, probe(sprite.posX, sprite.posY, sprite.posZ) - offsetX + screenX, probeSecondary(sprite.posX, sprite.posY, sprite.posZ) - offsetY + screenY, sprite.direction == 3);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a frame of the pointer above a map point, size pixels up.
     */
    public final void drawPointer(Graphics g, IbsImage pointer, int frame, int x, int y, int size) {
        pointer.drawFrame(g, frame, probe(x, y, size) - offsetX + screenX, probeSecondary(x, y, size) - offsetY + screenY, 0xFF000000 | Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    /**
     * The view is drawn straight to the screen, so there is nothing left to flush.
     */
    public final void flush() {
    }

    public final void dispose() {
        ResourceLoader.releaseImage(tileset);
        tileset = null;
        for (int i = 0; i < map.actorCount; i++) map.actors[i].sheet.release();
        for (int i = 0; i < map.propCount; i++) map.props[i].sheet.release();
    }
}
