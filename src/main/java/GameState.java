/**
 * The game's shared state. Every field is static: GameView writes the screen size through its
 * gameState reference before it creates the instance, so all instances share the same fields.
 */
public class GameState {

    // switches, at their release values
    public static int inputLocked = 1;
    public static int releaseMode = 1;
    public static int lifeMode = 1;
    public static int debugMode = 0;

    // screen and timing
    public static int screenWidth;
    /**
     * OverlayScreen clears and lays out against these, and Player.respawn puts the ship at half
     * the width and three quarters of the height.
     */
    public static int screenHeight;
    public static int gameHeight;
    public static boolean fullLayout;
    public static int bottomY;
    /**
     * Phone.start lowers this to 10 so the game loop runs faster under test.
     */
    public static int frameDelayMs = 100;
    /**
     * Cleared by TimeRiderII.destroyApp; QuitTest expects it to be false once the quit panel is
     * answered yes.
     */
    public static boolean running;
    public static boolean visible;

    // pool sizes and play tuning
    public static int maxEnemies = 20;
    public static int maxEnemyShots = 40;
    public static int maxPlayerShots = 60;
    public static int maxPickups = 5;
    public static int playerSpeed = 6;
    public static int speedFactor = 1;
    public static int contactDamage = 10;

    // screens and menus
    public static int state;
    /**
     * The tests drive these values: 15 is the main menu, 234 the difficulty choice, 99 the intro,
     * 0 a stage, 125 pause, 128 name entry, and 129 and 130 the screens that type 20 and 21
     * objects open. Menu entries 1 to 4 open the states with the same numbers.
     */
    public static int previousState;
    /**
     * Phone.drawn waits for this to go false, which it takes to mean that the current screen has
     * had its first frame.
     */
    public static boolean redraw = true;
    /**
     * True while the quit panel is up over the menu; the menu's last entry opens it.
     */
    public static boolean showingText;
    public static boolean soundOn;
    public static int language;
    /**
     * The main menu cursor, wrapping over six entries: up from 0 gives 5 and down from 5 gives 0.
     */
    public static int selection;
    /**
     * Right after the help screen's left soft key, MenuTest expects this to be 1, and in settings
     * it sets it to 1 to reach the sound row.
     */
    public static int menuCursor;
    /**
     * In the help item grid, going by MenuTest's keys: 0, right gives 1, up gives 6, down gives 1,
     * left twice gives 9. That matches ten items, five to a row, counted modulo ten.
     */
    public static int itemIndex;
    /**
     * resetProgress copies this into difficulty; Phone.newGame presses down once per step, so 1 is
     * Normal.
     */
    public static int optionIndex;
    public static int introPhase;
    public static int introRadius;

    // progress
    public static int stage = 1;
    public static int score;
    /**
     * Name entry raises this to the finished game's score; MenuTest expects 1234 after saving a
     * 1234 game.
     */
    public static int highScore;
    /**
     * Rows of {name, score, stage} as TimeRiderII.loadRecords returns them, with the empty last
     * row that the table does not show.
     */
    public static String[][] scoreTable;
    public static int lives;
    public static int bombs;
    public static int health;
    public static int weaponType;
    public static int weaponLevel;
    public static int optionLevel;
    public static int difficulty;

    // texts of the chosen language; "%" breaks a line
    public static String[] labels;
    /**
     * Both languages fill each array with the same length and order (13, 8, 6, 6 and 10), so code
     * indexes them by position; empty strings hold unused slots.
     */
    public static String[] messages;
    public static String[] menuItems;
    public static String[] optionItems;
    public static String[] itemNames;
    public static String levelCount;
    public static String rankLabel;
    public static String helpLines;
    public static String creditsText;
    public static String introTitle;
    public static String scrollText;
    public static String footerText;
    public static String loadingText;
    public static String statusLine;
    public static String detailText;

    /**
     * Because the fields are static, each new instance sets bottomY again from the current
     * screenHeight.
     */
    public GameState() {
        // the HUD sits on the bottom edge of the screen GameView has just measured
        bottomY = screenHeight;
    }

