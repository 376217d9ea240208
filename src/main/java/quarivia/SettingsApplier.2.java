package quarivia;

public class SettingsApplier {

    QuariVia quariVia = null;
    PhoneEngine settings = null;

    /**
     * Expects quariVia and settings to be set; both start as null and are used without a check.
     */
    private void initSettings() {
        PhoneEngine.handleExceptions = settings.loadInt("handleexceptions", PhoneEngine.handleExceptions);

        PhoneEngine.changeSystemSettings = settings.loadInt("changesystemsettings",PhoneEngine.changeSystemSettings); 

        // A value of 0 resets the engine configuration before any other key is read.
        if (PhoneEngine.changeSystemSettings == 0) {
            PhoneEngine.resetConfig();
        }

        // Negative values fall back to 1.
        if (PhoneEngine.handleExceptions < 0) {
            PhoneEngine.handleExceptions = 1;
        }

        settings.singleInstance = settings.loadBool("singleinstance", settings.singleInstance);
        settings.autoCfgSave = settings.loadInt("autocfgsave", settings.autoCfgSave);
        boolean resetSettings = settings.parseBool(settings.loadString("resetsettings", ""), false);
        PhoneEngine.configVersion = settings.loadInt("configversion", PhoneEngine.configVersion);
        PhoneEngine.prevConfigVersion = settings.loadInt("prevconfigversion", PhoneEngine.prevConfigVersion);
        // A changed configversion forces a reset only when the new version is positive.
        // prevconfigversion is saved either way, so the reset fires once per change and not on
        // every start.
        if (PhoneEngine.prevConfigVersion != PhoneEngine.configVersion) {
            if (PhoneEngine.configVersion > 0) {
                resetSettings = true;
            }
            settings.saveInt("prevconfigversion", PhoneEngine.configVersion);
        }
        // A reset, requested directly or by a version change, only happens when autocfgsave is
        // positive.
        if (resetSettings && settings.autoCfgSave > 0) {
            settings.triggerReset(true, true, 20);
        }
        // An empty name keeps the current file names. The extended name defaults to one derived
        // from the new file name.
        String configFileNameN = settings.cleanPath(settings.loadString("configfilename", ""));
        if (configFileNameN.length() > 0) {
            settings.configFileName = configFileNameN;
            settings.configFileNameEx = settings.cleanPath(settings.loadString("configfilenameex", settings.defaultExtFileName(configFileNameN)));
        }

        PhoneEngine.passPhrase = settings.loadString("passPhrase", PhoneEngine.passPhrase);


        // An empty result keeps both directories. Otherwise userDirectory and activeUserDirectory
        // always change together.
        String userDirectoryN = settings.cleanPath(settings.resolvePath(settings.loadString("userdirectory", settings.userDirectory)));
        if (userDirectoryN.length() > 0) {
            settings.userDirectory = userDirectoryN;
            settings.activeUserDirectory = userDirectoryN;
        }

        settings.shortUserDirectory = settings.cleanPath(settings.resolvePath(settings.loadString("shortuserdirectory", settings.shortUserDirectory)));

        settings.storageDir = settings.cleanPath(settings.resolvePath(settings.loadString("storagedir", settings.storageDir)));
        if (settings.storageDir.length() > 0) {
            settings.ensureDir(settings.storageDir);
        }

        settings.logPath = settings.cleanPath(settings.resolvePath(settings.loadString("logpath", settings.logPath)));
        if (settings.logPath.length() > 0) {
            settings.ensureDir(settings.logPath);
        }

        // Any Throwable from logging, platform or port setup skips the rest of this block and is
        // logged with code 1; initialisation then continues with the language step.
        try {
            PhoneEngine.canOpenLogView = settings.parseBool(settings.loadString("canopenlogview", ""), PhoneEngine.canOpenLogView);

            PhoneEngine.maxLogLevel = settings.loadInt("maxloglevel", PhoneEngine.maxLogLevel);

            PhoneEngine.minLogLevel = settings.loadInt("minloglevel", PhoneEngine.minLogLevel);

            settings.logLevel = settings.loadInt("loglevel", settings.logLevel);

            PhoneEngine.useLoggerThread = settings.loadInt("useloggerthread", PhoneEngine.useLoggerThread);

            settings.logPolling = settings.loadInt("logpolling", settings.logPolling);

            // Applied only after all log keys are read. It is applied again after provisioning is
            // loaded.
            settings.applyLogSettings();
            PhoneEngine.extClockDiff = settings.loadByte("extclockdiff", PhoneEngine.extClockDiff);
            PhoneEngine.fromExe = settings.loadBool("fromexe", PhoneEngine.fromExe);
            // An empty platform leaves all mode flags untouched. Non-empty values are lowercased
            // with the default locale and trimmed before matching.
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

                // These names also set linuxService, which sends them to the first branch of the
                // port selection below.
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
                settings.connectPort = 18622;
                settings.connectPortAlt = 18622;
                settings.apiConnectPort = 18621;
                quariVia.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneEngine.toStr(settings.apiConnectPort));
                settings.sdkStartOffset = 0;
            } else if (PhoneEngine.serviceMode) {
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

            // Thresholds: above 9 enables JSSE and HTTP wire debugging, and above 7 turns on
            // verbose logging. Below 2 disables file logging, above 4 enables it, and 2 to 4
            // leaves it as it was.
            if (settings.logLevel > 9) {
                PhoneEngine.setSystemProperty("javax.net.debug", "all");
                PhoneEngine.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }

            if (settings.logLevel > 7) {
                PhoneEngine.verboseLogging = true;
            }

            if (settings.logLevel < 2) {
                settings.canLogToFile = false;
            } else if (settings.logLevel > 4) {
                settings.canLogToFile = true;
            }


            quariVia.generatedhkeys = PhoneEngine.parseIntOr(settings.loadString("generatedhkeys", ""), 0);
            // An explicit canlogtofile key overrides the value derived from loglevel, so it must
            // be read after that.
            settings.canLogToFile = settings.parseBool(settings.loadString("canlogtofile", ""), settings.canLogToFile);
            // The log window is built only when verbosity is above 2 and the log view is allowed.
            // Otherwise the button is hidden.
            if (settings.logVerbosity > 2) {
                if (PhoneEngine.canOpenLogView) {
                    quariVia.jButton16.setVisible(true);
                    quariVia.logframe = new LogFrame();
                    quariVia.logframe.setLocationRelativeTo(quariVia);
                    quariVia.logframe.setTitle(settings.translate("Logs"));
                    quariVia.logframe.pack();
                    // setSize after pack replaces the packed size; the frame starts hidden.
                    quariVia.logframe.setSize(640, 480);
                    quariVia.logframe.setVisible(false);
                } else {
                    quariVia.jButton16.setVisible(false);
                }
            } else {
                quariVia.jButton16.setVisible(false);
            }
            quariVia.LogEnvironment();
        } catch (Throwable t) {
            settings.logException(1, "phone.wp.logframe", t);
        }

