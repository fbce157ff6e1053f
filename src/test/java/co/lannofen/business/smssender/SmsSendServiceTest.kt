package co.lannofen.business.smssender

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SmsManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSmsManager

@RunWith(RobolectricTestRunner::class)
class SmsSendServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = SmsSenderPlugin().also { it.load(Robolectric.buildActivity(Activity::class.java).setup().get()) }
    private val radio = shadowOf(app.getSystemService(SmsManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val server = MockWebServer()
    private var service: ServiceController<SmsSendService>? = null

    @Before
    fun setUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("pending-jobs")) MockResponse().setBody(JOBS) else MockResponse()
        }
        server.start()
    }

    @After
    fun tearDown() {
        service?.withIntent(Intent(SmsSendService.ACTION_STOP))?.startCommand(0, 99)
        server.shutdown()
    }

    /** Android inicia o serviço com o intent que o plug-in pediu. */
    private fun deliverStartedService(): SmsSendService {
        val intent = shadowOf(app).nextStartedService
        service = (service ?: Robolectric.buildService(SmsSendService::class.java).create())
            .withIntent(intent).startCommand(0, 1)
        return service!!.get()
    }

    private fun startSending(): SmsSendService {
        val start = PluginCall(JSObject().put("apiBaseUrl", server.url("/api").toString()).put("apiKey", "k1"))
        plugin.startForegroundSending(start)
        assertEquals("""{"started":true}""", start.resolvedData.toString())
        return deliverStartedService()
    }

    private fun nextRequest(path: String): RecordedRequest {
        while (true) {
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            if (request.path == "/api/v1/sms-devices/me/$path") return request
        }
    }

    /** O SMS que o ciclo enviou, depois de sincronizar. */
    private fun awaitSms(): ShadowSmsManager.TextMultipartParams {
        val deadline = System.currentTimeMillis() + 10_000
        while (radio.lastSentMultipartTextMessageParams == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return radio.lastSentMultipartTextMessageParams
    }

    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun startForegroundSending_queuesSendsAndReportsEachJob() {
        val missing = PluginCall(JSObject().put("apiBaseUrl", "http://x"))
        plugin.startForegroundSending(missing)
        assertEquals("apiKey é obrigatório", missing.rejectMessage)
        assertNull(shadowOf(app).peekNextStartedService())

        val running = startSending()
        val prefs = SmsSenderPrefs.get(app)
        assertEquals(server.url("/api").toString(), prefs.getString(SmsSenderPrefs.KEY_API_BASE_URL, null))
        assertEquals("k1", prefs.getString(SmsSenderPrefs.KEY_API_KEY, null))
        assertTrue(prefs.getBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, false))
        assertTrue(text(shadowOf(running).lastForegroundNotification).startsWith("SMS: 0 enviados"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(ExactAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        assertEquals("k1", nextRequest("pending-jobs").getHeader("x-sms-device-key"))
        nextRequest("heartbeat")
        val sms = awaitSms()
        assertEquals("841234567", sms.destinationAddress)
        assertEquals(listOf("Olá"), sms.parts)
        sms.sentIntents[0].send(app, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()

        val report = nextRequest("report").body.readUtf8()
        assertTrue(report, report.contains(""""contact_id":"c-1","message_id":"m-1","status":"SENT""""))
        val notified = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        assertEquals("SMS: 1 enviados, 0 falhas, 0 por enviar", text(notified.last()))
    }

    @Test
    fun stopForegroundSending_endsEverything() {
        val running = startSending()
        val stop = PluginCall(JSObject())
        plugin.stopForegroundSending(stop)
        assertEquals("{}", stop.resolvedData.toString())
        deliverStartedService()
        service = null

        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(false, SmsSenderPrefs.get(app).getBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, true))
        assertTrue(shadowOf(running).isForegroundStopped && shadowOf(running).notificationShouldRemoved)
        assertTrue(shadowOf(running).isStoppedBySelf)
    }

    @Test
    fun syncNow_syncsTheRunningLoopOrStopsAnIdleService() {
        val idle = PluginCall(JSObject())
        plugin.syncNow(idle)
        assertEquals("{}", idle.resolvedData.toString())
        assertTrue(shadowOf(deliverStartedService()).isStoppedBySelf)
        assertEquals(0, server.requestCount)
        service = null

        startSending()
        nextRequest("pending-jobs")
        awaitSms()
        radio.clearLastSentMultipartTextMessageParams()
        plugin.syncNow(PluginCall(JSObject()))
        deliverStartedService()
        nextRequest("pending-jobs")
        nextRequest("heartbeat")
        // O SMS ainda sem resultado do rádio não volta a sair.
        Thread.sleep(500)
        assertNull(radio.lastSentMultipartTextMessageParams)
    }

    @Test
    fun bootCompleted_resumesAnActiveSenderWithSavedSettings() {
        SmsSenderPrefs.get(app).edit()
            .putBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, true)
            .putString(SmsSenderPrefs.KEY_API_BASE_URL, server.url("/api").toString())
            .putString(SmsSenderPrefs.KEY_API_KEY, "k2")
            .commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertEquals(SmsSendService.ACTION_RESUME, shadowOf(app).peekNextStartedService().action)
        deliverStartedService()
        assertEquals("k2", nextRequest("pending-jobs").getHeader("x-sms-device-key"))
    }

    @Test
    fun stickyRestart_resumesWithSavedSettings() {
        SmsSenderPrefs.get(app).edit()
            .putString(SmsSenderPrefs.KEY_API_BASE_URL, server.url("/api").toString())
            .putString(SmsSenderPrefs.KEY_API_KEY, "k3")
            .commit()
        // O sistema recria o serviço START_STICKY com um intent nulo.
        service = Robolectric.buildService(SmsSendService::class.java).create()
        service!!.get().onStartCommand(null, 0, 1)
        assertEquals("k3", nextRequest("pending-jobs").getHeader("x-sms-device-key"))
    }

    companion object {
        private const val JOBS = """{"data":{"jobs":[{"campaign_id":"camp-1","message_id":"m-1","interval_seconds":1,
            "contacts":[{"contact_id":"c-1","phone":"+258841234567","content":"Olá"}]}]}}"""
    }
}
