/*
 * Writes a starter Mini App source tree from templates bundled in the plugin's resources.
 * initialize walks the template destinations and skips files that already exist. For each missing
 * file it reads the resource through templateText, substitutes the module and project names in
 * render, writes the text, and reports created and skipped paths in a Result. Write failures
 * become GradleException, while an unknown destination or a missing resource fails with
 * IllegalStateException.
 */
package io.github.lanlatec.miniapp.gradle

import java.io.File
import java.io.IOException
import org.gradle.api.GradleException

internal object MiniAppSourceHost {
    /**
     * A source file copied from the plugin's resources under `templates/miniapp/`; the resource
     * name defaults to the destination path.
     */
    data class Template(val destination: String, val resource: String = destination)

    /**
     * The order of this list sets the order of paths in Result; only .gitignore reads from a
     * resource with a different name.
     */
    val templates: List<Template> = listOf(
        Template(".gitignore", "gitignore"),
        Template("project.config.json"),
        Template("miniprogram/app.js"),
        Template("miniprogram/app.json"),
        Template("miniprogram/app.wxss"),
        Template("miniprogram/sitemap.json"),
        Template("miniprogram/pages/index/index.js"),
        Template("miniprogram/pages/index/index.json"),
        Template("miniprogram/pages/index/index.wxml"),
        Template("miniprogram/pages/index/index.wxss"),
    )

    val templateDestinations: List<String> = templates.map { it.destination }

    /**
     * For project "demo" this yields "demo-miniapp", which replaces the module placeholder.
     */
    fun defaultModuleName(projectName: String): String = "$projectName-miniapp"

    fun initialize(sourceDirectory: File, projectName: String): Result {
        val moduleName = defaultModuleName(projectName)
        val created = mutableListOf<String>()
        val skipped = mutableListOf<String>()

        templateDestinations.forEach { relativePath ->
            val target = File(sourceDirectory, relativePath)
            // Existing files are left untouched, so a second run keeps local edits and only fills
            // in missing templates.
            if (target.exists()) {
                skipped += relativePath
            } else {
                try {
                    // Creates intermediate directories such as miniprogram/pages/index before the
                    // first write into them.
                    target.parentFile?.mkdirs()
                    target.writeText(render(relativePath, moduleName, projectName), Charsets.UTF_8)
                } catch (exception: IOException) {
                    throw GradleException(
                        "Unable to write the Mini App source template '$relativePath' to '$target'.",
                        exception,
                    )
                }
                // A path is recorded as created only after its write returned without an
                // exception.
                created += relativePath
            }
        }

        return Result(created = created, skipped = skipped)
    }

    private const val MODULE_PLACEHOLDER = "__MINIAPP_MODULE__"
    private const val PROJECT_PLACEHOLDER = "__MINIAPP_PROJECT__"

    /**
     * Every occurrence of the module placeholder is replaced first, then every occurrence of the
     * project placeholder, across the whole template text.
     */
    fun render(relativePath: String, moduleName: String, projectName: String): String = templateText(relativePath)
        .replace(MODULE_PLACEHOLDER, moduleName)
        .replace(PROJECT_PLACEHOLDER, projectName)

    fun templateText(destination: String): String {
        // Zero matches and several matches both end in an error, so only a destination declared
        // exactly once can be read.
        val template = templates.singleOrNull { it.destination == destination }
            ?: error("'$destination' is not a Mini App source template; see MiniAppSourceHost.templates.")
        val resourceName = "io/github/lanlatec/miniapp/gradle/templates/miniapp/${template.resource}"
        val stream = MiniAppSourceHost::class.java.classLoader.getResourceAsStream(resourceName)
            ?: error(
                "The Mini App plugin is missing its source template '$resourceName'. " +
                    "The template tree is part of the plugin's resources.",
            )
        // use closes the stream even if reading fails; the bytes are decoded as UTF-8.
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    data class Result(val created: List<String>, val skipped: List<String>)
}
