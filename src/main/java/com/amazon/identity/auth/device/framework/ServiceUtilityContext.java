package com.amazon.identity.auth.device.framework;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.amazon.identity.auth.device.utils.MAPLog;

import java.util.UUID;

/**
 * A class to provide some useful utilities when running in a service environment.
 * 
 */
public class ServiceUtilityContext extends ContextWrapper
{
    /**
     * Prefix for the action and extra names below, which keeps them distinct from other apps'
     * names.
     */
    public static final String CLASS_NAME = ServiceUtilityContext.class.getName();

    /**
     * An action used as part of running an activity requiring a result from a service. This action
     * is used to communicate the result of an activity's response back to the service that
     * requested the data.
     * 
     * @see ActivityInvocationHelper
     */
    public static final String ACTION_INNER_ACTIVITY_RESULT =
            CLASS_NAME + ".ACTION_INNER_ACTIVITY_RESULT";

    /**
     * The name used to get the result code value out of an {@link #ACTION_INNER_ACTIVITY_RESULT}.
     */
    public static final String EXTRA_INNER_ACTIVITY_RESULT_CODE =
            CLASS_NAME + ".EXTRA_INNER_ACTIVITY_RESULT_CODE";

    /**
     * The name used to get the result data from an {@link #ACTION_INNER_ACTIVITY_RESULT}.
     */
    public static final String EXTRA_INNER_ACTIVITY_RESULT_DATA =
            CLASS_NAME + ".EXTRA_INNER_ACTIVITY_RESULT_DATA";

    /**
     * The name used to carry the per-request token that ties an
     * {@link #ACTION_INNER_ACTIVITY_RESULT} to the request that created it.
     */
    private static final String EXTRA_INNER_ACTIVITY_RESULT_TOKEN =
            CLASS_NAME + ".EXTRA_INNER_ACTIVITY_RESULT_TOKEN";

    /**
     * Callback for getting the result of an activity that was started via
     * {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}.
     * 
     * @see ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)
     */
    public interface IActivityResultListener
    {
        /**
         * The method that will be called back when the activity started by
         * {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}
         * has returned a result.
         * 
         * @param requestCode
         *            The request code supplied by
         *            {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}
         *            .
         * @param resultCode
         *            The result code returned by the response activity started by
         *            {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}
         *            .
         * @param data
         *            The {@link Intent} containing the data from the response activity started by
         *            {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}
         *            .
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public ServiceUtilityContext(final Context context)
    {
        super(context);
    }

    /**
     * Starts an activity for a result from a non-activity context. A helper {@link Activity}
     * ({@link ActivityInvocationHelper}) is started, which in turn starts the real activity for a
     * result and broadcasts that result back so it can be delivered to the supplied callback.
     * 
     * @param intent
     *            The {@link Intent} that will be used to start this activity.
     * @param requestCode
     *            The code used to identify this result. The same code will be returned in the
     *            parameters of {@link IActivityResultListener#onActivityResult(int, int, Intent)}
     *            .
     * @param callback
     *            The {@link IActivityResultListener} that will have
     *            {@link IActivityResultListener#onActivityResult(int, int, Intent)} invoked when an
     *            activity result is received.
     */
    public void startActivityForResult(final Intent intent, final int requestCode,
            final IActivityResultListener callback)
    {

        // A helper activity is needed because only an activity receives onActivityResult. The
        // helper forwards the result back here.
        final Intent innerActivityIntent =
                new Intent(this.getBaseContext(), ActivityInvocationHelper.class);
        // Required when starting an activity from a non-activity context such as a service.
        innerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        innerActivityIntent.putExtra(ActivityInvocationHelper.EXTRA_INNER_ACTIVITY_INTENT, intent);

        // A fresh token per call lets each receiver pick out its own result, since every pending
        // request listens for the same action.
        final String resultToken = UUID.randomUUID().toString();
        final Intent actualResultIntent = new Intent(ACTION_INNER_ACTIVITY_RESULT);
        // Limits delivery of the result broadcast to this app's own package.
        actualResultIntent.setPackage(getPackageName());
        actualResultIntent.putExtra(EXTRA_INNER_ACTIVITY_RESULT_TOKEN, resultToken);
        // We make this FLAG_ONE_SHOT to ensure that only one intent will be received with this set of data.
        final PendingIntent pi =
                PendingIntent.getBroadcast(getBaseContext(), resultToken.hashCode(), actualResultIntent,
                        PendingIntent.FLAG_ONE_SHOT);
        innerActivityIntent.putExtra(ActivityInvocationHelper.EXTRA_CALLBACK_INTENT, pi);

        // Registered before the helper activity starts, so a result cannot arrive before a
        // receiver is listening.
        registerReceiver(new BroadcastReceiver()
        {

            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Results for other requests are ignored and this receiver stays registered. It is
                // removed only when its own token arrives, so a request that never returns leaves
                // it registered.
                if (!resultToken.equals(intent.getStringExtra(EXTRA_INNER_ACTIVITY_RESULT_TOKEN)))
                {
                    return;
                }

                // Unregistered before the callback runs, so the callback fires at most once, even
                // if the callback throws.
                context.unregisterReceiver(this);

                // A missing result code is reported as RESULT_CANCELED. The requestCode passed
                // back is the caller's own, not the 0 used inside the helper.
                callback.onActivityResult(requestCode,
                        intent.getIntExtra(EXTRA_INNER_ACTIVITY_RESULT_CODE, Activity.RESULT_CANCELED),
                        (Intent)intent.getParcelableExtra(EXTRA_INNER_ACTIVITY_RESULT_DATA));

            }
        }, new IntentFilter(ACTION_INNER_ACTIVITY_RESULT));

