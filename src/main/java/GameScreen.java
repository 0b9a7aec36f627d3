/*
 * Runs the game's front end: it loads fonts and the text table, asks about sound, plays a bar-wipe
 * logo reveal and four timed slides, then loops over an animated title and a text menu until exit
 * is requested. The field state is shared by three parties: runSequence sets it and polls it in
 * its pacing loops, paint draws the matching screen and advances the animated states, and
 * keyPressed moves the title sequence from 10 to 8 to 9 to 5. A menu choice can start a game,
 * continue a save slot, change sound, send a share message, open a link or show text boxes.
 * Starting play goes through showScreen and loadScene, which call each other to chain cutscenes
 * and levels until a level ends with a non-zero outcome or an ending screen is shown.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Main-menu screen: logo intro slides, title/menu, saved-game choices and
 * navigation into LevelScreen.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Selects the logo frame and the slide text while states 2 and 3 are drawn.
     */
    private int slideIndex;
    /**
     * Drawn as five stacked frames in states 5, 8, 9 and 10; it is loaded lazily on each menu pass
     * and released when the menu is left.
     */
    public IbsImage titleImage;
    public IbsImage logoImage;
    /**
     * Set by the menu's default case and by openUrl; it ends both the inner menu loop and the
     * outer loop in runSequence.
     */
    public boolean exitRequested = false;
    /**
     * Cleared by paint in state 2 once the top strip has shrunk below zero; runSequence keeps
     * repainting while it is true.
     */
    private boolean animating;
    /**
     * Screen mode read by paint: 0 loading, 1 sound question, 2 bar wipe, 3 slides, 5 menu
     * backdrop, 6 level loading, 7 blank frame, 8 logo reveal, 9 blinking prompt, 10 title pause;
     * openUrl sets 12, which paint has no case for.
     */
    private int state;
    /**
     * Only its length is read, as the number of strips to draw.
     */
    private int[] columnLevels;
    /**
     * Current height of each of the ten black strips, cut by 2 pixels per paint in state 2.
     */
    private int[] barHeights;
    private int baseUnit;
    /**
     * Strip i is drawn starting at y = i * barUnit.
     */
    private int barUnit;
    private IbsImage loadImage;
    private IbsImage ctLogoImage;
    /**
     * Width of the logo revealed so far in state 8, grown by 3 each paint and reset to 0 when the
     * reveal completes.
     */
    private int logoOffset;
    /**
     * Counts 0 to 99 in the state 9 loop and picks whether the prompt brightens or darkens.
     */
    private int frameCounter;
    /**
     * Packed RGB of the blinking prompt; each channel is stepped by 3 per paint and clamped.
     */
    private int fadeColor = 4799234;

    /**
     * Must run before state 2 is painted, because paint reads both arrays. Example: screenHeight
     * 208 gives barUnit 20, so the ten strips cover rows 0 to 199.
     */
    public final void initBars() {
        columnLevels = new int[10];
        barHeights = new int[10];
        baseUnit = GameCanvas.screenHeight / 10;
        barUnit = baseUnit;
        for (int i = 0; i < barHeights.length; i++)
            barHeights[i] = barUnit;
    }

    /**
     * Entry point that runs the whole sequence; any Exception is printed and shown as a message
     * for 3000 ms instead of being thrown on.
     */
    public final void runLogic() throws Exception {
        try {
            runSequence();
        } catch (Exception e) {
            e.printStackTrace();
            GameCanvas.showMessage(e.toString(), 3000);
        }
    }

    /**
     * Runs once from loading to exit. Assets are released and reloaded between phases, so each
     * phase loads what it needs and drops the rest before the next phase.
     */
    public final void runSequence() throws Exception {
        ResourceLoader.init();
        ResourceLoader.startTimer();
        System.gc();
        state = 0;
        // Fonts and the palette are set up before txt.stg is loaded, and every later getString
        // call reads from that loaded text.
        BitmapFont.loadFontByName("fcont");
        BitmapFont.loadFontByName("fd");
        BitmapFont.loadFont("fd", "ft");
        BitmapFont.selectFont("ft");
        BitmapFont.setPalette(new int[] { -4491469, 0 });
        BitmapFont.resetGlyphs();
        BitmapFont.load("txt.stg");
        System.gc();
        // The screen is activated before the first flushScreen so the loading screen of state 0 is
        // drawn.
        active = true;
        flushScreen();
        System.out.println("Sonido");
        // State 1 paints the jittering title text behind the sound question.
        state = 1;
        QuestionScreen soundQuestion =
                new QuestionScreen(BitmapFont.getString(0, 2),
                                   BitmapFont.getString(0, 12),
                                   BitmapFont.getString(0, 13));
        soundQuestion.execute();
        // Answer 1, the second option, turns sound off; any other answer turns it on and loops
        // m1.mid.
        if (soundQuestion.getAnswer() == 1) {
            ResourceLoader.setSoundEnabled(false);
            ResourceLoader.stopMusic();
        } else {
            ResourceLoader.setSoundEnabled(true);
            ResourceLoader.playMusic("m1.mid", true);
        }
        System.out.println("logos");
        logoImage = ResourceLoader.loadImage("logos.is");
        // The bars are reset before state 2, and the loop repaints until paint clears animating.
        initBars();
        state = 2;
        animating = true;
        do {
            ResourceLoader.startTimer();
            flushScreen();
            ResourceLoader.waitFrame(30);
        } while (animating);
        // Four slides follow, each restarting the timer before it is drawn and then waiting with
        // waitFrame(3000); slide 3 shows only centred text.
        state = 3;
        ResourceLoader.startTimer();
        slideIndex = 0;
        flushScreen();
        ResourceLoader.waitFrame(3000);
        ResourceLoader.startTimer();
        slideIndex = 1;
        flushScreen();
        ResourceLoader.waitFrame(3000);
        ResourceLoader.startTimer();
        slideIndex = 2;
        flushScreen();
        ResourceLoader.waitFrame(3000);
        ResourceLoader.startTimer();
        slideIndex = 3;
        flushScreen();
        ResourceLoader.waitFrame(3000);
        // The logo image is freed before the title assets are loaded.
        ResourceLoader.releaseImage(logoImage);
        logoImage = null;
        System.gc();
        int selectedIndex = 0;
        state = 8;
        // The bundled rms.bin records are imported only when no valid store exists, and the index
        // is loaded before readChoiceLabel reads any slot.
        if (!SaveStore.hasValidStore())
            SaveStore.importRecords("rms.bin", 1);
        SaveStore.loadIndex();
        do {
            // Restores a full-screen text clip at the start of each menu pass.
            BitmapFont.setClip(0, 0, GameCanvas.screenWidth,
                               GameCanvas.screenHeight);
            // The codes 0, 1, 4, 5 and 6, and the codes given to insertItem, line up with the
            // cases of the switch on getSelectedIndex; 6 has no case of its own and ends in
            // default.
            TextMenu mainMenu =
                    new TextMenu(
                            new byte[] {
                                1, 2, 3, 4, 5
                            },
                            4, null, 0,
                            new int[] { 0, 1, 4, 5,
                                        6 });
            // Link items are added only when the profile string does not begin with MIDP-1 and the
            // matching Wap URL property exists.
            if (!ResourceLoader.getProfiles().substring(0, 6).equals("MIDP-1")) {
                if (ResourceLoader.getAppProperty("Wap-0-URL") != null)
                    mainMenu.insertItem(ResourceLoader.getAppProperty("Wap-0-MENU"),
                                        7, 2);
                if (ResourceLoader.getAppProperty("Wap-1-URL") != null)
                    mainMenu.insertItem(ResourceLoader.getAppProperty("Wap-1-MENU"),
                                        3, 2);
            }
            // The share item needs both messaging support and a Share-Text property, because
            // sendShareMessage sends that text.
            if (ResourceLoader.supportsMessaging() &&
                    ResourceLoader.getAppProperty("Share-Text") != null)
                mainMenu.insertItem(BitmapFont.getString(0, 52), 2,
                                    2);
            // Both images are reloaded here because each menu pass releases the title image when
            // it ends.
            if (titleImage == null)
                titleImage = ResourceLoader.loadImage("title.is");
            if (ctLogoImage == null)
                ctLogoImage = ResourceLoader.loadImage("ctlogo.is");
            // State 10 shows the bare title for up to 2000 ms, or until a key moves the state to
            // 8.
            state = 10;
            ResourceLoader.startTimer();
            active = true;
            flushScreen();
            do {
                flushScreen();
                ResourceLoader.sleep(40L);
            } while (ResourceLoader.elapsedMillis() < 2000 &&
                     state == 10);
            // Paint moves state 8 to 9 once the logo is fully revealed; a key press does the same
            // sooner.
            state = 8;
            do {
                ResourceLoader.startTimer();
                flushScreen();
                ResourceLoader.waitFrame(30);
            } while (state == 8);
            // The prompt blinks until a key sets state 5; frameCounter wraps from 100 to 0, so the
            // fade cycles every 100 frames.
            do {
                ResourceLoader.startTimer();
                flushScreen();
                ResourceLoader.waitFrame(30);
                frameCounter++;
                if (frameCounter >= 100)
                    frameCounter = 0;
            } while (state == 9);
            int selection;
            // Shows the menu again after any action that does not pick a slot, until selection is
            // set or exit is requested.
            do {
                selection = -1;
                if (state == 5) {
                    mainMenu.execute();
                    System.out.println("" +
                                       mainMenu.getSelectedIndex());
                    switch (mainMenu.getSelectedIndex()) {
                    // Item 0 is text 11, and items 1 to 4 are save slots 0 to 3, read through
                    // readChoiceLabel(i - 1).
                    case 0: {
                        String[] items = new String[5];
                        items[0] = BitmapFont.getString(0, 11);
                        for (int i = 1; i < 5; i++)
                            items[i] = readChoiceLabel(i - 1);
                        TextMenu choiceMenu =
                                new TextMenu(items, 5, null, 0,
                                             null);
                        choiceMenu.execute();
                        // Only this case sets selection, so every other case returns to the menu.
                        selection = choiceMenu.getSelectedIndex();
                        choiceMenu.dispose();
                        break;
                    }
                    case 1: {
                        TextMenu soundMenu =
                                new TextMenu(
                                        new byte[] {
                                            12, 13
                                        },
                                        2,
                                        BitmapFont.getString(0,
                                                             2),
                                        0, null);
                        soundMenu.execute();
                        // Index 0 enables sound and restarts music, index 1 disables it; any other
                        // index leaves sound as it was.
                        switch (soundMenu.getSelectedIndex()) {
                        case 0:
                            ResourceLoader.setSoundEnabled(true);
                            ResourceLoader.playMusic("m1.mid", true);
                            break;
                        case 1:
                            ResourceLoader.stopMusic();
                            ResourceLoader.setSoundEnabled(false);
                            break;
                        }
                        soundMenu.dispose();
                        break;
                    }
                    case 2: {
                        sendShareMessage();
                        break;
                    }
                    case 3: {
                        handleMenuLink(ResourceLoader.getAppProperty("Wap-1-TEXT"),
                                       ResourceLoader.getAppProperty("Wap-1-URL"));
                        break;
                    }
                    case 4: {
                        String aboutText;
                        // Joins text 9, "v." with the MIDlet-Version application property, and
                        // text 7, separated by '~' characters.
                        aboutText = BitmapFont.getString(0, 9) + '~' +
                                    "v." +
                                    AppLink.instance.getAppProperty("MIDlet-Version") +
                                    '~' + '~' +
                                    BitmapFont.getString(0, 7);
                        TextBox aboutBox = new TextBox(aboutText, null);
                        aboutBox.execute();
                        break;
                    }
                    case 5: {
                        TextBox endingBox =
                                new TextBox(BitmapFont.getString(0, 10),
                                            null);
                        endingBox.execute();
                        break;
                    }
                    case 7: {
                        handleMenuLink(ResourceLoader.getAppProperty("Wap-0-TEXT"),
                                       ResourceLoader.getAppProperty("Wap-0-URL"));
                        break;
                    }
                    // Reached by code 6 and by any index without a case; it stops music and ends
                    // both loops.
                    default:
                        System.out.println("Exit");
                        ResourceLoader.stopMusic();
                        ResourceLoader.setSoundEnabled(false);
                        exitRequested = true;
                    }
                }
            } while (!exitRequested && selection == -1);
            // The title image is released once the menu is left; it is loaded again on the next
            // pass.
            System.gc();
            mainMenu.dispose();
            if (titleImage != null) {
                ResourceLoader.releaseImage(titleImage);
                titleImage = null;
            }
            // Selection 0 starts the intro screen 100, which leads into level 1.
            if (selection == 0)
                showScreen(100);
            else if (selection > 0) {
                // A slot whose label is the index followed by "- " and dashes counts as empty and
                // starts a new game. Example: selection 2 reads slot 1; "1- -------------------"
                // starts screen 100, and any other label loads slot 1.
                String label = readChoiceLabel(selection - 1);
                if (label.equals("" + (selection - 1) +
                                 "- -------------------"))
                    showScreen(100);
                else
                    loadSavedGame(selection - 1);
            }
            // loadScene stopped the music, so it is started again before the next menu pass.
            ResourceLoader.playMusic("m1.mid", true);
        } while (!exitRequested);
    }

    /**
     * Asks yes or no under text 55; on yes, it reads a number of up to 13 characters and sends the
     * Share-Text property to it.
     */
    private void sendShareMessage() throws Exception {
        TextMenu shareMenu =
                new TextMenu(
                        new byte[] {
                            12, 13
                        },
                        2,
                        BitmapFont.getString(0, 55), 0,
                        null);
        shareMenu.execute();
        int choice = shareMenu.getSelectedIndex();
        shareMenu.dispose();
        if (choice == 0) {
            TextInputScreen numberInput =
                    new TextInputScreen(BitmapFont.getString(0, 54), 13,
                                   1);
            numberInput.execute();
            String number = numberInput.getResult();
            // A null result skips sending and shows no status.
            if (number != null) {
                int statusText = -1;
                try {
                    System.out.println("TRY");
                    MessageSender.send(number, ResourceLoader.getAppProperty("Share-Text"));
                    System.out.println("TRY OK");
                    // The status text is 57 on success, 58 on SecurityException, 59 on IOException
                    // and 60 on any other Exception. The specific catches must come before
                    // Exception to be reached, and each path replaces the initial -1.
                    statusText = 57;
                } catch (SecurityException e) {
                    statusText = 58;
                } catch (IOException e) {
                    statusText = 59;
                } catch (Exception e) {
                    statusText = 60;
                }
                TextBox resultBox =
                        new TextBox(BitmapFont.getString(0, statusText),
                                    null);
                resultBox.execute();
            }
        }
    }

    /**
     * Builds the menu label for slot i from the UTF string stored in the record named by the
     * decimal index. Example: i = 2 with stored text "abc" gives "2- abc". Read errors propagate
     * up to runLogic.
     */
    public final String readChoiceLabel(int i) throws Exception {
        SaveStore saveStore = new SaveStore("" + i);
        saveStore.loadRecord();
        DataInputStream stream = saveStore.openReader();
        String label = "" + i + "- " +
                       stream.readUTF();
        stream.close();
        saveStore.saveRecord();
        return label;
    }

    /**
     * A scene of 100 or more that is not loaded from a save is a cutscene handled by showScreen.
     * Any other scene runs a LevelScreen, and an outcome of 0 recurses into its levelId. Example:
     * a level that returns outcome 0 and levelId 101 leads to showScreen(101), then
     * loadScene(102), then showScreen(102), then loadScene(2). Each step nests one more call, and
     * the chain unwinds to the menu on a non-zero outcome or an ending screen.
     */
    public final void loadScene(int scene, boolean fromSave) throws Exception {
        if (titleImage != null) {
            ResourceLoader.releaseImage(titleImage);
            titleImage = null;
        }
        System.gc();
        ResourceLoader.stopMusic();
        if (scene >= 100 && !fromSave) {
            showScreen(scene);
        } else {
            // The loading image exists only for the one state 6 repaint and the 100 ms sleep, then
            // it is dropped before the level allocates.
            loadImage = new IbsImage("load.is");
            state = 6;
            flushScreen();
            ResourceLoader.sleep(100L);
            active = false;
            loadImage = null;
            LevelScreen levelScreen = new LevelScreen(scene, fromSave);
            levelScreen.execute();
            // The outcome and the next id are read before unload, which is called before this
            // screen is reactivated.
            int outcome = levelScreen.outcome;
            int result = levelScreen.levelId;
            levelScreen.unload();
            active = true;
            System.gc();
            if (outcome == 0)
                loadScene(result, false);
        }
    }

    /**
     * The slot index is passed as the scene id with fromSave set, so loadScene always runs a
     * LevelScreen for it.
     */
    public final void loadSavedGame(int slot) throws Exception {
        loadScene(slot, true);
    }

    /**
     * Draws the blank framed screen of state 7, then plays the splash for the given id. Screens
     * 100 to 102 continue into a level or the next screen, screens 103 to 106 return to the
     * caller, and any other id only draws the frame.
     */
    public final void showScreen(int screen) throws Exception {
        state = 7;
        flushScreen();
        switch (screen) {
        case 100: {
            TextBox introBox =
                    new TextBox(BitmapFont.getString(5, 0), null, 6, 4,
                                 GameCanvas.screenWidth - 12,
                                 GameCanvas.screenHeight - 12, false);
            // Centres the box using its measured size. Example: a 176-pixel-wide screen and a
            // 164-pixel-wide box give x = 6.
            introBox.setPosition((GameCanvas.screenWidth - introBox.itemWidth) / 2,
                                (GameCanvas.screenHeight - introBox.itemHeight) /
                                2);
            introBox.execute();
            SplashScreen introSplash =
                    new SplashScreen("dream", true,
                                     BitmapFont.getString(5, 1));
            introSplash.execute();
            introSplash.release();
            ResourceLoader.clearImages();
            // Level buffers are prepared only on this path, after the splash images are cleared
            // and before level 1 is loaded.
            LevelScreen.initBuffers();
            loadScene(1, false);
            break;
        }
        case 101: {
            SplashScreen mapSplash =
                    new SplashScreen("map", false,
                                     BitmapFont.getString(5, 2));
            mapSplash.execute();
            mapSplash.release();
            ResourceLoader.clearImages();
            loadScene(102, false);
            break;
        }
        case 102: {
            SplashScreen ctSplash =
                    new SplashScreen("ctlogo", true,
                                     BitmapFont.getString(5, 8));
            ctSplash.execute();
            ctSplash.release();
            ResourceLoader.clearImages();
            loadScene(2, false);
            break;
        }
        case 104: {
            SplashScreen deadSplash2 =
                    new SplashScreen("end_dead", true,
                                     BitmapFont.getString(5, 5));
            deadSplash2.execute();
            deadSplash2.release();
            ResourceLoader.clearImages();
            break;
        }
        case 105: {
            SplashScreen deadSplash3 =
                    new SplashScreen("end_dead", true,
                                     BitmapFont.getString(5, 6));
            deadSplash3.execute();
            deadSplash3.release();
            ResourceLoader.clearImages();
            break;
        }
        case 103: {
            SplashScreen deadSplash1 =
                    new SplashScreen("end_dead", true,
                                     BitmapFont.getString(5, 4));
            deadSplash1.execute();
            deadSplash1.release();
            ResourceLoader.clearImages();
            break;
        }
        case 106: {
            SplashScreen winSplash =
                    new SplashScreen("end_win", true,
                                     BitmapFont.getString(5, 7));
            winSplash.execute();
            winSplash.release();
            ResourceLoader.clearImages();
            // After the winning splash, the Wap-1 link is offered in the same way as from the
            // menu.
            handleMenuLink(ResourceLoader.getAppProperty("Wap-1-TEXT"),
                           ResourceLoader.getAppProperty("Wap-1-URL"));
            break;
        }
        }
    }

    /**
     * Shows a yes or no menu under the given title; only index 0 opens the URL.
     */
    public final void handleMenuLink(String title, String url) throws Exception {
        TextMenu linkMenu =
                new TextMenu(
                        new byte[] {
                            12, 13
                        },
                        2, title, 0, null);
        linkMenu.execute();
        if (linkMenu.getSelectedIndex() == 0)
            openUrl(url);
        linkMenu.dispose();
    }

    /**
     * After the platform request, the state is set to 12 and exitRequested is set, so the menu
     * loops finish and runSequence returns.
     */
    public final void openUrl(String url) throws Exception {
        AppLink.instance.platformRequest(url);
        state = 12;
        exitRequested = true;
    }

    /**
     * Draws the screen for the current state. States 2, 8 and 9 also change animation fields, so
     * each flushScreen advances them by one step, and the caller's loops set the pace.
     */
    public final void paint(Graphics g, boolean flag) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (state) {
        case 0:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(11184810);
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the dots end at the horizontal
            // centre of the bottom edge.
            g.drawString("...", GameCanvas.centerX,
                         GameCanvas.screenHeight, 40);
            break;
        case 1:
            g.setColor(12285747);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapFont.selectFont("ft");
            BitmapFont.setColor(15649860);
            BitmapFont.drawText(g, GameCanvas.screenWidth / 2 +
                                    ResourceLoader.random(-1, 1), GameCanvas.screenHeight /
                                                      3 +
                                                      ResourceLoader.random(-1,
                                                                   1),
                                      -16777183, BitmapFont.getString(0, 0));
            break;
        case 2:
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            logoImage.drawFrame(g, slideIndex, GameCanvas.centerX,
                                  GameCanvas.centerY, -16777213, 0);
            // The black strips cover the logo, and shrinking them uncovers it row by row.
            for (int i = 0; i < columnLevels.length; i++) {
                g.setColor(0);
                g.fillRect(0, i * barUnit, GameCanvas.screenWidth,
                           barHeights[i]);
            }
            // The bottom strip shrinks on every paint, and each higher strip starts once the one
            // below it is under four fifths of barUnit. With barUnit 20 the limit is 16, so each
            // strip starts 2 paints after the one below it: strip 0 starts on paint 19 and falls
            // below zero on paint 29.
            barHeights[barHeights.length - 1] -= 2;
            for (int i = barHeights.length - 2; i >= 0; i--)
                if (barHeights[i + 1] < barUnit * 4 / 5)
                    barHeights[i] -= 2;
            // The top strip is the last to start, so its going negative marks the end of the wipe.
            if (barHeights[0] < 0)
                animating = false;
            break;
        case 3:
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            BitmapFont.selectFont("fd");
            // The palette is set again on each paint because state 1 left a different one in
            // place.
            BitmapFont.setPalette(new int[] { 0, -16777216 });
            switch (slideIndex) {
            case 0:
                logoImage.drawFrame(g, slideIndex,
                                      GameCanvas.centerX,
                                      GameCanvas.centerY, -16777213, 0);
                BitmapFont.drawText(g, GameCanvas.centerX, 10, -16777199,
                                     BitmapFont.wrapText(BitmapFont.getString(0,
                                                                          47),
                                                         GameCanvas.screenWidth -
                                                         2));
                break;
            case 1:
                logoImage.drawFrame(g, slideIndex,
                                      GameCanvas.centerX,
                                      GameCanvas.centerY, -16777213, 0);
                BitmapFont.drawText(g, GameCanvas.centerX, 10, -16777199,
                                     BitmapFont.wrapText(BitmapFont.getString(0,
                                                                          48),
                                                         GameCanvas.screenWidth -
                                                         2));
                break;
            case 2:
                logoImage.drawFrame(g, slideIndex,
                                      GameCanvas.centerX,
                                      GameCanvas.centerY, -16777213, 0);
                BitmapFont.drawText(g, GameCanvas.centerX, 10, -16777199,
                                     BitmapFont.wrapText(BitmapFont.getString(0,
                                                                          49),
                                                         GameCanvas.screenWidth -
                                                         2));
                break;
            // The last slide has no logo frame and centres its text vertically.
            case 3:
                BitmapFont.drawText(g, GameCanvas.centerX,
                                     GameCanvas.centerY, -16777213,
                                     BitmapFont.wrapText(BitmapFont.getString(0,
                                                                          50),
                                                         GameCanvas.screenWidth -
                                                         2));
                break;
            }
            break;
        // Backdrop shown while the main menu runs in state 5.
        case 5:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (titleImage != null) {
                for (int i = 0; i < 5; i++)
                    titleImage.drawFrame(g, i, GameCanvas.centerX, i *
                                                           titleImage.getFrameHeight(0), -16777199,
                                                   0);
            }
            if (ctLogoImage != null)
                ctLogoImage.drawFrame(g, 0, GameCanvas.centerX, 5, -16777199, 0);
            break;
        case 6:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(15649860);
            g.drawRect(0, 0, GameCanvas.screenWidth - 1,
                       GameCanvas.screenHeight - 1);
            if (loadImage != null) {
                // Each frame of the loading image is drawn one frame height below the previous
                // one, starting at y = 1.
                for (int i = 0; i < loadImage.getFrameCount(); i++) {
                    loadImage.drawFrame(g,
                                                     i, GameCanvas.centerX,
                                                     1 +
                                                     loadImage.getFrameHeight(0) *
                                                     i,
                                                     -16777199, 0);
                }
            }
            break;
        case 7:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(15649860);
            g.drawRect(0, 0, GameCanvas.screenWidth - 1,
                       GameCanvas.screenHeight - 1);
            break;
        case 8: {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (titleImage != null) {
                for (int i = 0; i < 5; i++)
                    titleImage.drawFrame(g, i, GameCanvas.centerX, i *
                                                           titleImage.getFrameHeight(0), -16777199,
                                                   0);
            }
            if (ctLogoImage != null) {
                // The right edge of the clip stays at centerX plus half the logo width, and its
                // left edge moves left by 3 each paint. Example: a 60-pixel-wide logo is fully
                // shown after 20 paints, which then switch the state to 9.
                g.setClip(GameCanvas.centerX + ctLogoImage.getFrameWidth(0) / 2 -
                                    logoOffset,
                                    5, logoOffset,
                                    ctLogoImage.getFrameHeight(0));
                ctLogoImage.drawFrame(g, 0, GameCanvas.centerX, 5, -16777199, 0);
                logoOffset += 3;
                if (logoOffset >= ctLogoImage.getFrameWidth(0)) {
                    // The full-screen clip is restored before leaving state 8, so later drawing is
                    // not cut off.
                    g.setClip(0, 0, GameCanvas.screenWidth,
                              GameCanvas.screenHeight);
                    state = 9;
                    logoOffset = 0;
                }
            }
            break;
        }
        case 9: {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (titleImage != null) {
                for (int i = 0; i < 5; i++)
                    titleImage.drawFrame(g, i, GameCanvas.centerX, i *
                                                           titleImage.getFrameHeight(0), -16777199,
                                                   0);
            }
            if (ctLogoImage != null)
                ctLogoImage.drawFrame(g, 0, GameCanvas.centerX, 5, -16777199, 0);
            BitmapFont.selectFont("fd");
            // The channels are masked after shifting, so the alpha bits stored in fadeColor do not
            // leak into red.
            int r = fadeColor >> 16 & 255;
            int gr = fadeColor >> 8 & 255;
            int b = fadeColor & 255;
            // frameCounter values 0 to 49 brighten each channel by 3 and values 50 to 99 darken
            // it, each clamped to the range 0 to 255.
            if (frameCounter / 2 < 25) {
                r += 3;
                if (r > 255)
                    r = 255;
                gr += 3;
                if (gr > 255)
                    gr = 255;
                b += 3;
                if (b > 255)
                    b = 255;
            } else {
                r -= 3;
                if (r < 0)
                    r = 0;
                gr -= 3;
                if (gr < 0)
                    gr = 0;
                b -= 3;
                if (b < 0)
                    b = 0;
            }
            fadeColor = 0xff000000 | r << 16 | gr << 8 | b;
            BitmapFont.setPalette(new int[] { 0, 0xff000000 | fadeColor });
            BitmapFont.drawTextAt(g, GameCanvas.centerX,
                                   GameCanvas.screenHeight - GameCanvas.centerY /
                                                      2, -16777213, 0, 46);
            break;
        }
        case 10:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (titleImage != null) {
                for (int i = 0; i < 5; i++)
                    titleImage.drawFrame(g, i, GameCanvas.centerX, i *
                                                           titleImage.getFrameHeight(0), -16777199,
                                                   0);
            }
            break;
        }
    }

    /**
     * Each key press advances the title sequence by one step, 10 to 8 to 9 to 5; keys in any other
     * state are ignored.
     */
    public final void keyPressed(int k) {
        if (state == 10) {
            state = 8;
            return;
        }
        if (state == 8) {
            state = 9;
            return;
        }
        if (state == 9)
            state = 5;
    }

    public final void keyReleased(int k) {
    }
}
