/**
 * Loads the menu's images during the splash, so the menu opens without loading them.
 */
public final class Preloader {

    public Preloader() {
        // Each image goes straight into the GameScreen field the menu draws from.
        GameScreen.itemImage = GfxUtil.loadImage("/item.png");
        GameScreen.titleArt = GfxUtil.loadImage("/title.png");
        GameScreen.menuGirl = GfxUtil.loadImage("/menugirl.png");
    }
}
