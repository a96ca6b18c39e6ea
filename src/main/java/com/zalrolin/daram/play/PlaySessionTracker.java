/*
 * Turns player calls into play-log sessions and uploads the resulting events one at a time.
 * logAction validates the input and, under the shared lock, startSession, logProgress or logEnd
 * build events into a local list; enqueue then appends them to the FIFO queue and starts the send
 * chain. sendNext sends the queue head with a sequence number, and either onSendResult or
 * checkStalled closes that attempt; a failure calls scheduleSnapshot, which writes the queue to
 * SharedPreferences and retries with a doubling delay. Session fields are also kept in
 * SharedPreferences, so the first logAction after a restart runs restoreState, which reloads the
 * backlog and queues an END for a session that was left open.
 */
package com.zalrolin.daram.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrolin.daram.api.ResultCallback;
import com.zalrolin.daram.api.ShortPlayApi;
import com.zalrolin.daram.api.requestdatas.PlaybackEventRequestData;
import com.zalrolin.daram.common.SdkConfig;
import com.zalrolin.daram.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 播放进度日志的会话追踪器（单例）。
 * <p>
 * 将「播放开始 → 25/50/75% 进度 → 结束」收敛为带 sessionId 的单一会话，
 * 入口统一校验会话、fileId 与进度单调性，只有校验通过的事件才入队上报。
 *
 * 同步策略：
 * - 快照（SharedPreferences）：队列前若干条事件以文本形式落盘到 {@code pending_snapshot}，
 *   会话字段同样落盘；进程重启后懒恢复回队列，并为未收口的会话补发 END。
 * - 上报：按 FIFO 顺序逐条串行调用上报接口（同一时刻只有一个在途请求），成功才出队；
 *   失败或超时不出队，按指数退避后重发同一 eventId。
 */
public final class PlaySessionTracker {

    /**
     * One shared instance holds the queue, the current session and the send state for all callers.
     */
    public static final PlaySessionTracker INSTANCE = new PlaySessionTracker();

    /**
     * checkStalled is posted with this same delay after every send, so a request that gets no
     * callback within 90 seconds counts as failed.
     */
    private static final long SEND_TIMEOUT_MS = 90_000L;            // 单条上报结果等待上限，超时判失败

    // 重试退避起点 / 上限
    private static final long RETRY_INITIAL_MS = 1_000L;
    /**
     * The retry delay starts at 1 second and doubles after each failure up to this cap: 1, 2, 4,
     * 8, 16, 32, then 60 seconds.
     */
    private static final long RETRY_MAX_MS = 60_000L;
    // 内存队列上限：超出时整段丢弃最旧 session，防持续离线内存无界增长
    private static final int MAX_QUEUE_SIZE = 200;
    // 快照最多落盘的事件数
    private static final int MAX_SNAPSHOT_EVENTS = 60;

    /**
     * Both the session fields and the queue snapshot are stored in this one private preferences
     * file.
     */
    private static final String PREFS_NAME = "dramasdk_play_session";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_FILE_ID = "file_id";
    private static final String KEY_POSITION_MS = "position_ms";
    private static final String KEY_CLIENT_TS = "last_client_ts";

    /**
     * The snapshot is plain text, one event per line with tab-separated fields; see saveSnapshot.
     */
    private static final String KEY_PENDING_SNAPSHOT = "pending_snapshot";  // 队列快照
    private static final String KEY_START_DELIVERED = "start_delivered";    // 当前会话 START 是否已送达
    /**
     * Persisting the END event id lets restoreState resend the same id after a crash, so a
     * duplicate upload keeps the same identity.
     */
    private static final String KEY_END_EVENT_ID = "end_event_id";          // 会话收口后的 END eventId（崩溃恢复复用）

    /**
     * The progress codes equal their percentages, so logProgress uses the action code directly as
     * the progress level.
     */
    private static final int ACTION_START = 1;
    private static final int ACTION_END = 0;
    private static final int ACTION_PROGRESS_25 = 25;
    private static final int ACTION_PROGRESS_50 = 50;
    private static final int ACTION_PROGRESS_75 = 75;

    /**
     * Guards the queue, the session fields and the send-state fields; network calls and listener
     * work run outside it.
     */
    public final Object lock = new Object();
    public final ArrayDeque<PlayEvent> queue = new ArrayDeque<>(8);
    /**
     * Set on the first restoreState call even if preferences are unavailable, so restore is
     * attempted only once per process.
     */
    public volatile boolean restored = false;   // 懒恢复是否完成

