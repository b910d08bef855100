package io.github.lanlatec.miniapp.gradle

import java.io.File
import org.gradle.api.GradleException

/**
 * Failure formatting for Mini App configuration paths that cross the wrong boundary.
 *
 * Each path property is checked against the boundary it depends on, not the project root. When a configured
 * location has to be in a particular place, a violation names both paths and states the mistake plainly.
 */
internal object MiniAppPathDiagnostics {

    /**
     * The headers are public so other code can match on them; changing their text changes what
     * that code sees.
     */
    const val SOURCE_HEADER = "The Mini App source directory must be a directory inside the project."

    const val GENERATED_LIBRARY_HEADER =
        "The Mini App generated library directory must be a directory strictly inside the source directory."

    const val DISTRIBUTION_HEADER = "The Mini App distribution directory must be a directory inside the project."

    private const val SOURCE_PROPERTY = "sourceDirectory"

    private const val GENERATED_LIBRARY_PROPERTY = "generatedLibraryDirectory"

    private const val DISTRIBUTION_PROPERTY = "distributionDirectory"

    /**
     * Rejects a source directory that is the project directory, or outside it.
     *
     * `initMiniApp` creates the source host there; one outside the project has nowhere the plugin can own.
     */
    fun requireSourceInsideProject(sourceDirectory: File, projectDirectory: File) {
        // Equality with the project directory is rejected as well as lying outside it.
        requireStrictlyInside(
            header = SOURCE_HEADER,
            property = SOURCE_PROPERTY,
            configured = sourceDirectory,
            container = projectDirectory,
            containerLabel = "project",
            consequence =
                listOf(
                    "initMiniApp creates the Mini App source host there, and a source host that is the",
                    "project directory or lives outside it is not a project the plugin can own.",
                ),
        )
    }

    /**
     * Rejects a generated-library directory that is the source directory, or outside it.
     *
     * `syncMiniApp` uses [org.gradle.api.tasks.Sync], which deletes destination files the bundle does not contain.
     * At the source root or beside the source directory, the sync would delete handwritten files.
     */
    fun requireGeneratedLibraryInsideSource(generatedLibraryDirectory: File, sourceDirectory: File) {
        // Checked against the source directory rather than the project, since a sibling of the
        // source host inside the project would still hold handwritten files.
        requireStrictlyInside(
            header = GENERATED_LIBRARY_HEADER,
            property = GENERATED_LIBRARY_PROPERTY,
            configured = generatedLibraryDirectory,
            container = sourceDirectory,
            containerLabel = "source",
            consequence =
                listOf(
                    "syncMiniApp uses Gradle's Sync, which deletes files in the destination that the",
                    "bundle does not contain. Pointed at the source host itself, or anywhere outside it,",
                    "it would delete handwritten files rather than fill the generated area.",
                ),
        )
    }

    /**
     * Rejects a distribution directory that is the project directory, or outside it.
     *
     * `assembleMiniApp` uses [org.gradle.api.tasks.Sync], which deletes destination files the assembled project does
     * not contain. At the project root or outside it, the sync would delete source.
     */
    fun requireDistributionInsideProject(distributionDirectory: File, projectDirectory: File) {
        requireStrictlyInside(
            header = DISTRIBUTION_HEADER,
            property = DISTRIBUTION_PROPERTY,
            configured = distributionDirectory,
            container = projectDirectory,
            containerLabel = "project",
            consequence =
                listOf(
                    "assembleMiniApp uses Gradle's Sync, which deletes files in the destination that the",
                    "assembled project does not contain. Pointed at the project directory, or anywhere",
                    "outside it, it would delete source rather than assemble an artifact.",
                ),
        )
    }

    /**
     * The generated library directory as a forward-slash path relative to the source directory.
     *
     * The result is a join of path elements rather than a substring, so separators and drive letters don't leak in,
     * and a sibling sharing the source directory's prefix (`miniprogram-experiment` against `miniprogram`) is not
     * mistaken for nesting.
     */
    fun relativeGeneratedLibraryPath(generatedLibraryDirectory: File, sourceDirectory: File): String {
        val source = sourceDirectory.canonicalFile.toPath()
        val generated = generatedLibraryDirectory.canonicalFile.toPath()
        // The same canonical, element-wise check as requireStrictlyInside; when it fails, that
        // call throws with the full message instead of this one returning a bogus path.
        if (generated == source || !generated.startsWith(source)) {
            requireGeneratedLibraryInsideSource(generatedLibraryDirectory, sourceDirectory)
        }
        // requireGeneratedLibraryInsideSource throws unless generated is strictly nested, so this is non-empty.
        val nested = source.relativize(generated)
        // Joining path elements with "/" gives the same result on every platform; for source
        // /p/miniprogram and generated /p/miniprogram/libs/gen the result is "libs/gen".
        return nested.joinToString("/") { it.toString() }
    }

    /**
     * Throws GradleException unless configured is a strict descendant of container; returns
     * normally otherwise.
     */
    private fun requireStrictlyInside(
        header: String,
        property: String,
        configured: File,
        container: File,
        containerLabel: String,
        consequence: List<String>,
    ) {
        // Canonical forms resolve "..", symlinks and relative paths before comparing, so a path
        // that only looks nested, such as src/../.., is judged by where it really points.
        val configuredAbsolute = configured.canonicalFile
        val containerAbsolute = container.canonicalFile

        // Strict descendant, so equality is a violation.
        if (configuredAbsolute != containerAbsolute && configuredAbsolute.toPath().startsWith(containerAbsolute.toPath())) {
            return
        }

        // The message reports the canonical paths, not the configured text, so the user sees
        // exactly what was compared.
        throw GradleException(buildString {
            appendLine(header)
            appendLine("  configured: $configuredAbsolute")
            appendLine("  $containerLabel: $containerAbsolute")
            appendLine()
            for (line in consequence) appendLine(line)
            appendLine()
            appendLine("Set it to a path inside the $containerLabel, for example:")
            appendLine("    miniapp {")
            appendLine("        wechat {")
            // The property name goes into a DSL snippet the user can paste; it must match the real
            // extension property or the hint misleads.
            appendLine("            $property.set(<a directory inside the $containerLabel>)")
            appendLine("        }")
            // append, not appendLine, so the message carries no trailing newline.
            append("    }")
        })
    }
}
