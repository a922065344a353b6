// Stand-in for the notebook core's kernel session; it also plays a minimal debugging kernel.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.openapi.util.Disposable

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

interface JupyterExecutionCallback : Disposable {
  fun onDebugReply(message: JupyterMessage)

  fun onDebugEvent(message: JupyterMessage)

  override fun dispose() {}
}

class JupyterNotebookSession(val virtualFile: BackedNotebookVirtualFile, val sessionId: String) {
  private val callbacks = CopyOnWriteArrayList<JupyterExecutionCallback>()
  private val seq = AtomicInteger()

  fun registerCallback(callback: JupyterExecutionCallback) = callbacks.add(callback)

  // A debug_request is answered at once with a response built from it; nothing else is answered.
  fun sendMessage(message: JupyterMessage, callback: JupyterExecutionCallback?) {
    if (message.header.path("msg_type").asText() != "debug_request") return
    val request = message.messageContent
    val receivers = callbacks + listOfNotNull(callback)
    // Every response reports success whatever its command, unlike a real debugging kernel, which
    // answers a failing request with success false.
    val response = dap("response").put("request_seq", request.path("seq").asInt()).put("success", true)
      .set<ObjectNode>("command", request["command"])
    receivers.forEach { it.onDebugReply(JupyterMessage(header("debug_reply"), response)) }
    if (request.path("command").asText() != "initialize") return
    val event = dap("event").put("event", "initialized")
    receivers.forEach { it.onDebugEvent(JupyterMessage(header("debug_event"), event)) }
  }

  private fun dap(type: String) = jackson.createObjectNode().put("seq", seq.incrementAndGet()).put("type", type)

  private fun header(msgType: String) = jackson.createObjectNode().put("msg_type", msgType)
}
