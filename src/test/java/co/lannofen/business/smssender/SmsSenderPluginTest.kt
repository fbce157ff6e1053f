package co.lannofen.business.smssender

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.telephony.SmsManager
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmsSenderPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = SmsSenderPlugin().also { it.load(activity) }
    private val radio = shadowOf(app.getSystemService(SmsManager::class.java))

    private fun call(vararg data: Pair<String, String>) =
        PluginCall(JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    /** O utilizador responde ao último pedido de permissão. */
    private fun answerPrompt(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        plugin.handleRequestPermissionsResult(request.requestCode)
    }

    /** A resposta `granted` de um método do plug-in; com [answer], o utilizador responde ao pedido. */
    private fun granted(method: (PluginCall) -> Unit, answer: Boolean? = null): Boolean {
        val call = call()
        method(call)
        answer?.let { answerPrompt(it) }
        return call.resolvedData!!.getBoolean("granted")
    }

    private fun lastRequested() = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    @Test
    fun smsPermission_checkAndRequest() {
        assertFalse(granted(plugin::checkSmsPermission))
        assertFalse(granted(plugin::requestSmsPermission, answer = false))
        assertEquals(listOf(Manifest.permission.SEND_SMS), lastRequested())
        assertTrue(granted(plugin::requestSmsPermission, answer = true))

        // Já concedida: resolve sem novo pedido.
        val requestsBefore = shadowOf(activity).lastRequestedPermission
        assertTrue(granted(plugin::requestSmsPermission))
        assertTrue(requestsBefore === shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun contactsPermission_requestThenCheck() {
        assertTrue(granted(plugin::requestContactsPermission, answer = true))
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), lastRequested())
        assertTrue(granted(plugin::checkContactsPermission))
    }

    /** Fornecedor de contactos do telefone: linhas de números, ordenadas pela coluna pedida. */
    class PhoneRows : ContentProvider() {
        private val rows = listOf(arrayOf("Zélia", "+258841111111"), arrayOf("Ana", "841234567"), arrayOf("Ana", null))
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                val sorted = if (sortOrder == Phone.DISPLAY_NAME) rows.sortedBy { it[0] } else rows
                sorted.forEach { addRow(it) }
            }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun getContacts_rejectsWithoutPermission_thenListsOnePerPhoneRowByName() {
        Robolectric.setupContentProvider(PhoneRows::class.java, ContactsContract.AUTHORITY)
        val denied = call()
        plugin.getContacts(denied)
        assertEquals("Permissão READ_CONTACTS negada", denied.rejectMessage)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val list = call()
        plugin.getContacts(list)
        assertEquals(
            """[{"name":"Ana","phone":"841234567"},{"name":"Ana","phone":""},{"name":"Zélia","phone":"+258841111111"}]""",
            list.resolvedData!!.getJSONArray("contacts").toString()
        )
    }

    @Test
    fun sendTestSms_promptsThenSendsLocalNumberAndResolvesOnFirstSent() {
        val test = call("phone" to "+258841234567", "message" to "x".repeat(200))
        plugin.sendTestSms(test)
        answerPrompt(grant = true)

        val sms = radio.lastSentMultipartTextMessageParams
        assertEquals("841234567", sms.destinationAddress)
        assertEquals(2, sms.parts.size)
        sms.sentIntents[0].send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        sms.sentIntents[1].send(app, Activity.RESULT_OK, null)
        ShadowLooper.idleMainLooper()
        assertEquals("""{"success":false,"errorCode":4}""", test.resolvedData.toString())
    }

    @Test
    fun sendTestSms_rejects() {
        val denied = call("phone" to "841234567", "message" to "oi")
        plugin.sendTestSms(denied)
        answerPrompt(grant = false)
        assertEquals("Permissão SEND_SMS negada", denied.rejectMessage)

        val noPhone = call("message" to "oi")
        plugin.sendTestSms(noPhone)
        answerPrompt(grant = true)
        assertEquals("phone é obrigatório", noPhone.rejectMessage)
        val noMessage = call("phone" to "841234567")
        plugin.sendTestSms(noMessage)
        assertEquals("message é obrigatório", noMessage.rejectMessage)
        assertNull(radio.lastSentMultipartTextMessageParams)

        // Sem resultado SENT em 20 s.
        val silent = call("phone" to "841234567", "message" to "oi")
        plugin.sendTestSms(silent)
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS)
        assertNull(silent.rejectMessage)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(silent.rejectMessage!!.startsWith("Timeout"))
        assertNull(silent.resolvedData)
    }

    /** Abre o ecrã do sistema para este pacote e resolve. */
    private fun assertOpens(action: String, open: (PluginCall) -> Unit) {
        val call = call()
        open(call)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(action to "package:${app.packageName}", started.action to started.dataString)
        assertEquals("{}", call.resolvedData.toString())
    }

    @Test
    fun exactAlarms_answerAndOpenSettings() {
        for (allowed in listOf(true, false)) {
            ShadowAlarmManager.setCanScheduleExactAlarms(allowed)
            val can = call()
            plugin.canScheduleExactAlarms(can)
            assertEquals(allowed, can.resolvedData!!.getBoolean("value"))
        }
        assertOpens(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, plugin::openExactAlarmSettings)
    }

    @Test
    fun batteryOptimizations_answerAndOpenSettings() {
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        val ignoring = call()
        plugin.isIgnoringBatteryOptimizations(ignoring)
        assertEquals(true, ignoring.resolvedData!!.getBoolean("value"))
        assertOpens(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, plugin::openBatteryOptimizationSettings)
    }
}
