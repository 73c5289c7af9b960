// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves: a string setting, read through SettingsCache, with a default for when it is not set.
package com.amazon.dcp.settings;

public final class SettingString
{
	final String mKey;
	private final SettingsNamespace mNamespace;
	private final String mDefaultValue;

	public SettingString(final String key, final String defaultValue)
	{
		this(SettingsNamespace.Default, key, defaultValue);
	}

	public SettingString(final SettingsNamespace namespace, final String key, final String defaultValue)
	{
		mNamespace = namespace;
		mKey = key;
		mDefaultValue = defaultValue;
	}

	public final String getValue()
	{
		final String value = SettingsCache.getValue(mNamespace, mKey);
		return value != null ? value : mDefaultValue;
	}
}
