package com.eg;

/**
 * The agent's settings.
 */
public class EgConfigInfo {

    /** Folder for the temporary files of the tests. */
    public static String tmpDir = System.getProperty("java.io.tmpdir");

    public static long msecPerMin = 60000L;

    /** The settings of a component ("agent"); they are all static. */
    public EgConfigInfo(String component) {
    }
}
