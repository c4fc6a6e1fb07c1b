package com.velletor.controllers;

import com.velletor.controllers.util.TableUtils;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import java.net.URL;
import java.time.LocalDate;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

/**
 * Controller for the DFMEA window. It edits the failure-chain rows of the current Dfmea in one
 * table. Every edit path ends by scheduling a summary and tree refresh, so that later views see
 * the change.
 */
public class DfmeaWindowController implements Initializable {

	@FXML
	private ImageView imgHeaderIcon;

	// Table columns
	@FXML
	private TableView<DfmeaRow> tblRows;
	@FXML
	private TableColumn<DfmeaRow, Number> colIssue;
	@FXML
	private TableColumn<DfmeaRow, String> colChangeAuthorization;
	@FXML
	private TableColumn<DfmeaRow, String> colNextHigherLevel;
	@FXML
	private TableColumn<DfmeaRow, String> colFocusElement;
	@FXML
	private TableColumn<DfmeaRow, String> colNextLowerLevelOrCharacteristic;
	@FXML
	private TableColumn<DfmeaRow, String> colNextHigherLevelFunction;
	@FXML
	private TableColumn<DfmeaRow, String> colFocusElementFunctionRequirement;
	@FXML
	private TableColumn<DfmeaRow, String> colNextLowerLevelFunctionRequirementOrCharacteristic;
	@FXML
	private TableColumn<DfmeaRow, String> colFailureEffect;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Severity> colSeverity;
	@FXML
	private TableColumn<DfmeaRow, String> colFailureMode;
	@FXML
	private TableColumn<DfmeaRow, String> colFailureCause;
	@FXML
	private TableColumn<DfmeaRow, String> colPreventionControl;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Occurrence> colOccurrence;
	@FXML
	private TableColumn<DfmeaRow, String> colDetectionControl;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Detection> colDetection;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.ActionPriority> colActionPriority;
	@FXML
	private TableColumn<DfmeaRow, Number> colRpn;
	@FXML
	private TableColumn<DfmeaRow, String> colFilterCode;
	@FXML
	private TableColumn<DfmeaRow, String> colPreventiveAction;
	@FXML
	private TableColumn<DfmeaRow, String> colDetectionAction;
	@FXML
	private TableColumn<DfmeaRow, String> colResponsiblePerson;
	@FXML
	private TableColumn<DfmeaRow, LocalDate> colTargetCompletionDate;

	@FXML
	private TableColumn<DfmeaRow, LocalDate> colCompletionDate;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.DfmeaStatus> colStatus;
	@FXML
	private TableColumn<DfmeaRow, String> colActionTakenEvidence;

	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Severity> colCurrentSeverity;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Occurrence> colCurrentOccurrence;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.Detection> colCurrentDetection;
	@FXML
	private TableColumn<DfmeaRow, DfmeaRow.ActionPriority> colCurrentActionPriority;
	@FXML
	private TableColumn<DfmeaRow, String> colRemarks;

	// Marks the document as having unsaved changes
	private Runnable dirtyHook = () -> hasUnsavedChanges = true;

	private Dfmea dfmea;
	
	private boolean verticalHeadersApplied = false;

