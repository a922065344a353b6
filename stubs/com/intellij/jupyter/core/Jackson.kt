// Stand-in for the notebook core's shared Jackson mapper.
package com.intellij.jupyter.core

import com.fasterxml.jackson.databind.ObjectMapper

val jackson = ObjectMapper()
