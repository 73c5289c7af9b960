package com.amazon.identity.auth.device.framework;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.identity.auth.device.utils.SecurityHelpers;

/**
 * Wraps a real {@link ContentResolver} and checks that the provider behind each {@link Uri} is
 * owned by Amazon before passing the call on to the real {@link ContentResolver}.
 * 
 */
public class SecureContentResolver
{
    /**
     * The real {@link ContentResolver}, which is called by this class after the {@link Uri} has
     * been checked to be owned by Amazon.
     */
    private final ContentResolver mContentResolver;

    /**
     * The {@link Context} used to determine if a content provider is owned by Amazon.
     */
    private final Context mContext;

    /**
     * Creates a {@link SecureContentResolver} based on the supplied {@link Context}. This
     * constructor calls {@link Context#getContentResolver()} on the supplied {@link Context} to
     * get the {@link ContentResolver} that will actually do the work.
     * 
     * @param context
     *            The {@link Context} used for its {@link ContentResolver} and for the owner
     *            checks.
     */
    public SecureContentResolver(final Context context)
    {
        // Uses the context's own resolver. The two-argument constructor allows the resolver to
        // differ from the context that answers the owner checks.
        this(context, context.getContentResolver());
    }

    /**
     * Creates a {@link SecureContentResolver} that wraps the supplied {@link ContentResolver}.
     * 
     * @param context
     *            The {@link Context} used to determine if a content provider is owned by Amazon.
     * @param contentResolver
     *            The {@link ContentResolver} to wrap
     */
    public SecureContentResolver(final Context context, final ContentResolver contentResolver)
    {
        // The context is used only for owner checks; every data call goes through
        // mContentResolver.
        mContext = context;
        mContentResolver = contentResolver;
    }

    /**
     * Query the given URI, returning a {@link Cursor} over the result set. The {@link Uri} is
     * checked to be owned by Amazon before the call is passed onto the real
     * {@link ContentResolver}.
     * 
     * @param uri
     *            The URI to query.
     * @param projection
     *            The list of columns to put into the cursor. If null all columns are included.
     * @param selection
     *            A selection criteria to apply when filtering rows. If null then all rows are
     *            included.
     * @param selectionArgs
     *            You may include ?s in selection, which will be replaced by the values from
     *            selectionArgs, in order that they appear in the selection. The values will be
     *            bound as Strings.
     * @param sortOrder
     *            How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER
     *            BY itself). Passing null will use the default sort order, which may be unordered.
     * @return A Cursor object, which is positioned before the first entry.
     * @see Cursor
     */
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder)
    {
        // The owner check always comes first, and the real resolver is reached only if
        // checkIsAmazonOwnedContentProvider returns normally. Every method here keeps that
        // check-then-forward order, and any new method should too.
        SecurityHelpers.checkIsAmazonOwnedContentProvider(mContext, uri);
        return mContentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Deletes row(s) specified by a content URI. The {@link Uri} is checked to be owned by Amazon
     * before the call is passed onto the real {@link ContentResolver}.
     * 
     * @param uri
     *            The uri of the row to delete.
     * @param where
     *            A filter to apply to rows before deleting, formatted as an SQL WHERE clause
     *            (excluding the WHERE itself).
     * @return The number of rows deleted.
     */
    public int delete(final Uri uri, final String where, final String[] selectionArgs)
    {
        // The URI that is checked is the same one passed to delete, so the check and the call
        // always name the same provider.
        SecurityHelpers.checkIsAmazonOwnedContentProvider(mContext, uri);
        return mContentResolver.delete(uri, where, selectionArgs);
    }

    /**
     * Inserts a row into a table at the given URL. The {@link Uri} is checked to be owned by
     * Amazon before the call is passed onto the real {@link ContentResolver}.
     * 
     * @param url
     *            The URL of the table, instead of the URL of an individual row.
     * @param values
     *            A map that represents the row to insert, containing column names and values.
     * @return The URL of the newly created row.
     */
    public Uri insert(final Uri url, final ContentValues values)
    {
        // The table URL is what gets checked, because the new row has no URI of its own yet.
        SecurityHelpers.checkIsAmazonOwnedContentProvider(mContext, url);
        return mContentResolver.insert(url, values);
    }

    /**
     * Updates the rows described by a content URI. The {@link Uri} is checked to be owned by
     * Amazon before the call is passed onto the real {@link ContentResolver}.
     * 
     * @param uri
     *            The reference to the table with one row or the item that you want to update.
     * @param values
     *            A set of column_name/value pairs to add to the database.
     * @param where
     *            An optional expression that filters out which rows to update, formatted as an SQL
     *            WHERE clause (excluding the WHERE itself).
     * @param selectionArgs
     *            You may include ?s in the selection, which are replaced by the values from
     *            selectionArgs, in order that they appear in the selection. The values are bound as
     *            Strings.
     * @return The number of rows modified.
     */
    public int update(final Uri uri, final ContentValues values, final String where,
            final String[] selectionArgs)
    {
        // Same check-then-forward order as query. The values, where clause and arguments are
        // passed through unchanged.
        SecurityHelpers.checkIsAmazonOwnedContentProvider(mContext, uri);
        return mContentResolver.update(uri, values, where, selectionArgs);
    }
}
