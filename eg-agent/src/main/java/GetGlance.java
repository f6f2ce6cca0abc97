/*
 * Writes a temporary adviser syntax file that prints each process's name, resident memory,
 * cumulative CPU time and command line, separated by semicolons. It runs the adviser once with
 * that file through EgUtilities and returns the output lines, sorted by memory on request. Any
 * failure leaves an empty list.
 */
import com.eg.EgConfigInfo;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the processes through HP's glance adviser.
 */
public class GetGlance {

    /**
     * One line a process, name;resident memory KB;cpu time;full command line, highest memory
     * first when sortBy is "memory".
     */
    public ArrayList glanceResultsWithTotalArgs(String sortBy) {
        ArrayList lines = new ArrayList();
        File syntaxFile = null;
        try {
            // The finally block deletes this file whether or not the command ran.
            syntaxFile = File.createTempFile("eg_glance", ".syntax", new File(EgConfigInfo.tmpDir));
            FileWriter writer = new FileWriter(syntaxFile);
            writer.write("PROCESS LOOP {\n"
                + "  PRINT PROC_PROC_NAME, \";\", PROC_MEM_RES, \";\", PROC_CPU_TOTAL_TIME_CUM, \";\", PROC_PROC_CMD\n"
                + "}\n");
            writer.close();
            ArrayList result = EgUtilities.createInstance().getExecOutputLines(
                "glance -adviser_only -syntax " + syntaxFile.getAbsolutePath() + " -iterations 1");
            // Only the output lines are kept; error lines are dropped, so a missing command gives
            // an empty list.
            lines = (ArrayList) result.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (syntaxFile != null) {
                syntaxFile.delete();
            }
        }
        // Any other sortBy keeps the adviser's order.
        if (sortBy.equals("memory")) {
            Collections.sort(lines, new Comparator() {
                public int compare(Object a, Object b) {
                    // The swapped arguments sort in descending order; e.g. "a;512;..." comes
                    // before "b;64;...".
                    return Double.compare(memoryOf((String) b), memoryOf((String) a));
                }
            });
        }
        return lines;
    }

    /**
     * Reads the second semicolon-separated field as a number. A line with no semicolon or a
     * non-numeric field gives -1, so it sorts last.
     */
    private static double memoryOf(String line) {
        String[] fields = line.split(";");
        try {
            return Double.parseDouble(fields[1].trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
