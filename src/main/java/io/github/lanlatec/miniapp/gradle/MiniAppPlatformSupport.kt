package io.github.lanlatec.miniapp.gradle

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.result.UnresolvedDependencyResult
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/**
 * Registers the mini-app platform target on Kotlin Multiplatform, the host boundary check on its
 * runtime classpath, and the Mini App source-host tasks that build on its compiled modules.
 */
internal object MiniAppPlatformSupport {
    /**
     * Kotlin derives the `miniappMain` source set and the `<project>-miniapp` module name from
     * this target name.
     */
    private const val TARGET_NAME = "miniapp"

    /**
     * Adds the Kotlin/JS target `miniapp`: Node.js, [MiniAppArtifactContract.MODULE_SYSTEM] modules,
     * TypeScript declarations and library binaries, which give `miniappNodeProductionLibraryDistribution`.
     * Its module keeps the Kotlin plugin's default name, `<project>-miniapp`, which is
     * [MiniAppSourceHost.defaultModuleName] and what the templates require.
     */
    fun registerMiniAppPlatformTarget(project: Project) {
        val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
        val target = kotlin.js(TARGET_NAME) { js ->
            js.nodejs()
            js.useCommonJs()
            js.generateTypeScriptDefinitions()
            js.binaries.library()
        }
        // The boundary check reads the main compilation's runtime dependencies, the ones the
        // library binary is built against.
        val runtimeConfigurationName = target.compilations.getByName("main").runtimeDependencyConfigurationName
        registerCheckMiniAppHostBoundary(project, runtimeConfigurationName)
        MiniAppDistributionSupport.registerMiniAppDistributionTasks(project)
    }

    private fun registerCheckMiniAppHostBoundary(project: Project, runtimeConfigurationName: String) {
        // named() keeps the configuration lazy, so it is only looked up when the task runs.
        val runtime = project.configurations.named(runtimeConfigurationName)
        // Read now so the task action keeps a plain string rather than the Project.
        val projectPath = project.path
        project.tasks.register("checkMiniAppHostBoundary") { task ->
            task.group = MiniAppDistributionSupport.GROUP
            task.description =
                "Checks that the miniapp runtime classpath resolves and carries no renderer or " +
                    "browser artifact, since the mini-program host has no DOM and no renderer."
            task.doLast {
                // Resolved at execution time, after build scripts have declared every dependency.
                val classpath = runtimeClasspath(runtime.get())
                // Fragments match anywhere in the lowercased `group:name:version`, so
                // `kotlinx-browser` is caught whatever its group or version.
                val renderers = classpath.coordinates.filter { coordinate ->
                    MiniAppArtifactContract.rendererNameFragments.any { coordinate.lowercase().contains(it) }
                }
                // Both lists go into one failure, so a single run names every renderer and every
                // unresolved dependency.
                if (renderers.isNotEmpty() || classpath.unresolved.isNotEmpty()) {
                    throw MiniAppPluginDiagnostics.hostBoundaryViolation(projectPath, renderers, classpath.unresolved)
                }
                val logger = it.logger
                logger.lifecycle("miniApp.boundary.configuration=$runtimeConfigurationName")
                logger.lifecycle("miniApp.boundary.coordinates=${classpath.coordinates.size}")
                logger.lifecycle("miniApp.boundary.passed=true")
            }
        }
    }

    /**
     * Each resolved component other than the project itself as `group:name:version`, and each
     * dependency that could not be resolved as it was requested.
     */
    private fun runtimeClasspath(configuration: Configuration): MiniAppRuntimeClasspath {
        val result = configuration.incoming.resolutionResult
        // The root is this project's own component, not a dependency. A component without a module
        // version is dropped rather than printed with nulls.
        val coordinates = result.allComponents.filter { it != result.root }.mapNotNull { component ->
            component.moduleVersion?.let { "${it.group}:${it.name}:${it.version}" }
        }
        val unresolved = result.allDependencies.filterIsInstance<UnresolvedDependencyResult>()
            .map { it.requested.displayName }
        // The same component or request can be reached along several paths of the graph, so each
        // is kept only once.
        return MiniAppRuntimeClasspath(coordinates = coordinates.distinct(), unresolved = unresolved.distinct())
    }
}
