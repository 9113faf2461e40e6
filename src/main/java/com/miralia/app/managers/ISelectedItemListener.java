/*
 * Receives the chosen Events object, and has a separate argument-free dismiss callback.
 */
package com.miralia.app.managers;

import com.miralia.app.models.Events;

public interface ISelectedItemListener {
    void onSelectedEvent(Events event);

    void dismiss();
}
