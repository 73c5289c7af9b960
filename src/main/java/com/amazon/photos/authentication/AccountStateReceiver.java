package com.amazon.photos.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.dcp.sso.AmazonAccountManager;
import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.display.state.ViewState;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.SennaService;
import com.amazon.photos.service.http.AccountDetails;
import com.amazon.photos.service.http.Endpoint;
import com.amazon.photos.service.http.InvalidParameterException;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.TerminalException;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Broadcast Receiver to handle changes to the currently logged in dcp account. This will
 * clean out the in-memory caches and databases associated with the account and reset the UI to
 * the root album.
 */
public class AccountStateReceiver extends BroadcastReceiver {
    private static final String TAG = AccountStateReceiver.class.getSimpleName();

    private static final String COM_AMAZON_KINDLE_TABLET_DO_FTUE = "com.amazon.kindle.tablet.do_ftue";
    private static final String COM_AMAZON_KINDLE_TABLET_FTUE_FREE_FOR_ALL = "com.amazon.kindle.tablet.ftue_free_for_all";
    private static final Uri PHOTO_INTENT_URL = Uri.parse("amazon-ftue://com.amazon.kindle.tablet.ftue/photos");

    // Keep track if we've already run the FTUE sync - if we have then ignore the rest
    private static boolean firstTimeSyncExecuted = false;

    /**
     * Work runs on one worker thread per receiver instance, not on the thread that delivered the
     * broadcast. Intents handled by the same instance run one at a time, in arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Intent Received: " + intent.getAction());
                if ("com.amazon.dcp.sso.action.account.removed".equals(intent.getAction())) {
                    removeAccount(context);
                } else if ("com.amazon.dcp.sso.action.account.added".equals(intent.getAction())) {
                    initialAccountSetup();
                } else if (COM_AMAZON_KINDLE_TABLET_DO_FTUE.equals(intent.getAction())
                        && PHOTO_INTENT_URL.equals(intent.getData())) {
                    // Nothing to do for the photos-stream FTUE intent
                } else if (COM_AMAZON_KINDLE_TABLET_FTUE_FREE_FOR_ALL.equals(intent.getAction())) {
                    startFirstTimeSync(context);
                }
            }
        });
    }

    /**
     * Cleans out existing persistent storage, db caches, and login-specific user preferences.
     */
    private static void removeAccount(Context context) {
        Log.i(TAG, "Received account de-registered broadcast.");

        // Interrupt any ongoing network ops
        Log.i(TAG, "Resetting the Network executor");
        NetworkExecutor.getInstance().reset();

        // Free up memory and delete any stored images
        Log.i(TAG, "Clearing content manager cache.");
        GlobalScope.getInstance().createContentManager().clearCache();

        // Clear the shared files database
        Log.i(TAG, "Clearing Shared Files DB");
        GlobalScope.getInstance().createSharedImageStore().clear();

        // Tell the Senna client to throw away the old credentials and refresh them on next call
        Log.i(TAG, "Notifying SennaClient of account change.");
        GlobalScope.getInstance().createSennaClient().onAccountChanged();

        // Take a hammer to the local Metadata database
        Log.i(TAG, "Notifying MetadataDB of account change.");
        GlobalScope.getInstance().createCloudMetadataDB().onAccountChanged();

        // Reset to the default endpoint
        Log.i(TAG, "Resetting SennaClient to default endpoint.");
        GlobalScope.getInstance().createSennaClient().setEndpoint(new Endpoint());

        // reset sharedAlbum state
        GlobalScope.getInstance().createCMSClient().onAccountChanged();

        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, which is acceptable here
        // because this runs on the executor thread.
        SharedPreferences settings = context.getSharedPreferences("SharedPrefs", 0);
        settings.edit().remove("SavedState").commit();

        // Reset the UI so no foreign images are shown. This is only needed if the photos app is in front.
        final StateManager sm = GlobalScope.getInstance().createStateManager();
        boolean isActivityActive = GlobalScope.getInstance().isActivityVisible();
        // The UI is reset only when the state manager is initialized and the activity is visible;
        // otherwise no view state is touched.
        if (sm.isInitialized() && isActivityActive) {
            // Only reset when there is a current state showing cloud content
            final ViewState currentState = sm.getCurrentState();
            // A null current state, or a non-cloud data source, leaves the stack as it is.
            if (null != currentState && DataSource.CLOUD == sm.getDataSource()) {
                Log.i(TAG, "Resetting view to root album.");
                sm.resetStateStack();
            }
        }

        // Reset the tracking values for the FTUE flow
        firstTimeSyncExecuted = false;
    }

