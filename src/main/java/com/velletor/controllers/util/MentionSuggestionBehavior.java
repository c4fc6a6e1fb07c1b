/*
 * Attaches an @-mention suggestion popup to a JavaFX text input control. install stores one
 * behavior per control in the control's properties; listeners on text and caret call maybeShow,
 * which uses findMentionSpan to extract the query after '@', asks the configured suggestion
 * function, rebuilds the ContextMenu and shows it. Picking an entry, by click or optionally by
 * Enter or Tab, goes through choose, which replaces the whole '@query' span with the insertion
 * text and notifies afterInsert. Config holds every rule and callback and is read live on each
 * event, except the Enter/Tab switch, which is read once at construction.
 */
package com.velletor.controllers.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Small, reusable "mention/token suggestions" behavior for any JavaFX TextInputControl.
 *
 * <p>Key behaviors:
 * <ul>
 *   <li>Detects an in-progress mention when the caret is immediately after a run of characters matching the configured rules, preceded by <b>@</b>.</li>
 *   <li>Shows a ContextMenu of suggestions each time they are available.</li>
 *   <li>Clicking a suggestion inserts text and hides the menu.</li>
 *   <li>Optional keyboard acceptance via <b>ENTER</b> or <b>TAB</b> when the menu is visible.</li>
 * </ul>
 */
public final class MentionSuggestionBehavior<T> {

    /**
     * Property key under which install records the behavior, so repeated installs on the same
     * control return the first instance.
     */
    private static final String INSTALLED_KEY = MentionSuggestionBehavior.class.getName() + ".installed";

    private final TextInputControl control;
    private final ContextMenu menu;
    private final Config<T> config;

    /**
     * Snapshot of the suggestions currently shown; Enter/Tab acceptance takes its first element,
     * and hide empties it.
     */
    private List<T> lastSuggestions = Collections.emptyList();

    /**
     * Set while choose writes text and caret, so the listeners this triggers do not reopen the
     * menu for the text just inserted.
     */
    private boolean updatingText = false;

    private MentionSuggestionBehavior(TextInputControl control, ContextMenu menu, Config<T> config) {
        this.control = control;
        this.menu = menu;
        this.config = config;

        this.menu.setAutoHide(true);
        this.menu.setHideOnEscape(true);

        // Listen for changes that should trigger (re)building of suggestions.
        this.control.textProperty().addListener((obs, ov, nv) -> maybeShow());
        this.control.caretPositionProperty().addListener((obs, ov, nv) -> maybeShow());
        this.control.focusedProperty().addListener((obs, was, isNow) -> {
            if (!isNow) hide();
        });

        // Registered as an event filter, so these keys are seen before the control's own key
        // handling.
        if (config.acceptFirstOnEnterOrTab) {
            this.control.addEventFilter(KeyEvent.KEY_PRESSED, this::handleAcceptKeys);
        }
    }

    // -------------------------------------------------------------------------
    // Configuration + builder
    // -------------------------------------------------------------------------

    public static <T> Config<T> config() {
        return new Config<>();
    }

