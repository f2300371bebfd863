// Stand-in for the archive engine: an expression tested on an event's map with MessageEvaluator.
package com.lanretro.archive;

import com.lanretro.archive.utils.Node;
import com.lanretro.archive.utils.Parser;
import com.lanretro.lib.parser.MessageEvaluator;

import java.util.Map;

public class EventFilter {
    private final Node node;

    public EventFilter(Node node) {
        this.node = node;
    }

    public EventFilter(String text) throws InvalidExpressionException {
        this(Parser.parse(text));
    }

    public boolean test(Event event) {
        return MessageEvaluator.evaluate(node, eventToMap(event));
    }

    protected Map<String, Object> eventToMap(Event event) {
        return event.getMap();
    }
}
