/*
 * A searchable list of events shown in a top sheet. setEvents supplies current and past events,
 * and after a child view is added a posted task runs load once. load binds the search box and
 * buttons and fills a RecyclerView with the first eight current events, then appends eight more
 * per scroll page. Typing filters current and then past events by title or eid, and emptying the
 * box restores the full loaded list. The load_more button merges past events into the paged list.
 * setEvents and setOnEventSelectedListener must be called before load runs, since load reads both
 * event lists and passes the listener to the adapter.
 */
package com.miralia.app.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miralia.app.EventsAdapter;
import com.miralia.app.EventsAdapter_ListView;
import com.miralia.app.R;
import com.miralia.app.managers.EndlessRecyclerViewScrollListener;
import com.miralia.app.managers.ISelectedItemListener;
import com.miralia.app.models.Events;

import java.util.ArrayList;
import java.util.List;

public class EventListTopSheet extends LinearLayout implements View.OnClickListener {

    /**
     * Handed to the adapter for item selection and called to dismiss the sheet from the back
     * button.
     */
    private ISelectedItemListener listener;
    private EndlessRecyclerViewScrollListener scrollListener;

    private EventsAdapter adapter;
    private EventsAdapter_ListView adapterlv;

    /**
     * Source for paging: it starts as a copy of current and grows by pastEvents after load_more,
     * while adapter.eventsList holds the prefix that has been shown so far.
     */
    private List<Events> events;
    private List<Events> pastEvents, current;

    private EditText editText;
    private RecyclerView listrc;

    /**
     * Non-null while a search is active; the scroll listener stops paging while it is set, and
     * clearSearch nulls it.
     */
    private String search_string;

    /**
     * onViewAdded fires once per child, so this flag keeps load from running again after the first
     * post.
     */
    private boolean loaded = false;

    private static final int PAGE_COUNT = 8;

    public EventListTopSheet(Context context) {
        super(context);
        Log.i("EventListTopSheet", "EventListTopSheet 1");
    }

    /**
     * events is a fresh ArrayList, so adding pastEvents later does not grow the caller's current
     * list; current and pastEvents themselves are kept by reference.
     */
    public void setEvents(List<Events> pastEvents, List<Events> current){
        this.pastEvents = pastEvents;
        this.current = current;
        this.events = new ArrayList<>(current);
    }

