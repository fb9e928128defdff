/*
 * Installs a process-wide uncaught-exception hook that turns the throwable's class name, message
 * and stack into the SDK Exception model and pushes it to LogManager. It then passes the throwable
 * to the previous handler, or exits with status 1 if there was none.
 */
package io.belvadex.shipbooksdk

import io.belvadex.shipbooksdk.Models.Exception
import io.belvadex.shipbooksdk.Util.toInternal
import kotlin.system.exitProcess

object ExceptionManager {
    private const val TAG = "ExceptionManager"
    fun start(hasException: Boolean = true) {
        if (!hasException) return
        // Captured before replacement so the earlier handler still runs after logging.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            InnerLog.e(TAG, "catch uncaught exception")
            val elements = e.stackTrace.toInternal()
            val belvadexException = e.javaClass.name.let { Exception(it, e.message, elements) }
            LogManager.push(belvadexException)
            if (oldHandler != null)
                oldHandler.uncaughtException(t, e)
            else
                exitProcess(1)
        }
    }
}
