import java.util.Vector;

/**
 * One of the two card piles at the bottom of the field. One card comes every speed steps while
 * the pile holds fewer than its capacity. The right panel (# key) deals its shown cards in turn,
 * selected marking the one dealt next. The left panel (* key) deals the reward card that
 * GameState.pendingRewardTier asks for, else a card that a greeted, seated unit is waiting for
 * and that neither the pile nor the player's hands hold yet.
 */
final class CardPanel {
    public final int x, y;
    public int selected;
    public CardType[] shownCards;
    public final Vector cards = new Vector();
    private final int capacity;
    private final boolean dealsOrders;
    private int speed;
    private int timer;

    public CardPanel(int capacity, int x, int y, int speed, boolean dealsOrders) {
        this.capacity = capacity;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.dealsOrders = dealsOrders;
    }

    public void setSlots(CardType[] cards) {
        shownCards = cards;
    }

    public CardType cardAt(int i) {
        return (CardType) cards.elementAt(i);
    }

    /**
     * True when there is no card to take.
     */
    public boolean isDone() {
        return cards.isEmpty();
    }

    /**
     * Takes the card that was dealt first.
     */
    public CardType takeCard() {
        CardType card = cardAt(0);
        cards.removeElementAt(0);
        return card;
    }

    public void setSpeed(int steps) {
        speed = steps;
        timer = 0;
    }

    public void update(Unit[] sprites, Player player) {
        if (cards.size() >= capacity) {
            return;
        }
        timer++;
        if (timer < speed) {
            return;
        }
        CardType card = dealsOrders ? nextOrder(sprites, player) : nextShown();
        if (card != null) {
            cards.addElement(card);
            timer = 0;
        }
    }

    private CardType nextShown() {
        CardType card = shownCards[selected];
        selected = (selected + 1) % shownCards.length;
        return card;
    }

    /**
     * Tier 1 deals card 15 and tier 2 card 17. A 15 keeps rewardAvailable false until a 17 is
     * dealt.
     */
    private CardType nextOrder(Unit[] sprites, Player player) {
        if (GameState.pendingRewardTier != 0) {
            CardType reward = GameState.pendingRewardTier == 1 ? GameState.cardTypeFifteen : GameState.cardTypeSeventeen;
            GameState.pendingRewardTier = 0;
            GameState.rewardAvailable = reward == GameState.cardTypeSeventeen;
            return reward;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (GameState.isSeated(sprites[i]) && sprites[i].dead && sprites[i].state == 1) {
                CardType wanted = sprites[i].queue[sprites[i].queueIndex];
                if (wanted != null && wanted != GameState.cardTypeTwentyTwo && !cards.contains(wanted)
                        && wanted != player.heldItem && wanted != player.pendingItem) {
                    return wanted;
                }
            }
        }
        return null;
    }
}
