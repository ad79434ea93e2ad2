/*
 * Builds a scrolling settings panel, entirely in code, for managing saved text phrases and the
 * online AI opt-in. Phrase input flows from the trigger, phrase and template fields into the
 * RavonPhrases store, and render() rebuilds the list from the store after each save or delete.
 * List rows can copy a stored entry back into those same fields. The AI section takes its starting
 * state from shared preferences and writes through RavonOnlineSettings.save. Both save buttons
 * report to one shared status label, and every lateinit field is assigned in init before render()
 * first runs.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import helium314.keyboard.latin.ravon.RavonOnlineSettings
import helium314.keyboard.latin.ravon.RavonPhrases
import helium314.keyboard.latin.utils.prefs

class RavonToolsView(context: Context) : ScrollView(context) {
    /**
     * Created on first access, and that first access happens in the render() call during init.
     */
    private val store by lazy { RavonPhrases(context.prefs()) }
    /**
     * A getter rather than a stored value, so the colour is looked up through ContextCompat on
     * every read.
     */
    private val ink get() = ContextCompat.getColor(context, R.color.ravon_ink)
    private val paper get() = ContextCompat.getColor(context, R.color.ravon_paper)
    private lateinit var trigger: EditText
    private lateinit var phrase: EditText
    private lateinit var template: CheckBox
    private lateinit var status: TextView
    private lateinit var rows: LinearLayout
    init {
        isFillViewport = true
        // This column is the ScrollView's only direct child, and every later view goes inside it;
        // isFillViewport lets the column stretch to at least the viewport height.
        val stable = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(20), dp(22), dp(24)); setBackgroundColor(paper); this@RavonToolsView.addView(this) }
        stable.addView(label(context, "Tezkor iboralar faqat shu telefonda saqlanadi. Klaviaturadagi Ravon tugmasidan ularni qo‘ying. Qisqartma yozsangiz, yordamchi uni almashtirishni taklif qiladi."))
        trigger = EditText(context).apply { id = R.id.ravon_phrase_trigger; tag = "ravon_phrase_trigger"; hint = "Qisqartma: /manzil yoki @@"; setTextColor(ink); setHintTextColor(ContextCompat.getColor(context, R.color.ravon_muted)); isSingleLine = true; backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_muted)); stable.addView(this) }
        phrase = EditText(context).apply { id = R.id.ravon_phrase_text; tag = "ravon_phrase_text"; hint = "Qo‘yiladigan matn"; setTextColor(ink); setHintTextColor(ContextCompat.getColor(context, R.color.ravon_muted)); minLines = 2; backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_muted)); stable.addView(this) }
        template = CheckBox(context).apply { tag = "ravon_phrase_template"; text = "To‘ldiriladigan shablon · {{kun}}, {{vaqt}}"; setTextColor(ink); stable.addView(this) }
        stable.addView(label(context, "{{bugun}}, {{ertaga}} va {{soat}} telefon vaqti bo‘yicha avtomatik to‘ladi."))
        status = label(context, "").apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        stable.addView(button(context, "Iborani saqlash") {
            // The trigger is trimmed but the phrase text is kept exactly as typed. Any exception
            // thrown by save is caught and its message shown instead, with a fallback when the
            // message is null. After a successful save the inputs are cleared and the list is
            // rebuilt.
            runCatching { store.save(trigger.text.toString().trim(), phrase.text.toString(), template.isChecked) }
                .onSuccess { trigger.setText(""); phrase.setText(""); template.isChecked = false; status.text = "Saqlandi"; render() }
                .onFailure { status.text = it.message ?: "Saqlab bo‘lmadi" }
        }.apply { id = R.id.ravon_phrase_save; tag = "ravon_phrase_save" })
        stable.addView(status)
        // This is the only container render() rebuilds. It sits between the status label and the
        // AI section.
        rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; stable.addView(this) }
        render()
        stable.addView(label(context, "Imlo va so‘z takliflari bosh menyudagi “Matnni tuzatish” bo‘limida boshqariladi."))
        stable.addView(label(context, "Tarjima va AI · beta", 20f))
        stable.addView(label(context, "Yuborgan tanlangan matningizni yoki tarjima oynasidagi matnni Cloudflare Workers AI qayta ishlaydi. Oddiy yozish internetsiz ishlaydi. Natijani tekshiring. Beta limiti barcha sinovchilar uchun jami 50 so‘rov/kun, bir so‘rovda 1000 belgi. Limit O‘zbekiston vaqti bilan 05:00 da yangilanadi."))
        val code = EditText(context).apply {
            tag = "ravon_online_code"; hint = "Beta ulanish kodi"; setTextColor(ink)
            setHintTextColor(ContextCompat.getColor(context, R.color.ravon_muted))
            isSingleLine = true; backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_muted))
            // isSaveEnabled = false keeps the view from storing its text in saved instance state,
            // and the password input type masks what is typed. The field is prefilled from the
            // "ravon_online_code" preference.
            isSaveEnabled = false; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(context.prefs().getString("ravon_online_code", ""))
            stable.addView(this)
        }
        val consent = CheckBox(context).apply {
            buttonTintList = android.content.res.ColorStateList.valueOf(ink)
            tag = "ravon_online_consent"; text = "Tarjima yoki tahrir uchun yuborgan matnimni Cloudflare qayta ishlashiga roziman"
            setTextColor(ink); isChecked = context.prefs().getBoolean("ravon_online_enabled", false)
            // Unchecking the box saves the disabled state with an empty code at once, without
            // waiting for the save button. Checking it changes nothing until the AI save button is
            // pressed.
            setOnCheckedChangeListener { _, enabled -> if (!enabled) RavonOnlineSettings.save(context.prefs(), false, "") }
            stable.addView(this)
        }
        stable.addView(button(context, "AI sozlamalarini saqlash") {
            // The consent state and the untrimmed code are saved together. A thrown exception's
            // message goes to the shared status label.
            runCatching { RavonOnlineSettings.save(context.prefs(), consent.isChecked, code.text.toString()) }
                .onSuccess { status.text = if (consent.isChecked) "AI beta yoqildi" else "AI beta o‘chirildi" }
                .onFailure { status.text = it.message }
        }.apply { tag = "ravon_online_save" })
        stable.addView(button(context, "AI maxfiylik shartlari ↗") {
            startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://developers.cloudflare.com/workers-ai/platform/data-usage/")))
        })
    }
    private fun render() {
        // Called from init and again after each save or delete, so the rows must be cleared first
        // to avoid duplicate entries.
        rows.removeAllViews()
        // With no stored phrases, one placeholder line is shown, and the loop below adds nothing.
        if (store.all().isEmpty()) rows.addView(TextView(context).apply { text = "Hali ibora yo‘q"; setTextColor(ink) })
        store.all().forEach { value ->
            rows.addView(TextView(context).apply { text = "${value.trigger}  →  ${value.text}"; textSize = 16f; setTextColor(ink); setPadding(0, dp(12), 0, 0) })
            rows.addView(LinearLayout(context).apply {
                // Copies this entry back into the input fields and focuses the trigger field, so
                // the next save goes through the normal save path with the edited values.
                addView(Button(context).apply { setTextColor(ink); backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_secondary)); text = "Tahrirlash"; isAllCaps = false; setOnClickListener { trigger.setText(value.trigger); phrase.setText(value.text); template.isChecked = value.template; trigger.requestFocus() } })
                // The entry is removed by its trigger text, then the list is rebuilt.
                addView(Button(context).apply { setTextColor(ink); backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_secondary)); text = "O‘chirish"; isAllCaps = false; setOnClickListener { store.remove(value.trigger); render() } })
            })
        }
    }
    private fun label(context: Context, value: String, size: Float = 15f) = TextView(context).apply { text = value; textSize = size; setTextColor(ink); setPadding(0, dp(8), 0, dp(8)) }
    private fun button(context: Context, value: String, action: () -> Unit) = Button(context).apply { text = value; isAllCaps = false; setTextColor(ink); backgroundTintList = android.content.res.ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ravon_secondary)); setOnClickListener { action() } }
    private fun startActivity(intent: Intent) { context.startActivity(intent) }
    /**
     * Converts density-independent units to pixels and truncates toward zero. For example, at a
     * density of 2.75, dp(22) gives 60.5, which becomes 60.
     */
    private fun dp(value: Int) = (resources.displayMetrics.density * value).toInt()
}
