/*
 * Immutable pair of a player's name and total winnings, which PlayerAdapter shows.
 */
package models;

public class PlayerEntry {
    public final String name;
    public final int amountWon;

    public PlayerEntry(String name, int amountWon) {
        this.name = name;
        this.amountWon = amountWon;
    }
}
