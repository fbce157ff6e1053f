// Stand-in of the Capacitor host (ver README): a call from the web app, keeping the answer it gets.
package com.getcapacitor

/**
 * getString here turns a number or boolean value into its text through JSONObject.getString.
 * Capacitor's PluginCall gives null for any value that is not a string.
 */
class PluginCall(private val data: JSObject) {
    /** O que a web app receberia: os dados de resolve() ou a mensagem de reject(). */
    var resolvedData: JSObject? = null
        private set
    var rejectMessage: String? = null
        private set

    /** null quando a chave falta ou é JSON null. */
    fun getString(name: String): String? = if (data.isNull(name)) null else data.getString(name)

    fun resolve() = resolve(JSObject())

    fun resolve(data: JSObject) {
        resolvedData = data
    }

    fun reject(message: String) {
        rejectMessage = message
    }
}
