package processing

import pipeline.FramePacket

/** A frame to turn into a JPEG of [jpegQuality]. */
class CaptureInput(val packet: FramePacket, val jpegQuality: Int)
