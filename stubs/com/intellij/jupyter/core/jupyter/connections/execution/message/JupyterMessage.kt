// Stand-in for the notebook core's Jupyter message.
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

data class JupyterMessage(val header: ObjectNode, val messageContent: ObjectNode)
