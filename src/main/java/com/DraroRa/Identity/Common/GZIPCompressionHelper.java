package com.DraroRa.Identity.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GZIPCompressionHelper
{

	private GZIPCompressionHelper()
	{
	}

	/**
	 * Uses the GZIP algorithm to compress bytes.
	 * @param data byte array to compress
	 * @return compressed array
	 * @throws IOException
	 */
	public static byte[] compress(final byte[] data) throws IOException
	{
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try
		{
			// Even an empty array produces a non-empty result holding a GZIP header and trailer.
			gzip = new GZIPOutputStream(byteStream);
			gzip.write(data);
		}
		finally
		{
			if (gzip != null)
			{
				try
				{
					// Closing writes the remaining compressed data and the trailer. If it fails,
					// the error is only logged and the returned bytes may be incomplete.
					gzip.close();
				}
				catch (final IOException e)
				{
					Log.error(GZIPCompressionHelper.class.getSimpleName() + " :  Could not close the outputStream :" + e.getMessage());
				}
			}
		}

		return byteStream.toByteArray();
	}
}
