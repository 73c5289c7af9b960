// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves: an integer setting; a value that is missing or won't parse gives the default.
package com.amazon.dcp.settings;

import android.util.Log;

public final class SettingInteger
{
	private static final String TAG = SettingInteger.class.getName();

	private final SettingString mSetting;
	private final int mDefaultValue;

	public SettingInteger(final String key, final int defaultValue)
	{
		mSetting = new SettingString(key, null);
		mDefaultValue = defaultValue;
	}

	public final int getValue()
	{
		final String rawValue = mSetting.getValue();
		if (rawValue == null)
		{
			return mDefaultValue;
		}
		try
		{
			return Integer.parseInt(rawValue);
		}
		catch (final NumberFormatException e)
		{
			Log.w(TAG, String.format("%s='%s' won't parse as integer. Using default value (%d) instead.", mSetting.mKey, rawValue, mDefaultValue));
			return mDefaultValue;
		}
	}
}
