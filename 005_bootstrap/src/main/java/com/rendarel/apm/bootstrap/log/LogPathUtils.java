package com.rendarel.apm.bootstrap.log;

import java.io.File;

/**
 * The folder that holds logs/: the apm.home system property, else the agent jar's folder, else the
 * working directory. Always ends with a separator.
 */
public class LogPathUtils {

    private static volatile String agentPath;

    public static void setAgentPath(String path) {
        agentPath = path;
    }

    public static String getLogPath() {
        String path = System.getProperty("apm.home");
        if (path == null || path.trim().isEmpty()) {
            path = agentPath;
        }
        if (path == null) {
            path = System.getProperty("user.dir");
        }
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }
}
