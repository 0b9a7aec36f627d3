/*
 * Drives the level 1 inventory through the emulator: opening and browsing it, looking at an item,
 * combining items, using one on a chest and giving one to an actor. One game is started for the
 * whole class and the tests run in name order. Each test starts where the previous one left the
 * hero, the cursor and LevelScreen.inventories[0], so none can be run alone or reordered.
 * Assertions read the screens' private fields by reflection through Game.field.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 9: the inventory in level 1 (the hero starts with the stick, the string and the apple). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InventoryTest {
    /**
     * The level screen taken from the top of the stack once level 1 is in play; every test works
     * on this same instance.
     */
    static LevelScreen game;

    @BeforeClass
    public static void startLevel() throws Exception {
        Game.start("memory", false);
        Game.newGame();
        game = (LevelScreen) Game.top();
    }

    static InventoryScreen open() throws Exception {
        // The right soft key opens the inventory here and also closes it in close().
        Game.press(Game.SOFT_RIGHT);
        return browsing();
    }

    /** Waits for the inventory's grid to take keys. */
    static InventoryScreen browsing() throws Exception {
        Game.waitFor("the inventory", new Game.Condition() {
            public boolean holds() throws Exception {
                // Keys sent before state 2 would reach a screen that is not yet browsing, so every
                // step that returns to the grid waits here.
                return Game.top() instanceof InventoryScreen && ((Integer) Game.field(InventoryScreen.class, Game.top(), "state")).intValue() == 2;
            }
        }, 5000);
        return (InventoryScreen) Game.top();
    }

    static void close() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        waitPlay();
    }

    static void waitPlay() throws Exception {
        Game.waitFor("play", new Game.Condition() {
            public boolean holds() throws Exception {
                // Play means the level screen is back on top with state 0, so the hero takes
                // movement keys again.
                return Game.top() == game && game.state == 0;
            }
        }, 5000);
    }

    /** Waits for the text over a unit's head and dismisses it. */
    static void says(final String text) throws Exception {
        Game.waitFor(text, new Game.Condition() {
            public boolean holds() throws Exception {
                return game.state == 7 && text.equals(game.pendingText);
            }
        }, 5000);
        Game.press(Game.SELECT);
        waitPlay();
    }

    static String shown(InventoryScreen inventory) throws Exception {
        // Messages use '^' where the expected labels have spaces, so they are compared after the
        // swap.
        return ((String) Game.field(InventoryScreen.class, inventory, "message")).replace('^', ' ');
    }

    @Test
    public void a_opensShowsNamesAndCloses() throws Exception {
        InventoryScreen inventory = open();
        // The cursor opens on the first item. RIGHT then LEFT brings it back, so later tests start
        // on Stick.
        assertEquals("Stick", shown(inventory));
        Game.press(Game.RIGHT);
        assertEquals("String", shown(inventory));
        Game.press(Game.LEFT);
        close();
    }

    @Test
    public void b_lookShowsDescription() throws Exception {
        open();
        // SELECT on an item opens a TextMenu of actions, which Game.choose picks by label.
        Game.press(Game.SELECT);
        Game.choose("Look");
        TextBox box = (TextBox) Game.waitTop(TextBox.class, 5000);
        // Look shows string 1 of BitmapFont table 3.
        assertEquals(BitmapFont.getString(3, 1), ((String) Game.field(TextBox.class, box, "text")).replace('^', ' '));
        Game.press(Game.SELECT);
        browsing();
        close();
    }

    @Test
    public void c_combinesListedPairAndRefusesOthers() throws Exception {
        InventoryScreen inventory = open();
        Game.press(Game.SELECT);
        Game.choose("Combine");
        // In combine mode the message names the held item and the one under the cursor.
        Game.press(Game.RIGHT);
        assertEquals("Combine Stick with String", shown(inventory));
        Game.press(Game.SELECT);
        // Gives the combination a moment before the arrays are read.
        Thread.sleep(300);
        boolean[] items = LevelScreen.inventories[0];
        assertTrue(items[3]);
        // Items 1 and 2 are replaced by item 3, and the message shows the new item's name.
        assertFalse(items[1] || items[2]);
        assertEquals("Fishing rod", shown(inventory));
        Game.press(Game.SELECT);
        // A second combine with the next item is refused: a TextBox shows string 44 of table 0,
        // and items 3 and 5 are both kept.
        Game.choose("Combine");
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        TextBox box = (TextBox) Game.waitTop(TextBox.class, 5000);
        assertEquals(BitmapFont.getString(0, 44), ((String) Game.field(TextBox.class, box, "text")).replace('^', ' '));
        Game.press(Game.SELECT);
        browsing();
        assertTrue(items[3] && items[5]);
        close();
    }

    @Test
    public void d_usesItemOnFacingChest() throws Exception {
        // Two steps right and one up leave the hero facing the chest, prop 0.
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        assertEquals(0, game.targetIndex);
        InventoryScreen inventory = open();
        Game.press(Game.SELECT);
        // Cancel returns to the same InventoryScreen instance in its browsing state.
        Game.choose("Cancel");
        assertSame("cancel goes back to the items", inventory, browsing());
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        // The second item used on the chest only brings a line, and the item stays in the
        // inventory.
        Game.choose("Use on An old chest.");
        says(BitmapFont.getString(0, 30));
        assertTrue(LevelScreen.inventories[0][5]);
        open();
        Game.press(Game.SELECT);
        // The first item, 3, used on the chest is consumed and sets flag 5 to 1.
        Game.choose("Use on An old chest.");
        says(game.texts[7]);
        assertEquals(1, LevelScreen.flags[5]);
        assertFalse(LevelScreen.inventories[0][3]);
    }

    @Test
    public void e_givesItemToFacingActor() throws Exception {
        // Walks down to row 150, then right until the old man, actor 1, is selected, so the give
        // action lists him.
        Game.hold(Game.DOWN, "the hero level with the old man", new Game.Condition() {
            public boolean holds() {
                return game.hero.posY >= 150;
            }
        }, 0);
        Game.hold(Game.RIGHT, "the old man in front", new Game.Condition() {
            public boolean holds() {
                return game.selectedIndex == 1;
            }
        }, 0);
        open();
        Game.press(Game.SELECT);
        Game.choose("Give to Old man");
        says(game.texts[10]);
        // Giving hands over item 5, which then leaves the inventory.
        assertFalse(LevelScreen.inventories[0][5]);
    }
}
