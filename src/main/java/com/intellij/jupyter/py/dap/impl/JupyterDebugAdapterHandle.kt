/*
 * Connects a DAP client to a Jupyter notebook session through two in-memory pipes. The client
 * writes Content-Length framed requests into one pipe, and a background coroutine parses each
 * frame and sends it to the session. Debug replies and events from the session come back through
 * the registered callback, are framed the same way and are written into the second pipe for the
 * client to read. Both directions are live once construction finishes, and disconnect tears down
 * the pipes, the callback and the coroutine scope.
 */
package com.intellij.jupyter.py.dap.impl

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallback
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.JupyterCoroutine
import com.intellij.jupyter.py.debugger.remote.JupyterDebugRequestMessageBuilder
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.util.coroutines.childScope

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class JupyterDebugAdapterHandle(
  val project: Project,
  profile: JupyterPythonDapRunProfile
) : DebugAdapterHandle {

  /**
   * Child scope that owns the request reader and every response write, so cancelling it in
   * disconnect stops both.
   */
  private val scope = JupyterCoroutine.Utils.scope.childScope("Debug ${profile.name}")
  val notebookVirtualFile: BackedNotebookVirtualFile = profile.notebookVirtualFile
  val notebookSession: JupyterNotebookSession = profile.notebookSession

  /**
   * Server messages are written into responseOutputStream, and the client reads them from
   * responseInputStream, which getInput returns.
   */
  private val responseInputStream = PipedInputStream()
  private val responseOutputStream = PipedOutputStream(responseInputStream)
  /**
   * The client writes requests into requestOutputStream, which getOutput returns, and the reader
   * coroutine consumes them from requestInputStream.
   */
  private val requestInputStream = PipedInputStream()
  private val requestOutputStream = PipedOutputStream(requestInputStream)
  /**
   * Keeps each header and its body together, so two frames never interleave on the response pipe.
   */
  private val responseWriteLock = Mutex()
  // One message at a time, in the order the server sent them.
  private val responseDispatcher = Dispatchers.IO.limitedParallelism(1)

  private val callback = object : JupyterExecutionCallback {
    override fun onDebugReply(message: JupyterMessage) {
      val response = message.messageContent

      thisLogger().debug("""
        [JupyterDebugAdapterHandle] Received REPLY from Jupyter server:
           Message: $message
           Content: $response
           ════════════════════════════════════════════════════════
        """.trimIndent())

      // Replies and events take the same path: the message content object is forwarded unchanged
      // as one DAP frame.
      this@JupyterDebugAdapterHandle.processMessageFromServer(response)
    }

    override fun onDebugEvent(message: JupyterMessage) {
      val event = message.messageContent

      thisLogger().debug("""
        [JupyterDebugAdapterHandle] Received EVENT from Jupyter server:
           Message: $message
           Content: $event
           ════════════════════════════════════════════════════════
        """.trimIndent())
      this@JupyterDebugAdapterHandle.processMessageFromServer(event)
    }
  }

  init {
    // The callback is registered before the reader starts, and disconnect disposes this same
    // object.
    notebookSession.registerCallback(callback)
    startRequestReader()
  }

  override fun getInput(): InputStream = responseInputStream

  override fun getOutput(): OutputStream = requestOutputStream

  @Suppress("ControlFlowWithEmptyBody")
  override suspend fun disconnect() {
    val sessionPath = JupyterDebugSessionPath(notebookVirtualFile)
    JupyterDebugSessionManager.getInstance(project).debugInSessionFinished(sessionPath)

    // Each close has its own guard, so a failure on one stream does not leave the later ones open.
    try { responseOutputStream.close() } catch (_: Throwable) { }
    try { requestOutputStream.close() } catch (_: Throwable) { }
    try { responseInputStream.close() } catch (_: Throwable) { }
    try { requestInputStream.close() } catch (_: Throwable) { }
    Disposer.dispose(callback)
    scope.cancel("Debug session stopped")
  }

  private fun startRequestReader() {
    scope.launch(Dispatchers.IO) {
      val bufferedInputStream = BufferedInputStream(requestInputStream)
      try {
        while (true) {
          // A null result means the request stream ended, so the reader stops.
          val headers = readHeaders(bufferedInputStream) ?: break
          // A header block without a Content-Length line, matched case-insensitively, is skipped.
          val contentLengthLine = headers.lineSequence()
            .firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) } ?: continue

          // For example, "Content-Length: 42" yields 42, while a non-numeric value skips the
          // frame.
          val contentLength = contentLengthLine
            .substringAfter(":")
            .trim()
            .toIntOrNull() ?: continue

          // readNBytes blocks until contentLength bytes arrive or the stream ends, so a short
          // result means the stream ended mid-body.
          val bodyBytes = bufferedInputStream.readNBytes(contentLength)
          if (bodyBytes.size != contentLength) {
            break
          }

          // Content-Length counts bytes, so the body is decoded only after the full byte count has
          // been read.
          val requestJson = bodyBytes.toString(Charsets.UTF_8)
          val request = jackson.readValue(requestJson, ObjectNode::class.java)
          thisLogger().debug("Received DAP Request: $requestJson")

          sendRequestToServer(request)
        }
      }
      catch (t: Throwable) {
        // A closed pipe ends the reader quietly. Other failures, a malformed body among them (Jackson's
        // parse errors are IOExceptions too), are logged and tear down the whole session.
        if (t is IOException && t !is JsonProcessingException) return@launch
        thisLogger().error("DAP Reader stopped unexpectedly", t)
        // disconnect cancels the scope this coroutine runs in, which also ends the reader.
        disconnect()
      }
    }
  }

  // Reads the header block up to and including the terminating blank line; null at end of stream.
  private fun readHeaders(stream: InputStream): String? {
    // Each byte becomes one char, so the headers are treated as single-byte text, while the body
    // is read separately as raw bytes.
    val sb = StringBuilder()
    while (true) {
      val b = stream.read()
      if (b == -1) return null
      sb.append(b.toChar())
      if (sb.endsWith("\r\n\r\n")) break
    }
    return sb.toString()
  }

  private fun processMessageFromServer(message: ObjectNode) {
    // Writes happen off the callback thread, so a full pipe blocks this coroutine rather than the
    // caller.
    scope.launch(responseDispatcher) {
      // An IOException, such as writing after the pipes are closed, drops only this message.
      try {
        responseWriteLock.withLock {
          val jsonContent = jackson.writeValueAsString(message)
          val jsonBytes = jsonContent.toByteArray(Charsets.UTF_8)

          thisLogger().debug("""
            [JupyterDebugAdapterHandle] Writing RESPONSE to DAP client:
               Message Object: $message
               JSON Content: $jsonContent
               Content-Length: ${jsonBytes.size}
               ════════════════════════════════════════════════════════
            """.trimIndent())

          // The length is the UTF-8 byte count, not the string length: "é" is one char but two
          // bytes.
          val header = "Content-Length: ${jsonBytes.size}\r\n\r\n"
          responseOutputStream.write(header.toByteArray(Charsets.UTF_8))
          responseOutputStream.write(jsonBytes)
          responseOutputStream.flush()
        }
      } catch (_: IOException) { }
    }
  }

  private fun sendRequestToServer(request: ObjectNode) {
    // The DAP request is wrapped together with the notebook session's id into a Jupyter message.
    val message = JupyterDebugRequestMessageBuilder(request, notebookSession.sessionId).build()

    Logger.getInstance(JupyterDebugAdapterHandle::class.java).debug("""
      [JupyterDebugAdapterHandle] Sending REQUEST to Jupyter server:
         Request: $request
         Session ID: ${notebookSession.sessionId}
         Built Jupyter Message: $message
         ════════════════════════════════════════════════════════
      """.trimIndent())

    notebookSession.sendMessage(message, null)
  }
}
