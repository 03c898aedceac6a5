package net.syretra.framework.app;

import net.syretra.core.BuildInfo;

/**
 * The product as the title shows it.
 */
public final class Product {

    /**
     * The version of this build, from /version.properties ("N/A" without it).
     */
    public static String getName() {
        return BuildInfo.getVersion();
    }
}