    // 重试退避
    public long retryDelayMs = RETRY_INITIAL_MS;

    /**
     * Retries, timeout checks and follow-on sends are posted here and therefore run on the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean sending = false;        // 发送链是否在运行
    /**
     * Each send takes the next value, for example 1, 2, 3; a callback carrying an older value is
     * ignored as late.
     */
    public long seqCounter = 0;            // 发送序号，用于丢弃超时后的迟到回调
    public long inFlightSeq = 0;           // 当前在途请求的序号（0=无在途）
    public long inFlightSince = 0;         // 当前在途请求的发出时刻
    /**
     * While true, each enqueue also rewrites the snapshot; sendNext turns it off once the queue is
     * empty.
     */
    public boolean persistEnabled = false; // 发送失败后开启快照持久化，排空后关闭

    // 当前会话
    public String sessionId;
    public String fileId;
    public long positionMs;
    public long durationMs;
    /**
     * Progress must strictly rise within a session, so after 50 only 75 is accepted.
     */
    public int maxProgressLevel;           // 已上报的最高进度：0 / 25 / 50 / 75
    /**
     * Holds the last snapshot text written, so saveSnapshot can skip an identical write and
     * sendNext knows whether the stored key needs removing.
     */
    public String pendingSnapshot;         // 上次落盘内容，用于跳过无变化的重复写盘

    // ==================== 生命周期 ====================

