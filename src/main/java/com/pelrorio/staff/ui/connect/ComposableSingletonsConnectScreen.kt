/*
 * Holds one shared composable lambda that shows the label Open inside a row scope.
 */
package com.pelrorio.staff.ui.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsConnectScreen {
  @JvmField
  val lambda: @Composable (RowScope.() -> Unit) = {
    Text("Open")
  }
}
