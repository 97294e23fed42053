package runtime

import android.content.Context
import clocks.Ticker
import timing.TimeSource

/** The context and clocks the transport runtime is built from. */
class ContextFactory(val context: Context, val timeSource: TimeSource, val ticker: Ticker)
