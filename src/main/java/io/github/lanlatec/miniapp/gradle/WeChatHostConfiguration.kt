/*
 * Extends MiniAppHostConfiguration with a directory property and sets its NAME constant to
 * "wechat".
 */
package io.github.lanlatec.miniapp.gradle

import org.gradle.api.file.DirectoryProperty

abstract class WeChatHostConfiguration : MiniAppHostConfiguration() {
    abstract val generatedLibraryDirectory: DirectoryProperty

    companion object {
        const val NAME: String = "wechat"
    }
}
