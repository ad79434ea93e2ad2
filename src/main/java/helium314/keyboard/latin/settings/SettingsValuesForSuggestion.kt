package helium314.keyboard.latin.settings

/** The settings a dictionary lookup takes. */
class SettingsValuesForSuggestion(@JvmField val mBlockPotentiallyOffensive: Boolean)
