/*
 * Memory-only virtual file named after the last element of sourcePath, which it reports unchanged
 * as its full path.
 */
package com.intellij.jupyter.py.dap.impl

import com.intellij.testFramework.LightVirtualFile

import java.nio.file.Paths

import kotlin.io.path.name

class JupyterDebugCellFile(val sourcePath: String) : LightVirtualFile(Paths.get(sourcePath).name) {
  override fun getPath(): String = sourcePath
}
