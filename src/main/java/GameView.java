/*
 * Runs the game as a full-screen canvas: a background thread updates the active screen, repaints
 * and paces each frame, while key events change what gameState.state selects. renderState and
 * keyPressed both branch on that state number, and within this class only changeState writes it,
 * resolving the back target 124 and the resume target 127 and loading or dropping the map and
 * images as it goes. Stage play, the overlay and the dialog screen are swapped in by startStage,
 * switchToOverlay and returnFromOverlay. The constructor loads fonts, scores, options and
 * resources and picks the first screen before it starts the thread. All text is drawn through a
 * bitmap glyph sheet whose layout comes from a character file.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most collaborators are static fields assigned through this in the constructor, so every GameView
 * shares one GameState, one resource cache and one set of screens. A new state number needs a case
 * in both renderState and keyPressed.
 */
public class GameView extends GameCanvas implements Runnable {
    /**
     * Game-loop thread, started as the last step of the constructor; it loops while
     * GameState.running is true.
     */
    Thread thread;
    /**
     * Source of the per-stage wave tables that startStage hands to GameScreen.
     */
    public static LevelData lev = new LevelData();
    public static Display display;
    public static GameState gameState;
    /**
     * Tile map of the current stage; changeState drops it when entering the main menu, the pause
     * menu or the result screen, and it is rebuilt from gameState.stage on resume.
     */
    public static TileMap mapScreen;
    public static SoundManager soundManager;
    /**
     * Holds raw image bytes and decoded sprites; the draw methods decode from its byte arrays, and
     * the state changes call its load and release methods.
     */
    public static ImageCache resourceLoader;
    public static TimeRiderII midlet;
    /**
     * Scratch slot for one decoded full-screen image; most draw methods set it to null and call
     * System.gc() afterwards, so only one such image stays referenced here at a time.
     */
    private static Image titleImage;

    /**
     * Stage logic for the active stage, built by startStage with that stage's waves; it is
     * updated, painted and given keys only in state 0.
     */
    public static GameScreen stageScreen;
    /**
     * Screens for states 129 and 130; switchToOverlay changes the state before it builds them, so
     * every user checks them for null.
     */
    private static OverlayScreen overlayScreen;
    private static DialogScreen dialogScreen;
    /**
     * Track last requested; the settings screen replays it when sound is switched back on.
     * playMusic may rewrite 3 as 7 here.
     */
    public int musicTrack;
    /**
     * Counts frames from 0 to 999 in run; its parity and its remainder by 5 drive the blinking of
     * the name-entry cursor and the logo prompt.
     */
    private int frameCounter = 0;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Play-area height, the screen height minus 32 as set in initFontsAndScreen; used by the fade,
     * the quit panel and several layouts.
     */
    private int contentHeight;
    /**
     * Ticks left in the two timed states; each tick sleeps 300 ms, so 10 ticks hold a screen for
     * about three seconds before run moves on.
     */
    private int delayCounter = 10;
    private long frameTime;
    /**
     * While true, name entry replaces every other screen in renderState and takes every key in
     * keyPressed.
     */
    private boolean textInputMode = false;
    /**
     * What submitText does after saving: 0 goes to the main menu state 15, 1 calls destroyApp.
     */
    private int exitAction = 0;
    /**
     * Name-entry cursor as column then row into keyboardChars; keyPressed keeps it within columns
     * 0 to 6 and rows 0 to 3.
     */
    private int[] cursorPos = new int[]{0, 0};
    /**
     * Name typed so far; keyPressed stops appending at four characters.
     */
    private String inputText = "";
    /**
     * On-screen keyboard, four rows of seven. Every row must be as long as row 0, because both
     * drawing and cursor limits use row 0's length.
     */
    private String[][] keyboardChars = new String[][]{
            {"A", "B", "C", "D", "E", "F", "G"},
            {"H", "I", "J", "K", "L", "M", "N"},
            {"O", "P", "Q", "R", "S", "T", "U"},
            {"V", "W", "X", "Y", "Z", ".", " "}
    };
    /**
     * Set to 1 once a key in state 131 has started the ending music, so later keys do not restart
     * it.
     */
    private byte pageStep = 0;
    /**
     * Vertical scroll of the ending text in pixels; it starts at -80 so the text begins low and
     * grows by 10 each frame.
     */
    private int scrollOffset = -80;
    /**
     * startGame stores the stage it was called with in element 0.
     */
    private static int[] pendingKeys;
    /**
     * Counts key presses on the intro text page; it decides whether the red marker at the bottom
     * is drawn.
     */
    private byte introStep = 0;
    /**
     * Result of the last wrapText call, shared by every screen that draws wrapped text; each
     * rebuilds it when it redraws.
     */
    private String[] textLines;
    private int introScroll = -80;
    /**
     * Set to 2 by any key on the result screen, after which drawResultScreen starts the next
     * stage; startGame clears it to 0.
     */
    private static int pendingAction = 0;
    int selectedIndex = 0;
    private int tickCounter = 0;
    private Image[] imageCache = new Image[14];
    /**
     * Chooses how wrapText measures a line; drawing always goes through the bitmap glyph sheet.
     */
    public static boolean useBitmapFont = true;
    private static Font font;
    public static int centerAnchor = Graphics.HCENTER | Graphics.TOP;
    public static int leftAnchor = Graphics.LEFT | Graphics.TOP;
    public static int rightAnchor = Graphics.RIGHT | Graphics.TOP;
    /**
     * Frames left in the corner fade drawn by paint; while it is above zero, paint draws the fade
     * instead of the current screen.
     */
    public static int fadeStep = 0;
    /**
     * Handshake with run: renderState sets painting, paint clears it after a normal frame, and if
     * it is still set when run finishes a repaint, run waits until frameReady is raised by
     * switchToOverlay or returnFromOverlay.
     */
    public boolean frameReady = false;
    public boolean painting = false;

    /**
     * Two glyph sheets with the same layout in different colours; the colour index passed to the
     * text methods picks one.
     */
    public static Image[] fontImages = new Image[2];
    /**
     * Glyph cell size in pixels; initFontsAndScreen replaces these defaults with the sheet size
     * divided by 29 columns and 3 rows.
     */
    public static int charWidth = 6;
    public static int charHeight = 9;
    /**
     * Character held by each glyph cell, row by row as laid out in the sheet; loadSettings
     * overwrites it from the font file. Lookup takes the first match, so a space resolves to the
     * first space cell in row 0.
     */
    public static String[][] fontCharMap = new String[][]{
            {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
                    "U", "V", "W", "X", "Y", "Z", "#", " ", " "},
            {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ":", ",", "'", "/", "-", "*", " ", " ", " ",
                    " ", "!", "?", "@", " ", " ", " ", " ", " "},
            {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t",
                    "u", "v", "w", "x", "y", "z", " ", " ", " "}
    };

