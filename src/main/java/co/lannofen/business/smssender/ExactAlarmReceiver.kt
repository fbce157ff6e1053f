/*
 * Handles the exact-alarm wake broadcast by starting the sending service in the foreground with
 * the same resume action that the boot path uses.
 */
package co.lannofen.business.smssender

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Recebe o alarme exato e retoma o serviço (se ainda activo). */
class ExactAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_WAKE) return
        // The flag is read when the alarm fires, so an alarm that is still pending after
        // deactivation does nothing.
        if (!SmsSenderPrefs.get(context).getBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, false)) return
        ContextCompat.startForegroundService(
            context,
            Intent(context, SmsSendService::class.java).setAction(SmsSendService.ACTION_RESUME),
        )
    }

    companion object { const val ACTION_WAKE = "co.lannofen.business.smssender.ACTION_WAKE" }
}
