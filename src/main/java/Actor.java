/**
 * A thing on the playfield: a position at its centre (every sprite is drawn HCENTER|VCENTER), a
 * box of width by height around it, and its life.
 */
public class Actor {
    private int x;
    private int y;
    private int width;
    private int height;
    private int life;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void moveX(int dx) {
        x += dx;
    }

    public void moveY(int dy) {
        y += dy;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLife() {
        return life;
    }

    public void addLife(int amount) {
        life += amount;
    }

    // the wave table's level is the life an enemy starts with
    public void setLevel(int level) {
        life = level;
    }

    /**
     * True when this box and the box of w by h centred on (ox, oy) overlap.
     */
    public boolean collides(int ox, int oy, int w, int h) {
        // Boxes overlap when the distance between centres is under half their summed sizes;
        // doubling the distance avoids halving odd sizes. Two 16-wide boxes 15 apart: 30 < 32, a
        // hit. At 16 apart, 32 is not < 32, so boxes that only touch miss.
        return Math.abs(x - ox) * 2 < width + w && Math.abs(y - oy) * 2 < height + h;
    }
}
