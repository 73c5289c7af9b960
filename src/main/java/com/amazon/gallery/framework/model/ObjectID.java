/*
 * Immutable value type holding an id as two longs, which equals compares field by field. Its hash
 * and string forms are those of a java.util.UUID with the same bits, and parseString reads that
 * string back, so toString followed by parseString gives an equal id.
 */
package com.amazon.gallery.framework.model;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

/**
 * A 128-bit id. Cloud ids are the service's UUIDs; a local item or folder has 0 as its most
 * significant half and its media store id (or bucket id) as the least significant one.
 */
public final class ObjectID implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both halves are zero. getRoot returns this one shared instance, but equals compares bits, so
     * any new ObjectID(0, 0) equals it.
     */
    private static final ObjectID ROOT = new ObjectID(0L, 0L);

    private final long mostSignificantBits;
    private final long leastSignificantBits;

    public ObjectID(long mostSignificantBits, long leastSignificantBits) {
        this.mostSignificantBits = mostSignificantBits;
        this.leastSignificantBits = leastSignificantBits;
    }

    /**
     * The id of the collection that holds every cloud collection.
     */
    public static ObjectID getRoot() {
        return ROOT;
    }

    /**
     * The id the media store sync gives the device's camera folder: its bucket id, which the media
     * store makes from the folder's lower-cased path.
     */
    public static ObjectID getCameraRollTagId() {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The int hash is widened to long with its sign, so a negative hash gives a negative least
        // significant half while the most significant half stays 0.
        return new ObjectID(0L, camera.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
    }

    /**
     * Reads the form that toString writes; a malformed string throws IllegalArgumentException.
     */
    public static ObjectID parseString(String id) {
        UUID uuid = UUID.fromString(id);
        return new ObjectID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    public long getMostSignificantBits() {
        return mostSignificantBits;
    }

    public long getLeastSignificantBits() {
        return leastSignificantBits;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectID)) {
            return false;
        }
        ObjectID other = (ObjectID) o;
        return mostSignificantBits == other.mostSignificantBits && leastSignificantBits == other.leastSignificantBits;
    }

    @Override
    public int hashCode() {
        // Delegates to UUID so that ids equal under equals also hash alike.
        return new UUID(mostSignificantBits, leastSignificantBits).hashCode();
    }

    @Override
    public String toString() {
        return new UUID(mostSignificantBits, leastSignificantBits).toString();
    }
}
