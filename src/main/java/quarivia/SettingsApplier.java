package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs phone startup by loading settings in turn from the command line, config files and URL
 * parameters.
 */
public class SettingsApplier {
    
    QuariVia quariVia = null;
    PhoneEngine settings = null;
    
    boolean initialized = false;
    boolean initDone = false;
    

    public SettingsApplier(QuariVia quariVia, PhoneEngine settings) {
        this.quariVia = quariVia;
        this.settings = settings;
    }
    
    /**
     * This runs only once per applier. initCompleted stays false until every step has been
     * attempted, and it is set true even if some steps failed.
     */
    public void initialize() {
        try {
            if (initDone) return; // init was done already
            initDone = true;
            if (settings!=null) settings.initCompleted = false;
        } catch (Throwable e) {
            settings.logException(5,"phone.OnInitInnn000", e);
        }
        // A main thread that already exists at this point is only logged, not stopped.
        if (quariVia != null && quariVia.mainthread != null) {
            quariVia.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        try {
            applyStartupConfig();
        } catch (Throwable e) {
            settings.logException(5,"phone.OnInitInnn1", e);
        }

        // each init step is guarded separately so that one failure does not skip the others
        try {
            initSettings();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn2", e); }
        try {
            loadSettings();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn3", e); }
        try {
            configure();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn4", e); }
        try {
            loadConfiguration();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn5", e); }
        try {
            applySettings();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn6", e); }
        
        try {
        applyStartupSettings();
        } catch (Throwable e) {  settings.logException(5,"phone.OnInitInnn7", e); }
        
        try {        
        // The command line is cleared so a later init does not parse it again.
        QuariVia.commandline = "";
        settings.initCompleted = true;
        // instanceCount is increased only once per applier. A count above 1 is logged at a lower
        // level, so it shows in more logs.
        if (!initialized) {
            initialized = true;
            PhoneEngine.instanceCount ++;
            if (PhoneEngine.instanceCount>1) {
                if (settings.logLevel>=2) settings.log(2, "EVENNT, conncurrent instances in the same classloader: "+PhoneEngine.intToString(PhoneEngine.instanceCount));
            } else {
                if (settings.logLevel>=5) settings.log(5, "EVENT, conncurrent instances in the same classloader: "+PhoneEngine.intToString(PhoneEngine.instanceCount));
            }
        }
        } catch (Throwable e) {
            settings.logException(5,"phone.OnInitInnn888", e);
        }
    }

    private void applyStartupConfig() {
        // A modulestatus from 1 to 9 means startup config already ran, so the whole method is
        // skipped.
        if (quariVia.modulestatus >= 1 && quariVia.modulestatus < 10) return; // this is already init
        quariVia.modulestatus = 1;
        
        try {
            if (settings==null) {
                // If no engine was passed in, one is created and bound to the phone as its common
                // engine.
                settings = new PhoneEngine();
                quariVia.common = settings;
                settings.bindPhone(quariVia);
                quariVia.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable e) { PhoneEngine.logError("ERROR: err424",e); }

        settings.setContextName("wmain");
        quariVia.PutToDebugLog(5, "EVENT,on init");

        try {
            // The original default locale is saved before the default is forced to English.
            if (quariVia.deflocale==null) quariVia.deflocale = Locale.getDefault();
            if (!PhoneEngine.localeLocked && !PhoneEngine.embeddedMode && !PhoneEngine.keepSystemLocale) Locale.setDefault(Locale.ENGLISH);
        } catch (Throwable e) {  settings.logException(5,"phone.setlocaledef", e); }
        
        // BEGIN : init misc fields
        try {
        quariVia.blinkiglines = new int[6];
        for (int k=1;k<=4;k ++) {
            quariVia.blinkiglines[k] = 0;
        }
        } catch (Throwable e) {  }
        // END : init misc fields

        // BEGIN : process command line params (case insens.)
        try {
        String olddetails = "";

        // If the normalized command line differs, ignoring case, from the one stored on the
        // previous start, settings are reset. It is then stored so the next start can compare
        // against it.
        if (QuariVia.commandline.length() > 0 ) {
            olddetails = settings.getStored("oldcommandline","");
            if (olddetails.length()>0) {
                if (!olddetails.equalsIgnoreCase(settings.normalize(QuariVia.commandline))) {
                    settings.resetSettings(true, true, 19);
                }
            }
            settings.putStored("oldcommandline", settings.normalize(QuariVia.commandline));
            // loglevel is read before the general parameter loop so the new level already applies
            // to the steps below. The key is only found when a CRLF comes before it.
            if (QuariVia.commandline.indexOf("\r\nloglevel=")>=0) {
                settings.logLevelSetting = PhoneEngine.parseInt(settings.between(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevelSetting);
                settings.applyLogLevel();
            }
            if (QuariVia.commandline.indexOf("\r\nhandleexceptions=")>=0) {
                PhoneEngine.handleExceptions = PhoneEngine.parseInt(settings.between(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneEngine.handleExceptions);
            }
            // This matches only when "resetsettings=true" sits between two CRLFs.
            if (QuariVia.commandline.indexOf("\r\nresetsettings=true"+ "\r\n")>=0) {
                settings.resetSettings(true, true, 18);
                if (settings.storedValues!=null) settings.storedValues.clear();
                if (settings.sessionValues!=null) settings.sessionValues.clear();
                if (settings.inputSettings!=null) settings.inputSettings.clear();
                if (settings.cachedValues!=null) settings.cachedValues.clear();
                // reload the cfg settings into the input settings
                if (settings.cfgSettings!=null && settings.cfgSettings.size()>0) {
                    quariVia.PutToDebugLog(5,"EVENT,merge cfg settings c");
                    if (settings.inputSettings==null) { settings.inputSettings = new Hashtable<>(); }
                    // Entries with an empty key or an empty value are skipped, so the reset cannot
                    // put blank settings into inputSettings.
                    for (Map.Entry entry : (Set<Map.Entry>) settings.cfgSettings.entrySet()) {
                        String gk = (String) entry.getKey();
                        String gv = (String) entry.getValue();
                            if (gk!=null && gk.length()<1) gk = null;
                            if (gk!=null && gv.length()>=1) {
                                settings.inputSettings.put(gk, gv);
                            }
                    }
                }
            }
        }
        } catch (Throwable e) {  settings.logException(5,"phone preparse command line", e); }
        // END : process command line params
        
        // BEGIN : load parameters from wpcfg.ini 
        try {
        String newdetails = "";
        String olddetails = "";
         String wpcfgini = "";
         String chechf = "";

          // The search order is the current directory, appDir, workDir, dataDir (only if it
          // differs from workDir), then homeDir (only if it differs from dataDir). The same order
          // is then tried for "wpcfg.ini", unless configFileName already is that name.
          if (settings.fileExists(PhoneEngine.configFileName)) wpcfgini = PhoneEngine.configFileName;
          else if (settings.fileExists(settings.appDir +PhoneEngine.configFileName)) wpcfgini = settings.appDir +PhoneEngine.configFileName;
          else if (settings.workDir.length()>0 && settings.fileExists(settings.workDir +PhoneEngine.configFileName)) wpcfgini = settings.workDir +PhoneEngine.configFileName;
          else if (settings.dataDir.length()>0 && !settings.workDir.equals(settings.dataDir) && settings.fileExists(settings.dataDir +PhoneEngine.configFileName)) wpcfgini = settings.dataDir +PhoneEngine.configFileName;
          else if (settings.homeDir.length()>0 && !settings.homeDir.equals(settings.dataDir) && settings.fileExists(settings.homeDir +PhoneEngine.configFileName)) wpcfgini = settings.homeDir +PhoneEngine.configFileName;
          else if (PhoneEngine.configFileName.equalsIgnoreCase("wpcfg.ini")) {
              // nothing;
          } else if (settings.fileExists("wpcfg.ini")) wpcfgini = "wpcfg.ini";
          else if (settings.fileExists(settings.appDir +"wpcfg.ini")) wpcfgini = settings.appDir +"wpcfg.ini";
          else if (settings.workDir.length()>0 && settings.fileExists(settings.workDir +"wpcfg.ini")) wpcfgini = settings.workDir +"wpcfg.ini";
          else if (settings.dataDir.length()>0 && !settings.workDir.equals(settings.dataDir) && settings.fileExists(settings.dataDir +"wpcfg.ini")) wpcfgini = settings.dataDir +"wpcfg.ini";
          else if (settings.homeDir.length()>0 && !settings.homeDir.equals(settings.dataDir) && settings.fileExists(settings.homeDir +"wpcfg.ini")) wpcfgini = settings.homeDir +"wpcfg.ini";
          if (wpcfgini.length()>0) {
              quariVia.PutToDebugLog(5,"EVENT,read config wpcfgini from "+wpcfgini);
              String wpcfgcontent = settings.readFile(wpcfgini);
              olddetails = settings.getStored("oldserverdetails","");

              // parseConfig returns the server details found in the file. A reset happens only
              // when a stored value exists, differs ignoring case, and there is no command line.
              // The file is then parsed again, because the reset discarded what the first parse
              // applied.
              newdetails = settings.parseConfig(wpcfgcontent,1); // reset on change only if not from command line
              if (newdetails.length()>0 && olddetails.length()>0 && !newdetails.equalsIgnoreCase(olddetails) && QuariVia.commandline.length()<1) {
                  settings.resetSettings(true, true, 19);
                  settings.parseConfig(wpcfgcontent,1011);
              }
              if (newdetails.length()>0) settings.putStored("oldserverdetails", newdetails);

          }
        } catch (Throwable e) {  settings.logException(5,"phone.fileparams", e); } 
        // END : load parameters from wpcfg.ini
      
        // BEGIN : load partial config file
        try {
        String newdetails = "";
        String olddetails = "";
         String wpcfgsf = "";
         String chechf = "";

          if (settings.fileExists(PhoneEngine.partialConfigFileName)) wpcfgsf = PhoneEngine.partialConfigFileName;
          else if (settings.fileExists(settings.appDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.appDir +PhoneEngine.partialConfigFileName;
          else if (settings.dataDir.length()>0 && settings.fileExists(settings.dataDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.dataDir +PhoneEngine.partialConfigFileName;
          else if (settings.homeDir.length()>0 && !settings.homeDir.equals(settings.dataDir) && settings.fileExists(settings.homeDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.homeDir +PhoneEngine.partialConfigFileName;
          else if (settings.fileExists(PhoneEngine.partialConfigFileName)) wpcfgsf = PhoneEngine.partialConfigFileName;
             
          if (wpcfgsf.length()>0) {
              quariVia.PutToDebugLog(5,"EVENT,read config wpcfginisf from "+wpcfgsf);
              String wpcfgcontent = settings.readFile(wpcfgsf);
              olddetails = settings.getStored("oldserverdetails","");

              // This compares against and stores the same "oldserverdetails" key as the main
              // config file. When both files are present, the partial file is compared with what
              // the main file stored just before.
              newdetails = settings.parseConfig(wpcfgcontent,111); // reset on change only if not from command line
              if (newdetails.length()>0 && olddetails.length()>0 && !newdetails.equalsIgnoreCase(olddetails) && QuariVia.commandline.length()<1) {
                  settings.resetSettings(true, true, 19);
                  settings.parseConfig(wpcfgcontent,1012);
              }                
              if (newdetails.length()>0) settings.putStored("oldserverdetails", newdetails);

          }
        } catch (Throwable e) {  settings.logException(5,"phone.fileparams", e); } 
        // END : load partial config file

               
        // BEGIN : copy command line params in local hashtable (case ins.)
        try {
            if (QuariVia.commandline.length()>0) {
               String lname = ""; // these are local vars
               String lvalue = "";
               String llname = "";
               String llvalue = "";
               int idbg = 0;
               if (settings.logLevel>=5) settings.log(5, "EVENT,read commandline parameters");
               // Each pass removes the first CRLF-terminated line from QuariVia.commandline, so
               // the loop ends when it is empty. The 2000 limit bounds the number of passes.
               while (idbg < 2000) {
                    idbg ++;
                    if (QuariVia.commandline.length()<1) break; // no more lines
                    String strline = settings.before(
                    				QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline =
                    		settings.after(
                    				QuariVia.commandline, "\r\n", false);
                   
                    // Lines shorter than 3 characters cannot hold a name, a separator and a value,
                    // for example "a=b".
                    if (strline.length() >= 3) {
                        lname = ""; lvalue = "";
                        // '=' is preferred over ':'. A separator at position 0 does not count,
                        // because the name would be empty.
                        if (strline.indexOf('=')>0) {
                            lname = settings.before(strline, "=", false);
                            lvalue = settings.after(strline, "=", false);
                        } else if (strline.indexOf(':')>0) {
                            lname = settings.before(strline, ":", false);
                            lvalue = settings.after(strline, ":", false);
                        }

                        llname = lname.trim();
                        llvalue = lvalue.trim();
                        // Names starting with '#', '/' or '-' are treated as comment lines.
                        if (llname.length()<1 || llvalue.length()<1) { // no data
                        } else if (llname.charAt(0) == '#' || llname.charAt(0) == '/' || llname.charAt(0) == '-' ) {
                          // comment
                        } else {

                            // A value already set through the API wins over the command line
                            // value.
                            String besty = settings.getApiParameter(llname); // keep settings set by API
                            if (besty.length()>0) {
                                 if (settings.logLevelSetting >5) quariVia.PutToDebugLog(6,"EVENT,keep parameter for "+llname+" set by API ("+besty+") instead of cmdline ("+llvalue+")");
                            } else {
                            // Only one pair of surrounding quotes is removed. A lone '"' is kept
                            // because of the length check.
                            if (llvalue.length()>1 && llvalue.charAt(0) == '"' && llvalue.charAt(llvalue.length()-1) == '"') { // cut quotes
                               llvalue = llvalue.substring(1, llvalue.length()-1);
                               llvalue = llvalue.trim();
                            }
                            if (llname.length()>1 && llname.charAt(0) == '"' && llname.charAt(llname.length()-1) == '"') { // cut quotes
                                llname = llname.substring(1, llname.length()-1);
                                llname = llname.trim();
                            }
                           llvalue = settings.decodeValue(llvalue);
                           boolean passedt = false;
                          // DEF takes the default value, and the parameter is skipped if there is
                          // none. NULL sets an empty value. "undefined" skips the parameter. These
                          // checks run after decodeValue, so they see the decoded text.
                          if (llvalue.length()==3 && llvalue.equals("DEF")) { // use the default value
                              llvalue = settings.getDefault(settings.defaults, llname);
                              if (llvalue == null) continue;
                              passedt = true;
                          } else if (llvalue.length()==4 && llvalue.equals("NULL")) {
                              llvalue = ""; passedt = true;
                          } else if (llvalue.length()==9 && llvalue.equals("undefined")) {
                              continue;
                          }
                          settings.storeCommandlineParam(llname, llvalue);
                          settings.applySetting(llname, llvalue, false, 777,passedt);
                            }
                        }
                    }

                 }
           }
        } catch (Throwable e) {  settings.logException(5,"phone.commandlineparams", e); }
        // END : copy command line params in local hashtable
        
        if (!PhoneEngine.skipUrlParams) {
        try {
        // Query parameters come from the base URL, or from the document base when there is none.
        // Only the text after the first '?' is parsed.
        URL uprmz = settings.getBaseUrl(); // get base
        if (uprmz==null) { try { uprmz = quariVia.getDocumentBase(); } catch (Throwable e) {} }
        if (uprmz!=null) {
        String uvalues = uprmz.toString();
        if (uvalues!=null && uvalues.indexOf("?")>-1) {
                settings.log(5, "EVENT,read doc parameters");
                uvalues = uvalues.substring(uvalues.indexOf("?")+1);
                quariVia.parseDOCParams(uvalues);
        }
        }
         } catch (Throwable e) { 
             // URL parameter errors are not logged when quietUrlErrors or embeddedMode is set.
             if (!PhoneEngine.quietUrlErrors && !PhoneEngine.embeddedMode) settings.logException(5,"phone.loadurlparams", e); }
        }
        // This is set even when earlier steps failed, because each step catches its own errors.
        settings.paramsLoaded = true;
        
    }

 


}
