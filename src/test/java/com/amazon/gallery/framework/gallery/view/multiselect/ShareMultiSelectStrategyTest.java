/*
 * Runs MultiSelectOperator with ShareMultiSelectStrategy over five minimal MultiSelectable items:
 * two photos, a local video, a cloud video and one whose kind is NOT_ALLOWED. After each call the
 * enabled flags are read as one string in list order, so each assertion shows at a glance which
 * items remain selectable.
 */
package com.amazon.gallery.framework.gallery.view.multiselect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareMultiSelectStrategyTest {
    /**
     * Holds only its kind and an enabled flag that the operator switches through
     * enableMultiSelection and disableMultiSelection; it starts enabled.
     */
    private static final class Item implements MultiSelectable {
        final MultiSelectKind kind;
        boolean enabled = true;

        Item(MultiSelectKind kind) {
            this.kind = kind;
        }

        @Override
        public MultiSelectKind getKind() {
            return kind;
        }

        @Override
        public boolean isMultiSelectAllowed() {
            return enabled;
        }

        @Override
        public void enableMultiSelection() {
            enabled = true;
        }

        @Override
        public void disableMultiSelection() {
            enabled = false;
        }
    }

    private final Item photo = new Item(MultiSelectKind.PHOTO);
    private final Item otherPhoto = new Item(MultiSelectKind.PHOTO);
    private final Item localVideo = new Item(MultiSelectKind.LOCAL_VIDEO);
    private final Item cloudVideo = new Item(MultiSelectKind.CLOUD_VIDEO);
    private final Item notAllowed = new Item(MultiSelectKind.NOT_ALLOWED);
    private final List<Item> all = Arrays.asList(photo, otherPhoto, localVideo, cloudVideo, notAllowed);
    private final MultiSelectOperator operator = new MultiSelectOperator();

    /**
     * One character per item in the order of all, '+' for enabled and '-' for disabled; "++---"
     * means both photos stay selectable and the rest do not.
     */
    private String enabled() {
        StringBuilder flags = new StringBuilder();
        for (Item item : all) {
            flags.append(item.enabled ? '+' : '-');
        }
        return flags.toString();
    }

    @Test
    public void onlyItemsOfTheSelectedKindStaySelectable() {
        // At start only the NOT_ALLOWED item is off. Selecting one photo leaves only photos on; an
        // empty selection returns to the starting state; a cloud video turns off every other item,
        // both photos included.
        operator.startMultiSelection(new ShareMultiSelectStrategy(), all);
        assertEquals("++++-", enabled());

        operator.onSelectionChanged(Collections.singletonList(photo), all);
        assertEquals("++---", enabled());

        operator.onSelectionChanged(Collections.<Item>emptyList(), all);
        assertEquals("++++-", enabled());

        // A cloud video is shared alone.
        operator.onSelectionChanged(Collections.singletonList(cloudVideo), all);
        assertEquals("---+-", enabled());
    }

    /**
     * A selection that mixes a photo and a local video is expected to throw a RuntimeException
     * instead of being resolved.
     */
    @Test(expected = RuntimeException.class)
    public void aSelectionOfTwoKindsIsAProgrammingError() {
        operator.startMultiSelection(new ShareMultiSelectStrategy(), all);
        operator.onSelectionChanged(Arrays.asList(photo, localVideo), all);
    }
}
