/*
 * Builds detailed-diagnosis uploads for a SystemTest: Free_memory_dd lists up to ten processes
 * with their memory as a percentage of RAM, and Cpu_util_dd lists processes with their CPU value
 * divided by the processor count. Rows come from GetGlance or from the memlist.sh and cpulist.sh
 * scripts run by loadScript; script output is kept in static lists under the shared sync lock, so
 * within an interval of at most 30 seconds the last output is reused. Each row holds name, value,
 * command line and time joined by fieldSep and ending in resultSep, and uploadResults is called at
 * the end.
 */
import java.util.ArrayList;
import java.util.StringTokenizer;

public class SystemTest_DD extends EgTest_DD {		
	boolean uploadStatus=false; 
	/**
	 * Static so every instance shares one cache per diagnosis: the last script output and the time
	 * it was loaded.
	 */
	private static long lastMemUpdateTime = 0;
	private static long lastCpuUpdateTime = 0;

	private static ArrayList lastMemDD = new ArrayList();
	private static ArrayList lastCpuDD = new ArrayList();

	/**
	 * Public lock guarding both static caches; every script load and every copy from a cache
	 * happens under it.
	 */
	public static String sync = new String("trr");
	
	/**
	 * Looked up by the constructor only while still -1, so once per process; Cpu_util_dd refreshes
	 * numProcessors on every call.
	 */
	private static int numProcessors = -1;
	private static int ramSize =-1;
	private static int pageSize = EgInstallInfo.pageSize;


	
	public SystemTest_DD(String fileName){		
		super(fileName);
		if (numProcessors < 0) {
			numProcessors = EgInstallInfo.numProcessors();
		} 
		if (ramSize < 0) {
			ramSize = EgInstallInfo.findRamSize();
		}

	}
			 
	
	// unusedArg is not passed on to the upload
	public void Free_memory_dd(String agentId, String componentId,
							   String unusedArg, String nodeId, 
							   String sectionNumber,
							   String methodId, String instanceId, String ddId, 
							   String methodName, String ddName, 
							   EgTest test){
		ArrayList requiredDDData;
		      // perform some operation to find out what the data 
		      // and then call uploadResults with that data
                SystemTest systemTest = (SystemTest)test;
                // Returns without uploading unless the test enabled memory diagnosis. With
                // EgMainAgent.isDDOptimized on, only the first call after freeTest continues, and
                // it uploads under instanceId "+".
                if(!systemTest.isEnabledFreeMemDD) return;
                if (EgMainAgent.isDDOptimized) {
                    if (systemTest.isDoneMemDD) {
                        return;
                    } else {
                        instanceId = "+";
                        systemTest.isDoneMemDD = true;
                    }
                }
         // Only the first ten lines are used, and a line with fewer than four fields or any blank
         // field is skipped.
         if (systemTest.isGlance) {
             ArrayList toDisplay = new GetGlance().glanceResultsWithTotalArgs("memory");
             if (toDisplay != null && toDisplay.size() != 0) {
                 int numRows = toDisplay.size();
                 if (numRows > 10) {
                     numRows = 10;
                 }
                 for (int i = 0; i < numRows; i++) {
                     String aline = (String)toDisplay.get(i);
                     if (aline == null || aline.trim().length() == 0) {continue;}
                     StringTokenizer sk = new StringTokenizer(aline, ";"); // four ';'-separated fields
                     if (sk.countTokens() < 4) {
                         continue;
                     }
                     String aname = sk.nextToken();
                     if (aname == null || aname.trim().length() == 0) {continue;}
                     aname = aname.trim();
                     String ausedMem = sk.nextToken();
                     if (ausedMem == null || ausedMem.trim().length() == 0) {continue;}
                     ausedMem = ausedMem.trim();
                     String time = sk.nextToken();
                     if (time == null || time.trim().length() == 0) {continue;}
                     time = time.trim();
                     String cmdLine = sk.nextToken();
                     if (cmdLine == null || cmdLine.trim().length() == 0) {continue;}
                     cmdLine = cmdLine.trim();
                     
                     double dVar = 0;
                     try {
                         dVar = Double.parseDouble(ausedMem);
                         // Used memory becomes a percentage of ramSize, and a zero value adds no
                         // line. Example: 512 with ramSize 2048 gives 25.0.
                         if (dVar != 0) {
                             dVar = dVar * 100 / ramSize;
                             // name, percent, cmdLine, time and resultSep, as the script branch below.
                             this.addLine(aname + fieldSep + round(dVar, 4) + fieldSep + cmdLine + fieldSep + time + resultSep); 
                         }
                     } catch (NumberFormatException pnfe) {
                         logToErrorFile("Parse Error", "Exception while parsing :" + ausedMem);
                     }
                }
            }
         } else {
		// The interval is a third of minMeasurePeriod when caching is on, otherwise 30000 ms, and
		// never above 30000 ms; e.g. minMeasurePeriod 60000 gives 20000.
		long timeDiff = System.currentTimeMillis() - lastMemUpdateTime;
        long updateTimeInterval;
        updateTimeInterval = test.minMeasurePeriod / 3;
        if (!test.cacheTestResults || updateTimeInterval <= 0) {
            updateTimeInterval = 30000;
        }
        if (updateTimeInterval > 30000) {
            updateTimeInterval = 30000;
        }

        if(timeDiff > updateTimeInterval){
            synchronized(sync){
                // Rechecked under the lock so that only one thread runs the script per interval;
                // a thread that waited takes the lines it loaded.
                timeDiff = System.currentTimeMillis() - lastMemUpdateTime;
                if(timeDiff > updateTimeInterval){
                        loadScript("memlist.sh");
                        lastMemDD = (ArrayList)output.clone(); 
                        lastMemUpdateTime = System.currentTimeMillis();
                } else {
                        output = (ArrayList)lastMemDD.clone();
                }
            }
        }
        else{
            // Within the interval the previous script output is copied, so each call rewrites its
            // own list rather than the cache.
            synchronized(sync){
                output = (ArrayList)lastMemDD.clone();
            }
        }
		
		// An empty load ends the call without uploading.
		if(output == null || output.size() == 0) return;
		requiredDDData = new ArrayList();
		int numLines = output.size();
		if (numLines > 10) {
		    numLines = 10;
		}
		String line;
		String name,pages,time,cmdline;
		// Each line is split into name, pages, time and the command line up to resultSep; a line
		// lacking a space at any step is skipped. Example: "init 256 00:01 /sbin/init" followed by
		// resultSep yields name init, pages 256 and time 00:01.
		for(int i=0; i<numLines; i++){
			line = ((String) output.get(i));
			line = line.trim();
			int index = line.indexOf(" ");
			if(index >= 0){
				name = line.substring(0,index);
				time = line.substring(index);
				if(time != null){
					time = time.trim();
					index = time.indexOf(" ");
					if(index >= 0){
						pages = time.substring(0,index);
						cmdline = time.substring(index);
						if(cmdline != null){
							cmdline = cmdline.trim();
							index = cmdline.indexOf(" ");
							if(index >= 0) {
								time = cmdline.substring(0,index).trim();
								cmdline = cmdline.substring(index+1).trim();
								index = cmdline.indexOf(resultSep);
								cmdline = cmdline.substring(0,index).trim(); 
								time = time +resultSep;
								
							} else {
								continue;
							}
							try {
								   // Pages times pageSize is divided by 1024 in long arithmetic,
								   // then taken as a percentage of ramSize. Example: 1000 pages
								   // with pageSize 4096 give 4000, which against ramSize 400000 is
								   // 1.0.
								   double temp = Long.parseLong(pages)* pageSize/1024;
								temp /= ramSize;
								temp *= 100;
								requiredDDData.add(name+fieldSep+round(temp,4)+fieldSep+cmdline+fieldSep+time);
							} catch(NumberFormatException pnfe) {
								logToErrorFile("Parse Error","Exception while parsing :"+pages);
								continue;
							}
						} 						
					}
				}
			}
		}		
		// From here output holds the formatted rows instead of the script lines.
		output = requiredDDData;
         }
		// A false status and a thrown exception both end the method; only the exception is logged.
		try {
			uploadStatus = uploadResults(agentId, componentId, 
											  nodeId, sectionNumber, 
											  methodId, instanceId, 
											  ddId, methodName, ddName);
			if (uploadStatus) {
				return;
			}
		} catch(Exception e) {
			logToErrorFile("Error","Exception while uploading");
			return;
		}


	}

