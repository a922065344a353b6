// Stand-in for the notebook core's execution task.
package com.intellij.jupyter.core.executor.task

interface JupyterExecutionTask
