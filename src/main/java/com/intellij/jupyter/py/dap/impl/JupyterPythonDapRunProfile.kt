package com.intellij.jupyter.py.dap.impl

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

// What one debug session runs against: the notebook and the kernel session its requests go to.
class JupyterPythonDapRunProfile(
  val name: String,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  val notebookSession: JupyterNotebookSession
)
