/*
 * Routes SmsManager SENT and DELIVERED broadcasts to per-send listeners held in a process-wide map
 * keyed by request code. A sender takes a code from nextRequestCode, registers a listener under
 * it, and puts the same code in each PendingIntent's extra. onReceive looks up the listener and
 * removes it after a failed send or after the first delivery report. Because the map lives in the
 * companion object, only listeners registered in the same process are reached.
 */
package co.lannofen.business.smssender

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Recebe os PendingIntents de SENT/DELIVERED da SmsManager e encaminha o
 * resultado ao listener registado para o respetivo requestCode.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1)
        // Broadcasts without the extra are ignored; issued codes start at 1001, so a real code
        // never equals this sentinel.
        if (requestCode == -1) return
        when (intent.action) {
            ACTION_SENT -> {
                // Any non-OK result code counts as a failure and is forwarded as errorCode.
                val success = resultCode == Activity.RESULT_OK
                Log.d(TAG, "SENT requestCode=$requestCode success=$success resultCode=$resultCode")
                listeners[requestCode]?.onSmsSent(requestCode, success, resultCode)
                // Se o envio FALHOU, o `DELIVERED` nunca chega. Libera o
                // listener aqui para não vazar.
                if (!success) listeners.remove(requestCode)
            }
            ACTION_DELIVERED -> {
                val delivered = resultCode == Activity.RESULT_OK
                Log.d(TAG, "DELIVERED requestCode=$requestCode delivered=$delivered resultCode=$resultCode")
                listeners[requestCode]?.onSmsDelivered(requestCode, delivered)
                // For a multipart message, later delivery reports find no listener once the first
                // one removes it.
                listeners.remove(requestCode)
            }
        }
    }

    interface ResultListener {
        fun onSmsSent(requestCode: Int, success: Boolean, errorCode: Int)
        /**
         * The empty default lets listeners ignore delivery reports.
         */
        fun onSmsDelivered(requestCode: Int, delivered: Boolean) {}
    }

    companion object {
        const val ACTION_SENT = "co.lannofen.business.smssender.ACTION_SMS_SENT"
        const val ACTION_DELIVERED = "co.lannofen.business.smssender.ACTION_SMS_DELIVERED"
        const val EXTRA_REQUEST_CODE = "request_code"

        private const val TAG = "SmsStatusReceiver"

        // requestCode sequencial — cada envio tem o seu próprio listener.
        private val requestCodeSeq = AtomicInteger(1000)
        /**
         * A concurrent map is used because registration and removal can happen from different
         * threads than onReceive.
         */
        private val listeners = ConcurrentHashMap<Int, ResultListener>()

        /**
         * The first code issued is 1001.
         */
        fun nextRequestCode(): Int = requestCodeSeq.incrementAndGet()

        fun register(requestCode: Int, listener: ResultListener) {
            listeners[requestCode] = listener
        }

        fun unregister(requestCode: Int) {
            listeners.remove(requestCode)
        }
    }
}
