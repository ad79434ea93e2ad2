/*
 * Hosts a tap-calibration practice screen for the Ravon keyboard, building its whole view tree in
 * code and driving it from a CalibrationSession. A session is opened in onResume and closed in
 * onPause, and the session's change callback, the buttons and the switches all end by calling
 * render(), which redraws every view from the session's stage, geometry and counters plus the
 * stored profile. The rendering flag stops render()'s own isChecked updates from feeding back into
 * the session or the store. In landscape the prompt and editor sit side by side; otherwise every
 * view stacks in one column.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import helium314.keyboard.latin.ravon.UzbekTransliterator
import helium314.keyboard.latin.ravon.calibration.CalibrationSession
import helium314.keyboard.latin.ravon.calibration.RavonCalibration

/**
 * Transient training surface for tap calibration. Text typed into the practice field is cleared
 * while training and is never stored.
 */
class RavonCalibrationActivity : Activity() {
    private lateinit var target: TextView
    private lateinit var progress: TextView
    private lateinit var status: TextView
    private lateinit var editor: EditText
    private lateinit var begin: Button
    private lateinit var preview: Switch
    private lateinit var apply: Button
    private lateinit var cancel: Button
    private lateinit var enabled: Switch
    private lateinit var reset: Button
    /**
     * Set only between onResume and onPause; every handler reaches it with safe calls, so clicks
     * while it is null do nothing to a session.
     */
    private var session: CalibrationSession? = null
    /**
     * True while render() runs, so the switch listeners can tell render()'s own isChecked writes
     * apart from user toggles and ignore them.
     */
    private var rendering = false

    /**
     * Re-read on each access. onCreate uses it to pick the layout shape, while render() picks the
     * current text sizes and labels.
     */
    private val compact: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private val ink: Int get() = ContextCompat.getColor(this, R.color.ravon_ink)

