/**
 * Image indexes of the unit frames in the image packs. Each of the twelve unit kinds has ten
 * frames after the fixed images 0 to 198: four for standing and walking, then six for crossing.
 */
final class Assets {
    /**
     * Per unit kind 0 to 11, the index of its first frame.
     */
    public static final int[] firstFrames = {199, 209, 219, 229, 239, 249, 259, 269, 279, 289, 299, 309};
}
