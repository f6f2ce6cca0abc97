/*
 * Collects a host-wide summary of CPU, run and block queues, swap in use, free memory and scan
 * rate, plus per-processor CPU figures, and stores them in the result sets inherited from EgTest.
 * The constructor parses the arguments, builds the Summary key and starts RunVmstat. executeTest
 * then reads swap use from swapinfo, the last vmstat line from RunVmstat.runCmd, and a per-CPU
 * section from a top report written to a temporary file. When cacheTestResults is set, the static
 * lastResults table, guarded by syncLock, lets calls within a third of minMeasurePeriod replay the
 * last values instead of running the commands. stopTest empties that cache, and freeTest resets
 * the flags SystemTest_DD reads.
 */
import com.eg.EgConfigInfo;
import com.egurkha.util.EgUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class SystemTest extends EgTest {

    /**
     * Static lock shared by every instance, so reads and writes of the static cache below never
     * interleave across instances; new String yields an object distinct from any interned literal.
     */
    private static String syncLock = new String("trr");
    /**
     * Passed with period to RunVmstat in the constructor.
     */
    private int repeat = 2;
    private int period;

    /**
     * Values from the latest vmstat parse; they persist between calls, and cpuUtil is also
     * overwritten when a cached Summary row is replayed.
     */
    private double cpuUtil = 0;
    private double run = 0;
    private double block = 0;
    private double swap = 0;
    private double free = 0;
    private double scan = 0;
    private double usrCpu = 0;
    private double sysCpu = 0;
    private double idleCpu = 0;

    /**
     * Written to the stealIndex column of the Summary row and of the cache with its starting value
     * of -5.
     */
    private double steal = -5;
    /**
     * Hashtable key of the Summary row, built in the constructor from siteName and the two
     * separators.
     */
    private String index;
   
    /**
     * Column positions within each row; the eight of them match numOutputFields, and the cache
     * lists are built in the same order so that replayed list entry j lands back in column j.
     */
    private static int cpuUtilIndex = 0;
    private static int sysCpuIndex = 1;
    private static int runIndex = 2;
    private static int blockIndex = 3;
    private static int swapIndex = 4;
    private static int freeIndex = 5;
    private static int scanIndex = 6;
    private static int stealIndex = 7;

    /**
     * Command whose last output line findSwapUsed parses; assigned in the static block below.
     */
    private static String swapinfoCmd;
    private EgUtilities egutil = null;

    /**
     * Process-wide cache: lastResults maps a row key to an ArrayList of eight Double values in
     * column order, and lastCacheTime is when it was filled, zero meaning no fill since the last
     * clear.
     */
    private static long lastCacheTime = 0;
    private static Hashtable lastResults = new Hashtable();
    static {
        swapinfoCmd = "/usr/sbin/swapinfo -tm";
    }

    /**
     * Read and set by SystemTest_DD: isEnabledFreeMemDD gates the memory diagnosis, and the two
     * isDone flags let each diagnosis upload once while EgMainAgent.isDDOptimized is on, until
     * freeTest clears them.
     */
    public boolean isEnabledFreeMemDD = false;
    public boolean isDoneCpuDD = false;
    public boolean isDoneMemDD = false;
    /**
     * Multiplier applied to the vmstat free-page count before dividing by 1024.
     */
    private int pageSize = EgInstallInfo.pageSize;

    
    /**
     * Clearing the cache forces the next executeTest to run the commands again; executeTest calls
     * this itself after a failure, so a failed run leaves nothing to replay.
     */
    public void stopTest() {
    // Clear the static variables , just in case they have
    // stale values.
        if (cacheTestResults) {
            synchronized(syncLock) {
                lastResults.clear();
                lastCacheTime = 0;
            }
        }
    }

    /**
     * isGlance, set by -useGlance, makes SystemTest_DD take memory rows from GetGlance;
     * isCpuFromIdle, set by -include_wait, makes executeTest derive CPU use from the idle column
     * instead of user plus system.
     */
    boolean isGlance = false;
    public boolean isCpuFromIdle = false;
    
    /**
     * Standalone entry: builds the test from the command-line arguments and runs one measurement.
     */
    public static void main(String[] args)  {
        SystemTest systemTest = new SystemTest(args);
        systemTest.executeTest();
    }

    /**
     * Resets the diagnosis flags so that SystemTest_DD's next calls upload again.
     */
    public void freeTest() {
        isDoneCpuDD = false; 
        isDoneMemDD = false;
        return; 
    }

    
    /**
     * Expects -host and -duration as the first two pairs; on a mismatch it prints usage and
     * returns before numOutputFields, index, egutil and RunVmstat are set up. The duration becomes
     * period, which RunVmstat receives and top uses as its sampling interval; a non-numeric
     * duration makes parseInt throw out of the constructor.
     */
    public SystemTest(String[] args) {
        super(args);

      // parse parms
      if (args.length < 4 || !args[0].equalsIgnoreCase("-host") || !args[2].equalsIgnoreCase("-duration")) {
          System.err.println("Usage: SystemTest -host <hostName> -duration <period> ");
          return;
      }
      numOutputFields = 8;

          targetHost = args[1];
      period = Integer.parseInt( args[3]);

      // Options may appear anywhere, including among the first four arguments.
      // -enable_memory_diagnosis and -include_wait are set by True, Yes or Y in any case and
      // cleared by any other value, so the last occurrence wins; -useGlance can only switch its
      // flag on.
      for(int i=0; i < args.length;i++) {
          if(args[i].equalsIgnoreCase("-enable_memory_diagnosis") && i+1 < args.length){
              String tempVal = args[i+1].trim();
              if(tempVal != null && (tempVal.equalsIgnoreCase("True") || tempVal.equalsIgnoreCase("Yes") || tempVal.equalsIgnoreCase("Y"))) {
                  isEnabledFreeMemDD = true;
              }
              else {
                  isEnabledFreeMemDD = false;
              }
          } else
          if (args[i].equalsIgnoreCase("-include_wait") && i + 1 < args.length) {
              String tempVal = args[i + 1].trim();
              if (tempVal != null && (tempVal.equalsIgnoreCase("True") || tempVal.equalsIgnoreCase("Yes") || tempVal.equalsIgnoreCase("Y"))) {
                  isCpuFromIdle = true;
              }
              else {
                  isCpuFromIdle = false;
              }              
          } else if (args[i].equalsIgnoreCase("-useGlance") && (i+1 < args.length)) {
              String tmpStr = args[i+1];
              if (tmpStr != null && (tmpStr.trim().length() > 0) && !(tmpStr.trim().equalsIgnoreCase("none") || tmpStr.trim().equalsIgnoreCase("null"))) {
                  if (tmpStr.trim().equalsIgnoreCase("True") || tmpStr.trim().equalsIgnoreCase("Yes") || tmpStr.trim().equalsIgnoreCase("Y")) {
                      isGlance = true;
                  }
              }
          }
      }   
      // index is used to store measurements in the
      // Hashtable under.
      index = siteName + siteAndInfoSeparator + infoFieldSeparator + "Summary";
      // RunVmstat is started here with repeat and period; executeTest later reads its output
      // through the static RunVmstat.runCmd.
      egutil = EgUtilities.createInstance();
      new RunVmstat(repeat, period);
    }

    /**
     * Returns the third token of the last swapinfo line as a number, or -5 when the result has
     * fewer than two elements, the line list or its last line is empty, the line has fewer than
     * three tokens, or the token fails to parse. Example: a last line of "total 4096 1024" yields
     * tokens total, 4096 and 1024, so 1024.0 is returned.
     */
    private double findSwapUsed() {
        // The result must hold at least two elements; only element 0, the list of output lines, is
        // read here.
        ArrayList output = egutil.getExecOutputLines(swapinfoCmd);
        double usedSwap = -5;

        if(output == null || output.size() < 2)
          return usedSwap;

        ArrayList outList = (ArrayList)output.get(0);

        if(outList == null || outList.size() == 0)
          return usedSwap;

        // the swap value is in the last line
        String swapLine = (String)outList.get(outList.size() - 1);
        if(swapLine == null || swapLine.length() == 0)
          return usedSwap;

        StringTokenizer stk = new StringTokenizer(swapLine);
        if(stk.countTokens() < 3)
          return usedSwap;

        String  total = stk.nextToken();
        String available = stk.nextToken();
        String used = stk.nextToken();
        
        try {
          usedSwap = Double.parseDouble(used);
        }
	catch(Exception e) {}
       
        return usedSwap;
    }


    /**
     * Runs one measurement: replays the cache when fresh, otherwise parses swapinfo, vmstat and
     * top, fills the Summary row and one row per processor, refreshes the cache, and publishes
     * with updateAllResultSets. Returns false after a vmstat failure or any exception, having set
     * errorMsg, published and cleared the cache.
     */
    public boolean executeTest() {
        initTest();
        try {
            // check cache
            if (cacheTestResults) {
                synchronized(syncLock) {
                    if (lastResults != null && lastResults.size() > 0) {
                        long t1 = System.currentTimeMillis() - lastCacheTime;
                        // Replay only while the cache is younger than a third of minMeasurePeriod,
                        // compared in milliseconds; e.g. minMeasurePeriod 300000 gives a 100000 ms
                        // window. The loop walks a cloned table, so later puts do not change the
                        // keys it visits.
                        if (t1 < minMeasurePeriod / 3) {
                            Hashtable tmpHash = (Hashtable)lastResults.clone();
                            if (lastCacheTime != 0) {
                                Enumeration aKeys = tmpHash.keys();
                                while (aKeys.hasMoreElements()) {
                                    String key = (String)aKeys.nextElement();
                                                                            if (key == null || key.length() == 0) {continue;}
                                    ArrayList aValue = (ArrayList)tmpHash.get(key);
                                    if (aValue == null || aValue.size() <= 0) {continue;}
                                    // Each list entry j goes to column j of its key, with a null
                                    // entry becoming -5; only the Summary row's first entry
                                    // restores cpuUtil.
                                    for (int j = 0; j < aValue.size(); j++) {
                                        Double tmpDbl = (Double)aValue.get(j);
                                        double tmpDoub = -5;
                                        if (tmpDbl != null) {
                                            tmpDoub = tmpDbl.doubleValue();
                                        }
                                        if (j == 0 && key.endsWith("Summary")) {
                                            cpuUtil = tmpDoub;
                                        }

                                        addValueToResultSet(key, j, tmpDoub); 
                                    }
                                }
                                updateAllResultSets();
                                return true;
                            }
                        }
                    }
                }
            }

            // check swap
            double usedSwap = findSwapUsed();

            // Same shape as getExecOutputLines: element 0 holds the output lines, and fewer than
            // two elements counts as failure.
            ArrayList output = RunVmstat.runCmd();
            if(output == null || output.size() < 2) {
               errorMsg = "Failed to run vmstat";
               updateAllResultSets();
               stopTest();
               return false;
            }

            // we parse the first row(vmstat) from the output
            ArrayList vstatList = (ArrayList)output.get(0);
            if(vstatList == null || vstatList.size() <= 0) {
               errorMsg = "Failed to run vmstat";
               updateAllResultSets();
               stopTest();
               return false;
            }
            // parse the vmstat out
            String line = (String)vstatList.get(vstatList.size() - 1);
            StringTokenizer stk = new StringTokenizer(line);
            String[] tokens = new String[stk.countTokens()];
            int N = stk.countTokens();
            for(int i = 0; i < N; i++) {
                tokens[i] = stk.nextToken();

                switch(i) {
                    case 0: // run queue size
                      run = Double.parseDouble(tokens[i]);
                      break;
                    case 1: // block queue size
                      block = Double.parseDouble(tokens[i]);
                      break; 
                    case 3: // avail swap
                      swap = Double.parseDouble(tokens[i]);
                      // Example: 2048 becomes 8.0.
                      swap /= 256.0; 
                      break;
                    case 4: // free pages
                      free = Double.parseDouble(tokens[i]);
                      // Example: with pageSize 4096, 1000 pages give 4096000, then 4000.0 after
                      // dividing by 1024.
                      free = free * pageSize;
                      free /= 1024.0;
                      break;
                    case 11: // scan rate
                      scan = Double.parseDouble(tokens[i]);
                      break;
                    case 15: // User CPU usage%
                      usrCpu = Double.parseDouble(tokens[i]);
                      break;
                    case 16: // Sys CPU usage%
                      sysCpu = Double.parseDouble(tokens[i]);
                      break;
                    case 17: // CPU Iddle%
                      idleCpu = Double.parseDouble(tokens[i]);
                      break; 
                }
            }
            // Example: idle 70 gives 30 when counting from idle; otherwise user 20 plus sys 12
            // gives 32. Either result is capped at 100.
            if (isCpuFromIdle) {
                if(idleCpu > 100)
                    idleCpu = 100;
                cpuUtil = 100 - idleCpu;
            } else {
                cpuUtil = usrCpu + sysCpu;
            }
            if(cpuUtil > 100)
                cpuUtil = 100;
            // The Summary row always gets all eight columns, in the index order defined above.
            addValueToResultSet(index, cpuUtilIndex, cpuUtil);
            addValueToResultSet(index, sysCpuIndex, sysCpu); 
            addValueToResultSet(index, runIndex, run);
            addValueToResultSet(index, blockIndex, block);
            addValueToResultSet(index, swapIndex, usedSwap);
            addValueToResultSet(index, freeIndex, free);
            addValueToResultSet(index, scanIndex, scan);
            addValueToResultSet(index, stealIndex, steal);


            // try to run top
            boolean hasOutputFile = true;
            File tmpFile = null;
            try {
                tmpFile = File.createTempFile("eg_sys", ".txt", new File(EgConfigInfo.tmpDir));
            }
            catch(IOException eee) {
                eee.printStackTrace();
                hasOutputFile = false;
            }
            Hashtable cpuUtilHash = new Hashtable();
            Hashtable sysCpuHash = new Hashtable();
            if(hasOutputFile) {
                String topCmd = "top -s " + period + " -d 1 -f " + tmpFile.getAbsolutePath();
                output = egutil.getExecOutputLines(topCmd);
                if(output != null && output.size() >= 2) {
                    ArrayList catOutput = egutil.getExecOutputLines("cat " + tmpFile.getAbsolutePath());
                    try {
                        tmpFile.delete();
                    }
                    catch (Exception e) {}
                    if(catOutput != null && catOutput.size() >= 2) {
                        ArrayList resultList = (ArrayList)catOutput.get(0);
                        if(resultList != null && resultList.size() > 0) {
                            // Lines are skipped until a header starting with CPU and containing
                            // LOAD; each line after it is a processor row until one starting with
                            // --- ends the scan.
                            boolean foundCpuSection = false;
                            for(int i=0; i<resultList.size(); i++) {
                                line = (String) resultList.get(i);
                                if(line.startsWith("CPU") && line.indexOf("LOAD") >= 0) {
                                    foundCpuSection = true;
                                    continue;
                                }
                                else if(line.startsWith("---"))
                                {
                                    foundCpuSection = false;
                                    break;
                                }

                                if(!foundCpuSection) 
                                    continue;
                                // yes, we are in the CPU section
                                // CPU  LOAD  USER  NICE  SYS  IDLE  BLOCK  SWAIT  INTR  SSYS
                                //  1  26.8   3.4   0.0  4.8  91.8    0.0   0.0%    0.0   0.0

                                StringTokenizer tkz = new StringTokenizer(line);
                                // skip CPU name(column 0), USER(column 2) and NICE(column 3) columns
                                String cpuName = tkz.nextToken();
                                tkz.nextToken(); //CPU Load
                                tkz.nextToken();  //Skip USER
                                tkz.nextToken(); //Skip NICE 
                                String sysCpu = tkz.nextToken();    //SYS 
                                String idleCpu_str = tkz.nextToken();   //IDLE
                                // remove %
                                if (idleCpu_str.endsWith("%")) {
                                    idleCpu_str = idleCpu_str.substring(0, idleCpu_str.length() - 1);
                                    sysCpu = sysCpu.substring(0, sysCpu.length() - 1);
                                }
                                double idleCpu = -5;
                                double cpuValue = -5;
                                // A failed parse leaves the value at -5 instead of abandoning the
                                // row.
                                try{ idleCpu = Double.parseDouble(idleCpu_str); cpuValue = 100 - idleCpu; }
				catch(Exception ee){} 
                                double sysCpuD = -5;                               
                                try{ sysCpuD = Double.parseDouble(sysCpu);}
				catch(Exception ee) {}


                               // Each processor gets its own row keyed by Processor_ plus its
                               // first token; only the first two columns carry data and the other
                               // six are -5. The two hashes keep the values for the cache write
                               // below.
                               String cpuIndex = siteName + siteAndInfoSeparator + infoFieldSeparator + "Processor_" + cpuName;
                               cpuUtilHash.put(cpuIndex, new Double(cpuValue));
                               sysCpuHash.put(cpuIndex, new Double(sysCpuD));

                               addValueToResultSet(cpuIndex, cpuUtilIndex, cpuValue); 
                               addValueToResultSet(cpuIndex, sysCpuIndex, sysCpuD); 
                               addValueToResultSet(cpuIndex, runIndex, -5);
                               addValueToResultSet(cpuIndex, blockIndex, -5);
                               addValueToResultSet(cpuIndex, swapIndex, -5);
                               addValueToResultSet(cpuIndex, freeIndex, -5);
                               addValueToResultSet(cpuIndex, scanIndex, -5);
                               addValueToResultSet(cpuIndex, stealIndex, -5);
                            }
                        }
                    }
                }
            }

            // The cache gets one eight-entry list per processor (cpu, sys, then six -5 values) and
            // one Summary list in column order, so a replay restores the same rows. Keys from
            // earlier runs stay until stopTest clears the table.
            if (cacheTestResults) {
                synchronized(syncLock) {
                    Enumeration keys = cpuUtilHash.keys();
                    while(keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        Double cpu = (Double)cpuUtilHash.get(key);
                        Double sys = (Double)sysCpuHash.get(key);
                        ArrayList aValue = new ArrayList();
                        aValue.add(cpu);
                        aValue.add(sys);
                        for (int j = 0; j < 6; j++) {
                            aValue.add(new Double(-5)); 
                        }
                        lastResults.put(key, aValue);
                    }
                    ArrayList aValueG = new ArrayList();
                    aValueG.add(new Double(cpuUtil));
                    aValueG.add(new Double(sysCpu));
                    aValueG.add(new Double(run));
                    aValueG.add(new Double(block));
                    aValueG.add(new Double(usedSwap));
                    aValueG.add(new Double(free));
                    aValueG.add(new Double(scan));
                    aValueG.add(new Double(steal));
                    lastResults.put(index, aValueG);
                    // Stamped under the same lock after all lists are in place, so a replaying
                    // reader never sees a new time with an old Summary list.
                    lastCacheTime = System.currentTimeMillis();
                }
            }

            updateAllResultSets();

            return true;
        } catch (Exception e) {
            errorMsg = "Exception in SystemTest";
            updateAllResultSets();

            stopTest();
            return false;
        }
    }
}
