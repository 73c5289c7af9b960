/*
 * Marks a month or year boundary in a time-sorted list and lazily builds its DividerDrawable from
 * textures supplied by a DividerTextureFactory. The first getDrawable call assembles the
 * sub-images and a text description. Every call after that reloads any texture reported as
 * unloaded, using the same small or large year texture chosen at build time.
 */
package com.amazon.gallery.framework.gallery;

import com.amazon.gallery.foundation.gfx.drawable.SourcedDrawable;
import com.amazon.gallery.framework.data.dao.MediaItemSortType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeDivider extends ListDivider {
    /**
     * Formats the month start as the full month name and year in US English, for MONTH and YEAR
     * dividers; NO_DATE dividers use fixed text instead.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);

    protected long time;
    protected final int month;
    protected final int year;

    protected final DividerType dividingType;
    protected final MediaItemSortType sortType;
    private SourcedDrawable monthDrawable;
    private SourcedDrawable yearDrawable;

    public enum DividerType {
        MONTH, YEAR, NO_DATE
    }

    public static final float[] YEAR_COLOR = new float[] {
            0.28627452f, 0.30980393f, 0.35686275f, 1.0f };

    public static final float[] MONTH_COLOR = new float[] {
            0.2627451f, 0.6f, 0.80784315f, 1.0f };

    /**
     * month goes straight into Calendar.set, so it follows Calendar's zero-based months (0 is
     * January). time is the first of that month at 00:00:00 in the default time zone.
     */
    public TimeDivider(int year, int month, DividerType dividingType, int groupIndex,
            MediaItemSortType sortType) {
        super(groupIndex);

        this.month = month;
        this.year = year;
        this.dividingType = dividingType;
        this.sortType = sortType;

        Calendar calendar = Calendar.getInstance();
        calendar.set(this.year, this.month, 1, 0, 0, 0);
        time = calendar.getTimeInMillis();
    }

    @Override
    public synchronized final DividerDrawable getDrawable(DividerTextureFactory dividerTextureCreator) {
        // Built once per instance under the instance lock; later calls only refresh textures.
        if (drawable == null) {
            drawable = new DividerDrawable();
            yearDrawable = new SourcedDrawable();
            yearDrawable.setScale(1, -1, 1);
            final float[] yearOffset;
            String largeDescription;
            if (dividingType == DividerType.NO_DATE) {
                dividerTextureCreator.setLargeYearTexture(year, this.yearDrawable);
                // NO_DATE shows only the large year texture, offset by half its own size.
                yearOffset = new float[] { yearDrawable.getWidth()/2f, yearDrawable.getHeight()/2f, 0.0f };
                largeDescription = "No date";
            } else {
                monthDrawable = new SourcedDrawable();
                monthDrawable.setScale(1, -1, 1);
                dividerTextureCreator.setMonthTexture(month, this.monthDrawable);
                // The offsets read the sub-drawable sizes, so each is computed after its texture
                // setter has run.
                drawable.addSubImage(this.monthDrawable, new float[] { monthDrawable.getWidth()/2f, 0.5f * this.monthDrawable.getHeight(), 0.0f });
                largeDescription = DATE_FORMAT.format(time);

                if (dividingType == DividerType.YEAR) {
                    dividerTextureCreator.setLargeYearTexture(year, this.yearDrawable);
                    // YEAR uses the large year texture, offset vertically by half the summed year
                    // and month heights.
                    yearOffset = new float[] { yearDrawable.getWidth()/2f, (yearDrawable.getHeight() + monthDrawable.getHeight()) / 2f, 0.0f };
                } else {
                    dividerTextureCreator.setSmallYearTexture(year, this.yearDrawable);
                    // MONTH uses the small year texture, shifted by the factory's smallYearXOffset
                    // and smallYearYOffset.
                    yearOffset = new float[] { yearDrawable.getWidth()/2f + dividerTextureCreator.smallYearXOffset, yearDrawable.getHeight()/2f - dividerTextureCreator.smallYearYOffset, 0.0f };
                }
            }
            drawable.addSubImage(this.yearDrawable, yearOffset);
            drawable.setDescription(largeDescription);
        }
        // The year reload repeats the build-time choice: the small texture for MONTH, and the
        // large one for YEAR and NO_DATE.
        if(yearDrawable.isTextureUnloaded()) {
            if (dividingType == DividerType.MONTH) {
                dividerTextureCreator.setSmallYearTexture(year, this.yearDrawable);
            } else {
                dividerTextureCreator.setLargeYearTexture(year, this.yearDrawable);
            }
        }
        // Checking the type first avoids the null monthDrawable of NO_DATE. MONTH and YEAR both
        // reload the month.
        if (dividingType != DividerType.NO_DATE && monthDrawable.isTextureUnloaded()) {
            dividerTextureCreator.setMonthTexture(month, this.monthDrawable);
        }
        return drawable;
    }
}
