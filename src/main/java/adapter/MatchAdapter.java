/*
 * Binds each upcoming match as a row of its title and a line of date, time and entry fee. A tap
 * opens MatchDetails with the match's fields as intent extras.
 */
package adapter;

import android.content.Context;
import android.content.Intent;

import com.velbeto.wizztour.Activity.MatchDetails;

import java.util.List;

import adapters.RowAdapter;

import app.model.MatchModel;

/**
 * The upcoming matches; a row opens MatchDetails. The list may hold several game types, so each
 * row hands on its own match's type.
 */
public class MatchAdapter extends RowAdapter<MatchModel> {
    public final Context context;

    public MatchAdapter(List<MatchModel> matches, Context context, String type) {
        super(matches);
        this.context = context;
    }

    @Override
    public void bind(Row row, MatchModel match) {
        row.title.setText(match.title);
        // The fee is appended as a number with a "TK" suffix, so a fee of 20 ends the line with "|
        // Entry 20 TK".
        row.detail.setText(match.date + " " + match.time + " | Entry " + match.entryFee + " TK");
        // bind runs again whenever a row is reused, so the listener is replaced each time and
        // captures only the match now shown.
        row.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, MatchDetails.class);
            intent.putExtra("Title", match.title);
            intent.putExtra("map", match.map);
            intent.putExtra("version", match.version);
            intent.putExtra("entry", match.entryFee);
            intent.putExtra("perkill", match.perKill);
            intent.putExtra("matchno", match.matchNo);
            intent.putExtra("type", match.gameType);
            intent.putExtra("roomid", match.roomId);
            intent.putExtra("entrytype", match.entryType);
            // Joins date and time with one space, the same text the row shows before the bar.
            intent.putExtra("timeanddate", match.date + " " + match.time);
            intent.putExtra("winprize", match.winPrize);
            context.startActivity(intent);
        });
    }
}
