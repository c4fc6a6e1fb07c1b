package com.velletor.processItem;

/**
 * Whether a process item adds value (VA) or not (NVA).
 */
public enum ValueCategory {
    VA,
    NVA
}
