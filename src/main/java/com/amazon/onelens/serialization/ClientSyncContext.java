package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.SyncKey;
import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.StrataEstimator;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * On the client side, this class manages all of the data and tracks all the state needed to
 * facilitate a single round of synchronizing with a {@link ServerSyncContext}.  Each round of
 * synchronization starts by sending a {@link SyncRequest} (using {@link #getNextRequest()}) and
 * processing the {@link SyncResponse} that results (via {@link #processResponse(SyncResponse)}).
 * This pattern repeats until {@link #isSyncDone()} indicates that all the necessary differences
 * have been identified.
 */
public class ClientSyncContext {
    /**
     * The lifecycle runs from INIT to either SUCCEEDED or FAILED, and may pass through RETRYING
     * any number of times in between. Once a state with isDone set is reached, it is never left.
     */
    private enum State {
        /**
         * The initial state, used directly after creating a {@code ClientSyncContext} instance.
         */
        INIT(false),
        /**
         * The state after receiving an IBF from the server that doesn't have enough capacity to
         * extract every difference between the two peers, but after computing new size constraints
         * based on last attempt's {@link StrataEstimator}.
         */
        RETRYING(false),
        /**
         * The state after receiving an IBF from the server that was large enough to completely
         * identify every difference between the two peers.
         */
        SUCCEEDED(true),
        /**
         * The state after failing to identify the differences between the two peers for any reason.
         */
        FAILED(true);

        /**
         * When this is true, getNextRequest and processResponse throw IllegalStateException.
         * SUCCEEDED and FAILED are the only states that set it.
         */
        public final boolean isDone;

        State(boolean isDone) {
            this.isDone = isDone;
        }
    }

    @NonNull
    private final ProtocolVersion version;
    @NonNull
    private final IBF localIBF;
    @NonNull
    private final StrataEstimator localEstimator;
    @NonNull
    private State state;

    /**
     * Constructs a new {@code ClientSyncContext} using the provided parameters.
     */
    ClientSyncContext(@NonNull ProtocolVersion version, @NonNull IBF localIBF,
                      @NonNull StrataEstimator localEstimator) {
        this.version = version;
        this.localIBF = localIBF;
        this.localEstimator = localEstimator;
        // The first request is sized from localEstimator. minSize is only read in RETRYING, and it
        // stays 0 until a response fails to unravel.
        state = State.INIT;
    }

    /**
     * Returns {@code true} if all state changes from the server have been identified and all that
     * remains is to apply the changes to the local data store; returns {@code false} otherwise.
     *
     * @deprecated Use {@link #isProtocolDone()} instead.
     */
    @Deprecated
    public boolean isSyncDone() {
        return isProtocolDone();
    }

    /**
     * Returns {@code true} if this {@code ClientSyncContext} has reached the end of its lifecycle
     * in coordinating a round of getting state changes from the server. No more requests are
     * expected if this method returns {@code true}.
     */
    public boolean isProtocolDone() {
        return state.isDone;
    }

    /**
     * Minimum size (in buckets) to request from the server when retrying.
     */
    private int minSize;

    /**
     * Generates and returns the {@link SyncRequest} that needs to be sent to the server to continue
     * the synchronization process.  If the round will be complete after sending the resulting
     * request (i.e. {@link #isSyncDone()} would return {@code true}), then the returned request is
     * merely a formality and {@link #applyDifference(PhotoDatabase)} should be invoked instead.
     *
     * @throws IllegalStateException if {@link #isSyncDone()} returns {@code true}
     */
    @NonNull
    public SyncRequest getNextRequest() {
        if (state.isDone) {
            throw new IllegalStateException("No more requests to send");
        }
        // A retry asks for the explicit doubled size, not another estimate. Re-estimating would
        // likely return the same size that just failed.
        return state == State.RETRYING
                ? SyncRequest.fromExplicitSize(minSize)
                : SyncRequest.fromEstimator(localEstimator);
    }

    /**
     * Generates the binary form of {@link #getNextRequest()}.
     */
    @NonNull
    public byte[] getNextMarshalledRequest() {
        return getNextRequest().marshal(version);
    }

    /**
     * The maximum IBF size that we're willing to support in incremental sync. If exceeded, sync
     * will fail.
     */
    private static final int MAX_IBF_SIZE_BYTES = 4096;

    /**
     * Sets FAILED before throwing, so any later getNextRequest or processResponse call on this
     * context throws IllegalStateException. A size equal to the limit is accepted.
     */
    private void validateIBFSize(int ibfSize) throws DifferenceTooLargeException {
        if (ibfSize > MAX_IBF_SIZE_BYTES) {
            state = State.FAILED;
            throw new DifferenceTooLargeException(
                    "Delta too large for incremental sync"
            );
        }
    }

    /**
     * The multiplier used to determine the next request size when the IBF difference does not span
     * the full size used in an unsuccessful attempt.
     *
     * <p>A value of 2 provides exponential growth while keeping the lower bound based on the
     * estimator small (which helps reduce the total number of requests required to retrieve all of
     * the changes).
     */
    static final int SIZE_RETRY_MULTIPLE = 2;

    /**
     * Processes the provided response from the server, which fully determines the changes that
     * need to be applied to the local data store to bring it into sync with the server.  After
     * invoking this method, {@link #isSyncDone()} will specify whether or not the round is
     * complete.
     *
     * @throws IllegalStateException      if {@link #isSyncDone()} returns {@code true}
     * @throws DifferenceTooLargeException if the un-resolved delta is too large for incremental
     *                                    sync to proceed
     */
    public void processResponse(@NonNull SyncResponse response) throws DifferenceTooLargeException {
        if (state.isDone) {
            throw new IllegalStateException("No more responses expected");
        }
        IBF remoteIBF = response.getIBF();
        int remoteSize = remoteIBF.size();
        // Checked before folding and differencing, so an oversized response fails the context
        // without doing that work.
        validateIBFSize(remoteSize);

        // Fold the localIBF (which should always be of the same size as the remoteIBF)
        IBF foldedLocalIBF = localIBF.foldToSize(remoteSize);

        // Compute the difference and try to unravel it
        IBF differentialIBF = remoteIBF.difference(foldedLocalIBF);
        // The emptiness test below runs on differentialIBF after unravelToKeys. It decides
        // success, so it must stay after this call.
        IBF.Difference diff = differentialIBF.unravelToKeys();

        if (differentialIBF.isEmpty()) {
            // We've successfully identified the complete delta
            state = State.SUCCEEDED;
            // diff is assigned only here. It stays null in every other state, which is why
            // applyDifference demands SUCCEEDED.
            this.diff = diff;
        } else {
            // Details about the delta needs to be gathered in a follow-up request/response
            state = State.RETRYING;
            // Sizes double on each failed attempt. For example, a response of 64 that doesn't
            // unravel leads to a request for 128. A response of 2048 gives 4096, which is still
            // accepted, while 4096 gives 8192 and fails below.
            minSize = remoteSize * SIZE_RETRY_MULTIPLE;

            // Checked now, so the context turns FAILED at this point instead of sending a request
            // for a size whose response would be rejected.
            validateIBFSize(minSize);
        }
    }

    /**
     * Convenience method that unmarshals {@code bytes} to construct the {@link SyncResponse} passed to
     * {@link #processResponse(SyncResponse)}.
     *
     * @throws IllegalStateException      if {@link #isSyncDone()} returns {@code true}
     * @throws DataIntegrityException     if {@code bytes} doesn't properly describe an
     *                                    {@link SyncResponse}
     * @throws DifferenceTooLargeException if delta too large for incremental sync to proceed
     */
    public void processMarshalledResponse(@NonNull byte[] bytes) throws DifferenceTooLargeException {
        // Uses the same version that getNextMarshalledRequest marshals with, so both sides must
        // agree on the ProtocolVersion.
        SyncResponse response = SyncResponse.unmarshal(version, bytes);
        processResponse(response);
    }

    /**
     * Null until processResponse reaches SUCCEEDED.
     */
    private IBF.Difference diff;

    /**
     * True when the key's field id, under this version's triple encoding, is one of the fields in
     * fieldMask.
     */
    private boolean keyMatches(long fieldMask, SyncKey key) {
        return SyncField.testFieldMask(fieldMask, version.TRIPLE_ENCODING.getFieldId(key));
    }

    /**
     * Stops at the first match. An empty iterable gives false.
     */
    private boolean keysMatch(long fieldMask, Iterable<SyncKey> keys) {
        for (SyncKey key : keys) {
            if (keyMatches(fieldMask, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the keys added to and removed from a single object of the given {@code type} to the
     * local database, recording the object in {@code conflicts} if that isn't possible.
     *
     * @param <T> type corresponding to {@code type}
     * @see #applyDifference(PhotoDatabase)
     */
    <T extends SyncObject> void updateTypedObject(
            UUID objectId, PhotoDatabase db, SyncObjectType<T> type,
            Iterable<SyncKey> keysAdded, Iterable<SyncKey> keysRemoved, HashSet<UUID> conflicts) {

        long fieldMask = type.getFieldMask();
        // When neither list has a key for this type, the database is never queried and nothing is
        // recorded for this object.
        if (!keysMatch(fieldMask, keysAdded) && !keysMatch(fieldMask, keysRemoved)) {
            // This type isn't enabled for the protocol version in use or is irrelevant to this
            // update.
            return;
        }

        // There are new keys for this object, so first query it from the local database...
        T oldValue = type.getObject(db, objectId);
        HashSet<SyncKey> keys;
        if (oldValue != null) {
            // But only if an object is present - don't ever create a new SyncObject instance if it
            // isn't present and later go to propagate it back to the local database!
            keys = new HashSet<>(type.fromObject(version, oldValue));
        } else {
            // With no local object, the update starts from only the added keys of this type.
            keys = new HashSet<>();
        }

        // Assemble the updated SyncKeys for this object based on the diff and any explicit local state
        for (SyncKey key : keysAdded) {
            // Only add the keys for this object type
            if (keyMatches(fieldMask, key)) {
                keys.add(key);
            }
        }
        // Removals run after additions, so a key that appears in both lists ends up absent. The
        // first unmatched removal stops this object's update, leaving the database untouched for
        // this type.
        for (SyncKey key : keysRemoved) {
            // A removed key of this type that isn't present locally is a conflict
            if (keyMatches(fieldMask, key) && !keys.remove(key)) {
                conflicts.add(objectId);
                return;
            }
        }

        // Materialize the updated SyncObject using the refreshed SyncKeys set
        T newValue;
        try {
            // When no keys remain, null is passed as the new value instead of building an object.
            newValue = keys.isEmpty() ? null : type.toObject(version, objectId, keys);
        } catch (DataIntegrityException e) {
            // The updated SyncKeys for this object aren't actually valid - for example, the required
            // fields of the object are missing or multiple operations were supposed to have updated
            // the same singleton key and instead conflict. Since it's impossible to apply these keys
            // back to the local database, move on to the next object.
            conflicts.add(objectId);
            return;
        }

        // Receives both the old value (possibly null) and the new value (possibly null).
        type.updateObject(db, objectId, oldValue, newValue);
    }

    /**
     * Invoked once the complete difference has been generated to actually perform the necessary
     * updates on the local store, returning {@code true} if the entire {@link #diff} was applied
     * successfully or {@code false} otherwise.
     *
     * @throws IllegalStateException if {@link #isSyncDone()} returns {@code false}
     */
    public boolean applyDifference(@NonNull final PhotoDatabase db) {
        // FAILED, INIT and RETRYING all throw here, because diff is only set on SUCCEEDED.
        if (state != State.SUCCEEDED) {
            throw new IllegalStateException("Complete delta hasn't been received");
        }

        final HashSet<UUID> conflicts = new HashSet<>();
        // Each object is offered to both the photo and the folder type. A conflict in one type
        // does not stop the other type, or the rest of the diff, from being applied.
        SyncHelpers.applyDifference(version.TRIPLE_ENCODING, new SyncHelpers.ObjectStore() {
            @Override
            public void updateObject(UUID objectId, Iterable<SyncKey> objKeysAdded,
                                     Iterable<SyncKey> objKeysRemoved) {
                updateTypedObject(objectId, db, SyncPhoto.TYPE, objKeysAdded, objKeysRemoved, conflicts);
                updateTypedObject(objectId, db, SyncFolder.TYPE, objKeysAdded, objKeysRemoved, conflicts);
            }
        }, diff.keysAdded, diff.keysRemoved);

        // False if any object conflicted, even though every non-conflicting update has already
        // been written.
        return conflicts.isEmpty();
    }
}
