/*
 * Implements the UpgradeHelper hooks that adjust an agent installation around the copying of
 * package files: preInstallProcessing, filePreProcessing and filePostProcessing for each file, and
 * postInstallProcessing. filePreProcessing must run before a new eg_agent.jar is copied in,
 * because it renames the current jar to eg_agent.jar.old, and updateEgAgentJar, reached from
 * filePostProcessing, reads that file to carry old entries into the new jar. Installed .gz files
 * are turned back into jars with unpack200. Post processing rewrites the start_agent script,
 * derives start_agent_debug from it, deletes listed jars, sets permissions with chmod, clears
 * data, threshold and configmgmt temp files, records the package and time in eg_counter.ini, and
 * removes this class file. Every step reports through writeToAgentAutoUpgradeLog, which appends to
 * agent/logs/autoupgrade.log under egInstallDir.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.egurkha.util.EgUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class ega_hpx_724_1I implements UpgradeHelper
{


    /**
     * Install root used as a plain string prefix, as in egInstallDir + "lib", so it must end with
     * a file separator. Paths that add a leading "/" produce a doubled separator, which the file
     * system accepts.
     */
    private String egInstallDir = null;
    /**
     * Absolute path of the upgrade log, fixed once in the constructor and reopened in append mode
     * on every write.
     */
    private String egAgentAutoUpgradeOut = null;
    public static final String fileSeparator = System.getProperty("file.separator");;

    /**
     * Constructor
     */
    public ega_hpx_724_1I(String egInstallDir)
    {

		this.egInstallDir=egInstallDir;
		// With egInstallDir "/x/" this gives "/x/agent/logs/autoupgrade.log".
		egAgentAutoUpgradeOut = this.egInstallDir+"agent"+fileSeparator+"logs"+fileSeparator+"autoupgrade.log";

    }


    /**
     * Perform Pre Install Processing
     *
     */
    public void preInstallProcessing()
    {
    	
		// Removes the whole mibs tree depth first; deleteDir stops at the first entry it cannot
		// delete, which can leave part of the tree behind.
		deleteDir(new File(egInstallDir+"/.snmp/mibs"));

    }


    /**
     * Perform Pre File Installation Processing
     *
     * @param file
     */
    public void filePreProcessing(String file)
    {
	
		// The argument is relative to the install root, and only its last name component is tested
		// below.
		File fileTmp = new File(egInstallDir + file);
		String fileName;

	    fileName = fileTmp.getName();
		// The .gz form is handled too, because post processing unpacks it into eg_agent.jar, so
		// the current jar is about to be replaced in both cases.
		if(fileName.equals("eg_agent.jar")||fileName.equals("eg_agent.jar.gz"))
		{
			// Keeps a byte copy under a name tied to this package. The copy stays in lib after the
			// upgrade, while the renamed .old file is deleted again by updateEgAgentJar.
			saveExistingAgentJarVersion();//backup the old agent jar
			// The rename produces lib/eg_agent.jar.old; if it fails, updateEgAgentJar finds no
			// .old file, logs an error and leaves the installed jar unmerged.
			backupTheFile("lib" + fileSeparator + "eg_agent.jar");
		}
		if(fileName.equals("winexe")||fileName.equals("winexe.2"))
		{
			// Matching processes are killed before the winexe files are overwritten; SmbCopy is
			// always included along with the file's own name.
			killOtherExecProcesses("SmbCopy");
			killOtherExecProcesses(fileName);
		}
    }
    
    

    /**
     * Copies lib/eg_agent.jar one byte per read into the backup file. Returns false after printing
     * the stack trace and closing any open stream on failure; filePreProcessing ignores the
     * result.
     */
    private boolean saveExistingAgentJarVersion()
    {
		String orgAgentVersionFile = egInstallDir + "lib" +fileSeparator+"eg_agent.jar";
	    String agentVersionFileName = egInstallDir + "lib" + fileSeparator + "eg_agent_jar_ega_hpx_724_1I_backup";
	    FileInputStream in = null;
	    FileOutputStream out = null;
	    File backupFile=null;
	    try {

	        in = new FileInputStream(orgAgentVersionFile);
	        backupFile = new File(agentVersionFileName);
	        
	        try{
		        // A failure to delete the old backup is only printed; FileOutputStream truncates
		        // an existing file anyway, so the copy still replaces its content.
		        if (backupFile.exists()) {
		          backupFile.delete();
		        }
	        }
	        catch(Exception e){
	          System.out.println(e.toString());
	        }

	        out = new FileOutputStream(agentVersionFileName);
	        int c;
	        while ((c = in.read()) != -1)
	            out.write(c);

	        out.close();
	        in.close();

	    }//end try
	    catch(Exception e)
	    {
			e.printStackTrace();
			try
			{
			  if(out != null)
			    out.close();
			  if(in != null)
			    in.close();
			}
			catch(Exception ee){}
	        
	        return false;
	    }
	    
	    return true;
    }
    


    /**
     * Perform Post File Installation Processing
     *
     * @param file
     */
    public void filePostProcessing(String file)
    {
		// The same relative path as in filePreProcessing, now naming the file that has just been
		// installed.
		File fileTmp = new File(egInstallDir + file);
		String fileName = fileTmp.getName();

		
		if (fileName.equals("eg_agent.jar")||fileName.equals("eg_agent.jar.gz"))
		{
		    // unpackAgentFile always uses the fixed lib/eg_agent.jar.gz path. When a plain
		    // eg_agent.jar was installed, unpack200 fails and is logged, and the merge below still
		    // runs on the installed jar.
		    unpackAgentFile();
		    updateEgAgentJar();    
		}
		else if (fileName.endsWith(".gz"))
		{
		    // Any other .gz file is unpacked next to itself with the suffix removed.
		    unpackJarFiles(fileTmp);		    
		}

    }


    /**
     * Renames the existing file
     *
     * @param filePath
     */
    private void backupTheFile(String filePath)
    {
		// Renames egInstallDir + filePath to the same path plus ".old". A failed rename is only
		// logged and does not stop the upgrade.
		File existingFile = new File((egInstallDir + filePath));
		File fileToBeRenamed = new File(egInstallDir + filePath + ".old");
	
		// A leftover ".old" is removed first, so the rename does not depend on overwriting an
		// existing file.
		if (fileToBeRenamed.exists())
		{
			fileToBeRenamed.delete();
		}
		
		if (existingFile.renameTo(fileToBeRenamed))
		{
		    writeToAgentAutoUpgradeLog("", "",
						       "Has been renamed to " + fileToBeRenamed.toString());
		}
		else
		{
			writeToAgentAutoUpgradeLog("ERROR",
						       "ega_hpx_724_1I:backupTheFile()",
						       "Could not rename existing " + existingFile);
		
			writeToAgentAutoUpgradeLog("ERROR",
						       "ega_hpx_724_1I:backupTheFile()",
						       "Please manually update the file " + existingFile);
		}
	
	
    }
    


    /**
     * Write to autoupgrade.log file -- Synchronized
     *
     * @param impact
     * @param logKey
     * @param logMessage
     */
    private synchronized void writeToAgentAutoUpgradeLog(String impact,
						     String logKey,
						     String logMessage)
    {
		// Serialised per instance; each call opens the log in append mode and closes it again, so
		// lines from earlier calls are never overwritten.
		EgDateInfo dateInfo = new EgDateInfo();
	
		dateInfo.egetDate();
		new EgConfigInfo("agent");

	
		PrintWriter pw = null;
		try
		{
			pw = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		}
	
		catch (Exception e)
		{
			System.err.println(
				"writeToAgentAutoUpgradeLog: Cannot open log file ");
			// Without a writable log the message is reported on stderr and dropped.
			return;
		}
		// Impact, a space, then key and message with no separator; with an empty impact and key
		// the line starts with a single space.
		String toWrite = impact + " " + logKey + logMessage;
	
		pw.println(toWrite);
		pw.close();
    }

    /**
     * Merges lib/eg_agent.jar.old into the newly installed lib/eg_agent.jar through
     * lib/eg_agent_tmp.jar. Example: the old jar holds A.class, B_ex.class and C.class, and the
     * new jar holds A.class, B_ex.class and D.class. The first pass writes B_ex.class and C.class
     * from the old jar, and the second pass writes A.class and D.class from the new one.
     * Afterwards both source jars are deleted and the temporary jar is renamed to eg_agent.jar.
     */
    private void updateEgAgentJar()
    {
	    try {
	        File newJarTempFile = new File(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar");
	        // FileOutputStream later truncates or creates the temporary jar anyway, so this only
	        // ensures the file exists before writing starts.
	        if(!newJarTempFile.exists())
	          newJarTempFile.createNewFile();
  
	        File oldJarFile = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old");
	        // Returns before any stream is opened, so the installed jar stays as it is.
	        if (!oldJarFile.exists()) {
	          writeToAgentAutoUpgradeLog("ERROR", "ega_hpx_724_1I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist");
	          return;
	        }
  
	        JarInputStream currentJarInputStream = new JarInputStream(new FileInputStream(egInstallDir +
	            "lib" +
	            fileSeparator +
	            "eg_agent.jar"));
	        // The entry names of the freshly installed eg_agent.jar that are still to be written. Key
	        // and value are the same name.
	        Hashtable tmpJarEntries = new Hashtable();
	        JarEntry oldAgentJarEntry = null;
  
	        while ( (oldAgentJarEntry = currentJarInputStream.getNextJarEntry()) !=
	               null) {
	          String entryName = oldAgentJarEntry.getName();
	          tmpJarEntries.put(entryName, entryName);
	          // closeEntry skips the entry's data, since only the names are needed in this pass.
	          currentJarInputStream.closeEntry();
	        }
	        currentJarInputStream.close();
	        oldAgentJarEntry = null;
  
	        JarInputStream oldJarInputStream = new JarInputStream(new FileInputStream(egInstallDir +
	            "lib" +
	            fileSeparator +
	            "eg_agent.jar.old"));
	        JarOutputStream updatedJarOutputStream = new JarOutputStream(new FileOutputStream(egInstallDir +
	            "lib" +
	            fileSeparator +
	            "eg_agent_tmp.jar"));
  
	        while ( (oldAgentJarEntry = oldJarInputStream.getNextJarEntry()) != null) {
	          String tmpJarEntryName = oldAgentJarEntry.getName();
	          // Entries from the old jar are skipped when the new jar already has the same name,
	          // so shared classes come from the new jar. Names ending in "_ex.class" are the
	          // exception: they are always carried over from the old jar, and the second loop
	          // leaves out the new jar's entry of the same name.
	          if (!tmpJarEntryName.endsWith("_ex.class") && tmpJarEntries.get(tmpJarEntryName)!=null)
	              continue;
	          // Marks the name as written so the second pass does not add it again.
	          // JarOutputStream rejects a duplicate entry name with a ZipException, which would
	          // end up in the IOException handler.
	          tmpJarEntries.remove(tmpJarEntryName);
	  
	          updatedJarOutputStream.putNextEntry(new JarEntry(tmpJarEntryName));
	          int count;
	          // Entry data is streamed in 1024-byte chunks until read returns -1 at the end of the
	          // entry.
	          byte[] data = new byte[1024];
	          while ((count = oldJarInputStream.read(data, 0, data.length)) != -1) {
	            updatedJarOutputStream.write(data, 0, count);
	          }
	          oldJarInputStream.closeEntry();
	          updatedJarOutputStream.closeEntry();
	        }
	        oldJarInputStream.close();
  
	        // Second pass reopens the new jar because the first pass only collected names. Every
	        // new entry not yet written is appended after the kept old entries.
	        currentJarInputStream = new JarInputStream(new FileInputStream(egInstallDir +
	            "lib" +
	            fileSeparator +
	            "eg_agent.jar"));
  
	        while ( (oldAgentJarEntry = currentJarInputStream.getNextJarEntry()) !=
	               null) {
	          String tmpJarEntryName = oldAgentJarEntry.getName();
	          // Names not in the table were either written from the old jar or removed in the
	          // first pass.
	          if (tmpJarEntries.get(tmpJarEntryName) == null)
	              continue;
	          updatedJarOutputStream.putNextEntry(new JarEntry(tmpJarEntryName));
	          int count;
	          byte[] data = new byte[1024];
	          while ((count = currentJarInputStream.read(data, 0, data.length)) !=
	                 -1) {
	            updatedJarOutputStream.write(data, 0, count);
	          }
	          currentJarInputStream.closeEntry();
	          updatedJarOutputStream.closeEntry();
	        }
	        currentJarInputStream.close();
	        // Closing the output stream writes the jar's central directory; the rename below needs
	        // a complete file.
	        updatedJarOutputStream.close();
	  
	        File currentAgentJarFile = new File(egInstallDir + "lib" +
	                                            fileSeparator +
	                                            "eg_agent.jar");
	        // The boolean result of each delete is appended to the log text.
	        writeToAgentAutoUpgradeLog("", "",
	                                   "deleting eg_agent.jar file....." +
	                                   currentAgentJarFile.delete());
	        writeToAgentAutoUpgradeLog("", "",
	                                   "deleting eg_agent_old.jar file....." +
	                                   oldJarFile.delete());
  
	        // Only success is logged; if the rename fails, no message is written.
	        if (newJarTempFile.renameTo(currentAgentJarFile))
	            writeToAgentAutoUpgradeLog("", "",
	                                       "Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar");
	  
	  }
	  catch (InterruptedIOException iioe) {
	      // The three handlers differ only in the exception type and all log the same key; the
	      // streams open at that moment are not closed here.
	      writeToAgentAutoUpgradeLog("ERROR", "ega_hpx_724_1I:While adding the IC Tests to AgentJar...", iioe.toString());
	  }
	  catch (FileNotFoundException fnfe)
	      {
	          writeToAgentAutoUpgradeLog("ERROR","ega_hpx_724_1I:While adding the IC Tests to AgentJar...",fnfe.toString());
	      } catch (IOException ioe)
	      {
	          writeToAgentAutoUpgradeLog("ERROR","ega_hpx_724_1I:While adding the IC Tests to AgentJar...",ioe.toString());
	      }

    }
    


    /**
     * Runs chmod 755 on an existing path, or chmod 700 when the path ends with stop_agent or
     * start_agent. For example, ".../bin/start_agent" gets 700, while ".../bin/start_agent_debug"
     * gets 755 because endsWith does not match. Missing paths are skipped silently.
     */
    private void changePermission(String filePath)
    {
		try {
			if(!(new File(filePath).exists())){
				return;
		    }
	
		    String command = "chmod 755 " + filePath;
			if( (filePath!=null) && (
				(filePath.endsWith("stop_agent")) || (filePath.endsWith("start_agent")) )){
				command="chmod 700 "  + filePath;
			}
		    // Runtime.exec(String) splits the command on whitespace, so the path must contain no
		    // spaces.
		    Process p = Runtime.getRuntime().exec(command);
	
		    // exitValue throws if the process has not finished, so waitFor has to come first.
		    p.waitFor();
	
		    if (p.exitValue() != 0)
		    {
				writeToAgentAutoUpgradeLog("", "",
							   "Unable to change file permissions..for :" +
							   filePath);
				return;
		    }
		}
		catch (IOException e)
		{
		    writeToAgentAutoUpgradeLog("ERROR", "ega_hpx_724_1I:changePermission()",e.toString());
		    return;
		}
		catch (InterruptedException ie)
		{
		    writeToAgentAutoUpgradeLog("ERROR", "ega_hpx_724_1I:changePermission()",ie.toString());
		    return;
	
		}
	
    }

    /**
     * Returns true when the path already exists, whatever its type. Otherwise it returns the
     * result of mkdirs, which also creates missing parent directories.
     */
    public boolean createDirIfNeeded(String dirName)
    {
		File dirFile;
	
		dirFile = new File(dirName);
	
		if (!dirFile.exists())
		{
		    return dirFile.mkdirs();
		}
	
		return true;
	
    }

    /**
     * Recursively copies the contents of srcDirPath into destDirPath, overwriting files of the
     * same name. A directory that cannot be listed or is empty yields true. A file that fails to
     * copy is logged and the loop continues, and results from nested directories are not checked,
     * so true does not mean that every file was copied.
     */
    public  boolean copyFiles(String srcDirPath, String destDirPath)
    {
	
		try
		{
			File dirToRead = new File(srcDirPath);
	
			File[] listOfFilesToRead = dirToRead.listFiles();
			if ( (listOfFilesToRead == null) || listOfFilesToRead.length <= 0)
			    return true;
	
			for (int i = 0; i < listOfFilesToRead.length; i++)
			{
		
			    // Writes one separator line per entry, before either branch.
			    writeToAgentAutoUpgradeLog("", "","--------------------");
		
			    if (listOfFilesToRead[i].isDirectory())
			    {
				    createDirIfNeeded(destDirPath + fileSeparator + listOfFilesToRead[i].getName());
				    // The nested directory is created first so the recursive call has a
				    // destination for its files.
				    copyFiles(srcDirPath + fileSeparator + listOfFilesToRead[i].getName(),
						      destDirPath + fileSeparator + listOfFilesToRead[i].getName());
	
			    }
			    else
			    {
				try
				{
				    File destfile = new File(destDirPath + fileSeparator +
							     listOfFilesToRead[i].getName());
				    writeToAgentAutoUpgradeLog("", "",
							       destDirPath + fileSeparator +
							       listOfFilesToRead[i].getName());
	
				    if (!destfile.exists())
				    {
							// FileOutputStream also creates the file; this call only matters when
							// the path can be created but not yet opened.
							destfile.createNewFile();
				    }
	
				    BufferedOutputStream out =
					new BufferedOutputStream(new FileOutputStream(destfile));
					BufferedInputStream in =
					new BufferedInputStream(new FileInputStream(srcDirPath +
						fileSeparator + listOfFilesToRead[i].getName()));
	
				    int count;
				    byte[] data = new byte[1024];
	
				    while ( (count = in.read(data, 0, data.length)) != -1)
				    {
						out.write(data, 0, count);
				    }
				    out.flush();
				    out.close();
				    in.close();
				    writeToAgentAutoUpgradeLog("", "",
							       destDirPath + fileSeparator +
							       listOfFilesToRead[i].getName() +
							       " has been copied");
				}
				catch (Exception e)
				{
				    // A per-file error is logged with impact "Error" and the message only; the
				    // destination may be left partly written.
				    writeToAgentAutoUpgradeLog("Error", "",
							       e.getMessage());
				}
			    }
			}
			return  true;
		}
		catch (Exception e)
		{
		    writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
	
		}
		return false;
    }

    /**
     * Delete a file or Directory
     *
     * @param dir
     * @return boolean
     */
    public static boolean deleteDir(File dir)
    {
	
		// Deletes children depth first, because File.delete fails on a non-empty directory.
		if (dir.isDirectory())
		{
	
		    String[] children = dir.list();
		    for (int i = 0; i < children.length; i++)
		    {
			boolean success = deleteDir(new File(dir, children[i]));
				
			// The first failure ends the walk and returns false, leaving the remaining entries in
			// place.
			if (!success)
			    return false;
		    }
	
	
		}
	
		// A path that does not exist is not a directory and delete returns false for it.
		return dir.delete();
    }

	    /**
		 * Perform Post Install Processing
		 */
    public void postInstallProcessing()
    {
        // Order matters: updateStartAgent rewrites start_agent and creates start_agent_debug
        // before the chmod calls below set their modes, and removeUnwantedJarFiles runs before lib
        // is touched again.
        remove_eg_btm_unobfuscated_jar();
                updateStartAgent();
                removeUnwantedJarFiles();
		changePermission(egInstallDir+"/bin/dd/memlist_all_process.sh");
		changePermission(egInstallDir+"/bin/AgentMBeanDiscovery.sh");
		changePermission(egInstallDir+"/bin/conf_jserver");
		changePermission(egInstallDir+"/bin/egtuxwriter");
		changePermission(egInstallDir+"/bin/iAgent_hpux_itanium_silent");
		changePermission(egInstallDir+"/bin/check_time");
		changePermission(egInstallDir+"/bin/PeopleProcessScheduler.sh");
		changePermission(egInstallDir+"/bin/NTPCheck.sh");
		changePermission(egInstallDir+"/bin/peoplesoft.sh");
		changePermission(egInstallDir+"/bin/hpux_lsof.sh");
		changePermission(egInstallDir+"/bin/iAgent_hpux_itanium");
		changePermission(egInstallDir+"/bin/iAgent_hpux_silent");
		changePermission(egInstallDir+"/bin/setup_agent");
        changePermission(egInstallDir+"/bin/reset_agent");
		changePermission(egInstallDir+"/bin/remove_share");
		changePermission(egInstallDir+"/bin/runEgPerfmonitor.sh");
		// start_agent and stop_agent get 700 through the suffix rule in changePermission; every
		// other file listed here gets 755.
		changePermission(egInstallDir+"/bin/start_agent");
		changePermission(egInstallDir+"/bin/start_agent_debug");
		changePermission(egInstallDir+"/bin/start_egtuxedo");
		changePermission(egInstallDir+"/bin/stop_egtuxedo");
		changePermission(egInstallDir+"/bin/tux.sh");
		changePermission(egInstallDir+"/bin/setup_agent");
		changePermission(egInstallDir+"/bin/setup_dbagent");
		changePermission(egInstallDir+"/bin/setup_sybase.sh");
		changePermission(egInstallDir+"/bin/silent_install");
		changePermission(egInstallDir+"/bin/silent_install_itanium");
		changePermission(egInstallDir+"/bin/stop_agent");
		changePermission(egInstallDir+"/bin/updateJar");
        changePermission(egInstallDir+"/lib/bouncycastle.jar");
		changePermission(egInstallDir+"/lib/eg_agent.jar");
        changePermission(egInstallDir+"/lib/commons-logging.jar"); 
        changePermission(egInstallDir+"/lib/db2jcc.8.jar");  
        changePermission(egInstallDir+"/lib/log4j.jar"); 
        changePermission(egInstallDir+"/agent/lib/tibero6-jdbc.jar");
        changePermission(egInstallDir+"/agent/lib/commons-codec.jar");
        changePermission(egInstallDir+"/agent/lib/jboss/jboss-cli-client.jar");
        changePermission(egInstallDir+"/lib/egurkha9x.war");
		changePermission(egInstallDir+"/lib/libeg_reptr_cat.sl");
		changePermission(egInstallDir+"/lib/libeg_reptr_site.sl");
		changePermission(egInstallDir+"/lib/libeg_reptr_total.sl");
		changePermission(egInstallDir+"/lib/mod_eg22.so");
		// Recursive 755 on whole agent directories through changePermissionForFolder.
		changePermissionForFolder(egInstallDir+"/agent/lib");
		changePermissionForFolder(egInstallDir+"/agent/logs");
		changePermissionForFolder(egInstallDir+"/agent/config");
		changePermissionForFolder(egInstallDir+"/agent/data");

		writeToAgentAutoUpgradeLog("", "",
					   "Post Install Process");
		writeToAgentAutoUpgradeLog("", "",
					   "******************************");
		writeToAgentAutoUpgradeLog("", "",
		   "Clearing 'data' directory");

		/*=======Auto delete of data dir====*/
		File dataDir = new File(egInstallDir+"agent"+fileSeparator+"data");
		// Only direct children are deleted; a subdirectory that still has content stays because
		// File.delete fails on it.
		File[] dataFiles = dataDir.listFiles();
		if(dataFiles!=null){
			for(int i=0;i<dataFiles.length;i++){
				dataFiles[i].delete();
			}
		}
		writeToAgentAutoUpgradeLog("", "",
					   "Data directory is cleared...");
		/*=================*/

		writeToAgentAutoUpgradeLog("", "",
		   "Clearing 'threshold' directory");

		/*=======Auto delete of threshold dir====*/
		File thresholdDir = new File(egInstallDir+"agent"+fileSeparator+"threshold");
		// Same one-level clearing as for the data directory.
		File[] thrFiles = thresholdDir.listFiles();
		if(thrFiles!=null){
			for(int i=0;i<thrFiles.length;i++){
				thrFiles[i].delete();
			}
		}
		writeToAgentAutoUpgradeLog("", "",
					   "Threshold directory is cleared...");
		/*=================*/

		//	delete temp files from configmgmt.
		try{
				File configTmpDir = new File(egInstallDir+"agent"+fileSeparator+"configmgmt"+fileSeparator+"temp");
				if(configTmpDir!=null){
					// Null when the temp directory is missing, in which case nothing is deleted.
					File[] configFiles = configTmpDir.listFiles();
					if(configFiles!=null && configFiles.length>0){
						for(int i=0;i<configFiles.length;i++){
							configFiles[i].delete();
						}
					}
				}
		}catch(Exception ex){}
		
		// Set lastupgraded package in the eg_counter.ini 
		Properties prop = loadEgCounterIniFile();
		// The package name is a fixed string for this helper class.
		prop.setProperty("LastUpgradedPackage", "ega_hpx_724_1I.zip");				
	
		//Setting the current time as last upgraded date
		long lastTime = new EgDateInfo().egetUTCDate(false);
		// Stored as the decimal string of the value returned by egetUTCDate(false).
		prop.setProperty("LastUpgradedTime", lastTime + "");
		// Properties.store rewrites the whole file with a date comment line and does not keep
		// earlier comments or key order.
		storeEgCounterIniFile(prop);		
		
		writeToAgentAutoUpgradeLog("", "",
				"Deleting the helper class ega_hpx_724_1I.class");
		
		// Deletes this helper's own class file from the install root; the loaded class keeps
		// running.
		File file = new File(egInstallDir + "ega_hpx_724_1I.class");
		if (file.exists()){
				file.delete();
		}
		writeToAgentAutoUpgradeLog("", "","Deleted helper class ega_hpx_724_1I.class");
    }
    
    private boolean remove_eg_btm_unobfuscated_jar(){
	    //remove <EgInstallDir>/lib/btm/eg_btm_unobfuscated.jar file
	
	    String file_btm = egInstallDir +"lib"+ fileSeparator + "btm" + fileSeparator + "eg_btm_unobfuscated.jar";
	    try{
	        File fileToDelete = new File(file_btm);
	
	        if (fileToDelete.exists()){
	            fileToDelete.delete();
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	
	    //remove <EgInstallDir>/lib/apm/Java/default/eg_btm_unobfuscated.jar file
	
	    file_btm = egInstallDir + "/lib/apm/Java/default/eg_btm_unobfuscated.jar";
	    try{
	        File fileToDelete = new File(file_btm);
	
	        if (fileToDelete.exists()){
	                fileToDelete.delete();
	        }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    
	    return true;
	}
    
    /**
     * Overwrites filePath with one item per line, UTF-8 encoded, using the platform line separator
     * from newLine. A null or empty list returns false without touching the file. An element that
     * is not a String throws a ClassCastException, which is caught and returns false, possibly
     * after part of the file has been written.
     */
    public boolean store(String filePath, ArrayList items)
    {
		try{
				if( items==null || items.size()==0 ){
					return false;
				}
	
				OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
				BufferedWriter fd = new BufferedWriter(fout);
	
				String crLine ="";
				for (int i = 0; i < items.size(); i++){
					crLine = (String)items.get(i);
					fd.write(crLine,0,crLine.length());
					fd.newLine();
				}
				if (fd != null)
				fd.close();
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}			
		return true;		
	}     
    
	/**
	 * Returns null when the file does not exist and an empty list on a read error, so callers can
	 * tell a missing file apart. Blank lines are dropped, so a file written back through store
	 * loses them. Lines are decoded with the platform default charset, while store writes UTF-8.
	 */
	public ArrayList readFile( String filePath ){
		
		ArrayList list = new ArrayList();
		
			try{

				File fData = new File(filePath);
				if(!fData.exists()){
					return null;
				}
				InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath));
				BufferedReader fd = new BufferedReader(isr);

				String crLine = fd.readLine();
				for (; crLine != null;){
					if( !(crLine.equals("")) && (crLine.length()>0) ){
						list.add(crLine);
					}
					crLine = fd.readLine();
				}
				if (fd != null)
					fd.close();
				if (isr != null)
					isr.close();
			} catch(Exception e){
				e.printStackTrace();
				return new ArrayList();
			}
			return list;
	}
	
	/**
	 * Lists processes with ps, preferring /usr/ucb/ps when it exists, filtered by grep for the
	 * name. Each output line is trimmed and split at the first space into pid and the rest. For
	 * example, "1234 ?  0:01 winexe -U x" gives pid "1234", and because the rest contains
	 * "winexe", "kill -9 1234" is run.
	 */
	private void killOtherExecProcesses(String procname) 
	{
		EgUtilities egutil = EgUtilities.createInstance();
		String command = "ps -axww | grep \""+procname+"\"";
		if((new File("/usr/ucb/ps")).exists())
		command = "/usr/ucb/ps -axww | grep \""+procname+"\"";
		ArrayList processes = egutil.getCommandOutputLines(command);
		writeToAgentAutoUpgradeLog("", "",procname + "<- procname :executed command to kill process "+ command);
	
		if (processes!=null && processes.size()>0)
		{
			String ps =null;
			String pid =null;
			String process =null;
			for (int i=0; i<processes.size();i++)
			{
				ps = ((String)processes.get(i)).trim();
				pid = "";
				if (ps != null && ps.indexOf(" ") > 0)
				pid = ps.substring(0,ps.indexOf(" "));
				// indexOf returns -1 when there is no space, so substring(0) keeps the whole line
				// as the process text.
				process = ps.substring(ps.indexOf(" ")+1);
				writeToAgentAutoUpgradeLog("", "",pid+" pid <--> processName "+ process);
				if (process.indexOf(procname) >= 0)
				{
					String cmd = "kill -9 " + pid;
					egutil.getExecOutputLines(cmd);
					writeToAgentAutoUpgradeLog("", "",  " pid <--> killed pid  "+pid);
				}
			}
		}
	}
    
    /**
     * Rewrites bin/start_agent in place. The jar_list section is replaced with a loop that adds
     * every jar in $EG_HOME/lib except jconn4.jar to CLASSPATH. jconn4.jar lines are added before
     * CLASSPATH= lines. JVM options missing from the java launch line are inserted. The file is
     * written only when something changed, and start_agent_debug is created afterwards in every
     * case.
     */
    private void updateStartAgent(){

		String startAgentPath=egInstallDir+"/bin/start_agent";	
	    int javaVerGr10=0;
	    String curJreVersion=System.getProperty("java.version");
	    if ( curJreVersion.compareTo("10.0") > 0 )
	    	javaVerGr10=1;
		ArrayList startAgenLines = readFile(startAgentPath);	
		ArrayList outLines = new ArrayList();
		// A missing file (null) or a file with only blank lines leaves start_agent untouched and
		// also skips createStartAgentDebugFile.
		if( startAgenLines==null || startAgenLines.size()==0 )
			return;
		String startAgenLine=null;
		boolean isModified=false, isJarList=false, classPath=false;
		for(int i=0;i<startAgenLines.size();i++){
			startAgenLine = (String)startAgenLines.get(i);
			// From the jar_list= line onward, lines are dropped until one equals "fi" ignoring
			// case. The comparison is against the whole untrimmed line, so an indented "  fi" does
			// not end the section.
			if ((startAgenLine != null) && (startAgenLine.startsWith("jar_list="))) {
				isJarList = true;
				classPath = true;
			}
			if (isJarList) {
				if ( !startAgenLine.equalsIgnoreCase("fi")){
					continue;
				}
				// The replacement block is emitted in place of the dropped lines; the original
				// "fi" line is then added as usual at the end of this iteration.
				outLines.add("jar_list=`ls $EG_HOME/lib | grep \".jar\" | awk '{print $1}'`");
				outLines.add("               if [ \"$jar_list\" ]");
				outLines.add("               then");
				outLines.add("\t               for jar in $jar_list");
				outLines.add("\t\t\t\t   do");
				outLines.add("\t\t            if [ $jar != \"jconn4.jar\" ]");
				outLines.add("\t\t\t\t\tthen");
				outLines.add("\t\t\t\t\t\tCLASSPATH=$CLASSPATH:$EG_HOME/lib/$jar");
				outLines.add("\t\t\t\t\t\texport CLASSPATH");
				outLines.add("\t\t\t\t\tfi");
				outLines.add("\t\t\t\t\tdone");
				isJarList = false;
				isModified = true;
			}
			// The check looks up an exact whole line in the original content, so when start_agent
			// does not contain it, each CLASSPATH= line after jar_list gets its own jconn4 pair
			// placed before it.
			if ((classPath) && (startAgenLine != null) && (startAgenLine.startsWith("CLASSPATH="))) {
				if (startAgenLines.indexOf("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar") == -1) {
					outLines.add("CLASSPATH=$CLASSPATH:$EG_HOME/lib/jconn4.jar");
					outLines.add("export CLASSPATH");
					isModified = true;
				}
			}
			// Each option is added only when it is absent, so running the upgrade again leaves an
			// already updated line unchanged. The line must contain "-Xrs" and " EgMainAgent ".
			// Example: "... -Xrs EgMainAgent a" becomes "... -Xrs -Xss2m  EgMainAgent a" after the
			// first insertion.
			if ((startAgenLine != null) && (startAgenLine.startsWith("nohup /opt/egurkha/jre/bin/java"))) {
					if (startAgenLine.indexOf("-Xss") == -1){
						//InsertB4 -Xrs
						String stStr=startAgenLine.substring(0, startAgenLine.indexOf("-Xrs")+"-Xrs".length());
						String edStr=startAgenLine.substring(startAgenLine.indexOf("-Xrs")+"-Xrs".length());
						startAgenLine=stStr+" -Xss2m "+edStr;  
						isModified = true;
					}      
					if (startAgenLine.indexOf("-Dhttp.keepAlive=false") == -1){
						//InsertB4 EgMainAgent
						String stStr=startAgenLine.substring(0, startAgenLine.indexOf(" EgMainAgent "));
						String edStr=startAgenLine.substring(startAgenLine.indexOf(" EgMainAgent "));
						startAgenLine=stStr+" -Dhttp.keepAlive=false "+edStr;
						isModified = true;
					}
					if (startAgenLine.indexOf("-Djdk.http.auth.tunneling.disabledSchemes=") == -1){
						//InsertB4 EgMainAgent
						String stStr=startAgenLine.substring(0, startAgenLine.indexOf(" EgMainAgent "));
						String edStr=startAgenLine.substring(startAgenLine.indexOf(" EgMainAgent "));
						startAgenLine=stStr+" -Djdk.http.auth.tunneling.disabledSchemes= "+edStr;
						isModified = true;
					}
					if (startAgenLine.indexOf("-Doracle.jdbc.timezoneAsRegion=false") == -1){
					//InsertB4 EgMainAgent
						String stStr=startAgenLine.substring(0, startAgenLine.indexOf(" EgMainAgent "));
						String edStr=startAgenLine.substring(startAgenLine.indexOf(" EgMainAgent "));
						startAgenLine=stStr+" -Doracle.jdbc.timezoneAsRegion=false "+edStr;
						isModified = true;
					}
			}	
			outLines.add(startAgenLine);
		}
		// Unchanged files are not rewritten, which also keeps their blank lines, since readFile
		// drops them.
		if( outLines!=null && (outLines.size()>0) && isModified) {
			store(startAgentPath,outLines);
		}
		createStartAgentDebugFile();
    }   
	
	/**
	 * Creates bin/start_agent_debug once, as a copy of start_agent in which the nohup line that
	 * starts EgMainAgent sends stdout and stderr to files under agent/logs. Example: "nohup java
	 * EgMainAgent > x 2>&1 &" keeps everything through the first ">", then the agentout path, "
	 * 2>" plus the agenterr path, and the text from the last "&". Every failure is swallowed.
	 */
	private void createStartAgentDebugFile(){

			try{

					// An existing debug script is never overwritten, so later changes to
					// start_agent do not reach it.
					if( new File(egInstallDir+"/bin/start_agent_debug").exists() ){
						return;
					}		
					String sasdPath=egInstallDir+"/bin/start_agent_debug";
					String sasPath=egInstallDir+"/bin/start_agent";
					ArrayList sasdLines = new ArrayList();
					ArrayList sasLines = readFile(sasPath);	
					if( sasLines!=null && sasLines.size()>0 ){
						for(int i=0;i<sasLines.size();i++){
							String fLine = (String)sasLines.get(i);
							if( fLine!=null && fLine.startsWith("nohup ") && (fLine.indexOf("EgMainAgent")>-1)){
								String stStr=fLine.substring(0, fLine.indexOf(">")+1);
								String edStr=fLine.substring(fLine.lastIndexOf("&"));
								fLine=stStr+egInstallDir+"/agent/logs/agentout 2>"+egInstallDir+"/agent/logs/agenterr "+edStr;
							}
							sasdLines.add(fLine);
						}						
					}
					if( sasdLines!=null && sasdLines.size()>0 )	
						store(sasdPath,sasdLines);
					// Gets 755, because the name does not end with start_agent.
					changePermission(egInstallDir+"/bin/start_agent_debug");		
			}catch(Exception e){}
	}    
    
    
    /**
     * Deletes each listed jar that exists, then any lib file whose name starts with
     * eg_agent_jar_ega_win2008, except one fixed backup name. This class's own backup,
     * eg_agent_jar_ega_hpx_724_1I_backup, does not match the prefix and is kept. Returns true in
     * every case.
     */
    private boolean removeUnwantedJarFiles(){
    	ArrayList unwantedJars= new ArrayList();
    	unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"httpcore-4.4.5.jar");
    	unwantedJars.add(egInstallDir+"lib"+fileSeparator+"log4j.jar");
    	unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"dom4j.jar");
    	unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"jaxen-jdom.jar");
    	unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"log4j.jar");
		unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"asm-1.0.2.jar");
		unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"jedis-2.9.0.jar");
		unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"json-path-2.4.0.jar");
		unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"json-smart-2.3.jar");
    unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"saaj-impl-1.3.2.jar");
    unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"smbj-bcprov-1.57.jar");
    unwantedJars.add(egInstallDir+"agent"+fileSeparator+"lib"+fileSeparator+"xercesImpl.jar");
    unwantedJars.add(egInstallDir+"lib/vmgfiles"+fileSeparator+"vim25.jar");
     unwantedJars.add(egInstallDir+"lib"+fileSeparator+"axis-a.jar");
	unwantedJars.add(egInstallDir+"lib"+fileSeparator+"bcprov.jar");
	unwantedJars.add(egInstallDir+"lib"+fileSeparator+"wsdl4j-a.jar");
	unwantedJars.add(egInstallDir+"lib"+fileSeparator+"commons-collections-3.2.jar");

    	for(int i=0;i<unwantedJars.size();i++){
    		String jar = (String)unwantedJars.get(i);
    		try{
		        File fileToDelete = new File(jar);
		
		        if (fileToDelete.exists()){
		                fileToDelete.delete();
		        }
		    }catch (Exception e) {
		        e.printStackTrace();
		    }
    	}
		try{
			File libDir = new File(egInstallDir+"lib");
			if(libDir!=null){
				File[] libFiles = libDir.listFiles();
				if(libFiles!=null && libFiles.length>0){
					for(int i=0;i<libFiles.length;i++){
						String fileName = libFiles[i].getName();
						// The prefix test is case-sensitive, but the excluded name is compared
						// ignoring case.
						if( fileName!=null && fileName.startsWith("eg_agent_jar_ega_win2008") && !fileName.equalsIgnoreCase("eg_agent_jar_ega_win2008_712_1I_backup") ){
							libFiles[i].delete();
						}
					}
				}
			}
		}catch(Exception e){}
		return true;
	}
    /**
     * Loads agent/config/eg_counter.ini, creating an empty file first when it is missing. On an
     * IOException the stream is closed and whatever was loaded so far, possibly nothing, is
     * returned, never null.
     */
    public Properties loadEgCounterIniFile()
    {
        FileInputStream fis = null;
        Properties counterProps = new Properties();

        try
        {
                File counterFile = new File(egInstallDir+"agent"+fileSeparator+"/config/eg_counter.ini");

                if( ! counterFile.exists() ){
                        counterFile.createNewFile();
                }

            fis = new FileInputStream(counterFile);
            counterProps.load(fis);
            fis.close();
            fis = null;
        }
        catch (IOException ioe)
        {
            if( fis != null ){
                try{
                    fis.close();
                }catch(Exception ex){}
                fis = null;
            }
        }
        return counterProps;
    }

    /**
     * Truncates and rewrites eg_counter.ini with every property in prop; a failure is silently
     * ignored after the stream is closed.
     */
    public void storeEgCounterIniFile(Properties prop)
    {
        FileOutputStream fos = null;

        try
        {
            fos = new FileOutputStream(new File(egInstallDir+"agent"+fileSeparator+"/config/"+"eg_counter.ini"));
            prop.store(fos, null);
            fos.close();
            fos = null;
        }
        catch (Exception e)
        {
	        if( fos != null ){
            try{
                fos.close();
            }catch(Exception ex){}
            fos = null;
	        }
        }
    }
    
    private void unpackAgentFile()
    {
        // Both paths are fixed whatever file triggered the call; the extra separator after
        // egInstallDir gives a doubled separator, which the file system accepts.
        String inFile = egInstallDir + fileSeparator + "lib" + fileSeparator + "eg_agent.jar.gz";
        String outFile = egInstallDir + fileSeparator + "lib" + fileSeparator + "eg_agent.jar";
        try
        {
            extractPack(inFile, outFile);
        }
        catch (Exception e)
        {
            writeToAgentAutoUpgradeLog( "ERROR",
                                        "ega_lin_714_1I:unpackJarFiles()",
                                        e.toString());
        }
    }

    /**
     * Strips a trailing ".gz" for the output, so ".../lib/x.jar.gz" unpacks to ".../lib/x.jar".
     * The paths are also printed to stdout.
     */
    private void unpackJarFiles(File inFile)
    {
        String inFilePath = inFile.getPath();
        String outFilePath = inFilePath;

        if(inFilePath!= null && inFilePath.endsWith(".gz"))
        {
            outFilePath = outFilePath.substring(0,outFilePath.length() - ".gz".length());
        }

        try 
        { 
            System.out.println("inFile ______________"+inFilePath); 
            System.out.println("outfile ______________"+outFilePath); 
            extractPack(inFilePath, outFilePath);
        } 
        catch (Exception e)
        {
            writeToAgentAutoUpgradeLog( "ERROR",
                                        "ega_lin_714_1I:unpackJarFiles()",
                                        e.toString());
        }
    }
    
    /**
     * Runs unpack200 from the search path with the packed input and the output jar as arguments;
     * the doubled space collapses when exec splits the command.
     */
    private void extractPack(String inFilePath, String outFilePath) throws Exception
    {//inFilePath = "/opt/egurkha/lib/eg_agent.jar.gz", outFilePath = "/opt/egurkha/lib/eg_agent.jar"
        File inFile = new File(inFilePath);

        // The input is deleted only when unpack200 succeeded; executeCommand logs a failure.
        if (executeCommand("unpack200 " + inFilePath + "  " + outFilePath))
            inFile.delete();
    }

    /**
     * Runs the command and returns true only when it exits with 0; every failure, including a
     * non-zero exit, is logged and returns false. The process's output streams are not read.
     */
    private boolean executeCommand(String command)
    {
        try 
        {
            Process p = Runtime.getRuntime().exec(command);

            p.waitFor();

            if (p.exitValue() != 0)
            {
                writeToAgentAutoUpgradeLog( "",
                                            "",
                                            "Unable to execute the command " + command);
                return false;
            }
        }
        catch (IOException e)
        {
            writeToAgentAutoUpgradeLog( "ERROR", "ega_lin_714_1I:executeCommand()", e.toString());
            return false;
        }
        catch (InterruptedException ie)
        {
            writeToAgentAutoUpgradeLog( "ERROR", "ega_lin_714_1I:executeCommand()", ie.toString());
            return false;
        }
    	catch (Exception e) 
    	{
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2012_621_1I:executeCommand()", e.toString());
			return false;
		}
        return true;
    }
    /**
     * Runs chmod -R 755 on an existing directory so that files inside it get the same mode. The
     * 700 branch applies only to paths ending with stop_agent or start_agent, and the directories
     * passed from postInstallProcessing do not.
     */
    private void changePermissionForFolder(String filePath)
    {
          try
          {
              if(!(new File(filePath).exists()))
                  return;

              String command = "chmod -R 755 " + filePath;
              if((filePath!=null) && (filePath.endsWith("stop_agent")||filePath.endsWith("start_agent")))
                  command="chmod 700 "+filePath;
              Process p = Runtime.getRuntime().exec(command);

              // exitValue is valid only after the process has ended, so waitFor has to come first.
              p.waitFor();

              if (p.exitValue() != 0)
              {
                  writeToAgentAutoUpgradeLog("", "","Unable to change file permissions..for :" + filePath);
                  return;
              }
          }
          catch (IOException e)
          {
              writeToAgentAutoUpgradeLog("ERROR", "ega_lin_712_1I:changePermission()",e.toString());
              return;
          }
          catch (InterruptedException ie)
          {
              writeToAgentAutoUpgradeLog("ERROR", "ega_lin_712_1I:changePermission()",ie.toString());
              return;
         }

    }

}