        try {
            settings.setLocale(settings.loadString("locale", ""));
            settings.setLanguage(settings.loadString("language", ""));
            // With neither a positive ID nor a name, the language ID is forced to -1.
            if ((PhoneEngine.languageId < 1) && (PhoneEngine.languageName.length() < 1)) {
                PhoneEngine.languageId = -1;
            }
        } catch (Throwable t) {
            settings.logException(2, "phone.lang", t);
        }

        // This is only a diagnostic warning, so any failure while checking it is ignored.
        try {
            if (quariVia.mainthread != null) {
                quariVia.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
            }
        } catch (Throwable t) {
        }

        settings.autoCfgSave = settings.loadInt("autocfgsave", settings.autoCfgSave);
        quariVia.PutToDebugLog(3, "EVENT," + PhoneEngine.logPrefix + " init (from  " + PhoneEngine.toStr(quariVia.sipstackstartfrom) + " loglevel is " + PhoneEngine.toStr(settings.logLevel) + ")");

        // The first non-empty of serveraddress_orig (defaulting to serverAddressDefault),
        // serveraddress_user and serveraddress wins. If all are empty, the server field is left
        // unchanged.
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
        settings.upperServerAddress = settings.loadString("upperserveraddress", settings.upperServerAddress).toLowerCase(PhoneEngine.defaultLocale).trim();

        // The upperserver key, read second, wins over upperserveraddress.
        settings.upperServerAddress = settings.loadString("upperserver", settings.upperServerAddress).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerDomain = settings.loadString("upperserverdomain", PhoneEngine.upperServerDomain).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerIp = settings.loadString("upperserverip", PhoneEngine.upperServerIp).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperProxy = settings.loadString("upperproxy", PhoneEngine.upperProxy).toLowerCase(PhoneEngine.defaultLocale).trim();
        PhoneEngine.upperServerTransport = settings.loadInt("upperservertransport", PhoneEngine.upperServerTransport);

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
        settings.favLocalIp = settings.loadString("fawlocalip", settings.favLocalIp).trim();
        // The favlocalip key, read second, wins over fawlocalip.
        settings.favLocalIp = settings.loadString("favlocalip", settings.favLocalIp).trim();
        settings.localSdpIp = settings.loadString("localsdpip", settings.localSdpIp);
        settings.localSdpPort = settings.loadInt("localsdpport", settings.localSdpPort);
        settings.localIp = settings.loadString("localip", settings.localIp).trim();
        settings.applyLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.loadInt("bindtolocalip", settings.bindToLocalIp);
        settings.bindIp = settings.loadString("bindip", settings.bindIp);
        settings.handleSipAlg = settings.loadInt("handlesipalg", settings.handleSipAlg);

