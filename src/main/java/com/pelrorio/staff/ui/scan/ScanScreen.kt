package com.pelrorio.staff.ui.scan

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrorio.staff.R
import com.pelrorio.staff.ui.components.CornerBrackets
import com.pelrorio.staff.ui.components.SecondaryButton
import com.pelrorio.staff.ui.theme.Resto
import com.pelrorio.staff.ui.theme.RestoShape
import com.pelrorio.staff.ui.theme.RestoSize
import com.pelrorio.staff.ui.theme.RestoText
import java.util.concurrent.Executors

/** Side of the square viewfinder window framed by the corner brackets. */
private val VIEWFINDER = 260.dp

/**
 * Full-screen camera viewfinder for the QR code shown on the PC. The first code read goes to
 * [onScanned]; the bar at the top leads back, and "Enter manually" to the address sheet.
 */
@Composable
fun ScanScreen(onScanned: (String) -> Unit, onBack: () -> Unit, onManualEntry: () -> Unit) {
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
    }
    // Asked once when the screen opens; once granted, the preview below binds the camera.
    LaunchedEffect(Unit) {
        if (!granted) launcher.launch(Manifest.permission.CAMERA)
    }

    Box(Modifier.fillMaxSize().background(Resto.scannerBg)) {
        if (granted) CameraPreview(onScanned, Modifier.fillMaxSize())

        // The scrim covers everything but the viewfinder window: the bands above and below it and
        // the two sides of its row.
        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Resto.scannerScrim)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(RestoSize.touchTarget)
                            .clip(RestoShape.pill)
                            .background(Resto.onDarkFill)
                            .border(1.dp, Resto.onDarkBorder, RestoShape.pill)
                            .clickable(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_arrow_left),
                            contentDescription = "Back",
                            tint = Resto.onDark,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    Text("Scan QR code", color = Resto.onDark, style = RestoText.screenTitle)
                }
            }
            Row(Modifier.height(VIEWFINDER)) {
                Spacer(Modifier.weight(1f).fillMaxHeight().background(Resto.scannerScrim))
                CornerBrackets(Modifier.size(VIEWFINDER), color = Resto.onDark)
                Spacer(Modifier.weight(1f).fillMaxHeight().background(Resto.scannerScrim))
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Resto.scannerScrim)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = RestoSize.screenPadding, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (granted) "Point the camera at the QR code on the PC" else "Camera access is needed to scan",
                    color = Resto.onDarkMuted,
                    style = RestoText.body,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Connect Devices, at the bottom of the sidebar",
                    color = Resto.onDarkFaint,
                    style = RestoText.caption,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.weight(1f))
                // A white face would glare here, so this one takes the dark fill and border of the
                // back button.
                SecondaryButton(
                    "Enter manually",
                    onClick = onManualEntry,
                    leadingIcon = R.drawable.ic_keyboard,
                    contentColor = Resto.onDark,
                    faceColor = Resto.onDarkFill,
                    outlineColor = Resto.onDarkBorder,
                )
            }
        }
    }
}

/**
 * The back camera's preview with a [QrAnalyzer] on its own thread, bound to the screen's
 * lifecycle while composed; [CameraPreviewDisposable] releases both when it leaves.
 */
@Composable
private fun CameraPreview(onScanned: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    // The analyzer lives as long as the effect, so it calls whichever onScanned is current.
    val currentOnScanned by rememberUpdatedState(onScanned)
    AndroidView(factory = { previewView }, modifier = modifier)

    DisposableEffect(lifecycleOwner) {
        val executor = Executors.newSingleThreadExecutor()
        // The scanner's task listeners run on the main thread, so onScanned is called there.
        val analyzer = QrAnalyzer { currentOnScanned(it) }
        val provider = mutableStateOf<ProcessCameraProvider?>(null)
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The screen may have left before the provider was ready; nothing is bound then.
            if (executor.isShutdown) return@addListener
            val cameraProvider = future.get()
            provider.value = cameraProvider
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(executor, analyzer)
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
        CameraPreviewDisposable(analyzer, executor, provider)
    }
}
