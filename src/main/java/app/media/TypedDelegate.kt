/*
 * Holds one wrapped object in value and uses the integer kind to decide which role it plays: a
 * content-info builder or result, an event-store job, an instance provider, an HTTP batch sender,
 * a capture-frame processor, a camera feature resolver or an atomic state holder. Most members
 * cast value to the type their role expects without checking kind, so a delegate works only for
 * the calls that match what it was built with; any other call fails with ClassCastException. Only
 * the constructors, perform, get, onFailure, onSuccess and toString branch on kind. Delegates can
 * also nest: kind 26's get reads a SchemaHelper from another TypedDelegate held in value.
 */
package app.media

import access.CameraAccessFailure
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.view.inputmethod.InputContentInfo
import atomic.AtomicSlot
import backend.BackendContext
import camera.AnalysisUse
import camera.CameraUse
import camera.CaptureFailure
import camera.CaptureUse
import camera.ImageFrame
import camera.ImageHandle
import camera.PreviewUse
import camera.SessionSpec
import capability.Capability
import clocks.Ticker
import codec.EncodeFailure
import com.google.android.gms.internal.mlkit_vision_face_bundled.A4
import com.google.android.gms.internal.mlkit_vision_face_bundled.M_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.Z_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.d0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.e0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.o0_2
import com.google.android.gms.internal.mlkit_vision_face_bundled.s4
import concurrent.LockState
import content.ContentInfoAccess
import content.ContentInfoBuilderAccess
import content.ContentInfoHolder
import di.InstanceFactory
import encoding.EncodingFailure
import eventstore.ContextRowMapper
import eventstore.SchemaHelper
import eventstore.SqlEventStore
import eventstore.StoreSettings
import feature.MissingUseCase
import feature.NotResolved
import feature.ResolveResult
import feature.Resolved
import flow.StateHolder
import flow.StateHolders
import flowsymbols.FlowSymbols
import future.ResultCallback
import grouping.CapabilityGroup
import grouping.UseCaseKind
import guard.GuardedWork
import hardware.CameraDetails
import hardware.LensFacingFilter
import hardware.QuirkSet
import holders.ContextHolder
import holders.ListenerRegistry
import imaging.ExifData
import imaging.JpegQuirkCheck
import inject.InstanceSource
import json.EncoderConfig
import json.JsonWriterEncoder
import kinds.CapabilityType
import kinds.StabilizationCapability
import kotlinx.coroutines.flow.Flow
import payload.BatchedRequest
import payload.LogResponse
import pipeline.FramePacket
import pipeline.FrameTask
import processing.CaptureInput
import runtime.ContextFactory
import scheduling.StartupRescheduler
import stabilization.StabilizationMode
import store.ClosedState
import store.EmptyState
import store.ErrorState
import store.StoreState
import store.ValueState
import store.ValueStore
import support.ContentInfoApi
import support.CreationState
import support.PendingRequest
import support.Sequencer
import timing.TimeSource
import transport.HttpBackend
import transport.SendResult
import transport.ValueTriple

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Shared implementation whose behaviour is chosen by [kind]; [value] holds the wrapped object. */
class TypedDelegate : ContentInfoAccess, ContentInfoBuilderAccess, ResultCallback<Any?>, GuardedWork<Any?>, InstanceSource<Any?>, ValueStore<Any?> {
    /**
     * Fixed at construction; the branching methods compare it with literal values, and any value
     * they do not list falls to their else branch.
     */
    val kind: Int
    /**
     * Mutable and untyped; each role method casts it to the one type that role needs.
     */
    var value: Any?

    constructor(kind: Int, value: Any?) {
        // Stores both arguments as given; nothing checks that value suits kind.
        this.kind = kind
        this.value = value
    }

    /**
     * Picks a default value for a few kinds so callers need not build one: kind 19 gets
     * AtomicInteger(0), kind 24 gets null, and any unlisted kind, such as 3, gets an empty list.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.value = when (kind) {
            4 -> LockState()
            12 -> LinkedHashSet<Any?>()
            19 -> AtomicInteger(0)
            20 -> StateHolders.create(EmptyState)
            24 -> null
            else -> emptyList<Any?>()
        }
    }

    /**
     * startCreating and markCreated cast value to AtomicSlot and move it from PENDING to CREATING
     * and then to CREATED.
     */
    constructor(concurrentSequencer: Sequencer) {
        this.kind = 1
        this.value = e0_2.c(CreationState.PENDING)
    }

