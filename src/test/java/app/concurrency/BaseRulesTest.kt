package app.concurrency

import org.robolectric.RuntimeEnvironment
import app.error.MalformedDataException
import app.error.SendbirdException
import app.preferences.PreferenceStore
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseRulesTest {
    private val json = JsonParser.parseString("""{"n": 5, "s": "text", "o": {"a": 1}, "l": [1, 2], "b": true}""").asJsonObject

    @Test
    fun jsonGettersFallBackOnMissingOrMistypedValues() {
        assertEquals(5L, json.getLongOrDefault("n", -1))
        assertEquals(-1L, json.getLongOrDefault("missing", -1))
        assertEquals(-1L, json.getLongOrDefault("o", -1))
        assertEquals("d", json.getStringOrDefault("o", "d"))
        assertNull(json.getObjectOrNull("s"))
        assertEquals(listOf(1L, 2L), json.getLongListOrNull("l"))
        assertTrue(json.getBooleanOrDefault("b", false))
        assertNull("{".parseObjectOrNull())
    }

    @Test(expected = MalformedDataException::class)
    fun requiredJsonValueThatIsMissingIsMalformedData() {
        json.getStringOrThrow("missing")
    }

    @Test
    fun eitherGivesOnlyItsOwnSide() {
        val success: Either<Int, String> = Either.Success(1)
        val failure: Either<Int, String> = Either.Failure("e")
        assertEquals(1, success.left())
        assertNull(success.right())
        assertEquals("e", failure.right())
        assertNull(failure.left())
    }

    @Test
    fun exceptionCodesAndPredicates() {
        assertEquals(400302, SendbirdException(SendbirdException("inner", 400302)).code)
        assertEquals(800120, SendbirdException(SendbirdException("inner", 400302), 800120).code)
        assertTrue(SendbirdException.isSessionError(400309))
        assertFalse(SendbirdException.isSessionError(400310))
        assertTrue(SendbirdException.isSessionOrLoginError(400310))
        assertFalse(SendbirdException.isLoginError(400302))
    }

    @Test
    fun preferenceStoreRoundTrip() {
        PreferenceStore.init(RuntimeEnvironment.getApplication())
        PreferenceStore.putLong("k", 7L)
        PreferenceStore.putString("s", "v")
        assertEquals(7L, PreferenceStore.getLong("k"))
        assertEquals("v", PreferenceStore.getString("s"))
        PreferenceStore.remove("k")
        assertNull(PreferenceStore.getLong("k"))
    }
}
