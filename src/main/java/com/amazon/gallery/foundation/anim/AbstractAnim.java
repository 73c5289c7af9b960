/*
 * Drives a timed animation whose subclasses fill in the onStart, onUpdate and onStop hooks.
 * start() resets the time and repeat count, calls onStart, registers the instance with the
 * AnimManager singleton and notifies the listener. Each update(deltaTime) after that adds time,
 * computes progress in 0..1, calls onUpdate and counts finished passes until stop() runs. state is
 * written under stateLock and is volatile, so isRunning and update can read it without locking.
 */
package com.amazon.gallery.foundation.anim;

import com.amazon.gallery.foundation.gfx.RenderDecision;

/**
 * Handles basic tasks for any animation and adds it to the animation manager.
 * Supported methods are:
 * start(), update(), stop(), pause(), isRunning()
 */
public abstract class AbstractAnim {
    private AnimManager animManager;
    protected long elapsedTime;
    protected float progress;

    private boolean hasFirstUpdateCalled;
    protected int loop;
    protected int repeatsLeft;

    protected long duration;

    public AnimationListener listener;

    // States: 1 = running, 2 = stopped, 3 = paused
    public final Object stateLock = new Object();
    public volatile int state;
    protected boolean isDataSet;

    public AbstractAnim() {
        this(1000L);
    }

    public AbstractAnim(long duration) {
        animManager = AnimManager.getInstance();
        elapsedTime = 0L;
        progress = 0f;
        hasFirstUpdateCalled = false;
        loop = 0;
        repeatsLeft = 0;
        // Begins stopped (2), so update does nothing until start() sets it to 1.
        this.state = 2;
        this.isDataSet = true;

        this.duration = duration;
    }

    public final void setLoop() {
        loop = Integer.MAX_VALUE;
    }

    public final void start() {
        if(!isDataSet) throw new RuntimeException("Animation: Data is not set!");

        synchronized (stateLock) {
            state = 1;
            elapsedTime = 0L;
            // loop counts extra passes: 0 gives a single pass, and setLoop gives Integer.MAX_VALUE
            // more.
            repeatsLeft = loop;
        }

        onStart();

        animManager.add(this);
        hasFirstUpdateCalled = false;
        
        if(listener != null){
            listener.onStart();
        }
    }

    /** If sub-classed, ensure you call up to this method **/
    public void stop(){
        synchronized(stateLock){
            state = 2;
            RenderDecision.needsRender();

            onStop();
        }

        if(listener != null){
            listener.onStop();
        }
    }

    public final void pause(){
        synchronized(stateLock){
            state = 3;
        }
    }

    public abstract void onStart();
    public abstract void onUpdate(long deltaTime);
    public abstract void onStop();

    public final boolean isRunning(){ return state == 1; }
    public final boolean isStopped(){ return state == 2; }

    public void update(long deltaTime){
        if(state == 2 || state == 3){
            return;
        }

        /**
         * Ignore elapsed time on the first update.
         */
        long step = deltaTime;
        // The first tick after start() adds no time, so progress begins at exactly 0 whatever
        // deltaTime that tick brings.
        if(!hasFirstUpdateCalled){
            step = 0L;
            hasFirstUpdateCalled = true;
        }

        elapsedTime += step;
        // With duration 1000 and elapsedTime 250, progress is 0.25; past the end it is held at 1.
        progress =  Math.min( (float) elapsedTime / duration, 1f);

        this.onUpdate(deltaTime);

        if(elapsedTime >= duration){
            --repeatsLeft;

            if(repeatsLeft < 0){
                stop();
                return;
            }else{
                // Carries the overshoot into the next pass: elapsedTime 1030 with duration 1000
                // restarts the pass at 30.
                elapsedTime -= duration;
            }
        }
    }

    public final void setDuration(long duration){ this.duration = duration; }
    public final long getDuration(){ return duration; }

}
