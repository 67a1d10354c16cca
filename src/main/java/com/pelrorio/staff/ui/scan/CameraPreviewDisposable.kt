package com.pelrorio.staff.ui.scan

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

/**
 * Cierre del DisposableEffect de la vista de cámara: libera la cámara, el analizador y el executor.
 */
internal class CameraPreviewDisposable(
    private val analyzer: QrAnalyzer,
    private val executor: ExecutorService,
    private val providerDelegate: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Unbinding first stops new frames reaching the analyzer before its scanner is closed. The
        // provider is null if it was never obtained.
        providerDelegate.value?.unbindAll()
        analyzer.close()
        executor.shutdown()
    }
}
