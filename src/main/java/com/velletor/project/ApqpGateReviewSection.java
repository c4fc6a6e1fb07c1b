/*
 * Groups gate review rows under a keyed, titled section with a generated id. The rows live in an
 * observable list that callers edit directly. The section's progress comes from its rows, and its
 * identity comes from the id alone.
 */
package com.velletor.project;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ApqpGateReviewSection {

    private final StringProperty id = new SimpleStringProperty(this, "id", UUID.randomUUID().toString());
    private final StringProperty key = new SimpleStringProperty(this, "key", "");
    private final StringProperty title = new SimpleStringProperty(this, "title", "");
    /**
     * Final and handed out as-is by getRows, so rows are added or removed through that list. An
     * empty list makes hasProgress false.
     */
    private final ObservableList<ApqpGateReviewRow> rows = FXCollections.observableArrayList();

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    public void setId(String value) {
        // A null or blank id gets a fresh UUID instead, as in ApqpGateReviewRow.
        id.set(value == null || value.isBlank() ? UUID.randomUUID().toString() : value);
    }

    public StringProperty keyProperty() {
        return key;
    }

    public String getKey() {
        return key.get();
    }

    public void setKey(String value) {
        key.set(value == null ? "" : value);
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String value) {
        title.set(value == null ? "" : value);
    }

    public ObservableList<ApqpGateReviewRow> getRows() {
        return rows;
    }

    public boolean hasProgress() {
        // True as soon as one row has any value or date filled in.
        return rows.stream().anyMatch(ApqpGateReviewRow::hasProgress);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApqpGateReviewSection that)) return false;
        // Only the id is compared, so sections with the same id but different titles or rows are
        // equal. Because setId can change the id, it must not change while the section sits in a
        // hash-based collection.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
