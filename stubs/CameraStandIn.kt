// Stand-in for the phone's camera under CameraX (Robolectric shadows of ProcessCameraProvider):
// there is no camera here, so an ImageAnalysis bound through ProcessCameraProvider gets frames made
// from the PNG file named by the system property `resto.camera.png`, as ImageProxy objects whose
// android.media.Image holds the picture's luminance (YUV_420_888, neutral chroma). A frame goes to
// the app's analyzer on its own executor every FRAME_INTERVAL_MS, one at a time (the analyzer
// closes each), while the binding lifecycle is started and until the provider is unbound.
package com.pelrorio.staff.stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers

/** The system property naming the PNG the camera sees. */
const val CAMERA_PNG_PROPERTY = "resto.camera.png"

private const val FRAME_INTERVAL_MS = 100L

/** The provider comes at once: there is no CameraX to initialise. */
@Implements(ProcessCameraProvider.Companion::class)
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
        CallbackToFutureAdapter.getFuture { completer ->
            completer.set(ReflectionHelpers.getStaticField(ProcessCameraProvider::class.java, "sAppInstance"))
            "camera stand-in"
        }
}

/** Binding starts the frames for each ImageAnalysis among the use cases; unbinding stops them. */
@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera? {
        useCases.filterIsInstance<ImageAnalysis>().forEach { feed(owner, it) }
        return null
    }

    @Implementation
    fun unbindAll() = reset()

    companion object {
        private val cameras = mutableListOf<ScheduledExecutorService>()

        @JvmStatic
        @Resetter
        fun reset() = synchronized(cameras) {
            cameras.forEach { it.shutdownNow() }
            cameras.clear()
        }

        private fun feed(owner: LifecycleOwner, analysis: ImageAnalysis) {
            // ImageAnalysis.setAnalyzer keeps the analyzer and its executor in these fields.
            val analyzer = ReflectionHelpers.getField<ImageAnalysis.Analyzer?>(analysis, "mSubscribedAnalyzer") ?: return
            val executor = ReflectionHelpers.getField<Executor>(analysis, "mSubscribedAnalyzerExecutor")
            val camera = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
            val inFlight = AtomicBoolean(false)
            camera.scheduleWithFixedDelay({
                val started = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                // Like STRATEGY_KEEP_ONLY_LATEST: no new frame while the analyzer holds the last one.
                if (started && inFlight.compareAndSet(false, true)) {
                    val frame = cameraFrame { inFlight.set(false) }
                    if (frame == null) {
                        inFlight.set(false)
                    } else {
                        try {
                            executor.execute { analyzer.analyze(frame) }
                        } catch (e: RejectedExecutionException) {
                            camera.shutdown()
                        }
                    }
                }
            }, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
            synchronized(cameras) { cameras += camera }
        }
    }
}

/** The PNG named by [CAMERA_PNG_PROPERTY] as one frame, or null while it names no picture file. */
private fun cameraFrame(onClose: () -> Unit): ImageProxy? {
    val file = System.getProperty(CAMERA_PNG_PROPERTY)?.let(::File)?.takeIf { it.isFile } ?: return null
    val picture = ImageIO.read(file) ?: return null
    val width = picture.width
    val height = picture.height
    val luma = ByteBuffer.allocateDirect(width * height)
    for (y in 0 until height) {
        for (x in 0 until width) {
            val rgb = picture.getRGB(x, y)
            // BT.601 luma of the sRGB pixel.
            val r = rgb shr 16 and 0xFF
            val g = rgb shr 8 and 0xFF
            val b = rgb and 0xFF
            luma.put(((299 * r + 587 * g + 114 * b) / 1000).toByte())
        }
    }
    luma.rewind()
    val chromaWidth = (width + 1) / 2
    val chromaSize = chromaWidth * ((height + 1) / 2)
    fun neutral() = ByteBuffer.allocateDirect(chromaSize).apply { repeat(chromaSize) { put(128.toByte()) }; rewind() }
    val planes = listOf(FramePlane(luma, width), FramePlane(neutral(), chromaWidth), FramePlane(neutral(), chromaWidth))
    return Frame(FrameImage(width, height, planes), onClose)
}

/** One plane of a frame, both as android.media.Image's plane and CameraX's PlaneProxy. */
private class FramePlane(private val data: ByteBuffer, private val rowStride: Int) : Image.Plane(), ImageProxy.PlaneProxy {
    override fun getRowStride() = rowStride
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = data
}

private class FrameImage(private val frameWidth: Int, private val frameHeight: Int, val planeList: List<FramePlane>) : Image() {
    private val time = System.nanoTime()
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = frameWidth
    override fun getHeight() = frameHeight
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planeList.toTypedArray<Image.Plane>()
    override fun close() {}
}

private class Frame(private val image: FrameImage, private val onClose: () -> Unit) : ImageProxy {
    private val closed = AtomicBoolean(false)
    private var crop = Rect(0, 0, image.width, image.height)
    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = image.timestamp
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }

    override fun getCropRect() = crop
    override fun setCropRect(rect: Rect?) {
        crop = rect ?: Rect(0, 0, image.width, image.height)
    }
    override fun getFormat() = image.format
    override fun getHeight() = image.height
    override fun getWidth() = image.width
    override fun getPlanes() = image.planeList.toTypedArray<ImageProxy.PlaneProxy>()
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image = image
}
