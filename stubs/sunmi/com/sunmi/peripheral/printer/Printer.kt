/*
 * Stand-in for the Sunmi printer library (com.sunmi.peripheral.printer), which no registry
 * serves, and for the built-in printer, a device: only what SunmiPrinter calls. Binding connects
 * at once; the setting sunmi.printer=none makes it refuse, as a terminal without a printer does.
 * The paper is the folder that the setting sunmi.paper names (default target/paper): paper.txt
 * lists what the printer received, in order, one line each, with each bitmap as a PNG and each
 * raw job as a .bin file beside it.
 */
package com.sunmi.peripheral.printer

import android.content.Context
import android.graphics.Bitmap
import java.io.File

abstract class InnerPrinterCallback {
    abstract fun onConnected(printerService: SunmiPrinterService)
    abstract fun onDisconnected()
}

/** What a printer call answers with; the app passes none. */
interface PrinterResultCallback

class InnerPrinterManager private constructor() {
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        if (System.getProperty("sunmi.printer") == "none") return false
        callback.onConnected(SunmiPrinterService(File(System.getProperty("sunmi.paper", "target/paper"))))
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) = callback.onDisconnected()

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

class SunmiPrinterService internal constructor(private val paper: File) {
    fun printerInit(callback: PrinterResultCallback?) = Unit
    fun printText(text: String, callback: PrinterResultCallback?) = put("text ${text.replace("\n", "\\n")}")
    fun lineWrap(lines: Int, callback: PrinterResultCallback?) = put("wrap $lines")
    fun setAlignment(alignment: Int, callback: PrinterResultCallback?) = put("align $alignment")
    fun cutPaper(callback: PrinterResultCallback?) = put("cut")
    fun openDrawer(callback: PrinterResultCallback?) = put("drawer")

    fun printBitmap(bitmap: Bitmap, callback: PrinterResultCallback?) = put("bitmap ${bitmap.width}x${bitmap.height}", "png") {
        it.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    /** An empty send prints nothing. */
    fun sendRAWData(data: ByteArray, callback: PrinterResultCallback?) {
        if (data.isNotEmpty()) put("raw ${data.size} bytes", "bin") { it.writeBytes(data) }
    }

    private fun put(line: String, extension: String? = null, write: (File) -> Unit = {}) = synchronized(lock) {
        paper.mkdirs()
        val log = File(paper, "paper.txt")
        val next = if (log.exists()) log.readLines().size + 1 else 1
        val file = extension?.let { File(paper, "%04d.%s".format(next, it)) }
        file?.let(write)
        log.appendText(line + (file?.let { " ${it.name}" } ?: "") + "\n")
    }

    private companion object {
        val lock = Any()
    }
}
