import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class is designed to measure the system level measurements.
 *
 */
public class WinSystemTest extends GenericTest {

    public EgUtilities egutil = null;
    private static String psCmd = "ps -aef";
    private static String vmstatCmd = "vmstat 5 2";

    //-------------------------------constructor-----------------------
    public WinSystemTest(String params[]) {
        //constructor...
        super(params);
        setMeasureCount(8);
        egutil = EgUtilities.createInstance();
        isDynamicInfoTest = true;
    }

    //	-------------------overriding compute measure------------------------------
    @Override
    public void computeMeasures(Hashtable lastCheckHash) {
        //computing measure of the system level test...
        ArrayList al = new ArrayList();

        ArrayList psResult = egutil.getExecOutputLines(psCmd);
        int numProcesses = 0;
        //compute number of processes
        ArrayList psLines = ((ArrayList) psResult.get(0));
        if (psLines != null) {
            numProcesses = psLines.size();
            if (numProcesses > 0) {
                numProcesses--;
            }
        }


        //get the context switches
        ArrayList vmstatResult = egutil.getExecOutputLines(vmstatCmd);
        double cs = 0;

        // expecting o/p as below
        //kthr     memory             page              faults        cpu
        // r b w   avm   free   re  mf pi po fr de sr  in sy cs us sy id wa
        // 1 0 0 25838  7425    2   2  1  0  0  0  0   0 199 45  2  1 97  0
        // 1 0 0 25843  7410    2   8  8  0  0  0  0   0 104 26  1  0 99  0

        ArrayList vmstatLines = (ArrayList) vmstatResult.get(0);
        if (vmstatLines != null && vmstatLines.size() > 3) {
            String headerLine = (String) vmstatLines.get(1);
            String valuesLine = (String) vmstatLines.get(3);
            StringTokenizer headerST = new StringTokenizer(headerLine);
            StringTokenizer valuesST = new StringTokenizer(valuesLine);
            String headerToken, valueToken;
            //---------code --------for normal unix systems----------------
            while (headerST.hasMoreTokens() && valuesST.hasMoreTokens()) {
                headerToken = headerST.nextToken();
                valueToken = valuesST.nextToken();

                if (headerToken.indexOf("cs") >= 0) { //either cs or csw
                    try {
                        cs = Double.parseDouble((valueToken));
                    } catch (Exception ex) {
                        cs = -5;
                    }
                }
            }
        }

        al.add(new Double(numProcesses));
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(cs)); //context switch
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(-5));
        addNewMeasure(al);
    } // END Void computeMeasure

    //main....
    public static void main(String params[]) {
        WinSystemTest test = new WinSystemTest(params);
        test.computeMeasures(new Hashtable());
    }
}
