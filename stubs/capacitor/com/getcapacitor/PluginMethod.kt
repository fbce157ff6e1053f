// Stand-in of the Capacitor host (ver README).
package com.getcapacitor

/** Marca os métodos que a web app pode chamar. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
