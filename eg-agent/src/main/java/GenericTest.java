import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A test that computes its measures into rows it reports at once.
 */
public abstract class GenericTest extends EgTest {

    public int measureCount = 0;
    /** Seconds since this test's last run, 0 at the first. */
    public double timeSinceLastTest = 0;
    public boolean isPassive = false;
    public boolean meAgentless = false;
    public boolean isDynamicInfoTest = false;
    public boolean isNewDynamicInfoTest = false;

    private String sid = "";
    private long lastRunTime = 0;
    /** Kept between runs for computeMeasures. */
    private Hashtable lastCheckHash = new Hashtable();

    public GenericTest(String[] args) {
        super(args);
        isPassive = isParamTrue("isPassive");
        meAgentless = isParamTrue("meAgentless");
    }

    public abstract void computeMeasures(Hashtable lastCheckHash);

    public boolean executeTest() {
        initTest();
        long now = System.currentTimeMillis();
        timeSinceLastTest = lastRunTime == 0 ? 0 : (now - lastRunTime) / 1000.0;
        lastRunTime = now;
        computeMeasures(lastCheckHash);
        return true;
    }

    public void setMeasureCount(int count) {
        measureCount = count;
        numOutputFields = count;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void addNewMeasure(ArrayList values) {
        addNewMeasure(sid, values);
    }

    /** Puts the values as the row of info and reports it. */
    public void addNewMeasure(String info, ArrayList values) {
        String key = siteName + siteAndInfoSeparator + infoFieldSeparator + info;
        for (int i = 0; i < values.size(); i++) {
            addValueToResultSet(key, i, ((Double) values.get(i)).doubleValue());
        }
        updateAllResultSets();
    }
}
