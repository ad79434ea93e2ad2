/*
 * Personal suggestions screen, built in code: lists learned words with a forget button each,
 * clears them all, restores hidden suggestions, toggles the topic word lists, and exports or
 * imports the chosen transfer groups through the system document picker.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import helium314.keyboard.latin.ravon.RavonHiddenSuggestions
import helium314.keyboard.latin.ravon.RavonPersonalLexicon
import helium314.keyboard.latin.ravon.RavonPersonalization
import helium314.keyboard.latin.ravon.RavonTopicDictionaries
import helium314.keyboard.latin.ravon.RavonTransfer
import helium314.keyboard.latin.utils.prefs

/**
 * Builds the whole screen in code, and rebuilds it after every change through render(), so each
 * list always shows the state left by the last action.
 */
class RavonLearningActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * All four transfer groups are switched on and never change, so every export writes, and every
     * import restores, settings, phrases, dictionary and Latin exceptions together.
     */
    private val groups = RavonTransfer.Groups(settings = true, phrases = true, dictionary = true, latinExceptions = true)
    /**
     * The custom getter makes a new RavonTransfer on each access; in the import branch, read and
     * restore therefore run on two separate instances.
     */
    private val transfer get() = RavonTransfer(prefs(), RavonPersonalLexicon.getInstance(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.ravon_paper)); addView(root) })
        render()
    }

    /**
     * Clears root before adding views, so repeated calls replace the screen and do not stack
     * copies of it.
     */
    private fun render() {
        root.removeAllViews()
        val lexicon = RavonPersonalLexicon.getInstance(this).apply { awaitIdle() }
        label("O‘rganilgan so‘zlar", 22f)
        lexicon.all().forEach { word ->
            button("${word.word} — unutish") { RavonPersonalization.forget(this, word.word).get(); render() }
        }
        button("Hammasini tozalash") { lexicon.clear().get(); render() }
        label("Yashirilgan tavsiyalar", 22f)
        RavonHiddenSuggestions.all(this).sorted().forEach { word ->
            button("$word — qaytarish") { RavonHiddenSuggestions.restore(this, word); render() }
        }
        label("Mavzular", 22f)
        // Each switch writes its topic preference as soon as it is toggled, without a rebuild, and
        // reads it back (default false) on the next render.
        RavonTopicDictionaries.Topic.entries.forEach { topic ->
            root.addView(Switch(this).apply {
                text = "${topic.title}\n${topic.example}"
                setTextColor(ContextCompat.getColor(context, R.color.ravon_ink))
                isChecked = prefs().getBoolean(topic.preference, false)
                setOnCheckedChangeListener { _, on -> prefs().edit().putBoolean(topic.preference, on).apply() }
            })
        }
        button("Eksport") { pick(Intent.ACTION_CREATE_DOCUMENT, EXPORT) }
        button("Import") { pick(Intent.ACTION_OPEN_DOCUMENT, IMPORT) }
    }

    /**
     * Both actions use the same openable JSON document request; only the request code tells
     * onActivityResult whether to export or import.
     */
    private fun pick(action: String, request: Int) = startActivityForResult(Intent(action).apply {
        addCategory(Intent.CATEGORY_OPENABLE); type = "application/json"
        putExtra(Intent.EXTRA_TITLE, "ravon.json")
    }, request)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, or one that returns no document, ends here with no rebuild and no
        // message.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        // runCatching turns any failure, including a null stream from the !! calls, into the error
        // message instead of a crash.
        val message = runCatching {
            // Any request code other than EXPORT takes the import branch.
            if (requestCode == EXPORT) contentResolver.openOutputStream(uri)!!.use { it.write(transfer.export(groups)) }
            else contentResolver.openInputStream(uri)!!.use { transfer.restore(transfer.read(it), groups) }
        }.fold({ "Tayyor." }, { "Bajarib bo‘lmadi: ${it.message}" })
        // The rebuild comes first and the label is added after it, so the result message sits at
        // the end of the new screen.
        render()
        label(message, 15f)
    }

    private fun label(value: String, size: Float) = root.addView(TextView(this).apply {
        text = value; textSize = size; setTextColor(ContextCompat.getColor(context, R.color.ravon_ink))
    })

    private fun button(value: String, action: () -> Unit) = root.addView(Button(this).apply {
        text = value; isAllCaps = false; setOnClickListener { action() }
    })

    companion object {
        private const val EXPORT = 1
        private const val IMPORT = 2
    }
}
