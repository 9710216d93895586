/**
 * One card: what the panels deal, what the player carries and what units order. GameState holds
 * one constant per id, so two cards are equal only when they are the same constant.
 */
final class CardType {
    public final int id;
    /**
     * What Unit.applyItem adds to damage when the card is served. Right-panel cards 5 to 8 add 10
     * to 40, and every other card adds nothing.
     */
    public final int amount;

    public CardType(int id) {
        this.id = id;
        amount = id >= 5 && id <= 8 ? (id - 4) * 10 : 0;
    }

    /**
     * The right-panel cards 5 to 8 and the special cards 14 and 16 are served for their effect on
     * damage, not as an order item.
     */
    public boolean isPlayable() {
        return id >= 5 && id <= 8 || id == 14 || id == 16;
    }
}
