/*
 * Builds a video progress panel with elapsed and total time labels and a play/pause button, and
 * advances the position locally while playing. setDuration sets the bar's maximum in milliseconds,
 * and setSeekPos moves the bar while the change listener keeps the elapsed label in step.
 * setIsPlaying swaps the button icon and starts or stops a Handler runnable that adds one second
 * each second. Attaching to or detaching from the window restarts or removes that runnable.
 * Callers learn of scrubbing and button presses through two listener interfaces, and the methods
 * that touch shared state synchronize on the view.
 */
package com.amazon.gallery.whisperplay;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.photos.R;

public class WhisperPlaySeekBar extends LinearLayout {
    private SeekBar seekBar;
    private TextView seekPos;
    private TextView duration;
    private ImageView playPauseButton;
    /**
     * Bar maximum in milliseconds; while it is 0 every label reads 0:00.
     */
    private int durationInMs = 0;
    /**
     * Last right margin applied, which show reapplies.
     */
    private int marginRight = 0;
    private boolean isPlaying = false;
    private Handler seekbarHandler = null;
    /**
     * True while the one-second advance runnable should stay scheduled; it follows isPlaying.
     */
    private boolean isLookAheadPlayEnabled = false;
    private Runnable seekbarUpdateRunnable = null;
    private Time timeFormatter = new Time();
    private OnStopTrackingTouchListener onStopTrackingTouchListener = null;
    private OnClickPlayPauseListener onClickPlayPauseListener = null;

    public interface OnStopTrackingTouchListener {
        public void notify(SeekBar seekBar);
    }

    public interface OnClickPlayPauseListener {
        public void play();
        public void pause();
    }

    public WhisperPlaySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public WhisperPlaySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WhisperPlaySeekBar(Context context) {
        super(context);
        init(context);
    }

    public final synchronized void show() {
        setVisibility(View.VISIBLE);
        // setMarginRight skips the write when the current params already hold this margin.
        setMarginRight(marginRight);
    }