	private void setupFailureChainsTable() {
		// Each setup method returns early when its FXML field was not injected.
		if (tblRows == null)
			return;

		// Inline edit + keyboard selection
		tblRows.setEditable(true);
		// With cell selection on, the selection model's selected index and item still give the row
		// used by the Alt shortcuts.
		tblRows.getSelectionModel().setCellSelectionEnabled(true);

		// Mention columns
		mentionTextCol(colNextHigherLevel, DfmeaRow::nextHigherLevelTextProperty, MentionKind.HIGHER);
		mentionTextCol(colFocusElement, DfmeaRow::focusElementTextProperty, MentionKind.FOCUS);
		mentionTextCol(colNextLowerLevelOrCharacteristic, DfmeaRow::nextLowerLevelOrCharacteristicTextProperty,
				MentionKind.LOWER);

		// Wrapped text
		textColWrapped(colChangeAuthorization, DfmeaRow::changeAuthorizationProperty);
		textColWrapped(colNextHigherLevelFunction, DfmeaRow::nextHigherLevelFunctionProperty);
		textColWrapped(colFocusElementFunctionRequirement, DfmeaRow::focusElementFunctionRequirementProperty);
		textColWrapped(colNextLowerLevelFunctionRequirementOrCharacteristic,
				DfmeaRow::nextLowerLevelFunctionRequirementOrCharacteristicProperty);
		textColWrapped(colFailureEffect, DfmeaRow::failureEffectProperty);
		textColWrapped(colFailureMode, DfmeaRow::failureModeProperty);
		textColWrapped(colFailureCause, DfmeaRow::failureCauseProperty);
		textColWrapped(colPreventionControl, DfmeaRow::preventionControlProperty);
		textColWrapped(colDetectionControl, DfmeaRow::detectionControlProperty);
		textColWrapped(colFilterCode, DfmeaRow::filterCodeProperty);
		textColWrapped(colPreventiveAction, DfmeaRow::preventiveActionProperty);
		textColWrapped(colDetectionAction, DfmeaRow::detectionActionProperty);
		textColWrapped(colResponsiblePerson, DfmeaRow::responsiblePersonProperty);
		datePickerCol(colTargetCompletionDate, DfmeaRow::targetCompletionDateProperty);
		datePickerCol(colCompletionDate, DfmeaRow::completionDateProperty);
		textColWrapped(colActionTakenEvidence, DfmeaRow::actionTakenEvidenceProperty);
		textColWrapped(colRemarks, DfmeaRow::remarksProperty);

		// Issue #
		integerCol(colIssue, DfmeaRow::issueNumberProperty);

		// Combos
		enumCol(colSeverity, DfmeaRow.Severity.values(), DfmeaRow::severityProperty, DfmeaRow.Severity::getValue);
		enumCol(colOccurrence, DfmeaRow.Occurrence.values(), DfmeaRow::occurrenceProperty,
				DfmeaRow.Occurrence::getValue);
		enumCol(colDetection, DfmeaRow.Detection.values(), DfmeaRow::detectionProperty, DfmeaRow.Detection::getValue);
		// Current (After) enums
		enumCol(colCurrentSeverity, DfmeaRow.Severity.values(), DfmeaRow::currentSeverityProperty,
				DfmeaRow.Severity::getValue);
		enumCol(colCurrentOccurrence, DfmeaRow.Occurrence.values(), DfmeaRow::currentOccurrenceProperty,
				DfmeaRow.Occurrence::getValue);
		enumCol(colCurrentDetection, DfmeaRow.Detection.values(), DfmeaRow::currentDetectionProperty,
				DfmeaRow.Detection::getValue);

		// Action priority columns - Read Only
		readOnlyApCol(colActionPriority, DfmeaRow::actionPriorityProperty);
		readOnlyApCol(colCurrentActionPriority, DfmeaRow::currentActionPriorityProperty);

		// Status
		colStatus.setCellValueFactory(cd -> cd.getValue().statusProperty());
		StringConverter<DfmeaRow.DfmeaStatus> statusConverter = new StringConverter<>() {
			@Override
			public String toString(DfmeaRow.DfmeaStatus s) {
				if (s == null)
					return "";
				return switch (s) {
				
				case  OPEN -> "Open";
				case PENDING_DECISION-> "Pending decision";
				case PENDING_IMPLEMENTATION-> "Pending implementation";
				case COMPLETED -> "Completed";
				case NOT_IMPLEMENTED -> "Not implemented";
				};

			}

			@Override
			public DfmeaRow.DfmeaStatus fromString(String s) {
				// As with the rating columns, the combo supplies the value directly and the text
				// is never parsed.
				return null;
			}
		};
		colStatus.setCellFactory(
				ComboBoxTableCell.forTableColumn(statusConverter, FXCollections.observableArrayList(DfmeaRow.DfmeaStatus.values())));
		colStatus.setOnEditCommit(ev -> {
			// The row is found by its table position in the table's items.
			ev.getTableView().getItems().get(ev.getTablePosition().getRow()).setStatus(ev.getNewValue());
			if (dirtyHook != null)
				dirtyHook.run();
			scheduleSummaryRefresh();
			scheduleTreeRefresh();
				});
		colRpn.setCellValueFactory(cd -> cd.getValue().rpnProperty());

		
		tblRows.setOnKeyPressed(e -> {
			// Alt-modified shortcuts: insert, delete and duplicate chains
			if (e.isAltDown()) {
				if (e.getCode() == KeyCode.INSERT) {
					// On refusal the key event is returned unconsumed, so it keeps propagating.
					if (!ensureEditPermission()) return;
					int index = tblRows.getSelectionModel().getSelectedIndex();
					// Inserts after the selected row, or at the top when nothing is selected
					// (index -1).
					addChainAt(index < 0 ? 0 : index + 1);
					e.consume();
				} else if (e.getCode() == KeyCode.DELETE) {
					if (!ensureEditPermission()) return;
					DfmeaRow sel = tblRows.getSelectionModel().getSelectedItem();
					if (sel != null)
						dfmea.getFailureChains().remove(sel);
					// Runs even when no row was selected, so the document is marked changed
					// regardless.
					if (dirtyHook != null)
						dirtyHook.run();
					scheduleSummaryRefresh();
					scheduleTreeRefresh();
					e.consume();
				} else if (e.getCode() == KeyCode.ENTER) {
					if (!ensureEditPermission()) return;
					DfmeaRow sel = tblRows.getSelectionModel().getSelectedItem();
					if (sel != null)
						duplicateChain(sel);
					e.consume();
				}
			}
		});

	}

