/*
 * Lets a texture job poll its requester's interest. getPriority is read when the job runs, and the
 * Priority methods decide from it whether to run the job and whether to turn downloaded data into
 * a texture.
 */
package com.amazon.gallery.foundation.gfx;

/**
 * Supplies the current priority of a texture request; a queued job reads it again when it runs.
 */
public interface TextureJobPriorityInterface {

    enum Priority {
        /** Needed now. */
        LOAD,
        /** Wanted soon. */
        PRELOAD,
        /** No longer wanted. */
        NONE;

        /**
         * Whether a queued job still runs at this priority. It runs while its requester wants the
         * texture at all, whether it was queued as a preload or not.
         */
        public boolean shouldRun(boolean preload) {
            return this != NONE;
        }

        /**
         * Whether data that finished downloading is still turned into a texture.
         */
        public boolean shouldLoadFromNetwork() {
            return this != NONE;
        }
    }

    /**
     * May return a different value on each call, since the requester's interest can change while a
     * job waits.
     */
    Priority getPriority();
}
