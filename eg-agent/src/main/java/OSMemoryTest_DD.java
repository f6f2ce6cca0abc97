/*
 * Builds per-process physical memory rows for the OS memory test's detailed diagnosis and uploads
 * them. Rows come either from glance's semicolon-separated "memory" output or from a shell script.
 * The script's lines are cached in static lists that all instances share, guarded by the sync lock
 * and refreshed at most once per interval. Physical_mem_utilze_dd turns up to ten lines into one
 * row each, with memory shown as a percentage of ramSize. Used_phy_mem_dd instead groups lines by
 * process name through getMemoryInfoForDD, totals them in getProcessTotUsedMemoryList, orders the
 * groups with sort and keeps ten. Both methods put their rows in the inherited output list before
 * calling uploadResults.
 */
import com.eg.EgConfigInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class calculates various statistics related to physical & used physical
 * memory.
 */

public class OSMemoryTest_DD extends EgTest_DD {

	/** Used to determine if the last upload succeeded */
	boolean uploadStatus = false;

	/**
	 * Static, so one RAM size serves every instance; -1 means not yet found. It is the divisor for
	 * every percentage in Physical_mem_utilze_dd.
	 */
	private static int ramSize = -1;

    /**
     * Bytes per page; script page counts become KB as pages * pageSize / 1024.
     */
    private static  int pageSize = EgInstallInfo.pageSize;

	/**
	 * Time in milliseconds of the last memlist.sh run; starting at 0 makes the first call run the
	 * script.
	 */
	private static  long lastMemUpdateTime = 0;

	/**
	 * Raw memlist.sh lines from the last run, copied into output by calls that fall within the
	 * refresh interval.
	 */
	private static  ArrayList lastMemDD = new ArrayList();
	/**
	 * Lock for both script caches and their timestamps; new String gives an object distinct from
	 * the interned "trr" literal.
	 */
	public  static  String sync = new String("trr");

	/**
	 * Raw memlist_all_process.sh lines from the last run, read by getMemoryInfoForDD.
	 */
	private static  ArrayList scriptMemDD = new ArrayList();

	/**
	 * Kept apart from lastMemUpdateTime so each script follows its own refresh schedule.
	 */
	private static  long lastMemScriptUpdateTime = 0;

	/** Constructor */
	public OSMemoryTest_DD(String id) {
		super(id);
		// The RAM size is only queried while the shared value is still negative, so normally the
		// first instance fills it for all of them; a negative result from findRamSize makes the
		// next constructor try again.
		if (ramSize < 0) {
			ramSize = EgInstallInfo.findRamSize();
		}
	}

