/*
 * Phrases and online settings, opened from the R menu's settings link: a screen around RavonToolsView.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.os.Bundle

class RavonToolsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RavonToolsView(this))
    }
}