	// ================================================================
	// Vertical Header Support
	// ================================================================

	private void applyVerticalHeadersWhenSkinReady() {
		if (tblRows == null)
			return;

		// Apply when skin appears:
		tblRows.skinProperty().addListener((obs, oldSkin, newSkin) -> {
			// The flag makes the header changes run once, even if the skin is later replaced. The
			// listener covers a skin that arrives later, and the direct check below covers one
			// already attached.
			if (newSkin != null && !verticalHeadersApplied) {
				applyVerticalHeadersNow();
				verticalHeadersApplied = true;
			}
		});

		// If the skin is *already* attached (e.g., re-init), do it now too:
		if (tblRows.getSkin() != null && !verticalHeadersApplied) {
			applyVerticalHeadersNow();
			verticalHeadersApplied = true;
		}

	}

	private void applyVerticalHeadersNow() {
		TableUtils.makeHeaderVertical(tblRows, colSeverity, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentSeverity, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colOccurrence, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentOccurrence, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colDetection, 86.0);
		TableUtils.makeHeaderVertical(tblRows, colCurrentDetection, 86.0);

		TableUtils.wrapHeader(tblRows, colIssue, "Issue");
		TableUtils.wrapHeader(tblRows, colChangeAuthorization, "Change or Improvement Authorization");
		TableUtils.wrapHeader(tblRows, colNextHigherLevel, "Next Higher Level");
		TableUtils.wrapHeader(tblRows, colFocusElement, "Focus Element");
		TableUtils.wrapHeader(tblRows, colNextLowerLevelOrCharacteristic, "Next Lower Level or Characteristic");
		TableUtils.wrapHeader(tblRows, colNextHigherLevelFunction, "Higher Level Function");
		TableUtils.wrapHeader(tblRows, colFocusElementFunctionRequirement, "Focus Element Function or Requirement");
		TableUtils.wrapHeader(tblRows, colNextLowerLevelFunctionRequirementOrCharacteristic,
				"Lower Level Function, Requirement or Characteristic");
		TableUtils.wrapHeader(tblRows, colFailureEffect, "Failure Effect");
		TableUtils.wrapHeader(tblRows, colFailureMode, "Failure Mode");
		TableUtils.wrapHeader(tblRows, colFailureCause, "Failure Cause");
		TableUtils.wrapHeader(tblRows, colPreventionControl, "Prevention Control");
		TableUtils.wrapHeader(tblRows, colDetectionControl, "Detection Control");
		TableUtils.wrapHeader(tblRows, colActionPriority, "Action Priority");
		TableUtils.wrapHeader(tblRows, colRpn, "RPN");
		TableUtils.wrapHeader(tblRows, colFilterCode, "Filter Code");
		TableUtils.wrapHeader(tblRows, colPreventiveAction, "Preventive Action");
		TableUtils.wrapHeader(tblRows, colDetectionAction, "Detection Action");
		TableUtils.wrapHeader(tblRows, colResponsiblePerson, "Responsible Person");
		TableUtils.wrapHeader(tblRows, colTargetCompletionDate, "Target Date");
		TableUtils.wrapHeader(tblRows, colCompletionDate, "Completion Date");
		TableUtils.wrapHeader(tblRows, colStatus, "Status");
		TableUtils.wrapHeader(tblRows, colActionTakenEvidence, "Action Taken with Pointer to Evidence");
		TableUtils.wrapHeader(tblRows, colCurrentActionPriority, "Current Action Priority");
		TableUtils.wrapHeader(tblRows, colRemarks, "Remarks");
		
		// Header colours group the columns by level: next higher, focus element and next lower
		// each share a colour across element, function and failure columns.
		TableUtils.setHeaderBackground(colNextHigherLevel, "#E0C2CD");
		TableUtils.setHeaderBackground(colNextHigherLevelFunction, "#E0C2CD");
		TableUtils.setHeaderBackground(colFailureEffect, "#E0C2CD");
		TableUtils.setHeaderBackground(colFocusElement, "#729FCF");
		TableUtils.setHeaderBackground(colFocusElementFunctionRequirement, "#729FCF");
		TableUtils.setHeaderBackground(colFailureMode, "#729FCF");
		TableUtils.setHeaderBackground(colNextLowerLevelOrCharacteristic, "#8E86AE");
		TableUtils.setHeaderBackground(colNextLowerLevelFunctionRequirementOrCharacteristic, "#8E86AE");
		TableUtils.setHeaderBackground(colFailureCause, "#8E86AE");

		// Forces a layout pass so the changed headers are measured now rather than on the next
		// pulse.
		tblRows.layout();

	}

