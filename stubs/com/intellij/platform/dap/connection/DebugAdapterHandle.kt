// Stand-in for the IDE platform's DAP connection.
package com.intellij.platform.dap.connection

import java.io.InputStream
import java.io.OutputStream

interface DebugAdapterHandle {
  fun getInput(): InputStream

  fun getOutput(): OutputStream

  suspend fun disconnect()
}
