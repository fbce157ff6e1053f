/*
 * Restarts the SMS sending service in the foreground after the device boots or this app is
 * updated, sending it the resume action, but only if the stored active flag was true.
 */
package co.lannofen.business.smssender

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns early, so an unrelated broadcast cannot start the service.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        val wasActive = SmsSenderPrefs.get(context).getBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, false)
        Log.d(TAG, "onReceive action=${intent.action} wasActive=$wasActive")
        if (wasActive) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, SmsSendService::class.java).setAction(SmsSendService.ACTION_RESUME),
            )
        }
    }

    companion object {
        private const val TAG = "BootReceiver"
    }
}
