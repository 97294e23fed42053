// Stand-in for the camera device: what it reports about the features it supports.
package hardware

import capability.Capability

/** The camera's answers: the features it [supported] and how many it can combine ([maxCombined]). */
class CameraDetails(val supported: List<Capability>, val maxCombined: Int)
