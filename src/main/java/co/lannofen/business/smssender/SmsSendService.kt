package co.lannofen.business.smssender

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Serviço em primeiro plano que envia SMS um a um, com o intervalo definido em
 * cada job acrescido de uma parte aleatória.
 *
 * A cada 5 minutos sincroniza com o servidor: baixa novos jobs, reporta os envios
 * feitos e envia um heartbeat. Um alarme exato é reagendado ~5,5h à frente para
 * trazer o serviço de volta caso o sistema o encerre.
 */
class SmsSendService : Service(), SmsStatusReceiver.ResultListener {

    companion object {
        private const val TAG = "SmsSendService"
        private const val CHANNEL_ID = "sms_sender_channel"
        private const val NOTIFICATION_ID = 4821

        const val ACTION_START = "co.lannofen.business.smssender.ACTION_START"
        const val ACTION_STOP = "co.lannofen.business.smssender.ACTION_STOP"

        const val EXTRA_API_BASE_URL = "api_base_url"
        const val EXTRA_API_KEY = "api_key"

        private const val SYNC_INTERVAL_MS = 5L * 60 * 1000
        /**
         * 5 h 30 min is 19,800,000 ms. The loop pushes this alarm forward at every sync (every
         * 300,000 ms), so it only fires if the loop stops syncing for that long.
         */
        private const val RESTART_SAFETY_MARGIN_MS = 5L * 60 * 60 * 1000 + 30 * 60 * 1000

        /** Força uma sincronização imediata se o serviço já estiver rodando. */
        const val ACTION_SYNC_NOW = "co.lannofen.business.smssender.ACTION_SYNC_NOW"

        /** Retoma usando host/chave gravados nas prefs. */
        const val ACTION_RESUME = "co.lannofen.business.smssender.ACTION_RESUME"
        private const val ALARM_REQUEST_CODE = 9001
        private const val POLL_INTERVAL_MS = 30_000L
    }

    private lateinit var db: SmsJobDatabase
    private var apiClient: SmsDeviceApiClient? = null

    private val loopLock = Object()
    private val isRunning = AtomicBoolean(false)
    private var worker: Thread? = null

    @Volatile
    private var lastSyncAt: Long = 0L

    /** [SmsStatusReceiver.nextRequestCode] -> SmsJobRow.id */
    private val jobIdByRequestCode = ConcurrentHashMap<Int, Long>()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        db = SmsJobDatabase(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart brings a null intent and resumes from the saved settings.
        when (if (intent == null) ACTION_RESUME else intent.action) {
            ACTION_STOP -> {
                stopSending()
                return START_NOT_STICKY
            }
            ACTION_SYNC_NOW -> {
                if (isRunning.get()) {
                    // Força a próxima iteração do loop a sincronizar agora, sem esperar os 5min.
                    lastSyncAt = 0L
                    synchronized(loopLock) { loopLock.notifyAll() }
                } else {
                    // The loop is not running, so this start only created the service; it is
                    // stopped again.
                    stopSelf()
                }
                return START_NOT_STICKY
            }
            ACTION_RESUME -> {
                val prefs = SmsSenderPrefs.get(this)
                val baseUrl = prefs.getString(SmsSenderPrefs.KEY_API_BASE_URL, null)
                val apiKey = prefs.getString(SmsSenderPrefs.KEY_API_KEY, null)
                if (baseUrl != null && apiKey != null) {
                    startSync(baseUrl, apiKey)
                }
                return START_STICKY
            }
        }

        // Início normal: host/chave vêm do intent e são gravados nas prefs para retomadas.
        val baseUrl = intent?.getStringExtra(EXTRA_API_BASE_URL)
            ?: return START_NOT_STICKY
        val apiKey = intent.getStringExtra(EXTRA_API_KEY) ?: return START_NOT_STICKY
        SmsSenderPrefs.get(this).edit()
            .putString(SmsSenderPrefs.KEY_API_BASE_URL, baseUrl)
            .putString(SmsSenderPrefs.KEY_API_KEY, apiKey)
            .apply()
        startSync(baseUrl, apiKey)
        return START_STICKY
    }

