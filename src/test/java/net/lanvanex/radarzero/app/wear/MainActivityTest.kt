package net.lanvanex.radarzero.app.wear

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import net.lanvanex.radarzero.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun visibility(id: Int) = activity.findViewById<View>(id).visibility
    private fun dotColor() =
        (activity.findViewById<View>(R.id.statusDot).background as GradientDrawable).color!!.defaultColor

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
}