    /**
     * Runs the first-time setup for the current account, if there is one, and broadcasts its completion.
     * @param context - context from the BroadcastReceiver
     */
    public static void startFirstTimeSync(@NonNull Context context) {
        Log.i(TAG, "Received FTUE broadcast. - ");

        final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();

        // Without an account nothing runs and no completion broadcast is sent.
        boolean hasAccount = AmazonAccountManager.hasAmazonAccount(context);
        if (!hasAccount) {
            Log.i(TAG, "No Account - stopping");
            return;
        }

        // This runs either at once or only after the endpoint and account setup requests both
        // succeed. If either request fails, it never runs and no completion broadcast goes out.
        // The static flag limits the broadcast to once until removeAccount clears it.
        final Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                final Endpoint endpoint = sennaClient.getEndpoint();
                if (!firstTimeSyncExecuted) {
                    // The service is started only for an existing customer, but the completion
                    // broadcast is sent either way.
                    if (null != endpoint && endpoint.customerExists()) {
                        Log.i(TAG, "Pre-fetching Albums");
                        context.startService(new Intent(context, SennaService.class));
                    }

                    // Notify that the first-time setup is complete
                    final Intent i = new Intent("com.amazon.kindle.tablet.ftue_complete", PHOTO_INTENT_URL);
                    context.sendBroadcast(i);

                    firstTimeSyncExecuted = true;
                } else {
                    Log.i(TAG, "Already did a first-time sync - ignoring this request");
                }
            }
        };


        // Check if we need perform basic initialization first
        final Endpoint endpoint = sennaClient.getEndpoint();
        // Setup is needed when no endpoint is known yet or the known one reports no customer.
        if (null == endpoint || !endpoint.customerExists()) {
            initialAccountSetup(onComplete);
        } else {
            onComplete.run();
        }
    }

    private static void initialAccountSetup() {
        // The account-added path resets the CMS client first, then runs setup with no completion
        // callback.
        GlobalScope.getInstance().createCMSClient().onAccountChanged();
        initialAccountSetup(null);
    }

    private static void initialAccountSetup(@CheckForNull final Runnable onComplete) {
        Log.i(TAG, "Initial Account Setup - checkiing if needed");

        // The flag is static and shared by every receiver instance; only removeAccount sets it
        // back to false.
        if (firstTimeSyncExecuted) {
            Log.i(TAG, "Already did a first-time sync - ignoring this request before it starts");
            return;
        }

        Log.i(TAG, "Received account registered broadcast.");

        final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();

        final NetworkExecutor networkExecutor = NetworkExecutor.getInstance();

        // Interrupt any ongoing network ops
        Log.i(TAG, "Resetting the Network executor");
        // Unlike removeAccount, this interrupts in-flight operations before the credentials and
        // database are reset below.
        networkExecutor.resetWithInterrupt();

        // Tell the Senna client to throw away the old credentials and refresh them on next call
        Log.i(TAG, "Notifying SennaClient of account change.");
        sennaClient.onAccountChanged();

        // Reset the DB
        Log.i(TAG, "Notifying MetadataDB of account change.");
        GlobalScope.getInstance().createCloudMetadataDB().onAccountChanged();

        // Steps chain in order: fetch endpoint, store it, set up account, then run onComplete.
        // Each step starts only after the previous one succeeds; a failure stops the chain with a
        // log entry.
        getSennaEndpoint(onComplete);
    }

    private static void getSennaEndpoint(final Runnable onComplete) {
        final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();
        final NetworkExecutor networkExecutor = NetworkExecutor.getInstance();
        try {
            // Update the endpoint setting for this client
            final SennaClient.SennaOperation<Endpoint> setupAccountOperation = sennaClient.getEndpointSennaOperation();
            networkExecutor.executeBackground(setupAccountOperation, new NetworkExecutor.ResultHandler<Endpoint>() {
                public void onSuccess(final Endpoint endpoint) {
                    Log.i(TAG, "Received endpoint %s; customer exists: %s", endpoint.getEndpoint(),
                            endpoint.customerExists());

                    // The endpoint is stored before account setup is issued, so that request is
                    // made after the endpoint is known.
                    sennaClient.setEndpoint(endpoint);

                    setupSennaAccount(onComplete);
                }

                public void onFailure(final TerminalException te) {
                    Log.wx(TAG, "TerminalException while getting the customer's endpoint", te);
                }
            });
        } catch (final InvalidParameterException ipe) {
            Log.ex(TAG, "Shouldn't happen since getEndpoint has no parameters", ipe);
        }
    }

    private static void setupSennaAccount(final Runnable onComplete) {
        final SennaClient sennaClient = GlobalScope.getInstance().createSennaClient();
        final NetworkExecutor networkExecutor = NetworkExecutor.getInstance();
        try {
            final SennaClient.SennaOperation<AccountDetails> setupAccountOperation = sennaClient.setupAccount();
            networkExecutor.executeBackground(setupAccountOperation, new NetworkExecutor.ResultHandler<AccountDetails>() {
                public void onSuccess(final AccountDetails details) {
                    Log.i(TAG, "Received account details: %s", details);

                    // onComplete is null on the account-added path.
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }

                public void onFailure(final TerminalException te) {
                    Log.wx(TAG, "TerminalException while setting up customer's account", te);
                }
            });
        } catch (final InvalidParameterException ipe) {
            Log.ex(TAG, "Shouldn't happen since getEndpoint has no parameters", ipe);
        }
    }
}
