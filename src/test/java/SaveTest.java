/*
 * Drives the game's pause menu and save slots through the Game helper, on one MIDlet backed by the
 * "file" record store. JUnit runs the tests in name order, so the first test leaves a level
 * playing for the second. The second test walks the hero, changes flags, items and units, saves
 * into the slot labelled 2, and exits. It then runs this class's main in a child JVM with the same
 * user.home. The child prints tagged lines that the parent parses and compares with a snapshot
 * taken before the save.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7 and 8: the pause menu, and a game saved in a slot that loads back after the MIDlet is
 * started again, in a second JVM, on the same record store file (kept under a temporary user.home).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Temporary directory shared by both JVMs as user.home, so the child reads the record store
     * the parent wrote; it is deleted after all tests.
     */
    static File home;

    @BeforeClass
    public static void startOnFileStore() throws Exception {
        home = Files.createTempDirectory("dream-home").toFile();
        // Set before Game.start, so the file-backed store is created under the temporary
        // directory.
        System.setProperty("user.home", home.getPath());
        Game.start("file", false);
        Game.newGame();
    }

    @AfterClass
    public static void removeHome() throws Exception {
        // Reverse path order puts each child before its parent directory, so every directory is
        // already empty when it is deleted.
        Files.walk(home.toPath()).sorted(java.util.Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }

    static void waitPlay() throws Exception {
        Game.waitFor("play", new Game.Condition() {
            public boolean holds() throws Exception {
                // Play counts as reached when LevelScreen is on top, its state is 0, its private
                // barHeights is set and shrinking is false; the private fields are read by
                // reflection. Gives up after 30000 ms.
                return Game.top() instanceof LevelScreen && LevelScreen.instance.state == 0
                       && Game.field(LevelScreen.class, LevelScreen.instance, "barHeights") != null
                       && !((Boolean) Game.field(LevelScreen.class, LevelScreen.instance, "shrinking")).booleanValue();
            }
        }, 30000);
    }

    /** Waits until the sound is on and the level's music plays, or off and silent. */
    static void waitSound(final boolean on) throws Exception {
        Game.waitFor("the sound " + (on ? "on" : "off"), new Game.Condition() {
            public boolean holds() {
                // Both halves must agree: sound on needs music present, and sound off needs music
                // null.
                return ResourceLoader.soundEnabled == on && (ResourceLoader.music != null) == on;
            }
        }, 5000);
    }

    /** What a save keeps: level, flags, items, each unit's place, animation, facing and flags, the hero. */
    static String snapshot() {
        LevelScreen game = LevelScreen.instance;
        StringBuffer s = new StringBuffer().append(game.levelId).append(Arrays.toString(LevelScreen.flags));
        // Only the first 8 entries of each inventory count; copyOf pads a shorter array with
        // false.
        for (boolean[] items : LevelScreen.inventories) s.append(Arrays.toString(Arrays.copyOf(items, 8)));
        // Actors then props, in array order, so two snapshots line up unit by unit.
        for (MapSprite[] units : new MapSprite[][] { game.actors, game.props }) {
            for (MapSprite u : units) {
                s.append(' ').append(u.posX).append(',').append(u.posY).append(',').append(u.posZ).append(',').append(u.getAnim())
                 .append(u.isLooping()).append(u.isFrozen()).append(u.direction).append(u.active).append(u.talkable);
            }
        }
        return s.append(' ').append(game.heroIndex).toString();
    }

    @Test
    public void a_pauseMenuEntriesDoWhatTheySay() throws Exception {
        Game.press(Game.SOFT_LEFT);
        Game.choose("Hint");
        TextBox hint = (TextBox) Game.waitTop(TextBox.class, 5000);
        // The hint must be the string in table 4 selected by flags[33]; the box's '^' characters
        // are turned into spaces before the compare.
        assertEquals(BitmapFont.getString(4, LevelScreen.flags[33]), ((String) Game.field(TextBox.class, hint, "text")).replace('^', ' '));
        Game.press(Game.SELECT);
        Game.choose("Sound");
        Game.choose("No");
        waitSound(false);
        Game.choose("Sound");
        Game.choose("Yes");
        waitSound(true);
        // Continue must bring back a playing level, because test b starts from it.
        Game.choose("Continue");
        waitPlay();
    }

    @Test
    public void b_savedGameLoadsAfterRestart() throws Exception {
        // Start position kept to prove that the four RIGHT presses moved the hero.
        int startX = LevelScreen.instance.hero.posX, startY = LevelScreen.instance.hero.posY;
        for (int i = 0; i < 4; i++) Game.press(Game.RIGHT);
        Game.press(Game.SOFT_LEFT);
        Game.waitTop(TextMenu.class, 5000);
        LevelScreen game = LevelScreen.instance;
        assertTrue("the hero walked", game.hero.posX != startX || game.hero.posY != startY);
        // These changes are made while paused, so the save and the comparison also cover flags,
        // inventory items, a unit's facing and a prop's talkable flag.
        LevelScreen.flags[6] = 1;
        LevelScreen.flags[33] = 3;
        LevelScreen.inventories[0][5] = false;
        LevelScreen.inventories[0][3] = true;
        game.actors[1].direction = 0;
        game.props[0].talkable = false;
        // Taken before saving; it must equal the child's LOADED line character for character.
        String saved = snapshot();
        Game.choose("Save");
        // An empty slot is labelled by its number and 19 dashes, as the pattern in the slot check
        // expects.
        Game.choose("2- -------------------");
        assertEquals(BitmapFont.getString(0, 28), Game.field(TextBox.class, Game.waitTop(TextBox.class, 5000), "text"));
        Game.press(Game.SELECT);
        Game.choose("Quit");
        Game.toMainMenu(60000);
        Game.choose("Exit");
        // One second passes before the child JVM opens the same store file.
        Thread.sleep(1000);

        // Same java binary and classpath; -Duser.home points the child at the saved store; stderr
        // is merged so a printed failure is echoed too.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                           "-Duser.home=" + home, "SaveTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String slots = null, loaded = null, empty = null;
        // Reads until the child closes its output, echoing every line; if a tag repeats, its last
        // line wins.
        for (String line; (line = out.readLine()) != null; ) {
            System.out.println(line);
            if (line.startsWith("SLOTS ")) slots = line.substring(6);
            if (line.startsWith("LOADED ")) loaded = line.substring(7);
            if (line.startsWith("EMPTY ")) empty = line.substring(6);
        }
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        // Expects New game plus slots 0 to 3, where only slot 2 shows a date and time. If no SLOTS
        // line came, slots is null and this check throws.
        assertTrue(slots, slots.matches("New game\\|0- -{19}\\|1- -{19}\\|2- \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\|3- -{19}"));
        assertEquals(saved, loaded);
        assertEquals("an empty slot starts a new game", BitmapFont.getString(5, 0), empty);
    }

    /** The second start: lists the slots, loads slot 2, then tries empty slot 3. */
    public static void main(String[] args) throws Exception {
        // Any failure is printed to stdout rather than thrown, so it reaches the parent's echo,
        // and System.exit always runs.
        try {
            Game.start("file", false);
            Game.choose("Play");
            // items[0] is New game, items[3] the slot labelled 2 and items[4] the empty slot
            // labelled 3.
            String[] items = (String[]) Game.field(TextMenu.class, Game.waitTop(TextMenu.class, 5000), "items");
            System.out.println("SLOTS " + String.join("|", items).replace('^', ' '));
            Game.choose(items[3].replace('^', ' '));
            waitPlay();
            // Pausing first matches the parent, whose snapshot was taken with the pause menu open.
            Game.press(Game.SOFT_LEFT);
            Game.waitTop(TextMenu.class, 5000);
            System.out.println("LOADED " + snapshot());
            // Quits to the main menu to try the empty slot from Play.
            Game.choose("Quit");
            Game.toMainMenu(60000);
            Game.choose("Play");
            Game.choose(items[4].replace('^', ' '));
            System.out.println("EMPTY " + ((String) Game.field(TextBox.class, Game.waitTop(TextBox.class, 10000), "text")).replace('^', ' '));
        } catch (Throwable failure) {
            failure.printStackTrace(System.out);
        }
        System.exit(0);
    }
}
