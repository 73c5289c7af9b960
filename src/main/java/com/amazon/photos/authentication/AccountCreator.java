/*
 * Makes sure a Cloud Drive account exists. It first fetches the available terms of use in the
 * background, then requests account creation with the highest version string. Both requests go
 * through the shared NetworkExecutor. The caller's callback runs on every outcome, including an
 * empty list and each failure path, but it does not wait for the create request itself to finish.
 */
package com.amazon.photos.authentication;

import com.amazon.photos.Log;
import com.amazon.photos.model.TermsOfUse;
import com.amazon.photos.service.NetworkExecutor;
import com.amazon.photos.service.http.InvalidParameterException;
import com.amazon.photos.service.http.SennaClient;
import com.amazon.photos.service.http.TerminalException;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.TreeSet;

/**
 * Creates a Cloud Drive account for the user, if one does not already exist.
 */
public class AccountCreator {
    private static final String TAG = "AccountCreator";

    @NonNull
    private final SennaClient client;

    /**
     * Creates a new {@link AccountCreator} object using a specific {@link SennaClient}.
     * @param client The client to interface with Cloud Drive.
     */
    public AccountCreator(@NonNull final SennaClient client) {
        this.client = client;
    }

    /**
     * Creates an account if one does not already exist, accepting the latest terms of use version.
     * @param onComplete Callback for the completed request.
     */
    public void createAccountIfNecessary(final Runnable onComplete) {
        try {
            final NetworkExecutor instance = NetworkExecutor.getInstance();
            // The outer catch handles a TerminalException thrown while building or scheduling this
            // request; it logs the exception and still runs the callback.
            final SennaClient.SennaOperation<List<TermsOfUse>> termsOfUseOperation = client.getTermsOfUse();
            instance.executeBackground(termsOfUseOperation, new NetworkExecutor.ResultHandler<List<TermsOfUse>>() {
                public void onSuccess(final List<TermsOfUse> termsOfUse) {
                    if (termsOfUse == null || termsOfUse.isEmpty()) {
                        Log.w(TAG, "No terms of use returned. Can't create an account.");
                        complete(onComplete);
                        return;
                    }

                    // TreeSet sorts versions by String comparison and drops duplicates, so "9"
                    // sorts after "10", and two entries of "2" count once.
                    final TreeSet<String> sortedTouVersions = new TreeSet<>();
                    for (final TermsOfUse tou : termsOfUse) {
                        sortedTouVersions.add(tou.getVersion());
                    }

                    final String lastTouVersion = sortedTouVersions.last();
                    try {
                        // An InvalidParameterException from building the create request is logged
                        // as a likely existing account, and the callback still runs.
                        final SennaClient.SennaOperation<Void> createAccount = client.createAccount(lastTouVersion);
                        // Sent without a result handler, so its success or failure is not seen
                        // here; complete below runs as soon as the request is queued.
                        instance.executeBackground(createAccount);
                    } catch (final InvalidParameterException ipe) {
                        Log.i(TAG, "Failed to create new Cloud Drive account. Perhaps user already has an account.");
                    }
                    complete(onComplete);
                }

                public void onFailure(final TerminalException te) {
                    Log.i(TAG, "Failed to create new Cloud Drive account. Perhaps user already has an account.");
                    complete(onComplete);
                }
            });
        } catch (final TerminalException te) {
            Log.i(TAG, "Failed to create new Cloud Drive account. Perhaps user already has an account.");
            complete(onComplete);
        }
    }

    /**
     * Null-safe wrapper, so callers may pass no callback.
     */
    private static void complete(final Runnable onComplete) {
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
