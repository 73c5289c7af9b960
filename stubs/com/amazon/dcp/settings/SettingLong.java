// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves: a long setting; a value that is missing or won't parse gives the default.
package com.amazon.dcp.settings;

import android.util.Log;

public final class SettingLong
{
	private static final String TAG = SettingLong.class.getName();

	private final SettingString mSetting;
	private final long mDefaultValue;

	public SettingLong(final String key, final long defaultValue)
	{
		mSetting = new SettingString(key, null);
		mDefaultValue = defaultValue;
	}

	public final long getValue()
	{
		final String rawValue = mSetting.getValue();
		if (rawValue == null)
		{
			return mDefaultValue;
		}
		try
		{
			return Long.parseLong(rawValue);
		}
		catch (final NumberFormatException e)
		{
			Log.w(TAG, String.format("%s='%s' won't parse as long. Using default value (%d) instead.", mSetting.mKey, rawValue, mDefaultValue));
			return mDefaultValue;
		}
	}
}
