/*
 * Lets the user add a caption to a single gallery photo, pick a Facebook audience, and post the
 * photo through a network operation. onCreate first confirms the account is linked and has photo
 * permissions, sending the user to the settings or permissions page if not. onResume rebuilds the
 * screen from intent extras, so the caption, image and privacy choice survive a pause and a
 * relaunch. The privacy choice is also kept in shared preferences. Posting runs in the background
 * after the activity finishes, and a failure raises a notification that relaunches this activity
 * with the same extras for a retry.
 */
package com.amazon.gallery.framework.kindle.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.gallery.foundation.utils.di.BeanAwareActivity;
import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.gallery.actions.FacebookHelper;
import com.amazon.gallery.framework.kindle.EmptyBeanFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.amazon.GalleryResourceFactory;
import com.amazon.gallery.framework.kindle.amazon.KindleFrameworkDependencyInjector;
import com.amazon.gallery.framework.kindle.util.KindleSearch;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.connectivity.NetworkConnectivity;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.NoNetworkException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.http.rest.RestClient;
import com.amazon.gallery.framework.network.http.senna.operations.ExportToFacebookOperation;
import com.amazon.photos.R;

import java.io.File;

import javax.inject.Inject;

/**
 * This activity allows the user to modify the privacy setting and caption of a facebook post.
 */
public class ExportFacebookActivity extends BeanAwareActivity {
    /**
     * Log tag, used when building the export operation fails in finishPost.
     */
    public static final String TAG = ExportFacebookActivity.class.getName();

    /**
     * ID of the image being posted.
     */
    protected ObjectID postImageId;
    /**
     * File path of the image, read from the intent extra; it is shown in the preview and copied
     * onto the retry intent in buildNotification.
     */
    protected String imageUrl;

    /**
     * Caption field; its text is stored on the intent in onPause
     */
    protected EditText editText;

    /**
     * Privacy options shown in the spinner
     */
    final PrivacyValueListItem[] privacyValues = new PrivacyValueListItem[3];

    /**
     * Current privacy setting in use
     */
    protected int privacyPreference;

    /**
     * Network connectivity api
     */
    protected NetworkConnectivity networkConnectivityManager;

    /**
     * RestClient used to build the facebook export operation
     */
    protected RestClient restClient;

    /**
     * FacebookHelper used for managing user's link to Facebook and sending them to the settings/permission pages if needed.
     */
    protected FacebookHelper facebookHelper;

    /**
     * Filled by KindleFrameworkDependencyInjector.inject in onCreate; supplies the highlight
     * colour for the selected row in the privacy drop-down.
     */
    @Inject
    GalleryResourceFactory galleryResourceFactory;

    /**
     * Create a new ExportFacebookActivity.
     */
    @SuppressWarnings("unused")
    public ExportFacebookActivity() {
        // Android creates activities through this public no-argument constructor; it delegates
        // with an EmptyBeanFactory.
        this(new EmptyBeanFactory());
    }

    /**
     * 	Create a new ExportFacebookActivity
     * @param beanFactory the bean factory
     */
    private ExportFacebookActivity(final BeanFactory beanFactory) {
        super(beanFactory);

        // These start empty and are only set in onResume, so nothing may read them before the
        // first resume.
        postImageId = null;
        imageUrl = null;
        editText = null;
    }