    /**
     * Fills every text for language 1 (English) or 2 (German).
     */
    public void setLanguage(int lang) {
        // Any value but 2 falls to English, including the 0 that loadOptions leaves when nothing
        // is saved.
        if (lang == 2) {
            labels = new String[]{"Ja", "Nein", "", "", "Items", "Zurueck", "", "", "Spiel beenden?", "Punkte", "Noch keine Eintraege", "Fertig", "Frei"};
            messages = new String[]{"Sound", "", "an", "aus", "Neues Spiel", "Leicht", "Normal", "Schwer"};
            menuItems = new String[]{"Neues Spiel", "Bestenliste", "Einstellungen", "Hilfe", "Credits", "Beenden"};
            optionItems = new String[]{"Weiter", "Bestenliste", "Einstellungen", "Hilfe", "Credits", "Beenden"};
            itemNames = new String[]{"Option: Seitenbomben", "Energie", "Seitenwelle", "Extraleben", "Strahl", "Bombe", "Schild", "Laser", "Doppelschuss", "Streuschuss"};
            levelCount = "Stufe";
            rankLabel = "Name";
            helpLines = "Pfeile oder 2 4 6 8 und 1 3 7 9 steuern.%Die Waffen feuern von selbst.%0 zuendet eine Bombe.%Rechte Taste: Pause.%Sammle Items ein, die Traeger fallen lassen.";
            creditsText = "Programm und Grafik%Das Team%%Musik%Das Team%%Danke fuers Spielen!";
            introTitle = "Die Zeit ist zerbrochen. Fuenf Zeitalter sind von fremden Maschinen besetzt. Flieg durch alle fuenf Stufen und bring die Zeit wieder in Ordnung.";
            scrollText = "Die letzte Maschine ist gefallen. Die Zeitalter kehren an ihren Platz zurueck, und die Zeit fliesst wieder. Dein Flug ist zu Ende.%%Ende";
            footerText = "Weiter";
            loadingText = "Laden";
            statusLine = "Spiel vorbei";
            detailText = "Druecke Auswahl";
        } else {
            labels = new String[]{"Yes", "No", "", "", "Items", "Back", "", "", "Quit the game?", "Score", "No records yet", "Done", "Clear"};
            messages = new String[]{"Sound", "", "on", "off", "New game", "Easy", "Normal", "Hard"};
            menuItems = new String[]{"New game", "High scores", "Settings", "Help", "Credits", "Exit"};
            optionItems = new String[]{"Continue", "High scores", "Settings", "Help", "Credits", "Exit"};
            itemNames = new String[]{"Option: side bombs", "Energy", "Side wave", "Extra life", "Beam", "Bomb", "Shield", "Laser", "Twin shot", "Spread shot"};
            levelCount = "Stage";
            rankLabel = "Name";
            helpLines = "Arrows or 2 4 6 8 and 1 3 7 9 steer.%Your weapons fire by themselves.%0 sets off a bomb.%Right soft key: pause.%Collect the items that carriers drop.";
            creditsText = "Program and art%The team%%Music%The team%%Thanks for playing!";
            introTitle = "Time is broken. Five ages are held by strange machines. Fly through all five stages and set time right again.";
            scrollText = "The last machine has fallen. The ages return to their places and time flows again. Your flight is over.%%The end";
            footerText = "Skip";
            loadingText = "Loading";
            statusLine = "Game over";
            detailText = "Press select";
        }
    }

    /**
     * Starts a new game at stage 1 with the difficulty chosen on the new-game screen.
     */
    public void resetProgress() {
        // Health starts at 100, the same value Player.respawn restores.
        score = 0;
        lives = 3;
        bombs = 3;
        health = 100;
        weaponType = 0;
        weaponLevel = 0;
        optionLevel = 0;
        stage = 1;
        // This takes whatever optionIndex holds, so the difficulty screen must have set it before
        // this call.
        difficulty = optionIndex;
    }
}
