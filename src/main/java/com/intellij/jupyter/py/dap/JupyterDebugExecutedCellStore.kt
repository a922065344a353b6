package com.intellij.jupyter.py.dap

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

import java.util.concurrent.ConcurrentHashMap

// The sources that one notebook's cells ran with, by cell index; tasks may start on any thread.
class JupyterDebugExecutedCellStore {
  private val sources = ConcurrentHashMap<Int, String>()
  val cells: Map<Int, String> get() = sources

  fun registry(cellPointer: Int, source: String) {
    sources[cellPointer] = source
  }

  fun clear() = sources.clear()

  companion object {
    private val stores = ConcurrentHashMap<BackedNotebookVirtualFile, JupyterDebugExecutedCellStore>()

    fun getForFile(file: BackedNotebookVirtualFile): JupyterDebugExecutedCellStore =
      stores.computeIfAbsent(file) { JupyterDebugExecutedCellStore() }
  }
}