	/** Collects the physical memory used by the top processes and uploads the results */
	public void Physical_mem_utilze_dd(String agentId, String componentId,
			String unusedArg, String nodeId, String sectionNumber,
			String methodId, String instanceId, String ddId,
			String methodName, String ddName, EgTest test) {

		ArrayList tempOutput = null;

		// test must be an OSMemoryTest, or this cast throws ClassCastException before anything is
		// collected.
		if (((OSMemoryTest) test).isGlance == true) {
			GetGlance oGlance = new GetGlance();
			tempOutput = oGlance.glanceResultsWithTotalArgs("memory");

			if (tempOutput == null || tempOutput.size() == 0) {
				return;
			} else {
				int size = tempOutput.size();
				// The cap counts raw lines, so blank or malformed lines among the first ten reduce
				// the rows produced rather than pulling in later lines.
				if (size > 10) // if more than 10 lines , only 10 is needed
					// since only 10 are needed
					size = 10;
				for (int i = 0; i < size; i++) {
					String tempLine = (String) tempOutput.get(i);

					if (tempLine == null)
						continue;
					else if (tempLine.trim().length() == 0)
						continue;

					StringTokenizer st2 = new StringTokenizer(tempLine, ";");
					if (st2.countTokens() < 4) // If there are less than
						// four fields (Name,Mem
						// Used,Time,Command)
						continue;

					// Fields are taken in order; the third and fourth are passed through unchanged
					// into the row, and any fields beyond four are ignored.
					String cmd = st2.nextToken();

					if (cmd == null)
						continue;
					else if (cmd.trim().length() == 0)
						continue;
					cmd = cmd.trim();

					String memStr = st2.nextToken();
					if (memStr == null)
						continue;
					else if (memStr.trim().length() == 0)
						continue;
					else
						memStr = memStr.trim();

					String utilStr = st2.nextToken();
					if (utilStr == null)
						continue;
					else if (utilStr.trim().length() == 0)
						continue;
					else
						utilStr = utilStr.trim();

					String instance = st2.nextToken();
					if (instance == null)
						continue;
					else if (instance.trim().length() == 0)
						continue;
					else
						instance = instance.trim();

					try {
						double doubleUsedMem = Double.parseDouble(memStr);

						// Lines reporting zero memory produce no row.
						if (doubleUsedMem == 0) {
							continue;
						}

						// Memory becomes a percentage of ramSize, so both must be in the same
						// unit; for example 2048 against a ramSize of 8192 gives 25.0, which round
						// formats as "25.0000".
						doubleUsedMem = (doubleUsedMem
								* 100)
								/ ramSize;

						memStr = round(doubleUsedMem, 4);

						addLine(cmd + fieldSep + memStr
								+ fieldSep + utilStr + fieldSep + instance);
					} catch (NumberFormatException e) {
						// A memory field that is not a number only skips this line.
						logToErrorFile("OS Memory",
								"Exception while parsing :" + memStr + " "
										+ e.toString());
						continue;
					}
				}
			}
		} else {
			long currentTime = System.currentTimeMillis();
			// The cache lifetime is a third of the test's minimum measure period; when caching is
			// off or that third is zero or less, EgConfigInfo.msecPerMin is used instead.
			long interval = test.minMeasurePeriod / 3;
			if (!test.cacheTestResults || interval <= 0)
				interval = EgConfigInfo.msecPerMin;

			// The unlocked check keeps calls on a fresh cache from running the script; only stale
			// calls take the lock.
			if ((currentTime - lastMemUpdateTime) > interval) {
				synchronized (sync) {
					// Re-checked inside the lock so that threads which waited on sync do not run
					// the script again after another thread has refreshed it, but take its lines.
					if (
					(System.currentTimeMillis() - lastMemUpdateTime) > interval) {

						loadScript("memlist.sh");
						// The clone of output taken after loadScript becomes the shared cache, so
						// later changes to this instance's output cannot alter what other
						// instances read.
						lastMemDD = (ArrayList) output.clone();

						// The timestamp is taken after the script finishes, so the interval counts
						// from the end of the run.
						lastMemUpdateTime = System.currentTimeMillis();
					} else {
						output = (ArrayList) lastMemDD.clone();
					}
				}
			} else {
				synchronized (sync) {
					// Reading under the same lock means this copy sees the list most recently
					// stored by a refreshing thread.
					output = (ArrayList) lastMemDD.clone();
				}
			}

			if ((output == null) || (output.size() == 0)) {
				return;
			}

			ArrayList processmemList = new ArrayList();

			int outputSize = output.size();

			// Only the first ten script lines are parsed; the script's own order decides which
			// processes those are.
			if (outputSize > 10)
				outputSize = 10;

			for (int k = 0; k < outputSize; k++) {

				String thisLine = (String) output.get(k);
				thisLine = thisLine.trim();

				int spaceIndex = -1;
				// Reads one record per line: pid, page count, user, then the command up to
				// resultSep. The body runs once; a line with a bad page count is skipped.
				while (true) {
					// A line with no space left lacks the pid, page count and user fields, and it
					// is dropped.
					spaceIndex = thisLine.indexOf(" ");
					if (spaceIndex < 0)
						break;

					String pidStr = thisLine.substring(0, spaceIndex);
					thisLine = thisLine.substring(spaceIndex);

					if (thisLine == null)
						break;
					else
						thisLine = thisLine.trim();

					spaceIndex = thisLine.indexOf(" ");
					if (spaceIndex < 0)
						break;

					String memStr = thisLine.substring(0, spaceIndex);
					thisLine = thisLine.substring(spaceIndex);

					if (thisLine == null)
						break;
					else
						thisLine = thisLine.trim();

					spaceIndex = thisLine.indexOf(" ");
					if (spaceIndex < 0)
						break;

					String userStr = thisLine.substring(0, spaceIndex);
					userStr = userStr.trim();
					// The +1 skips the single space after the user, and the trim removes any
					// further spaces before the command.
					thisLine = thisLine.substring(spaceIndex + 1);

					if (thisLine == null)
						break;
					else
						thisLine = thisLine.trim();

					// The command runs up to resultSep, so each script line must contain it; for
					// example "812 2560 app /usr/bin/app" followed by resultSep yields pid 812,
					// 2560 pages, user app and command /usr/bin/app.
					String checkStr = thisLine.substring(
							0,
							thisLine.indexOf(resultSep)).trim();

					try {
						long memLong = Long.parseLong(memStr);

						// Integer arithmetic truncates; 2560 pages of 4096 bytes give 2560 * 4096
						// / 1024 = 10240 KB.
						memLong = (memLong * pageSize) / 1024; // Converting
						// pages to KB.

						double doubleUsedMem = memLong;

						// With a ramSize of 1048576, 10240 gives 0.9765625, which round turns into
						// "0.9766".
						doubleUsedMem = (doubleUsedMem / ramSize) * 100;

						// The row order here is pid, percent, command, user, then "-", "-5", "-5",
						// "-" as fixed filler, unlike the four-column glance rows.
						processmemList
								.add(pidStr
										+ fieldSep
										+ round(
												doubleUsedMem,
												4)
										+ fieldSep
										+ checkStr
										+ fieldSep
										+ userStr
										+ fieldSep
										+ "-"
										+ fieldSep
										+ "-5"
										+ fieldSep
										+ "-5"
										+ fieldSep + "-");
					} catch (NumberFormatException e) {
						logToErrorFile("OS Memory1",
								"Exception while parsing :" + memStr + " "
										+ e.toString());
						break;
					}
					break;
				}
			}

			// output now holds the parsed rows; the raw lines stay in lastMemDD because the cache
			// is a separate copy.
			output = processmemList;
		}

		try {
			// An upload exception is only logged, not passed to the caller.
			uploadStatus = uploadResults(agentId, componentId,
					nodeId, sectionNumber, methodId, instanceId,
					ddId, methodName, ddName);

			if (uploadStatus == false)
				return;
		} catch (Exception e) {
			logToErrorFile("Error", "Exception while uploading");
		}
	}

