package com.amazon.photos.tween;

import java.util.List;

/**
 * Told how the channels of a {@link Tweener} move. The calls come on the GL thread.
 */
public interface TweenListener {

    /** The tween started; the channels hold their start values. */
    void onBeginTween(List<Channel> channels);

    /** The channels moved on, once per frame. */
    void onTween(List<Channel> channels);

    /** Every channel reached its end value. */
    void onEndTween();
}
