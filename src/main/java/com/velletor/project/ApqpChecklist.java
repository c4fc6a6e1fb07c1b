/*
 * Holds one APQP checklist as JavaFX properties plus an observable list of items, and derives
 * counts, a completion percentage and a status from those items. Status is recomputed by
 * refreshStatusFromItems after each add, remove or clear, and again on every read of the status,
 * so it follows the items rather than whatever value was last set. Required items drive every
 * count except the late count, which relies on each item's own required check. Equality and
 * hashing use only the id.
 */
package com.velletor.project;

import java.util.Objects;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ApqpChecklist {

    /**
     * Starts as a random UUID so each new checklist has its own identity before any stored id is
     * applied.
     */
    private final StringProperty id =
            new SimpleStringProperty(this, "id", UUID.randomUUID().toString());

    private final StringProperty code =
            new SimpleStringProperty(this, "code", "");

    private final StringProperty title =
            new SimpleStringProperty(this, "title", "");

    private final StringProperty description =
            new SimpleStringProperty(this, "description", "");

    private final ObjectProperty<ApqpChecklistCategory> category =
            new SimpleObjectProperty<>(this, "category", ApqpChecklistCategory.CHECKLIST);

    private final ObjectProperty<ApqpChecklistStatus> status =
            new SimpleObjectProperty<>(this, "status", ApqpChecklistStatus.NOT_STARTED);

    private final ObservableList<ApqpChecklistItem> items =
            FXCollections.observableArrayList();

    public StringProperty idProperty() {
        return id;
    }

    public String getId() {
        return id.get();
    }

    /**
     * A null or blank id is replaced with a fresh random UUID, so the id is never empty; two blank
     * calls yield two different ids.
     */
    public void setId(String value) {
        id.set(value == null || value.isBlank()
                ? UUID.randomUUID().toString()
                : value);
    }

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String value) {
        code.set(value);
    }

    public StringProperty titleProperty() {
        return title;
    }

    public String getTitle() {
        return title.get();
    }

    public void setTitle(String value) {
        title.set(value);
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String value) {
        description.set(value);
    }

    public ObjectProperty<ApqpChecklistCategory> categoryProperty() {
        return category;
    }

    public ApqpChecklistCategory getCategory() {
        return category.get();
    }

    /**
     * Null falls back to CHECKLIST, so the category read back is not null when set through this
     * method.
     */
    public void setCategory(ApqpChecklistCategory value) {
        category.set(value == null
                ? ApqpChecklistCategory.CHECKLIST
                : value);
    }

    /**
     * Refreshes before handing out the property, so a binding sees a status that matches the
     * current items; a value set through setStatus lasts only until the next read.
     */
    public ObjectProperty<ApqpChecklistStatus> statusProperty() {
        refreshStatusFromItems();
        return status;
    }

    public ApqpChecklistStatus getStatus() {
        refreshStatusFromItems();
        return status.get();
    }

    /**
     * Null falls back to NOT_STARTED; refreshStatusFromItems also writes through this setter.
     */
    public void setStatus(ApqpChecklistStatus value) {
        status.set(value == null
                ? ApqpChecklistStatus.NOT_STARTED
                : value);
    }

    /**
     * Returns the live list; changes made through it do not refresh the status at once, but the
     * next getStatus or statusProperty call does.
     */
    public ObservableList<ApqpChecklistItem> getItems() {
        return items;
    }

    /**
     * Null items are ignored rather than stored.
     */
    public void addItem(ApqpChecklistItem item) {
        if (item != null) {
            items.add(item);
            refreshStatusFromItems();
        }
    }

    /**
     * The status is refreshed only when an item was actually removed.
     */
    public boolean removeItem(ApqpChecklistItem item) {
        boolean removed = items.remove(item);

        if (removed) {
            refreshStatusFromItems();
        }

        return removed;
    }

    public void clearItems() {
        items.clear();
        refreshStatusFromItems();
    }

    public int getItemCount() {
        return items.size();
    }

    public long getRequiredItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .count();
    }

    /**
     * Counts required items with any answer other than NOT_ANSWERED, so NO and N/A answers count
     * here as well as YES.
     */
    public long getAnsweredItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .filter(ApqpChecklistItem::isAnswered)
                .count();
    }

    public long getPendingItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .filter(ApqpChecklistItem::isPending)
                .count();
    }

    /**
     * Counts required items answered NO, which are the ones whose requiresAction is true.
     */
    public long getNoItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .filter(ApqpChecklistItem::requiresAction)
                .count();
    }

    public long getNotApplicableItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .filter(item -> item.getAnswer() == ApqpChecklistAnswer.NOT_APPLICABLE)
                .count();
    }

    public long getAcceptableItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .filter(ApqpChecklistItem::isAcceptable)
                .count();
    }

    /**
     * Not filtered by required here because isLate already returns false for items that are not
     * required.
     */
    public long getLateItemCount() {
        return items.stream()
                .filter(ApqpChecklistItem::isLate)
                .count();
    }

    public boolean hasLateItems() {
        return getLateItemCount() > 0;
    }

    public double getCompletionUnits() {
        return getAcceptableItemCount();
    }

    public double getTotalUnits() {
        return getRequiredItemCount();
    }

    /**
     * Rounds acceptable over required to the nearest whole percent: 2 acceptable of 3 required
     * gives 66.67, returned as 67; with no required items it returns 0 instead of dividing by
     * zero.
     */
    public int getCompletionPercent() {
        double totalUnits = getTotalUnits();

        if (totalUnits <= 0) {
            return 0;
        }

        return (int) Math.round((getCompletionUnits() * 100.0) / totalUnits);
    }

    /**
     * With no items at all the status is NOT_STARTED; otherwise all required items acceptable
     * wins, then any required item answered gives IN_PROGRESS, else NOT_STARTED.
     */
    public void refreshStatusFromItems() {
        if (items.isEmpty()) {
            setStatus(ApqpChecklistStatus.NOT_STARTED);
            return;
        }

        boolean hasAnsweredItems = items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .anyMatch(ApqpChecklistItem::isAnswered);

        // allMatch is true on an empty stream, so a non-empty list holding only non-required items
        // becomes COMPLETED while getCompletionPercent still reports 0.
        boolean allRequiredAcceptable = items.stream()
                .filter(ApqpChecklistItem::isRequired)
                .allMatch(ApqpChecklistItem::isAcceptable);

        // The acceptable check runs first, so answers of only YES and N/A give COMPLETED rather
        // than IN_PROGRESS.
        if (allRequiredAcceptable) {
            setStatus(ApqpChecklistStatus.COMPLETED);
        } else if (hasAnsweredItems) {
            setStatus(ApqpChecklistStatus.IN_PROGRESS);
        } else {
            setStatus(ApqpChecklistStatus.NOT_STARTED);
        }
    }

    @Override
    public String toString() {
        // The code and one space prefix the title only when the code is non-blank: code "C1" with
        // title "Design" gives "C1 Design", a blank code gives "Design".
        String prefix = Objects.toString(getCode(), "").isBlank()
                ? ""
                : getCode() + " ";

        return prefix + Objects.toString(getTitle(), "");
    }

    /**
     * Two checklists with the same id are equal whatever their other fields hold; changing the id
     * through setId changes both equality and hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ApqpChecklist other)) {
            return false;
        }

        return Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
