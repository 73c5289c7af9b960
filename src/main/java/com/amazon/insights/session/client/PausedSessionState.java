/*
 * Handles session calls while the session is paused. Resume continues the old session only if it
 * stopped within the resume delay, and otherwise starts over; a second pause is refused.
 */
package com.amazon.insights.session.client;

public final class PausedSessionState extends SessionClientState {
    public PausedSessionState(final DefaultSessionClient sessionClient) {
        super(sessionClient);
    }

    @Override
    public void resume() {
        // The comparison is strict: with a 5000 ms delay, a gap of exactly 5000 ms counts as
        // expired.
        if (System.currentTimeMillis() - this.client.session.getStopTime() < this.client.getResumeDelay()) {
            super.executeResume();
        } else {
            DefaultSessionClient.logger.devi("Session has expired. Starting a fresh one...");
            this.start();
        }
    }

    @Override
    public void pause() {
        DefaultSessionClient.logger.devi("Session Pause Failed: Session is already paused.");
    }

    @Override
    public void start() {
        super.executeStop();
        super.executeStart();
    }
}
