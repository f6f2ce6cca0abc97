/*
 * Runs the agent's diagnosis methods for SystemTest and OSMemoryTest and checks the rows they
 * print: lines of "DD", the method name, the instance and then fields joined by
 * EgTest_DD.fieldSep. Most tests pass a command line to AgentRun.cycles and pick their rows out of
 * its output with uploads. The lock test instead calls the diagnosis methods by reflection from
 * two threads, one of them holding the class's static sync object. EgMainAgent.isDDOptimized is
 * static, so it is reset after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class DiagnosisTest {

    /**
     * Memory diagnosis is switched on here, and freeMemoryDiagnosisUploadsTheTopMemoryProcesses
     * runs the same command without the flag to show that no Free_memory_dd rows appear then.
     */
    private static final String SYSTEM_TEST = "SystemTest -host localhost -duration 1 -enable_memory_diagnosis true";

    /**
     * A static flag outlives the test that set it in the same JVM, so resetting it keeps an
     * optimized run from changing what later tests see.
     */
    @After
    public void plainAgent() {
        EgMainAgent.isDDOptimized = false;
    }

    /** The uploaded rows of a diagnosis method, their fields split on the field separator. */
    private static ArrayList<String[]> uploads(String output, String method, String instance) {
        ArrayList<String[]> rows = new ArrayList<>();
        // The trailing space keeps instance "Summary" from matching a longer instance name that
        // starts with it.
        String prefix = "DD " + method + " " + instance + " ";
        for (String line : output.split("\n")) {
            if (line.startsWith(prefix)) {
                // A limit of -1 keeps trailing empty fields, so "a<sep>b<sep>" yields three fields
                // rather than two and the row-length checks count them.
                rows.add(line.substring(prefix.length()).split(EgTest_DD.fieldSep, -1));
            }
        }
        return rows;
    }

    @Test
    public void freeMemoryDiagnosisUploadsTheTopMemoryProcesses() throws Exception {
        ArrayList<String[]> rows = uploads(AgentRun.cycles(1, SYSTEM_TEST), "Free_memory_dd", "Summary");
        assertEquals(10, rows.size());
        // Rows must come highest percentage first; starting at 100 lets any valid first percentage
        // pass.
        double last = 100;
        for (String[] row : rows) {
            assertEquals(4, row.length);
            // The parsed value is unused: parseInt throwing on a non-numeric field is the check.
            Integer.parseInt(row[0]);
            double percent = Double.parseDouble(row[1]);
            assertTrue(percent <= last);
            last = percent;
            // The last field of each row ends with the result separator.
            assertTrue(row[3].endsWith(EgTest_DD.resultSep));
        }
        String plain = AgentRun.cycles(1, "SystemTest -host localhost -duration 1");
        assertTrue(uploads(plain, "Free_memory_dd", "Summary").isEmpty());
    }

    @Test
    public void freeMemoryDiagnosisThroughGlance() throws Exception {
        ArrayList<String[]> rows = uploads(AgentRun.cycles(1, SYSTEM_TEST + " -useGlance true"), "Free_memory_dd", "Summary");
        assertEquals(10, rows.size());
        for (String[] row : rows) {
            assertEquals(4, row.length);
            // Through glance each percentage must be positive, and the last field must be a number
            // once its separator is removed.
            assertTrue(Double.parseDouble(row[1]) > 0);
            Double.parseDouble(row[3].replace(EgTest_DD.resultSep, ""));
        }
    }

    @Test
    public void cpuDiagnosisUploadsTheBusyProcessesOverTheProcessors() throws Exception {
        ArrayList<String[]> rows = uploads(AgentRun.cycles(1, SYSTEM_TEST), "Cpu_util_dd", "Summary");
        assertFalse(rows.isEmpty());
        for (String[] row : rows) {
            assertEquals(4, row.length);
            double share = Double.parseDouble(row[1]);
            assertTrue(share > 0 && share <= 100);
            // The last field is only digits, colons and dashes, followed by the result separator.
            assertTrue(row[3].matches("[0-9:-]+" + EgTest_DD.resultSep));
        }
    }

    @Test
    public void physicalMemoryDiagnosisUploadsTheTopMemoryProcesses() throws Exception {
        for (String glance : new String[] {"false", "true"}) {
            ArrayList<String[]> rows = uploads(AgentRun.cycles(1, "OSMemoryTest -host localhost -useGlance " + glance),
                "Physical_mem_utilze_dd", "Summary");
            assertFalse(rows.isEmpty());
            assertTrue(rows.size() <= 10);
            for (String[] row : rows) {
                assertTrue(Double.parseDouble(row[1]) >= 0);
            }
        }
    }

    @Test
    public void memoryDiagnosisPassesOverAGlanceRowOfThreeFields() throws Exception {
        // this process, among the largest, is given an empty name: glance's row for it holds three fields
        Path comm = Paths.get("/proc/self/comm");
        String name = new String(Files.readAllBytes(comm)).trim();
        Files.write(comm, "\n".getBytes());
        String output;
        try {
            output = AgentRun.cycles(1, "OSMemoryTest -host localhost -useGlance true");
        } finally {
            Files.write(comm, name.getBytes());
        }
        ArrayList<String[]> rows = uploads(output, "Physical_mem_utilze_dd", "Summary");
        int grouped = 0;
        for (String[] row : uploads(output, "Used_phy_mem_dd", "Summary")) {
            // Field 5 of a Used_phy_mem_dd row counts the processes grouped under that name, so
            // the sum is the number of processes grouped across all rows.
            grouped += Integer.parseInt(row[5]);
        }
        // the rows after it are grouped too; a process may come or go between the two glance runs
        assertTrue(rows.size() > 1 && grouped >= rows.size() - 1);
    }

    @Test
    public void usedMemoryDiagnosisGroupsByProcessNameHighestFirst() throws Exception {
        for (String glance : new String[] {"false", "true"}) {
            ArrayList<String[]> rows = uploads(AgentRun.cycles(1, "OSMemoryTest -host localhost -useGlance " + glance),
                "Used_phy_mem_dd", "Summary");
            assertFalse(rows.isEmpty());
            assertTrue(rows.size() <= 10);
            // Totals must fall or stay level from row to row; Double.MAX_VALUE lets the first row
            // pass.
            double last = Double.MAX_VALUE;
            for (String[] row : rows) {
                assertEquals(8, row.length);
                // the name is the command cut at its first space, never a number such as a cpu time
                assertFalse(row[2], row[2].contains(" ") || row[2].matches("[0-9.]+"));
                // Every group holds at least one process.
                assertTrue(Integer.parseInt(row[5]) > 0);
                double total = Double.parseDouble(row[6]);
                assertTrue(total <= last);
                last = total;
            }
        }
        // With -is_group_process_with_args true, at least one group name must contain a space,
        // showing that the whole command line is kept as the name.
        ArrayList<String[]> rows = uploads(AgentRun.cycles(1, "OSMemoryTest -host localhost -useGlance true -is_group_process_with_args true"),
            "Used_phy_mem_dd", "Summary");
        boolean wholeCommand = false;
        for (String[] row : rows) {
            wholeCommand |= row[2].contains(" ");
        }
        assertTrue(wholeCommand);
    }

    private static void diagnose(EgTest_DD dd, String method, String instance, EgTest test) {
        // Each diagnosis method takes ten Strings and an EgTest, and getMethod needs those exact
        // parameter types to find it.
        Class[] types = new Class[11];
        Arrays.fill(types, String.class);
        types[10] = EgTest.class;
        try {
            // The instance goes in the seventh argument and the method name in the ninth and
            // tenth; checked exceptions are wrapped so the thread lambda can call this.
            dd.getClass().getMethod(method, types).invoke(dd, "host", test.siteName, "", "", "", "", instance, "", method, method, test);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void diagnosisThatWaitedWhileTheScriptCacheWasRefreshedUploadsIt() throws Exception {
        // The cache lasts one measure period of 3000 ms, and the sleep below is counted against a
        // third of it.
        String cached = " -cacheTestResults true -minMeasurePeriod 3000";
        final EgTest system = new SystemTest(("-host localhost -duration 1 -enable_memory_diagnosis true" + cached).split(" "));
        final EgTest memory = new OSMemoryTest(("-host localhost" + cached).split(" "));
        Object[][] cases = {{system, "Free_memory_dd"}, {system, "Cpu_util_dd"}, {memory, "Physical_mem_utilze_dd"}, {memory, "Used_phy_mem_dd"}};
        Thread.sleep(1100); // every cache is older than a third of the period
        for (Object[] c : cases) {
            final EgTest test = (EgTest) c[0];
            final String method = (String) c[1];
            // The lock is the static sync object of the DD class that matches the test, so it is
            // shared by every instance of that class.
            final Object lock = test == system ? SystemTest_DD.sync : OSMemoryTest_DD.sync;
            // Separate waiting and refreshing instances share nothing but the static lock.
            final EgTest_DD waiting = test == system ? new SystemTest_DD("SystemTest") : new OSMemoryTest_DD("OSMemoryTest");
            final EgTest_DD refreshing = test == system ? new SystemTest_DD("SystemTest") : new OSMemoryTest_DD("OSMemoryTest");
            String output = AgentRun.capture(() -> {
                Thread thread = new Thread(() -> diagnose(waiting, method, "waiting", test));
                // Holding the lock before the thread starts makes the waiting call block; polling
                // every 10 ms until the thread is BLOCKED (or has ended) ensures it is queued
                // before the refreshing call runs.
                synchronized (lock) {
                    thread.start();
                    while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
                        Thread.sleep(10);
                    }
                    diagnose(refreshing, method, "refreshing", test);
                }
                // Joining the thread inside the captured block puts the waiting call's rows into
                // the output.
                thread.join();
            });
            assertFalse(method, uploads(output, method, "refreshing").isEmpty());
            // The call that blocked while the cache was refreshed must still upload rows of its
            // own.
            assertFalse(method, uploads(output, method, "waiting").isEmpty());
        }
    }

    @Test
    public void optimizedDiagnosisUploadsOnceForAllInstances() throws Exception {
        String output = AgentRun.cycles(1, "-isDDOptimized", "true", SYSTEM_TEST, "OSMemoryTest -host localhost");
        for (String method : new String[] {"Free_memory_dd", "Cpu_util_dd", "Physical_mem_utilze_dd", "Used_phy_mem_dd"}) {
            // With optimization on, rows come under instance "+" and none under "Summary".
            assertFalse(method, uploads(output, method, "+").isEmpty());
            assertTrue(method, uploads(output, method, "Summary").isEmpty());
        }
    }
}
