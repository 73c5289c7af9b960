/*
 * Shows a banner with the loading-device text while the data source is local and the state manager
 * is empty, and fades the banner out otherwise. onStateChanged re-evaluates this through updateUI,
 * while onSyncComplete only fades the banner out once content exists. Fades go through ViewHelper
 * using the inherited fade tweener.
 */
package com.amazon.photos.display.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.NonNull;

public class Banner extends PhotoChrome {
    @NonNull
    private final TextView bannerText;
    @NonNull
    private final String no_device_albums_text;

    public Banner(@NonNull final Context context, @NonNull final StateManager stateManager, @NonNull final ViewGroup layout) {
        // The superclass receives the chrome_banner subview rather than the whole layout, and the
        // banner text is looked up inside that inherited view.
        super(context, (ViewGroup) layout.findViewById(R.id.chrome_banner), stateManager);
        this.bannerText = (TextView) view.findViewById(R.id.banner_text);
        this.no_device_albums_text = context.getResources().getString(R.string.adrive_photosclient_fire_loading_device);
    }

    @Override
    public void onStateChanged(ViewState newCurrentState) {
        updateUI(newCurrentState);
    }

    @Override
    protected void updateUI(final ViewState state) {
        if (this.stateManager.getDataSource() == DataSource.LOCAL && this.stateManager.isEmpty()) {
            setBannerText(no_device_albums_text);
            ViewHelper.fadeInView(view, fadeTweener);
        } else {
            ViewHelper.fadeOutView(view, fadeTweener);
        }
    }

    @Override
    public void onSyncComplete() {
        if(!stateManager.isEmpty()) {
                ViewHelper.fadeOutView(view, fadeTweener);
        }
    }

    private void setBannerText(@NonNull final String text) {
        // Nothing is posted when the text already matches. Otherwise the change is posted so it
        // runs on the UI thread.
        if (!bannerText.getText().equals(text)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    bannerText.setText(text);
                }
            });
        }
    }
}
