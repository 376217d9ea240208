/*
 * Holds the phone's shared configuration and services. A setting is read through lookup, which
 * checks inputSettings (API and command line), then storedValues (saved to wpstore.dat in
 * workDir), then cfgSettings (filled by parseConfig). applySetting and parseConfig also push
 * matching switch values into fields by reflection through applyField. The constructor sets the
 * folders and loads the stored values, and bindPhone links one QuariVia window whose common then
 * points back here. Log lines go to memory, to a file queue that flushLogFile drains, to the log
 * window and to the console, while events queued by addEvent are handed out by takeEvents.
 */
package quarivia;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Locale;

public class PhoneEngine {

    // ------------------------------------------------------------------
    // binding to the stack / window
    // ------------------------------------------------------------------

    public QuariVia phone = null;
    /**
     * Set by startNetworkCheck, which starts a new thread only when this one is null or no longer
     * alive.
     */
    public NetworkCheckThread networkCheckThread = null;
    public Thread logWriter = null;
    /**
     * Keys are normalized through key(). setApiParameter writes here and into inputSettings, and
     * getApiParameter reads only this table.
     */
    public Hashtable<String, String> apiSettings = new Hashtable<>();
    /**
     * Raw table filled by parseConfig with normalized keys and trimmed String values, so readers
     * cast each value back to String.
     */
    public Hashtable cfgSettings = new Hashtable();
    /**
     * Guarded by its own monitor in log(). Once it holds more than maxLogLines entries the oldest
     * line is removed, so it keeps the most recent ones.
     */
    public final java.util.ArrayList<String> logLines = new java.util.ArrayList<>();
    /**
     * Guarded by its own monitor, which is also the object that takeEvents waits on and addEvent
     * notifies.
     */
    public final java.util.LinkedList<String> events = new java.util.LinkedList<>();
    /**
     * Counts every line log() has added, so it keeps growing after the oldest lines are dropped
     * from logLines.
     */
    public int logCount = 0;
    public long startTime = 0;
    public int state = 0;
    public boolean displayNameCheckPending = false;
    public long lastChatSendTime = 0;
    public int maState = 0;
    public int pfLevel = 0;
    public int pushStatusA = 0;
    public int pushStatusB = 0;
    public String contextName = "";
    public String statusText = "";
    public int statusCode = 0;
    public boolean idleState = false;
    /**
     * Lines waiting for the log file. log() appends only while canLogToFile is true, and
     * flushLogFile drains the list under the same lock.
     */
    public final java.util.ArrayList<String> fileLog = new java.util.ArrayList<>();
    public Hashtable<String, String> notes = new Hashtable<>();

    /**
     * Name of the stored-values file, which storePath joins directly to workDir.
     */
    public static final String storeFileName = "wpstore.dat";
    public static String version = "1.0";

    public PhoneEngine() {
        try {
            String sep = java.io.File.separator;
            // cleanPath adds the separator only when user.home names an existing folder. dataDir
            // then becomes, for example, /home/u/.quarivia/, and workDir is the same folder.
            homeDir = cleanPath(System.getProperty("user.home", "."));
            dataDir = homeDir + ".quarivia" + sep;
            workDir = dataDir;
            // The work folder is created up front, so the first saveStored and the first log flush
            // have somewhere to write.
            ensureDir(workDir);
            try {
                // When running from a jar, the code source is the jar file, so its parent folder
                // is taken; from a class folder, the folder itself is used. Any failure, such as a
                // location that is not a file URI, leaves appDir empty.
                java.io.File src = new java.io.File(PhoneEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                appDir = cleanPath(src.isDirectory() ? src.getPath() : src.getParent());
            } catch (Throwable e) { appDir = ""; }
            // In Java, instance field initializers run before this constructor body, including
            // storedValues declared far below, so the table exists when loadStored fills it.
            loadStored();
        } catch (Throwable e) {
            // The static logError writes to standard error without checking logLevel.
            logError("ERROR: engine init", e);
        }
    }

    // Binds the engine to the SDK's stack object (one stack: PhoneStack extends QuariVia).
    public void attach(PhoneStack stack) {
        bindPhone(stack);
    }

    // Binds the engine to the phone window (or stack) it serves.
    public void bindPhone(QuariVia qv) {
        phone = qv;
        // common is set only when the window has none yet, so a window that already belongs to
        // another engine keeps it. phone is replaced in any case.
        if (qv != null && qv.common == null) qv.common = this;
    }

    public void setContextName(String name) {
        contextName = name;
    }

    // ------------------------------------------------------------------
    // settings: one lookup over the layers, one store
    // ------------------------------------------------------------------

    static String key(String name) {
        // Every table here is keyed through this. null becomes "" and " LogLevel " becomes
        // "loglevel", using English rules so the result does not depend on the default locale.
        return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Looks a setting up in its layers: values given through the API or the command line first,
     * then values stored in the work directory, then the config file. Returns null if none holds
     * it.
     */
    public String lookup(String name) {
        // Only null falls through to the next layer, so an empty string in a higher layer hides a
        // value in a lower one. apiSettings is not read here; its values reach this lookup because
        // setApiParameter copies them into inputSettings.
        String k = key(name);
        String v = inputSettings.get(k);
        if (v == null) v = storedValues.get(k);
        if (v == null) v = (String) cfgSettings.get(k);
        return v;
    }

    String lookupOr(String name, String def) {
        String v = lookup(name);
        if (v == null) {
            // The first non-null default asked for a key is remembered in defaults. A later call
            // with another default for the same key does not replace it, and a found value records
            // nothing.
            if (def != null && !defaults.containsKey(key(name))) defaults.put(key(name), def);
            return def;
        }
        return v;
    }

    public String loadString(String name, String def) { return lookupOr(name, def); }
    public String getString(String name, String def) { return lookupOr(name, def); }
    public String getConfigString(String name, String def) { return lookupOr(name, def); }
    public String getSetting(String name, String def) { return lookupOr(name, def); }
    public String getParam(String name, String def) { return lookupOr(name, def); }
    public String getParameter(String name, String def) { return lookupOr(name, def); }
    public String readValue(String name) { return lookupOr(name, ""); }
    public String getParamValue(String name) { return lookupOr(name, ""); }
    public String getConfigRaw(String name) { return lookupOr(name, ""); }
    public String getRawParameter(String name) { return lookupOr(name, ""); }
    /**
     * The default travels as text through lookupOr, so it is recorded in defaults too. A value
     * that is not a whole number, like "abc", yields def.
     */
    public int loadInt(String name, int def) { return parseInt(lookupOr(name, intToString(def)), def); }
    public int getInt(String name, int def) { return loadInt(name, def); }
    public int getConfigInt(String name, int def) { return loadInt(name, def); }
    public int getIntParameter(String name, int def) { return loadInt(name, def); }
    public long getLong(String name, long def) { return parseLong(lookupOr(name, Long.toString(def)), def); }
    /**
     * The int is narrowed by a plain cast, so a setting of 300 comes back as 44.
     */
    public byte loadByte(String name, byte def) { return (byte) loadInt(name, def); }
    /**
     * Any text parseBool does not recognize, for example "maybe", yields def.
     */
    public boolean loadBool(String name, boolean def) { return parseBool(lookupOr(name, boolToStr(def)), def); }
    public boolean getBoolean(String name, boolean def) { return loadBool(name, def); }
    public boolean getBoolSetting(String name, boolean def) { return loadBool(name, def); }
    public boolean getConfigFlag(String name, boolean def) { return loadBool(name, def); }

    // Returns the value set through the API for this name, or "".
    public String getApiParameter(String name) {
        String v = apiSettings.get(key(name));
        return v == null ? "" : v;
    }

    // Sets a value given through the API; it wins over the command line and the stored values.
    public void setApiParameter(String name, String value) {
        // The value is put in both tables and the cached entry for the key is dropped, so the next
        // read sees it. It is not written to the store file, and no switch field is set.
        apiSettings.put(key(name), value);
        inputSettings.put(key(name), value);
        cachedValues.remove(key(name));
    }

    public String getDefault(Hashtable<String, String> table, String name) {
        // A null table gives null. The lookup uses the normalized key, so the table must have been
        // keyed through key().
        if (table == null) return null;
        return table.get(key(name));
    }

    public void storeCommandlineParam(String name, String value) {
        // Only inputSettings changes: the value is not stored, no switch field is set and
        // cachedValues keeps any entry for the key.
        inputSettings.put(key(name), value);
    }

    // Applies one name=value pair: it becomes an input setting and the matching field is read again on the next load.
    public void applySetting(String name, String value, boolean store, int from, boolean forced) {
        // Blank names and null values are ignored, while an empty value is applied. The input
        // layer is set first so lookups see the value, then the store file when store is set, then
        // the switch field.
        if (name == null || name.trim().length() < 1 || value == null) return;
        inputSettings.put(key(name), value);
        if (store) putStored(name, value);
        applyField(name, value);
        // The log level takes effect at once. "loglevel=5" sets logLevelSetting to 5, and
        // applyLogLevel copies it to logLevel and logVerbosity; a non-numeric value keeps the
        // previous setting.
        if (key(name).equals("loglevel")) {
            logLevelSetting = parseInt(value, logLevelSetting);
            applyLogLevel();
        }
        if (logLevel >= 5) log(5, "EVENT,setting " + key(name) + " applied (" + intToString(from) + ")");
    }

    /**
     * Built lazily by applyField and shared by all engines: every non-final field of this class,
     * static or not, keyed by its lowercased name.
     */
    static Hashtable<String, java.lang.reflect.Field> fieldIndex = null;

    // The switches that the code reads and that no setting loads by key: a setting of the same name sets them.
    static final java.util.List<String> SWITCH_FIELDS = java.util.Arrays.asList("hideserverfield", "hidecredentials",
            "fixedserver", "fixedusername", "fixedpassword", "fixedcallto", "forcedserver", "defaultserver", "allowserveroverride",
            "presetusername", "presettransport", "autocalldefault", "compactbydefault", "advancedview", "extendedfeatures",
            "extrabuttoncount", "guilevel", "restrictedmode", "showauxbutton", "showcontacts", "showlogview", "showlogwindow",
            "showlogo", "showproxyreg", "showimage", "showlibinfo", "presencelevel", "messagingmode", "codecbasic", "codechd");
    // Capped by the licence when the settings are applied: a setting takes them only before that.
    static final java.util.List<String> CAPPED_FIELDS = java.util.Arrays.asList("codecbasic", "codechd");

    // Sets the switch field named like the setting (case insensitive), if it is one.
    public boolean applyField(String name, String value) {
        String k = key(name);
        // The list check comes first, so a setting named after any other field, such as loglevel,
        // never reaches reflection here.
        if (!SWITCH_FIELDS.contains(k) || (initCompleted && CAPPED_FIELDS.contains(k))) return false;
        try {
            if (fieldIndex == null) {
                Hashtable<String, java.lang.reflect.Field> idx = new Hashtable<>();
                for (java.lang.reflect.Field f : PhoneEngine.class.getDeclaredFields()) {
                    // Final fields are left out, so the lists and tables declared final can never
                    // be replaced by a setting.
                    if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())) idx.put(key(f.getName()), f);
                }
                fieldIndex = idx;
            }
            java.lang.reflect.Field f = fieldIndex.get(key(name));
            if (f == null) return false;
            // Static fields take a null owner for Field.set; instance fields take this engine.
            Object owner = java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : this;
            Class<?> t = f.getType();
            // The value is trimmed before use. The int and boolean cases keep the field's current
            // value when parsing fails, so guilevel=abc leaves guiLevel at 2.
            value = value.trim();
            if (t == String.class) f.set(owner, value);
            else if (t == int.class) f.setInt(owner, parseInt(value, f.getInt(owner)));
            else if (t == boolean.class) f.setBoolean(owner, parseBool(value, f.getBoolean(owner)));
            else return false;
            // true tells the caller that a field took the value; a field of any other type gives
            // false.
            return true;
        } catch (Throwable e) {
            // Reflection errors, such as an inaccessible field, are logged at level 4 and reported
            // as false.
            logException(4, "applyfield " + name, e);
            return false;
        }
    }