    public static SharedPreferences prefs() {
        // Returns null until the SDK's application context is set; every persistence step then
        // does nothing, and events live only in memory.
        Context ctx = SdkConfig.appContext;
        if (ctx == null) return null;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ==================== 核心入口 ====================

    /**
     * 记录一次播放事件：校验通过的事件入队上报，被拒绝的只打日志。
     */
    public void logAction(
        String fileId,
        int action,
        long positionMs
    ) {
        // Restoring first places the persisted backlog ahead of this call's events, keeping FIFO
        // order across a restart.
        restoreState();

        // A null, empty or whitespace-only file id is rejected before any session state is
        // touched.
        String normalizedFileId = fileId == null ? "" : fileId.trim();
        if (normalizedFileId.isEmpty()) {
            Logger.debug("logPlayInfo discarded: fileId empty");
            return;
        }

        if (action != ACTION_START
            && action != ACTION_PROGRESS_25
            && action != ACTION_PROGRESS_50
            && action != ACTION_PROGRESS_75
            && action != ACTION_END) {
            Logger.debug("logPlayInfo discarded: invalid action=" + action);
            return;
        }

        // Negative positions are clamped to 0.
        long normalizedPositionMs = Math.max(0L, positionMs);

        // Events are collected under the lock and enqueued after it is released, so sendNext never
        // starts inside the builders; capacity 2 covers a START that first closes the previous
        // session.
        ArrayList<PlayEvent> collect = new ArrayList<>(2);
        synchronized (lock) {
            switch (action) {
                case ACTION_START:
                    startSession(normalizedFileId, normalizedPositionMs, collect);
                    break;

                case ACTION_PROGRESS_25:
                case ACTION_PROGRESS_50:
                case ACTION_PROGRESS_75:
                    logProgress(normalizedFileId, action, normalizedPositionMs, collect);
                    break;

                case ACTION_END:
                    logEnd(normalizedFileId, normalizedPositionMs, collect);
                    break;

                default:
                    break;
            }
        }

        // Enqueued in build order, so an episode switch sends the old session's END before the new
        // START.
        for (int li = 0, ln = collect.size(); li < ln; li++) enqueue(collect.get(li));
    }

    // ==================== 事件构造 ====================

    public void startSession(String normalizedFileId, long normalizedPositionMs, ArrayList<PlayEvent> out) {
        // A repeated START for the same file is ignored; a START for another file first ends the
        // open session with reason switch_episode at its last known position.
        if (hasActiveSession()) {
            if (normalizedFileId.equals(fileId)) {
                Logger.debug("logPlayInfo discarded: duplicate PLAY_START for same fileId, sessionId=" + sessionId);
                return;
            }
            // 切集：先关旧集会话
            endSession(positionMs, "switch_episode", System.currentTimeMillis(), out);
        }
        // A fresh 32-character id (a UUID with dashes removed) identifies the new session; all of
        // its events carry it.
        String newSessionId = sessionId = UUID.randomUUID().toString().replace("-", "");
        fileId = normalizedFileId;
        positionMs = normalizedPositionMs;
        durationMs = 0L;
        maxProgressLevel = 0;
        // START_DELIVERED is stored as false and the END id as empty, which tells restoreState
        // that this session is open and its START is not yet confirmed.
        SharedPreferences p = prefs();
        if (p != null && sessionId != null) {
            p.edit()
                .putString(KEY_SESSION_ID, sessionId)
                .putString(KEY_FILE_ID, fileId)
                .putLong(KEY_POSITION_MS, positionMs)
                .putLong(KEY_CLIENT_TS, System.currentTimeMillis())
                .putBoolean(KEY_START_DELIVERED, false)
                .putString(KEY_END_EVENT_ID, "")
                .apply();
        }
        long clientTs = System.currentTimeMillis();
        out.add(new PlayEvent(
            UUID.randomUUID().toString().replace("-", ""), newSessionId, normalizedFileId,
            ACTION_START, normalizedPositionMs, clientTs, ""));
        Logger.debug("logPlayInfo accepted PLAY_START sessionId=" + newSessionId
            + " fileId=" + normalizedFileId
            + " positionMs=" + normalizedPositionMs);
    }

    /**
     * A session is active exactly while sessionId is non-null; endSession sets it back to null.
     */
    public boolean hasActiveSession() {
        return sessionId != null;
    }

    /**
     * 懒恢复快照（只执行一次）。
     * <ul>
     *   <li>快照：反序列化回队列尾部（保持顺序）。</li>
     *   <li>会话字段：无活动会话且落盘了会话、队列中又没有该会话的 END 时，补一条 END；
     *       若 START 从未送达且队列里也没有待送达的 START，则丢弃残会话。</li>
     *   <li>队列非空时启动串行发送。</li>
     * </ul>
     */
    public void restoreState() {
        // Set inside the lock but acted on after it, so sendNext runs without holding the lock.
        boolean needsDrain = false;
        synchronized (lock) {
            if (restored) return;
            restored = true;
            SharedPreferences p = prefs();
            if (p == null) return;

            // 1 快照：恢复内存队列
            String snapshot = p.getString(KEY_PENDING_SNAPSHOT, "");
            ArrayList<PlayEvent> persisted = parseSnapshot(snapshot);
            // Recording the restored text lets sendNext know that the stored key must be removed
            // once the queue drains.
            if (snapshot != null && !snapshot.isEmpty()) pendingSnapshot = snapshot;
            // Restored events fill only the room left under the cap; for example, with 150 events
            // already queued, only the first 50 of the persisted events are added.
            int queueAvail = MAX_QUEUE_SIZE - queue.size();
            for (int qi = 0, qn = persisted.size(); qi < qn && qi < queueAvail; qi++) {
                queue.addLast(persisted.get(qi));
            }
            if (!persisted.isEmpty()) {
                Logger.debug("PlaySessionTracker restored " + persisted.size() + " pending event(s)");
            }

            // 2 会话字段：补发 END 或丢弃残会话
            String persistedSessionId = p.getString(KEY_SESSION_ID, "");
            // Only a session that is not open in memory is closed here; an open one is left
            // untouched.
            if (!hasActiveSession() && persistedSessionId != null && !persistedSessionId.isEmpty()) {
                boolean endQueued = false;      // 队列里是否已有该会话的 END
                for (PlayEvent e : queue) {
                    if (e.action == ACTION_END && persistedSessionId.equals(e.sessionId)) {
                        endQueued = true;
                        break;
                    }
                }
                // If the backlog already holds this session's END, nothing more is added.
                if (!endQueued) {
                    boolean startPending = false;   // 队列里是否还有当前会话待送达的 START
                    for (PlayEvent e : queue) {
                        if (e.action == ACTION_START && persistedSessionId.equals(e.sessionId)) {
                            startPending = true;
                            break;
                        }
                    }
                    String persistedFileId = p.getString(KEY_FILE_ID, "");
                    long persistedPositionMs = Math.max(0L, p.getLong(KEY_POSITION_MS, 0L));
                    long persistedClientTs = p.getLong(KEY_CLIENT_TS, System.currentTimeMillis());
                    String persistedEndEventId = p.getString(KEY_END_EVENT_ID, "");
                    boolean startDelivered = p.getBoolean(KEY_START_DELIVERED, false);
                    // Three cases follow: no END id, with START delivered or still queued, gives a
                    // new END with reason app_stop; no END id and no START seen means the server
                    // never learned of the session, so it is dropped; a stored END id is reused as
                    // is.
                    if (persistedEndEventId == null || persistedEndEventId.isEmpty()) {
                        if (startDelivered || startPending) {
                            // 合成 END 补送
                            PlayEvent resolveEnd = new PlayEvent(UUID.randomUUID().toString().replace("-", ""),
                                persistedSessionId, persistedFileId, ACTION_END, persistedPositionMs,
                                persistedClientTs, "app_stop");
                            // Storing the new END id means a second crash before delivery resends
                            // this same id rather than creating another.
                            persistSession(persistedSessionId, persistedFileId, persistedPositionMs,
                                persistedClientTs, resolveEnd.eventId);
                            queue.addLast(resolveEnd);
                        } else {
                            // START 从未送达：丢弃残会话
                            clearSession();
                            Logger.debug("PlaySessionTracker drop incomplete session (START never delivered): " + persistedSessionId);
                        }
                    } else {
                        // 已落盘 END eventId：复用同一 eventId 重发
                        PlayEvent resolveEnd = new PlayEvent(persistedEndEventId,
                            persistedSessionId, persistedFileId, ACTION_END, persistedPositionMs,
                            persistedClientTs, "app_stop");
                        persistSession(persistedSessionId, persistedFileId, persistedPositionMs,
                            persistedClientTs, persistedEndEventId);
                        queue.addLast(resolveEnd);
                    }
                }
            }

            // 3 积压非空 → 启动串行发送
            if (!queue.isEmpty() && !sending) {
                sending = true;
                needsDrain = true;
            }
        }
        if (needsDrain) {
            sendNext();
        }
    }

    /** 重置会话：收口活动会话，未落盘 END 时清空已持久化的会话 key。 */
    public void reset() {
        // Capacity 1: reset can produce at most the END of the open session.
        ArrayList<PlayEvent> collect = new ArrayList<>(1);
        try {
            synchronized (lock) {
                if (hasActiveSession()) {
                    // The open session is closed with reason app_stop at its last in-memory
                    // position.
                    endSession(positionMs, "app_stop", System.currentTimeMillis(), collect);
                }
                String endEventId = null;
                SharedPreferences endP = prefs();
                if (endP != null) {
                    endEventId = endP.getString(KEY_END_EVENT_ID, "");
                }
                // When endSession ran, it stored an END id, so the keys stay until markDelivered
                // sees that END succeed; with no pending END, stale session keys are removed.
                if (endEventId == null || endEventId.isEmpty()) clearSession();
            }
        } catch (Throwable t) {
            Log.e("HMDLog", "reset failed: " + t.getMessage());
        }
        // The END is enqueued outside the lock, so starting the send chain happens without holding
        // it.
        for (int ri = 0, rn = collect.size(); ri < rn; ri++) enqueue(collect.get(ri));
        Logger.debug("PlaySessionTracker reset");
    }

    /** 发送失败后：开启快照持久化并立即落盘，按退避延迟重试发送，退避时长翻倍（有上限）。 */
    public void scheduleSnapshot() {
        long delay;
        synchronized (lock) {
            // From now on each enqueue also rewrites the snapshot, so events are not lost if the
            // process dies while the backlog is pending.
            persistEnabled = true;
            try {
                SharedPreferences p = prefs();
                if (p != null) saveSnapshot(p);
            } catch (Throwable t) {
                Logger.warn("play log snapshot failed: " + t.getMessage());
            }
            // The current delay is used and the doubled one is kept for the next failure; for
            // example 4000 ms is waited now and 8000 ms is stored.
            delay = retryDelayMs;
            retryDelayMs = Math.min(RETRY_MAX_MS, retryDelayMs * 2);
        }
        handler.postDelayed(this::sendNext, delay);
    }

    // ==================== 串行发送 ====================

    public void sendNext() {
        // 同一时刻只有一条在途；队列排空时停止发送链并清掉快照
        PlayEvent inFlight;
        long sendSeq;
        synchronized (lock) {
            // At most one request is in flight; a second call returns and the chain continues from
            // the callback or the timeout.
            if (inFlightSeq != 0L) return; // 仍有在途请求，等回调
            inFlight = queue.peekFirst();
            // The queue is empty, so the chain stops, backoff and persistence reset, and the
            // stored snapshot is removed because nothing is pending.
            if (inFlight == null) {
                sending = false;
                persistEnabled = false;
                retryDelayMs = RETRY_INITIAL_MS;
                if (pendingSnapshot != null) {
                    pendingSnapshot = null;
                    try {
                        SharedPreferences p = prefs();
                        if (p != null) p.edit().remove(KEY_PENDING_SNAPSHOT).apply();
                    } catch (Throwable t) {
                        Logger.warn("play log snapshot clear failed: " + t.getMessage());
                    }
                }
                return;
            }
            inFlightSince = System.currentTimeMillis();
            // Pre-incrementing means the first send gets 1, so 0 is never a valid sequence and can
            // mean nothing is in flight.
            inFlightSeq = ++seqCounter;
            sendSeq = inFlightSeq;
            // The callback keeps both the event and its sequence, so onSendResult can tell a
            // current result from a late one.
            inFlightCallback = ok -> onSendResult(inFlight, sendSeq, ok);
        }
        // Posted for every send; checkStalled compares the elapsed time itself, so a check left
        // over from an earlier send does nothing.
        handler.postDelayed(this::checkStalled, SEND_TIMEOUT_MS);
        try {
            // The event stays at the queue head while in flight and is removed only after a
            // successful result.
            ShortPlayApi.getInstance().reportPlayLog(toRequest(inFlight), inFlightCallback);
        } catch (Throwable t) {
            Logger.warn("play log send error: " + t.getMessage());
            // A synchronous throw is handled as a failed send, which leads to a backoff retry.
            onSendResult(inFlight, sendSeq, false);
        }
    }

    /**
     * 超时检查：在途请求超过 {@link #SEND_TIMEOUT_MS} 仍无回调时，放弃该请求并走退避重试。
     */
    public void checkStalled() {
        boolean stalled = false;
        synchronized (lock) {
            // 只认真正超时的在途请求
            if (inFlightSeq != 0L && System.currentTimeMillis() - inFlightSince >= SEND_TIMEOUT_MS) {
                stalled = true;
                // Clearing the sequence makes any later callback for the abandoned request fail
                // the match in onSendResult.
                inFlightSeq = 0L;
                inFlightCallback = null;
            }
        }
        if (stalled) {
            Logger.warn("play log send stalled, retry");
            scheduleSnapshot();
        }
    }

    /**
     * Copies the event fields into the request body and maps the action code to its name; an
     * unknown code becomes an empty string. The end reason is not copied.
     */
    public static PlaybackEventRequestData toRequest(PlayEvent event) {
        PlaybackEventRequestData request = new PlaybackEventRequestData();
        request.sessionId = event.sessionId;
        request.eventId = event.eventId;
        request.fileId = event.fileId;
        request.clientTs = event.clientTs;
        request.positionMs = event.positionMs;
        switch (event.action) {
            case ACTION_START:       request.action = "PLAY_START"; break;
            case ACTION_PROGRESS_25: request.action = "PLAY_PROGRESS_25"; break;
            case ACTION_PROGRESS_50: request.action = "PLAY_PROGRESS_50"; break;
            case ACTION_PROGRESS_75: request.action = "PLAY_PROGRESS_75"; break;
            case ACTION_END:         request.action = "PLAY_END"; break;
            default:                 request.action = ""; break;
        }
        return request;
    }

    /**
     * 上报结果：
     * <ul>
     *   <li>success → 出队 + 重置退避 + 标记送达 + 续发下一条。</li>
     *   <li>fail → 不出队，退避后重发同 eventId。</li>
     * </ul>
     * 序号不匹配（已被超时检查接管）的迟到回调直接丢弃。
     */
    public void onSendResult(PlayEvent event, long seq, boolean success) {
        try {
            synchronized (lock) {
                // A result for a sequence that was already abandoned by checkStalled, or replaced
                // by a newer send, is ignored.
                if (seq != inFlightSeq) return;    // 迟到回调
                inFlightSeq = 0L;
                inFlightCallback = null;
                if (success) {
                    // Removal happens only if the head is the very same object that was sent, so a
                    // queue changed in the meantime keeps its other events.
                    if (queue.peekFirst() == event) queue.pollFirst();
                    retryDelayMs = RETRY_INITIAL_MS;
                }
            }
            if (success) {
                // Runs after the lock is released; markDelivered takes the lock again itself.
                markDelivered(event);
                // Posting defers the next send to the main looper instead of starting it inside
                // this callback.
                handler.post(this::sendNext);
            } else {
                // On failure the event stays at the head, so the retry sends the same eventId.
                scheduleSnapshot();
            }
        } catch (Throwable t) {
            // Any error while handling the result also ends in a backoff retry, keeping the chain
            // from stopping.
            Log.e("HMDLog", "play log send result error: " + t.getMessage());
            scheduleSnapshot();
        }
    }

    /** 当前在途请求的回调（无在途时为 null） */
    public ResultCallback inFlightCallback;

    /**
     * 进度事件：需有活动会话、fileId 一致且进度单调递增，才记录并入列。
     */
    public void logProgress(String normalizedFileId,
                            int action,
                            long normalizedPositionMs,
                            ArrayList<PlayEvent> out) {
        // Progress without an open session, or for another file, is dropped.
        if (!hasActiveSession()) {
            Logger.debug("logPlayInfo discarded: PROGRESS without active session, action=" + action);
            return;
        }
        if (!normalizedFileId.equals(fileId)) {
            Logger.debug("logPlayInfo discarded: PROGRESS fileId mismatch, active=" + fileId
                + " got=" + normalizedFileId);
            return;
        }
        // The action was already restricted to the three progress codes, so level equals the
        // percentage.
        int level = action == ACTION_PROGRESS_25 || action == ACTION_PROGRESS_50 || action == ACTION_PROGRESS_75
            ? action : -1;
        // Levels may be skipped but not repeated or lowered: 25 then 75 is accepted, while 75 then
        // 50 drops the 50.
        if (level <= maxProgressLevel) {
            Logger.debug("logPlayInfo discarded: PROGRESS not advancing, action=" + action
                + " maxProgressLevel=" + maxProgressLevel);
            return;
        }
        maxProgressLevel = level;
        positionMs = normalizedPositionMs;
        // Only the session id, file id, position and timestamp are written, so the START flag and
        // the END id stay as they are.
        SharedPreferences p = prefs();
        if (p != null && sessionId != null) {
            p.edit()
                .putString(KEY_SESSION_ID, sessionId)
                .putString(KEY_FILE_ID, fileId)
                .putLong(KEY_POSITION_MS, positionMs)
                .putLong(KEY_CLIENT_TS, System.currentTimeMillis())
                .apply();
        }
        String eventSessionId = sessionId;
        long clientTs = System.currentTimeMillis();
        out.add(new PlayEvent(
            UUID.randomUUID().toString().replace("-", ""),
            eventSessionId,
            normalizedFileId,
            action,
            normalizedPositionMs,
            clientTs,
            ""));
        Logger.debug("logPlayInfo accepted PROGRESS action=" + action + " sessionId=" + sessionId
            + " positionMs=" + normalizedPositionMs);
    }


    /**
     * 队列满时丢弃队首之后最早出现的另一个 session 的全部事件。
     *
     * @return 队列为空或成功丢弃返回 true；队列里只有一个 session 时返回 false
     */
    public boolean dropOldestSession() {
        // The head's session is kept, so the event that sendNext may be sending stays at the front
        // and onSendResult's identity check still matches.
        PlayEvent head = queue.peekFirst();
        if (head == null) return true;
        String oldest = head.sessionId;
        String toDrop = null;
        for (PlayEvent e : queue) {
            if (!oldest.equals(e.sessionId)) { toDrop = e.sessionId; break; }
        }
        // Returns false when every queued event belongs to one session, in which case enqueue
        // drops the new event.
        if (toDrop == null) return false;
        String dropSessionId = toDrop;
        // Removes every event of that session wherever it appears; with events A, A, B, A, B
        // queued, both B events go.
        queue.removeIf(e -> matchesSession(dropSessionId, e));
        Logger.warn("play log queue full, drop whole session: " + toDrop);
        return true;
    }

    /** END 事件：需有活动会话且 fileId 一致。 */
    public void logEnd(String normalizedFileId, long normalizedPositionMs, ArrayList<PlayEvent> out) {
        // END needs an open session for the same file; otherwise it is dropped.
        if (!hasActiveSession()) {
            Logger.debug("logPlayInfo discarded: PLAY_END without active session");
            return;
        }
        if (!normalizedFileId.equals(fileId)) {
            Logger.debug("logPlayInfo discarded: PLAY_END fileId mismatch, active=" + fileId + " got=" + normalizedFileId);
            return;
        }
        // A normal end from the player has an empty reason; switch_episode and app_stop come from
        // the other callers.
        endSession(normalizedPositionMs, "", System.currentTimeMillis(), out);
    }

    // ==================== 快照持久化 ====================

    /** 把队列前 {@link #MAX_SNAPSHOT_EVENTS} 条事件写入快照；内容未变时不写盘。 */
    public void saveSnapshot(SharedPreferences p) {
        // Each line is session id, file id, action, position, client time and event id, joined by
        // tabs; the end reason is not stored.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (PlayEvent e : queue) {
            // Only the first 60 events are written; any later ones survive only in memory.
            if (count >= MAX_SNAPSHOT_EVENTS) break;
            count++;
            sb.append(e.sessionId).append('\t').append(e.fileId).append('\t')
                .append(e.action).append('\t').append(e.positionMs).append('\t')
                .append(e.clientTs).append('\t').append(e.eventId).append('\n');
        }
        String snapshot = sb.toString();
        // Identical text is not written again.
        if (snapshot.equals(pendingSnapshot)) return;
        pendingSnapshot = snapshot;
        p.edit().putString(KEY_PENDING_SNAPSHOT, snapshot).apply();
    }

