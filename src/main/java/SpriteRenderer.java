import javax.microedition.lcdui.Image;

/**
 * Picks the frame images of units and of the player from the image packs.
 */
final class SpriteRenderer {
    /**
     * The x offset, y offset, width and height of the part of image 16 shown beside floating
     * scores.
     */
    public static final int[] frameSizes = {0, 0, 8, 8};

    /**
     * Frames 1 to 4 cycle while a unit stands or walks. A crossing (state 13) runs its own frames
     * 1 to 6, and an explosion (state 16) holds the last crossing frame.
     */
    public static Image frameFor(Unit unit) {
        int first = Assets.firstFrames[unit.kind];
        if (unit.state == 13) {
            return GameScreen.getImage(first + 3 + unit.frame);
        }
        if (unit.state == 16) {
            return GameScreen.getImage(first + 9);
        }
        return GameScreen.getImage(first + unit.frame - 1);
    }

    /**
     * Three frames per direction (moveKind 1 to 4) from image 41: standing, then two steps that
     * alternate with animTick while running. Theme 2 images sit 46 indexes after theme 1's.
     */
    public static Image playerFrame(Player player, int theme) {
        int frame = (player.moveKind - 1) * 3;
        if (player.state == 2) {
            frame += 1 + player.animTick % 2;
        }
        return GameScreen.getImage(41 + (theme - 1) * 46 + frame);
    }
}
