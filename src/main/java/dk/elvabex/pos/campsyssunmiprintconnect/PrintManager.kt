package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.File

/**
 * Enkelt indgangspunkt for print: tekst, bitmap eller PDF.
 */
class PrintManager(private val context: Context) {

    /**
     * Print på Sunmi-indbygget printer.
     */
    fun printBitmap(bitmap: Bitmap): Boolean =
        SunmiPrinter(context).printBitmap(bitmap)

    /**
     * Print ren tekst på Sunmi-printeren.
     */
    fun printText(text: String): Boolean =
        SunmiPrinter(context).printText(text)

    /**
     * Print en PDF via [handleJob].
     */
    fun printPdf(pdf: File, copies: Int): Boolean = handleJob(pdf, copies)

    /**
     * Central routing for alle print-jobs.
     *
     * Læser indholdet af filen som bytes og afgør selv om det er en PDF,
     * en kasse-spark eller rå ESC/POS. Kasseskuffen åbnes hvis jobbet
     * indeholder en kick-sekvens eller er kortere end [MIN_ESCPOS_JOB_BYTES];
     * jobs på mindst [MIN_ESCPOS_JOB_BYTES] bytes sendes råt til printeren.
     */
    fun handleJob(file: File, copies: Int): Boolean {
        // The whole job is held in memory.
        val bytes = file.readBytes()

        if (bytes.isEmpty()) {
            throw RuntimeException("Printjobbet er tomt")
        }

        // PDFs are detected before connecting because PdfPrintEngine opens its own printer
        // connection.
        if (isPdf(bytes)) {
            return PdfPrintEngine(context).print(file, copies)
        }

        val printer = SunmiPrinter(context)
        if (!printer.connect()) {
            Log.e(TAG, "Kunne ikke forbinde til Sunmi-printeren")
            throw RuntimeException("printer.connect() returnerede false")
        }

        try {
            val hasKick = isCashDrawerKick(bytes)
            // A 10-byte job only opens the drawer and its bytes are never sent. A 200-byte job
            // containing ESC p opens the drawer and is then also sent raw.
            val isRawEscPos = !hasKick && bytes.size >= MIN_ESCPOS_JOB_BYTES

            if (!isRawEscPos) {
                // Kick-sekvens eller kort job: åbn kassen
                Log.i(TAG, "Åbner kasse (${bytes.size} bytes, hex=${bytes.toHex()})")
                if (!printer.openCashDrawer()) {
                    throw RuntimeException("openCashDrawer() returnerede false")
                }
            }

            // This is true for every job of at least MIN_ESCPOS_JOB_BYTES bytes, whether or not it
            // contains a kick sequence.
            if (isRawEscPos || bytes.size >= MIN_ESCPOS_JOB_BYTES) {
                Log.i(TAG, "Sender rå ESC/POS (${bytes.size} bytes)")
                if (!printer.sendRaw(bytes)) {
                    throw RuntimeException("sendRaw() returnerede false")
                }
            }
        } finally {
            printer.disconnect()
        }
        return true
    }

    private fun isPdf(bytes: ByteArray): Boolean {
        // Leder efter ASCII "%PDF" i starten af filen
        if (bytes.size < 5) return false
        // "%PDF" may start at any offset from 0 to min(size − 4, 1024). With scan at most size −
        // 4, i + 3 stays in bounds. A 5-byte job checks offsets 0 and 1.
        val scan = (bytes.size - 4).coerceAtMost(1024)
        for (i in 0..scan) {
            if (bytes[i] == 0x25.toByte() &&
                bytes[i + 1] == 0x50.toByte() &&
                bytes[i + 2] == 0x44.toByte() &&
                bytes[i + 3] == 0x46.toByte()
            ) {
                return true
            }
        }
        return false
    }

    private fun isCashDrawerKick(bytes: ByteArray): Boolean {
        // ESC p (0x1B 0x70) eller DLE DC4 (0x10 0x14) er kick-kommandoer
        return containsSequence(bytes, byteArrayOf(0x1B, 0x70)) ||
                containsSequence(bytes, byteArrayOf(0x10, 0x14))
    }

    private fun containsSequence(haystack: ByteArray, needle: ByteArray): Boolean {
        // This guard keeps the range below non-negative.
        if (needle.isEmpty() || needle.size > haystack.size) return false
        for (i in 0..haystack.size - needle.size) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) { match = false; break }
            }
            if (match) return true
        }
        return false
    }

    private fun ByteArray.toHex(): String =
        joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

    companion object {
        private const val TAG = "PrintManager"
        private const val MIN_ESCPOS_JOB_BYTES = 64
    }
}
