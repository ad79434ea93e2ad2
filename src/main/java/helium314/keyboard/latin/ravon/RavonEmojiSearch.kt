/*
 * Maps a fixed table of emoji to keywords and answers searches with exact keyword matches first,
 * then keyword-prefix matches. Keywords are keyed once through RavonWordForm.key into index, and
 * queries are keyed the same way so both sides compare alike. The insertion-ordered table sets the
 * result order.
 */
package helium314.keyboard.latin.ravon

internal object RavonEmojiSearch {
    private val entries = linkedMapOf(
        "🙏" to listOf("rahmat", "tashakkur", "duo", "iltimos"),
        "😂" to listOf("kulgi", "kulmoq", "hazil", "xaxa"),
        "\u2764\uFE0F" to listOf("yurak", "qalb", "sevgi", "muhabbat"),
        "😊" to listOf("tabassum", "xursand", "mamnun", "kulish"),
        "👍" to listOf("zo\u2018r", "ma\u2019qul", "yaxshi", "tasdiq"),
        "👋" to listOf("salom", "xayr", "assalomu alaykum"),
        "🎉" to listOf("bayram", "tabrik", "muborak"),
        "🔥" to listOf("olov", "yong\u2018in", "issiq"),
        "😭" to listOf("yig\u2018i", "yig\u2018lamoq", "ko\u2018z yosh"),
        "😔" to listOf("xafa", "g\u2018amgin", "afsus"),
        "🤔" to listOf("o\u2018ylash", "fikr", "ikkilanish"),
        "🤝" to listOf("kelishuv", "qo\u2018l siqish", "hamkorlik"),
        "👏" to listOf("qarsak", "ofarin", "barakalla"),
        "✅" to listOf("tayyor", "bajarildi", "belgi"),
        "🎂" to listOf("tort", "tug\u2018ilgan kun", "tavallud"),
        "🌹" to listOf("atirgul", "gul", "guldasta"),
        "\u2600\uFE0F" to listOf("quyosh", "oftob", "kun"),
        "🌙" to listOf("oy", "tun", "hilol"),
        "\uD83C\uDF27\uFE0F" to listOf("yomg\u2018ir", "yog\u2018in", "bulut"),
        "☕" to listOf("qahva", "choy", "kofe"),
        "🍎" to listOf("olma", "meva"),
        "🐱" to listOf("mushuk", "miyov"),
        "🐶" to listOf("kuchuk", "it", "kuchukcha"),
        "🚗" to listOf("mashina", "avtomobil", "avto"),
        "\u2708\uFE0F" to listOf("samolyot", "uchish", "parvoz", "sayohat"),
        "🏠" to listOf("uy", "xonadon", "hovli"),
        "🇺🇿" to listOf("o\u2018zbekiston", "bayroq", "uzbekistan")
    )
    private val index: Map<String, List<String>> = entries.mapValues { (_, words) -> words.map(RavonWordForm::key) }
    private val spaces = Regex("\\s+")

    fun query(text: String): List<String> {
        // Inner runs of whitespace collapse to one space, so multi-word keywords still match typed
        // text with extra spaces.
        val key = RavonWordForm.key(text.trim().replace(spaces, " "))
        // An empty query shows the first 8 emoji of the table.
        if (key.isEmpty()) return entries.keys.take(8)
        val exact = index.filterValues { key in it }.keys
        // A one-char key gets only exact hits, without a prefix search.
        if (key.length < 2) return exact.toList()
        val prefix = index.filterValues { term -> term.any { it.startsWith(key) } }.keys
        // Exact hits come first, the set union drops emoji already found, and at most 12 are
        // returned.
        return (exact + prefix).take(12)
    }

    fun description(emoji: String): String? =
        entries[emoji]?.firstOrNull() ?: entries["$emoji\uFE0F"]?.firstOrNull()
}
