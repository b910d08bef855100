/*
 * Calls MiniAppDistributionVerification.verify directly on distribution trees written by hand,
 * without starting Gradle, and also tests the MiniAppArtifactContract reference parsers and
 * MiniAppPathDiagnostics.relativeGeneratedLibraryPath. writeWholeDistribution builds a baseline
 * that verify accepts with no problems. The other tests break that baseline in chosen ways and
 * compare the report's problems list, the module name and the miniprogram root.
 */
package io.github.lanlatec.miniapp.gradle

import java.io.File
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MiniAppDistributionVerificationTest {
    @TempDir
    lateinit var directory: File

    private val distribution get() = directory.resolve("dist")

    private fun write(path: String, text: String) {
        // Parent directories are created first, so a nested path can be written in one call.
        distribution.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
    }

    /** The smallest distribution that verification accepts. */
    private fun writeWholeDistribution() {
        // miniprogramRoot points verification at miniprogram/, and the report echoes it back.
        write("project.config.json", """{"miniprogramRoot": "miniprogram/"}""")
        // The one page listed here must have both its .js and its .wxml; removing the .wxml later
        // adds exactly one problem.
        write("miniprogram/app.json", """{"pages": ["pages/index/index"], "sitemapLocation": "sitemap.json"}""")
        write("miniprogram/sitemap.json", "{}")
        // From pages/index, '../../libs/' resolves to the generated module, so this require stays
        // inside the distribution.
        write("miniprogram/pages/index/index.js", "const k = require('../../libs/shop-miniapp.js')\n")
        write("miniprogram/pages/index/index.wxml", "<view/>\n")
        // Both the stdlib require and the source map reference point to files written below, so
        // neither one is reported.
        write("miniprogram/libs/shop-miniapp.js", "require('./kotlin-kotlin-stdlib.js')\n//# sourceMappingURL=shop-miniapp.js.map\n")
        // The map source is relative; an absolute one is reported later in this test class.
        write("miniprogram/libs/shop-miniapp.js.map", """{"version": 3, "sources": ["../../src/Greeting.kt"]}""")
        // This is the only '.d.ts' file; adding a second one leaves moduleName null, as a later
        // test expects.
        write("miniprogram/libs/shop-miniapp.d.ts", "export declare function greeting(): string;\n")
        write("miniprogram/libs/kotlin-kotlin-stdlib.js", "module.exports = {}\n")
        // 'main' must name the module's own file, shop-miniapp.js.
        write("miniprogram/libs/package.json", """{"main": "shop-miniapp.js"}""")
    }

    @Test
    fun `a whole distribution passes`() {
        writeWholeDistribution()
        val report = MiniAppDistributionVerification.verify(distribution, directory.resolve("shop"), "miniprogram/libs")
        // Comparing against an empty list prints every problem if the check fails.
        assertEquals(emptyList<String>(), report.problems)
        assertEquals("miniprogram/", report.miniprogramRoot)
        assertEquals("shop-miniapp", report.moduleName)
    }

    @Test
    fun `a distribution broken in several ways reports each problem`() {
        writeWholeDistribution()
        distribution.resolve("miniprogram/pages/index/index.wxml").delete()
        write("miniprogram/pages/index/index.js", "require('lodash')\n")
        write("miniprogram/libs/shop-miniapp.js", "require('./missing.js')\n//# sourceMappingURL=gone.js.map\n")
        write("miniprogram/libs/shop-miniapp.js.map", """{"version": 3, "sources": ["/home/me/src/Greeting.kt"]}""")
        write("miniprogram/libs/package.json", """{"main": "other.js"}""")
        write("miniprogram/libs/view.wxml", "<view/>\n")
        // skiko.js is reported by its file name alone, since its content is only a newline.
        write("miniprogram/libs/skiko.js", "\n")
        write("project.private.config.json", "{}")

        val problems = MiniAppDistributionVerification.verify(distribution, directory.resolve("shop"), "miniprogram/libs").problems
        val expected = listOf(
            "page 'pages/index/index' has no '.wxml' file",
            "miniprogram/pages/index/index.js requires 'lodash', which is not a relative path",
            "miniprogram/libs/shop-miniapp.js requires './missing.js', which is not in the distribution",
            "package.json declares 'main': 'other.js', not 'shop-miniapp.js'",
            "carries host markup (view.wxml)",
            "carries a client renderer module (skiko.js)",
            "names an absolute source path (/home/me/src/Greeting.kt)",
            "sourceMappingURL at 'gone.js.map', which is not in the distribution",
            "project.private.config.json is a machine-local or IDE file",
        )
        // The contains check finds each expected message, and the size check below rules out extra
        // or duplicated problems.
        for (problem in expected) assertTrue(problems.any { it.contains(problem) }, "$problem not in $problems")
        assertEquals(expected.size, problems.size, problems.joinToString("\n"))
    }

    @Test
    fun `two declarations leave the module unnamed`() {
        writeWholeDistribution()
        // Even an empty second declaration file breaks the exactly-one rule.
        write("miniprogram/libs/other.d.ts", "\n")
        val report = MiniAppDistributionVerification.verify(distribution, directory.resolve("shop"), "miniprogram/libs")
        assertNull(report.moduleName)
        // The second declaration is the only problem, so nothing else depends on the module name.
        assertEquals(1, report.problems.size, report.problems.joinToString("\n"))
        assertTrue(report.problems.single().contains("must contain exactly one '.d.ts'"))
    }

    @Test
    fun `requires and sourceMappingUrl take only well-formed references`() {
        // Spaces inside the parentheses are accepted and order is kept; `require('c")`, whose
        // quotes do not match, is dropped.
        assertEquals(listOf("./a.js", "../b"), MiniAppArtifactContract.requires("require( './a.js' ); require(\"../b\"); require('c\")"))
        // The `//@` form is accepted like `//#`, the first match wins over the later one, and the
        // query and fragment are kept.
        assertEquals("a.js.map?v=1#x", MiniAppArtifactContract.sourceMappingUrl("//@ sourceMappingURL=a.js.map?v=1#x\n//# sourceMappingURL=b.js.map"))
        assertNull(MiniAppArtifactContract.sourceMappingUrl("// sourceMappingURL=a.js.map"))
    }

    @Test
    fun `relativeGeneratedLibraryPath joins nested elements and rejects a sibling sharing the prefix`() {
        val source = directory.resolve("miniprogram")
        // A nested directory yields its '/'-joined path relative to the source directory.
        assertEquals("libs/gen", MiniAppPathDiagnostics.relativeGeneratedLibraryPath(source.resolve("libs/gen"), source))
        val sibling = assertThrows(GradleException::class.java) {
            // miniprogram-experiment begins with the same text as miniprogram but is not inside
            // it, so the call must throw.
            MiniAppPathDiagnostics.relativeGeneratedLibraryPath(directory.resolve("miniprogram-experiment/libs"), source)
        }
        assertTrue(sibling.message!!.startsWith(MiniAppPathDiagnostics.GENERATED_LIBRARY_HEADER))
    }
}
