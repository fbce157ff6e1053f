// Stand-in of the Capacitor host (ver README).
package com.getcapacitor

/**
 * Capacitor's PermissionState also has DENIED and PROMPT_WITH_RATIONALE, which this stub lacks.
 */
enum class PermissionState { GRANTED, PROMPT }
