package com.velletor.processItem;

/**
 * Process-flow category of a process item.
 */
public enum ProcessCategory {
    OPERATION,
    TRANSPORT,
    INSPECTION,
    DELAY,
    STORAGE
}
