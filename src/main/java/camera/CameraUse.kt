package camera

import capability.Capability
import grouping.UseCaseKind
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

/** A camera use case; a video use case is `CameraUse(UseCaseKind.VIDEO_CAPTURE)`. */
open class CameraUse(val kind: UseCaseKind)

class PreviewUse : CameraUse(UseCaseKind.PREVIEW)

class AnalysisUse : CameraUse(UseCaseKind.IMAGE_ANALYSIS)

/** Still capture in flash [mode]; a new mode waits in [pendingMode], which is also its lock. */
class CaptureUse(private val mode: Int) : CameraUse(UseCaseKind.IMAGE_CAPTURE) {
    val pendingMode = AtomicReference<Int?>(null)

    /** The mode last applied to the camera, or null before any. */
    var appliedMode: Int? = null
        private set

    fun currentMode(): Int = mode

    fun applyCurrentMode() {
        appliedMode = currentMode()
    }
}

/** A capture that failed; [code] tells the kind of failure. */
class CaptureFailure(val code: Int, message: String, cause: Throwable) : Exception(message, cause)

/** An image that holds resources until closed. */
interface ImageHandle {
    fun close()
}

/** A frame of YUV_420_888 (three planes) or JPEG (one plane) data. */
class ImageFrame(val width: Int, val height: Int, private val planes: List<Plane>) : ImageHandle {
    var closed = false
        private set

    fun planes(): List<Plane> = planes

    override fun close() {
        closed = true
    }

    class Plane(private val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int) {
        fun buffer(): ByteBuffer = buffer
    }
}

/** The use cases and required features of one camera session. */
class SessionSpec(val useCases: List<CameraUse>, val features: List<Capability>)