	/**
	 * Formats a value with exactly precision decimal places, rounding half up on the magnitude,
	 * and returns it as text.
	 */
	@Override
	public String round(double doubleVal, int precision) {
		// With precision zero or less, the value is rounded half away from zero to a whole number:
		// 2.5 gives "3", -2.5 gives "-3".
		if (precision <= 0)
			return "" + (int) (doubleVal + (doubleVal > 0 ? 0.5 : -0.5));

		String strVal = "";
		// The sign is written first and the rest works on the magnitude, so -1.23456 comes out as
		// "-1.2346".
		if (doubleVal < 0) {
			strVal += "-";
			doubleVal = -doubleVal;
		}

		// Adding half a unit of the last kept place lets the truncating casts below round; at
		// precision 4 this adds 0.00005.
		doubleVal += 0.5 * Math.pow(10.0, -precision);
		if (doubleVal > 1) {
			int intVal = (int) doubleVal;
			strVal += intVal;
			doubleVal -= intVal;
		} else {
			strVal += "0";
		}

		if (doubleVal > 0) {
			// Adding 1.0 before scaling keeps leading zeros, and substring(1) then drops the 1:
			// 3.01234 leaves 0.01239 here, 1.01239 * 10000 truncates to 10123, and the result is
			// "3.0123".
			String fracPart = ""
					+ (int) ((doubleVal
							+ 1.0)
							* Math
									.pow(
											10.0,
											precision));
			strVal += "." + fracPart.substring(1);
		}

		return strVal;
	}

