package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.StrataEstimator;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * On the server side, this class manages all of the data and tracks all the state needed to
 * facilitate the delivery of the diff between two peers.  To service a {@link SyncRequest},
 * simply pass it to {@link #getResponse(SyncRequest)} to get the {@link SyncResponse} that needs to
 * be returned to the client.
 */
@DefaultAnnotation(NonNull.class)
public class ServerSyncContext {
    private final ProtocolVersion version;
    private final IBF ibf;
    private final StrataEstimator strataEstimator;

    /**
     * Constructs a new {@code ServerSyncContext} using the provided parameters.
     */
    ServerSyncContext(ProtocolVersion version, IBF ibf, StrataEstimator strataEstimator) {
        this.version = version;
        this.ibf = ibf;
        this.strataEstimator = strataEstimator;
    }

    /**
     * Returns the IBF for the database from which this {@code ServerSyncContext} was generated.
     */
    IBF getIBF() {
        return ibf;
    }

    /**
     * Returns the {@link StrataEstimator} for the database from which this {@code ServerSyncContext}
     * was generated.
     */
    StrataEstimator getStrataEstimator() {
        return strataEstimator;
    }

    /**
     * Generates a {@link SyncResponse} containing an IBF that's appropriate to the size constraints
     * specified in {@code request}.
     *
     * @see SyncRequest#getEstimatedIBFSize(StrataEstimator)
     */
    @Deprecated
    public SyncResponse getResponse(SyncRequest request) {
        // Kept only as a delegate, so the two entry points produce identical responses.
        return processRequest(request);
    }

    SyncResponse processRequest(SyncRequest request) {
        // The size comes from the request, either as an explicit size or as one estimated against
        // this server's strataEstimator.
        int size = request.getEstimatedIBFSize(strataEstimator);

        // Every call folds the full ibf to the requested size, so a retry at a larger size is
        // served from the same source IBF.
        return SyncResponse.withIBF(ibf.foldToSize(size));
    }

    /**
     * Convenience method wrapper around {@link #processRequest(SyncRequest)} that unmarshals
     * {@code bytes} to construct the {@link SyncRequest} and then <em>marshals</em> the resulting
     * response to return a single {@code byte[]} that can be transmitted directly to the client.
     *
     * @throws DataIntegrityException if {@code bytes} doesn't properly describe a {@link SyncRequest}
     */
    public byte[] processMarshalledRequest(byte[] bytes) {
        // version is used both to unmarshal the request and to marshal the response, so the client
        // must use the same ProtocolVersion.
        SyncRequest request = SyncRequest.unmarshal(version, bytes);
        SyncResponse response = processRequest(request);
        return response.marshal(version);
    }

    /**
     * Returns the {@link ProtocolVersion} that this {@code ServerSyncContext} was created with.
     */
    @NonNull
    public ProtocolVersion getVersion() {
        return version;
    }
}
