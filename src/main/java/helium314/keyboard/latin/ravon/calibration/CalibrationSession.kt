/*
 * Runs a tap-calibration exercise in three stages. bind attaches a key geometry, and start builds
 * that geometry's key sequence and enters TRAINING. capture then records one accepted tap per
 * target key; after the last key it fits a candidate profile and moves to PREVIEW. In PREVIEW,
 * real letter taps add to tested, and apply saves the candidate only after at least three of them
 * and while the candidate still matches the bound geometry id. Each state change calls changed so
 * the caller can refresh.
 */
package helium314.keyboard.latin.ravon.calibration

import kotlin.math.abs

class CalibrationSession(private val store: CalibrationStore, val changed: () -> Unit) {
    enum class Stage { IDLE, TRAINING, PREVIEW }
    var geometry: CalibrationGeometry? = null; private set
    private var sequence = emptyList<CalibrationKey>()
    private val samples = mutableListOf<CalibrationSample>()
    private var candidate: CalibrationProfile? = null
    var editorActive = false
    var stage = Stage.IDLE; private set
    var progress = 0; private set
    var total = 0; private set
    var tested = 0; private set
    var useCandidate = true
    var message = ""
        private set
    /**
     * Binding the same geometry id again does nothing; a different id cancels any training or
     * candidate, because both were built for the old layout.
     */
    fun bind(value: CalibrationGeometry) { if (geometry?.id != value.id) { cancel(); geometry = value; message = "Klaviatura holati o‘zgardi. Shu holat uchun mashqni boshlang."; changed() } }
    /**
     * Fails without a geometry or an active editor; otherwise it resets all counters and the
     * candidate, so calling it mid-session restarts from the first key.
     */
    fun start(): Boolean { val g = geometry ?: return false; if (!editorActive) return false; samples.clear(); candidate = null; progress = 0; tested = 0; useCandidate = true; sequence = g.sequence(); total = sequence.size; stage = Stage.TRAINING; message = "Harfni odatdagidek bosing."; changed(); return true }
    val target get() = if (stage == Stage.TRAINING) sequence.getOrNull(progress) else null
    /**
     * Returns true when training consumed the event, and false when it should pass through;
     * preview taps always pass through.
     */
    fun capture(code: Int, x: Int, y: Int, repeat: Boolean): Boolean {
        val g = geometry ?: return false
        if (!editorActive) return false
        val letter = code > 0 && Character.isLetter(code) || code == -902
        if (!letter) return false
        // while previewing, only count real taps so the user has tried the candidate before applying it
        if (stage == Stage.PREVIEW) { if (!repeat && x >= 0 && y >= 0 && useCandidate) { tested++; changed() }; return false }
        if (stage != Stage.TRAINING) return false
        // Repeats and negative coordinates are swallowed without being recorded or advancing
        // progress.
        if (repeat || x < 0 || y < 0) return true
        val t = target ?: return true
        // taps too far from the requested key are rejected instead of skewing the fit
        if (abs(x - t.x) > t.width * .75f || abs(y - t.y) > t.height * .65f) { message = "Ko‘rsatilgan harfni bosing. Bu bosish hisobga olinmadi."; changed(); return true }
        samples += CalibrationSample(t, x.toFloat(), y.toFloat()); progress++
        if (progress == total) { candidate = CalibrationFit.fit(g, samples); stage = if (candidate == null) Stage.IDLE else Stage.PREVIEW; samples.clear(); message = if (candidate == null) "Bosishlar juda tarqoq. Telefonni odatdagidek ushlab qayta urinib ko‘ring." else "Natijani kamida 3 harf terib sinang, keyin qo‘llang." } else message = "Harfni odatdagidek bosing."
        changed(); return true
    }
    /**
     * A successful save also turns the store's calibration on, then cancel resets the session
     * before the success message replaces cancel's message.
     */
    fun apply(): Boolean { val p = candidate ?: return false; if (stage != Stage.PREVIEW || !editorActive || tested < 3 || p.geometry != geometry?.id) return false; store.save(p); store.enabled = true; cancel(); message = "Kalibrovka saqlandi."; changed(); return true }
    /**
     * Leaves geometry and useCandidate as they are, and never touches the store.
     */
    fun cancel() { stage = Stage.IDLE; candidate = null; sequence = emptyList(); samples.clear(); progress = 0; total = 0; tested = 0; message = "Mashq bekor qilindi. Saqlangan profil o‘zgarmadi."; changed() }
    /**
     * Returns null unless the candidate was fitted for this geometry id and is currently being
     * previewed.
     */
    fun preview(id: String) = candidate?.takeIf { editorActive && stage == Stage.PREVIEW && useCandidate && it.geometry == id }
}
