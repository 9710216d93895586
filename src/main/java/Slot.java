// ==============================
// Слоты
// ==============================
final class Slot {
    // Позиции слотов на экране
    public static int[] slotX   = new int[6];
    /**
     * slotX and slotY are filled by layoutSlots: indices 0..2 are the left column from top to
     * bottom, and 3..5 the right column.
     */
    public static int[] slotY   = new int[6];
    public static int slotWidth;
    public static int slotSize;

    public int x, y;
    /**
     * -1 means unclaimed.
     */
    public int owner   = -1;
    public int reserved = -1;
    public int scale  = 1;
    public boolean active  = false;
    public boolean blocked  = false;
    public int level;
    public boolean flagged   = false;

    /**
     * slotSize, slotWidth and GameState.rightPanel must be set before this runs. For example, floor
     * 176 and slotSize 40 give space 144 - 120 - 13 = 11, gap 5, shifts 0, 4, 11, and row centres
     * 52, 96, 143.
     */
    public static void layoutSlots()
    {
        int top = 32;
        int bottom = GameState.rightPanel.y;
        int space = (bottom - top) - slotSize*3 - slotSize/3;
        int space_between = space>>1;

        int[] shifts = {0, space_between-1,  space_between*2+1};
        // Row 0 moves a margin inward and row 2 a margin outward: slotWidth 28 gives margin 4,
        // left x 18, 14, 10 and right x 114, 118, 122.
        int margin = (slotWidth) / 7;

        for(int i=0; i < 3; i++) {
            slotX[i]     =  margin * (1-i) + (slotWidth>>1);
            slotY[i]     =  top + i * slotSize + (slotSize >> 1) + shifts[i];

            slotX[i + 3] =  132 - margin * (1-i) - (slotWidth>>1);
            slotY[i + 3] =  top + i * slotSize + (slotSize >> 1) + shifts[i];
        }
    }


    /**
     * Copies the current layout, so layoutSlots must run first; setSlot re-reads it after a new
     * layout.
     */
    public Slot(int i) {
        x = slotX[i];
        y = slotY[i];
    }
    public void setSlot(int i) {
        x = slotX[i];
        y = slotY[i];
    }

    /**
     * Succeeds only while owner is -1, so a second claim fails until something resets owner.
     */
    public final boolean claim(int id) {
        if(owner == -1) { owner = id; return true; }
        return false;
    }

}
