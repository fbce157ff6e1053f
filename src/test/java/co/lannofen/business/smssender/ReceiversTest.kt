package co.lannofen.business.smssender

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun setActive(active: Boolean) {
        SmsSenderPrefs.get(app).edit().putBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, active).commit()
    }

    @Test
    fun bootReceiver_ignoresOtherActionsAndAnInactiveSender() {
        setActive(true)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIMEZONE_CHANGED))
        setActive(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun safetyAlarm_resumesOnlyWhileActive() {
        AlarmScheduler.scheduleExactWake(app, System.currentTimeMillis() + 60_000, 9001)
        AlarmScheduler.scheduleExactWake(app, System.currentTimeMillis() + 120_000, 9001)
        val wake = alarms.scheduledAlarms.single().operation!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.scheduledAlarms.single().type)

        setActive(false)
        wake.send()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(app).nextStartedService)

        setActive(true)
        ExactAlarmReceiver().onReceive(app, Intent("other"))
        assertNull(shadowOf(app).nextStartedService)
        wake.send()
        ShadowLooper.idleMainLooper()
        assertEquals(SmsSendService.ACTION_RESUME, shadowOf(app).nextStartedService.action)

        AlarmScheduler.cancel(app, 9001)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    private val heard = mutableListOf<String>()
    private val listener = object : SmsStatusReceiver.ResultListener {
        override fun onSmsSent(requestCode: Int, success: Boolean, errorCode: Int) {
            heard += "sent $requestCode $success $errorCode"
        }
        override fun onSmsDelivered(requestCode: Int, delivered: Boolean) {
            heard += "delivered $requestCode $delivered"
        }
    }

    /** O rádio devolve o resultado pelo PendingIntent, como no envio real. */
    private fun radio(action: String, requestCode: Int?, result: Int) {
        val intent = Intent(app, SmsStatusReceiver::class.java).setAction(action)
        requestCode?.let { intent.putExtra(SmsStatusReceiver.EXTRA_REQUEST_CODE, it) }
        PendingIntent.getBroadcast(app, requestCode ?: 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            .send(app, result, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun statusReceiver_forwardsResultsAndDropsFinishedListeners() {
        val ok = SmsStatusReceiver.nextRequestCode()
        val failed = SmsStatusReceiver.nextRequestCode()
        SmsStatusReceiver.register(ok, listener)
        SmsStatusReceiver.register(failed, listener)
        SmsStatusReceiver.register(-1, listener)

        radio(SmsStatusReceiver.ACTION_SENT, ok, Activity.RESULT_OK)
        radio(SmsStatusReceiver.ACTION_DELIVERED, ok, Activity.RESULT_OK)
        radio(SmsStatusReceiver.ACTION_DELIVERED, ok, Activity.RESULT_OK)
        radio(SmsStatusReceiver.ACTION_SENT, failed, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        radio(SmsStatusReceiver.ACTION_DELIVERED, failed, Activity.RESULT_OK)
        radio(SmsStatusReceiver.ACTION_SENT, null, Activity.RESULT_OK)

        assertEquals(listOf("sent $ok true -1", "delivered $ok true", "sent $failed false 1"), heard)
        SmsStatusReceiver.unregister(-1)
    }
}
