/*
 * Shows each player as their name over their winnings, so 150 won reads "150 TK".
 */
package adapters;

import java.util.List;

import models.PlayerEntry;

public class PlayerAdapter extends RowAdapter<PlayerEntry> {

    public PlayerAdapter(List<PlayerEntry> players) {
        super(players);
    }

    @Override
    public void bind(Row row, PlayerEntry player) {
        row.title.setText(player.name);
        row.detail.setText(player.amountWon + " TK");
    }
}
