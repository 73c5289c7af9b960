/*
 * Loads one texture on the GL thread. The work is skipped when the job is marked to bail or the
 * current priority says not to run; otherwise the texture source fills the resource and the result
 * decides the rest. A full texture is uploaded, placed in the shared library and sent to the
 * callbacks as final. A temporary texture is sent as not final and, like a missing one, leads to a
 * network refetch shared by jobs for the same key through the runner's two maps. On each normal
 * exit run calls clear, which drops the references the job holds.
 */
package com.amazon.gallery.foundation.gfx;

import android.util.Log;

import com.amazon.gallery.foundation.debug.TextureCallbackDebugInfo;
import com.amazon.gallery.foundation.debug.TextureCallbackDebugger;
import com.amazon.gallery.foundation.gfx.texture.TextureResource;
import com.amazon.gallery.foundation.gfx.texture.TextureSource;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class TextureAsyncJob implements GLThreadFactory.GLRunnable{
    private static final String TAG = TextureAsyncJob.class.getName();
    /**
     * Gives each job a sequence number starting at 1, stored as creationTime; a higher value means
     * a later job.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    final boolean preload;
    final int creationTime;

    private final TextureHashKey hashKey;
    private TextureSource textureSource;
    private TextureResource textureResource;
    private int desiredWidth, desiredHeight;
    /**
     * Guarded by this object's lock in attachCallback and notifyListeners; may start as null.
     */
    Set<TextureReadyCallback> callbacks;
    private TextureAsyncRunner runner;

    /**
     * run checks this only before any work starts, so setting it after fillTexture has begun does
     * not stop that run.
     */
    private boolean bail = false;
    private TextureLibrary textureLibrary;

    private TextureJobPriorityInterface loadTexturePriority;

    public TextureAsyncJob(TextureAsyncRunner runner,
            final TextureHashKey hashKey, TextureSource textureSource,
            TextureResource textureResource,
            TextureLibrary textureLibrary, int desiredWidth, int desiredHeight,
            TextureJobPriorityInterface loadTexturePriority, boolean preload,
            Set<TextureReadyCallback> callbacks) {
        this.textureSource = textureSource;
        this.textureResource = textureResource;
        this.textureLibrary = textureLibrary;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.runner = runner;
        this.hashKey = hashKey;
        this.loadTexturePriority = loadTexturePriority;
        this.preload = preload;
        this.callbacks = callbacks;
        this.creationTime = counter.incrementAndGet();
    }

    /**
     * Attaches the given callbacks.
     * <p>
     * This method and {@link #notifyListeners} are both synchronized so that
     * callbacks are not attached while listeners are being notified.
     * </p>
     *
     * @param callbacks the callbacks that should be notified when this job has
     *            been completed.
     */
    public final void attachCallback(Set<TextureReadyCallback> callbacks) {
        synchronized (this) {
            // With no set yet the given set is adopted as is, so later additions go into the
            // caller's set.
            if (this.callbacks == null) {
                this.callbacks = callbacks;
            } else {
                this.callbacks.addAll(callbacks);
            }
        }
    }

    private void notifyListeners(Texture texture, boolean success) {
        /*
         * We need to synchronize this method because it shouldn't interfere
         * with an attachCallback operation.
         */
        synchronized (this) {
            // Callbacks run while the lock is held, so attachCallback from another thread waits
            // until every callback returns.
            if (callbacks != null) {
                for (TextureReadyCallback callback : callbacks) {
                    callback.onTextureReady(texture, success);
                }
            }
        }
    }

    public final void setBail() {
        bail = true;
    }

    public final boolean isBailed() {
        return bail;
    }

    @Override
    public final void run(GL10 glUnused) {
        TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.ASYNC_LOADING_JOB_RUN);
        // A bailed job only leaves the runner and reports debug info; its callbacks get no
        // texture.
        if(bail) {
            runner.removeJob(hashKey, preload);
            TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.JOB_BAILED);
            clear();
            return;
        }

        // Asks the current priority whether this job, preload or full load, should still run; if
        // not it is marked bailed and dropped the same way.
        if(!loadTexturePriority.getPriority().shouldRun(preload)) {
            runner.removeJob(hashKey, preload);
            bail = true;
            // The debug reason is chosen only when the debugger is enabled.
            if (TextureCallbackDebugger.isEnabled()) {
                switch (loadTexturePriority.getPriority()) {
                    case PRELOAD:
                        TextureCallbackDebugger.notifyListeners(callbacks,
                                TextureCallbackDebugInfo.PRELOAD_JOB_DROP_DUE_TO_PRIORITY);
                        break;
                    case LOAD:
                        TextureCallbackDebugger.notifyListeners(callbacks,
                                TextureCallbackDebugInfo.LOAD_JOB_DROP_DUE_TO_PRIORITY);
                        break;
                    case NONE:
                        TextureCallbackDebugger.notifyListeners(callbacks,
                                TextureCallbackDebugInfo.NONE_LOAD_JOB_DROP_DUE_TO_PRIORITY);
                        break;
                }
            }
            clear();
            return;
        }

        try {
            final TextureSource.FillTextureResult result = textureSource.fillTexture(textureResource, desiredWidth, desiredHeight);
            switch (result.status) {
                // The job leaves the runner before the upload, and callbacks get the texture with
                // the final flag set.
                case OK:
                    runner.removeJob(hashKey, preload);
                    loadAndAddToLibrary(result.texture, true);
                    break;
                // The temporary texture is sent with the final flag false, then handling continues
                // into the refetch below.
                case TEMPORARY_TEXTURE:
                    loadAndAddToLibrary(result.texture, false);
                    // fall through
                case NO_TEXTURE:
                    runner.removeJob(hashKey, preload);

                   // Only start a refetch if none is already pending for this key
                   if(!runner.networkRequests.containsKey(hashKey)) {
                       runner.networkRequests.put(hashKey, preload);
                       // Later jobs for this key add their callbacks to this set while the refetch
                       // is pending.
                       final Set<TextureReadyCallback> refetchCallbacks = new CopyOnWriteArraySet<TextureReadyCallback>(callbacks);
                       runner.networkCallbacks.put(hashKey, refetchCallbacks);
                       final TextureHashKey finalHash = hashKey;
                       // Any ready or failed report removes both map entries for the key, so the
                       // next miss for it starts a new refetch.
                       refetchCallbacks.add(new TextureReadyCallback() {
                           @Override
                           public void onTextureReady(Texture tex, boolean isFinal) {
                               TextureLibrary.getInstance().getJobRunner().networkRequests.remove(finalHash);
                               TextureLibrary.getInstance().getJobRunner().networkCallbacks.remove(finalHash);
                           }

                           @Override
                           public void onTextureLoadFailed() {
                               TextureLibrary.getInstance().getJobRunner().networkRequests.remove(finalHash);
                               TextureLibrary.getInstance().getJobRunner().networkCallbacks.remove(finalHash);
                           }

                           @Override
                           public void onDebugInfo(TextureCallbackDebugInfo debugInfo) {

                           }
                       });
                       textureSource.refetchTextureData(textureResource, desiredWidth, desiredHeight, loadTexturePriority, refetchCallbacks);
                   } else {
                       // A refetch is already pending. A full load keeps it a full load, and this
                       // job's callbacks are told when it completes.
                       if (!preload) {
                           // Replaces a pending preload flag with false; a preload job never turns
                           // a full load back into a preload.
                           runner.networkRequests.put(hashKey, preload);
                       }
                       Set<TextureReadyCallback> pendingCallbacks = runner.networkCallbacks.get(hashKey);
                       // Null when no callback set is stored for the key; this job's callbacks are
                       // then not registered.
                       if (pendingCallbacks != null) {
                           pendingCallbacks.addAll(callbacks);
                       }
                   }

                   break;

                // Any other status neither removes the job from the runner nor notifies callbacks.
                default:
                    break;
            }
        } catch (FillTextureException e) {
            Log.e(TAG, "FillTextureException ", e);
            TextureCallbackDebugger.notifyListeners(callbacks, TextureCallbackDebugInfo.FILL_TEXTURE_EXCEPTION);
            // A failed fill is reported as the error texture with the final flag set.
            notifyListeners(GfxUtils.getErroredTexture(), true);
            runner.removeJob(hashKey, preload);
        }
        clear();
    }

    private void loadAndAddToLibrary(final Texture tex, boolean isBigTexture) {
        //original source texture has been successfully fetched, now load it into memory to draw
        tex.loadTexture();
        // The library key is built from the filled texture's own key and size, not from this job's
        // hashKey.
        final TextureHashKey key = new TextureHashKey(tex.key, tex.width, tex.height);
        Texture libraryTexture = textureLibrary.getTexture(key);
        Texture textToNotify = libraryTexture != null ? libraryTexture : tex;

        // Three outcomes: the library already had a texture (the new one is destroyed and the
        // library's is sent), the add succeeds (the new one is sent), or the add fails (the new
        // one is destroyed and the unloaded placeholder is sent).
        boolean addedToLibrary = false;

        // Add the texture only if the library has none for this key yet
        if (libraryTexture == null) {
            addedToLibrary = textureLibrary.addToLibrary(key, tex);
        }

        //If tex was not added to the library it is released; if the library has no texture for the key either,
        //we mark it as unloadable
        if(!addedToLibrary) {
            tex.destroyTexture();
            if(libraryTexture == null) {
                textToNotify = GfxUtils.getUnloadedTexture();
            }
        }

        notifyListeners(textToNotify, isBigTexture);
    }

    public final void clear() {
        // The final hashKey, sizes and flags are kept.
        textureSource = null;
        textureResource = null;
        textureLibrary = null;
        runner = null;
        callbacks = null;
        loadTexturePriority = null;
    }

    @Override
    public String toString() {
        String description = "TextureAsyncJob is cleared";
        // After clear, textureResource is null, and the resulting NullPointerException leaves the
        // cleared description in place.
        try {
            description = getClass().getSimpleName() + " k=" + textureResource.getTextureKey() + " dw="
                + desiredWidth + " dh=" + desiredHeight + " #: "
                + hashKey.hashCode();
        } catch (NullPointerException npe) {
            // fields have been cleared
        }
        return description;
    }
}
