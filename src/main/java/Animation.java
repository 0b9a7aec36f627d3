/*
 * Loads a sprite animation and draws its frames onto a Graphics. The data comes from a ".anm"
 * description stream or, when none exists, directly from a ".is" image whose frames are used
 * one-to-one. The mode fixed at load time decides every later call. In mode -1 the part index is
 * the sheet frame. In mode 1 each entry names one frame of one sheet and offsets are kept per
 * sheet frame. In mode 0 each entry layers one frame from every sheet, each at its own offset.
 * getWidth and getHeight measure an entry, draw either uses a cached frame image or delegates to
 * drawFrame, and release hands the sheets back to ResourceLoader.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    /** The part/sprite ID grid, indexed [animation][frame][sheet]. */
    private short[][][] partIds;
    /** The X offsets for complex mode. */
    private short[][][] offsetX;
    /** The Y offsets for complex mode. */
    private short[][][] offsetY;

    /** Index remapping table for simple animations. */
    private short[] indexMap;
    /** The single sprite sheet used in single mode. */
    private IbsImage sheet;
    /** The array of sprite sheets used in complex (multi-part) mode. */
    private IbsImage[] sheets;
    /** The animation mode: -1 = simple, 0 = complex multi-sheet, 1 = complex single-sheet. */
    private int mode;

    /** X offsets per frame entry in single mode. */
    private short[] singleOffsetX;
    /** Y offsets per frame entry in single mode. */
    private short[] singleOffsetY;


    /** Whether this animation draws through cached frame images. */
    public boolean colored = false;
    /** Cache of composed draw images for each part (used in colored mode). */
    public Image[] images;
    /** Cache of the last drawn part index per image (used in colored mode). */
    public int[] colors;


    /**
     * The ".anm" stream wins whenever ResourceLoader.open returns one; load's boolean result is
     * ignored, so a failed parse shows only through isLoaded.
     */
    public Animation(String name, boolean colored) throws Exception {
        this.colored = colored;
        DataInputStream stream;

        if ((stream = ResourceLoader.open(name + ".anm")) != null) {

            load(stream);
        } else
        {
            mode = -1;
            sheet = ResourceLoader.loadImage(name + ".is");
            // Identity map: frame i is sheet frame i. A non-null indexMap is what getFrameCount
            // and drawFrame use to recognise this simple mode.
            indexMap = new short[sheet.getFrameCount()];
            for (short i = 0; i < sheet.getFrameCount(); i++)
                indexMap[i] = i;

            // A sheet without a palette cannot take the cached-image path, so the flag is cleared
            // and draw falls through to drawFrame.
            if (sheet.getPaletteSize() == 0)
                this.colored = false;
            if (this.colored) {
                images = new Image[1];
                indexMap = new short[sheet.getFrameCount()];
                colors = new int[indexMap.length];
                colors[0] = -65000;
            }
            // Every slot, including the -65000 written just above, ends up as -1000. draw compares
            // this last-drawn index against the requested part, so the first draw of any other
            // part fetches images[0].
            if (this.colored) {
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = -1000;
                }
            }

        }
    }

    /**
     * Mode 0 owns the sheets array and the other modes own the single sheet. Each sheet is
     * returned to ResourceLoader and its reference dropped. The colors array is kept; only the
     * image cache is cleared.
     */
    public final void release() {
        if (mode == 0) {
            for (int i = 0; i < sheets.length; i++) {
                ResourceLoader.releaseImage(sheets[i]);
                sheets[i] = null;
            }
        } else {
            ResourceLoader.releaseImage(sheet);
            sheet = null;
        }
        images = null;

    }


    /**
     * Stream layout: a byte mode. For mode 0, a short sheet count and that many UTF sheet names
     * follow; otherwise a short and one UTF name follow. Then come a short entry count and the
     * mode's tables. Any exception prints its trace and returns false, leaving whatever was parsed
     * so far; the stream is closed only on success.
     */
    public final boolean load(DataInputStream stream) {

        try {
            mode =  stream.readByte();

            if (mode == 0) {
                sheets = new IbsImage[stream.readShort()];
                if (colored) {
                    colors = new int[sheets.length];
                    images = new Image[sheets.length];
                }
                for (int i = 0; i < sheets.length; i++) {
                    String sheetName = stream.readUTF();
                    try {
                        // A sheet that fails to load leaves a null slot, and parsing carries on so
                        // the stream position stays correct.
                        sheets[i] = ResourceLoader.loadImage(sheetName);
                    } catch(Exception ex) {
                        System.out.println("ERROR CARGANDO " + sheetName);
                        ex.printStackTrace();
                    }
                    if (colored) {
                        colors[i] = -65000;
                    }
                }
            } else {
                // This short is read and discarded so the stream stays aligned with the sheet name
                // that follows.
                stream.readShort();
                String sheetName = stream.readUTF();
                sheet = ResourceLoader.loadImage(sheetName);
                if (colored) {
                    colors = new int[1];
                    colors[0] = -1000;
                }
            }

            // In mode 0, each row holds a short part count, then one (id, x, y) short triple per
            // sheet for every part. For example, 2 sheets and 3 parts consume 1 + 3*2*3 = 19
            // shorts.
            short numFrames = stream.readShort();
            partIds = new short[numFrames][][];

            if (mode == 0) {
                offsetX = new short[numFrames][][];
                offsetY = new short[numFrames][][];
                for (int i = 0; i < numFrames; i++) {
                    short numParts = stream.readShort();
                    partIds[i] = new short[numParts][];
                    offsetX[i] = new short[numParts][];
                    offsetY[i] = new short[numParts][];

                    for (int j = 0; j < numParts; j++) {
                        partIds[i][j] = new short[sheets.length];
                        offsetX[i][j] = new short[sheets.length];
                        offsetY[i][j] = new short[sheets.length];
                        for (int k = 0; k < sheets.length; k++) {
                            partIds[i][j][k] = stream.readShort();
                            offsetX[i][j][k] = stream.readShort();
                            offsetY[i][j][k] = stream.readShort();
                        }
                    }
                }
            } else if (mode == 1) {
                // Each part is a one-element array holding a sheet frame id. Offsets are not
                // stored per part: after all rows, one (x, y) pair is read per sheet frame.
                partIds = new short[numFrames][][];
                singleOffsetX = new short[sheet.getFrameCount()];
                singleOffsetY = new short[sheet.getFrameCount()];
                for (int i = 0; i < numFrames; i++) {
                    short numParts = stream.readShort();
                    partIds[i] = new short[numParts][0];
                    for (int j = 0; j < numParts; j++) {
                        partIds[i][j] = new short[1];
                        partIds[i][j][0] = stream.readShort();
                    }
                }
                for (int i = 0; i < sheet.getFrameCount(); i++) {
                    singleOffsetX[i] = stream.readShort();
                    singleOffsetY[i] = stream.readShort();
                }
            }
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Modes -1 and 1 return the sheet frame's width. Mode 0 unions the horizontal spans of every
     * sheet's piece, each centred on its x offset, and widens pieces after the first by one pixel
     * on each side. Example: sheet 0 width 10 at x 0 gives -5..5, and sheet 1 width 6 at x 8 gives
     * 4..12, so the width is 12 - (-5) = 17. Ids of 0 are measured too, using their absolute
     * value.
     */
    public final int getWidth(int frameIndex, int partIndex) {
        int width = 0;
        if (mode == -1) {
            width = sheet.getFrameWidth(partIndex);
        } else if (mode == 1) {
            width = sheet.getFrameWidth(partIds[frameIndex][partIndex][0]);
        } else if (mode == 0) {
            int rightMax;
            int leftMin;
            int rightCandidate;
            int leftCandidate;
            short[] parts = partIds[frameIndex][partIndex];
            leftMin = offsetX[frameIndex][partIndex][0] - (sheets[0].getFrameWidth(Math.abs(parts[0])) / 2);
            rightMax = offsetX[frameIndex][partIndex][0] + (sheets[0].getFrameWidth(Math.abs(parts[0])) / 2);
            for (int s = 1; s < sheets.length; s++) {
                leftCandidate = (offsetX[frameIndex][partIndex][s] - (sheets[s].getFrameWidth(Math.abs(parts[s])) / 2) - 1);
                rightCandidate = (offsetX[frameIndex][partIndex][s] + (sheets[s].getFrameWidth(Math.abs(parts[s])) / 2) + 1);
                if (leftCandidate < leftMin) leftMin = leftCandidate;
                if (rightCandidate > rightMax) rightMax = rightCandidate;
            }

            width = rightMax - leftMin;
        }
        return width;
    }

    /**
     * Indices are taken as absolute values, so mirrored (negative) arguments measure the same
     * entry.
     */
    public final int getHeight(int frameIndex, int partIndex) {
        int partIdx = Math.abs(partIndex);
        int frameIdx = Math.abs(frameIndex);

        int height = 0;
        if (sheet != null && mode == -1) {
            height = sheet.getFrameHeight(partIdx);
        } else if (mode == 1) {
            height = sheet.getFrameHeight(partIds[frameIdx][partIdx][0]);
        } else if (mode == 0) {
            int bottomMin;
            int topMax;
            int bottomCandidate;
            int topCandidate;
            short[] parts = partIds[frameIdx][partIdx];
            bottomMin = -sheets[0].getFrameHeight(Math.abs(parts[0])) + offsetY[frameIdx][partIdx][0];
            topMax = offsetY[frameIdx][partIdx][0];
            for (int s = 1; s < sheets.length; s++) {
                bottomCandidate = (-sheets[s].getFrameHeight(Math.abs(parts[s]))) + offsetY[frameIdx][partIdx][s];
                topCandidate = (offsetY[frameIdx][partIdx][s]);
                if (bottomCandidate < bottomMin) bottomMin = bottomCandidate;
                if (topCandidate > topMax) topMax = topCandidate;
            }

            height = topMax - bottomMin;
        }

        return height;
    }

    /**
     * indexMap is only set in simple mode, which reports one entry. Otherwise the count is the
     * length of the given row of partIds.
     */
    public final int getFrameCount(int animIndex) {
        if (indexMap != null) {
            return 1;
        }
        return partIds[Math.abs(animIndex)].length;

    }


    /**
     * Simple mode never creates partIds, so this reports false there. It also reports false when
     * load fails before the entry count is read.
     */
    public final boolean isLoaded() {
        if (partIds != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only colored simple mode uses the cache here. The frame image is refetched when the signed
     * partIndex differs from the last one, so switching between i and -i refetches the same frame.
     * A negative partIndex or rotate flips horizontally.
     */
    public final void draw(Graphics g, int indexAnim, int partIndex, int x, int y, boolean rotate) {
        if (colored) {
            if (mode == -1) {
                if (partIndex != colors[0]) {
                    images[0] = sheet.getFrameImage(Math.abs(partIndex));
                    colors[0] = partIndex;
                }
                sheet.drawAnchoredImage(g, Math.abs(partIndex), x, y, -16777183, partIndex < 0 || rotate ? DirectGraphics.FLIP_HORIZONTAL : 0, images[0]);
            } else {
                drawFrame(g, indexAnim, partIndex, x, y, rotate);
            }
        } else {
            drawFrame(g, indexAnim, partIndex, x, y, rotate);
        }
    }

    /**
     * In mode 0 every sheet contributes its entry's frame, and id 0 means that sheet draws
     * nothing. A negative indexAnim mirrors the whole composition by negating each id, and rotate
     * toggles the flip once more. Example: stored id -3 with indexAnim -1 becomes 3 (unflipped),
     * and with rotate it becomes flipped.
     */
    public final void drawFrame(Graphics g, int indexAnim, int partIndex, int x, int y, boolean rotate) {
        if (mode == 0) {
            int animIdx = Math.abs(indexAnim);
            for (int s = 0; s < sheets.length; s++) {
                int frameId = partIds[animIdx][partIndex][s];
                if (frameId != 0) {
                    // Sign of frameId encodes an additional "mirror" flag (negative = mirrored)
                    if (indexAnim < 0) frameId = -frameId;
                    boolean isMirrored = frameId < 0;
                    if (rotate) {
                        isMirrored = !isMirrored;
                    }
                    frameId = Math.abs(frameId);
                    if (colored) {
                        // Cached-image path: offset by half-width parity adjustment
                        int xOffset = indexAnim < 0 ? -(offsetX[animIdx][partIndex][s]) + (sheets[s].getFrameWidth(frameId) % 2 == 0 ? 1 : 0) : offsetX[animIdx][partIndex][s];
                        // Each sheet keeps its own cached image, refetched only when that sheet's
                        // frame id changes.
                        if (colors[s] != frameId) {
                            images[s] = sheets[s].getFrameImage(frameId);
                            colors[s] = frameId;
                        }
                        sheets[s].drawAnchoredImage(g, frameId, x + (xOffset), y + offsetY[animIdx][partIndex][s], -16777183, (isMirrored ? DirectGraphics.FLIP_HORIZONTAL : 24756), images[s]);
                    } else {
                        // Normal sprite sheet path
                        int xOffset = indexAnim < 0 ? -(offsetX[animIdx][partIndex][s]) + (sheets[s].getFrameWidth(frameId) % 2 == 0 ? 1 : 0) : offsetX[animIdx][partIndex][s];
                        sheets[s].drawFrame(g, frameId, x + (xOffset), y + offsetY[animIdx][partIndex][s], -16777183, (isMirrored ? DirectGraphics.FLIP_HORIZONTAL : 0));
                    }
                }

            }
        } else {
            if (mode == 1 || mode == -1) {
                // A non-null indexMap marks the constructor's simple mode, where partIndex is the
                // sheet frame itself.
                if (indexMap != null) {
                    boolean rot = partIndex < 0 || rotate;

                    sheet.drawFrame(g, Math.abs(partIndex), x, y, -16777183, rot ? DirectGraphics.FLIP_HORIZONTAL : 0);
                } else {
                    // In mode 1 the flip comes from indexAnim's sign or rotate. The offsets are
                    // looked up by the resolved sheet frame id, not by the entry.
                    boolean rot = indexAnim < 0 || rotate;
                    int frameId = Math.abs(partIds[Math.abs(indexAnim)][(partIndex)][0]);
                    sheet.drawFrame(g, frameId, x + (partIndex < 0 ? -singleOffsetX[Math.abs(frameId)] : singleOffsetX[Math.abs(frameId)]), y + (partIndex < 0 ? -singleOffsetY[Math.abs(frameId)] : singleOffsetY[Math.abs(frameId)]), -16777183, rot ? DirectGraphics.FLIP_HORIZONTAL : 0);

                }
            }
        }
    }


}
