/*
 * Writes outbound text frames to WebSocket sessions through a bounded per-session queue and a
 * shared executor. enqueue appends a frame under the session's monitor and starts a drain job only
 * if none is marked running. drain sends frames outside the lock and resubmits itself; a write
 * failure or an executor rejection clears draining and runs the caller's onFailure callback. In
 * this class, every change to the session's buffer counters is made while holding the session's
 * monitor.
 */
package com.talvero.common.support.realtime;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
public class RealtimeMessageSender {

    record Frame(String text, int bytes) {
        static Frame of(String text) {
            // Size is the UTF-8 byte length, so non-ASCII text counts for more than its character
            // count.
            return new Frame(text, text.getBytes(StandardCharsets.UTF_8).length);
        }
    }

    private static final int MAX_SESSION_BYTES = 32 * 1024;
    private static final int MAX_SESSION_MESSAGES = 32;
    private final Executor executor;

    public RealtimeMessageSender(@Qualifier("realtimeSenderExecutor") Executor executor) {
        this.executor = executor;
    }

    boolean enqueue(RealtimeSession session, Frame frame, Runnable onFailure) {
        boolean start;
        synchronized (session) {
            if (session.closed) return false;
            if (session.bufferedMessages >= MAX_SESSION_MESSAGES
                    || session.bufferedBytes + frame.bytes() > MAX_SESSION_BYTES) return false;
            session.queue.addLast(frame);
            session.bufferedBytes += frame.bytes();
            session.bufferedMessages++;
            start = !session.draining;
            session.draining = true;
        }
        if (start) submit(session, onFailure);
        return true;
    }

    private void submit(RealtimeSession session, Runnable onFailure) {
        try { executor.execute(() -> drain(session, onFailure)); }
        catch (RejectedExecutionException exception) {
            synchronized (session) { session.draining = false; }
            onFailure.run();
        }
    }

    private void drain(RealtimeSession session, Runnable onFailure) {
        // A job sends at most 16 frames, then resubmits itself so other sessions get executor
        // time.
        for (int count = 0; count < 16; count++) {
            Frame frame;
            synchronized (session) {
                frame = session.closed ? null : session.queue.pollFirst();
                if (frame == null) { session.draining = false; return; }
            }
            boolean failed = false;
            try {
                session.transport.sendMessage(new TextMessage(frame.text()));
            } catch (Exception exception) {
                failed = true;
                log.debug("Realtime write failed: {}", exception.getClass().getSimpleName());
            } finally {
                synchronized (session) {
                    // Counters are reduced in finally, so a failed write still frees its share of
                    // the budget.
                    session.bufferedBytes -= frame.bytes();
                    session.bufferedMessages--;
                }
            }
            if (failed) {
                synchronized (session) { session.draining = false; }
                onFailure.run();
                return;
            }
        }
        submit(session, onFailure);
    }

    void discardQueued(RealtimeSession session) {
        synchronized (session) {
            // Frees the budget of every queued frame. draining is left as it is; a running drain
            // finds the queue empty and clears it.
            Frame frame; while ((frame = session.queue.pollFirst()) != null) {
                session.bufferedBytes -= frame.bytes(); session.bufferedMessages--;
            }
        }
    }

}
