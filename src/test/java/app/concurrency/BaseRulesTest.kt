/*
 * Checks shared helpers under Robolectric: the JSON getter fallbacks, the exception code
 * predicates, and the stat repository and stores, which need an Android context. The tests are
 * independent and share only the parsed JSON fixture.
 */
package app.concurrency

import app.error.MalformedDataException
import app.error.SendbirdException
import app.stats.DefaultStatRepository
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stats.ApiResultStat
import stats.DefaultStatStore
import stats.RealtimeStatStore
import stats.StatConfig
import stats.StatsManager.StatState

@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    /**
     * Holds one value of each JSON kind, so each getter can be tried on a matching key and on a
     * mismatched one.
     */
    private val json = JsonParser.parseString("""{"n": 5, "s": "text", "o": {"a": 1}, "l": [1, 2], "b": true}""").asJsonObject

    @Test
    fun jsonGettersFallBackOnMissingOrMistypedValues() {
        assertEquals(5L, json.getLongOrDefault("n", -1))
        assertEquals(-1L, json.getLongOrDefault("missing", -1))
        // A number getter on an object key returns the default rather than throwing, and the
        // string getter below does the same.
        assertEquals(-1L, json.getLongOrDefault("o", -1))
        assertEquals("d", json.getStringOrDefault("o", "d"))
        assertNull(json.getObjectOrNull("s"))
        assertEquals(listOf(1L, 2L), json.getLongListOrNull("l"))
        assertTrue(json.getBooleanOrDefault("b", false))
        // Text that cannot be parsed gives null instead of an exception.
        assertNull("{".parseObjectOrNull())
    }

    @Test(expected = MalformedDataException::class)
    fun requiredJsonValueThatIsMissingIsMalformedData() {
        json.getStringOrThrow("missing")
    }

    @Test
    fun exceptionCodePredicates() {
        assertTrue(SendbirdException.isSessionError(400309))
        assertFalse(SendbirdException.isSessionError(400310))
        assertTrue(SendbirdException.isSessionOrLoginError(400310))
        assertFalse(SendbirdException.isLoginError(400302))
    }

    @Test
    fun statsAreQueuedOnceAndTheSendTimeIsKept() {
        val app = RuntimeEnvironment.getApplication()
        val repository = DefaultStatRepository(app)
        repository.saveStat(StatState.PENDING, ApiResultStat())
        // Enabling twice must not queue the pending stat twice, so one saved stat gives exactly
        // one cached stat.
        repeat(2) { repository.onStatStatusChanged(StatState.ENABLED, StatConfig()) }
        assertEquals(1, repository.takeCachedStats(10).size)

        val default = DefaultStatStore(app).apply { updateLastSentAt() }
        val realtime = RealtimeStatStore(app).apply { updateLastSentAt() }
        val saved = listOf(default.lastSentAt, realtime.lastSentAt)
        // After a pause, reading lastSentAt again must give the stored send times, not the current
        // time.
        Thread.sleep(20)
        assertEquals(saved, listOf(default.lastSentAt, realtime.lastSentAt))
    }
}
