/*
 * Lists the nine Ravon menu actions; each constant carries only its Uzbek label string, and the
 * constants are declared in menu order.
 */
package helium314.keyboard.latin.ravon

/** Actions of the Ravon menu, with their Uzbek labels. */
enum class RavonMenuAction(val label: String) {
    QUICK_SETTINGS("Tezkor klaviatura sozlamalari"),
    PHRASES("Saqlangan iboralar"),
    TIDY("Matnni tartiblash"),
    SPELLING("Imloni tekshirish"),
    NEW_LATIN("Yangi lotinga o‘girish"),
    LEGACY_LATIN("Eski lotinga o‘girish"),
    CYRILLIC("Kirillga o‘girish"),
    EMOJI("Emoji qidirish"),
    TRANSLATION("Tarjima yozish · beta"),
}
