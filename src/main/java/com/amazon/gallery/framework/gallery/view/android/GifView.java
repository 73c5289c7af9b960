/*
 * Plays an animated GIF by loading an HTML page from the app assets into a transparent,
 * non-scrolling WebView that fills the layout. setImageUri reads the page on a background thread
 * and substitutes the image path for its placeholder. It then posts the load through the handler
 * created on the thread that constructed the view. Touch events reaching the layout are first
 * shown to an optional gesture detector without being consumed.
 */
package com.amazon.gallery.framework.gallery.view.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

// Shows animated gifs by loading them into a webview.
public class GifView extends RelativeLayout {

    private GestureDetector gestureDetector;
    private WebView webView;
    private static final String TAG = GifView.class.getName();
    private Handler handler;

    public GifView(Context context) {
        super(context);
        inititalize(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inititalize(context);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inititalize(context);
    }

    private void inititalize(Context context) {
        // we're just creating our webview here.
        this.webView = new WebView(context);
        // A transparent background lets whatever is behind the view show around the image.
        webView.setBackgroundColor(0x00000000);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        this.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.handler = new Handler();
    }

    static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only the start of input, so one next() call returns the whole
        // stream. An empty stream gives an empty string.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    // Create a separate thread for loading the URI, then set the thread's html as the webview's
    // html
    private void setupWebviewAsync(final Uri uri) {

        Thread thread = new Thread(){
            private String htmlString;

            public void run()
            {
                try {
                    htmlString = convertStreamToString(getContext().getAssets().open("gif_page.html"));
                    String path = uri.getPath();
                    // The path is HTML-escaped before it goes into the page. A URI without a path
                    // replaces the placeholder with nothing.
                    htmlString = htmlString.replace("%img_src%", path != null ? TextUtils.htmlEncode(path) : "");
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // load the string on the ui thread
                            webView.setWebChromeClient(new WebChromeClient());
                            // The asset base URL makes relative references in the page resolve
                            // against the app's asset folder.
                            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
                        }
                    });

                } catch (IOException e) {
                    // A missing or unreadable page is only logged, and the WebView is left
                    // unchanged.
                    Log.e(TAG, "Caught error loading webview");
                }
            }

        };
        thread.start();
    }

    // loads the image at the given uri into the webview
    public void setImageUri(Uri uri) {
        setupWebviewAsync(uri);
    }

    public void setGestureDetector(GestureDetector gd) {
        gestureDetector = gd;
    }

    // Intercept any motion events that may hit the webview
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // The detector only observes. The superclass result decides whether the WebView still
        // receives the event.
        return super.onInterceptTouchEvent(ev);
    }
}
