/*
 * Bridges the web layer to Android SMS, contacts and background-sending features through Capacitor
 * plugin calls. Permission requests go through requestPermissionForAlias, which later invokes the
 * @PermissionCallback method named by the string argument with the same PluginCall. A test send
 * works like this: it takes a request code from SmsStatusReceiver, registers a listener under that
 * code, arms a 20-second timeout, and hands SENT/DELIVERED broadcast PendingIntents carrying the
 * code to SmsManager. An AtomicBoolean shared by the listener and the timeout ensures the call is
 * settled only once. The background sending itself is driven by intents to SmsSendService.
 */
package co.lannofen.business.smssender

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The alias strings declared here are the keys later passed to getPermissionState and
 * requestPermissionForAlias, so they must match exactly.
 */
@CapacitorPlugin(
    name = "SmsSender",
    permissions = [
        Permission(alias = "sms", strings = [Manifest.permission.SEND_SMS]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
        Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS]),
    ]
)
class SmsSenderPlugin : Plugin() {

    @PluginMethod
    fun checkSmsPermission(call: PluginCall) {
        // Any state other than GRANTED, including one not yet asked, reports false.
        val granted = getPermissionState("sms") == PermissionState.GRANTED
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod
    fun requestSmsPermission(call: PluginCall) {
        if (getPermissionState("sms") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        // The third argument is looked up by name, so renaming requestSmsPermissionCallback
        // without changing this string breaks the callback.
        requestPermissionForAlias("sms", call, "requestSmsPermissionCallback")
    }

    @PermissionCallback
    private fun requestSmsPermissionCallback(call: PluginCall) {
        // A denial still resolves with granted false rather than rejecting, so callers read the
        // flag instead of catching an error.
        call.resolve(JSObject().put("granted", getPermissionState("sms") == PermissionState.GRANTED))
    }

    @PluginMethod
    fun checkContactsPermission(call: PluginCall) {
        val granted = getPermissionState("contacts") == PermissionState.GRANTED
        call.resolve(JSObject().put("granted", granted))
    }

    @PluginMethod
    fun requestContactsPermission(call: PluginCall) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("granted", true))
            return
        }
        requestPermissionForAlias("contacts", call, "requestContactsPermissionCallback")
    }

    @PermissionCallback
    private fun requestContactsPermissionCallback(call: PluginCall) {
        call.resolve(JSObject().put("granted", getPermissionState("contacts") == PermissionState.GRANTED))
    }

    @PluginMethod
    fun getContacts(call: PluginCall) {
        // This rejects instead of prompting, so the caller must obtain contacts permission first,
        // for example through requestContactsPermission.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            call.reject("Permissão READ_CONTACTS negada")
            return
        }

        val results = JSArray()
        val projection = arrayOf(
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
        )
        // This queries phone data rows rather than contacts, sorted by display name, so a contact
        // with two numbers yields two entries; a null cursor leaves the array empty and still
        // resolves.
        val cursor: Cursor? = context.contentResolver.query(
            Phone.CONTENT_URI,
            projection,
            null,
            null,
            Phone.DISPLAY_NAME
        )

        // The use block closes the cursor even if reading throws.
        cursor?.use {
            val nameIndex = it.getColumnIndex(Phone.DISPLAY_NAME)
            val numberIndex = it.getColumnIndex(Phone.NUMBER)
            while (it.moveToNext()) {
                val item = JSObject()
                // Null column values become empty strings, so the JS side always receives strings.
                item.put("name", it.getString(nameIndex) ?: "")
                item.put("phone", it.getString(numberIndex) ?: "")
                results.put(item)
            }
        }

        call.resolve(JSObject().put("contacts", results))
    }

    @PluginMethod
    fun sendTestSms(call: PluginCall) {
        if (getPermissionState("sms") != PermissionState.GRANTED) {
            // The same call, still holding phone and message, is handed to smsPermsCallback once
            // the user answers.
            requestPermissionForAlias("sms", call, "smsPermsCallback")
            return
        }
        doSendTestSms(call)
    }

    @PermissionCallback
    private fun smsPermsCallback(call: PluginCall) {
        if (getPermissionState("sms") == PermissionState.GRANTED) {
            doSendTestSms(call)
        } else {
            call.reject("Permissão SEND_SMS negada")
        }
    }

    private fun doSendTestSms(call: PluginCall) {
        // Arguments are checked only after any permission prompt, so a missing phone can be
        // reported after the dialog.
        val phone = call.getString("phone") ?: run { call.reject("phone é obrigatório"); return }
        val message = call.getString("message") ?: run { call.reject("message é obrigatório"); return }

        val requestCode = SmsStatusReceiver.nextRequestCode()
        // Whichever of the first SENT callback or the timeout runs first settles the call; without
        // this guard, a late SENT could resolve a call the timeout already rejected.
        val called = AtomicBoolean(false)
        SmsStatusReceiver.register(requestCode, object : SmsStatusReceiver.ResultListener {
            override fun onSmsSent(requestCode: Int, success: Boolean, errorCode: Int) {
                // Every part of a multipart message fires SENT with the same code, so only the
                // first part's result reaches the caller; with three parts, the first success
                // resolves success true.
                if (!called.compareAndSet(false, true)) return
                call.resolve(JSObject().put("success", success).put("errorCode", errorCode))
            }
            override fun onSmsDelivered(requestCode: Int, delivered: Boolean) {
                // By the time a delivery report arrives, the call has already been settled, so it
                // is only logged.
                android.util.Log.d("SmsSenderPlugin", "sendTestSms requestCode=$requestCode delivered=$delivered")
            }
        })

        // Timeout de segurança: após 20s liberta o listener e, se o resultado do
        // envio não chegou, rejeita a chamada.
        Handler(Looper.getMainLooper()).postDelayed({
            // The listener is released even after a resolved send, as a delivery report may never
            // come.
            SmsStatusReceiver.unregister(requestCode)
            // This succeeds only if no SENT broadcast reached the listener within 20 seconds.
            if (called.compareAndSet(false, true)) {
                call.reject("Timeout à espera do resultado do envio (PendingIntent nunca disparou)")
            }
        }, 20_000L)

        // The request code keeps each send's PendingIntent separate; FLAG_UPDATE_CURRENT refreshes
        // the extra if a code is reused, and FLAG_IMMUTABLE satisfies the mutability flag required
        // from Android 12.
        val sentIntent = PendingIntent.getBroadcast(
            context, requestCode,
            Intent(context, SmsStatusReceiver::class.java)
                .setAction(SmsStatusReceiver.ACTION_SENT)
                .putExtra(SmsStatusReceiver.EXTRA_REQUEST_CODE, requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The same request code is used, but the different action makes this a distinct
        // PendingIntent from the SENT one.
        val deliveredIntent = PendingIntent.getBroadcast(
            context, requestCode,
            Intent(context, SmsStatusReceiver::class.java)
                .setAction(SmsStatusReceiver.ACTION_DELIVERED)
                .putExtra(SmsStatusReceiver.EXTRA_REQUEST_CODE, requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // From API 31 the SmsManager comes from getSystemService; older versions fall back to the
        // deprecated getDefault.
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }
        // divideMessage splits the text at SMS length limits; a short text gives a single part,
        // and therefore one SENT broadcast.
        val parts = smsManager.divideMessage(message)
        // The same PendingIntent is repeated per part because sendMultipartTextMessage expects one
        // entry for each part.
        val sents = ArrayList<PendingIntent>().also { list -> repeat(parts.size) { list.add(sentIntent) } }
        val deliveries = ArrayList<PendingIntent>().also { list -> repeat(parts.size) { list.add(deliveredIntent) } }
        // A null service-centre address means the device's default SMSC is used.
        smsManager.sendMultipartTextMessage(PhoneNumberFormatter.toLocalFormat(phone), null, parts, sents, deliveries)
    }

    @PluginMethod
    fun startForegroundSending(call: PluginCall) {
        // If either value is missing, the call is rejected and no service is started.
        val baseUrl = call.getString("apiBaseUrl") ?: run { call.reject("apiBaseUrl é obrigatório"); return }
        val apiKey = call.getString("apiKey") ?: run { call.reject("apiKey é obrigatório"); return }

        val intent = Intent(context, SmsSendService::class.java)
            .setAction(SmsSendService.ACTION_START)
            .putExtra(SmsSendService.EXTRA_API_BASE_URL, baseUrl)
            .putExtra(SmsSendService.EXTRA_API_KEY, apiKey)
        // From API 26 a service started from the background must be started this way and must then
        // call startForeground promptly.
        ContextCompat.startForegroundService(context, intent)
        // This resolves once the intent is dispatched, not once the service is confirmed running.
        call.resolve(JSObject().put("started", true))
    }

    @PluginMethod
    fun stopForegroundSending(call: PluginCall) {
        // The stop request is only delivered to the service; the call resolves without waiting for
        // the service to stop.
        context.startService(Intent(context, SmsSendService::class.java).setAction(SmsSendService.ACTION_STOP))
        call.resolve()
    }

    @PluginMethod
    fun syncNow(call: PluginCall) {
        context.startService(Intent(context, SmsSendService::class.java).setAction(SmsSendService.ACTION_SYNC_NOW))
        call.resolve()
    }

    @PluginMethod
    fun canScheduleExactAlarms(call: PluginCall) {
        call.resolve(JSObject().put("value", AlarmScheduler.canScheduleExact(context)))
    }

    @PluginMethod
    fun openExactAlarmSettings(call: PluginCall) {
        // Before API 31 no settings screen is opened, but the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}")
            )
            // This needs the plugin to have an attached activity.
            activity.startActivity(intent)
        }
        call.resolve()
    }

    @PluginMethod
    fun isIgnoringBatteryOptimizations(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Battery optimizations exist from API 23, so this reports whether the system currently
        // exempts this package.
        val ignoring = pm.isIgnoringBatteryOptimizations(context.packageName)
        call.resolve(JSObject().put("value", ignoring))
    }

    @PluginMethod
    fun openBatteryOptimizationSettings(call: PluginCall) {
        // This opens the system dialog asking to exempt this package, and the call resolves
        // without the user's answer.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}")
        )
        activity.startActivity(intent)
        call.resolve()
    }
}
