/*
 * Holds a timeline drawable list and a paged layout for three animations. A fade-out dims a list
 * from 1.0 to 0.2078. A fade-in brightens from 0.2078 to 1.0 and starts when the list commits
 * drawables. A 200 ms linear scroll moves the layout's translation. The fade-in and scroll are
 * inner classes, so they reach the outer instance's list and layout.
 */
package com.amazon.gallery.framework.gallery.view.transitions;

import android.graphics.PointF;

import com.amazon.gallery.foundation.anim.AbstractAnim;
import com.amazon.gallery.foundation.anim.TweenType;
import com.amazon.gallery.foundation.anim.Tweener;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.framework.gallery.DrawableItemList;
import com.amazon.gallery.framework.gallery.TimelineDrawableList;

import java.util.List;

public final class TimelineTransition {
    public final TimelineDrawableList drawableItemList;
    public final PagedLayout pagedLayout;

    public TimelineTransition(TimelineDrawableList drawableItemList, PagedLayout pagedLayout) {
        this.drawableItemList = drawableItemList;
        this.pagedLayout = pagedLayout;
    }

    public static final class FadeOutTimelineAnimation extends FadeDrawableListAnim {
        public FadeOutTimelineAnimation(DrawableList currentDrawableList, byte unused) {
            this(currentDrawableList);
        }

        private FadeOutTimelineAnimation(DrawableList currentDrawableList) {
            // Fades only down to 0.2078, not to zero, and the inherited onStop then resets every
            // drawable to 1.0.
            super(currentDrawableList, 1.0f, 0.2078f);
        }
    }

    public final class FadeInTimelineAnimation extends FadeDrawableListAnim implements DrawableItemList.OnCommitCallback {
        public FadeInTimelineAnimation(TimelineDrawableList drawableList, byte unused) {
            this(drawableList);
        }

        private FadeInTimelineAnimation(TimelineDrawableList drawableList) {
            super(drawableList, 0.2078f, 1.0f);
        }

        @Override
        public final void onCommit(List<AbstractDrawable> drawableList) {
            // Each commit replaces the drawables being faded. A commit during a run only retargets
            // the list and keeps the current progress.
            this.currentImages = drawableList;
            if (!isRunning()) {
                start();
            }
        }

        @Override
        public final void onStop() {
            super.onStop();
            // Detaches itself from the outer list after stopping, so later commits cannot restart
            // it.
            TimelineTransition.this.drawableItemList.removeOnCommitCallback(this);
        }
    }

    public final class ScrollAnimation extends AbstractAnim {
        private final PointF translation;
        private final PointF offset;

        public ScrollAnimation(PointF translation, PointF offset) {
            super(200L);
            this.translation = translation;
            this.offset = offset;
        }

        @Override
        public final void onStart() { }

        @Override
        public final void onStop() { }

        @Override
        public final void onUpdate(long animTime) {
            // Linear tween from translation to offset. Example: (0, 0) to (0, -400) at progress
            // 0.5 sets (0, -200). onStop does nothing, so the final state is whatever the last
            // update set.
            float x = Tweener.tweenValue(translation.x, offset.x, progress, TweenType.LINEAR);
            float y = Tweener.tweenValue(translation.y, offset.y, progress, TweenType.LINEAR);
            TimelineTransition.this.pagedLayout.setTranslation(x, y);
        }
    }
}
