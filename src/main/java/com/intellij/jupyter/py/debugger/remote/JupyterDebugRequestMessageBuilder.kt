package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

import java.time.Instant
import java.util.UUID

// Wraps one DAP request as a debug_request of the kernel session, its header as the Jupyter spec has it.
class JupyterDebugRequestMessageBuilder(private val request: ObjectNode, private val sessionId: String) {
  fun build(): JupyterMessage {
    val header = jackson.createObjectNode()
      .put("msg_id", UUID.randomUUID().toString())
      .put("session", sessionId)
      .put("username", System.getProperty("user.name"))
      .put("date", Instant.now().toString())
      .put("msg_type", "debug_request")
      .put("version", "5.3")
    return JupyterMessage(header, request)
  }
}
