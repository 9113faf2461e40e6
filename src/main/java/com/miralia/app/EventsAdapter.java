/*
 * RecyclerView adapter that shows each event's title, date and id in a row and passes the tapped
 * event to the ISelectedItemListener. Rows are inflated once per view holder and rebound by
 * position. The adapter keeps the caller's list itself, so changes to that list show once the
 * adapter is notified.
 */
package com.miralia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.managers.ISelectedItemListener;
import com.miralia.app.models.Events;

import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.ViewHolder> implements View.OnClickListener {
    public List<Events> eventsList;
    private final Context context;
    private final ISelectedItemListener listener;
    LayoutInflater inflater;


    @Override
    public long getItemId(int position) {
        // The id is the hash of the event's eid; RecyclerView uses it only when stable ids are
        // turned on, and two eids with equal hashes share an id.
        return eventsList.get(position).eid.hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is looked up once and reused for later rows.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View view = inflater.inflate(R.layout.spinner_selected_item_linear, parent, false);

        return new ViewHolder(view, listener);
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.event_title.setText(eventsList.get(position).title);
        holder.event_date.setText(eventsList.get(position).getDate());
        holder.event_id.setText(eventsList.get(position).eid);

    }


        @Override
    public int getItemCount() {
        return eventsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView event_title;
        private final TextView event_date;
        private final TextView event_id;
        private final ISelectedItemListener listener;

        public ViewHolder(View v, ISelectedItemListener listener) {
            super(v);
            event_title = v.findViewById(R.id.eventTitle);
            event_date = v.findViewById(R.id.event_date);
            event_id = v.findViewById(R.id.event_id);
            this.listener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at tap time, which can differ from the
            // position it was bound at.
            if(listener != null)
                listener.onSelectedEvent(eventsList.get(getAdapterPosition()));
        }
    }

    public EventsAdapter(Context context, List<Events> eventsList, ISelectedItemListener listener) {
        this.context = context;
        this.eventsList = eventsList;
        this.listener = listener;
    }


    /**
     * Taps are handled by each ViewHolder, so this adapter-level handler does nothing.
     */
    @Override
    public void onClick(View view) {
    }
}