    private fun startSync(apiBaseUrl: String, apiKey: String) {
        // Only the first start creates the client and the worker. Later starts return here while
        // the loop is running.
        if (isRunning.getAndSet(true)) {
            return
        }
        apiClient = SmsDeviceApiClient(apiBaseUrl, apiKey)
        SmsSenderPrefs.get(this).edit().putBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, true).apply()

        startForeground(NOTIFICATION_ID, buildNotification())
        AlarmScheduler.scheduleExactWake(
            this,
            System.currentTimeMillis() + RESTART_SAFETY_MARGIN_MS,
            ALARM_REQUEST_CODE
        )

        worker = Thread { runLoop() }.also { it.start() }
    }

    /**
     * Loop principal, numa única thread: sincroniza quando devido, envia o próximo
     * SMS pendente e dorme até o próximo envio ou até ser acordado.
     */
    private fun runLoop() {
        while (isRunning.get()) {
            val now = System.currentTimeMillis()

            // lastSyncAt starts at 0, so the first iteration always syncs.
            if (now - lastSyncAt >= SYNC_INTERVAL_MS) {
                // Reagenda o alarme de segurança antes de sincronizar.
                AlarmScheduler.scheduleExactWake(
                    this, now + RESTART_SAFETY_MARGIN_MS, ALARM_REQUEST_CODE
                )
                if (isOnline()) {
                    syncCycle()
                }
                // This is set even when offline or after a failed sync, so a retry waits the full
                // 5 minutes. Taking the time after syncCycle counts the interval from the end of
                // the sync.
                lastSyncAt = System.currentTimeMillis()
            }

            val next = db.nextPending()
            // A job handed to the radio stays PENDING until its SENT result arrives, so it is not
            // sent again while it waits for that result.
            if (next != null && !jobIdByRequestCode.containsValue(next.id)) {
                sendJob(next)
                updateNotification()
                // Espaçamento entre envios: intervalo nominal mais um acréscimo aleatório.
                val nominal = next.intervalSeconds * 1000L
                // Random.nextLong(nominal) returns 0 until nominal, so the wait falls in [nominal,
                // 2 × nominal). For example, intervalSeconds 10 gives 10,000 to 19,999 ms. Zero or
                // negative intervals fall back to the 30 s poll.
                val delay = if (nominal > 0) nominal + Random.nextLong(nominal) else POLL_INTERVAL_MS
                waitFor(delay)
            } else {
                waitFor(POLL_INTERVAL_MS)
            }
        }
    }

    private fun waitFor(ms: Long) {
        // wait needs the monitor of loopLock. ACTION_SYNC_NOW wakes it early through notifyAll.
        synchronized(loopLock) {
            try {
                loopLock.wait(ms)
            } catch (_: InterruptedException) {
                // Interrompido por stopSending; o laço confere isRunning no topo.
            }
        }
    }

    private fun syncCycle() {
        val client = apiClient ?: return

        val newJobs = client.fetchPendingJobs()
        if (newJobs != null) {
            db.insertIfAbsent(newJobs)
        }

        val results = db.unreported()
        // Rows are marked reported only when report returns true. Otherwise they stay unreported
        // and are sent again next cycle.
        if (results.isNotEmpty() && client.report(results)) {
            db.markReported(results.map { it.id })
        }

        // The heartbeat is sent whether or not fetching or reporting succeeded.
        client.heartbeat()
    }

    private fun sendJob(job: SmsJobRow) {
        val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

        val requestCode = SmsStatusReceiver.nextRequestCode()
        jobIdByRequestCode[requestCode] = job.id

        val sentIntent = Intent(this, SmsStatusReceiver::class.java)
            .setAction(SmsStatusReceiver.ACTION_SENT)
            .putExtra(SmsStatusReceiver.EXTRA_REQUEST_CODE, requestCode)
        // Sent and delivered intents share the request code but differ in action, so the system
        // keeps them as two separate PendingIntents.
        val sentPi = PendingIntent.getBroadcast(
            this,
            requestCode,
            sentIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val deliveredIntent = Intent(this, SmsStatusReceiver::class.java)
            .setAction(SmsStatusReceiver.ACTION_DELIVERED)
            .putExtra(SmsStatusReceiver.EXTRA_REQUEST_CODE, requestCode)
        val deliveredPi = PendingIntent.getBroadcast(
            this,
            requestCode,
            deliveredIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val parts = smsManager.divideMessage(job.content)
        // The same PendingIntent is added once per part, so a message split into 3 parts can fire
        // the sent and delivered callbacks up to 3 times for one job.
        val sentIntents = ArrayList<PendingIntent>().apply {
            repeat(parts.size) { add(sentPi) }
        }
        val deliveredIntents = ArrayList<PendingIntent>().apply {
            repeat(parts.size) { add(deliveredPi) }
        }

        // The listener and the request-code mapping are both in place before sending, so a status
        // broadcast that arrives at once still finds its job.
        SmsStatusReceiver.register(requestCode, this)
        try {
            smsManager.sendMultipartTextMessage(
                PhoneNumberFormatter.toLocalFormat(job.phone),
                null,
                parts,
                sentIntents,
                deliveredIntents
            )
        } catch (e: Exception) {
            // Falha síncrona: o broadcast de status nunca chegaria, então cancela o registro e marca como falha agora.
            Log.w(TAG, "Falha síncrona ao enviar SMS para ${job.phone}", e)
            SmsStatusReceiver.unregister(requestCode)
            jobIdByRequestCode.remove(requestCode)
            db.markFailed(job.id, e.message ?: "Falha síncrona de envio")
            // Reportar imediatamente
            reportJobNow(job.id)
        }
    }

    /**
     * Reporta imediatamente um único job já finalizado (SENT ou FAILED).
     */
    private fun reportJobNow(jobId: Long) {
        val client = apiClient ?: return
        // This runs on its own thread so the network call does not block the caller. Only rows
        // already SENT or FAILED are reported.
        Thread {
            val row = db.findById(jobId) ?: return@Thread
            if (row.status in listOf("SENT", "FAILED")) {
                if (client.report(listOf(row))) {
                    db.markReported(listOf(row.id))
                }
            }
        }.start()
    }

    override fun onSmsSent(requestCode: Int, success: Boolean, errorCode: Int) {
        // On success the mapping is kept for onSmsDelivered. On failure it is dropped, so a later
        // delivery broadcast for this code is ignored.
        val jobId = jobIdByRequestCode[requestCode] ?: return
        if (success) {
            db.markSent(jobId)
        } else {
            db.markFailed(jobId, "Erro de envio (código $errorCode)")
            jobIdByRequestCode.remove(requestCode)
        }
        Log.d(TAG, "SMS requestCode=$requestCode success=$success errorCode=$errorCode")
        updateNotification()
        // Reporta já, sem esperar o próximo ciclo de sincronização
        reportJobNow(jobId)
    }

    override fun onSmsDelivered(requestCode: Int, delivered: Boolean) {
        val jobId = jobIdByRequestCode.remove(requestCode) ?: return
        // A false delivery leaves the job's status unchanged.
        if (delivered) db.markDelivered(jobId)
        Log.d(TAG, "SMS requestCode=$requestCode delivered=$delivered")
        updateNotification()
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun stopSending() {
        // The flag is cleared before the interrupt so the woken loop exits at its next check.
        isRunning.set(false)
        worker?.interrupt()
        // This uses the same request code as every scheduleExactWake call.
        AlarmScheduler.cancel(this, ALARM_REQUEST_CODE)
        SmsSenderPrefs.get(this).edit().putBoolean(SmsSenderPrefs.KEY_IS_ACTIVE, false).apply()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Envio de SMS de campanhas",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // The counts show as zero if db is not yet assigned.
        val summary = if (::db.isInitialized) db.countByStatus() else emptyMap()
        val pending = summary["PENDING"] ?: 0
        val sent = summary["SENT"] ?: 0
        val failed = summary["FAILED"] ?: 0
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Acme Mensagens")
            .setContentText("SMS: $sent enviados, $failed falhas, $pending por enviar")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
