/*
 * Runs host tests against localhost and checks the rows AgentRun.rows picks out of their printed
 * output by a name prefix such as "localhost:#". Some tests first set up real state and undo it in
 * a finally block: sleeping processes renamed with bash exec -a so they look like Oracle
 * connections, or a veth pair added with the ip command. Expected values come from the same
 * machine where possible: the processor count and /sys/class/net.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class HostTestsTest {

    @Test
    public void winSystemTestReportsProcessesAndContextSwitches() throws Exception {
        ArrayList<String[]> rows = AgentRun.rows(AgentRun.cycles(1, "WinSystemTest -host localhost"), "localhost:#");
        // One row of nine fields: fields 1 and 4 must be positive and the other six exactly
        // "-5.0".
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        assertEquals(9, row.length);
        assertTrue(Double.parseDouble(row[1]) > 0);
        assertTrue(Double.parseDouble(row[4]) > 0);
        for (int i : new int[] {2, 3, 5, 6, 7, 8}) {
            assertEquals("-5.0", row[i]);
        }
    }

    @Test
    public void oraClientConnsCountsTheListenersLocalConnections() throws Exception {
        // nanoTime makes the listener name unique, so processes left by other runs cannot match
        // it.
        String listener = "LSNR" + System.nanoTime();
        // Only the first two processes carry both LOCAL=NO and this listener's name; the third has
        // another address and the fourth lacks LOCAL=NO, so the expected count is 2.0.
        Process[] connections = {
            oracleProcess("oracleORCL (DESCRIPTION=(LOCAL=NO)(ADDRESS=" + listener + "))"),
            oracleProcess("oracleORCL (DESCRIPTION=(LOCAL=NO)(ADDRESS=" + listener + "))"),
            oracleProcess("oracleORCL (DESCRIPTION=(LOCAL=NO)(ADDRESS=OTHER))"),
            oracleProcess("oracleORCL " + listener)};
        try {
            String output = AgentRun.capture(() -> OraClientConnsTest.main(new String[] {"-sid", "ORCL", "-listener_name", listener}));
            String[] row = AgentRun.rows(output, ":#ORCL").get(0);
            assertEquals("2.0", row[1]);
            assertTrue(Double.parseDouble(row[2]) >= 0);
            assertTrue(Double.parseDouble(row[3]) > 0);
            // A listener name that matches none of the processes, run with -isPassive true, prints
            // "-5.0" for all three measures.
            output = AgentRun.capture(() -> OraClientConnsTest.main(new String[] {"-sid", "ORCL", "-listener_name", listener + "X", "-isPassive", "true"}));
            assertEquals(":#ORCL -5.0 -5.0 -5.0", output.trim());
        } finally {
            for (Process p : connections) {
                p.destroy();
            }
        }
    }

    private static Process oracleProcess(String name) throws Exception {
        // exec -a sets the sleep process's argv[0] to the given name; sleep 60 keeps it alive
        // until the caller destroys it, and the 200 ms pause lets it start before the test looks
        // for it.
        Process p = new ProcessBuilder("bash", "-c", "exec -a '" + name + "' sleep 60").start();
        Thread.sleep(200);
        return p;
    }

    @Test
    public void systemTestReportsSummaryAndEachProcessor() throws Exception {
        String output = AgentRun.capture(() -> SystemTest.main(new String[] {"-host", "localhost", "-duration", "1"}));
        String[] summary = AgentRun.rows(output, "localhost:#Summary").get(0);
        assertEquals(9, summary.length);
        double cpu = Double.parseDouble(summary[1]);
        assertTrue(cpu >= 0 && cpu <= 100);
        assertTrue(Double.parseDouble(summary[6]) > 0);
        assertEquals("-5.0", summary[8]);
        ArrayList<String[]> processors = AgentRun.rows(output, "localhost:#Processor_");
        // There is one Processor_ row per available processor, each with nine fields like the
        // summary.
        assertEquals(Runtime.getRuntime().availableProcessors(), processors.size());
        assertEquals(9, processors.get(0).length);
    }

    @Test
    public void systemTestWithCacheReplaysTheFirstResults() throws Exception {
        String test = "SystemTest -host localhost -duration 1 -cacheTestResults true -minMeasurePeriod 600000";
        ArrayList<String> lines = new ArrayList<>();
        // A minMeasurePeriod of 600000 ms keeps the second run inside the period; comparing the
        // two halves as sets checks their content but not their order. With 4 processors that is
        // 10 lines, 5 per run.
        for (String[] row : AgentRun.rows(AgentRun.cycles(1, test, test), "localhost:#")) {
            lines.add(String.join(" ", row));
        }
        int half = lines.size() / 2;
        assertEquals(2 * (Runtime.getRuntime().availableProcessors() + 1), lines.size());
        assertEquals(new HashSet<>(lines.subList(0, half)), new HashSet<>(lines.subList(half, lines.size())));
    }

    @Test
    public void systemTestWithoutVmstatOutputReportsTheFailure() throws Exception {
        // vmstat prints nothing for an interval of 0
        String output = AgentRun.capture(() -> SystemTest.main(new String[] {"-host", "localhost", "-duration", "0"}));
        assertEquals("localhost: Failed to run vmstat", output.trim());
    }

    @Test
    public void networkTrafficReportsEachInterfaceThatIsUpFromTheSecondCycle() throws Exception {
        // eth0 here has no speed: a veth pair has one, in /sys/class/net/<name>/speed
        String veth = "egv" + ProcessHandle.current().pid() % 100000;
        ip("link", "add", veth, "type", "veth", "peer", "name", veth + "p");
        try {
            ip("link", "set", veth, "up");
            ip("link", "set", veth + "p", "up");
            Path operstate = Path.of("/sys/class/net", veth, "operstate");
            // Polls for up to 50 × 100 ms, about 5 s, for the link to come up, then goes on either
            // way.
            for (int i = 0; i < 50 && !Files.readString(operstate).trim().equals("up"); i++) {
                Thread.sleep(100);
            }
            checkNetworkTraffic(veth);
        } finally {
            // Deleting one end of a veth pair also removes its peer.
            ip("link", "del", veth);
        }
    }

    private static void ip(String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "ip");
        // inheritIO shows the command's output in the test log; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static void checkNetworkTraffic(String veth) throws Exception {
        HashSet<String> up = new HashSet<>();
        for (File dir : new File("/sys/class/net").listFiles()) {
            // The expected set holds every interface except lo whose operstate is "up", written as
            // the row name.
            if (!dir.getName().equals("lo") && Files.readString(dir.toPath().resolve("operstate")).trim().equals("up")) {
                up.add("localhost:#" + dir.getName());
            }
        }
        String output = AgentRun.cycles(2, "WinNetworkTrafficTest -host localhost -minMeasurePeriod 5000");
        ArrayList<String[]> rows = AgentRun.rows(output, "localhost:#");
        // Two cycles give one row per up interface each.
        assertEquals(2 * up.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            assertTrue(up.contains(row[0]));
            assertEquals(8, row.length);
            for (int field : new int[] {1, 2, 6, 7}) {
                // Only rows from the first cycle, at i < up.size(), hold "-5.0" in fields 1, 2, 6
                // and 7.
                assertEquals(i < up.size(), row[field].equals("-5.0"));
            }
        }
        // lanadmin's bits a second, in the rates' unit: megabits of 2^20 bits a second
        double speed = Long.parseLong(Files.readString(Path.of("/sys/class/net", veth, "speed")).trim()) * 1e6 / (1 << 20);
        // The trailing space keeps veth's prefix from matching its peer veth + "p".
        assertEquals(speed, Double.parseDouble(AgentRun.rows(output, "localhost:#" + veth + " ").get(0)[3]), 0.01);
        // With -meAgentless true the run prints nothing at all.
        assertEquals("", AgentRun.cycles(1, "WinNetworkTrafficTest -host localhost -meAgentless true"));
    }
}
