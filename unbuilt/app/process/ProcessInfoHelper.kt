package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import app.report.CrashlyticsReport.Session.Event.Application.ProcessDetails

/**
 * Built-in helper class for creating a ProcessDetails object
 */
internal object ProcessInfoHelper {
    /**
     * Creates a ProcessDetails object from a process name, pid and importance.
     * It is the same as calling [buildProcessInfo] with a non-default process.
     * @param processName process name text
     * @param pid Process ID
     * @param importance Process importance
     * @return ProcessDetails object
     */
    fun createProcessInfo(processName: String, pid: Int, importance: Int): ProcessDetails {
        // Leaves isDefaultProcess at its default, so the result is never marked as the default
        // process.
        return buildProcessInfo(processName, pid, importance)
    }

    /**
     * Kept public because callers outside this object may also use the defaults.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun buildProcessInfo(processName: String, pid: Int = 0, importance: Int = 0, isDefaultProcess: Boolean = false): ProcessDetails {
        // Omitted pid and importance become 0, and isDefaultProcess becomes false.
        return ProcessDetails.builder()
            .setProcessName(processName)
            .setPid(pid)
            .setImportance(importance)
            .setDefaultProcess(isDefaultProcess)
            .build()
    }

    /**
     * Gets the list of running processes with the same user id (UID) as the application.
     * @return processes list
     */
    fun getSameUidProcesses(context: Context): List<ProcessDetails> {
        // The uid limits the list to this app's processes, and the app's process name decides
        // which entry is the default process.
        val uid = context.applicationInfo.uid
        val processName = context.applicationInfo.processName
        // If the service cannot be cast or reports no running processes, the result is an empty
        // list rather than null. Null entries are dropped before filtering.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses
            ?.filterNotNull()
            ?.filter { it.uid == uid }
            ?.map {
                // Only the process whose name equals the application's main process name is
                // flagged as default.
                ProcessDetails.builder()
                    .setProcessName(it.processName)
                    .setPid(it.pid)
                    .setImportance(it.importance)
                    .setDefaultProcess(it.processName == processName)
                    .build()
            } ?: emptyList()
    }

    /**
     * Gets the current running process as ProcessDetails object.
     * @return current running process object
     */
    fun getCurrentProcess(context: Context): ProcessDetails {
        // The pid of the process running this code.
        val pid = Process.myPid()
        // If this pid is not among the same-uid processes, a fallback is built with importance 0
        // and no default flag. Its name is empty below API 28.
        return getSameUidProcesses(context).firstOrNull { it.pid == pid } ?: buildProcessInfo(getProcessName(), pid)
    }

    /**
     * Gets the current running process name, or an empty string below API 28.
     * @return  process name
     */
    fun getProcessName(): String {
        // Order matters: the newest API is checked first, because each branch uses a call that
        // exists only from that level upward.
        return when {
            // On API 33 and above, the name comes straight from Process.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
            // On API 28 to 32, a null name becomes an empty string, so callers never receive null.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
            else -> ""
        }
    }
}
