/*
 * Checks how the date parsers fill an item's creation dates from a one-row MatrixCursor, with the
 * default time zone fixed during each test and restored afterwards. The parse helper builds the
 * cursor from the given columns and values, so each test chooses which date columns exist.
 */
package com.amazon.gallery.framework.data.dao.sqlite.mediaitem;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import com.amazon.gallery.foundation.utils.date.DateUtils;
import com.amazon.gallery.framework.data.model.PhotoBeanImpl;
import com.amazon.gallery.framework.model.media.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MediaItemDateParserTest {

    private static final long TAKEN = 1500000000000L;
    /**
     * Captured at construction, before setUp changes it, so tearDown can restore the JVM-wide
     * default for later tests.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A zone with a non-zero offset, so the shifted and the raw taken time differ and the
        // assertions can tell them apart.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void aTakenDateIsShiftedToLocalTimeAndKeptRawAsUtcByTheDefaultParser() {
        MediaItem item = parse(new DefaultMediaItemDateParser(), new String[] {"datetaken", "date_modified"}, TAKEN, 7L);
        assertEquals(DateUtils.applyCurrentTimeZone(TAKEN), item.getDateCreatedMs());
        assertEquals(TAKEN, item.getDateCreatedUTCMs());

        item = parse(new PhotoMediaItemDateParser(), new String[] {"datetaken", "date_modified"}, TAKEN, 7L);
        // Unlike the default parser, the photo parser shifts the UTC field as well.
        assertEquals(DateUtils.applyCurrentTimeZone(TAKEN), item.getDateCreatedUTCMs());
    }

    @Test
    public void withoutATakenDateTheModifiedThenTheAddedDateInSecondsIsUsed() {
        MediaItem item = parse(new DefaultMediaItemDateParser(), new String[] {"datetaken", "date_modified"}, 0L, 7L);
        // A zero taken date falls back to date_modified, read as seconds: 7 becomes 7000 ms, with
        // no zone shift.
        assertEquals(7000, item.getDateCreatedMs());
        assertEquals(7000, item.getDateCreatedUTCMs());

        item = parse(new PhotoMediaItemDateParser(), new String[] {"date_added"}, 9L);
        assertEquals(9000, item.getDateCreatedMs());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRowWithNeitherModifiedNorAddedDateIsRefused() {
        parse(new PhotoMediaItemDateParser(), new String[] {"datetaken"}, TAKEN);
    }

    private static MediaItem parse(MediaItemDateParser parser, String[] columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(values);
        // A MatrixCursor starts before its first row, so it must be moved there before the parser
        // reads it.
        cursor.moveToFirst();
        MediaItem item = new PhotoBeanImpl();
        parser.setDateCreated(cursor, item);
        return item;
    }
}
