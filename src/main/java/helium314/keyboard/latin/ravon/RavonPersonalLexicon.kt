/*
 * Learns which words the user types and which word tends to follow which, keeping both counts
 * bounded in memory and in a local SQLite database. Every change runs as a task on one worker
 * thread: it edits the private maps, writes them to the database in one transaction, then
 * publishes a fresh immutable snapshot. Reads such as matches, stats and boost only touch that
 * snapshot, so they never wait on the worker. Loading is the first task queued, so every later
 * change sees filled maps, and each publish bumps a counter that callers can poll through
 * revision.
 */
package helium314.keyboard.latin.ravon

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import helium314.keyboard.latin.utils.prefs
import kotlinx.serialization.Serializable
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/** A local bounded typing habit store. All mutation lives on one serial thread; readers use immutable snapshots. */
class RavonPersonalLexicon(context: Context, name: String = "ravon-personal.db", private val maxWords: Int = 5_000, private val maxPairs: Int = 10_000) : AutoCloseable {
    /**
     * A word is stored under its normalized key, together with the form shown to the user; record
     * caps both counts at 1,000,000.
     */
    @Serializable data class Word(val key: String, val word: String, val uses: Int, val selections: Int, val lastSeen: Long) {
        /**
         * Only established words are offered by matches: typed at least twice, or picked from
         * suggestions at least once.
         */
        val established get() = uses >= 2 || selections > 0
        /**
         * Ranking weight used by all and trim, with each count capped at 1,000 and a selection
         * worth three uses: 5 uses and 2 selections give 5 + 6 = 11.
         */
        val importance get() = min(uses, 1_000) + min(selections, 1_000) * 3
    }
    private data class PairStat(val uses: Int, val seen: Long)
    private data class Snapshot(val words: Map<String, Word>, val pairs: Map<Pair<String, String>, PairStat>)
    @Serializable data class TransferredPair(val previous: String, val next: String, val uses: Int, val lastSeen: Long)
    @Serializable data class TransferData(val words: List<Word>, val pairs: List<TransferredPair>)

    private val prefs: SharedPreferences = context.applicationContext.prefs()
    /**
     * A single thread runs tasks in the order they were submitted, which is what lets awaitIdle
     * and close wait for earlier work.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "RavonLearning").apply { isDaemon = true } }
    private val helper = object : SQLiteOpenHelper(context.applicationContext, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // Rows are keyed by word key and by the (previous, next) pair, so writes overwrite
            // rows in place.
            db.execSQL("CREATE TABLE words (word_key TEXT PRIMARY KEY, display TEXT NOT NULL, uses INTEGER NOT NULL, selections INTEGER NOT NULL, seen INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE pairs (previous TEXT NOT NULL, next TEXT NOT NULL, uses INTEGER NOT NULL, seen INTEGER NOT NULL, PRIMARY KEY(previous,next))"); }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }.apply { setWriteAheadLoggingEnabled(true) }
    /**
     * Working maps, touched only on the worker thread; readers see copies through snapshot.
     */
    private val words = LinkedHashMap<String, Word>()
    private val pairs = LinkedHashMap<Pair<String, String>, PairStat>()
    @Volatile private var snapshot = Snapshot(emptyMap(), emptyMap())
    /**
     * Latest timestamp loaded or handed out; record keeps it strictly increasing.
     */
    private var lastSeen = 0L
    private val initialization: Future<*> = executor.submit { load() }

    /**
     * Keeps only the maxWords newest words and the maxPairs newest pairs. Stored words whose form
     * is no longer valid are skipped, but their timestamp still advances lastSeen. Also used by
     * mutate to resync after a failed write.
     */
    private fun load() {
        words.clear(); pairs.clear()
        val db = helper.readableDatabase
        db.rawQuery("SELECT word_key,display,uses,selections,seen FROM words ORDER BY seen DESC LIMIT ?", arrayOf(maxWords.toString())).use {
            while (it.moveToNext()) Word(it.getString(0), it.getString(1), it.getInt(2), it.getInt(3), it.getLong(4)).let { w -> if (RavonWordForm.valid(w.word)) words[w.key] = w; lastSeen = max(lastSeen, w.lastSeen) }
        }
        db.rawQuery("SELECT previous,next,uses,seen FROM pairs ORDER BY seen DESC LIMIT ?", arrayOf(maxPairs.toString())).use {
            while (it.moveToNext()) pairs[it.getString(0) to it.getString(1)] = PairStat(it.getInt(2), it.getLong(3)) }
        publish()
    }

