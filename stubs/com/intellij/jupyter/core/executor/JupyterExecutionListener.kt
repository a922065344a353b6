// Stand-in for the notebook core's execution listener.
package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

interface JupyterExecutionListener {
  suspend fun taskStarted(task: JupyterExecutionTask)

  suspend fun sessionWillTerminate(notebookFile: BackedNotebookVirtualFile)

  suspend fun sessionCreated(session: JupyterNotebookSession)
}
