/*
 * Tests seating and serving rules on a fresh level 5 for each test, stepping the game directly.
 * Slot keys are 7 for slot 2 and 9 for slot 5. Cards are put straight into the player's pending
 * hand, so the tests avoid picking them up from the panels. Then the player is stepped until
 * standing (state 1) again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of seating and serving on level 5 (slots 1, 2, 4 and 5), stepped as the game loop
 * steps them.
 */
public class ServingRulesTest {
    /**
     * Both are reset by startLevelFive before each test, since each test starts a new level.
     */
    private Object game;
    private Object player;

    @BeforeClass
    public static void startMidlet() {
        Midlet.startInMainMenu();
    }

    @Before
    public void startLevelFive() {
        Midlet.level(5, 1);
        game = Midlet.game();
        player = Midlet.player();
    }

    /**
     * The card at the unit's current order index.
     */
    private Object head(Object unit) {
        return ((Object[]) Midlet.get(unit, "queue"))[Midlet.num(unit, "queueIndex")];
    }

    /**
     * Holds off the unit's damage decay, which takes a point off every 10 or more steps from a
     * random start and could do so while the player walks and serves.
     */
    private static void hold(Object unit) {
        // A stepTimer of 1000 keeps the next decay far beyond any test's steps.
        Midlet.set(unit, "stepTimer", 1000);
    }

    /**
     * Serves the card from the pending hand with the slot key and waits until the player stands
     * still again.
     */
    private void serve(int slotKey, int cardId) {
        // Replaces any pending card. A refused card stays pending; a taken one moves on.
        Midlet.set(player, "pendingItem", Midlet.card(cardId));
        Midlet.step(slotKey);
        Midlet.stepUntil(() -> Midlet.num(player, "state") == 1);
    }

    @Test
    public void seatingTakesAFreeSlotInTheLevelOnly() {
        Object unit = Midlet.arrived();
        // Key 0 makes the player busy. Key 1 names slot 0, which level 5 lacks, so the selection
        // is dropped and no one is seated.
        Midlet.step(48);
        assertEquals(Boolean.TRUE, Midlet.get(player, "busy"));
        Midlet.step(49);
        assertEquals(Boolean.FALSE, Midlet.get(player, "busy"));
        assertNull(Midlet.unitIn(0));
        assertEquals(6, Midlet.num(unit, "seat"));

        assertSame(unit, Midlet.seat(55, 2));
        Object next = Midlet.arrived();
        // Slot 2 is taken, so 7 drops the selection and the next unit keeps waiting at seat 6.
        Midlet.step(48);
        Midlet.step(55);
        assertEquals(Boolean.FALSE, Midlet.get(player, "busy"));
        assertSame(unit, Midlet.unitIn(2));
        assertEquals(6, Midlet.num(next, "seat"));
    }

    @Test
    public void onlyTheHeadOfTheOrderOrAJokerIsTaken() {
        Object unit = Midlet.seat(55, 2);
        Midlet.greet(55, unit);
        hold(unit);
        int queueIndex = Midlet.num(unit, "queueIndex");
        // The wrong card is 1 or 2, whichever the head is not.
        int wrong = Midlet.cardId(head(unit)) == 1 ? 2 : 1;
        serve(55, wrong);
        assertEquals(queueIndex, Midlet.num(unit, "queueIndex"));
        assertEquals(wrong, Midlet.cardId(Midlet.get(player, "pendingItem")));
        // The refused card stays in the pending hand, and the score is unchanged at 0.
        assertEquals(0, Midlet.num(game, "score"));

        serve(55, Midlet.cardId(head(unit)));
        assertEquals(queueIndex + 1, Midlet.num(unit, "queueIndex"));
        if (Midlet.num(unit, "state") != 5) {
            // Card 15 clears a remaining order.
            serve(55, 15);
        }
        assertEquals(5, Midlet.num(unit, "state"));
        int base = Midlet.num(unit, "baseScore");
        // The finished unit adds its base score plus 50 per 16 damage, rounded up. For example,
        // damage 17 gives (15 + 17) / 16 = 2, so 100.
        assertEquals(base + 50 * ((15 + Midlet.num(unit, "damage")) / 16), Midlet.num(game, "score"));
        Object slot = ((Object[]) Midlet.get("GameState", "slots"))[2];
        assertEquals(Boolean.TRUE, Midlet.get(slot, "flagged"));
    }

    @Test
    public void specialCardsChangeDamage() {
        Object left = Midlet.seat(55, 2);
        Midlet.greet(55, left);
        Object right = Midlet.seat(57, 5);
        Midlet.greet(57, right);
        hold(left);
        hold(right);

        // Card 5 leaves damage 0 at 0 but raises 20 to 30.
        Midlet.set(right, "damage", 0);
        serve(57, 5);
        assertEquals(0, Midlet.num(right, "damage"));
        Midlet.set(right, "damage", 20);
        serve(57, 5);
        assertEquals(30, Midlet.num(right, "damage"));

        Midlet.set(left, "damage", 10);
        // Card 16 served at slot 5 sets only that unit to 100. Card 14 sets both units to 100.
        serve(57, 16);
        assertEquals(100, Midlet.num(right, "damage"));
        assertEquals(10, Midlet.num(left, "damage"));

        Midlet.set(right, "damage", 40);
        serve(57, 14);
        assertEquals(100, Midlet.num(right, "damage"));
        assertEquals(100, Midlet.num(left, "damage"));

        // Card 17 sets satisfaction 100 and pauses the unit.
        serve(57, 17);
        assertEquals(100, Midlet.num(right, "satisfaction"));
        assertEquals(Boolean.TRUE, Midlet.get(right, "paused"));
    }

    @Test
    public void platesDropsAndMissesCostPoints() {
        Object unit = Midlet.seat(55, 2);
        Midlet.greet(55, unit);
        serve(55, 15);
        int score = Midlet.num(game, "score");
        // With card 1 held, serving card 2 costs 50 points and leaves card 20 held. Key 2 then
        // gives 100 back.
        Midlet.set(player, "heldItem", Midlet.card(1));
        Midlet.set(player, "pendingItem", Midlet.card(2));
        Midlet.step(55);
        Midlet.stepUntil(() -> Midlet.num(player, "state") == 1);
        assertEquals(score - 50, Midlet.num(game, "score"));
        assertEquals(20, Midlet.cardId(Midlet.get(player, "heldItem")));

        Midlet.step(50);
        Midlet.stepUntil(() -> Midlet.get(player, "heldItem") == null);
        assertEquals(score - 50 + 100, Midlet.num(game, "score"));

        Object next = Midlet.arrived();
        // A miss takes 500 points, floored at 0. The expected value is score − 50 + 100 − 500 =
        // score − 450, and the missed unit leaves the deck empty.
        Midlet.set(next, "satisfaction", 0);
        Midlet.stepUntil(() -> Midlet.num(game, "missCount") == 1);
        assertEquals(Math.max(0, score + 50 - 500), Midlet.num(game, "score"));
        assertEquals(Boolean.TRUE, Midlet.call(Midlet.get(game, "deck"), "isEmpty"));
    }
}
