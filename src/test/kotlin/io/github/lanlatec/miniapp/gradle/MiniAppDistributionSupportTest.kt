/*
 * Runs real consumer builds through ConsumerBuild as separate Gradle processes and asserts on exit
 * codes, on the printed `miniApp.*` lifecycle lines and on files left on disk. The tests cover
 * template initialisation run twice, the sync, assemble and verify pipeline, and refusals of
 * misplaced directories, which must fail before anything is written or deleted.
 */
package io.github.lanlatec.miniapp.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MiniAppDistributionSupportTest {
    @TempDir
    lateinit var directory: File

    /**
     * The project sits one level below the temp directory, so '../outside' still resolves inside
     * it and its absence can be checked.
     */
    private val project get() = directory.resolve("shop")

    @Test
    fun `initMiniApp writes the ten templates once, then skips every file`() {
        val build = ConsumerBuild(project)
        // A fresh directory gets all ten templates, so the run reports createdCount=10.
        val first = build.run("initMiniApp")
        assertEquals(0, first.exitCode, first.output)
        assertTrue(first.output.contains("miniApp.init.createdCount=10"), first.output)
        val files = project.resolve("miniApp").walkTopDown().filter(File::isFile).toList()
        // Compares every written file, as a '/'-separated path relative to miniApp, with
        // templateDestinations; both lists are sorted so file order does not matter.
        assertEquals(MiniAppSourceHost.templateDestinations.sorted(), files.map { it.relativeTo(project.resolve("miniApp")).invariantSeparatorsPath }.sorted())
        // No `__MINIAPP_` placeholder may survive substitution in any template.
        assertTrue(files.none { it.readText().contains("__MINIAPP_") })
        assertTrue(project.resolve("miniApp/project.config.json").readText().contains("\"shop\""))
        // 'shop' comes from rootProject.name in settings.gradle, and 'shop-miniapp' is the Kotlin
        // plugin's default `<project>-miniapp` module name.
        assertTrue(project.resolve("miniApp/miniprogram/pages/index/index.js").readText().contains("'../../libs/shop-miniapp.js'"))

        // A second run over the same files must overwrite nothing: it creates none, skips all ten
        // and prints a note.
        val second = build.run("initMiniApp")
        assertEquals(0, second.exitCode, second.output)
        assertTrue(second.output.contains("miniApp.init.createdCount=0"), second.output)
        assertTrue(second.output.contains("miniApp.init.skippedCount=10"), second.output)
        assertTrue(second.output.contains("miniApp.init.note="), second.output)
    }

    @Test
    fun `initMiniApp refuses a source directory outside the project`() {
        // '../outside' resolves to a sibling of the project directory.
        val build = ConsumerBuild(project, configuration = "miniapp { wechat { sourceDirectory.set(file('../outside')) } }")
        val outcome = build.run("initMiniApp")
        assertNotEquals(0, outcome.exitCode)
        assertTrue(outcome.output.contains(MiniAppPathDiagnostics.SOURCE_HEADER), outcome.output)
        // The refusal must come before any file is written, so the outside directory is never
        // created.
        assertFalse(directory.resolve("outside").exists())
    }

    @Test
    fun `the pipeline syncs, assembles and verifies without stale or machine-local files`() {
        val build = ConsumerBuild(project)
        // All three tasks run in one invocation; verify is expected to report the module built
        // from the consumer's Greeting.kt.
        val first = build.run("initMiniApp", "syncMiniApp", "verifyMiniApp")
        assertEquals(0, first.exitCode, first.output)
        assertTrue(first.output.contains("miniApp.verify.module=shop-miniapp"), first.output)
        assertTrue(first.output.contains("miniApp.verify.verified=true"), first.output)
        assertTrue(project.resolve("miniApp/miniprogram/libs/shop-miniapp.js").isFile)

        // After the first run, a stale library, a machine-local config and a sibling directory
        // whose name begins with "libs" are added to the source host.
        project.resolve("miniApp/miniprogram/libs/stale.js").writeText("module.exports = {}\n")
        project.resolve("miniApp/project.private.config.json").writeText("{}\n")
        project.resolve("miniApp/miniprogram/libs-extra").mkdirs()
        project.resolve("miniApp/miniprogram/libs-extra/keep.js").writeText("module.exports = {}\n")
        // Only verifyMiniApp runs here, so it is expected to rebuild build/miniapp-dist from the
        // altered source host by itself.
        val second = build.run("verifyMiniApp")
        assertEquals(0, second.exitCode, second.output)
        assertTrue(second.output.contains("miniApp.verify.verified=true"), second.output)
        val distribution = project.resolve("build/miniapp-dist")
        assertTrue(distribution.resolve("miniprogram/libs/shop-miniapp.js").isFile)
        assertTrue(distribution.resolve("miniprogram/libs/kotlin-kotlin-stdlib.js").isFile)
        // libs-extra survives, which shows that only the generated library directory is replaced,
        // not every directory whose name begins with "libs".
        assertTrue(distribution.resolve("miniprogram/libs-extra/keep.js").isFile)
        // The stale library, the IDE-local config and .gitignore are all expected to be missing
        // from the assembled distribution.
        for (absent in listOf("miniprogram/libs/stale.js", "project.private.config.json", ".gitignore")) {
            assertFalse(distribution.resolve(absent).exists(), absent)
        }
    }

    @Test
    fun `assembleMiniApp without a source host fails with its guidance`() {
        // initMiniApp never ran, so no source host exists to assemble.
        val outcome = ConsumerBuild(project).run("assembleMiniApp")
        assertNotEquals(0, outcome.exitCode)
        assertTrue(outcome.output.contains("The Mini App source host does not exist"), outcome.output)
    }

    @Test
    fun `syncMiniApp refuses a library directory outside the source host and deletes nothing`() {
        val build = ConsumerBuild(
            project,
            configuration = "miniapp { wechat { generatedLibraryDirectory.set(layout.projectDirectory.dir('handwritten')) } }",
        )
        // A handwritten file is placed in the misconfigured library directory so the test can show
        // that sync deletes nothing there.
        project.resolve("handwritten").mkdirs()
        project.resolve("handwritten/keep.txt").writeText("kept\n")
        val outcome = build.run("syncMiniApp")
        assertNotEquals(0, outcome.exitCode)
        assertTrue(outcome.output.contains(MiniAppPathDiagnostics.GENERATED_LIBRARY_HEADER), outcome.output)
        // The file still exists, so the path check ran before any cleanup.
        assertTrue(project.resolve("handwritten/keep.txt").isFile)
    }
}
