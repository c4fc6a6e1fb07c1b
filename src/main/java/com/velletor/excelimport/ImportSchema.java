/*
 * Contract that an entity type implements to be imported from a sheet. It supplies its type and
 * fields, builds a natural key, and creates, looks up and attaches entities in a Project.
 * newExtras returns a fresh ImportExtras per call, and templateSample defaults to an empty list.
 */
package com.velletor.excelimport;

import com.velletor.project.Project;

import java.util.List;
import java.util.Optional;

/**
 * Declares the import contract for a specific sheet/entity.
 *
 * @param <T> target entity type
 */
public interface ImportSchema<T> {
    ImportType getType();

    String getSuggestedSheetName();

    List<ImportField<T>> getFields();

    String naturalKey(T entity, ImportExtras extras);

    T newInstance();

    Optional<T> findExisting(Project project, String naturalKey);

    void attach(Project project, T entity, ImportExtras extras);

    default ImportExtras newExtras() {
        return new ImportExtras();
    }

    default List<String> templateSample() {
        return List.of();
    }
}
