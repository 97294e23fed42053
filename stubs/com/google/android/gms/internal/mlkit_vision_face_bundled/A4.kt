// Stand-in for the obfuscated helpers of the bundled face-detection library that the delegate calls:
// JPEG encoding of YUV frames, argument checks, logging, atomic slots and camera-support checks.
package com.google.android.gms.internal.mlkit_vision_face_bundled

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log
import atomic.AtomicSlot
import camera.CameraUse
import camera.ImageFrame
import camera.SessionSpec
import codec.EncodeFailure
import grouping.CapabilityGroup
import grouping.UseCaseKind
import hardware.CameraDetails
import java.io.ByteArrayOutputStream

/** YUV to JPEG encoding. */
object A4 {
    /**
     * Encodes [cropRect] of a YUV_420_888 [frame] to JPEG at [quality]; the pixels are not rotated,
     * since the packet carries [rotationDegrees].
     */
    fun c(frame: ImageFrame, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val width = cropRect.width()
        val height = cropRect.height()
        val out = ByteArrayOutputStream()
        try {
            val (y, u, v) = frame.planes()
            val pixels = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    val py = cropRect.top + row
                    val px = cropRect.left + col
                    val luma = y.buffer().get(py * y.rowStride + px * y.pixelStride).toInt() and 0xff
                    val cb = (u.buffer().get(py / 2 * u.rowStride + px / 2 * u.pixelStride).toInt() and 0xff) - 128
                    val cr = (v.buffer().get(py / 2 * v.rowStride + px / 2 * v.pixelStride).toInt() and 0xff) - 128
                    pixels[row * width + col] = Color.rgb(
                        (luma + 1.402 * cr).toInt().coerceIn(0, 255),
                        (luma - 0.344136 * cb - 0.714136 * cr).toInt().coerceIn(0, 255),
                        (luma + 1.772 * cb).toInt().coerceIn(0, 255),
                    )
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return out.toByteArray()
        } catch (e: RuntimeException) {
            throw EncodeFailure("Failed to encode the YUV frame", e)
        }
        throw EncodeFailure("Failed to encode the YUV frame")
    }
}

/** Argument checks. */
object M_2 {
    fun f(message: String, ok: Boolean) {
        if (!ok) throw IllegalArgumentException(message)
    }
}

/** Camera logging. */
object Z_2 {
    fun a(tag: String, message: String) {
        Log.d(tag, message)
    }

    /** The tag cut to the 23 characters a log tag may have. */
    fun j(tag: String): String = tag.take(23)

    fun h(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
}

/** Transport logging. */
object d0_2 {
    fun a(tag: String, format: String, arg: Any?) {
        Log.d("TransportRuntime.$tag", String.format(format, arg))
    }
}

object e0_2 {
    fun c(initial: Any?): AtomicSlot = AtomicSlot(initial)
}

/** Camera support checks. */
object o0_2 {
    /** Throws IllegalArgumentException when [group] has more features than the camera combines. */
    fun a(info: CameraDetails, spec: SessionSpec, group: CapabilityGroup) {
        if (group.features.size > info.maxCombined) {
            throw IllegalArgumentException("${group.features.size} features exceed the ${info.maxCombined} the camera combines")
        }
    }
}

object s4 {
    /** Whether [useCase] is a video use case. */
    fun c(useCase: CameraUse): Boolean = useCase.kind == UseCaseKind.VIDEO_CAPTURE
}
