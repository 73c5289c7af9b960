// Stand-in for the outside SICS image-cache library (com.amazon.sics), which can't be had.
package com.amazon.sics;

import android.content.Context;

/** Makes cache settings. */
public final class SicsConfigs {

    private SicsConfigs() {
    }

    public static final class Builder {
        private final Context mContext;
        private final String mName;
        private final int mACacheSize;
        private final int mMaxWidth;
        private final int mMaxHeight;
        private SicsLogLevel mLogLevel;

        /**
         * @param diskCacheSize room for downloaded files; image files on the device need none
         * @param aCacheSize how many images the cache holds decoded at once
         * @param maxWidth the widest that images are decoded
         * @param maxHeight the highest that images are decoded
         */
        public Builder(final Context context, final String name, final int diskCacheSize, final int aCacheSize,
                final int maxWidth, final int maxHeight) {
            mContext = context;
            mName = name;
            mACacheSize = aCacheSize;
            mMaxWidth = maxWidth;
            mMaxHeight = maxHeight;
        }

        /** See {@link ISicsThreadingModel}. */
        public Builder setThreadingModel(final ISicsThreadingModel threadingModel) {
            return this;
        }

        public Builder setLogLevel(final SicsLogLevel logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public ISicsConfig build() {
            return new Config(this);
        }
    }

    static final class Config implements ISicsConfig {
        final Context mContext;
        final String mName;
        final int mACacheSize;
        final int mMaxWidth;
        final int mMaxHeight;
        final SicsLogLevel mLogLevel;

        Config(final Builder builder) {
            mContext = builder.mContext;
            mName = builder.mName;
            mACacheSize = builder.mACacheSize;
            mMaxWidth = builder.mMaxWidth;
            mMaxHeight = builder.mMaxHeight;
            mLogLevel = builder.mLogLevel;
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public int getACacheSize() {
            return mACacheSize;
        }
    }
}