    /** 反序列化快照（跳过字段不足或解析失败的行） */
    public static ArrayList<PlayEvent> parseSnapshot(String snapshot) {
        ArrayList<PlayEvent> out = new ArrayList<>();
        if (snapshot == null || snapshot.isEmpty()) return out;
        for (String line : snapshot.split("\n")) {
            if (line.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so an event with an empty file id still
            // yields six fields.
            String[] f = line.split("\t", -1);
            // Lines with fewer than six fields are skipped.
            if (f.length < 6) continue;
            try {
                // Field order maps back from the saved line: index 5 is the event id and indexes 0
                // to 4 follow the written order.
                out.add(new PlayEvent(
                    f[5],
                    f[0],
                    f[1],
                    Integer.parseInt(f[2]),
                    Long.parseLong(f[3]),
                    Long.parseLong(f[4]),
                    ""));
            } catch (NumberFormatException ignored) {
                // 坏行丢弃
            }
        }
        return out;
    }

    /** 收口当前会话：生成 END 事件，持久化会话字段与 END eventId，再清空内存中的活动会话。 */
    public void endSession(long endPositionMs, String endReason, long endClientTs,
                           ArrayList<PlayEvent> out) {
        // The values are read before the session is cleared below.
        String eventSessionId = sessionId;
        String eventFileId = fileId;
        long eventPositionMs = Math.max(0L, endPositionMs);
        // 无播放进度时，用记录的时长代替
        if (eventPositionMs <= 0L && durationMs > 0L) eventPositionMs = durationMs;
        String endEventId = UUID.randomUUID().toString().replace("-", "");
        out.add(new PlayEvent(
            endEventId,
            eventSessionId,
            eventFileId,
            ACTION_END,
            eventPositionMs,
            endClientTs,
            endReason));
        // Persisting the END id before clearing memory lets restoreState resend this same END if
        // the process dies before delivery.
        persistSession(eventSessionId, eventFileId, eventPositionMs, endClientTs, endEventId);
        Logger.debug("logPlayInfo accepted PLAY_END sessionId=" + eventSessionId
            + " fileId=" + eventFileId
            + " positionMs=" + eventPositionMs
            + " endReason=" + endReason + " clientTs=" + endClientTs);

        // The in-memory session is cleared, so the next START opens a new one and later progress
        // or END calls are dropped.
        sessionId = null;
        fileId = null;
        positionMs = 0L;
        durationMs = 0L;
        maxProgressLevel = 0;
    }

    /** 上报成功后更新送达标记：START 记为已送达；落盘的 END 送达后清空会话字段。 */
    public void markDelivered(PlayEvent event) {
        // Without preferences there is no stored state to update.
        SharedPreferences p = prefs();
        if (p == null) return;
        synchronized (lock) {
            // 只标记已落盘的会话（防会话切换后迟到的旧回调误伤）
            String persistedSessionId = p.getString(KEY_SESSION_ID, "");
            // A delivery for a session other than the stored one changes nothing.
            if (!event.sessionId.equals(persistedSessionId)) return;

            if (event.action == ACTION_START) {
                // Written only when not already set, avoiding a redundant write.
                if (!p.getBoolean(KEY_START_DELIVERED, false)) {
                    p.edit().putBoolean(KEY_START_DELIVERED, true).apply();
                }
            } else if (event.action == ACTION_END) {
                String persistedEndEventId = p.getString(KEY_END_EVENT_ID, "");
                // Only the stored END clears the session keys, so an END with another id leaves
                // the stored state for restoreState.
                if (event.eventId.equals(persistedEndEventId)) {
                    clearSession();
                }
            }
        }
    }

    // ==================== 会话字段持久化 ====================

    public boolean isActiveFile(String targetFileId) {
        // True only while a session is open for exactly this file id; null never matches.
        synchronized (lock) {
            return sessionId != null && targetFileId != null && targetFileId.equals(fileId);
        }
    }

    /**
     * 更新当前会话的播放位置。
     *
     * @param durationMs 时长；大于 0 时才记录
     */
    public void updatePosition(String fileId, long positionMs, long durationMs) {
        synchronized (lock) {
            // Position is updated in memory only, and only for the open session's file; endSession
            // later clamps negative values.
            if (sessionId != null && fileId != null && fileId.equals(this.fileId)) {
                this.positionMs = positionMs;
                // A duration of 0 or less leaves the previous value, so a stale 0 cannot erase it.
                if (durationMs > 0) this.durationMs = durationMs;
            }
        }
    }

    /** 持久化会话字段与 END eventId；同一会话时保留 START 送达标记。 */
    public static void persistSession(String sessionId, String fileId,
                                      long positionMs, long clientTs,
                                      String endEventId) {
        // Nothing is written without preferences or without a session id.
        SharedPreferences p = prefs();
        if (p == null || sessionId == null) return;
        // The START flag carries over only when the stored session is the same one; for a
        // different session it is reset to false.
        boolean startDelivered = sessionId.equals(p.getString(KEY_SESSION_ID, ""))
            && p.getBoolean(KEY_START_DELIVERED, false);
        p.edit()
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_FILE_ID, fileId == null ? "" : fileId)
            .putLong(KEY_POSITION_MS, positionMs)
            .putLong(KEY_CLIENT_TS, clientTs)
            .putBoolean(KEY_START_DELIVERED, startDelivered)
            .putString(KEY_END_EVENT_ID, endEventId == null ? "" : endEventId)
            .apply();
    }