	/**
	 * Uploads up to ten rows, one per process-name group with the most total memory, each laid out
	 * as -5, percent of totalMemory, user field, "-", name field, process count, total memory,
	 * "-".
	 */
	public void Used_phy_mem_dd(String agentId, String componentId,
			String unusedArg, String nodeId, String sectionNumber,
			String methodId, String instanceId, String ddId,
			String methodName, String ddName, EgTest test) {

		ArrayList finalArrayList = new ArrayList();

		try {
			// A test that is not an OSMemoryTest throws here; the catch below then leads to an
			// empty list being uploaded.
			OSMemoryTest oMemtest = (OSMemoryTest) test;

			// The divisor is the test's totalMemory, not the static ramSize used by
			// Physical_mem_utilze_dd; getMemoryInfoForDD reports script memory in KB.
			double doubleTotalRAM = oMemtest.totalMemory;

			// getMemoryInfoForDD swaps in EgConfigInfo.msecPerMin when this gap is zero or less or
			// when caching is off.
			long timeGap = oMemtest.minMeasurePeriod / 3;
			boolean cacheresults = oMemtest.cacheTestResults;
			Hashtable processTable = getMemoryInfoForDD(
					oMemtest.is_group_process_with_args, timeGap, cacheresults,
					oMemtest.isGlance);
			// With no process data, output is emptied and the method returns without uploading.
			if (processTable == null || processTable.size() == 0) {
				output = new ArrayList();
				return;
			}

			ArrayList tempArrayList = getProcessTotUsedMemoryList(processTable,
					doubleTotalRAM);
			if (tempArrayList == null || tempArrayList.size() == 0) {
				output = new ArrayList();
				return;
			}

			String processColName = "";

			int tempArrayListSize = tempArrayList.size();

			for (int loop = 0; loop < tempArrayListSize; loop++) {

				// Rows from getProcessTotUsedMemoryList hold five "~*~"-separated fields: name,
				// process count, total memory, percent and user.
				ArrayList currentRowList = tokenize(
						(String) tempArrayList.get(loop),
						"~*~");

				if (currentRowList == null || currentRowList.size() < 5) {
					continue;
				}

				processColName = (String) currentRowList.get(0);
				// A parse failure jumps to the catch below, which keeps the rows already built and
				// still uploads them.
				int currProcessCount = Integer
						.parseInt((String) currentRowList.get(1));
				double currRAMused = Double.parseDouble((String) currentRowList
						.get(2));
				double currRAMPer = Double.parseDouble((String) currentRowList
						.get(3));
				String currUser = (String) currentRowList.get(4);

				// The uploaded line is delimited by fieldSep; the passive and
				// info fields are not relevant here, hence the placeholder fields.
				finalArrayList
						.add(-5
								+ fieldSep
								+ round(
										currRAMPer,
										4)
								+ fieldSep
								+ currUser
								+ fieldSep
								+ "-"
								+ fieldSep
								+ processColName
								+ fieldSep
								+ currProcessCount
								+ fieldSep
								+ currRAMused
								+ fieldSep
								+ "-");

				// only 10 processes needed.In case of more than 10 processes
				// it will take first 10
				if (loop >= 9) {
					// loop also counts skipped rows, so this cap can leave fewer than ten rows
					// uploaded.
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		output = finalArrayList;

		try {
			uploadStatus = uploadResults(agentId, componentId,
					nodeId, sectionNumber, methodId, instanceId,
					ddId, methodName, ddName);

			if (uploadStatus == false)
				return;
		} catch (Exception e) {
			logToErrorFile("Error", "Exception while uploading");
		}
	}

	/**
	 * Splits on the whole delimiter string as a literal, unlike StringTokenizer's set of
	 * characters, and keeps empty fields: "a~*~~*~b" gives "a", "" and "b", and a trailing
	 * delimiter adds a final "". Null or empty input gives an empty list.
	 */
	private ArrayList tokenize(String aStringToBeTokenized, String aDelimiter) {

		if ((aStringToBeTokenized == null) || (aStringToBeTokenized.length() == 0)) {
			return new ArrayList();
		}

		ArrayList returnList = new ArrayList();
		String currString = null;

		int startIndex = 0;
		int befIndex = 0;
		while (true) {

			befIndex = startIndex;

			startIndex = aStringToBeTokenized.indexOf(aDelimiter, startIndex);

			if (startIndex < 0) {
				returnList.add(aStringToBeTokenized.substring(befIndex));
				break;
			}

			returnList.add(aStringToBeTokenized.substring(befIndex, startIndex));

			// Moving past the delimiter's full length starts the next field after it; otherwise
			// indexOf would find the same delimiter again and the loop would never end.
			startIndex += aDelimiter.length();

		}

		return returnList;
	}

	/**
	 * Turns the name-to-entries table into one "~*~" row per name, then orders the rows with sort.
	 * Each entry's memory at index 1 is summed unless it is negative, and entries with fewer than
	 * three items are skipped; the row's count is the number of entries, skipped ones included.
	 */
	private ArrayList getProcessTotUsedMemoryList(Hashtable aDataTable,
			double aRamSize) {
		ArrayList returnList = new ArrayList();
		try {
			Enumeration keyEnumeration = aDataTable.keys();
			while (keyEnumeration.hasMoreElements()) {
				String processName = (String) keyEnumeration.nextElement();

				ArrayList processResultList = (ArrayList) aDataTable
						.get(processName);
				if (processResultList == null || processResultList.size() == 0) {
					continue;
				}

				// totUsedMemory: total of used memory by the process with name
				// 'processName'
				// perOfRAM: percentage of ram used by the
				// process with name 'processName'
				double totUsedMemory = 0;
				double perOfRAM = 0;
				String currProcess = "";
				String existingUser = "";

				ArrayList tempUserList = new ArrayList();
				int processResultListSize = processResultList.size();

				for (int i = 0; i < processResultListSize; i++) {
					ArrayList tempStat = (ArrayList) processResultList.get(i);

					if (tempStat == null || tempStat.size() < 3) {
						continue;
					}

					// The row's name field comes from index 0 of the last usable entry and its
					// user field from index 2 of the first; with getMemoryInfoForDD's entries
					// these are "-" and the grouped process name.
					currProcess = (String) tempStat.get(0);
					//
					double memUsedProcess = ((Double) tempStat.get(1))
							.doubleValue();
					String currUser = (String) tempStat.get(2);
					if (memUsedProcess < 0) {

						continue;
					}

					totUsedMemory += memUsedProcess;
					tempUserList.add(currUser);
				}

				if (aRamSize > 0) {

					// With aRamSize zero or less the percent stays 0. Entries of 200.0 and 300.0
					// with aRamSize 1000 give 500.0 and 50.0, producing the row
					// "-~*~2~*~500.0~*~50.0~*~java" for name java.
					perOfRAM = (totUsedMemory / aRamSize) * 100;
				}

				// The cap means a total larger than aRamSize never reports more than 100 percent.
				if (perOfRAM > 100) {
					perOfRAM = 100;
				}

				if (tempUserList == null || tempUserList.size() <= 0) {
					existingUser = "";
				} else {
					existingUser = (String) tempUserList.get(0);
					tempUserList = null;
				}

				if (existingUser == null || existingUser.trim().length() == 0) {
					existingUser = "-";
				} else {
					existingUser = existingUser.trim();
				}

				if (currProcess == null || currProcess.trim().length() == 0) {
					currProcess = "-";
				} else {
					currProcess = currProcess.trim();
				}

				// Doubles are written with Double.toString, such as "500.0", and are parsed back
				// by sort and Used_phy_mem_dd.
				returnList.add(currProcess + "~*~"
						+ processResultListSize + "~*~"
						+ totUsedMemory + "~*~"
						+ perOfRAM + "~*~"
						+ existingUser // Removing last delimiter
				);
			}

			if ((returnList != null) && (returnList.size() > 0)) {
				returnList = sort(returnList);
			}
		} catch (Exception e) {
			// On an exception, the rows built so far are returned, possibly unsorted.
			e.printStackTrace();
		}
		return returnList;
	}

	/**
	 * Returns a new list of the same rows in descending order of the third "~*~" field, total
	 * memory; the list passed in is not changed.
	 */
	public ArrayList sort(ArrayList aTotalPerUtilList) {

		String[] sortedRows = new String[aTotalPerUtilList.size()];

		for (int i = 0; i < sortedRows.length; i++) {
			sortedRows[i] = (String) aTotalPerUtilList.get(i);
		}

		ArrayList tempList = null;
		String currentName = "";
		String innerNodeProcessName = "";
		double memUsedDouble = 0;
		double innerMemUsedDouble = 0;
		String tmpStr = "";
		// Orders the entries by the used memory (third field), highest first
		for (int i = 0; i < sortedRows.length; i++) {
			// Each row i is compared with every earlier row and swapped forward whenever it holds
			// more memory, so after pass i the first i+1 entries are in descending order; for
			// example 1, 2, 3 becomes 2, 1, 3, then 3, 1, 2, then 3, 2, 1.
			for (int j = 0; j < i; j++) {
				currentName = sortedRows[i];
				innerNodeProcessName = sortedRows[j];
				tempList = tokenize(currentName,
						"~*~");
				String memPerUsedStr = (String) tempList.get(2);
				try {
					memUsedDouble = Double.parseDouble(memPerUsedStr);
				} catch (Exception e) {
					System.out.println("OSMemoryTest exception " + e.toString()
							+ " " + currentName);
					// An unparsable value skips only this pair's comparison.
					continue;
				}
				tempList = tokenize(innerNodeProcessName,
						"~*~");

				memPerUsedStr = (String) tempList.get(2);
				try {
					innerMemUsedDouble = Double.parseDouble(memPerUsedStr);
				} catch (Exception e) {
					System.out.println("OSMemoryTest exception " + e.toString()
							+ " " + innerNodeProcessName);
					continue;
				}

				if (memUsedDouble > innerMemUsedDouble) {
					tmpStr = sortedRows[i];
					sortedRows[i] = sortedRows[j];
					sortedRows[j] = tmpStr;
				}
			}
		}

		ArrayList returnList = new ArrayList();
		for (int i = 0; i < sortedRows.length; i++) {

			returnList.add(sortedRows[i]);
		}

		return returnList;
	}

	/**
	 * @param isGroupProcesses if false, process names are cut at the first space
	 */
	private Hashtable getMemoryInfoForDD(boolean isGroupProcesses,
			long interval, boolean cacheTestresults, boolean isGlance) {
		// Returns a table from lowercase process name to a list of entries, each an ArrayList of
		// "-", the memory as a Double and the name. Glance memory is kept as given and script
		// memory in KB. Lines with zero glance memory or an unparsable value are left out, and
		// only the first ten lines of either source are read.
		Hashtable returnTable = new Hashtable();
		try {
			String memStr = "";
			ArrayList tempPsOutput = null;

			if (isGlance == true) {
				GetGlance oGlance = new GetGlance();
				tempPsOutput = oGlance.glanceResultsWithTotalArgs("memory");

				if (tempPsOutput == null || tempPsOutput.size() == 0) {
					return returnTable;
				} else {
					int size = tempPsOutput.size();

					if (size > 10) // since only 10 are needed
						size = 10;
					// if more than 10 lines , only 10 is needed
					for (int i = 0; i < size; i++) {

						String tempLine = (String) tempPsOutput.get(i);

						if (tempLine == null)
							continue;
						else if (tempLine.trim().length() == 0)
							continue;

						// Four fields are read: name, memory, time and command line. Grouping
						// uses the command line, the fourth.
						StringTokenizer st2 = new StringTokenizer(tempLine, ";");
						if (st2.countTokens() < 4) // If there are less than
							// four fields (Name,Mem
							// Used,Time,Command)
							continue;

						String cmd = st2.nextToken();

						if (cmd == null)
							continue;
						else if (cmd.trim().length() == 0)
							continue;
						else
							cmd = cmd.trim();

						memStr = st2.nextToken();

						if (memStr == null)
							continue;
						else if (memStr.trim().length() == 0)
							continue;
						else
							memStr = memStr.trim();

						String instance = st2.nextToken();

						if (instance == null)
							continue;
						else if (instance.trim().length() == 0)
							continue;
						else
							instance = instance.trim();

						String commandLine = st2.nextToken();

						if (commandLine == null)
							continue;
						else if (commandLine.trim().length() == 0)
							continue;
						else
							commandLine = commandLine.trim();

						try {
							double doubleUsedMem = Double.parseDouble(memStr);

							if (doubleUsedMem == 0) {
								continue;
							}

							// Without grouping, "/usr/bin/java -jar a.jar" and "/usr/bin/java
							// -Xmx1g b" both become "/usr/bin/java" and share one entry list.
							String processName = commandLine.toLowerCase();

							if (isGroupProcesses == false) {
								int tempIndex = processName.indexOf(" ");

								if (tempIndex > 0) {
									processName = processName.substring(0,
											tempIndex);
								}
							}

							if (processName != null
									&& processName.trim().length() > 0)
								processName = processName.trim();

							ArrayList dataList = new ArrayList();

							dataList.add("-");
							dataList.add(new Double(doubleUsedMem));
							dataList.add(processName);

							processName = processName.toLowerCase();
							ArrayList processEntries = (ArrayList) returnTable
									.get(processName);

							// A new name starts a list, while an existing list is appended in
							// place; put stores it again either way.
							if (processEntries == null) {
								processEntries = new ArrayList();
							}
							processEntries.add(dataList);
							returnTable.put(processName, processEntries);
						} catch (NumberFormatException nfe) {
							logToErrorFile("OS Memory3",
									"Exception while parsing :" + memStr + " "
											+ nfe.toString());
							continue;
						}
					}
				}

			} else {
				// Uses the same two-step cache check as Physical_mem_utilze_dd, here with
				// scriptMemDD and lastMemScriptUpdateTime; the inherited output field serves as
				// scratch and is replaced later by Used_phy_mem_dd.
				long currentTime = System.currentTimeMillis();
				long intervalLoc = interval;
				if (!cacheTestresults || intervalLoc <= 0)
					intervalLoc = EgConfigInfo.msecPerMin;

				if ((currentTime - lastMemScriptUpdateTime) > intervalLoc) {
					synchronized (sync) {
						if (
						(System.currentTimeMillis() - lastMemScriptUpdateTime) > intervalLoc) {
							loadScript("memlist_all_process.sh");
							scriptMemDD = (ArrayList) output.clone();
							lastMemScriptUpdateTime = System
									.currentTimeMillis();
						} else {
							output = (ArrayList) scriptMemDD.clone();
						}
					}
				} else {
					synchronized (sync) {
						output = (ArrayList) scriptMemDD.clone();
					}
				}
				if ((output == null) || (output.size() == 0)) {
					return returnTable;
				}

				ArrayList processmemList = new ArrayList();
				int outputSize = output.size();
				if (outputSize > 10)
					outputSize = 10;

				for (int k = 0; k < outputSize; k++) {

					String thisLine = (String) output.get(k);
					thisLine = thisLine.trim();

					int spaceIndex = -1;

					while (true) {
						spaceIndex = thisLine.indexOf(" ");
						if (spaceIndex < 0)
							break;

						String pidStr = thisLine.substring(0, spaceIndex);
						thisLine = thisLine.substring(spaceIndex);
						if (thisLine == null)
							break;
						else
							thisLine = thisLine.trim();

						spaceIndex = thisLine.indexOf(" ");
						if (spaceIndex < 0)
							break;

						memStr = thisLine.substring(0, spaceIndex);
						thisLine = thisLine.substring(spaceIndex);

						if (thisLine == null)
							break;
						else
							thisLine = thisLine.trim();

						spaceIndex = thisLine.indexOf(" ");
						if (spaceIndex < 0)
							break;

						String userStr = thisLine.substring(0, spaceIndex);
						userStr = userStr.trim();
						thisLine = thisLine.substring(spaceIndex + 1);

						if (thisLine == null)
							break;
						else
							thisLine = thisLine.trim();

						// The process name is the command up to resultSep, so each line must
						// contain resultSep.
						String instance = thisLine.substring(
								0,
								thisLine.indexOf(resultSep)).trim();

						pidStr = userStr + resultSep;
						pidStr += instance;

						try {
							long memLong = Long.parseLong(memStr);

							memLong = (memLong * pageSize) / 1024; // Converting
							// pages to
							// KB.
							System.out.println("Output in hpux dd[osmemory]=="
									+ instance + " : " + memLong + " mBytes");

							// Memory stays in KB here rather than a percentage; the percent is
							// worked out later against totalMemory.
							double doubleUsedMem = memLong;

							String processName = instance.toLowerCase();
							if (isGroupProcesses == false) {
								int tempIndex = processName.indexOf(" ");

								if (tempIndex > 0) {
									processName = processName.substring(0,
											tempIndex);
								}
							}

							if (processName != null
									&& processName.trim().length() > 0)
								processName = processName.trim();

							ArrayList dataList = new ArrayList();

							dataList.add("-");
							dataList.add(new Double(doubleUsedMem));
							dataList.add(processName);
							processName = processName.toLowerCase();
							ArrayList processEntries = (ArrayList) returnTable
									.get(processName);
							if (processEntries == null) {
								processEntries = new ArrayList();
							}
							processEntries.add(dataList);
							returnTable.put(processName, processEntries);

						} catch (NumberFormatException e) {
							logToErrorFile("OS Memory4",
									"Exception while parsing :" + memStr + " "
											+ e.toString());
							break;
						}

						break;
					}

				}
			}
		} catch (Exception e) {
			// Any other exception is printed, and whatever was gathered so far is returned.
			e.printStackTrace();
		}
		return returnTable;
	}
}
