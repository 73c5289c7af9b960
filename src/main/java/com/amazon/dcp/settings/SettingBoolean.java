/*
 * Reads a string setting whose own default is null and turns its text into a boolean. A missing
 * value gives the constructor's default, and so does unrecognized text, which also logs a warning.
 */
package com.amazon.dcp.settings;

import android.util.Log;

public final class SettingBoolean 
{
	private static final String TAG = SettingBoolean.class.getName();
	
	private final SettingString mSetting;
	private final boolean mDefaultValue;
	
	public SettingBoolean(final String key, final boolean defaultValue)
	{
		mSetting = new SettingString(key, null);
		mDefaultValue = defaultValue;
	}
	
	public final boolean getValue()
	{
		boolean value = mDefaultValue;
		
		final String rawValue = mSetting.getValue();
		
		if (rawValue == null)
		{
			// leave as default
		}
		else if ("true".equalsIgnoreCase(rawValue))
		{
			value = true;
		}
		else if ("false".equalsIgnoreCase(rawValue))
		{
			value = false;
		}
		else
		{
			Log.w(TAG, String.format("%s='%s' won't parse as boolean. Using default value (%s) instead.", mSetting.mKey, rawValue, Boolean.toString(mDefaultValue))); 
		}
		
		return value;
	}
}
