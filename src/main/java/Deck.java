import java.util.Vector;

/**
 * The line of units that have arrived and wait at the entry spot to be seated, and the timer that
 * lets the next one arrive. The line has three places: centre, right and left.
 */
final class Deck {
    /**
     * Steps between two arrivals. Later groups of six levels send units faster: group 1 waits 160
     * steps (20 s), long enough for level 1's tutorial to serve the first unit, a two-card order at
     * seat 9 included, and take its plate home before the second arrives; group 5 waits 29. Bonus
     * levels (group 51 and up) start at 24.
     */
    public int spawnDelay;
    private int timer;
    private int remaining;
    private boolean paused;
    private final Vector line = new Vector();
    private final Unit[] places = new Unit[3];

    public Deck(int group) {
        spawnDelay = 24 + 136 / group / group;
    }

    /**
     * How many units this level may still send.
     */
    public void setTotal(int total) {
        remaining = total;
    }

    public boolean isReady() {
        return timer <= 0 && remaining > 0;
    }

    /**
     * Counts one arrival and restarts the delay.
     */
    public void consume() {
        remaining--;
        timer = spawnDelay;
    }

    public void tick() {
        if (timer > 0) {
            timer--;
        }
    }

    /**
     * No unit arrives while seating is paused or every place of the line is taken.
     */
    public boolean isHolding() {
        return paused || line.size() >= places.length;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void place(Unit unit) {
        places[offsetMode()] = unit;
        line.addElement(unit);
    }

    public boolean isEmpty() {
        return line.isEmpty();
    }

    /**
     * The typeId, which is also the sprites index, of the unit that waits longest.
     */
    public int nextSpriteIndex() {
        return ((Unit) line.firstElement()).typeId;
    }

    /**
     * Takes the unit that waits longest out of the line.
     */
    public Unit current() {
        Unit unit = (Unit) line.firstElement();
        line.removeElementAt(0);
        for (int i = 0; i < places.length; i++) {
            if (places[i] == unit) {
                places[i] = null;
            }
        }
        return unit;
    }

    /**
     * Moves the unit to the head of the line, so the next current() takes it out.
     */
    public void returnSprite(Unit unit) {
        line.removeElement(unit);
        line.insertElementAt(unit, 0);
    }

    /**
     * The first free place for the next unit: 0 centre, 1 right, 2 left.
     */
    public int offsetMode() {
        for (int i = 0; i < places.length; i++) {
            if (places[i] == null) {
                return i;
            }
        }
        return 0;
    }
}
