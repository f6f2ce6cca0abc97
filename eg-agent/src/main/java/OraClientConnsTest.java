import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This test collects process details belonging to the Oracle client connections connecting to an Oracle server
 * on the server. This information is collected for the process having "LOCAL=" in it, that is the client
 * connections connected to and logged into the server. 
 */

public class OraClientConnsTest extends GenericTest{
	
  EgUtilities egutil = EgUtilities.createInstance();
  /** Total percentage of CPU used by Oracle client connection processes */
  private double cpuUtil;
  /** Percentage of memory used by Oracle client connection processes */
  private double memUtil;
  /** Number of Oracle client connection processes running */
  private int countProcesses;

  /** Name of the SID */
  private String sidName;

  /** Memory installed in the system */
  private int ramSize = -1;

  /** The number of processors in the system. */
  private static int numProcessors = -1;

  /** Default value to be sent to the server,if 'isPassive' is set to true */
  private int defValue = 0;

  /** Size of a page for the machine on which egurkha is running */
  private static  int pageSize = EgInstallInfo.pageSize;
  
  /** Name of the listener, passed as parameter */    
  private String listenerName = "";

  /** For test purpose only */
  public static void main(String[] args) {
    // Runs one collection with an empty table.
    OraClientConnsTest oraClientObj = new OraClientConnsTest(args);
    Hashtable tableObj = new Hashtable();    
    oraClientObj.computeMeasures(tableObj);
  }

  public OraClientConnsTest(String[] args) {
    super(args);
    //Oracle query connections test is also a dynamic info test
    //as it is used to find the query connections of a DB dynamically
    isDynamicInfoTest = true;
    // Only three measures to be set
    setMeasureCount(3);
    // Checks whether a property with "sid" exists, if yes stores it
    sidName = getValueForParam("sid");
    // Checks whether a property with "info" exists, if yes stores it
    if (sidName == null || sidName.length() == 0) {
        // Falls back to the "info" parameter when "sid" is absent or empty.
        sidName = getValueForParam("info");
    }
    listenerName = getValueForParam("listener_name");

    // Passive tests report -5 when no process is found; active ones report zeros.
    if (isPassive)
        defValue = -5;
    else
        defValue = 0;

    // Read once per class, though computeMeasures reads it again on every call.
    if (numProcessors < 0) {
        numProcessors = EgInstallInfo.numProcessors();
    }

    if (ramSize < 0) {
        ramSize = EgInstallInfo.findRamSize();
    }

    setSid(sidName);
  }


  @Override
  public void computeMeasures(Hashtable dataTable) {
    String psLine;
    int tokCnt;
    ArrayList localPSOutput;
    ArrayList measureList = new ArrayList();
    countProcesses = 0;
    cpuUtil = 0.0; memUtil = 0.0;

    // At least two replies are expected; with fewer, no measures are added this run.
    ArrayList results = egutil.getExecOutputLines("egprocess_check");
    if(results == null || results.size() < 2) return;
    // ekgdaemon sends two replies for this compound procedure; the
    // process listing is taken from the first one.
    localPSOutput = (ArrayList)results.get(0);
    if (localPSOutput == null || localPSOutput.size() == 0) {
        return;
    } else {
        StringTokenizer localTokens;
        int localLinesCnt = localPSOutput.size();
        numProcessors = EgInstallInfo.numProcessors();
        for (int localIndex = 0; localIndex < localLinesCnt; localIndex++) {
            psLine = (String)localPSOutput.get(localIndex);
            // Lines without "LOCAL=", or with it at the very start, are skipped. An empty
            // listenerName matches every line, since indexOf("") is 0.
            if(psLine.startsWith("USER") ||
                    psLine.indexOf(listenerName) < 0 ||
                    psLine.indexOf("LOCAL=") <= 0 )
            {
                // Skip the header, as it is of no use.
                // If the process is not an Oracle client connection process, ignore.
                continue;
            }
            localTokens = new StringTokenizer(psLine);
            // If the number of tokens are less than 4 then ignore.
            // Otherwise parse the args for the necessary measures
            // [user] [%CPU] [RES memory usage] [process name]
            tokCnt = localTokens.countTokens();
            // Only the second and third fields are used, and lines with fewer than 4 fields are
            // not counted.
            if (tokCnt >= 4) {
                localTokens.nextToken(); // The USER name not required
                String cpuUsage = localTokens.nextToken();
                String memResUsage = localTokens.nextToken();
                // Get the number of Client Connections for the given host
                countProcesses++;
                // A non-numeric %CPU or RES value throws out of computeMeasures, so no measures
                // are added for the run.
                cpuUtil += Double.parseDouble(cpuUsage);
                memUtil += Double.parseDouble(memResUsage);
            }
        }
        if (isPassive && (countProcesses == 0)) {
            // If the No of.ORA Processes=0 in case of passive test
            // then all the measures are set to defValue (which is equal to -5)
            measureList.add(new Double(defValue));
            measureList.add(new Double(defValue));
            measureList.add(new Double(defValue));
            addNewMeasure(measureList);
        } else {
            // "RES" memory usage is in units of pages - convert to kb.
            memUtil *= pageSize;
            memUtil /= 1024;
            // Get the percentage with Physical Mem (The total RAM size)
            // from the RAM and the memUtil.
            memUtil = ((memUtil / ramSize) * 100.0);
            // Total %CPU spread across processors: 150 on 4 processors gives 37.5.
            cpuUtil = cpuUtil / numProcessors;
            // Measures go in the order count, CPU, average memory.
            measureList.add(new Double(countProcesses));
            measureList.add(new Double(cpuUtil));

            // average memory utilization per client connection process
            double temp_val = memUtil;
            // For example, 1.0 percent over 4 processes gives 0.25. With no process, the total is
            // kept.
            if ( countProcesses > 0 && temp_val > 0 )
                temp_val = temp_val / countProcesses ;
            measureList.add(new Double(temp_val));
            addNewMeasure(measureList);
        }
    }
  }
} /* End of OraClientConnsTest class */
