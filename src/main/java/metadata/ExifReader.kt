package metadata

/** The platform Exif reader. */
typealias ExifReader = android.media.ExifInterface
