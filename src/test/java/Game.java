import java.lang.reflect.Field;

import org.microemu.app.Main;

/**
 * Starts the game in MicroEmulator's window, presses the device's keys on GameCanvas and reads
 * the screens' state.
 */
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet, says yes or no to the sound and waits for the main menu. */
    static void start(String rms, boolean sound) throws Exception {
        final String[] args = { "--rms", rms, "--appclassloader", "system", "AppLink", "--propertiesjad", "src/main/jad/dream.jad" };
        new Thread(new Runnable() {
            public void run() {
                Main.main(args);
            }
        }).start();
        waitTop(QuestionScreen.class, 30000);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        toMainMenu(60000);
    }

    /** Waits for the title and presses on to the main menu. */
    static void toMainMenu(long millis) throws Exception {
        waitFor("the title", new Condition() {
            public boolean holds() throws Exception {
                return top() instanceof GameScreen && ((Integer) field(GameScreen.class, top(), "state")).intValue() == 10;
            }
        }, millis);
        press(SELECT);
        press(SELECT);
        press(SELECT);
        waitTop(TextMenu.class, 10000);
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Waits until an active screen of the given class is on top of GameCanvas's stack. */
    static BaseScreen waitTop(final Class type, long millis) throws Exception {
        waitFor(type.getName(), new Condition() {
            public boolean holds() throws Exception {
                return type.isInstance(top()) && top().isActive();
            }
        }, millis);
        Thread.sleep(600); // a panel takes keys once it has slid in
        return top();
    }

    static void press(int keyCode) throws Exception {
        GameCanvas canvas = (GameCanvas) field(GameCanvas.class, null, "instance");
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Holds the key down until the condition holds, then extraMillis longer. */
    static void hold(int keyCode, String what, Condition until, long extraMillis) throws Exception {
        GameCanvas canvas = (GameCanvas) field(GameCanvas.class, null, "instance");
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, until, 10000);
            Thread.sleep(extraMillis);
        } finally {
            canvas.keyReleased(keyCode);
        }
        Thread.sleep(250);
    }

    /** Moves the top TextMenu's cursor to the entry and selects it. */
    static void choose(String label) throws Exception {
        TextMenu menu = (TextMenu) waitTop(TextMenu.class, 10000);
        String[] items = (String[]) field(TextMenu.class, menu, "items");
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].replace('^', ' ').equals(label)) index = i;
        }
        if (index < 0) throw new AssertionError("no menu entry " + label);
        while (((Byte) field(TextMenu.class, menu, "selected")).byteValue() > 0) press(UP);
        for (int i = 0; i < index; i++) press(DOWN);
        press(SELECT);
    }

    /** The screen on top of GameCanvas's stack. */
    static BaseScreen top() throws Exception {
        BaseScreen[] stack = (BaseScreen[]) field(GameCanvas.class, null, "stack");
        int size = ((Integer) field(GameCanvas.class, null, "stackSize")).intValue();
        return size == 0 ? null : stack[size - 1];
    }

    /** Waits until the level is in play, after its loading bar and opening bars. */
    static void waitLevel(final int level) throws Exception {
        waitFor("level " + level, new Condition() {
            public boolean holds() throws Exception {
                LevelScreen game = LevelScreen.instance;
                return top() == game && game.isActive() && game.levelId == level && game.state == 0 && field(LevelScreen.class, game, "barSlots") != null;
            }
        }, 60000);
    }

    /** Waits for the splash screen with the scene text and closes it. */
    static void closeSplash(final int text) throws Exception {
        waitFor("splash " + BitmapFont.getString(5, text), new Condition() {
            public boolean holds() throws Exception {
                return top() instanceof SplashScreen && top().isActive() && BitmapFont.getString(5, text).equals(field(SplashScreen.class, top(), "text"))
                        && ((Integer) field(SplashScreen.class, top(), "state")).intValue() == 2;
            }
        }, 30000);
        press(SELECT);
    }

    /** Starts a new game from the main menu and waits for level 1 in play. */
    static void newGame() throws Exception {
        choose("Play");
        choose("New game");
        waitTop(TextBox.class, 10000);
        press(SELECT);
        closeSplash(1);
        waitLevel(1);
    }

    static Object field(Class type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
