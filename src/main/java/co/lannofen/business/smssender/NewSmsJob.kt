package co.lannofen.business.smssender

/** Job recebido do backend. */
data class NewSmsJob(
    val campaignId: String,
    val contactId: String,
    val messageId: String?,
    val phone: String,
    val content: String,
    val intervalSeconds: Int,
    /**
     * null = envio imediato. Non-null = epoch millis agendado.
     */
    val scheduledAt: Long? = null,
)