        // JVM properties are applied first so that the explicit keys loaded below can still
        // override them.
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
        // The hasipv6 key, read second, wins over enableipv6.
        settings.enableIpv6 = settings.loadBool("hasipv6", settings.enableIpv6);
        settings.hasIpv4 = settings.loadBool("hasipv4", settings.hasIpv4);
        settings.preferIpv = settings.loadInt("preferipv", settings.preferIpv);
        settings.listenOnIpv6 = settings.loadBool("listenonipv6", settings.listenOnIpv6);
        settings.ipvDualStack = settings.loadBool("ipvdualstack", settings.ipvDualStack);
        settings.cropIpv6ScopeId = settings.loadBool("cropipv6scopeid", settings.cropIpv6ScopeId);
        // These are reset on every init, before applyIpSettings derives them from the raw string
        // values.
        settings.ipv6Disabled = false;
        settings.ipv4Disabled = false;
        settings.ipvMode = 2;

        // The inet default is the name of the already loaded value, so a missing key keeps it. The
        // other keys default to empty.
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

        // Normalised to 3 or 0: 3 when the mode is above 3, above 1 with ftp_addr set, or above 0
        // with ftp_autoprovisioning set. For example, mode 2 with only ftp_autoprovisioning set
        // gives 3, and mode 2 with neither set gives 0.
        if ((settings.autoProvisioningMode <= 3) && ((settings.autoProvisioningMode <= 1) || (settings.ftpAddr.length() <= 0)) && ((settings.autoProvisioningMode <= 0) || (settings.ftpAutoProvisioning.length() <= 0))) {
            settings.autoProvisioningMode = 0;
        } else {
            settings.autoProvisioningMode = 3;
        }
        // Normalised to 4 when the mode is above 4, above 2 with ftp_addr set, or above 1 with
        // ftp_contacts set. Otherwise the value is capped at 1, so 3 with both addresses empty
        // becomes 1, while 0 and negative values stay as they are.
        if ((settings.loadContactsMode <= 4) && ((settings.loadContactsMode <= 2) || (settings.ftpAddr.length() <= 0)) && ((settings.loadContactsMode <= 1) || (settings.ftpContacts.length() <= 0))) {
            if (settings.loadContactsMode > 1) {
                settings.loadContactsMode = 1;
            }
        } else {
            settings.loadContactsMode = 4;
        }
        settings.applyLogSettings();

        quariVia.LoadSettings();

        settings.ed137 = settings.loadInt("ed137", settings.ed137);
        settings.applyEd137();

        settings.maxForwards = settings.loadInt("maxforwards", settings.maxForwards);

        settings.defaultPtt = settings.loadInt("defptt", settings.defaultPtt);
        settings.processMutedRtp = settings.loadInt("processmutedrtp", settings.processMutedRtp);
        settings.pttId = settings.loadInt("pttid", settings.pttId);
        settings.disconEd137RtpTimeout = settings.loadInt("disconed137rtptimeout", settings.disconEd137RtpTimeout);

        settings.resetOnVersionChange = settings.loadInt("resetsettingsonversionchange", settings.resetOnVersionChange);
        // Reset happens only when this option is above 1, the loaded file version differs from the
        // expected one, and it lies in 10..100.
        if (settings.resetOnVersionChange > 1) {
            if (quariVia.loadedcfgfileversion != settings.expectedCfgVersion) {
                if ((quariVia.loadedcfgfileversion >= 10) && (quariVia.loadedcfgfileversion <= 100)) {
                    settings.resetToDefaults(false, 21);
                }
            }
        }

        // Files older than version 10 are migrated unless migration has already been done.
        if ((quariVia.loadedcfgfileversion < 10) && (!PhoneEngine.migrated)) {
            settings.migrateOldConfig();
        }
        try {
            // The counter grows on every init. Every 101st call (101, 202, ...) or more than 30
            // failures clears all subscription state and stops an active manager. An exception
            // here also skips jbInit below.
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

            quariVia.jbInit();
        } catch (Throwable t) {
            settings.logException(1, "jbinit", t);
        }
    }
}
