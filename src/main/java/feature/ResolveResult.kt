package feature

import capability.Capability
import grouping.CapabilityGroup

/** The outcome of resolving a feature group. */
sealed class ResolveResult

object NotResolved : ResolveResult()

class Resolved(val group: CapabilityGroup) : ResolveResult()

/** The use case [required] that [capability] needs and the session lacks. */
class MissingUseCase(val required: String, val capability: Capability)
