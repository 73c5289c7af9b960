package com.amazon.photos.metrics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An overlay view that plots the performance metrics published by the {@link Stopwatch} utility.
 */
public class PlotView extends View {

    /**
     * Polling period for Stopwatch's published metrics. Each poll merges new metrics or ticks the
     * trendlines that received none.
     */
    private static final int SAMPLE_PERIOD_MILLIS = 800;
    /**
     * Horizontal distance between neighbouring samples, also used to size new trendlines.
     */
    private static final int INTER_SAMPLE_PX      = 20;
    /**
     * Height in pixels that a value equal to the trendline's maximum reaches above the bottom
     * edge.
     */
    private static final float PLOT_HEIGHT_PX     = 400.0f;

    private final MiniLayoutView miniLayoutView;
    private final Handler handler;
    private final Runnable sampler;
    private final Map<String, Trendline> trendlines = new HashMap<String, Trendline>();
    private final Paint semiTransparentPaint;

    public PlotView(final Context context) {
        super(context);

        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.semiTransparentPaint = new Paint();
        // Black at alpha 0xc0 (192 of 255), drawn behind text so labels stay readable over the
        // activity.
        this.semiTransparentPaint.setColor(Color.argb(0xc0, 0x00, 0x00, 0x00));

        // Initialize the sub-views:
        this.miniLayoutView = new MiniLayoutView();

        // Regular invocation of this runnable (every SAMPLE_PERIOD_MILLIS) will publish metrics as a trendline:
        this.handler = new Handler();
        // The Handler is bound to the Looper of the thread running the constructor, so this
        // runnable and the trendline changes it makes run on that thread. It reposts itself every
        // SAMPLE_PERIOD_MILLIS.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final Map<String, List<Integer>> metrics = Stopwatch.getPublishedMetrics();
                for (Map.Entry<String, List<Integer>> metric : metrics.entrySet()) {
                    Trendline trendline = trendlines.get(metric.getKey());
                    if (trendline == null) {

                        // Create new trendline sized to the number of samples fitting the view width:
                        final int minWidthPx = getWidth() / INTER_SAMPLE_PX;
                        // Capacity is width / INTER_SAMPLE_PX, so a 1080 px wide view gives 54
                        // samples. Before layout getWidth() is 0, which gives a capacity of 0.
                        trendline = new Trendline(minWidthPx);
                        trendlines.put(metric.getKey(), trendline);
                    }
                    trendline.mergeMetrics(metric.getKey(), metric.getValue());
                }

                // Update trendlines that might not have metrics published during the latest poll:
                Iterator<String> iKey = trendlines.keySet().iterator();
                while (iKey.hasNext()) {
                    String key = iKey.next();
                    // Removal goes through the iterator, because calling trendlines.remove during
                    // this loop would throw ConcurrentModificationException.
                    if (!metrics.keySet().contains(key)) {
                        final Trendline trendline = trendlines.get(key);
                        trendline.tick();

                        // Remove tracked trendlines when samples are exhausted:
                        if (trendline.isEmpty()) {
                            iKey.remove();
                        }
                    }
                }

                // Schedules onDraw with the updated trendlines.
                invalidate();

                handler.postDelayed(this, SAMPLE_PERIOD_MILLIS);
            }
        };
        // Posted from onAttachedToWindow and removed in onDetachedFromWindow.
        this.sampler = runnable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.handler.removeCallbacks(this.sampler);
        this.handler.postDelayed(this.sampler, SAMPLE_PERIOD_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        this.handler.removeCallbacks(this.sampler);
        super.onDetachedFromWindow();
    }

    /**
     * Attaches this {@link PlotView} as an overlay to the given {@link Activity},
     * unless one is already attached.
     *
     * @param activity The activity to be overlaid by this {@link PlotView}.
     */
    public void attachToActivity(final Activity activity) {
        // Now, make this view an overlay
        final ViewGroup viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        // The activity's current root view, which is moved under the new overlay layout below.
        final View before = viewGroup.getChildAt(0);

        boolean isPlotAttached = false;
        // An attached overlay shows up as a FrameLayout root with a PlotView child. Any other root
        // means no overlay is attached yet.
        if (before instanceof FrameLayout) {
            final FrameLayout rootFrame = (FrameLayout) before;
            final int children = rootFrame.getChildCount();
            for (int i = 0; !isPlotAttached && i < children; ++i) {
                final View view = rootFrame.getChildAt(i);
                if (view instanceof PlotView) {
                    isPlotAttached = true;
                }
            }
        }
        if (!isPlotAttached) {
            final FrameLayout layout = new FrameLayout(activity);
            layout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // setContentView must come first because it detaches the old root from the content
            // view. A view that still has a parent cannot be added to another.
            activity.setContentView(layout);
            layout.addView(before);
            // Added last so it draws above the activity's views.
            layout.addView(this);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        // Mini layout is always displayed:
        this.miniLayoutView.onDraw(canvas, w, h);

        // Draw each trendline (including a label):
        final PointF ptLabel = new PointF(10, 100);
        // Labels stack downward from (10, 100), 25 px apart, in the map's iteration order.
        for (Trendline trendline : this.trendlines.values()) {
            drawTrendlineLabel(canvas, ptLabel, trendline);
            drawTrendline(canvas, trendline);
            ptLabel.y += 25;
        }
    }

    private void drawTrendlineLabel(Canvas canvas, PointF pt, Trendline trendline) {
        drawText(canvas, pt, trendline.getPaint(), trendline.getLabel());
    }

    private void drawTrendline(Canvas canvas, Trendline trendline) {
        final List<Trendline.Sample> samples = trendline.getSamples();

        final int sampleCount = samples.size();
        if (sampleCount > 0) {
            PointF ptPrev = new PointF();
            PointF ptNext = new PointF();

            // Draw the last sample at the right edge and save its coordinates:
            final Trendline.Sample sample = samples.get(sampleCount - 1);
            // The newest sample sits 10 px from the right edge and older ones step 20 px left. At
            // width 1080 the x positions are 1070, 1050, 1030, and so on.
            ptPrev.x = getWidth() - 10;
            ptPrev.y = drawSample(canvas, trendline, sample, ptPrev.x);

            // Draw the rest as interconnected strokes:
            final Paint paint = trendline.getPaint();
            for (int j = sampleCount - 2; j >= 0; --j) {
                final Trendline.Sample olderSample = samples.get(j);
                ptNext.x = ptPrev.x - INTER_SAMPLE_PX;
                ptNext.y = drawSample(canvas, trendline, olderSample, ptNext.x);
                // The shared Paint is widened only for the connecting line and set back to 1 px,
                // since circles, whiskers and labels also use it.
                paint.setStrokeWidth(3.0f);
                canvas.drawLine(ptPrev.x, ptPrev.y, ptNext.x, ptNext.y, paint);
                paint.setStrokeWidth(1.0f);

                ptPrev.x = ptNext.x;
                ptPrev.y = ptNext.y;
            }
        }
    }

    private float drawSample(final Canvas canvas, final Trendline trendline, final Trendline.Sample sample,
                             final float x) {
        // Draw a circle showing the average reading:
        final float y = screenCoordForSample(trendline, sample.avg);
        canvas.drawCircle(x, y, 1.0f, trendline.getPaint());

        // Draw lines extending to the min and max on the y-axis:
        if (sample.max != sample.avg) {
            // A whisker is drawn only when that extreme differs from the average, and it ends in a
            // 5 px tick from x-2 to x+3.
            final float maxVal = screenCoordForSample(trendline, sample.max);
            canvas.drawLine(x, y, x, maxVal, trendline.getPaint());
            canvas.drawLine(x - 2, maxVal, x + 3, maxVal, trendline.getPaint());
        }
        if (sample.min != sample.avg) {
            final float minVal = screenCoordForSample(trendline, sample.min);
            canvas.drawLine(x, y, x, minVal, trendline.getPaint());
            canvas.drawLine(x - 2, minVal, x + 3, minVal, trendline.getPaint());
        }

        // Draw the current value of the sample:
        if (sample.avg != 0) {
            // A zero average gets no text label.
            drawText(canvas, new PointF(x, y), trendline.getPaint(), "" + sample.avg);
        }

        return y;
    }

    private void drawText(final Canvas canvas, final PointF pt, final Paint paint, final String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        // Text bounds are relative to the baseline point, so they are offset by pt to place the
        // backdrop behind the text.
        canvas.drawRect(pt.x + rect.left, pt.y + rect.top, pt.x + rect.right, pt.y + rect.bottom,
                this.semiTransparentPaint);
        canvas.drawText(text, pt.x, pt.y, paint);
    }

    float screenCoordForSample(final Trendline trendline, final int sample) {
        // The bottom of the view minus the value's share of PLOT_HEIGHT_PX. For example, with
        // height 800, max 200 and sample 50 this gives 800 - 0.25 * 400 = 700.
        return getHeight() - ((float) sample / (float) trendline.getMax()) * PLOT_HEIGHT_PX;
    }
}
