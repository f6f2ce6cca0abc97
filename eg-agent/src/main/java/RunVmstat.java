import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * Runs vmstat for SystemTest.
 */
public class RunVmstat {

    private static String command = "vmstat 5 2";

    public RunVmstat(int repeat, int period) {
        command = "vmstat " + period + " " + repeat;
    }

    /** The output and error lines of the last command set. */
    public static ArrayList runCmd() {
        return EgUtilities.createInstance().getExecOutputLines(command);
    }
}
