/*
 * Preference whose row shows a progress bar, an optional hint and an optional coloured second
 * title. Each setter stores its value and calls notifyChanged so the row is bound again;
 * onBindView then copies the stored fields into the views of the custom layout.
 */
package com.amazon.gallery.framework.kindle.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.photos.R;

/**
 * A settings row with a progress bar under its title, a hint and a second, coloured title.
 */
public class ProgressBarPreference extends Preference {
    private int progress;
    /**
     * Stays 100 until setProgress is first called, so by default progress reads as a percentage.
     */
    private int max = 100;
    private String hintText;
    private String secondaryTitle;
    private int secondaryTitleColor;

    public ProgressBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must contain the progress bar, hint and secondary title views that onBindView
        // looks up, or binding fails on a null view.
        setLayoutResource(R.layout.progress_bar_preference);
    }

    public final void setProgress(int progress, int max) {
        this.progress = progress;
        this.max = max;
        notifyChanged();
    }

    public final void setHintText(String hintText) {
        this.hintText = hintText;
        notifyChanged();
    }

    public final void setSecondaryTitle(String secondaryTitle) {
        this.secondaryTitle = secondaryTitle;
        notifyChanged();
    }

    public final void setSecondaryTitleColor(int color) {
        this.secondaryTitleColor = color;
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        final TextView hint = (TextView) view.findViewById(R.id.progress_bar_preference_hint);
        hint.setText(hintText);
        // A null hint hides its view instead of leaving an empty line; the secondary title below
        // follows the same rule.
        hint.setVisibility(hintText == null ? View.GONE : View.VISIBLE);
        final TextView secondary = (TextView) view.findViewById(R.id.progress_bar_preference_secondary_title);
        secondary.setText(secondaryTitle);
        secondary.setTextColor(secondaryTitleColor);
        secondary.setVisibility(secondaryTitle == null ? View.GONE : View.VISIBLE);
    }
}
