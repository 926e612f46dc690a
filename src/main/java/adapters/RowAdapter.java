/*
 * onCreateViewHolder inflates item_row, and Row looks up its title and detail views once.
 * onBindViewHolder then hands the item at each position to the subclass's bind. A subclass fills
 * the two texts and may add a click listener.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velbeto.wizztour.R;

import java.util.List;

/**
 * Shows each item of a list as one row of two lines, a title and a detail; the list adapters of
 * the screens extend it.
 */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Row> {
    /**
     * The list is held by reference, so later changes to it reach the screen only after the caller
     * notifies the adapter.
     */
    public final List<T> items;

    public RowAdapter(List<T> items) {
        this.items = items;
    }

    public static class Row extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView detail;

        public Row(View view) {
            super(view);
            // item_row must contain row_title and row_detail, or these fields are null and bind's
            // setText calls throw.
            title = view.findViewById(R.id.row_title);
            detail = view.findViewById(R.id.row_detail);
        }
    }

    /**
     * Called for fresh and recycled rows alike, so an implementation must set every view or
     * listener it touches on each call.
     */
    public abstract void bind(Row row, T item);

    @NonNull
    @Override
    public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Row row, int position) {
        bind(row, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
