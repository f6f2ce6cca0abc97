/*
 * Builds a fake agent install in a temporary folder, packs an upgrade zip around the helper class
 * found in target/classes, and runs EgMainAgent -upgrade on that zip in a second JVM whose EG_HOME
 * points at the install. The zip carries pack200-compressed jars as .jar.gz entries and a new
 * bin/winexe, while a copy of sleep named winexe runs alongside. Once the agent exits with 0, the
 * assertions check the merged agent jar, its backup, the unpacked jar, the removed files, the
 * rewritten start scripts, the emptied data folders, the counter file and the upgrade log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.Test;

public class UpgradeTest {

    /**
     * Builds an in-memory jar from names and contents given in pairs. ISO-8859-1 turns each char
     * below 256 into exactly one byte, so a string can carry raw class-file bytes.
     */
    private static byte[] jar(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream out = new JarOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new JarEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Parent folders are created first because the install tree starts out empty.
     */
    private static void write(Path file, byte[] content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private static void add(ZipOutputStream zip, String name, byte[] content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * The packer reads a JarFile, so the bytes go to x.jar in the work folder first; each call
     * overwrites that same file.
     */
    private static byte[] packed(Path work, byte[] jar) throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        Path toPack = work.resolve("x.jar");
        Files.write(toPack, jar);
        Pack200.newPacker().pack(new JarFile(toPack.toFile()), packed);
        return packed.toByteArray();
    }

    @Test
    public void agentUpgradesAnInstallFromAPackage() throws Exception {
        Path work = Files.createTempDirectory("upgrade");
        Path home = work.resolve("egurkha");
        // a/Old.txt exists only in the installed jar, b/Shared.txt is in both jars, and
        // c/Keep_ex.class is the _ex class the upgrade keeps.
        write(home.resolve("lib/eg_agent.jar"), jar("a/Old.txt", "old", "b/Shared.txt", "old shared", "c/Keep_ex.class", "kept"));
        write(home.resolve("lib/log4j.jar"), jar("l.txt", "unwanted"));
        // The old classpath loop and java line, which the assertions further down expect to be
        // rewritten.
        write(home.resolve("bin/start_agent"), String.join("\n", "EG_HOME=/opt/egurkha",
            "jar_list=`ls $EG_HOME/lib`", "if [ \"$jar_list\" ]", "then", "CLASSPATH=$CLASSPATH:$jar_list", "fi",
            "CLASSPATH=$CLASSPATH:$EG_HOME/lib/eg_agent.jar",
            "nohup /opt/egurkha/jre/bin/java -Xrs -cp $CLASSPATH EgMainAgent > /dev/null 2>&1 &", "").getBytes());
        // Files in data and threshold that the upgrade is expected to remove, leaving both folders
        // empty.
        write(home.resolve("agent/data/measures"), "1".getBytes());
        write(home.resolve("agent/threshold/limits"), "2".getBytes());
        Files.createDirectories(home.resolve("agent/config"));
        Files.createDirectories(home.resolve("agent/logs"));
        // This process would sleep for 300 seconds, but the assertion after the upgrade expects it
        // gone within 10.
        Path running = work.resolve("run/winexe");
        Files.createDirectories(running.getParent());
        Files.copy(new File("/bin/sleep").toPath(), running);
        running.toFile().setExecutable(true);
        Process winexe = new ProcessBuilder(running.toString(), "300").start();

        // The zip's base name, ega_hpx_724_1I, is also the name of the helper class that
        // EgMainAgent.upgrade loads from it.
        File pack = work.resolve("ega_hpx_724_1I.zip").toFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        add(zip, "ega_hpx_724_1I.class", Files.readAllBytes(new File("target/classes/ega_hpx_724_1I.class").toPath()));
        // the new jar has the _ex class too, an empty class file (pack200 reads it); the installed one is kept
        String newExClass = "\u00ca\u00fe\u00ba\u00be\0\0\0\55\0\5\7\0\2\1\0\11c/Keep_ex\7\0\4\1\0\20java/lang/Object\0\41\0\1\0\3\0\0\0\0\0\0\0\0";
        // Shared.txt changes, New.txt is added, and the _ex class content differs from the
        // installed one, so the check can tell which copy survived.
        add(zip, "lib/eg_agent.jar.gz", packed(work, jar("b/Shared.txt", "new shared", "c/Keep_ex.class", newExClass, "d/New.txt", "new")));
        add(zip, "lib/x.jar.gz", packed(work, jar("x/Packed.txt", "packed")));
        add(zip, "bin/winexe", "new winexe".getBytes());
        zip.close();

        // A separate JVM is needed because EgInstallInfo reads EG_HOME once, when it loads, and
        // the test's own environment cannot be changed.
        ProcessBuilder agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            "../eg-agent/target/classes", "EgMainAgent", "-upgrade", pack.getPath()).inheritIO();
        agent.environment().put("EG_HOME", home + "/");
        assertEquals(0, agent.start().waitFor());

        assertTrue(winexe.waitFor(10, TimeUnit.SECONDS));
        TreeSet<String> entries = new TreeSet<>();
        JarInputStream merged = new JarInputStream(new FileInputStream(home.resolve("lib/eg_agent.jar").toFile()));
        for (JarEntry e = merged.getNextJarEntry(); e != null; e = merged.getNextJarEntry()) {
            entries.add(e.getName() + "=" + new String(merged.readAllBytes()));
        }
        // The TreeSet sorts the name=content pairs, so entry order does not matter. Old entries
        // stay, shared ones take the new content, and the installed _ex class wins over the
        // packaged one.
        assertEquals("[a/Old.txt=old, b/Shared.txt=new shared, c/Keep_ex.class=kept, d/New.txt=new]", entries.toString());
        assertTrue(home.resolve("lib/eg_agent_jar_ega_hpx_724_1I_backup").toFile().exists());
        // The x.jar.gz entry is expected to end up unpacked as x.jar, with the .gz file removed.
        assertEquals("packed", new String(new JarFile(home.resolve("lib/x.jar").toFile()).getInputStream(new JarEntry("x/Packed.txt")).readAllBytes()));
        assertFalse(home.resolve("lib/x.jar.gz").toFile().exists());
        assertFalse(home.resolve("lib/log4j.jar").toFile().exists());
        assertEquals("new winexe", Files.readString(home.resolve("bin/winexe")));
        // start_agent is expected to gain a per-jar loop, an extra jar and new java options;
        // start_agent_debug is expected to be created.
        String startAgent = Files.readString(home.resolve("bin/start_agent"));
        assertTrue(startAgent.contains("for jar in $jar_list"));
        assertTrue(startAgent.contains("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar"));
        assertTrue(startAgent.contains("java -Xrs -Xss2m  -cp $CLASSPATH -Dhttp.keepAlive=false "));
        assertTrue(Files.readString(home.resolve("bin/start_agent_debug")).contains("/agent/logs/agentout 2>"));
        assertEquals(0, home.resolve("agent/data").toFile().list().length);
        assertEquals(0, home.resolve("agent/threshold").toFile().list().length);
        // eg_counter.ini records the package's file name and a positive time for the last upgrade.
        Properties counter = new Properties();
        counter.load(new FileInputStream(home.resolve("agent/config/eg_counter.ini").toFile()));
        assertEquals("ega_hpx_724_1I.zip", counter.getProperty("LastUpgradedPackage"));
        assertTrue(Long.parseLong(counter.getProperty("LastUpgradedTime")) > 0);
        // The helper class that was extracted into $EG_HOME is expected to be deleted, and the log
        // to say so.
        assertFalse(home.resolve("ega_hpx_724_1I.class").toFile().exists());
        assertTrue(Files.readString(home.resolve("agent/logs/autoupgrade.log")).contains("Deleted helper class"));
    }
}