    /**
     * Fonts come first, then GameState, then the sizes copied from it, and the thread starts last
     * so run never sees a half-built view. A stored language of 0 means none was chosen yet, so
     * the language menu 557 is shown; otherwise the saved language is applied and the sound prompt
     * 556 comes first.
     */
    public GameView(TimeRiderII midlet, Display displayHandle, ImageCache resourceLoad) throws IOException {
        super(false);
        this.midlet = midlet;
        GameView.display = displayHandle;
        initFontsAndScreen();
        this.gameState = new GameState();
        canvasWidth = gameState.screenWidth;
        contentHeight = gameState.gameHeight;
        canvasHeight = gameState.screenHeight;
        // Without stored scores the table and highScore are not set here.
        if (midlet.hasRecords()) {
            this.gameState.scoreTable = midlet.loadRecords();
            // Score rows hold name, score and stage as strings, and row 0's score is taken as the
            // high score.
            this.gameState.highScore = Integer.parseInt(this.gameState.scoreTable[0][1]);
        }
        this.resourceLoader = resourceLoad;
        resourceLoad.loadData();
        this.soundManager = new SoundManager();
        resourceLoad.loadItemImages();
        System.gc();
        midlet.loadOptions();
        if (GameState.language == 0) {
            // Language 1 is held until the player picks one in state 557.
            GameState.language = 1;
            changeState(557);
        } else {
            gameState.setLanguage(GameState.language);
            changeState(556);
        }
        displayHandle.setCurrent(this);
        GameState.running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Reached from the sound prompt after soundOn has been set, so playMusic follows the player's
     * choice.
     */
    private void showSplash() {
        changeState(555);
        musicTrack = 2;
        playMusic(2, true);
    }

    /**
     * Each pass holds the canvas lock, updates whichever screen owns the state, advances the two
     * timed states, paints synchronously, then sleeps for the rest of GameState.frameDelayMs.
     * Example: with a 100 ms delay and 30 ms of work it sleeps 70 ms; with 120 ms of work it does
     * not sleep at all.
     */
    public void run() {
        long startTick = System.currentTimeMillis();
        while (GameState.running) {
            synchronized (this) {
                try {
                    frameCounter++;
                    // Wrapping at 1000 keeps the counter small, and because 1000 divides by both 2
                    // and 5 the blink patterns carry on without a jump.
                    if (frameCounter >= 1000) {
                        frameCounter = 0;
                    }
                    // Only states 0, 129 and 130 have per-frame logic; other screens change only
                    // on key presses or in the timed branch below.
                    if (gameState.state == 0) {
                        updateGameplay();
                    } else if (gameState.state == 129) {
                        updateSubScreen();
                    } else if (gameState.state == 130) {
                        updateDialog();
                    }
                    // States 555 and 10 advance on their own: each waits delayCounter ticks of 300
                    // ms, then 555 goes to the logo and the logo goes to the main menu. A key in
                    // either state skips ahead through keyPressed.
                    if (gameState.state == 555) {
                        if (delayCounter > 0) {
                            try {
                                Thread.sleep(300);
                            } catch (Exception ignored) {
                            }
                            delayCounter--;
                        } else {
                            changeState(10);
                            // Reset so the logo state gets its own full count.
                            delayCounter = 10;
                        }
                    } else if (gameState.state == 10) {
                        if (delayCounter > 0) {
                            try {
                                Thread.sleep(300);
                            } catch (Exception ignored) {
                            }
                            delayCounter--;
                        } else {
                            // Same collect-then-menu step as the key path for state 10 in
                            // keyPressed.
                            resourceLoader.collect();
                            changeState(15);
                        }
                    }
                    // serviceRepaints returns only after paint has run, so the frame drawn matches
                    // the state updated above.
                    repaint();
                    serviceRepaints();
                    // If paint left painting set, the thread yields until frameReady is raised and
                    // then clears both flags.
                    while (painting) {
                        if (frameReady) {
                            frameReady = false;
                            painting = false;
                        }
                        Thread.yield();
                    }
                    // Elapsed time covers the update and the paint since startTick was last taken.
                    frameTime = System.currentTimeMillis() - startTick;
                    int delay = GameState.frameDelayMs;
                    if (frameTime < delay) {
                        try {
                            Thread.sleep(delay - frameTime);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    startTick = System.currentTimeMillis();
                } catch (Exception e) {
                    startTick = System.currentTimeMillis();
                    painting = false;
                    repaint();
                    System.out.println("time out err:" + e);
                }
            }
        }
    }

    /**
     * mapScreen is not checked for null here, so state 0 must be entered only after a map is
     * built, as startStage, changeState(127) and returnFromOverlay do.
     */
    private void updateGameplay() {
        if (GameState.stage == 1 || GameState.stage == 2 || GameState.stage == 3 | GameState.stage == 4 || GameState.stage == 5) {
            mapScreen.scroll();
            if (stageScreen != null) {
                stageScreen.update();
            }
        }
    }

    /**
     * Resets the cursor and the name and records where to go after submitting; the state
     * underneath stays as it was, and renderState shows the keyboard over it.
     */
    private void beginTextInput(int action) {
        this.cursorPos[0] = 0;
        this.cursorPos[1] = 0;
        this.inputText = "";
        this.exitAction = action;
        this.textInputMode = true;
    }

    /**
     * Stores the entry as name, score, stage, the column order drawHighScores reads, then reloads
     * the table so highScore reflects the new entry.
     */
    private void submitText() {
        this.textInputMode = false;
        String[] entry = new String[]{this.inputText, gameState.score + "", GameState.stage + ""};
        midlet.saveRecord(entry);
        gameState.scoreTable = midlet.loadRecords();
        gameState.highScore = Integer.parseInt(gameState.scoreTable[0][1]);
        System.out.println(entry[0] + "-" + entry[1] + "-" + entry[2] + "." + gameState.scoreTable[0][1]);
        if (this.exitAction == 0) {
            changeState(15);
        } else if (this.exitAction == 1) {
            midlet.destroyApp(false);
        }
    }

    private void updateSubScreen() {
        // The null check covers the moment after switchToOverlay has changed the state but before
        // it has built the screen.
        if (overlayScreen != null) {
            overlayScreen.update();
        }
    }

    private void updateDialog() {
        if (dialogScreen != null) {
            dialogScreen.update();
        }
    }

    /**
     * Returns at once if a frame is already in progress. Name entry and then the quit question
     * take priority over the state; otherwise the state picks the screen. A draw error is printed
     * with the state number and the rest of that frame is skipped.
     */
    public void renderState(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        if (this.textInputMode) {
            // Forcing redraw makes drawMenuBackground repaint the whole background every frame,
            // because the keyboard is drawn from scratch each time.
            gameState.redraw = true;
            drawMenuBackground(g);
            drawTextInputPanel(g);
            return;
        }
        if (GameState.showingText) {
            drawMenuBackground(g);
            drawQuitPanel(g);
            return;
        }
        try {
            switch (gameState.state) {
                case 0:
                    drawPlaying(g);
                    break;
                case 1:
                    drawMenuBackground(g);
                    drawHighScores(g);
                    drawRightSoftKey(g);
                    break;
                case 2:
                    drawMenuBackground(g);
                    drawSettings(g);
                    drawRightSoftKey(g);
                    break;
                case 3:
                    drawMenuBackground(g);
                    drawHelp(g);
                    drawHelpSoftKeys(g);
                    break;
                case 4:
                    drawMenuBackground(g);
                    drawCredits(g);
                    drawRightSoftKey(g);
                    break;
                case 10:
                    drawLogo(g);
                    break;
                case 15:
                    drawMainMenu(g);
                    break;
                case 99:
                    drawIntro(g);
                    break;
                case 125:
                    drawPauseMenu(g);
                    break;
                case 126:
                    // States 126, 128 and 131 call releaseImages on every frame they are shown,
                    // not only on entry.
                    resourceLoader.releaseImages();
                    drawResultScreen(g);
                    break;
                case 128:
                    resourceLoader.releaseImages();
                    drawScoreScreen(g);
                    break;
                case 129:
                    drawOverlay(g, 0);
                    break;
                case 130:
                    drawOverlay(g, 1);
                    break;
                case 131:
                    resourceLoader.releaseImages();
                    drawEnding(g);
                    break;
                case 234:
                    drawDifficultyMenu(g);
                    break;
                case 555:
                    drawTitleImage(g);
                    break;
                case 556:
                    drawPrompt(g);
                    break;
                case 557:
                    drawLanguageMenu(g);
                    break;
            }
        } catch (Exception e) {
            System.out.println("render err:" + e + "." + gameState.state);
        }
    }

    /**
     * Odd and even frames alternate the character after the name, and on even frames the cell
     * under the cursor shows a dot, so both blink. Keyboard rows start 30 pixels below the name
     * line and are 15 apart.
     */
    private void drawTextInputPanel(Graphics g) {
        if (frameCounter % 2 < 1) {
            drawAlignedText(g, 1, inputText + " ", canvasWidth / 2, canvasHeight / 4, centerAnchor);
        } else {
            drawAlignedText(g, 1, inputText + ".", canvasWidth / 2, canvasHeight / 4, centerAnchor);
        }
        for (int row = 0; row < keyboardChars.length; row++) {
            String line = "";
            for (int col = 0; col < keyboardChars[0].length; col++) {
                if (col == cursorPos[0] && row == cursorPos[1] && frameCounter % 2 == 0) {
                    line = line + ". ";
                } else {
                    line = line + keyboardChars[row][col] + " ";
                }
            }
            drawAlignedText(g, 1, line, canvasWidth / 2, canvasHeight / 4 + 15 * (row + 2), centerAnchor);
        }
        drawNameEntrySoftKeys(g);
    }

    /**
     * The question is wrapped to three quarters of the width and stacked from mid-height of the
     * play area; keyPressed answers it with the left or right key.
     */
    private void drawQuitPanel(Graphics g) {
        textLines = wrapText(gameState.labels[8], canvasWidth * 3 / 4);
        for (int i = 0; i < textLines.length; i++) {
            drawAlignedText(g, 0, textLines[i], canvasWidth / 2, contentHeight / 2 + i * charHeight, centerAnchor);
        }
        drawSoftKeys(g);
    }

    /**
     * On redraw it wraps the ending text and decodes the ending image; redraw is cleared only when
     * the decode succeeds, so a failure is retried next frame. Each frame the text is drawn at 101
     * + line * charHeight - scrollOffset, the image over it, and scrollOffset grows by 10.
     * Example: 20 lines of 9 pixels end at 180, which from -80 takes 26 frames, then name entry
     * starts with exitAction 0.
     */
    private void drawEnding(Graphics g) {
        if (gameState.redraw) {
            scrollOffset = -80;
            textLines = wrapText(gameState.scrollText, canvasWidth - 10);
            try {
                titleImage = Image.createImage(resourceLoader.endingImageData, 0, resourceLoader.endingImageData.length);
                System.gc();
                gameState.redraw = false;
            } catch (Exception ignored) {
            }
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, gameState.screenWidth, gameState.screenHeight);
        for (int i = 0; i < textLines.length; i++) {
            drawAlignedText(g, 0, textLines[i], 5, 101 + i * charHeight - scrollOffset, leftAnchor);
        }
        g.drawImage(titleImage, gameState.screenWidth / 2, (gameState.screenHeight - 160) / 6, centerAnchor);
        g.setColor(55, 35, 25);
        g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
        drawAlignedText(g, 0, gameState.footerText, canvasWidth - 3, canvasHeight - 10, rightAnchor);
        scrollOffset += 10;
        if (scrollOffset >= textLines.length * charHeight) {
            titleImage = null;
            beginTextInput(0);
        }
        g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
    }

    /**
     * The strings are fixed; keys '1' and '2' in state 557 choose them.
     */
    private void drawLanguageMenu(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameState.screenWidth, gameState.screenHeight);
        drawAlignedText(g, 0, "LANGUAGE", gameState.screenWidth / 2, 4, centerAnchor);
        drawAlignedText(g, 0, "1.English", gameState.screenWidth / 2, gameState.screenHeight / 2 - 32, centerAnchor);
        drawAlignedText(g, 0, "2.German", gameState.screenWidth / 2, gameState.screenHeight / 2 - 16, centerAnchor);
    }

    /**
     * Asks messages[0] as a question; in state 556 the left key turns sound on and the right key
     * turns it off.
     */
    private void drawPrompt(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, gameState.screenWidth, gameState.screenHeight);
        String text = gameState.messages[0] + "?";
        drawAlignedText(g, 0, text, gameState.screenWidth / 2, gameState.screenHeight / 2, centerAnchor);
        drawSoftKeys(g);
    }

    /**
     * Each soft-key helper paints a bar charHeight + 4 pixels tall along the bottom and places
     * labels 2 pixels into it, left label at x 0 and right label flush with the right edge. This
     * one shows labels 0 and 1.
     */
    private void drawSoftKeys(Graphics g) {
        g.setColor(55, 35, 25);
        g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
        drawAlignedText(g, 0, gameState.labels[0], 0, gameState.screenHeight - charHeight - 2, leftAnchor);
        drawAlignedText(g, 0, gameState.labels[1], gameState.screenWidth, gameState.screenHeight - charHeight - 2, rightAnchor);
    }

    /**
     * Name entry shows label 12 on the left and label 11 on the right.
     */
    private void drawNameEntrySoftKeys(Graphics g) {
        g.setColor(55, 35, 25);
        g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
        drawAlignedText(g, 0, gameState.labels[12], 0, gameState.screenHeight - charHeight - 2, leftAnchor);
        drawAlignedText(g, 0, gameState.labels[11], gameState.screenWidth, gameState.screenHeight - charHeight - 2, rightAnchor);
    }

    /**
     * Right label only; the screens using it leave on the right key or '#'.
     */
    private void drawRightSoftKey(Graphics g) {
        g.setColor(55, 35, 25);
        g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
        drawAlignedText(g, 0, gameState.labels[5], gameState.screenWidth, gameState.screenHeight - charHeight - 2, rightAnchor);
    }

    /**
     * Label 4 on the left, which flips the help page, and label 5 on the right to leave.
     */
    private void drawHelpSoftKeys(Graphics g) {
        g.setColor(55, 35, 25);
        g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
        drawAlignedText(g, 0, gameState.labels[4], 0, gameState.screenHeight - charHeight - 2, leftAnchor);
        drawAlignedText(g, 0, gameState.labels[5], gameState.screenWidth, gameState.screenHeight - charHeight - 2, rightAnchor);
    }

    /**
     * The splash bytes are decoded on every frame and dropped right after drawing, so no decoded
     * copy stays referenced between frames; a decode failure leaves just the white screen.
     */
    private void drawTitleImage(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        titleImage = null;
        try {
            titleImage = Image.createImage(resourceLoader.splashImageData, 0, resourceLoader.splashImageData.length);
            g.drawImage(titleImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
            System.out.println("err byte" + e);
        }
        titleImage = null;
        System.gc();
    }

    /**
     * Repeats only print a line, so a held key acts as a single press.
     */
    public void keyRepeated(int keyCode) {
        System.out.println("repeated");
    }

    /**
     * Name entry and the quit question take every key first; otherwise the current state handles
     * it. Most menus accept a negative key code and a keypad character for the same action, such
     * as -2 or '8' to move down.
     */
    public void keyPressed(int keyCode) {
        if (gameState.inputLocked == 0) {
            // This toggle runs before any other handling, so while input is unlocked a '#' press
            // on any screen also flips debugMode.
            if (keyCode == '#') {
                if (gameState.debugMode == 0) {
                    gameState.debugMode = 1;
                } else {
                    gameState.debugMode = 0;
                }
            }
        }
        // Cursor moves stop at the grid edges rather than wrapping; -5 appends the highlighted
        // character while the name is shorter than four, -6 or '*' deletes the last one, and -7 or
        // '#' saves.
        if (textInputMode) {
            int cols = keyboardChars[0].length;
            int rows = keyboardChars.length;
            if (keyCode == -3) {
                if (cursorPos[0] > 0) {
                    cursorPos[0]--;
                }
            } else if (keyCode == -4) {
                if (cursorPos[0] < cols - 1) {
                    cursorPos[0]++;
                }
            } else if (keyCode == -1) {
                if (cursorPos[1] > 0) {
                    cursorPos[1]--;
                }
            } else if (keyCode == -2) {
                if (cursorPos[1] < rows - 1) {
                    cursorPos[1]++;
                }
            } else if (keyCode == -5) {
                if (inputText.length() < 4) {
                    inputText = inputText + keyboardChars[cursorPos[1]][cursorPos[0]];
                }
            } else if (keyCode == -6 || keyCode == '*') {
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
            } else if (keyCode == -7 || keyCode == '#') {
                submitText();
            }
            return;
        }
        // In the quit question the left key quits: from the pause menu it first opens name entry
        // with exitAction 1 so the score is saved before destroyApp; from anywhere else the app is
        // destroyed at once. The right key closes the question.
        if (GameState.showingText) {
            if ((keyCode == -6 || keyCode == '*')) {
                if (gameState.state == 125) {
                    beginTextInput(1);
                } else {
                    midlet.destroyApp(false);
                }
                gameState.redraw = true;
            } else if (keyCode == -7 || keyCode == '#') {
                gameState.showingText = false;
                gameState.redraw = true;
            }
            return;
        }
        switch (gameState.state) {
            case 0:
                // The stage sees every key first. '1' calls startGame with the current stage,
                // which shows the result screen, and the next key there starts stage + 1.
                stageScreen.keyPressed(keyCode);
                if (gameState.inputLocked == 0 && keyCode == '1') {
                    startGame(gameState.stage);
                }
                break;
            case 1:
                // Leaving through 124 lets changeState pick the main menu or the pause menu from
                // previousState.
                if (keyCode == -7 || keyCode == '#') {
                    gameState.selection = 1;
                    changeState(124);
                }
                break;
            case 2:
                if (keyCode == -7 || keyCode == '#') {
                    // Confirming resets the row cursor, saves options and applies the chosen
                    // language before going back.
                    gameState.menuCursor = 0;
                    gameState.selection = 2;
                    midlet.saveOptions();
                    gameState.setLanguage(gameState.language);
                    changeState(124);
                } else if ((keyCode == -2) || (keyCode == '8')) {
                    // menuCursor is kept to rows 0 and 1.
                    if ((gameState.menuCursor >= 0) && (gameState.menuCursor < 1)) {
                        gameState.menuCursor++;
                    }
                } else if ((keyCode == -1) || (keyCode == '2')) {
                    if ((gameState.menuCursor > 0) && (gameState.menuCursor <= 1)) {
                        gameState.menuCursor--;
                    }
                } else if ((keyCode == -5) || (keyCode == '5')) {
                    if (gameState.menuCursor == 0) {
                        // Cycles the language 1, 2, 1; drawSettings shows the new name at once,
                        // but setLanguage runs only on confirm.
                        gameState.language++;
                        if (gameState.language == 3) {
                            gameState.language = 1;
                        }
                        gameState.redraw = true;
                    } else if (gameState.menuCursor == 1) {
                        // Turning sound on replays musicTrack; turning it off stops playback.
                        gameState.soundOn = !gameState.soundOn;
                        if (gameState.soundOn) {
                            playMusic(musicTrack, true);
                        } else {
                            stopMusic();
                        }
                        gameState.redraw = true;
                    }
                }
                break;
            case 3:
                if (keyCode == -7 || keyCode == '#') {
                    selectedIndex = 0;
                    changeState(124);
                } else if (keyCode == -6 || keyCode == '*') {
                    selectedIndex = 0;
                    // '*' flips between the text page and the item grid and starts the grid at
                    // item 0.
                    if (gameState.menuCursor == 0) {
                        gameState.menuCursor = 1;
                    } else {
                        gameState.menuCursor = 0;
                    }
                    gameState.itemIndex = 0;
                    gameState.redraw = true;
                    return;
                }
                // The grid is two rows of five, items 0 to 9. Up and down move by 5 and wrap by
                // 10, so from item 2 up gives -3 and then 7; left and right step by 1 with 0 and 9
                // wrapping round.
                if (gameState.menuCursor == 1) {
                    if ((keyCode == -1) || (keyCode == '2')) {
                        gameState.itemIndex -= 5;
                        if (gameState.itemIndex < 0) {
                            gameState.itemIndex += 10;
                        }
                    } else if ((keyCode == -2) || (keyCode == '8')) {
                        gameState.itemIndex += 5;
                        if (gameState.itemIndex > 9) {
                            gameState.itemIndex -= 10;
                        }
                    } else if (keyCode == -3 || (keyCode == '4')) {
                        gameState.itemIndex--;
                        if (gameState.itemIndex < 0) {
                            gameState.itemIndex = 9;
                        }
                    } else if (keyCode == -4 || (keyCode == '6')) {
                        gameState.itemIndex++;
                        if (gameState.itemIndex > 9) {
                            gameState.itemIndex = 0;
                        }
                    }
                    gameState.redraw = true;
                }
                break;
            case 4:
                if (keyCode == -7 || keyCode == '#') {
                    gameState.selection = 4;
                    changeState(124);
                }
                break;
            case 10:
                // A key on the logo skips the remaining delay.
                resourceLoader.collect();
                changeState(15);
                break;

            case 15:
                // Six entries, 0 to 5, wrapping in both directions. Entry 0 opens the difficulty
                // menu, 1 to 4 become states 1 to 4 directly, and 5 raises the quit question.
                if (keyCode == -2) {
                    gameState.selection++;
                    if (gameState.selection > 5) {
                        gameState.selection = 0;
                    } else if (gameState.selection < 0) {
                        gameState.selection = 5;
                    }
                } else if (keyCode == -1) {
                    gameState.selection--;
                    if (gameState.selection > 5) {
                        gameState.selection = 0;
                    } else if (gameState.selection < 0) {
                        gameState.selection = 5;
                    }
                } else if (keyCode == -5) {
                    gameState.menuCursor = 0;
                    if (gameState.selection == 0) {
                        changeState(234);
                    } else if (gameState.selection >= 1 && gameState.selection < 6) {
                        if (gameState.selection == 5) {
                            gameState.showingText = true;
                            gameState.redraw = true;
                        } else {
                            changeState(gameState.selection);
                        }
                    }
                }
                break;
            case 99:
                // -7 jumps to phase 2; other keys only advance introStep while phase 1 shows, from
                // 0 to 1, and from 1 to 2 only when the canvas is 177 pixels tall.
                if (keyCode == -7) {
                    gameState.introPhase = 2;
                    introStep = 0;
                } else if (gameState.introPhase == 1) {
                    if (introStep == 0) {
                        introStep = 1;
                    } else if (introStep == 1 && canvasHeight == 177) {
                        introStep = 2;
                    }
                }
                break;
            case 125:
                // Same wrapping as the main menu, but entry 0 resumes through 127, which
                // changeState turns into the overlay, the dialog or gameplay depending on which
                // screen still exists.
                if (keyCode == -2) {
                    gameState.selection++;
                    if (gameState.selection > 5) {
                        gameState.selection = 0;
                    } else if (gameState.selection < 0) {
                        gameState.selection = 5;
                    }
                } else if (keyCode == -1) {
                    gameState.selection--;
                    if (gameState.selection > 5) {
                        gameState.selection = 0;
                    } else if (gameState.selection < 0) {
                        gameState.selection = 5;
                    }
                } else if (keyCode == -5) {
                    gameState.menuCursor = 0;
                    if (gameState.selection == 0) {
                        changeState(127);
                    } else if (gameState.selection >= 1 && gameState.selection < 6) {
                        if (gameState.selection == 5) {
                            gameState.showingText = true;
                            gameState.redraw = true;
                        } else {
                            changeState(gameState.selection);
                        }
                    }
                }
                break;
            case 126:
                gameState.redraw = true;
                // The stage itself is loaded in the next drawResultScreen call.
                pendingAction = 2;
                break;
            case 128:
                // Only -5 leaves the score screen, into name entry that returns to the main menu.
                if (keyCode == -5) {
                    beginTextInput(0);
                }
                break;
            case 129:
                if (overlayScreen != null) {
                    overlayScreen.keyPressed(keyCode);
                }
                break;
            case 130:
                if (dialogScreen != null) {
                    dialogScreen.keyPressed(keyCode);
                }
                break;
            case 131:
                // The first key here starts the ending music; -7, pressed first or later, goes to
                // name entry.
                if (pageStep == 0) {
                    playMusic(2, true);
                    pageStep = 1;
                }
                if (keyCode == -7) {
                    pageStep = 0;
                    titleImage = null;
                    beginTextInput(0);
                }
                break;
            case 234:
                // -5 starts a new game: progress is reset and the intro starts at phase 0 with
                // track 4. optionIndex is clamped to 0..2 without wrapping.
                if (keyCode == -5) {
                    gameState.introPhase = 0;
                    gameState.resetProgress();
                    musicTrack = 4;
                    playMusic(4, true);
                    changeState(99);
                } else if (keyCode == -1 || keyCode == '2') {
                    if (gameState.optionIndex > 0) {
                        gameState.optionIndex--;
                    }
                    gameState.redraw = true;
                } else if (keyCode == -2 || keyCode == '8') {
                    if (gameState.optionIndex < 2) {
                        gameState.optionIndex++;
                    }
                    gameState.redraw = true;
                }
                break;
            case 555:
                changeState(10);
                break;
            case 556:
                // Either answer leads to the splash; soundOn is set first so the splash music
                // follows it.
                if (keyCode == -6 || keyCode == '*') {
                    gameState.soundOn = true;
                    showSplash();
                } else if (keyCode == -7 || keyCode == '#') {
                    gameState.soundOn = false;
                    showSplash();
                }
                break;
            case 557:
                // The choice is applied and saved before the sound prompt, so the prompt already
                // uses the chosen language.
                if (keyCode == '1') {
                    gameState.language = 1;
                    gameState.setLanguage(gameState.language);
                    midlet.saveOptions();
                    changeState(556);
                } else if (keyCode == '2') {
                    gameState.language = 2;
                    gameState.setLanguage(gameState.language);
                    midlet.saveOptions();
                    changeState(556);
                }
                break;
        }
    }

    /**
     * Releases go only to the screen owning the current state; menus ignore them.
     */
    public void keyReleased(int keyCode) {
        if (gameState.state == 0) {
            if (stageScreen != null) {
                stageScreen.keyReleased(keyCode);
            }
        } else if (gameState.state == 129) {
            if (overlayScreen != null) {
                overlayScreen.keyReleased(keyCode);
            }
        } else if (gameState.state == 130) {
            if (dialogScreen != null) {
                dialogScreen.keyReleased(keyCode);
            }
        }
    }

    /**
     * Drops every screen and the map, releases images, and enters the result screen with
     * pendingAction cleared so it waits for a key; loading happens later in drawResultScreen.
     */
    public void startGame(int stage) {
        overlayScreen = null;
        dialogScreen = null;
        stageScreen = null;
        mapScreen = null;
        resourceLoader.releaseImages();
        System.gc();
        pendingAction = 0;
        changeState(126);
        pendingKeys = new int[5];
        pendingKeys[0] = stage;
    }

    /**
     * Resolves two targets before switching. 124 means back: the main menu if the current screen
     * was entered from 15, otherwise the pause menu. 127 means resume: the overlay or dialog if
     * one exists, with track 4, else a fresh map with all images and gameplay. Entering 125, 15 or
     * 126 drops the map and releases images. Then the old state goes to previousState and redraw
     * is set so the new screen paints its background.
     */
    public void changeState(int target) {
        if (target == 124) {
            if (gameState.previousState == 15) {
                target = 15;
            } else {
                target = 125;
            }
        }
        if (target != 0) {
            if (target == 127) {
                if (overlayScreen != null) {
                    musicTrack = 4;
                    playMusic(4, true);
                    target = 129;
                } else if (dialogScreen != null) {
                    musicTrack = 4;
                    playMusic(4, true);
                    target = 130;
                } else {
                    // The map is built before the state becomes 0, so updateGameplay never sees a
                    // null map on resume.
                    mapScreen = new TileMap(resourceLoader);
                    mapScreen.loadMap(gameState.stage);
                    resourceLoader.loadAllImages();
                    target = 0;
                }
            } else if (target == 125 || target == 15 || target == 126) {
                // Leaving for these states drops the map; resuming through 127 rebuilds it from
                // gameState.stage.
                mapScreen = null;
                System.gc();
                resourceLoader.releaseImages();
                System.gc();
            }
        }
        // previousState is rewritten on every change, so a back action sees only the state just
        // before the current one.
        gameState.previousState = gameState.state;
        gameState.state = target;
        gameState.redraw = true;
        System.gc();
    }

    /**
     * Rebuilds the stage map and images that the overlay or dialog replaced, then resumes
     * gameplay. The music is track 6 once waveIndex has reached the length of waves, otherwise
     * track 3, which playMusic turns into 7 on even stages. frameReady releases run if it is
     * waiting on painting.
     */
    public void returnFromOverlay() {
        overlayScreen = null;
        dialogScreen = null;
        resourceLoader.releaseDungeonImages();
        System.gc();
        mapScreen = new TileMap(resourceLoader);
        mapScreen.loadMap(gameState.stage);
        resourceLoader.loadAllImages();
        if (stageScreen.waveIndex == stageScreen.waves.length) {
            musicTrack = 6;
            playMusic(6, true);
        } else {
            musicTrack = 3;
            playMusic(3, true);
        }
        changeState(0);
        frameReady = true;
    }

    /**
     * The state changes before the screen is built, which is why update, draw and key forwarding
     * check these screens for null. Targets other than 129 and 130 only change the state.
     */
    public void switchToOverlay(int target) {
        System.gc();
        changeState(target);
        if (target == 129) {
            overlayScreen = new OverlayScreen(this, resourceLoader);
            overlayScreen.start();
        } else if (target == 130) {
            dialogScreen = new DialogScreen(this, resourceLoader);
            dialogScreen.start();
        }
        frameReady = true;
    }

    /**
     * Draws only when redraw is set and leaves clearing it to the caller, so a screen that keeps
     * redraw set repaints the background every frame. The three strips are loaded one at a time
     * and stacked from the top, the rest is filled black, and each strip is dropped before the
     * next loads. Load failures go to the midlet's error display.
     */
    private void drawMenuBackground(Graphics g) {
        titleImage = null;
        System.gc();
        if (gameState.redraw) {
            try {
                int yOffset = 0;
                titleImage = Image.createImage("/menu1.png");
                System.gc();
                g.drawImage(titleImage, 0, yOffset, leftAnchor);
                yOffset += titleImage.getHeight();
                titleImage = Image.createImage("/menu2.png");
                System.gc();
                g.drawImage(titleImage, 0, yOffset, leftAnchor);
                yOffset += titleImage.getHeight();
                titleImage = Image.createImage("/menu3.png");
                System.gc();
                g.drawImage(titleImage, 0, yOffset, leftAnchor);
                yOffset += titleImage.getHeight();
                g.setColor(0);
                g.fillRect(0, yOffset, canvasWidth, canvasHeight - yOffset);
            } catch (Exception e) {
                this.midlet.showError(e + ".create");
            }
            titleImage = null;
            System.gc();
        }
    }

    /**
     * Frees the previous stage's screens and images before loading. Levels above 5 go to the
     * ending state 131 with track 5. Level 1 loads only the core images and levels 2 to 5 load all
     * images, each with its own wave table.
     */
    public void startStage(int level) {
        overlayScreen = null;
        dialogScreen = null;
        mapScreen = null;
        stageScreen = null;
        resourceLoader.releaseDungeonImages();
        resourceLoader.releaseImages();
        System.gc();
        if (level > 5) {
            musicTrack = 5;
            playMusic(5, true);
            changeState(131);
            return;
        }
        gameState.stage = level;
        if (level == 1) {
            resourceLoader.loadCoreImages(level);
            stageScreen = new GameScreen(this, resourceLoader, lev.stage1Waves);
        } else if (level == 2) {
            resourceLoader.loadAllImages();
            stageScreen = new GameScreen(this, resourceLoader, lev.stage2Waves);
        } else if (level == 3) {
            resourceLoader.loadAllImages();
            stageScreen = new GameScreen(this, resourceLoader, lev.stage3Waves);
        } else if (level == 4) {
            resourceLoader.loadAllImages();
            stageScreen = new GameScreen(this, resourceLoader, lev.stage4Waves);
        } else if (level == 5) {
            resourceLoader.loadAllImages();
            stageScreen = new GameScreen(this, resourceLoader, lev.stage5Waves);
        }
        mapScreen = new TileMap(resourceLoader);
        mapScreen.loadMap(level);
        gameState.stage = level;
        // changeState(0) releases nothing, so the images and map loaded here stay in place for
        // play.
        changeState(0);
    }

    /**
     * Decodes the logo and the prompt from bytes on every frame. The prompt uses the blink image
     * when frameCounter % 5 is 0 or 3 and the normal one otherwise, so it shows the blink image on
     * two frames out of every five.
     */
    public void drawLogo(Graphics g) {
        try {
            titleImage = Image.createImage(resourceLoader.logoImageData, 0, resourceLoader.logoImageData.length);
            g.drawImage(titleImage, canvasWidth / 2, 0, centerAnchor);
            if (frameCounter % 5 != 0 && frameCounter % 5 != 3) {
                titleImage = Image.createImage(resourceLoader.promptImageData, 0, resourceLoader.promptImageData.length);
                g.drawImage(titleImage, canvasWidth / 2, canvasHeight / 4 * 3, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                titleImage = Image.createImage(resourceLoader.promptBlinkImageData, 0, resourceLoader.promptBlinkImageData.length);
                g.drawImage(titleImage, canvasWidth / 2, canvasHeight / 4 * 3, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception ignored) {
        }
        titleImage = null;
        System.gc();
    }

    /**
     * Drops the map and images and moves to state 128, the score screen; -5 there leads to name
     * entry and then back to the main menu.
     */
    public void returnToTitle() {
        mapScreen = null;
        resourceLoader.releaseImages();
        System.gc();
        changeState(128);
    }

    /**
     * The background is painted once per redraw, but the three text lines are drawn every frame
     * over it. They sit 2, 3 and 5 thirteenths of the height below the quarter line; on a
     * 320-pixel canvas that is 80 + 49, 80 + 73 and 80 + 123.
     */
    private void drawScoreScreen(Graphics g) {
        if (gameState.redraw) {
            drawMenuBackground(g);
            gameState.redraw = false;
        }
        drawAlignedText(g, 0, gameState.statusLine, canvasWidth / 2, canvasHeight / 4 + canvasHeight * 2 / 13, centerAnchor);
        drawAlignedText(g, 0, gameState.labels[9] + ": " + gameState.score, canvasWidth / 2, canvasHeight / 4 + canvasHeight * 3 / 13, centerAnchor);
        drawAlignedText(g, 1, gameState.detailText, canvasWidth / 2, canvasHeight / 4 + canvasHeight * 5 / 13, centerAnchor);
    }

    /**
     * Phase machine on gameState.introPhase, one step per frame. Phase 0 reveals the intro image
     * through a growing square clip; phase 1 shows the wrapped intro text under the image with a
     * footer bar and a red marker; phase 2 clears below the image and shows the loading text; the
     * next frame repeats that text, frees the splash, logo and prompt bytes and calls
     * startStage(1). The image is decoded only on redraw, so titleImage must stay set until phase
     * 2 has run.
     */
    public void drawIntro(Graphics g) {
        // introRadius grows on every call whatever the phase, but only phase 0 reads it.
        gameState.introRadius += 4;
        if (gameState.redraw) {
            introScroll = -80;
            textLines = wrapText(gameState.introTitle, gameState.screenWidth * 4 / 5);
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            try {
                titleImage = Image.createImage(resourceLoader.introImageData, 0, resourceLoader.introImageData.length);
            } catch (Exception ex) {
                System.out.println("intro create err");
            }
            gameState.redraw = false;
        }
        // Drawing the loading text in its own frame puts it on screen before the next frame blocks
        // in startStage.
        if (gameState.introPhase == 2) {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, 1);
            // Only the area below the image is cleared, so the image stays visible above the
            // loading text.
            g.fillRect(0, titleImage.getHeight(), canvasWidth, canvasHeight - titleImage.getHeight());
            g.setColor(0xFFFFFF);
            drawAlignedText(g, 0, gameState.loadingText + "...", canvasWidth / 2, canvasHeight / 3 * 2, centerAnchor);
            g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
            titleImage = null;
            System.gc();
            gameState.introPhase++;
        } else if (gameState.introPhase > 1) {
            selectedIndex = 0;
            g.setColor(0xFFFFFF);
            drawAlignedText(g, 0, gameState.loadingText + "...", canvasWidth / 2, canvasHeight / 3 * 2, centerAnchor);
            g.setClip(0, 0, gameState.screenWidth, gameState.screenHeight);
            // In this class these byte arrays are read only by the splash, logo and prompt
            // drawing.
            resourceLoader.splashImageData = null;
            resourceLoader.logoImageData = null;
            resourceLoader.promptBlinkImageData = null;
            resourceLoader.promptImageData = null;
            titleImage = null;
            System.gc();
            startStage(1);
        } else if (gameState.introPhase == 1) {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            if (introStep == 0 || introStep == 1) {
                int imgHeight = titleImage.getHeight();
                int textHeight = charHeight * textLines.length;
                introScroll = -10;
                g.setClip(0, imgHeight, gameState.screenWidth, gameState.gameHeight);
                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, 0, textLines[i], canvasWidth / 10, imgHeight - introScroll + i * charHeight, leftAnchor);
                }
                if (introScroll >= textHeight) {
                    gameState.introPhase = 2;
                }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(titleImage, canvasWidth / 2, 0, centerAnchor);
            g.setColor(55, 35, 25);
            g.fillRect(0, gameState.screenHeight - charHeight - 4, gameState.screenWidth, charHeight + 4);
            // The marker is four lines from 9 down to 3 pixels wide, a small triangle above the
            // bottom edge. On screens taller than 200 it shows only before the first key; on
            // shorter screens until the second.
            if (gameState.screenHeight > 200 && introStep == 0) {
                g.setColor(255, 0, 0);
                g.drawLine(canvasWidth / 2 - 4, canvasHeight - 8, canvasWidth / 2 + 4, canvasHeight - 8);
                g.drawLine(canvasWidth / 2 - 3, canvasHeight - 7, canvasWidth / 2 + 3, canvasHeight - 7);
                g.drawLine(canvasWidth / 2 - 2, canvasHeight - 6, canvasWidth / 2 + 2, canvasHeight - 6);
                g.drawLine(canvasWidth / 2 - 1, canvasHeight - 5, canvasWidth / 2 + 1, canvasHeight - 5);
            } else if (gameState.screenHeight < 200 && introStep < 2) {
                g.setColor(255, 0, 0);
                g.drawLine(canvasWidth / 2 - 4, canvasHeight - 8, canvasWidth / 2 + 4, canvasHeight - 8);
                g.drawLine(canvasWidth / 2 - 3, canvasHeight - 7, canvasWidth / 2 + 3, canvasHeight - 7);
                g.drawLine(canvasWidth / 2 - 2, canvasHeight - 6, canvasWidth / 2 + 2, canvasHeight - 6);
                g.drawLine(canvasWidth / 2 - 1, canvasHeight - 5, canvasWidth / 2 + 1, canvasHeight - 5);
            }
            drawAlignedText(g, 0, gameState.footerText, canvasWidth - 3, canvasHeight - 10, rightAnchor);
        } else {
            // The clip is a square of side 2 * introRadius centred on the canvas middle and on
            // (canvasHeight - 160) / 6 plus half the image height. With an image 200 wide, phase 0
            // ends when the radius reaches 100 and the radius is set back to 1.
            g.setClip(canvasWidth / 2 - gameState.introRadius, (canvasHeight - 160) / 6 + titleImage.getHeight() / 2 - gameState.introRadius, gameState.introRadius * 2, gameState.introRadius * 2);
            g.drawImage(titleImage, canvasWidth / 2, 0, centerAnchor);
            if (gameState.introRadius >= titleImage.getWidth() / 2) {
                gameState.introRadius = 1;
                gameState.introPhase = 1;
            }
        }
    }

    /**
     * The map is drawn first and the stage on top; as in updateGameplay, only stages 1 to 5 draw.
     */
    private void drawPlaying(Graphics g) {
        if (GameState.stage == 1 || GameState.stage == 2 || GameState.stage == 3 | GameState.stage == 4 || GameState.stage == 5) {
            mapScreen.draw(g);
            stageScreen.paint(g);
        }
    }

    /**
     * Shows the level number, score and detail text, and once a key has set pendingAction to 2
     * starts the next stage from inside this draw call. The next stage is stage % 10 + 1: after
     * stage 3 comes 4, and after 5 comes 6, which startStage turns into the ending.
     */
    public void drawResultScreen(Graphics g) {
        if (gameState.redraw) {
            drawMenuBackground(g);
            gameState.redraw = false;
        }
        drawAlignedText(g, 0, gameState.levelCount + " " + GameState.stage + " " + gameState.labels[12], canvasWidth / 2, canvasHeight / 4 + canvasHeight * 2 / 13, centerAnchor);
        drawAlignedText(g, 0, gameState.labels[9] + ": " + gameState.score, canvasWidth / 2, canvasHeight / 4 + canvasHeight * 3 / 13, centerAnchor);
        drawAlignedText(g, 1, gameState.detailText, canvasWidth / 2, canvasHeight / 4 + canvasHeight * 5 / 13, centerAnchor);
        if (pendingAction == 2) {
            int stageMod = GameState.stage % 10;
            startStage(stageMod + 1);
        }
    }

    /**
     * The selected entry uses colour 1. Entries are canvasHeight / 13 apart from the quarter line,
     * so on a 320 canvas six entries sit at y 80, 104, 129, 153, 178 and 203.
     */
    public void drawMainMenu(Graphics g) {
        if (gameState.redraw) {
            drawMenuBackground(g);
            gameState.redraw = false;
        }
        for (int i = 0; i < gameState.menuItems.length; i++) {
            if (i == gameState.selection) {
                drawAlignedText(g, 1, gameState.menuItems[i], canvasWidth / 2, canvasHeight / 4 + i * canvasHeight / 13, centerAnchor);
            } else {
                drawAlignedText(g, 0, gameState.menuItems[i], canvasWidth / 2, canvasHeight / 4 + i * canvasHeight / 13, centerAnchor);
            }
        }
    }

    /**
     * Same layout as the main menu, drawn from optionItems and left-aligned at a third of the
     * width.
     */
    public void drawPauseMenu(Graphics g) {
        if (gameState.redraw) {
            drawMenuBackground(g);
            gameState.redraw = false;
        }
        for (int i = 0; i < gameState.optionItems.length; i++) {
            if (i == gameState.selection) {
                drawAlignedText(g, 1, gameState.optionItems[i], canvasWidth / 3, canvasHeight / 4 + i * canvasHeight / 13, leftAnchor);
            } else {
                drawAlignedText(g, 0, gameState.optionItems[i], canvasWidth / 3, canvasHeight / 4 + i * canvasHeight / 13, leftAnchor);
            }
        }
    }

    /**
     * Draws only on redraw, over the background painted in the same frame by renderState. Page 0
     * is the help text; page 1 is the item grid with the highlighted slot and the name of that
     * item under it.
     */
    public void drawHelp(Graphics g) {
        if (gameState.redraw) {
            if (gameState.menuCursor == 0) {
                textLines = wrapText(gameState.helpLines, canvasWidth * 3 / 5);
                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, 0, textLines[i], gameState.screenWidth / 5, gameState.gameHeight / 4 + i * charHeight, leftAnchor);
                }
                gameState.redraw = false;
            } else if (gameState.menuCursor == 1) {
                int iconIndex = 0;
                // With the 240-pixel width, colWidth is 240 / 2 / 5 + 2 = 26, so slots start at x
                // 60 and are 26 apart; rows are 20 pixels apart.
                int colWidth = gameState.screenWidth / 2 / 5 + 2;
                int row = 0;
                int col = 0;
                // grid slot order differs from the icon order in itemSprites
                for (int i = 0; i < 10; i++) {
                    row = i / 5;
                    col = i % 5;
                    if (i == 0) {
                        iconIndex = 6;
                    } else if (i == 1) {
                        iconIndex = 0;
                    } else if (i == 2) {
                        iconIndex = 1;
                    } else if (i == 3) {
                        iconIndex = 2;
                    } else if (i == 4) {
                        iconIndex = 3;
                    } else if (i == 5) {
                        iconIndex = 5;
                    } else if (i == 6) {
                        iconIndex = 7;
                    } else if (i == 7) {
                        iconIndex = 9;
                    } else if (i == 8) {
                        iconIndex = 8;
                    } else if (i == 9) {
                        iconIndex = 10;
                    }
                    // itemSprites must hold at least 11 images, because the mapping reaches index
                    // 10.
                    g.drawImage(resourceLoader.itemSprites[iconIndex], gameState.screenWidth / 4 + colWidth * col, gameState.screenHeight / 4 + row * 20, leftAnchor);
                }
                try {
                    // The highlight frame is loaded from the jar on each redraw and drawn over the
                    // slot for itemIndex; if loading fails the grid is drawn without it.
                    Image capImg = Image.createImage("/data/item_cap.png");
                    g.drawImage(capImg, gameState.screenWidth / 4 + colWidth * (gameState.itemIndex % 5), gameState.screenHeight / 4 + gameState.itemIndex / 5 * 20, leftAnchor);
                } catch (Exception ignored) {
                }
                textLines = wrapText(gameState.itemNames[gameState.itemIndex], canvasWidth * 4 / 5);
                for (int i = 0; i < textLines.length; i++) {
                    drawAlignedText(g, 0, textLines[i], gameState.screenWidth / 2, gameState.screenHeight / 2 + 4 + i * charHeight, centerAnchor);
                }
                gameState.redraw = false;
            }
        }
    }

    /**
     * Both rows are drawn every frame, with the row under menuCursor in colour 1. The sound row
     * joins messages[0] with messages[2] when sound is on and with messages[3] when it is off. A
     * language other than 1 or 2 draws no language row.
     */
    public void drawSettings(Graphics g) {
        if (gameState.redraw) {
            gameState.redraw = false;
        }
        int colorMode = 0;
        int soundMode = 0;
        if (gameState.menuCursor == 0) {
            colorMode = 1;
        }
        switch (gameState.language) {
            case 1:
                drawAlignedText(g, colorMode, "English", canvasWidth / 2, canvasHeight / 2 - 16, centerAnchor);
                break;
            case 2:
                drawAlignedText(g, colorMode, "German", canvasWidth / 2, canvasHeight / 2 - 16, centerAnchor);
                break;
        }
        if (gameState.menuCursor == 1) {
            soundMode = 1;
        }
        if (gameState.soundOn) {
            drawAlignedText(g, soundMode, gameState.messages[0] + " " + gameState.messages[2], canvasWidth / 2, canvasHeight / 2, centerAnchor);
        } else {
            drawAlignedText(g, soundMode, gameState.messages[0] + " " + gameState.messages[3], canvasWidth / 2, canvasHeight / 2, centerAnchor);
        }
    }

    /**
     * Draws only on redraw, which keyPressed sets on each move. messages[4] is the heading and
     * messages[5] to [7] the three choices, a tenth of the height apart; the one matching
     * optionIndex is in colour 1.
     */
    private void drawDifficultyMenu(Graphics g) {
        if (gameState.redraw) {
            drawMenuBackground(g);
            int optionMode = 0;
            drawAlignedText(g, optionMode, gameState.messages[4], canvasWidth / 2, canvasHeight / 4, centerAnchor);
            if (gameState.optionIndex == 0) {
                optionMode = 1;
            }
            drawAlignedText(g, optionMode, gameState.messages[5], canvasWidth / 2, canvasHeight / 4 + canvasHeight / 10, centerAnchor);
            optionMode = 0;
            if (gameState.optionIndex == 1) {
                optionMode = 1;
            }
            drawAlignedText(g, optionMode, gameState.messages[6], canvasWidth / 2, canvasHeight / 4 + canvasHeight * 2 / 10, centerAnchor);
            optionMode = 0;
            if (gameState.optionIndex == 2) {
                optionMode = 1;
            }
            drawAlignedText(g, optionMode, gameState.messages[7], canvasWidth / 2, canvasHeight / 4 + canvasHeight * 3 / 10, centerAnchor);
            gameState.redraw = false;
        }
    }

    /**
     * Without records it shows labels[10]; otherwise a heading and one line per score row except
     * the last, as rank, name, stage and score. Names are padded to seven characters so the dashes
     * line up, since every bitmap glyph has the same width. Lines are 15 pixels apart, starting 30
     * below a third of the play height.
     */
    public void drawHighScores(Graphics g) {
        if (gameState.redraw) {
            drawAlignedText(g, 1, gameState.menuItems[1], canvasWidth / 2, canvasHeight / 4, centerAnchor);
            if (!midlet.hasRecords()) {
                drawAlignedText(g, 0, gameState.labels[10], canvasWidth / 2, canvasHeight / 3, centerAnchor);
            } else {
                int recordCount = gameState.scoreTable.length;
                drawAlignedText(g, 1, " " + gameState.rankLabel + "   " + gameState.levelCount + "  " + gameState.labels[9], canvasWidth / 5, canvasHeight / 3, leftAnchor);
                for (int i = 0; i < recordCount - 1; i++) {
                    String entryText = gameState.scoreTable[i][0];
                    if (entryText.length() < 7) {
                        int padding = 7 - entryText.length();
                        for (int j = 0; j < padding; j++) {
                            entryText = entryText + " ";
                        }
                    }
                    drawAlignedText(g, 0, "" + (i + 1) + ". " + entryText + "-" + gameState.scoreTable[i][2] + "  -  " + gameState.scoreTable[i][1], gameState.screenWidth / 5, gameState.gameHeight / 3 + (i + 2) * 15, Graphics.LEFT | Graphics.TOP);
                }
            }
            gameState.redraw = false;
        }
    }

    /**
     * Wraps the credits to three fifths of the width and draws them once per redraw, one line per
     * charHeight.
     */
    private void drawCredits(Graphics g) {
        if (gameState.redraw) {
            textLines = wrapText(gameState.creditsText, canvasWidth * 3 / 5);
            for (int i = 0; i < textLines.length; i++) {
                drawAlignedText(g, 0, textLines[i], gameState.screenWidth / 5, gameState.gameHeight / 5 + (i + 1) * charHeight, leftAnchor);
            }
            gameState.redraw = false;
        }
    }

    /**
     * Type 0 draws the overlay screen and type 1 the dialog; either may still be null just after
     * the state change.
     */
    private void drawOverlay(Graphics g, int type) {
        if (type == 0) {
            if (overlayScreen != null) {
                overlayScreen.draw(g);
            }
        } else if (type == 1) {
            if (dialogScreen != null) {
                dialogScreen.draw(g);
            }
        }
    }

    /**
     * Track 3 is replaced by track 7 on even stages, and musicTrack is updated to match. Nothing
     * plays while sound is off.
     */
    public void playMusic(int track, boolean loop) {
        if (track == 3) {
            if (GameState.stage % 2 == 0) {
                track = 7;
                musicTrack = 7;
            }
        }
        if (gameState.soundOn) {
            soundManager.play(track, loop);
        }
    }

    public void stopMusic() {
        soundManager.stop();
    }

    /**
     * Reads the font mapping file: each pair of | marks encloses one row of characters, copied
     * into fontCharMap from column 0. Example: |ABC| sets the first three cells of row 0 to A, B
     * and C and leaves the rest. Text outside the marks is ignored. At most 1024 bytes are read,
     * and any failure is printed and ends the load with the rows already copied kept.
     */
    public void loadSettings(String resourcePath) {
        try {
            byte[] buffer = new byte[1024];
            String content;
            InputStream stream = getClass().getResourceAsStream(resourcePath);
            // A single read() may return fewer bytes than the file holds, so it is called until
            // the file or the buffer ends. Unread bytes stay zero, which is why the content is
            // trimmed.
            int count = 0;
            int read;
            while (count < buffer.length && (read = stream.read(buffer, count, buffer.length - count)) > 0) {
                count += read;
            }
            content = decodeUtf8(buffer).trim();
            stream.close();
            // slots start as null, so every token begins with "null"; substring(4) strips it
            String[] tokens = new String[30];
            int blockIndex = 0;
            boolean inBlock = false;
            for (int i = 0; i < content.length(); i++) {
                String currentCharStr = content.substring(i, i + 1);
                if (currentCharStr.equals("|")) {
                    if (!inBlock) {
                        inBlock = true;
                    } else {
                        inBlock = false;
                        blockIndex += 1;
                    }
                } else if (inBlock) {
                    tokens[blockIndex] += currentCharStr;
                }
            }
            for (int a = 0; a < blockIndex; a++) {
                tokens[a] = tokens[a].substring(4, tokens[a].length());
                for (int i = 0; i < tokens[a].length(); i++) {
                    // A fourth block or a row longer than 29 characters does not fit fontCharMap
                    // and throws, ending the load through the catch.
                    fontCharMap[a][i] = tokens[a].substring(i, i + 1);
                }
            }
        } catch (Exception e) {
            System.out.println("setting file load err");
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars. Example: the bytes 0xC3 0xA9
     * give (0x03 << 6) | 0x29 = 0xE9. Zero bytes become zero characters, which the trim in
     * loadSettings removes from the end.
     */
    String decodeUtf8(byte[] data) {
        int length = data.length;
        char[] chars = new char[length];
        int index = 0;
        for (int i = 0; i < length; ) {
            int b1 = data[i++] & 0xFF;
            if (b1 < 0x80) {
                chars[index++] = (char) b1;
                continue;
            }
            if (b1 < 0xE0) {
                int b2 = data[i++] & 0xFF;
                chars[index++] = (char) (((b1 & 0x1F) << 6) | (b2 & 0x3F));
            } else {
                int b2 = data[i++] & 0xFF;
                int b3 = data[i++] & 0xFF;
                char ch = (char) (((b1 & 0x0F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
                // The byte order mark is skipped so it does not end up in the first token.
                if (ch != '\uFEFF') {
                    chars[index++] = ch;
                }
            }
        }
        return new String(chars, 0, index);
    }

    /**
     * Splits text into lines no wider than maxWidth minus 4 minus one character, with % forcing a
     * break and never appearing in the output. With 6-pixel glyphs and maxWidth 180 the limit is
     * 170, so a line breaks once it holds 29 characters (174 pixels). Lines are trimmed. On any
     * exception, such as more than 60 lines, it prints the error and returns null.
     */
    public static String[] wrapText(String source, int maxWidth) {
        System.out.println("parse string input:" + source);
        try {
            String[] output = new String[60];
            String buffer = "";
            int lineIndex = 0;
            for (int i = 0; i < source.length(); i++) {
                boolean forceBreak = false;
                String currentChar = source.substring(i, i + 1);
                if (currentChar.equals("%")) {
                    output[lineIndex] = buffer;
                    buffer = "";
                    lineIndex++;
                    forceBreak = true;
                } else {
                    buffer += currentChar;
                }
                if (!forceBreak) {
                    // While useBitmapFont is true, width is estimated as characters times charWidth.
                    // The system font is consulted only when it is false.
                    int lineWidth = buffer.length() * charWidth;
                    if (!useBitmapFont) {
                        lineWidth = font.stringWidth(buffer);
                    }
                    // The last character also closes the line, so a short tail of text is still
                    // kept.
                    if (lineWidth > (maxWidth - (4 + charWidth)) || i == source.length() - 1) {
                        // A break inside a word moves back to the last space. Each character
                        // dropped from the buffer also steps i back, so it is read again on the
                        // next line.
                        // A word with no space before it in the buffer is cut where it stands.
                        if (!currentChar.equals("?") && !currentChar.equals("!") && !currentChar.equals(".") && !currentChar.equals(" ") && i < source.length() - 1 && !source.substring(i + 1, i + 2).equals(" ") && buffer.indexOf(' ') >= 0) {
                            // Example: buffer "RUN FAST" with a letter after T removes T, S, A and
                            // F while stepping i back four, then the space, which steps i back and
                            // forward again; the buffer becomes "RUN" and the loop's i++ lands on
                            // F.
                            for (int j = buffer.length() - 1; j >= 0; j--) {
                                i--;
                                String moved = buffer.substring(j, j + 1);
                                buffer = buffer.substring(0, j);
                                if (moved.equals(" ")) {
                                    i++;
                                    j = 0;
                                }
                            }
                        }
                        output[lineIndex] = buffer;
                        buffer = "";
                        lineIndex++;
                    }
                }
            }
            String[] finalLines = new String[lineIndex];
            for (int i = 0; i < lineIndex; i++) {
                finalLines[i] = output[i].trim();
            }
            return finalLines;
        } catch (Exception e) {
            System.out.println("parse string err:" + e);
            return null;
        }
    }

    /**
     * Maps an anchor constant to a bitmap alignment code: 0 is left, 1 is centre, 2 is right. Any
     * other anchor draws nothing. The anchor is compared by value against the static fields, so
     * those fields must not be reassigned. colorIndex picks the font colour in fontImages.
     */
    public static void drawAlignedText(Graphics g, int colorIndex, String content, int x, int y, int anchor) {
        if (anchor == centerAnchor) {
            drawBitmapText(g, content, x, y, 1, 0, colorIndex);
        } else if (anchor == leftAnchor) {
            drawBitmapText(g, content, x, y, 0, 0, colorIndex);
        } else if (anchor == rightAnchor) {
            drawBitmapText(g, content, x, y, 2, 0, colorIndex);
        }
    }

    /**
     * For each character it finds the glyph cell by scanning fontCharMap, clips to one cell at the
     * character's position and draws the whole sheet shifted so that cell falls inside the clip; a
     * character not in the map gets cell 0, 0. Centred example: "AB" at x 120 with 6-pixel cells
     * is 12 wide, so A's cell starts at 114 and B's at 120, and B's source column 6 means the
     * sheet is drawn at 114.
     */
    public static void drawBitmapText(Graphics g, String message, int x, int y, int alignment, int spacing, int colorIndex) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        int charCount = message.length();
        // drawAlignedText passes spacing 0, so there totalWidth is just charCount * charWidth.
        int totalWidth = charCount * charWidth + spacing * (charCount - 1);
        for (int i = 0; i < charCount; i++) {
            String currentChar = message.substring(i, i + 1);
            int srcX = 0;
            int srcY = 0;
            for (int rowIdx = 0; rowIdx < fontCharMap.length; rowIdx++) {
                for (int colIdx = 0; colIdx < fontCharMap[0].length; colIdx++) {
                    if (currentChar.equals(fontCharMap[rowIdx][colIdx])) {
                        srcX = colIdx * charWidth;
                        srcY = rowIdx * charHeight;
                        // Pushing both loop indices past their ends stops the search at the first
                        // match.
                        colIdx = fontCharMap[0].length;
                        rowIdx = fontCharMap.length;
                    }
                }
            }
            if (alignment == 1) {
                g.setClip(x - totalWidth / 2 + i * charWidth + i * spacing, y, charWidth, charHeight);
                g.drawImage(fontImages[colorIndex], x - totalWidth / 2 + i * charWidth + i * spacing - srcX, y - srcY, 0);
            } else if (alignment == 2) {
                // Right alignment ends the last glyph at x: glyph i starts charCount - i cells to
                // the left of it.
                g.setClip(x - (charCount - i) * charWidth - (charCount - i) * spacing, y, charWidth, charHeight);
                g.drawImage(fontImages[colorIndex], x - (charCount - i) * charWidth - (charCount - i) * spacing - srcX, y - srcY, 0);
            } else {
                g.setClip(x + i * charWidth + i * spacing, y, charWidth, charHeight);
                g.drawImage(fontImages[colorIndex], x + i * charWidth + i * spacing - srcX, y - srcY, 0);
            }
        }
        // Restoring the caller's clip matters because screens such as drawIntro set their own clip
        // around text.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * While fadeStep is positive each call fills four corner squares in grey 23 * (fadeStep - 1)
     * and counts down instead of drawing the screen, clipped from 14 pixels down. With width 240,
     * stepWidth is 14, so at fadeStep 10 each square is 14 wide in grey 207 and at fadeStep 1 it
     * is 140 wide in black. painting is cleared only on the normal path, after renderState.
     */
    public void paint(Graphics g) {
        if (fadeStep > 0) {
            g.setClip(0, 14, canvasWidth, contentHeight);
            int step = fadeStep - 1;
            int stepWidth = canvasWidth / 17;
            int stepHeight = contentHeight / 17;
            g.setColor(23 * step, 23 * step, 23 * step);
            g.fillRect(0, 0, stepWidth * (10 - step), stepHeight * (10 - step));
            g.fillRect(canvasWidth - stepWidth * (10 - step), 0, stepWidth * (10 - step), stepHeight * (10 - step));
            g.fillRect(0, contentHeight - stepHeight * (10 - step), stepWidth * (10 - step), stepHeight * (10 - step));
            g.fillRect(canvasWidth - stepWidth * (10 - step), contentHeight - stepHeight * (10 - step), stepWidth * (10 - step), stepHeight * (10 - step));
            fadeStep--;
        } else {
            renderState(g);
            painting = false;
        }
    }

    /**
     * Fixes the logical width at 240, takes the height from the full-screen canvas and keeps 32
     * pixels below the play area. The glyph sheet is 29 cells across and 3 down, matching
     * fontCharMap, so the cell size is derived from it: a 174 by 27 sheet gives 6 by 9.
     */
    public void initFontsAndScreen() throws IOException {
        System.getProperty("microedition.profiles");
        setFullScreenMode(true);
        gameState.screenWidth = 240;
        gameState.screenHeight = getHeight();
        gameState.gameHeight = gameState.screenHeight - 32;
        gameState.fullLayout = false;
        try {
            fontImages[0] = Image.createImage("/font69-0.png");
            fontImages[1] = Image.createImage("/font69-1.png");
        } catch (Exception e) {
            System.out.println("font image load err:" + e);
        }
        loadSettings("/font69.txt");
        charWidth = fontImages[0].getWidth() / 29;
        charHeight = fontImages[0].getHeight() / 3;
    }

    /**
     * Only records visibility in GameState; the loop in run does not check it.
     */
    protected void showNotify() {
        gameState.visible = true;
    }

    /**
     * Clears the flag that showNotify sets; drawing and updates carry on as before.
     */
    protected void hideNotify() {
        gameState.visible = false;
    }
}
