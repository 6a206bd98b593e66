package dk.elvabex.pos.campsyssunmiprintconnect

import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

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
