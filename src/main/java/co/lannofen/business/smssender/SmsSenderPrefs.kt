package co.lannofen.business.smssender

import android.content.Context
import android.content.SharedPreferences

/**
 * Acesso às SharedPreferences do envio de SMS (estado ativo e
 * configuração de API: base URL + chave).
 */
object SmsSenderPrefs {
    private const val PREFS_NAME = "sms_sender_prefs"

    const val KEY_IS_ACTIVE = "is_active"
    const val KEY_API_BASE_URL = "api_base_url"
    const val KEY_API_KEY = "api_key"
    /** requestCode do alarme de reinício. */
    const val KEY_RESTART_REQUEST_CODE = "restart_request_code"

    /**
     * All keys share one private preferences file. Renaming PREFS_NAME leaves values saved under
     * the old name unread.
     */
    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
