package com.pelrorio.staff

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrorio.staff.ui.connect.ConnectScreen
import com.pelrorio.staff.ui.connect.FindingRestoScreen
import com.pelrorio.staff.ui.connect.JoiningScreen
import com.pelrorio.staff.ui.connect.UnreachableScreen
import com.pelrorio.staff.ui.onboarding.PermissionsScreen
import com.pelrorio.staff.ui.onboarding.WelcomeScreen
import com.pelrorio.staff.ui.scan.ScanScreen
import com.pelrorio.staff.ui.web.SessionScreen

/**
 * The app's root: renders [StaffViewModel.screen] and hands every screen's callbacks to the view
 * model. The view model comes from the activity's default factory, which gives it its
 * SavedStateHandle.
 */
@Composable
fun App() {
    val vm: StaffViewModel = viewModel()
    val context = LocalContext.current

    // Registered before any screen's own handler, so a screen's handler (the session's) wins.
    BackHandler {
        // Where the view model has nowhere to go back to, the app is left.
        if (!vm.onBack()) (context as? Activity)?.finish()
    }

    // The local-network prompt, asked while a connect waits on it.
    val localNetwork = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        vm.onLocalNetworkPermissionResult(granted)
    }
    val awaiting = vm.awaitingLocalNetworkPermission
    LaunchedEffect(awaiting) {
        if (awaiting != null) localNetwork.launch("android.permission.ACCESS_LOCAL_NETWORK")
    }

    // Wi-Fi settings opened as a join's fix; coming back picks the join up again.
    val wifiSettings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.onReturnedFromWifiSettings()
    }

    when (val screen = vm.screen) {
        Screen.Welcome -> WelcomeScreen(onContinue = vm::onWelcomeDone)
        Screen.Permissions -> PermissionsScreen(onDone = vm::onOnboardingDone)
        Screen.Connect -> {
            LaunchedEffect(Unit) { vm.startDiscovery() }
            if (vm.findingRestaurant) {
                FindingRestoScreen(onManualEntry = vm::requestManualEntry)
            } else {
                ConnectScreen(
                    recents = vm.recents,
                    discovered = vm.discovered,
                    discovering = vm.discovering,
                    canVerify = vm.canVerifyTerminals,
                    notice = vm.notice,
                    onScan = vm::openScanner,
                    onConnect = { vm.connect(it) },
                    onForget = vm::forget,
                    onDismissNotice = vm::dismissNotice,
                    versionName = BuildConfig.VERSION_NAME,
                    manualEntryRequested = vm.manualEntryRequested,
                    onManualEntryShown = vm::manualEntryShown,
                )
            }
        }
        Screen.Scan -> ScanScreen(
            onScanned = vm::onScanned,
            onBack = vm::backToConnect,
            onManualEntry = vm::requestManualEntry,
        )
        is Screen.Joining -> JoiningScreen(
            wifi = screen.wifi,
            state = vm.joinState,
            onRetry = vm::retryJoin,
            onFix = { fix ->
                val intent = when (fix) {
                    JoinFix.TurnOnWifi, JoinFix.OpenWifiSettings -> vm.wifiSettingsIntent()
                    JoinFix.AddNetworkViaSystem -> vm.addNetworkIntent(screen.wifi) ?: vm.wifiSettingsIntent()
                }
                // A phone without that settings screen leaves the failure showing.
                runCatching { wifiSettings.launch(intent) }
            },
            onCancel = vm::backToConnect,
        )
        is Screen.Session -> SessionScreen(
            terminal = screen.terminal,
            displayName = vm.sessionName ?: screen.terminal.displayName,
            onExit = vm::backToConnect,
            onLoaded = { vm.onSessionLoaded(screen.terminal) },
            onLoadFailed = { reason -> vm.onSessionLoadFailed(screen.terminal, reason) },
            keepRoute = { vm.keepRoute(screen.terminal) },
        )
        is Screen.Unreachable -> UnreachableScreen(
            terminal = screen.terminal,
            reason = screen.reason,
            onRetry = { vm.retry(screen.terminal) },
            onScanAgain = vm::openScanner,
        )
    }
}
