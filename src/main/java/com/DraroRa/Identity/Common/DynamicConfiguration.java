package com.DraroRa.Identity.Common;

public final class DynamicConfiguration
{
	public static final int DEFAULT_DEVICE_CONFIG_SYNC_PERIOD_SEC = 30;

	private static final DefaultStorage DEFAULT_STORAGE = new DefaultStorage();
	private static DynamicConfigurationStorage sStorage = DEFAULT_STORAGE;

	/**
	 * Passing null restores DEFAULT_STORAGE, so sStorage is never null.
	 */
	public static void setStorage(final DynamicConfigurationStorage storage)
	{
		if (storage == null) 
			sStorage = DEFAULT_STORAGE;
		else 
			sStorage = storage;

	}

	/**
	 * @param keyword The keyword for the type of value.
	 * @param defaultValue The default value.
	 * @return The config string value or the default value if no config string
	 * value is specified.
	 */
	public static String getString(String keyword, String defaultValue) 
	{
		// Only null counts as missing. An empty string from storage is returned, not the default.
		String value = sStorage.getString(keyword);
		if (value != null) 
		{
			return value;
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Every keyword falls back to 30 when storage has no value.
	 */
	public static int getInt(String keyword)
	{
		return sStorage.getNum(keyword, DEFAULT_DEVICE_CONFIG_SYNC_PERIOD_SEC);
	}
}
