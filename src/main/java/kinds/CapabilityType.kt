package kinds

import capability.Capability
import stabilization.StabilizationMode

enum class CapabilityType { IMAGE_FORMAT, DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, RECORDING_QUALITY }

/** Video stabilization in [mode]; equal capabilities have the same mode. */
data class StabilizationCapability(val mode: StabilizationMode) : Capability(CapabilityType.VIDEO_STABILIZATION)
