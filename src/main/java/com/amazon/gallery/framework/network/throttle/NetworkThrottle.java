package com.amazon.gallery.framework.network.throttle;

/**
 * Limits the app's network use. The app holds it as a bean; no part of it asks for a limit yet.
 */
public final class NetworkThrottle {
}
