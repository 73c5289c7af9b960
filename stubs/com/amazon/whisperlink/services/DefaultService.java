// Stands in for the WhisperLink SDK's base service (com.amazon.whisperlink.services.DefaultService).
package com.amazon.whisperlink.services;

public abstract class DefaultService implements WPProcessor {
    private final String sid;

    public DefaultService(String sid) {
        this.sid = sid;
    }

    @Override
    public String getSid() {
        return sid;
    }
}
