/**
 * The player's ship. state is 0 when still, 1 to 9 for the keypad directions, 11 while dying and
 * 12 while respawning; invincibleTime counts the dying animation and the spell after a respawn.
 */
public class Player extends Actor {
    public int state = 0;
    public int invincibleTime = 0;

    public void explode() {
        state = 11;
        // drawPlayer shows chrSide[2 - invincibleTime / 3]: three frames of three updates each
        invincibleTime = 8;
    }

    /**
     * Full health, 30 updates of invincibility, and a place at the lower middle: (120, 240) on a
     * 240 by 320 screen.
     */
    public void respawn() {
        setX(GameState.screenWidth / 2);
        setY(GameState.screenHeight * 3 / 4);
        GameState.health = 100;
        invincibleTime = 30;
    }
}
