// Stand-in for ML Kit's barcode detector (a Robolectric shadow of BarcodeScanning): its decoder is
// native code built for Android devices, so BarcodeScanning.getClient(...) hands out a scanner
// whose process(InputImage) reads the media image's luminance (Y plane) and decodes a QR code in
// it for real with ZXing, completing the Task with the Barcode (its raw value), or with an empty
// list when there is no code. A closed scanner's tasks fail, as ML Kit's do. InputImage.fromMediaImage
// is stood in for too: ML Kit's own logs each call through an ML Kit context that nothing starts here.
package com.pelrorio.staff.stubs

import android.graphics.Matrix
import android.media.Image
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BarcodeScanning::class)
class ShadowBarcodeScanning {
    companion object {
        /** A scanner answering process(InputImage) and close(), the members the app calls. */
        @JvmStatic
        @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner {
            val closed = AtomicBoolean(false)
            return Proxy.newProxyInstance(BarcodeScanner::class.java.classLoader, arrayOf(BarcodeScanner::class.java)) { _, method, args ->
                when {
                    method.name == "close" -> closed.set(true)
                    method.name == "process" && args?.singleOrNull() is InputImage -> detect(args[0] as InputImage, closed.get())
                    else -> throw UnsupportedOperationException("The detector stand-in has no ${method.name}")
                }
            } as BarcodeScanner
        }

        private fun detect(image: InputImage, closed: Boolean): Task<List<Barcode>> =
            if (closed) Tasks.forException(IllegalStateException("This detector is already closed!"))
            else Tasks.forResult(listOfNotNull(decodeQr(image)?.let(::qrBarcode)))

        /** The text of the QR code in the image's luminance, or null when there is none. */
        private fun decodeQr(image: InputImage): String? {
            val media = image.mediaImage ?: return null
            // YUV_420_888's Y plane has one byte a pixel, rows rowStride apart.
            val y = media.planes[0]
            val buffer = y.buffer.duplicate().apply { rewind() }
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val rows = (bytes.size + y.rowStride - 1) / y.rowStride
            val luminance = PlanarYUVLuminanceSource(
                bytes.copyOf(y.rowStride * rows), y.rowStride, rows, 0, 0, media.width, media.height, false,
            )
            return try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance)), mapOf(DecodeHintType.TRY_HARDER to true)).text
            } catch (e: ReaderException) {
                null
            }
        }

        /** ML Kit's Barcode for a decoded QR code: its raw value and format; no geometry. */
        private fun qrBarcode(text: String): Barcode {
            val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue" -> text
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    // Bounding box and corner points (read by Barcode's constructor) and the parsed fields.
                    else -> null
                }
            } as BarcodeSource
            return Barcode(source)
        }
    }
}

@Implements(InputImage::class)
class ShadowInputImage {
    companion object {
        /** The image as it is, wrapped the way ML Kit wraps a media image. */
        @JvmStatic
        @Implementation
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = ReflectionHelpers.callConstructor(
            InputImage::class.java,
            ClassParameter.from(Image::class.java, image),
            ClassParameter.from(Int::class.javaPrimitiveType, image.width),
            ClassParameter.from(Int::class.javaPrimitiveType, image.height),
            ClassParameter.from(Int::class.javaPrimitiveType, rotationDegrees),
            ClassParameter.from(Matrix::class.java, null),
        )
    }
}
