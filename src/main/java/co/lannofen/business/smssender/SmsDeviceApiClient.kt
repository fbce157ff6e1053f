/*
 * Calls the backend's device endpoints, and every request gets the device key header from one
 * shared builder. Pending jobs are fetched and flattened into one NewSmsJob per contact, send
 * results are posted back from SmsJobRow items, and a heartbeat posts an empty object. Each call
 * blocks the caller's thread, and network or parse exceptions become null or false instead of
 * being thrown.
 */
package co.lannofen.business.smssender

import android.util.Log
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP autenticado por `x-sms-device-key` (a API key de DISPOSITIVO).
 */
class SmsDeviceApiClient(
    private val apiBaseUrl: String,
    private val apiKey: String,
) {
    /**
     * A single client with 15-second connect, read and write timeouts is reused for every call.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The path is appended to apiBaseUrl unchanged, and each path used here starts with a slash.
     */
    private fun requestBuilder(path: String): Request.Builder =
        Request.Builder()
            .url("$apiBaseUrl$path")
            .header("x-sms-device-key", apiKey)

    // Devolve a lista de jobs (vazia se não houver); null em erro de transporte, HTTP, corpo vazio ou parse.
    fun fetchPendingJobs(): List<NewSmsJob>? {
        return try {
            val request = requestBuilder("/v1/sms-devices/me/pending-jobs").get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                parseJobs(JSONObject(body))
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetchPendingJobs falhou", e)
            null
        }
    }

    // Achata o contrato { data: { jobs: [{campaign_id,message_id,interval_seconds,contacts:[{contact_id,phone,content}]}] } }.
    private fun parseJobs(root: JSONObject): List<NewSmsJob> {
        val data = root.optJSONObject("data") ?: return emptyList()
        val jobs = data.optJSONArray("jobs") ?: return emptyList()
        val out = ArrayList<NewSmsJob>()
        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            val campaignId = job.getString("campaign_id")
            // isNull is true both for a missing key and for JSON null, so either case gives a null
            // messageId.
            val messageId = if (job.isNull("message_id")) null else job.optString("message_id")
            // A missing or null interval defaults to 36 seconds, and a non-numeric value also
            // falls back to 36 through optInt.
            val intervalSeconds = if (job.isNull("interval_seconds")) 36 else job.optInt("interval_seconds", 36)
            val scheduledAt = parseScheduledAt(job)
            // A job without a contacts array adds nothing, but a missing campaign_id has already
            // thrown above and turned the whole fetch into null.
            val contacts = job.optJSONArray("contacts") ?: continue
            for (j in 0 until contacts.length()) {
                val c = contacts.getJSONObject(j)
                val phone = if (c.isNull("phone")) null else c.optString("phone")
                // Contacts with a missing, null or blank phone are skipped, so the result can be
                // shorter than the total contact count.
                if (phone.isNullOrBlank()) continue
                out.add(
                    NewSmsJob(
                        campaignId = campaignId,
                        contactId = c.getString("contact_id"),
                        messageId = messageId,
                        phone = phone,
                        content = c.optString("content", ""),
                        intervalSeconds = intervalSeconds,
                        scheduledAt = scheduledAt,
                    ),
                )
            }
        }
        return out
    }

    // Só conta como "agendado" quando é SCHEDULED e traz uma data parseável; nos restantes
    // casos e com datas inválidas fica null = envio imediato.
    private fun parseScheduledAt(job: JSONObject): Long? {
        // Any other or missing trigger_type means immediate sending.
        if (job.optString("trigger_type") != "SCHEDULED") return null
        if (job.isNull("scheduled_at")) return null
        return try {
            // Instant.parse accepts ISO-8601 instants ending in Z, and other formats throw and are
            // caught below.
            Instant.parse(job.getString("scheduled_at")).toEpochMilli()
        } catch (e: Exception) {
            Log.w(TAG, "scheduled_at inválido, a tratar como imediato", e)
            null
        }
    }

    fun report(items: List<SmsJobRow>): Boolean {
        // An empty batch counts as reported without sending any request.
        if (items.isEmpty()) return true
        val arr = JSONArray()
        items.forEach { row ->
            val o = JSONObject()
            o.put("contact_id", row.contactId)
            row.executionId?.let { o.put("execution_id", it) }
            row.messageId?.let { o.put("message_id", it) }
            o.put("status", row.status)
            // sentAt epoch millis are sent as an ISO-8601 UTC string, and null optional fields are
            // left out rather than sent as JSON null.
            row.sentAt?.let { o.put("sent_at", Instant.ofEpochMilli(it).toString()) }
            row.failureReason?.let { o.put("failure_reason", it) }
            arr.put(o)
        }
        val json = JSONObject().put("items", arr)
        val body = json.toString().toRequestBody(JSON)
        return try {
            val request = requestBuilder("/v1/sms-devices/me/report").post(body).build()
            // Only the status code decides the result, and the response body is ignored.
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "report falhou", e)
            false
        }
    }

    // Heartbeat sem resposta útil; devolve se a chamada teve sucesso.
    fun heartbeat(): Boolean {
        val body = "{}".toRequestBody(JSON)
        return try {
            val request = requestBuilder("/v1/sms-devices/me/heartbeat").post(body).build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "heartbeat falhou", e)
            false
        }
    }

    companion object {
        private const val TAG = "SmsDeviceApiClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
