// Stand-in for the framework's header copier.
package com.lanretro.lib.event;

import com.lanretro.lib.util.Maps;

import java.util.Map;

public final class Headers {
    private Headers() {
    }

    /**
     * Each entry names an event field (dotted) and the metadata key whose value goes there, when
     * the metadata has it.
     */
    public static Map<String, Object> add(Map<String, Object> event, Map<String, Object> meta, Map<String, String> headers) {
        if (headers != null) headers.forEach((field, key) -> {
            if (meta.containsKey(key)) Maps.put(event, field, meta.get(key));
        });
        return event;
    }
}
