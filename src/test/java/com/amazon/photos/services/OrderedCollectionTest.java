/*
 * Checks OrderedCollection's stepping. In plain order, getNext and getPrevious wrap at both ends.
 * In shuffled order, twenty getNext steps reach twenty distinct items, and getPrevious undoes each
 * step.
 */
package com.amazon.photos.services;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class OrderedCollectionTest {

    @Test
    public void nextAndPreviousWrapAround() {
        OrderedCollection collection = new OrderedCollection();
        collection.setCollectionSize(4);
        assertEquals(Integer.valueOf(1), collection.getNext(0));
        // Size 4 gives indexes 0 to 3, so stepping past 3 wraps to 0, and stepping back from 0
        // wraps to 3.
        assertEquals(Integer.valueOf(0), collection.getNext(3));
        assertEquals(Integer.valueOf(3), collection.getPrevious(0));
        assertEquals(Integer.valueOf(1), collection.getPrevious(2));
    }

    @Test
    public void shuffledOrderVisitsEveryItemOnceAndStepsBackTheSameWay() {
        OrderedCollection collection = new OrderedCollection();
        collection.setCollectionSize(20);
        collection.setShuffleEnabled(true);
        Set<Integer> seen = new HashSet<Integer>();
        Integer item = collection.getNext(-1);
        for (int i = 0; i < 20; i++) {
            seen.add(item);
            Integer next = collection.getNext(item);
            assertEquals(item, collection.getPrevious(next));
            item = next;
        }
        // Twenty distinct items in twenty steps means no item repeats before the shuffled order is
        // used up.
        assertEquals(20, seen.size());
    }
}
