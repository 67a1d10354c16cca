/*
 * Holds a single shared composable lambda that emits nothing inside a column scope.
 */
package com.pelrorio.staff.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsStatusLayout {
  // Empty column content.
  @JvmField
  val lambda: @Composable (ColumnScope.() -> Unit) = {}
}
