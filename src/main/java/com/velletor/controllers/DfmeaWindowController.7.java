package com.velletor.controllers;

import com.velletor.controllers.util.TableSearchNavigator;
import com.velletor.fmea.ConfidentialityLevel;
import com.velletor.fmea.Dfmea;
import com.velletor.fmea.DfmeaRow;
import java.util.Optional;
import java.util.regex.Pattern;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

public class DfmeaWindowController implements Initializable {

	private TableSearchNavigator<DfmeaRow> failureChainSearch;
	private Pattern searchHighlightPattern;

	@FXML
	private TextField txtCompanyName;
	@FXML
	private TextField txtEngineeringLocation;
	@FXML
	private TextField txtCustomerName;
	@FXML
	private TextField txtModelYearPlatform;
	@FXML
	private TextField txtDfmeaSubject;
	@FXML
	private DatePicker dpDfmeaStartDate;
	@FXML
	private DatePicker dpDfmeaRevisionDate;
	@FXML
	private TextField txtCrossFunctionalTeam;
	@FXML
	private TextField txtDfmeaIdNumber;
	@FXML
	private TextField txtDesignResponsibility;
	@FXML
	private ComboBox<ConfidentialityLevel> cbConfidentialityLevel;

    private enum MentionKind { HIGHER, FOCUS, LOWER }

    private enum ExportFormat { PDF, EXCEL }

	/**
	 * Sets the editability of the header/context fields.
	 */
	private void applyHeaderReadOnlyMode() {
		boolean editable = true;

		// The null checks let this run when the loaded FXML does not inject every field.
		if (txtCompanyName != null) txtCompanyName.setEditable(editable);
		if (txtEngineeringLocation != null) txtEngineeringLocation.setEditable(editable);
		if (txtCustomerName != null) txtCustomerName.setEditable(editable);
		if (txtModelYearPlatform != null) txtModelYearPlatform.setEditable(editable);
		if (txtDfmeaSubject != null) txtDfmeaSubject.setEditable(editable);

		if (txtCrossFunctionalTeam != null) txtCrossFunctionalTeam.setEditable(editable);
		if (txtDfmeaIdNumber != null) txtDfmeaIdNumber.setEditable(editable);
		if (txtDesignResponsibility != null) txtDesignResponsibility.setEditable(editable);

		// Date pickers and the combo box use disable, the inverse of editable.
		if (dpDfmeaStartDate != null) dpDfmeaStartDate.setDisable(!editable);
		if (dpDfmeaRevisionDate != null) dpDfmeaRevisionDate.setDisable(!editable);

		if (cbConfidentialityLevel != null) cbConfidentialityLevel.setDisable(!editable);
	}

	/**
	 * The name comes from the first non-blank of: the subject, the product's getDescription, its
	 * getName, then its toString. Always trimmed; "" when the model or product is null.
	 */
	private String extractProductNameForFile(Dfmea model) {
		if (model == null) return "";
		String subject = model.getDfmeaSubject();
		if (subject != null && !subject.trim().isEmpty()) {
			return subject.trim();
		}

		Object prod = model.getAssociatedProduct();
		if (prod == null) return "";
		try {
			java.lang.reflect.Method m = prod.getClass().getMethod("getDescription");
			Object v = m.invoke(prod);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}
		try {
			java.lang.reflect.Method m = prod.getClass().getMethod("getName");
			Object v = m.invoke(prod);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}
		String s = prod.toString();
		return s == null ? "" : s.trim();
	}

