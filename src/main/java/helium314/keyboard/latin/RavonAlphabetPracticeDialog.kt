/*
 * Runs a short typing drill in an AlertDialog: each step shows a sentence in the older spelling
 * and asks the user to type it with the newer letters. The local functions render and check share
 * the captured step index. render fills the views for the current exercise. check compares the
 * typed answer, then either shows an error, moves to the next step, or closes the dialog and opens
 * a completion dialog after the last one. Both the Done key and the positive button call check.
 */
package helium314.keyboard.latin

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

/**
 * Exercises run in list order; letters labels the step, legacy is the shown prompt and modern is
 * the expected answer.
 */
private val alphabetExercises = listOf(
    AlphabetExercise(
        "O‘ → Ö",
        "O‘rik mazali.",
        "Örik mazali.",
    ),
    AlphabetExercise(
        "G‘ → Ğ",
        "G‘alaba yaqin.",
        "Ğalaba yaqin.",
    ),
    AlphabetExercise(
        "Sh → Ş",
        "Shamol esdi.",
        "Şamol esdi.",
    ),
    AlphabetExercise(
        "Ch → Ç",
        "Choy tayyor.",
        "Çoy tayyor.",
    ),
)

@Suppress("DEPRECATION")
fun showRavonAlphabetPractice(context: Context) {
    // Converts 24dp to pixels, so a density of 2.0 gives 48px; half of this is used for vertical
    // gaps.
    val padding = (24 * context.resources.displayMetrics.density).toInt()
    val ink = ContextCompat.getColor(context, R.color.ravon_ink)
    val muted = ContextCompat.getColor(context, R.color.ravon_muted)
    val progress = TextView(context).apply {
        textSize = 16f
        setTextColor(muted)
        // A polite live region lets screen readers announce the new progress text after each step.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    val prompt = TextView(context).apply {
        id = R.id.ravon_alphabet_prompt
        textSize = 20f
        setTextColor(ink)
        setPadding(0, padding / 2, 0, padding / 2)
    }
    val editor = EditText(context).apply {
        id = R.id.ravon_alphabet_input
        hint = "Yangi lotinda tering"
        setTextColor(ink)
        setHintTextColor(muted)
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Done is what the editor-action listener below reacts to, and no extract UI keeps the
        // prompt visible in landscape.
        imeOptions = EditorInfo.IME_ACTION_DONE or
            EditorInfo.IME_FLAG_NO_EXTRACT_UI or
            EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        // Disabling state saving stops the system restoring a previous answer into the field.
        isSaveEnabled = false
    }
    val panel = ScrollView(context).apply {
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(padding, 0, padding, padding / 2)
                addView(progress)
                addView(prompt)
                addView(editor)
            },
        )
    }
    val dialog = AlertDialog.Builder(context)
        .setTitle("Yangi lotin harflari")
        .setView(panel)
        .setPositiveButton("Tekshirish", null)
        .setNegativeButton("Yopish", null)
        .create()
    // The index stays below alphabetExercises.size whenever render runs, because check renders
    // only after that bound test.
    var step = 0

    fun render() {
        val exercise = alphabetExercises[step]
        progress.text = "${step + 1}/${alphabetExercises.size} · ${exercise.letters}"
        prompt.text = exercise.legacy
        editor.text.clear()
        editor.error = null
    }

    fun check() {
        val exercise = alphabetExercises[step]
        // Ignore surrounding whitespace, trailing dots and repeated spaces when comparing
        val answer = editor.text.toString().trim().trimEnd('.')
            .replace(Regex("\\s+"), " ")
        // The expected text loses its trailing dots too, so "Örik mazali." matches an answer
        // without a final dot; letter case is ignored.
        if (!answer.equals(
                exercise.modern.trimEnd('.'),
                ignoreCase = true,
            )
        ) {
            editor.error = "Yangi yozuvda yozib ko‘ring. ${exercise.letters}"
            return
        }
        step++
        if (step < alphabetExercises.size) {
            render()
            return
        }
        // The finished drill is closed before the separate completion dialog appears.
        dialog.dismiss()
        AlertDialog.Builder(context)
            .setTitle("Mashq bajarildi")
            .setMessage("Ö, Ğ, Ş va Ç harflari bilan to‘rtta jumlani yozdingiz.")
            .setPositiveButton("Yakunlash", null)
            .show()
    }

    render()
    editor.setOnEditorActionListener { _, action, _ ->
        when (action) {
            // Returning true consumes Done, so the keyboard does not apply its default action as
            // well.
            EditorInfo.IME_ACTION_DONE -> { check(); true }
            else -> false
        }
    }
    dialog.window?.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
    )
    dialog.show()
    // The button exists only after show. This listener replaces the builder's default click
    // handling, so a wrong answer keeps the dialog open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { check() }
    editor.requestFocus()
}
