/*
 * Extends the Thor video controller with a delete button, added to the controls cluster, that
 * posts a TriggerDeleteEvent on the global bus when tapped. init reuses the capture button's
 * layout params object for the new button.
 */
package com.amazon.gallery.thor.video;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amazon.gallery.foundation.utils.messaging.GlobalMessagingBus;
import com.amazon.gallery.foundation.utils.messaging.TriggerDeleteEvent;
import com.amazon.photos.R;

public final class FreetimeMediaController extends ThorMediaController {
    public FreetimeMediaController(Context context) {
        super(context);
    }

    @Override
    protected final void init() {
        super.init();
        ViewGroup clusterView = (ViewGroup) findViewById(R.id.MC_controlsArea);
        // Assumes the first child of the controls area is a LinearLayout; the delete button is
        // appended at its end.
        LinearLayout clusterLayout = (LinearLayout) clusterView.getChildAt(0);

        View captureButton = findViewById(R.id.MC_controlCapture);
        ViewGroup.MarginLayoutParams captureLayoutParams = (ViewGroup.MarginLayoutParams) captureButton.getLayoutParams();

        LayoutInflater inflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflator.inflate(R.layout.video_control_delete, clusterView, false);
        ImageView deleteButton = (ImageView) layout.findViewById(R.id.video_delete);
        // The same params object stays attached to the capture button and is handed to the delete
        // button, so both buttons get this right margin.
        captureLayoutParams.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.video_delete_margin_right);
        deleteButton.setLayoutParams(captureLayoutParams);

        // The button must leave its inflated parent before it is added to the cluster, because a
        // view can have only one parent.
        layout.removeView(deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // FreetimeVideoPlaybackActivity subscribes to this event and runs the delete.
                GlobalMessagingBus.post(new TriggerDeleteEvent());
            }
        });

        clusterLayout.addView(deleteButton);
    }
}
