/*
 * Parses "name:value" parameters that describe a WebSphere target, then checks in order whether
 * its host, its port and its SOAP connector port can be reached, recording one status line per
 * check. The constructor fills the public fields, URL-encodes the name fields and re-encrypts the
 * password when parameters are given, sets the timeout and lookup key, and then calls validate().
 * The results are therefore ready when construction returns and are read back through
 * getValidationMsgs(). checkForTimeout polls a worker thread against the same timeout, using
 * suspendForPeriod to sleep, and getNBTName resolves a host through nbtstat.
 */
import com.eg.EgConfigInfo;
import com.egurkha.util.EgUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class is used for validation of the Websphere client connectivity.
 */
public class WebsphereValidator extends EgServerValidator {

  public String   reportingName    = "";
  public String   test             = "";
  public String   host             = "";
  public String   port             = "";

  public String   isAgentLess   = "";
  public String   alMode        = "";
  public String   alUser        = "";
  public String   alPassword    = "";

  public String   uri              = "egurkha/Websphere.jsp";
  public String   webServerPort    = "80";
  public String   url              = "";
  /**
   * Connector port, user and password default to the literal "none" rather than null, so the user
   * encoding at the end of parameter parsing always has a non-null value to work on.
   */
  public String   connectorport    = "none";
  public String   user             = "none";
  public String   password         = "none";
  /**
   * These stay null unless the matching parameter is given, and only non-null values are
   * URL-encoded.
   */
  public String   serverHostName		 = null;
  public String   serverName			   = null;
  public String   nodeName			     = null;

  public String ssl = null;
  public boolean isSsl                = false;

  /**
   * Nothing in the parameters sets this, so it is 0 when the constructor reaches its timeout check
   * and becomes two times EgConfigInfo.msecPerMin; checkForTimeout compares its summed sleeps
   * against it in milliseconds.
   */
  private long timeout;

  public boolean  isConnectivityOk = false;
  public boolean  isTableInfoComing= true;

  /**
   * Becomes true only when -agentless is given as "y" in any case.
   */
  public boolean  meAgentLess              = false;

  public String   connectivityMsg  = "";
  public String   subject          = "WORKING_TESTS";

  public String   key              = "";
  public String   errorMsg         = "error";
  public String   validationMsg    = "";
  public String   validationErrorMsg = "";
  public boolean  isFromManager    = false;
  public boolean  isTargetIp       = true;

  /**
   * Created in the constructor just before validate() runs; each entry is a "label$#$status"
   * string.
   */
  public ArrayList    validationMsgs    			 = null;
  public Hashtable    validationErrorMap         = new Hashtable();

   public WebsphereValidator(String[] params, Boolean fromManager) {
    super(params);


    if (params != null) {
    int paramCount = params.length;
    if (paramCount > 0) {

        for (int parCount = 0 ; parCount < paramCount ; parCount++) {

          String param = params[parCount];

          // Each parameter must look like "-name:value", and the value keeps everything after the
          // first colon, so "-host:a:b" yields "a:b". A parameter with no colon makes substring
          // throw StringIndexOutOfBoundsException out of the constructor.
          String name = param.substring(0, param.indexOf(":"));
          String value = param.substring(param.indexOf(":") + 1);

          // Only the name is trimmed; values are stored exactly as given, including any
          // surrounding spaces.
          String tempParamName = name.trim();

          if (tempParamName != null && tempParamName.equalsIgnoreCase("-host")) {
            this.host = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-port")) {
            this.port = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-rptname")) {
            this.reportingName = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-test")) {
            this.test = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-user")) {
            this.user = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-password")) {
            // Password values arrive encrypted, and after decryption anything from the first
            // "~EG~" marker onward is dropped, e.g. "secret~EG~xyz" becomes "secret".
            String tempPass = EgCrypt.decrypt(value);
          if(tempPass.indexOf("~EG~") != -1) {
            tempPass = tempPass.substring(0,tempPass.indexOf("~EG~"));
          }
          this.password = tempPass;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-appport")) {
            this.webServerPort = value ;
            // Also stored in the inherited app_port field.
            this.app_port = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-serverhostname")) {
            this.serverHostName = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-nodename")) {
            this.nodeName = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-servername")) {
            this.serverName = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-connectorport")) {
            this.connectorport = value ;
            // Also stored in the inherited connector_port field.
            this.connector_port = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-ssl")) {
            this.ssl = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-agentless")) {
          this.isAgentLess = value ;
            // Only "y" turns agentless mode on and leaves isAgentLess as "y"; any other value,
            // including "true", is rewritten to "false".
            if (isAgentLess != null && isAgentLess.equalsIgnoreCase("y")) {
              meAgentLess = true ;
            }
            else {
              isAgentLess = "false";
            }
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-almode")) {
            alMode = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-aluser")) {
            alUser = value ;
          }
          else if (tempParamName != null && tempParamName.equalsIgnoreCase("-alpassword")) {
          // Same decryption and "~EG~" trimming as -password, but the agentless password is kept
          // decrypted and is not re-encrypted below.
          String tempPass = EgCrypt.decrypt(value);
          if(tempPass.indexOf("~EG~") != -1) {
            tempPass = tempPass.substring(0,tempPass.indexOf("~EG~"));
          }
            alPassword = tempPass;
          }
          // This runs after every parameter, so the scheme ends up matching the final ssl value
          // wherever -ssl appears; only "true" in any case selects https.
          if("true".equalsIgnoreCase(ssl)) {
            url = "https://";
            isSsl = true;
          } else {
            url = "http://";
          }
        }
        // encode all string params which could contain special characters; those not given stay null
        if (nodeName != null) nodeName = URLEncoder.encode(nodeName);
        if (serverHostName != null) serverHostName = URLEncoder.encode(serverHostName);
        if (serverName != null) serverName = URLEncoder.encode(serverName);
        // user is never null here because it defaults to "none"; URLEncoder.encode(String) uses
        // the platform default charset and turns e.g. "a b" into "a+b".
        user = URLEncoder.encode(user);
        // The decrypted password is encrypted again with EgCrypt.encrypt(..., true), so after
        // construction this field holds that form rather than plain text, even when no -password
        // was given.
        password = EgCrypt.encrypt(password, true);
      }

    }


     if(timeout==0)
      timeout = 2L*EgConfigInfo.msecPerMin;

    // Records whether host is a dotted IPv4 address; getNBTName uses this flag to choose between
    // nbtstat -A and -a.
    if(!isIpAddress(host)) {
      isTargetIp = false;
    }
    this.key   = this.test + "#~#" + this.reportingName + ":" + this.port + ":" + this.host;
    this.validationMsgs     = new ArrayList();

    // validate() runs before fromManager is stored, so during it isFromManager still holds false.
    validate();
    isFromManager           = fromManager;

  }