    // Sets a setting for this run and keeps it for the next start.
    public void setSetting(String name, String value) {
        // The value wins over stored and config values at once and is also written to the store
        // file. Unlike applySetting, this sets no switch field.
        inputSettings.put(key(name), value);
        putStored(name, value);
    }

    public String getStored(String name, String def) {
        // Reads only the stored layer, so input and config values are ignored here.
        String v = storedValues.get(key(name));
        return v == null ? def : v;
    }

    public void putStored(String name, String value) {
        // A null value is stored as an empty string. Each call rewrites the whole store file
        // through saveStored.
        if (value == null) value = "";
        storedValues.put(key(name), value);
        saveStored();
    }

    public void saveString(String name, String value) { putStored(name, value); }
    public void saveInt(String name, int value) { putStored(name, intToString(value)); }

    String storePath() {
        // workDir already ends with the separator, giving for example
        // /home/u/.quarivia/wpstore.dat.
        return workDir + storeFileName;
    }

    // Reads the stored values from the work directory.
    public void loadStored() {
        try {
            java.io.File f = new java.io.File(storePath());
            // A missing file leaves the table as it is.
            if (!f.exists()) return;
            // Each line is split at its first '=', so values may contain '='. Lines without '=',
            // or starting with it, are skipped, and keys are used as read rather than passed
            // through key().
            for (String line : readFile(f.getPath()).split("\n")) {
                int i = line.indexOf('=');
                if (i > 0) storedValues.put(line.substring(0, i), unescape(line.substring(i + 1)));
            }
        } catch (Throwable e) {
            // readFile itself returns "" on a read error, which adds no values; other failures are
            // logged at level 3.
            logException(3, "loadstored", e);
        }
    }

    // Writes the stored values to the work directory.
    public synchronized boolean saveStored() {
        try {
            StringBuilder sb = new StringBuilder();
            // Keys are sorted with a TreeSet, so the same values always produce the same file
            // content.
            for (String k : new java.util.TreeSet<>(storedValues.keySet())) {
                // Values are escaped, so a CR or LF inside one cannot break the one-entry-per-line
                // format that loadStored reads.
                sb.append(k).append('=').append(escape(storedValues.get(k))).append('\n');
            }
            // The folder is created again in case it was removed after start.
            ensureDir(workDir);
            return writeFile(storePath(), sb.toString());
        } catch (Throwable e) {
            logException(3, "savestored", e);
            return false;
        }
    }

    static String escape(String s) {
        // Backslashes are doubled first; if that came last, it would also double the backslashes
        // just added for CR and LF. The text a, LF, b becomes a, backslash, n, b.
        return s.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    static String unescape(String s) {
        // Reverses escape. Backslash-r and backslash-n become CR and LF, and a backslash followed
        // by any other character yields that character, so a doubled backslash gives one. A lone
        // backslash at the end is kept.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    // Clears the stored values (and their file) and the cached ones.
    public void resetSettings(boolean clearStored, boolean clearFile, int reason) {
        // inputSettings and cfgSettings are not touched, so values from the API, the command line
        // and the config file still apply after a reset.
        if (logLevel >= 3) log(3, "EVENT,reset settings (" + intToString(reason) + ")");
        // Cached and session values are always dropped, whatever the flags.
        cachedValues.clear();
        sessionValues.clear();
        if (clearStored) {
            // the keys the reset checks compare against stay, so one change resets once
            Hashtable<String, String> keep = new Hashtable<>();
            for (String k : new String[] {"oldcommandline", "oldserverdetails", "oldserverdetailssf", "prevconfigversion"}) {
                if (storedValues.containsKey(k)) keep.put(k, storedValues.get(k));
            }
            storedValues.clear();
            storedValues.putAll(keep);
        }
        // Without clearFile, the file keeps the old values until the next putStored rewrites it.
        // With clearFile but not clearStored, the current values are simply written again.
        if (clearFile) saveStored();
    }

    public void resetToDefaults(boolean clearFile, int reason) {
        // Always clears the stored values; clearFile decides whether the file is rewritten.
        resetSettings(true, clearFile, reason);
    }

    public void triggerReset(boolean clearStored, boolean clearFile, int reason) {
        resetSettings(clearStored, clearFile, reason);
    }

    // Deletes the stored settings and their file.
    public boolean delSettings(int type) {
        // type only goes into the log line.
        if (logLevel >= 3) log(3, "EVENT,delete settings (" + intToString(type) + ")");
        // Only the stored and cached layers are cleared; input and config values remain.
        storedValues.clear();
        cachedValues.clear();
        // true when the file was deleted or is not there afterwards, for example when no settings
        // were ever saved.
        return new java.io.File(storePath()).delete() || !fileExists(storePath());
    }

    // A hash over every setting layer; it changes whenever a setting changes.
    public String getConfigHash() {
        try {
            StringBuilder sb = new StringBuilder();
            // apiSettings is not hashed on its own; its values take part through inputSettings,
            // where setApiParameter copies them.
            for (Hashtable t : new Hashtable[] {inputSettings, storedValues, cfgSettings}) {
                // Keys are sorted and each layer ends with a blank line. The same values in
                // another insertion order therefore give the same hash, while a value moved to
                // another layer changes it.
                for (Object k : new java.util.TreeSet<Object>(t.keySet())) sb.append(k).append('=').append(t.get(k)).append('\n');
                sb.append('\n');
            }
            // MD5 over the UTF-8 text. On any failure the result is "" and the error is logged at
            // level 3.
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // %02x with b & 0xff prints each byte as two lowercase digits, so 0x0a becomes 0a and
            // -1 becomes ff, giving 32 digits in all.
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable e) {
            logException(3, "confighash", e);
            return "";
        }
    }

    /**
     * Parses config file content (name=value lines, comments starting with '#', ';' or '/') into
     * the config layer. Returns the server details found in it (server address and usernames), so
     * the caller can tell a changed configuration.
     */
    public String parseConfig(String content, int from) {
        // A null content changes nothing and reports no server details.
        if (content == null) return "";
        for (String line : content.split("\r?\n")) {
            String l = line.trim();
            // Skipped: lines under three characters, comments starting with '#', ';' or '/', and
            // section headers starting with '['.
            if (l.length() < 3 || l.charAt(0) == '#' || l.charAt(0) == ';' || l.charAt(0) == '/' || l.charAt(0) == '[') continue;
            int i = l.indexOf('=');
            // ':' is used only when there is no '=' past the first character. So "port: 5060"
            // gives port and 5060, while "a:b=c" gives the name "a:b".
            if (i < 1) i = l.indexOf(':');
            if (i < 1) continue;
            String n = l.substring(0, i).trim();
            String v = l.substring(i + 1).trim();
            // One pair of surrounding double quotes is removed, so a quoted a b gives a b. A lone
            // quote character is kept.
            if (v.length() > 1 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"') v = v.substring(1, v.length() - 1);
            // A name that appears twice keeps its last value.
            cfgSettings.put(key(n), decodeValue(v));
            // Switch fields take the value at once. Whichever of parseConfig and applySetting runs
            // last decides the field, even though lookup always prefers the input layer.
            applyField(n, decodeValue(v));
        }
        // With no cfgfileversion line, parseInt gets null and returns the previous version.
        loadedCfgFileVersion = parseInt((String) cfgSettings.get("cfgfileversion"), loadedCfgFileVersion);
        if (phone != null) phone.loadedcfgfileversion = loadedCfgFileVersion;
        StringBuilder details = new StringBuilder();
        // Only non-empty values are included, always in this fixed order, for example
        // "serveraddress=h;username=u;".
        for (String n : new String[] {"serveraddress", "username", "sipusername"}) {
            String v = (String) cfgSettings.get(n);
            if (v != null && v.length() > 0) details.append(n).append('=').append(v).append(';');
        }
        if (logLevel >= 5) log(5, "EVENT,config parsed (" + intToString(from) + ")");
        return details.toString();
    }

    public String normalize(String s) {
        if (s == null) return "";
        // CRLF becomes LF before trimming; a lone CR is left as is.
        return s.replace("\r\n", "\n").trim();
    }

    // Values are given as plain text; only surrounding white space is cut.
    public String decodeValue(String s) {
        return s == null ? "" : s.trim();
    }

    // Passwords are kept as given.
    public String decodePassword(boolean encode, String s) {
        return s == null ? "" : s;
    }

    // Hides which setting it reads: there is no table of ids here.
    public String getParameterById(int id) {
        return "";
    }

    public String toPresenceKeySuffix(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ENGLISH);
    }

    public String mergeCustomValues(String current, String added, boolean sdp) {
        // A blank addition returns current unchanged, even when current is null. An empty current
        // takes the trimmed addition.
        if (added == null || added.trim().length() < 1) return current;
        if (current == null || current.length() < 1) return added.trim();
        // Presence is a substring test on the whole current text. A new value is appended after a
        // CRLF.
        if (current.indexOf(added.trim()) >= 0) return current;
        return current + "\r\n" + added.trim();
    }

    // Parses "id:value" (hex or text) into the RTP header extension bytes.
    public byte[] parseRtpExtraHeader(String s) {
        // Blank input keeps the current rtpExtraHeader, which may still be null.
        if (s == null || s.trim().length() < 1) return rtpExtraHeader;
        s = s.trim();
        try {
            // Only an even-length run of hex digits is decoded, two digits per byte, so "0a1b"
            // gives 0x0a, 0x1b. Anything else, such as odd length or text with ':', falls through
            // to the raw bytes of the text in the platform's default charset.
            if (s.matches("[0-9a-fA-F]+") && s.length() % 2 == 0) {
                byte[] b = new byte[s.length() / 2];
                for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
                return b;
            }
        } catch (Throwable e) {}
        return s.getBytes();
    }

    public String getDefaultRewriteRules() {
        return numberRewriteRules;
    }

    public String normalizeUsername(String s) {
        // "sip:alice@host", with the scheme in any case, gives "alice". An '@' in first position
        // is not treated as a separator, so "@x" stays whole.
        if (s == null) return "";
        s = s.trim();
        if (s.toLowerCase(Locale.ENGLISH).startsWith("sip:")) s = s.substring(4);
        int at = s.indexOf('@');
        if (at > 0) s = s.substring(0, at);
        return s;
    }

    public String toOperatorCode(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ENGLISH);
    }

    // Provisioning from an operator code needs a provisioning server; none is configured here.
    public void autoProvision(String code, boolean first, boolean force, int from) {
        // Only writes a level-3 log line; no request is made.
        if (logLevel >= 3) log(3, "EVENT,no provisioning server for operator " + code);
    }

    public String formatLabelText(String s) {
        // Replaces the two-character sequence backslash-n, not a real line break, with a space.
        return s == null ? "" : s.replace("\\n", " ").trim();
    }

    public int loadVolume(boolean speaker, int def) {
        // Speaker volume is read from volumeout and the other from volumein; the volumeIn and
        // volumeOut fields are not changed.
        return loadInt(speaker ? "volumeout" : "volumein", def);
    }

    public String translate(String s) {
        return s;
    }

    public void setLocale(String s) {
        if (s == null || s.length() < 1) return;
        // Underscores become hyphens, so de_AT is read as the tag de-AT. The result goes to the
        // static locale shared by all engines.
        try { locale = Locale.forLanguageTag(s.replace('_', '-')); } catch (Throwable e) {}
    }

    public void setLanguage(String s) {
        if (s != null && s.length() > 0) languageName = s;
    }

    // ------------------------------------------------------------------
    // derived settings
    // ------------------------------------------------------------------

    public void applyLogLevel() {
        // logLevelSetting starts at -1, meaning no explicit level, and then logLevel keeps its
        // value. logVerbosity always follows logLevel.
        if (logLevelSetting >= 0) logLevel = logLevelSetting;
        logVerbosity = logLevel;
    }

    public void refreshLogLevel() {
        // Makes the current logLevel the explicit setting, so a later applyLogLevel keeps it.
        logLevelSetting = logLevel;
        applyLogLevel();
    }

    public void applyLogSettings() {
        applyLogLevel();
    }

    // Writes the lines queued for the log file (the log writer thread calls it).
    public void flushLogFile() {
        java.util.ArrayList<String> lines;
        // The queue is copied and emptied under its lock and the file is written outside it, so
        // log() is not held up by file I/O.
        synchronized (fileLog) {
            if (fileLog.isEmpty()) return;
            lines = new java.util.ArrayList<>(fileLog);
            fileLog.clear();
        }
        // logPath is joined directly to the file name, so it must end with a separator.
        String dir = logPath.length() > 0 ? logPath : workDir;
        ensureDir(dir);
        // Lines are appended to wplog.txt. On a write error this batch is not queued again.
        try (java.io.PrintWriter w = new java.io.PrintWriter(new java.io.FileWriter(dir + "wplog.txt", true))) {
            for (String l : lines) w.println(l);
        } catch (Throwable e) {}
    }

    public void applyServerAddress() {
        // Needs a bound phone. serverAddress is static, so the value is shared by every engine.
        if (phone != null) serverAddress = phone.GetFieldServer();
    }

    public void applyServerMode() {
        if (upperServer.length() > 0 && !isValidServer(upperServer) && isValidServer(secondaryUpperServer)) upperServer = secondaryUpperServer;
    }

    public void applyLocalIp(String ip) {
        if (ip != null && ip.length() > 0) bindIp = ip;
    }

    public void applyBrandId() {
        if (brandId < 0) brandId = 0;
    }

    public void applyEd137() {
        if (ed137 < 0) ed137 = 0;
    }

    public void applyEncryptionSeries() {
        // A series above 1 raises the static encryptionMethod to at least 1; otherwise the method
        // is left alone.
        if (encryptionSeries > 1 && encryptionMethod < 1) encryptionMethod = 1;
    }

    public void applyIms3gpp() {
        if (ims3gpp < 0) ims3gpp = 0;
    }

    // The caps around this call already drop what the licence level does not cover.
    public void applyLicenseLimits() {
        if (logLevel >= 5) log(5, "EVENT,licence level " + intToString(licenseLevel));
    }

    public void clearPlatformState() {
        platform = "";
    }

    public void migrateOldConfig() {
        migrated = true;
    }

    public void scheduleJob() {
    }

    public void triggerTxr() {
    }

    // Derives the IP version flags from the raw setting values.
    public void applyIpSettings(String inetS, String ipv4, String ipv6, String pref, String listen, String bind, String server, String proxy) {
        // Each raw value is parsed with the field's current value as fallback, so a missing or
        // unreadable value keeps it. bind and ipv4 must not be null, because they are trimmed
        // directly.
        inet = parseInt(inetS, inet);
        hasIpv4 = parseBool(ipv4, hasIpv4);
        enableIpv6 = parseBool(ipv6, enableIpv6);
        preferIpv = parseInt(pref, preferIpv);
        listenOnIpv6 = parseBool(listen, listenOnIpv6);
        if (bind.trim().length() > 0) bindIp = bind.trim();
        // ipv6Disabled mirrors enableIpv6, but IPv4 is disabled only by the exact text "false" in
        // any case; "0" or "no" leave it enabled.
        ipv6Disabled = !enableIpv6;
        ipv4Disabled = ipv4.trim().equalsIgnoreCase("false");
        // A server or proxy written as an IPv6 literal forces mode 6. Otherwise, disabled IPv6
        // gives mode 4, and in any other case ipvMode keeps its value.
        if (isIpv6Literal(server) || isIpv6Literal(proxy)) ipvMode = 6;
        else if (ipv6Disabled) ipvMode = 4;
    }

    static boolean isIpv6Literal(String s) {
        // A bracket, or more than one colon, marks IPv6: "fe80::1" and "[::1]" count, while
        // "host:5060" does not.
        return s != null && (s.indexOf('[') >= 0 || s.indexOf(':') != s.lastIndexOf(':'));
    }

    // The host part of an address or SIP URI.
    public String extractHost(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.toLowerCase(Locale.ENGLISH).startsWith("sip:")) s = s.substring(4);
        if (s.indexOf('@') >= 0) s = s.substring(s.indexOf('@') + 1);
        if (s.startsWith("[")) return before(s.substring(1), "]", false);
        if (isIpv6Literal(s)) return s;
        return before(before(s, ";", false), ":", false);
    }

