// Stand-in for the notebook core's debug session registry: it only records finished sessions.
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.project.Project

import java.util.concurrent.ConcurrentHashMap

data class JupyterDebugSessionPath(val file: BackedNotebookVirtualFile)

class JupyterDebugSessionManager {
  private val finished = ConcurrentHashMap.newKeySet<JupyterDebugSessionPath>()
  val finishedSessions: Set<JupyterDebugSessionPath> get() = finished

  fun debugInSessionFinished(path: JupyterDebugSessionPath) = finished.add(path)

  companion object {
    private val managers = ConcurrentHashMap<Project, JupyterDebugSessionManager>()

    fun getInstance(project: Project) = managers.computeIfAbsent(project) { JupyterDebugSessionManager() }
  }
}
