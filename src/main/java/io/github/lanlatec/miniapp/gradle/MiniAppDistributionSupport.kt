package io.github.lanlatec.miniapp.gradle

import java.io.File
import kotlin.io.invariantSeparatorsPath
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.TaskProvider

/**
 * Registers the Mini App source-host tasks.
 *
 * `initMiniApp` creates the source host from the plugin's template and writes
 * only files that are missing. `syncMiniApp` refreshes the source host's
 * generated-library area from the compiled modules. `assembleMiniApp`
 * produces the standalone distribution, and `verifyMiniApp` checks its
 * structure.
 */
internal object MiniAppDistributionSupport {
    const val GROUP = "mini app"

    fun registerMiniAppDistributionTasks(project: Project) {
        // All directory settings come from the extension's wechat block, which must exist before
        // registration; getByType fails otherwise.
        val wechat = project.extensions.getByType(MiniAppExtension::class.java).wechat
        val distribution =
            project.tasks.named("miniappNodeProductionLibraryDistribution")
        val projectRoot = project.layout.projectDirectory.asFile
        val source = wechat.sourceDirectory
        val library = wechat.generatedLibraryDirectory
        val assembled = wechat.distributionDirectory

        registerInitMiniApp(project, source)
        registerSyncMiniApp(project, distribution, source, library, projectRoot)
        registerAssembleMiniApp(project, distribution, source, library, assembled, projectRoot)
        registerVerifyMiniApp(project, source, library, assembled, projectRoot)
    }

    private fun registerInitMiniApp(
        project: Project,
        source: DirectoryProperty,
    ) {
        val projectName = project.name
        val projectRoot = project.layout.projectDirectory.asFile
        project.tasks.register("initMiniApp") { task ->
            task.group = GROUP
            task.description =
                "Creates the Mini App source host from the plugin's template, " +
                    "writing only the files that are missing and never overwriting one that exists."
            task.doLast {
                // Resolved inside doLast so the configured sourceDirectory is read at execution
                // time, after build scripts have set it.
                val target = source.get().asFile
                MiniAppPathDiagnostics.requireSourceInsideProject(target, projectRoot)
                // Initialization reports each file as created or skipped; an existing file is
                // always skipped, so rerunning the task is harmless.
                val result = MiniAppSourceHost.initialize(target, projectName)
                val logger = it.logger
                logger.lifecycle("miniApp.init.sourceDirectory=${target.invariantSeparatorsPath}")
                result.created.forEach { file -> logger.lifecycle("miniApp.init.created=$file") }
                result.skipped.forEach { file -> logger.lifecycle("miniApp.init.skipped=$file") }
                logger.lifecycle("miniApp.init.createdCount=${result.created.size}")
                logger.lifecycle("miniApp.init.skippedCount=${result.skipped.size}")
                // The note prints only when at least one file was kept as it was, making clear
                // that template changes do not reach files that already exist.
                if (result.skipped.isNotEmpty()) {
                    logger.lifecycle(
                        "miniApp.init.note=existing files were left untouched; " +
                            "the plugin never rewrites a source-host file",
                    )
                }
            }
        }
    }

    private fun registerSyncMiniApp(
        project: Project,
        distribution: TaskProvider<*>,
        source: DirectoryProperty,
        library: DirectoryProperty,
        projectRoot: File,
    ) {
        project.tasks.register("syncMiniApp", Sync::class.java) { task ->
            task.group = GROUP
            task.description =
                "Copies the compiled Mini App modules into the source host's generated " +
                    "library area, replacing whatever the previous bundle left there."
            // The host boundary check runs first; a host that fails it blocks this task.
            task.dependsOn("checkMiniAppHostBoundary")
            // As a Sync, this deletes anything in the library directory that the current
            // distribution outputs do not supply, which is why the directory must pass the
            // inside-source check first.
            task.into(library)
            task.from(distribution.map { it.outputs.files })
            task.doFirst {
                // These checks run at execution time because the directory properties may still
                // change during configuration; a directory outside the project or source host
                // stops the task before Sync deletes anything there.
                MiniAppPathDiagnostics.requireSourceInsideProject(source.get().asFile, projectRoot)
                MiniAppPathDiagnostics.requireGeneratedLibraryInsideSource(
                    library.get().asFile,
                    source.get().asFile,
                )
            }
        }
    }

