/*
 * Shows a boolean preference as an on/off radio bar. onCreateView inflates the bar into the row,
 * keeps it in onOffBar and installs two listeners: one saves each checked change to shared
 * preferences under the preference key and reports it to any change listener, the other toggles
 * the bar with the Enter key. onBindView restores the bar from the stored value, and check sets it
 * from code. The isOn field mirrors the current state for the key toggle.
 */
package com.amazon.gallery.thor.settings;

import amazon.widget.OnOffRadioBar;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.amazon.photos.R;

public class RadioBarPreference extends Preference {
    public static final String TAG = RadioBarPreference.class.getName();
    private OnOffRadioBar onOffBar;
    private boolean isOn = false;

    public RadioBarPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public RadioBarPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        final OnOffRadioBar bar = (OnOffRadioBar) view.findViewById(R.id.on_off_bar);
        // A key with no stored value reads as off.
        isOn = getSharedPreferences().getBoolean(getKey(), false);
        Log.d(TAG, "Restting check mark to " + isOn);
        final int checkId = isOn ? bar.getOnButton().getId() : bar.getOffButton().getId();
        bar.check(checkId);
    }

    /**
     * Tells the radio bar what to show
     * @param isOn Whether the on button should be checked
     */
    public final void check(final boolean isOn) {
        final OnOffRadioBar bar = this.onOffBar;
        Log.d(TAG, "on resume check");
        this.isOn = isOn;
        // Before onCreateView has run the bar is null, so only the field changes.
        if (bar != null) {
            int checkId = isOn ? bar.getOnButton().getId() : bar.getOffButton().getId();
            // When this changes the checked button, RadioGroup runs the listener set in
            // onCreateView, so the new state is saved and reported there.
            bar.check(checkId);
        }
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        final ViewGroup view = (ViewGroup) super.onCreateView(parent);
        LayoutInflater.from(parent.getContext()).inflate(R.layout.on_off_toggle, view, true);
        onOffBar = (OnOffRadioBar) view.findViewById(R.id.on_off_bar);
        onOffBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the on button's, including none checked, counts as off.
                isOn = checkedId == onOffBar.getOnButton().getId();
                getSharedPreferences().edit().putBoolean(getKey(), isOn).apply();
                OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                if (listener != null) {
                    listener.onPreferenceChange(RadioBarPreference.this, isOn);
                }
            }
        });
        view.setFocusable(true);
        final RadioBarPreference preference = this;
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean handled = false;
                // Both the down and up events of Enter are consumed, but only the up toggles, so
                // one press flips the state once.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        preference.check(!preference.isOn);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        return view;
    }
}
