/*
 * Exercises the product tree window mainly by calling the controller's private handlers by name
 * through FxTestSupport.call and field; the search test is the one place that fires a real button.
 * Each test builds a small Item tree and calls open() to load and bind the view. It then steers
 * the tree with select(), which finds the tree node holding a given model object. The checks cover
 * these areas: items ordered above characteristics, duplication and deletion, drag-drop
 * reparenting, search stepping, save on close, requirement shares, and copying from another
 * product through the exchange controller.
 */
package com.velletor.controllers;

import static com.velletor.FxTestSupport.answerNextDialog;
import static com.velletor.FxTestSupport.call;
import static com.velletor.FxTestSupport.field;
import static com.velletor.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velletor.FxTestSupport;
import com.velletor.item.Characteristic;
import com.velletor.item.Item;
import com.velletor.item.ItemType;
import com.velletor.item.ProductRequirement;

class ProductTreeManagerControllerTest {

    /**
     * Set again by each open(); dirty and saves count the hook calls, so tests can see whether a
     * change or a save was reported.
     */
    private ProductTreeManagerController c;
    private TreeView<Object> tree;
    private int dirty;
    private int saves;

    @BeforeAll
    static void toolkit() {
        FxTestSupport.startToolkit();
    }

    /**
     * Builds an Item with only a description and a type set.
     */
    private static Item item(String name, ItemType type) {
        Item it = new Item();
        it.setDescription(name);
        it.setType(type);
        return it;
    }

    /** Opens the view as MainWindowController.openProductTreeManager does. */
    @SuppressWarnings("unchecked")
    private void open(Item product) throws Exception {
        c = FxTestSupport.load("ProductTreeWindow").getController();
        c.setProductRoot(product);
        c.setProjectProducts(List.of(product));
        c.setDirtyHook(() -> dirty++);
        c.setSaveAction(() -> saves++);
        // The tree is a private field of the controller, so it is read by reflection through
        // field().
        tree = (TreeView<Object>) field(c, "tree");
    }

    private void select(Object value) {
        tree.getSelectionModel().select(find(tree.getRoot(), value));
    }

