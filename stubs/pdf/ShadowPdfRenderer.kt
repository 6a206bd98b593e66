/*
 * Stand-in for Android's PDF renderer, which fails under Robolectric on SDK 35 (it reaches a
 * native PDF client that is not there): Robolectric shadows of PdfRenderer and PdfRenderer.Page,
 * listed in src/test/resources/robolectric.properties, that hand the work to Apache PDFBox.
 * render() takes the matrix's scale and translation.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    /**
     * Unlike Android, opens a page without checking the index or whether another page is still
     * open.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, from(PdfRenderer::class.java, realRenderer), from(Int::class.javaPrimitiveType, index)
    )

    @Implementation
    fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.renderer = Shadow.extract(renderer)
            this.index = index
        }

        @Implementation
        fun getWidth(): Int = renderer.document.getPage(index).cropBox.width.toInt()

        @Implementation
        fun getHeight(): Int = renderer.document.getPage(index).cropBox.height.toInt()

        @Implementation
        fun render(bitmap: Bitmap, clip: Rect?, matrix: Matrix?, mode: Int) {
            // Ignores mode, and a null matrix means scale 1, while Android rejects unknown modes
            // and by default stretches the page to fill the bitmap.
            val values = FloatArray(9).also { (matrix ?: Matrix()).getValues(it) }
            val image = PDFRenderer(renderer.document).renderImage(index, values[Matrix.MSCALE_X], ImageType.RGB)
            val left = values[Matrix.MTRANS_X].roundToInt()
            val top = values[Matrix.MTRANS_Y].roundToInt()
            val area = Rect(0, 0, bitmap.width, bitmap.height)
            if (clip != null && !area.intersect(clip)) return
            if (!area.intersect(left, top, left + image.width, top + image.height)) return
            val pixels = image.getRGB(area.left - left, area.top - top, area.width(), area.height(), null, 0, area.width())
            bitmap.setPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height())
        }

        @Implementation
        fun close() = Unit
    }
}
