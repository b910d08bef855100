/*
 * Checks an assembled Mini App distribution directory as a standalone host project, collecting
 * every problem as a message rather than stopping at the first. verify lists the files once, then
 * runs separate checks that all append to one shared problems list: excluded directories and file
 * names, leaked build-machine paths, the project.config.json root and its app.json pages, the
 * generated library area, relative require targets and source map links. The mini program root
 * read early is passed into the library check so containment can be tested. The Report passes only
 * when the list is empty, and failure turns that same list into a GradleException.
 */
package io.github.lanlatec.miniapp.gradle

import groovy.json.JsonSlurper
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import org.gradle.api.GradleException

/**
 * What the merged host project must and must not contain.
 *
 * Everything here is file-shape judgement. It cannot establish that WeChat
 * Developer Tools will open the distribution, and the failure message says so:
 * structure and wiring pass here are necessary checks, not host acceptance.
 */
internal object MiniAppDistributionVerification {
    /**
     * Neither name is searched for: project.config.json is resolved at the distribution top and
     * app.json under the declared miniprogramRoot.
     */
    private const val PROJECT_CONFIG = "project.config.json"
    private const val APP_CONFIG = "app.json"

    /**
     * Reads [distributionDirectory] as the host project it claims to be.
     *
     * [projectDirectory] is used to find absolute paths that leaked out of the
     * build; [libraryPathInSource] is the library directory that must reappear
     * inside the distribution.
     */
    fun verify(
        distributionDirectory: File,
        projectDirectory: File,
        libraryPathInSource: String,
    ): Report {
        // The checks below append to this one list, so messages appear in the order the checks
        // run.
        val problems = mutableListOf<String>()
        // The canonical form is used so that the later Path.startsWith containment tests compare
        // resolved paths with resolved paths.
        val distribution = distributionDirectory.canonicalFile
        if (!distribution.isDirectory) {
            // When the directory is absent, no other check runs and the report carries a zero file
            // count and no root or module.
            return Report(
                problems = listOf("the distribution $distribution does not exist or is not a directory"),
                miniprogramRoot = null,
                moduleName = null,
                fileCount = 0,
            )
        }

        // walkTopDown also yields directories, including the root itself, so only regular files
        // are kept. The checks that read file contents share this list.
        val files = distribution.walkTopDown().filter(File::isFile).toList()
        // Separators are always '/', so a file at lib\app.js on Windows becomes "lib/app.js" in
        // messages and name checks.
        val relativePaths = files.map { it.relativeTo(distribution).invariantSeparatorsPath }

        // These three checks do not depend on project.config.json and run even when it is missing
        // or broken.
        requireNoExcludedDirectories(distribution, problems)
        requireNoExcludedEntries(relativePaths, problems)
        requireNoAbsoluteReferences(files, distribution, projectDirectory, problems)

        // A non-null root has already been confirmed as an existing directory inside the
        // distribution, so the page checks resolve against a real directory.
        val miniprogramRoot = readMiniprogramRoot(distribution, problems)
        val miniprogramRootDirectory = miniprogramRoot?.let(distribution::resolve)
        if (miniprogramRoot != null && miniprogramRootDirectory != null) {
            requireMiniProgramFiles(miniprogramRootDirectory, miniprogramRoot, problems)
        }

        // The library path is resolved here without canonicalising. Its placement is judged only
        // against the mini program root, inside requireLibrary.
        val libraryDirectory = distribution.resolve(libraryPathInSource)
        // A null mini program root skips the inside-the-root test, but the rest of the library
        // checks still run.
        val moduleName = requireLibrary(libraryDirectory, libraryPathInSource, miniprogramRootDirectory, problems)
        // The distribution is already canonical, so this Path matches the canonicalised targets
        // that requireRequiresResolve tests against it.
        requireRequiresResolve(files, distribution, distribution.toPath(), problems)
        requireSourceMapsAreWhole(files, problems)

        // fileCount counts every regular file, whether or not problems were found.
        return Report(
            problems = problems,
            miniprogramRoot = miniprogramRoot,
            moduleName = moduleName,
            fileCount = files.size,
        )
    }

