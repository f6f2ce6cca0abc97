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
    private static String cmd1 = "ps -aef";
    private static String cmd2 = "vmstat 5 2";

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

        double processCount = -5;
        double date = -5;
        ArrayList b1 = egutil.getExecOutputLines(cmd1);
        int numProcesses = 0;
        //compute number of processes
        ArrayList result = ((ArrayList) b1.get(0));
        if (result != null) {
            numProcesses = result.size();
            if (numProcesses > 0) {
                numProcesses--;
            }
        }


        //get the context switches
        ArrayList b2 = egutil.getExecOutputLines(cmd2);
        double cs = 0;

        // expecting o/p as below
        //kthr     memory             page              faults        cpu
        // r b w   avm   free   re  mf pi po fr de sr  in sy cs us sy id wa
        // 1 0 0 25838  7425    2   2  1  0  0  0  0   0 199 45  2  1 97  0
        // 1 0 0 25843  7410    2   8  8  0  0  0  0   0 104 26  1  0 99  0

        ArrayList result1 = (ArrayList) b2.get(0);
        if (result1 != null && result1.size() > 3) {
            String headerLine = (String) result1.get(1);
            String valuesLine = (String) result1.get(3);
            StringTokenizer headerST = new StringTokenizer(headerLine);
            StringTokenizer valuesST = new StringTokenizer(valuesLine);
            String token1, token2;
            //---------code --------for normal unix systems----------------
            while (headerST.hasMoreTokens() && valuesST.hasMoreTokens()) {
                int n = headerST.countTokens();
                token1 = headerST.nextToken();
                token2 = valuesST.nextToken();

                if (token1.indexOf("cs") >= 0) { //either cs or csw
                    try {
                        cs = Double.parseDouble((token2));
                    } catch (Exception ex) {
                        cs = -5;
                    }
                }
            }
        }

        double processCount1 = Double.parseDouble(Integer.toString(numProcesses));
        double cs1 = cs;
        al.add(new Double(processCount1));
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(cs1)); //context switch
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(-5));
        al.add(new Double(-5));
        addNewMeasure(al);
    } // END Void computeMeasure

    //main....
    public static void main(String params[]) {
        WinSystemTest ht = new WinSystemTest(params);
        ht.computeMeasures(new Hashtable());
    }
}
