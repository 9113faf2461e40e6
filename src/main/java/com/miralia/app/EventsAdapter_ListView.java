/*
 * ArrayAdapter form of the event list for a ListView or spinner: getView inflates a row once,
 * keeps a holder in its tag, and rewrites title, date and id when the row is reused. The holder
 * records its row's position on each bind, so a tap reports the event at that position to the
 * listener.
 */
package com.miralia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.managers.ISelectedItemListener;
import com.miralia.app.models.Events;

import java.util.List;

public class EventsAdapter_ListView extends ArrayAdapter<Events> implements View.OnClickListener {
    public List<Events> eventsList;
    private final Context context;
    private final ISelectedItemListener listener;
    LayoutInflater inflater;


    @Override
    public long getItemId(int position) {
        // The id is the hash of the event's eid, so two eids with equal hashes give the same id.
        return eventsList.get(position).eid.hashCode();
    }


    @Override
    public int getCount() {
        // The count reads the list stored here, which is the same list handed to ArrayAdapter.
        return eventsList.size();
    }


    /**
     * Extends RecyclerView.ViewHolder only to hold the row's views; positions are kept in its own
     * field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView event_title;
        protected TextView event_date;
        protected TextView event_id;
        // The row's position, set on each bind; an ArrayAdapter row has no adapter position.
        protected int position;
        private final ISelectedItemListener listener;


        public ViewHolder(View view, ISelectedItemListener listener) {
            super(view);
            this.event_title = view.findViewById(R.id.eventTitle);
            this.event_date = view.findViewById(R.id.event_date);
            this.event_id = view.findViewById(R.id.event_id);

            this.listener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onSelectedEvent(eventsList.get(position));
        }
    }

    public EventsAdapter_ListView(Context context, List<Events> eventsList, ISelectedItemListener listener) {
        // ArrayAdapter uses this layout for its own drop-down views, while getView inflates
        // spinner_selected_item for the rows.
        super(context, R.layout.spinner_selected_item_linear, eventsList);
        this.context = context;
        this.eventsList = eventsList;
        this.listener = listener;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder viewHolder;
	     
    	/* create a new view of my layout and inflate it in the row */ 
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.spinner_selected_item, parent, false);
            // The holder constructor already finds the three views, so the lookups just below
            // return the same views.
            viewHolder = new ViewHolder(view, listener);
            viewHolder.event_title = view.findViewById(R.id.eventTitle);
            viewHolder.event_date = view.findViewById(R.id.event_date);
            viewHolder.event_id = view.findViewById(R.id.event_id);
            viewHolder.event_title.setText(eventsList.get(pos).title);
            viewHolder.event_date.setText(eventsList.get(pos).getDate());
            viewHolder.event_id.setText(eventsList.get(pos).eid);

            view.setTag(viewHolder);

        } else {
            // A recycled row keeps its holder in the tag, so only the texts are replaced.
            viewHolder = (ViewHolder) view.getTag();
            viewHolder.event_title.setText(eventsList.get(pos).title);
            viewHolder.event_date.setText(eventsList.get(pos).getDate());
            viewHolder.event_id.setText(eventsList.get(pos).eid);

        }
        // Set on both paths, so a recycled row reports its newest position when tapped.
        viewHolder.position = pos;

        return view;

    }

    @Override
    public void onClick(View view) {
    }
}