    public final synchronized void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected synchronized void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing any pending post before reposting keeps a second attach from leaving two
        // runnables, each adding a second per tick.
        seekbarHandler.removeCallbacks(seekbarUpdateRunnable);
        if (isLookAheadPlayEnabled) {
            seekbarHandler.postDelayed(seekbarUpdateRunnable, DateUtils.SECOND_IN_MILLIS);
        }
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        // Stops ticking while off-window; onAttachedToWindow restarts it if look-ahead play is
        // still enabled.
        seekbarHandler.removeCallbacks(seekbarUpdateRunnable);
        super.onDetachedFromWindow();
    }

    private synchronized void setLookAheadPlayEnabled(boolean isEnabled) {
        isLookAheadPlayEnabled = isEnabled;
        seekbarHandler.removeCallbacks(seekbarUpdateRunnable);
        if (isEnabled) {
            seekbarHandler.postDelayed(seekbarUpdateRunnable, DateUtils.SECOND_IN_MILLIS);
        }
    }

    public synchronized void setIsPlaying(boolean isPlaying) {
        // A call with the current state does nothing, so the runnable is not rescheduled.
        if (isPlaying != this.isPlaying) {
            this.isPlaying = isPlaying;
            if (isPlaying) {
                playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                setLookAheadPlayEnabled(true);
            } else {
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                setLookAheadPlayEnabled(false);
            }
        }
    }

    public synchronized void setMarginRight(float marginRight) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)getLayoutParams();
        // Compares the int margin with the float argument. Example: 12.7 differs from 12, so 12 is
        // written and stored. Null params, as before layout, leave everything unchanged.
        if (lp != null && lp.rightMargin != marginRight) {
            lp.rightMargin = (int)marginRight;
            this.marginRight = lp.rightMargin;
            setLayoutParams(lp);
        }
    }

    private void init(Context context) {
        // basic layout setup
        setOrientation(VERTICAL);

        // Consume touch
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
        // Returning true consumes every touch on the panel, so it never falls through to the views
        // behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        setClickable(true);

        // set backgrounds and layout values
        setBackgroundColor(context.getResources().getColor(R.color.black_translucent));
        RelativeLayout seekBarLayout = new RelativeLayout(context);
        {
            // seek position text, duration text and the seek bar between them
            seekPos = new TextView(context);
            // Fixed ids let the seek bar sit between the two labels through RIGHT_OF and LEFT_OF.
            seekPos.setId(1);
            RelativeLayout.LayoutParams seekPostextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            seekPostextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            seekPostextParams.addRule(RelativeLayout.CENTER_VERTICAL);
            seekPostextParams.leftMargin = 15;
            seekPos.setLayoutParams(seekPostextParams);
            seekBarLayout.addView(seekPos);

            duration = new TextView(context);
            duration.setId(2);
            RelativeLayout.LayoutParams durationParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            durationParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            durationParams.addRule(RelativeLayout.CENTER_VERTICAL);
            durationParams.rightMargin = 15;
            duration.setLayoutParams(durationParams);
            seekBarLayout.addView(duration);

            seekBar = new SeekBar(context);
            RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            seekBarParams.addRule(RelativeLayout.RIGHT_OF, seekPos.getId());
            seekBarParams.addRule(RelativeLayout.LEFT_OF, duration.getId());
            seekBar.setLayoutParams(seekBarParams);
            seekBarLayout.addView(seekBar);

            addView(seekBarLayout);
        }

        playPauseButton = new ImageView(context);
        {
            playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            LayoutParams cs = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            cs.gravity = Gravity.LEFT;
            playPauseButton.setLayoutParams(cs);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener hears the state before the toggle: pause when playing, play
                    // when paused. The toggle also happens when no listener is set.
                    synchronized (WhisperPlaySeekBar.this) {
                        if (onClickPlayPauseListener != null)  {
                            if (isPlaying == true) {
                                onClickPlayPauseListener.pause();
                            } else {
                                onClickPlayPauseListener.play();
                            }
                        }
                        setIsPlaying(!isPlaying);
                    }
                }
            });
            addView(playPauseButton);
        }

        // ensure the seek text display is in sync with seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setSeekPos alike, so the elapsed label follows
                // both.
                seekPos.setText(convertSeekPosToText(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public synchronized void onStopTrackingTouch(SeekBar seekBar) {
                if (onStopTrackingTouchListener != null) {
                    onStopTrackingTouchListener.notify(seekBar);
                }
            }
        });


        seekbarUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (WhisperPlaySeekBar.this) {
                    // Advances only while playing, visible and below the duration. It reschedules
                    // itself on every run, even when skipped, until setLookAheadPlayEnabled(false)
                    // or detaching from the window removes it.
                    if (seekBar != null &&
                            seekBar.getProgress() < durationInMs &&
                            seekBar.isShown() &&
                            isPlaying &&
                            isLookAheadPlayEnabled) {
                        // Example: at 5000 ms with duration 8000 the ticks give 6000, 7000 and
                        // 8000, then stop advancing. With duration 8500 the last tick asks for
                        // 9000, which the SeekBar caps at its max.
                        setSeekPos(seekBar.getProgress() + (int)DateUtils.SECOND_IN_MILLIS);
                    }

                    if (seekbarHandler != null) {
                        seekbarHandler.postDelayed(seekbarUpdateRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        };
        // A no-argument Handler binds to the looper of the thread running the constructor, so
        // ticks run on that thread.
        seekbarHandler = new Handler();
        setIsPlaying(false);
    }

    private String convertSeekPosToText(int seekPos) {
        String seekPosText;
        // The choice depends on the duration, not the position. Position 0 reads 0:00 with no
        // duration set but 00:00 once one is.
        if (durationInMs == 0) {
            seekPosText = "0:00";
        } else {
            // returns the # hrs/min/secs time format
            int hrs = seekPos / (int)DateUtils.HOUR_IN_MILLIS;
            // Example: 3,725,000 ms gives hrs 1, mins 2 and secs 5, formatted 01:02:05. 65,000 ms
            // gives 01:05 with no hour field.
            int mins  = (seekPos - (hrs * (int)DateUtils.HOUR_IN_MILLIS)) / (int)DateUtils.MINUTE_IN_MILLIS;
            int secs = (seekPos  - (hrs * (int)DateUtils.HOUR_IN_MILLIS) - (mins * (int)DateUtils.MINUTE_IN_MILLIS)) / (int)DateUtils.SECOND_IN_MILLIS;
            timeFormatter.set(secs, mins, hrs, 0, 0, 0);
            String hoursFormat = hrs == 0? "" : "%H:";
            seekPosText = timeFormatter.format(hoursFormat + "%M:%S");
        }
        return seekPosText;
    }

    // ----- Interface -----

    /**
     * This will notify your caller when the user is done scrubbing.
     * Set to null to remove listener.
     */
    public synchronized void setOnStopTrackingTouchListener(OnStopTrackingTouchListener listener) {
        onStopTrackingTouchListener = listener;
    }

    /**
     * This will notify your caller when the play/pause button is pressed
     * Set to null to remove listener
     */
    public synchronized void setOnClickPlayPauseListener(OnClickPlayPauseListener listener) {
        onClickPlayPauseListener = listener;
    }

    public synchronized void setDuration(int durationInMs) {
        // durationInMs is stored before formatting, since formatting with the old zero would print
        // 0:00. The SeekBar clamps any current progress to the new max.
        seekBar.setMax(durationInMs);
        this.durationInMs = durationInMs;
        duration.setText(convertSeekPosToText(durationInMs));
    }

    public synchronized void setSeekPos(int seekPosInMs) {
        // Values outside 0..max are clamped by the SeekBar, and the change listener then updates
        // the elapsed label.
        seekBar.setProgress(seekPosInMs);
        seekBar.invalidate();
    }
}
