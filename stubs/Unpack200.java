// Stand-in for the JDK's unpack200 <in> <out>, gone since Java 14: unpacks a pack200 file,
// gzipped or not, into a jar with commons-compress. Writes nothing when <in> is missing.
import java.io.File;

import org.apache.commons.compress.harmony.unpack200.Archive;

public class Unpack200 {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: unpack200 <in> <out>");
            System.exit(2);
        }
        if (!new File(args[0]).isFile()) {
            System.err.println("unpack200: cannot read " + args[0]);
            System.exit(1);
        }
        new Archive(args[0], args[1]).unpack();
    }
}