    /** A short, actionable failure that also states what this does not establish. */
    fun failure(problems: List<String>, distributionPath: String): GradleException {
        val message = buildString {
            appendLine("The assembled Mini App distribution is not a complete, self-contained host project:")
            for (problem in problems) appendLine("  - $problem")
            appendLine()
            appendLine("The distribution is checked on its own: it must not need the project it was built")
            appendLine("from, Gradle, or any node_modules directory. Rebuild it with:")
            appendLine("    ./gradlew assembleMiniApp")
            appendLine()
            appendLine("Structure and wiring pass here are not WeChat host acceptance: only opening the")
            appendLine("distribution in WeChat Developer Tools establishes that. ($distributionPath)")
        }
        return GradleException(message)
    }

    data class Report(
        val problems: List<String>,
        val miniprogramRoot: String?,
        val moduleName: String?,
        val fileCount: Int,
    ) {
        /**
         * Derived on each read, so the report cannot claim a pass while it still holds problems.
         */
        val passed: Boolean get() = problems.isEmpty()
    }

    /**
     * This walks the tree a second time, because the shared list holds files only. The root is
     * skipped so that the distribution's own name never counts. Matches are made by name at any
     * depth, and an excluded directory nested inside another is reported as well.
     */
    private fun requireNoExcludedDirectories(distribution: File, problems: MutableList<String>) {
        distribution.walkTopDown().filter(File::isDirectory).filterNot { it == distribution }.forEach { directory ->
            if (directory.name in MiniAppArtifactContract.excludedDirectoryNames) {
                problems += "${directory.relativeTo(distribution).invariantSeparatorsPath} is a directory the " +
                    "distribution must not carry"
            }
        }
    }

    private fun requireNoExcludedEntries(relativePaths: List<String>, problems: MutableList<String>) {
        for (relativePath in relativePaths) {
            // Only the last segment is tested, so for "pages/index/x.y" the name checked is "x.y".
            if (MiniAppArtifactContract.isExcludedFileName(relativePath.substringAfterLast('/'))) {
                problems += "$relativePath is a machine-local or IDE file and must not be shipped"
            }
        }
    }

    /**
     * Flags text files that hard-code the project or distribution path of the
     * build machine, and source maps that name absolute sources.
     */
    private fun requireNoAbsoluteReferences(
        files: List<File>,
        distribution: File,
        projectDirectory: File,
        problems: MutableList<String>,
    ) {
        // Both the canonical and the plain absolute form are searched, because a symlinked project
        // directory can leak in either form. distinct drops the second form when the two are
        // equal.
        val projectPaths = listOf(projectDirectory.canonicalFile.absolutePath, projectDirectory.absoluteFile.absolutePath).distinct()
        val distributionPath = distribution.absolutePath
        for (file in files) {
            val name = file.name
            // Only these text extensions are read, so images and other binary assets are never
            // loaded as strings.
            val isText = name.endsWith(".js") || name.endsWith(".map") || name.endsWith(".json") ||
                name.endsWith(".d.ts") || name.endsWith(".ts") || name.endsWith(".wxml") || name.endsWith(".wxss")
            if (!isText) continue
            val relativePath = file.relativeTo(distribution).invariantSeparatorsPath
            val text = file.readText()
            // This is a plain substring search. All matching paths are collected, but only the
            // first is named, and each file yields at most one message.
            val hits = (projectPaths + distributionPath).filter { it in text }
            if (hits.isNotEmpty()) {
                problems += "$relativePath hard-codes an absolute path from the build machine (${hits.first()})"
            }
            // Source maps get this second check whether or not a path hit was found above.
            if (name.endsWith(".map")) absoluteSources(file, relativePath, problems)
        }
    }

    private fun absoluteSources(mapFile: File, relativePath: String, problems: MutableList<String>) {
        // Invalid JSON has already been recorded by parseJson. A map that is not an object, or
        // that has no list of sources, returns here silently.
        val map = parseJson(mapFile, relativePath, problems) as? Map<*, *> ?: return
        val sources = map["sources"] as? List<*> ?: return
        val absolute = sources.filterIsInstance<String>().filterNot(::isRelativeReference)
        for (source in absolute) {
            problems += "$relativePath names an absolute source path ($source)"
        }
    }

