/*
 * Sets out the read, write and remove operations a concrete storage must supply, and turns text
 * config messages into writes on that storage. processDynamicConfigMessage splits the text into
 * lines and each line at its first '='. addDynamicConfigKeyValue checks each pair with
 * isValidKeyValue and fills a temporary DynamicConfigKeyValueStore. The accepted pairs are then
 * read back by index through getKey and getValue and passed to the subclass's setString in input
 * order. setGlobalStorage installs a storage in DynamicConfiguration.
 */
package com.DraroRa.Identity.Common;

/**
 * Provides a means to persist/access configuration from any storage source.
 */
public abstract class DynamicConfigurationStorage 
{	
	/**
	 * Passing null puts the shared DefaultStorage back in place.
	 */
	public static void setGlobalStorage(final DynamicConfigurationStorage storage)
	{
		DynamicConfiguration.setStorage(storage);
	}
	
	public abstract String getString(final String key);
	public abstract int getNum(final String key, int defaultValue);
	public abstract boolean getBool(final String key, boolean defaultValue);

	public abstract void setString(final String key, final String value);
	public abstract void setNum(final String key, final int value);
	public abstract void setBool(final String key, final boolean value);

	public abstract void removeValue(final String key);
	public abstract void clear();
	
	/**
	 * Parses "key=value" lines and stores each valid entry as a string.
	 */
	public boolean processDynamicConfigMessage(String config)
	{
		new DynamicConfigParser();
		DynamicConfigKeyValueStore store = new DynamicConfigKeyValueStore();

		// A null message yields no lines, so nothing is written and the method still returns true.
		String[] configLines = config == null ? null : config.split("\n");

		if (configLines != null) 
		{
			for (String configLine : configLines) 
			{
				// Blank lines are skipped: "a=1\n\nb=2" splits into "a=1", "" and "b=2".
				if (!configLine.equals("")) 
				{
					// Only the first '=' separates the key, so "url=a=b" gives key "url" and value
					// "a=b", while "=x" gives an empty key that is rejected later.
					int equalsToken = configLine.indexOf("=");
					boolean isValidKeyValueString = (equalsToken != -1);
					if (isValidKeyValueString) 
					{
						String key = configLine.substring(0, equalsToken);
						String value = configLine.substring(equalsToken + 1);
						boolean bAdded = addDynamicConfigKeyValue(key, value, store);
						if (!bAdded) 
						{
							Log.warn("parse: key:'%s' and value:'%s' could not be added.", key, value);
						}
					} 
					else 
					{
						Log.warn("parse: Cannot add '%s'. Does not have a clear key/value seperation.", configLine);
					}
				}
			}
		}

		// Writes start only after the whole message is parsed, so a duplicate key keeps its first
		// value, e.g. "k=1\nk=2" stores "1".
		for (long i=0; i<getNumKeys(store); ++i) 
		{
			String key = getKey(i, store);
			String value = getValue(i, store);
			setString(key, value);
		}

		// Rejected lines are only logged and never change this result.
		return true;
	}
	
	static boolean addDynamicConfigKeyValue(String key, String value, DynamicConfigKeyValueStore outStore) 
	{
		boolean bSuccess;

		if (!isValidKeyValue(key, value, outStore)) 
		{
			Log.error("addDynamicConfigKeyValue: Could not add entry because it was invalid.");
			bSuccess = false;
		} 
		else 
		{
			// The list and the map are updated together, so the key at each index has its value in
			// the map.
			outStore.mKeys.add(key);
			outStore.mKeyValueLookup.put(key, value);
			bSuccess = true;
		}

		return bSuccess;
	}

	static long getNumKeys(DynamicConfigKeyValueStore store) 
	{ 
		return store.getNumKeys(); 
	}

	static String getKey(long index, DynamicConfigKeyValueStore store) 
	{
		String key;
		if (index >= getNumKeys(store)) 
		{
			Log.error("getKey: index out of range");
			key = null;
		} 
		else 
		{
			key = store.mKeys.get((int)index);
		}

		return key;
	}

	static String getValue(long index, DynamicConfigKeyValueStore store) 
	{
		String value;
		if (index >= getNumKeys(store)) 
		{
			Log.error("getValue: index out of range");
			value = null;
		} 
		else 
		{
			// The value is found through the key stored at that index.
			String key = store.mKeys.get((int)index);
			value = store.mKeyValueLookup.get(key);
		}

		return value;
	}

	private	static boolean isValidKeyValue(final String key, final String value, final DynamicConfigKeyValueStore store) 
	{
		boolean bIsValid;
		if (RequestValidationHelper.isNullOrEmpty(key)) 
		{
			bIsValid = false;
			Log.warn("isValidKeyValue: Key/Value combination was invalid. Key was null or empty");
		} 
		else if (value == null) 
		{
			bIsValid = false;
			Log.warn("isValidKeyValue: Key/Value combination was invalid. Value was null");
		} 
		else 
		{
			// Values are never null at this point, so a null lookup means the key has not been
			// added yet.
			String storedValue = store.mKeyValueLookup.get(key);
			bIsValid =  (storedValue == null);
			if (!bIsValid) 
			{
				Log.warn("isValidKeyValue: Key/Value combination was invalid. The key was already added.");
			}
		}

		return bIsValid;
	}
}
