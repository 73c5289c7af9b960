/*
 * When the bean factory is initialised, runs the base factory's setup first and then registers a
 * new ThorPrintContext under the print-context key.
 */
package com.amazon.gallery.thor.video;

import android.content.Context;

import com.amazon.gallery.foundation.utils.di.BeanFactory;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.thor.print.ThorPrintContext;

public final class ThorVideoActivityBeans extends BeanFactory {
    @Override
    public final void init(Context context) {
        super.init(context);
        putBean(Keys.PRINT_CONTEXT, new ThorPrintContext());
    }

}
