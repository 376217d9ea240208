package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies configured parameters onto a PhoneEngine instance, the PhoneEngine static fields and the
 * QuariVia controls. Most reads pass the current value as the default, so an absent key leaves the
 * field as it was.
 */
public class SettingsApplier {

	QuariVia quariVia = null;
	PhoneEngine settings = null;

/**
 * Loads every option in a fixed order. When one value is read under several key aliases, the alias
 * read last wins if both are present. The separate try blocks keep a failure in one group from
 * skipping the others. From line 200 to the end there is a single try block, so an exception
 * anywhere in it skips every later setting and is logged as "init 0".
 */
private void loadSettings() {
		// Above log level 4, debug buttons are shown and label7 is hidden. Line 24 only sets text,
		// so label7 stays hidden.
		if (settings.logLevel > 4) {
			settings.debugControls = true;
			quariVia.jButton29.setEnabled(true);
			quariVia.jButton29.setVisible(true);
			quariVia.jButton16.setVisible(true);
			quariVia.label7.setVisible(false);
		}

		try {

			// Label handling only applies below display mode 3. An empty label text hides label7.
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
			if (settings != null && settings.compactByDefault) {
				// Boolean.valueOf yields true only for "true" in any case. Anything else,
				// including "1", is false.
				quariVia.iscompact = Boolean.valueOf(settings.getString("compact","true")).booleanValue();
			}
			else {
				quariVia.iscompact = Boolean.valueOf(settings.getString("compact","false")).booleanValue();
			}
			// Auto-call follows compact mode unless automatic actions are disabled.
			quariVia.auto_call = quariVia.iscompact;
			if (PhoneEngine.autoActionsDisabled) {
				quariVia.auto_call = false;
			}
		} catch (Throwable t) {
		}

		//serveraddress;
		try {
			// Uses preconfigServerAddress as held before line 280 reads "preconfig_serveraddress".
			PhoneEngine.serverAddress = settings.getString("serveraddress", PhoneEngine.preconfigServerAddress).trim();

			settings.displaySipUsername = settings.getBoolean("displaysipusername",settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname",settings.displayDisplayName);
			settings.fastEncrypt = settings.getBoolean("fastencrypt",settings.fastEncrypt);
			PhoneEngine.fastEncryptKey = settings.getString("fastencryptkey",PhoneEngine.fastEncryptKey);
			// Derived from the key read just above, so the two lines must stay in this order.
			settings.fastEncryptKeyData = PhoneEngine.deriveFastEncryptKey(PhoneEngine.fastEncryptKey);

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

			// Register rules. The parseBoolean result first sets both flags to 1 (kept if already
			// higher) or to 0. Then "false" or "0" clears them and mustConnect. "true" or "2"
			// raises them to at least 1, and "2" also sets mustConnect. Any other text, including
			// empty, falls through to credential detection.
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
				// Username search order, where the first non-empty value wins: the GUI username
				// field, the GUI auth username field, then the stored keys in the order below.
				// "user" and "usr" are taken without decodeValue.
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
				// Password search order: "password" (default settings.password), "sippassword",
				// "pwd", the next key, then "md5". The "md5" value lands in pwd raw; it is not
				// copied into authMd5.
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

				// With automatic actions disabled, register levels below 2 are cleared and levels
				// of 2 or more survive.
				if (PhoneEngine.autoActionsDisabled) {
					if (quariVia.auto_register < 2) {
						quariVia.auto_register = 0;
					}
					if (settings.autoRegister < 2) {
						settings.autoRegister = 0;
					}
				}
				else {
					// The MD5 credential is checked first. The placeholder pair "USERNAME" and
					// "MD5AUTH" counts as not configured.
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
						// No usable credentials: clear registration unless it is already 2 or
						// above.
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

			// Only "true", in any case, enables these. Every other value disables them.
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
			// Defaults first, then "filters", "numpxrewrite" and "numrewriterules". Each present
			// key replaces the previous result.
			settings.numberRewriteRules = settings.getDefaultRewriteRules();
			settings.numberRewriteRules = settings.getString("filters",settings.numberRewriteRules).trim();

			settings.numberRewriteRules = settings.getString("numpxrewrite",settings.numberRewriteRules).trim();
			settings.numberRewriteRules = settings.getString("numrewriterules",settings.numberRewriteRules).trim();
			settings.numberRewriteRulesAdv = settings.getString("numrewriterulesadv",settings.numberRewriteRulesAdv).trim();

			// Logged only at level 5 or above and only when some rule text is non-empty.
			if (settings.logLevel >= 5 && (settings.numberRewriteRules.length() > 0 || settings.numberRewriteRulesAdv.length() > 0)) {
				quariVia.PutToDebugLog(5,"EVENT, number rewrite rules: "+settings.numberRewriteRules+" / "+settings.numberRewriteRulesAdv);
			}
			settings.blacklist = settings.getString("blacklist",settings.blacklist).trim();

			settings.mediaEncExt = settings.getString("mediaenchext",settings.mediaEncExt).trim();

			PhoneEngine.brandId = settings.getInt("brandid",PhoneEngine.brandId);

			// Must follow the brandid read, since it applies the value just loaded.
			settings.applyBrandId();

			// Values of 3 or more are kept regardless of configuration. After the read, -1 becomes
			// 1.
			if (PhoneEngine.enablePresence < 3) {
				PhoneEngine.enablePresence = settings.getInt("enablepresence",PhoneEngine.enablePresence);
			}
			if (PhoneEngine.enablePresence == -1) {
				PhoneEngine.enablePresence = 1;
			}

			settings.enablePresenceSip = settings.getInt("enablepresencesip",settings.enablePresenceSip);
			if (PhoneEngine.enablePresence == 1 || PhoneEngine.enablePresence == -1) {
				// With presence at 1, a key suffixed by a derived value can override the plain
				// enablepresencesip.
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"+settings.toPresenceKeySuffix(settings.getParameterById(75149)),settings.enablePresenceSip);
			}

			// As with presence, 3 or more locks the value against configuration.
			if (PhoneEngine.enableBlf < 3) {
				PhoneEngine.enableBlf = settings.getInt("enableblf",PhoneEngine.enableBlf);
			}

			String systemUsername = settings.getString("systemusername","").trim();
			// Placeholder "USERNAME", empty or unchanged values are not stored or saved.
			if (systemUsername.length() > 0 && !PhoneEngine.systemUsername.equals(systemUsername) && !systemUsername.equals("USERNAME")) {
				PhoneEngine.systemUsername = systemUsername;
				settings.saveString("systemusername",PhoneEngine.systemUsername);
			}

			settings.jobTime = settings.getString("jtime",settings.jobTime);

			// Both default to -1 on every load rather than to their current values. A job is
			// scheduled only when jmin is 0 or more, even if jhour stays -1.
			settings.jobHour = settings.getInt("jhour",-1);
			settings.jobMinute = settings.getInt("jmin",-1);

			if (settings.jobMinute >= 0) {
				settings.scheduleJob();
			}

			PhoneEngine.packageName = settings.getString("packagename",PhoneEngine.packageName).trim();
			PhoneEngine.fcmClientId = settings.getString("fcmclientid",PhoneEngine.fcmClientId).trim();
			PhoneEngine.fcmGateway = settings.getString("fcmgateway",PhoneEngine.fcmGateway).trim();

			// Read only while the field still holds the -5 sentinel.
			if (PhoneEngine.lastHasFcm == -5) {
				PhoneEngine.lastHasFcm = settings.getInt("lasthasfcm",PhoneEngine.lastHasFcm);
			}

			// Applied only when forced or when push has not been initialized yet.
			if (settings.forcePushConfig || settings.pushInitialized == false) {
				settings.setPushNotifications(settings.getInt("pushnotifications",PhoneEngine.pushNotifications), 7);
			}

			PhoneEngine.brandName = settings.getString("brandnamestr",PhoneEngine.brandName).trim();
			// "brandname" overrides "brandnamestr".
			PhoneEngine.brandName = settings.getString("brandname",PhoneEngine.brandName).trim();
			PhoneEngine.licenseId = settings.getString("licenseid",PhoneEngine.licenseId).trim();

			PhoneEngine.tunnelServerAddress = settings.getString("tunnelserveraddress",PhoneEngine.tunnelServerAddress).trim();

			PhoneEngine.preconfigServerAddress = settings.getString("preconfig_serveraddress",PhoneEngine.preconfigServerAddress).trim();

			settings.opusExt = settings.getString("opusext",settings.opusExt).trim();

			settings.dropDuplicatePackets = settings.getInt("dropduplicatepackets",settings.dropDuplicatePackets);

			String lastPresence = settings.getString("lastpresence",settings.lastPresence);
			// An empty stored presence leaves the previous one. Invisibility is timed from this
			// load, not from when it was first set.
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
			int allOPUSPayload = settings.getInt("opusallpayload",0);
			// A positive shared payload replaces all four OPUS payload types.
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
			// Ensures a trailing colon; for example, "sips" becomes "sips:". An empty value stays
			// empty.
			if (PhoneEngine.sipProto.length() > 0 && PhoneEngine.sipProto.charAt(PhoneEngine.sipProto.length()-1) != ':') {
				PhoneEngine.sipProto = PhoneEngine.sipProto+":";
			}
			// The IMS flag and applyIms3gpp are only touched when a key is present. "ims3gpp"
			// overrides "ims3gp". The ims3gpp_* sub-options are read either way.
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

			// SMS over IMS lifts a negative composing flag and offline chat to 0. This is placed
			// before their own keys (lines 362 and 1683), so explicit values still win.
			if(PhoneEngine.ims3gppSms > 0) {
				if (PhoneEngine.sendChatIsComposing < 0) {
					PhoneEngine.sendChatIsComposing = 0;
				}
				if (PhoneEngine.offlineChat < 0) {
					PhoneEngine.offlineChat = 0;
				}
			}

			PhoneEngine.sendChatIsComposing = settings.getInt("sendchatiscomposing",PhoneEngine.sendChatIsComposing);
			PhoneEngine.enable3pcc= settings.getInt("3pcc",PhoneEngine.enable3pcc);
			PhoneEngine.enable3pcc= settings.getInt("enable_3pcc",PhoneEngine.enable3pcc);

			// 3PCC above level 1 needs licenseLevel 40 or more; otherwise it is capped at 1.
			if (PhoneEngine.enable3pcc > 1 && PhoneEngine.licenseLevel < 40) {
				PhoneEngine.enable3pcc = 1;
				quariVia.PutToDebugLog(3,"WARNING, 3PCC is not available with this license");
			}

			settings.tlsVersion = settings.getString("tlsversion",settings.tlsVersion).trim();

			// Transport resolution. "itransport" is read, then "transport" overrides it.
			// configuredTransport keeps that raw value, even if negative. A negative value falls
			// back to presetTransport, then to the current transport, then to 0 (UDP). Example:
			// transport absent, preset -1, current 1 gives 1.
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
			// TLS (2) requires licenseLevel 40 or more; below that, the numeric value is lowered
			// to TCP (1).
			if (settings.transport == 2 && PhoneEngine.licenseLevel < 40) {
				settings.transport = 1;
				quariVia.PutToDebugLog(3,"WARNING, TLS is not available with this license");
			}
		 // The textual form maps udp to 0, tcp to 1 and tls to 2, case-insensitively, and sets
		 // both the active and the configured transport.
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

		 // "mediaencryption" overrides "mediaenc". initialMediaEncryption keeps the value as
		 // loaded.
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

		 // 1 is resolved immediately: 0 when a server preset exists, otherwise 2. After this the
		 // value is never 1.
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

		 // Only ever set to 1 here, on a case-insensitive match; a mismatch does not reset it.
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

		 // Fallback is used only when no direct address was configured. It must run before the
		 // server-type check at line 480.
		 if(PhoneEngine.directServerAddress.length() < 1) {
			 PhoneEngine.directServerAddress = settings.getString("serveraddressfirst","").trim();
		 }


		 settings.audioDeviceIn = settings.getString("audiodevicein",settings.audioDeviceIn).trim();
		 settings.audioDeviceOut = settings.getString("audiodeviceout",settings.audioDeviceOut).trim();
		 settings.audioDeviceRing = settings.getString("audiodevicering",settings.audioDeviceRing).trim();

		 settings.profileStatusText = settings.getString("profilestatustext",settings.profileStatusText).trim();

		 settings.changeCodecForConf = settings.getInt("changecodecforconf",settings.changeCodecForConf);
		 settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",settings.allowRuntimeCodecChange);

		 // Server types 3, 4 and 5 with no direct address switch connectMode to 2 and turn STUN
		 // off, unless useStun is 5 or more. This has to follow line 466, which may fill
		 // directServerAddress. The usestun keys below are read afterwards and can switch STUN
		 // back on.
		 if ((settings.getServerType() == 3 || settings.getServerType() == 4 || settings.getServerType() == 5) && PhoneEngine.directServerAddress.length() < 1) {
			 settings.connectMode = 2;
			 if (PhoneEngine.useStun < 5) {
				 PhoneEngine.useStun = 0;
			 }
		 }

		 settings.useRport = settings.getInt("userport",settings.useRport);
		 settings.useRport = settings.getInt("use_rport",settings.useRport);
		 PhoneEngine.useStun = settings.getInt("usestun",PhoneEngine.useStun);
		 PhoneEngine.useStun = settings.getInt("use_stun",PhoneEngine.useStun);

		 PhoneEngine.useStun = settings.getInt("use_fast_stun",PhoneEngine.useStun);
		 PhoneEngine.useStun = settings.getInt("fast_stun",PhoneEngine.useStun);

		 // Values above 5 fold back to 2. For example, 7 becomes 2, while 5 is kept.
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

		 PhoneEngine.rtpStun = settings.getInt("rtpstun",PhoneEngine.rtpStun);
		 PhoneEngine.rtpStun = settings.getInt("use_rtpstun",PhoneEngine.rtpStun);
		 if (PhoneEngine.rtpStun == 0 && PhoneEngine.p2pRtp < 2) {
		 }

		 // Only the value 1 triggers the LAN and same-subnet checks, which resolve a host name
		 // here. Either match turns RTP STUN to -1.
		 if (PhoneEngine.rtpStun == 1) {
			 String serverAddr =  settings.getParameterById(45562);
			 boolean toVPNSvr = settings.isLanAddress(serverAddr);
			 if (toVPNSvr) {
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

		 PhoneEngine.p2pSignaling = settings.getInt("p2psignaling",PhoneEngine.p2pSignaling);
		 // p2prtp, fast_ice and use_fast_ice are read in turn; the last present one wins.
		 PhoneEngine.p2pRtp = settings.getInt("p2prtp",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtp = settings.getInt("fast_ice",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtp = settings.getInt("use_fast_ice",PhoneEngine.p2pRtp);
		 PhoneEngine.p2pRtpEncrypt = settings.getInt("p2prtpencryt",PhoneEngine.p2pRtpEncrypt);
		 if (PhoneEngine.p2pRtp < 1) {
			 settings.log(5,"EVENT, not using p2prtp");
		 }

		 settings.aqTest = settings.getInt("aqtest",settings.aqTest);
		 // aqtest above 0 zeroes p2pRtp and useStun after all their keys are read, so it overrides
		 // them.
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

		  settings.detectLanPeers = settings.getInt("detectlanpeers",settings.disableWbForPstn);

		  settings.disableWbOnMac = settings.getInt("disablewbonmac",settings.disableWbOnMac);
		  settings.releaseAfterWidebandCheck = settings.getBoolean("releaseafterwidebandcheck",settings.releaseAfterWidebandCheck);
		  settings.reopenWithDifferentSampleRate = settings.getInt("reopenwithdifferentsamplerate",settings.reopenWithDifferentSampleRate);

		  settings.callRetryOnReject = settings.getInt("callretryonreject",settings.callRetryOnReject);

		  settings.canLoadG729 = settings.getInt("canloadg729",settings.canLoadG729);
		  settings.canLoadGsm = settings.getInt("canloadgsm",settings.canLoadGsm);

		  PhoneEngine.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec",PhoneEngine.alwaysAllowLowCodec);
		 // Mode 1 is reset to 0 as soon as any listed codec key is present, whatever its value.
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

  		 // The default 2 leaves allowRecall alone. 0 caps it at 1, and 1 raises it to at least 3.
  		 // The "allowrecall" key read next overrides either.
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
		 // Out-of-range sizes reset to 3. For example, 9 or -1 becomes 3, while 0..6 is kept.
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

		 // Streaming options are read only with streamingLevel 1 or more. Otherwise giving a
		 // target only logs a warning.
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

		 // Extra accounts need licenseLevel above 30.
		 if (PhoneEngine.licenseLevel > 30) {
			 settings.extraRegisterAccounts = settings.getString("extraregisteraccounts",settings.extraRegisterAccounts);
			 settings.oldFcmAccounts = settings.getString("oldfcmaccounts", settings.oldFcmAccounts);
		 }
		 settings.acceptSrvExpire = settings.getInt("acceptsrvexpire",settings.acceptSrvExpire);

		 settings.registerInterval = settings.getLong("registerinterval",settings.registerInterval);

		 settings.actualRegisterExpiresVal = settings.getLong("actualregisterexpires_val",settings.actualRegisterExpiresVal);
		 // Parsed only when present, with 2.0 as the fallback passed to parseFloat.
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
		   // Only 0 and 1 map to a focusAudio mode (1 and 2). Other values leave focusAudio, and
		   // the "focusaudio" key at line 1056 overrides both.
		   if (PhoneEngine.useCommDevice == 0) {
			   settings.focusAudio = 1;
		   }
		   else
		   if (PhoneEngine.useCommDevice == 1) {
			   settings.focusAudio = 2;
		   }

		   // A negative value means underived. Precedence is blocked, then allowed (which includes
		   // autoActionsDisabled), then fallback. If none matches, the value stays negative. The
		   // "disablesamecall" key read next always wins.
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
		  // Recording needs licenseLevel 30 or more and voiceRecordLicense 1 or more. Otherwise it
		  // is forced off with a warning.
		  if (settings.voiceRecording > 0 && (PhoneEngine.licenseLevel < 30 || PhoneEngine.voiceRecordLicense < 1)) {
			  settings.voiceRecording = 0;
			  quariVia.PutToDebugLog(2,"WARNING,voice record not available with this license");
		  }

		// When the key is given, a changed value is persisted as lastepvoicerecording. When it is
		// absent, the stored value is restored and is only replaced if it is below 1 and differs.
		// The Android override at line 902 runs later and is not persisted.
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
		  if(voiceRecordingUpload.length() > 0) {
			  settings.setVoiceRecUpload(voiceRecordingUpload);
		  }

		  settings.voiceRecFormat = settings.getInt("voicerecformat",settings.voiceRecFormat);

		  settings.syncVoiceRec = settings.getInt("syncvoicerec",settings.syncVoiceRec);
		  settings.maxVoiceRecDiff = settings.getInt("maxvoicerecdiff",settings.maxVoiceRecDiff);
		  // Synchronised recording requires enableAudioStreams 3 or more, checked after both keys
		  // are read.
		  if (settings.enableAudioStreams < 3) {
			  settings.syncVoiceRec = 0;
		  }

		  settings.voiceRecordingBuff = settings.getInt("voicerecordingbuff",settings.voiceRecordingBuff);
		  settings.voiceRecFilename = settings.getInt("voicerecfilename",settings.voiceRecFilename);
		  settings.voiceRecordingUploadSec = settings.getInt("voicerecordinguploadsec",settings.voiceRecordingUploadSec);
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
		  settings.networkChecksDomain = settings.getString("networkchecksdomain",settings.networkChecksDomain);
		  settings.checkSubscriptionState = settings.getInt("checksubscriptionstate",settings.checkSubscriptionState);
		  settings.ackForAuthRequest = settings.getInt("ackforauthrequest",settings.ackForAuthRequest);
		  settings.timer = settings.getLong("timer",settings.timer);
		  // Non-positive timer values become 10.
		  if (settings.timer < 1) {
			  settings.timer = 10;
		  }
		  settings.timer2= settings.getLong("timer2",settings.timer2);
		  // timer2 outside 1..1000 becomes 10. Any other accepted value sets idleTimeout to
		  // timer2*12000; for example, 20 gives 240000. The result is a long, so 1000 gives
		  // 12000000 without overflow. "idletimeut" at line 1213 can still override it.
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

		  PhoneEngine.sipCharset = settings.getString("charset",PhoneEngine.sipCharset);
		  PhoneEngine.sipCharset = settings.getString("charset_sip",PhoneEngine.sipCharset);
		  PhoneEngine.bytesCharset = settings.getString("charset_bytes",PhoneEngine.bytesCharset);
		  PhoneEngine.mediaCharset = settings.getString("charset_media",PhoneEngine.mediaCharset);

		  // An unsupported name is replaced with UTF-8, or with ISO-8859-1 if the name was UTF-8
		  // itself. If the replacement is also unsupported, the field becomes empty. An illegal
		  // name makes Charset.isSupported throw; that is caught and logged, and the value is left
		  // unchanged.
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

		  // Same validation and fallback as for the SIP charset.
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

		  // Applied after the read, so configuration cannot enable voicemail below licence level
		  // 30.
		  if (PhoneEngine.licenseLevel < 30) {
			  settings.voicemail = 0;
		  }
		  PhoneEngine.voicemailNumber = settings.getString("voicemailnum",PhoneEngine.voicemailNumber);

		  // Overrides the mustConnect value set by the register handling above.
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
		  // checkMicrophone 2 implies recording through the audio device, and -1 implies not.
		  // Other values leave the flag.
		  if (settings.checkMicrophone == 2) {
			  settings.recordWithAudioDevice = true;
		  }
		  else
		  if (settings.checkMicrophone == -1) {
			  settings.recordWithAudioDevice = false;
		  }

		  // The key may hold a boolean or -1..2. The boolean form keeps checkMicrophone consistent
		  // with the flag. The numeric form sets both fields, with -1 meaning no device recording
		  // and check mode 0.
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
		  // Turning SIP keep-alive off zeroes the interval read just above.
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
		  // A call timeout below 1 means an 18-hour cap: 18*60*60*1000 = 64800000 ms, which fits
		  // in an int.
		  if (settings.callTimeout < 1) {
			  settings.maxCallDuration = 18*60*60*1000;
		  }
		  else {
			  settings.maxCallDuration = settings.callTimeout;
		  }
		  settings.idleTimeout = settings.getLong("idletimeut",settings.idleTimeout);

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

		  // Shows a modal dialog with no parent on every load while the key is set. This thread
		  // waits until it is dismissed.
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
		 // vadStat 1 on a link with latency above 1500 becomes 2. A vadStat above 1 then forces
		 // vad to 4 unless vad is 1 or already 4 or more. The "alwaysvad" and "vad" keys below
		 // still override this.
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

		  // aec2 defaults to 1. Below 1 sets aecFast to 0. Above 1 sets aecFast to 2, and above 2
		  // also sets aecVolume to 2. Exactly 1 raises aecFast to 2 only when aec is above 2.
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
		  // Fast AEC mode 1 with AEC on falls back to mode 2 when native audio is unavailable.
		  if (settings.aecFast == 1 && settings.aec > 0 ) {
			  if (settings.isNativeAudioAvailable() == false) {
				  settings.aecFast = 2;
			  }
		  }

		  // Explicit aec_fast and aec_volume override the derivation above. Mode 1 is then dropped
		  // to 0 if AEC itself is off.
		  settings.aecFast = settings.getInt("aec_fast",settings.aecFast);
		  settings.aecVolume = settings.getInt("aec_volume",settings.aecVolume);
		  if (settings.aec < 1 && settings.aecFast == 1) {
			  settings.aecFast = 0;
		  }

		  settings.denoise = settings.getInt("denoise",settings.denoise);
		  settings.silenceSuppress = settings.getInt("silencesupress",settings.silenceSuppress);

		  // -1 means automatic. It resolves to 0, or to 1 on a network with latency above 1000 and
		  // speed class below 1, unless silenceSuppressForce is 0. That check uses the force value
		  // held before line 1319 reads its key.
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
		  // A force value of 0 or 1 overrides whatever silenceSuppress became. Other values leave
		  // it.
		  if (settings.silenceSuppressForce == 0) {
			  settings.silenceSuppress = 0;
		  }
		  else
		  if (settings.silenceSuppressForce == 1) {
			  settings.silenceSuppress = 1;
		  }


		  // Latency above 2000 raises the quality level to at least 3.
		  if(PhoneEngine.qualityLevel < 3) {
			  if (settings.getNetworkLatency() > 2000) {
				  PhoneEngine.qualityLevel = 3;
			  }
		  }
		  settings.agc = settings.getInt("agc",settings.agc);

		 settings.denoise = settings.getInt("denoise",settings.denoise);
		  // Defaults to the plain silenceSuppress value, not to the current silenceSuppressFast.
		  settings.silenceSuppressFast = settings.getInt("silencesupress_fast",settings.silenceSuppress);
		  settings.agc = settings.getInt("agc",settings.agc);
		  settings.agcFast = settings.getInt("agc_fast",settings.agcFast);

 		  // Below AEC level 3 without native audio, aec, denoise, silenceSuppress and agc are all
 		  // zeroed. This runs after their keys are read, so configuration cannot keep them on in
 		  // that case.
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
 		 // "false" hides volume controls. "true" only raises a value below 1 to 1.
 		 String displayVolumeControls = settings.getString("displayvolumecontrols","");
 		 if (displayVolumeControls.equalsIgnoreCase("false")) {
 			 settings.hasVolume = 0;
 		 }
 		 else
 		 if(displayVolumeControls.equalsIgnoreCase("true") && settings.hasVolume < 1) {
 			 settings.hasVolume = 1;
 		 }

 		 // -2 marks an absent key. "textmessaging" with any value of -1 or more wins. Otherwise
 		 // the older "haschat" is mapped 0→0, 1→3, 2→5, 3→6, 4→-1, and other values are ignored.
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
 		// The series is applied only for values above 1.
 		if (PhoneEngine.encryptionSeries > 1) {
 			settings.applyEncryptionSeries();
 		}

 		settings.aecRecBuffCount = settings.getInt("aecrecbuffcount",settings.aecRecBuffCount);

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
  		// A value of 0 hides jCheckBox1.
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
  		// The legacy autoaccept key counts only when enableautoaccept is absent: true gives 3,
  		// anything else 1.
  		if (settings.getString("autoaccept","").length() > 0 && settings.getString("enableautoaccept","").length() < 1) {
  			if (settings.getBoolean("autoaccept",false)) {
  				settings.enableAutoAccept = 3;
  			}
  			else {
  				settings.enableAutoAccept = 1;
  			}
  		}
  		settings.autoAcceptDelay = settings.getInt("autoacceptdelay",settings.autoAcceptDelay);
  		// Lower-cased with PhoneEngine.locale. "autoacceptheader" overrides "autoacceptsipheader".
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

 		 // Only applied when the key is present. 3 means automatic: latency below 770 behaves like
 		 // 0. Only 0 enables rejectOnBusy. The "rejectonbusy" key at line 1511 is read later and
 		 // overrides this.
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
 		 // -1 means no preset. 0 and 1 clear all forwarding; 1 also auto-answers with
 		 // enableAutoAccept 3. 2 forwards always; 3 sets the forward target; 4 and 5 set
 		 // autoIgnore to 1 or 2. Values above 5 change nothing.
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
 				 // The always-forward target is filled from the first non-empty of: on-busy,
 				 // target, on-no-answer.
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
 	 			 // The target is filled from the first non-empty of: always, on-busy.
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

		 // A countdown across loads: each load while the value is above 0 decrements it and saves
		 // it. For example, 3 is saved as 2.
		 PhoneEngine.xDidChange = settings.getInt("xdidchange",PhoneEngine.xDidChange);
		 if (PhoneEngine.xDidChange > 0) {
			 PhoneEngine.xDidChange --;
			 settings.saveInt("xdidchange", PhoneEngine.xDidChange);
		 }

 		settings.recAudioBuffers = settings.getInt("recaudiobuffers",settings.recAudioBuffers);
 		settings.recAudioMode = settings.getInt("recaudiomode",settings.recAudioMode);

 		settings.polling = settings.getInt("polling",settings.polling);
 		settings.polling = settings.getInt("jsscriptpoll",settings.polling);
 		// Records the value after both polling aliases have been read.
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
 		// -2 marks an absent key. -1 sets callReceiver to -1. 0 sets it to 1 unless it is already
 		// 0. 1 sets it to 2. Other values are ignored.
 		int backgroundcals = settings.getInt("backgroundcalls",-2);
 		switch(backgroundcals) {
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

 		// The same key is read both as text and as a number.
 		settings.sendEarlyDtmfText = settings.getString("sendearlydtmf",settings.sendEarlyDtmfText);
 		settings.sendEarlyDtmf = settings.getInt("sendearlydtmf",settings.sendEarlyDtmf);

 		settings.pcmaEncMode = settings.getInt("pcmaencmode",settings.pcmaEncMode);

 		settings.mediaTimeout = settings.getLong("mediatimeout",settings.mediaTimeout);
 		// With no media timeout, the notify value resets to the key or to 0, not to its current
 		// value.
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
  		 // "offlinechat" is read both as a number and as text.
  		 PhoneEngine.offlineChatText  = settings.getString("offlinechat",PhoneEngine.offlineChatText).trim();

  		  PhoneEngine.base64Chat = settings.getInt("base64chat",PhoneEngine.base64Chat);

  		  settings.useNativeAudioTurnedOffAt = settings.getInt("usenativeaudioturnedoffat",settings.useNativeAudioTurnedOffAt);

  		settings.sendEarlyAck = settings.getInt("sendearlyack",settings.sendEarlyAck);

  		// The exact lower-case "true" gives mode 5 and "false" gives mode 2. A numeric n above 0
  		// becomes n+3 (1 → 4), and 0 stays 0. Only in that numeric branch can "earlymedia"
  		// override the result.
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
			// Marks the aborted load at error level 3 before logging.
			settings.lastErrorLevel = 3;
			settings.logError(3,"init 0",t);
		}
	}
}
