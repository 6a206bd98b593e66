package dk.elvabex.pos.campsyssunmiprintconnect

import android.os.Looper
import java.io.File
import java.time.Duration
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.PrintServer

const val USER = "kasse@camping.dk"
const val PASSWORD = "hemmelig"

/** Starts the stand-in servers on a free port and points the app's login at them. */
fun startServer() = PrintServer(0, mapOf(USER to PASSWORD)).also {
    System.setProperty("elvabex.login.url", "http://localhost:${it.port()}/api/login.php")
}

/** Runs the main looper, as Android would, until done() holds. */
fun runUntil(seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Points the printer stand-in at a new, empty paper folder. */
fun newPaper(): File = File.createTempFile("paper", "").also {
    it.delete()
    System.setProperty("sunmi.paper", it.path)
}

fun paper(): List<String> = File(System.getProperty("sunmi.paper"), "paper.txt").let { if (it.exists()) it.readLines() else emptyList() }

/** A PDF of 288 x 144 pt pages; each page is drawn by one of pages. */
fun pdf(file: File, vararg pages: PDPageContentStream.() -> Unit): File = file.also {
    PDDocument().use { document ->
        for (draw in pages) {
            val page = PDPage(PDRectangle(288f, 144f))
            document.addPage(page)
            PDPageContentStream(document, page).use(draw)
        }
        document.save(file)
    }
}
