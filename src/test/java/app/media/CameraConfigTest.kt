/*
 * Tests the camera configuration calls on TypedDelegate, each run under Robolectric. The calls
 * cover resolving a group of features against a camera's supported list, naming the use case that
 * a capability needs, adding a lens-facing filter, flushing a pending flash mode, and detaching
 * pending requests. Every expected value comes straight from the fixtures, so each case can be
 * traced by hand.
 */
package app.media

import camera.AnalysisUse
import camera.CameraUse
import camera.CaptureUse
import camera.PreviewUse
import camera.SessionSpec
import capability.Capability
import feature.NotResolved
import feature.Resolved
import grouping.UseCaseKind
import hardware.CameraDetails
import hardware.LensFacingFilter
import holders.ListenerRegistry
import kinds.CapabilityType
import kinds.StabilizationCapability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stabilization.StabilizationMode
import support.PendingRequest

@RunWith(RobolectricTestRunner::class)
class CameraConfigTest {
    private val format = Capability(CapabilityType.IMAGE_FORMAT)
    private val fps = Capability(CapabilityType.FPS_RANGE)
    private val otherFps = Capability(CapabilityType.FPS_RANGE)
    /**
     * Support means membership in this list. Plain Capability keeps identity equality, so a fresh
     * instance never matches. StabilizationCapability is a data class, so any capability with mode
     * ON matches.
     */
    private val camera = TypedDelegate(40, CameraDetails(listOf(format, fps, otherFps, StabilizationCapability(StabilizationMode.ON)), 2))

    /**
     * The session has no use cases, and the candidates are passed in the order given.
     */
    private fun resolve(spec: List<Capability>, vararg candidates: Capability) =
        camera.resolve(SessionSpec(emptyList(), spec), arrayListOf(*candidates), 0, emptyList())

    @Test
    fun resolvesTheFirstSupportedCombinationInOrder() {
        val stabilization = StabilizationCapability(StabilizationMode.ON)
        // The required stabilization comes first, then only the first supported candidate. Here
        // that is format, and fps is left out.
        assertEquals(listOf(stabilization, format), (resolve(listOf(stabilization), format, fps) as Resolved).group.features)
        assertEquals(listOf(fps), (resolve(emptyList(), fps, otherFps) as Resolved).group.features)
        // The fresh DYNAMIC_RANGE capability is not in the list, so it is skipped and fps is
        // picked.
        assertEquals(listOf(fps), (resolve(emptyList(), Capability(CapabilityType.DYNAMIC_RANGE), fps) as Resolved).group.features)
        // The camera lists no PREVIEW stabilization, so the result is NotResolved even with no
        // candidates.
        assertSame(NotResolved, resolve(listOf(StabilizationCapability(StabilizationMode.PREVIEW))))
    }

    @Test
    fun namesTheUseCaseACapabilityNeeds() {
        fun missing(capability: Capability, vararg useCases: CameraUse) = TypedDelegate.findMissingUseCase(capability, useCases.toList())?.required
        val video = CameraUse(UseCaseKind.VIDEO_CAPTURE)
        // fps needs PREVIEW, VIDEO_CAPTURE or IMAGE_ANALYSIS, and a capture-only session has none
        // of them.
        assertEquals("PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS", missing(fps, CaptureUse(0)))
        assertNull(missing(fps, AnalysisUse()))
        assertEquals("IMAGE_CAPTURE", missing(format, PreviewUse()))
        assertNull(missing(format, CaptureUse(0)))
        assertEquals("PREVIEW or VIDEO_CAPTURE", missing(Capability(CapabilityType.DYNAMIC_RANGE), AnalysisUse()))
        assertNull(missing(Capability(CapabilityType.DYNAMIC_RANGE), video))
        // ON stabilization needs VIDEO_CAPTURE. PREVIEW and OFF modes report nothing missing, even
        // with only analysis or with no use cases.
        assertEquals("VIDEO_CAPTURE", missing(StabilizationCapability(StabilizationMode.ON), PreviewUse()))
        assertNull(missing(StabilizationCapability(StabilizationMode.PREVIEW), AnalysisUse()))
        assertNull(missing(StabilizationCapability(StabilizationMode.OFF)))
        // RECORDING_QUALITY, like ON stabilization, needs VIDEO_CAPTURE alone.
        assertEquals("VIDEO_CAPTURE", missing(Capability(CapabilityType.RECORDING_QUALITY), PreviewUse()))
    }

    @Test
    fun lensFacingIsAddedAsAFilterUnlessInvalid() {
        val filters = TypedDelegate(12)
        filters.requireLensFacing(1)
        // After one valid call, the filter set holds exactly one filter, for facing 1.
        assertEquals(listOf(1), (filters.value as Set<*>).map { (it as LensFacingFilter).lensFacing })
        // A negative lens facing throws instead of adding a filter.
        val error = assertThrows(IllegalArgumentException::class.java) { filters.requireLensFacing(-1) }
        assertEquals("The specified lens facing is invalid.", error.message)
    }

    @Test
    fun pendingFlashModeIsAppliedOnlyWhenItDiffers() {
        // The current mode is 2. A pending 2 is cleared without applying anything. A pending 1 is
        // cleared and applies the current mode 2, not the pending value.
        val capture = CaptureUse(2)
        capture.pendingMode.set(2)
        TypedDelegate(40, capture).flushPendingMode()
        assertNull(capture.pendingMode.get())
        assertNull(capture.appliedMode)
        capture.pendingMode.set(1)
        TypedDelegate(40, capture).flushPendingMode()
        assertNull(capture.pendingMode.get())
        assertEquals(2, capture.appliedMode)
    }

    @Test
    fun detachKeepsOnlyRetainedRequests() {
        val registry = ListenerRegistry()
        val retained = PendingRequest(true)
        val released = PendingRequest(false)
        registry.listeners.addAll(listOf(retained, released))
        // Detaching a retained request leaves it registered, while a non-retained one is removed.
        TypedDelegate(40, registry).detach(retained)
        TypedDelegate(40, registry).detach(released)
        assertEquals(listOf<Any?>(retained), registry.listeners)
    }
}
