/*
 * A button-like layout with three image states: main, second moment and third. A click starts a
 * background worker that fills a progress bar over roughly two seconds (100 steps of 20 ms). On
 * the main thread it then shows the third image and notifies the callback, or the UIManager
 * singleton when no callback is set. reset and stopThread cancel a run by setting the stop flag
 * and clearing the thread field, and the worker checks both at each step.
 */
package com.miralia.app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.miralia.app.R;
import com.miralia.app.managers.UIManager;

public class Round_Button extends LinearLayout{

    private boolean done = false;
    /**
     * Holds the newest worker; a worker that finds this no longer refers to itself knows it was
     * replaced or stopped.
     */
    private volatile Thread t;
    private volatile boolean stop = false;
    final int SHOW_PROGRESS = 6000;

    private ActionCompleted callback;

    ProgressBar progress_bar;

    public Round_Button(Context context) {
        super(context);
    }

    public Round_Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Round_Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Jumps straight to the finished state without running the progress or firing any callback.
     */
    public void setAlreadyCompleted(){
        findViewById(R.id.main_image).setVisibility(View.GONE);
        findViewById(R.id.second_moment).setVisibility(View.GONE);
        findViewById(R.id.third_image).setVisibility(View.VISIBLE);
    }

    public interface ActionCompleted {
        void onActionCompleted();
    }

    public void setOnActionCompleteCallback(ActionCompleted callback){
        this.callback = callback;
    }

    /**
     * Every click starts a fresh worker from 0; an earlier worker still running sees t change and
     * quits at its next step without notifying.
     */
    public void didClick() {
        stop = false;
        progress_bar = findViewById(R.id.button_progress_bar);
        progress_bar.setMax(100);
        progress_bar.setProgress(0);
        progress_bar.setVisibility(View.VISIBLE);
        findViewById(R.id.main_image).setVisibility(View.GONE);
        findViewById(R.id.third_image).setVisibility(View.GONE);
        findViewById(R.id.second_moment).setVisibility(View.VISIBLE);

        done = false;
        t = new Thread(new Runnable() {
            @Override
            public void run() {

                for(int i = 0; i < 100;){
                    // A stopped run, or one replaced by a newer click, ends here.
                    if(stop || t != Thread.currentThread())
                        break;
                    progress_bar.setProgress(i++);
                    // An interrupt from stopThread only cuts the current sleep short. The loop
                    // itself ends when it sees the stop flag or a newer worker.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // A cancelled run neither completes nor notifies.
                if (stop || t != Thread.currentThread())
                    return;
                // Visibility changes and the callback must run on the UI thread, so they are
                // posted to the main looper rather than run on the worker.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                done = true;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        progress_bar.setVisibility(View.GONE);
                        findViewById(R.id.third_image).setVisibility(View.VISIBLE);
                        findViewById(R.id.second_moment).setVisibility(View.GONE);

                        // The registered callback takes precedence; UIManager is notified only
                        // when no callback is set and its instance exists.
                        if (callback != null)
                            callback.onActionCompleted();
                        else {
                            if (UIManager.getInstance() != null)
                                UIManager.getInstance().onActionCompleted();
                        }

                    }
                });
            }
        });

        t.start();
    }

    public void reset(){
        stopThread();
        findViewById(R.id.main_image).setVisibility(View.VISIBLE);
        findViewById(R.id.second_moment).setVisibility(View.GONE);
        findViewById(R.id.third_image).setVisibility(View.GONE);
    }

    /**
     * Setting stop and clearing t together make the worker bail out at its next check, and the
     * interrupt wakes it from its 20 ms sleep so that check comes sooner.
     */
    public void stopThread(){
        stop = true;
        if(t != null)
            t.interrupt();
        t = null;
    }


}
