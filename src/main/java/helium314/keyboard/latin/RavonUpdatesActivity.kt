/*
 * Shows a settings-style screen, built in code with no layout file, where the user can see release
 * notes, turn on a startup update check and check for a newer build by hand. A manual check runs
 * RavonUpdateClient on the IO dispatcher and stores the result with RavonUpdateSettings. show()
 * then writes that result to the status label and sets whether the download and source buttons are
 * visible. On open, a previously stored release is shown first, marked as saved data. The
 * activity's coroutine scope is cancelled in onDestroy, so late results are dropped.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import helium314.keyboard.latin.ravon.RavonUpdateClient
import helium314.keyboard.latin.ravon.RavonUpdateSettings
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.ResourceUtils

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RavonUpdatesActivity : Activity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main.immediate lets UI
     * updates after withContext run on the main thread with no extra dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var status: TextView
    private lateinit var check: Button
    private lateinit var download: Button
    private lateinit var source: Button
    /**
     * Guards against overlapping checks. It is only read and written on the main thread, so it
     * needs no synchronization.
     */
    private var running = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge. The insets listener below pads the scroll view so content does not
        // sit under the system bars or a display cutout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val dark = ResourceUtils.isNight(resources)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        val ink = ContextCompat.getColor(this, R.color.ravon_ink)
        val paper = ContextCompat.getColor(this, R.color.ravon_paper)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(24))
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(paper)
            addView(root)
        }
        // Insets are read ignoring visibility, so the padding stays the same when bars are hidden.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(scroll)

        root.addView(label(ink, "Ravon yangilanishlari", 26f))
        root.addView(label(ink, "O‘rnatilgan: 0.1.1-alpha13 · 13"))
        root.addView(label(ink, "Bu versiyada", 20f))
        NOTES.forEach { root.addView(label(ink, "• $it")) }
        root.addView(Switch(this).apply {
            minHeight = dp(48)
            switchPadding = dp(12)
            text = "Bosh ekranni ochganda tekshirish"
            setTextColor(ink)
            // The preference defaults to off. Each toggle writes it straight away with apply,
            // which saves asynchronously.
            isChecked = prefs().getBoolean("ravon_check_updates_on_open", false)
            setOnCheckedChangeListener { _, value ->
                prefs().edit().putBoolean("ravon_check_updates_on_open", value).apply()
            }
        })
        root.addView(label(ink, "Ixtiyoriy tekshiruv Ravon bosh ekrani ochilganda, ko‘pi bilan 24 soatda bir ishlaydi. Yozayotgan matn va AI kodi yuborilmaydi. Yangilanish avtomatik o‘rnatilmaydi.", 13f))
        check = button(ink, "Yangilanishni tekshirish") { checkNow() }
        root.addView(check)
        status = label(ink, "Tekshirish uchun tugmani bosing.")
        root.addView(status)
        download = button(ink, "APK’ni yuklash") {
            RavonUpdateSettings.cached(this)?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.apkUrl))) }
        }.apply { visibility = View.GONE }
        root.addView(download)
        source = button(ink, "GPL manba kodi") {
            RavonUpdateSettings.cached(this)?.let {
                // The source archive URL is derived from the APK URL. For example, "keyboard.apk"
                // becomes "keyboard-source.zip". If the URL has no ".apk" suffix, "-source.zip" is
                // simply appended.
                val url = it.apkUrl.removeSuffix(".apk") + "-source.zip"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }.apply { visibility = View.GONE }
        root.addView(source)
        root.addView(button(ink, "Ortga") { finish() })
        // Runs after status, download and source are assigned, because show() writes to all three.
        RavonUpdateSettings.cached(this)?.let { show(it, true) }
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.5, dp(22) gives 55.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    private fun label(ink: Int, value: String, size: Float = 15f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(ink)
        setPadding(0, dp(4), 0, dp(8))
    }
    private fun button(ink: Int, value: String, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        setTextColor(ink)
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_secondary))
        setOnClickListener { action() }
    }

    private fun checkNow() {
        if (running) return
        running = true
        check.isEnabled = false
        status.text = "Tekshirilyapti…"
        download.visibility = View.GONE
        source.visibility = View.GONE
        // Called before the request starts, so the attempt is recorded even when the check later
        // fails.
        RavonUpdateSettings.attempted(this)
        scope.launch {
            // runCatching turns any exception from the client, including cancellation, into a
            // failure Result instead of letting it escape the coroutine.
            val result = runCatching { withContext(Dispatchers.IO) { RavonUpdateClient().check() } }
            // If the activity is finishing or destroyed, the result is dropped without touching
            // any views. running is not reset, because the screen is going away.
            if (!isActive || isFinishing || isDestroyed) return@launch
            running = false
            check.isEnabled = true
            // On success, the release is stored before it is displayed, so the next onCreate can
            // show it as cached data.
            result.onSuccess { release ->
                RavonUpdateSettings.remember(this@RavonUpdatesActivity, release)
                show(release, false)
            }.onFailure {
                status.text = "Tekshirib bo‘lmadi. Internetni tekshirib, qayta urinib ko‘ring."
            }
        }
    }

    private fun show(release: RavonUpdateClient.Release, cached: Boolean) {
        val prefix = if (cached) "Oxirgi saqlangan ma’lumot:\n" else ""
        // A release whose minSdk is above the device API level counts as unsupported. This takes
        // priority over the version comparison below.
        val supported = Build.VERSION.SDK_INT >= release.minSdk
        // 13 is the installed version code
        status.text = prefix + when {
            !supported -> "${release.name} bu Android versiyasini qo‘llamaydi."
            release.newerThan(13) -> "Yangi versiya: ${release.name}\n" + release.notes.joinToString("\n") { "• $it" }
            else -> "Sizda eng so‘nggi versiya: 0.1.1-alpha13"
        }
        // The download and source buttons appear only when the release is supported and its code
        // is at least 13. For example, a supported release with code 13 shows both buttons, and
        // one with code 12 hides them. The source button always mirrors the download button.
        download.visibility = if (supported && release.code >= 13) View.VISIBLE else View.GONE
        source.visibility = download.visibility
    }

    /**
     * Cancelling the scope before super.onDestroy stops any pending check from reaching views that
     * are being torn down.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Static release notes for the installed build. Each entry is rendered as its own bulleted
         * label in onCreate.
         */
        private val NOTES = listOf(
            "O‘zbekcha lug‘atga yangi so‘zlar, ismlar va so‘z shakllari qo‘shildi.",
            "O‘zbekcha yozayotganda inglizcha va ruscha tavsiyalarni yoqish mumkin.",
            "Sozlamalar, shaxsiy lug‘at va iboralarni fayl orqali ko‘chirish mumkin.",
            "R menyusidan bir qo‘lda yozish rejimini yoqish mumkin.",
        )
    }
}