    /**
     * Depth-first, pre-order search by identity (==), not equals(), so two items that look alike
     * are still told apart; returns null when no node holds the value.
     */
    private static TreeItem<Object> find(TreeItem<Object> node, Object value) {
        if (node.getValue() == value) return node;
        for (TreeItem<Object> child : node.getChildren()) {
            TreeItem<Object> hit = find(child, value);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    void buildsDuplicatesDeletesMovesAndSaves() throws Exception {
        Item bike = item("Bike", ItemType.PRODUCT);
        onFx(() -> {
            open(bike);
            // A characteristic is added to Bike before the system, yet the system still becomes
            // the root's first tree child, because items are listed ahead of characteristics.
            select(bike);
            call(c, "onAddCharacteristic");
            select(bike);
            call(c, "onAddSystem");
            Item frame = bike.getChildren().get(0);
            assertEquals(ItemType.SYSTEM, frame.getType());
            assertSame(frame, tree.getRoot().getChildren().get(0).getValue(), "items stand above characteristics");
            // onAddPart acts on the current selection, which onAddSystem moved to the new system,
            // so the part goes under frame.
            call(c, "onAddPart");
            Item tube = frame.getChildren().get(0);
            assertEquals(ItemType.PART, tube.getType());
            call(c, "onAddCharacteristic");
            Characteristic length = tube.getCharacteristics().get(0);
            assertSame(length, tree.getSelectionModel().getSelectedItem().getValue());

            select(frame);
            call(c, "onDuplicateNode");
            // The copy is appended as Bike's second child, and its part keeps its one
            // characteristic, so duplication is deep.
            Item copy = bike.getChildren().get(1);
            assertNotEquals(frame.getId(), copy.getId());
            assertEquals(1, copy.getChildren().get(0).getCharacteristics().size());
            // The copy is still selected after duplication, so the confirmed delete removes it and
            // leaves Bike with only frame.
            answerNextDialog(ButtonType.OK);
            call(c, "onDeleteSelected");
            assertEquals(List.of(frame), bike.getChildren());

            // Dropping tube's tree node on the root moves it rather than copying it: tube leaves
            // frame and is appended after frame under Bike, in both the model and the tree.
            call(c, "handleDrop", find(tree.getRoot(), tube), tree.getRoot());
            assertEquals(List.of(frame, tube), bike.getChildren());
            assertTrue(frame.getChildren().isEmpty());
            assertSame(tree.getRoot(), find(tree.getRoot(), tube).getParent());

            assertTrue(dirty > 0);
            return null;
        });
    }

    @Test
    void nextAfterTypingGoesToTheFirstMatchThenOn() throws Exception {
        Item bike = item("Bike", ItemType.PRODUCT);
        Item front = item("Front wheel", ItemType.PART);
        Item rear = item("Rear wheel", ItemType.PART);
        bike.addChild(front);
        bike.addChild(rear);
        onFx(() -> {
            open(bike);
            ((TextField) field(c, "txtSearch")).setText("wheel");
            Button next = (Button) field(c, "btnNext");
            next.fire();
            assertSame(front, tree.getSelectionModel().getSelectedItem().getValue());
            next.fire();
            assertSame(rear, tree.getSelectionModel().getSelectedItem().getValue());
            return null;
        });
    }

    @Test
    void savesAndPromptsBeforeClosingWithUnsavedChanges() throws Exception {
        Item bike = item("Bike", ItemType.PRODUCT);
        onFx(() -> {
            open(bike);
            Stage stage = new Stage();
            // The controller's root node is shown in a new stage that is also set as the owner, so
            // the close request below has a window to act on.
            stage.setScene(new Scene((Parent) field(c, "root")));
            c.setOwnerStage(stage);
            stage.show();
            select(bike);
            call(c, "onAddSystem");
            // Adding a system leaves unsaved changes; the YES answer to the close prompt saves
            // once, and the stage closes.
            answerNextDialog(ButtonType.YES);
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            assertEquals(1, saves);
            assertFalse(stage.isShowing());
            return null;
        });
    }

    @Test
    void requirementSharesFollowCustomerImportance() throws Exception {
        Item bike = item("Bike", ItemType.PRODUCT);
        onFx(() -> {
            open(bike);
            TabPane tabs = (TabPane) field(c, "tabPane");
            // The requirements tab must be selected; the assertion after it shows Add Requirement
            // is enabled there.
            tabs.getSelectionModel().select(2);
            assertFalse(((Button) field(c, "btnRequirementAdd")).isDisable());
            // Two requirements are added, the first is given importance 3, and a duplicate is made
            // of the selected one.
            call(c, "onAddRequirement");
            call(c, "onAddRequirement");
            ProductRequirement first = bike.getRequirements().get(0);
            first.setCustomerImportance(3);
            call(c, "onDuplicateRequirement");
            List<Double> shares = bike.getRequirements().stream().map(ProductRequirement::getPercent).toList();
            // The expected 0.6, 0.2, 0.2 fits shares proportional to importance with weights 3, 1
            // and 1, i.e. 3/5 and 1/5; rounding to two places avoids comparing raw doubles.
            assertEquals(List.of(0.6, 0.2, 0.2), shares.stream().map(p -> Math.round(p * 100) / 100.0).toList());
            return null;
        });
    }

    @Test
    void exchangeCopiesFromAnotherProduct() throws Exception {
        Item bike = item("Bike", ItemType.PRODUCT);
        Item other = item("Scooter", ItemType.PRODUCT);
        Item deck = item("Deck", ItemType.PART);
        Characteristic width = new Characteristic();
        width.setDescription("Width");
        deck.addCharacteristic(width);
        other.addChild(deck);
        onFx(() -> {
            FXMLLoader xl = FxTestSupport.load("StructureExchange");
            StructureExchangeController x = xl.getController();
            int[] changes = {0};
            x.setDestinationProduct(bike);
            x.setAvailableProducts(List.of(bike, other));
            x.setChangeHook(() -> changes[0]++);
            @SuppressWarnings("unchecked")
            TreeItem<Object> destination = ((TreeView<Object>) field(x, "treeProductDestination")).getRoot();
            // dragPayload is private, so the dragged Deck is set by reflection and handleDrop is
            // called on the destination root directly.
            var payload = StructureExchangeController.class.getDeclaredField("dragPayload");
            payload.setAccessible(true);
            payload.set(x, deck);
            assertTrue((boolean) call(x, "handleDrop", destination));
            Item copy = bike.getChildren().get(0);
            assertEquals("Deck", copy.getDescription());
            assertNotEquals(deck.getId(), copy.getId());
            assertEquals("Width", copy.getCharacteristics().get(0).getDescription());
            // The copy appears in both the model and the destination tree, Scooter still owns the
            // original deck, and the change hook fired once.
            assertSame(copy, destination.getChildren().get(0).getValue());
            assertEquals(List.of(deck), other.getChildren());
            assertEquals(1, changes[0]);
            return null;
        });
    }
}
