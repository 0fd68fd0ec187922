/**
 * The screen a type 21 object opens: the overlay screen with the 3D dungeon set in place of the
 * 2D one.
 */
public class DialogScreen extends OverlayScreen {

    public DialogScreen(GameView view, ImageCache resources) {
        super(view, resources);
    }

    /**
     * Replaces OverlayScreen.start wholly, so this screen never loads the 2D dungeon set.
     */
    public void start() {
        resources.loadDungeon3dImages();
        resources.loadUnnImages();
        resources.loadEmfireImages();
    }
}
