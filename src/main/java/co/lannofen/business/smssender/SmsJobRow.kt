/*
 * Holds one queued SMS row as read by SmsJobDatabase; nullable fields match columns that may be
 * NULL.
 */
package co.lannofen.business.smssender

data class SmsJobRow(
    val id: Long,
    val campaignId: String,
    val contactId: String,
    val executionId: String?,
    val messageId: String?,
    val phone: String,
    val content: String,
    val intervalSeconds: Int,
    val status: String,
    val failureReason: String?,
    val sentAt: Long?
)
