/*
 * Acts as the host around the debug bridge: it records the cells given after the notebook path,
 * then opens a JupyterDebugAdapterHandle on the session and relays standard input to it. Each
 * non-blank line goes out as one framed request. Framed messages are then printed until the one
 * whose request_seq equals that line's seq arrives. Store contents go to standard error, which
 * leaves standard output to bridge messages.
 */
package com.intellij.jupyter.py.dap.example

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore
import com.intellij.jupyter.py.dap.impl.JupyterDebugAdapterHandle
import com.intellij.jupyter.py.dap.impl.JupyterPythonDapRunProfile
import com.intellij.jupyter.py.dap.session.JupyterDebugSessionExecutionListener
import com.intellij.openapi.project.Project

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.runBlocking

// Does the hosts' part: runs the cells given after the notebook's path, then hands each line of
// standard input to the bridge as one DAP request.
fun main(args: Array<String>) = runBlocking {
  val notebook = BackedNotebookVirtualFile(args[0])
  val session = JupyterNotebookSession(notebook, "example")
  val listener = JupyterDebugSessionExecutionListener()
  val store = JupyterDebugExecutedCellStore.getForFile(notebook)
  // Creating a session empties the notebook's store, so this call has to come before the cell
  // tasks are recorded.
  listener.sessionCreated(session)
  // Indices follow argument order, so the second argument becomes cell 0.
  args.drop(1).forEachIndexed { index, source -> listener.taskStarted(JupyterKernelCellTask(notebook, index, source)) }
  System.err.println("Executed cells: ${store.cells}")

  val project = object : Project {}
  val handle = JupyterDebugAdapterHandle(project, JupyterPythonDapRunProfile(notebook.path, notebook, session))
  requests@ for (line in System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }) {
    // A malformed line is passed on as it is: judging it is the bridge's job.
    val seq = runCatching { jackson.readTree(line).path("seq").asInt() }.getOrDefault(-1)
    writeMessage(handle.getOutput(), line)
    // A line whose seq could not be read keeps -1, which no reply carries, so reading goes on
    // until the stream ends.
    do {
      val message = readMessage(handle.getInput()) ?: break@requests
      println(message)
    } while (jackson.readTree(message).path("request_seq").asInt() != seq)
  }

  // The termination call after this empties the store, so the last print shows an empty map.
  handle.disconnect()
  listener.sessionWillTerminate(notebook)
  System.err.println("Finished sessions: ${JupyterDebugSessionManager.getInstance(project).finishedSessions}")
  System.err.println("Executed cells: ${store.cells}")
}

internal fun writeMessage(output: OutputStream, message: String) {
  val body = message.toByteArray(Charsets.UTF_8)
  // Content-Length counts UTF-8 bytes, not characters: the body {"c":"é"} has 9 characters but
  // gives 10.
  output.write("Content-Length: ${body.size}\r\n\r\n".toByteArray(Charsets.UTF_8) + body)
  output.flush()
}

// One framed message body, or null once the stream has ended or was closed.
internal fun readMessage(input: InputStream): String? = try {
  var headers = ""
  while (!headers.endsWith("\r\n\r\n")) {
    val b = input.read()
    if (b == -1) return null
    // Each byte becomes one char, which holds for ASCII header lines.
    headers += b.toChar()
  }
  val length = headers.substringAfter("Content-Length:").substringBefore("\r\n").trim().toInt()
  input.readNBytes(length).toString(Charsets.UTF_8)
} catch (_: IOException) {
  null
}
