/*
 * Checks the start and main menu on one MIDlet using the "memory" store, in test-name order. Each
 * test ends back on the main menu so the next can choose an entry, and the last test exits.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 12 and 13: the start, the music, About, Help and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startWithSound() throws Exception {
        Game.start("memory", true);
    }

    @Test
    public void a_startReachesMainMenuWithMusic() throws Exception {
        assertTrue(Game.top() instanceof TextMenu);
        TextMenu menu = (TextMenu) Game.top();
        // The menu's centre, itemX plus half of itemWidth with integer division, must equal the
        // screen centre: for example itemX 20 and width 80 give 60.
        assertEquals("the scrolling main menu sits centred", GameCanvas.centerX, menu.itemX + menu.itemWidth / 2);
        assertTrue(ResourceLoader.soundEnabled);
        assertNotNull("m1.mid plays", ResourceLoader.music);
    }

    @Test
    public void b_soundMenuStopsAndStartsMusic() throws Exception {
        Game.choose("Sound");
        Game.choose("No");
        Game.waitTop(TextMenu.class, 5000);
        assertFalse(ResourceLoader.soundEnabled);
        assertNull(ResourceLoader.music);
        Game.choose("Sound");
        Game.choose("Yes");
        Game.waitTop(TextMenu.class, 5000);
        assertTrue(ResourceLoader.soundEnabled);
        assertNotNull(ResourceLoader.music);
    }

    @Test
    public void c_aboutShowsDescriptorVersion() throws Exception {
        Game.choose("About");
        TextBox about = (TextBox) Game.waitTop(TextBox.class, 5000);
        assertTrue(((String) Game.field(TextBox.class, about, "text")).contains("v.1.0.0"));
        Game.press(Game.SELECT);
        Game.waitTop(TextMenu.class, 5000);
    }

    @Test
    public void d_helpOpensAndCloses() throws Exception {
        Game.choose("Help");
        TextBox help = (TextBox) Game.waitTop(TextBox.class, 5000);
        // Only the first 10 characters of string 10 in table 0 are compared, after '^' becomes a
        // space.
        assertTrue(((String) Game.field(TextBox.class, help, "text")).replace('^', ' ').startsWith(BitmapFont.getString(0, 10).substring(0, 10)));
        Game.press(Game.SOFT_RIGHT);
        Game.waitTop(TextMenu.class, 5000);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        Game.choose("Exit");
        Game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.top() == null;
            }
        }, 5000);
        // Ending the MIDlet also turns the sound flag off.
        assertFalse(ResourceLoader.soundEnabled);
        Thread.sleep(1000);
    }
}
