package com.zalralio.track

import android.content.Context
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import android.view.KeyEvent.KEYCODE_VOLUME_UP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Remote keys: defaults, key → short/long Action kept across starts, and bad stored data. */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("rmtrack", Context.MODE_PRIVATE)
    private fun stored(raw: String?) { prefs.edit().putString("bindings", raw).commit(); Bindings.init(app) }

    @Test fun changesAreKeptAcrossStarts() {
        stored(null)
        assertEquals(Bindings.defaults(), Bindings.all())
        assertNull(prefs.getString("bindings", null))      // defaults are not written until a change
        Bindings.put(Binding(KEYCODE_VOLUME_UP, Action.MODE_TOGGLE, Action.GROUP_ACK))
        Bindings.put(Binding(KEYCODE_DPAD_UP, Action.ZOOM_OUT, Action.CENTER))   // replaced in place
        Bindings.remove(KEYCODE_ENTER)
        val now = Bindings.all()
        Bindings.init(app)
        assertEquals(now, Bindings.all())
        assertEquals(Binding(KEYCODE_DPAD_UP, Action.ZOOM_OUT, Action.CENTER), Bindings.all().first())
        assertEquals(Binding(KEYCODE_VOLUME_UP, Action.MODE_TOGGLE, Action.GROUP_ACK), Bindings.all().last())
        assertNull(Bindings.get(KEYCODE_ENTER))
        Bindings.resetDefaults(); Bindings.init(app)
        assertEquals(Bindings.defaults(), Bindings.all())
    }

    @Test fun storedDataIsReadLeniently() {
        // Unknown or missing action names are NONE; a repeated key keeps the later entry.
        stored("""[{"k":24,"s":"CENTER","l":"BOGUS"},{"k":25},{"k":24,"s":"ZOOM_IN"}]""")
        assertEquals(listOf(Binding(KEYCODE_VOLUME_UP, Action.ZOOM_IN, Action.NONE),
            Binding(KEYCODE_VOLUME_DOWN, Action.NONE, Action.NONE)), Bindings.all())
        // One entry without a key, or no JSON at all: the defaults.
        stored("""[{"k":24,"s":"CENTER"},{"s":"ZOOM_IN"}]""")
        assertEquals(Bindings.defaults(), Bindings.all())
        stored("nope")
        assertEquals(Bindings.defaults(), Bindings.all())
    }
}
