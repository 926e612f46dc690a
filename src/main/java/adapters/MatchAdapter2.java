/*
 * Shows each of the user's own matches as its title over a line of game type and schedule, such as
 * "Solo | <date> <time>".
 */
package adapters;

import java.util.List;

import models.Match;

public class MatchAdapter2 extends RowAdapter<Match> {

    public MatchAdapter2(List<Match> matches) {
        super(matches);
    }

    @Override
    public void bind(Row row, Match match) {
        row.title.setText(match.title);
        row.detail.setText(match.gameType + " | " + match.schedule);
    }
}
