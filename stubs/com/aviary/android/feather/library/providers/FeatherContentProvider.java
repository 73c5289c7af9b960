// Stand-in for the Aviary photo editor SDK's FeatherContentProvider, which keeps the editor's
// sessions (the image each edit started from) and the actions recorded in them. It keeps them in
// memory for the life of the process. The stand-in editor (FeatherActivity) has no tools, so its
// sessions hold no actions. Declared in the manifest under the authority <package>.editorsessions.
package com.aviary.android.feather.library.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatherContentProvider extends ContentProvider {
    private static final String SESSIONS = "sessions";
    private static final String ACTIONS = "actions";

    /** The image each session started from, by session id. */
    private final Map<String, String> sessionFiles = new HashMap<>();

    static Uri getContentUri(final Context context, final String table, final String session) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".editorsessions")
                .appendPath(table).appendPath(session).build();
    }

    public static final class SessionsDbColumns {
        public static final String SESSION = "session";
        public static final String FILE_NAME = "file_name";

        private SessionsDbColumns() {
        }

        public static Uri getContentUri(final Context context, final String session) {
            return FeatherContentProvider.getContentUri(context, SESSIONS, session);
        }

        public static final class Session {
            public final String session;
            /** The URI of the image the session started from. */
            public final String file_name;

            private Session(final String session, final String fileName) {
                this.session = session;
                this.file_name = fileName;
            }

            /** The session in the cursor's first row, or null for an empty cursor. */
            public static Session Create(final Cursor cursor) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return new Session(cursor.getString(cursor.getColumnIndexOrThrow(SESSION)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME)));
            }
        }
    }

    public static final class ActionsDbColumns {
        public static final String SESSION = "session";
        public static final String ACTIONS = "actions";

        private ActionsDbColumns() {
        }

        public static Uri getContentUri(final Context context, final String session) {
            return FeatherContentProvider.getContentUri(context, FeatherContentProvider.ACTIONS, session);
        }

        public static final class Action {
            private final String actions;

            private Action(final String actions) {
                this.actions = actions;
            }

            /** The actions of the cursor's current row, or null when the row holds none. */
            public static Action Create(final Cursor cursor) {
                final String actions = cursor.getString(cursor.getColumnIndexOrThrow(ACTIONS));
                return actions == null ? null : new Action(actions);
            }

            public String getActions() {
                return actions;
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final String session = path.get(1);
        if (ACTIONS.equals(path.get(0))) {
            return new MatrixCursor(new String[] {ActionsDbColumns.SESSION, ActionsDbColumns.ACTIONS});
        }
        final MatrixCursor cursor = new MatrixCursor(new String[] {SessionsDbColumns.SESSION, SessionsDbColumns.FILE_NAME});
        if (sessionFiles.containsKey(session)) {
            cursor.addRow(new Object[] {session, sessionFiles.get(session)});
        }
        return cursor;
    }

    /** Records a session: the values hold its file_name. */
    @Override
    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        sessionFiles.put(uri.getPathSegments().get(1), values.getAsString(SessionsDbColumns.FILE_NAME));
        return uri;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
