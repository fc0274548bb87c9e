// Stand-in of the database client library's VersionInfo.
package com.jalleria.jreal;

public class VersionInfo {
    public static String getVersion() {
        return "1.0 (stand-in)";
    }
}
