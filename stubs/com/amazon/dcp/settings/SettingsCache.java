// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves. The platform keeps a synced cache of its settings; this stand-in reads each value from the
// settings provider at SettingsContract.VALUES_CONTENT_URI, through the context given to
// setContext, and tells the listeners when the provider's values change. With no context or no
// provider, settings keep their defaults.
package com.amazon.dcp.settings;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsCache
{
	public interface IListener
	{
		void onCacheUpdated();
	}

	private static final SettingsCache INSTANCE = new SettingsCache();
	private static final String DEVICE_GLOBAL_NAMESPACE = "global";

	private static Context sContext;

	private final List<IListener> mListeners = new CopyOnWriteArrayList<IListener>();

	private SettingsCache()
	{
	}

	public static SettingsCache getInstance()
	{
		return INSTANCE;
	}

	public static synchronized void setContext(final Context context)
	{
		if (sContext != null)
		{
			return;
		}
		sContext = context.getApplicationContext();
		sContext.getContentResolver().registerContentObserver(SettingsContract.VALUES_CONTENT_URI, true,
				new ContentObserver(null)
				{
					@Override
					public void onChange(final boolean selfChange)
					{
						for (final IListener listener : INSTANCE.mListeners)
						{
							listener.onCacheUpdated();
						}
					}
				});
	}

	/**
	 * Values are read from the provider on each call, so there is no initial sync to wait for.
	 */
	public static void waitForInitialSync()
	{
	}

	public void addListener(final IListener listener)
	{
		mListeners.add(listener);
	}

	/**
	 * A key of the form "namespace/key" names its namespace; a bare key is looked up in the app's
	 * own namespace (its package name), or in the device's for DeviceGlobal. Returns null when the
	 * setting is not there.
	 */
	static String getValue(final SettingsNamespace namespace, final String key)
	{
		final Context context;
		synchronized (SettingsCache.class)
		{
			context = sContext;
		}
		if (context == null)
		{
			return null;
		}
		Uri uri = SettingsContract.VALUES_CONTENT_URI;
		if (!key.contains("/"))
		{
			uri = Uri.withAppendedPath(uri, namespace == SettingsNamespace.DeviceGlobal
					? DEVICE_GLOBAL_NAMESPACE : context.getPackageName());
		}
		for (final String segment : key.split("/"))
		{
			uri = Uri.withAppendedPath(uri, segment);
		}
		final Cursor cursor = context.getContentResolver().query(uri, new String[] { "value" }, null, null, null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}
}
