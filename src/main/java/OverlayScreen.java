/*
 * Shows the images of the dungeon, un and emfire sets as a grid on a black screen, and hands
 * control back to the stage when select is pressed. start fills the shared ImageCache, draw walks
 * the cache's arrays in a fixed order, and drawImages packs each image left to right, starting a
 * new row when the next one would pass the screen width. The layout cursor lives in three fields
 * that draw resets on every frame. An array that start has not loaded is null and is skipped, so
 * draw never fails on a set that is not there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen a type 20 object opens: it shows the 2D dungeon set with the un and emfire images,
 * and the select key returns to the stage through GameView.returnFromOverlay().
 */
public class OverlayScreen {
    GameView view;
    ImageCache resources;
    private int drawX;
    private int drawY;
    private int rowHeight;

    public OverlayScreen(GameView view, ImageCache resources) {
        this.view = view;
        this.resources = resources;
    }

    public void start() {
        resources.loadDungeon2dImages();
        resources.loadUnnImages();
        resources.loadEmfireImages();
    }

    public void update() {
    }

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // Without this reset, each repaint would continue from where the last frame stopped and
        // push the grid further down the screen.
        drawX = 0;
        drawY = 0;
        rowHeight = 0;
        drawImages(g, resources.dungeonTiles);
        // t_tbtl and bo_chr3 are arrays of arrays, so each inner array is laid out in turn.
        if (resources.t_tbtl != null) {
            for (int i = 0; i < resources.t_tbtl.length; i++) {
                drawImages(g, resources.t_tbtl[i]);
            }
        }
        drawImages(g, resources.t_tlu);
        // Single images are wrapped in a fresh array so that drawImages' null check covers them
        // one by one.
        drawImages(g, new Image[]{resources.t_cnr, resources.i_mop});
        drawImages(g, resources.dungHideBlack);
        drawImages(g, resources.dungHideBlackOut);
        drawImages(g, resources.tiles3d);
        drawImages(g, resources.t_tld);
        if (resources.bo_chr3 != null) {
            for (int i = 0; i < resources.bo_chr3.length; i++) {
                drawImages(g, resources.bo_chr3[i]);
            }
        }
        drawImages(g, resources.bo_chr_koda);
        drawImages(g, new Image[]{resources.emfireMain});
        drawImages(g, resources.emfirePair);
        drawImages(g, resources.bo2_fire4);
    }

    // lays the loaded images out left to right, row by row
    private void drawImages(Graphics g, Image[] images) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                // For example, on a 240-wide screen with drawX at 200, a 48-wide image gives 248 >
                // 240, so it moves to x 0, one row height plus 2 pixels lower.
                if (drawX + images[i].getWidth() > GameState.screenWidth) {
                    drawX = 0;
                    drawY += rowHeight + 2;
                    rowHeight = 0;
                }
                g.drawImage(images[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawX += images[i].getWidth() + 2;
                rowHeight = Math.max(rowHeight, images[i].getHeight());
            }
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode == -5) {
            // PlayTest expects state 0 and the same stage screen after this.
            view.returnFromOverlay();
        }
    }

    public void keyReleased(int keyCode) {
    }
}
