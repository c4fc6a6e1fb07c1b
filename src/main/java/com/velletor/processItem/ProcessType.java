package com.velletor.processItem;

/**
 * Level of a process item: a process holds operations, an operation holds activities.
 */
public enum ProcessType {
    PROCESS,
    OPERATION,
    ACTIVITY
}
