/*
 * Callback taking one value, used for listeners, handlers and completions.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith<T> {
    void run(T value);
}
