// Stand-in for the camera library's quirk of the same name: a marker that a device writes broken
// JPEG metadata.
package androidx.camera.core.internal.compat.quirk

/** Present in a QuirkSet when the device's JPEG headers need repair. */
class IncorrectJpegMetadataQuirk
