/*
 * Checks whether a string is missing or has no characters. A null value counts as empty and does
 * not throw.
 */
package com.DraroRa.Identity.Common;

public final class RequestValidationHelper
{
	private RequestValidationHelper()
	{
	}

	public static boolean isNullOrEmpty(final String value)
	{
		return value == null || value.length() == 0;
	}
}
