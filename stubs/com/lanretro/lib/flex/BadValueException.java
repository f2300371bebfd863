// Stand-in for the framework's bad-setting exception.
package com.lanretro.lib.flex;

public class BadValueException extends RuntimeException {
    public BadValueException(String message) {
        super(message);
    }
}
