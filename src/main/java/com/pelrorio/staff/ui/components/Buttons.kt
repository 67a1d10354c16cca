/*
 * Draws the app's two full-width button styles and a small icon tile from the theme's colours,
 * shapes and sizes. PrimaryButton and SecondaryButton each build one modifier chain (width,
 * height, clip to the large shape, fill, an outline for the secondary, then click handling) and
 * hand it to the private ButtonFace, which only centres an optional icon and a one-line label in a
 * Row. Clipping comes before the fill and the clickable, so both the fill and the tap ripple stay
 * inside the rounded corners.
 */
package com.pelrorio.staff.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText

// PrimaryButton: the filled, full-width main action of a screen. Disabled, it greys out and
// ignores taps.
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: Int? = null,
    enabled: Boolean = true,
    size: Dp = RestoSize.primaryButton,
) {
    // The caller's modifier starts the chain, so a caller's padding sits outside the clipped face.
    // Only the fill and the clickable follow enabled: a disabled button keeps its white label and
    // ignores taps.
    ButtonFace(
        text = text,
        leadingIcon = leadingIcon,
        style = RestoText.buttonPrimary,
        color = Color.White,
        modifier = modifier
            .fillMaxWidth()
            .height(size)
            .clip(RestoShape.lg)
            .background(if (enabled) Resto.primary else Resto.disabled)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    )
}

// SecondaryButton: the outlined, full-width companion action. Its face and outline can be given
// for a dark background.
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: Int? = null,
    contentColor: Color = Resto.heading,
    size: Dp = RestoSize.secondaryButton,
    faceColor: Color = Resto.surface,
    outlineColor: Color = Resto.border,
) {
    // This button takes no enabled flag, so it always takes taps. The outline uses the same
    // RestoShape.lg as the clip, so it follows the rounded corners.
    ButtonFace(
        text = text,
        leadingIcon = leadingIcon,
        style = RestoText.buttonSecondary,
        color = contentColor,
        modifier = modifier
            .fillMaxWidth()
            .height(size)
            .clip(RestoShape.lg)
            .background(faceColor)
            .border(1.dp, outlineColor, RestoShape.lg)
            .clickable(role = Role.Button, onClick = onClick),
    )
}

// The centred icon and label both buttons share.
@Composable
private fun ButtonFace(text: String, leadingIcon: Int?, style: TextStyle, color: Color, modifier: Modifier) {
    // The Row gets the whole chain built by the caller, so its size, shape, fill and click
    // handling all come from the button.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is a drawable resource id; with null, the label stands alone and is centred
        // with no gap.
        if (leadingIcon != null) {
            // The label carries the meaning, so the icon has no content description.
            Icon(painterResource(leadingIcon), contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
            // The 8 dp gap is added only with an icon, so a label without one is not pushed off
            // centre.
            Spacer(Modifier.width(8.dp))
        }
        // One line only, so a long label cannot wrap past the button's fixed height.
        Text(text = text, style = style, color = color, maxLines = 1)
    }
}

// IconTile: a rounded square tile holding a tinted icon.
@Composable
fun IconTile(icon: Int, color: Color, bg: Color, iconSize: Dp = 18.dp) {
    // The tile is always 40 dp whatever iconSize is; with the default 18 dp icon, 11 dp is left on
    // each side.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RestoShape.md)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Like the button icons, it has no content description, so screen readers pass over it.
        Icon(painterResource(icon), contentDescription = null, tint = color, modifier = Modifier.size(iconSize))
    }
}
