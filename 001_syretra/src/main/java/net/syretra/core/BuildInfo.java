/*
 * Reads build metadata once, when the class is first loaded, from a version.properties resource at
 * the classpath root, and exposes the version and revision through static getters. A missing
 * resource or a failed read leaves every value at its fallback, so the getters never return null.
 * The static block does all of the work; the getters only return what it stored.
 */
package net.syretra.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import net.syretra.util.StringUtil;

public class BuildInfo {
    private static String version;
    private static String revision;
    private static String state;
    
    static {
        String versionValue = null;
        String revisionValue = null;
        String stateValue = null;
        Date date = null;
        final URL resource;
        // With no resource on the classpath nothing is read, and the fallbacks below apply.
        if ((resource = BuildInfo.class.getResource("/version.properties")) != null) {
            Properties properties = new Properties();
            try (InputStream in = resource.openStream()) {
                properties.load(in);
            }
            catch (IOException ex) {
                // A read error drops the whole Properties object, so no partially loaded keys are
                // used and all values fall back together.
                properties = null;
            }
            if (properties != null) {
                versionValue = properties.getProperty("version");
                revisionValue = properties.getProperty("revision");
                stateValue = properties.getProperty("state");
                final String buildDate = properties.getProperty("build.date");
                // build.date is taken as epoch milliseconds only when StringUtil.isLong accepts
                // it; otherwise, or when the key is absent, the date becomes epoch zero.
                date = new Date(StringUtil.isLong(buildDate) ? Long.parseLong(buildDate) : 0L);
                properties.getProperty("environment");
            }
        }
        // Keys missing from the file give "N/A" for version and revision.
        if (versionValue == null) {
            version = "N/A";
        }
        else {
            version = versionValue;
        }
        if (revisionValue == null) {
            revision = "N/A";
        }
        else {
            revision = revisionValue;
        }
        // A missing state becomes an empty string rather than "N/A", so the blank check below
        // treats it as no state.
        if (stateValue == null) {
            state = "";
        }
        else {
            state = stateValue;
        }
        if (date == null) {
            date = new Date(0L);
        }
        final String summary = version + " r" + revision;
        if (!StringUtil.isBlank(state)) {
            final String fullSummary = summary + " (" + state + ")";
        }
    }
    
    public static String getVersion() {
        return BuildInfo.version;
    }
    
    public static String getRevision() {
        return BuildInfo.revision;
    }
}
