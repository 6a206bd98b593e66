/*
 * Wraps the bound Sunmi printer service. connect binds through InnerPrinterManager and blocks on a
 * latch until the callback delivers the service or the timeout passes. Every print method gets the
 * service through connectedService, so it connects lazily, and it reports errors as false after
 * logging rather than throwing. The callback thread and the callers share three volatile fields;
 * connect and disconnect are synchronized against each other. Calls can block the calling thread
 * for up to the connect timeout plus any fixed pauses.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Indpakket adgang til den interne Sunmi-printer
 */
class SunmiPrinter(context: Context) {

    /**
     * The application context keeps the service binding from holding on to an Activity.
     */
    private val appContext: Context = context.applicationContext

    @Volatile
    private var service: SunmiPrinterService? = null
    @Volatile
    private var bound = false
    @Volatile
    private var connectionLatch: CountDownLatch? = null

    /**
     * Both callbacks count down the latch, so a waiting connect also wakes on disconnect; it then
     * returns false because service is null.
     */
    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(printerService: SunmiPrinterService) {
            service = printerService
            connectionLatch?.countDown()
        }

        override fun onDisconnected() {
            service = null
            bound = false
            connectionLatch?.countDown()
        }
    }

    @Synchronized
    fun connect(timeoutSeconds: Long = 10): Boolean {
        if (service != null) return true

        val latch = CountDownLatch(1)
        // The latch is published before binding so that a callback arriving during bindService can
        // release it.
        connectionLatch = latch

        return try {
            // bound stays true after a timeout, so a later connect waits on a new latch without
            // binding a second time.
            if (!bound) {
                bound = InnerPrinterManager.getInstance().bindService(appContext, callback)
            }
            if (!bound) {
                Log.e(TAG, "bindService returnerede false")
                connectionLatch = null
                return false
            }

            // Example: with the default of 10, a callback that never comes makes await return
            // false after 10 seconds. An onDisconnected gives await true but service null, so the
            // result is still false.
            val connected = latch.await(timeoutSeconds, TimeUnit.SECONDS) && service != null
            connectionLatch = null
            if (!connected) {
                Log.e(TAG, "Timeout ved forbindelse til printerservice")
            }
            connected
        } catch (exception: Exception) {
            Log.e(TAG, "Forbindelse til printerservice fejlede", exception)
            connectionLatch = null
            false
        }
    }

    fun printText(text: String): Boolean {
        val printer = connectedService() ?: return false
        return try {
            // Resets printer state before each text, so earlier alignment or style does not carry
            // over. Three line feeds follow the text.
            printer.printerInit(null)
            printer.printText(text, null)
            printer.lineWrap(3, null)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Tekstprint fejlede", exception)
            false
        }
    }

    fun printBitmap(bitmap: Bitmap): Boolean {
        if (bitmap.isRecycled) return false
        val printer = connectedService() ?: return false
        return try {
            // The bitmap is centered, and then left alignment is restored so later output is not
            // centered. That restore is skipped if printBitmap throws.
            printer.setAlignment(ALIGN_CENTER, null)
            printer.printBitmap(bitmap, null)
            printer.setAlignment(ALIGN_LEFT, null)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Bitmap-print fejlede", exception)
            false
        }
    }

    fun feed(lines: Int = 0): Boolean {
        val printer = connectedService() ?: return false
        return try {
            // The default 0, or any negative value, feeds one line; feed(5) feeds five.
            printer.lineWrap(lines.coerceAtLeast(1), null)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Papirfremføring fejlede", exception)
            false
        }
    }

    fun cutPaper(): Boolean {
        val printer = connectedService() ?: return false
        return try {
            printer.lineWrap(1, null)
            printer.cutPaper(null)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Papirskæring fejlede", exception)
            false
        }
    }

    fun openCashDrawer(): Boolean {
        val printer = connectedService() ?: return false

        // A failure here is only logged. The return value depends only on the raw-data block that
        // follows, which ends with a 400 ms blocking pause.
        try {
            printer.openDrawer(null)
        } catch (exception: Exception) {
            Log.w(TAG, "openDrawer() fejlede, prøver ESC/POS", exception)
        }

        return try {
            printer.sendRAWData(byteArrayOf(), null)
            printer.sendRAWData(byteArrayOf(), null)
            printer.sendRAWData(byteArrayOf(), null)
            printer.sendRAWData(byteArrayOf(), null)
            Thread.sleep(400)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Kasseåbning fejlede", exception)
            false
        }
    }

    fun sendRaw(data: ByteArray): Boolean {
        // Empty data is rejected before any connection attempt. After sending, the caller is
        // blocked for 200 ms.
        if (data.isEmpty()) return false
        val printer = connectedService() ?: return false
        return try {
            printer.sendRAWData(data, null)
            Thread.sleep(200)
            true
        } catch (exception: Exception) {
            Log.e(TAG, "Rå ESC/POS fejlede", exception)
            false
        }
    }

    /**
     * All state is cleared even if unbinding throws, so the next connect starts with a fresh bind.
     */
    @Synchronized
    fun disconnect() {
        if (bound) {
            try {
                InnerPrinterManager.getInstance().unBindService(appContext, callback)
            } catch (exception: Exception) {
                Log.w(TAG, "Kunne ikke afbryde printerservice", exception)
            }
        }
        service = null
        bound = false
        connectionLatch = null
    }

    private fun connectedService(): SunmiPrinterService? {
        // May block inside connect. The service is read again afterwards, so a disconnect in
        // between yields null.
        if (service == null && !connect()) return null
        return service
    }

    private companion object {
        const val TAG = "SunmiPrinter"
        const val ALIGN_LEFT = 0
        const val ALIGN_CENTER = 1
    }

}
