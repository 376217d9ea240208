package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Applies the loaded configuration to the per-instance fields of settings and to the static fields
 * of PhoneEngine. Both quariVia and settings must be assigned before loadConfiguration runs. A
 * null in either one throws inside the try blocks, and the catch blocks silently discard it.
 */
public class SettingsApplier {
    QuariVia quariVia = null;
    PhoneEngine settings = null;

    /**
     * The work is split into four independent try blocks that each swallow every Throwable. A
     * failure stops the rest of its own block only, so everything after the failing line in that
     * block keeps its previous value, while the later blocks still run.
     */
    private void loadConfiguration() {
        try {
            quariVia.PutToDebugLog(5, "EVENT, " + settings.instanceName + " trigger txr");
            settings.triggerTxr();
            // A check result of 1 gives an error dialog and 2 gives an information dialog. Any
            // other value shows nothing. These dialogs are modal, so loading does not go on until
            // the user closes them.
            if (settings.licenseCheckResult==1) {
                if (settings.licenseUserAborted==1)
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                else
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
            } else if (settings.licenseCheckResult==2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
            }
            // The tunneling default is worked out here, before any tunneling key is read. It uses
            // currTunneledCall as it stood before this load, because the configured value is only
            // read further down. The result is 0, 1 or 2, and it is used only as the fallback for
            // "cfgusetunneling".
            int cmd = 1;
            if (settings.currTunneledCall>102 && !PhoneEngine.canTunnel())
                cmd = 0;
            else if (PhoneEngine.useTunneling>=2)
                cmd = 2;
            // Mode 1 reads the flag from configuration. The keys "encrypt", "encrypted",
            // "useencryption" and "use_encryption" are tried in that order, and the first
            // non-empty one wins. The current useEncryption is passed as the fallback to
            // parseBoolean. Modes 0 and 2 force the flag off and on. Any other mode leaves it
            // unchanged.
            if (settings.encryptionMode==1) {
                String easy_cmd = settings.getConfigString("encrypt", "");
                if (easy_cmd.length()<1)
                    easy_cmd = settings.getConfigString("encrypted", "");
                if (easy_cmd.length()<1)
                    easy_cmd = settings.getConfigString("useencryption", "");
                if (easy_cmd.length()<1)
                    easy_cmd = settings.getConfigString("use_encryption", "");
                PhoneEngine.useEncryption = settings.parseBoolean(easy_cmd.toLowerCase(PhoneEngine.locale).trim(), PhoneEngine.useEncryption);
            } else if (settings.encryptionMode==0)
                PhoneEngine.useEncryption = false;
            else if (settings.encryptionMode==2)
                PhoneEngine.useEncryption = true;
            // With encryption on and no gateway, a media transport below 5 is reset to 0. Values
            // of 5 and above are kept.
            if (PhoneEngine.useEncryption)
                if (PhoneEngine.gatewayAddress.length()<1)
                    if (PhoneEngine.mediaTransport<5)
                        PhoneEngine.mediaTransport = 0;
            // This runs after cmd has been computed, so a configured "currtunneledcall" takes
            // effect on the tunneling default only on a later run.
            settings.currTunneledCall = settings.getConfigInt("currtunneledcall", settings.currTunneledCall);
            // Precedence is "usetunneling" first, then "cfgusetunneling", then the computed cmd,
            // because each read takes the previous value as its fallback.
            PhoneEngine.useTunneling = settings.getConfigInt("cfgusetunneling", cmd);
            PhoneEngine.useTunneling = settings.getConfigInt("usetunneling", PhoneEngine.useTunneling);
            // Tunneling mode 1 is switched off only when every one of these holds: the server type
            // is not 21, or encryption is off, or no tunnel host is set; there is no gateway
            // address; and either the server field is empty or both user name fields are empty. In
            // every other case the configured mode is kept.
            if (PhoneEngine.useTunneling == 1 && (PhoneEngine.serverType!=21 || !PhoneEngine.useEncryption || settings.tunnelHost.length()<1))
                if (PhoneEngine.gatewayAddress.length() < 1 && (quariVia.GetFieldServer().length()<1 || (quariVia.GetFieldAuthusername().length()<1 && quariVia.GetFieldUsername().length() < 1))) {
                    quariVia.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    PhoneEngine.useTunneling = 0;
                }
        }
        catch (Throwable ery) {
        }
        try {
            // When the server field contains the tunnel marker, a transport below 3 becomes 7, the
            // server mode becomes 2, and the license level is raised to at least 40, but never
            // lowered. Otherwise, a transport of 7 goes back to the saved one, but only if a saved
            // value (0 or more) exists.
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
            // Transport types 3, 4 and 5 force encryptionMode to 2 and clear the media transport
            // and media encryption. encryptionMode was already consumed above, so the new mode
            // only shapes useEncryption on a later run of this method.
            if (settings.getTransportType() == 3 || settings.getTransportType() == 4 || settings.getTransportType() == 5) {
                settings.encryptionMode = 2;
                PhoneEngine.mediaTransport = 0;
                settings.mediaEncryption = 0;
            } else if (PhoneEngine.useEncryption)
                if (PhoneEngine.gatewayAddress.length() < 1) {
                    settings.mediaEncryption = 0;
                    PhoneEngine.mediaTransport = 0;
                }
            // For each pair of keys, the second read wins when both are present. Here
            // "cfgnetworkspeed" overrides "networkspeed", and "cfgcpuspeed" overrides "cpuspeed".
            settings.networkSpeed = settings.getConfigInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getConfigInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed", settings.cpuSpeed);
            settings.setQos = settings.getConfigInt("setqos", settings.setQos);
        }
        catch (Throwable ex) {
        }
        try {
            // This inner try keeps a failure in the custom header and SDP handling from skipping
            // the RTP, API, SIPREC and video settings that follow.
            try {
                settings.sipUui = settings.getConfigString("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getConfigInt("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getConfigString("lineseparator", settings.lineSeparator);
                // when not configured, fall back to the system property or the applet parameter
                String xxx = settings.getConfigString("customsipheader", "").trim();
                // A non-empty config value is merged into the existing header. The false flag used
                // here differs from the true flag used for the two SDP fields below.
                if (xxx.length()>0)
                    settings.customSipHeader = settings.mergeCustomValues(settings.customSipHeader, xxx, false);
                else {
                    if (quariVia.isStandalone)
                        xxx = System.getProperty("customsipheader", "null");
                    else
                        if (quariVia.getParameter("customsipheader") != null)
                            xxx = quariVia.getParameter("customsipheader");
                        else
                            xxx = "null";
                    // In the fallback, the text "null" in any letter case means "not set", so it
                    // never gets merged. This matters because both the system property default and
                    // the missing-parameter branch produce that text.
                    if (xxx != null)
                        if (!xxx.equalsIgnoreCase("null"))
                            settings.customSipHeader = settings.mergeCustomValues(settings.customSipHeader, xxx, false);
                }
                // This follows the same config, then system property or applet parameter, then
                // "null" rule as the SIP header, but merges with the flag set to true.
                xxx = settings.getConfigString("customsdpfield", "").trim();
                if (xxx.length()>0)
                    settings.customSdpField = settings.mergeCustomValues(settings.customSdpField, xxx, true);
                else {
                    if (quariVia.isStandalone)
                        xxx = System.getProperty("customsdpfield", "null");
                    else
                        if (quariVia.getParameter("customsdpfield") != null)
                            xxx = quariVia.getParameter("customsdpfield");
                        else
                            xxx = "null";
                    if (xxx != null)
                        if (!xxx.equalsIgnoreCase("null"))
                            settings.customSdpField = settings.mergeCustomValues(settings.customSdpField, xxx, true);
                }
                // This follows the same lookup order as customsdpfield and also merges with the
                // flag set to true.
                xxx = settings.getConfigString("customsdpmediafield", "").trim();
                if (xxx.length()>0)
                    settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, xxx, true);
                else {
                    if (quariVia.isStandalone)
                        xxx = System.getProperty("customsdpmediafield", "null");
                    else
                        if (quariVia.getParameter("customsdpmediafield") != null)
                            xxx = quariVia.getParameter("customsdpmediafield");
                        else
                            xxx = "null";
                    if (xxx != null)
                        if (!xxx.equalsIgnoreCase("null"))
                            settings.customSdpMediaField = settings.mergeCustomValues(settings.customSdpMediaField, xxx, true);
                }
            }
            catch (Throwable err) {
            }
            // The raw value is used without trimming. An empty value leaves the parsed
            // rtpExtraHeader as it was, rather than clearing it.
            String xxx = settings.getConfigRaw("rtpextraheader");
            if (xxx.length()>0)
                settings.rtpExtraHeader = settings.parseRtpExtraHeader(xxx);
            settings.rtpExtraHeaderProfile = settings.getConfigInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getConfigInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            settings.apiKey = settings.getConfigString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getConfigString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getConfigString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getConfigString("archive", settings.archive).trim();
            // When several salt keys are present, the last one wins: "apiv2md5salt" over
            // "serverapisalt" over "serversalt".
            PhoneEngine.serverSalt = settings.getConfigString("serversalt", PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("serverapisalt", PhoneEngine.serverSalt);
            PhoneEngine.serverSalt = settings.getConfigString("apiv2md5salt", PhoneEngine.serverSalt);

            // Unlike most settings here, this uses an empty default. An absent key therefore
            // clears any earlier address instead of keeping it. The same holds for continousCallTo
            // and both STUN servers.
            PhoneEngine.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();

            settings.bargeInHeader = settings.getConfigString("bargeinheader", settings.bargeInHeader).trim();
            settings.siprecSrc = settings.getConfigInt("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getConfigString("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getConfigInt("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getConfigInt("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getConfigInt("siprec_srs_hide", settings.siprecSrsHide);
            // SIPREC values above 1 are capped at 1 when the license level is below 40, or below
            // 50 without a SIPREC license. Values of 0 and 1 pass through unchanged.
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

            PhoneEngine.stunServer = settings.getConfigString("stunserver", "").trim();
            PhoneEngine.stunServer2 = settings.getConfigString("stunserver2", "").trim();
            PhoneEngine.remoteHttpPort = settings.getConfigInt("remotehttpport", PhoneEngine.remoteHttpPort);
            PhoneEngine.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport", PhoneEngine.remoteTunnelTlsPort);
            // "mediatos" is read after "udptos", so it wins when both are present.
            // "aec_fast_manual" likewise wins over "doaec_fast_manual".
            settings.mediaTos = settings.getConfigInt("udptos", settings.mediaTos);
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
            // When only one of the two file transfer locations is set, it is copied into the
            // other. When both are set or both are empty, neither is changed.
            if (PhoneEngine.fileTransferUrl.length()>0 && PhoneEngine.fileTransferWeb.length()<1)
                PhoneEngine.fileTransferWeb = PhoneEngine.fileTransferUrl;
            else if (PhoneEngine.fileTransferWeb.length()>0 && PhoneEngine.fileTransferUrl.length()<1)
                PhoneEngine.fileTransferUrl = PhoneEngine.fileTransferWeb;
            // The web location always ends with a separator, so names can be appended directly.
            // For example, "files" becomes "files/", while "files/" and "files\" are left as they
            // are.
            if (PhoneEngine.fileTransferWeb.length()>0 && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length()-1)!='/' && PhoneEngine.fileTransferWeb.charAt(PhoneEngine.fileTransferWeb.length()-1)!='\\')
                PhoneEngine.fileTransferWeb += "/";
            PhoneEngine.fileTransferFtp = settings.getConfigString("filetransfer_ftp", PhoneEngine.fileTransferFtp);
            PhoneEngine.profilePicFtp = settings.getConfigString("profilepic_ftp", PhoneEngine.profilePicFtp);
            PhoneEngine.profilePicDownloadUrl = settings.getConfigString("profilepic_download_url", PhoneEngine.profilePicDownloadUrl);
            PhoneEngine.contactExportFtp = settings.getConfigString("contactexport_ftp", PhoneEngine.contactExportFtp);

            PhoneEngine.quariviaForVideoUrl = settings.getConfigString("webphoneforvideo_url", PhoneEngine.quariviaForVideoUrl);
            // All video settings are read only when video is available. Without it, they keep
            // their previous values, and the last block forces video off.
            if (PhoneEngine.isVideoAvailable()) {
                // Only "true" or "false", in any letter case, changes the enabled state. An empty
                // or any other value leaves it as it is.
                String temp4 = settings.getConfigString("has_video", "");
                if (temp4.equalsIgnoreCase("true"))
                    PhoneEngine.setVideoEnabled(true);
                else if (temp4.equalsIgnoreCase("false"))
                    PhoneEngine.setVideoEnabled(false);
                // The video settings are also read when ProcessCfgvideo returns more than 2, even
                // if video is currently disabled.
                int cmd = quariVia.ProcessCfgvideo(-1);

                if (PhoneEngine.isVideoEnabled() || cmd>2) {
                    // For each key pair below, the second read wins when both are present. For
                    // example, "video_module" overrides "video_platform", and "h264_payload"
                    // overrides "video_h264payload".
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
                    // "video_ffconfig" is read a second time here with the value from the first
                    // read as its fallback, so the result is the same as after the first read.
                    settings.videoFfConfig = settings.getConfigString("video_ffconfig", settings.videoFfConfig);
                    // On platform 1, a frame rate of 3 or more, or any non-empty level, replaces
                    // the configured sprop and ffconfig with "d". This must stay after the reads
                    // above, or those reads would undo it.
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
                    // The device name is stored form-encoded as UTF-8, for example "My Cam"
                    // becomes "My+Cam". An empty name is left empty.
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

        try {
            // This runs even when the video block above failed, so the buttons always match the
            // final enabled state.
            if (!PhoneEngine.isVideoAvailable())
                PhoneEngine.setVideoEnabled(false);
            // When video is disabled, both video buttons are disabled and hidden. When it is
            // enabled, they are enabled and shown again.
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
                // With video enabled, videoSendSdp is raised to at least 1.
                if (settings.videoSendSdp<1)
                    settings.videoSendSdp = 1;
                // The auto defaults of 5 and 1 apply only when both auto settings are below 1. If
                // either one was configured, both are left as they are.
                if (settings.videoAutoAccept<1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable err) {
        }
    }

}
