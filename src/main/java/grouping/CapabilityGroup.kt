package grouping

import capability.Capability

/** Features asked for together. */
class CapabilityGroup(val features: List<Capability>)

enum class UseCaseKind { PREVIEW, IMAGE_CAPTURE, IMAGE_ANALYSIS, VIDEO_CAPTURE }
