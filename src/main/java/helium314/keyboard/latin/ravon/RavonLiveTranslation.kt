/*
 * Translates the inline draft while it is typed: each update waits for a pause before asking the
 * translate function, on the tools' scope, and reports Empty, Waiting, Ready or Failed to render.
 * result is the ready translation of the current text; retry asks again; close stops everything.
 */
package helium314.keyboard.latin.ravon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

class RavonLiveTranslation(
    private val scope: CoroutineScope,
    private val translate: suspend (String) -> String,
    private val render: (Preview) -> Unit,
) {
    sealed class Preview {
        data object Empty : Preview()
        data object Waiting : Preview()
        data class Ready(val text: String) : Preview()
        data class Failed(val message: String) : Preview()
    }

    private var job: Job? = null
    private var text = ""
    var result: String? = null
        private set

    fun update(value: String) {
        if (value == text && job != null) return
        text = value
        request(PAUSE_MS)
    }

    fun retry() = request(0)

    fun close() {
        job?.cancel()
        job = null
    }

    private fun request(pause: Long) {
        job?.cancel()
        result = null
        val value = text
        if (value.isBlank()) {
            job = null
            render(Preview.Empty)
            return
        }
        render(Preview.Waiting)
        job = scope.launch {
            delay(pause)
            val preview = try {
                Preview.Ready(translate(value))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Preview.Failed(e.message ?: "Tarjima qilinmadi.")
            }
            if (preview is Preview.Ready) result = preview.text
            render(preview)
        }
    }

    private companion object {
        const val PAUSE_MS = 700L
    }
}
