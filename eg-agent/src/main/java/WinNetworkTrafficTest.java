/*
 * Collects per-interface network traffic measures by listing interfaces with /usr/sbin/lanscan and
 * reading each one's counters with /usr/sbin/lanadmin -g <id>. computeMeasures maps interface ids
 * to names via getInterfaceNameWithId and gets six values per interface from getInterfaceDataList.
 * It then uses getDiffMeasure to turn counter growth since the previous run into rates,
 * utilization and error deltas. The last raw counters are kept per interface id in four Hashtables
 * shared across runs, so an interface's first run yields no rates; -5 marks any value that could
 * not be obtained.
 */
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class WinNetworkTrafficTest extends GenericTest {

    private EgUtilities egutil = null;
    private static final String command = "/usr/sbin/lanscan";

    private String itfCmd = "/usr/sbin/lanadmin -g ";

    /**
     * Applied to octet deltas and, together with a division by 8, to the reported speed, so
     * utilization works out to 8 × octets per second ÷ raw speed × 100.
     */
    private static final double BToMb = 0.00000762939453125;
    /**
     * Last raw counter per interface id, kept between runs; entries are overwritten after each
     * read, and all four maps are replaced with empty ones whenever the interface listing fails.
     */
    private Hashtable prev_inBoundOct = new Hashtable();
    private Hashtable prev_outBoundOct = new Hashtable();
    private Hashtable prev_inBoundErrors = new Hashtable();
    private Hashtable prev_outBoundErrors = new Hashtable();

    public WinNetworkTrafficTest(String params[]) {
        super(params);
        setMeasureCount(measureCount);
        isNewDynamicInfoTest = true;
    }

    @Override
    public void computeMeasures(Hashtable lastCheckHash) {
        try {

            // In agentless mode no command runs and the previous counters are left untouched.
            if (meAgentless) {

                return;
            }

            if (egutil == null) {
                egutil = EgUtilities.createInstance();
            }

            ArrayList result = egutil.getExecOutputLines(command);
            //check whether the arraylist contains any value. ..
            if (result == null || result.size() < 2) {
                // A failed or empty lanscan listing discards all history, so the next successful
                // run gives -5 rates for every interface.
                prev_inBoundOct = new Hashtable();
                prev_outBoundOct = new Hashtable();
                prev_inBoundErrors = new Hashtable();
                prev_outBoundErrors = new Hashtable();
                return;
            }
            ArrayList lines = (ArrayList) result.get(0);


            if (lines == null || lines.size() == 0) {
                prev_inBoundOct = new Hashtable();
                prev_outBoundOct = new Hashtable();
                prev_inBoundErrors = new Hashtable();
                prev_outBoundErrors = new Hashtable();
                return;
            }

            Hashtable nameWithId = getInterfaceNameWithId(lines);
            if (nameWithId == null || nameWithId.size() == 0) {
                prev_inBoundOct = new Hashtable();
                prev_outBoundOct = new Hashtable();
                prev_inBoundErrors = new Hashtable();
                prev_outBoundErrors = new Hashtable();
                return;
            }

            // Each interface is handled on its own; one with missing data is skipped and keeps its
            // previous counters.
            Enumeration enumer = nameWithId.keys();

            while (enumer.hasMoreElements()) {

                // -5 is the no-value marker, and each measure keeps it unless its input is
                // available.
                double in_oct_per_second = -5;
                double in_err_diff = -5;
                double out_oct_per_sec = -5;
                double out_err_diff = -5;
                double utilization = -5;

                double total_oct_diff = -5;

                String id = (String) enumer.nextElement();

                String name = (String) nameWithId.get(id);
                ArrayList dataList = getInterfaceDataList(itfCmd + id);
                //check whether the arraylist contains any value. ..

                if (dataList == null || dataList.size() < 6) {
                    // getInterfaceDataList returns an empty list for interfaces that are not up,
                    // so these produce no measure row.
                    continue;
                }

                double in_octets = ((Double) dataList.get(0)).doubleValue();
                double in_errors = ((Double) dataList.get(1)).doubleValue();
                double out_octets = ((Double) dataList.get(2)).doubleValue();
                double out_errors = ((Double) dataList.get(3)).doubleValue();
                double output_queue_len = ((Double) dataList.get(4)).doubleValue();
                double speed = ((Double) dataList.get(5)).doubleValue();

                if (in_octets >= 0) {
                    // A delta needs a stored previous counter. For example, counters 1000 then
                    // 1311720 give 1310720, which times BToMb is 10, and over a timeSinceLastTest
                    // of 10 this becomes 1.
                    in_oct_per_second = getDiffMeasure(in_octets, (Double) prev_inBoundOct.get(id));
                    // A zero delta stays 0 and -5 stays -5, so only positive deltas are scaled.
                    if (in_oct_per_second > 0 && timeSinceLastTest > 0) {
                        in_oct_per_second = (in_oct_per_second * BToMb) / timeSinceLastTest;

                    }
                }

                if (in_errors >= 0) {
                    // Error counts are reported as plain deltas since the last run, not per
                    // second.
                    in_err_diff = getDiffMeasure(in_errors, (Double) prev_inBoundErrors.get(id));
                }
                if (out_octets >= 0) {
                    out_oct_per_sec = getDiffMeasure(out_octets, (Double) prev_outBoundOct.get(id));
                    if (out_oct_per_sec > 0 && timeSinceLastTest > 0) {
                        out_oct_per_sec = (out_oct_per_sec * BToMb) / timeSinceLastTest;

                    }
                }
                if (out_errors >= 0) {
                    out_err_diff = getDiffMeasure(out_errors, (Double) prev_outBoundErrors.get(id));
                }



                // The total adds both directions when both are positive and uses just one when
                // only it is positive; if neither is, total and utilization stay -5. E.g. in 1 and
                // out 0.5 give 1.5.
                if (out_oct_per_sec > 0) {
                    total_oct_diff = out_oct_per_sec;
                }
                if (in_oct_per_second > 0) {
                    if (total_oct_diff < 0) {
                        total_oct_diff = 0;
                    }
                    total_oct_diff += in_oct_per_second;
                }

                if (total_oct_diff >= 0 && speed > 0) {
                    // With total 1.5 and scaled speed 10, utilization is 15; any result above 100
                    // is capped to 100.
                    utilization = (total_oct_diff / speed) * 100;

                }

                if (utilization > 100) {
                    utilization = 100;
                }

                // Stored after the measures so the next run diffs against this sample, including
                // values of -5.
                prev_inBoundOct.put(id, new Double(in_octets));
                prev_outBoundOct.put(id, new Double(out_octets));
                prev_inBoundErrors.put(id, new Double(in_errors));
                prev_outBoundErrors.put(id, new Double(out_errors));


                ArrayList al = new ArrayList();

                // Measure order is inbound rate, outbound rate, speed, utilization, queue length,
                // inbound error delta, outbound error delta, recorded under the interface name.
                al.add(new Double(in_oct_per_second));
                al.add(new Double(out_oct_per_sec));
                al.add(new Double(speed));
                al.add(new Double(utilization));
                al.add(new Double(output_queue_len));
                al.add(new Double(in_err_diff));
                al.add(new Double(out_err_diff));
                addNewMeasure(name, al);
            }
        }
        catch (Exception e) {
            // An exception stops the remaining interfaces for this run but is otherwise swallowed.
            e.printStackTrace();

        }
    }



    /**
     * Returns 1 when the text after "=" contains "up" and 0 otherwise, e.g. "Operation Status =
     * up(1)" gives 1; without "=" the whole line is checked.
     */
    private double getStatusValue(String token) {

        double value = 0;
        try {
            String result = token.substring(token.indexOf("=") + 1);

            if (result == null || result.trim().length() == 0) {
                return value;
            }
            if (result.indexOf("up") >= 0) {
                value = 1;
            } else {
                value = 0;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Parses the text after "=", and blank, unparsable or negative values all become -5; e.g.
     * "Inbound Octets = 4096" gives 4096.
     */
    private double getValue(String token) {
        double value = -5;
        try {

            String str = token.substring(token.indexOf("=") + 1);

            value = getDoubleValue(str);
            if (value < 0) {
                value = -5;
            }
        } catch (Exception e) {

            e.printStackTrace();

        }

        return value;
    }

    /**
     * Builds an id→name table, skipping blank lines, lines containing "Hardware", "Type" or
     * "Support", and lines with fewer than 10 tokens. The third token is the id and the fifth the
     * name, and a later line with the same id overwrites the earlier entry.
     */
    private Hashtable getInterfaceNameWithId(ArrayList result) {
        Hashtable nameWithId = new Hashtable();

        try {
            int resultSize = result.size();
            StringTokenizer s = null;

            for (int i = 0; i < resultSize; i++) {
                String token = (String) result.get(i);

                if (token == null || token.trim().length() == 0) {
                    continue;
                }
                token = token.trim();

                if (token.indexOf("Hardware") >= 0 || token.indexOf("Type") >= 0 || token.indexOf("Support") >= 0) {
                    continue;
                }

                s = new StringTokenizer(token);
                if (s.countTokens() < 10) {
                    continue;
                }


                s.nextToken();
                s.nextToken();
                String id = s.nextToken();
                s.nextToken();

                String name = s.nextToken();
                if (name == null) {
                    continue;
                }
                name = name.trim();
                // The loopback interface "lo" is excluded.
                if (name.length() == 0 || name.equalsIgnoreCase("lo")) {
                    continue;
                }

                nameWithId.put(id, name);
                name = null;
                id = null;
            }

            s = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nameWithId;
    }

    /**
     * Scans lanadmin output for labelled lines; because of the else-if order, a line counts only
     * for the first label it contains.
     */
    private ArrayList getInterfaceDataList(String cmd) {
        ArrayList list = new ArrayList();

        try {

            ArrayList result = egutil.getExecOutputLines(cmd);
            //check whether the arraylist contains any value. ..
            if (result == null || result.size() < 2) {
                return list;
            }
            ArrayList lines = (ArrayList) result.get(0);

            if (lines == null || lines.size() == 0) {
                return list;
            }


            double in_octets = -5, in_Errors = -5, out_octets = -5, out_errors = -5, speed = -5, output_queue_len = -5,
                    administration_status = 0, operation_status = 0;

            int size = lines.size();

            for (int k = 0; k < size; k++) {
                String token = (String) lines.get(k);
                if (token == null || token.trim().length() == 0) {
                    continue;
                }

                token = token.trim();



                if (token.indexOf("Inbound Octets") >= 0) {
                    in_octets = getValue(token);

                } else if (token.indexOf("Inbound Errors") >= 0) {
                    in_Errors = getValue(token);

                } else if (token.indexOf("Outbound Octets") >= 0) {
                    out_octets = getValue(token);

                } else if (token.indexOf("Outbound Errors") >= 0) {
                    out_errors = getValue(token);

                } else if (token.indexOf("Outbound Queue Length") >= 0) {
                    output_queue_len = getValue(token);

                } else if (token.indexOf("Speed") >= 0) {
                    speed = getValue(token);
                    if (speed > 0) {
                        speed = speed * BToMb / 8;
                    }
                } else if (token.indexOf("Administration Status") >= 0) {
                    administration_status = getStatusValue(token);
                } else if (token.indexOf("Operation Status") >= 0) {
                    operation_status = getStatusValue(token);
                }



            }


            // Unless both status lines report "up", an empty list is returned, so interfaces that
            // are down or report no status are skipped.
            if (!(administration_status > 0 && operation_status > 0)) {
                return list;
            }

            // The order must match the indices computeMeasures reads: in octets, in errors, out
            // octets, out errors, queue length, speed.
            list.add(new Double(in_octets));
            list.add(new Double(in_Errors));
            list.add(new Double(out_octets));
            list.add(new Double(out_errors));
            list.add(new Double(output_queue_len));
            list.add(new Double(speed));



        } catch (Exception e) {

            e.printStackTrace();
        }


        return list;
    }

    /**
     * Returns now minus last, or -5 when there is no previous value or the counter went down; e.g.
     * 1500 after 1000 gives 500, and 100 after 1000 gives -5.
     */
    private double getDiffMeasure(double now_measure, Double last_measure) {

        double value = -5;
        try {
            if (last_measure != null) {
                double previous_measure = last_measure.doubleValue();
                value = now_measure - previous_measure;
                if (value < 0) {
                    value = -5;
                }

            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return value;
    }

    /**
     * Returns -5 for null, blank or non-numeric text, printing the parse exception in the last
     * case; " 42 " parses to 42.
     */
    private double getDoubleValue(String strVal) {

        double value = -5;
        try {
            if (strVal == null || strVal.trim().length() == 0) {
                return value;
            }
            value = Double.parseDouble(strVal.trim());
        } catch (Exception e) {
            System.out.println("[WinNetworkTrafficTest] Exception in getDoubleValueMethod:" + e);
            e.printStackTrace();
        }
        return value;
    }
}
