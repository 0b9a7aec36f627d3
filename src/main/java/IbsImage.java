/*
 * Loads multi-frame sprite images and draws their frames with the Nokia DirectGraphics extensions.
 * A sprite comes either from one platform image file or from a binary stream that holds a header,
 * optional palettes, frames and per-frame anchor points. Frames in format 0 are decoded by the
 * platform into Image objects. Formats 1 to 4 keep palette-index bytes, which are expanded into
 * 16-bit 4444 ARGB pixels through the active palette each time a frame is drawn or read. Expanded
 * pixels land in one static buffer shared by every instance, so a decoded result lasts only until
 * the next decode anywhere. cacheAllFrames decodes each frame once into its own array and switches
 * the sprite to format 5, using more memory to save decoding on later draws.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IbsImage
{

    /**
     * Storage kind read from the header: 0 means frames are platform Images, 1 to 4 select the
     * decoder in decodeFrame, and cacheAllFrames sets 5 once pixels are held in pixelCache.
     */
    private int format;
    /**
     * Filled only for format 0.
     */
    private Image frameImages[];
    private int frameCount;
    private int paletteSize;
    private short frameWidths[];
    private short frameHeights[];
    /**
     * Anchor coordinates indexed as [frame][point]. The whole array stays null when the stream
     * flags no anchors, and a frame's row stays null when its count is not positive.
     */
    private short anchorXs[][];
    private short anchorYs[][];
    /**
     * Palette-index bytes for formats 1 to 4, released by cacheAllFrames.
     */
    private byte rawFrames[][];
    /**
     * Decoded 4444 ARGB pixels per frame, filled only by cacheAllFrames.
     */
    private short pixelCache[][];
    /**
     * Palettes as read from the stream, already converted to 4444 ARGB.
     */
    private short palettes[][];
    /**
     * Entries that every decoder maps indices through. selectPalette and setPaletteFromArgb
     * overwrite it in place, so only frames decoded afterwards show the change.
     */
    private short activePalette[];
    /**
     * Static scratch for decoded pixels, shared by all instances and sized for the largest packed
     * frame loaded so far.
     */
    private static short decodeBuffer[];

    /**
     * Grows the buffer but never shrinks it, and allocates eight entries beyond the request. For
     * example, a first 24 by 32 frame asks for 768 and gets 776, and a later 16 by 16 frame reuses
     * that buffer.
     */
    private static void setBufferSize(int i)
    {
        if (decodeBuffer == null || i > decodeBuffer.length)
        {
            decodeBuffer = new short[i + 8];
        }
    }

    public IbsImage(String s)
        throws Exception
    {
        // Names ending in ".is" are parsed as the binary format from the stream that
        // ResourceLoader.open returns. Any other name is loaded from the resource root as a
        // single-frame Image, with no palettes or anchor points.
        if (s.endsWith(".is"))
        {
            DataInputStream datainputstream = ResourceLoader.open(s);
            load(datainputstream);
            datainputstream.close();
        }
        else
        {
            format = 0;
            frameCount = 1;
            frameImages = new Image[1];
            frameImages[0] = Image.createImage("/" + s);
            frameWidths = new short[1];
            frameWidths[0] = (short)frameImages[0].getWidth();
            frameHeights = new short[1];
            frameHeights[0] = (short)frameImages[0].getHeight();
        }
    }

    public IbsImage(DataInputStream datainputstream)
        throws Exception
    {
        load(datainputstream);
    }

    /**
     * The sections must be read in this order because each one follows the previous one in the
     * stream. The palette section is present only for non-zero formats.
     */
    private void load(DataInputStream datainputstream)
        throws Exception
    {
        loadHeader(datainputstream);
        if (format != 0)
        {
            loadPalettes(datainputstream);
        }
        loadFrames(datainputstream);
        loadFrameAnchors(datainputstream);
    }

    private void loadHeader(DataInputStream datainputstream)
        throws Exception
    {
        // Checks a five-byte signature, and the && chain stops reading at the first byte that does
        // not match before the exception is thrown. A big-endian short frame count and a one-byte
        // format follow the signature.
        if (datainputstream.readByte() == 73 && datainputstream.readByte() == 66 && datainputstream.readByte() == 83
                && datainputstream.readByte() == 0 && datainputstream.readByte() == 1)
        {
            frameCount = datainputstream.readShort();
            format = datainputstream.readByte();
            return;
        }
        throw new Exception("MBImage: Invalid IBS format.");
    }

    private void loadPalettes(DataInputStream datainputstream)
        throws Exception
    {
        // Layout is a short entry count, a byte palette count, then for each palette that many
        // shorts in 1-5-5-5 form. At least one palette is needed, since palette 0 is selected
        // straight away.
        paletteSize = datainputstream.readShort();
        int i = datainputstream.readByte();
        createPalettes(i);
        for (int j = 0; j < i; j++)
        {
            for (int k = 0; k < paletteSize; k++)
            {
                palettes[j][k] = rgb555ToRgb444(datainputstream.readShort());
            }

        }

        selectPalette(0);
    }

    private void loadFrameAnchors(DataInputStream datainputstream)
        throws Exception
    {
        // A zero byte means the stream holds nothing more for anchors, and anchorXs and anchorYs
        // stay null.
        boolean flag = datainputstream.readByte() == 0;
        if (!flag)
        {
            anchorXs = new short[frameCount][];
            anchorYs = new short[frameCount][];
            for (int i = 0; i < frameCount; i++)
            {
                int j;
                // Each frame has a signed count byte followed by that many x,y short pairs. A
                // count of zero or less leaves that frame's row null.
                if ((j = datainputstream.readByte()) > 0)
                {
                    anchorXs[i] = new short[j];
                    anchorYs[i] = new short[j];
                    for (int k = 0; k < j; k++)
                    {
                        anchorXs[i][k] = datainputstream.readShort();
                        anchorYs[i][k] = datainputstream.readShort();
                    }

                }
            }

        }
    }

    private void loadFrames(DataInputStream datainputstream)
        throws Exception
    {
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        // Format 0 frames become platform Images, and every other format keeps packed bytes for
        // the palette decoders.
        if (format == 0)
        {
            frameImages = new Image[frameCount];
            for (int i = 0; i < frameCount; i++)
            {
                loadImageFrame(datainputstream, i);
            }

        }
        else
        {
            rawFrames = new byte[frameCount][];
            for (int j = 0; j < frameCount; j++)
            {
                loadPackedFrame(datainputstream, j);
            }

        }
    }

    /**
     * Each frame is a short byte length followed by encoded image data that Image.createImage
     * decodes. The frame's width and height come from the decoded Image.
     */
    private void loadImageFrame(DataInputStream datainputstream, int i)
        throws Exception
    {
        byte abyte0[] = new byte[datainputstream.readShort()];
        int k;
        for (k = 0; k < abyte0.length; k++)
        {
            abyte0[k] = datainputstream.readByte();
        }

        frameImages[i] = Image.createImage(abyte0, 0, abyte0.length);
        frameWidths[i] = (short)frameImages[i].getWidth();
        frameHeights[i] = (short)frameImages[i].getHeight();
    }

    private void loadPackedFrame(DataInputStream datainputstream, int i)
        throws Exception
    {
        // Width and height are stored explicitly because the data length alone does not fix them,
        // for example with run-length data.
        frameWidths[i] = datainputstream.readShort();
        frameHeights[i] = datainputstream.readShort();
        short word0 = datainputstream.readShort();
        byte abyte0[] = rawFrames[i] = new byte[word0];
        int k;
        for (k = 0; k < abyte0.length; k++)
        {
            abyte0[k] = datainputstream.readByte();
        }

        // Ensures the shared buffer can hold this frame once expanded, so drawing never has to
        // allocate.
        setBufferSize(frameWidths[i] * frameHeights[i]);
    }

    /**
     * Format 2 gets exactly 16 active entries because decodeRle4 reads indices 0 to 15 up front.
     * Other formats match the stored palette size.
     */
    private void createPalettes(int i)
    {
        palettes = new short[i][paletteSize];
        activePalette = new short[format != 2 ? paletteSize : 16];
    }

    /**
     * Copies palette i into the active palette. Frames already cached by cacheAllFrames keep the
     * colours they were decoded with.
     */
    public final void selectPalette(int i)
    {
        for (int j = 0; j < paletteSize; j++)
        {
            activePalette[j] = palettes[i][j];
        }

    }

    /**
     * Converts each ARGB int with argbToRgb444, and entries with zero alpha become fully
     * transparent. The array must hold at least paletteSize entries.
     */
    public final void setPaletteFromArgb(int ai[])
    {
        for (int i = 0; i < paletteSize; i++)
        {
            activePalette[i] = argbToRgb444(ai[i]);
        }

    }

    public final int getFrameCount()
    {
        return frameCount;
    }

    public final int getPaletteSize()
    {
        return paletteSize;
    }

    public final int getFrameWidth(int i)
    {
        return frameWidths[i];
    }

    public final int getFrameHeight(int i)
    {
        return frameHeights[i];
    }

    /**
     * Format 1 stores one byte per pixel. Each byte is masked with 0xff so that values 128 to 255
     * index the palette instead of going negative, and exactly one pixel is written per byte.
     */
    private void expandBytes(byte abyte0[])
    {
        short aword0[] = decodeBuffer;
        short aword1[] = activePalette;
        for (int i = abyte0.length; i > 0;)
        {
            i--;
            aword0[i] = aword1[abyte0[i] & 0xff];
        }

    }

    /**
     * Run-length decoder for format 2. The sixteen palette entries are copied into locals before
     * the loop. Every case falls through to the next, so each extra case in a chain adds one
     * pixel.
     */
    private void decodeRle4(byte abyte0[])
    {
        short aword0[] = decodeBuffer;
        short aword1[] = activePalette;
        int i = 0;
        int j = 0;
        short word0 = aword1[0];
        short word1 = aword1[1];
        short word2 = aword1[2];
        short word3 = aword1[3];
        short word4 = aword1[4];
        short word5 = aword1[5];
        short word6 = aword1[6];
        short word7 = aword1[7];
        short word8 = aword1[8];
        short word9 = aword1[9];
        short word10 = aword1[10];
        short word11 = aword1[11];
        short word12 = aword1[12];
        short word13 = aword1[13];
        short word14 = aword1[14];
        short word15 = aword1[15];
        // Opcodes 0..127: run of palette colour (op & 0xf), 3 + (op >> 4) pixels long.
        // Opcodes -128..-113: (op + 129) literal pixels, two palette nibbles per byte;
        // an odd last pixel is stored as a whole palette-index byte.
        for (int k = abyte0.length; i < k;)
        {
            byte byte0;
            switch (abyte0[i++])
            {
            case 112:
                aword0[j++] = word0;
            case 96:
                aword0[j++] = word0;
            case 80:
                aword0[j++] = word0;
            case 64:
                aword0[j++] = word0;
            case 48:
                aword0[j++] = word0;
            case 32:
                aword0[j++] = word0;
            case 16:
                aword0[j++] = word0;
            case 0:
                aword0[j++] = word0;
                aword0[j++] = word0;
                aword0[j++] = word0;
                continue;

            case 113:
                aword0[j++] = word1;
            case 97:
                aword0[j++] = word1;
            case 81:
                aword0[j++] = word1;
            case 65:
                aword0[j++] = word1;
            case 49:
                aword0[j++] = word1;
            case 33:
                aword0[j++] = word1;
            case 17:
                aword0[j++] = word1;
            case 1:
                aword0[j++] = word1;
                aword0[j++] = word1;
                aword0[j++] = word1;
                continue;

            case 114:
                aword0[j++] = word2;
            case 98:
                aword0[j++] = word2;
            case 82:
                aword0[j++] = word2;
            case 66:
                aword0[j++] = word2;
            case 50:
                aword0[j++] = word2;
            case 34:
                aword0[j++] = word2;
            case 18:
                aword0[j++] = word2;
            case 2:
                aword0[j++] = word2;
                aword0[j++] = word2;
                aword0[j++] = word2;
                continue;

            case 115:
                aword0[j++] = word3;
            case 99:
                aword0[j++] = word3;
            case 83:
                aword0[j++] = word3;
            case 67:
                aword0[j++] = word3;
            case 51:
                aword0[j++] = word3;
            case 35:
                aword0[j++] = word3;
            case 19:
                aword0[j++] = word3;
            case 3:
                aword0[j++] = word3;
                aword0[j++] = word3;
                aword0[j++] = word3;
                continue;

            case 116:
                aword0[j++] = word4;
            case 100:
                aword0[j++] = word4;
            case 84:
                aword0[j++] = word4;
            case 68:
                aword0[j++] = word4;
            case 52:
                aword0[j++] = word4;
            case 36:
                aword0[j++] = word4;
            case 20:
                aword0[j++] = word4;
            case 4:
                aword0[j++] = word4;
                aword0[j++] = word4;
                aword0[j++] = word4;
                continue;

            case 117:
                aword0[j++] = word5;
            case 101:
                aword0[j++] = word5;
            case 85:
                aword0[j++] = word5;
            case 69:
                aword0[j++] = word5;
            case 53:
                aword0[j++] = word5;
            // For example, opcode 37 is colour 5 with a run of 3 + 2 = 5. It enters here, falls
            // through 21 and 5, and writes 1 + 1 + 3 pixels.
            case 37:
                aword0[j++] = word5;
            case 21:
                aword0[j++] = word5;
            case 5:
                aword0[j++] = word5;
                aword0[j++] = word5;
                aword0[j++] = word5;
                continue;

            case 118:
                aword0[j++] = word6;
            case 102:
                aword0[j++] = word6;
            case 86:
                aword0[j++] = word6;
            case 70:
                aword0[j++] = word6;
            case 54:
                aword0[j++] = word6;
            case 38:
                aword0[j++] = word6;
            case 22:
                aword0[j++] = word6;
            case 6:
                aword0[j++] = word6;
                aword0[j++] = word6;
                aword0[j++] = word6;
                continue;

            case 119:
                aword0[j++] = word7;
            case 103:
                aword0[j++] = word7;
            case 87:
                aword0[j++] = word7;
            case 71:
                aword0[j++] = word7;
            case 55:
                aword0[j++] = word7;
            case 39:
                aword0[j++] = word7;
            case 23:
                aword0[j++] = word7;
            case 7:
                aword0[j++] = word7;
                aword0[j++] = word7;
                aword0[j++] = word7;
                continue;

            case 120:
                aword0[j++] = word8;
            case 104:
                aword0[j++] = word8;
            case 88:
                aword0[j++] = word8;
            case 72:
                aword0[j++] = word8;
            case 56:
                aword0[j++] = word8;
            case 40:
                aword0[j++] = word8;
            case 24:
                aword0[j++] = word8;
            case 8:
                aword0[j++] = word8;
                aword0[j++] = word8;
                aword0[j++] = word8;
                continue;

            case 121:
                aword0[j++] = word9;
            case 105:
                aword0[j++] = word9;
            case 89:
                aword0[j++] = word9;
            case 73:
                aword0[j++] = word9;
            case 57:
                aword0[j++] = word9;
            case 41:
                aword0[j++] = word9;
            case 25:
                aword0[j++] = word9;
            case 9:
                aword0[j++] = word9;
                aword0[j++] = word9;
                aword0[j++] = word9;
                continue;

            case 122:
                aword0[j++] = word10;
            case 106:
                aword0[j++] = word10;
            case 90:
                aword0[j++] = word10;
            case 74:
                aword0[j++] = word10;
            case 58:
                aword0[j++] = word10;
            case 42:
                aword0[j++] = word10;
            case 26:
                aword0[j++] = word10;
            case 10:
                aword0[j++] = word10;
                aword0[j++] = word10;
                aword0[j++] = word10;
                continue;

            case 123:
                aword0[j++] = word11;
            case 107:
                aword0[j++] = word11;
            case 91:
                aword0[j++] = word11;
            case 75:
                aword0[j++] = word11;
            case 59:
                aword0[j++] = word11;
            case 43:
                aword0[j++] = word11;
            case 27:
                aword0[j++] = word11;
            case 11:
                aword0[j++] = word11;
                aword0[j++] = word11;
                aword0[j++] = word11;
                continue;

            case 124:
                aword0[j++] = word12;
            case 108:
                aword0[j++] = word12;
            case 92:
                aword0[j++] = word12;
            case 76:
                aword0[j++] = word12;
            case 60:
                aword0[j++] = word12;
            case 44:
                aword0[j++] = word12;
            case 28:
                aword0[j++] = word12;
            case 12:
                aword0[j++] = word12;
                aword0[j++] = word12;
                aword0[j++] = word12;
                continue;

            case 125:
                aword0[j++] = word13;
            case 109:
                aword0[j++] = word13;
            case 93:
                aword0[j++] = word13;
            case 77:
                aword0[j++] = word13;
            case 61:
                aword0[j++] = word13;
            case 45:
                aword0[j++] = word13;
            case 29:
                aword0[j++] = word13;
            case 13:
                aword0[j++] = word13;
                aword0[j++] = word13;
                aword0[j++] = word13;
                continue;

            case 126:
                aword0[j++] = word14;
            case 110:
                aword0[j++] = word14;
            case 94:
                aword0[j++] = word14;
            case 78:
                aword0[j++] = word14;
            case 62:
                aword0[j++] = word14;
            case 46:
                aword0[j++] = word14;
            case 30:
                aword0[j++] = word14;
            case 14:
                aword0[j++] = word14;
                aword0[j++] = word14;
                aword0[j++] = word14;
                continue;

            case 127:
                aword0[j++] = word15;
            case 111:
                aword0[j++] = word15;
            case 95:
                aword0[j++] = word15;
            case 79:
                aword0[j++] = word15;
            case 63:
                aword0[j++] = word15;
            case 47:
                aword0[j++] = word15;
            case 31:
                aword0[j++] = word15;
            case 15:
                aword0[j++] = word15;
                aword0[j++] = word15;
                aword0[j++] = word15;
                continue;

            // even pixel counts: one nibble-packed byte per case, falling through
            case -113:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -115:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -117:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -119:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -121:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -123:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            // For example, opcode -125 means 4 pixels. It reads two bytes, here and at -127, and
            // each byte gives its high-nibble pixel first, then its low-nibble pixel.
            case -125:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -127:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
                continue;

            // odd pixel counts: packed bytes, then one whole-byte pixel
            case -114:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -116:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -118:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -120:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -122:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -124:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            case -126:
                byte0 = abyte0[i++];
                aword0[j++] = aword1[byte0 >> 4 & 0xf];
                aword0[j++] = aword1[byte0 & 0xf];
            // Entered alone, -128 is one pixel whose palette index is the whole byte, so that byte
            // must be 0 to 15 for the 16-entry palette. Opcode -126 gives three pixels: one packed
            // byte, then this one.
            case -128:
                aword0[j++] = aword1[abyte0[i++]];
                continue;

            // Opcodes -112 to -1 carry no pixels and are skipped as one byte each. The write
            // position is never checked against the frame size, so the data must yield exactly
            // width times height pixels.
            default:
                continue;
            }
        }
    }

    /**
     * Format 3 packs four 2-bit indices per byte, highest bits first. The loop walks bytes from
     * the end so i finishes at 0, and pixel 4j comes from bits 7-6 of byte j. For example, byte
     * 0x1B yields indices 0, 1, 2, 3 in order.
     */
    private void unpack2bpp(byte abyte0[])
    {
        short aword0[] = decodeBuffer;
        short aword1[] = activePalette;
        int j = abyte0.length;
        for (int i = j * 4; --j >= 0;)
        {
            byte byte0 = abyte0[j];
            aword0[--i] = aword1[byte0 & 3];
            aword0[--i] = aword1[byte0 >> 2 & 3];
            aword0[--i] = aword1[byte0 >> 4 & 3];
            aword0[--i] = aword1[byte0 >> 6 & 3];
        }

    }

    /**
     * Format 4 packs eight 1-bit indices per byte, most significant bit first, so 0x80 yields
     * index 1 then seven 0s. Width is not consulted, so pixels run on across row ends.
     */
    private void unpack1bpp(byte abyte0[])
    {
        short aword0[] = decodeBuffer;
        short aword1[] = activePalette;
        int j = abyte0.length;
        for (int i = j * 8; --j >= 0;)
        {
            byte byte0 = abyte0[j];
            aword0[--i] = aword1[byte0 & 1];
            aword0[--i] = aword1[byte0 >> 1 & 1];
            aword0[--i] = aword1[byte0 >> 2 & 1];
            aword0[--i] = aword1[byte0 >> 3 & 1];
            aword0[--i] = aword1[byte0 >> 4 & 1];
            aword0[--i] = aword1[byte0 >> 5 & 1];
            aword0[--i] = aword1[byte0 >> 6 & 1];
            aword0[--i] = aword1[byte0 >> 7 & 1];
        }

    }

    /**
     * A negative h carries MIDP anchor flags in its low byte, for example 0xFF000021 for BOTTOM |
     * HCENTER, and the frame is placed by those flags. An h of zero or more picks anchor point h
     * of this frame. That point is subtracted from x and y, and the frame is drawn from its
     * top-left corner, so the frame must have at least h + 1 anchors.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y, int h, int transform)
    {
        if (h < 0)
        {
            drawFrameInternal(g, frame, x, y, 0, 0, h & 0xff, transform);
        }
        else
        {
            drawFrameInternal(g, frame, x, y, anchorXs[frame][h], anchorYs[frame][h], Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * Zero alpha gives 0, which is transparent in 4444, and any other alpha, even partial, becomes
     * opaque 0xF. Each 8-bit channel scales by 15/255 with truncation. For example, 0xFF8040C0
     * gives red 1920/255 = 7, green 960/255 = 3 and blue 2880/255 = 11, so 0xF73B.
     */
    private static final short argbToRgb444(int argb)
    {
        if ((argb & 0xff000000) == 0)
        {
            return 0;
        }
        else
        {
            return (short)(0xf000 | ((argb >> 16 & 0xff) * 15) / 255 << 8 | ((argb >> 8 & 0xff) * 15) / 255 << 4 | ((argb >> 0 & 0xff) * 15) / 255 << 0);
        }
    }

    /**
     * Bit 15 acts as the opacity flag: clear gives transparent 0, set gives alpha 0xF. The three
     * 5-bit channels scale by 15/31 with truncation, so red 16, green 8 and blue 31 become 7, 3
     * and 15, giving 0xF73F. Sign extension of the short does no harm because every field is
     * masked.
     */
    private short rgb555ToRgb444(short u)
    {
        if ((u & 0x8000) == 0)
        {
            return 0;
        }
        else
        {
            return (short)(0xf000 | ((u >> 10 & 0x1f) * 15) / 31 << 8 | ((u >> 5 & 0x1f) * 15) / 31 << 4 | ((u >> 0 & 0x1f) * 15) / 31 << 0);
        }
    }

    /**
     * Decodes each frame once through getFramePixels, which returns a fresh copy, then frees the
     * packed bytes and switches to format 5 so that later draws and reads use pixelCache. Colours
     * are fixed by the active palette at the time of this call. Does nothing for format 0 or when
     * frames are already cached.
     */
    public final void cacheAllFrames()
    {
        if (format == 0 || format == 5)
        {
            return;
        }
        pixelCache = new short[frameCount][];
        for (int i = 0; i < frameCount; i++)
        {
            pixelCache[i] = getFramePixels(i);
            rawFrames[i] = null;
        }

        rawFrames = null;
        format = 5;
    }

    /**
     * vx and vy are subtracted from x and y, and flags are an MIDP anchor. Format 0 hands the
     * anchor and transform to the platform and uses DirectGraphics only when a transform is
     * requested.
     */
    private void drawFrameInternal(Graphics g, int frame, int x, int y, int vx, int vy, int flags, int transform)
    {
        if (format == 0)
        {
            if (transform == 0)
            {
                g.drawImage(frameImages[frame], x - vx, y - vy, flags);
            }
            else
            {
                DirectUtils.getDirectGraphics(g).drawImage(frameImages[frame], x - vx, y - vy, flags, transform);
            }
        }
        else
        {
            // drawPixels takes no anchor, so RIGHT, HCENTER, BOTTOM and VCENTER become offsets
            // from the frame size here. RIGHT wins over HCENTER and BOTTOM over VCENTER. For
            // example, a 20-wide frame with HCENTER at x = 50 starts at 40.
            if (flags != 0)
            {
                if ((flags & Graphics.RIGHT) == Graphics.RIGHT)
                {
                    x -= frameWidths[frame];
                }
                else if ((flags & Graphics.HCENTER) == Graphics.HCENTER)
                {
                    x -= frameWidths[frame] / 2;
                }
                if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
                {
                    y -= frameHeights[frame];
                }
                else if ((flags & Graphics.VCENTER) == Graphics.VCENTER)
                {
                    y -= frameHeights[frame] / 2;
                }
            }
            // Uncached frames are decoded into the shared buffer on every draw. The scan length
            // equals the frame width, and the true flag makes the alpha of each 4444 pixel count.
            DirectUtils.getDirectGraphics(g).drawPixels(format == 5 ? pixelCache[frame] : decodeFrame(frame), true, 0, frameWidths[frame], x - vx, y - vy, frameWidths[frame], frameHeights[frame], transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Returns pixels in 4444 ARGB. Format 0 reads them back from the image. Format 5 returns the
     * cached array itself, so writing to it changes later draws. Packed formats get a copy of the
     * shared buffer that outlives later decodes, and that copy has the buffer's full length, which
     * can exceed width times height.
     */
    public final short[] getFramePixels(int i)
    {
        short aword0[];
        if (format == 0)
        {
            short word0 = frameWidths[i];
            short word1 = frameHeights[i];
            aword0 = new short[word0 * word1];
            DirectUtils.getDirectGraphics(frameImages[i].getGraphics()).getPixels(aword0, 0, word0, 0, 0, word0, word1, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        else
        if (format == 5)
        {
            aword0 = pixelCache[i];
        }
        else
        {
            short aword1[] = decodeFrame(i);
            aword0 = new short[aword1.length];
            for (int j = aword0.length; --j >= 0;)
            {
                aword0[j] = aword1[j];
            }

        }
        return aword0;
    }

    /**
     * Format 0 returns the stored Image itself. Other formats build a new Image on every call,
     * fill it with transparent 0 and draw the frame's pixels into it without a transform.
     */
    public final Image getFrameImage(int i)
    {
        if (format == 0)
        {
            return frameImages[i];
        }
        short word0 = frameWidths[i];
        short word1 = frameHeights[i];
        Image image = DirectUtils.createImage(word0, word1, 0);
        DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(format == 5 ? pixelCache[i] : decodeFrame(i), true, 0, word0, 0, 0, word0, word1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        return image;
    }

    /**
     * Returns the shared static buffer, which is valid only until the next decode by any instance.
     * Callers reach this method only for formats 1 to 4.
     */
    private short[] decodeFrame(int i)
    {
        switch (format)
        {
        case 1: 
            expandBytes(rawFrames[i]);
            break;

        case 2: 
            decodeRle4(rawFrames[i]);
            break;

        case 3: 
            unpack2bpp(rawFrames[i]);
            break;

        case 4: 
            unpack1bpp(rawFrames[i]);
            break;
        }
        return decodeBuffer;
    }

    /**
     * Places a caller-supplied image using this frame's size or anchor points, not the image's own
     * size. A negative h is tested with the top byte required to be all ones. Mask 0xFF000008
     * (RIGHT) shifts by the full width and 0xFF000001 (HCENTER) by half of it, and 0x20 (BOTTOM)
     * and 0x02 (VCENTER) do the same for height. For example, h = 0xFF000021 on a 20 by 30 frame
     * gives vx = 10 and vy = 30.
     */
    public final void drawAnchoredImage(Graphics g, int frame, int x, int y, int h, int transform, Image image)
    {
        int vx = 0;
        int vy = 0;
        if (h < 0)
        {
            if ((h & 0xff000008) == 0xff000008)
            {
                vx = frameWidths[frame];
            }
            else if ((h & 0xff000001) == 0xff000001)
            {
                vx = frameWidths[frame] / 2;
            }
            if ((h & 0xff000020) == 0xff000020)
            {
                vy = frameHeights[frame];
            }
            else if ((h & 0xff000002) == 0xff000002)
            {
                vy = frameHeights[frame] / 2;
            }
        }
        else
        {
            vx = anchorXs[frame][h];
            vy = anchorYs[frame][h];
        }
        drawImageWithFlags(g, frame, x, y, vx, vy, transform, image);
    }

    /**
     * Draws the image with its top-left corner at (x - vx, y - vy). A non-zero transform goes
     * through DirectGraphics, which applies it.
     */
    public final void drawImageWithFlags(Graphics g, int frame, int x, int y, int vx, int vy, int transform, Image image)
    {
        if (transform == 0)
        {
            g.drawImage(image, x - vx, y - vy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            DirectUtils.getDirectGraphics(g).drawImage(image, x - vx, y - vy, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

}
