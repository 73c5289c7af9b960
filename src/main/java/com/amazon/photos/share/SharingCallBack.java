/*
 * A share has two outcomes: finishSharing with its ShareCode and a possibly null intent, or
 * sharingError with an ErrorCode.
 */
package com.amazon.photos.share;

import android.content.Intent;

import com.amazon.photos.provider.ErrorCode;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Told by the {@link ShareManager} how a share ended.
 */
public interface SharingCallBack {

    /**
     * The shared items are ready; the intent hands them to the target, or is null when there is
     * nothing to send.
     */
    void finishSharing(@NonNull ShareCode shareCode, @CheckForNull Intent shareIntent);

    /**
     * Reports a failed share by its ErrorCode.
     */
    void sharingError(@NonNull ErrorCode errorCode);
}
