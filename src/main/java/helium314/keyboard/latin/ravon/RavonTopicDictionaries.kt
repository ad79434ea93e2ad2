/*
 * Holds three built-in topic word lists, each turned on by its own boolean preference that
 * defaults to off. Each topic's words are indexed once by RavonWordForm key. contains and
 * completions consult only the topics whose preference is set, and they read the preferences on
 * every call.
 */
package helium314.keyboard.latin.ravon

import android.content.SharedPreferences

/**
 * Opt-in topic word lists, each enabled by its own preference and keyed by normalized word form.
 */
object RavonTopicDictionaries {
    /**
     * If two words in a topic share a key, the later one wins.
     */
    private val entries = Topic.entries.associateWith { topic ->
        topic.words.associateBy(RavonWordForm::key)
    }

    fun contains(prefs: SharedPreferences, key: String): Boolean = Topic.entries.any {
        prefs.getBoolean(it.preference, false) && key in entries.getValue(it)
    }

    /**
     * The prefix is compared against the normalized keys, but the stored display words are
     * returned, in topic order. A word enabled in several topics appears once per topic, and an
     * empty prefix returns every enabled word.
     */
    fun completions(prefs: SharedPreferences, prefix: String): List<String> =
        Topic.entries.flatMap { topic ->
            if (!prefs.getBoolean(topic.preference, false)) emptyList()
            else entries.getValue(topic).filterKeys { it.startsWith(prefix) }.values
        }

    /**
     * title and example are display strings. The words keep their display spelling and are
     * normalized only for lookup.
     */
    enum class Topic(val preference: String, val title: String, val example: String, val words: List<String>) {
        WORK("ravon_topic_work", "Ish va hujjatlar", "Hisob-faktura, dalolatnoma, shartnoma",
            listOf("hisob-faktura", "hisob-kitob", "dalolatnoma", "shartnoma", "buyurtmanoma",
                "ishonchnoma", "yoʻriqnoma", "bayonnoma", "arizanoma", "xarajatlar", "hisobot",
                "moliyalashtirish", "taklifnoma", "topshiriqnoma", "tadbirkorlik", "hamkorlik",
                "ijrochi", "talabnoma")),
        STUDY("ravon_topic_study", "O‘qish", "Bakalavriat, semestr, stipendiya",
            listOf("bakalavriat", "magistratura", "semestr", "stipendiya", "konspekt",
                "auditoriya", "fakultet", "kafedra", "laboratoriya", "konferensiya",
                "dissertatsiya", "akademik", "attestatsiya", "amaliyot", "imtihon", "tadqiqot",
                "taqriz", "maʼruza")),
        PLACES("ravon_topic_places", "Joy nomlari", "Qoraqalpog‘iston, G‘ijduvon, Qo‘qon",
            listOf("Qoraqalpogʻiston", "Gʻijduvon", "Qoʻqon", "Shahrisabz", "Nukus",
                "Urganch", "Samarqand", "Buxoro", "Jizzax", "Qarshi", "Margʻilon", "Chust",
                "Olmaliq", "Kattaqoʻrgʻon", "Yangiyoʻl", "Chirchiq", "Andijon", "Namangan",
                "Xiva", "Zarafshon"))
    }
}
