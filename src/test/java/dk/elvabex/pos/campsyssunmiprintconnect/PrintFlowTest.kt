/*
 * Follows the whole path from login through printer registration to jobs being fetched, printed
 * and reported, against a PrintServer. JUnit makes a new instance for each test, so each test gets
 * its own server, with fresh logins and jobs, and @After stops it. login() calls LoginApi directly
 * and saves its result in AppSettings. loginWithPrinter() then registers "Kasse 1" through
 * ApiClient and stores that name. Printed output is read back as the lines of paper.txt in the
 * folder set by newPaper().
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.widget.Button
import android.widget.EditText
import dk.elvabex.pos.campsyssunmiprintconnect.model.RegisterPrinterRequest
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiClient
import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(context)
    /**
     * startServer() also sets the elvabex.login.url property, so LoginApi reaches this server.
     */
    private val server = startServer()
    /**
     * A one-page PDF holding a filled square; its bytes serve as job data.
     */
    private val pdf = pdf(File.createTempFile("bon", ".pdf"), { addRect(10f, 10f, 100f, 100f); fill() }).readBytes()

    @After
    fun stopServer() = server.stop()

    /**
     * saveLogin stores the token, name and customer URL that ApiClient and the activities read
     * from AppSettings.
     */
    private fun login() = LoginApi().login(USER, PASSWORD).apply { settings.saveLogin(token, customerName, customerUrl) }

    private fun loginWithPrinter(): LoginApi.LoginResult {
        val login = login()
        val response = runBlocking {
            // The token is passed both to ApiClient and in the request body, because PrintServer
            // accepts register_printer only when the bearer token equals the body's token field.
            // baseUrl() is non-null only after login() has saved a login.
            ApiClient.create(settings.baseUrl()!!, login.token).registerPrinter(RegisterPrinterRequest(login.token, "Kasse 1", "", "", ""))
        }
        assertTrue(response.body()!!.success)
        settings.savePrinterName("Kasse 1")
        return login
    }

    @Test
    fun registrationStoresThePrinterAndStartsTheService() {
        val logged = mutableListOf<String>()
        // Collects every message logged through java.util.logging's root logger. The check after
        // registration can then show that the token never appears in any of them.
        Logger.getLogger("").addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val token = login().token
        val activity = Robolectric.buildActivity(PrinterRegistrationActivity::class.java).setup().get()
        val name = activity.findViewById<EditText>(R.id.printerName)
        activity.findViewById<Button>(R.id.registerButton).performClick()
        // An empty name sets a field error and sends nothing.
        assertEquals("Indtast et navn", name.error)
        // Entered with spaces, but "Kasse 1" is expected in settings, so the name must be trimmed.
        name.setText(" Kasse 1 ")
        activity.findViewById<Button>(R.id.registerButton).performClick()
        runUntil { activity.isFinishing }
        assertEquals("Kasse 1", settings.printerName())
        assertEquals(PrinterService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
        assertTrue(logged.none { token in it })

        // "ukendt" is not a token the server handed out, so register_printer answers 401 "Ugyldigt
        // token". clearPrinter() makes the new screen start with no printer.
        settings.saveLogin("ukendt", "", "http://localhost:${server.port()}/")
        settings.clearPrinter()
        val refused = Robolectric.buildActivity(PrinterRegistrationActivity::class.java).setup().get()
        refused.findViewById<EditText>(R.id.printerName).setText("Kasse 2")
        refused.findViewById<Button>(R.id.registerButton).performClick()
        runUntil { ShadowToast.shownToastCount() > 0 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP: 401"))
        assertFalse(refused.isFinishing)
        // A refused registration must leave no printer name stored.
        assertNull(settings.printerName())
    }

    @Test
    fun serviceKeepsPollingAndPrintsAndReportsEachJob() {
        // The local only holds the folder. paper() below still calls the top-level function, since
        // File has no invoke operator.
        val paper = newPaper()
        val login = loginWithPrinter()
        // Port 1 serves here as an address with no server, so the service's first polls fail and
        // log under the tag PrinterService.
        settings.saveLogin(login.token, login.customerName, "http://localhost:1/")
        // An empty job and a one-page PDF with two copies, both queued for "Kasse 1".
        server.queue("Kasse 1", "tom.bin", ByteArray(0), 1)
        server.queue("Kasse 1", "bon.pdf", pdf, 2)
        val service = Robolectric.buildService(PrinterService::class.java).create().startCommand(0, 1)
        // The service must go to the foreground before it polls.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        runUntil { ShadowLog.getLogsForTag("PrinterService").size >= 1 }
        // The real URL is back, but this login never registered "Kasse 2", so get_job answers 404
        // and hands out no job.
        settings.saveLogin(login.token, login.customerName, login.customerUrl)
        settings.savePrinterName("Kasse 2")
        runUntil { ShadowLog.getLogsForTag("PrinterService").size >= 2 }
        assertTrue(ShadowLog.getLogsForTag("PrinterService")[1].msg.startsWith("get_job HTTP 404"))
        // No job has been handed out yet, so none has an outcome.
        assertTrue(server.jobs.all { it.outcome == null })
        settings.savePrinterName("Kasse 1")
        runUntil(20) { server.jobs.all { it.outcome != null } }
        service.destroy()
        // The outcome is passed as the message, so a failure shows what the server recorded.
        assertTrue(server.jobs[0].outcome, server.jobs[0].outcome.contains("Printjobbet er tomt"))
        assertEquals("done", server.jobs[1].outcome)
        // One PDF page times two copies gives two bitmap lines; the empty job adds none.
        assertEquals(2, paper().count { it.startsWith("bitmap") })
        // Temporary print_ files in the cache must be deleted after each job.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("print_") })
    }

    @Test
    fun printerScreenPrintsAndReportsEachJob() {
        newPaper()
        loginWithPrinter()
        server.queue("Kasse 1", "tom.bin", ByteArray(0), 1)
        // ESC p, the ESC/POS drawer pulse, which the test expects to end up as a single drawer
        // line.
        server.queue("Kasse 1", "skuffe.bin", byteArrayOf(0x1B, 0x70, 0, 25, 50), 1)
        val activity = Robolectric.buildActivity(PrinterActivity::class.java).setup()
        runUntil { server.jobs.all { it.outcome != null } }
        activity.destroy()
        // PrintServer records "error: " plus the error parameter, so the exception's class and
        // message must reach job_error.
        assertTrue(server.jobs[0].outcome.startsWith("error: java.lang.RuntimeException: Printjobbet er tomt"))
        assertEquals("done", server.jobs[1].outcome)
        assertEquals(listOf("drawer"), paper())
    }

    @Test
    fun loginAndPrinterAreForgottenAndTheServiceStopped() {
        // A customer URL with no scheme must throw and store nothing, so the user stays logged
        // out.
        assertThrows(IllegalArgumentException::class.java) { settings.saveLogin("token", "Kunde", "kunde") }
        assertFalse(settings.isLoggedIn())
        loginWithPrinter()
        // clearPrinter() drops only the printer; logout() below drops both.
        settings.clearPrinter()
        assertTrue(settings.isLoggedIn() && !settings.hasPrinter())
        settings.savePrinterName("Kasse 1")
        settings.logout()
        assertFalse(settings.isLoggedIn() || settings.hasPrinter())
        // Robolectric records the stopService call, which nextStoppedService returns.
        PrinterService.stop(context)
        assertEquals(PrinterService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
    }
}
