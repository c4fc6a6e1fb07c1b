/*
 * Describes one importable column of a schema. It holds the name and aliases used to find the
 * column's header and whether the field is required. It also holds a converter from a String to a
 * value, a setter that writes a value into an entity of type T, a validator for a value, a default
 * value and a description. All fields are final, and each getter returns exactly what the
 * constructor received.
 */
package com.velletor.excelimport;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Definition of a single field contract for import mapping, validation, and conversion.
 *
 * @param <T> target entity type
 */
public final class ImportField<T> {
    private final String name;
    /**
     * The list reference is stored as passed, and ColumnMappingParser iterates it for every
     * non-blank header.
     */
    private final List<String> aliases;
    private final boolean required;
    private final Function<String, Object> converter;
    private final BiConsumer<T, Object> setter;
    private final Predicate<Object> validator;
    private final Object defaultValue;
    private final String description;

    public ImportField(String name,
                       List<String> aliases,
                       boolean required,
                       Function<String, Object> converter,
                       BiConsumer<T, Object> setter,
                       Predicate<Object> validator,
                       Object defaultValue,
                       String description) {
        this.name = name;
        this.aliases = aliases;
        this.required = required;
        this.converter = converter;
        this.setter = setter;
        this.validator = validator;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public String name() { return name; }
    public List<String> aliases() { return aliases; }
    public boolean required() { return required; }
    public Function<String, Object> converter() { return converter; }
    public BiConsumer<T, Object> setter() { return setter; }
    public Predicate<Object> validator() { return validator; }
    public Object defaultValue() { return defaultValue; }
    public String description() { return description; }
}
