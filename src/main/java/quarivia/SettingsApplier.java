/*
 * Applies start-up configuration to a QuariVia phone window and its PhoneEngine. initialize runs
 * seven private steps in a fixed order, each guarded so that a failure is logged and the next step
 * still runs. The first step gathers raw values from the command line, the config files and the
 * document URL. The middle steps copy keyed settings onto the engine instance, the PhoneEngine
 * statics and the window fields, and the last one arranges the Swing controls and starts a 100 ms
 * tick timer. The steps share state through those statics and public fields, so a later step often
 * reads or overrides what an earlier one set. initDone makes initialize run once; reload clears it
 * to rerun the steps on the event dispatch thread, while modulestatus keeps the raw parsing from
 * repeating.
 */
package quarivia;
import java.awt.Color;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class SettingsApplier {
    
    /**
     * The phone window whose public fields and Swing controls the steps read and write. The
     * constructor sets it and nothing in this class replaces it.
     */
    QuariVia quariVia = null;
    /**
     * May arrive null. In that case applyStartupConfig creates a PhoneEngine, binds it to quariVia
     * and stores it here and in quariVia.common, so the later steps depend on that step having run
     * first.
     */
    PhoneEngine settings = null;
    
    /**
     * Guards the one-time increment of PhoneEngine.instanceCount at the end of initialize. reload
     * clears initDone but not this flag, so rerunning the steps does not count the same instance
     * twice.
     */
    boolean initialized = false;
    /**
     * Set as soon as initialize starts, so a second call returns at once. reload resets it to
     * false so that initialize runs the steps again.
     */
    boolean initDone = false;
    

    /**
     * Only stores the two references; no setting is read until initialize runs. settings may be
     * null here, because applyStartupConfig fills it in.
     */
    public SettingsApplier(QuariVia quariVia, PhoneEngine settings) {
        this.quariVia = quariVia;
        this.settings = settings;
    }
    
    /**
     * Runs applyStartupConfig, initSettings, loadSettings, configure, loadConfiguration,
     * applySettings and applyStartupSettings in that order. The order matters because each step
     * reads fields that earlier ones set. For example, initSettings builds the log frame that
     * applyStartupSettings may later show. Each step's exception is caught and logged with its own
     * tag, so initCompleted still ends up true when some steps threw.
     */
    public void initialize() {
        try {
            if (initDone) return; // init was done already
            initDone = true;
            // initCompleted stays false while the steps run and is set back to true at the end, so
            // other code can tell that settings are still being applied.
            if (settings!=null) settings.initCompleted = false;
        } catch (Throwable e) {
            settings.logException(5,"phone.OnInitInnn000", e);
        }
        // Only a warning: a main thread that already exists at this point is logged at level 3,
        // and initialization goes on.
        if (quariVia != null && quariVia.mainthread != null) {
            quariVia.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        try {
            // Must run first. It may create settings when none was passed in, and it parses the
            // command line, the config files and the URL parameters that the later steps read back
            // through settings.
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
        // By now applyStartupConfig has consumed the command line line by line. Emptying the
        // static string here leaves nothing for a later run to parse.
        QuariVia.commandline = "";
        // Set even when some steps failed, since their exceptions were caught above. It marks that
        // the sequence finished, not that every step succeeded.
        settings.initCompleted = true;
        if (!initialized) {
            initialized = true;
            // A static count shared by every SettingsApplier in the same classloader. The second
            // and later instances are logged at level 2 and the first only at level 5. Example:
            // two windows initialized in one JVM give a count of 2 and the level-2 message.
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

    // Runs the settings steps again for settings changed after start (the start's own set-up stays done).
    public void reload() {
        // The steps are wrapped in a Runnable so that they can run either directly or on the event
        // dispatch thread.
        Runnable steps = () -> {
            if (quariVia.logframe != null) quariVia.logframe.dispose(); // the steps make a new one
            // Without this reset, initialize would return at once. On the rerun applyStartupConfig
            // still returns early, because applyStartupSettings left modulestatus at 2; this is
            // how the first start's raw parsing stays done.
            initDone = false;
            initialize();
        };
        // on the Swing thread, as the steps change the controls
        try {
            // invokeAndWait throws an Error when called from the event dispatch thread itself, so
            // in that case the steps run directly. From any other thread the caller blocks until
            // the steps finish on the Swing thread.
            if (javax.swing.SwingUtilities.isEventDispatchThread()) steps.run();
            else javax.swing.SwingUtilities.invokeAndWait(steps);
        } catch (Throwable e) {
            // Catches what invokeAndWait throws, such as an InterruptedException or an
            // InvocationTargetException wrapping an exception from the steps, and logs it at level
            // 2. Nothing is rethrown to the caller.
            settings.logException(2, "reload", e);
        }
    }

    /**
     * Gathers raw parameters in this order: the command-line keys that affect logging and resets,
     * the main config file, the partial config file, every command-line line, and then the query
     * of the document URL. Later sources can overwrite earlier ones, because each source is
     * applied into settings as it is read. The method ends by setting paramsLoaded.
     */
    private void applyStartupConfig() {
        // A modulestatus from 1 to 9 means a start already ran or is running. applyStartupSettings
        // sets it to 2 at the end, so a reload skips all of this parsing. Values of 0 or of 10 and
        // above let the method run.
        if (quariVia.modulestatus >= 1 && quariVia.modulestatus < 10) return; // this is already init
        // Set at once, so a nested or repeated call made while this is still running also returns
        // early.
        quariVia.modulestatus = 1;
        
        try {
            // Creates the engine when the constructor got null. Errors here go through the static
            // logError, which needs no instance, because settings may still be null at this point.
            if (settings==null) {
                settings = new PhoneEngine();
                quariVia.common = settings;
                settings.bindPhone(quariVia);
                quariVia.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable e) { PhoneEngine.logError("ERROR: err424",e); }

        settings.setContextName("wmain");
        quariVia.PutToDebugLog(5, "EVENT,on init");

        try {
            // Keeps the JVM's original default locale, recorded once before it may be replaced. A
            // rerun does not overwrite it, because the field is then non-null.
            if (quariVia.deflocale==null) quariVia.deflocale = Locale.getDefault();
            // Locale.setDefault changes the default for the whole JVM, not just for this phone.
            // The default switches to English only when none of the three static flags asks to
            // keep the current locale.
            if (!PhoneEngine.localeLocked && !PhoneEngine.embeddedMode && !PhoneEngine.keepSystemLocale) Locale.setDefault(Locale.ENGLISH);
        } catch (Throwable e) {  settings.logException(5,"phone.setlocaledef", e); }
        
        // BEGIN : init misc fields
        try {
        // A fresh array of six ints whose slots 1 to 4 are cleared to zero. A failure in this
        // block is ignored.
        quariVia.blinkingLines = new int[6];
        for (int k=1;k<=4;k ++) {
            quariVia.blinkingLines[k] = 0;
        }
        } catch (Throwable e) {  }
        // END : init misc fields

        // BEGIN : process command line params (case insens.)
        try {
        String olddetails = "";

        // The command line is a single string of lines that end in CRLF. The lookups below search
        // for a CRLF followed by the key, so they match a key only where a line break comes before
        // it.
        if (QuariVia.commandline.length() > 0 ) {
            // Compares the stored form of the previous start's command line with the normalized
            // current one, ignoring case. When both exist and differ, resetSettings runs with code
            // 19 before anything else is applied. A first start has nothing stored, so it triggers
            // no reset.
            olddetails = settings.getStored("oldcommandline","");
            if (olddetails.length()>0) {
                if (!olddetails.equalsIgnoreCase(settings.normalize(QuariVia.commandline))) {
                    settings.resetSettings(true, true, 19);
                }
            }
            // Saved after the comparison, so the next start compares against this command line.
            settings.putStored("oldcommandline", settings.normalize(QuariVia.commandline));
            if (QuariVia.commandline.indexOf("\r\nloglevel=")>=0) {
                // Takes the value after loglevel= up to the next CRLF, as returned by between,
                // trims it and parses it, with the current level as the fallback. Example: a line
                // loglevel=5 sets logLevelSetting to 5. applyLogLevel runs at once, so the rest of
                // the start logs at that level.
                settings.logLevelSetting = PhoneEngine.parseInt(settings.between(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevelSetting);
                settings.applyLogLevel();
            }
            if (QuariVia.commandline.indexOf("\r\nhandleexceptions=")>=0) {
                // Same pattern for the static handleexceptions value, with its current value as
                // the fallback.
                PhoneEngine.handleExceptions = PhoneEngine.parseInt(settings.between(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneEngine.handleExceptions);
            }
            // Matches only the exact text resetsettings=true followed by CRLF, so values such as 1
            // or TRUE do not reach this branch. The branch resets with code 18 and then empties
            // the four value tables, each only if it exists.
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
                    // cfgSettings is read through a raw cast, and each key and value is cast to
                    // String. A non-String entry therefore throws a ClassCastException, which ends
                    // this block and is logged by the outer catch as a command-line preparse
                    // failure.
                    for (Map.Entry entry : (Set<Map.Entry>) settings.cfgSettings.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                            // An empty key is treated as missing. Only entries with a key and a
                            // value of at least one character are copied; any other entry is
                            // skipped.
                            if (key!=null && key.length()<1) key = null;
                            if (key!=null && value.length()>=1) {
                                settings.inputSettings.put(key, value);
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

          // Search order for the main config file: the configured name as given, then that name
          // prefixed by appDir, by workDir, by dataDir when it differs from workDir, and by
          // homeDir when it differs from dataDir. workDir, dataDir and homeDir are each tried only
          // when the directory string is non-empty. The first file found wins. If none exists and
          // the configured name is not wpcfg.ini, the same search runs for wpcfg.ini. The
          // directory strings are joined directly to the file name.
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
          // Nothing is read when no file was found. olddetails and newdetails then stay empty, so
          // no reset can happen.
          if (wpcfgini.length()>0) {
              quariVia.PutToDebugLog(5,"EVENT,read config wpcfgini from "+wpcfgini);
              // The file text goes to parseConfig in mode 1. The string it returns is compared
              // with the one stored at the last start under oldserverdetails.
              String wpcfgcontent = settings.readFile(wpcfgini);
              olddetails = settings.getStored("oldserverdetails","");

              newdetails = settings.parseConfig(wpcfgcontent,1); // reset on change only if not from command line
              // A reset needs both strings to be non-empty, to differ ignoring case, and an empty
              // command line, so settings given on the command line are not wiped by a changed
              // file. After resetSettings with code 19, the same text is parsed again in mode
              // 1011, which applies the file's values on top of the reset state. Example: stored
              // details X, new details Y and no command line give a reset and then a reparse.
              if (newdetails.length()>0 && olddetails.length()>0 && !newdetails.equalsIgnoreCase(olddetails) && QuariVia.commandline.length()<1) {
                  settings.resetSettings(true, true, 19);
                  settings.parseConfig(wpcfgcontent,1011);
              }
              // Stored only when non-empty, so a file that yields no details leaves the previous
              // value for the next comparison.
              if (newdetails.length()>0) settings.putStored("oldserverdetails", newdetails);

          }
        } catch (Throwable e) {  settings.logException(5,"phone.fileparams", e); } 
        // END : load parameters from wpcfg.ini
      
        // BEGIN : load partial config file
        try {
        String newdetails = "";
        String olddetails = "";
         String wpcfgsf = "";

          // Search order for the partial config file: the name as given, then the name under
          // appDir, under dataDir, and under homeDir when it differs from dataDir. Unlike the main
          // file, workDir is not searched and there is no wpcfg.ini fallback. The first file found
          // wins.
          if (settings.fileExists(PhoneEngine.partialConfigFileName)) wpcfgsf = PhoneEngine.partialConfigFileName;
          else if (settings.fileExists(settings.appDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.appDir +PhoneEngine.partialConfigFileName;
          else if (settings.dataDir.length()>0 && settings.fileExists(settings.dataDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.dataDir +PhoneEngine.partialConfigFileName;
          else if (settings.homeDir.length()>0 && !settings.homeDir.equals(settings.dataDir) && settings.fileExists(settings.homeDir +PhoneEngine.partialConfigFileName)) wpcfgsf = settings.homeDir +PhoneEngine.partialConfigFileName;
          else if (settings.fileExists(PhoneEngine.partialConfigFileName)) wpcfgsf = PhoneEngine.partialConfigFileName;
             
          // Same flow as the main file, except that parseConfig runs in mode 111 and the reparse
          // after a reset uses mode 1012.
          if (wpcfgsf.length()>0) {
              quariVia.PutToDebugLog(5,"EVENT,read config wpcfginisf from "+wpcfgsf);
              String wpcfgcontent = settings.readFile(wpcfgsf);
              olddetails = settings.getStored("oldserverdetailssf","");

              // The partial file keeps its own stored details, so it is compared with what it
              // named at the last start, not with the main config file.
              newdetails = settings.parseConfig(wpcfgcontent,111); // reset on change only if not from command line
              // Same reset rule as the main file: both strings non-empty, different ignoring case,
              // and no command line.
              if (newdetails.length()>0 && olddetails.length()>0 && !newdetails.equalsIgnoreCase(olddetails) && QuariVia.commandline.length()<1) {
                  settings.resetSettings(true, true, 19);
                  settings.parseConfig(wpcfgcontent,1012);
              }                
              // Saved under its own key, so the next start compares the partial file only with
              // itself.
              if (newdetails.length()>0) settings.putStored("oldserverdetailssf", newdetails);

          }
        } catch (Throwable e) {  settings.logException(5,"phone.fileparams", e); } 
        // END : load partial config file

               
        // BEGIN : copy command line params in local hashtable (case ins.)
        try {
            // Runs only when a command line was given. Each usable line becomes a setting through
            // storeCommandlineParam and applySetting.
            if (QuariVia.commandline.length()>0) {
               String lname = ""; // these are local vars
               String lvalue = "";
               String name = "";
               String value = "";
               int passCount = 0;
               if (settings.logLevel>=5) settings.log(5, "EVENT,read commandline parameters");
               // Each pass removes the first CRLF-terminated line from QuariVia.commandline, so
               // the loop ends when it is empty. The 2000 limit bounds the number of passes.
               while (passCount < 2000) {
                    passCount ++;
                    if (QuariVia.commandline.length()<1) break; // no more lines
                    String strline = settings.before(
                    				QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline =
                    		settings.after(
                    				QuariVia.commandline, "\r\n", false);
                   
                    // Lines shorter than three characters are skipped, since the shortest usable
                    // line, such as a=b, has three.
                    if (strline.length() >= 3) {
                        lname = ""; lvalue = "";
                        // An '=' after the first character takes precedence over ':'. A separator
                        // at position 0 yields no name, so the line is dropped. Example:
                        // serveraddress=host:5060 splits at '=' and keeps host:5060 as the value,
                        // while timeout:30 splits at ':'.
                        if (strline.indexOf('=')>0) {
                            lname = settings.before(strline, "=", false);
                            lvalue = settings.after(strline, "=", false);
                        } else if (strline.indexOf(':')>0) {
                            lname = settings.before(strline, ":", false);
                            lvalue = settings.after(strline, ":", false);
                        }

                        name = lname.trim();
                        value = lvalue.trim();
                        // A line with an empty name or value after trimming does nothing. Names
                        // that start with '#', '/' or '-' are treated as comments.
                        if (name.length()<1 || value.length()<1) { // no data
                        } else if (name.charAt(0) == '#' || name.charAt(0) == '/' || name.charAt(0) == '-' ) {
                          // comment
                        } else {

                            // A value already set through the API takes priority. The command-line
                            // value is dropped, and the skip is logged only when logLevelSetting
                            // is above 5.
                            String apiValue = settings.getApiParameter(name); // keep settings set by API
                            if (apiValue.length()>0) {
                                 if (settings.logLevelSetting >5) quariVia.PutToDebugLog(6,"EVENT,keep parameter for "+name+" set by API ("+apiValue+") instead of cmdline ("+value+")");
                            } else {
                            // One pair of surrounding double quotes is removed and the rest is
                            // trimmed. The length check leaves a value made of a single quote
                            // character as it is. Example: a quoted value " 5060 " becomes 5060.
                            if (value.length()>1 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"') { // cut quotes
                               value = value.substring(1, value.length()-1);
                               value = value.trim();
                            }
                            // Names get the same quote stripping as values.
                            if (name.length()>1 && name.charAt(0) == '"' && name.charAt(name.length()-1) == '"') { // cut quotes
                                name = name.substring(1, name.length()-1);
                                name = name.trim();
                            }
                           // decodeValue receives the value after its surrounding quotes were
                           // removed.
                           value = settings.decodeValue(value);
                           boolean forced = false;
                          // Three exact, case-sensitive markers. DEF takes the entry from
                          // settings.defaults and forces it, or skips the line when there is no
                          // default. NULL forces an empty value. undefined skips the line. Any
                          // other text is applied as given.
                          if (value.length()==3 && value.equals("DEF")) { // use the default value
                              value = settings.getDefault(settings.defaults, name);
                              // continue moves on to the next line. The current line was already
                              // removed from the command line at the top of the loop, so nothing
                              // is read twice.
                              if (value == null) continue;
                              forced = true;
                          } else if (value.length()==4 && value.equals("NULL")) {
                              value = ""; forced = true;
                          } else if (value.length()==9 && value.equals("undefined")) {
                              continue;
                          }
                          // The value is recorded as coming from the command line and then applied
                          // with source code 777. forced is true only for the DEF and NULL
                          // markers.
                          settings.storeCommandlineParam(name, value);
                          settings.applySetting(name, value, false, 777,forced);
                            }
                        }
                    }

                 }
           }
        } catch (Throwable e) {  settings.logException(5,"phone.commandlineparams", e); }
        // END : copy command line params in local hashtable
        
        if (!PhoneEngine.skipUrlParams) {
        // Query parameters of the base or document URL are applied after the command line, so they
        // can override command-line values. The whole block is skipped when skipUrlParams is set.
        try {
        URL baseUrl = settings.getBaseUrl(); // get base
        // Falls back to the document base of quariVia when settings has no base URL. Any failure
        // there is ignored and leaves baseUrl null.
        if (baseUrl==null) { try { baseUrl = quariVia.getDocumentBase(); } catch (Throwable e) {} }
        if (baseUrl!=null) {
        String uvalues = baseUrl.toString();
        // Everything after the first '?' goes to parseDOCParams. Example: a URL ending in
        // page?user=u1&loglevel=3 passes user=u1&loglevel=3. A URL without '?' adds nothing.
        if (uvalues!=null && uvalues.indexOf("?")>-1) {
                settings.log(5, "EVENT,read doc parameters");
                uvalues = uvalues.substring(uvalues.indexOf("?")+1);
                quariVia.parseDOCParams(uvalues);
        }
        }
         } catch (Throwable e) { 
             // URL errors are logged unless quietUrlErrors or embeddedMode is set.
             if (!PhoneEngine.quietUrlErrors && !PhoneEngine.embeddedMode) settings.logException(5,"phone.loadurlparams", e); }
        }
        // Set even if some earlier blocks failed, since each block swallows its own errors.
        settings.paramsLoaded = true;
        
    }



    /**
     * Expects quariVia and settings to be set; both start as null and are used without a check.
     */
    private void initSettings() {
        // Each load call here passes the current value as its fallback, so a missing key keeps the
        // field as it is.
        PhoneEngine.handleExceptions = settings.loadInt("handleexceptions", PhoneEngine.handleExceptions);

        // A changesystemsettings value of 0 makes resetConfig run before the remaining settings
        // are loaded.
        PhoneEngine.changeSystemSettings = settings.loadInt("changesystemsettings",PhoneEngine.changeSystemSettings); 

        if (PhoneEngine.changeSystemSettings == 0) {
            PhoneEngine.resetConfig();
        }

        // Negative values, whether preset or loaded, become 1. Zero and positive values are kept.
        if (PhoneEngine.handleExceptions < 0) {
            PhoneEngine.handleExceptions = 1;
        }

        settings.singleInstance = settings.loadBool("singleinstance", settings.singleInstance);
        settings.autoCfgSave = settings.loadInt("autocfgsave", settings.autoCfgSave);
        // resetsettings is parsed as a boolean with false as the fallback. It only requests a
        // reset, which also needs autoCfgSave above 0.
        boolean resetSettings = settings.parseBool(settings.loadString("resetsettings", ""), false);
        PhoneEngine.configVersion = settings.loadInt("configversion", PhoneEngine.configVersion);
        PhoneEngine.prevConfigVersion = settings.loadInt("prevconfigversion", PhoneEngine.prevConfigVersion);
        // When the stored previous config version differs from the current one, a positive
        // configversion requests a reset. The current version is saved as the previous one in
        // either case, so the reset is requested only once per version change. Example:
        // prevconfigversion 3 and configversion 4 request a reset and save 4; the next start sees
        // 4 and 4 and does nothing.
        if (PhoneEngine.prevConfigVersion != PhoneEngine.configVersion) {
            if (PhoneEngine.configVersion > 0) {
                resetSettings = true;
            }
            settings.saveInt("prevconfigversion", PhoneEngine.configVersion);
        }
        // The reset runs with code 20 only when autoCfgSave is above 0; otherwise the request is
        // dropped.
        if (resetSettings && settings.autoCfgSave > 0) {
            settings.triggerReset(true, true, 20);
        }
        // A non-empty configfilename replaces the config file name. configfilenameex then defaults
        // to the name that defaultExtFileName derives from it. An empty value keeps both names.
        String configFileNameN = settings.cleanPath(settings.loadString("configfilename", ""));
        if (configFileNameN.length() > 0) {
            settings.configFileName = configFileNameN;
            settings.configFileNameEx = settings.cleanPath(settings.loadString("configfilenameex", settings.defaultExtFileName(configFileNameN)));
        }

        PhoneEngine.passPhrase = settings.loadString("passPhrase", PhoneEngine.passPhrase);


        // The loaded path is resolved and cleaned. A non-empty result becomes both the user
        // directory and the active one, so an empty result leaves both unchanged.
        String userDirectoryN = settings.cleanPath(settings.resolvePath(settings.loadString("userdirectory", settings.userDirectory)));
        if (userDirectoryN.length() > 0) {
            settings.userDirectory = userDirectoryN;
            settings.activeUserDirectory = userDirectoryN;
        }

        settings.shortUserDirectory = settings.cleanPath(settings.resolvePath(settings.loadString("shortuserdirectory", settings.shortUserDirectory)));

        // storagedir and logpath are created through ensureDir when they are non-empty after
        // cleaning.
        settings.storageDir = settings.cleanPath(settings.resolvePath(settings.loadString("storagedir", settings.storageDir)));
        if (settings.storageDir.length() > 0) {
            settings.ensureDir(settings.storageDir);
        }

        settings.logPath = settings.cleanPath(settings.resolvePath(settings.loadString("logpath", settings.logPath)));
        if (settings.logPath.length() > 0) {
            settings.ensureDir(settings.logPath);
        }

        try {
            // Everything up to the log view set-up shares one try block. A failure here skips the
            // platform, port and log view steps below and is logged with the tag
            // phone.wp.logframe.
            PhoneEngine.canOpenLogView = settings.parseBool(settings.loadString("canopenlogview", ""), PhoneEngine.canOpenLogView);

            PhoneEngine.maxLogLevel = settings.loadInt("maxloglevel", PhoneEngine.maxLogLevel);

            PhoneEngine.minLogLevel = settings.loadInt("minloglevel", PhoneEngine.minLogLevel);

            settings.logLevel = settings.loadInt("loglevel", settings.logLevel);

            PhoneEngine.useLoggerThread = settings.loadInt("useloggerthread", PhoneEngine.useLoggerThread);

            settings.logPolling = settings.loadInt("logpolling", settings.logPolling);

            // applyLogSettings runs after all the log fields are loaded, so they take effect
            // together. It is called again further down, after the provisioning values.
            settings.applyLogSettings();
            PhoneEngine.extClockDiff = settings.loadByte("extclockdiff", PhoneEngine.extClockDiff);
            PhoneEngine.fromExe = settings.loadBool("fromexe", PhoneEngine.fromExe);
            // The platform key is lower-cased with defaultLocale and trimmed. A non-empty value
            // first clears the platform state and then sets mode flags. web selects webMode.
            // desktop, windesktop and the service names select desktopMode. winservice adds
            // serviceMode, the four Linux or Mac service names add serviceMode and linuxService,
            // and winsdk adds serviceMode and sdkMode. An unknown name changes only
            // PhoneEngine.platform.
            String platformN = settings.loadString("platform", "").toLowerCase(PhoneEngine.defaultLocale).trim();
            if (platformN.length() > 0) {
                settings.clearPlatformState();
                PhoneEngine.platform = platformN;
                if (platformN.equals("web")) {
                    PhoneEngine.webMode = true;
                    PhoneEngine.desktopMode = false;
                } else if (platformN.equals("desktop") || platformN.equals("windesktop") || platformN.equals("winservice") || platformN.equals("winsdk") || platformN.equals("linmacservice") || platformN.equals("macservice") || platformN.equals("linservice") || platformN.equals("linwinservice")) {
                    PhoneEngine.webMode = false;
                    PhoneEngine.desktopMode = true;
                }

                if (platformN.equals("winservice")) {
                    PhoneEngine.serviceMode = true;
                }

                if (platformN.equals("linmacservice") || platformN.equals("macservice") || platformN.equals("linservice") || platformN.equals("linwinservice")) {
                    PhoneEngine.serviceMode = true;
                    PhoneEngine.linuxService = true;
                }

                if (platformN.equals("winsdk")) {
                    PhoneEngine.serviceMode = true;
                    PhoneEngine.sdkMode = true;
                }
            }



            // pick the API connect ports that belong to the detected platform mode
            if (PhoneEngine.linuxService) {
                PhoneEngine.serviceMode = true;
                settings.applyServerMode();
                quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneEngine.toStr(settings.apiConnectPort));
            } else if (PhoneEngine.legacyPortMode) {
                // Legacy ports: connectPort 0, alternate connect port 19422 and API port 19421.
                // The Linux and Mac service names still switch to server mode here.
                settings.connectPort = 0;
                settings.connectPortAlt = 19422;
                settings.apiConnectPort = 19421;

                if (platformN.equals("linmacservice") || platformN.equals("macservice") || platformN.equals("linservice") || platformN.equals("winlinservice") || platformN.equals("linwinservice")) {
                    PhoneEngine.serviceMode = true;
                    PhoneEngine.linuxService = true;
                    settings.applyServerMode();
                    quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneEngine.toStr(settings.apiConnectPort));
                } else {
                    quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneEngine.toStr(settings.apiConnectPort));
                }

            } else if (PhoneEngine.sdkMode) {
                // SDK mode ports; sdkStartOffset is also reset to 0.
                settings.connectPort = 18622;
                settings.connectPortAlt = 18622;
                settings.apiConnectPort = 18621;
                quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneEngine.toStr(settings.apiConnectPort));
                settings.sdkStartOffset = 0;
            } else if (PhoneEngine.serviceMode) {
                // Service ports. The Linux-style service names also turn on linuxService and
                // server mode.
                settings.connectPort = 18522;
                settings.connectPortAlt = 18522;
                settings.apiConnectPort = 18521;
                if (platformN.equals("linmacservice") || platformN.equals("macservice") || platformN.equals("linservice") || platformN.equals("winlinservice") || platformN.equals("linwinservice")) {
                    PhoneEngine.linuxService = true;
                    settings.applyServerMode();
                    quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneEngine.toStr(settings.apiConnectPort));
                } else {
                    quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneEngine.toStr(settings.apiConnectPort));
                }
            } else if (PhoneEngine.desktopMode && (settings.connectPort == 19422 || settings.connectPortAlt == 0 || settings.connectPortAlt == 19422)) {
                settings.connectPort = 18422;
                settings.connectPortAlt = 18422;
                settings.apiConnectPort = 18421;
                quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneEngine.toStr(settings.apiConnectPort));
            } else if (PhoneEngine.webMode && settings.connectPort == 18422) {
                settings.connectPort = 19422;
                settings.connectPortAlt = 0;
                settings.apiConnectPort = 19421;
                quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneEngine.toStr(settings.apiConnectPort));
            }

            settings.encV2ProxyMode = settings.loadInt("encv2_proxymode", settings.encV2ProxyMode);

            settings.encV2TMode = settings.loadInt("encv2_tmode", settings.encV2TMode);

            // Above level 9 the JSSE debug property and the HttpURLConnection logging level are
            // set as system properties, which affect the whole JVM.
            if (settings.logLevel > 9) {
                PhoneEngine.setSystemProperty("javax.net.debug", "all");
                PhoneEngine.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }

            if (settings.logLevel > 7) {
                PhoneEngine.verboseLogging = true;
            }

            // Levels below 2 turn file logging off and levels above 4 turn it on; levels 2 to 4
            // keep the current setting. The canlogtofile key read just below can override either
            // result.
            if (settings.logLevel < 2) {
                settings.canLogToFile = false;
            } else if (settings.logLevel > 4) {
                settings.canLogToFile = true;
            }


            // generatedhkeys uses 0 as its fallback, not the current value.
            quariVia.generatedhkeys = PhoneEngine.parseIntOr(settings.loadString("generatedhkeys", ""), 0);
            settings.canLogToFile = settings.parseBool(settings.loadString("canlogtofile", ""), settings.canLogToFile);
            // A log frame is built only when logVerbosity is above 2 and log viewing is allowed,
            // and the button that opens it is shown only in that case. The frame is created hidden
            // and positioned relative to quariVia; the setSize after pack fixes it at 640 by 480.
            // applyStartupSettings may later make it visible.
            if (settings.logVerbosity > 2) {
                if (PhoneEngine.canOpenLogView) {
                    quariVia.jButton16.setVisible(true);
                    quariVia.logframe = new LogFrame();
                    quariVia.logframe.setLocationRelativeTo(quariVia);
                    quariVia.logframe.setTitle(settings.translate("Logs"));
                    quariVia.logframe.pack();
                    quariVia.logframe.setSize(640, 480);
                    quariVia.logframe.setVisible(false);
                } else {
                    quariVia.jButton16.setVisible(false);
                }
            } else {
                quariVia.jButton16.setVisible(false);
            }
            // LogEnvironment runs last in the block, after the log level and file logging are
            // final.
            quariVia.LogEnvironment();
        } catch (Throwable t) {
            settings.logException(1, "phone.wp.logframe", t);
        }

        try {
            // locale and language are applied through setters. When neither a positive languageId
            // nor a language name results, languageId is set to -1.
            settings.setLocale(settings.loadString("locale", ""));
            settings.setLanguage(settings.loadString("language", ""));
            if ((PhoneEngine.languageId < 1) && (PhoneEngine.languageName.length() < 1)) {
                PhoneEngine.languageId = -1;
            }
        } catch (Throwable t) {
            settings.logException(2, "phone.lang", t);
        }

        try {
            if (quariVia.mainthread != null) {
                quariVia.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }
        } catch (Throwable t) {
        }

        settings.autoCfgSave = settings.loadInt("autocfgsave", settings.autoCfgSave);
        quariVia.PutToDebugLog(3, "EVENT," + PhoneEngine.logPrefix + " init (from  " + PhoneEngine.toStr(quariVia.sipstackstartfrom) + " loglevel is " + PhoneEngine.toStr(settings.logLevel) + ")");

        // The server address comes from the first non-empty of serveraddress_orig (defaulting to
        // serverAddressDefault), serveraddress_user and serveraddress. A non-empty result fills
        // the server field and is applied; otherwise the field keeps its value.
        String serverAddressN = settings.loadString("serveraddress_orig", PhoneEngine.serverAddressDefault);
        if (serverAddressN.length() < 1) {
            serverAddressN = settings.loadString("serveraddress_user", "");
        }

        if (serverAddressN.length() < 1) {
            serverAddressN = settings.loadString("serveraddress", "");
        }

        if (serverAddressN.length() > 0) {
            quariVia.SetFieldServer(serverAddressN, true);
            settings.applyServerAddress();
        }
        // upperserver is read after upperserveraddress with that value as its fallback, so
        // upperserver wins when both are set. All upper-server strings are lower-cased with
        // defaultLocale and trimmed.
        settings.upperServerAddress = settings.loadString("upperserveraddress", settings.upperServerAddress).toLowerCase(PhoneEngine.defaultLocale).trim();

        settings.upperServerAddress = settings.loadString("upperserver", settings.upperServerAddress).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerDomain = settings.loadString("upperserverdomain", PhoneEngine.upperServerDomain).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerIp = settings.loadString("upperserverip", PhoneEngine.upperServerIp).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperProxy = settings.loadString("upperproxy", PhoneEngine.upperProxy).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerTransport = settings.loadInt("upperservertransport", PhoneEngine.upperServerTransport);

        // Fills gaps between the three upper-server values. An empty address takes the domain, or
        // else the IP, and an empty domain then takes the address. Example: when only
        // upperserverip is set, the address becomes that IP and the domain then copies it too.
        if ((settings.upperServerAddress.length() < 1) && (PhoneEngine.upperServerDomain.length() > 0)) {
            settings.upperServerAddress = PhoneEngine.upperServerDomain;
        }

        if ((settings.upperServerAddress.length() < 1) && (PhoneEngine.upperServerIp.length() > 0)) {
            settings.upperServerAddress = PhoneEngine.upperServerIp;
        }

        if ((PhoneEngine.upperServerDomain.length() < 1) && (settings.upperServerAddress.length() > 0)) {
            PhoneEngine.upperServerDomain = settings.upperServerAddress;
        }

        if (settings.logVerbosity >= 5) {
            settings.logForDebug(5, "EVENT, upper server set0 to " + settings.upperServerAddress + " / " + PhoneEngine.upperServerDomain + " / " + PhoneEngine.upperProxy);
        }
        // favlocalip is read after fawlocalip, so the later key wins when both are set.
        settings.favLocalIp = settings.loadString("fawlocalip", settings.favLocalIp).trim();
        settings.favLocalIp = settings.loadString("favlocalip", settings.favLocalIp).trim();
        settings.localSdpIp = settings.loadString("localsdpip", settings.localSdpIp);
        settings.localSdpPort = settings.loadInt("localsdpport", settings.localSdpPort);
        settings.localIp = settings.loadString("localip", settings.localIp).trim();
        // applyLocalIp runs right after localip is loaded, before the bind keys are read.
        settings.applyLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.loadInt("bindtolocalip", settings.bindToLocalIp);
        settings.bindIp = settings.loadString("bindip", settings.bindIp);
        settings.handleSipAlg = settings.loadInt("handlesipalg", settings.handleSipAlg);

        // The JVM's preferIPv4Stack and preferIPv6Addresses properties seed the IP flags first;
        // the keys loaded next can still override them. With preferIPv6Addresses true, preferIpv
        // becomes 2.
        if (PhoneEngine.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true")) {
            settings.enableIpv6 = false;
            settings.hasIpv4 = true;
        }
        if (PhoneEngine.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true")) {
            settings.enableIpv6 = true;
            settings.preferIpv = 2;
        }

        settings.inet = settings.loadInt("inet", settings.inet);
        settings.enableIpv6 = settings.loadBool("enableipv6", settings.enableIpv6);
        // hasipv6 is read after enableipv6 with its value as the fallback, so hasipv6 wins.
        settings.enableIpv6 = settings.loadBool("hasipv6", settings.enableIpv6);
        settings.hasIpv4 = settings.loadBool("hasipv4", settings.hasIpv4);
        settings.preferIpv = settings.loadInt("preferipv", settings.preferIpv);
        settings.listenOnIpv6 = settings.loadBool("listenonipv6", settings.listenOnIpv6);
        settings.ipvDualStack = settings.loadBool("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.loadBool("cropipv6scopeid", settings.cropIpv6ScopeId);
        // Both disabled flags are cleared and ipvMode is set to 2 before applyIpSettings. That
        // call receives the raw key strings and the server and proxy addresses to work out the
        // final IP settings.
        settings.ipv6Disabled = false;
        settings.ipv4Disabled = false;
        settings.ipvMode = 2;

        settings.applyIpSettings(settings.loadString("inet", PhoneEngine.inetName(settings.inet)), settings.loadString("hasipv4", ""),
                settings.loadString("hasipv6", ""), settings.loadString("preferipv", ""), settings.loadString("listenonipv6", ""),
                settings.loadString("bindip", ""), settings.loadString("serveraddress", quariVia.GetFieldServer()),
                settings.loadString("proxyaddress", PhoneEngine.proxyAddress));

        if (settings.logVerbosity >= 5) {
            settings.logForDebug(5, "EVENT,ipv inet: " + PhoneEngine.inetName(settings.inet) + ", ipv4: " + PhoneEngine.boolToStr(settings.hasIpv4) + ", ipv6: " + PhoneEngine.boolToStr(PhoneEngine.ipv6Capable && settings.enableIpv6) + ", preferipv: " + PhoneEngine.prefIpvName(settings.preferIpv) + ", listenipv6: " + PhoneEngine.boolToStr(settings.listenOnIpv6) + ", cropscope: " + PhoneEngine.boolToStr(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);
        }


        settings.ftpAutoProvisioning = settings.loadString("ftp_autoprovisioning", "").trim();
        settings.ftpAddr = settings.loadString("ftp_addr", settings.ftpAddr).trim();
        settings.httpAddr = settings.loadString("http_addr", settings.httpAddr).trim();
        settings.ftpContacts = settings.loadString("ftp_contacts", settings.ftpContacts).trim();

        settings.autoProvisioningMode = settings.loadInt("fautoprovisioning", settings.autoProvisioningMode);
        settings.loadContactsMode = settings.loadInt("loadcontacts", settings.loadContactsMode);

        // The provisioning mode becomes 3 when the value is above 3, or above 1 with ftp_addr set,
        // or above 0 with ftp_autoprovisioning set; in every other case it becomes 0. Example: 2
        // with ftp_addr set gives 3, while 2 with neither address set gives 0.
        if ((settings.autoProvisioningMode <= 3) && ((settings.autoProvisioningMode <= 1) || (settings.ftpAddr.length() <= 0)) && ((settings.autoProvisioningMode <= 0) || (settings.ftpAutoProvisioning.length() <= 0))) {
            settings.autoProvisioningMode = 0;
        } else {
            settings.autoProvisioningMode = 3;
        }
        // The contact loading mode becomes 4 when the value is above 4, or above 2 with ftp_addr
        // set, or above 1 with ftp_contacts set. Otherwise values above 1 are cut to 1, and 1, 0
        // or negative values stay. Example: 3 with no addresses gives 1.
        if ((settings.loadContactsMode <= 4) && ((settings.loadContactsMode <= 2) || (settings.ftpAddr.length() <= 0)) && ((settings.loadContactsMode <= 1) || (settings.ftpContacts.length() <= 0))) {
            if (settings.loadContactsMode > 1) {
                settings.loadContactsMode = 1;
            }
        } else {
            settings.loadContactsMode = 4;
        }
        settings.applyLogSettings();

        // quariVia.LoadSettings runs after the log, IP and provisioning values are in place.
        quariVia.LoadSettings();

        settings.ed137 = settings.loadInt("ed137", settings.ed137);
        settings.applyEd137();

        settings.maxForwards = settings.loadInt("maxforwards", settings.maxForwards);

        settings.defaultPtt = settings.loadInt("defptt", settings.defaultPtt);
        settings.processMutedRtp = settings.loadInt("processmutedrtp", settings.processMutedRtp);
        settings.pttId = settings.loadInt("pttid", settings.pttId);
        settings.disconEd137RtpTimeout = settings.loadInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

        // With resetsettingsonversionchange above 1, a loaded config file version that differs
        // from the expected one and lies between 10 and 100 resets to defaults with code 21.
        // Versions below 10 go to migrateOldConfig instead, unless migration already happened.
        settings.resetOnVersionChange = settings.loadInt("resetsettingsonversionchange", settings.resetOnVersionChange);
        if (settings.resetOnVersionChange > 1) {
            if (quariVia.loadedcfgfileversion != settings.expectedCfgVersion) {
                if ((quariVia.loadedcfgfileversion >= 10) && (quariVia.loadedcfgfileversion <= 100)) {
                    settings.resetToDefaults(false, 21);
                }
            }
        }

        if ((quariVia.loadedcfgfileversion < 10) && (!PhoneEngine.migrated)) {
            settings.migrateOldConfig();
        }
        try {
            // The counter grows by one on every call. With subscriptions enabled, every 101st
            // call, or more than 30 failures, resets the subscription state to state 6, stops an
            // active manager and creates a new async save object. Example: the counter going from
            // 100 to 101 triggers the reset.
            settings.subsCounter++;
            if ((PhoneEngine.subsEnabled) && (((settings.subsCounter % 101) == 0) || (settings.subsFailures > 30))) {
                if (settings.subsFailures > 30) {
                    quariVia.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                } else {
                    quariVia.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                settings.subsState = 6;
                settings.lastSubsId = -1;
                settings.subsRetry = 0;
                settings.subsTimer = 0;
                settings.subsCallId = "";
                settings.subsDialog = "";
                settings.subsUri = "";
                settings.subsRetries = 0;
                settings.subsErrors = 0;
                settings.subsFlag1 = 0;
                settings.subsFlag2 = 0;
                settings.subsFlag3 = 0;
                settings.subsFlag4 = 0;
                settings.subsFlag5 = 0;
                settings.subsFlag6 = 0;
                settings.subsFlag7 = 0;
                settings.subsFailures = 0;
                if (settings.subsActive && (settings.subsManager != null)) {
                    settings.subsManager.stop();
                }
                quariVia.asynccfgsave = PhoneEngine.createAsyncSave();
            }

            // jbInit sits in the same try block as the subscription reset, so an exception there
            // also skips jbInit. It is the last step of initSettings.
            quariVia.jbInit();
        } catch (Throwable t) {
            settings.logException(1, "jbinit", t);
        }
    }
    /**
     * Copies configured parameters onto a PhoneEngine instance, the PhoneEngine static fields and the
     * QuariVia controls. Most reads pass the current value as the default, so an absent key leaves the
     * field as it was.
     */


private void loadSettings() {
		// Log levels above 4 enable the debug controls, show buttons 29 and 16, and hide label7.
		// Throughout this method, a key read twice in a row under an old and a new name means the
		// later key wins when it is set, since each read passes the previous value as its default.
		if (settings.logLevel > 4) {
			settings.debugControls = true;
			quariVia.jButton29.setEnabled(true);
			quariVia.jButton29.setVisible(true);
			quariVia.jButton16.setVisible(true);
			quariVia.label7.setVisible(false);
		}

		try {

			// A labelDisplayMode below 3 shows labelText, formatted, in label7, or hides label7
			// when the text is empty. Higher modes leave the label alone.
			if(PhoneEngine.labelDisplayMode < 3) {
				if (PhoneEngine.labelText.length() > 0) {
					quariVia.label7.setText(settings.formatLabelText(PhoneEngine.labelText));
				}
				else {
					quariVia.label7.setVisible(false);
				}
			}

		} catch (Throwable t) {
		}

		try {
			// Boolean.valueOf yields true only for the text true, in any case, so any other
			// compact value means false. The default depends on compactByDefault. auto_call
			// follows the compact flag unless automatic actions are disabled.
			if (settings != null && settings.compactByDefault) {
				quariVia.iscompact = Boolean.valueOf(settings.getString("compact","true")).booleanValue();
			}
			else {
				quariVia.iscompact = Boolean.valueOf(settings.getString("compact","false")).booleanValue();
			}
			quariVia.auto_call = quariVia.iscompact;
			if (PhoneEngine.autoActionsDisabled) {
				quariVia.auto_call = false;
			}
		} catch (Throwable t) {
		}

		//serveraddress;
		try {
			// serveraddress falls back to preconfigServerAddress. That static can be changed by
			// the preconfig_serveraddress key later in this method, but the later read does not
			// update this value.
			PhoneEngine.serverAddress = settings.getString("serveraddress", PhoneEngine.preconfigServerAddress).trim();

			settings.displaySipUsername = settings.getBoolean("displaysipusername",settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname",settings.displayDisplayName);
			settings.fastEncrypt = settings.getBoolean("fastencrypt",settings.fastEncrypt);
			PhoneEngine.fastEncryptKey = settings.getString("fastencryptkey",PhoneEngine.fastEncryptKey);
			// The key data is derived right after the key string is read, so a configured
			// fastencryptkey takes effect in the same run.
			settings.fastEncryptKeyData = PhoneEngine.deriveFastEncryptKey(PhoneEngine.fastEncryptKey);

			// Hiding works one way: a false flag hides the label and field, but a true flag does
			// not make them visible again.
			if (settings.displaySipUsername == false) {
				quariVia.jLabel1.setVisible(false);
				quariVia.field_authusername.setVisible(false);
			}
			if (settings.displayDisplayName == false) {
				quariVia.jLabel4.setVisible(false);
				quariVia.field_displayname.setVisible(false);
			}
		} catch (Throwable t) {
			settings.logError(3,"cannot load displayauthname",t);
		}

		try {
			PhoneEngine.debugEnabled = settings.getBoolean("debug",PhoneEngine.debugEnabled);
			settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);
		} catch (Throwable t) {
		}

		try {
			settings.startSipStack = settings.getInt("startsipstack",settings.startSipStack);

			// register decides auto-registration in layers. A value that parseBoolean accepts as
			// true raises both flags to at least 1, and any other value sets them to 0. Then the
			// exact strings false or 0 force 0 and clear mustConnect, while true or 2 raise the
			// flags to at least 1, with 2 also setting mustConnect. Any other text, including an
			// empty value, goes on to the credential check below.
			String registerSettings = settings.getString("register","");
			if (settings.parseBoolean(registerSettings, false)) {
				if (quariVia.auto_register < 1) {
					quariVia.auto_register = 1;
				}
				if (settings.autoRegister < 1) {
					settings.autoRegister = 1;
				}
			}
			else {
				quariVia.auto_register = 0;
				settings.autoRegister = 0;
			}
			if (registerSettings.equals("false") || registerSettings.equals("0")) {
				quariVia.auto_register = 0;
				settings.autoRegister = 0;
				settings.mustConnect = false;
			}
			else
			if (registerSettings.equals("true") || registerSettings.equals("2")) {
				if (quariVia.auto_register < 1) {
					quariVia.auto_register = 1;
				}
				if (settings.autoRegister < 1) {
					settings.autoRegister = 1;
				}
				if(registerSettings.equals("2")) {
					settings.mustConnect = true;
				}
			}
			else { //try to config
				// Credential check. username comes from the first non-empty of the username field,
				// the auth username field, and the keys username, t47r41, sipusername,
				// authusername, sipuser, user, usr and callerid; most of the key values pass
				// through decodeValue. These locals are used only for the decision and are not
				// stored.
				settings.registerConfigState = 0;
				String username = quariVia.GetFieldUsername();
				if(username.length() < 1) {
					username = quariVia.GetFieldAuthusername();
				}
				if(username.length() < 1) {
					username = settings.decodeValue(settings.getString("username",username));
				}
				if(username.length() < 1) {
					username = settings.decodeValue(settings.getString("t47r41",username).trim());
				}
				if(username.length() < 1) {
					username = settings.decodeValue(settings.getString("sipusername",username));
					if(username.length() < 1) {
						username = settings.decodeValue(settings.getString("authusername",username));
					}
					if(username.length() < 1) {
						username = settings.decodeValue(settings.getString("sipuser",username));
					}
					if(username.length() < 1) {
						username = settings.getString("user",username);
					}
					if(username.length() < 1) {
						username = settings.getString("usr",username);
					}
					if(username.length() < 1) {
						username = settings.decodeValue(settings.getString("callerid",username));
					}
				}
				// Password search order: password (defaulting to settings.password), then
				// sippassword, pwd, f83bgg63sp and md5.
				String pwd = settings.decodeValue(settings.getString("password",settings.password));
				if(pwd.length() < 1) {
					pwd = settings.decodeValue(settings.getString("sippassword",pwd).trim());
					if(pwd.length() < 1) {
						pwd = settings.getString("pwd",pwd).trim();
					}
				}
				if(pwd.length() < 1) {
					pwd = settings.decodeValue(settings.getString("f83bgg63sp",pwd).trim());
				}
				if(pwd.length() < 1) {
					pwd = settings.getString("md5",pwd);
				}

				// With automatic actions disabled, values below 2 become 0, so only an explicit 2
				// or higher survives.
				if (PhoneEngine.autoActionsDisabled) {
					if (quariVia.auto_register < 2) {
						quariVia.auto_register = 0;
					}
					if (settings.autoRegister < 2) {
						settings.autoRegister = 0;
					}
				}
				else {
					// A stored authMd5 together with a username counts as credentials, unless the
					// username is the placeholder USERNAME or authMd5 is MD5AUTH.
					if(username != null && settings.authMd5 != null && username.length() > 0 && settings.authMd5.length() > 0
							&& !username.equals("USERNAME") && !settings.authMd5.equalsIgnoreCase("MD5AUTH")) {
						if (quariVia.auto_register < 1) {
							quariVia.auto_register = 1;
						}
						if (settings.autoRegister < 1) {
							settings.autoRegister = 1;
						}
					}
					else
					if(username != null && pwd != null && username.length() > 0 && pwd.length() > 0
									&& (!username.equals("USERNAME") || !pwd.equals("PASSWORD"))) {
						if (quariVia.auto_register < 1) {
							quariVia.auto_register = 1;
						}
						if (settings.autoRegister < 1) {
							settings.autoRegister = 1;
						}
					}
					else {
						if (quariVia.auto_register < 2) {
							quariVia.auto_register = 0;
						}
						if (settings.autoRegister < 2) {
							settings.autoRegister = 0;
						}
					}
				}
			}
			// From here on settings.autoRegister always equals quariVia.auto_register. Whatever
			// the branches above set in the GUI field is what takes effect.
			settings.autoRegister = quariVia.auto_register;

			// Both flags use Boolean.valueOf, so only the text true, in any case, turns them on.
			quariVia.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest","false")).booleanValue();
			quariVia.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive","false")).booleanValue();

		} catch (Throwable t) {
		}


		try {
			settings.wpApiCache = settings.getInt("wpapicahche",settings.wpApiCache);
			settings.wpApiConnectToAddress = settings.getString("wpapiconnecttoaddress",settings.wpApiConnectToAddress).trim();
			settings.wpApiListenPort = settings.getInt("wpapilistenport",settings.wpApiListenPort);
			settings.wpApiListenPortTls = settings.getInt("wpapilistenporttls",settings.wpApiListenPortTls);
			PhoneEngine.wpApiForceTls = settings.getInt("wpapiforcetls",PhoneEngine.wpApiForceTls);
			settings.wpApiUdpListenPort = settings.getInt("wpapiudplistenport",settings.wpApiUdpListenPort);
			settings.maxLogSize = settings.getLong("maxlogsize",settings.maxLogSize);
			PhoneEngine.waveHeaderLen = settings.getInt("waveheaderlen",PhoneEngine.waveHeaderLen);
			settings.wpApiConnectPort = settings.getInt("wpapiconnectport",settings.wpApiConnectPort);
			settings.canUseUdpNotifications = settings.getInt("canuseudpnotifications",settings.canUseUdpNotifications);

			settings.techPrefix = settings.getString("techprefix",settings.techPrefix).trim();
			// The rewrite rules start from getDefaultRewriteRules and are then overridden in turn
			// by filters, numpxrewrite and numrewriterules, so the last of these keys that is set
			// wins.
			settings.numberRewriteRules = settings.getDefaultRewriteRules();
			settings.numberRewriteRules = settings.getString("filters",settings.numberRewriteRules).trim();

			settings.numberRewriteRules = settings.getString("numpxrewrite",settings.numberRewriteRules).trim();
			settings.numberRewriteRules = settings.getString("numrewriterules",settings.numberRewriteRules).trim();
			settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv",settings.numberRewriteRulesAdv).trim();

			if (settings.logLevel >= 5 && (settings.numberRewriteRules.length() > 0 || settings.numberRewriteRulesAdv.length() > 0)) {
				quariVia.PutToDebugLog(5,"EVENT, number rewrite rules: "+settings.numberRewriteRules+" / "+settings.numberRewriteRulesAdv);
			}
			settings.blacklist = settings.getString("blacklist",settings.blacklist).trim();

			settings.mediaEncExt = settings.getString("mediaenchext",settings.mediaEncExt).trim();

			// brandid is applied at once through applyBrandId, before the presence values are
			// read.
			PhoneEngine.brandId = settings.getInt("brandid",PhoneEngine.brandId);

			settings.applyBrandId();

			// enablepresence is read only while the current value is below 3, so a value of 3 or
			// more set earlier is not overridden here. A value of -1 becomes 1.
			if (PhoneEngine.enablePresence < 3) {
				PhoneEngine.enablePresence = settings.getInt("enablepresence",PhoneEngine.enablePresence);
			}
			if (PhoneEngine.enablePresence == -1) {
				PhoneEngine.enablePresence = 1;
			}

			settings.enablePresenceSip = settings.getInt("enablepresencesip",settings.enablePresenceSip);
			// In presence mode 1 a key named enablepresencesip_ plus a suffix built from parameter
			// 75149 may override enablepresencesip.
			if (PhoneEngine.enablePresence == 1 || PhoneEngine.enablePresence == -1) {
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"+settings.toPresenceKeySuffix(settings.getParameterById(75149)),settings.enablePresenceSip);
			}

			if (PhoneEngine.enableBlf < 3) {
				PhoneEngine.enableBlf = settings.getInt("enableblf",PhoneEngine.enableBlf);
			}

			String systemUsername = settings.getString("systemusername","").trim();
			// A new system username is saved only when it is non-empty, differs from the current
			// one and is not the placeholder USERNAME.
			if (systemUsername.length() > 0 && !PhoneEngine.systemUsername.equals(systemUsername) && !systemUsername.equals("USERNAME")) {
				PhoneEngine.systemUsername = systemUsername;
				settings.saveString("systemusername",PhoneEngine.systemUsername);
			}

			settings.jobTime = settings.getString("jtime",settings.jobTime);

			// jhour and jmin default to -1 instead of their current values, so a missing key
			// clears them. A job is scheduled only when a minute of 0 or more is configured.
			settings.jobHour = settings.getInt("jhour",-1);
			settings.jobMinute = settings.getInt("jmin",-1);

			if (settings.jobMinute >= 0) {
				settings.scheduleJob();
			}

			PhoneEngine.packageName = settings.getString("packagename",PhoneEngine.packageName).trim();
			PhoneEngine.fcmClientId = settings.getString("fcmclientid",PhoneEngine.fcmClientId).trim();
			PhoneEngine.fcmGateway = settings.getString("fcmgateway",PhoneEngine.fcmGateway).trim();

			// lasthasfcm is read only while its value is still -5, so it is loaded once.
			if (PhoneEngine.lastHasFcm == -5) {
				PhoneEngine.lastHasFcm = settings.getInt("lasthasfcm",PhoneEngine.lastHasFcm);
			}

			// Push notifications are configured when forced or not yet initialized.
			// pushnotifications defaults to the static value, and 7 is passed as the second
			// argument.
			if (settings.forcePushConfig || settings.pushInitialized == false) {
				settings.setPushNotifications(settings.getInt("pushnotifications",PhoneEngine.pushNotifications), 7);
			}

			// brandname is read after brandnamestr, so it wins when both are set.
			PhoneEngine.brandName = settings.getString("brandnamestr",PhoneEngine.brandName).trim();
			PhoneEngine.brandName = settings.getString("brandname",PhoneEngine.brandName).trim();
			PhoneEngine.licenseId = settings.getString("licenseid",PhoneEngine.licenseId).trim();

			PhoneEngine.tunnelServerAddress = settings.getString("tunnelserveraddress",PhoneEngine.tunnelServerAddress).trim();

			PhoneEngine.preconfigServerAddress = settings.getString("preconfig_serveraddress",PhoneEngine.preconfigServerAddress).trim();

			settings.opusExt = settings.getString("opusext",settings.opusExt).trim();

			settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets",settings.dropDuplicatePackets);

			// A non-empty lastpresence replaces the stored one. invisible, in any case, records
			// the current time in invisibleSince, and any other value sets it to 0. An empty value
			// changes nothing.
			String lastPresence = settings.getString("lastpresence",settings.lastPresence);
			if (lastPresence.length() > 0) {
				settings.lastPresence = lastPresence;
				if (settings.lastPresence.equalsIgnoreCase("invisible")) {
					settings.invisibleSince = PhoneEngine.getCurrentTime();
				}
				else {
					settings.invisibleSince = 0;
				}
			}

			settings.proxyUsername = settings.getString("proxyusername",settings.proxyUsername).trim();
			settings.proxyPassword = settings.getString("proxypassword",settings.proxyPassword).trim();

			settings.remoteProxyUsername = settings.getString("remoteproxyusername",settings.remoteProxyUsername).trim();
			settings.remoteProxyPassword = settings.getString("remoteproxypassword",settings.remoteProxyPassword).trim();

			settings.acceptText = settings.getString("accepttext",settings.acceptText).trim();
			settings.rejectText = settings.getString("rejecttext",settings.rejectText).trim();


			settings.getSockLocalIp = settings.getInt("getsocklocalip",settings.getSockLocalIp);

			settings.opusPayload = settings.getInt("opuspayload",settings.opusPayload);
			settings.opusWbPayload = settings.getInt("opuswbpayload",settings.opusWbPayload);
			settings.opusUwbPayload = settings.getInt("opusuwbpayload",settings.opusUwbPayload);
			settings.opusSwbPayload = settings.getInt("opusswbpayload",settings.opusSwbPayload);
			// A positive opusallpayload overrides the four Opus payload numbers read just above;
			// the default 0 leaves them as read.
			int allOPUSPayload = settings.getInt("opusallpayload",0);
			if (allOPUSPayload > 0) {
				settings.opusPayload = allOPUSPayload;
				settings.opusWbPayload = allOPUSPayload;
				settings.opusUwbPayload = allOPUSPayload;
				settings.opusSwbPayload = allOPUSPayload;
			}
			settings.opusChannels = settings.getInt("opuschannels",settings.opusChannels);

			settings.g7221Payload = settings.getInt("g7221payload",settings.g7221Payload);
			settings.g7221UwbPayload = settings.getInt("g7221uwbpayload",settings.g7221UwbPayload);

			settings.g7221Bitrate = settings.getInt("g7221bitrate",settings.g7221Bitrate);
			settings.g7221UwbBitrate = settings.getInt("g7221uwbbitrate",settings.g7221UwbBitrate);

			PhoneEngine.userAgent = settings.getString("useragent",PhoneEngine.userAgent).trim();
			PhoneEngine.sdpSessionName = settings.getString("sdpsessionname",PhoneEngine.sdpSessionName).trim();
			settings.rDeviceId = settings.getString("rdeviceid",settings.rDeviceId).trim();
			settings.supportList = settings.getString("supportlist",settings.supportList).trim();
			settings.deviceAddress = settings.getString("deviceaddress",settings.deviceAddress).trim();
			settings.email = settings.getString("email",settings.email).trim();

			PhoneEngine.sipProto = settings.getString("sipproto",PhoneEngine.sipProto).trim();
			// A non-empty sipproto gets a trailing colon when it has none. Example: sips becomes
			// sips:, while sips: stays as it is.
			if (PhoneEngine.sipProto.length() > 0 && PhoneEngine.sipProto.charAt(PhoneEngine.sipProto.length()-1) != ':') {
				PhoneEngine.sipProto = PhoneEngine.sipProto+":";
			}
			// The IMS values are loaded and applied only when ims3gpp or ims3gp has a value.
			// ims3gpp is read second and wins.
			if (settings.getString("ims3gpp","").length() > 0 || settings.getString("ims3gp","").length() > 0) {
				PhoneEngine.ims3gpp = settings.getInt("ims3gp",PhoneEngine.ims3gpp);
				PhoneEngine.ims3gpp = settings.getInt("ims3gpp",PhoneEngine.ims3gpp);
				settings.applyIms3gpp();
			}

			PhoneEngine.ims3gppMinPhoneLen = settings.getInt("ims3gpp_minphonelen",PhoneEngine.ims3gppMinPhoneLen);
			PhoneEngine.ims3gppPhoneNum = settings.getInt("ims3gpp_phonenum",PhoneEngine.ims3gppPhoneNum);
			PhoneEngine.ims3gppAuthUname = settings.getInt("ims3gpp_authuname",PhoneEngine.ims3gppAuthUname);
			PhoneEngine.ims3gppSms = settings.getInt("ims3gpp_sms",PhoneEngine.ims3gppSms);
			PhoneEngine.ims3gppSmsMultipart = settings.getInt("ims3gpp_sms_multipart",PhoneEngine.ims3gppSmsMultipart);
			PhoneEngine.ims3gppSmsc = settings.getString("ims3gpp_smsc",PhoneEngine.ims3gppSmsc);
			PhoneEngine.ims3gppUssd = settings.getInt("ims3gpp_ussd",PhoneEngine.ims3gppUssd);

			// With IMS SMS on, negative chat flags become 0. The sendchatiscomposing and
			// offlinechat keys read later can still change them.
			if(PhoneEngine.ims3gppSms > 0) {
				if (PhoneEngine.sendChatIsComposing < 0) {
					PhoneEngine.sendChatIsComposing = 0;
				}
				if (PhoneEngine.offlineChat < 0) {
					PhoneEngine.offlineChat = 0;
				}
			}

			PhoneEngine.sendChatIsComposing = settings.getInt("sendchatiscomposing",PhoneEngine.sendChatIsComposing);
			// enable_3pcc is read after 3pcc and wins. Values above 1 drop to 1 when licenseLevel
			// is below 40.
			PhoneEngine.enable3pcc= settings.getInt("3pcc",PhoneEngine.enable3pcc);
			PhoneEngine.enable3pcc= settings.getInt("enable_3pcc",PhoneEngine.enable3pcc);

			if (PhoneEngine.enable3pcc > 1 && PhoneEngine.licenseLevel < 40) {
				PhoneEngine.enable3pcc = 1;
				quariVia.PutToDebugLog(3,"WARNING, 3PCC is not available with this license");
			}

			settings.tlsVersion = settings.getString("tlsversion",settings.tlsVersion).trim();

			// transport is read after itransport with its value as the fallback, and
			// configuredTransport keeps that raw result. A negative result falls back to
			// presetTransport, then to the current transport, then to 0. TLS (2) drops to TCP (1)
			// below licenseLevel 40. Example: transport 2 with licenseLevel 30 ends as 1.
			int i = settings.getInt("itransport",settings.configuredTransport);
			i = settings.getInt("transport",i);
			settings.configuredTransport = i;
			if (i < 0) {
				i = settings.presetTransport;
			}
			if (i < 0) {
				i = settings.transport;
			}
			if(i < 0) {
				i = 0;
			}
			settings.transport = i;
			if (settings.transport == 2 && PhoneEngine.licenseLevel < 40) {
				settings.transport = 1;
				quariVia.PutToDebugLog(3,"WARNING, TLS is not available with this license");
			}
		 // The textual forms udp, tcp and tls, in any case, set both transport fields to 0, 1 or
		 // 2. They are matched after the license check above.
		 String ts = settings.getString("transport","");
		 if (ts.equalsIgnoreCase("udp")) {
			 settings.transport = 0;
			 settings.configuredTransport = 0;
		 }
		 else
		 if (ts.equalsIgnoreCase("tcp")) {
			 settings.transport = 1;
			 settings.configuredTransport = 1;
		 }
		 else
		 if (ts.equalsIgnoreCase("tls")) {
			 settings.transport = 2;
			 settings.configuredTransport = 2;
		 }

		 // mediaencryption wins over mediaenc. initialMediaEncryption records the value loaded
		 // here.
		 settings.mediaEncryption = settings.getInt("mediaenc",settings.mediaEncryption);
		 settings.mediaEncryption = settings.getInt("mediaencryption",settings.mediaEncryption);
		 settings.initialMediaEncryption = settings.mediaEncryption;
		 settings.strictSrtp = settings.getInt("strictsrtp",settings.strictSrtp);
		 settings.permissiveSrtpDecode = settings.getInt("permissivesrtpdecode",settings.permissiveSrtpDecode);
		 settings.srtpSuite = settings.getString("srtp_suite",settings.srtpSuite);

		 settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients",settings.canCreateMultipleTcpClients);

		 settings.autoTransportUdpPacketLoss1 = settings.getInt("autotransport_udppacketloss1",settings.autoTransportUdpPacketLoss1);
		 settings.autoTransportUdpPacketLoss2 = settings.getInt("autotransport_udppacketloss2",settings.autoTransportUdpPacketLoss2);

		 settings.translateMode = settings.getInt("translatemode",settings.translateMode);

		 settings.udpReadTimeout = settings.getInt("udpreadtimeout",settings.udpReadTimeout);

		 PhoneEngine.showServerInput = settings.getInt("showserverinput",PhoneEngine.showServerInput);
		 PhoneEngine.autoProvisioning = settings.getInt("autoprovisioning",PhoneEngine.autoProvisioning);

		 // A showserverinput of 1 is resolved at once: 0 when a server preset exists, 2 otherwise.
		 if (PhoneEngine.showServerInput == 1) {
			 if(PhoneEngine.serverPreset.length() > 0) {
				 PhoneEngine.showServerInput = 0;
			 }
			 else {
				 PhoneEngine.showServerInput = 2;
			 }
		 }


		 PhoneEngine.autoTransportDetect = settings.getBoolean("autotransportdetect",PhoneEngine.autoTransportDetect);

		 settings.canTransportSwitch = settings.getBoolean("canstransportswitch",settings.canTransportSwitch);
		 settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep",settings.canTryUdpDirectEp);

		 PhoneEngine.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt",PhoneEngine.allowSimpleUdpEncrypt);

		 // ssidMatched is set only when an ssidCode is defined and the ssidcode key equals it,
		 // ignoring case. This method does not clear it.
		 if(PhoneEngine.ssidCode.length() > 0) {
			 String ssidcode = settings.getString("ssidcode","").trim();
			 if (ssidcode.equalsIgnoreCase(PhoneEngine.ssidCode)) {
				 PhoneEngine.ssidMatched = 1;
			 }
		 }

		 settings.autoTransportUdp = settings.getBoolean("autotransport_udp",settings.autoTransportUdp);
		 settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect",settings.autoTransportTcpDirect);
		 settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2",settings.autoTransportTcpDirect2);
		 settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy",settings.autoTransportTcpProxy);
		 settings.autoTransportTcpProxySocks = settings.getBoolean("autotransport_tcpproxysocks",settings.autoTransportTcpProxySocks);
		 settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks",settings.autoTransportTcpRemoteProxySocks);
		 settings.autoTransportRemoteProxyConnect = settings.getBoolean("autotransport_remoteproxyconnect",settings.autoTransportRemoteProxyConnect);
		 settings.autoTransportTls = settings.getBoolean("autotransport_tls",settings.autoTransportTls);
		 settings.autoTransportRemoteTunnel = settings.getBoolean("autotransport_remotetunnel",settings.autoTransportRemoteTunnel);
		 settings.autoTransportProxyConnect = settings.getBoolean("autotransport_proxyconnect",settings.autoTransportProxyConnect);
		 PhoneEngine.autoTransportHttp = settings.getBoolean("autotransport_http",PhoneEngine.autoTransportHttp);

		 PhoneEngine.directServerAddress = settings.getString("directserveraddress",PhoneEngine.directServerAddress).trim();
		 PhoneEngine.directServerDomain = settings.getString("directserverdomain",PhoneEngine.directServerDomain).trim();
		 PhoneEngine.backupServer = settings.getString("backupserver",PhoneEngine.backupServer).trim();
		 PhoneEngine.backupServerDomain = settings.getString("backupserverdomain",PhoneEngine.backupServerDomain).trim();

		 // An empty direct server address falls back to serveraddressfirst.
		 if(PhoneEngine.directServerAddress.length() < 1) {
			 PhoneEngine.directServerAddress = settings.getString("serveraddressfirst","").trim();
		 }


		 settings.audioDeviceIn = settings.getString("audiodevicein",settings.audioDeviceIn).trim();
		 settings.audioDeviceOut = settings.getString("audiodeviceout",settings.audioDeviceOut).trim();
		 settings.audioDeviceRing = settings.getString("audiodevicering",settings.audioDeviceRing).trim();

		 settings.profileStatusText = settings.getString("profilestatustext",settings.profileStatusText).trim();

		 settings.changeCodecForConf = settings.getInt("changecodecforconf",settings.changeCodecForConf);
		 settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);

		 // Server types 3, 4 and 5 without a direct address use connectMode 2 and turn STUN off
		 // unless useStun is 5 or more. The usestun keys read next can turn STUN on again.
		 if ((settings.getServerType() == 3 || settings.getServerType() == 4 || settings.getServerType() == 5) && PhoneEngine.directServerAddress.length() < 1) {
			 settings.connectMode = 2;
			 if (PhoneEngine.useStun < 5) {
				 PhoneEngine.useStun = 0;
			 }
		 }

		 // use_rport wins over userport. For STUN, the last set key among usestun, use_stun,
		 // use_fast_stun and fast_stun wins, and a result above 5 becomes 2. Example: 7 gives 2.
		 settings.useRport = settings.getInt("userport",settings.useRport);
		 settings.useRport = settings.getInt("use_rport",settings.useRport);
		 PhoneEngine.useStun = settings.getInt("usestun",PhoneEngine.useStun);
		 PhoneEngine.useStun = settings.getInt("use_stun",PhoneEngine.useStun);

		 PhoneEngine.useStun = settings.getInt("use_fast_stun",PhoneEngine.useStun);
		 PhoneEngine.useStun = settings.getInt("fast_stun",PhoneEngine.useStun);

		 if (PhoneEngine.useStun > 5) {
			 PhoneEngine.useStun = 2;
		 }

		 // These values come from quariVia.getParameter, not from settings, and default to 1. A
		 // result below 1 clears rtpStun before the rtpstun keys, which can set it again.
		 int fast_stun = quariVia.getParameter("usestun",1);
		 fast_stun = quariVia.getParameter("use_stun",fast_stun);

		 int fast_stun_use2 = quariVia.getParameter("use_fast_stun",fast_stun);
		 int fast_stun_use = quariVia.getParameter("fast_stun",fast_stun_use2);
		 if (fast_stun_use < 1) {
			 PhoneEngine.rtpStun = 0;
		 }

		 // use_rtpstun is read after rtpstun and wins.
		 PhoneEngine.rtpStun = settings.getInt("rtpstun",PhoneEngine.rtpStun);
		 PhoneEngine.rtpStun = settings.getInt("use_rtpstun",PhoneEngine.rtpStun);
		 if (PhoneEngine.rtpStun == 0 && PhoneEngine.p2pRtp < 2) {
		 }

		 // With rtpStun 1, RTP STUN is turned off (-1) when the address from parameter 45562 is on
		 // the LAN. Otherwise it is also turned off when the resolved host of parameter 45563 is
		 // on the same subnet as that value.
		 if (PhoneEngine.rtpStun == 1) {
			 String serverAddr =  settings.getParameterById(45562);
			 boolean serverOnLan = settings.isLanAddress(serverAddr);
			 if (serverOnLan) {
				 PhoneEngine.rtpStun = -1;
				 if (settings.logLevel >= 5) {
					 settings.log(5, "EVENT, turn off rtp stun on lan a "+settings.getParameterById(45562));
				 }
			 }
			 else {
				 String    svrIPAddr = settings.resolveHost(settings.extractHost(settings.getParameterById(45563)));
				 boolean sameSubnet = settings.isSameSubnet(svrIPAddr, settings.getParameterById(45563));
				 if (sameSubnet) {
					 PhoneEngine.rtpStun = -1;
					 if (settings.logLevel >= 5) {
						 settings.log(5, "EVENT, turn off rtp stun on same subnet a "+svrIPAddr+" "+settings.getParameterById(45563));
					 }
				 }
			 }
		 }

		 settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout",settings.dnsRecordTimeout);

		 // The last set key among p2prtp, fast_ice and use_fast_ice wins. A value below 1 is only
		 // logged.
		 PhoneEngine.p2pSignaling = settings.getInt("p2psignaling",PhoneEngine.p2pSignaling);
		 PhoneEngine.p2pRtp = settings.getInt("p2prtp",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtp = settings.getInt("fast_ice",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtp = settings.getInt("use_fast_ice",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtpEncrypt = settings.getInt("p2prtpencryt",PhoneEngine.p2pRtpEncrypt);
		 if (PhoneEngine.p2pRtp < 1) {
			 settings.log(5,"EVENT, not using p2prtp");
		 }

		 settings.aqTest = settings.getInt("aqtest",settings.aqTest);
		 // A positive aqtest turns off peer-to-peer RTP and STUN after all their keys are read, so
		 // it overrides them.
		 if (settings.aqTest > 0) {
			 PhoneEngine.p2pRtp = 0;
			 PhoneEngine.useStun = 0;
		 }

		 settings.waitForStun = settings.getInt("waitforstun",settings.waitForStun);
		 settings.waitForMediaEnch = settings.getInt("waitformediaench",settings.waitForMediaEnch);

		 settings.doubleSendRtp = settings.getInt("doublesendrtp",settings.doubleSendRtp);

		 settings.disableNagle = settings.getInt("disablenagle",settings.disableNagle);

		 settings.allowShortPackets = settings.getInt("allowshortpackets",settings.allowShortPackets);

		 settings.allowEcho = settings.getInt("allowecho",settings.allowEcho);
		 settings.checkSystemHttpProxy = settings.getInt("checksystemhttpproxy",settings.checkSystemHttpProxy);
		 settings.pastMaxCallCount = settings.getInt("pastmaxcallcount",settings.pastMaxCallCount);
		 settings.multipleRtp = settings.getInt("multiplertp",settings.multipleRtp);

		 settings.userDirType = settings.getInt("userdirtype",settings.userDirType);

		 // Each codec has a short key and an underscored key. The underscored one is read second
		 // and wins.
		 settings.useGsm = settings.getInt("usegsm",settings.useGsm);
		 settings.useGsm = settings.getInt("use_gsm",settings.useGsm);

		 settings.useIlbc = settings.getInt("useilbc",settings.useIlbc);
		 settings.useIlbc = settings.getInt("use_ilbc",settings.useIlbc);

		 settings.useSpeex = settings.getInt("usespeex",settings.useSpeex);
		 settings.useSpeex = settings.getInt("use_speex",settings.useSpeex);

		 settings.useSpeexWb = settings.getInt("usespeexwb",settings.useSpeexWb);
		 settings.useSpeexWb = settings.getInt("use_speexwb",settings.useSpeexWb);

		 settings.useSpeexUwb = settings.getInt("usespeexuwb",settings.useSpeexUwb);
		 settings.useSpeexUwb = settings.getInt("use_speexuwb",settings.useSpeexUwb);

		 settings.useOpus = settings.getInt("useopus",settings.useOpus);
		 settings.useOpus = settings.getInt("use_opus",settings.useOpus);
		 settings.useOpusWb = settings.getInt("useopuswb",settings.useOpusWb);
		 settings.useOpusWb = settings.getInt("use_opuswb",settings.useOpusWb);
		 settings.useOpusUwb = settings.getInt("useopusuwb",settings.useOpusUwb);
		 settings.useOpusUwb = settings.getInt("use_opusuwb",settings.useOpusUwb);
		 settings.useOpusSwb = settings.getInt("useopusswb",settings.useOpusSwb);
		 settings.useOpusSwb = settings.getInt("use_opusswb",settings.useOpusSwb);

		 settings.useG7221 = settings.getInt("useg7221",settings.useG7221);
		 settings.useG7221 = settings.getInt("use_g7221",settings.useG7221);
		 settings.useG7221Uwb= settings.getInt("useg7221uwb",settings.useG7221Uwb);
		 settings.useG7221Uwb= settings.getInt("use_g7221uwb",settings.useG7221Uwb);

		 settings.opusCfgFec = settings.getInt("opus_cfg_fec",settings.opusCfgFec);
		 settings.opusAutoBiw = settings.getInt("opus_autobiw",settings.opusAutoBiw);
		 settings.opusCfgDtx = settings.getInt("opus_cfg_dtx",settings.opusCfgDtx);
		 settings.opusCfgVbr = settings.getInt("opus_cfg_vbr",settings.opusCfgVbr);
		 settings.opusCfgLoss= settings.getInt("opus_cfg_loss",settings.opusCfgLoss);
		 settings.opusCfgComplexity = settings.getInt("opus_cfg_complexity",settings.opusCfgComplexity);
		 settings.opusCfgSampleRate = settings.getInt("opus_cfg_samplerate",settings.opusCfgSampleRate);
		 settings.opusCfgBitrate= settings.getInt("opus_cfg_bitrate",settings.opusCfgBitrate);
		 settings.opusCfgBw = settings.getInt("opus_cfg_bw",settings.opusCfgBw);

		  settings.wrongPubRegDetected = settings.getInt("wrongpubregdetected",settings.wrongPubRegDetected);
		  settings.strictIp = settings.getBoolean("strictip",settings.strictIp);
		  settings.needUnregister = settings.getBoolean("needunregister",settings.needUnregister);

		  settings.showToasts = settings.getBoolean("showtoasts",settings.showToasts);

		  settings.disableWbForPstn = settings.getInt("disablewbforpstn",settings.disableWbForPstn);
		  settings.optimizeCodecOnConf = settings.getInt("optimizecodeconconf",settings.optimizeCodecOnConf);

		  settings.detectLanPeers = settings.getInt("detectlanpeers",settings.detectLanPeers);

		  settings.disableWbOnMac = settings.getInt("disablewbonmac",settings.disableWbOnMac);
		  settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck",settings.releaseAfterWidebandCheck);
		  settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate",settings.reopenWithDifferentSampleRate);

		  settings.callRetryOnReject = settings.getInt("callretryonreject",settings.callRetryOnReject);

		  settings.canLoadG729 = settings.getInt("canloadg729",settings.canLoadG729);
		  settings.canLoadGsm = settings.getInt("canloadgsm",settings.canLoadGsm);

		  PhoneEngine.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec",PhoneEngine.alwaysAllowLowCodec);
		 // An alwaysAllowLowCodec of 1 is cleared to 0 when any of the listed codec keys has a
		 // non-empty value.
		 if (PhoneEngine.alwaysAllowLowCodec == 1 ) {
			 if (			 (
					 (settings.getString("useg729","").length() > 0
					 || settings.getString("use_g729","").length() > 0)
					 || (settings.getString("use_pcmu","").length() > 0)
					 || (settings.getString("usepcmu","").length() > 0)
					 || (settings.getString("use_pcma","").length() > 0)
					 || (settings.getString("use_opus","").length() > 0)
					 || (settings.getString("use_opuswb","").length() > 0)
					 || (settings.getString("use_opusuwb","").length() > 0)
					 || (settings.getString("use_speexwb","").length() > 0)
					 || (settings.getString("usespeex","").length() > 0)
					 || (settings.getString("use_speexuwb","").length() > 0)
					 || (settings.getString("use_gsm","").length() > 0)
					 || (settings.getString("use_ilbc","").length() > 0)
					 )
					 ) {
				 PhoneEngine.alwaysAllowLowCodec = 0;
			 }
		 }

		 settings.useG729 = settings.getInt("useg729",settings.useG729);
		 settings.useG729 = settings.getInt("use_g729",settings.useG729);

		 settings.playRing = settings.getInt("playring",settings.playRing);
		 settings.tonePlayerMode = settings.getInt("toneplayermode",settings.tonePlayerMode);

		 settings.playDisc = settings.getInt("playdisc",settings.playDisc);

		 settings.idleSeconds = settings.getLong("idleseconds",settings.idleSeconds);

		 settings.usePcmu = settings.getInt("usepcmu",settings.usePcmu);
		 settings.usePcmu = settings.getInt("use_pcmu",settings.usePcmu);

		 settings.usePcma = settings.getInt("usepcma",settings.usePcma);
		 settings.usePcma = settings.getInt("use_pcma",settings.usePcma);

		 settings.useH264 = settings.getInt("use_h264",settings.useH264);
		 settings.useH265 = settings.getInt("use_h265",settings.useH265);
		 settings.useH261 = settings.getInt("use_h261",settings.useH261);
		 settings.useH263 = settings.getInt("use_h263",settings.useH263);
		 settings.useMpeg4 = settings.getInt("use_mpeg4",settings.useMpeg4);
		 settings.useMpeg2 = settings.getInt("use_mpeg2",settings.useMpeg2);
		 settings.useMpeg1 = settings.getInt("use_mpeg1",settings.useMpeg1);
		 settings.useVp8 = settings.getInt("use_v8",settings.useVp8);
		 settings.useVp8 = settings.getInt("use_vp8",settings.useVp8);
		 settings.useVp9 = settings.getInt("use_v9",settings.useVp9);
		 settings.useVp9 = settings.getInt("use_vp9",settings.useVp9);
		 settings.useTheora = settings.getInt("use_theora",settings.useTheora);

		 settings.maxJitterPackets = settings.getInt("maxjitterpackets",settings.maxJitterPackets);

		 settings.codecRetry = settings.getBoolean("codecretry",settings.codecRetry);

  		 // redialonfail defaults to 2, which changes nothing. 0 caps allowRecall at 1, and 1
  		 // raises it to at least 3. The allowrecall key read next overrides both. Example:
  		 // redialonfail 1 with allowRecall 2 gives 3.
  		 int redialonfail = settings.getInt("redialonfail",2);
  		 if (redialonfail == 0) {
  			 if (settings.allowRecall > 1) {
  				 settings.allowRecall = 1;
  			 }
  		 }
  		 else
  		 if (redialonfail == 1) {
  			 if (settings.allowRecall < 3) {
  				 settings.allowRecall = 3;
  			 }
  		 }

		 settings.allowRecall = settings.getInt("allowrecall",settings.allowRecall);
		 settings.jitterSize = settings.getInt("jittersize",settings.jitterSize);
		 // A jittersize outside 0 to 6 becomes 3. Example: 9 gives 3.
		 if (settings.jitterSize < 0 || settings.jitterSize > 6) {
			 settings.jitterSize = 3;
		 }
		 settings.allowSpeedup = settings.getInt("allowspeedup",settings.allowSpeedup);
		 settings.allowFirstDrop = settings.getInt("allowfirstdrop",settings.allowFirstDrop);
		 settings.rtpPort = settings.getInt("rtpport",settings.rtpPort);
		 settings.incRtpPort = settings.getInt("incrtpport",settings.incRtpPort);
		 settings.signalingPort = settings.getInt("signalingport",settings.signalingPort);

		 settings.disableWriteToDesktop = settings.getInt("disablewritetodesktop",settings.disableWriteToDesktop);

		 settings.natOpenPackets = settings.getInt("natopenpackets",settings.natOpenPackets);
		 settings.natOpenPacketsAlways = settings.getInt("natopenpacketsalways",settings.natOpenPacketsAlways);

		 settings.streamSoundIsRtp = settings.getInt("streamsoundisrtp",settings.streamSoundIsRtp);

		 // The streaming keys are read only when streamingLevel is 1 or more. Otherwise a value in
		 // sendmediain_to or sendmediaout_to only logs a warning. sendmedia_line wins over
		 // sendmediaout_line.
		 if (PhoneEngine.streamingLevel >= 1) {
			 settings.sendMediaType = settings.getInt("sendmedia_type", settings.sendMediaType);
			 settings.sendMediaLine = settings.getInt("sendmediaout_line", settings.sendMediaLine);
			 settings.sendMediaLine = settings.getInt("sendmedia_line", settings.sendMediaLine);
			 settings.sendMediaMarks = settings.getInt("sendmedia_marks", settings.sendMediaMarks);
			 settings.sendMediaInConf = settings.getInt("sendmediain_conf", settings.sendMediaInConf);
			 settings.sendMediaInTo = settings.getInt("sendmediain_to", settings.sendMediaInTo);
			 settings.sendMediaOutTo = settings.getInt("sendmediaout_to", settings.sendMediaOutTo);
			 settings.sendMediaFrom = settings.getInt("sendmedia_from", settings.sendMediaFrom);
			 settings.sendMediaToIp = settings.getString("sendmedia_to_ip", settings.sendMediaToIp);
			 settings.sendMediaSeq = settings.getInt("sendmedia_seq", settings.sendMediaSeq);
		 }
		 else {
			 if (settings.getString("sendmediain_to", "").length() > 0 || settings.getString("sendmediaout_to", "").length() > 0) {
				 quariVia.PutToDebugLog(2,"WARNING,streaming not available with this license");
			 }
		 }

		 settings.natOpenPacketType = settings.getInt("natopenpackettype",settings.natOpenPacketType);

	     settings.rejectCallsFromUnknown = settings.getInt("rejectcallsfromunknown",settings.rejectCallsFromUnknown);
		 settings.rejectCallTo = settings.getInt("rejectcallto",settings.rejectCallTo);

		 settings.setRInstance = settings.getInt("setrinstance",settings.setRInstance);
		 settings.setInstanceId = settings.getInt("setinstanceid",settings.setInstanceId);
		 settings.setRoutePath = settings.getInt("setroutepath",settings.setRoutePath);

		 settings.ciscoTest = settings.getInt("ciscotest",settings.ciscoTest);

		 // extraregisteraccounts and oldfcmaccounts are read only when licenseLevel is above 30.
		 if (PhoneEngine.licenseLevel > 30) {
			 settings.extraRegisterAccounts = settings.getString("extraregisteraccounts",settings.extraRegisterAccounts);
			 settings.oldFcmAccounts = settings.getString("oldfcmaccounts", settings.oldFcmAccounts);
		 }
		 settings.acceptSrvExpire = settings.getInt("acceptsrvexpire",settings.acceptSrvExpire);

		 settings.registerInterval = settings.getLong("registerinterval",settings.registerInterval);

		 settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val",settings.actualRegisterExpiresVal);
		 // actualregisterexpires_div is parsed as a float, with 2.0 as the fallback, only when the
		 // key is present; otherwise the field keeps its value.
		 if (settings.getString("actualregisterexpires_div","").length() > 0) {
			 settings.actualRegisterExpiresDiv = PhoneEngine.parseFloat(settings.getString("actualregisterexpires_div",""),2.0F);
		 }

		 settings.allowList = settings.getString("allowlist",settings.allowList);
		 settings.blfUserList = settings.getString("blfuserlist",settings.blfUserList);
		 settings.presenceUserList = settings.getString("presenceuserlist",settings.presenceUserList);
		 settings.exContactList = settings.getString("excontactlist",settings.exContactList);

		 settings.authType = settings.getInt("authtype",settings.authType);

		 settings.newDialogForRefer = settings.getInt("newdialogforrefer",settings.newDialogForRefer);
		 settings.useServerDomainForRefer = settings.getInt("useserverdomainforrefer",settings.useServerDomainForRefer);

		 settings.allowRecordRouteComma = settings.getInt("allowrecordroutecomma",settings.allowRecordRouteComma);
		 settings.rrOrder = settings.getInt("rrorder",settings.rrOrder);

		 settings.maxLines = settings.getInt("maxlines",settings.maxLines);

		 settings.maxLinesEx = settings.getInt("maxlinesex",settings.maxLinesEx);

		 settings.discMode = settings.getInt("discmode",settings.discMode);

		 settings.checkLastSdpConnect = settings.getInt("checklastsdpconnect",settings.checkLastSdpConnect);

		 settings.transferType = settings.getInt("transfertype",settings.transferType);
		 settings.allowReplace = settings.getInt("allowreplace",settings.allowReplace);

		 settings.enableDirectCalls = settings.getInt("enabledirectcalls",settings.enableDirectCalls);

		 settings.sendRegisterNotifications = settings.getInt("sendregisternotifications",settings.sendRegisterNotifications);

		 settings.fineTuneHistory = settings.getString("finetunehistory",settings.fineTuneHistory);

		 PhoneEngine.askForWhitelist = settings.getInt("askforwhitelist",PhoneEngine.askForWhitelist);

		 PhoneEngine.scheduledWakeupStarted = settings.getInt("scheduledwakeupstarted",PhoneEngine.scheduledWakeupStarted);
		 PhoneEngine.serviceClassName = settings.getString("serviceclassname",PhoneEngine.serviceClassName);
		 PhoneEngine.operationMode = settings.getInt("operation_mode",PhoneEngine.operationMode);
		 PhoneEngine.runService = settings.getInt("runservice",PhoneEngine.runService);
		 PhoneEngine.scheduledWakeup = settings.getInt("scheduledwakeup",PhoneEngine.scheduledWakeup);

		 settings.dtmfPayload = settings.getInt("dtmfpayload",settings.dtmfPayload);

		  settings.checkViaAddress = settings.getInt("checkviaaddress",settings.checkViaAddress);

		  settings.audioBufferLength = settings.getInt("audiobufferlength",settings.audioBufferLength);

		  settings.enableAudioStreams = settings.getInt("enableaudiostreams",settings.enableAudioStreams);
		  settings.debugStreaming = settings.getInt("debugstreaming",settings.debugStreaming);
		  settings.hideUsernamePwdInput = settings.getBoolean("hideusernamepwdinput",settings.hideUsernamePwdInput);

		  settings.transferDelay = settings.getInt("transferdelay",settings.transferDelay);
		  settings.transferWithReplace = settings.getInt("transferwithreplace",settings.transferWithReplace);
		  settings.transferWithReplace = settings.getInt("transfwithreplace",settings.transferWithReplace);

		  settings.inverseTransfer = settings.getInt("inversetransfer",settings.inverseTransfer);
		  settings.disconIncomingRefer = settings.getInt("disconincomingrefer",settings.disconIncomingRefer);
		  settings.subscribeForTransfer = settings.getInt("subscribefortransfer",settings.subscribeForTransfer);

		  PhoneEngine.webrtcServerAddress = settings.getString("webrtcserveraddress",PhoneEngine.webrtcServerAddress);

	  	   settings.videoBandwidth = settings.getInt("video_bandwidth",settings.videoBandwidth);
		   settings.videoWidth = settings.getInt("video_width",settings.videoWidth);
		   settings.videoHeight = settings.getInt("video_height",settings.videoHeight);
		   settings.videoMinWidth = settings.getInt("video_min_width",settings.videoMinWidth);
		   settings.videoMinHeight = settings.getInt("video_min_height",settings.videoMinHeight);
		   settings.videoMaxWidth = settings.getInt("video_max_width",settings.videoMaxWidth);
		   settings.videoMaxHeight = settings.getInt("video_max_height",settings.videoMaxHeight);
		   settings.videoPortFfmpegSendTo = settings.getInt("video_port_ffmpegsendto",settings.videoPortFfmpegSendTo);
		   settings.videoPortFfplayListen = settings.getInt("video_port_ffplaylisten",settings.videoPortFfplayListen);

		   settings.holdOnTransfer = settings.getInt("holdontransfer",settings.holdOnTransfer);
		   settings.waitForTransferNotify = settings.getInt("waitfortransfernotify",settings.waitForTransferNotify);

		   // holdtype is read second and wins over holdtypeonhold.
		   settings.holdType = settings.getInt("holdtypeonhold",settings.holdType);
		   settings.holdType = settings.getInt("holdtype",settings.holdType);

		   settings.muteOnHold = settings.getInt("muteonhold",settings.muteOnHold);

		   settings.holdExplicite = settings.getInt("holdexplicite",settings.holdExplicite);
		   settings.defMute = settings.getInt("defmute",settings.defMute);
		   settings.defSetMuted = settings.getInt("defsetmuted",settings.defSetMuted);
		   settings.defSetHolded = settings.getInt("defsetholded",settings.defSetHolded);
		   settings.defSetHoldedVideo = settings.getInt("defsetholdedvideo",settings.defSetHoldedVideo);
		   settings.keepVideoSdpOnHold = settings.getInt("keepvideosdponhold",settings.keepVideoSdpOnHold);

		   PhoneEngine.allowCallRedirect = settings.getInt("allowcallredirect",PhoneEngine.allowCallRedirect);

		   PhoneEngine.upnpNat = settings.getInt("upnpnat",PhoneEngine.upnpNat);

		   PhoneEngine.checkVolumeLevel = settings.getInt("checkvolumelevel",PhoneEngine.checkVolumeLevel);

		   PhoneEngine.useCommDevice = settings.getInt("usecommdevice",PhoneEngine.useCommDevice);
		   // usecommdevice 0 sets focusAudio to 1 and usecommdevice 1 sets it to 2; other values
		   // leave it. The focusaudio key read later can override this.
		   if (PhoneEngine.useCommDevice == 0) {
			   settings.focusAudio = 1;
		   }
		   else
		   if (PhoneEngine.useCommDevice == 1) {
			   settings.focusAudio = 2;
		   }

		   // A negative disableSameCall is resolved from flags in this order: blocked modes give
		   // 1, allowed modes or disabled automatic actions give 0, and fallback modes give 1. If
		   // none of these flags is set, it stays negative. The disablesamecall key then overrides
		   // it.
		   if (PhoneEngine.disableSameCall < 0) {
			   if (PhoneEngine.sameCallBlockedMode || PhoneEngine.sameCallBlockedAlt) {
				   PhoneEngine.disableSameCall = 1;
			   }
	 		   else
			   if (PhoneEngine.sameCallAllowedMode || PhoneEngine.autoActionsDisabled || PhoneEngine.sameCallAllowedAlt) {
				   PhoneEngine.disableSameCall = 0;
			   }
	 		   else
			   if (PhoneEngine.sameCallFallbackMode || PhoneEngine.sameCallFallbackAlt) {
				   PhoneEngine.disableSameCall = 1;
			   }
		   }

		   PhoneEngine.disableSameCall = settings.getInt("disablesamecall",PhoneEngine.disableSameCall);

		   settings.forceReregister = settings.getInt("forcereregister",settings.forceReregister);

		 settings.searchForLocalAddress = settings.getInt("searchforlocaladdress",settings.searchForLocalAddress);

		 settings.acceptHoldChange = settings.getInt("acceptholdchange",settings.acceptHoldChange);
		 settings.addContactToRoute = settings.getInt("addcontacttoroute",settings.addContactToRoute);
		 settings.httpContentLength = settings.getInt("httpcontentlength",settings.httpContentLength);

		  settings.playbackStreamFormat = settings.getInt("playbacksteamformat",settings.playbackStreamFormat);

		  settings.realtimePlayback = settings.getInt("realtimeplayback",settings.realtimePlayback);

		  settings.voiceRecording = settings.getInt("voicerecording",settings.voiceRecording);
		  // Voice recording needs licenseLevel 30 or more and a voice record license. Otherwise it
		  // is forced to 0 with a warning.
		  if (settings.voiceRecording > 0 && (PhoneEngine.licenseLevel < 30 || PhoneEngine.voiceRecordLicense < 1)) {
			  settings.voiceRecording = 0;
			  quariVia.PutToDebugLog(2,"WARNING,voice record not available with this license");
		  }

		// When voicerecording is configured, its value is saved as lastepvoicerecording whenever
		// it changed. Without that key, the stored value is loaded, and it is replaced by the
		// current value and saved only when it is below 1 and differs.
		if (settings.getString("voicerecording","").length() > 0) {
			 if (settings.lastEpVoiceRecording != settings.voiceRecording) {
				 settings.lastEpVoiceRecording = settings.voiceRecording;
				 settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
			 }
		}
		else {
			 settings.lastEpVoiceRecording = settings.getInt("lastepvoicerecording",settings.lastEpVoiceRecording);
			 if (settings.lastEpVoiceRecording < 1 && settings.lastEpVoiceRecording != settings.voiceRecording) {
				 settings.lastEpVoiceRecording = settings.voiceRecording;
				 settings.saveInt("lastepvoicerecording", settings.lastEpVoiceRecording);
	  		  }
		}

		  settings.keepRecFiles = settings.getInt("keeprecfiles",settings.keepRecFiles);

		  // On Android, a non-empty androidvoicerecording key sets voiceRecording to 1 when true
		  // and to 0 otherwise.
		  if (PhoneEngine.isAndroid) {
			  if (settings.getString("androidvoicerecording","").length() > 0) {
				  if (settings.getBoolean("androidvoicerecording",false)) {
					  settings.voiceRecording = 1;
				  }
				  else {
					  settings.voiceRecording = 0;
				  }
			  }
		  }

		  String voiceRecordingUpload = settings.getString("voicerecupload","").trim();
		  // voicerecupload is applied through setVoiceRecUpload only when non-empty.
		  if(voiceRecordingUpload.length() > 0) {
			  settings.setVoiceRecUpload(voiceRecordingUpload);
		  }

		  settings.voiceRecFormat = settings.getInt("voicerecformat",settings.voiceRecFormat);

		  settings.syncVoiceRec = settings.getInt("syncvoicerec",settings.syncVoiceRec);
		  settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff",settings.maxVoiceRecDiff);
		  // syncVoiceRec is forced off when enableAudioStreams is below 3.
		  if (settings.enableAudioStreams < 3) {
			  settings.syncVoiceRec = 0;
		  }

		  settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff",settings.voiceRecordingBuff);
		  settings.voiceRecFilename = settings.getInt("voicerecfilename",settings.voiceRecFilename);
		  settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec",settings.voiceRecordingUploadSec);
  		  // uploadretry is read second and wins over ftpretry.
  		  settings.uploadRetry = settings.getInt("ftpretry",settings.uploadRetry);
  		  settings.uploadRetry = settings.getInt("uploadretry",settings.uploadRetry);
  		  settings.httpUploadMode = settings.getInt("httpuploadmode",settings.httpUploadMode);
		  settings.voiceRecFilenamePrefix = settings.getString("voicerecfilenameprefix",settings.voiceRecFilenamePrefix);

		  settings.voiceRecFtpAddr = settings.getString("voicerecftp_addr",settings.voiceRecFtpAddr).trim();
		  settings.voiceRecHttpAddr = settings.getString("voicerechttp_addr",settings.voiceRecHttpAddr).trim();
		  settings.httpRecStreaming = settings.getInt("httprecstreaming",settings.httpRecStreaming);

		  settings.waitForUnregister = settings.getLong("waitforunregister",settings.waitForUnregister);
		  settings.unregExtraAccounts = settings.getInt("unregextraccounts",settings.unregExtraAccounts);
		  settings.clearCredentialsOnUnreg = settings.getInt("clearcredentialsonunreg",settings.clearCredentialsOnUnreg);

		  settings.disconUnregister = settings.getInt("disconunregister",settings.disconUnregister);
		  settings.callerIdDisplay = settings.getInt("calleriddisplay",settings.callerIdDisplay);

		  PhoneEngine.autoUnregister = settings.getLong("autounregister",PhoneEngine.autoUnregister);

		  settings.rejectAction = settings.getInt("rejectaction",settings.rejectAction);

		  settings.useHttpProxy = settings.getInt("usehttpproxy",settings.useHttpProxy);
		  settings.useHttpProxy = settings.getInt("use_httpproxy",settings.useHttpProxy);
		  settings.httpMode = settings.getInt("httpmode",settings.httpMode);
		  settings.favorizeContactAddr = settings.getInt("favorizecontactaddr",settings.favorizeContactAddr);
		  settings.checkTargetBranch = settings.getInt("checktargetbranch",settings.checkTargetBranch);

		  settings.contactAddress = settings.getInt("contactaddress",settings.contactAddress);
		  settings.contactAddressTransport= settings.getInt("contactaddresstransport",settings.contactAddressTransport);
		  settings.contactAddressFailback= settings.getInt("contactaddressfailback",settings.contactAddressFailback);

		  settings.unbindBeforeReregister = settings.getInt("unbindbeforereregister",settings.unbindBeforeReregister);
		  settings.audioQueueMaxSize = settings.getInt("audioqueuemaxsize",settings.audioQueueMaxSize);
		  settings.audioRecThread = settings.getInt("audiorecthread",settings.audioRecThread);
		  settings.audioPlayThread = settings.getInt("audioplaythread",settings.audioPlayThread);
		  settings.audioPlayThread2 = settings.getInt("audioplaythread2",settings.audioPlayThread2);
		  settings.asyncAudioOpen = settings.getInt("asyncaudioopen",settings.asyncAudioOpen);

		  settings.discOnTransfer = settings.getInt("discontransfer",settings.discOnTransfer);

		  settings.allowVendorServices = settings.getInt("allowmizuservices",settings.allowVendorServices);

		  settings.networkChecks = settings.getInt("networkchecks",settings.networkChecks);
		  // networkCheckEnabled is derived from the count and is true for any value above 0.
		  settings.networkCheckEnabled = settings.networkChecks > 0;
		  settings.networkChecksDomain = settings.getString("networkchecksdomain",settings.networkChecksDomain);
		  settings.checkSubscriptionState = settings.getInt("checksubscriptionstate",settings.checkSubscriptionState);
		  settings.ackForAuthRequest = settings.getInt("ackforauthrequest",settings.ackForAuthRequest);
		  settings.timer = settings.getLong("timer",settings.timer);
		  // A timer below 1 becomes 10. A timer2 outside 1 to 1000 becomes 10, and any other value
		  // sets idleTimeout to timer2 times 12000. Example: timer2 5 gives 60000. The idletimeut
		  // key read later can still override idleTimeout.
		  if (settings.timer < 1) {
			  settings.timer = 10;
		  }
		  settings.timer2= settings.getLong("timer2",settings.timer2);
		  if (settings.timer2 < 1 || settings.timer2 > 1000) {
			  settings.timer2 = 10;
		  }
		  if (settings.timer2 != 10) {
			  settings.idleTimeout = settings.timer2*12000;
		  }
		  settings.mainLogicWaitMultiplier = settings.getInt("mainlogicwaitmultiplier",settings.mainLogicWaitMultiplier);

		  settings.audioRecorder = settings.getInt("audiorecorder",settings.audioRecorder);

		  settings.useRoutingApi = settings.getInt("useroutingapi",settings.useRoutingApi);
		  settings.audioPlayer = settings.getInt("audioplayer",settings.audioPlayer);
		  settings.speakerphonePlayer = settings.getInt("speakerphoneplayer",settings.speakerphonePlayer);
		  settings.speakerphoneOutput = settings.getInt("speakerphoneoutput",settings.speakerphoneOutput);

		  settings.incomingCallAlert = settings.getInt("incomingcallalert",settings.incomingCallAlert);

		  settings.forceWifi = settings.getInt("forcewifi",settings.forceWifi);

		  settings.honorDataSaver = settings.getInt("honordatasaver",settings.honorDataSaver);

		  settings.honorDnd = settings.getInt("honordnd",settings.honorDnd);
		  settings.dndExceptions = settings.getString("dndexceptions",settings.dndExceptions);

		  settings.honorAirplane = settings.getInt("honorairplan",settings.honorAirplane);

		  settings.aSpeakerMode = settings.getInt("aspeakermode",settings.aSpeakerMode);
		  settings.autoUseBluetooth = settings.getInt("autousebluetooth",settings.autoUseBluetooth);

		  settings.acceptHeader = settings.getString("acceptheader",settings.acceptHeader);
		  settings.allowEventsHeader = settings.getString("alloweventsheader",settings.allowEventsHeader);

		  // charset_sip wins over charset.
		  PhoneEngine.sipCharset = settings.getString("charset",PhoneEngine.sipCharset);
		  PhoneEngine.sipCharset = settings.getString("charset_sip",PhoneEngine.sipCharset);
		  PhoneEngine.bytesCharset = settings.getString("charset_bytes",PhoneEngine.bytesCharset);
		  PhoneEngine.mediaCharset = settings.getString("charset_media",PhoneEngine.mediaCharset);

		  // An unsupported SIP charset is replaced by ISO-8859-1 when it was UTF-8 and by UTF-8
		  // otherwise, and by an empty string when that replacement is unsupported too. An illegal
		  // charset name makes Charset.isSupported throw; the catch logs it and the original name
		  // stays. The bytes charset below follows the same rule.
		  if (PhoneEngine.sipCharset.length() > 0) {
			  try {
				  boolean supp = Charset.isSupported(PhoneEngine.sipCharset);
				  if (supp == false) {
					  if (PhoneEngine.sipCharset.equalsIgnoreCase("UTF-8")) {
						  PhoneEngine.sipCharset = "ISO-8859-1";
					  }
					  else {
						  PhoneEngine.sipCharset = "UTF-8";
					  }
					  supp = Charset.isSupported(PhoneEngine.sipCharset);
					  if (supp == false) {
						  PhoneEngine.sipCharset = "";
					  }
				  }
			  } catch (Throwable t) {
				  settings.logException(5,"phone.charset_sip not supported",t);
			  }
		  }

		  if (PhoneEngine.bytesCharset.length() > 0) {
			  try {
				  boolean supp = Charset.isSupported(PhoneEngine.bytesCharset);
				  if (supp == false) {
					  if (PhoneEngine.bytesCharset.equalsIgnoreCase("UTF-8")) {
						  PhoneEngine.bytesCharset = "ISO-8859-1";
					  }
					  else {
						  PhoneEngine.bytesCharset = "UTF-8";
					  }
					  supp = Charset.isSupported(PhoneEngine.bytesCharset);
					  if (supp == false) {
						  PhoneEngine.bytesCharset = "";
					  }
				  }
			  } catch (Throwable t) {
				  settings.logException(5,"phone.charset_bytes not supported",t);
			  }
		  }

		  settings.focusAudio = settings.getInt("focusaudio",settings.focusAudio);
		  settings.speakerMode = settings.getInt("speakermode",settings.speakerMode);

		  // rtcp wins over enablertcp, prack over enableprack, and sendsessionid over sessionid.
		  settings.enableRtcp = settings.getBoolean("enablertcp",settings.enableRtcp);
		  settings.enableRtcp = settings.getBoolean("rtcp",settings.enableRtcp);

		  settings.enablePrack = settings.getBoolean("enableprack",settings.enablePrack);
		  settings.enablePrack = settings.getBoolean("prack",settings.enablePrack);

		  settings.sendSessionId = settings.getInt("sessionid",settings.sendSessionId);
		  settings.sendSessionId = settings.getInt("sendsessionid",settings.sendSessionId);

		  settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent",settings.sendRegistrationEvent);

		  PhoneEngine.alternateLocalPorts = settings.getString("alternatelocalports",PhoneEngine.alternateLocalPorts);

		  settings.hasConnect = settings.getBoolean("hasconnect",settings.hasConnect);
		  PhoneEngine.hasGui = settings.getBoolean("hasgui",PhoneEngine.hasGui);

		  settings.localAddrFromSock = settings.getInt("localaddrfromsock",settings.localAddrFromSock);

		  settings.udpConnect = settings.getInt("udpconnect",settings.udpConnect);

		  settings.optionsAnswer = settings.getInt("optionsanswer",settings.optionsAnswer);

		  settings.voicemail = settings.getInt("voicemail",settings.voicemail);
		  settings.voicemailFailed = settings.getInt("voicemailfailed",settings.voicemailFailed);

		  int adBoost = settings.getInt("adbtlc", 0);
		  if (adBoost == 741) {
			  quariVia.API_SetBChange();
		  }
		  else
		  if (adBoost == 914) {
			  quariVia.API_SetAChange();
		  }

		  if (PhoneEngine.licenseLevel < 30) {
			  settings.voicemail = 0;
		  }
		  PhoneEngine.voicemailNumber = settings.getString("voicemailnum",PhoneEngine.voicemailNumber);

		  settings.mustConnect = settings.getBoolean("mustconnect",settings.mustConnect);

		  settings.preferUserSettings = settings.getBoolean("preferusersettings",settings.preferUserSettings);
		  settings.hasHold = settings.getBoolean("hashold",settings.hasHold);
		  settings.hasMute = settings.getBoolean("hasmute",settings.hasMute);

		  settings.checkSrvRecords = settings.getInt("checksrvrecords",settings.checkSrvRecords);
		  settings.checkMultiARecords = settings.getInt("checkmultiarecords",settings.checkMultiARecords);
		  settings.dnsCanFailover = settings.getInt("dnscanfailower",settings.dnsCanFailover);
		  settings.dnsCanFailover = settings.getInt("srvcanfailower",settings.dnsCanFailover);
		  settings.srvAllWeight = settings.getInt("srvallweight",settings.srvAllWeight);
		  settings.hasRedial = settings.getBoolean("hasredial",settings.hasRedial);

		  settings.refreshMixers = settings.getInt("refreshmixers",settings.refreshMixers);

		  settings.mediaOpenRst = settings.getInt("mediaopenrst",settings.mediaOpenRst);
		  settings.mediaOpenTimeout = settings.getLong("mediaopentimeout",settings.mediaOpenTimeout);

		  settings.useAudioDevicePlayback = settings.getBoolean("useaudiodeviceplayback",settings.useAudioDevicePlayback);

		  settings.checkMicrophone = settings.getInt("checkmicrophone",settings.checkMicrophone);
		  // A checkmicrophone of 2 turns recording through the audio device on, and -1 turns it
		  // off; other values leave it.
		  if (settings.checkMicrophone == 2) {
			  settings.recordWithAudioDevice = true;
		  }
		  else
		  if (settings.checkMicrophone == -1) {
			  settings.recordWithAudioDevice = false;
		  }

		  // A present useaudiodevicerecord first sets the flag as a boolean. The text true or
		  // false then moves checkMicrophone out of a contradicting state: -1 becomes 0 when
		  // recording is on, and 2 becomes 1 when it is off. The numbers 0, 1 and 2 turn recording
		  // on with checkMicrophone set to the same number, and -1 turns it off with
		  // checkMicrophone 0.
		  if (settings.getString("useaudiodevicerecord","").length() > 0) {
			  settings.recordWithAudioDevice = settings.getBoolean("useaudiodevicerecord",settings.recordWithAudioDevice);

			  String useAudioDeviceRecord = settings.getString("useaudiodevicerecord","");
			  if (useAudioDeviceRecord.equalsIgnoreCase("false") || useAudioDeviceRecord.equalsIgnoreCase("true")) {
				  if (settings.recordWithAudioDevice == true && settings.checkMicrophone == -1) {
					  settings.checkMicrophone = 0;
				  }
				  else
				  if (settings.recordWithAudioDevice == false && settings.checkMicrophone == 2) {
					  settings.checkMicrophone = 1;
				  }
			  }
			  else
			  if (useAudioDeviceRecord.equals("-1") || useAudioDeviceRecord.equals("0") || useAudioDeviceRecord.equals("1") || useAudioDeviceRecord.equals("2")) {
				  int setAudInt = PhoneEngine.parseInt(useAudioDeviceRecord,-2);
				  switch(setAudInt) {
					  case 0 : {
						  settings.recordWithAudioDevice = true;
						  settings.checkMicrophone = 0;
						  break;
					  }
					  case 1 : {
						  settings.recordWithAudioDevice = true;
						  settings.checkMicrophone = 1;
						  break;
					  }
					  case 2 : {
						  settings.recordWithAudioDevice = true;
						  settings.checkMicrophone = 2;
						  break;
					  }
					  case -1 : {
						  settings.recordWithAudioDevice = false;
						  settings.checkMicrophone = 0;
						  break;
					  }
				  }
			  }
		  }

		  settings.hasConference = settings.getBoolean("hasconference",settings.hasConference);
		  settings.conferenceAddAllLines = settings.getInt("conference_addalllines",settings.conferenceAddAllLines);
		  settings.conferenceTrackLines = settings.getInt("conference_tracklines",settings.conferenceTrackLines);

		  settings.hasAudio = settings.getBoolean("hasaudio",settings.hasAudio);

		  PhoneEngine.logToConsole = settings.getInt("logtoconsole",PhoneEngine.logToConsole);
		  PhoneEngine.logcat = settings.getBoolean("logcat",PhoneEngine.logcat);
		  PhoneEngine.systemOut = settings.getBoolean("systemout",PhoneEngine.systemOut);
		  PhoneEngine.logQueueSize = settings.getInt("logquesize",PhoneEngine.logQueueSize);

		  settings.changeAudioDevImmediate = settings.getBoolean("changeaudiodevimmediate",settings.changeAudioDevImmediate);

		  settings.autoAcceptPresenceRequests = settings.getInt("autoacceptpresencrequests",settings.autoAcceptPresenceRequests);

		  settings.forceGc = settings.getInt("forcegc",settings.forceGc);
		  settings.invRecordRoute = settings.getBoolean("invrecordroute",settings.invRecordRoute);
		  settings.changeSpToRing = settings.getInt("changesptoring",settings.changeSpToRing);
		  PhoneEngine.sendSessionProgress = settings.getInt("sendsessionprogress",PhoneEngine.sendSessionProgress);
		  settings.discCode = settings.getInt("disccode",settings.discCode);
		  settings.disableLocalhostQuery = settings.getInt("disablelocalhostquery",settings.disableLocalhostQuery);
		  settings.userRejectDiscCode = settings.getInt("userrejectdisccode",settings.userRejectDiscCode);

		  settings.keepAliveInterval = settings.getLong("keepaliveival",settings.keepAliveInterval);
		  // sipkeepalive defaults to true. false sets the keep-alive interval to 0 after
		  // keepaliveival was read.
		  if (settings.getBoolean("sipkeepalive",true) == false) {
			  settings.keepAliveInterval = 0;
		  }
		  settings.rtpKeepAliveInterval = settings.getLong("rtpkeepaliveival",settings.rtpKeepAliveInterval);
		  settings.rtpKeepAliveMultiplier = settings.getLong("rtpkeepalivemultiplier",settings.rtpKeepAliveMultiplier);

		  settings.keepAliveType = settings.getInt("keepalivetype",settings.keepAliveType);

		  settings.presenceExpire = settings.getLong("presenceexpiresec",settings.presenceExpire);
		  settings.presenceExpire = settings.getLong("presenceexpire",settings.presenceExpire);

		  settings.ringTimeout = settings.getLong("ringtimeot",settings.ringTimeout);
		  settings.ringTimeout = settings.getLong("ringtimeout",settings.ringTimeout);

		  settings.callTimeout = settings.getLong("calltimeout",settings.callTimeout);
		  // A calltimeout below 1 makes maxCallDuration 18 hours, that is 64800000 ms; otherwise
		  // maxCallDuration takes the calltimeout value.
		  if (settings.callTimeout < 1) {
			  settings.maxCallDuration = 18*60*60*1000;
		  }
		  else {
			  settings.maxCallDuration = settings.callTimeout;
		  }
		  settings.idleTimeout = settings.getLong("idletimeut",settings.idleTimeout);

		  // Four keys feed incomingCallPopup in turn. incomingcallpopup is read last and wins.
		  settings.incomingCallPopup = settings.getInt("hasincomigcall",settings.incomingCallPopup);
		  settings.incomingCallPopup = settings.getInt("hasincomingcall",settings.incomingCallPopup);
		  settings.incomingCallPopup = settings.getInt("hasincomingcallpopup",settings.incomingCallPopup);
		  settings.incomingCallPopup = settings.getInt("incomingcallpopup",settings.incomingCallPopup);

		  settings.hasLogo = settings.getBoolean("haslogo",settings.hasLogo);
		  settings.stereoMode = settings.getBoolean("stereomode",settings.stereoMode);
		  settings.startRecordingFirst = settings.getBoolean("startrecordingfirst",settings.startRecordingFirst);

		  settings.enableAecOnMac = settings.getBoolean("enableaeconmac",settings.enableAecOnMac);
		  settings.opusOnMac32bit = settings.getBoolean("opusonmac32bit",settings.opusOnMac32bit);
		  settings.sendRtpOnMuted = settings.getBoolean("sendrtponmuted",settings.sendRtpOnMuted);
		  settings.checkHeadset = settings.getBoolean("checkheadset",settings.checkHeadset);
		  PhoneEngine.fcmSent = settings.getInt("fcmsent",PhoneEngine.fcmSent);
		  settings.sendRtpOnFailed = settings.getInt("sendrtponfailed",settings.sendRtpOnFailed);
		  settings.sendRtpOnDisabled = settings.getInt("sendrtpondisabled",settings.sendRtpOnDisabled);

		  // A non-empty messagedlg shows a modal dialog with that text, which blocks this thread
		  // until the user closes it.
		  String messageDlg = settings.getString("messagedlg","");
		  if (messageDlg.length() > 0) {
             JOptionPane.showConfirmDialog(
                     null,
                     messageDlg,
                     "Quarivia -Message",
                     JOptionPane.DEFAULT_OPTION);
		  }

		 settings.sendMac = settings.getBoolean("sendmac",settings.sendMac);
		 settings.sendSipLine = settings.getString("sendsipline",settings.sendSipLine);

		 settings.ringtone = settings.getString("ringtone",settings.ringtone);
		 settings.ringtoneOut = settings.getString("ringtoneout",settings.ringtoneOut);

	     settings.playDtmfSound = settings.getInt("playdtmfsound",settings.playDtmfSound);

	     settings.beepOnConnect = settings.getInt("beeponconnect",settings.beepOnConnect);
	     settings.beepOnIncoming = settings.getInt("beeponincoming",settings.beepOnIncoming);
	     settings.ringInCall = settings.getInt("ringincall",settings.ringInCall);
	     settings.geolocation = settings.getInt("geolocation",settings.geolocation);

		 settings.altExternPublicIp = settings.getInt("altexternpublicip",settings.altExternPublicIp);
		 settings.extCheckLocalIp = settings.getInt("extchecklocalip",settings.extCheckLocalIp);

		 settings.beepType = settings.getInt("beeptype",settings.beepType);

		 settings.vadStatInterval = settings.getLong("vadstat_ival",settings.vadStatInterval);
		 settings.enableNoMicVoiceWarning = settings.getInt("enablenomicvoicewarning",settings.enableNoMicVoiceWarning);
		 settings.vadStat = settings.getInt("vadstat",settings.vadStat);
		 // A vadStat of 1 becomes 2 when network latency is above 1500. A vadStat above 1 then
		 // raises vad to 4 unless vad is 1 or already 4 or more. The vad keys read next can
		 // override that.
		 if (settings.vadStat == 1 && settings.getNetworkLatency() > 1500) {
			 settings.vadStat = 2;
		 }
		 if(settings.vadStat > 1 && (settings.vad < 4) && (settings.vad != 1)) {
			 settings.vad = 4;
		 }

		 settings.vad = settings.getInt("alwaysvad",settings.vad);
		 settings.vad = settings.getInt("vad",settings.vad);
 	     settings.forceVad = settings.getInt("forcevad",settings.forceVad);
		 settings.vadByLine = settings.getInt("vadbyline",settings.vadByLine);
		 settings.proximitySensor = settings.getInt("proximitysensor",settings.proximitySensor);

		  settings.plc = settings.getBoolean("plc",settings.plc);
		  settings.aec = settings.getInt("aec",settings.aec);

		  // aec2 defaults to 1. A value below 1 clears aecFast. A value above 1 sets aecFast to 2
		  // and, above 2, also sets aecVolume to 2. Exactly 1 sets aecFast to 2 only when aec is
		  // above 2. An aecFast of 1 with aec on becomes 2 when native audio is unavailable.
		  // Example: aec2 3 gives aecFast 2 and aecVolume 2.
		  int aeccfg = settings.getInt("aec2",1);
		  if (aeccfg < 1) {
			  settings.aecFast = 0;
		  }
		  else
		  if (aeccfg > 1) {
			  settings.aecFast = 2;
			  if (aeccfg > 2) {
				  settings.aecVolume = 2;
			  }
		  }
		  else {
			  if (settings.aec > 2) {
				  settings.aecFast = 2;
			  }
		  }
		  if (settings.aecFast == 1 && settings.aec > 0 ) {
			  if (settings.isNativeAudioAvailable() == false) {
				  settings.aecFast = 2;
			  }
		  }

		  // aec_fast and aec_volume override the derived values. An aecFast of 1 without aec then
		  // drops to 0.
		  settings.aecFast = settings.getInt("aec_fast",settings.aecFast);
		  settings.aecVolume = settings.getInt("aec_volume",settings.aecVolume);
		  if (settings.aec < 1 && settings.aecFast == 1) {
			  settings.aecFast = 0;
		  }

		  settings.denoise = settings.getInt("denoise",settings.denoise);
		  settings.silenceSuppress = settings.getInt("silencesupress",settings.silenceSuppress);

		  // A silencesupress of -1 means automatic. It becomes 0, or 1 on a slow network (latency
		  // above 1000 and speed class below 1) unless silenceSuppressForce is 0. The force key
		  // then decides: 0 forces it off, 1 forces it on, and other values leave the result.
		  if (settings.silenceSuppress == -1) {
			  settings.silenceSuppress = 0;
			  if (settings.getNetworkLatency() > 1000 && settings.getNetworkSpeedClass() < 1) {
				  if (settings.silenceSuppressForce != 0) {
					  quariVia.PutToDebugLog(5,"EVENT, auto enable silence supress on slow network");
					  settings.silenceSuppress = 1;
				  }
			  }
		  }

		  settings.silenceSuppressForce  = settings.getInt("silencesupressforce",settings.silenceSuppressForce);
		  if (settings.silenceSuppressForce == 0) {
			  settings.silenceSuppress = 0;
		  }
		  else
		  if (settings.silenceSuppressForce == 1) {
			  settings.silenceSuppress = 1;
		  }


		  // A qualityLevel below 3 is raised to 3 when network latency is above 2000.
		  if(PhoneEngine.qualityLevel < 3) {
			  if (settings.getNetworkLatency() > 2000) {
				  PhoneEngine.qualityLevel = 3;
			  }
		  }
		  settings.agc = settings.getInt("agc",settings.agc);

		 settings.denoise = settings.getInt("denoise",settings.denoise);
		  // silencesupress_fast defaults to the silenceSuppress value, not to the current
		  // silenceSuppressFast.
		  settings.silenceSuppressFast = settings.getInt("silencesupress_fast",settings.silenceSuppress);
		  settings.agc = settings.getInt("agc",settings.agc);
		  settings.agcFast = settings.getInt("agc_fast",settings.agcFast);

 		  // An aec below 3 without native audio turns aec, denoise, silence suppression and agc
 		  // off, after all their keys were read.
 		  if (settings.aec < 3) {
 			  if (settings.isNativeAudioAvailable() == false) {
 				  quariVia.PutToDebugLog(5,"EVENT, aeccfg aec dis 0");
 				  settings.aec = 0;
 				  settings.denoise = 0;
 				  settings.silenceSuppress = 0;
 				  settings.agc = 0;
 			  }
 		  }

 		  settings.codecFrameCount = settings.getInt("codecframecount",settings.codecFrameCount);
		  settings.useLastRecvFrameCount = settings.getInt("uselastrecvframecount",settings.useLastRecvFrameCount);

 		  settings.ptime = settings.getInt("ptime",settings.ptime);

 		  settings.incCodecFrameCount = settings.getInt("inccodecframecount",settings.incCodecFrameCount);
 		  settings.incCodecFrameCountHttp = settings.getInt("inccodecframecounthttp",settings.incCodecFrameCountHttp);

		  settings.autoServerSelect = settings.getBoolean("autoserverselect",settings.autoServerSelect);

 		  settings.hasVolume = settings.getInt("hasvolume",settings.hasVolume);
 		 // displayvolumecontrols false sets hasVolume to 0, and true raises it to at least 1;
 		 // other text leaves it.
 		 String displayVolumeControls = settings.getString("displayvolumecontrols","");
 		 if (displayVolumeControls.equalsIgnoreCase("false")) {
 			 settings.hasVolume = 0;
 		 }
 		 else
 		 if(displayVolumeControls.equalsIgnoreCase("true") && settings.hasVolume < 1) {
 			 settings.hasVolume = 1;
 		 }

 		 // Both keys default to -2 so that their absence can be detected. A textmessaging of -1 or
 		 // more is used as is. Otherwise the older haschat maps 0 to 0, 1 to 3, 2 to 5, 3 to 6 and
 		 // 4 to -1, and other values leave textMessaging. Example: haschat 2 without textmessaging
 		 // gives 5.
 		 int oldTextMessaging = settings.getInt("haschat", -2);
 		 int newTextMessaging = settings.getInt("textmessaging", -2);
 		 if (newTextMessaging >= -1) {
 			 PhoneEngine.textMessaging = newTextMessaging;
 		 }
 		 else
 		 if (oldTextMessaging >= 0) {
 			 switch(oldTextMessaging) {
 			 	case 0 : {
 			 		PhoneEngine.textMessaging = 0;
 			 		break;
 			 	}
 			 	case 1 : {
 			 		PhoneEngine.textMessaging = 3;
 			 		break;
 			 	}
 			 	case 2 : {
 			 		PhoneEngine.textMessaging = 5;
 			 		break;
 			 	}
 			 	case 3 : {
 			 		PhoneEngine.textMessaging = 6;
 			 		break;
 			 	}
 			 	case 4 : {
 			 		PhoneEngine.textMessaging = -1;
 			 		break;
 			 	}
 			 	default : {
 			 		break;
 			 	}
 			 }
 		 }

 		settings.hasCall = settings.getInt("hascall",settings.hasCall);
 		settings.volumeIcons = settings.getInt("volumeicons",settings.volumeIcons);

 		settings.pwdEncrypted = settings.getInt("pwdencrypted",settings.pwdEncrypted);
 		PhoneEngine.encryptionMethod = settings.getInt("encryptionmethod",PhoneEngine.encryptionMethod);
 		PhoneEngine.encryptionSeries = settings.getInt("encryptionseries",PhoneEngine.encryptionSeries);
 		// An encryptionSeries above 1 applies its settings at once.
 		if (PhoneEngine.encryptionSeries > 1) {
 			settings.applyEncryptionSeries();
 		}

 		settings.aecRecBuffCount = settings.getInt("aecrecbuffcount",settings.aecRecBuffCount);

 		// jsscripstats is read second and wins over stats.
 		settings.stats = settings.getInt("stats",settings.stats);
 		settings.stats = settings.getInt("jsscripstats",settings.stats);

 		  settings.rtpStat= settings.getInt("rtpstat",settings.rtpStat);

 		 settings.sipMsgNotifications = settings.getInt("sipmsgnotifications",settings.sipMsgNotifications);
 		 settings.quariviaToJsMode = settings.getInt("webphonetojsmode",settings.quariviaToJsMode);

 		 settings.keepDeviceAwakeInCall = settings.getInt("keepdeviceawakeincall",settings.keepDeviceAwakeInCall);

  		settings.httpSessionTimeout = settings.getLong("httpsessiontimeout",settings.httpSessionTimeout);

  		settings.aecFilterLength = settings.getInt("aecfilterlength",settings.aecFilterLength);

  		settings.playSideAec = settings.getInt("playsideaec",settings.playSideAec);

  		settings.checkIfSdpReceived = settings.getInt("checkifsdpreceived",settings.checkIfSdpReceived);

  		settings.autoCfgSave = settings.getInt("autocfgsave",settings.autoCfgSave);
  		settings.asyncFileSave = settings.getInt("asyncfilesave",settings.asyncFileSave);
  		// An autocfgsave of 0 hides jCheckBox1.
  		if (settings.autoCfgSave == 0) {
  			quariVia.jCheckBox1.setVisible(false);
  		}

  		settings.unlockPhone= settings.getBoolean("unlockphone",settings.unlockPhone);
  		settings.multilineGui = settings.getBoolean("multilinegui",settings.multilineGui);
  		settings.handleAppletStop = settings.getBoolean("handleappletstop",settings.handleAppletStop);

  		settings.cpuAlwaysPartialLock  = settings.getBoolean("cpualwayspartiallock",settings.cpuAlwaysPartialLock);
  		settings.cpuPartialLock = settings.getBoolean("cpupartiallock",settings.cpuPartialLock);

  		settings.autoMute = settings.getInt("automute",settings.autoMute);

  		settings.disableTransferRequests = settings.getInt("disabletransferrequests",settings.disableTransferRequests);

  		settings.strictSsrc = settings.getInt("strictssrc",settings.strictSsrc);

  		settings.acceptSettingsFromSip = settings.getInt("acceptsettingsfromsip",settings.acceptSettingsFromSip);

  		settings.enableAutoAccept = settings.getInt("enableautoaccept",settings.enableAutoAccept);
  		// autoaccept is used only when enableautoaccept is absent: true gives 3 and false gives 1.
  		if (settings.getString("autoaccept","").length() > 0 && settings.getString("enableautoaccept","").length() < 1) {
  			if (settings.getBoolean("autoaccept",false)) {
  				settings.enableAutoAccept = 3;
  			}
  			else {
  				settings.enableAutoAccept = 1;
  			}
  		}
  		settings.autoAcceptDelay = settings.getInt("autoacceptdelay",settings.autoAcceptDelay);
  		// The auto-accept header is lower-cased with PhoneEngine.locale. autoacceptheader wins
  		// over autoacceptsipheader.
  		settings.autoAcceptHeader = settings.getString("autoacceptsipheader",settings.autoAcceptHeader).toLowerCase(PhoneEngine.locale);
  		settings.autoAcceptHeader = settings.getString("autoacceptheader",settings.autoAcceptHeader).toLowerCase(PhoneEngine.locale);
 		settings.autoIgnore = settings.getInt("autoignore",settings.autoIgnore);
 		settings.checkNativeCall = settings.getInt("checknativecall",settings.checkNativeCall);
 		PhoneEngine.nativeCallIntegration= settings.getInt("nativecallintegration",PhoneEngine.nativeCallIntegration);

 		settings.hideAutoCalls = settings.getInt("hideautocalls",settings.hideAutoCalls);
 		settings.hideAutoCalls = settings.getInt("hideautocall",settings.hideAutoCalls);

 		settings.useNativeAudio = settings.getInt("usenativeaudio",settings.useNativeAudio);

 		settings.preinitWinAudio = settings.getInt("preinitwinaudio",settings.preinitWinAudio);

 		PhoneEngine.checkVolumeSettings = settings.getInt("checkvolumesettings",PhoneEngine.checkVolumeSettings);

 		PhoneEngine.separateChatDiag = settings.getInt("separatechatdiag",PhoneEngine.separateChatDiag);
 		PhoneEngine.notifyChatId = settings.getInt("nitifychatid",PhoneEngine.notifyChatId);

 		settings.rejectOnPhoneBusy = settings.getInt("rejectonphonebusy",settings.rejectOnPhoneBusy);

 		 // A present rejectonvoipbusy (default 3) sets rejectOnBusy. The value 3 is resolved from
 		 // latency: 0 below 770 and 1 otherwise. Then 0 sets rejectOnBusy true and any other value
 		 // sets it false. The rejectonbusy key read later can override it. Example: 3 with latency
 		 // 500 gives 0 and rejectOnBusy true.
 		 if (settings.getString("rejectonvoipbusy","").length() > 0) {
 			 int rejectOnVoIPBusy = settings.getInt("rejectonvoipbusy",3);
 			 if (rejectOnVoIPBusy == 3) {
 				 if (settings.getNetworkLatency() < 770) {
 					 rejectOnVoIPBusy = 0;
 				 }
 				 else {
 					 rejectOnVoIPBusy = 1;
 				 }
 			 }
 			 if (rejectOnVoIPBusy == 0) {
 				 settings.rejectOnBusy = true;
 			 }
 			 else {
 				 settings.rejectOnBusy = false;
 			 }
 		 }

 		 settings.callForwardOnBusy = settings.getString("callforwardonbusy",settings.callForwardOnBusy).trim();
 		 settings.callForwardAlways = settings.getString("callforwardalways",settings.callForwardAlways).trim();
 		 settings.callForwardOnNoAnswer = settings.getString("callforwardonnoanswer",settings.callForwardOnNoAnswer).trim();
 		 settings.callForwardOnNoAnswerTimeout = settings.getInt("callforwardonnoanswertimeout",settings.callForwardOnNoAnswerTimeout);

 		 settings.allowTransferNotConnectedCalls = settings.getBoolean("allowtransfernotconnectedcalls",settings.allowTransferNotConnectedCalls);

 		 settings.rejectOnBusy = settings.getBoolean("rejectonbusy",settings.rejectOnBusy);

 		 settings.maxSimCalls = settings.getInt("maxsimcalls",settings.maxSimCalls);

 		 settings.autoHold = settings.getInt("autohold",settings.autoHold);

 		 settings.detectDtmf = settings.getInt("detectdtmf",settings.detectDtmf);
 		 // autoanswer_forward defaults to -1, which changes nothing. 0 and 1 clear the forward
 		 // targets and set autoAnswer false with enableAutoAccept 1, or true with 3. 2 fills
 		 // callForwardAlways from the first non-empty of itself, on-busy, target and no-answer,
 		 // then clears the target. 3 fills the target from itself, always or on-busy, then clears
 		 // always. 4 and 5 clear always and target and set autoIgnore to 1 or 2. Values above 5 do
 		 // nothing.
 		 int fwdAnswer = settings.getInt("autoanswer_forward",-1);
 		 if (fwdAnswer >= 0) {
 			 if (fwdAnswer == 0) {
 				 settings.callForwardAlways = "";
 				 settings.callForwardTarget = "";
 				 settings.callForwardOnNoAnswer = "";
 				 settings.autoIgnore = 0;
 				 settings.autoAnswer = false;
 				 settings.enableAutoAccept = 1;
 			 }
 			 else
 			 if (fwdAnswer == 1) {
 				 settings.callForwardAlways = "";
 				 settings.callForwardTarget = "";
 				 settings.callForwardOnNoAnswer = "";
 				 settings.autoIgnore = 0;
 				 settings.autoAnswer = true;
 				 settings.enableAutoAccept = 3;
 			 }
 			 else
 			 if (fwdAnswer == 2) {
 				 if (settings.callForwardAlways.length() < 1) {
 					 settings.callForwardAlways = settings.callForwardOnBusy;
 				 }
 				 if (settings.callForwardAlways.length() < 1) {
 					 settings.callForwardAlways = settings.callForwardTarget;
 				 }
 				 if (settings.callForwardAlways.length() < 1) {
 					 settings.callForwardAlways = settings.callForwardOnNoAnswer;
 				 }
 				 settings.callForwardTarget = "";
 				 settings.autoIgnore = 0;
 				 settings.autoAnswer = false;
 				 settings.enableAutoAccept = 0;
 			 }
 			 else
 			 if (fwdAnswer == 3) {
 	 			 if (settings.callForwardTarget.length() < 1) {
 	 				 settings.callForwardTarget = settings.callForwardAlways;
 	 			 }
 	 			 if (settings.callForwardTarget.length() < 1) {
 	 				 settings.callForwardTarget = settings.callForwardOnBusy;
 	 			 }
 				 settings.callForwardAlways = "";
 				 settings.autoIgnore = 0;
 				 settings.autoAnswer = false;
 				 settings.enableAutoAccept = 0;
 			 }
 			 else
 			 if (fwdAnswer == 4) {
 				 settings.callForwardAlways = "";
 				 settings.callForwardTarget = "";
 				 settings.autoIgnore = 1;
 				 settings.autoAnswer = false;
 				 settings.enableAutoAccept = 0;
 			 }
 			 else
 			 if (fwdAnswer == 5) {
 				 settings.callForwardAlways = "";
 				 settings.callForwardTarget = "";
 				 settings.autoIgnore = 2;
 				 settings.autoAnswer = false;
 				 settings.enableAutoAccept = 0;
 			 }
 		 }

		 PhoneEngine.xDidChange = settings.getInt("xdidchange",PhoneEngine.xDidChange);
		 // A positive xdidchange counts down by one per run, and the reduced value is saved.
		 // Example: 3 is saved as 2, and after three runs the value is 0.
		 if (PhoneEngine.xDidChange > 0) {
			 PhoneEngine.xDidChange --;
			 settings.saveInt("xdidchange", PhoneEngine.xDidChange);
		 }

 		settings.recAudioBuffers = settings.getInt("recaudiobuffers",settings.recAudioBuffers);
 		settings.recAudioMode = settings.getInt("recaudiomode",settings.recAudioMode);

 		// jsscriptpoll wins over polling, and configuredPolling records the loaded value. For
 		// events, the last of the four keys, javascriptevents, wins.
 		settings.polling = settings.getInt("polling",settings.polling);
 		settings.polling = settings.getInt("jsscriptpoll",settings.polling);
 		settings.configuredPolling = settings.polling;
 		settings.jsEvents = settings.getInt("events",settings.jsEvents);
 		settings.jsEvents = settings.getInt("jsscriptevents",settings.jsEvents);
 		settings.jsEvents = settings.getInt("jsscriptevent",settings.jsEvents);
 		settings.jsEvents = settings.getInt("javascriptevents",settings.jsEvents);

 		settings.setFinalCodec = settings.getInt("setfinalcodec",settings.setFinalCodec);

 		settings.autoDisableCodec = settings.getInt("autodisablecodec",settings.autoDisableCodec);

 		settings.sendHighLoadNotifications = settings.getInt("sendhighloadnotifications",settings.sendHighLoadNotifications);
 		settings.checkPermissions = settings.getInt("checkpermissions",settings.checkPermissions);
 		settings.answerWithAllCodec = settings.getInt("answerwithallcodec",settings.answerWithAllCodec);

 		settings.ignorePrevHoldState = settings.getInt("ignoreprevholdstate",settings.ignorePrevHoldState);

 		settings.dtmfMode =  settings.getInt("dtmfmode",settings.dtmfMode);

 		settings.dtmfWait = settings.getInt("dtmfwait",settings.dtmfWait);

 		settings.callReceiver = settings.getInt("callreceiver",settings.callReceiver);
 		// backgroundcalls defaults to -2, which leaves callReceiver as it is. -1 sets it to -1, 0
 		// turns any non-zero value into 1, and 1 sets it to 2.
 		int backgroundCalls = settings.getInt("backgroundcalls",-2);
 		switch(backgroundCalls) {
 			case -1 : {
 				settings.callReceiver = -1;
 				break;
 			}
 			case 0 : {
 				if (settings.callReceiver != 0) {
 					settings.callReceiver = 1;
 				}
 				break;
 			}
 			case 1 : {
 				settings.callReceiver = 2;
 				break;
 			}
 		}

 		settings.pushType = settings.getInt("pushtype",settings.pushType);

 		// sendearlydtmf is read both as text and as a number, into separate fields.
 		settings.sendEarlyDtmfText = settings.getString("sendearlydtmf",settings.sendEarlyDtmfText);
 		settings.sendEarlyDtmf = settings.getInt("sendearlydtmf",settings.sendEarlyDtmf);

 		settings.pcmaEncMode = settings.getInt("pcmaencmode",settings.pcmaEncMode);

 		settings.mediaTimeout = settings.getLong("mediatimeout",settings.mediaTimeout);
 		// Without a media timeout, mediatimeoutnotify defaults to 0 instead of its current value,
 		// so an absent key clears it.
 		if (settings.mediaTimeout < 1) {
 			settings.mediaTimeoutNotify = settings.getInt("mediatimeoutnotify",0);
 		}
 		else {
 			settings.mediaTimeoutNotify = settings.getLong("mediatimeoutnotify",settings.mediaTimeoutNotify);
 		}

 		settings.maxSipMessageSize = settings.getInt("maxsipmessagesize",settings.maxSipMessageSize);
 		settings.maxMaxSipMessageSize = settings.getInt("maxmaxsipmessagesize",settings.maxMaxSipMessageSize);

 		PhoneEngine.normalizeNumber = settings.getInt("normalizenumber",PhoneEngine.normalizeNumber);

 		settings.canCloseAudioLine = settings.getInt("cancloseaudioline",settings.canCloseAudioLine);

 		settings.noStopRing = settings.getInt("nostopring",settings.noStopRing);

 		 settings.stopRingBeforePlay = settings.getInt("stopringbeforeplay",settings.stopRingBeforePlay);

 		 settings.singleAudioStream = settings.getInt("singleaudiostream",settings.singleAudioStream);
 		 settings.forceSingleAudioStream = settings.getInt("forcesingleautiostream",settings.forceSingleAudioStream);

  		 settings.strictAudioCheck = settings.getInt("strictaudiocheck",settings.strictAudioCheck);

  		 settings.jsAsyncSend = settings.getInt("jsasyncsend",settings.jsAsyncSend);
  		 settings.separateAudioPlayerForEp = settings.getInt("separateaudioplayerforep",settings.separateAudioPlayerForEp);
  		 settings.dnsLookup = settings.getInt("dnslookup",settings.dnsLookup);
  		 settings.saveDnsResults = settings.getInt("savednsresults",settings.saveDnsResults);
  		 settings.waitForClose = settings.getInt("waitforclose",settings.waitForClose);

  		 settings.tlsPolicy = settings.getInt("tlspolicy",settings.tlsPolicy);
  		 settings.tlsClientCertType = settings.getString("tlsclientcerttype",settings.tlsClientCertType);
  		 settings.tlsClientCertFile = settings.getString("tlsclientcertfile",settings.tlsClientCertFile);
  		 settings.tlsClientCertPass = settings.getString("tlsclientcertpass",settings.tlsClientCertPass);
  		 settings.tlsContext= settings.getString("tlscontext",settings.tlsContext);

  		 settings.sipDomain = settings.getString("sipdomain",settings.sipDomain);
  		 PhoneEngine.ssidValue  = settings.getString("ssidval",PhoneEngine.ssidValue);
  		 settings.changeSpToRing = settings.getInt("changesptoring",settings.changeSpToRing);

  		  settings.increasePriority = settings.getBoolean("increasepriority",settings.increasePriority);

  		  PhoneEngine.offlineChat = settings.getInt("offlinechat",PhoneEngine.offlineChat);
  		 PhoneEngine.offlineChatText  = settings.getString("offlinechat",PhoneEngine.offlineChatText).trim();

  		  PhoneEngine.base64Chat = settings.getInt("base64chat",PhoneEngine.base64Chat);

  		  settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);

  		settings.sendEarlyAck = settings.getInt("sendearlyack",settings.sendEarlyAck);

  		// sendearlymedia true gives earlyMediaMode 5 and false gives 2. Otherwise a number of 0 or
  		// more is used, with positive numbers shifted up by 3, and the earlymedia key can then
  		// override it. Example: sendearlymedia 1 gives 4.
  		String sendEarlyMedia = settings.getString("sendearlymedia","");
  		if(sendEarlyMedia.equals("true")) {
  			settings.earlyMediaMode = 5;
  		}
  		else
  		if(sendEarlyMedia.equals("false")) {
  			settings.earlyMediaMode  = 2;
  		}
  		else {
  	  		int earlyMediaTmp = settings.getInt("sendearlymedia",-1);
  	  		if (earlyMediaTmp >= 0) {
  	  			if(earlyMediaTmp > 0) {
  	  				earlyMediaTmp+=3;
  	  			}
  	  			settings.earlyMediaMode = earlyMediaTmp;
  	  		}

  	  		settings.earlyMediaMode = settings.getInt("earlymedia",settings.earlyMediaMode);
  		}

    	}
		catch(Throwable t) {
			// Everything from the API values onward shares this try block, so an exception skips
			// the rest of the method. lastErrorLevel records level 3.
			settings.lastErrorLevel = 3;
			settings.logError(3,"init 0",t);
		}
	}
    /**
     * Applies stored settings to the phone. settings must be non-null even when quariVia is null,
     * because the error for a null quariVia is logged through settings.
     */

    // Reads the stored settings and applies them to the phone: auto call, server, proxy, usernames and display name.
    private void configure()
    {
        // step records the last init step reached (1 to 4), so the logged exception shows which
        // call threw.
        int step=0;
        try
        {
            step=1;
            // Returns from the whole method, so nothing below is applied when quariVia is null.
            if(quariVia==null){step=2;settings.log(1,"ERROR, wp is null on init");return;}
            step=3;quariVia.InitJSObj();
            step=4;quariVia.LoadVolumeSettings(true);quariVia.LoadVolumeSettings(false);
        }catch(Throwable e){settings.logException(3,"init 43434 ("+PhoneEngine.intToString(step)+")",e);}
        try
        {
          // autoCallDefault picks the fallback for auto_call: true above 1, false at 1, and the
          // current value at 0 or below. The call key is used when non-empty, else autocall.
          // Example: autoCallDefault 2 with neither key set gives true.
          if(settings.autoCallDefault>0)
          {
                if(settings.autoCallDefault>1)
                {
                    if(settings.getSetting("call","").length()>0)quariVia.auto_call=settings.getBoolSetting("call",true);
                    else quariVia.auto_call=settings.getBoolSetting("autocall",true);
                }
                else
                {
                    if(settings.getSetting("call","").length()>0)quariVia.auto_call=settings.getBoolSetting("call",false);
                    else  quariVia.auto_call=settings.getBoolSetting("autocall",false);
                }
          }
          else
          {
                if(settings.getSetting("call","").length()>0)quariVia.auto_call=settings.getBoolSetting("call",quariVia.auto_call);
                else  quariVia.auto_call=settings.getBoolSetting("autocall",quariVia.auto_call);
          }
        }catch(Throwable e){}            
        
        try
        {
            // An upper server is appended to serverList as ,name, only when the list is non-empty,
            // contains the token uppersrv and does not already contain the lower-cased name. The
            // default upper server is handled the same way.
            if(settings.upperServer.length()>0 && PhoneEngine.serverList.length()>0 && PhoneEngine.serverList.indexOf(settings.upperServer.toLowerCase(PhoneEngine.locale))<0 && PhoneEngine.serverList.indexOf("uppersrv")>=0)PhoneEngine.serverList+=","+settings.upperServer.toLowerCase(PhoneEngine.locale)+",";
            if(PhoneEngine.defaultUpperServer.length()>0 && PhoneEngine.serverList.length()>0 && PhoneEngine.serverList.indexOf(PhoneEngine.defaultUpperServer.toLowerCase(PhoneEngine.locale))<0 && PhoneEngine.serverList.indexOf("uppersrv")>=0)PhoneEngine.serverList+=","+PhoneEngine.defaultUpperServer.toLowerCase(PhoneEngine.locale)+",";
            String sp="";int codeSource=0;

            // The server address starts from serveraddress_orig (default defaultServerAddress),
            // else serveraddress, else serveraddress_user. The s63g45 key then overrides it when
            // set.
            String cspdl=settings.getSetting("serveraddress_user","").trim();
            String spdl=settings.getSetting("serveraddress_orig",PhoneEngine.defaultServerAddress).trim();
            if(spdl.trim().length()<1)
            {
                spdl=settings.getSetting("serveraddress",PhoneEngine.defaultServerAddress).trim();
                if(spdl.trim().length()<1)spdl=cspdl;
            }

            sp=settings.getSetting("s63g45",spdl).trim();
            if(sp.length()>0 && sp.equalsIgnoreCase("mizu"))sp="voip."+settings.vendorDomain;
            quariVia.wrongserveraddress=false;
            // Placeholder addresses mark the server as wrong, clear sp and show a status message.
            // The matches ignore case, except for the ENTER and SERVERADDRESS prefixes.
            if(sp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || sp.equalsIgnoreCase("serveraddress") || sp.equalsIgnoreCase("YOURSIPDOMAIN") || sp.equalsIgnoreCase("mydomain.com") || sp.indexOf("ENTER ")==0 || (sp.indexOf("SERVERADDRESS")==0) || sp.equalsIgnoreCase("yoursipdomain.com") || sp.equalsIgnoreCase("SERVER_ADDRESS") || sp.equalsIgnoreCase("VOIPSERVER") || sp.equalsIgnoreCase("SIPSERVER"))
            {
                    quariVia.wrongserveraddress=true;
                    sp="";
                    settings.log(1,"ERROR, the serveraddress is not configured");
                    quariVia.SetStatusText("Serveraddress is not configured");
            }

            codeSource=0;
            // The operator code comes from the first source with no '.' and no ':', meaning a bare
            // code rather than a host or IP. Upper-server sources count only when upperServerMode
            // is above 0. codeSource records the matching source and stays 0 if the code came from a
            // full address.
            if(cspdl.length()>0 && cspdl.indexOf(".")<0 && cspdl.indexOf(":")<0){codeSource=1;settings.operatorCode=settings.toOperatorCode(cspdl);}
            else  if(sp.length()>0 && sp.indexOf(".")<0 && sp.indexOf(":")<0){codeSource=2;settings.operatorCode=settings.toOperatorCode(sp);}
            else  if(settings.upperServer.length()>0 && settings.upperServer.indexOf(".")<0 && settings.upperServer.indexOf(":")<0 && PhoneEngine.upperServerMode>0){codeSource=3;settings.operatorCode=settings.toOperatorCode(settings.upperServer);}
            else  if(PhoneEngine.defaultUpperServer.length()>0 && PhoneEngine.defaultUpperServer.indexOf(".")<0 && PhoneEngine.defaultUpperServer.indexOf(":")<0 && PhoneEngine.upperServerMode>0){codeSource=4;settings.operatorCode=settings.toOperatorCode(PhoneEngine.defaultUpperServer);}
            else  if(settings.readValue("serveraddress").length()>0 && settings.readValue("serveraddress").indexOf(".")<0 && settings.readValue("serveraddress").indexOf(":")<0){codeSource=5;settings.operatorCode=settings.toOperatorCode(settings.readValue("serveraddress"));}
            else  if(settings.readValue("upperserver").length()>0 && settings.readValue("upperserver").indexOf(".")<0 && settings.readValue("upperserver").indexOf(":")<0 && PhoneEngine.upperServerMode>0){codeSource=6;settings.operatorCode=settings.toOperatorCode(settings.readValue("upperserver"));}
            else  if(settings.readValue("upperserverdomain").length()>0 && settings.readValue("upperserverdomain").indexOf(".")<0 && settings.readValue("upperserverdomain").indexOf(":")<0 && PhoneEngine.upperServerMode>0){codeSource=7;settings.operatorCode=settings.toOperatorCode(settings.readValue("upperserverdomain"));}
            else  if(cspdl.length()>0){settings.operatorCode=settings.toOperatorCode(cspdl);}
            else  if(sp.length()>0){settings.operatorCode=settings.toOperatorCode(sp);}
            else if(settings.upperServer.length()>0)settings.operatorCode=settings.toOperatorCode(settings.upperServer);
            else if(PhoneEngine.defaultUpperServer.length()>0)settings.operatorCode=settings.toOperatorCode(PhoneEngine.defaultUpperServer);
            
            // Fallbacks in this order: an invalid sp takes a valid serveraddress_user.
            // forcedServer then replaces sp unless the user set the server and sp is non-empty. An
            // invalid sp then takes a valid defaultServerAddress.
            if(!settings.isValidServer(sp) && settings.isValidServer(cspdl))sp=cspdl;
            
            if(PhoneEngine.forcedServer.length()>0 && (!settings.serverFromUser || sp.length()<1))sp=PhoneEngine.forcedServer;

            if(!settings.isValidServer(sp) && settings.isValidServer(PhoneEngine.defaultServerAddress))sp=PhoneEngine.defaultServerAddress;

            // With a provider and an upperServerMode above 0, an invalid upper server takes the
            // default upper server if that is valid, or, in a mode above 1, the secondary one.
            if(settings.providerId.length()>0 && PhoneEngine.upperServerMode>0)
            {
                if(!settings.isValidServer(settings.upperServer) && settings.isValidServer(PhoneEngine.defaultUpperServer))
                {
                    settings.upperServer=PhoneEngine.defaultUpperServer;
                    settings.log(5,"EVENT, upper server set1 to "+settings.upperServer);                
                }else if(!settings.isValidServer(settings.upperServer) && settings.isValidServer(PhoneEngine.secondaryUpperServer) && PhoneEngine.upperServerMode>1)
                {
                    settings.upperServer=PhoneEngine.secondaryUpperServer;
                    settings.log(5,"EVENT, upper server set2 to "+settings.upperServer);
                }
            }
            
            // sipproxy defaults to PhoneEngine.proxyAddress.
            String sipproxy=settings.getSetting("proxyaddress",PhoneEngine.proxyAddress).trim();
            // A bare-code server with a real proxy address (a '.' or ':' after the first
            // character) sets codeSource to -1, so the codeSource>0 test cannot trigger provisioning.
            if(codeSource>0 && sp.length()>0 && sp.indexOf(".")<0 && sp.indexOf(":")<0 && sipproxy.length()>0 && (sipproxy.indexOf(".")>0 || sipproxy.indexOf(":")>0)){codeSource=-1;}

            // autoProvisionMode stays 0 unless autoProvisioning is on and either a bare code was
            // found or autoProvisioning is 2 or more. It then becomes 1, or 0 when provisioning is
            // skipped or initMode is 1. It rises to 4 when neither the server nor the proxy is
            // valid. It rises to 3 for autoProvisioning 3 or more, for a provider with an invalid
            // upper server in a mode above 1, or for an operator code that differs from
            // lastopcode. A provider turns 3 into 2.
            settings.autoProvisionMode=0;
            if(PhoneEngine.autoProvisioning>0 && (codeSource>0 || PhoneEngine.autoProvisioning>=2))
            {
                settings.autoProvisionMode=1;
                if(!PhoneEngine.skipAutoProvisioning && settings.initMode!=1)
                {
                    if(!settings.isValidServer(sp) && !settings.isValidServer(sipproxy))settings.autoProvisionMode=4;
                    else if(PhoneEngine.autoProvisioning>=3)settings.autoProvisionMode=3;
                    else if(settings.providerId.length()>0 && PhoneEngine.upperServerMode>1 && !settings.isValidServer(settings.upperServer))settings.autoProvisionMode=3;
                    else if(settings.operatorCode.length()>0)//check if the operator code changed since the last run
                    {
                        settings.lastOperatorCode=settings.readValue("lastopcode");
                        if(settings.lastOperatorCode.length()>0 && !settings.operatorCode.equals(settings.lastOperatorCode))settings.autoProvisionMode=3;
                    }
                }
                else settings.autoProvisionMode=0;

                if(settings.autoProvisionMode==3 && settings.providerId.length()>0)settings.autoProvisionMode=2;
                settings.log(5,"EVENT, autoprovisioning check "+PhoneEngine.intToString(PhoneEngine.autoProvisioning)+" "+PhoneEngine.intToString(settings.autoProvisionMode)+" "+PhoneEngine.intToString(codeSource)+" "+sp+" "+settings.upperServer);

                // Modes 3 and 4 call autoProvision with true, false and 1, and report a failure in
                // the status text. Modes 1 and 2 call it with false, true and 2, and only log. On
                // success the provisioned server replaces sp, and a mode above 1 drops to 1.
                if(settings.autoProvisionMode>=3)
                {
                    settings.autoProvision(settings.operatorCode,true,false,1);
                    if(settings.provisionedServer.length()>0)
                    {
                        if(settings.autoProvisionMode>1)settings.autoProvisionMode=1;
                        sp=settings.provisionedServer;
                        settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+sp);
                    }else
                        {
                            settings.log(1,"ERROR, autoprovisioning failed");
                            quariVia.SetStatusText("Autoprovisioning failed");
                            settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+sp);
                        }
                }else if(settings.autoProvisionMode>=1)
                {
                    settings.autoProvision(settings.operatorCode,false,true,2);
                    if(settings.provisionedServer.length()>0)
                    {
                        if(settings.autoProvisionMode>1)settings.autoProvisionMode=1;
                        sp=settings.provisionedServer;
                        settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+sp);
                    }else settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+sp);
                }
            }

            // After provisioning, an empty server marks the address as wrong, and a remaining
            // placeholder is cleared with an error status.
            if(sp.length()<1)
            {
                quariVia.wrongserveraddress=true;
            }else
                {
                    if(sp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || sp.equalsIgnoreCase("serveraddress") || sp.equalsIgnoreCase("YOURSIPDOMAIN") || sp.equalsIgnoreCase("mydomain.com") || sp.indexOf("ENTER ")==0 || (sp.indexOf("SERVERADDRESS")==0))
                    {
                        quariVia.wrongserveraddress=true;
                        sp="";
                        settings.log(1,"ERROR, the serveraddress is not configured correctly");
                        quariVia.SetStatusText("Serveraddress is not configured correctly");
                    }
                }
            
            // A server inside vendorDomain raises a routeMode below 3 to 7, sets serverKind to 2
            // and raises minInterval to at least 40. For any other server, a routeMode of 7 goes
            // back to defaultRouteMode when that is 0 or more.
            if(sp.indexOf(settings.vendorDomain)>=0)
            {
                if(PhoneEngine.routeMode<3)PhoneEngine.routeMode=7;
                PhoneEngine.serverKind=2;
                if(PhoneEngine.minInterval<40)PhoneEngine.minInterval=40;
                if(settings.logLevel>=5)settings.log(5,"EVENT,set iswsptrt1 to "+PhoneEngine.intToString(PhoneEngine.routeMode));
            }
            else
            {
                if(PhoneEngine.routeMode==7 && PhoneEngine.defaultRouteMode>=0)
                {
                    PhoneEngine.routeMode=PhoneEngine.defaultRouteMode;
                    if(settings.logLevel>=5)settings.log(5,"EVENT,set iswsptrt2 to "+PhoneEngine.intToString(PhoneEngine.routeMode));
                }
            }

            // trough_serverdomainandport wins over gateway, and trough_serveraddr over
            // gatewayaddr.
            PhoneEngine.gateway=settings.getSetting("gateway",PhoneEngine.gateway).trim();
            PhoneEngine.gateway=settings.getSetting("trough_serverdomainandport",PhoneEngine.gateway).trim();
            PhoneEngine.gatewayAddress=settings.getSetting("gatewayaddr",PhoneEngine.gatewayAddress).trim();
            PhoneEngine.gatewayAddress=settings.getSetting("trough_serveraddr",PhoneEngine.gatewayAddress).trim();
            PhoneEngine.proxyAddress=settings.getSetting("proxyaddress",PhoneEngine.proxyAddress).trim();
            // The configured proxy is the first non-empty of proxyaddress, sipproxy and
            // PhoneEngine.proxyAddress.
            quariVia.cfgproxyaddress=settings.getSetting("proxyaddress","").trim();
            if(quariVia.cfgproxyaddress.length()<1)quariVia.cfgproxyaddress=settings.getSetting("sipproxy","").trim();
            if(quariVia.cfgproxyaddress.length()<1)quariVia.cfgproxyaddress=PhoneEngine.proxyAddress;
            // A preset callTo fills the call-to field only when the field is empty.
            if(PhoneEngine.callTo.length()>0 && quariVia.GetFieldCallto().length()<1)quariVia.SetFieldCallto(PhoneEngine.callTo,true);
            // The configured proxy becomes the active proxy when there is no forced server, or
            // when it equals PhoneEngine.proxyAddress. origproxyaddress keeps a copy.
            if(quariVia.cfgproxyaddress.length()>0 && (PhoneEngine.forcedServer.length()<1 || quariVia.cfgproxyaddress.equalsIgnoreCase(PhoneEngine.proxyAddress)))
            {
                quariVia.usr_proxydomainandport=quariVia.cfgproxyaddress;
                quariVia.origproxyaddress=quariVia.usr_proxydomainandport;
            }

            // With transport 2, addresses given without a port get port 5061 added. The server
            // gets it only when no proxy is configured.
            if(settings.transport==2)
            {
                 if(quariVia.cfgproxyaddress.length()>0 && !settings.hasPort(quariVia.cfgproxyaddress))quariVia.cfgproxyaddress=settings.addPort(quariVia.cfgproxyaddress,5061);
                 if(quariVia.usr_proxydomainandport.length()>0 && !settings.hasPort(quariVia.usr_proxydomainandport))quariVia.usr_proxydomainandport=settings.addPort(quariVia.usr_proxydomainandport,5061);
                 if(sp.length()>0 && !settings.hasPort(sp) && quariVia.cfgproxyaddress.length()<1)sp=settings.addPort(sp,5061);
            }
            if(sp.length()>0)quariVia.SetFieldServer(sp,true);

            if(settings.presetUsername.length()>0)quariVia.SetFieldUsername(settings.presetUsername);

            // Clears a stale cached name. When username and sipusername differ while the old
            // username and old sipusername are equal, whichever current name still matches the old
            // value is emptied in the settings. Example: old names both a, current username b and
            // sipusername a, so sipusername and oldsipusername are cleared.
            String storedUsername=settings.normalizeUsername(settings.getSetting("username",""));
            String storedSipUsername=settings.normalizeUsername(settings.getSetting("sipusername",""));
            String oldUsername=settings.getSetting("oldusername","");
            String oldSipUsername=settings.getSetting("oldsipusername","");
            if(storedUsername.length()>0 && storedSipUsername.length()>0 && !storedUsername.equals(storedSipUsername) && oldUsername.length()>0 && oldSipUsername.length()>0 && oldUsername.equals(oldSipUsername))
            {
                if(oldUsername.equals(storedSipUsername)){
                    quariVia.PutToDebugLog(5,"EVENT,clear old cached sipusername "+storedSipUsername);
                    storedSipUsername="";
                    settings.setSetting("sipusername",""); 
                    settings.setSetting("oldsipusername",""); 
                }
                else if(oldUsername.equals(storedUsername)){
                    quariVia.PutToDebugLog(5,"EVENT,clear old cached username "+storedUsername);
                    storedUsername="";
                    settings.setSetting("username",""); 
                    settings.setSetting("oldusername",""); 
                }
            }

            // The caller id field takes the current field value, then callerid, username and
            // t47r41, with the last set key winning. The USERNAME placeholder together with the
            // password PASSWORD and no auth token clears it.
            String username=quariVia.GetFieldUsername();
            username=settings.normalizeUsername(settings.getSetting("callerid",username));
            username=settings.normalizeUsername(settings.getSetting("username",username));
            username=settings.getSetting("t47r41",username).trim();
            if(username.equals("USERNAME") && settings.readValue("password").equals("PASSWORD") && settings.authToken.length()<1)username="";
            quariVia.SetFieldUsername(username);

            // The auth username takes the current field value, then sipusername and authusername.
            // The same placeholder rule applies, falling back to the username.
            String sipusername=quariVia.GetFieldAuthusername();
            sipusername=settings.normalizeUsername(settings.getSetting("sipusername",sipusername));
            sipusername=settings.normalizeUsername(settings.getSetting("authusername",sipusername));
            if(sipusername.equals("USERNAME") && settings.readValue("password").equals("PASSWORD") && settings.authToken.length()<1)sipusername=username;
            if(sipusername.equals("USERNAME") && settings.readValue("password").equals("PASSWORD") && settings.authToken.length()<1)sipusername="";
            // When the auth name is empty or equal to the username and a different callerid is
            // set, the names swap roles: the old username becomes the auth name and the callerid
            // becomes the username. Example: username 100, callerid 200 and no sipusername give
            // auth name 100 and username 200.
            if((sipusername.equals(username) || sipusername.length()<1) && settings.getSetting("callerid",username).length()>0)
            {
                String callerId=settings.normalizeUsername(settings.getSetting("callerid",username));
                if(!callerId.equals(username))
                {
                    sipusername=username;
                    username=callerId;
                    quariVia.SetFieldUsername(username);
                }
            }
            quariVia.SetFieldAuthusername(sipusername);

            quariVia.PutToDebugLog(5,"EVENT,sipusername (auth) is "+sipusername);
            quariVia.PutToDebugLog(5,"EVENT,username (callerid) is "+username);
            quariVia.PutToDebugLog(5,"EVENT,callto is "+PhoneEngine.callTo+" "+quariVia.GetFieldCallto());

            // displayname overrides the field only when it is set.
            String displayname=quariVia.GetFieldDisplayname();
            displayname=settings.getSetting("displayname",displayname);
            quariVia.SetFieldDisplayname(displayname);
        }catch(Throwable e){ settings.logException(3,"phone.serversettings",e); }
}
    /**
     * Applies the loaded configuration to the per-instance fields of settings and to the static fields
     * of PhoneEngine. Both quariVia and settings must be assigned before loadConfiguration runs. A
     * null in either one throws inside the try blocks, and the catch blocks silently discard it.
     */

    private void loadConfiguration() {
        try {
            quariVia.PutToDebugLog(5, "EVENT, " + settings.instanceName + " trigger txr");
            // triggerTxr runs before the license result fields are read. A result of 1 shows an
            // error dialog whose text depends on whether the user aborted, and 2 shows a success
            // dialog. The dialogs are modal and block this thread until closed.
            settings.triggerTxr();
            if (settings.licenseCheckResult==1) {
                if (settings.licenseUserAborted==1)
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
            } else if (settings.licenseCheckResult==2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
            }
            // tunnelingDefault is 1, or 0 when currTunneledCall is above 102 and tunneling is
            // impossible, or 2 when useTunneling is already 2 or more.
            int tunnelingDefault = 1;
            if (settings.currTunneledCall>102 && !PhoneEngine.canTunnel())
                tunnelingDefault = 0;
            else if (PhoneEngine.useTunneling>=2)
                tunnelingDefault = 2;
            // encryptionMode 1 reads the first non-empty of encrypt, encrypted, useencryption and
            // use_encryption, lower-cased and parsed as a boolean with the current value as the
            // fallback. Mode 0 forces encryption off and mode 2 forces it on; other modes leave
            // it.
            if (settings.encryptionMode==1) {
                String encryptSetting = settings.getConfigString("encrypt", "");
                if (encryptSetting.length()<1)
                    encryptSetting = settings.getConfigString("encrypted", "");
                if (encryptSetting.length()<1)
                    encryptSetting = settings.getConfigString("useencryption", "");
                if (encryptSetting.length()<1)
                    encryptSetting = settings.getConfigString("use_encryption", "");
                PhoneEngine.useEncryption = settings.parseBoolean(encryptSetting.toLowerCase(PhoneEngine.locale).trim(), PhoneEngine.useEncryption);
            } else if (settings.encryptionMode==0)
                PhoneEngine.useEncryption = false;
            else if (settings.encryptionMode==2)
                PhoneEngine.useEncryption = true;
            // With encryption on and no gateway, media transports below 5 reset to 0.
            if (PhoneEngine.useEncryption)
                if (PhoneEngine.gatewayAddress.length()<1)
                    if (PhoneEngine.mediaTransport<5)
                        PhoneEngine.mediaTransport = 0;
            // This runs after tunnelingDefault is computed, so a configured "currtunneledcall" takes
            // effect on the tunneling default only on a later run.
            settings.currTunneledCall = settings.getConfigInt("currtunneledcall", settings.currTunneledCall);
            // Precedence is "usetunneling" first, then "cfgusetunneling", then tunnelingDefault,
            // because each read takes the previous value as its fallback.
            PhoneEngine.useTunneling = settings.getConfigInt("cfgusetunneling", tunnelingDefault);
            PhoneEngine.useTunneling = settings.getConfigInt("usetunneling", PhoneEngine.useTunneling);
            // Tunneling 1 is turned off when all of these hold: the server is not a type-21 server
            // with encryption and a tunnel host, there is no gateway, and either the server field
            // or both username fields are empty.
            if (PhoneEngine.useTunneling == 1 && (PhoneEngine.serverType!=21 || !PhoneEngine.useEncryption || settings.tunnelHost.length()<1))
                if (PhoneEngine.gatewayAddress.length() < 1 && (quariVia.GetFieldServer().length()<1 || (quariVia.GetFieldAuthusername().length()<1 && quariVia.GetFieldUsername().length() < 1))) {
                    quariVia.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    PhoneEngine.useTunneling = 0;
                }
        }
        catch (Throwable ery) {
        }
        try {
            // A server containing tunnelServerMarker sets transportProtocol to 7 when it is below
            // 3, sets serverMode to 2 and raises licenseLevel to at least 40. Otherwise a protocol
            // still at 7 is restored from savedTransportProtocol when that is 0 or more.
            if (quariVia.GetFieldServer().indexOf(settings.tunnelServerMarker) >= 0) {
                if (PhoneEngine.transportProtocol < 3)
                    PhoneEngine.transportProtocol = 7;
                PhoneEngine.serverMode = 2;
                if (PhoneEngine.licenseLevel < 40)
                    PhoneEngine.licenseLevel = 40;
                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt3 to " + PhoneEngine.protocolToString(PhoneEngine.transportProtocol));
            } else if (PhoneEngine.transportProtocol == 7 && PhoneEngine.savedTransportProtocol>=0) {
                PhoneEngine.transportProtocol = PhoneEngine.savedTransportProtocol;
                if (settings.logLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt4 to " + PhoneEngine.protocolToString(PhoneEngine.transportProtocol));
            }
            // Transport types 3, 4 and 5 force encryptionMode 2 and clear the media transport and
            // media encryption. Otherwise, encryption without a gateway clears both media values.
            if (settings.getTransportType() == 3 || settings.getTransportType() == 4 || settings.getTransportType() == 5) {
                settings.encryptionMode = 2;
                PhoneEngine.mediaTransport = 0;
                settings.mediaEncryption = 0;
            } else if (PhoneEngine.useEncryption)
                if (PhoneEngine.gatewayAddress.length() < 1) {
                    settings.mediaEncryption = 0;
                    PhoneEngine.mediaTransport = 0;
                }
            // For each pair, the cfg-prefixed key is read second and wins.
            settings.networkSpeed = settings.getConfigInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getConfigInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed", settings.cpuSpeed);
            settings.setQos = settings.getConfigInt("setqos", settings.setQos);
        }
        catch (Throwable ex) {
        }
        try {
            try {
                settings.sipUui = settings.getConfigString("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getConfigInt("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getConfigString("lineseparator", settings.lineSeparator);
                // when not configured, fall back to the system property or the applet parameter
                String customValue = settings.getConfigString("customsipheader", "").trim();
                // The literal null, in any case, stands for no value, so nothing is merged. The
                // SDP fields below use the same steps, with mergeCustomValues' last argument true
                // instead of false.
                if (customValue.length()>0)
                    settings.customSipHeader = settings.mergeCustomValues(settings.customSipHeader, customValue, false);
                else {
                    if (quariVia.isStandalone)
                        customValue = System.getProperty("customsipheader", "null");
                    else
                        if (quariVia.getParameter("customsipheader") != null)
                            customValue = quariVia.getParameter("customsipheader");
                        else
                            customValue = "null";
                    if (customValue != null)
                        if (!customValue.equalsIgnoreCase("null"))
                            settings.customSipHeader = settings.mergeCustomValues(settings.customSipHeader, customValue, false);
                }
                customValue = settings.getConfigString("customsdpfield", "").trim();
                if (customValue.length()>0)
                    settings.customSdpField = settings.mergeCustomValues(settings.customSdpField, customValue, true);
                else {
                    if (quariVia.isStandalone)
                        customValue = System.getProperty("customsdpfield", "null");
                    else
                        if (quariVia.getParameter("customsdpfield") != null)
                            customValue = quariVia.getParameter("customsdpfield");
                        else
                            customValue = "null";
                    if (customValue != null)
                        if (!customValue.equalsIgnoreCase("null"))
                            settings.customSdpField = settings.mergeCustomValues(settings.customSdpField, customValue, true);
                }
                customValue = settings.getConfigString("customsdpmediafield", "").trim();
                if (customValue.length()>0)
                    settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, customValue, true);
                else {
                    if (quariVia.isStandalone)
                        customValue = System.getProperty("customsdpmediafield", "null");
                    else
                        if (quariVia.getParameter("customsdpmediafield") != null)
                            customValue = quariVia.getParameter("customsdpmediafield");
                        else
                            customValue = "null";
                    if (customValue != null)
                        if (!customValue.equalsIgnoreCase("null"))
                            settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, customValue, true);
                }
            }
            catch (Throwable err) {
            }
            // rtpextraheader is parsed only when its raw text is non-empty.
            String rtpExtraHeaderText = settings.getConfigRaw("rtpextraheader");
            if (rtpExtraHeaderText.length()>0)
                settings.rtpExtraHeader = settings.parseRtpExtraHeader(rtpExtraHeaderText);
            settings.rtpExtraHeaderProfile = settings.getConfigInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getConfigInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            settings.apiKey = settings.getConfigString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getConfigString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getConfigString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getConfigString("archive", settings.archive).trim();
            // apiv2md5salt is read last and wins over serverapisalt and serversalt.
            PhoneEngine.serverSalt = settings.getConfigString("serversalt", PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("serverapisalt", PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("apiv2md5salt", PhoneEngine.serverSalt);

            // httpserveraddress defaults to empty, not to its current value, so a missing key
            // clears it.
            PhoneEngine.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();

            settings.bargeInHeader = settings.getConfigString("bargeinheader", settings.bargeInHeader).trim();
            settings.siprecSrc = settings.getConfigInt("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getConfigInt("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getConfigInt("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getConfigInt("siprec_srs_hide", settings.siprecSrsHide);
            // SIPREC values above 1 drop to 1 unless licenseLevel is 50 or more, or 40 or more
            // with a SIPREC license. Example: siprec_src 2 at licenseLevel 45 without that license
            // becomes 1.
            if (settings.siprecSrc > 1 || settings.siprecSrs > 1)
                if (PhoneEngine.licenseLevel < 40 || (PhoneEngine.licenseLevel < 50 && PhoneEngine.siprecLicense < 1)) {
                    if (settings.siprecSrc > 1)
                        settings.siprecSrc = 1;
                    if (settings.siprecSrs > 1)
                        settings.siprecSrs = 1;
                    quariVia.PutToDebugLog(3, "WARNING, SIPREC is not available with this license");
                }
            settings.wpNotificationPrefix = settings.getConfigString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
            settings.continousCallTo = settings.getConfigString("continouscallto", "").trim();

            // Both STUN servers default to empty, so each run clears them when their keys are
            // absent.
            PhoneEngine.stunServer = settings.getConfigString("stunserver", "").trim();
            PhoneEngine.stunServer2 = settings.getConfigString("stunserver2", "").trim();
            PhoneEngine.remoteHttpPort = settings.getConfigInt("remotehttpport", PhoneEngine.remoteHttpPort);
            PhoneEngine.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport", PhoneEngine.remoteTunnelTlsPort);
            settings.mediaTos = settings.getConfigInt("udptos", settings.mediaTos);
            // mediatos wins over udptos, and aec_fast_manual over doaec_fast_manual.
            settings.mediaTos = settings.getConfigInt("mediatos", settings.mediaTos);
            settings.sigTos = settings.getConfigInt("sigtos", settings.sigTos);
            settings.aecFastManual = settings.getConfigInt("doaec_fast_manual", settings.aecFastManual);
            settings.aecFastManual = settings.getConfigInt("aec_fast_manual", settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getConfigInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount = settings.getConfigInt("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getConfigInt("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getConfigInt("stunisnotokcount3", settings.stunIsNotOkCount3);
            settings.vibrate = settings.getConfigInt("vibrate", settings.vibrate);

            settings.allCallCount = settings.getConfigInt("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getConfigInt("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getConfigInt("lastcodecused", settings.lastCodecUsed);

            settings.audioDeviceHash = settings.getConfigInt("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getConfigInt("audiodevicehash2", settings.audioDeviceHash2);
            settings.statJitterStart = settings.getConfigInt("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getConfigInt("stat_jitter_all", settings.statJitterAll);
            settings.exitMethod = settings.getConfigInt("exitmethod", settings.exitMethod);
            PhoneEngine.fastExit = settings.getConfigInt("fastexit", PhoneEngine.fastExit);
            PhoneEngine.systemExit = settings.getConfigInt("systemexit", PhoneEngine.systemExit);
            settings.exitUrl = settings.getConfigString("exiturl", settings.exitUrl).trim();
            PhoneEngine.knownDomain = settings.getConfigString("knowndomain", PhoneEngine.knownDomain).trim();
            PhoneEngine.knownIp = settings.getConfigString("knownip", PhoneEngine.knownIp).trim();
            settings.skipAudioDevFail = settings.getConfigFlag("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingPort = settings.getConfigInt("remotetcptunnelingrport", settings.remoteTcpTunnelingPort);

            PhoneEngine.fileTransferUrl = settings.getConfigString("filetransferurl", PhoneEngine.fileTransferUrl);
            PhoneEngine.fileTransferWeb = settings.getConfigString("filetransfer_web", PhoneEngine.fileTransferWeb);
            // filetransferurl and filetransfer_web fill each other in when only one is set. The
            // web URL then gets a trailing slash unless it already ends in a slash or a backslash.
            if (PhoneEngine.fileTransferUrl.length()>0 && PhoneEngine.fileTransferWeb.length()<1)
                PhoneEngine.fileTransferWeb = PhoneEngine.fileTransferUrl;
            else if (PhoneEngine.fileTransferWeb.length()>0 && PhoneEngine.fileTransferUrl.length()<1)
                PhoneEngine.fileTransferUrl = PhoneEngine.fileTransferWeb;
            if (PhoneEngine.fileTransferWeb.length()>0 && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length()-1)!='/' && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length()-1)!='\\')
                PhoneEngine.fileTransferWeb += "/";
            PhoneEngine.fileTransferFtp = settings.getConfigString("filetransfer_ftp", PhoneEngine.fileTransferFtp);
            PhoneEngine.profilePicFtp = settings.getConfigString("profilepic_ftp", PhoneEngine.profilePicFtp);
            PhoneEngine.profilePicDownloadUrl = settings.getConfigString("profilepic_download_url", PhoneEngine.profilePicDownloadUrl);
            PhoneEngine.contactExportFtp = settings.getConfigString("contactexport_ftp", PhoneEngine.contactExportFtp);

            PhoneEngine.quariviaForVideoUrl = settings.getConfigString("webphoneforvideo_url", PhoneEngine.quariviaForVideoUrl);
            // The video keys are read only when video is available. has_video true or false
            // switches video on or off. ProcessCfgvideo(-1) is called in any case, and a result
            // above 2 also lets the video keys load when video is disabled.
            if (PhoneEngine.isVideoAvailable()) {
                String hasVideo = settings.getConfigString("has_video", "");
                if (hasVideo.equalsIgnoreCase("true"))
                    PhoneEngine.setVideoEnabled(true);
                else if (hasVideo.equalsIgnoreCase("false"))
                    PhoneEngine.setVideoEnabled(false);
                int videoCommand = quariVia.ProcessCfgvideo(-1);

                if (PhoneEngine.isVideoEnabled() || videoCommand>2) {
                    settings.videoPlatform = settings.getConfigInt("video_platform", settings.videoPlatform);
                    settings.videoPlatform = settings.getConfigInt("video_module", settings.videoPlatform);
                    settings.videoStartPlay = settings.getConfigInt("video_startplay", settings.videoStartPlay);
                    settings.videoStopOnStop = settings.getConfigInt("video_stoponstop", settings.videoStopOnStop);
                    settings.videoHoldOnStop = settings.getConfigInt("video_holdonstop", settings.videoHoldOnStop);
                    settings.ffmpegPath = settings.getConfigString("ffmpegpath", settings.ffmpegPath);
                    settings.ffplayPath = settings.getConfigString("ffplaypath", settings.ffplayPath);
                    settings.cmdVideoDevices = settings.getConfigString("cmd_video_devices", settings.cmdVideoDevices);
                    settings.cmdVideoPlay = settings.getConfigString("cmd_video_play", settings.cmdVideoPlay);
                    settings.cmdVideoPlaySelf = settings.getConfigString("cmd_video_play_self", settings.cmdVideoPlaySelf);
                    settings.cmdVideoRecCamera = settings.getConfigString("cmd_video_rec_camera", settings.cmdVideoRecCamera);
                    settings.cmdVideoRecScreen = settings.getConfigString("cmd_video_rec_screen", settings.cmdVideoRecScreen);
                    settings.videoTestMode = settings.getConfigInt("video_testmode", settings.videoTestMode);
                    settings.videoSendSdp = settings.getConfigInt("video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getConfigInt("video_autoaccept", settings.videoAutoAccept);
                    settings.videoAutoSendOnRec = settings.getConfigInt("video_autosendonrec", settings.videoAutoSendOnRec);
                    settings.videoAutoSend = settings.getConfigInt("video_autosend", settings.videoAutoSend);

                    settings.videoRecorderLaunchMode = settings.getConfigInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getConfigInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getConfigInt("video_downloadmode", settings.videoDownloadMode);
                    settings.h264Payload = settings.getConfigInt("video_h264payload", settings.h264Payload);
                    settings.h264Payload = settings.getConfigInt("h264_payload", settings.h264Payload);
                    settings.h265Payload = settings.getConfigInt("h265_payload", settings.h265Payload);
                    settings.h265Payload = settings.getConfigInt("video_h265_payload", settings.h265Payload);
                    settings.h263Payload = settings.getConfigInt("video_h263payload", settings.h263Payload);
                    settings.h263Payload = settings.getConfigInt("h263_payload", settings.h263Payload);
                    settings.vp8Payload = settings.getConfigInt("vp8_payload", settings.vp8Payload);
                    settings.vp8Payload = settings.getConfigInt("video_vp8_payload", settings.vp8Payload);
                    settings.vp9Payload = settings.getConfigInt("vp9_payload", settings.vp9Payload);
                    settings.vp9Payload = settings.getConfigInt("video_vp9_payload", settings.vp9Payload);
                    settings.mpeg4Payload = settings.getConfigInt("video_mpeg4payload", settings.mpeg4Payload);
                    settings.mpeg4Payload = settings.getConfigInt("mpeg4_payload", settings.mpeg4Payload);
                    settings.videoRelay = settings.getConfigInt("video_relay", settings.videoRelay);
                    settings.videoRelayOpenNat = settings.getConfigInt("video_relay_opennat", settings.videoRelayOpenNat);
                    settings.videoQuality = settings.getConfigInt("video_quality", settings.videoQuality);
                    settings.videoExitMethod = settings.getConfigInt("video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getConfigString("video_exiturl", settings.videoExitUrl).trim();

                    settings.videoMuxer = settings.getConfigString("video_muxer", settings.videoMuxer);
                    settings.videoMlibDirPlay = settings.getConfigString("video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getConfigString("video_mlibdirrec", settings.videoMlibDirRec);

                    settings.videoSdpFilePath = settings.getConfigString("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getConfigString("video_sdpfilename", settings.videoSdpFileName);

                    settings.videoVenc = settings.getConfigString("video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getConfigInt("video_caching", settings.videoCaching);
                    settings.videoFps = settings.getConfigInt("video_fps", settings.videoFps);
                    settings.videoLevel = settings.getConfigString("video_level", settings.videoLevel);
                    settings.videoProfile = settings.getConfigString("video_profile", settings.videoProfile);
                    settings.videoPixelFmt = settings.getConfigString("video_pixelfmt", settings.videoPixelFmt);
                    settings.videoVWidth = settings.getConfigInt("video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getConfigInt("video_vheight", settings.videoVHeight);
                    settings.videoFWidth = settings.getConfigInt("video_fwidth", settings.videoFWidth);
                    settings.videoFHeight = settings.getConfigInt("video_fheight", settings.videoFHeight);
                    settings.videoBitrate = settings.getConfigInt("video_bitrate", settings.videoBitrate);
                    settings.videoRtpRewrite = settings.getConfigInt("video_rtprewrite", settings.videoRtpRewrite);
                    settings.videoPayloadRewrite = settings.getConfigInt("video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getConfigInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getConfigInt("video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getConfigInt("video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getConfigInt("video_networkcache", settings.videoNetworkCache);
                    settings.videoNeedLocalPlayback = settings.getConfigInt("video_needlocalplayback", settings.videoNeedLocalPlayback);
                    settings.videoSeparateLocalPlayback = settings.getConfigInt("video_separatelocalplayback", settings.videoSeparateLocalPlayback);
                    settings.mvideLaunchType = settings.getConfigInt("mvidelaunch_type", settings.mvideLaunchType);
                    settings.videoPort = settings.getConfigInt("video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getConfigInt("video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getConfigInt("video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getConfigInt("video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getConfigInt("video_codec_use", settings.videoCodecUse);
                    settings.profileLevelId = settings.getConfigString("profilelevelid", settings.profileLevelId);
                    settings.profileLevelId = settings.getConfigString("video_profilelevelid", settings.profileLevelId);
                    settings.videoPacketizationMode = settings.getConfigString("video_packetizationmode", settings.videoPacketizationMode);

                    settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getConfigString("video_extraparams", settings.videoExtraParams);
                    settings.videoSprop = settings.getConfigString("sprop", settings.videoSprop);
                    settings.videoSprop = settings.getConfigString("video_sprop", settings.videoSprop);
                    settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);
                    // With platform 1, a frame rate of 3 or more or any non-empty video level sets
                    // videoSprop and videoFfConfig to d, replacing their key values.
                    if (settings.videoFps >= 3)
                        if (settings.videoPlatform == 1) {
                            settings.videoSprop = "d";
                            settings.videoFfConfig = "d";
                        }
                    if (settings.videoLevel.length() > 0)
                        if (settings.videoPlatform == 1) {
                            settings.videoSprop = "d";
                            settings.videoFfConfig = "d";
                        }
                    settings.videoRecordParams = settings.getConfigString("video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getConfigString("video_codecparams", settings.videoCodecParams);

                    settings.videoIp = settings.getConfigString("video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getConfigString("video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getConfigString("video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getConfigString("video_screen_ip", settings.videoScreenIp);

                    settings.videoHtmlPageName = settings.getConfigString("video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getConfigString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getConfigString("video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoDevice = settings.getConfigString("video_webcamname", settings.videoDevice);
                    settings.videoDevice = settings.getConfigString("video_device", settings.videoDevice);
                    // A non-empty device name is URL-encoded as UTF-8, so spaces become + and
                    // other special characters become percent escapes.
                    if (settings.videoDevice.length() > 0)
                        settings.videoDevice = URLEncoder.encode(settings.videoDevice, "UTF-8");
                    settings.videoMrl = settings.getConfigString("video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getConfigString("video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getConfigString("video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getConfigString("video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getConfigString("video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getConfigString("video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getConfigString("video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getConfigString("video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getConfigString("video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getConfigString("video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getConfigString("video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getConfigString("video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getConfigString("video_addparam3", settings.videoAddParam3);
                    settings.videoPlayerMrl = settings.getConfigString("video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getConfigString("video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getConfigString("video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getConfigString("video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getConfigString("video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getConfigString("video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getConfigString("video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getConfigString("video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getConfigString("video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getConfigString("video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getConfigString("video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getConfigString("video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getConfigString("video_player_addparam3", settings.videoPlayerAddParam3);
                    settings.videoRecMrl = settings.getConfigString("video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getConfigString("video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getConfigString("video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getConfigString("video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getConfigString("video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getConfigString("video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getConfigString("video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getConfigString("video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getConfigString("video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getConfigString("video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getConfigString("video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getConfigString("video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getConfigString("video_rec_addparam3", settings.videoRecAddParam3);
                    settings.videoScreenMrl = settings.getConfigString("video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getConfigString("video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getConfigString("video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getConfigString("video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getConfigString("video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getConfigString("video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getConfigString("video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getConfigString("video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getConfigString("video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getConfigString("video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getConfigString("video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getConfigString("video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getConfigString("video_screen_addparam3", settings.videoScreenAddParam3);
                }
            }
        } catch (Throwable err) {
        }

        // Video buttons 30 and 31 follow the final video state. When video is on, videoSendSdp is
        // raised to at least 1, and if both auto accept and auto send are below 1 they become 5
        // and 1.
        try {
            if (!PhoneEngine.isVideoAvailable())
                PhoneEngine.setVideoEnabled(false);
            if (!PhoneEngine.isVideoEnabled()) {
                quariVia.jButton30.setEnabled(false);
                quariVia.jButton30.setVisible(false);
                quariVia.jButton31.setEnabled(false);
                quariVia.jButton31.setVisible(false);
            }
            else {
                quariVia.jButton30.setEnabled(true);
                quariVia.jButton30.setVisible(true);
                quariVia.jButton31.setEnabled(true);
                quariVia.jButton31.setVisible(true);
                if (settings.videoSendSdp<1)
                    settings.videoSendSdp = 1;
                if (settings.videoAutoAccept<1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable err) {
        }
    }

    /**
     * Applies configuration parameters to the PhoneEngine statics, to the settings object and to the
     * QuariVia controls. Each group of steps sits in its own try block, so a failure stops only the
     * rest of that group; later groups still run.
     */

	private void applySettings() {
		try {
			// Codec strings are handed to the quariVia setters only when non-empty. video_codec
			// wins over vcodec, and video_prefcodec over prefvcodec.
			PhoneEngine.codec = settings.getParameter("codec",
					PhoneEngine.codec);
			if (PhoneEngine.codec.length() > 0) {
				quariVia.SetCodec(PhoneEngine.codec);
			}

			PhoneEngine.prefCodec = settings.getParameter("prefcodec",
					PhoneEngine.prefCodec);
			if (PhoneEngine.prefCodec.length() > 0) {
				quariVia.SetPrefCodec(PhoneEngine.prefCodec);
			}

			PhoneEngine.videoCodec = settings.getParameter("vcodec",
					PhoneEngine.videoCodec);
			PhoneEngine.videoCodec = settings.getParameter("video_codec",
					PhoneEngine.videoCodec);
			if (PhoneEngine.videoCodec.length() > 0) {
				quariVia.SetVCodec(PhoneEngine.videoCodec);
			}

			PhoneEngine.prefVideoCodec = settings.getParameter("prefvcodec",
					PhoneEngine.prefVideoCodec);
			PhoneEngine.prefVideoCodec = settings.getParameter("video_prefcodec",
					PhoneEngine.prefVideoCodec);
			if (PhoneEngine.prefVideoCodec.length() > 0) {
				quariVia.SetPrefVCodec(PhoneEngine.prefVideoCodec);
			}
			// A codecInitState of 0 moves to 2 once the codec keys are read; other states stay.
			if (settings.codecInitState == 0)
				settings.codecInitState = 2;

		} catch (Throwable tt) {

		}

		try {
			// plc_orig defaults to -1, which keeps plc. 0 turns plc off and 1 or more turns it on.
			// plcInitial records the result.
			settings.plcOrig = settings.getIntParameter("plc_orig",-1);
			if (settings.plcOrig >= 0) {
				if (settings.plcOrig < 1) {
					settings.plc = false;
				} else {
					settings.plc = true;
				}
			}
			settings.plcInitial = settings.plc;
			settings.denoiseOrig = settings.getIntParameter("denoise_orig",settings.denoiseOrig);
			settings.agcOrig = settings.getIntParameter("agc_orig",settings.agcOrig);
			settings.doAecCalculated = settings.getIntParameter("doaeccalculated",settings.doAecCalculated);
			settings.aecType = settings.getRawParameter("aec_orig");
			settings.aecType = settings.getRawParameter("aectype");

			settings.hardwareMedia = settings.getIntParameter("hardwaremedia",settings.hardwareMedia);
			// The whole echo-cancellation derivation runs only when the aec_orig parameter is
			// present and non-empty.
			if (settings.getParameter("aec_orig","").length() > 0) {
				// The value is wrapped in commas so that tokens match whole entries: ,2, is found
				// in ,2, but not in ,12,. Tokens are tested in the order auto, none, software,
				// hardware, fast, volume, and the first match wins; no match means auto. Example:
				// fast,volume sets only the fast flag.
				String aecstr = "," + settings.getRawParameter("aec_orig") + ",";
				quariVia.PutToDebugLog(5, "EVENT, selected aec is " + aecstr);
				int autoAec = 0;
				int noAec = 0;
				int softwareAec = 0;
				int hardwareAec = 0;
				int fastAec = 0;
				int volumeAec = 0;
				if (aecstr.indexOf(",-1,") >= 0 || aecstr.indexOf(",auto,") >= 0) {
					autoAec = 1;
				} else if (aecstr.indexOf(",0,") >= 0 || aecstr.indexOf(",none,") >= 0) {
					noAec = 1;
				} else if (aecstr.indexOf(",1,") >= 0 || aecstr.indexOf(",software,") >= 0) {
					softwareAec = 1;
				} else if (aecstr.indexOf(",2,") >= 0 || aecstr.indexOf(",hardware,") >= 0) {
					hardwareAec = 1;
				} else if (aecstr.indexOf(",3,") >= 0 || aecstr.indexOf(",fast,") >= 0) {
					fastAec = 1;
				} else if (aecstr.indexOf(",4,") >= 0 || aecstr.indexOf(",volume,") >= 0) {
					volumeAec = 1;
				}
				if (autoAec == 0 && noAec == 0 && softwareAec == 0 && hardwareAec == 0 && fastAec == 0 && volumeAec == 0)
					autoAec = 1;
				if (autoAec != 0) {
					noAec = 0;
					softwareAec = 0;
					hardwareAec = 0;
					fastAec = 0;
					volumeAec = 0;
				}
				if (noAec != 0 && (autoAec != 0 || softwareAec != 0 || hardwareAec != 0 || fastAec != 0 || volumeAec != 0))
					noAec = 0;
				quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");
				// aec and aecOrig start at 0. none keeps 0, software sets 2 and auto sets 1.
				// hardware, fast and volume leave aecOrig at 0 and set only their own sub-flag
				// below.
				settings.aec = 0;
				settings.aecOrig = 0;
				if (noAec != 0) {
					settings.aecOrig = 0;
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
				} else if (softwareAec != 0) {
					settings.aecOrig = 2;
					settings.aec = 2;
				} else if (autoAec != 0) {
					settings.aecOrig = 1;
					settings.aec = 1;
				}
				if (noAec != 0) {
					settings.aecFast = 0;
					settings.aecNative = 0;
					settings.aecVolume = 0;
				} else if (fastAec != 0) {
					settings.aecFast = 2;
				} else if (hardwareAec != 0) {
					settings.aecNative = 2;
				}
				if (volumeAec != 0) {
					settings.aecVolume = 2;
				}
				// Final aec: an aecOrig below 1 gives 0 and above 1 gives 1. In auto mode, aecBias
				// and doAecCalculated decide in turn: the bias limits of plus or minus 18, then
				// the calculated flag, then plus or minus 9. If none decides, CPU speed must
				// exceed 850 when agc or denoise was requested above 1, else 1150. Example:
				// aecBias 10 with doAecCalculated 0 reaches the 9 test and gives 0.
				if (settings.aecOrig < 1) {
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 3");
				} else if (settings.aecOrig > 1) {
					settings.aec = 1;
				} else if (settings.aecBias >= 0 && settings.doAecCalculated == 1) {
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
				} else if (settings.aecBias <= 0 && settings.doAecCalculated == 2) {
					settings.aec = 1;
				} else if (settings.aecBias <= -18) {
					settings.aec = 1;
				} else if (settings.aecBias >= 18) {
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 5");
				} else if (settings.doAecCalculated == 1) {
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 6");
				} else if (settings.doAecCalculated == 2) {
					settings.aec = 1; 
				} else if (settings.aecBias <= -9) {
					settings.aec = 1;
				} else if (settings.aecBias >= 9) {
					settings.aec = 0; 
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 7");
				} else if (settings.agcOrig > 1 || settings.denoiseOrig > 1) {
					if (settings.getCpuSpeed() > 850)
						settings.aec = 1; 
					else {
						settings.aec = 0; 
						quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 8");
					}
				} else {
					if (settings.getCpuSpeed() > 1150)
						settings.aec = 1;
					else {
						settings.aec = 0; 
						quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 9");
					}
				}
				// In auto mode an aecFast of 1 is resolved by CPU speed: off when aec is 1 with
				// CPU below 1000, or aec is above 1 with CPU below 750; 2 when CPU is above 750;
				// otherwise off. An aecNative of 1 becomes 2 above 550 and 0 otherwise.
				if (autoAec != 0) {
					if (settings.aecFast == 1) {
						if (settings.aec == 1 && settings.getCpuSpeed() < 1000)
							settings.aecFast = 0;
						else if (settings.aec > 1 && settings.getCpuSpeed() < 750)
							settings.aecFast = 0;
						else if (settings.getCpuSpeed() > 750)
							settings.aecFast = 2;
						else
							settings.aecFast = 0;
					}
					if (settings.aecNative == 1) {
						if (settings.getCpuSpeed() > 550)
							settings.aecNative = 2;
						else
							settings.aecNative = 0;
					}
				}
			}
			// Runs only when denoise_orig is set. Below 1 turns denoise off, above 2 sets 2, and 2
			// sets 1; in these last two cases the internal value is set only when hardwareMedia is
			// not 1. A value of 1 picks by CPU speed: with aec on or agc_orig above 1, 2 above
			// 1450 and 1 above 1250; otherwise 2 above 1600 and 1 above 1350. Example: aec on and
			// CPU 1400 give 1.
			long __denoisecpunormal = 1350;
			if (settings.getParameter("denoise_orig","").length() > 0) {
				if (settings.denoiseOrig < 1) {
					settings.denoise = 0;
					settings.denoiseInternal = 0;
				} else if (settings.denoiseOrig > 2) {
					settings.denoise = 2;
					if (settings.hardwareMedia != 1)
						settings.denoiseInternal = 2;
				} else if (settings.denoiseOrig > 1) {
					settings.denoise = 1;
					if (settings.hardwareMedia != 1)
						settings.denoiseInternal = 1;
				} else {
					if (settings.aec > 0 || settings.agcOrig > 1 || settings.agcOrig > 1) {
						if (settings.getCpuSpeed() > (__denoisecpunormal + 100))
							settings.denoise = 2;
						else if (settings.getCpuSpeed() > (__denoisecpunormal - 100))
							settings.denoise = 1;
						else
							settings.denoise = 0;
					} else {
						if (settings.getCpuSpeed() > (__denoisecpunormal + 250))
							settings.denoise = 2;
						else if (settings.getCpuSpeed() > (__denoisecpunormal + 0))
							settings.denoise = 1;
						else
							settings.denoise = 0;
					}
				}
			}
			// Runs only when agc_orig is set, with the same value mapping as denoise. Automatic
			// mode with aec on gives 2 when denoise is above 1 and CPU is above 1400, or CPU is
			// above 1550; 1 above 1100; else 0. Without aec it gives 2 above 1550 and 1 above
			// 1300. Example: aec on, denoise 1 and CPU 1200 give 1.
			long __agccpucriticalscalenormal = 1400;
			long __agccpucriticalmax = 1550;
			long __agccpucriticalmin = 1300;
			if (settings.getParameter("agc_orig","").length() > 0) {
				if (settings.agcOrig < 1) {
					settings.agcInternal = 0;
					settings.agc = 0;
				} else if (settings.agcOrig > 2) {
					if (settings.hardwareMedia != 1)
						settings.agcInternal = 2;
					settings.agc = 2;
				} else if (settings.agcOrig > 1) {
					if (settings.hardwareMedia != 1)
						settings.agcInternal = 1;
					settings.agc = 1;
				} else {
					if (settings.aec > 0) {
						if (settings.denoise > 1 && settings.getCpuSpeed() > __agccpucriticalscalenormal)
							settings.agc = 2;
						else if (settings.getCpuSpeed() > __agccpucriticalmax)
							settings.agc = 2;
						else if (settings.getCpuSpeed() > (__agccpucriticalmin - 200))
							settings.agc = 1;
						else
							settings.agc = 0;
					} else {
						if (settings.getCpuSpeed() > __agccpucriticalmax)
							settings.agc = 2;
						else if (settings.getCpuSpeed() > (__agccpucriticalmin + 0))
							settings.agc = 1;
						else
							settings.agc = 0;
					}
				}
			}
			quariVia.PutToDebugLog(5, "EVENT, autovalues aec: " + PhoneEngine.intToStr(settings.aec) + 
					", aecfast: " + PhoneEngine.intToStr(settings.aecFast)
					+ ", aecvol: " + PhoneEngine.intToStr(settings.aecVolume)
					+ ", aecnative: " + PhoneEngine.intToStr(settings.aecNative)
					+ ", aecorig: " + PhoneEngine.intToStr(settings.aecOrig)
					+ ", agc: " + PhoneEngine.intToStr(settings.agc)
					+ ", denoise: " + PhoneEngine.intToStr(settings.denoise)
					+ ", plc: " + PhoneEngine.boolToStr(settings.plc));
		} catch (Throwable tt) {

		}

		try {
			// Codec limiting applies when limitCodecs is positive, or negative with
			// limitCodecsByDefault, and at least one codec flag is above 1. If isCodecLimitNeeded
			// also agrees and codecLimitLevel is above 0, the HD, extended and video codec flags
			// above 1 are capped at 1.
			if (((settings.limitCodecs > 0) || (settings.limitCodecs < 0 && PhoneEngine.limitCodecsByDefault == true)) && ((settings.codecPremium > 1) || (settings.codecFallbackSecondary > 1) || (settings.codecFallbackPrimary > 1) || (settings.codecG729 > 1) || (settings.codecBasic > 1) || (settings.codecBasicExt > 1) || (settings.codecExtra > 1))) {
				if (settings.isCodecLimitNeeded() == true) {
					if (settings.codecLimitLevel > 0) {
						if (settings.codecHd > 1)
							settings.codecHd = 1;
						if (settings.codecHdAlt > 1)
							settings.codecHdAlt = 1;
						if (settings.codecHdActive > 1)
							settings.codecHdActive = 1;
						if (settings.codecHdAltActive > 1)
							settings.codecHdAltActive = 1;
						if (settings.codecExt > 1)
							settings.codecExt = 1;
						if (settings.codecExtAlt > 1)
							settings.codecExtAlt = 1;
						if (settings.codecExtAux > 1)
							settings.codecExtAux = 1;
						if (settings.codecExtActive > 1)
							settings.codecExtActive = 1;
						if (settings.codecExtAltActive > 1)
							settings.codecExtAltActive = 1;
						if (settings.codecExtAuxActive > 1)
							settings.codecExtAuxActive = 1;
						if (settings.videoCodecPrimary > 1)
							settings.videoCodecPrimary = 1;
						if (settings.videoCodecSecondary > 1)
							settings.videoCodecSecondary = 1;
					}
				}
			}
			// When audio processing is not allowed, aec, denoise, voice processing and agc are all
			// turned off.
			if (settings.isAudioProcessingAllowed() == false) {
				quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
				settings.aec = 0;
				settings.denoise = 0;
				settings.voiceProcessing = 0;
				settings.agc = 0;
			}
			// License limits apply only when the server address does not contain licensedDomain.
			// Below licenseLevel 30 G729 is off. Below 40 the HD and premium codecs and the
			// advanced feature are off. At 20 or less the basic and extra codecs and the basic
			// feature are off. The extended codecs also need licenseType 2 or more. Premium also
			// needs level 50 or more unless the platform, the build, the app name or isLicensedApp
			// exempts it.
			if (quariVia.serverdomainandport.indexOf(settings.licensedDomain) < 0) {
				if (PhoneEngine.licenseLevel < 30)
					settings.codecG729 = 0;
				if (PhoneEngine.licenseLevel < 40)
					settings.codecHd = 0;
				if (PhoneEngine.licenseLevel < 40)
					settings.codecHdAlt = 0;
				if (PhoneEngine.licenseLevel <= 20)
					settings.codecBasic = 0;
				if (PhoneEngine.licenseLevel < 40 && PhoneEngine.licenseType < 2)
					settings.codecExt = 0;
				if (PhoneEngine.licenseLevel < 40 && PhoneEngine.licenseType < 2)
					settings.codecExtAlt = 0;
				if (PhoneEngine.licenseLevel < 40 && PhoneEngine.licenseType < 2)
					settings.codecExtAux = 0;
				if (PhoneEngine.licenseLevel <= 20 && PhoneEngine.licenseType < 2)
					settings.codecBasicExt = 0;
				settings.applyLicenseLimits();
				if (PhoneEngine.licenseLevel <= 20)
					settings.codecExtra = 0;
				if (PhoneEngine.licenseLevel < 40)
					settings.advancedFeature = false;
				if (PhoneEngine.licenseLevel < 40)
					settings.codecPremium = 0;
				if ((PhoneEngine.licenseLevel < 50) && (settings.codecPremium > 0) && (PhoneEngine.platformType != 3) && (PhoneEngine.buildType != 4) && (PhoneEngine.appName.equalsIgnoreCase("mizudroid") == false) && (PhoneEngine.appName.equalsIgnoreCase("mizuphone") == false) && (settings.isLicensedApp() == false))
					settings.codecPremium = 0;
				if (PhoneEngine.licenseLevel <= 20)
					settings.basicFeature = 0;
				if (PhoneEngine.extraFeatureLicense < 1)
					settings.extraFeature = false;
			}
			// The active codec copies are taken after all the limits, so they hold the limited
			// values.
			settings.codecBasicActive = settings.codecBasic;
			settings.codecHdActive = settings.codecHd;
			settings.codecHdAltActive = settings.codecHdAlt;
			settings.codecBasicExtActive = settings.codecBasicExt;
			settings.codecExtActive = settings.codecExt;
			settings.codecExtAltActive = settings.codecExtAlt;
			settings.codecExtAuxActive = settings.codecExtAux;
			// Codecs whose library is in the not-loaded state are turned off.
			if (settings.g729LoadState == PhoneEngine.notLoadedState) {
				quariVia.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
				settings.codecG729 = 0;
			}
			if (settings.codecExtraLoadState == PhoneEngine.notLoadedState) {
				settings.codecExtra = 0;
			}
			if (settings.videoCodecLoadState == PhoneEngine.notLoadedState) {
				settings.videoCodecPrimary = 0;
				settings.videoCodecSecondary = 0;
			}
			// no codec enabled with priority: fall back to the basic codecs
			if ((settings.codecPremium < 2) && (settings.codecFallbackSecondary < 2) && (settings.codecFallbackPrimary < 2) && (settings.codecG729 < 2) && (settings.codecBasic < 2) && (settings.codecExtra < 2) && (settings.codecHd < 2) && (settings.codecHdAlt < 2) && (settings.codecBasicExt < 2) && (settings.codecExt < 2) && (settings.codecExtAlt < 2) && (settings.codecExtAux < 2) && (settings.videoCodecPrimary < 2) && (settings.videoCodecSecondary < 2)) {
				// The fallback primary codec gets priority 2 and the secondary at least 1, so at
				// least these two remain enabled.
				settings.codecFallbackPrimary = 2;
				if (settings.codecFallbackSecondary < 1)
					settings.codecFallbackSecondary = 1;
			}
		} catch (Throwable tp) {
			settings.logException(3, "init 0002", tp);
		}

		// quariVia.LoadSettings runs a second time here only when loadSettingsOnInit is set.
		if (settings.loadSettingsOnInit == true) {
			quariVia.LoadSettings();
		}

		String lnfname = "";
		// The look-and-feel and colour parameters are applied only with the GUI enabled. Each
		// colour group has its own try block, so a bad value stops only that group.
		if (PhoneEngine.guiEnabled) {
			try {
				lnfname = "";
				lnfname = settings.getParameter("lookandfeel", "").trim();
				if (lnfname.length() > 0) {
					// Accepted names, in any case: motif, nimbus (looked up by name among the
					// installed ones), metal, windows, mac, and platform or system for the system
					// default. setLookAndFeel throws when the class is missing, and the catch then
					// leaves the current one in place.
					if (lnfname.equalsIgnoreCase("motif")) {
						javax.swing.UIManager
								.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					}else if (lnfname.equalsIgnoreCase("nimbus")) {
						for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
							if ("Nimbus".equals(info.getName())) {
								javax.swing.UIManager.setLookAndFeel(info.getClassName());
								break;
							}
						}
					}  else if (lnfname.equalsIgnoreCase("metal")) {
						javax.swing.UIManager
								.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					} else if (lnfname.equalsIgnoreCase("windows")) {
						javax.swing.UIManager
								.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
					} else if (lnfname.equalsIgnoreCase("mac")) {
						javax.swing.UIManager
								.setLookAndFeel("com.apple.laf.AquaLookAndFeel");
					} else if (lnfname.equalsIgnoreCase("platform")) {
						javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
					} else if (lnfname.equalsIgnoreCase("system")) {
						javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
					}
				}

			} catch (Throwable t) {
			}

			try {
				quariVia.color_background = "";
				quariVia.color_background = settings.getParameter("color_background",
						"");
				// A black background switches the default text colour to white and applies it to
				// label5.
				if (quariVia.color_background != null
						&& quariVia.color_background.toLowerCase(PhoneEngine.locale)
								.equalsIgnoreCase("black")) {
					quariVia.deftextcolor = Color.white;
					quariVia.label5.setForeground(quariVia.deftextcolor);
				}
				if (quariVia.color_background.length() > 0) {
							// parseColor receives the current colour as its fallback.
							quariVia.setBackground(settings.parseColor(quariVia.color_background, quariVia.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				String foregroundColor = "";
				foregroundColor = settings.getParameter("color_foreground", "");
				if (foregroundColor.length() > 0) {
							quariVia.setForeground(settings.parseColor(foregroundColor, quariVia.getForeground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_label_background = "";
				quariVia.color_label_background = settings.getParameter(
						"color_label_background", "");
				if (quariVia.color_label_background.length() > 0) {
							// The same label colour is applied to each listed label, each with its
							// own current colour as the fallback.
							quariVia.label1.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label1.getBackground()));
							quariVia.label2.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label2.getBackground()));
							quariVia.label3.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label3.getBackground()));
							quariVia.label4.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label4.getBackground()));
							quariVia.label5.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label5.getBackground()));
							quariVia.label7.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label7.getBackground()));
							quariVia.jLabel2.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.jLabel2.getBackground()));
							quariVia.jLabel3.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.jLabel3.getBackground()));
							quariVia.label7.setBackground(settings.parseColor(quariVia.color_label_background, quariVia.label7.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_label_foreground = "";
				quariVia.color_label_foreground = settings.getParameter(
						"color_label_foreground", "");
				if (quariVia.color_label_foreground.length() > 0) {
							quariVia.label1.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label1.getForeground()));
							quariVia.label2.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label2.getForeground()));
							quariVia.label3.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label3.getForeground()));
							quariVia.label4.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label4.getForeground()));
							quariVia.label5.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label5.getForeground()));
							quariVia.label7.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label7.getForeground()));
							quariVia.jLabel2.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.jLabel2.getForeground()));
							quariVia.jLabel3.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.jLabel3.getForeground()));
							quariVia.label7.setForeground(settings.parseColor(quariVia.color_label_foreground, quariVia.label7.getForeground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_edit_background = "";
				quariVia.color_edit_background = settings.getParameter(
						"color_edit_background", "");
				if (quariVia.color_edit_background.length() > 0) {
							quariVia.field_username.setBackground(settings.parseColor(quariVia.color_edit_background, quariVia.field_username.getBackground()));
							quariVia.field_server.setBackground(settings.parseColor(quariVia.color_edit_background, quariVia.field_server.getBackground()));
							quariVia.field_password.setBackground(settings.parseColor(quariVia.color_edit_background, quariVia.field_password.getBackground()));
							quariVia.field_callto.setBackground(settings.parseColor(quariVia.color_edit_background, quariVia.field_callto.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_edit_foreground = "";
				quariVia.color_edit_foreground = settings.getParameter(
						"color_edit_foreground", "");
				if (quariVia.color_edit_foreground.length() > 0) {
							quariVia.field_username.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_username.getForeground()));
							quariVia.field_server.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_server.getForeground()));
							quariVia.field_password.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_password.getForeground()));
							quariVia.field_callto.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_callto.getForeground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_buton_background = "";
				quariVia.color_buton_background = settings.getParameter(
						"color_buton_background", "");
				if (quariVia.color_buton_background.length() > 0) {
							quariVia.jButton14.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton14.getBackground()));
							quariVia.jButton15.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton15.getBackground()));
							quariVia.jButton16.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton16.getBackground()));
							quariVia.jButton23.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton23.getBackground()));

							quariVia.button1.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.button1.getBackground()));
							quariVia.jButton20.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton20.getBackground()));
							quariVia.jButton21.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton21.getBackground()));
							quariVia.jButton22.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton22.getBackground()));
							quariVia.jButton24.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton24.getBackground()));

							quariVia.jButton13.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton13.getBackground()));
							quariVia.button2.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.button2.getBackground()));
							quariVia.jButton18.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton18.getBackground()));
							quariVia.jButton25.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton25.getBackground()));


							quariVia.jButton17.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton17.getBackground()));
							quariVia.jButton19.setBackground(settings.parseColor(quariVia.color_buton_background, quariVia.jButton19.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_buton_foreground = "";
				quariVia.color_buton_foreground = settings.getParameter(
						"color_buton_foreground", "");
				if (quariVia.color_buton_foreground.length() > 0) {
							quariVia.jButton14.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton14.getForeground()));
							quariVia.jButton15.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton15.getForeground()));
							quariVia.jButton16.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton16.getForeground()));
							quariVia.jButton23.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton23.getForeground()));

							quariVia.button1.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.button1.getForeground()));
							quariVia.jButton20.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton20.getForeground()));
							quariVia.jButton21.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton21.getForeground()));
							quariVia.jButton22.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton22.getForeground()));
							quariVia.jButton24.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton24.getForeground()));

							quariVia.jButton13.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton13.getForeground()));
							quariVia.button2.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.button2.getForeground()));
							quariVia.jButton18.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton18.getForeground()));
							quariVia.jButton25.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton25.getForeground()));


							quariVia.jButton17.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton17.getForeground()));
							quariVia.jButton19.setForeground(settings.parseColor(quariVia.color_buton_foreground, quariVia.jButton19.getForeground()));
				}
			} catch (Throwable t) {
			}

			try {
				String color_buton_dial_background = "";
				color_buton_dial_background = settings.getParameter(
						"color_buton_dial_background", "");
				if (color_buton_dial_background.length() > 0) {
							quariVia.jButton1.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton1.getBackground()));
							quariVia.jButton2.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton2.getBackground()));
							quariVia.jButton3.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton3.getBackground()));
							quariVia.jButton4.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton4.getBackground()));
							quariVia.jButton5.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton5.getBackground()));
							quariVia.jButton6.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton6.getBackground()));
							quariVia.jButton7.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton7.getBackground()));
							quariVia.jButton8.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton8.getBackground()));
							quariVia.jButton9.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton9.getBackground()));

							quariVia.jButton10.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton10.getBackground()));
							quariVia.jButton11.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton11.getBackground()));
							quariVia.jButton12.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton12.getBackground()));

							quariVia.jButton1.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton1.getBackground()));
							quariVia.jButton1.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton1.getBackground()));
							quariVia.jButton1.setBackground(settings.parseColor(color_buton_dial_background, quariVia.jButton1.getBackground()));


				}
			} catch (Throwable t) {
			}

			try {
				String color_buton_dial_foreground = "";
				color_buton_dial_foreground = settings.getParameter(
						"color_buton_dial_foreground", "");
				if (color_buton_dial_foreground.length() > 0) {
							quariVia.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton1.getForeground()));
							quariVia.jButton2.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton2.getForeground()));
							quariVia.jButton3.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton3.getForeground()));
							quariVia.jButton4.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton4.getForeground()));
							quariVia.jButton5.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton5.getForeground()));
							quariVia.jButton6.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton6.getForeground()));
							quariVia.jButton7.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton7.getForeground()));
							quariVia.jButton8.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton8.getForeground()));
							quariVia.jButton9.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton9.getForeground()));

							quariVia.jButton10.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton10.getForeground()));
							quariVia.jButton11.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton11.getForeground()));
							quariVia.jButton12.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton12.getForeground()));

							quariVia.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton1.getForeground()));
							quariVia.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton1.getForeground()));
							quariVia.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground, quariVia.jButton1.getForeground()));


				}
			} catch (Throwable t) {
			}

			try {
				String color_other_background = "";
				color_other_background = settings.getParameter("color_other_background",
						"");
				// Here the value is kept in a local variable and not stored on quariVia.
				if (color_other_background.length() > 0) {
							quariVia.jCheckBox1.setBackground(settings.parseColor(color_other_background, quariVia.jCheckBox1.getBackground()));

							quariVia.jSlider1.setBackground(settings.parseColor(color_other_background, quariVia.jSlider1.getBackground()));
							quariVia.jSlider2.setBackground(settings.parseColor(color_other_background, quariVia.jSlider2.getBackground()));
							quariVia.jSlider3.setBackground(settings.parseColor(color_other_background, quariVia.jSlider3.getBackground()));
							quariVia.jSlider4.setBackground(settings.parseColor(color_other_background, quariVia.jSlider4.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_other_foreground = "";
				quariVia.color_other_foreground = settings.getParameter(
						"color_other_foreground", "");
				if (quariVia.color_other_foreground.length() > 0) {
							quariVia.jCheckBox1.setForeground(settings.parseColor(quariVia.color_other_foreground, quariVia.jCheckBox1.getForeground()));

							quariVia.jSlider1.setForeground(settings.parseColor(quariVia.color_other_foreground, quariVia.jSlider1.getForeground()));
							quariVia.jSlider2.setForeground(settings.parseColor(quariVia.color_other_foreground, quariVia.jSlider2.getForeground()));
							quariVia.jSlider3.setForeground(settings.parseColor(quariVia.color_other_foreground, quariVia.jSlider3.getForeground()));
							quariVia.jSlider4.setForeground(settings.parseColor(quariVia.color_other_foreground, quariVia.jSlider4.getForeground()));
				}
			} catch (Throwable t) {
			}
			
			try {
				if (PhoneEngine.hasDeviceSettings()) {
					// With device settings available, button 23 is relabelled and its tooltip set
					// for device selection.
					quariVia.jButton23.setText("Settings");
					quariVia.jButton23.setToolTipText("Select audio and video device");
				}
				// The result is compared by identity with Color.yellow. When parseColor returns
				// that same fallback object, status colours stay on; any other Color object, even
				// one equal to yellow, turns them off and recolours label5 and jLabel1xx.
				Color statusColor = Color.yellow;
				String statusColorText = "";
				statusColorText = settings.getParameter("color_status",
						"");
				statusColor = settings.parseColor(statusColorText, Color.yellow);				
				if (statusColor != Color.yellow) {
					quariVia.usestatuscolors = false;
					quariVia.label5.setForeground(statusColor);
					quariVia.jLabel1xx.setForeground(statusColor);
				}
			} catch (Throwable t) {
			}

		}
	}





/**
 * The last step. It fills the password and call-to fields, decides which controls are visible,
 * loads the slider volumes and applies the fixed values. It then starts the tick timer and sets
 * modulestatus to 2, which makes applyStartupConfig return early on later runs. Each group has its
 * own try block.
 */
private void applyStartupSettings() {
        try {
            PhoneEngine.quariviaAppUrl = settings.getParam("wphoneappurl", PhoneEngine.quariviaAppUrl);
            settings.realm = settings.getParam("realm", settings.realm);
            // The placeholder MD5AUTH counts as no md5.
            settings.md5 = settings.getParamValue("md5");
            if (settings.md5.equalsIgnoreCase("MD5AUTH")) {
                settings.md5 = "";
            }
            settings.quariviaToJs = settings.getParam("webphonetojs", "webphonetojs");
            // With an md5 value the password field is emptied. Otherwise the password comes from
            // password (default defaultPassword), then f83bgg63sp. An empty result keeps whatever
            // the field already holds.
            if (settings.md5.length() > 0) {
                quariVia.SetFieldPwd("");
            } else {
                String password = settings.getParam("password", settings.defaultPassword);
                password =
                        settings.getParam("f83bgg63sp", password).trim();

                // placeholder credentials count as no password
                if ((password != null) && (password.equals("PASSWORD")) && (settings.getParamValue("username").equals("USERNAME"))) {
                    password = "";
                }

                if (password != null) password = password.trim();

                // decodePassword runs only when passwordEncryption is above 0, after trimming.
                if (settings.passwordEncryption > 0) password = settings.decodePassword(false, password);
                if ((password == null) || (password.length() < 1)) {
                    password = quariVia.GetFieldPwd();
                }
                quariVia.SetFieldPwd(password);
            }
        } catch (Throwable t8) {}

        try {

            // A volumeControlMode of 1 is resolved here to 2 with extended features, else to 3.
            if (settings.volumeControlMode == 1) {
                if (settings.extendedFeatures) {
                    settings.volumeControlMode = 2;
                } else {
                    settings.volumeControlMode = 3;
                }
            }


            // Call-to order: the current field, forcedCallTo, then the keys callto, destination,
            // to and nwn7a3plgt, with the last set one winning. hascalltosetting is set when the
            // result is non-empty and is not cleared here.
            String callTo = quariVia.GetFieldCallto();
            if (settings.forcedCallTo.length() > 0) callTo = settings.forcedCallTo;
            callTo = settings.getParam("callto", callTo);
            callTo = settings.getParam("destination", callTo);
            callTo = settings.getParam("to", callTo);
            callTo = settings.getParam("nwn7a3plgt", callTo);
            if (callTo.length() > 0) quariVia.hascalltosetting = true;
            quariVia.SetFieldCallto(callTo, true);
        } catch (Throwable t7) {}


        try {
            // Restricted mode disables three buttons.
            if (settings.restrictedMode) {
                quariVia.button2.setEnabled(false);
                quariVia.jButton15.setEnabled(false);
                quariVia.jButton13.setEnabled(false);
            }
            // The compact layout shows buttons 14 and 15 and hides the server, password, username,
            // display-name and auth fields, and it unchecks jCheckBox1. The full layout shows the
            // server, password and username fields again but leaves the display-name and auth
            // fields as they were.
            if (quariVia.iscompact) {
                quariVia.jButton14.setVisible(true);
                quariVia.jButton15.setVisible(true);
                quariVia.label4.setVisible(false);
                quariVia.field_server.setVisible(false);
                quariVia.label1.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.jCheckBox1.setSelected(false);
                quariVia.label2.setVisible(false);
                quariVia.field_username.setVisible(false);
                quariVia.label1.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.jLabel4.setVisible(false);
                quariVia.jLabel1.setVisible(false);
                quariVia.field_displayname.setVisible(false);
                quariVia.field_authusername.setVisible(false);
            } else {
                quariVia.jButton14.setVisible(false);
                quariVia.jButton15.setVisible(false);
                quariVia.label4.setVisible(true);
                quariVia.field_server.setVisible(true);
                quariVia.label1.setVisible(true);
                quariVia.field_password.setVisible(true);
                quariVia.jCheckBox1.setSelected(true);
                quariVia.label2.setVisible(true);
                quariVia.field_username.setVisible(true);
                quariVia.label1.setVisible(true);
                quariVia.field_password.setVisible(true);
            }

            // Extra buttons 20, 21, 22 and 24 are shown in that order, up to extraButtonCount of
            // them. Example: 2 keeps 20 and 21. Without extended features all four are hidden.
            if (settings.extendedFeatures == false) {
                quariVia.jButton20.setVisible(false);
                quariVia.jButton21.setVisible(false);
                quariVia.jButton22.setVisible(false);
                quariVia.jButton24.setVisible(false);
            } else {
                if (settings.extraButtonCount < 1) {
                    quariVia.jButton20.setVisible(false);
                    quariVia.jButton21.setVisible(false);
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 2) {
                    quariVia.jButton21.setVisible(false);
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 3) {
                    quariVia.jButton22.setVisible(false);
                    quariVia.jButton24.setVisible(false);
                } else if (settings.extraButtonCount < 4) {
                    quariVia.jButton24.setVisible(false);
                }
            }

        } catch (Throwable t) {}

        // Runs after the layout block, so hiding the server field, or the credentials below, wins
        // over the full layout.
        if (PhoneEngine.hideServerField == true) {
            try {
                quariVia.label4.setVisible(false);
                quariVia.field_server.setVisible(false);
            } catch (Throwable t) {}
        }

        if (settings.hideCredentials == true) {
            try {
                quariVia.field_username.setVisible(false);
                quariVia.field_password.setVisible(false);
                quariVia.field_server.setVisible(false);
                quariVia.jCheckBox1.setVisible(false);
                quariVia.label2.setVisible(false);
                quariVia.label1.setVisible(false);
            } catch (Throwable t) {}
        }


        try {
            if (settings.showAuxButton == false) quariVia.button1.setVisible(false);
            if (settings.showContacts == false) quariVia.jButton25.setVisible(false);
            if (settings.showLogView == false) quariVia.jButton18.setVisible(false);
            if (settings.showProxyReg == false) quariVia.jButton19.setVisible(false);
            if (settings.showImage == false) quariVia.jButton23.setVisible(false);
            if (settings.advancedView == 0) quariVia.jButton17.setVisible(false);

        } catch (Throwable t4) {}


        try {
            // volumeControlMode 0 hides the sliders, the labels and the two volume buttons. Mode 3
            // hides sliders 1 and 2 and their labels, and puts icons on buttons 26 and 27 when
            // guiLevel is 2 or more and a GUI exists. Any other mode hides sliders 3 and 4 and
            // those two buttons.
            if (settings.volumeControlMode == 0) {
                quariVia.jSlider1.setVisible(false);
                quariVia.jSlider2.setVisible(false);
                quariVia.jLabel2.setVisible(false);
                quariVia.jLabel3.setVisible(false);
                quariVia.jSlider3.setVisible(false);
                quariVia.jSlider4.setVisible(false);
                quariVia.jButton26.setVisible(false);
                quariVia.jButton27.setVisible(false);
            } else if (settings.volumeControlMode == 3) {
                quariVia.jSlider1.setVisible(false);
                quariVia.jSlider2.setVisible(false);
                quariVia.jLabel2.setVisible(false);
                quariVia.jLabel3.setVisible(false);
                if (settings.guiLevel >= 2) {
                    if (PhoneEngine.hasGui) {
                        try {
                            ClassLoader classLoader = quariVia.getClass().getClassLoader();
                            // The icons are classpath resources. A failure loading them is logged
                            // and hides both buttons.
                            URL speakerUrl = classLoader.getResource("quarivia/speaker.jpg");
                            URL microphoneUrl = classLoader.getResource("quarivia/micro.jpg");
                            ImageIcon speakerIcon = new ImageIcon(speakerUrl);
                            quariVia.jButton26.setIcon(speakerIcon);
                            ImageIcon microphoneIcon = new ImageIcon(microphoneUrl);
                            quariVia.jButton27.setIcon(microphoneIcon);
                        } catch (Throwable t112) {
                            settings.logException(4,"phone.icons",t112);
                            quariVia.jButton26.setVisible(false);
                            quariVia.jButton27.setVisible(false);
                        }
                    }
                }
            } else {
                quariVia.jSlider3.setVisible(false);
                quariVia.jSlider4.setVisible(false);
                quariVia.jButton26.setVisible(false);
                quariVia.jButton27.setVisible(false);
            }

            // A messagingMode other than -1 and below 4 hides the chat buttons 15 and 13. A mode
            // of 4 or 5 relabels button 13 as SMS.
            if ((PhoneEngine.messagingMode != -1) && (PhoneEngine.messagingMode < 4)) {
                quariVia.jButton15.setVisible(false);
                quariVia.jButton13.setVisible(false);
            } else if ((PhoneEngine.messagingMode == 4) || (PhoneEngine.messagingMode == 5)) {
                quariVia.jButton13.setText("SMS");
            }

            if (settings.presenceLevel < 2) {
                quariVia.jButton14.setVisible(false);
                quariVia.button2.setVisible(false);
            }
            if (settings.showLogo && PhoneEngine.hasGui) {
                try {
                    ClassLoader classLoader = quariVia.getClass().getClassLoader();
                    URL logoUrl = classLoader.getResource("quarivia/logo.jpg");
                    ImageIcon logoIcon = new ImageIcon(logoUrl);
                    quariVia.jButton28.setIcon(logoIcon);
                    quariVia.jButton28.setVisible(true);
                } catch (Throwable t4) {
                    settings.logException(4,"phone.logo",t4);
                    quariVia.jButton28.setVisible(false);
                }
            } else {
                quariVia.jButton28.setVisible(false);
            }
        } catch (Throwable t5) {}

        try {
            // Each slider gets its stored volume, with its current value as the fallback. true and
            // false select the two volume kinds.
            quariVia.jSlider1.setValue(settings.loadVolume(true,quariVia.jSlider1.getValue()));
            quariVia.jSlider2.setValue(settings.loadVolume(false,quariVia.jSlider2.getValue()));
            quariVia.jSlider3.setValue(settings.loadVolume(true,quariVia.jSlider3.getValue()));
            quariVia.jSlider4.setValue(settings.loadVolume(false,quariVia.jSlider4.getValue()));
        } catch (Throwable t6) { settings.logException(2,"phone.setvol",t6); }

        if (PhoneEngine.showLibInfo == false) {
            quariVia.jTextArea1.setVisible(false);
            quariVia.button5.setVisible(false);
            quariVia.button3.setVisible(false);
            quariVia.button4.setVisible(false);
            quariVia.jTextArea1.setVisible(false);
            quariVia.jScrollPane1.setVisible(false);
        }

        try {
            // fixedServer replaces the server when overrides are not allowed or the field is
            // empty, and the field is then disabled. A fixed username fills both username fields
            // and disables them. defaultServer comes last and applies only while the field is
            // still empty.
            if ((PhoneEngine.fixedServer.length() > 0) && (!settings.allowServerOverride || quariVia.GetFieldServer().length() < 1)) {
                quariVia.SetFieldServer(PhoneEngine.fixedServer,true);
                quariVia.field_server.setEnabled(false);
            }
            if (PhoneEngine.fixedUsername.length() > 0) {
                quariVia.SetFieldAuthusername(PhoneEngine.fixedUsername);
                quariVia.field_authusername.setEnabled(false);

                quariVia.SetFieldUsername(PhoneEngine.fixedUsername);
                quariVia.field_username.setEnabled(false);
            }
            if (PhoneEngine.fixedPassword.length() > 0) {
                quariVia.SetFieldPwd(PhoneEngine.fixedPassword);
                quariVia.field_password.setEnabled(false);
            }
            if (PhoneEngine.fixedCallTo.length() > 0) {
                quariVia.SetFieldCallto(PhoneEngine.fixedCallTo,true);
            }
            if ((PhoneEngine.defaultServer.length() > 0) && (quariVia.GetFieldServer().length() < 1)) {
                quariVia.SetFieldServer(PhoneEngine.defaultServer,true);
            }
        } catch (Throwable t2) {}



        // The log window is shown only when logLevel is above 2, showLogWindow is set and
        // initSettings created the frame.
        if (settings.logLevel > 2 && PhoneEngine.showLogWindow) {
            if (quariVia.logframe != null) {
                try {
                    quariVia.logframe.setVisible(true);
                } catch (Throwable t21) {}
            }
        }
        try {
            // runtimerdone marks progress: 1 before the first tick and 2 once the timer is
            // started. QuariviaTick runs once directly unless the worker thread is running. After
            // that a Swing Timer fires TickListener every 100 ms on the event dispatch thread.
            quariVia.runtimerdone = 1;
            if (!quariVia.wpthreadrunning) quariVia.QuariviaTick();


            Timer tickTimer = new Timer(100, new TickListener(quariVia));
            tickTimer.start();
            quariVia.runtimerdone = 2;
            if (PhoneEngine.hasGui) {
                quariVia.TranslateGUI();
            }
        } catch (Throwable t3) {}

        try {
            // The CommandThread is created with settings and the code 46; no reference to it is
            // kept here.
            CommandThread logthread = new CommandThread(settings,46);
        } catch (Throwable t3) {}

        try {
        	quariVia.PutToDebugLog(3, "EVENT,"+PhoneEngine.appName+" init finished2");
	    // modulestatus 2 marks the start as finished. applyStartupConfig treats it as done on
	    // later runs.
	    quariVia.modulestatus = 2;
	} catch (Throwable t3) { settings.logException(2,"phone.autoactions",t3); }

    }

}
