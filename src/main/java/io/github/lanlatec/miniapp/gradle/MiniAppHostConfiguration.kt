package io.github.lanlatec.miniapp.gradle

import org.gradle.api.file.DirectoryProperty

/** Host-owned source and bundle locations. */

public abstract class MiniAppHostConfiguration {
    /** Generated CommonJS bundle and assets. */
    public abstract val bundleDirectory: DirectoryProperty

    /** Hand-authored native page, component, and resource tree. */
    public abstract val sourceDirectory: DirectoryProperty

    /** Final distribution directory. */
    public abstract val distributionDirectory: DirectoryProperty
}
