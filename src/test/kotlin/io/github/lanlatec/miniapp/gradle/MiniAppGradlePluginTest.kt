/*
 * Runs consumer builds through ConsumerBuild to check how the plugin applies: in any order with
 * Kotlin Multiplatform, applied more than once, without Kotlin Multiplatform at all, and through
 * its host boundary check on the miniapp runtime classpath.
 */
package io.github.lanlatec.miniapp.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MiniAppGradlePluginTest {
    @TempDir
    lateinit var directory: File

    @Test
    fun `applied twice and before Kotlin Multiplatform, registers the miniapp target and the tasks`() {
        // The plugin is applied twice and before Kotlin Multiplatform; the build is still expected
        // to register the target and each task.
        val build = ConsumerBuild(
            directory,
            application = "apply plugin: 'io.github.lanlatec.miniapp'\n" +
                "apply plugin: 'io.github.lanlatec.miniapp'\n" +
                "apply plugin: 'org.jetbrains.kotlin.multiplatform'",
        )
        val outcome = build.run("tasks", "--all")
        assertEquals(0, outcome.exitCode, outcome.output)
        val tasks = listOf(
            "miniappNodeProductionLibraryDistribution", "initMiniApp", "checkMiniAppHostBoundary",
            "syncMiniApp", "assembleMiniApp", "verifyMiniApp",
        )
        // A leading newline matches task names at the start of a `tasks --all` line, not words
        // inside task descriptions.
        for (task in tasks) assertTrue(outcome.output.contains("\n$task"), "$task missing:\n${outcome.output}")
    }

    @Test
    fun `a build without Kotlin Multiplatform fails after evaluation`() {
        // `help` runs none of the plugin's tasks, so the failure can only come from the check
        // after evaluation.
        val outcome = ConsumerBuild(directory, application = "apply plugin: 'io.github.lanlatec.miniapp'").run("help")
        assertNotEquals(0, outcome.exitCode)
        assertTrue(outcome.output.contains(MiniAppPluginDiagnostics.MISSING_KOTLIN_MULTIPLATFORM_HEADER), outcome.output)
        // The root project's path is ":", printed on the diagnostic's project line.
        assertTrue(outcome.output.contains("  project: :"), outcome.output)
    }

    @Test
    fun `checkMiniAppHostBoundary names a browser artifact and an unresolved dependency`() {
        // One renderer-like artifact and one module that cannot resolve, so a single failure must
        // name both.
        val build = ConsumerBuild(
            directory,
            configuration = """
                dependencies {
                    miniappMainImplementation 'org.jetbrains.kotlinx:kotlinx-browser:0.5.0'
                    miniappMainImplementation 'com.example.absent:no-such-module:1.0'
                }
            """.trimIndent(),
        )
        val outcome = build.run("checkMiniAppHostBoundary")
        assertNotEquals(0, outcome.exitCode)
        assertTrue(outcome.output.contains(MiniAppPluginDiagnostics.HOST_BOUNDARY_HEADER), outcome.output)
        // Only group and name are checked, because the reported coordinate carries the resolved
        // version.
        assertTrue(outcome.output.contains("renderer or browser artifact: org.jetbrains.kotlinx:kotlinx-browser"), outcome.output)
        // The unresolved dependency is reported as it was requested, version included.
        assertTrue(outcome.output.contains("unresolved: com.example.absent:no-such-module:1.0"), outcome.output)
    }
}
