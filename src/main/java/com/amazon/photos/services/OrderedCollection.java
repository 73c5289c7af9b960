/*
 * Keeps a playback order over the indices 0 to size-1, optionally shuffled, and steps forward or
 * backward through it with wrap-around. Changing the size or the shuffle setting rebuilds the
 * order from scratch and notifies the registered listener. getNext and getPrevious map the given
 * index to its position in the order and return the neighbouring index, or -1 when empty.
 */
package com.amazon.photos.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class OrderedCollection {
    private static final String TAG = OrderedCollection.class.getSimpleName();
    private ArrayList<Integer> collection = new ArrayList<Integer>();
    /**
     * Maps an index to its position in the shuffled order. Indices absent from it sit at their own
     * position, which also covers the unshuffled case where the map stays empty.
     */
    private Map<Integer, Integer> objectToPositionMap = new HashMap<Integer, Integer>();
    private boolean isShuffleActive = false;
    private int collectionSize = 0;
    private OrderedCollection.OnCollectionChangedListener onCollectionChangedListener;

    public OrderedCollection() {
    }

    public final synchronized void setOnCollectionChangedListener(OrderedCollection.OnCollectionChangedListener onCollectionChangedListener) {
        this.onCollectionChangedListener = onCollectionChangedListener;
    }

    public final synchronized int size() {
        return this.collectionSize;
    }

    private synchronized Integer getObjectAt(int position) {
        return this.collection.get(position);
    }

    public final synchronized void setCollectionSize(int collectionSize) {
        this.collectionSize = collectionSize;
        this.createNewSlideshowOrdering();
    }

    public final void setShuffleEnabled(boolean isShuffleActive) {
        this.isShuffleActive = isShuffleActive;
        this.createNewSlideshowOrdering();
    }

    /**
     * Refills the list with 0..size-1 in order before shuffling, and calls the listener only for a
     * nonzero size, so shrinking to zero clears the order without notification. The listener runs
     * while this object's lock is held.
     */
    private synchronized void createNewSlideshowOrdering() {
        this.collection.clear();
        this.objectToPositionMap.clear();
        if (this.collectionSize != 0) {
            for (int i = 0; i < this.collectionSize; ++i) {
                this.collection.add(i);
            }

            if (this.isShuffleActive) {
                this.shuffle();
            }

            if (this.onCollectionChangedListener != null) {
                this.onCollectionChangedListener.onCollectionChanged();
            }

        }
    }

    /**
     * Example: with size 3 unshuffled, getNext(2) gives position 3, which wraps to 0 and returns
     * 0. An index with no map entry is used as its own position, so getNext(-1) returns the first
     * element.
     */
    public final synchronized Integer getNext(Integer object) {
        if (this.collectionSize <= 0) {
            return -1;
        } else {
            int index = this.getCollectionPosition(object) + 1;
            if (index >= this.collectionSize) {
                index = 0;
            }

            return this.getObjectAt(index);
        }
    }

    public final synchronized Integer getPrevious(Integer object) {
        if (this.collectionSize == 0) {
            return -1;
        } else {
            // Wrapping to the last position covers a current position of 0. An out-of-range object
            // such as 10 with size 3 gives 9, which the check below catches and returns as -1.
            int index = this.getCollectionPosition(object) - 1;
            if (index < 0) {
                index = this.collectionSize - 1;
            }

            if (index >= this.collectionSize) {
                Logger.d(TAG, "next index is larger than collection size: %d out of %d", index, this.collectionSize);
                return -1;
            } else {
                return this.getObjectAt(index);
            }
        }
    }

    private synchronized Integer getCollectionPosition(Integer object) {
        return this.objectToPositionMap.containsKey(object) ? this.objectToPositionMap.get(object) : object;
    }

    private synchronized void shuffle() {
        this.objectToPositionMap.clear();
        Random rand = new Random();

        // Fisher–Yates shuffle from the end. Each swap records the new positions of both values,
        // so the map matches the list for every value that has moved, and unmoved values fall back
        // to their own index.
        for (int i = this.collection.size() - 1; i > 0; --i) {
            int j = rand.nextInt(i + 1);
            Integer toMove = this.collection.get(j);
            Integer toKeep = this.collection.set(i, toMove);
            this.collection.set(j, toKeep);
            this.objectToPositionMap.put(toMove, i);
            this.objectToPositionMap.put(toKeep, j);
        }

    }

    public interface OnCollectionChangedListener {
        void onCollectionChanged();
    }
}
