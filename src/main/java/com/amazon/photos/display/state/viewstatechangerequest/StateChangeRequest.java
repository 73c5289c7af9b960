package com.amazon.photos.display.state.viewstatechangerequest;

import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * A change of the view's state, run by {@link #execute()}.
 */
public abstract class StateChangeRequest {

    /** Run once the change is shown; may be null. */
    @CheckForNull
    protected Runnable onComplete;

    /**
     * Makes the change.
     *
     * @return the state shown afterwards.
     */
    public abstract ViewState execute();
}
