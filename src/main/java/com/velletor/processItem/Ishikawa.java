package com.velletor.processItem;

/**
 * Ishikawa (6M) category of a process item.
 */
public enum Ishikawa {
    METHOD,
    MACHINE,
    MEASUREMENT,
    ENVIRONMENT,
    MATERIAL,
    MANPOWER
}
