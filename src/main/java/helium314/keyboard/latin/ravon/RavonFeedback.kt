/*
 * Builds a plain-text ACTION_SEND intent for a feedback category, with the label in the subject
 * and in the body after a fixed header line.
 */
package helium314.keyboard.latin.ravon

import android.content.Intent

internal object RavonFeedback {
    enum class Category(val label: String) {
        SUGGESTION("Noto\u2018g\u2018ri tavsiya"),
        KEY("Tugma bosilmadi"),
        OTHER("Boshqa fikr")
    }

    fun share(category: Category, details: String): Intent {
        val report = buildString {
            append("Ravon 0.1.1-alpha13")
            append('\n')
            append(category.label)
            // Blank details are left out. Other details are trimmed and capped at 1,000 chars
            // after an empty line.
            if (details.isNotBlank()) {
                append("\n\n")
                append(details.trim().take(1_000))
            }
        }
        return Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Ravon \u00b7 ${category.label}")
            .putExtra(Intent.EXTRA_TEXT, report)
    }
}
