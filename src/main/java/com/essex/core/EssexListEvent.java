package com.essex.core;

/**
 * Called on every change of the files list.
 */
public interface EssexListEvent {
    void handle();
}
