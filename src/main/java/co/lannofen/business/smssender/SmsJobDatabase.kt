/*
 * Keeps a local SQLite queue of SMS sends, one row per campaign and contact, with each row's
 * status, delivery and whether its outcome has been reported. Jobs enter as PENDING through
 * insertIfAbsent, and nextPending returns the oldest due one. markSent or markFailed record its
 * outcome and clear the reported flag. unreported returns up to 50 finished rows, and their ids
 * must then go to markReported so they are not returned again.
 */
package co.lannofen.business.smssender

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Base SQLite embutida — fila de envios de SMS do aparelho, com o status de
 * cada envio e a marcação de quais já foram reportados.
 */
class SmsJobDatabase(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * The UNIQUE pair on campaign_id and contact_id is what lets insertIfAbsent skip jobs that are
     * already queued.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                campaign_id TEXT NOT NULL,
                contact_id TEXT NOT NULL,
                execution_id TEXT,
                message_id TEXT,
                phone TEXT NOT NULL,
                content TEXT NOT NULL,
                interval_seconds INTEGER NOT NULL DEFAULT 36,
                scheduled_at INTEGER,
                status TEXT NOT NULL DEFAULT 'PENDING',
                sent_at INTEGER,
                delivered INTEGER,
                failure_reason TEXT,
                reported INTEGER NOT NULL DEFAULT 0,
                created_at INTEGER NOT NULL,
                UNIQUE(campaign_id, contact_id)
            )
            """.trimIndent()
        )
    }

    /**
     * Any version change discards every row, including outcomes not yet reported.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    fun insertIfAbsent(jobs: List<NewSmsJob>) {
        val db = writableDatabase
        // The inserts commit together, and endTransaction without setTransactionSuccessful rolls
        // back the whole batch.
        db.beginTransaction()
        try {
            for (job in jobs) {
                val values = ContentValues().apply {
                    put("campaign_id", job.campaignId)
                    put("contact_id", job.contactId)
                    put("message_id", job.messageId)
                    put("phone", job.phone)
                    put("content", job.content)
                    put("interval_seconds", job.intervalSeconds)
                    put("scheduled_at", job.scheduledAt)
                    put("status", "PENDING")
                    put("reported", 0)
                    put("created_at", System.currentTimeMillis())
                }
                // With CONFLICT_IGNORE, an existing row for the same campaign and contact is left
                // untouched, so its status and reported flag survive a repeated insert;
                // execution_id is never set here and stays NULL.
                db.insertWithOnConflict(
                    TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Due means scheduled_at is NULL or not later than now in epoch millis, and the lowest due id
     * wins, so an older row scheduled in the future is passed over.
     */
    fun nextPending(): SmsJobRow? {
        readableDatabase.rawQuery(
            "SELECT $ROW_COLUMNS FROM $TABLE " +
                "WHERE status = 'PENDING' AND (scheduled_at IS NULL OR scheduled_at <= ?) " +
                "ORDER BY id ASC LIMIT 1",
            arrayOf(System.currentTimeMillis().toString())
        ).use { c ->
            return if (c.moveToFirst()) rowFromCursor(c) else null
        }
    }

    fun findById(id: Long): SmsJobRow? {
        readableDatabase.rawQuery(
            "SELECT $ROW_COLUMNS FROM $TABLE WHERE id = ?", arrayOf(id.toString())
        ).use { c ->
            return if (c.moveToFirst()) rowFromCursor(c) else null
        }
    }

    /**
     * Resetting reported to 0 places the SENT outcome in the next unreported batch.
     */
    fun markSent(id: Long) {
        val values = ContentValues().apply {
            put("status", "SENT")
            put("sent_at", System.currentTimeMillis())
            put("reported", 0)
        }
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * Status and reported stay unchanged, so a delivery alone does not return a row to unreported,
     * and ROW_COLUMNS does not read delivered.
     */
    fun markDelivered(id: Long) {
        val values = ContentValues().apply { put("delivered", 1) }
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * reason may be null; as in markSent, clearing reported makes the failure reportable again.
     */
    fun markFailed(id: Long, reason: String?) {
        val values = ContentValues().apply {
            put("status", "FAILED")
            put("failure_reason", reason)
            put("reported", 0)
        }
        writableDatabase.update(TABLE, values, "id = ?", arrayOf(id.toString()))
    }

    /** Envios enviados ou com falha ainda não reportados (até 50). */
    fun unreported(): List<SmsJobRow> {
        val out = mutableListOf<SmsJobRow>()
        // Oldest first, so rows beyond the first 50 come back only after earlier ones are marked
        // reported.
        readableDatabase.rawQuery(
            "SELECT $ROW_COLUMNS FROM $TABLE " +
                "WHERE reported = 0 AND status IN ('SENT', 'FAILED') " +
                "ORDER BY id ASC LIMIT 50",
            null
        ).use { c -> while (c.moveToNext()) out.add(rowFromCursor(c)) }
        return out
    }

    fun markReported(ids: List<Long>) {
        // Returning early avoids an empty IN () list, which SQLite rejects.
        if (ids.isEmpty()) return
        // Builds one placeholder per id, so ids [4, 7] give IN (?,?) bound to "4" and "7".
        val placeholders = ids.joinToString(",") { "?" }
        writableDatabase.execSQL(
            "UPDATE $TABLE SET reported = 1 WHERE id IN ($placeholders)",
            ids.map { it.toString() }.toTypedArray()
        )
    }

    fun countByStatus(): Map<String, Int> {
        // Seeded with zeros so all three keys exist even when the table is empty; any other stored
        // status adds its own key.
        val out = mutableMapOf("PENDING" to 0, "SENT" to 0, "FAILED" to 0)
        readableDatabase.rawQuery(
            "SELECT status, COUNT(*) FROM $TABLE GROUP BY status", null
        ).use { c ->
            while (c.moveToNext()) out[c.getString(0)] = c.getInt(1)
        }
        return out
    }

    /**
     * Cursor indexes follow the column order of ROW_COLUMNS, so the two must change together.
     */
    private fun rowFromCursor(c: Cursor) = SmsJobRow(
        id = c.getLong(0),
        campaignId = c.getString(1),
        contactId = c.getString(2),
        executionId = c.getString(3),
        messageId = c.getString(4),
        phone = c.getString(5),
        content = c.getString(6),
        intervalSeconds = c.getInt(7),
        status = c.getString(8),
        failureReason = c.getString(9),
        sentAt = if (c.isNull(10)) null else c.getLong(10)
    )

    companion object {
        private const val DB_NAME = "sms_jobs.db"
        // Raising this makes onUpgrade drop and recreate the table.
        private const val DB_VERSION = 1
        private const val TABLE = "sms_jobs"
        private const val ROW_COLUMNS =
            "id, campaign_id, contact_id, execution_id, message_id, phone, " +
                "content, interval_seconds, status, failure_reason, sent_at"
    }
}
