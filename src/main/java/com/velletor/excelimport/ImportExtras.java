package com.velletor.excelimport;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of a row that are not fields of the entity, such as the "parent" reference.
 */
public class ImportExtras {
    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
