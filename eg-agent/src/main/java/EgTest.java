import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The base of every test the agent runs: its common parameters and its result rows.
 */
public class EgTest {

    protected String[] params;

    public String targetHost = "";
    public String siteName = "";
    /** How often the agent runs the test, in milliseconds. */
    public long minMeasurePeriod = 300000;
    public boolean cacheTestResults = false;

    public String siteAndInfoSeparator = ":";
    public String infoFieldSeparator = "#";
    public int numOutputFields = 0;
    public String errorMsg = null;

    /** Rows of measures: row key to an ArrayList of Double. */
    private Hashtable resultSets = new Hashtable();

    public EgTest(String[] args) {
        params = args;
        String host = getValueForParam("host");
        if (host.length() > 0) {
            targetHost = host;
            siteName = host;
        }
        String period = getValueForParam("minMeasurePeriod");
        if (period.length() > 0) {
            minMeasurePeriod = Long.parseLong(period);
        }
        cacheTestResults = isParamTrue("cacheTestResults");
    }

    /** The value after -name (any case), "" when absent. */
    public String getValueForParam(String name) {
        for (int i = 0; i + 1 < params.length; i++) {
            if (params[i].equalsIgnoreCase("-" + name)) {
                return params[i + 1].trim();
            }
        }
        return "";
    }

    /** Whether -name is followed by true, yes or y. */
    public boolean isParamTrue(String name) {
        String value = getValueForParam(name);
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y");
    }

    public void initTest() {
        resultSets.clear();
        errorMsg = null;
    }

    public void addValueToResultSet(String key, int index, double value) {
        ArrayList row = (ArrayList) resultSets.get(key);
        if (row == null) {
            row = new ArrayList();
            for (int i = 0; i < numOutputFields; i++) {
                row.add(new Double(-5));
            }
            resultSets.put(key, row);
        }
        while (row.size() <= index) {
            row.add(new Double(-5));
        }
        row.set(index, new Double(value));
    }

    /** Reports every row, the key and then its values, and the error if any; then clears them. */
    public void updateAllResultSets() {
        Enumeration keys = resultSets.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            StringBuffer line = new StringBuffer(key);
            ArrayList row = (ArrayList) resultSets.get(key);
            for (int i = 0; i < row.size(); i++) {
                line.append(' ').append(row.get(i));
            }
            System.out.println(line);
        }
        if (errorMsg != null) {
            System.out.println(siteName + siteAndInfoSeparator + " " + errorMsg);
        }
        initTest();
    }

    public boolean executeTest() {
        return true;
    }

    public void stopTest() {
    }

    public void freeTest() {
    }
}
