/*
 * Steps level 5 as the game loop does and checks the Deck line and both CardPanel piles. One test
 * covers arrival places and holding, one the star pile's order and reward dealing, one the hash
 * pile's turn order. The MIDlet starts once for the class and each test starts level 5 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The line of arriving units and the two card piles, on level 5, stepped as the game loop steps
 * them.
 */
public class DeckPanelsTest {
    private Object deck;

    @BeforeClass
    public static void startMidlet() {
        Midlet.startInMainMenu();
    }

    @Before
    public void startLevelFive() {
        // Level 5 uses the four-seat layout in Level's table.
        Midlet.level(5, 1);
        deck = Midlet.get(Midlet.game(), "deck");
    }

    private static Vector<?> pile(String panel) {
        return (Vector<?>) Midlet.get(Midlet.get("GameState", panel), "cards");
    }

    @Test
    public void theLineFillsCentreRightLeftThenHolds() {
        Object[] sprites = (Object[]) Midlet.get("GameState", "sprites");
        Object first = Midlet.arrived();
        // The first arrival takes place 0, the centre, at x 66.
        assertEquals(66, Midlet.num(first, "x"));
        Midlet.stepUntil(() -> ((Vector<?>) Midlet.get(deck, "line")).size() == 3);
        Vector<?> line = (Vector<?>) Midlet.get(deck, "line");
        // Side places sit one and a half sprite widths from the centre; a width of 16, for
        // example, gives 16 * 3 >> 1 = 24, so x 90 on the right and 42 on the left.
        int width = Midlet.num(first, "spriteWidth") * 3 >> 1;
        assertEquals(66 + width, Midlet.num(line.elementAt(1), "x"));
        assertEquals(66 - width, Midlet.num(line.elementAt(2), "x"));
        // With three in line Deck.isHolding is true, so 200 more steps bring no fourth unit and
        // exactly three units wait at seat 6.
        assertEquals(Boolean.TRUE, Midlet.call(deck, "isHolding"));
        for (int i = 0; i < 200; i++) {
            Midlet.step(Midlet.NO_KEY);
        }
        int waiting = 0;
        for (Object unit : sprites) {
            waiting += Midlet.num(unit, "seat") == 6 ? 1 : 0;
        }
        assertEquals(3, waiting);

        // Emptying the left unit's satisfaction makes it leave the line; since offsetMode picks
        // the first free place, the next arrival fills place 2 and stands on the left again.
        Object last = line.elementAt(2);
        Midlet.set(last, "satisfaction", 0);
        Midlet.stepUntil(() -> line.size() == 2);
        assertFalse(line.contains(last));
        Midlet.stepUntil(() -> line.size() == 3);
        assertEquals(66 - width, Midlet.num(line.elementAt(2), "x"));
    }

    @Test
    public void theStarPileDealsWhatGreetedUnitsWait() {
        // CardPanel.nextOrder deals only for seated units with dead set and state 1, so before the
        // greeting the star pile stays empty for 30 steps.
        Object unit = Midlet.seat(55, 2);
        for (int i = 0; i < 30; i++) {
            Midlet.step(Midlet.NO_KEY);
        }
        assertTrue(pile("leftPanel").isEmpty());
        Midlet.greet(55, unit);
        // After the greeting the pile must deal the card at the head of the unit's queue.
        Object head = ((Object[]) Midlet.get(unit, "queue"))[Midlet.num(unit, "queueIndex")];
        Midlet.stepUntil(() -> !pile("leftPanel").isEmpty());
        assertEquals(head, pile("leftPanel").elementAt(0));
        // Thirty more steps add nothing, because nextOrder skips a card the pile already holds.
        for (int i = 0; i < 30; i++) {
            Midlet.step(Midlet.NO_KEY);
        }
        assertEquals(1, pile("leftPanel").size());

        // Tier 1 makes the next deal card 15 and clears the request; rewardAvailable stays false
        // since only card 17 sets it.
        Midlet.set("GameState", "pendingRewardTier", 1);
        Midlet.stepUntil(() -> pile("leftPanel").size() == 2);
        assertEquals(15, Midlet.cardId(pile("leftPanel").elementAt(1)));
        assertEquals(Boolean.FALSE, Midlet.get("GameState", "rewardAvailable"));
        assertEquals(0, Midlet.num("GameState", "pendingRewardTier"));
    }

    @Test
    public void theHashPileDealsItsShownCardsInTurn() {
        // The hash pile deals its shown cards in turn, 5 then 6, leaving selected at 2 for the
        // third card.
        Midlet.stepUntil(() -> pile("rightPanel").size() == 2);
        assertEquals(5, Midlet.cardId(pile("rightPanel").elementAt(0)));
        assertEquals(6, Midlet.cardId(pile("rightPanel").elementAt(1)));
        Object rightPanel = Midlet.get("GameState", "rightPanel");
        assertEquals(2, Midlet.num(rightPanel, "selected"));
        // Taking the front card frees room, so the next deal, card 7, goes in behind card 6.
        Object taken = Midlet.call(rightPanel, "takeCard");
        assertEquals(5, Midlet.cardId(taken));
        Midlet.stepUntil(() -> pile("rightPanel").size() == 2);
        assertEquals(7, Midlet.cardId(pile("rightPanel").elementAt(1)));
        assertEquals(6, Midlet.cardId(pile("rightPanel").elementAt(0)));
    }
}
