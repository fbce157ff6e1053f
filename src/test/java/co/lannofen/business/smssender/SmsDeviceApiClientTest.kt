package co.lannofen.business.smssender

import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsDeviceApiClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = SmsDeviceApiClient(server.url("/api").toString(), "key-1")

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun fetchPendingJobs_flattensJobsTimesContacts() {
        server.enqueue(MockResponse().setBody("""{"data":{"jobs":[
            {"campaign_id":"a","message_id":null,"trigger_type":"SCHEDULED","scheduled_at":"2026-12-01T08:00:00Z",
             "contacts":[{"contact_id":"1","phone":"841","content":"x"},{"contact_id":"2","phone":" ","content":"y"},
                         {"contact_id":"3","phone":"842","content":"z"}]},
            {"campaign_id":"b","message_id":"m","interval_seconds":5,"trigger_type":"SCHEDULED","scheduled_at":"2026-12-01T08:00:00",
             "contacts":[{"contact_id":"4","phone":"843","content":"w"}]}]}}"""))
        val at = Instant.parse("2026-12-01T08:00:00Z").toEpochMilli()
        assertEquals(
            listOf(
                NewSmsJob("a", "1", null, "841", "x", 36, at),
                NewSmsJob("a", "3", null, "842", "z", 36, at),
                NewSmsJob("b", "4", "m", "843", "w", 5, null),
            ),
            client.fetchPendingJobs()
        )
        val request = server.takeRequest()
        assertEquals("/api/v1/sms-devices/me/pending-jobs", request.path)
        assertEquals("key-1", request.getHeader("x-sms-device-key"))
    }

    @Test
    fun fetchPendingJobs_isNullOnErrors() {
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        server.enqueue(MockResponse().setBody("not json"))
        server.enqueue(MockResponse().setBody("""{"data":{"jobs":[{"campaign_id":"a","contacts":[{"phone":"841"}]}]}}"""))
        repeat(3) { assertNull(client.fetchPendingJobs()) }
    }

    @Test
    fun report_sendsItemsAndSkipsAnEmptyBatch() {
        assertTrue(client.report(emptyList()))
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(503))
        val rows = listOf(
            SmsJobRow(1, "a", "1", null, "m", "841", "x", 36, "SENT", null, 0L),
            SmsJobRow(2, "a", "2", "e", null, "842", "y", 36, "FAILED", "sem rede", null),
        )
        assertTrue(client.report(rows))
        assertFalse(client.report(rows))
        val request = server.takeRequest()
        assertEquals("/api/v1/sms-devices/me/report", request.path)
        assertEquals("key-1", request.getHeader("x-sms-device-key"))
        assertEquals(
            """{"items":[{"contact_id":"1","message_id":"m","status":"SENT","sent_at":"1970-01-01T00:00:00Z"},""" +
                """{"contact_id":"2","execution_id":"e","status":"FAILED","failure_reason":"sem rede"}]}""",
            request.body.readUtf8()
        )
    }
}
