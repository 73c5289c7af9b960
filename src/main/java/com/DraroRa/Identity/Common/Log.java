/*
 * Formats warning and error messages and writes them to the Android log under one shared tag. Both
 * levels go through the private format helper, which calls String.format only when arguments are
 * given.
 */
package com.DraroRa.Identity.Common;

/**
 * Logging for the dynamic configuration classes. A message is formatted only when arguments are
 * given, so a message holding '%' and no arguments is logged as it stands.
 */
public final class Log
{
	private static final String TAG = "IdentityCommon";

	private Log()
	{
	}

	public static void warn(final String format, final Object... args)
	{
		android.util.Log.w(TAG, format(format, args));
	}

	public static void error(final String format, final Object... args)
	{
		android.util.Log.e(TAG, format(format, args));
	}

	private static String format(final String format, final Object... args)
	{
		return args.length == 0 ? format : String.format(format, args);
	}
}
