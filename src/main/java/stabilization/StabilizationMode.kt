/*
 * The three video stabilization modes a StabilizationCapability can carry.
 */
package stabilization

enum class StabilizationMode { OFF, PREVIEW, ON }
