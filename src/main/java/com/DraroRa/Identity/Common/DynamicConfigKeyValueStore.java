/*
 * Holds the entries parsed from one config message: the map answers lookups and the list keeps
 * insertion order for reads by index.
 */
package com.DraroRa.Identity.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DynamicConfigKeyValueStore
{
	final Map<String,String> mKeyValueLookup;
	final List<String> mKeys;
	
	DynamicConfigKeyValueStore() 
	{
		mKeyValueLookup = new HashMap<String,String>();
		mKeys = new ArrayList<String>();
	}
	
	public final long getNumKeys() { return mKeys.size(); }
}