        this.startActivity(innerActivityIntent);
    }

    /**
     * Starts the inner activity for a result and sends that result back through the callback
     * {@link PendingIntent}.
     * 
     * @see ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)
     * 
     */
    public static class ActivityInvocationHelper extends Activity
    {
        public static final String CLASS_NAME = ActivityInvocationHelper.class.getName();
        /**
         * The key used to get a parceled {@link Intent} that defines the activity to start for a
         * result.
         * 
         * @see ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)
         */
        public static final String EXTRA_INNER_ACTIVITY_INTENT = CLASS_NAME
                + ".EXTRA_INNER_ACTIVITY_INTENT";

        /**
         * The name used to get the callback {@link PendingIntent} created by
         * {@link ServiceUtilityContext#startActivityForResult(Intent, int, IActivityResultListener)}
         * . This callback is sent a result when {@link #onActivityResult(int, int, Intent)} is
         * invoked.
         */
        public static final String EXTRA_CALLBACK_INTENT = CLASS_NAME + ".EXTRA_CALLBACK_INTENT";
        private static final String TAG = CLASS_NAME;

        @Override
        protected void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            final Intent requestIntent = this.getIntent();

            final Intent innerActivitiyIntent =
                    (Intent)requestIntent.getParcelableExtra(EXTRA_INNER_ACTIVITY_INTENT);
            // 0 is only the helper's own request code. The caller's requestCode is kept by the
            // result receiver.
            startActivityForResult(innerActivitiyIntent, 0);
        }

        @Override
        protected void onActivityResult(final int requestCode, final int resultCode,
                final Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            // The callback comes from the launching intent, which still carries the extras set by
            // startActivityForResult.
            final Intent activityInvocationIntent = this.getIntent();

            final PendingIntent pendingIntentCallback =
                    (PendingIntent)activityInvocationIntent
                            .getParcelableExtra(EXTRA_CALLBACK_INTENT);

            final Intent returnDataIntent = new Intent();
            returnDataIntent.putExtra(EXTRA_INNER_ACTIVITY_RESULT_CODE, resultCode);
            returnDataIntent.putExtra(EXTRA_INNER_ACTIVITY_RESULT_DATA, data);

            try
            {
                // send merges returnDataIntent's extras into the broadcast, which keeps the token
                // from the PendingIntent. The receiver reads the result code from the extra, not
                // from this send argument.
                pendingIntentCallback.send(this, resultCode, returnDataIntent);
            }
            catch (final PendingIntent.CanceledException e)
            {
                MAPLog.e(TAG, "Failed to send activity result", e);
            }

            // Finishes whether or not the send succeeded, so the helper never outlives its inner
            // activity.
            finish();
        }
    }

}
