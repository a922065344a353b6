// Stand-in for the notebook core's task that runs one cell, named by its index.
package com.intellij.jupyter.core.executor.kernel

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.task.JupyterExecutionTask

class JupyterKernelCellTask(
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val cellPointer: Int,
  val source: String
) : JupyterExecutionTask
