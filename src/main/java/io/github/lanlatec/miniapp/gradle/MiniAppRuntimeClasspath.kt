/*
 * Pairs a list of dependency coordinates with a separate list of entries marked unresolved.
 */
package io.github.lanlatec.miniapp.gradle

internal data class MiniAppRuntimeClasspath(
    val coordinates: List<String>,
    val unresolved: List<String>,
)
