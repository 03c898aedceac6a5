package net.syretra.engine.core;

import net.syretra.core.BuildInfo;

/**
 * Identifies the running build, so network players can check that they run the same one.
 */
public final class Platform {

    /**
     * Version and revision of this build, e.g. "1.0-SNAPSHOT-rN/A".
     */
    public static String getPlatformId() {
        return BuildInfo.getVersion() + "-r" + BuildInfo.getRevision();
    }
}
