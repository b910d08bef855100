package io.github.lanlatec.miniapp.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.fail

/**
 * A consumer build written into [directory], with this plugin from target/classes on the same
 * build script class path as Kotlin Multiplatform, run by `$GRADLE_HOME/bin/gradle` as a process.
 * [application] applies the plugins; [configuration] follows it in build.gradle.
 */
internal class ConsumerBuild(
    val directory: File,
    application: String = "apply plugin: 'org.jetbrains.kotlin.multiplatform'\napply plugin: 'io.github.lanlatec.miniapp'",
    configuration: String = "",
) {
    init {
        directory.mkdirs()
        // Resolved against the test's working directory. Forward slashes keep the path valid
        // inside the Groovy string on every platform.
        val pluginClasses = File("target/classes").absoluteFile.invariantSeparatorsPath
        directory.resolve("settings.gradle").writeText(
            "pluginManagement { repositories { mavenCentral() } }\nrootProject.name = 'shop'\n",
        )
        directory.resolve("gradle.properties").writeText(
            "kotlin.js.yarn=false\nkotlin.compiler.execution.strategy=in-process\n",
        )
        // Turning off the download makes the Kotlin plugin use the Node.js already installed
        // instead of fetching one.
        directory.resolve("build.gradle").writeText(
            """
            buildscript { dependencies { classpath files('$pluginClasses') } }
            plugins { id 'org.jetbrains.kotlin.multiplatform' version '2.2.21' apply false }
            $application
            repositories { mavenCentral() }
            def p = project
            plugins.withType(org.jetbrains.kotlin.gradle.targets.js.nodejs.NodeJsPlugin) {
                p.extensions.getByType(org.jetbrains.kotlin.gradle.targets.js.nodejs.NodeJsEnvSpec).download.set(false)
            }
            $configuration
            """.trimIndent(),
        )
        directory.resolve("src/miniappMain/kotlin").mkdirs()
        // One exported function gives the miniapp compilation a module with a declaration to
        // produce.
        directory.resolve("src/miniappMain/kotlin/Greeting.kt").writeText(
            "@OptIn(kotlin.js.ExperimentalJsExport::class)\n@JsExport\nfun greeting(): String = \"Hello\"\n",
        )
    }

    /** Runs the tasks and returns the exit code with everything Gradle printed. */
    fun run(vararg tasks: String): Outcome {
        val gradleHome = System.getenv("GRADLE_HOME") ?: fail("GRADLE_HOME must point at a Gradle 8.11 installation")
        val process = ProcessBuilder(File(gradleHome, "bin/gradle").path, "--console=plain", *tasks)
            .directory(directory)
            .redirectErrorStream(true)
            .start()
        // The output is read to the end before waitFor, so a full pipe buffer cannot stall the
        // Gradle process.
        val output = process.inputStream.bufferedReader().readText()
        return Outcome(process.waitFor(), output)
    }

    data class Outcome(val exitCode: Int, val output: String)
}
