/*
 * Prints a PDF on the Sunmi printer by rendering each page with PdfRenderer to a bitmap 576 px
 * wide, trimming blank rows above and below the content, then printing the page and cutting the
 * paper. One SunmiPrinter is connected before rendering starts and disconnected in finally, so
 * that connection covers all copies and pages. Pages that are entirely white are skipped, with no
 * print and no cut.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import kotlin.math.roundToInt

/**
 * Renderer en PDF side for side til bitmap, printer den på Sunmi-printeren
 * og klipper papiret efter hver side.
 */
class PdfPrintEngine(private val context: Context) {

    /**
     * Returns true only when every page was sent. A missing file, a refused connection or any
     * later failure comes out as a RuntimeException, never as false.
     */
    fun print(pdf: File, copies: Int): Boolean {
        if (!pdf.isFile || !pdf.canRead()) {
            Log.e(TAG, "PDF mangler eller kan ikke læses: ${pdf.absolutePath}")
            throw RuntimeException("PDF findes ikke eller kan ikke læses")
        }

        val printer = SunmiPrinter(context)
        if (!printer.connect()) {
            Log.e(TAG, "Kunne ikke forbinde til Sunmi-printeren")
            throw RuntimeException("printer.connect() returnerede false")
        }

        try {
            ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                PdfRenderer(fd).use { renderer ->
                    if (renderer.pageCount < 1) {
                        Log.e(TAG, "PDF har ingen sider")
                        throw RuntimeException("PDF har ingen sider")
                    }

                    // Copies below one are raised to one, so 0 or a negative count still prints a
                    // single copy. Each copy renders every page again.
                    repeat(copies.coerceAtLeast(1)) {
                        for (pageIndex in 0 until renderer.pageCount) {
                            renderer.openPage(pageIndex).use { page ->
                                val scale = TARGET_WIDTH_PX.toFloat() / page.width
                                // The scale fits the page width to 576 px. For example, a page 288
                                // wide and 432 tall gives scale 2.0 and a 576×864 bitmap. The
                                // height is kept at least 1.
                                val bmp = Bitmap.createBitmap(
                                    TARGET_WIDTH_PX,
                                    (page.height * scale).roundToInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888
                                )
                                try {
                                    // A new bitmap starts transparent, and a transparent pixel
                                    // reads as 0 in every channel, so rowHasContent would treat it
                                    // as content. Filling with white first keeps the cropping
                                    // correct.
                                    bmp.eraseColor(Color.WHITE)
                                    val matrix = Matrix().apply { postScale(scale, scale) }
                                    page.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)

                                    // Cropper den hvide luft over og under indholdet.
                                    val cropped = cropVerticalWhitespace(bmp)

                                    if (cropped != null) {
                                        try {
                                            if (!printer.printBitmap(cropped)) {
                                                throw RuntimeException("printer.printBitmap() returnerede false på side ${pageIndex + 1}")
                                            }
                                            if (!printer.cutPaper()) {
                                                Log.w(TAG, "Kunne ikke klippe efter side ${pageIndex + 1}")
                                            }
                                        } finally {
                                            // This check stops bmp from being recycled twice if
                                            // the crop is the same object. bmp itself is freed in
                                            // the outer finally.
                                            if (cropped != bmp) cropped.recycle()
                                        }
                                    }
                                } finally {
                                    bmp.recycle()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This wraps every failure inside the block, including an empty PDF and printBitmap
            // returning false. The original exception is kept as the cause.
            throw RuntimeException("PdfPrintEngine catch", e)
        } finally {
            printer.disconnect()
        }
        return true
    }

    /**
     * Cropper tomme hvide rækker over og under indholdet i bitmappen. Returnerer
     * null hvis hele siden er hvid (skal ikke printes).
     */
    private fun cropVerticalWhitespace(bmp: Bitmap): Bitmap? {
        val w = bmp.width
        val h = bmp.height

        var top = -1
        for (y in 0 until h) {
            if (rowHasContent(bmp, w, y)) { top = y; break }
        }
        if (top < 0) return null

        var bottom = -1
        for (y in h - 1 downTo top) {
            if (rowHasContent(bmp, w, y)) { bottom = y; break }
        }

        // This keeps 8 rows of margin above the content and 16 below, clamped to the bitmap. For
        // example, top 20 and bottom 500 on an 864-row bitmap crop rows 12 to 516, a height of
        // 505.
        val topPad = (top - 8).coerceAtLeast(0)
        val bottomPad = (bottom + 16).coerceAtMost(h - 1)

        return Bitmap.createBitmap(bmp, 0, topPad, w, bottomPad - topPad + 1)
    }

    /** True hvis rækken indeholder andet end praktisk talt hvide pixels. */
    private fun rowHasContent(bmp: Bitmap, width: Int, y: Int): Boolean {
        // A pixel counts as content when any channel is below 245. Only even columns are sampled,
        // which halves the reads per row.
        val threshold = 245
        var x = 0
        while (x < width) {
            val c = bmp.getPixel(x, y)
            if (Color.red(c) < threshold || Color.green(c) < threshold || Color.blue(c) < threshold) {
                return true
            }
            x += 2
        }
        return false
    }

    companion object {
        private const val TAG = "PdfPrintEngine"
        private const val TARGET_WIDTH_PX = 576
    }
}
