// Stand-in for the pipeline framework: a batch of events that the host acknowledges once delivered.
package com.lanretro.lib.msg;

import java.util.List;
import java.util.Map;

public abstract class MessageBatch extends SimpleMessage {
    @FunctionalInterface
    public interface AcknowledgementFunction {
        void ack();
    }

    public MessageBatch(List<Map<String, Object>> events) {
        super(events, null);
    }

    public abstract void ack();

    public abstract AcknowledgementFunction ackFn();
}