    /**
     * Default rules:
     * - mention starts at '@'
     * - allowed query chars: letters, digits, _ -
     */
    public static boolean isDefaultMentionChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '-';
    }

    /**
     * Return span of the active mention starting at '@' and ending at caret.
     *
     * @return [startInclusive, endExclusive] of the '@...' token, or null.
     */
    public static int[] findMentionSpan(String text, int caret, Predicate<Character> allowedQueryChar) {
        if (text == null || text.isEmpty()) return null;
        // Out-of-range caret values are clamped into the text, so a caret past the end is treated
        // as the end.
        int c = Math.max(0, Math.min(caret, text.length()));
        if (c == 0) return null;

        Predicate<Character> allow = allowedQueryChar != null ? allowedQueryChar : MentionSuggestionBehavior::isDefaultMentionChar;

        // Scan backwards: must encounter '@' with only allowed chars between.
        int start = c - 1;
        // Example: text "hi @bo", caret 6; scanning back passes 'o' and 'b', stops on '@' at index
        // 3 and returns [3, 6]. In "hi @b o" with caret 7, the space fails the default rule and
        // the result is null. A lone '@' just before the caret gives an empty query span such as
        // [3, 4].
        while (start >= 0) {
            char ch = text.charAt(start);
            if (ch == '@') break;
            if (!allow.test(ch)) return null;
            start--;
        }
        // Reached with start < 0 when the scan ran off the beginning without finding '@'.
        if (start < 0 || text.charAt(start) != '@') return null;

        return new int[]{start, c};
    }

    // -------------------------------------------------------------------------
    // Public install API
    // -------------------------------------------------------------------------

    public static <T> MentionSuggestionBehavior<T> install(TextInputControl control, ContextMenu menu, Config<T> config) {
        Objects.requireNonNull(control, "control");
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(config, "config");

        Object installed = control.getProperties().get(INSTALLED_KEY);
        // An earlier installation wins: its menu and config are kept, and the arguments passed now
        // are not used.
        if (installed instanceof MentionSuggestionBehavior<?> existing) {
            @SuppressWarnings("unchecked")
            MentionSuggestionBehavior<T> typed = (MentionSuggestionBehavior<T>) existing;
            return typed;
        }

        MentionSuggestionBehavior<T> behavior = new MentionSuggestionBehavior<>(control, menu, config);
        control.getProperties().put(INSTALLED_KEY, behavior);
        return behavior;
    }

    // -------------------------------------------------------------------------
    // Core functionality
    // -------------------------------------------------------------------------

    @FunctionalInterface
    public interface MenuBuilder<T> {
        /**
         * The builder receives the same menu on every rebuild, and each entry must call onChoose
         * for choosing to insert text; the default builder clears old entries first.
         */
        void build(ContextMenu menu, List<T> suggestions, Consumer<T> onChoose);
    }

    /**
     * Default menu builder: one MenuItem per suggestion.
     */
    private static <T> void defaultMenuBuilder(ContextMenu menu, List<T> suggestions, Consumer<T> onChoose) {
        menu.getItems().clear();
        for (T s : suggestions) {
            // String.valueOf labels a null suggestion "null"; mnemonic parsing is off, so
            // underscores in labels are shown literally.
            MenuItem mi = new MenuItem(String.valueOf(s));
            mi.setMnemonicParsing(false);
            mi.setOnAction(e -> onChoose.accept(s));
            menu.getItems().add(mi);
        }
    }

    private void handleAcceptKeys(KeyEvent e) {
        if (e.isConsumed()) return;
        // This handler exists only when acceptance keys are enabled; otherwise Escape is left to
        // the menu's own hideOnEscape.
        if (!menu.isShowing()) return;

        // ESC should close the menu
        if (e.getCode() == KeyCode.ESCAPE) {
            hide();
            e.consume();
            return;
        }

        // Ctrl+Enter is not treated as acceptance and reaches the control.
        boolean accept = (e.getCode() == KeyCode.ENTER && !e.isControlDown())
                || e.getCode() == KeyCode.TAB;
        if (!accept) return;

        // Choose first suggestion.
        if (lastSuggestions.isEmpty()) return;
        boolean handled = choose(lastSuggestions.get(0));
        // The key is consumed only when an insertion happened; if the mention span has vanished,
        // the key still reaches the control.
        if (handled) {
            e.consume();
        }
    }

    /**
     * Show/hide the menu based on the current text and caret.
     */
    private void maybeShow() {
        if (updatingText) return;

        String text = control.getText();
        int caret = control.getCaretPosition();

        int[] span = findMentionSpan(text, caret, config.allowedQueryChar);
        if (span == null) {
            hide();
            return;
        }

        // span[0] is the '@', so the query excludes it: for [3, 6] in "hi @bo" the query is "bo".
        // With the default character rule, trimming cannot change the query, since whitespace
        // already stops the scan.
        String rawQuery = text.substring(Math.min(span[0] + 1, span[1]), span[1]);
        String query = config.trimQuery ? rawQuery.trim() : rawQuery;

        List<T> suggestions = config.suggestions.apply(query);
        if (suggestions == null || suggestions.isEmpty()) {
            hide();
            return;
        }

        // Copied so later changes to the list returned by the suggestion function do not alter
        // what Enter/Tab accepts.
        lastSuggestions = new ArrayList<>(suggestions);
        config.menuBuilder.build(menu, lastSuggestions, this::choose);
        show();
    }

    private boolean choose(T chosen) {
        if (chosen == null) return false;

        String text = control.getText();
        int caret = control.getCaretPosition();

        // The span is recomputed from the current text and caret rather than from when the menu
        // was built; if no mention is active any more, nothing is inserted.
        int[] span = findMentionSpan(text, caret, config.allowedQueryChar);
        if (span == null) {
            hide();
            return false;
        }

        String insert = config.insertionText.apply(chosen);
        if (insert == null) insert = "";

        // The '@' itself is replaced too: "hi @bo there" with caret 6 and insert "Bob" gives "hi
        // Bob there" with the caret at 6.
        String before = text.substring(0, span[0]);
        String after = text.substring(span[1]);
        String newText = before + insert + after;
        int newCaret = before.length() + insert.length();

        // try/finally ensures an exception from setText or positionCaret cannot leave suggestions
        // permanently switched off.
        updatingText = true;
        try {
            control.setText(newText);
            control.positionCaret(newCaret);
        } finally {
            updatingText = false;
        }

        hide();

        if (config.afterInsert != null) {
            // Old text and caret are the values read before replacement, and the span positions
            // refer to the old text.
            InsertContext ctx = new InsertContext(
                    control,
                    text,
                    newText,
                    span[0],
                    span[1],
                    caret,
                    newCaret
            );
            config.afterInsert.accept(ctx, chosen);
        }

        // Return focus to the control after the menu closes.
        Platform.runLater(control::requestFocus);
        return true;
    }

    private void show() {
        // While the menu is showing it is not moved; maybeShow only rebuilt its entries.
        if (menu.isShowing()) return;
        // Place the menu below the control's bottom-left corner; fall back to Side.BOTTOM if not on screen.
        Point2D p = control.localToScreen(0, control.getHeight());
        if (p != null) {
            menu.show(control, p.getX(), p.getY());
        } else {
            menu.show(control, Side.BOTTOM, 0, 0);
        }
    }

    private void hide() {
        // Clearing the snapshot keeps Enter/Tab from accepting a suggestion that is no longer
        // shown.
        lastSuggestions = Collections.emptyList();
        menu.hide();
    }

    // -------------------------------------------------------------------------
    // Data structures
    // -------------------------------------------------------------------------

    /**
     * What changed during insertion.
     */
    public static final class InsertContext {
        private final TextInputControl control;
        private final String oldText;
        private final String newText;
        private final int spanStart;
        private final int spanEnd;
        private final int oldCaret;
        private final int newCaret;

        private InsertContext(TextInputControl control,
                              String oldText,
                              String newText,
                              int spanStart,
                              int spanEnd,
                              int oldCaret,
                              int newCaret) {
            this.control = control;
            this.oldText = oldText;
            this.newText = newText;
            this.spanStart = spanStart;
            this.spanEnd = spanEnd;
            this.oldCaret = oldCaret;
            this.newCaret = newCaret;
        }

        public TextInputControl control() {
            return control;
        }

        public String oldText() {
            return oldText;
        }

        public String newText() {
            return newText;
        }

        public int spanStart() {
            return spanStart;
        }

        public int spanEnd() {
            return spanEnd;
        }

        public int oldCaret() {
            return oldCaret;
        }

        public int newCaret() {
            return newCaret;
        }
    }

    /**
     * Defaults: the default character rule, a trimmed query, no suggestions (so the menu never
     * appears until suggestions is set), toString insertion, no afterInsert and no Enter/Tab
     * acceptance.
     */
    public static final class Config<T> {
        private Predicate<Character> allowedQueryChar = MentionSuggestionBehavior::isDefaultMentionChar;
        private boolean trimQuery = true;

        private Function<String, List<T>> suggestions = q -> Collections.emptyList();
        private MenuBuilder<T> menuBuilder = MentionSuggestionBehavior::defaultMenuBuilder;
        private Function<T, String> insertionText = obj -> obj == null ? "" : obj.toString();
        private BiConsumer<InsertContext, T> afterInsert;

        private boolean acceptFirstOnEnterOrTab = false;

        public Config() {
        }

        /**
         * Passing null here makes findMentionSpan fall back to the default rule.
         */
        public Config<T> allowedQueryChar(Predicate<Character> allowedQueryChar) {
            this.allowedQueryChar = allowedQueryChar;
            return this;
        }

        public Config<T> trimQuery(boolean trimQuery) {
            this.trimQuery = trimQuery;
            return this;
        }

        /**
         * A function returning null or an empty list hides the menu.
         */
        public Config<T> suggestions(Function<String, List<T>> suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        public Config<T> menuBuilder(MenuBuilder<T> menuBuilder) {
            this.menuBuilder = menuBuilder;
            return this;
        }

        public Config<T> insertionText(Function<T, String> insertionText) {
            this.insertionText = insertionText;
            return this;
        }

        public Config<T> afterInsert(BiConsumer<InsertContext, T> afterInsert) {
            this.afterInsert = afterInsert;
            return this;
        }

        /**
         * Read only in the behavior's constructor, so it takes effect only if set before install.
         */
        public Config<T> acceptFirstOnEnterOrTab(boolean accept) {
            this.acceptFirstOnEnterOrTab = accept;
            return this;
        }
    }
}
