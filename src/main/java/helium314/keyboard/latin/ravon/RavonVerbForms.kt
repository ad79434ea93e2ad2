/*
 * Builds a fixed set of conjugated verb forms by joining each listed stem with suffix lists. Each
 * stem contributes 37 candidates, or 43 for kel and bor, and the set drops duplicates. The choice
 * of linking letters depends on whether the stem ends in a vowel.
 */
package helium314.keyboard.latin.ravon

object RavonVerbForms {
    private val stems = listOf("kel", "bor", "qil", "boʻl", "ol", "ber", "yoz", "ayt",
        "koʻr", "bil", "tur", "ket", "kir", "chiq", "oʻt", "och", "yop", "top", "tush",
        "yet", "kut", "qayt", "yetkaz", "yubor", "koʻrsat", "oʻtir", "ich", "ye", "oʻqi",
        "ishla", "oʻyla", "tingla", "tanla", "boshla", "soʻra", "toʻla", "qara", "yasha",
        "tushun", "oʻrgan", "izla", "gaplash", "uchrash", "tayyorla", "tekshir", "saqla",
        "tugat", "foydalan", "chaqir", "unut")
    private val progressive = listOf("yapman", "yapti", "yapsiz", "yapsan", "yapmiz", "yaptilar")
    private val past = listOf("dim", "di", "dingiz", "ding", "dik", "dilar")
    private val future = listOf("man", "di", "siz", "san", "miz", "dilar")

    val words = buildSet {
        for (stem in stems) {
            // A stem ends in a vowel when its last char is one of a, e, i, o or u. Then it takes y
            // or sh; otherwise it takes a or ish. So kel gives kelaman and ishla gives ishlayman.
            val vowel = stem.last() in "aeiou"
            val preparedY = stem + if (vowel) "y" else "a"
            add(stem + "moq")
            add(stem + if (vowel) "sh" else "ish")
            add(stem + "moqchi")
            add(stem + "moqda")
            add(stem + if (vowel) "yotgan" else "ayotgan")
            add(stem + "mayotgan")
            // The participle suffix follows the stem's final consonant: chiq gives chiqqan, while
            // ket gives ketgan.
            add(stem + when (stem.last()) { 'k' -> "kan"; 'q' -> "qan"; else -> "gan" })
            future.forEach { add(preparedY + it) }
            past.forEach {
                add(stem + it)
                // Each past ending also gets a negative form with ma inserted, so keldim comes
                // with kelmadim.
                add(stem + "ma" + it)
            }
            progressive.forEach {
                add(stem + it)
                add(stem + "ma" + it)
                // Only these two stems get an extra variant with a, such as kelayapman alongside
                // kelyapman.
                if (stem == "kel" || stem == "bor") add(stem + "a" + it)
            }
        }
    }
}
