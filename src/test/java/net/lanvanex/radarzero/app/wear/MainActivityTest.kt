/*
 * Drives MainActivity under Robolectric and plays the phone through the ShadowWearable companion,
 * imported as Phone, which stores DataItems and hands messages and data events to whatever
 * listeners the activity has registered. The activity is built lazily, so whatever the phone does
 * before a test first touches activity is what the activity finds on start, and anything later
 * reaches its live listeners. Each test sends JSON status payloads at STATUS_PATH, then reads the
 * labels, visibilities, status-dot colour and vibrator state they produce.
 */
package net.lanvanex.radarzero.app.wear

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import net.lanvanex.radarzero.app.R
import net.lanvanex.radarzero.app.wear.ShadowWearable.Companion as Phone
import net.lanvanex.radarzero.app.wear.WatchViewModel.Companion.STATUS_PATH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume; being lazy, this happens only
     * when a test first reads controller or activity.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    /**
     * The status dot's background must be a GradientDrawable with a colour set, or the cast or the
     * !! throws and the test fails.
     */
    private fun dotColor() =
        (activity.findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor

    /**
     * Reading activity first makes sure the activity and its listeners exist, because sendMessage
     * reaches only the listeners registered at that moment and an earlier message would be lost.
     * Idling the main looper then runs any work the activity posted in response.
     */
    private fun show(json: String, path: String = STATUS_PATH) {
        activity
        Phone.sendMessage(path, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensOnTheFirstState() {
        assertEquals(0xFF9CA3AF.toInt(), dotColor())
        assertEquals("Abra o RadarZero no celular", text(R.id.statusLabel))
        assertEquals("--", text(R.id.speedValue))
        assertEquals("Inicie o monitoramento no celular para ver alertas aqui.", text(R.id.emptyRadar))
        assertEquals(View.VISIBLE, visibility(R.id.emptyRadar))
        for (id in listOf(R.id.distanceValue, R.id.radarDetail, R.id.errorLabel)) {
            assertEquals(View.GONE, visibility(id))
        }
    }

    @Test
    fun connectedPhoneWaitsForItsStatus() {
        Phone.connectPhone()
        assertEquals("Aguardando celular…", text(R.id.statusLabel))
    }

    @Test
    fun storedStatusShowsOnStart() {
        // Both items are stored before the activity exists, since text() is what first builds it;
        // the start-up read has to pick the STATUS_PATH item and ignore /other.
        Phone.putDataItem("/other", """{"isMonitoring":true}""")
        Phone.putDataItem(STATUS_PATH, """{"isMonitoring":false,"lastSpeedKmh":50}""")
        assertEquals("Parado", text(R.id.statusLabel))
        assertEquals("50 km/h", text(R.id.speedValue))
    }

    @Test
    fun changedDataItemsAtThePathAreShown() {
        activity
        // No looper idle follows, so the changed item must already be on screen when putDataItem
        // returns.
        Phone.putDataItem(STATUS_PATH, """{"lastSpeedKmh":10}""")
        assertEquals("10 km/h", text(R.id.speedValue))
        show("""{"lastSpeedKmh":20}""")
        // Neither a deletion at the path nor a change at another path may replace the last shown
        // speed, 20 km/h.
        Phone.deleteDataItem(STATUS_PATH)
        Phone.putDataItem("/other", """{"lastSpeedKmh":30}""")
        assertEquals("20 km/h", text(R.id.speedValue))
    }

    @Test
    fun messagesAtThePathAreShown() {
        show("""{"isMonitoring":true}""")
        assertEquals("Monitorando", text(R.id.statusLabel))
        show("""{"isMonitoring":false}""", "/other")
        assertEquals("Monitorando", text(R.id.statusLabel))
    }

    @Test
    fun statusRendersEveryReading() {
        show("""{"isMonitoring":true,"lastSpeedKmh":72,"lastError":"GPS fraco",
            "nearestRadar":{"distance_meters":450,"road":"BR-116","speed_limit":80}}""")
        assertEquals(0xFF22C55E.toInt(), dotColor())
        assertEquals("72 km/h", text(R.id.speedValue))
        assertEquals("450 m", text(R.id.distanceValue))
        assertEquals("BR-116 · limite 80 km/h", text(R.id.radarDetail))
        assertEquals(View.GONE, visibility(R.id.emptyRadar))
        assertEquals("GPS fraco", text(R.id.errorLabel))

        // Numbers sent as strings are accepted too: "64.0" shows as 64 km/h and "300" as 300 m.
        // With no speed_limit, the detail is the road alone.
        show("""{"isMonitoring":true,"lastSpeedKmh":"64.0","nearestRadar":{"distance_meters":"300","road":"SP-330"}}""")
        assertEquals("64 km/h", text(R.id.speedValue))
        assertEquals("300 m", text(R.id.distanceValue))
        assertEquals("SP-330", text(R.id.radarDetail))
        assertEquals(View.GONE, visibility(R.id.errorLabel))

        // With no road, the detail falls back to Rodovia.
        show("""{"isMonitoring":true,"nearestRadar":{"distance_meters":120,"speed_limit":60}}""")
        assertEquals("Rodovia · limite 60 km/h", text(R.id.radarDetail))

        // A payload that is not JSON keeps the previous reading, both the status and the 120 m
        // distance, and only adds a non-empty error.
        show("not json")
        assertEquals("Monitorando", text(R.id.statusLabel))
        assertEquals(View.VISIBLE, visibility(R.id.distanceValue))
        assertEquals("120 m", text(R.id.distanceValue))
        assertEquals(View.VISIBLE, visibility(R.id.errorLabel))
        assertTrue(text(R.id.errorLabel).isNotEmpty())
    }

    @Test
    fun statusWithoutRadarTellsWhy() {
        show("""{"isMonitoring":true}""")
        assertEquals("Nenhum radar no raio atual.", text(R.id.emptyRadar))
        assertEquals(View.GONE, visibility(R.id.distanceValue))
        show("""{"isMonitoring":false}""")
        assertEquals(0xFFF87171.toInt(), dotColor())
        assertEquals("Parado", text(R.id.statusLabel))
        assertEquals("Monitoramento parado.", text(R.id.emptyRadar))
    }

    @Test
    fun buzzesWhenARadarComesWithin500m() {
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java).defaultVibrator)
        // After reading the vibrator, the looper is idled for one second, so the 200 ms buzz from
        // the step before has ended and isVibrating reflects only the new status.
        fun buzzes(json: String): Boolean {
            show(json)
            return vibrator.isVibrating.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        }
        fun radar(meters: Int) = """{"isMonitoring":true,"nearestRadar":{"distance_meters":$meters}}"""
        // Traced: 520 m does not buzz, and 500 m is the first distance that does. At 460 m, only
        // 40 m closer, there is no second buzz, but 419 m, 81 m closer, buzzes again. Stopping
        // monitoring, or a status with no radar, resets this, so 419 m then buzzes once more.
        assertFalse(buzzes(radar(520)))
        assertTrue(buzzes(radar(500)))
        assertEquals(200L, vibrator.milliseconds)
        assertFalse(buzzes(radar(460)))
        assertTrue(buzzes(radar(419)))
        assertFalse(buzzes("""{"isMonitoring":false,"nearestRadar":{"distance_meters":300}}"""))
        assertTrue(buzzes(radar(419)))
        assertFalse(buzzes("""{"isMonitoring":true}"""))
        assertTrue(buzzes(radar(419)))
    }

    @Test
    fun stopsListeningWhenFinished() {
        // The model is fetched while the activity is alive, so the same WatchViewModel instance
        // can still be read once the activity is destroyed. After that, the message must not give
        // it a payload.
        val model = ViewModelProvider(activity)[WatchViewModel::class.java]
        activity.finish()
        controller.pause().stop().destroy()
        Phone.sendMessage(STATUS_PATH, """{"isMonitoring":true}""")
        assertFalse(model.state.value.hasPayload)
    }
}
