// Stand-in for the device platform's settings SDK (com.amazon.dcp.settings), which no registry
// serves: the address of the platform's settings provider, whose rows hold namespace, key and value.
package com.amazon.dcp.settings;

import android.net.Uri;

public final class SettingsContract
{
	public static final Uri VALUES_CONTENT_URI = Uri.parse("content://com.amazon.dcp.settings/values");

	private SettingsContract()
	{
	}
}
