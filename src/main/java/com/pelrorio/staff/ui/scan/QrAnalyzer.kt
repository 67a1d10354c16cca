/*
 * Turns camera frames into QR text and passes the first non-blank value to onQrCode at most once.
 * analyze sends each frame to the ML Kit scanner and closes the frame when the task finishes. The
 * delivered flag is shared between analyze and the success listener, so once it is set every later
 * frame is closed at once. close releases the scanner.
 */
package com.pelrorio.staff.ui.scan

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ImageAnalysis.Analyzer que reutiliza un BarcodeScanner configurado solo
 * para barcodes de formato QR_CODE. Emite el primer raw value no vacío a
 * través del callback `onQrCode` y, mediante un `AtomicBoolean`, ignora los
 * frames siguientes.
 */
internal class QrAnalyzer(
    private val onQrCode: (String) -> Unit,
) : ImageAnalysis.Analyzer, AutoCloseable {
    private val delivered = AtomicBoolean(false)
    private val scanner: BarcodeScanner =
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        // Frames with no media image, or that arrive after a code was delivered, are closed right
        // away so CameraX can send the next frame.
        if (mediaImage == null || delivered.get()) {
            image.close()
            return
        }
        val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
        val task: Task<List<Barcode>> = scanner.process(input)
        task.addOnSuccessListener { barcodes ->
            val raw = barcodes.firstNotNullOfOrNull { it.rawValue?.takeIf { value -> value.isNotBlank() } }
            // Several frames can pass the get() check while still in flight, but only the first
            // listener to flip the flag calls onQrCode.
            if (raw != null && delivered.compareAndSet(false, true)) {
                onQrCode(raw)
            }
        }.addOnCompleteListener {
            // The frame is closed here whether the task succeeds or fails, so it stays open until
            // ML Kit has finished reading it.
            image.close()
        }
    }

    override fun close() {
        scanner.close()
    }
}
