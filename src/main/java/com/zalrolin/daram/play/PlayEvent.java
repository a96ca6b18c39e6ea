package com.zalrolin.daram.play;

/**
 * One queued play-log event. endReason is accepted but not kept: no request field carries it.
 */
public final class PlayEvent {
    public final String eventId;
    public final String sessionId;
    public final String fileId;
    public final int action;
    public final long positionMs;
    public final long clientTs;

    public PlayEvent(String eventId, String sessionId, String fileId, int action, long positionMs,
                     long clientTs, String endReason) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.fileId = fileId;
        this.action = action;
        this.positionMs = positionMs;
        this.clientTs = clientTs;
    }
}
