package com.amazon.gallery.framework.gallery.lenticular;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class RotationLenticularController extends LenticularController {

    /**
     * Reference to the sensor manager.
     */
    private SensorManager sensorManager;

    /**
     * Reference to the rotation vector sensor.
     */
    private Sensor rotationVectorSensor;

    /**
     * The center angle from which offsets are measured
     */
    private float center;

    /**
     * Direction of rotation
     */
    private boolean ascending;

    /**
     * Last calculated index
     */
    private int previousIndex;

    /*
     * The timestamp of the last center reset.
     */
    private long centerTimestamp = 0;

    public RotationLenticularController(Activity activity, LenticularFrameReceiver receiver) {
        super(receiver);

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    protected final void onPause() {
        sensorManager.unregisterListener(mSensorListener);
    }

    @Override
    protected final void onResume() {
        // Sampling period in microseconds
        sensorManager.registerListener(mSensorListener, rotationVectorSensor, 20000);
    }

    /**
     * The sensor listener.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {

        /**
         * The accuracy changed.
         * @param sensor The sensor.
         * @param accuracy The accuracy.
         */
        public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }

        /**
         * The sensor changed.
         * @param event The sensor event.
         */
        public final void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Fetch the rotation matrix from the rotation vector
                SensorManager.getRotationMatrixFromVector(rotationMatrix,
                        event.values);

                // atan2 returns an angle within -180..180 degrees, so one 360 shift below is
                // enough to wrap any offset.
                double angle = Math.toDegrees(Math.atan2(rotationMatrix[3], rotationMatrix[0]));

                calculateT((float) angle);
            }
        }

        private float[] rotationMatrix = new float[9];

    };

    protected final void calculateT(float angle) {
    	
        // A zero timestamp means no center yet, so the first reading becomes the center and maps
        // to t = 0.5.
        if (centerTimestamp == 0) resetCenter(angle);
        
        // Centralize the angle around center
        float offset = angle - center;

        // and shift it accordingly (if center is 350 and angle is 10, it would produce offset 20)
        if (offset > 180) {
            offset -= 360;
        } else if (offset < -180) {
            offset += 360;
        }

        // If the object is oriented in an extreme direction and the center is older than 3 seconds, reset center
        if (Math.abs(offset) > 60 && (System.currentTimeMillis() - centerTimestamp > 3000)) {
            resetCenter(angle);
            offset = 0;
        }

        // Calculate t accordingly
        float t = (30 - offset) / 60;

        // clip t on edges
        t = Math.min(1, Math.max(0, ascending ? t + 0.01f : t - 0.01f));

        int frameCount = getFrameCount();

        // No frame is reported until setFrameCount has set a positive count.
        if (frameCount > 0) {

            // For example, t = 0.5 with 8 frames gives index 4. t = 1 gives 8, which is pulled
            // back to 7.
            int currentIndex = (int) (t * frameCount);

            if (currentIndex == frameCount) // hack, if the t is 1 (index equal to frame count) set to end of
                // array instead
                currentIndex--;

            // The direction and previousIndex change only when the index moves. The receiver is
            // still called when the index is unchanged.
            if (currentIndex > previousIndex) {
                ascending = true;
                previousIndex = currentIndex;
            } else if (currentIndex < previousIndex) {
                ascending = false;
                previousIndex = currentIndex;
            }

            if (receiver != null) {
                receiver.onFrameUpdate(currentIndex);
            }
        }
    }

    private void resetCenter(float center) {
        this.center = center;
        centerTimestamp = System.currentTimeMillis();
    }

}