	// ================================================================
	// Generic cell helpers
	// ================================================================

	private void integerCol(TableColumn<DfmeaRow, Number> c, Function<DfmeaRow, IntegerProperty> getter) {
		if (c == null)
			return;
		// One converter is shared by every cell of the column.
		final NumberStringConverter conv = new NumberStringConverter();

		c.setCellValueFactory(cd -> getter.apply(cd.getValue()));
		c.setCellFactory(tc -> new TextFieldTableCell<>(conv));
		c.setOnEditCommit(ev -> {
			DfmeaRow row = ev.getRowValue();

			// intValue() drops any fraction, so a parsed 12.9 is stored as 12.
			getter.apply(row).set(ev.getNewValue().intValue());
			if (dirtyHook != null)
				dirtyHook.run();
			scheduleSummaryRefresh();
			scheduleTreeRefresh();
		});
	}

	private <E> void enumCol(TableColumn<DfmeaRow, E> column, E[] values, Function<DfmeaRow, ObjectProperty<E>> prop,
			Function<E, Integer> codeFn) {
		if (column == null)
			return;
		StringConverter<E> converter = new StringConverter<>() {
			@Override
			public String toString(E e) {
				if (e == null)
					return "N/A";
				Integer code = codeFn.apply(e);
				// Shows the numeric code when it is positive, otherwise the constant's name, and
				// "N/A" for no value.
				return (code != null && code > 0) ? Integer.toString(code) : e.toString();
			}

			@Override
			public E fromString(String s) {
				// The combo cell picks from the given values and does not parse typed text, so
				// only display conversion is needed.
				return null;
			}
		};
		column.setEditable(true);
		column.setCellValueFactory(cd -> prop.apply(cd.getValue()));
		column.setStyle("-fx-alignment: CENTER;");
		column.setCellFactory(tc -> {
			// Each cell gets its own list of the same values.
			ComboBoxTableCell<DfmeaRow, E> cell = new ComboBoxTableCell<>(converter,
					FXCollections.observableArrayList(values));

			return cell;
		});
		// Rating changes can alter derived values such as action priority, hence the refreshes.
		column.setOnEditCommit(ev -> {
			prop.apply(ev.getRowValue()).set(ev.getNewValue());
			scheduleSummaryRefresh();
			scheduleTreeRefresh();

		});
	}

	private void configureHeaderIcon() {
		setIcon(imgHeaderIcon, "/icons/fmea.png");
	}

