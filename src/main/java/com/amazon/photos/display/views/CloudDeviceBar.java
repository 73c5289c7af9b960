package com.amazon.photos.display.views;

import android.amazon.widget.AmazonToggle;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.photos.R;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.ViewMode;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Chrome View that displays the current context of the application and allows the user to switch between local and
 * cloud data sources (when enabled).
 */
public class CloudDeviceBar extends PhotoChrome {

    private final AmazonToggle cloudDevice;
    /**
     * Cleared while the toggle is checked from code, so onCheckedChanged does not switch the data
     * source in response.
     */
    private boolean activeCloudDeviceListener = true;

    /**
     * Sets up the cloud/device bar.
     *
     * @param stateManager
     * @param associatedActivity
     * @param layout
     */
    public CloudDeviceBar(@NonNull final StateManager stateManager, final Activity associatedActivity,
                          final RelativeLayout layout) {
        super(associatedActivity,
                (ViewGroup) layout.findViewById(R.id.chrome_bar),
                stateManager);

        // if this isn't deferred, the configuration might not be set, so we should wait until the menu is posted
        // to update some items bsed on the configuration
        layout.post(new Runnable() {
            @Override
            public void run() {
                final TextView appName = (TextView) CloudDeviceBar.this.view.findViewById(R.id.chrome_app_title);
                appName.setText(stateManager.getConfiguration().getBreadcrumbTitle());
            }
        });

        this.cloudDevice = (AmazonToggle) layout.findViewById(R.id.chrome_cloud_device_toggle);
        if (stateManager.getConfiguration().hasCloudDeviceToggle()) {
            this.cloudDevice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(@NonNull RadioGroup group, final int checkedId) {
                    // Locking on the bar keeps the flag read and the data source switch together.
                    synchronized (CloudDeviceBar.this) {
                        if (activeCloudDeviceListener) {
                            switch (group.getId()) {
                                case R.id.chrome_cloud_device_toggle:
                                    int currentId = group.getCheckedRadioButtonId();
                                    // The left button means CLOUD. Any other checked id, including
                                    // -1 for none, means LOCAL.
                                    DataSource ds = (currentId == cloudDevice.getLeftId()) ? DataSource.CLOUD : DataSource.LOCAL;
                                    stateManager.switchDataSource(ds);
                                    break;
                                default:
                                    // The listener is attached only to the cloud/device toggle, so
                                    // any other group id is treated as a programming error.
                                    throw new IllegalStateException();
                            }
                        }
                    }
                }
            });
        } else {
            // Without the toggle feature no listener is attached, and the toggle is hidden once
            // the layout runs its posted work.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    cloudDevice.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void updateUI(@NonNull ViewState currentState) {
        final ViewMode viewMode = currentState.getViewMode();

        // The bar is visible only in album cover view, where the toggle is first synced to the
        // current data source.
        if (viewMode == ViewMode.ALBUM_COVER_VIEW) {
            final DataSource currentDataSource = this.stateManager.getDataSource();
            final int id = currentDataSource == DataSource.CLOUD ? this.cloudDevice.getLeftId()
                    : this.cloudDevice.getRightId();
            this.updateCloudDeviceButtons(id);
            ViewHelper.fadeInView(this.view, this.fadeTweener);
        } else {
            ViewHelper.fadeOutView(this.view, this.fadeTweener);
        }
    }

    /*
     * Checks the toggle button with the given id without triggering a data source switch
     */
    private void updateCloudDeviceButtons(final int id) {
        // A check is posted only when the toggle shows a different button. A matching state posts
        // nothing.
        if (stateManager.getConfiguration().hasCloudDeviceToggle() && this.cloudDevice.getCheckedRadioButtonId() != id) {
            this.cloudDevice.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        activeCloudDeviceListener = false;
                        CloudDeviceBar.this.cloudDevice.check(id);
                        activeCloudDeviceListener = true;
                    }
                }
            });
        }
    }

    /**
     * Fires when the application changed state.
     * In this case, we need to update the state of the UI.
     *
     * @param state
     */
    @Override
    public void onStateChanged(@NonNull final ViewState state) {
        updateUI(state);
    }

    /**
     * Fires when the setup has completed
     */
    @Override
    public void onSetup() {
        updateUI(this.stateManager.getCurrentState());
    }
}
