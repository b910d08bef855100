package io.github.lanlatec.miniapp.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Creates the miniapp extension, registers the mini-app platform target once
 * the Kotlin Multiplatform plugin is applied, and fails after evaluation if
 * that plugin is missing.
 */

public class MiniAppGradlePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        // Creating only when absent makes a second application of the plugin a no-op instead of a
        // duplicate-extension failure.
        if (target.extensions.findByType(MiniAppExtension::class.java) == null) {
            target.extensions.create(MiniAppExtension.NAME, MiniAppExtension::class.java)
        }

        // Deferring registration this way works regardless of whether Kotlin Multiplatform is
        // applied before or after this plugin.
        target.pluginManager.withPlugin("org.jetbrains.kotlin.multiplatform") {
            MiniAppPlatformSupport.registerMiniAppPlatformTarget(target)
        }

        // The check waits until evaluation ends, because the multiplatform plugin may still be
        // applied later in the build script.
        target.afterEvaluate { evaluated ->
            if (!evaluated.pluginManager.hasPlugin("org.jetbrains.kotlin.multiplatform")) {
                throw MiniAppPluginDiagnostics.missingKotlinMultiplatform(evaluated.path)
            }
        }
    }
}
