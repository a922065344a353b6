// Stand-in for the IDE platform's Logger: hands on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {
  fun debug(message: String) = logger.fine(message)

  fun error(message: String, t: Throwable) = logger.log(Level.SEVERE, message, t)

  companion object {
    fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}

// Named after the receiver's static type, so inside a coroutine's block it is CoroutineScope's logger.
inline fun <reified T : Any> T.thisLogger() = Logger.getInstance(T::class.java)
