/*
 * Builds a JavaFX tree of checklist items for display, nesting each item under its parent, and
 * passes through the checklist's counts and per-row labels. The constructor builds the tree once
 * and then rebuilds it from scratch on every change to the checklist's item list. The root object
 * stays the same while its children are replaced. The rebuild also refills the id lookup that
 * parentOf and displayItemNumber read, so numbering follows the last rebuild.
 */
package com.velletor.controllers;

import com.velletor.project.ApqpChecklist;
import com.velletor.project.ApqpChecklistAnswer;
import com.velletor.project.ApqpChecklistItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;

final class APQPChecklistTableModel {

    private final ApqpChecklist checklist;
    /**
     * Holds the items with a non-blank id from the last rebuild and is used to resolve parent ids;
     * it is cleared and refilled on each rebuild.
     */
    private final Map<String, ApqpChecklistItem> itemsById = new HashMap<>();
    private final TreeItem<ApqpChecklistItem> root = new TreeItem<>();
    /**
     * Orders items by sequence, then by trimmed item number, with a null item number sorting as
     * empty; this is also the order of siblings in the tree.
     */
    private final Comparator<ApqpChecklistItem> itemComparator = Comparator
            .comparingInt(ApqpChecklistItem::getSequence)
            .thenComparing(item -> safe(item.getItemNumber()));

    APQPChecklistTableModel(ApqpChecklist checklist) {
        this.checklist = Objects.requireNonNull(checklist, "checklist");
        rebuildTree();
        // Any add, remove, replace or reorder in the items list triggers a full rebuild rather
        // than an incremental update.
        checklist.getItems().addListener((ListChangeListener<ApqpChecklistItem>) change -> rebuildTree());
    }

    public TreeItem<ApqpChecklistItem> root() {
        return root;
    }

    public int totalItems() {
        return (int) checklist.getRequiredItemCount();
    }

    public int answeredItems() {
        return (int) checklist.getAnsweredItemCount();
    }

    public int pendingItems() {
        return (int) checklist.getPendingItemCount();
    }

    public int noItems() {
        return (int) checklist.getNoItemCount();
    }

    public int notApplicableItems() {
        return (int) checklist.getNotApplicableItemCount();
    }

    public int lateItems() {
        return (int) checklist.getLateItemCount();
    }

    public String completionText() {
        return checklist.getCompletionPercent() + "%";
    }

    public String progressText() {
        return answeredItems() + " / " + totalItems();
    }

    /**
     * Prefixes a plain number with its parent's full display number, found recursively up the
     * parent chain: a child "3" under a parent shown as "2" becomes "2.3". A child already written
     * as "2.3", or any item without a resolvable parent, keeps its trimmed number.
     */
    public String displayItemNumber(ApqpChecklistItem item) {
        if (item == null) {
            return "";
        }
        String raw = safe(item.getItemNumber());
        ApqpChecklistItem parent = parentOf(item);
        if (parent != null && !raw.isBlank()) {
            String parentNumber = displayItemNumber(parent);
            if (!raw.contains(".") && !parentNumber.isBlank()) {
                return parentNumber + "." + raw;
            }
            return raw;
        }
        return raw;
    }

    /**
     * Checks run in this order, so an acceptable item shows Acceptable even if late, and a late
     * item shows Late even if it requires action; an item that is not required gets an empty
     * label.
     */
    public String rowStatus(ApqpChecklistItem item) {
        if (item == null || !item.isRequired()) {
            return "";
        }
        if (item.isAcceptable()) {
            return "Acceptable";
        }
        if (item.isLate()) {
            return "Late";
        }
        if (item.requiresAction()) {
            return "Requires Action";
        }
        return "Pending";
    }

    /**
     * A null answer reads the same as NOT_ANSWERED.
     */
    public static String answerLabel(ApqpChecklistAnswer answer) {
        if (answer == null) {
            return "Not Answered";
        }
        return switch (answer) {
            case NOT_ANSWERED -> "Not Answered";
            case YES -> "Yes";
            case NO -> "No";
            case NOT_APPLICABLE -> "N/A";
        };
    }

    private void rebuildTree() {
        itemsById.clear();
        root.getChildren().clear();
        root.setExpanded(true);

        List<ApqpChecklistItem> orderedItems = new ArrayList<>(checklist.getItems());
        orderedItems.sort(itemComparator);

        Map<String, TreeItem<ApqpChecklistItem>> nodesById = new HashMap<>();
        // The first pass creates every node and fills itemsById, so the second pass finds a parent
        // whether it sorts before or after its child.
        for (ApqpChecklistItem item : orderedItems) {
            if (item == null) {
                continue;
            }
            if (!safe(item.getId()).isBlank()) {
                itemsById.put(item.getId(), item);
            }
            TreeItem<ApqpChecklistItem> node = new TreeItem<>(item);
            node.setExpanded(true);
            nodesById.put(item.getId(), node);
        }

        // Children are added while walking the sorted list, so each parent's children and the
        // top-level rows end up in comparator order.
        for (ApqpChecklistItem item : orderedItems) {
            if (item == null) {
                continue;
            }
            TreeItem<ApqpChecklistItem> node = nodesById.get(item.getId());
            ApqpChecklistItem parent = parentOf(item);
            // Items whose parent id is blank or matches no item are placed at the top level.
            if (parent == null) {
                root.getChildren().add(node);
                continue;
            }
            TreeItem<ApqpChecklistItem> parentNode = nodesById.get(parent.getId());
            if (parentNode == null) {
                root.getChildren().add(node);
                continue;
            }
            parentNode.getChildren().add(node);
            parentNode.setExpanded(true);
        }
    }

    private ApqpChecklistItem parentOf(ApqpChecklistItem item) {
        if (item == null) {
            return null;
        }
        String parentId = safe(item.getParentItemId());
        if (parentId.isBlank()) {
            return null;
        }
        return itemsById.get(parentId);
    }

    /**
     * Trims the value and maps null to empty, so the blank checks and comparisons that use it
     * never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
