package io.github.lanlatec.miniapp.gradle

/** Conventions for the host-facing CommonJS bundle contract. */

public object MiniAppArtifactContract {
    /** Module system of the generated bundle. */
    public const val MODULE_SYSTEM: String = "CommonJS"

    /** Expected Kotlin/JS output extension. */
    public const val MODULE_EXTENSION: String = ".js"

    /** Kotlin/JS TypeScript declaration extension. */
    public const val DECLARATION_EXTENSION: String = ".d.ts"

    /** Source map extension. */
    public const val SOURCE_MAP_EXTENSION: String = ".js.map"

    /** Package manifest file name. */
    public const val PACKAGE_MANIFEST: String = "package.json"

    /** Host markup/style files recognized as mini-program, not Compose, assets. */
    public val hostMarkupExtensions: List<String> = listOf(".wxml", ".wxss", ".axml", ".acss")

    /** Package fragments that identify renderer or browser artifacts. */
    public val rendererNameFragments: List<String> =
        listOf("compose", "skiko", "kotlinx-browser")

    /**
     * The backreference makes the closing quote match the opening one, so require('a") is not
     * taken; specifiers containing either quote character, and template literals or computed
     * arguments, are never extracted.
     */
    private val requirePattern = Regex("require\\s*\\(\\s*(['\"])([^'\"]*)\\1\\s*\\)")
    /**
     * Both the current //# and the older //@ marker are accepted; the URL runs to the first
     * whitespace, so any query or hash stays attached. Only the first match is returned.
     */
    private val sourceMappingPattern = Regex("//[#@]\\s*sourceMappingURL=(\\S+)")

    /** Extracts every literal CommonJS require specifier. */
    public fun requires(javascriptText: String): List<String> =
        requirePattern.findAll(javascriptText).map { it.groupValues[2] }.toList()

    /** Returns the source-map reference, retaining query/hash information exactly. */
    public fun sourceMappingUrl(javascriptText: String): String? =
        sourceMappingPattern.find(javascriptText)?.groupValues?.get(1)

    /** Directories excluded while recursively discovering mini-program sources. */
    public val excludedDirectoryNames: List<String> =
        listOf("node_modules", ".git", ".gradle", ".kotlin", ".idea")

    /** Private configuration, OS metadata, and IDE files must not enter the package. */
    public fun isExcludedFileName(name: String): Boolean =
        name == "project.private.config.json" || name == ".DS_Store" || name.endsWith(".iml")
}