    /**
     * Truncates toward zero. For example, with a density of 2.75, dp(20) = 55 and dp(130) = 357.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun label(value: String, size: Float): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(ink)
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * Android takes the first state row that matches. An enabled button gets ink, and a disabled
     * one falls through to the empty row and gets the muted colour.
     */
    private fun button(value: String, tag: String, click: () -> Unit): Button =
        Button(this).apply {
            text = value
            this.tag = tag
            isAllCaps = false
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(ink, ContextCompat.getColor(this@RavonCalibrationActivity, R.color.ravon_muted))
            ))
            backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this@RavonCalibrationActivity, R.color.ravon_secondary)
            )
            setOnClickListener { click() }
        }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Runs before any view is built, so later calls to store() and openSession() have an
        // initialized backend.
        RavonCalibration.initialize(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Status and navigation bar icons turn dark (light-bar mode) only when night mode is off,
        // to stay readable on the paper background.
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(if (compact) 2 else 12), dp(20), dp(20))
            setBackgroundColor(ContextCompat.getColor(this@RavonCalibrationActivity, R.color.ravon_paper))
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(layout)
        }
        // The window draws edge-to-edge, so system bar, cutout and IME insets are applied as
        // padding to keep the content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(scroll)
        if (!compact) {
            layout.addView(label("Bosishni kalibrlash", 24f))
            layout.addView(label(
                "Telefonni odatdagidek ushlang. Ko‘rsatilgan harfni Ravon klaviaturasida bosing. Natijani saqlashdan oldin sinab ko‘rasiz. Mashq matni va bosish nuqtalari saqlanmaydi.",
                13f
            ))
        }
        // In compact mode the two panels are new columns placed in one row. Otherwise both refer
        // to layout itself, so their children stack in the order they are added.
        val promptPanel = if (compact) {
            LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        } else {
            layout
        }
        val editorPanel = if (compact) {
            LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        } else {
            layout
        }
        if (compact) {
            val row = LinearLayout(this)
            // The prompt column is fixed at 130dp, and the editor column takes all remaining width
            // through weight 1.
            row.addView(promptPanel, LinearLayout.LayoutParams(dp(130), ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(editorPanel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            layout.addView(row)
        }
        target = label("—", 52f).apply {
            id = R.id.ravon_calibration_target
            gravity = Gravity.CENTER
            // A polite live region makes screen readers announce each new target letter without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        promptPanel.addView(target)
        progress = label("", 13f).apply { id = R.id.ravon_calibration_progress; gravity = Gravity.CENTER }
        promptPanel.addView(progress)
        status = label("Ravon klaviaturasini oching.", if (compact) 12f else 14f).apply {
            id = R.id.ravon_calibration_status
            if (compact) {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
        }
        editorPanel.addView(status)
        editor = EditText(this).apply {
            id = R.id.ravon_calibration_editor
            // Keeps practice text out of saved instance state, so it does not come back after
            // recreation.
            isSaveEnabled = false
            isSingleLine = true
            hint = "Shu yerda sinab ko‘ring"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            // Passed to the input method through EditorInfo, so the keyboard can recognise this
            // field.
            privateImeOptions = "ravon.calibration.v1"
            setTextColor(ink)
            setHintTextColor(ContextCompat.getColor(this@RavonCalibrationActivity, R.color.ravon_muted))
            backgroundTintList = ColorStateList.valueOf(ink)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Any non-empty text is wiped during TRAINING. The setText("") call fires this
                    // callback again with empty text, and the emptiness check ends that recursion.
                    if (session?.stage == CalibrationSession.Stage.TRAINING && !s.isNullOrEmpty()) {
                        setText("")
                    }
                }
            })
        }
        editorPanel.addView(editor)
        // Clears leftover text before starting, then shows the keyboard and redraws. The scroll is
        // posted so it runs after the layout change, since begin may become GONE in compact mode.
        begin = button("Mashqni boshlash", "ravon_calibration_start") {
            editor.setText("")
            session?.start()
            showKeyboard()
            render()
            scroll.post { scroll.smoothScrollTo(0, 0) }
        }
        layout.addView(begin)
        if (compact) {
            begin.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40))
        }
        preview = Switch(this).apply {
            text = "Yangi moslash bilan sinash"
            setTextColor(ink)
            isChecked = true
            setOnCheckedChangeListener { _, checked ->
                if (!rendering) {
                    session?.useCandidate = checked
                    render()
                }
            }
        }
        layout.addView(preview)
        val actions = LinearLayout(this)
        apply = button("Qo‘llash", "ravon_calibration_apply") {
            // A missing session counts as not saved, so the field and the views stay unchanged.
            val saved = session?.apply() == true
            if (saved) {
                editor.setText("")
                render()
            }
        }
        cancel = button("Bekor qilish", "ravon_calibration_cancel") {
            session?.cancel()
            editor.setText("")
            render()
        }
        // Equal weights split the row evenly between the two buttons.
        listOf(apply, cancel).forEach {
            actions.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        layout.addView(actions)
        enabled = Switch(this).apply {
            text = "Saqlangan kalibrovkani ishlatish"
            setTextColor(ink)
            setOnCheckedChangeListener { _, checked ->
                if (!rendering) {
                    // Writes straight to the store; render() then reads the value back to set the
                    // switch.
                    RavonCalibration.store().enabled = checked
                    render()
                }
            }
        }
        layout.addView(enabled)
        reset = button("Shu holatdagi profilni o‘chirish", "ravon_calibration_reset") {
            // Asks for confirmation first. Confirming removes only the profile keyed by the
            // current geometry's id, if any geometry exists, then cancels the session and
            // refocuses the field.
            AlertDialog.Builder(this)
                .setTitle("Kalibrovka o‘chirilsinmi?")
                .setMessage("Faqat shu til, o‘lcham va ekran holatiga tegishli profil o‘chadi.")
                .setNegativeButton("Bekor qilish", null)
                .setPositiveButton("O‘chirish") { _, _ ->
                    session?.geometry?.let { RavonCalibration.store().remove(it.id) }
                    session?.cancel()
                    render()
                    showKeyboard()
                }
                .show()
        }
        layout.addView(reset)
        layout.addView(button("Ravonni tanlash", "ravon_calibration_select") {
            getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        })
        layout.addView(label(
            "Profil shu telefonda qoladi. Tik/yotiq holat, klaviatura tili yoki tugmalar o‘lchami o‘zgarsa, alohida mashq kerak. Oddiy yozishdan avtomatik kalibrovka olinmaydi.",
            13f
        ))
        layout.addView(button("Ortga", "ravon_calibration_back") { finish() })
    }

    override fun onResume() {
        super.onResume()
        // The callback may arrive off the main thread, so it hops to the UI thread and skips
        // redrawing once the activity is finishing or destroyed.
        session = RavonCalibration.openSession {
            runOnUiThread { if (!isDestroyed && !isFinishing) render() }
        }
        render()
        showKeyboard()
    }

    override fun onPause() {
        val old = session
        // The field is cleared before closing, so anything that runs during closeSession sees no
        // session.
        session = null
        old?.let { RavonCalibration.closeSession(it) }
        super.onPause()
    }

    private fun showKeyboard() {
        // Posted so that focus and the soft-input request run on a later main-loop pass, after
        // pending layout.
        editor.post {
            editor.requestFocus()
            getSystemService(InputMethodManager::class.java)
                .showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun render() {
        // Returns early when called before onCreate has assigned begin.
        if (!::begin.isInitialized) return
        rendering = true
        val current = session
        val geometry = current?.geometry
        // A null session is drawn as IDLE.
        val stage = current?.stage ?: CalibrationSession.Stage.IDLE
        // The stored profile for this geometry's id. It is null when there is no geometry or no
        // saved profile, and it drives the profile text and reset's enabled state.
        val saved = geometry?.let { RavonCalibration.store().get(it.id) }
        target.text = when (stage) {
            CalibrationSession.Stage.TRAINING -> current?.target?.label
            CalibrationSession.Stage.PREVIEW -> "Sinab ko‘ring"
            else -> "—"
        }
        // The target shrinks in PREVIEW: 20 against 36 in compact mode, and 30 against 52
        // otherwise.
        target.textSize = if (compact) {
            if (stage == CalibrationSession.Stage.PREVIEW) 20f else 36f
        } else {
            if (stage == CalibrationSession.Stage.PREVIEW) 30f else 52f
        }
        val script = if (
            UzbekTransliterator.scriptForLayout(geometry?.layout) ==
            UzbekTransliterator.Script.NEW_LATIN
        ) "Yangi lotin" else "Eski lotin"
        progress.text = when (stage) {
            CalibrationSession.Stage.TRAINING -> "${current?.progress} / ${current?.total}"
            else -> "${if (geometry?.orientation == Configuration.ORIENTATION_LANDSCAPE) "Yotiq" else "Tik"} · $script · ${if (saved == null) "Profil yo‘q" else "Profil saqlangan"}"
        }
        // Outside TRAINING, compact mode swaps in a shorter line. "Yotiq" is fixed because compact
        // implies landscape.
        if (compact && stage != CalibrationSession.Stage.TRAINING) {
            progress.text = "Yotiq · ${if (saved == null) "Profil yo‘q" else "Saqlangan"}"
        }
        // The first matching case wins. An inactive editor (including a null session) comes first,
        // so later branches can use current as non-null. The tested count is capped for display:
        // with 5 letters tested, it shows "3 / 3".
        status.text = when {
            current?.editorActive != true -> "Ravon klaviaturasini tanlab, sinov maydonini bosing."
            geometry == null -> "Eski yoki yangi o‘zbek lotin klaviaturasiga o‘ting."
            stage == CalibrationSession.Stage.PREVIEW ->
                if (compact) {
                    "Sinov: ${minOf(current.tested, 3)} / 3 harf. Keyin Qo‘llash."
                } else {
                    "${current.message} (${minOf(current.tested, 3)} / 3)"
                }
            current.message.isNotBlank() -> current.message
            else -> "Mashqni boshlang."
        }
        // In compact training mode, begin is hidden to leave room for the prompt and editor.
        begin.visibility = if (compact && stage == CalibrationSession.Stage.TRAINING) View.GONE else View.VISIBLE
        // A session can only start or restart with an active editor and a known keyboard geometry.
        begin.isEnabled = current?.editorActive == true && geometry != null
        begin.text = if (stage == CalibrationSession.Stage.IDLE) "Mashqni boshlash" else "Qaytadan boshlash"
        preview.visibility = if (stage == CalibrationSession.Stage.PREVIEW) View.VISIBLE else View.GONE
        preview.isChecked = current?.useCandidate ?: true
        apply.visibility = if (stage == CalibrationSession.Stage.PREVIEW) View.VISIBLE else View.GONE
        // Apply needs at least 3 tested letters, the same threshold the status text counts toward,
        // and an active editor.
        apply.isEnabled = stage == CalibrationSession.Stage.PREVIEW &&
            (current?.tested ?: 0) >= 3 && current?.editorActive == true
        // There is nothing to cancel in IDLE, so cancel is shown only in TRAINING and PREVIEW.
        cancel.visibility = if (stage == CalibrationSession.Stage.IDLE) View.GONE else View.VISIBLE
        enabled.isChecked = RavonCalibration.store().enabled
        // Reset is enabled only when a profile exists for the current geometry.
        reset.isEnabled = saved != null
        // Cleared last, so every isChecked write above is ignored by the listeners.
        rendering = false
    }
}