    /**
     * Validation and normalization run on the caller's thread; a rejected word returns an already
     * finished future. With autoCapitalized the display form is lowercased, so a capital added at
     * sentence start is not learned.
     */
    fun record(word: String, previous: String?, manual: Boolean, autoCapitalized: Boolean): Future<*> {
        if (!RavonWordForm.valid(word)) return CompletableFuture.completedFuture(Unit)
        val key = RavonWordForm.key(word)
        val display = UzbekTransliterator.convert(word, UzbekTransliterator.Script.LEGACY_LATIN).let { if (autoCapitalized) it.lowercase() else it }
        val prior = previous?.takeIf { RavonWordForm.valid(it) }?.let(RavonWordForm::key)
        return executor.submit {
            // Read when the task runs, so records still queued when the setting is turned off are
            // dropped.
            if (!prefs.getBoolean("use_personalized_dicts", true)) return@submit
            // If the clock reads 1000 and the last stamp was 1000, this word gets 1001, keeping
            // recency order strict even if the clock goes back.
            lastSeen = max(System.currentTimeMillis(), lastSeen + 1)
            val old = words[key]; val word = Word(key, display, min((old?.uses ?: 0) + 1, 1_000_000), min((old?.selections ?: 0) + if (manual) 1 else 0, 1_000_000), lastSeen)
            // The map changes before the transaction; if the write fails, mutate reloads from the
            // database, restoring the stored entry.
            words[key] = word
            // Trimming can evict the word just recorded if every other word ranks higher.
            mutate { db -> write(db, word); prior?.let { val pairKey = it to key; val p = (pairs[pairKey]?.uses ?: 0) + 1; val stat = PairStat(min(p, 1_000_000), lastSeen); pairs[pairKey] = stat; writePair(db, pairKey, stat) }
                trim(db) }
        }
    }

    /**
     * Undoes one record: a word with one use is deleted with every pair touching it; otherwise
     * uses drop by one and selections are clamped to stay at most uses. Ignores the setting and
     * leaves timestamps alone.
     */
    fun rollback(word: String, previous: String?): Future<*> = executor.submit {
        val key = RavonWordForm.key(word); val old = words[key] ?: return@submit
        mutate { db ->
            if (old.uses <= 1) remove(db, key) else { val updated = old.copy(uses = old.uses - 1, selections = min(old.selections, old.uses - 1)); words[key] = updated; write(db, updated)
                val previousKey = previous?.let(RavonWordForm::key)
                // Only the pair previous→word is decremented, and only when previous is given; a
                // pair at one use is deleted.
                pairs.keys.filter { it.second == key && previousKey != null && it.first == previousKey }.forEach { pairKey ->
                    val stat = pairs.getValue(pairKey)
                    if (stat.uses <= 1) { pairs.remove(pairKey); db.delete("pairs", "previous=? AND next=?", arrayOf(pairKey.first, pairKey.second)) }
                    else { pairs[pairKey] = stat.copy(uses = stat.uses - 1); writePair(db, pairKey, pairs.getValue(pairKey)) }
                } }
        }
    }

    fun forget(word: String): Future<*> = executor.submit { mutate { db -> remove(db, RavonWordForm.key(word)) } }
    fun clear(): Future<*> = executor.submit { mutate { db -> db.delete("pairs", null, null); db.delete("words", null, null); words.clear(); pairs.clear() } }
    fun all(): List<Word> = snapshot.words.values.sortedWith(compareByDescending<Word> { it.importance }.thenByDescending { it.lastSeen })
    /**
     * Scans every word on each call, ranks by score including the previous-word context, breaks
     * ties by recency and returns at most 12.
     */
    fun matches(prefix: String, previous: String?): List<Word> { val s = snapshot; val p = RavonWordForm.key(prefix); val pr = previous?.let(RavonWordForm::key); return s.words.values.asSequence().filter { it.established && it.key.startsWith(p) }.sortedWith(compareByDescending<Word> { score(it.key, pr, s) }.thenByDescending { it.lastSeen }).take(12).toList() }
    fun stats(word: String): Word? = snapshot.words[RavonWordForm.key(word)]
    /**
     * Returns 0 for a word that is not stored.
     */
    fun boost(word: String, previous: String?): Int = score(RavonWordForm.key(word), previous?.let(RavonWordForm::key), snapshot)

    internal fun transferData(): TransferData {
        // Waiting for load keeps the export from being empty only because loading has not
        // finished; pairs go out only when both words are present.
        initialization.get(); val s = snapshot
        return TransferData(s.words.values.toList(), s.pairs.mapNotNull { (k, v) -> if (k.first in s.words && k.second in s.words) TransferredPair(k.first, k.second, v.uses, v.seen) else null })
    }

