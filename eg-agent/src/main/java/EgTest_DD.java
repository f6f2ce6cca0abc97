import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

/**
 * The base of a test's detailed diagnosis: it runs the diagnosis scripts and uploads the rows.
 */
public class EgTest_DD {

    /** Separates the fields of an uploaded row. */
    public static final String fieldSep = "#~#";
    /** Ends each line of the diagnosis scripts. */
    public static final String resultSep = "#@#";

    /** The rows to upload, or the lines of the last script. */
    public ArrayList output = new ArrayList();

    protected String testName;

    public EgTest_DD(String testName) {
        this.testName = testName;
    }

    /** Runs $EG_HOME/bin/dd/name; output gets its lines, none when it fails. */
    public void loadScript(String name) {
        ArrayList result = EgUtilities.createInstance().getExecOutputLines(EgInstallInfo.installDir + "bin/dd/" + name);
        output = (ArrayList) result.get(0);
    }

    public void addLine(String line) {
        output.add(line);
    }

    /** Appends a dated line to $EG_HOME/agent/logs/error_log. */
    public void logToErrorFile(String key, String msg) {
        try {
            File log = new File(EgInstallInfo.installDir + "agent/logs/error_log");
            log.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(log, true);
            writer.write(new Date() + " " + testName + " " + key + ": " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            System.err.println(key + ": " + msg);
        }
    }

    /**
     * The manager is not here: each row of output is printed with the diagnosis' name and
     * instance, and output is emptied.
     */
    public boolean uploadResults(String agentId, String componentId, String nodeId, String sectionNumber,
                                 String methodId, String instanceId, String ddId, String methodName, String ddName) {
        for (int i = 0; i < output.size(); i++) {
            System.out.println("DD " + ddName + " " + instanceId + " " + output.get(i));
        }
        output = new ArrayList();
        return true;
    }

    /** value rounded half up to the given places. */
    public String round(double value, int places) {
        return new BigDecimal(value).setScale(Math.max(places, 0), RoundingMode.HALF_UP).toString();
    }
}