	private void setIcon(ImageView view, String resourcePath) {
		if (view == null)
			return;
		URL url = DfmeaWindowController.class.getResource(resourcePath);
		if (url == null) {
			System.err.println("Icon resource not found: " + resourcePath);
			return;
		}
		view.setImage(new Image(url.toExternalForm()));
	}

// ========= Row factory / context menu / keys =========
	private void configureRowContextMenu() {
		if (tblRows == null)
			return;
		tblRows.setRowFactory(tv -> {
			TableRow<DfmeaRow> row = new TableRow<>();
			Menu insBefore = new Menu("Insert Approve Chain Before");
			MenuItem miCBCurrent = new MenuItem("Current row");
			// Items are disabled for rows with no item; the binding on the context menu hides the
			// whole menu for those rows anyway.
			miCBCurrent.disableProperty().bind(row.emptyProperty());
			miCBCurrent.setOnAction(e -> {
				if (!ensureEditPermission())
					return;
				int current = row.getIndex();
				// "Before" takes the row's own index, shifting the current row down by one.
				addChainAt(current < 0 ? 0 : current);
			});
			insBefore.getItems().add(miCBCurrent);
			Menu insAfter = new Menu("Insert Approve Chain After");
			MenuItem miCACurrent = new MenuItem("Current row");
			miCACurrent.disableProperty().bind(row.emptyProperty());
			miCACurrent.setOnAction(e -> {
				if (!ensureEditPermission())
					return;
				int current = row.getIndex();
				// "After" uses index + 1, so the new row follows the clicked one.
				addChainAt(current < 0 ? 0 : current + 1);
			});
			insAfter.getItems().add(miCACurrent);
			MenuItem miDel = new MenuItem("Delete Chain");
			miDel.disableProperty().bind(row.emptyProperty());
			miDel.setOnAction(e -> {
				if (!ensureEditPermission())
					return;
				DfmeaRow item = row.getItem();
				if (item != null)
					dfmea.getFailureChains().remove(item);
				if (dirtyHook != null)
					dirtyHook.run();
				scheduleSummaryRefresh();
				scheduleTreeRefresh();
			});
			MenuItem miDup = new MenuItem("Duplicate Chain");
			miDup.disableProperty().bind(row.emptyProperty());
			miDup.setOnAction(e -> {
				if (!ensureEditPermission())
					return;
				duplicateChain(row.getItem());
			});
			ContextMenu cm = new ContextMenu(insBefore, insAfter, miDup, new SeparatorMenuItem(), miDel);
			// Empty placeholder rows get no context menu at all.
			row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(cm));
			return row;
		});
	}

	private void addChainAt(int index) {
		if (dfmea == null)
			return;
		DfmeaRow newRow = createDefaultDfmeaRow();
		insertChain(newRow, index, true);
	}

