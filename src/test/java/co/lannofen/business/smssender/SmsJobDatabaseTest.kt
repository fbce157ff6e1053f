package co.lannofen.business.smssender

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmsJobDatabaseTest {
    private val db = SmsJobDatabase(RuntimeEnvironment.getApplication())

    private fun job(contact: String, scheduledAt: Long? = null, content: String = "x") =
        NewSmsJob("c", contact, "m", "84$contact", content, 10, scheduledAt)

    @Test
    fun nextPending_takesTheOldestDueJob() {
        val now = System.currentTimeMillis()
        db.insertIfAbsent(listOf(job("1", now + 3_600_000), job("2", now - 1_000), job("3")))
        assertEquals("2", db.nextPending()!!.contactId)
        db.markSent(db.nextPending()!!.id)
        assertEquals("3", db.nextPending()!!.contactId)
        db.markFailed(db.nextPending()!!.id, null)
        assertNull(db.nextPending())
    }

    @Test
    fun insertIfAbsent_keepsTheQueuedRowOfADuplicatePair() {
        db.insertIfAbsent(listOf(job("1")))
        val first = db.nextPending()!!
        db.markSent(first.id)
        db.insertIfAbsent(listOf(job("1", content = "novo")))
        val kept = db.findById(first.id)!!
        assertEquals("SENT" to "x", kept.status to kept.content)
        assertEquals(mapOf("PENDING" to 0, "SENT" to 1, "FAILED" to 0), db.countByStatus())
    }

    @Test
    fun results_queueReportsUntilMarkedReported() {
        db.insertIfAbsent(listOf(job("1"), job("2"), job("3")))
        val (sent, failed, pending) = listOf(1L, 2L, 3L)
        db.markSent(sent)
        db.markFailed(failed, "erro")
        assertEquals(listOf(sent, failed), db.unreported().map { it.id })
        assertEquals("erro", db.findById(failed)!!.failureReason)

        db.markReported(listOf(sent, failed))
        db.markDelivered(sent)
        assertEquals(emptyList<Long>(), db.unreported().map { it.id })
        db.markFailed(sent, "tarde")
        assertEquals(listOf(sent), db.unreported().map { it.id })
        assertEquals(mapOf("PENDING" to 1, "SENT" to 0, "FAILED" to 2), db.countByStatus())
        assertEquals(pending, db.nextPending()!!.id)
    }
}
