/*
 * Shows each finished match as its title over its date and time. A tap opens SeeResultView with
 * prize, per-kill, fee, match number, title, date and time as extras.
 */
package app.adapter;

import android.content.Intent;

import com.velbeto.wizztour.Activity.SeeResultView;

import java.util.List;

import adapters.RowAdapter;

import app.model.MatchModel;

/**
 * The finished matches; a row opens SeeResultView.
 */
public class MatchAdapter extends RowAdapter<MatchModel> {

    public MatchAdapter(List<MatchModel> matches) {
        super(matches);
    }

    @Override
    public void bind(Row row, MatchModel match) {
        row.title.setText(match.title);
        row.detail.setText(match.date + " " + match.time);
        row.itemView.setOnClickListener(v -> {
            // Takes the Context from the clicked view, so this adapter keeps no Context of its
            // own.
            Intent intent = new Intent(v.getContext(), SeeResultView.class);
            intent.putExtra("winprize", match.winPrize);
            intent.putExtra("perkill", match.perKill);
            intent.putExtra("entryfee", match.entryFee);
            intent.putExtra("matchno", match.matchNo);
            intent.putExtra("matchtitle", match.title);
            intent.putExtra("time", match.time);
            // The keys differ from the upcoming-match adapter's: date and time go separately here,
            // and the fee key is "entryfee".
            intent.putExtra("date", match.date);
            v.getContext().startActivity(intent);
        });
    }
}
