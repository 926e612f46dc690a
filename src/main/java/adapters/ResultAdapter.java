/*
 * Shows each result as the player's name over kills and winnings, so 3 kills and 50 won reads "3
 * kills | 50 TK".
 */
package adapters;

import java.util.List;

import models.ResultEntry;

public class ResultAdapter extends RowAdapter<ResultEntry> {

    public ResultAdapter(List<ResultEntry> results) {
        super(results);
    }

    @Override
    public void bind(Row row, ResultEntry result) {
        row.title.setText(result.playerName);
        row.detail.setText(result.totalKill + " kills | " + result.wonAmount + " TK");
    }
}
