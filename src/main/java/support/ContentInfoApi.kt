package support

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

/** Calls on the platform ContentInfo.Builder. */
object ContentInfoApi {
    fun newBuilder(clip: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip, source)

    fun setLinkUri(builder: ContentInfo.Builder, linkUri: Uri?) {
        builder.setLinkUri(linkUri)
    }

    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }
}

/** Where an object is in its creation. */
enum class CreationState { PENDING, CREATING, CREATED }

/** A request that may be detached from its registry unless [retained]. */
class PendingRequest(val retained: Boolean)

/** Marks a delegate that tracks creation state. */
class Sequencer
