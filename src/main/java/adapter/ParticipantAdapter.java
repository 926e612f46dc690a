/*
 * Shows each participant as a row with the player's name over their status. Rows have no tap
 * action.
 */
package adapter;

import java.util.List;

import adapters.RowAdapter;

import data.Participant;

public class ParticipantAdapter extends RowAdapter<Participant> {

    public ParticipantAdapter(List<Participant> participants) {
        super(participants);
    }

    @Override
    public void bind(Row row, Participant participant) {
        row.title.setText(participant.playerName);
        row.detail.setText(participant.status);
    }
}