    /** 清空已持久化的会话字段与送达标记。 */
    public static void clearSession() {
        // Removes all six session keys in one edit.
        SharedPreferences p = prefs();
        if (p == null) return;
        p.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_FILE_ID)
            .remove(KEY_POSITION_MS)
            .remove(KEY_CLIENT_TS)
            .remove(KEY_START_DELIVERED)
            .remove(KEY_END_EVENT_ID)
            .apply();
    }

    /**
     * 事件入队：队满且无法整段丢弃旧会话时丢弃该事件；开启持久化时同步落盘快照；
     * 发送链未运行时启动发送。
     */
    public void enqueue(PlayEvent event) {
        synchronized (lock) {
            // When the queue holds 200 events, one whole other session is dropped to make room; if
            // none can be dropped, the new event is lost.
            if (queue.size() >= MAX_QUEUE_SIZE && !dropOldestSession()) {
                Logger.warn("play log queue full, drop event: " + event.action);
                return;
            }
            queue.addLast(event);
            // Only after a failed send is persistence on; while sends succeed, enqueue does not
            // write to disk.
            if (persistEnabled) {
                try {
                    SharedPreferences p = prefs();
                    if (p != null) saveSnapshot(p);
                } catch (Throwable t) {
                    Logger.warn("play log snapshot failed: " + t.getMessage());
                }
            }
            // A running chain will reach this event in turn, so only the first enqueue starts
            // sending.
            if (sending) return;
            sending = true;
        }
        // Called outside the lock because sendNext makes the network call.
        sendNext();
    }

    /**
     * The target id is the receiver of equals, so it must be non-null; the event's session id may
     * be null.
     */
    public static boolean matchesSession(String targetSessionId, PlayEvent e) {
        return targetSessionId.equals(e.sessionId);
    }
}
