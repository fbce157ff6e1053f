// Stand-in of the Capacitor host (ver README): only the members that SmsSenderPlugin uses, plus
// load() and handleRequestPermissionsResult(), through which the host hands the plug-in its
// activity and the user's answer to a permission request.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.PermissionCallback

open class Plugin {
    lateinit var activity: Activity
        private set
    val context: Context get() = activity

    /** requestCode -> (chamada guardada, nome do @PermissionCallback). */
    private val pendingRequests = HashMap<Int, Pair<PluginCall, String>>()
    private var lastRequestCode = 0

    /** O host entrega a activity que aloja o plug-in. */
    fun load(activity: Activity) {
        this.activity = activity
    }

    /** GRANTED when every Android permission of the alias is granted, else PROMPT. */
    fun getPermissionState(alias: String): PermissionState {
        val granted = permissionsOf(alias).all {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
        // A permission the user has refused still gives PROMPT here. Capacitor's Plugin reports
        // DENIED or PROMPT_WITH_RATIONALE for it.
        return if (granted) PermissionState.GRANTED else PermissionState.PROMPT
    }

    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        val requestCode = ++lastRequestCode
        pendingRequests[requestCode] = call to callbackName
        activity.requestPermissions(permissionsOf(alias), requestCode)
    }

    /** O host devolve a resposta do utilizador: chama o @PermissionCallback com a chamada guardada. */
    fun handleRequestPermissionsResult(requestCode: Int) {
        val (call, callbackName) = pendingRequests.remove(requestCode) ?: return
        val method = javaClass.declaredMethods.first {
            it.name == callbackName && it.isAnnotationPresent(PermissionCallback::class.java)
        }
        method.isAccessible = true
        method.invoke(this, call)
    }

    private fun permissionsOf(alias: String): Array<String> =
        javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions.first { it.alias == alias }.strings
}
