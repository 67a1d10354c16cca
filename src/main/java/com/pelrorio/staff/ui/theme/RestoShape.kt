/*
 * Rounded corner shapes in fixed dp steps, plus pill, whose 50 percent radius fully rounds both
 * ends.
 */
package com.pelrorio.staff.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Radios de esquina. */
object RestoShape {
    val md = RoundedCornerShape(14.dp)
    val lg = RoundedCornerShape(16.dp)
    val xl = RoundedCornerShape(20.dp)
    val pill = RoundedCornerShape(50)
}