    private fun readMiniprogramRoot(distribution: File, problems: MutableList<String>): String? {
        val configFile = distribution.resolve(PROJECT_CONFIG)
        if (!configFile.isFile) {
            problems += "$PROJECT_CONFIG is missing from the distribution"
            return null
        }
        // A file that parses to something other than an object, such as an array, returns null
        // without adding a message of its own.
        val config = parseJson(configFile, PROJECT_CONFIG, problems) as? Map<*, *>
            ?: return null
        val root = config["miniprogramRoot"]
        if (root !is String) {
            problems += "$PROJECT_CONFIG does not declare a string 'miniprogramRoot'"
            return null
        }
        // canonicalFile collapses ".." segments, so "../x" lands outside the distribution.
        // Path.startsWith compares whole components, so "/dist2" does not count as inside "/dist".
        val resolved = distribution.resolve(root).canonicalFile
        if (!resolved.toPath().startsWith(distribution.canonicalFile.toPath())) {
            problems += "$PROJECT_CONFIG declares 'miniprogramRoot': '$root', which is outside the distribution"
            return null
        }
        if (!resolved.isDirectory) {
            problems += "$PROJECT_CONFIG declares 'miniprogramRoot': '$root', which is not a directory in the distribution"
            return null
        }
        // The raw declared string is returned, not the resolved path. Messages join it directly to
        // file names, so a root of "miniprogram/" gives "miniprogram/app.json".
        return root
    }