    public EventListTopSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("EventListTopSheet", "EventListTopSheet 2");
    }

    public EventListTopSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.i("EventListTopSheet", "EventListTopSheet 3");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.i("EventListTopSheet", "onWindowFocusChanged");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Log.i("EventListTopSheet", "onLayout");
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        Log.i("EventListTopSheet", "onViewAdded");
        // Deferring the work to a later UI-thread pass gives the children added after this one
        // time to exist when load looks them up.
        child.post(new Runnable() {
            @Override
            public void run() {
                if(!loaded){
                    load();
                }
            }
        });
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Log.i("EventListTopSheet", "Removed");
    }

    public void load(){
        Log.i("EventListTopSheet", "loading");
        // Set first, so the posts queued by the remaining children skip load.
        loaded = true;

        listrc = findViewById(R.id.events_list_view_rc);

        editText = findViewById(R.id.search_str);
        editText.addTextChangedListener(textWatcher);
        findViewById(R.id.back_btn_wrapper).setOnClickListener(this);
        findViewById(R.id.exit_search).setOnClickListener(this);

        // The load_more label shows the count of past events, and with no past events the button
        // is hidden.
        if(pastEvents.size() > 0){
            ((TextView) findViewById(R.id.load_more)).setText(getResources().getString(R.string.events_number, pastEvents.size()));
            findViewById(R.id.load_more).setOnClickListener(this);
        }else{
            findViewById(R.id.load_more).setVisibility(GONE);
        }

        // With 20 current events the first page holds 8; with 5 it holds all 5.
        int end = events.size();
        if(events.size() > PAGE_COUNT) {
            end = PAGE_COUNT;
        }
        // Copied so that appending pages to the adapter's list leaves events untouched.
        List<Events> eventsList = new ArrayList<>(events.subList(0, end));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Once every event is shown, totalItemsCount equals events.size() and nothing is
                // added; with 20 events and 16 shown, items 16 to 19 are appended.
                if(totalItemsCount != events.size()) {
                    if(search_string == null) {
                        int endOfList = totalItemsCount + PAGE_COUNT;
                        if (endOfList > events.size()) {
                            endOfList = events.size();
                        }
                        adapter.eventsList.addAll(events.subList(totalItemsCount, endOfList));
                        // The notification is posted rather than sent directly, because
                        // RecyclerView rejects adapter changes made inside a scroll callback.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };

        // If the list view is missing, adapter stays null and the search and button handlers that
        // use it cannot work.
        if(listrc != null) {
            adapter = new EventsAdapter(getContext(), eventsList, listener);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            listrc.setLayoutManager(layoutManager);
            listrc.setHasFixedSize(true);
            listrc.setItemViewCacheSize(PAGE_COUNT);

            // The adapter is attached 250 ms later, and only then is the list shown and the
            // loading spinner hidden.
            getRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listrc.setAdapter(adapter);
                    listrc.setVisibility(VISIBLE);
                    findViewById(R.id.loading_progress).setVisibility(GONE);
                }
            }, 250);

            listrc.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Matches lower-cased titles or eids that contain the lower-cased search text. Current events
     * come first, then past ones.
     */
    private void setOrderList(String search) {
        // Only titles are lower-cased before comparing; eids are matched as stored, so an eid with
        // upper-case letters can't match this lower-cased query.
        search = search.toLowerCase();

        List<Events> newSearch = new ArrayList<>();
        for(Events event : current){
            if(event.title.toLowerCase().contains(search) || event.eid.contains(search)){
                newSearch.add(event);
            }
        }

        for(Events event : pastEvents){
            if(event.title.toLowerCase().contains(search) || event.eid.contains(search)){
                newSearch.add(event);
            }
        }

        // Every match replaces the adapter's list at once, and because paging is suspended while
        // search_string is set, the whole result shows without scrolling.
        adapter.eventsList = newSearch;
        adapter.notifyDataSetChanged();
        findViewById(R.id.load_more).setVisibility(GONE);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // afterTextChanged reads this value, which is captured here first.
            search_string = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty box, including the one left when exit_search clears it, ends the search and
            // restores the list.
            if(search_string.length() > 0){
                findViewById(R.id.exit_search).setVisibility(VISIBLE);
                findViewById(R.id.search_client).setVisibility(GONE);
                setOrderList(search_string);
            } else{
                findViewById(R.id.exit_search).setVisibility(GONE);
                findViewById(R.id.search_client).setVisibility(VISIBLE);
                clearSearch();
            }
        }
    };

    public void setOnEventSelectedListener(ISelectedItemListener listener){
        this.listener = listener;
    }

    /**
     * events only outgrows current after load_more has merged past events, and in that case the
     * button stays hidden, as it does when there are no past events.
     */
    private void clearSearch(){
        search_string = null;
        if(events.size() > current.size() || pastEvents.isEmpty()) {
            findViewById(R.id.load_more).setVisibility(GONE);
        }else{
            findViewById(R.id.load_more).setVisibility(VISIBLE);
        }
        // The full events list is restored, not just the pages shown so far: with 20 events and 8
        // shown before the search, all 20 appear after clearing.
        adapter.eventsList = new ArrayList<>(events);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back_btn_wrapper:
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard before the listener dismisses the sheet.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                listener.dismiss();
            break;
            case R.id.exit_search:
                // Clearing the text triggers the watcher, which calls clearSearch.
                editText.setText("");
            break;
            case R.id.load_more:

                // With 5 current and 10 past events, events becomes 15 and the adapter, already
                // holding 5, gains items 5 to 12; scrolling pages in the rest.
                events.addAll(pastEvents);
                int totalItemsCount = adapter.getItemCount();
                int endOfList = totalItemsCount + PAGE_COUNT;
                if (endOfList > events.size()) {
                    endOfList = events.size();
                }
                adapter.eventsList.addAll(events.subList(totalItemsCount, endOfList));
                adapter.notifyDataSetChanged();
                findViewById(R.id.load_more).setVisibility(GONE);
            break;
        }
    }
}
