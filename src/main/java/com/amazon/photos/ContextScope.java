/*
 * Keeps one Context for the life of the scope and returns that same stored instance from every
 * createContext call; InjectedActivity builds one of these around each activity.
 */
package com.amazon.photos;

import android.content.Context;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * A scope of objects that live as long as a given {@link Context}, and hand that context to the
 * objects they build.
 */
public class ContextScope {

    @NonNull
    private final Context context;

    public ContextScope(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * @return the context of this scope.
     */
    @NonNull
    public Context createContext() {
        return context;
    }
}
