// Stand-in for the notebook core's notebook file.
package com.intellij.jupyter.core.core.impl.file

data class BackedNotebookVirtualFile(val path: String)
