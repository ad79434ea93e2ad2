/*
 * Builds an in-place editing panel inside the host view group: it hides the host's existing
 * children and adds a title, a draft field, an optional translation field and a row of cancel,
 * clear and submit buttons. Every edit goes through change, which mutates the RavonDraftText and
 * re-renders. When a translate function is given, RavonLiveTranslation calls renderTranslation
 * back with previews, and submit sends the ready translation or retries. close stops translation
 * and restores the host's children, height and visibility as captured at construction.
 */
package helium314.keyboard.latin

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import helium314.keyboard.latin.ravon.RavonDraftText
import helium314.keyboard.latin.ravon.RavonLiveTranslation

internal class InlineDraft(
    private val tools: RavonWritingTools,
    private val host: ViewGroup,
    title: String,
    private val hint: String,
    initial: String,
    limit: Int,
    private val action: String,
    translate: (suspend (String) -> String)?,
    private val onSubmit: (String) -> Unit,
) {
    private val value = RavonDraftText(initial, limit)
    // Панел очилганда хостдаги болалар яшириб қўйилади; ёпилганда улар
    // аввалги кўринишига қайтарилади.
    private val children = host.children.map { it to it.visibility }.toList()
    /**
     * Captured before init changes them, so close can put them back.
     */
    private val originalHeight = host.layoutParams.height
    private val originalVisibility = host.visibility
    private val panel = LinearLayout(tools.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10), dp(5), dp(10), 0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.ravon_paper))
    }
    /**
     * Tapping the field moves the draft cursor to the tapped position through change, so the field
     * re-renders.
     */
    private val text = RavonDraftField(tools.context) { position -> change { placeCursor(position) } }
    /**
     * Exists only when a translate function is given, and shows what renderTranslation passes it.
     */
    private val result = if (translate != null) RavonDraftField(tools.context).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.ravon_surface))
        setPadding(dp(6), dp(4), dp(6), dp(4))
    } else null
    private val submit = Button(tools.context).apply { text = action; isAllCaps = false }
    /**
     * Null without a translate function, in which case submit sends the draft text itself.
     */
    private val live = translate?.let { RavonLiveTranslation(tools.scope, it, ::renderTranslation) }

    init {
        panel.addView(TextView(tools.context).apply {
            text = title; setTextColor(tools.ink); textSize = 14f
        })
        // Таржима бўлса, натижа майдони матн остида кўрсатилади.
        val input = result
        if (input == null) panel.addView(text) else {
            panel.addView(text, LinearLayout.LayoutParams(-1, dp(58)))
            panel.addView(input, LinearLayout.LayoutParams(-1, dp(64)))
            // Starts with the empty-preview hint, which also leaves submit disabled until a
            // translation is ready.
            renderTranslation(RavonLiveTranslation.Preview.Empty)
        }
        val actions = LinearLayout(tools.context).apply {
            addView(
                Button(tools.context).apply {
                    // The cancel button's label depends on whether live translation is running,
                    // but it always dismisses the tools.
                    text = if (live == null) "Bekor qilish" else "Yopish"
                    isAllCaps = false
                    setOnClickListener { tools.dismiss() }
                },
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            addView(
                Button(tools.context).apply {
                    text = "Tozalash"; isAllCaps = false
                    setOnClickListener { change { clear() } }
                },
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            addView(submit, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // With translation, the three buttons are packed tighter: single line, no padding and 14sp
        // text.
        if (live != null) {
            actions.children.filterIsInstance<Button>().forEach { button ->
                button.isSingleLine = true
                button.setPadding(0, 0, 0, 0); button.textSize = 14f
            }
        }
        submit.setOnClickListener {
            val preview = live
            // Without translation, the trimmed draft is submitted; with it, a ready result is
            // submitted, and if there is no result the translation is retried.
            if (preview == null) onSubmit(value.text.trim())
            else preview.result?.let(onSubmit) ?: preview.retry()
        }
        panel.addView(actions)
        // The saved visibilities stay in children, so close can restore them.
        children.forEach { (child, _) -> child.visibility = View.GONE }
        host.visibility = View.VISIBLE
        // WRAP_CONTENT lets the host size itself to the panel instead of its original height.
        host.layoutParams = host.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        host.addView(panel, ViewGroup.LayoutParams(-1, -2))
        render()
    }

    /**
     * Converts dp to pixels and truncates toward zero, for example 10 dp at density 2.5 gives 25
     * px.
     */
    private fun dp(value: Int) = (value * host.resources.displayMetrics.density).toInt()

    fun change(edit: RavonDraftText.() -> Unit) {
        edit(value)
        render()
    }

    private fun render() {
        text.render(value.text, value.cursor, hint)
        // Without live translation, submit is enabled only when the draft is not blank.
        live?.update(value.text) ?: run { submit.isEnabled = value.text.isNotBlank() }
    }

    fun renderTranslation(preview: RavonLiveTranslation.Preview) {
        // Only a Ready preview shows text; every other state shows an empty field with a hint, and
        // Failed uses its own message as the hint.
        val shown = (preview as? RavonLiveTranslation.Preview.Ready)?.text.orEmpty()
        val hint = when (preview) {
            RavonLiveTranslation.Preview.Empty -> "Tarjima shu yerda chiqadi"
            RavonLiveTranslation.Preview.Waiting -> "Tarjima tayyorlanmoqda…"
            is RavonLiveTranslation.Preview.Ready -> ""
            is RavonLiveTranslation.Preview.Failed -> preview.message
        }
        result?.render(shown, 0, hint)
        val failed = preview is RavonLiveTranslation.Preview.Failed
        // On failure, submit becomes a retry button and stays enabled; otherwise it is enabled
        // only once the translated text is non-empty.
        submit.text = if (failed) "Qayta urinish" else action
        submit.isEnabled = failed || shown.isNotEmpty()
    }

    /**
     * Reverses init: it stops the live translation, removes the panel, and restores each child's
     * visibility, the host height and the host visibility.
     */
    fun close() {
        live?.close()
        host.removeView(panel)
        children.forEach { (child, visibility) -> child.visibility = visibility }
        host.layoutParams = host.layoutParams.apply { height = originalHeight }
        host.visibility = originalVisibility
    }
}
