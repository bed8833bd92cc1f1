/*
 * Subclasses supply processMessage for normal handling and shouldQueue to pick which messages
 * survive a pause. pause and resumeAndFlush toggle one flag that handleMessage checks on every
 * message.
 */
package com.ralvera.filecopy;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Custom Handler which can be paused and resumed.
 *
 * While paused all messages are queued until they are flushed.
 */
public abstract class PausableHandler extends Handler {

    /**
     * FIFO store of the copies taken while paused, flushed in insertion order.
     */
    final Vector pendingMessages;
    private boolean paused;

    public PausableHandler() {
        paused = false;
        pendingMessages = new Vector();
    }

    /**
     * Resume and process all pending messages.
     */
    public final void resumeAndFlush() {
        paused = false;

        while (pendingMessages.size() > 0) {
            Message message = (Message) pendingMessages.elementAt(0);
            pendingMessages.removeElementAt(0);
            // Messages are re-sent, not processed directly, so they pass through handleMessage
            // again and would be queued again if pause is called before they arrive.
            sendMessage(message);
        }
    }

    /**
     * Pause message handling.
     */
    public final void pause() {
        paused = true;
    }

    @Override
    public final void handleMessage(Message message) {
        if (!paused) {
            processMessage(message);
        } else {
            // Messages for which shouldQueue returns false are dropped while paused.
            if (shouldQueue(message)) {
                // A copy is stored because the Looper recycles the original after handleMessage
                // returns.
                Message queued = new Message();
                queued.copyFrom(message);
                pendingMessages.add(queued);
            }
        }
    }

    protected abstract boolean shouldQueue(Message message);

    protected abstract void processMessage(Message message);
}
