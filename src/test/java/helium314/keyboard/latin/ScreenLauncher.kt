/*
 * Renders one activity under Robolectric with native graphics and saves what it shows. The
 * activity class comes from the ravon.screen system property, or RavonWelcomeActivity when it is
 * unset. The activity is set up and the main looper drained. The decor view is then measured at
 * exactly 1080 pixels wide and at most 2400 high, laid out and drawn into a bitmap. The bitmap is
 * written as a PNG. The visible text, gathered by a recursive walk over TextViews and Compose
 * semantics trees, goes to a .txt file of the same base name and to standard output.
 */
package helium314.keyboard.latin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import stubs.UpdateServer
import java.io.File

/** The host's part only: starts the update server stand-in and -Dravon.screen=<Activity simple name in latin, or full class name>, saves its window and visible text to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenLauncher {
    @Test fun launch() {
        val name = System.getProperty("ravon.screen") ?: "RavonWelcomeActivity"
        UpdateServer.start() // updates.example for the update checks
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(if ('.' in name) name else "helium314.keyboard.latin.$name") as Class<Activity>
        val activity = Robolectric.buildActivity(type).setup().get()
        // Runs work posted during setup, so content added after onCreate is in place before
        // measuring.
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
        decor.layout(0, 0, decor.measuredWidth, decor.measuredHeight)
        // maxOf keeps both sides at least 1 pixel, because createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val dir = File("target/screens").apply { mkdirs() }
        // substringAfterLast gives the simple class name, so a full name and a short name for the
        // same activity write the same files.
        File(dir, "${name.substringAfterLast('.')}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            // A view that is not VISIBLE is skipped together with its whole subtree.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) lines += view.text.toString()
            // Compose screens (settings): the text of their semantics nodes
            fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            if (view is ViewRootForTest) lines += texts(view.semanticsOwner.unmergedRootSemanticsNode)
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(decor)
        // The postfix ends the file with a newline; the console copy below has none.
        File(dir, "${name.substringAfterLast('.')}.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        println(lines.joinToString("\n"))
    }
}