    @Override
	public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.facebook_export_screen);

        // All three collaborators come from application-scoped beans and are stored in fields,
        // because the click, result and notification paths use them later.
        final FacebookHelper facebookHelper = getApplicationBean(Keys.FACEBOOK_HELPER);
        final NetworkConnectivity networkConnectivity = getApplicationBean(Keys.NETWORK_CONNECTIVITY);
        final RestClient restClient = getApplicationBean(Keys.REST_CLIENT);

        this.restClient = restClient;
        this.networkConnectivityManager = networkConnectivity;
        this.facebookHelper = facebookHelper;
        // Injection has to finish before onResume builds the adapter, since getDropDownView reads
        // galleryResourceFactory.
        KindleFrameworkDependencyInjector.inject(this);

        // If the account is linked, the permission check runs next. Otherwise the settings page
        // opens, and its return is handled by the request-0 branch of onActivityResult.
        facebookHelper.isLinkedToFacebook(this, new FacebookHelper.LinkDetectCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    checkPermissions();
                } else {
                    facebookHelper.launchFacebookSettingsPage(ExportFacebookActivity.this);
                }
            }
        });
    }

    @Override
	public void onPause() {
        super.onPause();

        // The caption is written back onto this activity's own intent so the next onResume
        // restores it. editText is set in onResume, which always runs before onPause.
        getIntent().putExtra("key_stored_caption", editText.getText().toString());
    }

    @Override
	public void onResume() {
        super.onResume();

        // The array order, 0 public, 1 friends and 2 only me, is the spinner position and the
        // stored preference, and must match the switch in finishPost.
        privacyValues[0] = new PrivacyValueListItem(R.drawable.facebook_public_icon, getString(R.string.adrive_gallery_common_export_facebook_privacy_public));
        privacyValues[1] = new PrivacyValueListItem(R.drawable.facebook_friends_icon, getString(R.string.adrive_gallery_common_export_facebook_privacy_friends));
        privacyValues[2] = new PrivacyValueListItem(R.drawable.facebook_onlyme_icon, getString(R.string.adrive_gallery_common_export_facebook_privacy_self));

        final ImageView imageView = (ImageView) findViewById(R.id.imagePreview);

        // Read the image and caption from the intent.
        postImageId = null;
        // The id string comes from the caller or from the retry intent, which stores
        // postImageId.toString() under the same key.
        postImageId = ObjectID.parseString(getIntent().getStringExtra("key_facebook_image_id"));
        imageUrl = getIntent().getStringExtra("key_facebook_image_url");
        // No preview is loaded when the path is null or empty; the image view keeps whatever the
        // layout gave it.
        if(imageUrl != null && !imageUrl.isEmpty()) {
            Uri imageUri = Uri.fromFile(new File(imageUrl));
            imageView.setImageURI(imageUri);
        }


        editText = (EditText) findViewById(R.id.facebookCaptionEditText);
        // hasExtra is checked so a caption saved by onPause, or carried by a retry notification,
        // is restored. A fresh launch without that extra leaves the field as the layout defines
        // it.
        if (getIntent().hasExtra("key_stored_caption")) {
            String text = getIntent().getStringExtra("key_stored_caption");
            editText.setText(text);
        }

        final Button postButton = (Button) findViewById(R.id.facebookPostButton);
        postButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The post starts only when promptIfOffline returns false. Otherwise nothing is
                // sent and the screen stays open.
                if (!networkConnectivityManager.promptIfOffline(ExportFacebookActivity.this)) {
                    String caption = editText.getText().toString();
                    // Trimming strips surrounding whitespace, so "  hi " is sent as "hi". An
                    // all-blank caption becomes "", which buildNotification treats as having no
                    // caption.
                    if (caption != null) {
                        caption = caption.trim();
                    }
                    finishPost(caption);
                }
            }
        });

        // -1 is the marker for "no extra on the intent". In that case the saved preference is
        // used, and it defaults to 1 (friends). Persisting right away makes a value carried by a
        // retry intent the new stored default.
        privacyPreference = getIntent().getIntExtra("key_privacy_preference", -1);
        if(privacyPreference == -1){
            SharedPreferences sharedPreferences = getSharedPreferences("galleryKindleSharedPrefs", MODE_PRIVATE);
            privacyPreference = sharedPreferences.getInt("key_privacy_preference", 1);
        }
        persistPrivacyPreference();

        final int textSize = (int) getResources().getDimension(R.dimen.FACEBOOK_EXPORT_TEXT_SIZE);
        final Spinner spinner = (Spinner) findViewById(R.id.privacySpinner);
        // The collapsed spinner shows only the icon of the chosen option. The drop-down rows show
        // the label and icon, with the current choice highlighted.
        ArrayAdapter<PrivacyValueListItem> arrayAdapter = new ArrayAdapter<PrivacyValueListItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, privacyValues) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View textViewOfSelectedItem = super.getView(position, convertView, parent);
                if (privacyValues[position] != null) {
                    TextView tv = (TextView) textViewOfSelectedItem.findViewById(android.R.id.text1);
                    // The label is made invisible and emptied, and the icon goes in the right
                    // compound-drawable slot, so only the icon shows in the collapsed spinner.
                    tv.setTextColor(Color.TRANSPARENT);
                    tv.setText("");
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, privacyValues[position].iconIdLeft, 0);
                }
                return textViewOfSelectedItem;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The row is built with super.getView, so drop-down rows use the same
                // select_dialog_item layout as the collapsed view.
                View selectView = super.getView(position, convertView, parent);

                if (privacyValues[position] != null) {
                    TextView tv = (TextView) selectView.findViewById(android.R.id.text1);

                    // The row whose text equals the label at the current privacyPreference is
                    // coloured orange; the others are white.
                    if (tv.getText().equals(privacyValues[privacyPreference].label)) {
                        tv.setTextColor(galleryResourceFactory.getOrange());
                    } else {
                        tv.setTextColor(Color.WHITE);
                    }

                    int width = spinner.getWidth();
                    tv.setTextSize(textSize);
                    tv.setCompoundDrawablesWithIntrinsicBounds(privacyValues[position].iconIdLeft, 0, privacyValues[position].iconIdRight, 0);
                    // Integer arithmetic is applied left to right. A 200 px spinner with a 40 px
                    // icon gives 200*5/4 - 40 = 210 px of padding between icon and text. A width
                    // of 0 before layout gives a negative value, so no padding is set.
                    int spacing = width*5/4 - tv.getCompoundDrawables()[0].getBounds().width();
                    if (spacing > 0) {
                        tv.setCompoundDrawablePadding(spacing);
                    }
                }
                return selectView;
            }
        };

        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection is saved at once, so the choice survives even if the user never
                // posts.
                privacyPreference = position;
                persistPrivacyPreference();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                
            }
        });
        // Moves the spinner to the restored preference so the collapsed view shows the matching
        // icon.
        spinner.setSelection(privacyPreference);
    }

    /**
     * Opens the privacy drop-down as if the spinner itself were tapped. The View parameter is
     * ignored; it only matches the click-handler signature.
     */
    public void showSpinner(View view) {
        Spinner spinner = (Spinner) findViewById(R.id.privacySpinner);
        spinner.performClick();
    }

    public final void persistPrivacyPreference(){
        SharedPreferences sharedPreferences = getSharedPreferences("galleryKindleSharedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        // Uses the same preferences file and key that onResume reads as its fallback. apply()
        // writes in the background without blocking.
        sharedPreferencesEditor.putInt("key_privacy_preference", privacyPreference).apply();

    }

    public final void finishPost(final String caption) {
        // Convert our privacy setting to a settings request.
        ExportToFacebookOperation.PrivacySetting privacy;
        // Any value outside 0 to 2 falls back to FRIENDS, the same default onResume uses.
        switch (privacyPreference) {
        case 0:
            privacy = ExportToFacebookOperation.PrivacySetting.PUBLIC;
            break;
        case 1:
            privacy = ExportToFacebookOperation.PrivacySetting.FRIENDS;
            break;
        case 2:
            privacy = ExportToFacebookOperation.PrivacySetting.ONLYME;
            break;
        default:
            privacy = ExportToFacebookOperation.PrivacySetting.FRIENDS;
            break;
        }

        try {
            // If the operation cannot be built, an InvalidParameterException skips the executor
            // and the toast. It is logged, and the activity still finishes below.
            ExportToFacebookOperation exportToFacebookOperation = restClient.getExportToFacebookOperation(postImageId, caption, privacy);

            // The handler may run after finish() has been called below. onFailure then still reads
            // this activity's fields to build the retry notification.
            NetworkExecutor.getInstance().executeForeground(exportToFacebookOperation, new NetworkExecutor.ResultHandler() {

                @Override
                public void onSuccess(Object result) {
                    // Nothing to do on success.
                }

                @Override
                public void onFailure(TerminalException terminalException) {
                    boolean networkProblem = false;
                    // Only NoNetworkException selects the network wording of the error body; every
                    // other terminal failure gets the internal-error body.
                    if (terminalException instanceof NoNetworkException) {
                        networkProblem = true;
                    }
                    buildNotification(caption, networkProblem);
                }

            });

            final int msgId = R.string.adrive_gallery_common_export_facebook_progress;
            Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();

        } catch (InvalidParameterException e) {
            GLogger.e(TAG, "Invalid Parameter Exception in Facebook Post Activity", e);
        }

        // Called on every path, so the screen closes right away while the post continues in the
        // background.
        finish();
    }

    /**
     * Notification to use if facebook export fails.
     * The notification reopens this activity with the same image, caption and privacy setting so the user can try again.
     *
     * @param facebookMsg the message we attempted to post to facebook
     */
    protected final void buildNotification(String facebookMsg, boolean network) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // A null or empty caption gets the plain error title; otherwise the caption is formatted
        // into the title.
        if (facebookMsg == null || facebookMsg.isEmpty()) {
            builder.setContentTitle(getString(R.string.adrive_gallery_common_export_facebook_notification_error_title));
        } else {
            builder.setContentTitle(getString(R.string.adrive_gallery_common_export_facebook_notification_error_title_with_caption, facebookMsg));
        }

        String errorContent = getString(R.string.adrive_gallery_common_export_facebook_notification_error_body_interntal);
        if (network) {
            errorContent = getString(R.string.adrive_gallery_common_export_facebook_notification_error_body_network);
        }
        builder.setContentText(errorContent);
        // Notification icon drawable
        builder.setSmallIcon(33685664);
        builder.setAutoCancel(true);
        // The image id's hash serves as the notification id, the PendingIntent request code and an
        // extra. A repeat failure for the same image therefore replaces the earlier notification
        // instead of adding another.
        int identifyingId = postImageId.hashCode();
        // The retry intent copies image id, path, caption and privacy into the keys onResume
        // reads, so tapping it rebuilds the same post.
        final Intent ExportIntent = new Intent(ExportFacebookActivity.this, getClass());
        ExportIntent.putExtra("key_facebook_image_id", postImageId.toString());
        ExportIntent.putExtra("key_facebook_image_url", imageUrl);
        ExportIntent.putExtra("key_stored_caption", facebookMsg);
        ExportIntent.putExtra("key_privacy_preference", privacyPreference);
        ExportIntent.putExtra("key_notification_id", identifyingId);
        final PendingIntent pendingIntent = PendingIntent.getActivity(ExportFacebookActivity.this, identifyingId, ExportIntent, 0);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.getNotification();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts or replaces the notification under identifyingId.
        notificationManager.notify(identifyingId, notification);
    }

    /**
     * Verifies that Gallery has all permissions it needs to successfully make a call to facebook's API for Export
     */
    final protected void checkPermissions(){
        // The progress dialog stays up until one of the callbacks below, or the catch block, hides
        // it.
        final ProgressDialog spinnerDialog = new ProgressDialog(this);
        spinnerDialog.show();
        try {
            Runnable onSuccess = new Runnable() {

                @Override
                public void run() {
                    // Both callbacks switch to the UI thread before touching the dialog or
                    // starting an activity, because hasPhotosPermissions may call them from
                    // another thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinnerDialog.hide();
                        }
                    });
                }
            };
            Runnable onFailure = new Runnable() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spinnerDialog.hide();
                            // Missing permissions send the user to the permissions page. Its
                            // return is handled by the request-33 branch of onActivityResult,
                            // which runs this check again.
                            facebookHelper.launchFacebookPermissionsPage(ExportFacebookActivity.this);
                        }
                    });
                }
            };

            facebookHelper.hasPhotosPermissions(restClient, onSuccess, onFailure);

        } catch (Exception e) {
            // Any exception thrown while starting the check is treated like a failed check: the
            // dialog closes and the permissions page opens.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    spinnerDialog.hide();
                    facebookHelper.launchFacebookPermissionsPage(ExportFacebookActivity.this);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from request 0 the link is checked again, and the activity closes if the
        // account is still not linked. On return from request 33 the permissions are checked again.
        if (requestCode == 0) {
            facebookHelper.isLinkedToFacebook(this, new FacebookHelper.LinkDetectCallback() {
                @Override
                public void onResult(boolean result) {
                    if(!result){
                        ExportFacebookActivity.this.finish();
                    }
                }
            });
        }
        if(requestCode == 33) {
            checkPermissions();
        }
    }

    @Override
	public boolean onSearchRequested() {
        // The search key is routed to the shared Kindle search instead of the default activity
        // search.
        return KindleSearch.launchSearch(this);
    }

    /**
     * One spinner entry. toString returns the label, so ArrayAdapter shows the label text.
     * iconIdRight is always 0 here, so drop-down rows have no right icon.
     */
    final class PrivacyValueListItem {
        public final int iconIdLeft;
        public final int iconIdRight;
        public final String label;

        public PrivacyValueListItem(final int iconIdLeft, final String label) {
            this.iconIdLeft = iconIdLeft;
            this.iconIdRight = 0;
            this.label = label;
        }

        public String toString() {
            return label;
        }

    }
}
