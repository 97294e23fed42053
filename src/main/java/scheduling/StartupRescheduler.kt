package scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import backend.BackendContext
import java.util.Objects

/** Reschedules uploads for pending events when the app starts. */
class StartupRescheduler(val store: Any, val scheduler: UploadScheduler)

/** Schedules upload jobs for [service] through the platform JobScheduler. */
class UploadScheduler(private val context: Context, private val service: ComponentName) {
    /** Schedules an upload of [backend]'s events; a job already pending for it stays unless [force]. */
    fun schedule(backend: BackendContext, attempt: Int, force: Boolean) {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val jobId = Objects.hash(backend.backendName, backend.priority)
        if (!force && jobScheduler.allPendingJobs.any { it.id == jobId }) return
        val extras = PersistableBundle()
        extras.putString("backendName", backend.backendName)
        extras.putInt("priority", backend.priority)
        extras.putInt("attemptNumber", attempt)
        jobScheduler.schedule(JobInfo.Builder(jobId, service).setExtras(extras).build())
    }
}