	// unusedArg is not passed on to the upload
	public void Cpu_util_dd(String agentId, String componentId,
							String unusedArg, String nodeId, 
							String sectionNumber,
							String methodId, String instanceId, String ddId, 
							String methodName, String ddName, EgTest test){
                // Same once-per-freeTest rule as the memory diagnosis, but with no enable flag to
                // check.
                if (EgMainAgent.isDDOptimized) {
                    SystemTest systemTest = (SystemTest)test;
                    if (systemTest.isDoneCpuDD) {
                        return;
                    } else {
                        instanceId = "+";
                        systemTest.isDoneCpuDD = true;
                    }
                }     
		// Same interval and caching as the memory diagnosis, with cpulist.sh and its own timestamp
		// and list, but every line is kept instead of just ten.
		long timeDiff = System.currentTimeMillis() - lastCpuUpdateTime;
                long updateTimeInterval;
                updateTimeInterval = test.minMeasurePeriod / 3;
                if (!test.cacheTestResults || updateTimeInterval <= 0) {
                    updateTimeInterval = 30000;
                }
                if (updateTimeInterval > 30000) {
                    updateTimeInterval = 30000;
                }

                if(timeDiff > updateTimeInterval) {
                   synchronized(sync) {
                      timeDiff = System.currentTimeMillis() - lastCpuUpdateTime;
                      if(timeDiff > updateTimeInterval) {
                         loadScript("cpulist.sh");
                         lastCpuDD = (ArrayList)output.clone(); 
                         lastCpuUpdateTime = System.currentTimeMillis();
                      } else {
                         output = (ArrayList)lastCpuDD.clone();
                      }
                   }
                } else {
                   synchronized(sync) {
                      output = (ArrayList)lastCpuDD.clone();
                   }
                }

		if(output == null || output.size() == 0) return;

		ArrayList requiredDDData = new ArrayList();
		int numLines = output.size();
		 
		String line;
		String name;
		String pages;
		String time;
		String cmdline;
		double value;
		numProcessors = EgInstallInfo.numProcessors();

		for(int i=0; i<numLines; i++){
			line = ((String) output.get(i));
			line = line.trim();
			int index = line.indexOf(" ");
			if(index >= 0){
				value = 0;
				name = line.substring(0,index);
				time = line.substring(index);
				if(time != null){
					time = time.trim();
					index = time.indexOf(" ");
					if(index >= 0){
						pages = time.substring(0,index);
						cmdline = time.substring(index);
						if(cmdline != null){
							cmdline = cmdline.trim();
							index = cmdline.indexOf(" ");
							if(index >= 0) {
								time = cmdline.substring(0,index).trim();
								cmdline = cmdline.substring(index+1).trim();
								index = cmdline.indexOf(resultSep);
								cmdline = cmdline.substring(0,index).trim(); 
								time = time +resultSep;
								
							} else {
								continue;
							}

							// Rows with a zero value are dropped, and the rest are divided by the
							// processor count when it is at least one. Example: 150 on 4
							// processors gives 37.5. A value that fails to parse is kept as its
							// raw text instead of a rounded number.
							try{
								if(pages == null) continue;
									value = Double.parseDouble(pages);
								if(value == 0) continue;
								if(numProcessors >=1) {
									value = value/numProcessors;
								}
							} catch(Exception pnfe) {
									pnfe.printStackTrace();
									requiredDDData.add(name+fieldSep+pages+fieldSep+cmdline+fieldSep+time);									
								continue;
							}
								requiredDDData.add(name+fieldSep+round(value,4)+fieldSep+cmdline+fieldSep+time);
						} 						
					}
				}
			}
		}		
		output = requiredDDData;		
		try {			
			uploadStatus = uploadResults(agentId, componentId, 
											  nodeId, sectionNumber, 
											  methodId, instanceId, 
											  ddId, methodName, ddName);
			if (uploadStatus) {
				return;
			}
		} catch(Exception e) {
			logToErrorFile("Error","Exception while uploading");
			return;
		}
	}	
	
	/**
	 * Adds half a unit in the last requested place and truncates; places of zero or less rounds to
	 * the nearest integer. Example: round(3.14159, 2) gives 3.14659, emits 3, then (0.14659 + 1) *
	 * 100 truncates to 114, whose digits after the first give ".14", so "3.14". Zero still prints
	 * digits: round(0, 2) gives "0.00".
	 */
	public String round(double value, int places) {
		if (places <= 0) {
			return ""+((int)(value + (value > 0 ? 0.5 : -0.5)));
		}
		String strValue = "";
		if(value <0 ) {
			strValue +="-";
			value = -value;
		}
		value += 0.5 * Math.pow(10,-places);
		if (value > 1) {
			int operator_i = (int)value;
			strValue += operator_i;
			value -= operator_i;
		} else {
			strValue +="0";
		}
		if (value > 0) {
			String temp1 = ""+(int)((value + 1) * Math.pow(10,places));
			strValue += "."+temp1.substring(1);
		}
		return strValue;
	}
}
