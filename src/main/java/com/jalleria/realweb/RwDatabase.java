package com.jalleria.realweb;

import com.jalleria.util.IniFiles;

import java.io.IOException;

/** The configuration file that rwconfig writes and the servlets read. */
public class RwDatabase {
    /** The system property realweb.ini, else realweb.ini in the working directory. */
    public static String getIniFilePath() {
        return System.getProperty("realweb.ini", "realweb.ini");
    }

    public static void saveIni(IniFiles ini) throws IOException {
        ini.writeIni(getIniFilePath());
    }
}
