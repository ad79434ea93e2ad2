/*
 * Builds a keyboard setup and practice screen entirely in code. It uses two columns on screens at
 * least 640dp wide and one stacked column otherwise. Buttons send the user to the system
 * input-method settings and picker. Each resume and each regained window focus re-reads the
 * system's enabled and default input methods to choose which setup steps, status text and practice
 * button are visible. On resume it may also run a background release check, cache the result
 * through RavonUpdateSettings and show it as an update button. Practice dialogs set a pending flag
 * that is consumed only once the window has focus, which restarts input on the test editor and
 * asks for the soft keyboard.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import helium314.keyboard.latin.ravon.RavonLatinTyping
import helium314.keyboard.latin.ravon.RavonUpdateClient
import helium314.keyboard.latin.ravon.RavonUpdateSettings
import helium314.keyboard.latin.utils.ResourceUtils
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RavonWelcomeActivity : Activity() {
    /**
     * Set once in onCreate from the screen width. Besides the column layout, it decides whether
     * the intro hides once the keyboard is selected.
     */
    private var wideLayout = false
    private lateinit var intro: LinearLayout
    private lateinit var compactStatus: TextView
    private lateinit var enable: Button
    private lateinit var choose: Button
    private lateinit var updateNotice: Button
    private lateinit var practice: Button
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate runs
     * launched code straight away when already on the main thread. The scope is cancelled in
     * onDestroy.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set by the practice dialog's start button and cleared by openPracticeEditorWhenFocused once
     * that runs while the window has focus.
     */
    private var showPracticeEditor = false

    /**
     * These getters resolve the color on every access against the current resources, so they
     * follow the active day or night resources.
     */
    private val ink get() = ContextCompat.getColor(this, R.color.ravon_ink)
    private val paper get() = ContextCompat.getColor(this, R.color.ravon_paper)
    private val muted get() = ContextCompat.getColor(this, R.color.ravon_muted)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app draws behind the system bars, so the root insets listener below has to add
        // padding for them itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // Dark bar icons are used in day mode and light ones at night, matching the paper
        // background.
        insets.isAppearanceLightStatusBars = !ResourceUtils.isNight(resources)
        insets.isAppearanceLightNavigationBars = !ResourceUtils.isNight(resources)
        window.decorView.setBackgroundColor(paper)
        // For example, a 600dp-wide portrait screen stays single-column, while a 700dp landscape
        // screen gets two columns.
        wideLayout = resources.configuration.screenWidthDp >= 640

        val content = LinearLayout(this).apply {
            orientation = if (wideLayout) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            setPadding(dp(26), dp(if (wideLayout) 22 else 26), dp(26), dp(24))
        }
        // Wide screens get two side-by-side columns; narrow ones a single stacked column.
        intro = if (wideLayout) addColumn(content, 1f, endMargin = 28) else LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            content.addView(this, margin())
        }
        // In the narrow case the controls go straight into content, so they stack below the intro
        // in the same column.
        val controls = if (wideLayout) addColumn(content, 1f) else content
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(dp(16))
            setBackgroundColor(paper)
            addView(content)
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(paper)
            addView(scroll, FrameLayout.LayoutParams(-1, -1))
        }
        // Bottom padding is the larger of the bar inset and the keyboard inset. For example, a
        // 48px nav bar and an 800px keyboard give 800px, so the scroll view shrinks to sit above
        // the keyboard. Ignoring visibility keeps bar padding even while the bars are briefly
        // hidden.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val systemInsets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
            )
            val keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, maxOf(systemInsets.bottom, keyboard))
            val editor = findViewById<EditText>(R.id.ravon_test_editor)
            // The focused editor's full rectangle is scrolled into view. This is posted so it runs
            // after the new padding has been laid out. The insets are returned unconsumed so child
            // views still receive them.
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime()) && editor?.hasFocus() == true) {
                editor.post { editor.requestRectangleOnScreen(Rect(0, 0, editor.width, editor.height), true) }
            }
            windowInsets
        }
        setContentView(root)

        intro.addView(ImageView(this).apply {
            setImageResource(R.drawable.ravon_logo)
            contentDescription = "Ravon"
        }, LinearLayout.LayoutParams(dp(58), dp(58)).apply { bottomMargin = dp(20) })

        intro.addView(text("O‘zbekcha,\nravon yozing.", if (wideLayout) 36 else 40, ink).apply {
            typeface = Typeface.create("serif", Typeface.NORMAL)
        }, margin(bottom = 12))
        intro.addView(text("Har bir harf o‘z o‘rnida. Yangi yoki eski lotin yozuvini tanlang va sinab ko‘ring.", 16, muted), margin(bottom = 22))

        // Both setup buttons only open system UI, and their visibility is managed by
        // refreshSetupState.
        enable = button(R.id.ravon_enable, "1. Klaviaturani yoqish", primary = true) {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        choose = button(R.id.ravon_choose, "2. Ravonni tanlash", primary = true) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }
        // Hidden until refreshSetupState runs. The polite live region makes accessibility services
        // announce changes to the status text.
        compactStatus = text("", 16, ink).apply {
            visibility = View.GONE
            typeface = Typeface.DEFAULT_BOLD
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        controls.addView(compactStatus, margin(bottom = 12))
        controls.addView(enable, margin(bottom = 10))
        controls.addView(choose, margin(bottom = 10))
        // This button has no resource id, so it gets a generated one plus a tag it can be looked
        // up by. It stays hidden until refreshUpdateNotice finds a suitable cached release.
        updateNotice = button(View.generateViewId(), "Yangilanish", primary = false) {
            startActivity(Intent(this, RavonUpdatesActivity::class.java))
        }.apply {
            tag = "ravon_update_notice"
            visibility = View.GONE
        }
        controls.addView(updateNotice, margin(bottom = 12))

        intro.addView(text("Ö   Ğ   Ş   Ç", 28, ink).apply { typeface = Typeface.create("serif", Typeface.NORMAL) }, margin(bottom = 12))
        // The fixed id lets the insets listener, the practice dialog and
        // openPracticeEditorWhenFocused find this editor with findViewById. IME_FLAG_NO_EXTRACT_UI
        // stops the keyboard from going full-screen in landscape, so the editor itself stays
        // visible.
        controls.addView(EditText(this).apply {
            id = R.id.ravon_test_editor
            hint = "Shu yerda yozib ko‘ring…"
            textSize = 17f
            minLines = if (wideLayout) 2 else 3
            gravity = Gravity.TOP
            setTextColor(ink)
            setHintTextColor(muted)
            setPadding(dp(17), dp(16), dp(17), dp(16))
            background = background(ContextCompat.getColor(this@RavonWelcomeActivity, R.color.ravon_surface))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }, margin(bottom = 16))
        controls.addView(button(R.id.ravon_settings, "Ravon sozlamalari ↗", primary = false, action = {
            startActivity(Intent(this, SettingsActivity::class.java))
        }), margin(bottom = 16))
        practice = button(View.generateViewId(), "Yozish mashqlari", primary = false) { showPractice() }
        controls.addView(practice, margin(bottom = 16))
        val attribution = "HeliBoard asosida, GPL-3.0 litsenziyasi bilan."
        controls.addView(text(
            "Sinov versiyasi. " + attribution,
            12,
            muted,
        ))
    }

    /**
     * A width of 0 with a weight splits the row's width by weight, so two columns of 1f each get
     * equal halves. endMargin is given in dp.
     */
    private fun addColumn(parent: LinearLayout, weight: Float, endMargin: Int = 0): LinearLayout {
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        parent.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight).apply {
            marginEnd = dp(endMargin)
        })
        return column
    }

    override fun onResume() {
        super.onResume()
        refreshSetupState()
        refreshUpdateNotice()
        // attempted is recorded before the network call starts, whatever its outcome. runCatching
        // turns any failure, including cancellation, into a result that is simply ignored.
        if (RavonUpdateSettings.shouldCheck(this)) {
            RavonUpdateSettings.attempted(this)
            updateScope.launch {
                val release = runCatching {
                    withContext(Dispatchers.IO) { RavonUpdateClient().check() }
                }
                // The result is applied only if the coroutine and activity are still alive and the
                // check-on-open preference (default false) is still on. If the user turns the
                // option off while a check is running, its result is dropped.
                if (isActive && !isFinishing && !isDestroyed && prefs(this@RavonWelcomeActivity).getBoolean("ravon_check_updates_on_open", false)) {
                    release.onSuccess {
                        RavonUpdateSettings.remember(this@RavonWelcomeActivity, it)
                        refreshUpdateNotice()
                    }
                }
            }
        }
    }

    /**
     * Closing the input-method picker returns focus without necessarily passing through onResume,
     * so setup state is refreshed here as well. This is also where a pending practice request runs
     * after a dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            refreshSetupState()
            openPracticeEditorWhenFocused()
        }
    }

    /**
     * Only enabled: enable is hidden, choose is shown, and the status reads "Klaviatura yoqilgan
     * ✓". Neither enabled nor selected: only enable shows. Selected: both setup buttons hide,
     * practice appears, and the intro hides on narrow screens only.
     */
    private fun refreshSetupState() {
        // Views are only available once onCreate has built them.
        if (!::compactStatus.isInitialized) return
        val imeManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val enabled = imeManager.enabledInputMethodList.any { it.packageName == packageName }
        val defaultMethod = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        // Matching on "packageName/" means a package whose name merely begins with ours is not
        // counted as selected.
        val selected = defaultMethod?.startsWith("$packageName/") == true
        intro.visibility = if (selected && !wideLayout) View.GONE else View.VISIBLE
        enable.visibility = if (enabled || selected) View.GONE else View.VISIBLE
        choose.visibility = if (!enabled || selected) View.GONE else View.VISIBLE
        practice.visibility = if (selected) View.VISIBLE else View.GONE
        compactStatus.visibility = if (enabled || selected) View.VISIBLE else View.GONE
        compactStatus.text = if (selected) "Ravon faol ✓" else "Klaviatura yoqilgan ✓"
    }

    /**
     * The item order in the array must match the indices in the when branches below.
     */
    private fun showPractice() {
        AlertDialog.Builder(this)
            .setTitle("Yozish mashqlari")
            .setItems(arrayOf("O‘girish istisnosi", "Tarjima qoralamasi", "Yangi lotin harflari")) { _, which ->
                when (which) {
                    0 -> showExceptionPractice()
                    1 -> showPracticeInstructions(
                        "Tarjima qoralamasi",
                        "Klaviaturadagi R belgisini, keyin «Tarjima mashqi»ni bosing. «ertaga laman.» matnida l harfi oldiga bosib, «ke» yozing. So‘ng «Tekshirish»ni bosing. Mashq internetsiz ishlaydi.",
                        translation = true,
                    )
                    2 -> showRavonAlphabetPractice(this)
                }
            }
            .setNegativeButton("Yopish", null)
            .show()
    }

    /**
     * Takes the first sample word not already stored as an exception. If all four are stored, it
     * explains how to free one instead.
     */
    private fun showExceptionPractice() {
        val word = listOf("shahar", "chiroyli", "shakar", "choy")
            .firstOrNull { !RavonLatinTyping.isException(this, it) }
        if (word == null) {
            AlertDialog.Builder(this)
                .setTitle("O‘girish istisnosi")
                .setMessage("Mashq namunalari istisnolar ro‘yxatida. Bittasini olib tashlab, mashqni qayta oching.")
                .setPositiveButton("Yopish", null)
                .show()
            return
        }
        showPracticeInstructions(
            "O‘girish istisnosi",
            "Yangi lotinni tanlang. R → Tezkor klaviatura sozlamalarida «Lotinni yozish paytida o‘girish»ni yoqing. «$word» yozib probel bosing, so‘ng «Bu so‘zni boshqa o‘girma»ni tanlang. Istisnoni Matnni tuzatish bo‘limidan olib tashlash mumkin.",
        )
    }

    /**
     * The translation flag is passed to the keyboard through privateImeOptions. Setting null
     * clears a value left by an earlier translation practice, and the later restartInput makes the
     * keyboard read the new options.
     */
    private fun showPracticeInstructions(
        title: String,
        instructions: String,
        translation: Boolean = false,
    ) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(instructions)
            .setPositiveButton("Boshlash") { _, _ ->
                val editor = findViewById<EditText>(R.id.ravon_test_editor)
                editor.privateImeOptions = if (translation) "ravon.translation.practice" else null
                editor.requestFocus()
                showPracticeEditor = true
                // Posted so it runs after the focus request. If the window lacks focus at that
                // moment, the flag stays set and onWindowFocusChanged completes the request.
                editor.post { openPracticeEditorWhenFocused() }
            }
            .setNegativeButton("Bekor qilish", null)
            .show()
    }

    /**
     * The flag is cleared before acting, so each request opens the keyboard at most once.
     */
    private fun openPracticeEditorWhenFocused() {
        if (!showPracticeEditor || !hasWindowFocus()) return
        showPracticeEditor = false
        val editor = findViewById<EditText>(R.id.ravon_test_editor)
        val imeManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imeManager.restartInput(editor)
        WindowCompat.getInsetsController(window, editor).show(WindowInsetsCompat.Type.ime())
    }

    /**
     * The notice shows only if the cached release passes newerThan(13) and the device SDK is at
     * least its minSdk. For example, a release with minSdk 26 stays hidden on SDK 24. The label is
     * updated whenever a release is cached, even while the button is hidden.
     */
    private fun refreshUpdateNotice() {
        val release = RavonUpdateSettings.cached(this)
        updateNotice.visibility = if (
            release?.newerThan(13) == true && Build.VERSION.SDK_INT >= release.minSdk
        ) View.VISIBLE else View.GONE
        if (release != null) updateNotice.text = "${release.name} chiqdi →"
    }

    override fun onDestroy() {
        // Cancelled before super so no update callback runs against a destroyed activity.
        updateScope.cancel()
        super.onDestroy()
    }

    /**
     * The size is in sp, and the line spacing adds 4dp of extra space between lines.
     */
    private fun text(value: String, size: Int, color: Int) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        setLineSpacing(dp(4).toFloat(), 1f)
    }

    /**
     * isAllCaps is off so labels keep their own case. The primary flag picks both the text color
     * and the fill color.
     */
    private fun button(viewId: Int, label: String, primary: Boolean, action: () -> Unit) = Button(this).apply {
        id = viewId
        text = label
        isAllCaps = false
        textSize = 15f
        minHeight = dp(54)
        setTextColor(if (primary) ContextCompat.getColor(context, R.color.ravon_on_primary) else ink)
        background = background(ContextCompat.getColor(context, if (primary) R.color.ravon_primary else R.color.ravon_secondary))
        setOnClickListener { action() }
    }

    private fun background(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(12).toFloat()
    }

    private fun margin(top: Int = 0, bottom: Int = 0) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    /**
     * The result truncates toward zero. For example, 26dp at density 2.75 gives 71.5, which
     * becomes 71px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object
}