    /**
     * Takes the larger count and the later timestamp for each entry, so importing the same data
     * twice changes nothing, and future timestamps are clamped to now. An existing word keeps its
     * own display form.
     */
    internal fun mergeTransfer(data: TransferData): Future<*> = executor.submit {
        val now = System.currentTimeMillis()
        mutate { db ->
            data.words.forEach { imported ->
                val current = words[imported.key]; val next = imported.copy(lastSeen = imported.lastSeen.coerceAtMost(now))
                val merged = current?.copy(uses = max(current.uses, next.uses), selections = max(current.selections, next.selections), lastSeen = max(current.lastSeen, next.lastSeen)) ?: next
                words[merged.key] = merged; lastSeen = max(lastSeen, merged.lastSeen); write(db, merged)
            }
            data.pairs.forEach { imported ->
                val key = imported.previous to imported.next
                // Pairs are imported only when both words exist after the word import.
                if (key.first in words && key.second in words) { val current = pairs[key]; val merged = PairStat(max(current?.uses ?: 0, imported.uses), max(current?.seen ?: 0L, imported.lastSeen.coerceAtMost(now))); pairs[key] = merged; writePair(db, key, merged) }
            }
            trim(db)
        }
    }

    /**
     * With 3 uses, 1 selection and 2 times after previous: 3·6,000 + 1·18,000 + 2·24,000 = 84,000.
     * Each count is capped at 100, so the largest score, 4,800,000, fits in an Int.
     */
    private fun score(key: String, previous: String?, s: Snapshot): Int { val word = s.words[key] ?: return 0; val context = previous?.let { s.pairs[it to key]?.uses } ?: 0; return min(word.uses, 100) * 6_000 + min(word.selections, 100) * 18_000 + min(context, 100) * 24_000 }
    /**
     * An empty task finishing means every task queued before it finished; each wait times out
     * after 10 seconds.
     */
    fun awaitIdle() { initialization.get(10, TimeUnit.SECONDS); executor.submit {}.get(10, TimeUnit.SECONDS) }
    /**
     * Closing on the worker lets queued writes finish first; after shutdown further submits are
     * rejected.
     */
    override fun close() { executor.submit { helper.close() }.get(10, TimeUnit.SECONDS); executor.shutdown() }

    private fun mutate(block: (SQLiteDatabase) -> Unit) {
        // Publishes only after commit; on any exception the transaction rolls back, the maps are
        // reloaded to match the database and the exception is rethrown through the returned
        // future.
        try { val db = helper.writableDatabase; db.beginTransaction(); try { block(db); db.setTransactionSuccessful() } finally { db.endTransaction() }; publish() }
        catch (e: Exception) { runCatching { load() }; throw e }
    }

    /**
     * The counter lives in the companion object, so it counts changes across every instance.
     */
    private fun publish() { snapshot = Snapshot(words.toMap(), pairs.toMap()); generation.incrementAndGet() }

    private fun trim(db: SQLiteDatabase) {
        // Removing a word also drops its pairs, so pairs are trimmed afterwards; each step scans
        // the whole map.
        while (words.size > maxWords) { val weakest = words.values.minWith(compareBy<Word> { it.importance }.thenBy { it.lastSeen }); remove(db, weakest.key) }
        while (pairs.size > maxPairs) { val weakest = pairs.minWith(compareBy<Map.Entry<Pair<String, String>, PairStat>> { it.value.uses }.thenBy { it.value.seen }).key; pairs.remove(weakest); db.delete("pairs", "previous=? AND next=?", arrayOf(weakest.first, weakest.second)) }
    }

    private fun remove(db: SQLiteDatabase, key: String) {
        words.remove(key); pairs.keys.removeAll { it.first == key || it.second == key }
        db.delete("words", "word_key=?", arrayOf(key)); db.delete("pairs", "previous=? OR next=?", arrayOf(key, key))
    }

    /**
     * SQLite REPLACE overwrites the row with the same key; the throwing variant makes a failed
     * write roll back the transaction in mutate.
     */
    private fun write(db: SQLiteDatabase, word: Word) { db.replaceOrThrow("words", null, ContentValues().apply { put("word_key", word.key); put("display", word.word); put("uses", word.uses); put("selections", word.selections); put("seen", word.lastSeen) }) }
    private fun writePair(db: SQLiteDatabase, key: Pair<String, String>, stat: PairStat) { db.replaceOrThrow("pairs", null, ContentValues().apply { put("previous", key.first); put("next", key.second); put("uses", stat.uses); put("seen", stat.seen) }) }

    companion object {
        private val instances = WeakHashMap<Context, RavonPersonalLexicon>()
        private val generation = AtomicLong()
        /**
         * Keyed by application context and synchronized, so concurrent callers share one instance.
         */
        @JvmStatic @Synchronized fun getInstance(context: Context): RavonPersonalLexicon { val app = context.applicationContext; return instances[app] ?: RavonPersonalLexicon(app).also { instances[app] = it } }
        fun revision() = generation.get()
        fun suggestionsChanged() { generation.incrementAndGet() }
    }
}
