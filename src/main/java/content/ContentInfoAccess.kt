package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

/** Read access to a ContentInfo. */
interface ContentInfoAccess {
    fun clip(): ClipData
    fun flags(): Int
    fun source(): Int
    fun wrapped(): ContentInfo
}

/** Access to a ContentInfo builder. */
interface ContentInfoBuilderAccess {
    fun build(): ContentInfoHolder
    fun setLinkUri(linkUri: Uri?)
    fun setFlags(flags: Int)
    fun setExtras(bundle: Bundle?)
}

/** A built ContentInfo, answered through [access]. */
class ContentInfoHolder(private val access: ContentInfoAccess) {
    fun clip(): ClipData = access.clip()
    fun flags(): Int = access.flags()
    fun source(): Int = access.source()
    override fun toString(): String = access.toString()
}
