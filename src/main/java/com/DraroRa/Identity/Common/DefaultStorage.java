/*
 * Stands in as the storage when no other one is set, so DynamicConfiguration calls never hit a
 * null storage; it holds no state and nothing stored through it can be read back.
 */
package com.DraroRa.Identity.Common;

/**
 * Used by the DynamicConfiguration class when no DynamicConfigurationStorage has been set.
 * Reads return the given defaults and writes are ignored with a warning.
 */
public final class DefaultStorage extends DynamicConfigurationStorage
{
	@Override
	public final String getString(String key) { return null; }
	@Override
	public final int getNum(String key, int defaultValue) { return defaultValue; }
	@Override
	public final boolean getBool(String key, boolean defaultValue) { return defaultValue; }

	@Override
	public final void setString(String key, String value) 
	{
		Log.warn("setString: Ignore setting string with key %s because a valid dynamic configuration storage has not been set.", key);
	}

	@Override
	public final void setNum(String key, int value) 
	{
		Log.warn("setNum: Ignore setting num with key %s because a valid dynamic configuration storage has not been set.", key);
	}

	@Override
	public final void setBool(String key, boolean value) 
	{
		Log.warn("setBool: Ignore setting bool with key %s because a valid dynamic configuration storage has not been set.", key);
	}

	@Override
	public final void removeValue(String key) 
	{
		Log.warn("removeValue: Ignore removing key %s because a valid storage has not been set.", key);
	}

	@Override
	public final void clear() 
	{
		Log.warn("clear: Ignore clear storage because a valid storage has not been set.");
	}
}
