package com.amazon.gallery.framework.network.watchdog;

public class WhisperCache {
}
