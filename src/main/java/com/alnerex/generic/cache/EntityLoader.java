/*
 * Callback that Cache runs on a miss to produce the value to store.
 */
package com.alnerex.generic.cache;

public interface EntityLoader<T> {
    T loadOnMiss();
}
