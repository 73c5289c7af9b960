// Stand-in for the Aviary photo editor SDK's NativeFilterProxy, which loads the SDK's native filter
// engine. The stand-in's engine (MoaHD) uses the platform's bitmap codecs, so there is nothing to load.
package com.aviary.android.feather.headless.filters;

import android.content.Context;

import com.aviary.android.feather.headless.AviaryInitializationException;

public final class NativeFilterProxy {
    private NativeFilterProxy() {
    }

    public static void init(final Context context) throws AviaryInitializationException {
    }
}
