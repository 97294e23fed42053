/*
 * Tests the frame processing that TypedDelegate performs, both when built from a QuirkSet and when
 * wrapping image handles. A YUV frame becomes a JPEG of its crop, with the size, crop rect and
 * transform rebased to it. JPEG bytes are copied, and they are trimmed only when the metadata
 * quirk is present. Every input frame must be closed whether processing returns or throws, and the
 * frame callbacks close handles or run tasks depending on the outcome.
 */
package app.media

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.ImageFrame
import camera.ImageHandle
import hardware.QuirkSet
import imaging.ExifData
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipeline.FramePacket
import pipeline.FrameTask
import processing.CaptureInput

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * An Exif reader built over no bytes; processJpeg passes it unless a case gives null.
     */
    private val exif = ExifData(ExifInterface(ByteArray(0).inputStream()))

    /**
     * Each byte is its index times 7, truncated to a byte, so the planes are not blank.
     */
    private fun plane(size: Int, rowStride: Int, pixelStride: Int) =
        ImageFrame.Plane(ByteBuffer.wrap(ByteArray(size) { (it * 7).toByte() }), rowStride, pixelStride)

    private fun packet(frame: ImageFrame, format: Int, exif: ExifData?, crop: Rect = Rect(0, 0, 16, 12)) =
        FramePacket(frame, exif, format, Size(16, 12), crop, 90, Matrix(), "meta")

    /**
     * Wraps the bytes as a single plane and returns the output packet's data. The finally block
     * checks that the frame was closed even when processing throws.
     */
    private fun processJpeg(bytes: ByteArray, quirks: List<Any>, format: Int = ImageFormat.JPEG, exif: ExifData? = this.exif): ByteArray {
        val frame = ImageFrame(16, 12, listOf(ImageFrame.Plane(ByteBuffer.wrap(bytes), 0, 0)))
        try {
            return (TypedDelegate(QuirkSet(quirks)).process(CaptureInput(packet(frame, format, exif), 90)) as FramePacket).data as ByteArray
        } finally {
            assertTrue(frame.closed)
        }
    }

    @Test
    fun yuvFrameIsEncodedToJpegOfTheCrop() {
        // The luma plane is 16 by 12 at one byte per pixel. The two chroma planes have half the
        // rows and pixel stride 2.
        val frame = ImageFrame(16, 12, listOf(plane(16 * 12, 16, 1), plane(16 * 6, 16, 2), plane(16 * 6, 16, 2)))
        // The crop spans x 4 to 12 and y 2 to 10, so the output is 8 by 8 with its crop moved to
        // the origin.
        val crop = Rect(4, 2, 12, 10)
        val out = TypedDelegate(QuirkSet(emptyList())).process(CaptureInput(packet(frame, ImageFormat.YUV_420_888, null, crop), 90)) as FramePacket
        assertTrue(frame.closed)
        assertEquals(ImageFormat.JPEG, out.format)
        assertEquals(Size(8, 8), out.size)
        assertEquals(Rect(0, 0, 8, 8), out.cropRect)
        assertEquals(90, out.rotationDegrees)
        assertEquals("meta", out.captureMeta)
        assertNotNull(out.exif)
        val values = FloatArray(9).also { out.transform.getValues(it) }
        // The transform is shifted by the negated crop origin, -4 and -2.
        assertEquals(-4f, values[Matrix.MTRANS_X])
        assertEquals(-2f, values[Matrix.MTRANS_Y])
        val bytes = out.data as ByteArray
        // Decoding the bytes proves they form a real 8 by 8 image.
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(8, decoded.width)
        assertEquals(8, decoded.height)
    }

    @Test
    fun jpegFramesAreCopiedAndRepairedWithTheQuirk() {
        val ff = 0xFF.toByte()
        val wellFormed = byteArrayOf(ff, 0xD8.toByte(), ff, 0xE0.toByte(), 0, 4, 1, 2, ff, 0xDA.toByte(), 0, 2, 9, ff, 0xD9.toByte())
        val broken = byteArrayOf(0, 0, 5, 6, ff, 0xD8.toByte(), 7, 8)
        val quirk = listOf(IncorrectJpegMetadataQuirk())
        // With no quirk, JPEG_R bytes come back unchanged even when malformed.
        assertArrayEquals(broken, processJpeg(broken, emptyList(), ImageFormat.JPEG_R))
        assertArrayEquals(wellFormed, processJpeg(wellFormed, quirk))
        // With the quirk, the four bytes before the first 0xFF, 0xD8 pair are dropped.
        assertArrayEquals(byteArrayOf(ff, 0xD8.toByte(), 7, 8), processJpeg(broken, quirk))
        // Input without that pair comes back whole.
        val noStart = byteArrayOf(0, 0, 5, ff)
        assertArrayEquals(noStart, processJpeg(noStart, quirk))
        // A null Exif makes processing throw NullPointerException.
        assertThrows(NullPointerException::class.java) { processJpeg(wellFormed, emptyList(), exif = null) }
        // Format 17 is rejected with IllegalArgumentException, and the frame is still closed.
        assertThrows(IllegalArgumentException::class.java) { processJpeg(wellFormed, emptyList(), 17) }
    }

    @Test
    fun frameCallbacksCloseOnFailureAndRunTasksOnSuccess() {
        val frame = ImageFrame(1, 1, emptyList())
        // This callback leaves the frame open on success and closes it on failure.
        TypedDelegate(13, frame).onSuccess(null)
        assertFalse(frame.closed)
        TypedDelegate(13, frame).onFailure(RuntimeException())
        assertTrue(frame.closed)
        var closed = 0
        val handle = object : ImageHandle {
            override fun close() { closed++ }
        }
        // Across one success and one failure, the handle is closed exactly once.
        TypedDelegate(14, handle).onSuccess(null)
        TypedDelegate(14, handle).onFailure(RuntimeException())
        var ran = 0
        // A wrapped FrameTask runs once on success.
        TypedDelegate(40, FrameTask { ran++ }).onSuccess(null)
        assertEquals(listOf(1, 1), listOf(closed, ran))
    }
}
