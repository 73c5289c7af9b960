/*
 * Opens a specific album straight from launch-intent extras, reusing all of Default's setup. init
 * resolves the data source, starts the state manager on it, then looks the album up in that
 * source's metadata database. It either navigates into the album or, when the album is absent,
 * hands the parent album to the CMS client.
 */
package com.amazon.photos.display.configuration;

import android.app.Activity;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.display.gl.GLDrawable;
import com.amazon.photos.display.gl.GLGridAlbum;
import com.amazon.photos.display.menu.ContextMenu;
import com.amazon.photos.display.state.StateManager;
import com.amazon.photos.layout.HitTestResult;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;

public class Carousel extends Default {
    public Carousel(Activity activity, StateManager stateManager, ContextMenu contextMenu) {
        super(activity, stateManager, contextMenu);
    }


    @Override
    public void init() {
        // intent was captured in Default's constructor. These extras give the album to open, its
        // parent, and the source string that DataSource.getValue resolves.
        final ObjectID carouselAlbumID = ObjectID.parseString(intent.getStringExtra("launcher_intent_album_id"));
        final ObjectID parentAlbumID = ObjectID.parseString(intent.getStringExtra("launcher_intent_parent_album_id"));
        final String dataSourceString = intent.getStringExtra("launcher_intent_album_source");
        final DataSource dataSource = DataSource.getValue(dataSourceString);

        // The state manager starts on the intent's source instead of the CLOUD source Default.init
        // would use. navigateForward below then starts from that state.
        stateManager.setInitialState(dataSource, true);
        // The database is created for the same source, so both album IDs are looked up where the
        // state manager now points.
        final MetadataDB db = GlobalScope.getInstance().createMetadataDB(dataSource);

        Album album = db.getAlbum(carouselAlbumID);
        // On a miss nothing is navigated. If the parent album is also absent, nothing is sent to
        // the CMS client either.
        if (album == null) {
            // album not found: have the CMS client add the parent album
            album = db.getAlbum(parentAlbumID);
            if (album != null) {
                GlobalScope.getInstance().createCMSClient().addAlbums(false, new Album[]{album});
            }
        } else {
            // The found album is wrapped as a GLGridAlbum in a hit-test result with index 0, the
            // form navigateForward takes.
            final HitTestResult<GLDrawable> result = new HitTestResult<GLDrawable>(0, new GLGridAlbum(album));
            stateManager.navigateForward(result, true, null);
        }
    }


}
