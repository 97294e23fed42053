package pipeline

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import imaging.ExifData

/** A captured frame's [data] with what is known about it. */
class FramePacket(
    val data: Any?,
    val exif: ExifData?,
    val format: Int,
    val size: Size,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val transform: Matrix,
    val captureMeta: Any?,
)

/** Work run once a frame is ready. */
fun interface FrameTask {
    fun run()
}
