/*
 * Exposes one WeChat host configuration, built through Gradle's ObjectFactory with default
 * directories under the build and project directories; build scripts set it directly or through
 * the wechat block.
 */
package io.github.lanlatec.miniapp.gradle

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.file.ProjectLayout
import org.gradle.api.model.ObjectFactory

/** Typed build DSL. */

public abstract class MiniAppExtension @Inject constructor(
    objects: ObjectFactory,
    layout: ProjectLayout,
) {
    public val wechat: WeChatHostConfiguration =
        objects.newInstance(WeChatHostConfiguration::class.java).apply {
            bundleDirectory.convention(layout.buildDirectory.dir("miniapp/bundle"))
            sourceDirectory.convention(layout.projectDirectory.dir("miniApp"))
            distributionDirectory.convention(layout.buildDirectory.dir("miniapp-dist"))
            // Derived lazily from sourceDirectory, so overriding the source directory also moves
            // this default to its miniprogram/libs subfolder.
            generatedLibraryDirectory.convention(sourceDirectory.dir("miniprogram/libs"))
        }

    public fun wechat(action: Action<in WeChatHostConfiguration>) {
        action.execute(wechat)
    }

    public companion object {
        /**
         * Name under which the plugin registers this extension.
         */
        public const val NAME: String = "miniapp"
    }
}
