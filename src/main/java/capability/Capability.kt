package capability

import camera.SessionSpec
import hardware.CameraDetails
import kinds.CapabilityType

/** A feature a session can ask the camera for. */
open class Capability(private val type: CapabilityType) {
    fun type(): CapabilityType = type

    /** Whether the camera lists this feature. */
    fun isSupported(spec: SessionSpec, info: CameraDetails): Boolean = this in info.supported

    override fun toString(): String = "Capability($type)"
}
