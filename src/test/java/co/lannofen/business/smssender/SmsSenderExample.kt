package co.lannofen.business.smssender

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SmsManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Faz o papel do Capacitor, do Android, do utilizador e do rádio (ver README):
 * mvn -q test -Dtest=SmsSenderExample -Dapi.url=... -Dapi.key=... -Dtest.phone=... -Dtest.message=...
 */
@RunWith(RobolectricTestRunner::class)
class SmsSenderExample {
    private val app = RuntimeEnvironment.getApplication()
    private val radio = shadowOf(app.getSystemService(SmsManager::class.java))

    @Test
    fun run() {
        // Capacitor: uma Activity que aloja o plug-in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = SmsSenderPlugin().apply { load(activity) }

        // Android: a rede com acesso à Internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val test = call("phone" to System.getProperty("test.phone", "+258841234567"),
            "message" to System.getProperty("test.message", "Mensagem de teste"))
        plugin.sendTestSms(test)
        // O utilizador concede SEND_SMS quando o plug-in pede.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        plugin.handleRequestPermissionsResult(request.requestCode)
        playRadio()
        answer("sendTestSms", test)

        val start = call("apiBaseUrl" to System.getProperty("api.url", "http://127.0.0.1:8080"),
            "apiKey" to System.getProperty("api.key", "devkey"))
        plugin.startForegroundSending(start)
        answer("startForegroundSending", start)
        // Android: inicia o serviço pedido pelo plug-in.
        val service = Robolectric.buildService(SmsSendService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val done = Regex("SMS: [1-9]\\d* enviados, \\d+ falhas, 0 por enviar")
        val deadline = System.currentTimeMillis() + 60_000
        var text = ""
        while (System.currentTimeMillis() < deadline && !done.matches(text)) {
            playRadio()
            Thread.sleep(100)
            text = notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString() ?: ""
        }
        println("notification: $text")
        // Tempo para os últimos relatórios chegarem ao backend.
        Thread.sleep(2_000)

        val stop = call()
        plugin.stopForegroundSending(stop)
        answer("stopForegroundSending", stop)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        println("is_active: " + SmsSenderPrefs.get(app).getBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, true))
    }

    /** Rádio: dispara SENT e DELIVERED de cada parte do último SMS gravado, com RESULT_OK. */
    private fun playRadio() {
        val sms = radio.lastSentMultipartTextMessageParams
        if (sms != null) {
            radio.clearLastSentMultipartTextMessageParams()
            println("radio: SMS to ${sms.destinationAddress}: ${sms.parts.joinToString("")}")
            (sms.sentIntents + sms.deliveryIntents).forEach { it.send(app, Activity.RESULT_OK, null) }
        }
        ShadowLooper.idleMainLooper()
    }

    private fun call(vararg data: Pair<String, String>) =
        PluginCall(JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    private fun answer(method: String, call: PluginCall) =
        println("$method -> " + (call.resolvedData?.toString() ?: "rejected: ${call.rejectMessage}"))
}
