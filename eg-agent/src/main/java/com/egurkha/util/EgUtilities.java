package com.egurkha.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * Runs the host's commands for the tests, the validators and the upgrade helpers.
 */
public class EgUtilities {

    public static EgUtilities createInstance() {
        return new EgUtilities();
    }

    /**
     * Runs cmd with /bin/sh -c, the agent's bin folder first on the PATH.
     * @return a list of two lists: the output lines, then the error lines. When the command
     *         cannot be run, the output list is empty and the error list holds the reason.
     */
    public ArrayList getExecOutputLines(String cmd) {
        ArrayList result = new ArrayList();
        ArrayList outLines = new ArrayList();
        final ArrayList errLines = new ArrayList();
        result.add(outLines);
        result.add(errLines);
        try {
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
            Map env = pb.environment();
            String egHome = System.getenv("EG_HOME");
            if (egHome == null || egHome.length() == 0) {
                egHome = "/opt/egurkha/";
            }
            env.put("PATH", egHome + "/bin:" + env.get("PATH"));
            final Process p = pb.start();
            p.getOutputStream().close();
            Thread errReader = new Thread() {
                public void run() {
                    readLines(p.getErrorStream(), errLines);
                }
            };
            errReader.start();
            readLines(p.getInputStream(), outLines);
            errReader.join();
            p.waitFor();
        } catch (Exception e) {
            outLines.clear();
            errLines.add(e.toString());
        }
        return result;
    }

    /** The output lines of cmd alone. */
    public ArrayList getCommandOutputLines(String cmd) {
        return (ArrayList) getExecOutputLines(cmd).get(0);
    }

    private static void readLines(InputStream in, ArrayList lines) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // the process went away; what was read is kept
        }
    }
}