// ====================== FAILURE CHAIN: delegates & utilities ======================

	/** Inserts a row at target index (or end) keeping Issue# consistent. */
	private void insertChain(DfmeaRow toInsert, int targetIndex) {
		// This overload always registers an undo step.
		insertChain(toInsert, targetIndex, true);
	}

	/**
	 * Inserts a row at target index (or end). When withUndo is true we register one
	 * atomic undo step that removes exactly the inserted row (no snapshots).
	 */
	private void insertChain(DfmeaRow toInsert, int targetIndex, boolean withUndo) {
		if (dfmea == null || toInsert == null) return;
		ObservableList<DfmeaRow> list = dfmea.getFailureChains();
		if (list == null) return;

		final int size = list.size();
		// An index outside 0..size appends instead of throwing. For example, with 3 rows a target
		// of 7 or -1 becomes 3.
		final int insIdx = (targetIndex >= 0 && targetIndex <= size) ? targetIndex : size;

		list.add(insIdx, toInsert);

		// keep Issue # stable-ish
		if (toInsert.getIssueNumber() <= 0) toInsert.setIssueNumber(insIdx + 1);

		if (dirtyHook != null) dirtyHook.run();
		// Selection and scrolling go with the undoable path only; with withUndo false the insert
		// leaves the selection alone.
		if (withUndo) highlightDfmeaRow(toInsert);
		scheduleSummaryRefresh();
		scheduleTreeRefresh();

		if (withUndo) {
			// The undo closure holds this list and this row, so undoing removes only the inserted
			// row, even if other rows were added or moved since.
			pushDfmeaUndo(() -> {
				list.remove(toInsert);
				if (tblRows != null) tblRows.refresh();
				scheduleSummaryRefresh();
				scheduleTreeRefresh();
			});
		}
	}

	private void duplicateChain(DfmeaRow src) {
		if (dfmea == null || tblRows == null || src == null)
			return;
		ObservableList<DfmeaRow> list = dfmea.getFailureChains();
		int i = list.indexOf(src);
		// A source no longer in the list (for example already removed) is ignored.
		if (i < 0)
			return;
		DfmeaRow copy = cloneDfmeaRow(src);
		insertChain(copy, i + 1);
	}

	private void highlightDfmeaRow(DfmeaRow row) {
		if (tblRows == null || row == null)
			return;
		tblRows.getSelectionModel().clearSelection();
		tblRows.getSelectionModel().select(row);
		tblRows.scrollTo(row);
		// Focus is set after the current event has been processed. The index is looked up again
		// then, and a row that has disappeared by then is not focused.
		Platform.runLater(() -> {
			int idx = tblRows.getItems().indexOf(row);
			if (idx >= 0)
				tblRows.getFocusModel().focus(idx);
			tblRows.requestFocus();
		});
	}

	/**
	 * New rows start with every rating, before and current, at ONE.
	 */
	private DfmeaRow createDefaultDfmeaRow() {
		DfmeaRow row = new DfmeaRow();
		row.setSeverity(DfmeaRow.Severity.ONE);
		row.setOccurrence(DfmeaRow.Occurrence.ONE);
		row.setDetection(DfmeaRow.Detection.ONE);
		row.setCurrentSeverity(DfmeaRow.Severity.ONE);
		row.setCurrentOccurrence(DfmeaRow.Occurrence.ONE);
		row.setCurrentDetection(DfmeaRow.Detection.ONE);
		return row;
	}

	/**
	 * Copies field by field. A field added to DfmeaRow is not duplicated unless it is also copied
	 * here. The issue number is copied too, so the duplicate shares it.
	 */
	private DfmeaRow cloneDfmeaRow(DfmeaRow src) {
		DfmeaRow copy = new DfmeaRow();
		copy.setIssueNumber(src.getIssueNumber());
		copy.setChangeAuthorization(src.getChangeAuthorization());
		copy.setNextHigherLevel(src.getNextHigherLevel());
		copy.setFocusElement(src.getFocusElement());
		copy.setNextLowerLevelOrCharacteristic(src.getNextLowerLevelOrCharacteristic());
		copy.setNextHigherLevelFunction(src.getNextHigherLevelFunction());
		copy.setFocusElementFunctionRequirement(src.getFocusElementFunctionRequirement());
		copy.setNextLowerLevelFunctionRequirementOrCharacteristic(src.getNextLowerLevelFunctionRequirementOrCharacteristic());
		// Copy mention text fields too
		copy.setNextHigherLevelText(src.getNextHigherLevelText());
		copy.setFocusElementText(src.getFocusElementText());
		copy.setNextLowerLevelOrCharacteristicText(src.getNextLowerLevelOrCharacteristicText());
		copy.setFailureEffect(src.getFailureEffect());
		copy.setSeverity(src.getSeverity());
		copy.setFailureMode(src.getFailureMode());
		copy.setFailureCause(src.getFailureCause());
		copy.setPreventionControl(src.getPreventionControl());
		copy.setOccurrence(src.getOccurrence());
		copy.setDetectionControl(src.getDetectionControl());
		copy.setDetection(src.getDetection());
		copy.setActionPriority(src.getActionPriority());
		copy.setFilterCode(src.getFilterCode());
		copy.setPreventiveAction(src.getPreventiveAction());
		copy.setDetectionAction(src.getDetectionAction());
		copy.setResponsiblePerson(src.getResponsiblePerson());
		copy.setTargetCompletionDate(src.getTargetCompletionDate());
		copy.setStatus(src.getStatus());
		copy.setActionTakenEvidence(src.getActionTakenEvidence());
		copy.setCompletionDate(src.getCompletionDate());
		copy.setCurrentSeverity(src.getCurrentSeverity());
		copy.setCurrentOccurrence(src.getCurrentOccurrence());
		copy.setCurrentDetection(src.getCurrentDetection());
		copy.setCurrentActionPriority(src.getCurrentActionPriority());
		copy.setRemarks(src.getRemarks());
		return copy;
	}

	private void onAddChain() {
		if (!ensureEditPermission())
			return;

		TableView<DfmeaRow> table = tblRows;
		if (dfmea == null || table == null)
			return;

		// Appends after the last row.
		addChainAt(dfmea.getFailureChains().size());
	}

	private enum MentionKind {
		HIGHER, FOCUS, LOWER
	}

}
