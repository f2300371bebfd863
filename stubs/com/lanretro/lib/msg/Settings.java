// Stand-in for the pipeline framework: a module's settings, a JSON object, with the folder of its file.
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

public class Settings {
    private final Map<String, Object> map;
    private final Path folder;

    public Settings(Map<String, Object> map) {
        this(map, null);
    }

    private Settings(Map<String, Object> map, Path folder) {
        this.map = map;
        this.folder = folder;
    }

    /** Reads a JSON object file; a missing file throws NoSuchFileException. */
    public static Settings load(Path file) throws IOException {
        final Path path = file.toAbsolutePath();
        return new Settings(Json.read(path), path.getParent());
    }

    public <T> T get(String key) {
        return Message.cast(map.get(key));
    }

    /** The value, or the default when it is absent or null. */
    public <T> T get(String key, T defaultValue) {
        final Object value = map.get(key);
        return value != null ? Message.cast(value) : defaultValue;
    }

    /** The value when it is a String, else null. */
    public String getString(String key) {
        final Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Map<String, Object> toMap() {
        return map;
    }

    public Optional<Path> folder() {
        return Optional.ofNullable(folder);
    }

    /** A settings file beside this one (or in the working directory). */
    public Settings loadFile(String name) throws IOException {
        return load(folder().orElseGet(() -> Paths.get("")).resolve(name));
    }
}
