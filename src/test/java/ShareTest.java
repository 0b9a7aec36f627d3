/*
 * Tests the main menu's share and link entries on a MIDlet using the "memory" store, in name
 * order. Connection.SENT is static and collects every SMS across tests: test a expects one send,
 * and test b expects the count still at one, so cancelling sent nothing. Test c ends the MIDlet,
 * so it must run last.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.cldc.sms.Connection;

/** Jobs 10 and 11: send to a friend by SMS, and the link entries (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {
    /** What MicroEmulator was asked to show, where it answers platformRequest. */
    static final Vector shown = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // Registered before the MIDlet starts, so every message it shows is collected.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.addElement(text);
            }
        });
        Game.start("memory", false);
    }

    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) Game.press(digits.charAt(i));
    }

    static TextInputScreen openShare() throws Exception {
        Game.choose("Send to a friend");
        Game.choose("Yes");
        return (TextInputScreen) Game.waitTop(TextInputScreen.class, 5000);
    }

    /**
     * Reads the private editor field; its text is null once every character is deleted.
     */
    static String typed(TextInputScreen screen) throws Exception {
        return ((TextInput) Game.field(TextInputScreen.class, screen, "editor")).getText();
    }

    @Test
    public void a_typedNumberIsSentWithShareText() throws Exception {
        // Finds the "ft" font's image by its position in the static fontNames array; the null
        // target reads static fields.
        Object ft = ((Object[]) Game.field(BitmapFont.class, null, "glyphs"))[
                Arrays.asList((Object[]) Game.field(BitmapFont.class, null, "fontNames")).indexOf("ft")];
        // Cloned so the copy stays as it was, whatever happens to the live palette.
        short[] palette = ((short[]) Game.field(IbsImage.class, ft, "activePalette")).clone();
        TextInputScreen screen = openShare();
        type("5551234");
        // After 5551234 the cursor sits past the 4; two LEFTs put it after the 2, SOFT_RIGHT
        // deletes that 2, and 9 takes its place, giving 5551934.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        Game.press(Game.SOFT_RIGHT);
        type("9");
        Game.press(Game.RIGHT);
        assertEquals("5551934", typed(screen));
        Game.press(Game.SOFT_LEFT);
        TextBox box = (TextBox) Game.waitTop(TextBox.class, 5000);
        assertArrayEquals("the boxes' and menus' font keeps its colours", palette,
                (short[]) Game.field(IbsImage.class, ft, "activePalette"));
        assertEquals(BitmapFont.getString(0, 57), Game.field(TextBox.class, box, "text"));
        // Exactly one SMS, addressed to the typed number and carrying the descriptor's Share-Text.
        assertEquals(1, Connection.SENT.size());
        String[] sent = (String[]) Connection.SENT.elementAt(0);
        assertEquals("5551934", sent[0]);
        assertEquals(ResourceLoader.getAppProperty("Share-Text"), sent[1]);
        Game.press(Game.SELECT);
        Game.waitTop(TextMenu.class, 5000);
    }

    @Test
    public void b_noTextKeepsOkAwayAndCancelReturnsToMenu() throws Exception {
        TextInputScreen screen = openShare();
        // With no text, leftIndex is -1, so SOFT_LEFT and SELECT leave this screen on top.
        assertEquals(-1, Game.field(ScrollItem.class, screen, "leftIndex"));
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SELECT);
        assertSame(screen, Game.top());
        type("1");
        assertEquals(0, Game.field(ScrollItem.class, screen, "leftIndex"));
        // Deletes the only character: text becomes null and leftIndex returns to -1; the next
        // SOFT_RIGHT on empty text leaves for the menu.
        Game.press(Game.SOFT_RIGHT);
        assertNull(typed(screen));
        assertEquals(-1, Game.field(ScrollItem.class, screen, "leftIndex"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitTop(TextMenu.class, 5000);
        assertEquals(1, Connection.SENT.size());
    }

    @Test
    public void c_linkEntryOpensUrlAndEndsGame() throws Exception {
        Game.choose("More games");
        Game.choose("Yes");
        // The MIDlet ends first (no top screen), then the platformRequest URL must appear among
        // the collected messages.
        Game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.top() == null;
            }
        }, 5000);
        Game.waitFor("the URL request", new Game.Condition() {
            public boolean holds() throws Exception {
                return shown.toString().contains("http://localhost/games");
            }
        }, 5000);
    }
}
