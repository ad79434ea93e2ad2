/*
 * Builds a fixed set of inflected Uzbek noun forms from a table of stems. The words set expands
 * each entry into singular and plural, adds possessive forms to each, then adds case endings to
 * every one of those. The set is built once, on first use of the object, and any duplicates
 * collapse in it.
 */
package helium314.keyboard.latin.ravon

/*
 * Common Uzbek noun stems, each mapped to the stem used before possessive
 * suffixes. Every stem and its plural receive possessive, accusative,
 * genitive, locative, ablative and dative forms. The possessive suffixes
 * depend on whether the word ends in a vowel.
 */
object RavonNounForms {
    /**
     * The key is the dictionary form and the value is the stem that singular possessives attach
     * to, so a final k or q becomes g or gʻ: yurak gives yuragim and qishloq gives qishlogʻim.
     * Where key and value are equal, suffixes attach unchanged.
     */
    private val stems = mapOf(
        "kitob" to "kitob",
        "uy" to "uy",
        "ona" to "ona",
        "ota" to "ota",
        "bola" to "bola",
        "xona" to "xona",
        "ish" to "ish",
        "kun" to "kun",
        "yil" to "yil",
        "oy" to "oy",
        "soat" to "soat",
        "hafta" to "hafta",
        "daftar" to "daftar",
        "qalam" to "qalam",
        "telefon" to "telefon",
        "kompyuter" to "kompyuter",
        "maktab" to "maktab",
        "dars" to "dars",
        "ustoz" to "ustoz",
        "oila" to "oila",
        "shahar" to "shahar",
        "koʻcha" to "koʻcha",
        "doʻst" to "doʻst",
        "mehmon" to "mehmon",
        "bozor" to "bozor",
        "non" to "non",
        "pul" to "pul",
        "reja" to "reja",
        "savol" to "savol",
        "javob" to "javob",
        "xat" to "xat",
        "xabar" to "xabar",
        "surat" to "surat",
        "mashina" to "mashina",
        "bogʻ" to "bogʻ",
        "qishloq" to "qishlogʻ",
        "yurak" to "yurag",
        "tilak" to "tilag",
        "eshik" to "eshig",
        "koʻprik" to "koʻprig",
        "quloq" to "qulogʻ",
        "buloq" to "bulogʻ",
        "kutubxona" to "kutubxona",
        "bekat" to "bekat",
        "manzil" to "manzil",
        "buyurtma" to "buyurtma",
        "hisob" to "hisob",
        "toʻlov" to "toʻlov",
        "hujjat" to "hujjat",
        "ariza" to "ariza",
        "shartnoma" to "shartnoma",
        "mijoz" to "mijoz",
        "hamkasb" to "hamkasb",
        "xodim" to "xodim",
        "oʻquvchi" to "oʻquvchi",
        "talaba" to "talaba",
        "topshiriq" to "topshirigʻ",
        "uchrashuv" to "uchrashuv",
        "taqdimot" to "taqdimot",
        "safar" to "safar",
        "sovgʻa" to "sovgʻa",
        "taom" to "taom",
        "choynak" to "choynag",
        "daqiqa" to "daqiqa",
        "xabarnoma" to "xabarnoma",
        "xarita" to "xarita",
        "sayt" to "sayt",
        "havola" to "havola",
        "fayl" to "fayl",
        "poliklinika" to "poliklinika",
        "dorixona" to "dorixona",
        "qabulxona" to "qabulxona",
        "sumka" to "sumka",
        "koʻylak" to "koʻylag",
        "shim" to "shim"
    )

    val words: Set<String> = buildSet {
        // Only the five lowercase vowels count, so bogʻ, which ends in ʻ, takes the
        // consonant-ending suffixes.
        fun vowelEnding(value: String) = value.last() in "aeiou"
        // Picks the ending from the last letter: yurak gives yurakka, qishloq gives qishloqqa and
        // kitob gives kitobga.
        fun dative(value: String) = when (value.last()) {
            'k' -> "${value}ka"
            'q' -> "${value}qa"
            else -> "${value}ga"
        }
        for ((canonical, apostrophe) in stems) {
            val plain = canonical
            val apostrophized = apostrophe
            // The plural uses the dictionary form for both base and surface, so the changed stem
            // applies only to the singular: yurak gives yuraklarim.
            val variants = listOf(plain to apostrophized, plain + "lar" to plain + "lar")
            for ((base, surface) in variants) {
                // The vowel test runs on the base, while the suffixes attach to the surface stem;
                // for ona this gives onam, onang, onasi, onamiz and onangiz.
                val possessives = if (vowelEnding(base)) {
                    listOf("${surface}m", "${surface}ng", "${surface}si", "${surface}miz", "${surface}ngiz")
                } else {
                    listOf("${surface}im", "${surface}ing", "${surface}i", "${surface}imiz", "${surface}ingiz")
                }
                val nominalForms = listOf(base) + possessives
                // Each of the six nominal forms adds itself and five case forms, so each stem adds
                // at most 72 strings. The dative is judged on the whole form, so yuragim gives
                // yuragimga.
                for (nominal in nominalForms) {
                    add(nominal)
                    listOf("ni", "ning", "da", "dan").forEach { add(nominal + it) }
                    add(dative(nominal))
                }
            }
        }
    }
}