    private fun registerAssembleMiniApp(
        project: Project,
        distribution: TaskProvider<*>,
        source: DirectoryProperty,
        library: DirectoryProperty,
        assembled: DirectoryProperty,
        projectRoot: File,
    ) {
        // Evaluated lazily, so the path is never computed while the configuration
        // graph is being wired.
        val librarySegments = libraryPathInDistribution(source, library)
        // Canonical form resolves symlinks and relative segments, so the path test in
        // assembleMiniApp compares the same spelling of the path that each copied file reports.
        val libraryCanonical = library.map { it.asFile.canonicalFile.toPath() }

        project.tasks.register("assembleMiniApp", Sync::class.java) { task ->
            task.group = GROUP
            task.description =
                "Assembles the standalone Mini App distribution: the source host plus the " +
                    "current compiled modules, with everything machine-local left out."

            // The host boundary check runs first; a host that fails it blocks this task.
            task.dependsOn("checkMiniAppHostBoundary")
            task.into(assembled)
            // Ordering only, not a dependency: when both tasks are requested, the sync finishes
            // before assembly reads the source host, while assembling alone never triggers a sync.
            task.mustRunAfter("syncMiniApp")

            // Source host: everything except the generator's own output, and with
            // machine-local and build artifacts excluded.
            task.from(source) { spec ->
                spec.eachFile { details ->
                    if (details.file.canonicalFile.toPath().startsWith(libraryCanonical.get())) {
                        // The canonical, element-wise path test drops every source-host file that
                        // sits inside the generated library, but no sibling that merely shares its
                        // name as a prefix, so stale output left by an earlier sync
                        // never ships; the library is instead re-supplied from the current
                        // compiled modules below.
                        details.exclude()
                    }
                }
                // Directory exclusions apply at any depth, so a name listed in the contract is
                // left out wherever it appears in the source host.
                MiniAppArtifactContract.excludedDirectoryNames.forEach { name ->
                    spec.exclude("**/$name/**")
                }
                // Build output, IDE files and machine-local settings never ship.
                spec.exclude("**/build/**")
                spec.exclude("**/*.iml")
                spec.exclude("**/.DS_Store")
                spec.exclude("**/project.private.config.json")
                spec.exclude("**/.gitignore")
            }

            // Current compiled modules, each placed under the generated library path.
            task.from(distribution.map { it.outputs.files }) { spec ->
                spec.eachFile { details ->
                    details.path = "${librarySegments.get()}/${details.name}"
                }
            }

            // Runs before the copy, so a misplaced directory or a missing source host fails the
            // task without touching the assembled directory.
            task.doFirst {
                val sourceDirectory = source.get().asFile
                MiniAppPathDiagnostics.requireSourceInsideProject(sourceDirectory, projectRoot)
                MiniAppPathDiagnostics.requireGeneratedLibraryInsideSource(
                    library.get().asFile,
                    sourceDirectory,
                )
                MiniAppPathDiagnostics.requireDistributionInsideProject(
                    assembled.get().asFile,
                    projectRoot,
                )
                // Without this check an absent source host would produce a distribution holding
                // only the compiled modules, which verification would then report as incomplete.
                if (!sourceDirectory.isDirectory) {
                    throw GradleException(
                        buildString {
                            appendLine(
                                "The Mini App source host does not exist, so there is " +
                                    "nothing to assemble:",
                            )
                            appendLine("  configured: ${sourceDirectory.invariantSeparatorsPath}")
                            appendLine()
                            appendLine("Create it once, then edit it freely:")
                            appendLine("    ./gradlew initMiniApp")
                            appendLine()
                            appendLine("If your mini program already exists, point the build at it instead:")
                            appendLine("    miniapp {")
                            appendLine("        wechat {")
                            appendLine("            sourceDirectory.set(layout.projectDirectory.dir(\"<your project>\"))")
                            appendLine("        }")
                            append("    }")
                        },
                    )
                }
            }
        }
    }

    private fun registerVerifyMiniApp(
        project: Project,
        source: DirectoryProperty,
        library: DirectoryProperty,
        assembled: DirectoryProperty,
        projectRoot: File,
    ) {
        // The same relative path that assembly used is handed to verification, so both agree on
        // where the modules should sit.
        val librarySegments = libraryPathInDistribution(source, library)
        project.tasks.register("verifyMiniApp") { task ->
            task.group = GROUP
            task.description =
                "Checks that the assembled Mini App distribution is a complete, " +
                    "self-contained WeChat project. Structural evidence only: not WeChat host acceptance."
            // Verification always inspects a freshly assembled distribution, never a leftover one.
            task.dependsOn("assembleMiniApp")
            task.doLast {
                val directory = assembled.get().asFile
                val report =
                    MiniAppDistributionVerification.verify(
                        directory,
                        projectRoot,
                        librarySegments.get(),
                    )
                // A failed report throws before any success line is logged, so
                // miniApp.verify.verified=true appears only for a passing distribution.
                if (!report.passed) {
                    throw MiniAppDistributionVerification.failure(
                        report.problems,
                        directory.invariantSeparatorsPath,
                    )
                }
                val logger = it.logger
                logger.lifecycle("miniApp.verify.distribution=${directory.invariantSeparatorsPath}")
                logger.lifecycle("miniApp.verify.miniprogramRoot=${report.miniprogramRoot}")
                logger.lifecycle("miniApp.verify.module=${report.moduleName}")
                logger.lifecycle("miniApp.verify.files=${report.fileCount}")
                logger.lifecycle("miniApp.verify.verified=true")
                logger.lifecycle(
                    "miniApp.verify.scope=structure and module wiring only; " +
                        "WeChat Developer Tools acceptance is a separate, user-run step",
                )
            }
        }
    }

    /**
     * Where the generated library sits inside the distribution, relative to
     * the source host.
     */
    private fun libraryPathInDistribution(
        source: DirectoryProperty,
        library: DirectoryProperty,
    ): Provider<String> =
        source.flatMap { sourceDir ->
            library.map { libDir ->
                MiniAppPathDiagnostics.relativeGeneratedLibraryPath(libDir.asFile, sourceDir.asFile)
            }
        }
}