    /** Checks app.json, its pages and its sitemap under the mini program root. */
    private fun requireMiniProgramFiles(rootDirectory: File, miniprogramRoot: String, problems: MutableList<String>) {
        val appConfig = rootDirectory.resolve(APP_CONFIG)
        if (!appConfig.isFile) {
            problems += "$miniprogramRoot$APP_CONFIG is missing; 'miniprogramRoot' does not point at a mini program"
            return
        }
        val app = parseJson(appConfig, "$miniprogramRoot$APP_CONFIG", problems) as? Map<*, *> ?: return

        // A missing or non-list "pages" value is treated as empty, and non-string entries are
        // dropped.
        val pages = (app["pages"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        if (pages.isEmpty()) {
            problems += "$miniprogramRoot$APP_CONFIG declares no pages, so the mini program has no entry"
        }
        for (page in pages) {
            // A page is rejected for a leading slash or for a whole ".." segment. "pages/../x"
            // fails, but "pages/a..b" passes, because the split tests whole segments.
            if (page.startsWith("/") || page.split('/').contains("..")) {
                problems += "$miniprogramRoot$APP_CONFIG declares page '$page', which is not inside the mini program root"
                continue
            }
            // Either script form satisfies the check. Page "pages/index/index" looks for
            // pages/index/index.js and pages/index/index.ts.
            val scripts = listOf(".js", ".ts").map { rootDirectory.resolve(page + it) }
            if (scripts.none(File::isFile)) {
                problems += "page '$page' has no '.js' or '.ts' entry file at $miniprogramRoot$page"
            }
            if (!rootDirectory.resolve("$page.wxml").isFile) {
                problems += "page '$page' has no '.wxml' file at $miniprogramRoot$page.wxml"
            }
            val pageConfig = rootDirectory.resolve("$page.json")
            // The page config is optional. It is parsed only so that invalid JSON gets recorded,
            // and the result is discarded.
            if (pageConfig.isFile) parseJson(pageConfig, "$miniprogramRoot$page.json", problems)
        }
        val sitemapLocation = app["sitemapLocation"]
        // Only a non-blank string is checked, and it is resolved relative to the mini program
        // root.
        if (sitemapLocation is String && sitemapLocation.isNotBlank() && !rootDirectory.resolve(sitemapLocation).isFile) {
            problems += "$miniprogramRoot$APP_CONFIG declares 'sitemapLocation': '$sitemapLocation', which does not exist"
        }
    }

    /** The generated library area, everything under it, and the module it declares. */
    private fun requireLibrary(
        libraryDirectory: File,
        libraryPathInSource: String,
        miniprogramRootDirectory: File?,
        problems: MutableList<String>,
    ): String? {
        // Without the directory, the module name is null and every other library check is skipped.
        if (!libraryDirectory.isDirectory) {
            problems += "the generated library area $libraryPathInSource is missing from the distribution"
            return null
        }
        // Both sides are canonicalised, so symlinks or ".." segments in either path cannot change
        // the containment answer.
        if (miniprogramRootDirectory != null &&
            !libraryDirectory.canonicalFile.toPath().startsWith(miniprogramRootDirectory.canonicalFile.toPath())
        ) {
            problems += "the generated library area $libraryPathInSource is outside the mini program root, " +
                "so WeChat would never package it"
        }

        val files = libraryDirectory.walkTopDown().filter(File::isFile).toList()
        val names = files.map(File::getName)

        val declarations = files.filter { it.name.endsWith(MiniAppArtifactContract.DECLARATION_EXTENSION) }
        // Zero declarations and two or more both fail. The message lists the names found, sorted,
        // and the module name stays null.
        val moduleName = if (declarations.size == 1) {
            declarations.single().name.removeSuffix(MiniAppArtifactContract.DECLARATION_EXTENSION)
        } else {
            problems += "$libraryPathInSource must contain exactly one '.d.ts' declaring the consumer's module; " +
                "found ${declarations.map(File::getName).sorted()}"
            null
        }

        // Names come from the whole subtree, and "x.js.map" does not end in ".js". A single module
        // is reported, and two or more pass.
        val modules = names.filter { it.endsWith(".js") }
        when {
            modules.isEmpty() -> problems += "$libraryPathInSource contains no compiled module, so the host has nothing to require"
            modules.size < 2 -> problems += "$libraryPathInSource carries only ${modules.single()}: the consumer's module is never " +
                "alone, because the runtime SDK and the Kotlin runtime travel with it"
        }
        // The matching script may sit in any subdirectory, because names are compared without
        // their paths.
        if (moduleName != null && "$moduleName.js" !in names) {
            problems += "'$moduleName.d.ts' has no '$moduleName.js' beside it"
        }

        val manifest = libraryDirectory.resolve(MiniAppArtifactContract.PACKAGE_MANIFEST)
        if (!manifest.isFile) {
            problems += "$libraryPathInSource has no package.json"
        } else if (moduleName != null) {
            val document = parseJson(manifest, "$libraryPathInSource/package.json", problems) as? Map<*, *>
            // "main" must equal the string exactly. A missing key prints as null in the message.
            if (document != null && document["main"] != "$moduleName.js") {
                problems += "package.json declares 'main': '${document["main"]}', not '$moduleName.js'"
            }
        }

        // Each markup file gets its own message.
        for (file in files.filter { f -> MiniAppArtifactContract.hostMarkupExtensions.any(f.name::endsWith) }) {
            problems += "$libraryPathInSource carries host markup (${file.name}); the SDK does not render"
        }
        // The match is a case-insensitive substring match. A name that hits several fragments is
        // reported once, but the same name in two subdirectories is reported twice.
        for (name in names.filter { n ->
                MiniAppArtifactContract.rendererNameFragments.any { n.lowercase().contains(it) }
            }
        ) {
            problems += "$libraryPathInSource carries a client renderer module ($name)"
        }
        return moduleName
    }

    /**
     * Every `require(...)` in a shipped module names a relative file that
     * ships inside the distribution, and none resolves through `node_modules`.
     */
    private fun requireRequiresResolve(
        files: List<File>,
        distribution: File,
        distributionRoot: Path,
        problems: MutableList<String>,
    ) {
        // The trailing '/' added below keeps a sibling such as "/dist2" from passing the prefix
        // test for "/dist".
        val distributionPath = distribution.canonicalFile.absolutePath
        for (file in files.filter { it.name.endsWith(".js") }) {
            val relativePath = file.relativeTo(distribution).invariantSeparatorsPath
            for (target in MiniAppArtifactContract.requires(file.readText())) {
                // Bare specifiers such as 'lodash' are rejected outright, since only "./" and
                // "../" forms can resolve without a module lookup.
                if (!target.startsWith("./") && !target.startsWith("../")) {
                    problems += "$relativePath requires '$target', which is not a relative path; " +
                        "a distribution has no node_modules to resolve it from"
                    continue
                }
                // The target is resolved against the requiring file's directory and canonicalised,
                // so "../" steps collapse and symlinks are followed before the containment test.
                val resolved = File(file.parentFile, target).canonicalFile
                if (!resolved.toPath().startsWith(distributionRoot)) {
                    problems += "$relativePath requires '$target', which points outside the distribution"
                    continue
                }
                // The target must name the file exactly as written. "./util" fails unless a file
                // literally named util exists, even if util.js does.
                if (!resolved.isFile) {
                    problems += "$relativePath requires '$target', which is not in the distribution"
                }
                // This test runs after the existence test, so one target can produce both a
                // not-in-the-distribution message and a node_modules message.
                if (resolved.absolutePath.startsWith("$distributionPath/") &&
                    distribution.toPath().relativize(resolved.toPath()).toString().contains("node_modules")
                ) {
                    problems += "$relativePath requires '$target' from node_modules, which is not shipped"
                }
            }
        }
    }

    /**
     * Every sourceMappingURL names a shipped file, and every `.js.map`
     * declares its sources.
     */
    private fun requireSourceMapsAreWhole(files: List<File>, problems: MutableList<String>) {
        for (file in files.filter { it.name.endsWith(".js") }) {
            val fileName = file.name
            // A script with no sourceMappingURL has nothing to check.
            val target = MiniAppArtifactContract.sourceMappingUrl(file.readText()) ?: continue
            // URLs, root-anchored paths and drive-letter paths such as "C:\maps\a.js.map" are all
            // rejected. These messages use the bare file name, not the relative path.
            if (!isRelativeReference(target)) {
                problems += "$fileName points its sourceMappingURL at '$target' instead of a shipped file"
                continue
            }
            // The target is resolved against the script's directory for an existence test only. It
            // is not canonicalised here.
            if (!File(file.parentFile, target).isFile) {
                problems += "$fileName points its sourceMappingURL at '$target', which is not in the distribution"
            }
        }
        for (file in files.filter { it.name.endsWith(MiniAppArtifactContract.SOURCE_MAP_EXTENSION) }) {
            val fileName = file.name
            val map = parseJson(file, fileName, problems) as? Map<*, *> ?: continue
            // Only the presence of a "sources" array is required here. Its entries are examined in
            // absoluteSources.
            if (map["sources"] !is List<*>) {
                problems += "$fileName is not a source map: it declares no 'sources'"
            }
        }
    }

    /**
     * The pattern matches a drive letter and colon followed by a slash or backslash at the start,
     * such as "C:/x" or "d:\x". "C:x" does not match.
     */
    private val ABSOLUTE_WINDOWS_PATH = Regex("^[A-Za-z]:[\\\\/]")

    /**
     * A protocol-relative "//host/x" is also caught, by the leading "/" test.
     */
    private fun isRelativeReference(target: String): Boolean =
        !target.startsWith("/") && !target.startsWith("\\") &&
            !target.startsWith("http://") && !target.startsWith("https://") && !target.startsWith("file:") &&
            !ABSOLUTE_WINDOWS_PATH.containsMatchIn(target)

    /**
     * The file is read as UTF-8 and parsed with a new JsonSlurper on each call. Any exception,
     * including a read failure, becomes one problem and a null result, so callers that get null
     * must not add a second message.
     */
    private fun parseJson(file: File, relativePath: String, problems: MutableList<String>): Any? =
        try {
            JsonSlurper().parseText(file.readText(StandardCharsets.UTF_8))
        } catch (exception: Exception) {
            problems += "$relativePath is not valid JSON (${exception.message})"
            null
        }
}