	/**
	 * Best-effort: find the most recent approved revision code.
	 */
	private String findLastApprovedRevisionForFile(Dfmea model) {
		if (model == null) return "";

		// Preferred: the model's latest approved revision.
		Optional<String> latestApproved = model.latestApprovedRevision()
				.map(entry -> {
					String rev = entry.getRevisionNumber();
					return rev != null ? rev.trim() : "";
				})
				.filter(rev -> !rev.isEmpty());
		if (latestApproved.isPresent()) {
			return latestApproved.get();
		}

		// Fallbacks via reflection.
		String[] singleGetters = new String[]{
				"getLastApprovedRevision",
				"getApprovedRevision",
				"getCurrentApprovedRevision"
		};
		for (String m : singleGetters) {
			try {
				java.lang.reflect.Method mm = model.getClass().getMethod(m);
				Object v = mm.invoke(model);
				if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
			} catch (ReflectiveOperationException ignore) {}
		}

		// Fallback via revision collection.
		String[] listGetters = new String[]{"getRevisions", "getRevisionHistory", "getDfmeaRevisions"};
		for (String listGetter : listGetters) {
			try {
				java.lang.reflect.Method mg = model.getClass().getMethod(listGetter);
				Object list = mg.invoke(model);
				if (list instanceof Iterable<?>) {
					String best = "";
					for (Object rev : (Iterable<?>) list) {
						// The approval check tries isApproved, then getStatus, then
						// getApprovalStatus, moving on only when the previous method is absent or
						// its call fails. A status counts when its upper-cased text contains
						// "APPROVED".
						boolean approved = false;
						try {
							java.lang.reflect.Method ma = rev.getClass().getMethod("isApproved");
							Object a = ma.invoke(rev);
							approved = Boolean.TRUE.equals(a);
						} catch (ReflectiveOperationException ignore) {
							try {
								java.lang.reflect.Method ms = rev.getClass().getMethod("getStatus");
								Object st = ms.invoke(rev);
								if (st != null) {
									String s = st.toString().toUpperCase();
									approved = s.contains("APPROVED");
								}
							} catch (ReflectiveOperationException ignore2) {
								try {
									java.lang.reflect.Method ma2 = rev.getClass().getMethod("getApprovalStatus");
									Object st = ma2.invoke(rev);
									if (st != null) {
										String s = st.toString().toUpperCase();
										approved = s.contains("APPROVED");
									}
								} catch (ReflectiveOperationException ignore3) {}
							}
						}

						if (!approved) continue;

						// revision code candidates
						String code = null;
						// The first non-blank value among these getters is the revision code; a
						// revision with none is ignored.
						for (String cg : new String[]{"getCode", "getRevision", "getRevisionNumber"}) {
							try {
								java.lang.reflect.Method mc = rev.getClass().getMethod(cg);
								Object v = mc.invoke(rev);
								if (v != null && !v.toString().trim().isEmpty()) {
									code = v.toString().trim();
									break;
								}
							} catch (ReflectiveOperationException ignore) {}
						}

						if (code != null && !code.isBlank()) {
							// Keep the lexically greatest code
							if (best.isEmpty() || code.compareTo(best) > 0) {
								best = code;
							}
						}
					}
					// An empty collection, or one with no approved coded revision, falls through
					// to the next getter.
					if (!best.isEmpty()) return best;
				}
			} catch (ReflectiveOperationException ignore) {}
		}

		// Last resort: current DFMEA revision if present
		try {
			java.lang.reflect.Method m = model.getClass().getMethod("getDfmeaRevision");
			Object v = m.invoke(model);
			if (v != null && !v.toString().trim().isEmpty()) return v.toString().trim();
		} catch (ReflectiveOperationException ignore) {}

		return "";
	}

	private void updateSearchPattern() {
		if (failureChainSearch == null) {
			searchHighlightPattern = null;
			return;
		}
		String query = failureChainSearch.getLastQuery();
		// A null or blank query clears the highlight.
		if (query == null || query.isBlank()) {
			searchHighlightPattern = null;
		} else {
			// The query is quoted so it matches literally: "a.b" matches only "a.b", not "axb".
			// Matching ignores case.
			searchHighlightPattern = Pattern.compile(
					Pattern.quote(query.trim()),
					Pattern.CASE_INSENSITIVE
			);
		}
	}

	private boolean programmaticClose = false;

	/**
	 * Running this marks the document as having unsaved changes.
	 */
	private Runnable dirtyHook = () -> hasUnsavedChanges = true;

}
