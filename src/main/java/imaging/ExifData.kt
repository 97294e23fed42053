package imaging

import android.graphics.RectF
import android.media.ExifInterface
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import hardware.QuirkSet

/** Exif metadata read by [reader]. */
class ExifData(val reader: ExifInterface)

object Geometry {
    /** The rectangle (0, 0, 1, 1). */
    val unitRect = RectF(0f, 0f, 1f, 1f)
}

/** Finds whether JPEG metadata must be repaired. */
class JpegQuirkCheck(quirks: QuirkSet) {
    val jpegQuirk: IncorrectJpegMetadataQuirk? = quirks.get(IncorrectJpegMetadataQuirk::class.java)
}
