/*
 * Checks that a TypedDelegate built from a clip and a source acts as a ContentInfo builder. Flags
 * and a link URI set on it show up in the built holder, which answers clip, flags and source and
 * prints the wrapped platform object.
 */
package app.media

import android.content.ClipData
import android.net.Uri
import android.view.ContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentInfoTest {
    @Test
    fun buildsContentInfoThroughTheDelegate() {
        val clip = ClipData.newPlainText("label", "text")
        val builder = TypedDelegate(clip, ContentInfo.SOURCE_CLIPBOARD)
        builder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        builder.setLinkUri(Uri.parse("https://example.com/page"))
        val info = builder.build()
        assertEquals(clip, info.clip())
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags())
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source())
        // The string shows the compat wrapper around the platform ContentInfo, so toString reaches
        // the wrapped object.
        assertTrue(info.toString(), info.toString().startsWith("ContentInfoCompat{ContentInfo{"))
        assertTrue(info.toString(), info.toString().contains("linkUri=https://example.com/page"))
    }
}
