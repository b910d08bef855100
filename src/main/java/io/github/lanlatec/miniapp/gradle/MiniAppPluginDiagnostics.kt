package io.github.lanlatec.miniapp.gradle

import org.gradle.api.GradleException

/**
 * Failure formatting for a build the Mini App plugin cannot serve: no Kotlin Multiplatform to
 * register the target on, or a runtime classpath that crosses the mini-program host's boundary.
 */
internal object MiniAppPluginDiagnostics {

    /** The headers are public so other code can match on them, as in [MiniAppPathDiagnostics]. */
    const val MISSING_KOTLIN_MULTIPLATFORM_HEADER =
        "The Mini App plugin needs the Kotlin Multiplatform plugin applied to the same project."

    /**
     * Every boundary failure message starts with this text, and tests look for it in Gradle's
     * output.
     */
    const val HOST_BOUNDARY_HEADER =
        "The Mini App runtime classpath must resolve and must not carry a renderer or browser artifact."

    /** The multiplatform plugin was still absent when the project finished evaluating. */
    fun missingKotlinMultiplatform(projectPath: String): GradleException =
        GradleException(buildString {
            // The header is always the first line, so the message can be recognised by its opening
            // text alone.
            appendLine(MISSING_KOTLIN_MULTIPLATFORM_HEADER)
            appendLine("  project: $projectPath")
            appendLine()
            appendLine("The mini-app target and its tasks are registered on Kotlin Multiplatform's")
            appendLine("extension; without it nothing compiles the modules the mini program requires.")
            appendLine()
            appendLine("Apply org.jetbrains.kotlin.multiplatform beside this plugin, for example:")
            appendLine("    plugins {")
            appendLine("        id 'org.jetbrains.kotlin.multiplatform'")
            appendLine("        id 'io.github.lanlatec.miniapp'")
            // append, not appendLine, so the message does not end with an empty line.
            append("    }")
        })

    /** Names each renderer or browser coordinate and each dependency that did not resolve. */
    fun hostBoundaryViolation(projectPath: String, renderers: List<String>, unresolved: List<String>): GradleException =
        GradleException(buildString {
            appendLine(HOST_BOUNDARY_HEADER)
            appendLine("  project: $projectPath")
            // One line per entry. Either list may be empty, and then only the other list's lines
            // appear.
            for (coordinate in renderers) appendLine("  renderer or browser artifact: $coordinate")
            for (dependency in unresolved) appendLine("  unresolved: $dependency")
            appendLine()
            appendLine("The mini-program host has no DOM and no renderer, and the distribution ships")
            appendLine("every module it requires, so each one must resolve and run without them.")
            appendLine()
            appendLine("Remove or correct these dependencies of the miniapp target, for example in:")
            appendLine("    kotlin {")
            appendLine("        sourceSets {")
            appendLine("            miniappMain {")
            appendLine("                dependencies { <only artifacts the mini-program host can run> }")
            appendLine("            }")
            appendLine("        }")
            append("    }")
        })
}
