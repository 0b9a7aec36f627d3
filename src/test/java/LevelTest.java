/*
 * Plays levels 1 and 2 through the emulator: placing the hero in a new game, walking into walls
 * and units, running a chest's ring of actions, loading a level directly, and the old man's
 * choices that lead to death, to level 2 and to the win ending. One emulator run serves every
 * test. The tests go in name order and depend on one another: b starts where a placed the hero, e
 * runs on the level 2 loaded by d, and f starts from the main menu that e ends on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 to 6: a new game, walking, the level's commands, level changes and endings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void startWithoutSound() throws Exception {
        Game.start("memory", false);
    }

    /**
     * Read fresh on each call, so no reference is kept across level changes.
     */
    static LevelScreen game() {
        return LevelScreen.instance;
    }

    static MapSprite hero() {
        return LevelScreen.instance.hero;
    }

    static int viewY() throws Exception {
        // The vertical scroll of the board's renderer, read by reflection; it drops as the camera
        // moves up.
        return ((TileMap) Game.field(LevelScreen.class, game(), "board")).renderer.getOffsetY();
    }

    static Game.Condition heroAt(final int x, final int y) {
        return new Game.Condition() {
            public boolean holds() {
                // Both coordinates must match exactly, so hold keeps the key down until the hero
                // stands on that spot.
                return hero().posX == x && hero().posY == y;
            }
        };
    }

    /** Waits until the unit says the text over its head in the given state (7 a script, 9 a chosen option). */
    static void waitText(final int state, final int actor, final String text) throws Exception {
        Game.waitFor(text, new Game.Condition() {
            public boolean holds() {
                return game().state == state && game().actorIndex == actor && text.equals(game().pendingText);
            }
        }, 10000);
        // Each awaited line is dismissed at once so the script can go on.
        Game.press(Game.SELECT);
    }

    static void waitPlay() throws Exception {
        Game.waitFor("play", new Game.Condition() {
            public boolean holds() {
                return game().state == 0;
            }
        }, 10000);
    }

    /** Opens the prop's ring and picks the action in the key's direction. */
    static void ring(int key) throws Exception {
        // SELECT on a prop opens its ring (state 2). Each direction key picks a different action,
        // which the second SELECT confirms.
        Game.press(Game.SELECT);
        assertEquals(2, game().state);
        Game.press(key);
        Game.press(Game.SELECT);
    }

    /** Walks right into the old man, talks to him and picks the option of his choice menu. */
    static void answer(String option) throws Exception {
        // The hero starts on row 150, and the old man stops him at x 200, where the hint shows the
        // old man's name.
        Game.hold(Game.RIGHT, "the old man to stop the hero", heroAt(200, 150), 300);
        assertEquals("Old man", game().hintText);
        Game.press(Game.SELECT);
        // State 3 is the old man's menu. RIGHT then SELECT picks an entry, after which he asks
        // with texts[2] as actor 1.
        assertEquals(3, game().state);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        waitText(7, 1, game().texts[2]);
        // The chosen option is repeated by the hero, actor 0, in state 9.
        Game.choose(option);
        waitText(9, 0, option);
    }

    @Test
    public void a_newGameReachesLevelOneWithTheHeroPlaced() throws Exception {
        Game.newGame();
        assertSame(game().actors[0], hero());
        assertEquals(100, hero().posX);
        assertEquals(150, hero().posY);
        assertEquals("An old chest.", game().texts[0]);
    }

    @Test
    public void b_walkStopsAtWallsActorsAndProps() throws Exception {
        // Each hold keeps pressing 400 ms past the stop, so the asserts prove the hero stays
        // blocked rather than only passing the spot.
        Game.hold(Game.LEFT, "the west wall to stop the hero", heroAt(50, 150), 400);
        assertEquals(50, hero().posX);
        Game.hold(Game.RIGHT, "the old man to stop the hero", heroAt(200, 150), 400);
        assertEquals(200, hero().posX);
        assertEquals("Old man", game().hintText);
        int viewY = viewY();
        // Going back left to x 130 or less puts the hero under the chest, which then stops him at
        // y 80 and becomes the target.
        Game.hold(Game.LEFT, "the hero under the chest", new Game.Condition() {
            public boolean holds() {
                return hero().posX <= 130;
            }
        }, 0);
        Game.hold(Game.UP, "the chest to stop the hero", heroAt(hero().posX, 80), 400);
        assertEquals(80, hero().posY);
        assertEquals(0, game().targetIndex);
        assertEquals("An old chest.", game().message);
        assertTrue("the camera follows the hero up", viewY() < viewY);
    }

    @Test
    public void c_chestActionsRunTheirScriptsAndConditionals() throws Exception {
        ring(Game.RIGHT);
        waitText(7, 0, BitmapFont.getString(0, 35));
        waitPlay();
        ring(Game.UP);
        waitText(7, 0, "It is locked.");
        assertEquals(1, LevelScreen.flags[6]);
        waitPlay();
        ring(Game.RIGHT);
        waitText(7, 0, "I already looked.");
        waitPlay();
        ring(Game.DOWN);
        waitText(7, 0, BitmapFont.getString(0, 31));
        waitPlay();
        ring(Game.LEFT);
        waitText(7, 0, "It is too heavy.");
        assertTrue(heroAt(110, 100).holds());
        assertTrue("the view shook", game().shakeFrames > 0);
        waitPlay();
    }

    @Test
    public void d_nextLevelLoads() throws Exception {
        // Jumps to level 2 without playing level 1 to its end; the hero is placed at the same
        // (100, 150).
        game().resetLevel(2);
        Game.waitLevel(2);
        assertTrue(heroAt(100, 150).holds());
        assertEquals("A strange chest.", game().texts[0]);
    }

    @Test
    public void e_choiceRunsItsSequenceAndFightEndsInDeath() throws Exception {
        // "Bye." ends back in play. "Fight!" ends the game through splash 4 and returns to the
        // main menu.
        answer("Bye.");
        waitText(7, 1, "Bye.");
        waitPlay();
        answer("Fight!");
        Game.closeSplash(4);
        Game.toMainMenu(30000);
    }

    @Test
    public void f_mapAndLogoLeadToLevelTwoWhereTheWinEndingWaits() throws Exception {
        // Starts from the main menu left by the last test. "Show me the way." goes through
        // splashes 2 and 8 to level 2. There, "Let me out!" leads to splash 7 and a menu answered
        // No before the main menu.
        Game.newGame();
        answer("Show me the way.");
        Game.closeSplash(2);
        Game.closeSplash(8);
        Game.waitLevel(2);
        answer("Let me out!");
        Game.closeSplash(7);
        Game.choose("No");
        Game.toMainMenu(30000);
    }
}
