package dk.elvabex.pos.campsyssunmiprintconnect

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun emptyFieldsShowTheError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals("Udfyld både e-mail og kodeord.", activity.findViewById<TextView>(R.id.errorText).text.toString())
    }
}
