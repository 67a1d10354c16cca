/*
 * Builds a two-step first-run flow: a welcome screen, then a permissions screen, both laid out by
 * a shared scaffold that scrolls the content and pins the action buttons at the bottom. Each
 * screen fills its content with a Hero heading block followed by PointRow lines. The welcome
 * screen hands control back through onContinue. The permissions screen calls onDone either after
 * the system request for local network (when localNetworkPermissionApplies) and camera returns, or
 * straight from its skip button. Neither screen keeps state of its own, so the caller decides what
 * shows next.
 */
package com.pelrorio.staff.ui.onboarding

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrorio.staff.R
import com.pelrorio.staff.data.localNetworkPermissionApplies
import com.pelrorio.staff.ui.components.IconTile
import com.pelrorio.staff.ui.components.PrimaryButton
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText

/**
 * First-run flow for staff: welcome, then local network and camera permissions.
 */
private const val WEBSITE_URL = "https://staffapp.example"

/**
 * Shows the welcome step, and its only way forward is the primary button, which calls onContinue
 * directly.
 */
@Composable
fun WelcomeScreen(onContinue: () -> Unit, modifier: Modifier = Modifier) {
    OnboardingScaffold(
        content = {
            Hero(
                title = "Welcome to Resto",
                description = "Take orders, run the area's tables and keep service moving. " +
                    "Managers enable you per area.",
                icon = { IconTile(R.drawable.ic_lucide__power, Resto.primary, Resto.brandTint, iconSize = 20.dp) },
            )
            Spacer(Modifier.height(24.dp))
            PointRow(R.drawable.ic_lucide__list, "Orders in real time",
                "New orders and status updates reach you here.")
            Spacer(Modifier.height(18.dp))
            PointRow(R.drawable.ic_lucide__user, "Your area only",
                "You work the sections your manager assigns.")
        },
        actions = {
            PrimaryButton("Get started", onClick = onContinue)
            Spacer(Modifier.height(6.dp))
            // Centered single-line copy: "New to Resto?" stays muted, the site link is in primaryPressed.
            WebsiteLink()
        },
        modifier = modifier,
    )
}

/** Two-tone link — muted prompt followed by the site link, centered; tapping opens [WEBSITE_URL]. */
@Composable
private fun WebsiteLink(modifier: Modifier = Modifier) {
    // Read during composition, because a CompositionLocal cannot be read inside the non-composable
    // click lambda below.
    val urlHandler = LocalUriHandler.current
    // The whole row is one tap area, at least a touch target high and clipped to the rounded shape
    // so the ripple stays inside it. runCatching swallows any exception openUri throws, such as
    // when no app can open the link, so a tap cannot crash the screen.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RestoSize.touchTarget)
            .clip(RestoShape.md)
            .clickable { runCatching { urlHandler.openUri(WEBSITE_URL) } },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The trailing space separates the prompt from the link text, since the two Texts sit side
        // by side with no spacing between them.
        Text(text = "New to Resto? ", color = Resto.muted, style = RestoText.detail)
        // Only its styling marks this as the link, because the tap is handled by the enclosing row
        // rather than by this Text.
        Text(
            text = "Visit staffapp.example",
            color = Resto.primaryPressed,
            style = RestoText.detail.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Requests local network (only where that permission applies) and camera, camera last.
 * Whatever the result, onboarding finishes afterwards.
 */
@Composable
fun PermissionsScreen(onDone: () -> Unit, modifier: Modifier = Modifier) {
    // Declined or not, continuing finishes onboarding — the result is never branched on.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs when the launcher returns its result map, which is ignored. If every requested
        // permission is already granted, the contract returns without prompting, so onDone still
        // fires.
        onDone()
    }
    // Rebuilt on every recomposition, with camera always last. With both entries, the array is
    // local network then camera; otherwise it holds camera alone.
    val permissions = buildList {
        // The same flag also gates the local network explanation row below, so the permissions
        // requested and the rows shown stay in step.
        if (localNetworkPermissionApplies) add("android.permission.ACCESS_LOCAL_NETWORK")
        add(Manifest.permission.CAMERA)
    }
    OnboardingScaffold(
        content = {
            Hero(
                title = "Allow access",
                description = "Two quick access requests for things Resto uses while you work.",
                icon = { IconTile(R.drawable.ic_lucide__settings, Resto.primary, Resto.brandTint, iconSize = 20.dp) },
            )
            Spacer(Modifier.height(24.dp))
            PointRow(R.drawable.ic_lucide__map_pin, "GPS",
                "Your restaurant's location keeps the right area match saved to your account.")
            if (localNetworkPermissionApplies) {
                // The spacer sits inside the condition so that no extra gap appears when the row
                // is hidden.
                Spacer(Modifier.height(18.dp))
                PointRow(R.drawable.ic_lucide__wifi, "Local network",
                    "Find the TV system nearby so service orders reach the restaurant screen fast.")
            }
            Spacer(Modifier.height(18.dp))
            PointRow(R.drawable.ic_lucide__camera, "Camera",
                "Scan a match or pair the TV by just pointing at the code.")
        },
        actions = {
            PrimaryButton("Continue", onClick = { launcher.launch(permissions.toTypedArray()) })
            Spacer(Modifier.height(12.dp))
            // Finishes onboarding without any system prompt.
            SecondaryButton("Not now", onClick = onDone)
        },
        modifier = modifier,
    )
}

/** The heading block of an onboarding screen: its icon tile, title and description. */
@Composable
private fun Hero(
    title: String,
    description: String,
    icon: @Composable () -> Unit,
) {
    // Stacks the icon, title and description at the start edge, with 18dp under the icon and 8dp
    // under the title.
    Column(modifier = Modifier.fillMaxWidth()) {
        icon()
        Spacer(Modifier.height(18.dp))
        Text(title, color = Resto.heading, style = RestoText.display)
        Spacer(Modifier.height(8.dp))
        Text(description, color = Resto.muted, style = RestoText.body)
    }
}

/**
 * One explanatory line: an icon tile on the left, and a title over a detail text on the right. Top
 * alignment makes a multi-line detail hang from the top of the icon.
 */
@Composable
private fun PointRow(
    iconRes: Int,
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        IconTile(iconRes, Resto.primary, Resto.brandTint)
        // weight(1f) gives the text column all the width left after the tile and the 12dp gap, so
        // long detail text wraps instead of running past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Resto.heading, style = RestoText.rowTitle)
            Spacer(Modifier.height(2.dp))
            Text(detail, color = Resto.muted, style = RestoText.detail)
        }
    }
}

/** Scrollable content above the pinned actions, padded inside the system bars. */
@Composable
private fun OnboardingScaffold(
    content: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The insets padding comes before the fixed padding, so the screen padding is added inside the
    // system bars. The background comes earlier, so the surface color still fills behind the bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Resto.surface)
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = RestoSize.screenPadding)
            .padding(top = 24.dp, bottom = 26.dp),
    ) {
        // weight(1f) lets this column take all the height left after the spacer and actions. The
        // actions therefore stay pinned at the bottom, and only the content scrolls when it
        // overflows.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            content()
        }
        Spacer(Modifier.height(20.dp))
        // The actions are measured at their own height outside the scroll area, so the buttons
        // stay visible on short screens.
        actions()
    }
}
