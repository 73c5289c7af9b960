/*
 * Shows a boolean preference as a switch inflated into the standard preference row, and stores the
 * value under the preference key in shared preferences. An optional inverted attribute makes the
 * switch show the opposite of the stored value. Switch changes, the Enter key and row clicks all
 * go through check, which keeps the logical value in isOn. Binding reloads that value from
 * storage.
 */
package com.amazon.gallery.thor.settings;

import amazon.widget.EnhancedSwitch;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.amazon.photos.R;

public class EnhancedSwitchPreference extends Preference {
    public static final String TAG = EnhancedSwitchPreference.class.getName();


    private EnhancedSwitch onOffBar;

    /**
     * When true, the switch shows the negation of isOn and of the stored value.
     */
    private boolean inverted = false;

    private boolean isOn = false;

    /**
     * Reads the inverted flag from index 0 of the EnhancedSwitchPreference styleable, with false
     * as the default.
     */
    public EnhancedSwitchPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnhancedSwitchPreference);
        inverted = a.getBoolean(0, false);
    }

    public EnhancedSwitchPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.preferenceStyle);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EnhancedSwitchPreference);
        inverted = a.getBoolean(0, false);
    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);
        view.findViewById(R.id.enabled_disabled);
        // Restores the stored value for this key, or false if there is none, and passes it to the
        // switch through check.
        isOn = getSharedPreferences().getBoolean(getKey(), false);
        Log.d(TAG, "Restting check mark to " + isOn);
        check(isOn);

    }

    public final void check(boolean checked) {
        final EnhancedSwitch sw = this.onOffBar;
        Log.d(TAG, "on resume check");
        this.isOn = checked;
        // The switch is null until onCreateView has run, so before then only isOn is updated and
        // nothing is shown.
        if (sw != null) {
            // If the preference was inverted, flip the checked before displaying
            if (inverted) {
                checked = !checked ? true : false;
            }
            sw.setChecked(checked);
        }
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        final ViewGroup preferenceView = (ViewGroup) super.onCreateView(parent);
        LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_preference_enabler, preferenceView, true);
        onOffBar = (EnhancedSwitch) preferenceView.findViewById(R.id.enabled_disabled);
        onOffBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                // Turns the shown state back into the logical value. With inverted set, switching
                // on gives false, and false is what gets stored and reported.
                if (inverted) {
                    isChecked = !isChecked ? true : false;
                }
                check(isChecked);
                getSharedPreferences().edit().putBoolean(getKey(), isOn).apply();
                final OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                if (listener != null) {
                    listener.onPreferenceChange(EnhancedSwitchPreference.this, isOn);
                }
                // Notifying the change lets the preference be rebound, and onBindView then rereads
                // the value just written.
                EnhancedSwitchPreference.this.notifyChanged();
            }
        });
        preferenceView.setFocusable(true);
        final EnhancedSwitchPreference finalThis = this;
        preferenceView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                boolean isHandled = false;
                // Enter toggles only on key up, but both key down and key up are reported as
                // handled, so neither event passes on to other key handlers.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        finalThis.check(!finalThis.isOn);
                    }
                    isHandled = true;
                }
                return isHandled;
            }
        });
        preferenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finalThis.check(!isOn);
            }
        });
        return preferenceView;

    }

}