  /**
   * Used to suspend a process for given time.
   * @param msecs Time in milli-seconds.
   */
    private void suspendForPeriod(long msecs) {
        // The absolute wake-up time lets the loop sleep only for the remainder after an
        // interrupted or early sleep. For example, with 250 ms requested and a wake after 100 ms,
        // it sleeps another 150 ms; the method returns only once wakeup has passed.
        long wakeup = System.currentTimeMillis() + msecs;

        while (msecs > 0) {
            try {
                Thread.sleep(msecs);
            } catch (Exception e) {
               System.out.println(e);
            }
            msecs = wakeup - System.currentTimeMillis();
        }
    }

  /**
   * Used to check all the connectivity parameters of the target container.
   *
   */
  public void validate() {
    try {
      // Checks run in the order host, port, connector port, and the first failure decides the
      // messages while the later checks are skipped. Each branch adds exactly four label$#$status
      // entries.
      boolean ok = isIPReachable();
      if( !ok ) {
        String tempHost = this.host;
        // Reports the inherited admin_host instead whenever url is non-empty, which holds once at
        // least one parameter has been parsed.
        if (this.url != null && !this.url.equals(""))
          tempHost = this.admin_host;

        // Every branch reports server connectivity as NA, because only reachability is tested
        // here.
        validationMsgs.add("Websphere Server Connectivity" + "$#$" + "NA");
        validationMsgs.add("Host IP/Name" + "$#$" + "Host IP/Name  '" + tempHost + "' is invalid or Host IP/Name is unreachable");
        validationMsgs.add("Port" + "$#$" + "NA");
        validationMsgs.add("Websphere SOAP Connector Port" + "$#$" + "NA");
      }
      else if( !isPortReachable() ) {
        validationMsgs.add("Websphere Server Connectivity" + "$#$" + "NA");
       validationMsgs.add("Host IP/Name" + "$#$" + "OK");
        validationMsgs.add("Port" + "$#$" + "Port settings is incorrect or Websphere is down");
        validationMsgs.add("Websphere SOAP Connector Port" + "$#$" + "NA");
      }
      else if( !isConnectorPortReachable() ) {
        validationMsgs.add("Websphere Server Connectivity" + "$#$" + "NA");
        validationMsgs.add("Host IP/Name" + "$#$" + "OK");
        validationMsgs.add("Port" + "$#$" + "OK");
        validationMsgs.add("Websphere SOAP Connector Port" + "$#$" + "Websphere SOAP Connector Port Settings  is incorrect");
      }
      else{
       validationMsgs.add("Websphere Server Connectivity" + "$#$" + "NA");
       validationMsgs.add("Host IP/Name" + "$#$" + "OK");
       validationMsgs.add("Port" + "$#$" + "OK");
       validationMsgs.add("Websphere SOAP Connector Port" + "$#$" + "OK");
       // Only the all-reachable branch adds this fifth entry.
       validationMsgs.add("Specific_Error_Msg" + "$#$" + "Please validate Websphere Username/Password and other related params!");
      }
      if (isFromManager) {
      }
     }
    catch(Exception ex) {
      // Any exception is printed and swallowed, leaving validationMsgs with whatever entries were
      // added so far, possibly none.
      ex.printStackTrace();
    }

  }

