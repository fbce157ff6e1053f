// Stand-in of the Capacitor host (ver README): JSON values on top of org.json, so that put chains
// keep their type.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the Boolean, Int and Any? puts are overridden here, so a Long or Double value goes to
 * JSONObject's own put and the chain goes on as a plain JSONObject. Capacitor's JSObject has long
 * and double overloads that return JSObject.
 */
class JSObject : JSONObject() {
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()
