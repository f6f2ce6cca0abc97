/**
 * The memory test's settings that its detailed diagnosis reads.
 */
public class OSMemoryTest extends EgTest {

    public boolean isGlance = false;
    public boolean is_group_process_with_args = false;
    /** Physical memory in KB. */
    public double totalMemory = EgInstallInfo.findRamSize();

    public OSMemoryTest(String[] args) {
        super(args);
        isGlance = isParamTrue("useGlance");
        is_group_process_with_args = isParamTrue("is_group_process_with_args");
    }
}
