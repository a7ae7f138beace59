package com.alnerex.generic.cache;

public interface EntityLoader<T> {
    /**
     * Called when the cache holds nothing under the keys; the result is kept.
     */
    T loadOnMiss();
}
