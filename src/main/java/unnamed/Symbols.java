package unnamed;

import com.ixtatec.jewelquestsolitaire.GameMidlet;

/**
 * Metrics of the symbol characters that the game draws itself inside text (see
 * GameCallback.drawSymbol).
 */
final class Symbols {
    /** A symbol advances by the width of a card, WildCardElements frame 54. */
    static int getWidth() {
        // A symbol's advance follows the card width, so it changes whenever the card size does.
        return GameMidlet.getGame().getCardWidth();
    }
}