  /**
   * Resolves the given name to NBT name.
   * @param host String denoting the Host IP/Name.
   */
  public String getNBTName(String host) {
    EgUtilities egutil = EgUtilities.createInstance();
    String command = null;
    // Uses isTargetIp, which the constructor set from the instance host, not from this method's
    // argument.
    if(isTargetIp == false) {
      command = "nbtstat -a "+ host;
    }
    else {
      command = "nbtstat -A "+host;
    }
    // Falls back to the given host unchanged when no matching row is found or the command gives no
    // output.
    String nbtName = host;
    ArrayList result = egutil.getExecOutputLines(command);
    StringTokenizer st = null;
    String name = "";

    if ( result != null ) {
      // Only the first element of the exec result is read, as the list of output lines.
      ArrayList lines = (ArrayList)result.get(0);
      if ( lines != null ) {
         int size = lines.size();
         if ( size > 0 ) {
           for ( int p = 0; p < size; p++ ) {
             name = ( String )lines.get( p );
             if ( name != null ) {
               if ( name.length() != 0 ) {
                 // Skips header and separator rows, i.e. a line equal to "Name" or starting with a
                 // dash.
                 if(name.equalsIgnoreCase("Name") || name.startsWith("-")) {
                   continue;
                 }
                 st = new StringTokenizer( name );
                 if ( st.countTokens() >= 3 ) {
                   // Only rows with at least three tokens, "<00>" after the first character and
                   // "UNIQUE" are used; e.g. "WEBHOST <00> UNIQUE Registered" gives the first
                   // token "WEBHOST".
                   if ( name.indexOf( "<00>" ) > 0 && name.indexOf( "UNIQUE" ) > 0) {
                     name = st.nextToken();
                     if ( name.endsWith( "<00>" ) ) name = name.substring( 0, name.indexOf( "<00>" ) );
                     nbtName = name;
                     // A name without "~" is lower-cased and returned at once, e.g. "webhost". A
                     // name containing "~" is kept unchanged as the fallback while later rows are
                     // still examined.
                     if ( name.indexOf("~") < 0 ) {
                       nbtName = name.toLowerCase().trim();
                       break;
                     }
                     name = null;
                   }
                 }
                 name = null;
               }
             }
           }
         }
         lines = null;
      }
    }
    return nbtName;
 }


/**
 * Tests whether the string is a valid IP v4 address or not.
 *
 * @return boolean value denoting whether the string is a valid IP v4 address or not.
 *
 */
public boolean isIpAddress(String ip) {
   StringTokenizer st = new StringTokenizer(ip,".");
   int tokenCount = st.countTokens();
   if(tokenCount!=4) {
     return false;
   }
   tokenCount = st.countTokens();
   for(int i=0; i<tokenCount; i++) {
     try {
       int octet = Integer.parseInt(st.nextToken());
       if(octet > 255 || octet < 0) {
         return false;
       }
     }
     catch(Exception e) {
       return false;
     }
   }
   return true;
 }


   /**
    * Polls socketThread.done every sleepTime ms and returns true as soon as it is set; sleepTime
    * is raised to EgAgentCommon.minimumSleep when smaller. Elapsed time is the sum of nominal
    * sleeps, not wall-clock time.
    */
   private boolean checkForTimeout(ConnectionThread socketThread) {
    long sleepTime = 250;
    long elapsedTime = 0;

    while(true) {
      if(sleepTime<EgAgentCommon.minimumSleep)
        sleepTime = EgAgentCommon.minimumSleep;
      suspendForPeriod(sleepTime);
      if(socketThread.done)
        return true;
      elapsedTime += sleepTime;
      // With timeout 120000 and 250 ms steps, the 480th poll reaches 120000 without done, so the
      // thread is interrupted, then stopped, and false is returned.
      if(elapsedTime >= timeout) {//Greater than timeout implies the request has timed out
        socketThread.interrupt();
        Thread.currentThread().yield();
        socketThread.stop();
        return false;
      }
      // The last sleep is trimmed to the remaining time, e.g. after 900 of 1000 ms only 100 ms are
      // slept, unless minimumSleep raises it again at the top of the loop.
      if(timeout-elapsedTime < sleepTime)
        sleepTime = timeout-elapsedTime;
      // When the remaining time is not positive, the wait ends the same way as in the timeout
      // branch.
      if(sleepTime<=0) {
        socketThread.interrupt();
        Thread.currentThread().yield();
        socketThread.stop();
        return false;
      }
    }
  }
  /**
   * Returns the list itself; each further validate() call appends four or five more entries to it.
   */
  public ArrayList getValidationMsgs(){
    return validationMsgs;
  }

}
