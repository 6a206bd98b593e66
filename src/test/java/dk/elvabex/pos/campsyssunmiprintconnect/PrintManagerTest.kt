/*
 * Checks how PrintManager turns a job file into printer output, read back as the lines of
 * paper.txt. PDF pages are drawn by pdf() at 288 × 144 pt. Other files go out as raw bytes, open
 * the drawer, or both. Empty jobs and an unavailable printer must throw. The last test calls
 * SunmiPrinter directly and checks the exact order of the resulting lines.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.graphics.Bitmap
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val printManager = PrintManager(context)

    /**
     * Takes Ints so that byte values above 0x7F can be written as hex literals; each is cut to a
     * byte.
     */
    private fun job(vararg bytes: Int) = File.createTempFile("job", ".bin").apply { writeBytes(ByteArray(bytes.size) { bytes[it].toByte() }) }

    @Test
    fun pdfPagesArePrintedCroppedCentredAndCut() {
        // Three pages: a 40 × 20 pt box, a blank page, and a line of text. At 576 px for 288 pt
        // there are 2 px per point. The box spans y 104 to 124 pt from the bottom of a 144 pt
        // page, so from the top it runs 20 to 40 pt, that is rows 40 to 79, and x 200 to 279 px.
        val file = pdf(
            File.createTempFile("job", ".pdf"),
            { addRect(100f, 104f, 40f, 20f); fill() },
            {},
            { beginText(); setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 24f); newLineAtOffset(20f, 20f); showText("Hej"); endText() }
        )
        val paper = newPaper()
        // Two copies of three pages give four bitmaps, so the blank page prints nothing. The equal
        // sizes of bitmaps 0 and 2, and of 1 and 3, show the document is repeated whole, page by
        // page, for each copy.
        assertTrue(printManager.handleJob(file, 2))
        val lines = paper()
        val bitmaps = lines.filter { it.startsWith("bitmap") }
        assertEquals(4, bitmaps.size)
        // Each printed page is framed by the same four lines, in this order.
        assertEquals(List(4) { listOf("align 1", "align 0", "wrap 1", "cut") }.flatten(), lines.filterNot { it.startsWith("bitmap") })
        // The box (rows 40 to 79 at 576 px wide) keeps 8 rows above and 16 below.
        assertEquals("bitmap 576x64", bitmaps[0].substringBeforeLast(' '))
        val box = ImageIO.read(File(paper, bitmaps[0].substringAfterLast(' ')))
        // 0xFF000000 is opaque black and -1 opaque white. Row 8, the first row of the box, is
        // black and row 7 above it is white. Column 100 lies left of the box, which starts at
        // column 200.
        assertEquals(0xFF000000.toInt(), box.getRGB(240, 8))
        assertEquals(-1, box.getRGB(240, 7))
        assertEquals(-1, box.getRGB(100, 30))
        assertEquals(bitmaps[0].substringBeforeLast(' '), bitmaps[2].substringBeforeLast(' '))
        assertEquals(bitmaps[1].substringBeforeLast(' '), bitmaps[3].substringBeforeLast(' '))
        assertTrue(bitmaps[1] != bitmaps[0])

        newPaper()
        // Zero copies still prints the two non-blank pages once.
        printManager.printPdf(file, 0)
        assertEquals(2, paper().count { it.startsWith("bitmap") })
    }

    @Test
    fun otherJobsAreSentRawOrOpenTheDrawer() {
        newPaper()
        // Sixty-four plain bytes go to the printer unchanged as one raw block.
        printManager.handleJob(job(*IntArray(64) { 0x41 }), 1)
        assertEquals(listOf("raw 64 bytes 0001.bin"), paper())

        newPaper()
        // The test expects a job of only these two bytes to give a drawer line and no raw block.
        printManager.handleJob(job(0x1B, 0x40), 1)
        assertEquals(listOf("drawer"), paper())

        newPaper()
        // ESC p at offset 50 gives a drawer line first, then all 100 bytes as one raw block.
        printManager.handleJob(job(*IntArray(100) { if (it == 50) 0x1B else if (it == 51) 0x70 else 0x41 }), 1)
        assertEquals(listOf("drawer", "raw 100 bytes 0002.bin"), paper())
    }

    @Test
    fun emptyJobsAndAMissingPrinterThrow() {
        assertThrows(RuntimeException::class.java) { printManager.handleJob(job(), 1) }
        // With this property the test expects both a drawer job and a PDF job to throw. finally
        // clears it so later tests see a printer.
        System.setProperty("sunmi.printer", "none")
        try {
            assertThrows(RuntimeException::class.java) { printManager.handleJob(job(0x1B, 0x70, 0, 25, 250), 1) }
            assertThrows(RuntimeException::class.java) { printManager.handleJob(pdf(File.createTempFile("job", ".pdf"), {}), 1) }
        } finally {
            System.clearProperty("sunmi.printer")
        }
    }

    @Test
    fun textBitmapsAndPrinterCommandsReachThePaper() {
        newPaper()
        assertTrue(printManager.printText("Hej"))
        assertTrue(printManager.printBitmap(Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888)))
        val printer = SunmiPrinter(context)
        // The calls are joined with &&, so if one returns false, the calls after it do not run and
        // their lines are missing below.
        assertTrue(printer.feed(2) && printer.cutPaper() && printer.openCashDrawer() && printer.sendRaw(byteArrayOf(0x1B, 0x40)))
        printer.disconnect()
        assertEquals(
            listOf("text Hej", "wrap 3", "align 1", "bitmap 10x5 0004.png", "align 0", "wrap 2", "wrap 1", "cut", "drawer", "raw 2 bytes 0010.bin"),
            paper()
        )
    }
}
