/*
 * Runs an external command and returns a short text taken from its output. Static helpers read the
 * operating system, Java home and Java version from system properties. On Windows the command is
 * wrapped in double quotes before the parameters are appended.
 */
package com.eldanor.activitytimeline.server.service.executors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommandExecutor {

    private static final String WINDOWS_IDENTIFIER = "Win";
    private static final String OS_NAME_PROPERTY = "os.name";
    private static final String JAVA_HOME_PROPERTY = "java.home";
    private static final String JAVA_VERSION_PROPERTY = "java.version";
    private static final Logger log = LoggerFactory.getLogger(CommandExecutor.class);

    public String execute(String command, String params) {
        StringBuilder output = new StringBuilder();
        BufferedReader readerInp = null, readerErr = null;
        try {
            // The whole line is passed as one string, so Runtime.exec splits it on whitespace into
            // arguments; params follows after a single space.
            Process p = Runtime.getRuntime().exec(quote() + command + quote() + " " + params);
            String line;
            readerInp = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first line of standard output and then the first line of standard error are
            // read, joined with no separator; for example, output a and error b give ab.
            if((line = readerInp.readLine()) != null) {
                output.append(line);
            }
            readerErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            if((line = readerErr.readLine()) != null) {
                output.append(line);
            }
            return output.toString();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return "";
        } finally {
            try {
                if(readerInp != null) {
                    readerInp.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(readerErr != null) {
                    readerErr.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a double quote on Windows and an empty string on any other system.
     */
    public static String quote() {
        return isWindows() ? "\"" : "";
    }

    /**
     * Case-insensitive substring test on os.name; when the property cannot be read, the value is
     * unknown, which does not count as Windows.
     */
    public static boolean isWindows() {
        return StringUtils.containsIgnoreCase(getOperatingSystem(), WINDOWS_IDENTIFIER);
    }

    /**
     * Returns null when a security manager denies reading the property; the Java version helper
     * below behaves the same way.
     */
    public static String getCurrentJavaHome() {
        try {
            String javaHome = System.getProperty(JAVA_HOME_PROPERTY);
            log.debug("Detected Java Home: " + javaHome);
            return javaHome;
        } catch (SecurityException ex) {
            return null;
        }
    }

    public static String getCurrentJavaVersion() {
        try {
            String javaVersion = System.getProperty(JAVA_VERSION_PROPERTY);
            log.debug("Detected Java Version: " + javaVersion);
            return javaVersion;
        } catch (SecurityException ex) {
            return null;
        }
    }

    private static String getOperatingSystem() {
        try {
            String os = System.getProperty(OS_NAME_PROPERTY);
            log.debug("Detected Operating System: " + os);
            return os;
        } catch (SecurityException ex) {
            return "unknown";
        }
    }
}