    constructor(flag: Boolean) { kind = 28; value = AtomicBoolean(flag) }
    /**
     * copyJpeg reads jpegQuirk from this JpegQuirkCheck to decide whether to trim leading bytes.
     */
    constructor(quirks: QuirkSet) { kind = 25; value = JpegQuirkCheck(quirks) }
    /**
     * setFlags, setLinkUri, setExtras and build cast value to ContentInfo.Builder, so only a
     * delegate made this way supports them.
     */
    constructor(data: ClipData, source: Int) { kind = 6; value = ContentInfoApi.newBuilder(data, source) }
    /**
     * clip, flags, source, wrapped and toString read this ContentInfo.
     */
    constructor(info: ContentInfo) { kind = 7; value = info }
    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
        kind = 11
        // InputContentInfo exists only from API 25 (N_MR1); older devices keep the three arguments
        // in a ValueTriple instead.
        value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            InputContentInfo(contentUri, description, linkUri)
        } else {
            ValueTriple(contentUri, description, linkUri, 2)
        }
    }

    override fun clip(): ClipData = (value as ContentInfo).clip

    @Suppress("UNCHECKED_CAST")
    override suspend fun update(transform: suspend (Any?) -> Any?): Any? =
        (value as ValueStore<Any?>).update(transform)

    /**
     * The finished ContentInfo goes into a new kind-7 delegate, which is the form whose clip,
     * flags, source and toString accept it.
     */
    override fun build(): ContentInfoHolder = ContentInfoHolder(TypedDelegate((value as ContentInfo.Builder).build()))

    override fun flags(): Int = (value as ContentInfo).flags
    override fun wrapped(): ContentInfo = value as ContentInfo
    override fun setLinkUri(linkUri: Uri?) { ContentInfoApi.setLinkUri(value as ContentInfo.Builder, linkUri) }
    override fun source(): Int = (value as ContentInfo).source

    /**
     * Kind 22 treats value as an SqlEventStore and prunes old rows; every other kind treats it as
     * a StartupRescheduler.
     */
    override fun perform(): Any? {
        when (kind) {
            // Deletes events older than the configured maximum age.
            22 -> {
                val store = value as SqlEventStore
                // Example: a clock reading of 10,000 and a maxAgeMillis of 3,000 give a cutoff of
                // 7,000, so rows stamped 6,999 are deleted and rows stamped 7,000 are kept.
                val cutoff: Long = store.clock.now() - store.settings.maxAgeMillis
                val database: SQLiteDatabase = store.database()
                // The transaction is marked successful only after delete returns; if delete
                // throws, endTransaction in the finally block rolls it back and the exception
                // propagates.
                database.beginTransaction()
                try {
                    val count: Int = database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
                    database.setTransactionSuccessful()
                    // The number of deleted rows becomes the Any? result.
                    return count
                } finally {
                    database.endTransaction()
                }
            }
            // Reschedules every backend context that still has pending events.
            else -> {
                val rescheduler = value as StartupRescheduler
                val database: SQLiteDatabase = (rescheduler.store as SqlEventStore).database()
                database.beginTransaction()
                // The join drops contexts that have no events, and distinct lists a context with
                // many events only once.
                val list: List<BackendContext> = try {
                    val contexts = SqlEventStore.readAll(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>(),
                        ),
                        ContextRowMapper.instance,
                    )
                    database.setTransactionSuccessful()
                    contexts
                } finally {
                    // The transaction ends before any scheduling starts, so scheduler calls do not
                    // run inside it.
                    database.endTransaction()
                }
                // Each context is scheduled with the same arguments, 1 and false.
                for (context in list) rescheduler.scheduler.schedule(context, 1, false)
                return null
            }
        }
    }

    /**
     * Provider role: every call builds new objects and caches nothing. Kind 18 makes a
     * ContextFactory, kind 26 an SqlEventStore, and any other kind a SchemaHelper.
     */
    override fun get(): Any? {
        when (kind) {
            18 -> {
                val context = (value as ContextHolder).context
                // Both helpers are constructed with 8, as in the kind 26 branch.
                val timeSource = TimeSource(8)
                val ticker = Ticker(8)
                return ContextFactory(context, timeSource, ticker)
            }
            26 -> {
                val timeSource = TimeSource(8)
                val ticker = Ticker(8)
                // Here value must itself be a TypedDelegate whose get returns a SchemaHelper,
                // which is what the else branch of this method produces.
                val helper = (value as TypedDelegate).get() as SchemaHelper
                val settings = StoreSettings.defaults
                return SqlEventStore(timeSource, ticker, settings, helper)
            }
            else -> {
                // The factory must yield a Context; anything else fails the cast.
                val context = (value as InstanceFactory<*>).get() as Context
                return SchemaHelper(4, context, "com.google.android.datatransport.events")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun data(): Flow<Any?> = (value as ValueStore<Any?>).data()

    override fun setFlags(flags: Int) { ContentInfoApi.setFlags(value as ContentInfo.Builder, flags) }

    @Throws(IOException::class)
    fun send(request: ValueTriple): SendResult {
        val backend = value as HttpBackend
        // The ValueTriple carries the target URL in first, the BatchedRequest in second and an
        // optional key in third.
        val url = request.first as URL
        d0_2.a("CctTransportBackend", "Making request to: %s", url)
        val connection = url.openConnection() as HttpURLConnection
        // Connecting may take up to 30 s; the read timeout comes from the backend.
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeoutMillis
        connection.doOutput = true
        // Redirects are not followed here; 301, 302 and 307 reach the check below and go back to
        // the caller with their Location.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is sent only when third is non-null.
        val apiKey = request.third as String?
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Both use blocks close the gzip stream before the response is read, which writes the
            // gzip trailer; without that the body would end as truncated gzip.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val batch = request.second as BatchedRequest
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = backend.encoder.value as EncoderConfig
                    val encoder = JsonWriterEncoder(writer, config.typeEncoders, config.valueEncoders, config.defaultEncoder, config.skipNulls)
                    encoder.encode(batch)
                    encoder.finish()
                    // The BufferedWriter is never closed, so this flush is what pushes buffered
                    // JSON into the gzip stream before it closes.
                    encoder.writer.flush()
                }
            }
        } catch (e: EncodingFailure) {
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            // An encoding failure becomes a 400 without any reply from the server.
            return SendResult(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        } catch (e: IOException) {
            // Connection and host-lookup failures become 500; any other IOException while writing
            // becomes 400.
            if (e is ConnectException || e is UnknownHostException) {
                Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't open connection, returning with 500", e)
                return SendResult(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
            }
            Log.e("TransportRuntime." + "CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return SendResult(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        }
        // Reading the status code is outside the try, so an IOException here propagates to the
        // caller, as the Throws annotation allows.
        val responseCode = connection.responseCode
        Log.i("TransportRuntime." + "CctTransportBackend", LogText.join(responseCode, "Status Code: "))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Type: " + connection.getHeaderField("Content-Type"))
        Log.i("TransportRuntime." + "CctTransportBackend", "Content-Encoding: " + connection.getHeaderField("Content-Encoding"))
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return SendResult(responseCode, URL(location), 0L)
        }
        // Any other non-200 status returns with no URL and a wait of 0.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            return SendResult(responseCode, null, 0L)
        }
        connection.inputStream.use { inputStream ->
            val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream)
            } else {
                inputStream
            }
            stream.use {
                // Only nextRequestWaitMillis is kept from the parsed body.
                val nextRequestWaitMillis = LogResponse.parse(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                return SendResult(responseCode, null, nextRequestWaitMillis)
            }
        }
    }

    @Throws(Exception::class)
    fun process(input: Any?): Any? {
        val request = input as CaptureInput
        val packet = request.packet
        try {
            val format: Int = packet.format
            // YUV_420_888 is encoded through the YUV-to-JPEG path; JPEG and JPEG_R are copied as
            // already-encoded bytes, and any other format throws.
            return if (format == ImageFormat.YUV_420_888) {
                encodeYuv(request)
            } else {
                if (format != ImageFormat.JPEG && format != ImageFormat.JPEG_R) {
                    throw IllegalArgumentException("Unexpected format: $format")
                }
                copyJpeg(request, format)
            }
        } finally {
            (packet.data as ImageFrame).close()
        }
    }

    suspend fun startCreating() {
        // Fails with NullPointerException unless the slot is PENDING, so a second call after
        // success also throws.
        if (!(value as AtomicSlot).compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
            throw NullPointerException()
        }
    }

    fun currentState(): StoreState = (value as StateHolder).current() as StoreState

    /**
     * Searches subsets of candidates from index onward, taking each candidate before leaving it
     * out, and returns the first set that resolves. Example with candidates [a, b]: it tries
     * chosen {a, b}, then {a}, then {b}, then {}. Up to 2^n sets are checked, and recursion depth
     * equals the number of candidates.
     */
    fun resolve(spec: SessionSpec, candidates: ArrayList<Capability>, index: Int, chosen: List<Capability>): ResolveResult {
        if (index >= candidates.size) {
            // The features already in the spec are always part of the set being tested.
            val features = spec.features + chosen
            Z_2.a(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + spec.useCases,
            )
            val types = features.map { it.type() }
            // Two features of the same type cannot be combined.
            for (type in types.distinct()) {
                // Example: two features whose type is FPS_RANGE make the whole set unresolvable.
                val sameType = features.filter { it.type() == type }
                if (sameType.size > 1) {
                    return NotResolved
                }
            }
            val info = value as CameraDetails
            val group = CapabilityGroup(features)
            for (feature in features) {
                // Checking stops at the first feature that the spec and camera details do not
                // support.
                if (!feature.isSupported(spec, info)) {
                    Z_2.a("CameraInfoInternal", feature.toString() + " is not supported.")
                    return NotResolved
                }
            }
            try {
                o0_2.a(info, spec, group)
            } catch (e: Exception) {
                // Only IllegalArgumentException and CameraAccessFailure count as an unsupported
                // combination; any other exception propagates out of resolve.
                if (e !is IllegalArgumentException && e !is CameraAccessFailure) throw e
                val tag = Z_2.j("CameraInfoInternal")
                if (Z_2.h(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return NotResolved
            }
            // A new CapabilityGroup is built from the same features for the result.
            return Resolved(CapabilityGroup(features))
        }
        val next = index + 1
        // Earlier candidates get priority because the branch that includes candidates[index] is
        // tried first.
        val withCandidate = resolve(spec, candidates, next, chosen + candidates[index])
        if (withCandidate is Resolved) {
            return withCandidate
        }
        return resolve(spec, candidates, next, chosen)
    }

    /**
     * Kinds 13 and 14 close the frame or handle they hold; other kinds do nothing on failure.
     */
    override fun onFailure(exception: Throwable) {
        when (kind) {
            13 -> (value as ImageFrame).close()
            14 -> (value as ImageHandle).close()
        }
    }

    /**
     * Kinds 13 and 14 ignore success; any other kind runs its FrameTask.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            13, 14 -> return
            else -> (value as FrameTask).run()
        }
    }

    private fun ignoreFailure(error: Throwable) {}

    fun detach(request: PendingRequest) {
        // Retained requests stay registered; others are removed while holding the listeners list's
        // monitor.
        if (!request.retained) {
            val listeners = (value as ListenerRegistry).listeners
            synchronized(listeners) {
                listeners.remove(request)
            }
        }
    }

    /**
     * With a quirk present, the copy is trimmed to begin at a start-of-image marker when one is
     * found; otherwise the whole plane buffer is copied unchanged.
     */
    fun copyJpeg(input: CaptureInput, format: Int): FramePacket {
        val packet = input.packet
        val quirkCheck = value as JpegQuirkCheck
        val frame = packet.data as ImageFrame
        val quirk = quirkCheck.jpegQuirk
        var soiIndex = 0
        var bytes: ByteArray
        if (quirk != null) {
            val buffer: ByteBuffer = frame.planes()[0].buffer()
            // The array is sized by capacity, and rewind moves the position to 0 so the copy
            // starts at the first byte.
            val capacity: Int = buffer.capacity()
            bytes = ByteArray(capacity)
            (buffer as Buffer).rewind()
            buffer.get(bytes)
            // Both scans start at offset 2, past the first two bytes of the buffer.
            var searchIndex = 2
            var markerIndex = 2
            // Walk the JPEG segments up to start of scan; if the header is broken, look for a start-of-image marker instead.
            while (true) {
                // A segment needs four bytes, its two marker bytes and a two-byte length, and its
                // first byte must read -1 as a signed byte.
                if (markerIndex + 4 <= capacity && bytes[markerIndex].toInt() == -1) {
                    // On the start-of-scan marker the walk stops and goes to the copy below with
                    // soiIndex still 0, so the array is kept from its start.
                    if (bytes[markerIndex + 1].toInt() != -38) {
                        // Masking each byte with 0xff gives 0 to 255, and the big-endian length
                        // counts itself but not the marker. Example: length bytes 0x00, 0x10 give
                        // 16, so markerIndex moves by 18.
                        markerIndex += (((bytes[markerIndex + 2].toInt() and 0xff) shl 8) or (bytes[markerIndex + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    // Scans byte pairs forward for the start-of-image marker; soiIndex becomes -1
                    // when the pair cannot fit before capacity.
                    while (true) {
                        val nextIndex = searchIndex + 1
                        if (nextIndex >= capacity) {
                            soiIndex = -1
                            break
                        }
                        if (bytes[searchIndex].toInt() == -1 && bytes[nextIndex].toInt() == -40) {
                            soiIndex = searchIndex
                            break
                        }
                        searchIndex = nextIndex
                    }
                    // When no marker is found, bytes stays the full copy.
                    if (soiIndex == -1) {
                        break
                    }
                }
                // Example: a marker found at 5 with a buffer limit of 1,000 keeps bytes 5 to 999,
                // which is 995 bytes.
                bytes = Arrays.copyOfRange(bytes, soiIndex, buffer.limit())
                break
            }
        } else {
            val buffer: ByteBuffer = frame.planes()[0].buffer()
            bytes = ByteArray(buffer.capacity())
            (buffer as Buffer).rewind()
            buffer.get(bytes)
        }
        val exif = packet.exif
        // A packet with no Exif fails here with NullPointerException; size, crop, rotation,
        // transform and capture metadata pass through unchanged.
        Objects.requireNonNull(exif)
        return FramePacket(bytes, exif, format, packet.size, packet.cropRect, packet.rotationDegrees, packet.transform, packet.captureMeta)
    }

    override fun setExtras(bundle: Bundle?) { ContentInfoApi.setExtras(value as ContentInfo.Builder, bundle) }

    fun markCreated() {
        val slot = value as AtomicSlot
        // The slot is set to CREATED before the previous state is checked, so it stays CREATED
        // even when this throws because the state was not CREATING.
        if (AtomicSlot.updater.getAndSet(slot, CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * Only kind 7 prints its ContentInfo; other kinds use the default object text.
     */
    override fun toString(): String = when (kind) {
        7 -> "ContentInfoCompat{${(value as ContentInfo)}}"
        else -> super.toString()
    }

    /**
     * Filters go into a LinkedHashSet, which keeps them in insertion order.
     */
    fun requireLensFacing(lensFacing: Int) {
        M_2.f("The specified lens facing is invalid.", lensFacing != -1)
        @Suppress("UNCHECKED_CAST")
        (value as LinkedHashSet<Any?>).add(LensFacingFilter(lensFacing))
    }

    /**
     * Lock-free merge that retries until its compare-and-set wins. Error and empty states take any
     * new state, a ValueState is replaced only by a strictly higher version, and a ClosedState is
     * never replaced. Example: current version 3 with new version 5 is replaced; new version 3 is
     * kept.
     */
    fun updateState(newState: StoreState) {
        val holder = value as StateHolder
        var current: Any?
        var next: Any?
        do {
            current = holder.current()
            val currentState = current as StoreState
            next = when (currentState) {
                is ErrorState, EmptyState -> newState
                is ValueState -> if (newState.version > currentState.version) newState else currentState
                is ClosedState -> currentState
            }
            val nullMarker = FlowSymbols.NULL
            // Null on either side is replaced by FlowSymbols.NULL before the compare-and-set.
            if (current == null) {
                current = nullMarker
            }
            if (next == null) {
                next = nullMarker
            }
        } while (!holder.compareAndSet(current, next))
    }

    fun flushPendingMode() {
        val capture = value as CaptureUse
        // Taking the pending mode and comparing it happen under one lock on pendingMode; setting
        // it to null makes a repeat call do nothing until a new mode is pending.
        synchronized(capture.pendingMode) {
            val pending = capture.pendingMode.getAndSet(null)
            if (pending != null) {
                if (pending != capture.currentMode()) {
                    capture.applyCurrentMode()
                }
                return
            }
        }
    }

    companion object {

        @JvmStatic
        fun findMissingUseCase(capability: Capability, useCases: List<CameraUse>): MissingUseCase? {
            val hasCapture = useCases.any { it is CaptureUse }
            val hasPreviewOrVideo = useCases.any { it is PreviewUse || s4.c(it) }
            val hasStreaming = useCases.any { it is PreviewUse || it is AnalysisUse || s4.c(it) }
            // Set only by the s4.c test, which also counts toward the two flags above.
            val hasVideo = useCases.any { s4.c(it) }
            val required: String? = when (capability.type()) {
                CapabilityType.IMAGE_FORMAT ->
                    if (hasCapture) null else UseCaseKind.IMAGE_CAPTURE.toString()
                CapabilityType.DYNAMIC_RANGE ->
                    if (hasPreviewOrVideo) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE}"
                CapabilityType.FPS_RANGE ->
                    if (hasStreaming) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                // PREVIEW mode needs a streaming use case, ON needs one that passes the s4.c test,
                // and any other mode needs nothing.
                CapabilityType.VIDEO_STABILIZATION -> when ((capability as StabilizationCapability).mode) {
                    StabilizationMode.PREVIEW ->
                        if (hasStreaming) null else "${UseCaseKind.PREVIEW} or ${UseCaseKind.VIDEO_CAPTURE} or ${UseCaseKind.IMAGE_ANALYSIS}"
                    StabilizationMode.ON ->
                        if (hasVideo) null else UseCaseKind.VIDEO_CAPTURE.toString()
                    else -> null
                }
                CapabilityType.RECORDING_QUALITY ->
                    if (hasVideo) null else UseCaseKind.VIDEO_CAPTURE.toString()
            }
            return if (required != null) MissingUseCase(required, capability) else null
        }

        @JvmStatic
        @Throws(CaptureFailure::class)
        fun encodeYuv(input: CaptureInput): FramePacket {
            val packet = input.packet
            val frame = packet.data as ImageFrame
            val cropRect: Rect = packet.cropRect
            val jpegBytes: ByteArray = try {
                A4.c(frame, cropRect, input.jpegQuality, packet.rotationDegrees)
            } catch (e: EncodeFailure) {
                throw CaptureFailure(1, "Failed to encode the image to JPEG.", e)
            }
            val exif: ExifData = try {
                ExifData(ExifInterface(ByteArrayInputStream(jpegBytes)))
            } catch (e: IOException) {
                throw CaptureFailure(0, "Failed to extract Exif from YUV-generated JPEG", e)
            }
            // The crop becomes the whole output. Example: a crop of (100, 50, 740, 530) gives a
            // 640x480 size and a rect of (0, 0, 640, 480), and the transform is shifted by (-100,
            // -50) so coordinates refer to the cropped image.
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val matrix = Matrix(packet.transform)
            matrix.postTranslate((-cropRect.left).toFloat(), (-cropRect.top).toFloat())
            // The encoded result is always reported as JPEG, whatever the input format was.
            return FramePacket(jpegBytes, exif, ImageFormat.JPEG, size, rect, packet.rotationDegrees, matrix, packet.captureMeta)
        }
    }
}
