// Stand-in for the IDE platform's in-memory virtual file.
package com.intellij.testFramework

open class LightVirtualFile(val name: String) {
  open fun getPath(): String = name
}
