/*
 * Wraps an AmazonInsights client and a Profiler. A project name is suffixed with the activity's
 * locale before the A/B client is asked for its variations. The requested text reaches a
 * TextLoadedListener through the client's callback. Events recorded here go to the profiler under
 * this class's simple name.
 */
package com.amazon.gallery.foundation.metrics.amazoninsights;

import android.app.Activity;

import com.amazon.gallery.foundation.metrics.ComponentProfiler;
import com.amazon.gallery.foundation.metrics.Profiler;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.Variation;
import com.amazon.insights.VariationSet;

import java.util.Locale;

/**
 * The app's use of the analytics and A/B test service: projects are run per locale, a text test
 * hands its text over only where its variation shows it, and events are recorded.
 */
public class AmazonInsightsHelper {
    public interface TextLoadedListener {
        void onTextLoaded(String text);
    }

    private final AmazonInsights amazonInsights;
    private final ComponentProfiler profiler;

    public AmazonInsightsHelper(AmazonInsights amazonInsights, Profiler profiler) {
        this.amazonInsights = amazonInsights;
        // Events are logged under the component "AmazonInsightsHelper".
        this.profiler = new ComponentProfiler(profiler, AmazonInsightsHelper.class);
    }

    /**
     * The project's name for the activity's locale, such as "FTUE Learn More Button en_US".
     */
    public static String getLocalizedProject(Activity activity, String project) {
        Locale locale = activity.getResources().getConfiguration().locale;
        // Locale.toString joins language and country with an underscore: project "FTUE" with
        // locale en_US gives "FTUE en_US".
        return project + " " + locale;
    }

    /**
     * Looks up the project's variation; when its showVariable is on, the listener gets the text of
     * its textVariable.
     */
    public final void loadABText(Activity activity, String project, final String showVariable, final String textVariable,
                                 final TextLoadedListener listener) {
        final String localizedProject = getLocalizedProject(activity, project);
        // The result arrives through the callback, so the listener may be called after this method
        // has returned.
        amazonInsights.getABTestClient().getVariations(localizedProject).setCallback(new InsightsCallback<VariationSet>() {
            @Override
            public void onComplete(VariationSet result) {
                // The variation is looked up under the same localised name that was requested.
                Variation variation = result.getVariation(localizedProject);
                // When the show variable is false the listener is never called, so the caller's
                // own text stays.
                if (variation.getVariableAsBoolean(showVariable)) {
                    listener.onTextLoaded(variation.getVariableAsString(textVariable));
                }
            }
        });
    }

    public final void recordEvent(Enum<?> event) {
        // Goes to the profiler log, not to the AmazonInsights client.
        profiler.trackEvent(event);
    }
}
