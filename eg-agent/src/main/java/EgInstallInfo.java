import com.egurkha.util.EgUtilities;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;

/**
 * Where the agent is installed and what the machine it runs on has.
 */
public class EgInstallInfo {

    /** The install folder, $EG_HOME, ending in a separator. */
    public static String installDir = findInstallDir();

    /** The machine's page size in bytes. */
    public static int pageSize = findPageSize();

    private static String findInstallDir() {
        String dir = System.getenv("EG_HOME");
        if (dir == null || dir.length() == 0) {
            dir = "/opt/egurkha/";
        }
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        return dir;
    }

    private static int findPageSize() {
        ArrayList lines = EgUtilities.createInstance().getCommandOutputLines("getconf PAGE_SIZE");
        try {
            return Integer.parseInt(((String) lines.get(0)).trim());
        } catch (Exception e) {
            return 4096;
        }
    }

    public static int numProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Physical memory in KB. */
    public static int findRamSize() {
        com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return (int) (os.getTotalMemorySize() / 1024);
    }
}
