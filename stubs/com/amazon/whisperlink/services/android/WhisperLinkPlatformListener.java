// Stands in for the WhisperLink SDK's platform callbacks
// (com.amazon.whisperlink.services.android.WhisperLinkPlatformListener).
package com.amazon.whisperlink.services.android;

public interface WhisperLinkPlatformListener {
    void onConnected();

    void onDisconnected();

    void onConnectFailed(int error);

    void onDisconnectFailed(int error);
}
