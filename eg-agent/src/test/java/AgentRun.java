import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/** Runs the agent or a test's main as the README does, and gives back what was reported. */
class AgentRun {

    interface Job {
        void run() throws Exception;
    }

    static String capture(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            job.run();
        } finally {
            System.setOut(out);
        }
        System.out.print(buffer);
        return buffer.toString();
    }

    /** count cycles of an agent started with args, a second apart. */
    static String cycles(final int count, final String... args) throws Exception {
        return capture(() -> {
            EgMainAgent agent = new EgMainAgent(args);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    Thread.sleep(1000);
                }
                agent.runCycle();
            }
        });
    }

    /** The reported lines that start with prefix, split on white space. */
    static ArrayList<String[]> rows(String output, String prefix) {
        ArrayList<String[]> rows = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.startsWith(prefix)) {
                rows.add(line.split(" "));
            }
        }
        return rows;
    }
}
