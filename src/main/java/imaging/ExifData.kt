package imaging

import android.media.ExifInterface
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import hardware.QuirkSet

/** Exif metadata read by [reader]. */
class ExifData(val reader: ExifInterface)

/** Finds whether JPEG metadata must be repaired. */
class JpegQuirkCheck(quirks: QuirkSet) {
    val jpegQuirk: IncorrectJpegMetadataQuirk? = quirks.get(IncorrectJpegMetadataQuirk::class.java)
}
