/*
 * Drives MainActivity's login screen under Robolectric against the local PrintServer that
 * startServer() opens and points the login URL at. loginScreen() builds the activity, fills both
 * fields and clicks the login button. The network reply is only handled once runUntil() has run
 * the main looper, so each test waits on a visible result. It then reads what was stored through
 * an AppSettings on the same application, and checks which activity or service the screen asked
 * Android to start.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Built on the same application object as the activities, so anything an activity saves can be
     * read back here.
     */
    private val settings = AppSettings(RuntimeEnvironment.getApplication())

    /**
     * The click happens right after setup, so any server reply is applied only after the caller
     * runs the looper.
     */
    private fun loginScreen(email: String, password: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply {
        findViewById<EditText>(R.id.emailInput).setText(email)
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun emptyFieldsShowTheError() {
        // An empty password alone is enough for this message, so the check runs before any request
        // is made.
        val activity = loginScreen(USER, "")
        assertEquals("Udfyld både e-mail og kodeord.", activity.findViewById<TextView>(R.id.errorText).text.toString())
    }

    @Test
    fun acceptedLoginIsStoredAndOpensTheRegistration() {
        val server = startServer()
        // The server's user map holds USER without spaces, so the login is accepted only if the
        // app trims the e-mail before sending it.
        val activity = loginScreen(" $USER ", PASSWORD)
        runUntil { activity.isFinishing }
        assertEquals("http://localhost:${server.port()}/", settings.baseUrl())
        assertEquals(USER, settings.customerName())
        assertTrue(settings.isLoggedIn())
        // nextStartedActivity gives the intent that the activity handed to startActivity.
        assertEquals(PrinterRegistrationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        server.stop()
    }

    @Test
    fun refusedLoginShowsTheServersMessageOrTheException() {
        val server = startServer()
        val activity = loginScreen(USER, "forkert")
        val errorText = activity.findViewById<TextView>(R.id.errorText)
        runUntil { errorText.text.isNotEmpty() }
        assertEquals("Forkert e-mail eller kodeord", errorText.text.toString())
        // After a refused login the button must be enabled again, or the second attempt below
        // could not be clicked.
        assertTrue(activity.findViewById<Button>(R.id.loginButton).isEnabled)
        server.stop()
        // With the server stopped, this click can only fail with a connection error. runUntil
        // returns at once while the old message is still shown, so the check passes only if the
        // click clears or replaces that text.
        activity.findViewById<Button>(R.id.loginButton).performClick()
        runUntil { errorText.text.isNotEmpty() }
        assertNotEquals("Forkert e-mail eller kodeord", errorText.text.toString())
        assertFalse(settings.isLoggedIn())
    }

    @Test
    fun acceptedLoginWithoutACustomerHostShowsTheError() {
        // A server is built by hand here because PrintServer always replies with a full http URL,
        // while this reply gives customer_url with no scheme. Port 0 takes a free port.
        val server = HttpServer.create(InetSocketAddress(0), 0)
        server.createContext("/") { exchange ->
            val reply = "{\"ok\":true,\"token\":\"t\",\"customer_url\":\"kunde.example\"}".toByteArray()
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        // Set directly, without startServer(), so the login request reaches this server.
        System.setProperty("elvabex.login.url", "http://localhost:${server.address.port}/")
        val activity = loginScreen(USER, PASSWORD)
        val errorText = activity.findViewById<TextView>(R.id.errorText)
        runUntil { errorText.text.isNotEmpty() }
        server.stop(0)
        // The reply says ok, yet the customer URL "kunde.example" must be rejected, so the screen
        // stays open and nothing is stored.
        assertEquals("Kundens URL er ugyldig", errorText.text.toString())
        assertFalse(activity.isFinishing || settings.isLoggedIn())
    }

    @Test
    fun storedLoginStartsTheServiceOrTheRegistration() {
        // With a login stored but no printer, the screen finishes at once and opens the
        // registration.
        settings.saveLogin("token", "Kunde", "https://kunde.example/print")
        val registration = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(registration.isFinishing)
        assertEquals(PrinterRegistrationActivity::class.java.name, shadowOf(registration).nextStartedActivity.component?.className)

        // Once a printer name is also stored, the same start launches PrinterService instead.
        settings.savePrinterName("Kasse 1")
        val service = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(service.isFinishing)
        assertEquals(PrinterService::class.java.name, shadowOf(service).nextStartedService.component?.className)
    }
}