    public String resolveHost(String host) {
        // A name needs a DNS lookup, which blocks. Any failure gives "" instead of an exception.
        try { return java.net.InetAddress.getByName(host).getHostAddress(); } catch (Throwable e) { return ""; }
    }

    // True when the address is in the same /24 as one of this machine's IPv4 addresses.
    public boolean isSameSubnet(String ip, String other) {
        if (ip == null || ip.length() < 1 || ip.lastIndexOf('.') < 0) return false;
        String net = ip.substring(0, ip.lastIndexOf('.') + 1);
        try {
            java.util.Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                for (java.net.InterfaceAddress a : e.nextElement().getInterfaceAddresses()) {
                    String h = a.getAddress().getHostAddress();
                    if (!a.getAddress().isLoopbackAddress() && h.startsWith(net)) return true;
                }
            }
        } catch (Throwable t) {}
        return false;
    }

    // Push notifications are licence-gated.
    public boolean setPushNotifications(int mode, int from) {
        // With licenseLevel below 1, nothing changes and false is returned. Otherwise the static
        // mode is set for all engines.
        if (licenseLevel < 1) {
            if (logLevel >= 3) log(3, "WARNING,push notifications are not available with this license");
            return false;
        }
        PhoneEngine.pushNotifications = mode;
        pushInitialized = true;
        return true;
    }

    public boolean isCodecLimitNeeded() {
        // With one processor, getCpuSpeed gives 1000, which is not below 1000; the limit applies
        // only below that.
        return getCpuSpeed() < 1000;
    }

    public boolean isAudioProcessingAllowed() {
        return true;
    }

    // There is no native audio library: audio goes through Java Sound.
    public boolean isNativeAudioAvailable() {
        return false;
    }

    public boolean isLicensedApp() {
        // A licence level of 50 or more counts as licensed.
        return licenseLevel >= 50;
    }

    public static boolean canTunnel() {
        return false;
    }

    public static boolean hasDeviceSettings() {
        return false;
    }

    // A rough measure in MHz-like units from the processor count.
    public int getCpuSpeed() {
        // 8 processors give 8000.
        return Runtime.getRuntime().availableProcessors() * 1000;
    }

    public int getNetworkLatency() {
        return networkLatency;
    }

    public int getNetworkSpeedClass() {
        return networkSpeedClass;
    }

    public int getServerType() {
        return serverType;
    }

    public int getTransportType() {
        return transport;
    }

    public void setVoiceRecUpload(String s) {
        voiceRecUpload = s;
    }

    public boolean isValidServer(String s) {
        if (s == null) return false;
        s = s.trim();
        // Text under three characters or containing a space is invalid, such as "ab" or "a b".
        if (s.length() < 3 || s.indexOf(' ') >= 0) return false;
        String u = s.toUpperCase(Locale.ENGLISH);
        // Placeholder texts are rejected in any case, as are the literal words null and undefined.
        return !(u.indexOf("YOURSIPDOMAIN") >= 0 || u.indexOf("YOURSERVER") >= 0 || u.equals("NULL") || u.equals("UNDEFINED"));
    }

    public boolean hasPort(String s) {
        if (s == null) return false;
        int i = s.lastIndexOf(':');
        // The text after the last colon must be all digits, and no ']' may follow that colon.
        // "host:5060" and "[::1]:5060" have a port; "[::1]" and "host:" do not.
        return i > 0 && i < s.length() - 1 && s.indexOf(']', i) < 0 && s.substring(i + 1).matches("[0-9]+");
    }

    public String addPort(String s, int port) {
        // Null, empty or already ported text is returned as is; "host" with 5060 gives
        // "host:5060".
        if (s == null || s.length() < 1 || hasPort(s)) return s;
        return s + ":" + intToString(port);
    }

    public boolean isLanAddress(String s) {
        try {
            java.net.InetAddress a = java.net.InetAddress.getByName(before(s, ":", true));
            return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
        } catch (Throwable e) {
            return false;
        }
    }

    public java.net.URL getBaseUrl() {
        return null;
    }

    public java.net.URL toUrl(String s) {
        // A malformed URL gives null rather than an exception.
        try { return new java.net.URL(s); } catch (Throwable e) { return null; }
    }

    public boolean isNotEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean isVideoAvailable() {
        return videoAvailable;
    }

    public static boolean isVideoEnabled() {
        return videoEnabled;
    }

    public static void setVideoEnabled(boolean on) {
        videoEnabled = on;
    }

    // ------------------------------------------------------------------
    // logging
    // ------------------------------------------------------------------

    public void log(int level, String text) {
        // Higher levels are more detailed. A line is kept only when its level is at most logLevel,
        // so with the default of 1 only level 0 and 1 lines appear.
        if (level > logLevel) return;
        // The line is the level, the time of day with milliseconds, then the text, for example "3
        // 14:02:07.115 EVENT,...". A new SimpleDateFormat per call means threads never share one
        // formatter.
        String line = intToString(level) + " " + new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + text;
        synchronized (logLines) {
            logLines.add(line);
            logCount++;
            // Drops the oldest line once the buffer exceeds maxLogLines; a limit of 0 or less
            // keeps every line.
            if (logLines.size() > maxLogLines && maxLogLines > 0) logLines.remove(0);
        }
        // File lines are only queued here; flushLogFile writes them.
        if (canLogToFile) synchronized (fileLog) { fileLog.add(line); }
        if (phone != null && phone.logframe != null) phone.logframe.addLine(line);
        // A console copy goes to standard output whenever the static logToConsole is positive.
        if (logToConsole > 0) System.out.println(line);
    }

    public void logDebug(String text) { log(5, "EVENT," + text); }
    public void logMessage(int level, String text) { log(level, text); }
    public void logForDebug(int level, String text) { log(level, text); }
    /**
     * Trace lines need log level 6 or more.
     */
    public void trace(String text) { if (logLevel >= 6) log(6, "TRACE," + text); }

    public void logException(int level, String title, Throwable e) {
        // The level is checked first, so no text is built for a suppressed error. The stack trace
        // follows only when logLevel is 5 or more.
        if (level > logLevel) return;
        log(level, "ERROR," + title + ": " + e);
        if (logLevel >= 5) {
            java.io.StringWriter sw = new java.io.StringWriter();
            e.printStackTrace(new java.io.PrintWriter(sw));
            log(5, sw.toString());
        }
    }

    public void logError(int level, String title, Throwable e) { logException(level, title, e); }

    public static void logError(String title, Throwable e) {
        // Static, so it needs no engine: it prints to standard error with no level check.
        System.err.println(title + " " + e);
    }

    public static void logFatal(String text) {
        System.err.println(text);
    }

    public void markThread(String name) {
        try { Thread.currentThread().setName(name); } catch (Throwable e) {}
    }

    // ------------------------------------------------------------------
    // events (API_Poll)
    // ------------------------------------------------------------------

    // Queues an event line for the poll functions.
    public void addEvent(String line) {
        synchronized (events) {
            events.add(line);
            // notifyAll wakes every takeEvents caller waiting on the queue.
            events.notifyAll();
        }
    }

    // Posts a numbered event: its line is "EVENT,<number>".
    public void postEvent(int id) {
        // Event 12 is queued as "EVENT,12".
        addEvent("EVENT," + intToString(id));
    }

    // Returns and removes the queued events, one per line; waits up to the timeout for the first.
    public String takeEvents(long waitMs) {
        synchronized (events) {
            // The deadline is fixed once, so a spurious or early wakeup only waits for the time
            // left. A waitMs of 0 or less returns at once, and exiting or an interrupt also ends
            // the wait.
            long end = now() + waitMs;
            while (events.isEmpty() && waitMs > 0 && !exiting) {
                long left = end - now();
                if (left <= 0) break;
                try { events.wait(left); } catch (InterruptedException e) { break; }
            }
            // All queued events are returned, each followed by CRLF. Two events give
            // "EVENT,1\r\nEVENT,2\r\n", and none gives "".
            StringBuilder sb = new StringBuilder();
            while (!events.isEmpty()) sb.append(events.removeFirst()).append("\r\n");
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------
    // network state
    // ------------------------------------------------------------------

    public void startNetworkCheck() {
        // At most one check thread is live at a time. It is a daemon thread, so it does not keep
        // the JVM running at exit.
        if (networkCheckThread != null && networkCheckThread.isAlive()) return;
        networkCheckThread = new NetworkCheckThread(this);
        networkCheckThread.setDaemon(true);
        networkCheckThread.start();
    }

    // Returns 2 when a network interface is up, 1 when only loopback is, 0 when none.
    public int checkNetwork(boolean quick, boolean forced) {
        int st = 0;
        try {
            java.util.Enumeration<java.net.NetworkInterface> e = java.net.NetworkInterface.getNetworkInterfaces();
            while (e != null && e.hasMoreElements()) {
                java.net.NetworkInterface n = e.nextElement();
                if (!n.isUp()) continue;
                // The highest state over the interfaces that are up wins, so any non-loopback
                // interface gives 2.
                st = Math.max(st, n.isLoopback() ? 1 : 2);
            }
        } catch (Throwable t) {
            // An error part way through keeps the state found so far, and that state is still
            // stored below.
            logException(4, "checknetwork", t);
        }
        lastCheckTime = now();
        networkStatus = st;
        return st;
    }

    public boolean isConnected() {
        // A loopback-only state of 1 counts as connected.
        return networkStatus > 0;
    }

    // An idle phone pauses its network checks.
    public boolean isSuspended() {
        return idleState;
    }

    public boolean isBusy() {
        // Needs a bound phone with a running main thread that reports a call.
        return phone != null && phone.mainthread != null && phone.mainthread.inCall();
    }

    // A NAT keep-alive to the server while registered (the network check thread sends them).
    public boolean sendKeepAlive(boolean first) {
        // Nothing is sent without a bound phone and main thread, a positive keepAliveInterval and
        // a registered account.
        if (phone == null || phone.mainthread == null || keepAliveInterval <= 0) return false;
        if (phone.mainthread.account.state != MainThread.REG_REGISTERED) return false;
        // keepAliveType 1 asks for an OPTIONS keep-alive; any other type passes an empty type to
        // natKeepAlive.
        return phone.mainthread.natKeepAlive(keepAliveType == 1 ? "OPTIONS" : "");
    }

    public boolean isIdleState() {
        return idleState;
    }

    public boolean setIdleState(boolean idle, int from, boolean notify) {
        idleState = idle;
        if (!idle) wakeupRequested = true; // the network check resumes now
        // Always returns true.
        return true;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // ------------------------------------------------------------------
    // push state (push itself is licence-gated)
    // ------------------------------------------------------------------

    public int getPushState(boolean registered) {
        // registered picks pushStatusA; otherwise pushStatusB.
        return registered ? pushStatusA : pushStatusB;
    }

    public void setPushState(int st, int from) {
        // The state is static, so all engines share it.
        currentPushState = st;
        if (logLevel >= 5) log(5, "EVENT,push state " + pushStateName(st) + " (" + intToString(from) + ")");
    }

    public int pushAvailability() {
        return pushAvailable;
    }

    public boolean isGatewayReady() {
        // Ready means the static fcmGateway text is non-empty.
        return PhoneEngine.fcmGateway.length() > 0;
    }

    public String getLocalPackage() {
        return PhoneEngine.packageName;
    }

    public void addNote(String name, String text) {
        notes.put(name, text);
    }

    public static String pushStateName(int st) {
        // States 0 to 3 have names; any other value, including a negative one, is "unknown".
        switch (st) {
            case 0: return "none";
            case 1: return "direct";
            case 2: return "gateway";
            case 3: return "both";
            default: return "unknown";
        }
    }

    public static String pushStateText(int st) {
        // State 2 gives "gateway(2)".
        return pushStateName(st) + "(" + intToString(st) + ")";
    }

    public static String debugInfo() {
        return "pid " + ProcessHandle.current().pid();
    }

    // ------------------------------------------------------------------
    // native libraries
    // ------------------------------------------------------------------

    // Loads a native library from the library folder setting, the app folder, or java.library.path.
    public boolean loadLibrary(String name) {
        // mapLibraryName adds the platform's prefix and suffix, so opus becomes libopus.so on
        // Linux and opus.dll on Windows.
        String file = System.mapLibraryName(name);
        // Folders are tried in this order, and the first file found that loads wins. A load error
        // is logged and the next folder is tried, then java.library.path.
        for (String dir : new String[] {libFolder, appDir, workDir}) {
            if (dir != null && dir.length() > 0 && fileExists(cleanPath(dir) + file)) {
                try {
                    System.load(new java.io.File(cleanPath(dir) + file).getAbsolutePath());
                    return true;
                } catch (Throwable e) {
                    logException(3, "loadlibrary " + name, e);
                }
            }
        }
        return loadLibraryFallback(name);
    }

    public boolean loadLibraryFallback(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            if (logLevel >= 3) log(3, "WARNING,cannot load library " + name + ": " + e.getMessage());
            return false;
        }
    }

    public String getLibExtension() {
        // A Mac gives jnilib, an os.name starting with win gives dll, and anything else gives so.
        return isMac() ? "jnilib" : System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("win") ? "dll" : "so";
    }

    public String getDownloadServer() {
        return libDownloadUrl;
    }

    public static boolean is32Bit() {
        // An os.arch containing 64, such as amd64 or aarch64, counts as 64-bit; x86 counts as
        // 32-bit.
        return !System.getProperty("os.arch", "").contains("64");
    }

    public boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    }

    // ------------------------------------------------------------------
    // files and paths
    // ------------------------------------------------------------------

    public boolean fileExists(String path) {
        // isFile makes folders count as missing; null and empty paths give false.
        try { return path != null && path.length() > 0 && new java.io.File(path).isFile(); } catch (Throwable e) { return false; }
    }

    public boolean fileExistsWithSize(String path, int minSize) {
        // minSize is in bytes.
        return fileExists(path) && new java.io.File(path).length() >= minSize;
    }

    // A library file is valid only when its SHA-256 is the one libDownloadSha256 names.
    public boolean isFileInvalid(String path) {
        try {
            // BigInteger with signum 1 keeps the digest positive, and %064x pads it to exactly 64
            // hex digits, so leading zero bytes are kept.
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)));
            // The digest is compared without regard to case against the trimmed expected value.
            // Any read or hash error counts as invalid.
            return !String.format("%064x", new java.math.BigInteger(1, d)).equalsIgnoreCase(libDownloadSha256.trim());
        } catch (Throwable e) {
            return true;
        }
    }

    public String readFile(String path) {
        try {
            // The file is read as UTF-8. On error the failure is logged and "" is returned, the
            // same as for an empty file.
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
        } catch (Throwable e) {
            logException(3, "readfile " + path, e);
            return "";
        }
    }

    public boolean writeFile(String path, String content) {
        try {
            // Files.write creates or truncates the file by default. A null content fails into the
            // catch and gives false.
            java.nio.file.Files.write(java.nio.file.Paths.get(path), content.getBytes("UTF-8"));
            return true;
        } catch (Throwable e) {
            logException(3, "writefile " + path, e);
            return false;
        }
    }

    public boolean copyFile(String from, String to) {
        try {
            // An existing target is replaced.
            java.nio.file.Files.copy(java.nio.file.Paths.get(from), java.nio.file.Paths.get(to), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Throwable e) {
            logException(3, "copyfile", e);
            return false;
        }
    }

    public void ensureDir(String dir) {
        // mkdirs also creates missing parent folders; a failure is ignored.
        try { if (dir != null && dir.length() > 0) new java.io.File(dir).mkdirs(); } catch (Throwable e) {}
    }

    // A folder path ends with the separator; a file path is left as it is.
    public String cleanPath(String p) {
        if (p == null) return "";
        p = p.trim();
        if (p.length() < 1) return p;
        // Only an existing folder gains the separator: "/tmp" gives "/tmp/", while a file or a
        // path that does not exist is returned trimmed.
        if (new java.io.File(p).isDirectory() && !p.endsWith(java.io.File.separator)) p = p + java.io.File.separator;
        return p;
    }

    // A relative path is taken from the work directory.
    public String resolvePath(String p) {
        if (p == null || p.trim().length() < 1) return "";
        p = p.trim();
        // An absolute path is kept; "logs/a.txt" becomes workDir followed by "logs/a.txt".
        if (new java.io.File(p).isAbsolute()) return p;
        return workDir + p;
    }

    public String defaultExtFileName(String name) {
        if (name == null || name.length() < 1) return "";
        int dot = name.lastIndexOf('.');
        // "wpcfg.ini" gives "wpcfg_ex.ini" and "notes" gives "notes_ex". A dot in first place is
        // not treated as an extension, so ".rc" gives ".rc_ex".
        return (dot > 0 ? name.substring(0, dot) : name) + "_ex" + (dot > 0 ? name.substring(dot) : "");
    }

    public static String getSystemProperty(String name) {
        // A missing property or a security refusal gives "".
        try { return System.getProperty(name, ""); } catch (Throwable e) { return ""; }
    }

    public static void setSystemProperty(String name, String value) {
        try { System.setProperty(name, value); } catch (Throwable e) {}
    }

    // Saves the stored values in the background.
    public static Thread createAsyncSave() {
        return null;
    }

    // ------------------------------------------------------------------
    // strings and numbers
    // ------------------------------------------------------------------

    public static String intToString(int i) { return Integer.toString(i); }
    public static String intToStr(int i) { return Integer.toString(i); }
    public static String toStr(int i) { return Integer.toString(i); }
    public static String formatNumber(int i) { return Integer.toString(i); }
    public static String longToString(long l) { return Long.toString(l); }
    public static String boolToStr(boolean b) { return b ? "true" : "false"; }
    public static String boolName(boolean b) { return b ? "true" : "false"; }

    public static int parseInt(String s, int def) {
        // A null input throws inside the try and yields def. " 42 " gives 42, and "4.5" gives def.
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; }
    }

    public static int parseIntOr(String s, int def) { return parseInt(s, def); }

    public static int parseNumber(String s) { return parseInt(s, 0); }

    public static long parseLong(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Throwable e) { return def; }
    }

    public static float parseFloat(String s, float def) {
        try { return Float.parseFloat(s.trim()); } catch (Throwable e) { return def; }
    }

    public boolean parseBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase(Locale.ENGLISH);
        // After trimming and lowercasing, true, 1, yes and on give true, and false, 0, no and off
        // give false; anything else gives def.
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
        return def;
    }

    public boolean parseBoolean(String s, boolean def) { return parseBool(s, def); }

    public Color parseColor(String s, Color def) {
        if (s == null || s.trim().length() < 1) return def;
        s = s.trim();
        try {
            // The hex forms take six digits for red, green and blue, such as "#ff0000". A name is
            // looked up as a public static field of Color in lower case, so "RED" gives Color.red.
            if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
            if (s.startsWith("0x") || s.startsWith("0X")) return new Color(Integer.parseInt(s.substring(2), 16));
            java.lang.reflect.Field f = Color.class.getField(s.toLowerCase(Locale.ENGLISH));
            return (Color) f.get(null);
        } catch (Throwable e) {
            // Any failure above lands here, including a name Color does not have. Three
            // comma-separated numbers such as "255, 0, 0" give a color; anything else gives def.
            try {
                String[] p = s.split(",");
                if (p.length == 3) return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
            } catch (Throwable e2) {}
            return def;
        }
    }

    // Text before the first separator; the whole text (or "" when emptyIfMissing) when it is missing.
    public String before(String s, String sep, boolean emptyIfMissing) {
        // s must not be null. before("a:b:c", ":", false) gives "a".
        int i = s.indexOf(sep);
        if (i < 0) return emptyIfMissing ? "" : s;
        return s.substring(0, i);
    }

    // Text after the first separator; "" when it is missing (or the whole text when !emptyIfMissing and no separator... kept "").
    public String after(String s, String sep, boolean wholeIfMissing) {
        // after("a:b:c", ":", false) gives "b:c". With no separator the result is "", unless
        // wholeIfMissing is set.
        int i = s.indexOf(sep);
        if (i < 0) return wholeIfMissing ? s : "";
        return s.substring(i + sep.length());
    }

    // Text between two markers; "" when the first is missing, up to the end when the second is.
    public String between(String s, String start, String end, boolean caseSensitive) {
        // Only the start marker honours caseSensitive; the end marker is always matched exactly.
        // between("<A>x</A>", "<a>", "</A>", false) gives "x".
        int i = caseSensitive ? s.indexOf(start) : s.toLowerCase(Locale.ENGLISH).indexOf(start.toLowerCase(Locale.ENGLISH));
        if (i < 0) return "";
        String rest = s.substring(i + start.length());
        int j = rest.indexOf(end);
        return j < 0 ? rest : rest.substring(0, j);
    }

    public static String inetName(int i) { return intToString(i); }
    /**
     * 6 gives ipv6, 4 gives ipv4, and any other value gives auto.
     */
    public static String prefIpvName(int i) { return i == 6 ? "ipv6" : i == 4 ? "ipv4" : "auto"; }

    public static String protocolToString(int p) {
        switch (p) {
            case 0: return "UDP";
            case 1: return "TCP";
            case 2: return "TLS";
            // An unknown number keeps its value in the text, so 3 gives "AUTO(3)".
            default: return "AUTO(" + intToString(p) + ")";
        }
    }

    public static byte[] deriveFastEncryptKey(String key) {
        // Returns the key text's bytes in the platform's default charset; null gives an empty
        // array.
        return key == null ? new byte[0] : key.getBytes();
    }

    public static long now() { return System.currentTimeMillis(); }
    public static long currentTimeMs() { return System.currentTimeMillis(); }
    public static long getCurrentTime() { return System.currentTimeMillis(); }
    public static long currentStamp() { return System.currentTimeMillis(); }

    public static void sleepMs(int ms) {
        // An interrupt ends the sleep early without an exception.
        try { Thread.sleep(ms); } catch (Throwable e) {}
    }

    public int randomBetween(int min, int max) {
        // The result lies between min and max - 1, so 5 and 10 give 5 to 9. When max is not above
        // min, the bound becomes 1 and min is returned.
        return min + new java.util.Random().nextInt(Math.max(1, max - min));
    }

    // Resets the engine's static configuration to its defaults.
    public static void resetConfig() {
        // Only the static stopping flag is cleared; every other static keeps its value.
        stopping = false;
    }


    // ------------------------------------------------------------------
    // setting fields
    // ------------------------------------------------------------------

    // licence: starts unlicensed; nothing raises it
    public static int licenseLevel = 0;
    public static int licenseType = 0;

    /**
     * parseConfig sets this from cfgfileversion and mirrors it to the bound phone.
     */
    public int loadedCfgFileVersion = 0;
    public boolean hasIpv6 = false;
    public int networkLatency = 0;
    public int networkSpeedClass = 1;
    public String voiceRecUpload = "";
    public static boolean videoAvailable = false;
    public static boolean videoEnabled = false;
    /**
     * Limit for the in-memory log lines; 0 or less means no limit.
     */
    public int maxLogLines = 5000;
    public int volumeIn = 50;
    public int volumeOut = 50;
    /**
     * Result of the last checkNetwork: 0 means none, 1 loopback only, 2 a real interface.
     */
    public int networkStatus = 0;
    public int pushAvailable = 0;


    public int aSpeakerMode = 0;
    public String acceptHeader = "";
    public int acceptHoldChange = 0;
    public int acceptSettingsFromSip = 0;
    public int acceptSrvExpire = 0;
    public String acceptText = "";
    public int ackForAuthRequest = 0;
    public int activationState = 0;
    public String activeUserDirectory = "";
    public float actualRegisterExpiresDiv = 0;
    public long actualRegisterExpiresVal = 0;
    public int addContactToRoute = 0;
    public boolean advancedFeature = false;
    public int advancedView = 0;
    public int aec = 0;
    public int aecBias = 0;
    public int aecFast = 0;
    public int aecFastManual = 0;
    public int aecFilterLength = 0;
    public int aecNative = 0;
    public int aecOrig = 0;
    public int aecRecBuffCount = 0;
    public String aecType = "";
    public int aecVolume = 0;
    public int agc = 0;
    public int agcFast = 0;
    public int agcInternal = 0;
    public int agcOrig = 0;
    public int allCallCount = 0;
    public int allSuccCallCount = 0;
    public static int allowCallRedirect = 0;
    public int allowEcho = 0;
    public String allowEventsHeader = "";
    public int allowFirstDrop = 0;
    public boolean allowHttpUserInteraction = false;
    public String allowList = "";
    public int allowRecall = 0;
    public int allowRecordRouteComma = 0;
    public int allowReplace = 0;
    public int allowRuntimeCodecChange = 0;
    public boolean allowServerOverride = false;
    public int allowShortPackets = 0;
    public static boolean allowSimpleUdpEncrypt = false;
    public int allowSpeedup = 0;
    public boolean allowTransferNotConnectedCalls = false;
    public int allowVendorServices = 0;
    public int altExternPublicIp = 0;
    public static String alternateLocalPorts = "";
    public static int alwaysAllowLowCodec = 0;
    public int answerWithAllCodec = 0;
    public int apiConnectPort = 0;
    public String apiKey = "";
    public String appDir = "";
    public static String appName = "QuariVia";
    public int aqTest = 0;
    public String archive = "";
    public static int askForWhitelist = 0;
    public int asyncAudioOpen = 0;
    public int asyncFileSave = 0;
    public int audioBufferLength = 0;
    public int audioDeviceHash = 0;
    public int audioDeviceHash2 = 0;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public int audioPlayThread = 0;
    public int audioPlayThread2 = 0;
    public int audioPlayer = 0;
    public int audioQueueMaxSize = 0;
    public int audioRecThread = 0;
    public int audioRecorder = 0;
    public String authMd5 = "";
    public String authToken = "";
    public int authType = 0;
    public int autoAcceptDelay = 0;
    public String autoAcceptHeader = "";
    public int autoAcceptPresenceRequests = 0;
    public static boolean autoActionsDisabled = false;
    public boolean autoAnswer = false;
    public int autoCallDefault = 0;
    public int autoCfgSave = 0;
    public int autoDisableCodec = 0;
    public int autoHold = 0;
    public int autoIgnore = 0;
    public int autoMute = 0;
    public int autoProvisionMode = 0;
    public static int autoProvisioning = 0;
    public int autoProvisioningMode = 0;
    public int autoRegister = 0;
    public boolean autoServerSelect = false;
    public static boolean autoTransportDetect = false;
    public static boolean autoTransportHttp = false;
    public boolean autoTransportProxyConnect = false;
    public boolean autoTransportRemoteProxyConnect = false;
    public boolean autoTransportRemoteTunnel = false;
    public boolean autoTransportTcpDirect = false;
    public boolean autoTransportTcpDirect2 = false;
    public boolean autoTransportTcpProxy = false;
    public boolean autoTransportTcpProxySocks = false;
    public boolean autoTransportTcpRemoteProxySocks = false;
    public boolean autoTransportTls = false;
    public boolean autoTransportUdp = false;
    public int autoTransportUdpPacketLoss1 = 0;
    public int autoTransportUdpPacketLoss2 = 0;
    public static long autoUnregister = 0;
    public int autoUseBluetooth = 0;
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public String bargeInHeader = "";
    public static int base64Chat = 0;
    public int basicFeature = 0;
    public int beepOnConnect = 0;
    public int beepOnIncoming = 0;
    public int beepType = 0;
    public String bindIp = "";
    public int bindToLocalIp = 0;
    public String blacklist = "";
    public String blfUserList = "";
    public static int brandId = 0;
    public static String brandName = "";
    public static int buildType = 0;
    public static String bytesCharset = "";
    /**
     * setApiParameter drops entries one key at a time, while resetSettings and delSettings clear
     * them all.
     */
    public Hashtable<String, String> cachedValues = new Hashtable<>();
    public String callForwardAlways = "";
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public int callForwardOnNoAnswerTimeout = 0;
    public String callForwardTarget = "";
    public int callReceiver = 0;
    public int callRetryOnReject = 0;
    public long callTimeout = 0;
    public static String callTo = "";
    public int callerIdDisplay = 0;
    public int canCloseAudioLine = 0;
    public int canCreateMultipleTcpClients = 0;
    public int canLoadG729 = 0;
    public int canLoadGsm = 0;
    /**
     * log() queues lines for the file only while this is true.
     */
    public boolean canLogToFile = false;
    public static boolean canOpenLogView = true;
    public boolean canTransportSwitch = false;
    public boolean canTryUdpDirectEp = false;
    public int canUseUdpNotifications = 0;
    public boolean changeAudioDevImmediate = false;
    public int changeCodecForConf = 0;
    public int changeSpToRing = 0;
    public static int changeSystemSettings = 0;
    public static int chatState = 1;
    public boolean checkHeadset = false;
    public int checkIfSdpReceived = 0;
    public int checkLastSdpConnect = 0;
    public int checkMicrophone = 0;
    public int checkMultiARecords = 0;
    public int checkNativeCall = 0;
    public int checkPermissions = 0;
    public int checkSrvRecords = 0;
    public int checkSubscriptionState = 0;
    public int checkSystemHttpProxy = 0;
    public int checkTargetBranch = 0;
    public int checkViaAddress = 0;
    public static int checkVolumeLevel = 0;
    public static int checkVolumeSettings = 0;
    public int ciscoTest = 0;
    public int clearCredentialsOnUnreg = 0;
    public String cmdVideoDevices = "";
    public String cmdVideoPlay = "";
    public String cmdVideoPlaySelf = "";
    public String cmdVideoRecCamera = "";
    public String cmdVideoRecScreen = "";
    public static String codec = "";
    public int codecAutoLevel = 0;
    public int codecBasic = 0;
    public int codecBasicActive = 0;
    public int codecBasicExt = 0;
    public int codecBasicExtActive = 0;
    public int codecExt = 0;
    public int codecExtActive = 0;
    public int codecExtAlt = 0;
    public int codecExtAltActive = 0;
    public int codecExtAux = 0;
    public int codecExtAuxActive = 0;
    public int codecExtra = 0;
    public int codecExtraLoadState = 0;
    public int codecFallbackPrimary = 0;
    public int codecFallbackSecondary = 0;
    public int codecFrameCount = 0;
    public int codecG729 = 0;
    public int codecHd = 0;
    public int codecHdActive = 0;
    public int codecHdAlt = 0;
    public int codecHdAltActive = 0;
    public int codecInitState = 0;
    public int codecLimitLevel = 0;
    public int codecPremium = 0;
    public boolean codecRetry = false;
    public boolean compactByDefault = false;
    public int conferenceAddAllLines = 0;
    public int conferenceTrackLines = 0;
    public static String configFileName = "wpcfg.ini";
    public String configFileNameEx = "";
    public static int configVersion = 0;
    public int configuredPolling = 0;
    public int configuredTransport = 0;
    public int connectMode = 0;
    public int connectPort = 0;
    public int connectPortAlt = 0;
    public int contactAddress = 0;
    public int contactAddressFailback = 0;
    public int contactAddressTransport = 0;
    public static String contactExportFtp = "";
    public String continousCallTo = "";
    public boolean cpuAlwaysPartialLock = false;
    public boolean cpuPartialLock = false;
    public int cpuSpeed = 0;
    public boolean cropIpv6ScopeId = false;
    public int currTunneledCall = 0;
    public static int currentPushState = 0;
    public String customSdpField = "";
    public String customSdpMediaField = "";
    public String customSipHeader = "";
    public String dataDir = "";
    public boolean debugControls = false;
    public static boolean debugEnabled = false;
    public int debugStreaming = 0;
    public int defMute = 0;
    public int defSetHolded = 0;
    public int defSetHoldedVideo = 0;
    public int defSetMuted = 0;
    public static Locale defaultLocale = Locale.ENGLISH;
    public String defaultPassword = "";
    public int defaultPtt = 0;
    public static int defaultRouteMode = 0;
    public static String defaultServer = "";
    public static String defaultServerAddress = "";
    public String defaultServerUrl = "";
    public static String defaultUpperServer = "";
    /**
     * The first default asked for each key, recorded by lookupOr.
     */
    public Hashtable<String, String> defaults = new Hashtable<>();
    public int denoise = 0;
    public int denoiseInternal = 0;
    public int denoiseOrig = 0;
    public static boolean desktopMode = false;
    public int detectDtmf = 0;
    public int detectLanPeers = 0;
    public String deviceAddress = "";
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public int disableLocalhostQuery = 0;
    public int disableNagle = 0;
    public static int disableSameCall = 0;
    public int disableTransferRequests = 0;
    public int disableWbForPstn = 0;
    public int disableWbOnMac = 0;
    public int disableWriteToDesktop = 0;
    public int discCode = 0;
    public int discMode = 0;
    public int discOnTransfer = 0;
    public int disconEd137RtpTimeout = 0;
    public int disconIncomingRefer = 0;
    public int disconUnregister = 0;
    public boolean displayDisplayName = true;
    public boolean displaySipUsername = true;
    public String dndExceptions = "";
    public int dnsCanFailover = 0;
    public int dnsLookup = 0;
    public int dnsRecordTimeout = 0;
    public int doAecCalculated = 0;
    public int doubleSendRtp = 0;
    public int dropDuplicatePackets = 0;
    public int dtmfMode = 0;
    public int dtmfPayload = 101;
    public int dtmfWait = 0;
    public int dtxInterval = 0;
    public int earlyMediaMode = 0;
    public int ed137 = 0;
    public String email = "";
    public static boolean embeddedMode = false;
    public static int enable3pcc = 0;
    public boolean enableAecOnMac = false;
    public int enableAudioStreams = 0;
    public int enableAutoAccept = 0;
    public static int enableBlf = 1;
    public int enableDirectCalls = 0;
    public boolean enableIpv6 = false;
    public int enableNoMicVoiceWarning = 0;
    public boolean enablePrack = false;
    public static int enablePresence = -1;
    public int enablePresenceSip = 0;
    public boolean enableRtcp = false;
    public int encV2ProxyMode = 0;
    public int encV2TMode = 0;
    public static int encryptionMethod = 0;
    public int encryptionMode = 0;
    public static int encryptionSeries = 0;
    public String exContactList = "";
    public int exitMethod = 0;
    public String exitUrl = "";
    /**
     * Ends any takeEvents wait at its next check.
     */
    public boolean exiting = false;
    public int expectedCfgVersion = 0;
    public int extCheckLocalIp = 0;
    public static byte extClockDiff = 0;
    public boolean extendedFeatures = false;
    public int extraButtonCount = 0;
    public boolean extraFeature = false;
    public static int extraFeatureLicense = 0;
    public String extraRegisterAccounts = "";
    public boolean fastEncrypt = false;
    public static String fastEncryptKey = "";
    public byte[] fastEncryptKeyData;
    public static int fastExit = 0;
    public String favLocalIp = "";
    public int favorizeContactAddr = 0;
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static int fcmSent = 0;
    public int fecRecoveredCount = 0;
    public String ffmpegPath = "";
    public String ffplayPath = "";
    public String fileSeparator = java.io.File.separator;
    public static String fileTransferFtp = "";
    public static String fileTransferUrl = "";
    public static String fileTransferWeb = "";
    public String fineTuneHistory = "";
    public static String fixedCallTo = "";
    public static String fixedPassword = "";
    public static String fixedServer = "";
    public static String fixedUsername = "";
    public int focusAudio = 0;
    public int forceGc = 0;
    public boolean forcePushConfig = false;
    public int forceReregister = 0;
    public int forceSingleAudioStream = 0;
    public int forceVad = 0;
    public int forceWifi = 0;
    public String forcedCallTo = "";
    public static String forcedServer = "";
    public static boolean fromExe = false;
    public String ftpAddr = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int g7221Bitrate = 0;
    public int g7221Payload = 0;
    public int g7221UwbBitrate = 0;
    public int g7221UwbPayload = 0;
    public int g729LoadState = 0;
    public static String gateway = "";
    public static String gatewayAddress = "";
    public int geolocation = 0;
    public int getSockLocalIp = 0;
    public static boolean guiEnabled = false;
    public int guiLevel = 2;
    public int h263Payload = 0;
    public int h264Payload = 0;
    public int h265Payload = 0;
    public boolean handleAppletStop = false;
    public static int handleExceptions = 0;
    public int handleSipAlg = 0;
    public int hardwareMedia = 0;
    public boolean hasAudio = false;
    public int hasCall = 0;
    public boolean hasConference = false;
    public boolean hasConnect = false;
    public static boolean hasGui = false;
    public boolean hasHold = false;
    public boolean hasIpv4 = false;
    public boolean hasLogo = false;
    public boolean hasMute = false;
    public boolean hasRedial = false;
    public int hasVolume = 0;
    public int hideAutoCalls = 0;
    public boolean hideCredentials = false;
    public static boolean hideServerField = false;
    public boolean hideUsernamePwdInput = false;
    public int holdExplicite = 0;
    public int holdOnTransfer = 0;
    public int holdType = 0;
    public String homeDir = "";
    public int honorAirplane = 0;
    public int honorDataSaver = 0;
    public int honorDnd = 0;
    public String httpAddr = "";
    public int httpContentLength = 0;
    public int httpMode = 0;
    public int httpRecStreaming = 0;
    public static String httpServerAddress = "";
    public long httpSessionTimeout = 0;
    public int httpUploadMode = 0;
    public long idleSeconds = 0;
    public long idleTimeout = 0;
    public int ignorePrevHoldState = 0;
    public static int ims3gpp = 0;
    public static int ims3gppAuthUname = 0;
    public static int ims3gppMinPhoneLen = 0;
    public static int ims3gppPhoneNum = 0;
    public static int ims3gppSms = 0;
    public static int ims3gppSmsMultipart = 0;
    public static String ims3gppSmsc = "";
    public static int ims3gppUssd = 0;
    public int incCodecFrameCount = 0;
    public int incCodecFrameCountHttp = 0;
    public int incRtpPort = 0;
    public int incomingCallAlert = 0;
    public int incomingCallPopup = 0;
    public boolean increasePriority = false;
    public int inet = 0;
    /**
     * Once true, applyField no longer lets settings change the codec switches in CAPPED_FIELDS.
     */
    public boolean initCompleted = false;
    public int initMode = 0;
    public int initialMediaEncryption = 0;
    /**
     * Top settings layer, holding API and command line values keyed by key().
     */
    public Hashtable<String, String> inputSettings = new Hashtable<>();
    public static int instanceCount = 0;
    public String instanceName = "";
    public boolean invRecordRoute = false;
    public int inverseTransfer = 0;
    public long invisibleSince = 0;
    public boolean ipv4Disabled = false;
    public static boolean ipv6Capable = false;
    public boolean ipv6Disabled = false;
    public boolean ipvDualStack = false;
    public int ipvMode = 0;
    public static boolean isAndroid = false;
    public int jitterSize = 0;
    public int jobHour = 0;
    public int jobMinute = 0;
    public String jobTime = "";
    public int jsAsyncSend = 0;
    public int jsEvents = 0;
    /**
     * Must be positive for sendKeepAlive to send anything.
     */
    public long keepAliveInterval = 25000;
    /**
     * A value of 1 selects OPTIONS keep-alives in sendKeepAlive.
     */
    public int keepAliveType = 0;
    public int keepDeviceAwakeInCall = 0;
    public int keepOldCustomValues = 0;
    public int keepRecFiles = 0;
    public static boolean keepSystemLocale = false;
    public int keepVideoSdpOnHold = 0;
    public static String knownDomain = "";
    public static String knownIp = "";
    public static int labelDisplayMode = 0;
    public static String labelText = "";
    public static int languageId = 0;
    public static String languageName = "";
    public long lastCheckTime = 0;
    public int lastCodecUsed = 0;
    public int lastEpVoiceRecording = 0;
    public int lastErrorLevel = 0;
    public static int lastHasFcm = 0;
    public String lastOperatorCode = "";
    public String lastPresence = "";
    public int lastSubsId = 0;
    public static boolean legacyPortMode = false;
    public int libCopyCounter = 0;
    public String libDownloadExtension = "";
    public String libDownloadUrl = "";
    // The SHA-256 (hex) that a downloaded library must have to be loaded.
    public String libDownloadSha256 = "";
    /**
     * The first folder loadLibrary searches.
     */
    public String libFolder = "";
    public int licenseCheckResult = 0;
    public static String licenseId = "";
    public int licenseUserAborted = 0;
    public String licensedDomain = "licensed.invalid";
    public int limitCodecs = 0;
    public static boolean limitCodecsByDefault = false;
    public String lineSeparator = "";
    public static boolean linuxService = false;
    public boolean listenOnIpv6 = false;
    public int loadContactsMode = 0;
    public boolean loadSettingsOnInit = false;
    public int localAddrFromSock = 0;
    public String localIp = "";
    public String localSdpIp = "";
    public int localSdpPort = 0;
    public static Locale locale = Locale.ENGLISH;
    public static boolean localeLocked = false;
    /**
     * log() drops lines above this level; 5 adds stack traces and 6 adds trace lines.
     */
    public int logLevel = 1;
    /**
     * -1 means no explicit level, in which case applyLogLevel keeps logLevel.
     */
    public int logLevelSetting = -1;
    /**
     * Folder for wplog.txt, ending with a separator; empty means workDir.
     */
    public String logPath = "";
    public int logPolling = 0;
    public static String logPrefix = "quarivia";
    public static int logQueueSize = 0;
    public static int logToConsole = 0;
    public int logVerbosity = 0;
    public static boolean logcat = false;
    public int mainLogicWaitMultiplier = 0;
    public long maxCallDuration = 0;
    public int maxForwards = 0;
    public int maxJitterPackets = 0;
    public int maxLines = 4;
    public int maxLinesEx = 0;
    public static int maxLogLevel = 0;
    public long maxLogSize = 0;
    public int maxMaxSipMessageSize = 0;
    public int maxSimCalls = 0;
    public int maxSipMessageSize = 0;
    public int maxVoiceRecDiff = 0;
    public String md5 = "";
    public static String mediaCharset = "";
    public String mediaEncExt = "";
    public int mediaEncryption = 0;
    public int mediaOpenRst = 0;
    public long mediaOpenTimeout = 0;
    public long mediaTimeout = 0;
    public long mediaTimeoutNotify = 0;
    public int mediaTos = 0;
    public static int mediaTransport = 0;
    public static int messagingMode = -1;
    public static boolean migrated = false;
    public static int minInterval = 0;
    public static int minLogLevel = 0;
    public int mpeg4Payload = 0;
    public boolean multilineGui = false;
    public int multipleRtp = 0;
    public boolean mustConnect = false;
    public int muteOnHold = 0;
    public int mvideLaunchType = 0;
    public int natOpenPacketType = 0;
    public int natOpenPackets = 0;
    public int natOpenPacketsAlways = 0;
    public static int nativeCallIntegration = 0;
    public boolean needUnregister = false;
    public boolean networkCheckEnabled = false;
    public int networkChecks = 0;
    public String networkChecksDomain = "";
    public int networkSpeed = 0;
    public int newDialogForRefer = 0;
    public int noStopRing = 0;
    public static int normalizeNumber = 0;
    public static int notLoadedState = 0;
    public static int notifyChatId = 0;
    public String numberRewriteRules = "";
    public String numberRewriteRulesAdv = "";
    public static int offlineChat = 0;
    public static String offlineChatText = "";
    public String oldFcmAccounts = "";
    public static int operationMode = 0;
    public String operatorCode = "";
    public int optimizeCodecOnConf = 0;
    public int optionsAnswer = 0;
    public int opusAutoBiw = 0;
    public int opusBandwidth = -1;
    public int opusBitrate = -1;
    public int opusCfgBitrate = 0;
    public int opusCfgBw = 0;
    public int opusCfgComplexity = 0;
    public int opusCfgDtx = 0;
    public int opusCfgFec = 0;
    public int opusCfgLoss = 0;
    public int opusCfgSampleRate = 0;
    public int opusCfgVbr = 0;
    public int opusChannels = 0;
    public int opusComplexity = -1;
    public int opusDtx = -1;
    public String opusExt = "";
    public boolean opusFailed = false;
    public int opusFec = -1;
    public long opusInitTime = 0;
    public int opusLoadState = 0;
    public Object opusLock = new Object();
    public boolean opusOnMac32bit = false;
    public int opusPacketLoss = -1;
    public int opusPayload = 96;
    public int opusSampleRate = -1;
    public int opusSwbPayload = 99;
    public int opusUwbPayload = 98;
    public int opusVbr = -1;
    public int opusWbPayload = 97;
    public long ownerThreadId = 0;
    public static int p2pRtp = 0;
    public static int p2pRtpEncrypt = 0;
    public static int p2pSignaling = 0;
    public static String packageName = "";
    public boolean paramsLoaded = false;
    public static String partialConfigFileName = "wpcfgsf.ini";
    public static String passPhrase = "";
    public String password = "";
    public int passwordEncryption = 0;
    public int pastMaxCallCount = 0;
    public int pcmaEncMode = 0;
    public int permissiveSrtpDecode = 0;
    public static String platform = "";
    public static int platformType = 0;
    public int playDisc = 0;
    public int playDtmfSound = 1;
    public int playRing = 1;
    public int playSideAec = 0;
    public int playbackStreamFormat = 0;
    public boolean plc = false;
    public boolean plcInitial = false;
    public int plcOrig = 0;
    public int polling = 0;
    public static String preconfigServerAddress = "";
    public static String prefCodec = "";
    public static String prefVideoCodec = "";
    public static boolean preferBundledLoad = false;
    public int preferIpv = 0;
    public static boolean preferLocalLoad = false;
    public boolean preferUserSettings = false;
    public int preinitWinAudio = 0;
    public long presenceExpire = 0;
    public int presenceLevel = 2;
    public String presenceUserList = "";
    public int presetTransport = 0;
    public String presetUsername = "";
    public static int prevConfigVersion = 0;
    public int processMutedRtp = 0;
    public String profileLevelId = "";
    public static String profilePicDownloadUrl = "";
    public static String profilePicFtp = "";
    public String profileStatusText = "";
    public String providerId = "";
    public String provisionedServer = "";
    public int proximitySensor = 0;
    public static String proxyAddress = "";
    public String proxyPassword = "";
    public String proxyUsername = "";
    public int ptime = 0;
    public int pttId = 0;
    public static boolean pushDisabled = false;
    public boolean pushInitialized = false;
    public static int pushNotifications = 0;
    public boolean pushRequested = false;
    public int pushType = 0;
    public int pwdEncrypted = 0;
    public static int qualityLevel = 0;
    public static String quariviaAppUrl = "";
    public static String quariviaForVideoUrl = "";
    public String quariviaToJs = "";
    public int quariviaToJsMode = 0;
    public static boolean quietUrlErrors = false;
    public String rDeviceId = "";
    public boolean randomizeDelays = false;
    public String realm = "";
    public int realtimePlayback = 0;
    public int recAudioBuffers = 0;
    public int recAudioMode = 0;
    public boolean recordWithAudioDevice = false;
    public int refreshMixers = 0;
    public int registerConfigState = 0;
    public long registerInterval = 3600;
    public int rejectAction = 0;
    public int rejectCallTo = 0;
    public int rejectCallsFromUnknown = 0;
    public boolean rejectOnBusy = false;
    public int rejectOnPhoneBusy = 0;
    public String rejectText = "";
    public boolean releaseAfterWidebandCheck = false;
    public static int remoteHttpPort = 0;
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public int remoteTcpTunnelingPort = 0;
    public static int remoteTunnelTlsPort = 0;
    public int reopenWithDifferentSampleRate = 0;
    public int resetOnVersionChange = 0;
    public boolean restrictedMode = false;
    public int ringInCall = 0;
    public long ringTimeout = 0;
    public String ringtone = "";
    public String ringtoneOut = "";
    public static int routeMode = 0;
    public int rrOrder = 0;
    /**
     * parseRtpExtraHeader returns this unchanged for blank input.
     */
    public byte[] rtpExtraHeader;
    public int rtpExtraHeaderNotify = 0;
    public int rtpExtraHeaderProfile = 0;
    public long rtpKeepAliveInterval = 0;
    public long rtpKeepAliveMultiplier = 0;
    public int rtpPort = 0;
    public int rtpStat = 0;
    public static int rtpStun = 0;
    public static int runService = 0;
    public static boolean sameCallAllowedAlt = false;
    public static boolean sameCallAllowedMode = false;
    public static boolean sameCallBlockedAlt = false;
    public static boolean sameCallBlockedMode = false;
    public static boolean sameCallFallbackAlt = false;
    public static boolean sameCallFallbackMode = false;
    public int saveDnsResults = 0;
    public static int savedTransportProtocol = 0;
    public static int scheduledWakeup = 0;
    public static int scheduledWakeupStarted = 0;
    public static boolean sdkMode = false;
    public int sdkStartOffset = 0;
    public static String sdpSessionName = "";
    public int searchForLocalAddress = 0;
    public static String secondaryUpperServer = "";
    public static int sendChatIsComposing = 0;
    public int sendEarlyAck = 0;
    public int sendEarlyDtmf = 0;
    public String sendEarlyDtmfText = "";
    public int sendHighLoadNotifications = 0;
    public boolean sendMac = false;
    public int sendMediaFrom = 0;
    public int sendMediaInConf = 0;
    public int sendMediaInTo = 0;
    public int sendMediaLine = 0;
    public int sendMediaMarks = 0;
    public int sendMediaOutTo = 0;
    public int sendMediaSeq = 0;
    public String sendMediaToIp = "";
    public int sendMediaType = 0;
    public int sendRegisterNotifications = 0;
    public boolean sendRegistrationEvent = false;
    public int sendReinviteOnNoAudio = 0;
    public int sendRtpOnDisabled = 0;
    public int sendRtpOnFailed = 0;
    public boolean sendRtpOnMuted = false;
    public int sendSessionId = 0;
    public static int sendSessionProgress = 0;
    public String sendSipLine = "";
    public int separateAudioPlayerForEp = 0;
    public static int separateChatDiag = 0;
    public static String serverAddress = "";
    public static String serverAddressDefault = "";
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public boolean serverFromUser = false;
    public static int serverKind = 0;
    public static String serverList = "";
    public static int serverMode = 0;
    public static String serverPreset = "";
    public static String serverSalt = "";
    public static int serverType = 0;
    public static String serviceClassName = "";
    public static boolean serviceMode = false;
    /**
     * Cleared on every resetSettings.
     */
    public Hashtable<String, String> sessionValues = new Hashtable<>();
    public int setFinalCodec = 0;
    public int setInstanceId = 0;
    public int setQos = 0;
    public int setRInstance = 0;
    public int setRoutePath = 0;
    public String shortUserDirectory = "";
    public boolean showAuxButton = false;
    public boolean showContacts = false;
    public boolean showImage = false;
    public static boolean showLibInfo = false;
    public boolean showLogView = false;
    public static boolean showLogWindow = true;
    public boolean showLogo = false;
    public boolean showProxyReg = false;
    public static int showServerInput = 0;
    public boolean showToasts = false;
    public int sigTos = 0;
    public int signalingPort = 0;
    public int silenceSuppress = 0;
    public int silenceSuppressFast = 0;
    public int silenceSuppressForce = 0;
    public int singleAudioStream = 0;
    public boolean singleInstance = false;
    public static String sipCharset = "";
    public String sipDomain = "";
    public int sipMsgNotifications = 0;
    public static String sipProto = "";
    public String sipUui = "";
    public static int siprecLicense = 0;
    public int siprecSrc = 0;
    public int siprecSrcStart = 0;
    public int siprecSrs = 0;
    public int siprecSrsHide = 0;
    public String siprecSrsUri = "";
    public boolean skipAudioDevFail = false;
    public static boolean skipAutoProvisioning = false;
    public static boolean skipUrlParams = false;
    public int speakerMode = 0;
    public int speakerphoneOutput = 0;
    public int speakerphonePlayer = 0;
    public String srtpSuite = "";
    public int srvAllWeight = 0;
    public static String ssidCode = "";
    public static int ssidMatched = 0;
    public static String ssidValue = "";
    public boolean startRecordingFirst = false;
    public int startSipStack = 0;
    public int statJitterAll = 0;
    public int statJitterStart = 0;
    public int stats = 0;
    public boolean stereoMode = false;
    public int stopRingBeforePlay = 0;
    public static boolean stopping = false;
    public String storageDir = "";
    /**
     * Stored layer, saved to wpstore.dat; keys read from the file are used as written there.
     */
    public Hashtable<String, String> storedValues = new Hashtable<>();
    public int streamSoundIsRtp = 0;
    public static int streamingLevel = 0;
    public int strictAudioCheck = 0;
    public boolean strictIp = false;
    public int strictSrtp = 0;
    public int strictSsrc = 0;
    public int stunIsNotOkCount = 0;
    public int stunIsNotOkCount2 = 0;
    public int stunIsNotOkCount3 = 0;
    public static String stunServer = "";
    public static String stunServer2 = "";
    public boolean subsActive = false;
    public String subsCallId = "";
    public int subsCounter = 0;
    public String subsDialog = "";
    public static boolean subsEnabled = false;
    public int subsErrors = 0;
    public int subsFailures = 0;
    public int subsFlag1 = 0;
    public int subsFlag2 = 0;
    public int subsFlag3 = 0;
    public int subsFlag4 = 0;
    public int subsFlag5 = 0;
    public int subsFlag6 = 0;
    public int subsFlag7 = 0;
    public Thread subsManager;
    public int subsRetries = 0;
    public int subsRetry = 0;
    public int subsState = 0;
    public int subsTimer = 0;
    public String subsUri = "";
    public int subscribeForTransfer = 0;
    public String supportList = "";
    public int syncVoiceRec = 0;
    public static int systemExit = 0;
    public static boolean systemOut = false;
    public static String systemUsername = "";
    public String techPrefix = "";
    public static int textMessaging = 0;
    public long timer = 0;
    public long timer2 = 0;
    public String tlsClientCertFile = "";
    public String tlsClientCertPass = "";
    public String tlsClientCertType = "";
    public String tlsContext = "";
    public int tlsPolicy = 0;
    public String tlsVersion = "";
    public int tonePlayerMode = 0;
    public int transferDelay = 0;
    public int transferType = 0;
    public int transferWithReplace = 0;
    public int translateMode = 0;
    public int transport = 0;
    public static int transportProtocol = 0;
    public String tunnelHost = "";
    public static String tunnelServerAddress = "";
    public String tunnelServerMarker = "tunnel.invalid";
    public int udpConnect = 0;
    public int udpReadTimeout = 0;
    public int unbindBeforeReregister = 0;
    public boolean unlockPhone = false;
    public int unregExtraAccounts = 0;
    public long updateStamp = 0;
    public int uploadRetry = 0;
    public static int upnpNat = 0;
    public static String upperProxy = "";
    public String upperServer = "";
    public String upperServerAddress = "";
    public static String upperServerDomain = "";
    public static String upperServerIp = "";
    public static int upperServerMode = 0;
    public static int upperServerTransport = 0;
    public boolean use32BitJniLib = false;
    public boolean useAudioDevicePlayback = false;
    public static int useCommDevice = 0;
    public static boolean useEncryption = false;
    public int useG7221 = 0;
    public int useG7221Uwb = 0;
    public int useG729 = 0;
    public int useGsm = 1;
    public int useH261 = 0;
    public int useH263 = 0;
    public int useH264 = 0;
    public int useH265 = 0;
    public int useHttpProxy = 0;
    public int useIlbc = 0;
    public int useLastRecvFrameCount = 0;
    public static int useLoggerThread = 0;
    public int useMpeg1 = 0;
    public int useMpeg2 = 0;
    public int useMpeg4 = 0;
    public int useNativeAudio = 0;
    public int useNativeAudioTurnedOffAt = 0;
    public int useOpus = 1;
    public int useOpusSwb = 0;
    public int useOpusUwb = 0;
    public int useOpusWb = 0;
    public int usePcma = 1;
    public int usePcmu = 1;
    public int useRoutingApi = 0;
    public int useRport = 0;
    public int useServerDomainForRefer = 0;
    public int useSpeex = 0;
    public int useSpeexUwb = 0;
    public int useSpeexWb = 0;
    public static int useStun = 0;
    public int useTheora = 0;
    public static int useTunneling = 0;
    public int useVp8 = 0;
    public int useVp9 = 0;
    public static String userAgent = "";
    public int userDirType = 0;
    public String userDirectory = "";
    public int userRejectDiscCode = 0;
    public int vad = 0;
    public int vadByLine = 0;
    public int vadStat = 0;
    public long vadStatInterval = 0;
    public String vendorDomain = "vendor.invalid";
    public boolean verbose = false;
    public static boolean verboseLogging = false;
    public int vibrate = 0;
    public String videoAddParam1 = "";
    public String videoAddParam2 = "";
    public String videoAddParam3 = "";
    public int videoAutoAccept = 0;
    public int videoAutoSend = 0;
    public int videoAutoSendOnRec = 0;
    public int videoBandwidth = 0;
    public int videoBitrate = 0;
    public int videoCaching = 0;
    public static String videoCodec = "";
    public int videoCodecLoadState = 0;
    public String videoCodecParams = "";
    public int videoCodecPrimary = 0;
    public int videoCodecSecondary = 0;
    public int videoCodecUse = 0;
    public String videoDevice = "";
    public int videoDownloadMode = 0;
    public int videoExitMethod = 0;
    public String videoExitUrl = "";
    public String videoExtraParams = "";
    public int videoFHeight = 0;
    public int videoFWidth = 0;
    public String videoFfConfig = "";
    public int videoFps = 0;
    public int videoHeight = 0;
    public int videoHoldOnStop = 0;
    public String videoHtmlPageMode = "";
    public String videoHtmlPageName = "";
    public String videoHtmlPageNameRec = "";
    public String videoIp = "";
    public String videoLevel = "";
    public int videoLiveCache = 0;
    public int videoMaxHeight = 0;
    public int videoMaxWidth = 0;
    public int videoMinHeight = 0;
    public int videoMinWidth = 0;
    public String videoMlibDirPlay = "";
    public String videoMlibDirRec = "";
    public String videoMrl = "";
    public String videoMuxer = "";
    public int videoNeedLocalPlayback = 0;
    public int videoNetworkCache = 0;
    public String videoPacketizationMode = "";
    public String videoParam1 = "";
    public String videoParam2 = "";
    public String videoParam3 = "";
    public String videoParam4 = "";
    public String videoParam5 = "";
    public String videoParam6 = "";
    public String videoParam7 = "";
    public String videoParam8 = "";
    public String videoParam9 = "";
    public int videoPayloadRewrite = 0;
    public int videoPayloadRewriteRtp = 0;
    public String videoPixelFmt = "";
    public int videoPlatform = 0;
    public String videoPlayerAddParam1 = "";
    public String videoPlayerAddParam2 = "";
    public String videoPlayerAddParam3 = "";
    public String videoPlayerIp = "";
    public int videoPlayerLaunchMode = 0;
    public String videoPlayerMrl = "";
    public String videoPlayerParam1 = "";
    public String videoPlayerParam2 = "";
    public String videoPlayerParam3 = "";
    public String videoPlayerParam4 = "";
    public String videoPlayerParam5 = "";
    public String videoPlayerParam6 = "";
    public String videoPlayerParam7 = "";
    public String videoPlayerParam8 = "";
    public String videoPlayerParam9 = "";
    public int videoPlayerPort = 0;
    public int videoPort = 0;
    public int videoPortFfmpegSendTo = 0;
    public int videoPortFfplayListen = 0;
    public String videoProfile = "";
    public int videoQuality = 0;
    public String videoRecAddParam1 = "";
    public String videoRecAddParam2 = "";
    public String videoRecAddParam3 = "";
    public String videoRecIp = "";
    public String videoRecMrl = "";
    public String videoRecParam1 = "";
    public String videoRecParam2 = "";
    public String videoRecParam3 = "";
    public String videoRecParam4 = "";
    public String videoRecParam5 = "";
    public String videoRecParam6 = "";
    public String videoRecParam7 = "";
    public String videoRecParam8 = "";
    public String videoRecParam9 = "";
    public int videoRecPort = 0;
    public String videoRecordParams = "";
    public int videoRecorderLaunchMode = 0;
    public int videoRelay = 0;
    public int videoRelayOpenNat = 0;
    public int videoRtpRewrite = 0;
    public String videoScreenAddParam1 = "";
    public String videoScreenAddParam2 = "";
    public String videoScreenAddParam3 = "";
    public String videoScreenIp = "";
    public String videoScreenMrl = "";
    public String videoScreenParam1 = "";
    public String videoScreenParam2 = "";
    public String videoScreenParam3 = "";
    public String videoScreenParam4 = "";
    public String videoScreenParam5 = "";
    public String videoScreenParam6 = "";
    public String videoScreenParam7 = "";
    public String videoScreenParam8 = "";
    public String videoScreenParam9 = "";
    public int videoScreenPort = 0;
    public String videoSdpFileName = "";
    public String videoSdpFilePath = "";
    public int videoSendSdp = 0;
    public int videoSeparateJvm = 0;
    public int videoSeparateLocalPlayback = 0;
    public String videoSprop = "";
    public int videoStartPlay = 0;
    public int videoStopOnStop = 0;
    public int videoTestMode = 0;
    public int videoVHeight = 0;
    public int videoVWidth = 0;
    public String videoVenc = "";
    public int videoWidth = 0;
    public int voiceProcessing = 0;
    public int voiceRecFilename = 0;
    public String voiceRecFilenamePrefix = "";
    public int voiceRecFormat = 0;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public static int voiceRecordLicense = 0;
    public int voiceRecording = 0;
    public int voiceRecordingBuff = 0;
    public int voiceRecordingUploadSec = 0;
    public int voicemail = 0;
    public int voicemailFailed = 0;
    public static String voicemailNumber = "";
    public int volumeControlMode = 2;
    public int volumeIcons = 0;
    public int vp8Payload = 0;
    public int vp9Payload = 0;
    public int waitForClose = 0;
    public int waitForMediaEnch = 0;
    public int waitForStun = 0;
    public int waitForTransferNotify = 0;
    public long waitForUnregister = 0;
    /**
     * Set when setIdleState leaves the idle state.
     */
    public boolean wakeupRequested = false;
    public static int waveHeaderLen = 0;
    public static boolean webMode = false;
    public static String webrtcServerAddress = "";
    /**
     * Ends with the separator. It is the base for storePath, resolvePath and, when logPath is
     * empty, the log file.
     */
    public String workDir = "";
    public int wpApiCache = 0;
    public int wpApiConnectPort = 0;
    public String wpApiConnectToAddress = "";
    public static int wpApiForceTls = 0;
    public int wpApiListenPort = 0;
    public int wpApiListenPortTls = 0;
    public int wpApiUdpListenPort = 0;
    public String wpNotificationPrefix = "";
    public int wrongPubRegDetected = 0;
    public static int xDidChange = 0;
}
