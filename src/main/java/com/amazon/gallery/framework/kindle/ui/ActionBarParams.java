/*
 * Bundles what ActionBar needs at construction: the activity, the action registry, the REST
 * client, the demo manager and several integer view ids.
 */
package com.amazon.gallery.framework.kindle.ui;

import android.app.Activity;

import com.amazon.gallery.framework.gallery.actions.ActionRegistry;
import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.gallery.framework.network.http.rest.RestClient;

/**
 * Simple class to be passed to the {@link ActionBar} constructor.
 */
public final class ActionBarParams {

    /**
     * View id of the popup's message layout; setOnClick sets its width to match the tapped button.
     */
    public int action_bar_notification_message_layout;

    public int action_bar_notification_delete;

    public int action_bar_dummy_left;

    public int action_bar_dummy_right;

    public Activity activity;

    public ActionRegistry actionRegistry;

    /**
     * ActionBar reads the cached endpoint through this client's endpoint manager to decide whether
     * to show Facebook.
     */
    public RestClient restClient;

    public PhotosDemoManager demoManager;

    public ActionBarParams(int action_bar_notification_message_layout, int action_bar_notification_delete,
            int action_bar_dummy_left, int action_bar_dummy_right, Activity activity,
            ActionRegistry actionRegistry, RestClient restClient, PhotosDemoManager demoManager) {
        this.action_bar_notification_message_layout = action_bar_notification_message_layout;
        this.action_bar_notification_delete = action_bar_notification_delete;
        this.action_bar_dummy_left = action_bar_dummy_left;
        this.action_bar_dummy_right = action_bar_dummy_right;
        this.activity = activity;
        this.actionRegistry = actionRegistry;
        this.restClient = restClient;
        this.demoManager = demoManager;
    }
}
