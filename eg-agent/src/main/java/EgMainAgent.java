/*
 * Either runs monitoring tests in an endless loop or installs an upgrade zip, depending on the
 * arguments to main. In monitoring mode, the constructor builds one EgTest per argument by
 * reflection and keeps the shortest measure period as the sleep between cycles. Each cycle runs a
 * test, then the diagnosis methods of any matching _DD class, then frees the test. In upgrade
 * mode, the zip's helper class is extracted into the install folder and loaded through a class
 * loader rooted there. It is then called before the install, around each other entry's extraction,
 * and after all entries are written.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The agent: runs its tests and their detailed diagnosis every measure period, or installs an
 * upgrade package.
 * <pre>
 * java EgMainAgent [-isDDOptimized true] "&lt;TestClass&gt; &lt;params...&gt;" ...
 * java EgMainAgent -upgrade &lt;package&gt;.zip
 * </pre>
 */
public class EgMainAgent {

    /** Each diagnosis of a test uploads once a cycle, for all its instances ("+"). */
    public static boolean isDDOptimized = false;

    /**
     * Filled only by the constructor, in argument order, which is also the order runCycle runs the
     * tests in.
     */
    private ArrayList tests = new ArrayList();
    private String hostName;
    /** The smallest minMeasurePeriod of the tests. */
    long sleepTime = Long.MAX_VALUE;

    /**
     * Each argument other than the -isDDOptimized pair is a class name followed by params split on
     * white space. For example, "OSMemoryTest -host h -useGlance true" builds OSMemoryTest with
     * {-host, h, -useGlance, true}. The class needs a public String[] constructor and must be an
     * EgTest, or the cast fails.
     */
    public EgMainAgent(String[] args) throws Exception {
        hostName = InetAddress.getLocalHost().getHostName();
        for (int i = 0; i < args.length; i++) {
            // A trailing -isDDOptimized with no value falls through and is read as a test class
            // name.
            if (args[i].equalsIgnoreCase("-isDDOptimized") && i + 1 < args.length) {
                isDDOptimized = args[++i].equalsIgnoreCase("true");
                continue;
            }
            StringTokenizer st = new StringTokenizer(args[i]);
            String className = st.nextToken();
            String[] params = new String[st.countTokens()];
            for (int j = 0; j < params.length; j++) {
                params[j] = st.nextToken();
            }
            EgTest test = (EgTest) Class.forName(className).getConstructor(String[].class).newInstance((Object) params);
            tests.add(test);
            // With no tests, sleepTime stays Long.MAX_VALUE, so main sleeps practically forever
            // after one empty cycle.
            sleepTime = Math.min(sleepTime, test.minMeasurePeriod);
        }
    }

    /** Runs every test once, then its detailed diagnosis, then frees it. */
    public void runCycle() throws Exception {
        for (int i = 0; i < tests.size(); i++) {
            EgTest test = (EgTest) tests.get(i);
            test.executeTest();
            runDiagnosis(test);
            test.freeTest();
        }
    }

    /**
     * Tests without a <TestClass>_DD class are skipped. Every public method with 11 parameters
     * whose last is EgTest is invoked once. It gets the host name, the site name, four blanks, "+"
     * or "Summary" by isDDOptimized, a blank, the method name twice, and the test.
     */
    private void runDiagnosis(EgTest test) throws Exception {
        String testName = test.getClass().getName();
        Class ddClass;
        try {
            ddClass = Class.forName(testName + "_DD");
        } catch (ClassNotFoundException e) {
            return;
        }
        Object dd = ddClass.getConstructor(String.class).newInstance(testName);
        Method[] methods = ddClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (types.length != 11 || types[10] != EgTest.class) {
                continue;
            }
            String name = methods[i].getName();
            methods[i].invoke(dd, hostName, test.siteName, "", "", "", "", isDDOptimized ? "+" : "Summary", "", name, name, test);
        }
    }

    /**
     * Installs an upgrade package: its helper &lt;name&gt;.class is loaded from $EG_HOME and called
     * before, around each of the other files, and after they are written to $EG_HOME.
     */
    public static void upgrade(String packagePath) throws Exception {
        // The helper name is the file name up to its last ".zip", e.g. /tmp/ega_hpx_724_1I.zip
        // gives ega_hpx_724_1I. A name without ".zip" makes substring throw.
        String installDir = EgInstallInfo.installDir;
        String helperName = new File(packagePath).getName();
        helperName = helperName.substring(0, helperName.lastIndexOf(".zip"));
        ZipFile zip = new ZipFile(packagePath);
        // The helper must sit at the top of the zip as <name>.class. It is written straight into
        // installDir so the loader rooted there finds it in the unnamed package.
        extract(zip, zip.getEntry(helperName + ".class"), installDir + helperName + ".class");
        // The agent's own loader is the parent, so UpgradeHelper resolves to the same type the
        // cast below uses.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(installDir).toURI().toURL()},
            EgMainAgent.class.getClassLoader());
        UpgradeHelper helper = (UpgradeHelper) loader.loadClass(helperName).getConstructor(String.class).newInstance(installDir);
        helper.preInstallProcessing();
        Enumeration entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String path = entry.getName();
            // The helper was already extracted above; folders are made by mkdirs in extract.
            if (entry.isDirectory() || path.equals(helperName + ".class")) {
                continue;
            }
            helper.filePreProcessing(path);
            // Entries overwrite files of the same path under installDir. The helper's calls get
            // the path relative to installDir.
            extract(zip, entry, installDir + path);
            helper.filePostProcessing(path);
        }
        helper.postInstallProcessing();
        zip.close();
    }

    private static void extract(ZipFile zip, ZipEntry entry, String target) throws Exception {
        File file = new File(target);
        file.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream out = new FileOutputStream(file);
        in.transferTo(out);
        out.close();
        in.close();
    }

    public static void main(String[] args) throws Exception {
        // Only exactly two arguments starting with -upgrade select install mode; anything else is
        // read as test specs.
        if (args.length == 2 && args[0].equalsIgnoreCase("-upgrade")) {
            upgrade(args[1]);
            return;
        }
        EgMainAgent agent = new EgMainAgent(args);
        while (true) {
            agent.runCycle();
            Thread.sleep(agent.sleepTime);
        }
    }
}
