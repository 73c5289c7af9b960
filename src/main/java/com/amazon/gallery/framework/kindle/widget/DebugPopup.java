/*
 * Keeps a registry of named options that any code can change through static synchronized methods,
 * and lets an instance bound to an Activity display it. The registry is shared by the whole
 * process. show() copies the names under the class lock and builds a list dialog. Picking a name
 * calls showValues, which looks the option up again, so an option removed in between is skipped
 * without a dialog. The second dialog is single-choice, and picking a row passes that entry's
 * value to the option's callback and closes the dialog.
 */
package com.amazon.gallery.framework.kindle.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The debug options that parts of the app register, shown in a dialog: each option lists its
 * values, marks the current one, and tells its callback the value chosen.
 */
public class DebugPopup {
    public interface DebugCallback {
        void run(Object value);
    }

    /**
     * Asked once for each value while the values dialog is built; the last value for which it
     * returns true becomes the checked row.
     */
    public interface DebugSelectedCheck {
        boolean check(String name, Object value);
    }

    private static final class Option {
        final String description;
        final DebugCallback callback;
        final DebugSelectedCheck selectedCheck;
        final List<Map.Entry<String, Object>> values;

        Option(String description, DebugCallback callback, DebugSelectedCheck selectedCheck, List<Map.Entry<String, Object>> values) {
            this.description = description;
            this.callback = callback;
            this.selectedCheck = selectedCheck;
            this.values = values;
        }
    }

    /**
     * Shared by every DebugPopup and guarded by the DebugPopup.class lock. It is a LinkedHashMap,
     * so names are listed in first-registration order, and putting a name again replaces its
     * option without moving it.
     */
    private static final Map<String, Option> OPTIONS = new LinkedHashMap<String, Option>();
    private final Activity activity;

    public DebugPopup(Activity activity) {
        this.activity = activity;
    }

    @SafeVarargs
    public static synchronized void registerBooleanOption(String name, String description, DebugCallback callback,
                                                          DebugSelectedCheck selectedCheck, Map.Entry<String, Object>... values) {
        // Arrays.asList wraps the varargs array as a fixed-size list; an empty values array gives
        // an option whose dialog has no rows.
        OPTIONS.put(name, new Option(description, callback, selectedCheck, Arrays.asList(values)));
    }

    public static synchronized void removeDebugOption(String name) {
        OPTIONS.remove(name);
    }

    public static synchronized void removeAllEntries() {
        OPTIONS.clear();
    }

    /**
     * Lists the options; choosing one lists its values.
     */
    public final void show() {
        final List<String> names;
        synchronized (DebugPopup.class) {
            // Copied under the lock so the click handler indexes the same names the dialog was
            // built from, even if the registry changes afterwards.
            names = new ArrayList<String>(OPTIONS.keySet());
        }
        new AlertDialog.Builder(activity)
                .setTitle("Debug")
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showValues(names.get(which));
                    }
                })
                .show();
    }

    private void showValues(final String name) {
        final Option option;
        synchronized (DebugPopup.class) {
            option = OPTIONS.get(name);
        }
        if (option == null) {
            return;
        }
        final String[] labels = new String[option.values.size()];
        // -1 tells setSingleChoiceItems to check no row, which is what happens when selectedCheck
        // is null or matches nothing.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            final Map.Entry<String, Object> value = option.values.get(i);
            labels[i] = value.getKey();
            if (option.selectedCheck != null && option.selectedCheck.check(value.getKey(), value.getValue())) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(option.description != null ? name + " - " + option.description : name)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        option.callback.run(option.values.get(which).getValue());
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
