/*
 * Runs the keyboard's assistant menu and the dialogs that follow from it. show() captures the
 * current selection into a RavonEditorSession and builds a column of buttons, with pinned actions
 * first and a restore entry above them. Each action leads to a preview, a phrase-filling flow, an
 * inline draft or an online request. showDialog and showInlineDraft both call dismiss() first, so
 * only the newest dialog or draft stays referenced in the dialog and draft fields. Editor text is
 * written only by apply(), which stores the session's undo in actionUndo so that
 * revertActionUndo() can restore the original.
 */
package helium314.keyboard.latin

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import helium314.keyboard.event.Event
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ravon.RavonEditorSession
import helium314.keyboard.latin.ravon.RavonHiddenSuggestions
import helium314.keyboard.latin.ravon.RavonMenuAction
import helium314.keyboard.latin.ravon.RavonPhrases
import helium314.keyboard.latin.ravon.RavonPinnedMenu
import helium314.keyboard.latin.ravon.RavonSentenceSpelling
import helium314.keyboard.latin.ravon.RavonTextTidying
import helium314.keyboard.latin.ravon.RavonTranslationPreferences
import helium314.keyboard.latin.ravon.UzbekTransliterator
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.InputTypeUtils
import helium314.keyboard.latin.utils.getPlatformDialogThemeContext
import helium314.keyboard.latin.utils.prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Bound to one LatinIME for its lifetime; close() is the final teardown, after which the coroutine
 * scope accepts no more work.
 */
class RavonWritingTools(internal val ime: LatinIME) {
    /**
     * SupervisorJob keeps one failed request from cancelling the scope, and Main.immediate lets a
     * finished request update dialogs directly on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The dialog currently on screen.
     */
    private var dialog: AlertDialog? = null
    /**
     * The running online request, kept so dismiss() can cancel it.
     */
    internal var request: Job? = null
    /**
     * Non-null while an inline draft is open; isEditingDraft() and the key handlers below depend
     * on this.
     */
    private var draft: InlineDraft? = null
    /**
     * The undo for the last applied change. It outlives dismiss(), so it can still be offered
     * after the menu closes.
     */
    private var actionUndo: RavonEditorSession.Undo? = null

    /**
     * Cancels any request and closes both the dialog and the draft. It is the first step of every
     * new dialog or draft, so opening one always replaces the previous one.
     */
    fun dismiss() {
        request?.cancel()
        request = null
        dialog?.dismiss()
        dialog = null
        draft?.close()
        draft = null
    }

    /**
     * Unlike dismiss(), this also drops the stored undo and cancels the scope, so a later launch
     * in online() would not run its body.
     */
    fun close() {
        dismiss()
        clearActionUndo()
        scope.cancel()
    }

    /**
     * Forgets the undo without touching the editor.
     */
    fun clearActionUndo() {
        actionUndo = null
    }

    /**
     * Only checks presence. hasActionUndo() also validates the undo against the editor.
     */
    fun hasPendingActionUndo() = actionUndo != null

    /**
     * Returns true only when the stored undo still matches the current connection and editor info.
     * A stale undo is cleared here, so later calls return false without checking again.
     */
    fun hasActionUndo(): Boolean {
        val change = actionUndo ?: return false
        val valid = change.matches(
            ime.currentInputConnection,
            ime.currentInputEditorInfo,
        )
        if (!valid) clearActionUndo()
        return valid
    }

    fun revertActionUndo() {
        val change = actionUndo ?: return
        // Cleared before restoring, so a restore that fails cannot be offered again.
        clearActionUndo()
        dismiss()
        // restore reports false when the field no longer matches the recorded state; the user only
        // gets a toast.
        if (!change.restore(ime.currentInputConnection, ime.currentInputEditorInfo)) {
            message("Matn yoki kursor o‘zgardi.")
        }
        // Called after the undo is gone, so the IME sees that no undo is pending.
        ime.refreshRavonActionUndo()
    }

    fun isEditingDraft() = draft != null

    /**
     * No-op when no draft is open. The same holds for moveDraftCursor.
     */
    fun appendDraft(text: CharSequence) {
        draft?.change { append(text) }
    }

    fun moveDraftCursor(delta: Int) {
        draft?.change { moveCursor(delta) }
    }

