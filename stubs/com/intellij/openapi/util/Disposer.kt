// Stand-in for the IDE platform's Disposable and Disposer, without its tree of parents and children.
package com.intellij.openapi.util

fun interface Disposable {
  fun dispose()
}

object Disposer {
  fun dispose(disposable: Disposable) = disposable.dispose()
}
