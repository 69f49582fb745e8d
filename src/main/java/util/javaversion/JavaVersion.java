/*
 * Works out the running Java major version once, when the class loads, by splitting java.version
 * on '.', '_' or '-'. A leading "1" takes the second part instead, so "1.8.0_292" gives 8 and
 * "11.0.2" gives 11.
 */
package util.javaversion;

public class JavaVersion {

    private static final int majorVersion = parseMajorVersion();

    private static int parseMajorVersion() {
        String[] parts = System.getProperty("java.version").split("[._-]");
        int first = Integer.parseInt(parts[0]);

        if (first == 1 && parts.length > 1) {
            return Integer.parseInt(parts[1]);        // Java 8 and below → "1.8.0_xxx"
        }
        return first;                        // Java 9+ → "11.0.x"
    }

    public static int getMajorVersion() {
        return majorVersion;
    }

    public static boolean isJava9OrLater() {
        return majorVersion >= 9;
    }
}