    /**
     * Returns true when the draft consumed the event, and false when the keyboard should handle it
     * as usual.
     */
    fun handleDraftEvent(event: Event): Boolean {
        // keyboard key codes: close the draft, edit it, or swallow layout and modifier keys
        return when (event.keyCode) {
            -10054, -232 -> {
                // Closes the draft and returns false, so the key still gets its normal handling
                // afterwards.
                dismiss()
                false
            }
            -10005 -> {
                // The newline goes into the draft, not into the editor.
                appendDraft("\n")
                true
            }
            -7 -> {
                draft?.change { delete() }
                true
            }
            -21 -> {
                moveDraftCursor(-1)
                true
            }
            -22 -> {
                moveDraftCursor(1)
                true
            }
            -10001, -205, -202, -201, -13, -11 -> true
            else -> {
                // Character keys type into the draft. The event is reported as consumed even when
                // textToCommit is null, so nothing reaches the editor. Functional keys not listed
                // above return false and pass through.
                if (!event.isFunctionalKeyEvent) {
                    event.textToCommit?.let { appendDraft(it) }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Hardware keys while a draft is open. Back and Escape close the draft, editing and cursor
     * keys act on it, and any other key with a printable code point is appended.
     */
    fun handleDraftHardwareKey(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> dismiss()
            KeyEvent.KEYCODE_DEL -> draft?.change { delete() }
            KeyEvent.KEYCODE_DPAD_LEFT -> moveDraftCursor(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> moveDraftCursor(1)
            KeyEvent.KEYCODE_MOVE_HOME -> draft?.change { placeCursor(0) }
            // text here is the draft's own text, so the cursor goes to the end of the draft.
            KeyEvent.KEYCODE_MOVE_END -> draft?.change { placeCursor(text.length) }
            else -> event.unicodeChar
                .takeIf { Character.isValidCodePoint(it) && it > 0 }
                ?.let { appendDraft(String(Character.toChars(it))) }
        }
        // Every key is reported as handled, including keys whose unicodeChar is 0 or invalid and
        // are filtered out above. No hardware key reaches the editor while drafting.
        return true
    }

    /**
     * Confirmation dialog for hiding one suggested word. When RavonHiddenSuggestions.hide returns
     * false, nothing is removed and a different toast is shown.
     */
    fun showSuggestionActions(word: String) {
        AlertDialog.Builder(context)
            .setTitle(word)
            .setMessage(
                "Bu so‘z telefondagi tavsiyalardan yashiriladi. Keyin Sizga " +
                    "mos tavsiyalar bo‘limidan tiklashingiz mumkin.",
            )
            .setPositiveButton("Buni tavsiya qilma") { _, _ ->
                if (RavonHiddenSuggestions.hide(ime, word)) {
                    // The word is removed from the current suggestions and the external
                    // suggestions are cleared, so the hidden word disappears right away.
                    ime.removeSuggestion(word)
                    ime.removeExternalSuggestions()
                    message("Tavsiya yashirildi")
                } else {
                    message("Yashirilgan tavsiyalar ro‘yxati to‘lgan")
                }
            }
            .setNegativeButton("Bekor qilish", null)
            .create()
            .also { showDialog(it) }
    }

    /**
     * Builds and shows the main menu. The session captured here is a snapshot of the field that
     * every action later checks with matches() before writing.
     */
    fun show() {
        // Password fields are refused before any text is read. A null editor info counts as input
        // type 0.
        if (InputTypeUtils.isAnyPasswordInputType(ime.currentInputEditorInfo?.inputType ?: 0)) {
            message("Parol maydonida yordamchi ishlamaydi")
            return
        }
        // capture returns null for fields it cannot work with, and the menu is then not shown.
        val session = RavonEditorSession.capture(
            ime.currentInputConnection,
            ime.currentInputEditorInfo,
        )
        if (session == null) {
            message("Bu maydonda matn bilan ishlash qo‘llanmaydi")
            return
        }
        // Pins are read once per show(). managePins saves new ones and calls show() again, which
        // rebuilds the menu.
        val pinned = RavonPinnedMenu.read(ime.prefs())
        // Holds buttons of pinned actions that are not yet in the layout. They are inserted at the
        // top in pinned order once all items exist.
        val actionButtons = linkedMapOf<RavonMenuAction, Button>()

        // Creates one menu button. A pinned action's button is parked in actionButtons; any other
        // button is appended to root in call order.
        fun item(
            root: LinearLayout,
            text: String,
            action: RavonMenuAction? = null,
            callback: () -> Unit,
        ) {
            val button = Button(context).apply {
                this.text = text
                isAllCaps = false
                setTextColor(ink)
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.ravon_secondary),
                )
                setOnClickListener {
                    callback()
                }
            }
            // An item with no action, such as the one-handed toggle, is never pinned and is always
            // appended.
            if (action != null && action in pinned) actionButtons[action] = button
            else root.addView(button)
        }

        fun label(root: LinearLayout, text: String) {
            root.addView(
                TextView(context).apply {
                    this.text = text
                    textSize = 15f
                    setTextColor(ink)
                    setPadding(8, 8, 8, 12)
                },
            )
        }

        // Lets the user pick pinned actions from a checklist. The edits go to a copy of the pins,
        // which is saved only on the positive button, and either button reopens the menu.
        fun managePins(showEmoji: Boolean) {
            val prefs = ime.prefs()
            val selected = RavonPinnedMenu.read(prefs).toMutableList()
            // EMOJI is offered only when showEmoji is true. show() passes isUzbekKeyboard, the
            // same condition that adds the emoji item.
            val available = RavonMenuAction.entries.filter { action ->
                action != RavonMenuAction.EMOJI || showEmoji
            }
            val choice = AlertDialog.Builder(context)
                .setTitle("R menyusiga mahkamlash")
                .setMultiChoiceItems(
                    available.map { it.label }.toTypedArray(),
                    available.map(selected::contains).toBooleanArray(),
                ) { _, index, checked ->
                    if (checked) selected.add(available[index])
                    else selected.remove(available[index])
                }
                .setPositiveButton("Saqlash") { _, _ ->
                    RavonPinnedMenu.save(prefs, selected)
                    // Reopening recaptures a fresh session and rereads the saved pins.
                    show()
                }
                .setNegativeButton("Ortga") { _, _ -> show() }
                .create()
            showDialog(choice)
        }

        // isNotBlank means a whitespace-only selection counts as no text. Because matchingPhrase
        // below needs an empty selection, such a selection gets neither the text actions nor a
        // phrase match.
        val hasText = session.selected.isNotBlank()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
        }
        item(root, RavonMenuAction.QUICK_SETTINGS.label, RavonMenuAction.QUICK_SETTINGS) {
            showQuickSettings()
        }
        // The one-handed toggle is offered only for a docked keyboard whose main view exists.
        if (!Settings.getValues().mIsFloatingKeyboard &&
            KeyboardSwitcher.getInstance().mainKeyboardView != null
        ) {
            val values = Settings.getValues()
            val active = values.mOneHandedModeEnabled
            // Any gravity other than LEFT is labelled as the right side.
            val side = when (values.mOneHandedModeGravity) {
                Gravity.LEFT -> "chap"
                else -> "o‘ng"
            }
            item(
                root,
                if (active) "To‘liq klaviaturaga qaytish" else "Bir qo‘lda yozish · $side",
            ) {
                dismiss()
                // Flips the state captured when the menu was built, not a value read again at
                // click time.
                KeyboardSwitcher.getInstance().setOneHandedModeEnabled(!active)
            }
        }

        // The phrase store is read once. allPhrases feeds both the count in the label and the list
        // in showPhrases.
        val store = RavonPhrases(ime.prefs())
        val allPhrases = store.all()
        // A phrase is matched against the text before the cursor only when nothing is selected.
        // Its trigger is later passed to apply so the typed trigger can be replaced.
        val matchingPhrase = if (session.selected.isEmpty()) {
            store.matchBeforeCursor(session.before)
        } else {
            null
        }

        // With a match, a shortcut is shown that uses the phrase and replaces its typed trigger.
        if (matchingPhrase != null) {
            item(
                root,
                "${matchingPhrase.trigger} → ${matchingPhrase.text.take(50)}",
            ) {
                usePhrase(session, matchingPhrase, matchingPhrase.trigger)
            }
        }
        item(
            root,
            "Saqlangan iboralar (${allPhrases.size})",
            RavonMenuAction.PHRASES,
        ) {
            showPhrases(session, allPhrases, matchingPhrase)
        }

        // The translation exercise appears only in this app's own test editor, and only when that
        // field carries the practice private option.
        val editorInfo = ime.currentInputEditorInfo
        if (editorInfo?.packageName == ime.packageName &&
            editorInfo.fieldId == R.id.ravon_test_editor &&
            editorInfo.privateImeOptions == "ravon.translation.practice"
        ) {
            item(root, "Tarjima mashqi") { translationPractice() }
        }

        // The emoji item is added only when the keyboard locale's language is "uz".
        val isUzbekKeyboard = Settings.getValues().mLocale.language == "uz"
        if (isUzbekKeyboard) {
            item(root, RavonMenuAction.EMOJI.label, RavonMenuAction.EMOJI) {
                dismiss()
                ime.launchEmojiSearch()
            }
        }
        item(root, RavonMenuAction.TRANSLATION.label, RavonMenuAction.TRANSLATION) {
            translationDraftMenu(session)
        }
        label(
            root,
            if (hasText) {
                "Belgilangan matn: ${session.selected.take(120)}"
            } else {
                "Tartiblash, o‘girish yoki tarjima uchun matnni belgilang."
            },
        )
        // Tidy and spelling also appear without a selection when they are pinned. The pinned slot
        // stays in place but only shows a toast until text is selected.
        if (hasText || RavonMenuAction.TIDY in pinned) {
            item(root, RavonMenuAction.TIDY.label, RavonMenuAction.TIDY) {
                if (hasText) {
                    tidySelection(session)
                } else {
                    dismiss()
                    message("Avval matnni belgilang.")
                }
            }
        }
        if (hasText || RavonMenuAction.SPELLING in pinned) {
            item(root, RavonMenuAction.SPELLING.label, RavonMenuAction.SPELLING) {
                if (hasText) {
                    spellSelection(session)
                } else {
                    dismiss()
                    message("Avval matnni belgilang.")
                }
            }
        }
        // Each script button converts the selection locally and opens a comparison before anything
        // is written.
        if (hasText) {
            listOf(
                RavonMenuAction.NEW_LATIN to UzbekTransliterator.Script.NEW_LATIN,
                RavonMenuAction.LEGACY_LATIN to UzbekTransliterator.Script.LEGACY_LATIN,
                RavonMenuAction.CYRILLIC to UzbekTransliterator.Script.CYRILLIC,
            ).forEach { (action, script) ->
                item(root, action.label, action) {
                    preview(session, UzbekTransliterator.convert(session.selected, script))
                }
            }
        } else {
            // Without a selection, only pinned script actions appear, and they only show a toast.
            listOf(
                RavonMenuAction.NEW_LATIN,
                RavonMenuAction.LEGACY_LATIN,
                RavonMenuAction.CYRILLIC,
            ).filter { it in pinned }.forEach { action ->
                item(root, action.label, action) {
                    dismiss()
                    message("Avval matnni belgilang.")
                }
            }
        }

        if (hasText) {
            item(root, "Tarjima · beta") { translationMenu(session) }
            // The repeat item appears only after a language pair has been saved. Its label comes
            // from the option whose key equals the saved choice.
            if (RavonTranslationPreferences.hasChoice(ime.prefs())) {
                val saved = RavonTranslationPreferences.options.first {
                    it.first == RavonTranslationPreferences.selected(ime.prefs())
                }
                item(root, "Yana tarjima: ${saved.second}") { confirmTranslation(session, saved) }
            }
            item(root, "Matnni qayta yozish · beta") { rewriteMenu(session) }
        }
        item(root, "Iboralar va AI sozlamalari ↗") { openSettings() }

        // pinned actions go to the top, in their pinned order
        pinned
            .mapNotNull { action -> actionButtons[action] }
            .forEachIndexed { index, button -> root.addView(button, index) }

        // The restore item is built without an action, so item() appends it last, and it is then
        // moved to index 0 above the pinned buttons. For example, children [P1, P2, X] become [P1,
        // P2, X, R] and then [R, P1, P2, X].
        if (hasActionUndo()) {
            val restore = context.getString(R.string.ravon_restore_original)
            item(root, restore) { revertActionUndo() }
            val undoButton = root.getChildAt(root.childCount - 1)
            root.removeView(undoButton)
            root.addView(undoButton, 0)
        }
        val builder = AlertDialog.Builder(context).setTitle("Ravon yordamchi")
        // The neutral button opens pin management with the same emoji condition used in this menu.
        val dialog = builder.setView(ScrollView(context).apply { addView(root) })
            .setNeutralButton("Mahkamlash") { _, _ -> managePins(isUzbekKeyboard) }
            .setNegativeButton("Yopish", null).create()
        showDialog(dialog)
    }

    /**
     * A plain phrase is applied directly. A template collects its field values one draft at a
     * time, starting at index 0, before it is filled.
     */
    private fun usePhrase(
        session: RavonEditorSession,
        phrase: RavonPhrases.Phrase,
        replacedTrigger: String?,
    ) {
        if (!phrase.template) {
            apply(session, phrase.text, replacedTrigger)
            return
        }
        fillPhraseField(
            session = session,
            phrase = phrase,
            replacedTrigger = replacedTrigger,
            fields = phrase.getFields(),
            values = linkedMapOf(),
            index = 0,
        )
    }

    /**
     * Callback-driven recursion: each draft submit stores its value and calls this method again
     * with index + 1, and reaching fields.size shows the filled result. With fields [name, date],
     * index 0 and 1 open drafts titled "trig · 1/2" and "trig · 2/2", and index 2 shows the
     * preview.
     */
    private fun fillPhraseField(
        session: RavonEditorSession,
        phrase: RavonPhrases.Phrase,
        replacedTrigger: String?,
        fields: List<String>,
        values: MutableMap<String, String>,
        index: Int,
    ) {
        if (index == fields.size) {
            // When fill returns null, the flow stops silently and nothing is shown or written.
            val expanded = phrase.fill(values) ?: return
            val dialog = AlertDialog.Builder(context)
                .setTitle("Tayyor ibora")
                .setMessage(expanded)
                .setPositiveButton("Kiritish") { _, _ ->
                    apply(session, expanded, replacedTrigger)
                }
                .setNegativeButton("Bekor qilish", null).apply {
                    // Edit restarts at index 0 but keeps values, so every draft reopens with its
                    // previous entry. A template with no fields goes straight to this preview and
                    // has no edit button.
                    if (fields.isNotEmpty()) {
                        setNeutralButton("Tahrirlash") { _, _ ->
                            fillPhraseField(
                                session,
                                phrase,
                                replacedTrigger,
                                fields,
                                values,
                                0,
                            )
                        }
                    }
                }.create()
            showDialog(dialog)
            return
        }
        val field = fields[index]
        showInlineDraft(
            title = "${phrase.trigger} · ${index + 1}/${fields.size}",
            hint = "$field qiymatini yozing",
            initial = values[field].orEmpty(),
            limit = 240,
            actionLabel = if (index == fields.lastIndex) "Ko‘rish" else "Keyingi",
            onSubmit = { value ->
                values[field] = value
                fillPhraseField(
                    session,
                    phrase,
                    replacedTrigger,
                    fields,
                    values,
                    index + 1,
                )
            },
        )
    }

    /**
     * Local cleanup of the selection. When tidying changes nothing, only a toast is shown, with no
     * comparison dialog.
     */
    private fun tidySelection(session: RavonEditorSession) {
        val converted = RavonTextTidying.tidy(session.selected)
        if (converted == session.selected) {
            dismiss()
            message("Matn tartibli.")
            return
        }
        showTextComparison(
            session,
            converted,
            "Tartiblangan matn",
            "Faqat belgilangan matn almashtiriladi.",
        )
    }

    /**
     * Shows the found corrections as a checklist. Only the checked ones are applied and then shown
     * in a comparison before writing.
     */
    private fun spellSelection(session: RavonEditorSession) {
        val suggestions = RavonSentenceSpelling.find(session.selected)
        if (suggestions.isEmpty()) {
            dismiss()
            message("Imlo taklifi topilmadi.")
            return
        }
        // All corrections start checked. The click listener keeps this array current and disables
        // the positive button when none are checked.
        val selected = BooleanArray(suggestions.size) { true }
        val choice = AlertDialog.Builder(context)
            .setTitle("Imlo takliflari")
            .setMultiChoiceItems(
                suggestions.map { "${it.original} → ${it.replacement}" }.toTypedArray(),
                selected,
            ) { dialog, index, checked ->
                selected[index] = checked
                (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                    selected.any { it }
            }
            .setPositiveButton("Ko‘rib chiqish") { _, _ ->
                showTextComparison(
                    session,
                    RavonSentenceSpelling.apply(
                        session.selected,
                        suggestions.filterIndexed { index, _ -> selected[index] },
                    ),
                    "Imlo natijasi",
                    "Tanlangan tuzatishlarni tekshiring.",
                )
            }
            .setNegativeButton("Bekor qilish", null)
            .create()
        showDialog(choice)
    }

    /**
     * The settings view's callback closes the dialog and reloads the keyboard so that changes take
     * effect.
     */
    fun showQuickSettings() {
        val settings = RavonQuickSettingsView(context) {
            dismiss()
            ime.reloadRavonKeyboard()
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("Tezkor sozlamalar")
            .setView(ScrollView(context).apply { addView(settings) })
            .setNegativeButton("Bekor qilish", null)
            .create()
        showDialog(dialog)
    }

    /**
     * sortedBy on a Boolean puts the saved pair first, because false sorts before true, and the
     * stable sort keeps the other options in their order. Saved "b" in [a, b, c] gives [b, a, c].
     */
    private fun translationMenu(session: RavonEditorSession) {
        val saved = RavonTranslationPreferences.selected(ime.prefs())
        val options = RavonTranslationPreferences.options.sortedBy { it.first != saved }
        val dialog = AlertDialog.Builder(context).setTitle("Tarjima · beta")
            .setItems(options.map { it.second }.toTypedArray()) { _, index ->
                confirmTranslation(session, options[index])
            }.setNegativeButton("Bekor qilish", null).create()
        showDialog(dialog)
    }

    /**
     * Language chooser for a live translation draft. Online use is checked before any UI is built.
     */
    private fun translationDraftMenu(session: RavonEditorSession) {
        if (!canUseOnline(session)) return
        val sortedOptions = RavonTranslationPreferences.options.sortedBy { pair ->
            pair.first != RavonTranslationPreferences.selected(ime.prefs())
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp converted to pixels with the display density; the text below uses half of it
            // as bottom padding.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, 0)
        }
        root.addView(
            TextView(root.context).apply {
                text = "Tilni tanlagach, shu oynadagi matn pauzalarda " +
                    "Cloudflare Workers AI’ga yuboriladi."
                setTextColor(ink)
                textSize = 14f
                setPadding(0, 0, 0, (16 * resources.displayMetrics.density).toInt() / 2)
            },
        )
        sortedOptions.forEach { option ->
            root.addView(
                Button(root.context).apply {
                    text = option.second
                    isAllCaps = false
                    setOnClickListener { translationDraft(session, option) }
                },
            )
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle("Tarjima yozish · beta")
            .setView(ScrollView(context).apply { addView(root) })
            .setNegativeButton("Bekor qilish", null)
            .create()
        showDialog(dialog)
    }

    /**
     * option.first has the form "source:target". The pair is remembered as soon as the draft
     * opens, before anything is sent.
     */
    private fun translationDraft(session: RavonEditorSession, option: Pair<String, String>) {
        if (!canUseOnline(session)) return
        val languages = option.first.split(":")
        val source = languages[0]
        val target = languages[1]
        RavonTranslationPreferences.remember(ime.prefs(), source, target)
        showInlineDraft(
            title = "${option.second} · beta",
            hint = "Tarjima uchun yozing",
            initial = session.selected,
            limit = 1000,
            actionLabel = "Kiritish",
            translate = { text -> translateDraft(session, text, target, source) },
        ) { text ->
            if (canUseOnline(session)) apply(session, text)
        }
    }

    /**
     * Throws IllegalStateException with a user-facing message when online use is off, incognito is
     * on, or the field no longer matches the session.
     */
    internal fun checkLiveTranslationAllowed(session: RavonEditorSession) {
        check(ime.prefs().getBoolean("ravon_online_enabled", false) &&
            !Settings.getValues().mIncognitoModeEnabled) {
            "Jonli tarjima o‘chiq."
        }
        check(session.matches(ime.currentInputConnection, ime.currentInputEditorInfo)) {
            "Matn yoki kursor o‘zgardi. Yordamchini qayta oching."
        }
    }

    /**
     * Offline exercise. The answer is correct when, with trailing periods removed, it equals the
     * expected sentence ignoring case, so "Ertaga kelaman.." passes.
     */
    private fun translationPractice(initial: String = "ertaga laman.") {
        showInlineDraft(
            title = "Tarjima mashqi · internetsiz",
            hint = "Gapni tahrirlang",
            initial = initial,
            limit = 120,
            actionLabel = "Tekshirish",
        ) { text ->
            val correct = text.trimEnd('.').equals("ertaga kelaman", ignoreCase = true)
            val dialog = AlertDialog.Builder(context).apply {
                if (correct) {
                    setTitle("Mashq bajarildi")
                        .setMessage("Ertaga kelaman. → I will come tomorrow.")
                        .setPositiveButton("Yakunlash", null)
                } else {
                    setTitle("Gapni to‘ldiring")
                        .setMessage("Natija «ertaga kelaman.» bo‘lsin.")
                        .setPositiveButton("Tahrirlash") { _, _ -> translationPractice(text) }
                }
            }.create()
            showDialog(dialog)
        }
    }

    /**
     * Shows the exact selection before it is sent. The request starts only from the positive
     * button, and the neutral button returns to the language list.
     */
    private fun confirmTranslation(session: RavonEditorSession, option: Pair<String, String>) {
        if (!canSendOnline(session)) return
        val languages = option.first.split(":")
        val source = languages[0]
        val target = languages[1]
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (20 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(TextView(context).apply {
                this.text = "Tarjima uchun quyidagi matn Cloudflare Workers AI’ga yuboriladi."
                setTextColor(ink)
                textSize = 14f
            })
            addView(TextView(context).apply {
                this.text = session.selected
                setTextColor(ink)
                textSize = 17f
                setPadding(0, (padding / 2), 0, 0)
            })
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(option.second)
            .setView(ScrollView(context).apply { addView(content) })
            .setPositiveButton("Tarjima qilish") { _, _ ->
                online(session, "translate", sourceLanguage = source, targetLanguage = target)
            }
            .setNeutralButton("Yo‘nalishni almashtirish") { _, _ -> translationMenu(session) }
            .setNegativeButton("Bekor qilish", null).create()
        showDialog(dialog)
    }

    /**
     * Adds a length rule to canUseOnline: the text must be non-blank and at most 1000 characters.
     */
    private fun canSendOnline(
        session: RavonEditorSession,
        text: String = session.selected,
    ): Boolean {
        if (!canUseOnline(session)) return false
        if (text.isBlank() || text.length > 1000) {
            message("1–1000 belgilik matn kiriting")
            return false
        }
        return true
    }

    /**
     * Checks run in order: incognito, then whether the field still matches the session, then the
     * online opt-in. Only a missing opt-in opens a dialog, which leads to settings.
     */
    private fun canUseOnline(session: RavonEditorSession): Boolean {
        if (Settings.getValues().mIncognitoModeEnabled) {
            message("Inkognito rejimida AI ishlamaydi")
            return false
        }
        if (!session.matches(ime.currentInputConnection, ime.currentInputEditorInfo)) {
            message("Matn yoki kursor o‘zgardi. Yordamchini qayta oching.")
            return false
        }
        if (!ime.prefs().getBoolean("ravon_online_enabled", false)) {
            val dialog = AlertDialog.Builder(context)
                .setTitle("Tarjima va AI · beta")
                .setMessage(
                    "Tarjima yoki tahrir uchun yuborgan matningiz Cloudflare Workers AI’da " +
                        "qayta ishlanadi. Sozlamalarda rozilik va beta ulanish kodini kiriting.",
                )
                .setPositiveButton("AI sozlamalari") { _, _ -> openSettings() }
                .setNegativeButton("Bekor qilish", null)
                .create()
            showDialog(dialog)
            return false
        }
        return true
    }

    /**
     * Runs a translate or rewrite request on the selection behind a loading dialog. The result
     * opens an AI preview, and a failure shows its message in a dialog (see requestOnline).
     */
    private fun online(
        session: RavonEditorSession,
        action: String,
        sourceLanguage: String = "uz",
        targetLanguage: String = "uz",
        rewriteStyle: String = "polite",
    ) {
        val text = session.selected
        if (!canSendOnline(session, text)) return
        // Only translations store the language pair; rewrites use the default "uz" for both
        // languages.
        if (action == "translate") {
            RavonTranslationPreferences.remember(
                ime.prefs(),
                sourceLanguage,
                targetLanguage,
            )
        }
        // Cancel calls dismiss(), which also cancels the request job.
        val loading = AlertDialog.Builder(context)
            .setTitle("AI beta ishlayapti…")
            .setMessage("Natija tayyorlanmoqda.")
            .setNegativeButton("Bekor qilish") { _, _ -> dismiss() }
            .create()
        showDialog(loading)
        request = scope.launch {
            requestOnline(this@RavonWritingTools, session, text, action, targetLanguage, rewriteStyle, sourceLanguage)
        }
    }

    /**
     * Only rewrites and translations into Uzbek are adapted. The text is converted to the script of
     * the current layout; when that script is null or LEGACY_LATIN, the text stays as returned.
     */
    internal fun formatOnlineResult(text: String, uzbek: Boolean): String {
        if (!uzbek) return text
        val script = UzbekTransliterator.scriptForLayout(
            RichInputMethodManager.getInstance().currentSubtype.mainLayoutName,
        )
        return if (script == null || script == UzbekTransliterator.Script.LEGACY_LATIN) {
            text
        } else {
            UzbekTransliterator.convert(text, script)
        }
    }

    /**
     * Each style sends a rewrite request with the default "uz" source and target languages.
     */
    private fun rewriteMenu(session: RavonEditorSession) {
        val styles = listOf(
            "Qisqartirish" to "shorter",
            "Rasmiyroq" to "formal",
            "Muloyimroq" to "polite",
        )
        val dialog = AlertDialog.Builder(context)
            .setTitle("O‘zbekcha qayta yozish · beta")
            .setItems(styles.map { it.first }.toTypedArray()) { _, index ->
                online(session, "rewrite", rewriteStyle = styles[index].second)
            }
            .setNegativeButton("Bekor qilish", null)
            .create()
        showDialog(dialog)
    }

    /**
     * Lists all saved phrases, or a hint when there are none; Back reopens the main menu.
     */
    private fun showPhrases(
        session: RavonEditorSession,
        phrases: List<RavonPhrases.Phrase>,
        matchingPhrase: RavonPhrases.Phrase?,
    ) {
        val builder = AlertDialog.Builder(context)
            .setTitle("Saqlangan iboralar")
            .setPositiveButton("Sozlamalar") { _, _ -> openSettings() }
            .setNegativeButton("Ortga") { _, _ -> show() }
        if (phrases.isEmpty()) {
            builder.setMessage("Hali ibora saqlanmagan. Birinchi iborani sozlamalardan qo‘shing.")
        } else {
            builder.setItems(
                phrases.map { "${it.trigger} · ${it.text.take(50)}" }.toTypedArray(),
            ) { _, index ->
                val phrase = phrases[index]
                // The trigger is replaced only when the chosen phrase is the one matched before
                // the cursor. Any other phrase is inserted without removing typed text.
                usePhrase(
                    session,
                    phrase,
                    phrase.takeIf { it == matchingPhrase }?.trigger,
                )
            }
        }
        val dialog = builder.create()
        showDialog(dialog)
    }

    /**
     * The only path that writes to the editor. The previous undo is cleared first, and
     * session.apply hands over the new one through the callback.
     */
    internal fun apply(
        session: RavonEditorSession,
        converted: String,
        replacedTrigger: String? = null,
    ) {
        dismiss()
        clearActionUndo()
        if (!session.apply(
                ime.currentInputConnection,
                ime.currentInputEditorInfo,
                converted,
                replacedTrigger,
            ) { actionUndo = it }
        ) {
            // session.apply returns false when the field no longer matches the capture; the user
            // gets a toast and nothing is written.
            message("Matn yoki kursor o‘zgardi. Yordamchini qayta oching.")
        }
        // Called in both cases so the IME reflects whether an undo is now pending.
        ime.refreshRavonActionUndo()
    }

    /**
     * Picks the comparison title and note, with an AI-specific variant.
     */
    internal fun preview(session: RavonEditorSession, converted: String, ai: Boolean = false) {
        showTextComparison(
            session,
            converted,
            if (ai) "AI beta · natijani tekshiring" else "Natijani tekshiring",
            if (ai) {
                "AI xato qilishi mumkin. Faqat belgilangan matn almashtiriladi; xabar yuborilmaydi."
            } else {
                "Faqat belgilangan matn almashtiriladi. Ayrim nom va o‘zlashma so‘zlarni " +
                    "tekshirib oling."
            },
        )
    }

    /**
     * Shows original and converted text side by side; nothing changes until the apply button is
     * pressed.
     */
    private fun showTextComparison(
        session: RavonEditorSession,
        converted: String,
        title: String,
        description: String,
    ) {
        val originalCharSequence = RavonComparisonView(context, session.selected, converted)
        val viewAttr = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(description)
        val scrollView = ScrollView(context).apply { addView(originalCharSequence) }
        val dialog = viewAttr.setView(scrollView)
            .setPositiveButton("Qo‘llash") { _, _ -> apply(session, converted) }
            .setNegativeButton("Bekor qilish", null)
            .create()
        showDialog(dialog)
    }

    /**
     * The new-task flag is needed because the activity is started from the input method service,
     * not from an activity.
     */
    private fun openSettings() {
        dismiss()
        ime.startActivity(
            Intent(ime, RavonToolsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Shows next as the single current dialog. If the keyboard window has no token yet, nothing is
     * shown and, after dismiss(), no dialog is kept.
     */
    internal fun showDialog(next: AlertDialog) {
        dismiss()
        // an input method has no activity, so the dialog is attached to the keyboard window
        val token = ime.window?.window?.decorView?.windowToken ?: return
        // Attaching the dialog to the keyboard's window token with an attached-dialog type lets it
        // appear over the app being typed in.
        next.window?.attributes = next.window?.attributes?.apply {
            this.token = token
            type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        }
        // Keeps the dialog from becoming a target for this keyboard's own input.
        next.window?.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        // Cancelling by Back or by touching outside runs dismiss(), so the field is cleared and
        // any pending request is stopped.
        next.setOnCancelListener { dismiss() }
        dialog = next
        next.show()
    }

    /**
     * Replaces any dialog with an inline draft in the keyboard's draft host. If the IME has no
     * host, nothing opens and draft stays null.
     */
    private fun showInlineDraft(
        title: String,
        hint: String,
        initial: String,
        limit: Int,
        actionLabel: String,
        translate: (suspend (String) -> String)? = null,
        onSubmit: (String) -> Unit,
    ) {
        dismiss()
        // InlineDraft receives this instance as its tools.
        val owner = ime.ravonDraftHost ?: return
        draft = InlineDraft(
            tools = this,
            host = owner,
            title = title,
            hint = hint,
            initial = initial,
            limit = limit,
            action = actionLabel,
            translate = translate,
            onSubmit = onSubmit,
        )
    }

    internal fun message(text: String) =
        Toast.makeText(ime, text, Toast.LENGTH_SHORT).show()

    /**
     * Recomputed on each access, so every dialog and view gets the current themed context.
     */
    internal val context
        get() = getPlatformDialogThemeContext(ime)

    /**
     * Text color read from the themed context on each use.
     */
    internal val ink: Int
        get() = ContextCompat.getColor(context, R.color.ravon_ink)

    companion object {
        /** A phrase field's submitted value: stored under its field, then the next field (or the preview) follows. */
        @Suppress("UNCHECKED_CAST")
        internal fun handlePhraseResult(
            map: Map<*, *>, text: String, tools: RavonWritingTools, session: RavonEditorSession, phrase: RavonPhrases.Phrase,
            action: String, items: List<*>, index: Int, value: String,
        ): Any? {
            val values = map as MutableMap<String, String>
            values[items[index] as String] = value
            tools.fillPhraseField(session, phrase, text.ifEmpty { null }, items as List<String>, values, index + 1)
            return Unit
        }
    }
}
