// Stand-in of the Capacitor host (ver README): the annotations that describe a plug-in.
package com.getcapacitor.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])

/** Um alias e as permissões Android que ele pede. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val alias: String, val strings: Array<String>)

/** Método chamado com a chamada guardada quando chega a resposta a um pedido de permissão. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
