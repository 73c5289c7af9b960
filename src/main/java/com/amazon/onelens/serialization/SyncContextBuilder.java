package com.amazon.onelens.serialization;

import com.amazon.adrive.setrec.KeyReceiver;
import com.amazon.adrive.setrec.SyncKey;
import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.IBFConfig;
import com.amazon.adrive.setrec.ibf.StrataEstimator;

/**
 * Builder pattern for {@link ClientSyncContext}. Minimal checking done. Building one via
 * {@link #buildClientContext} hands the IBF and estimator over to the context and resets this builder.
 * <pre><code>
 * new SyncContextBuilder(version)
 *     .addMedia(media)
 *     .addFolder(folder)
 *     .buildClientContext();
 * </code></pre>
 */
public final class SyncContextBuilder implements KeyReceiver, Cloneable {
    private ProtocolVersion version;
    private IBF localIBF;
    private StrataEstimator localEstimator;

    /**
     * Clones the {@link IBF} and {@link StrataEstimator} of this {@link SyncContextBuilder}, creating a new
     * SyncContextBuilder so that it can be modified without modifying the original context.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Deep-copies the sketches so that updates to the clone never reach this builder. Absent
        // ones stay null in the clone and are created on first use.
        final IBF clonedIBF = localIBF != null ? localIBF.clone() : null;
        final StrataEstimator clonedEstimator = localEstimator != null ? localEstimator.clone() : null;

        // The version is shared rather than copied, since enum constants are singletons.
        return new SyncContextBuilder(version, clonedIBF, clonedEstimator);
    }

    /**
     * Deprecated. Uses {@link ProtocolVersion#V1}.
     */
    @Deprecated
    public SyncContextBuilder() {
        this(ProtocolVersion.V1);
    }

    public SyncContextBuilder(final ProtocolVersion version) {
        this(version, null, null);
    }

    private SyncContextBuilder(final ProtocolVersion version, final IBF clonedIBF,
                               final StrataEstimator clonedEstimator) {
        this.version = version;
        this.localIBF = clonedIBF;
        this.localEstimator = clonedEstimator;
    }

    /**
     * Created on first use. The 4096 size must match the size used in buildClientContext.
     */
    private IBF getLocalIBF() {
        if (localIBF == null) {
            localIBF = new IBF(version.IBF_CONFIG, 4096);
        }
        return localIBF;
    }

    private StrataEstimator getLocalEstimator() {
        if (localEstimator == null) {
            localEstimator = new StrataEstimator(version.IBF_CONFIG);
        }
        return localEstimator;
    }

    /**
     * Adds all the {@link SyncKey}s in a {@link SyncObject} to both the {@link IBF} and {@link StrataEstimator} in
     * this SyncContextBuilder.
     */
    private <T extends SyncObject<T>> SyncContextBuilder addObject(final T object) {
        // keys is iterated twice, once per sketch, so fromObject must return a collection that can
        // be iterated more than once.
        final Iterable<SyncKey> keys = object.fromObject(version);

        final IBF localIBF = getLocalIBF();
        for (final SyncKey key : keys) {
            key.addTo(localIBF);
        }

        final StrataEstimator localEstimator = getLocalEstimator();
        for (final SyncKey key : keys) {
            key.addTo(localEstimator);
        }
        return this;
    }

    /**
     * Adds a {@link SyncFolder}.
     *
     * @see #addObject
     */
    public SyncContextBuilder addFolder(final SyncFolder folder) {
        return addObject(folder);
    }

    /**
     * Adds a {@link SyncMedia}.
     *
     * @see #addObject
     */
    public SyncContextBuilder addMedia(final SyncMedia media) {
        return addObject(media);
    }

    // KeyReceiver

    @Override
    public void addKey(final byte[] keyBytes) {
        // The IBF and estimator always receive the same key and count, which keeps the two in
        // step.
        getLocalIBF().update(keyBytes, 1);
        getLocalEstimator().update(keyBytes, 1);
    }

    @Override
    public void subtractKey(final byte[] keyBytes) {
        getLocalIBF().update(keyBytes, -1);
        getLocalEstimator().update(keyBytes, -1);
    }

    /**
     * Hands the current sketches to the context and nulls the fields, so later adds start fresh
     * sketches and never touch a context already built. With nothing added, empty sketches are
     * created from the version's config.
     */
    public ClientSyncContext buildClientContext() {
        final ProtocolVersion version = this.version;

        final IBF localIBF;
        if (this.localIBF != null) {
            // Transfer ownership of it
            localIBF = this.localIBF;
            this.localIBF = null;
        } else {
            final IBFConfig config = this.version.IBF_CONFIG;
            localIBF = new IBF(config, 4096);
        }
        final StrataEstimator localEstimator;
        if (this.localEstimator != null) {
            // Transfer ownership of it
            localEstimator = this.localEstimator;
            this.localEstimator = null;
        } else {
            final IBFConfig config = this.version.IBF_CONFIG;
            localEstimator = new StrataEstimator(config);
        }
        return new ClientSyncContext(version, localIBF, localEstimator);
    }

    /**
     * Only the IBF and estimator take part in hashCode and equals; the version does not.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;

        hashCode += localIBF != null ? localIBF.hashCode() : 0;
        hashCode += localEstimator != null ? localEstimator.hashCode() : 0;

        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final SyncContextBuilder other = (SyncContextBuilder) obj;

        return (localIBF != null ? localIBF.equals(other.localIBF) : other.localIBF == null) &&
                (localEstimator != null ? localEstimator.equals(other.localEstimator) : other.localEstimator == null);
    }
}
