/*
 * Records each kernel cell's source in the notebook's debug cell store when its task starts, and
 * empties that store when a session is created or about to end.
 */
package com.intellij.jupyter.py.dap.session

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionListener
import com.intellij.jupyter.core.executor.kernel.JupyterKernelCellTask
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.dap.JupyterDebugExecutedCellStore

class JupyterDebugSessionExecutionListener: JupyterExecutionListener {
  override suspend fun taskStarted(task: JupyterExecutionTask) {
    // Only kernel cell tasks expose the cell pointer and source recorded here; other tasks are
    // skipped.
    if (task !is JupyterKernelCellTask) return
    JupyterDebugExecutedCellStore.getForFile(task.notebookVirtualFile).registry(task.cellPointer, task.source)
  }

  override suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile) {
    JupyterDebugExecutedCellStore.getForFile(notebookFile).clear()
  }

  override suspend fun sessionCreated(session: JupyterNotebookSession) {
    // Clearing at creation as well as at termination drops any entries an earlier session of the
    // same file left behind.
    JupyterDebugExecutedCellStore.getForFile(session.virtualFile).clear()
  }
}
