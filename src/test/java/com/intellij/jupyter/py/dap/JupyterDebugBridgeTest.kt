/*
 * Drives the DAP bridge through the stub kernel session. Requests are framed onto the handle's
 * output with the example's writeMessage, and replies are read back with readMessage. Other tests
 * cover how the execution listener records and clears cells, the debug_request builder, and how
 * the cell file is named. finished() asks the project's session manager, which is where a session
 * that has ended shows up.
 */
package com.intellij.jupyter.py.dap

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionManager
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugSessionPath
import com.intellij.jupyter.py.dap.example.readMessage
import com.intellij.jupyter.py.dap.example.writeMessage
import com.intellij.jupyter.py.dap.impl.JupyterDebugAdapterHandle
import com.intellij.jupyter.py.dap.impl.JupyterDebugCellFile
import com.intellij.jupyter.py.dap.impl.JupyterPythonDapRunProfile
import com.intellij.jupyter.py.dap.session.JupyterDebugSessionExecutionListener
import com.intellij.jupyter.py.debugger.remote.JupyterDebugRequestMessageBuilder
import com.intellij.openapi.project.Project

import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

// A hung pipe fails the test instead of stalling the build.
@Timeout(10)
class JupyterDebugBridgeTest {
  /**
   * This object is new for each test instance, so the manager looked up by it holds only this
   * test's finished sessions.
   */
  private val project = object : Project {}
  // The cell stores outlive a test, so each test has a notebook of its own.
  private val notebook = BackedNotebookVirtualFile("${hashCode()}.ipynb")
  private val session = JupyterNotebookSession(notebook, "s")
  /**
   * The handle is built on first use, so tests of the listener, builder and cell file never
   * construct one.
   */
  private val handle by lazy { JupyterDebugAdapterHandle(project, JupyterPythonDapRunProfile("demo", notebook, session)) }
  private val listener = JupyterDebugSessionExecutionListener()

  private fun send(body: String) = writeMessage(handle.getOutput(), body)

  /**
   * Null means the stream has ended; otherwise the body is parsed as JSON.
   */
  private fun receive() = readMessage(handle.getInput())?.let(jackson::readTree)

  private fun finished() = JupyterDebugSessionPath(notebook) in JupyterDebugSessionManager.getInstance(project).finishedSessions

  private fun cells(file: BackedNotebookVirtualFile = notebook) = JupyterDebugExecutedCellStore.getForFile(file).cells

  @Test
  fun `requests come back as responses, in order with the initialized event`() {
    // Responses carry command and the event carries event. The assertion reads whichever one is
    // present, so a single list checks both kinds and their order.
    send("""{"seq":1,"type":"request","command":"initialize"}""")
    // The response echoes the command, so its length is right only when counted in UTF-8 bytes.
    send("""{"seq":2,"type":"request","command":"évaluer"}""")
    // The kernel sends the reply before the event, and the client gets them in that order.
    assertEquals(listOf("initialize", "initialized", "évaluer"), List(3) { receive()!!.let { it["command"] ?: it["event"] }.asText() })
  }

  @Test
  fun `headers without a readable Content-Length are dropped, a malformed body ends the session`() {
    // These bytes bypass writeMessage. One header block has no Content-Length and the other's
    // value is not a number, so the answer to the framed request after them shows both were
    // skipped.
    handle.getOutput().write("X-Other: 1\r\n\r\nContent-Length: many\r\n\r\n".toByteArray())
    send("""{"seq":3,"type":"request","command":"threads"}""")
    assertEquals(3, receive()!!["request_seq"].asInt())
    // The raw string ends before the closing brace, so this body is not valid JSON. Instead of a
    // response, the client gets end of stream, and the session counts as finished.
    send("""{"seq":4,"command":"threads"""")
    assertNull(receive())
    assertTrue(finished())
  }

  @Test
  fun `disconnect reports the session finished and ends the client's stream`() {
    // disconnect suspends, so the test blocks on it.
    runBlocking { handle.disconnect() }
    assertTrue(finished())
    // After disconnecting, the client's input has ended, so readMessage returns null.
    assertNull(receive())
  }

  @Test
  fun `the builder makes a request a debug_request of the session with a fresh msg_id`() {
    val request = jackson.createObjectNode().put("seq", 1).put("command", "threads")
    val message = JupyterDebugRequestMessageBuilder(request, "s").build()
    assertEquals("debug_request", message.header["msg_type"].asText())
    assertEquals("s", message.header["session"].asText())
    assertEquals(request, message.messageContent)
    // Each build draws a random UUID, so two builds from the same request differ in msg_id.
    assertNotEquals(message.header["msg_id"], JupyterDebugRequestMessageBuilder(request, "s").build().header["msg_id"])
  }

  @Test
  fun `kernel cell tasks are recorded for their own notebook, other tasks are not`() = runBlocking {
    val other = BackedNotebookVirtualFile("other-${hashCode()}.ipynb")
    listener.taskStarted(JupyterKernelCellTask(notebook, 0, "x = 1"))
    // The same index again replaces the earlier source, so only x = 2 remains.
    listener.taskStarted(JupyterKernelCellTask(notebook, 0, "x = 2"))
    listener.taskStarted(JupyterKernelCellTask(other, 1, "y = 1"))
    // A task that is not a JupyterKernelCellTask leaves both stores unchanged.
    listener.taskStarted(object : JupyterExecutionTask {})
    assertEquals(mapOf(0 to "x = 2"), cells())
    assertEquals(mapOf(1 to "y = 1"), cells(other))
  }

  @Test
  fun `session creation and termination each empty the notebook's store`() = runBlocking {
    listener.taskStarted(JupyterKernelCellTask(notebook, 0, "x = 1"))
    // The store held cell 0 here, and creating the session empties it.
    listener.sessionCreated(session)
    assertTrue(cells().isEmpty())
    listener.taskStarted(JupyterKernelCellTask(notebook, 0, "x = 1"))
    listener.sessionWillTerminate(notebook)
    assertTrue(cells().isEmpty())
  }

  @Test
  fun `a cell file is named after the last path segment and keeps the full path`() {
    val file = JupyterDebugCellFile("/a/b/cell.py")
    assertEquals("cell.py", file.name)
    assertEquals("/a/b/cell.py", file.getPath())
  }
}
