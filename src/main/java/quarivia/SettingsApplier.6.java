package quarivia;

import java.awt.Color;

/**
 * Applies configuration parameters to the PhoneEngine statics, to the settings object and to the
 * QuariVia controls. Each group of steps sits in its own try block, so a failure stops only the
 * rest of that group; later groups still run.
 */
public class SettingsApplier {
	QuariVia quariVia = null;
	PhoneEngine settings = null;

	/**
	 * Order matters. Codecs come first, then the audio processing values, then codec limits and
	 * license checks, then LoadSettings, then GUI styling. Denoise reads the final aec, and agc
	 * reads both aec and denoise, so these derivations must keep this order.
	 */
	private void applySettings() {
		try {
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
			if (settings.codecInitState == 0)
				settings.codecInitState = 2;

		} catch (Throwable tt) {

		}

		try {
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
			// The whole echo-cancellation derivation runs only when the agc_orig parameter is
			// present and non-empty.
			if (settings.getParameter("agc_orig","").length() > 0) {
				// Commas around the value make every entry match as a whole token. The chain below
				// stops at the first match in the fixed order auto, none, software, hardware,
				// fast, volume. For example, "4" becomes ",4," and selects only volume. "1,4"
				// becomes ",1,4," and selects only software, because ",1," is tested first.
				String aecstr = "," + settings.getRawParameter("aec_orig") + ",";
				quariVia.PutToDebugLog(5, "EVENT, selected aec is " + aecstr);
				int aec = 0;
				int aecdis = 0;
				int aecchga = 0;
				int nosetecho = 0;
				int aecanwfast = 0;
				int aecvol = 0;
				if (aecstr.indexOf(",-1,") >= 0 || aecstr.indexOf(",auto,") >= 0) {
					aec = 1;
				} else if (aecstr.indexOf(",0,") >= 0 || aecstr.indexOf(",none,") >= 0) {
					aecdis = 1;
				} else if (aecstr.indexOf(",1,") >= 0 || aecstr.indexOf(",software,") >= 0) {
					aecchga = 1;
				} else if (aecstr.indexOf(",2,") >= 0 || aecstr.indexOf(",hardware,") >= 0) {
					nosetecho = 1;
				} else if (aecstr.indexOf(",3,") >= 0 || aecstr.indexOf(",fast,") >= 0) {
					aecanwfast = 1;
				} else if (aecstr.indexOf(",4,") >= 0 || aecstr.indexOf(",volume,") >= 0) {
					aecvol = 1;
				}
				// An empty or unrecognised value matches nothing and falls back to auto.
				if (aec == 0 && aecdis == 0 && aecchga == 0 && nosetecho == 0 && aecanwfast == 0 && aecvol == 0)
					aec = 1;
				// Auto excludes every other mode.
				if (aec != 0) {
					aecdis = 0;
					aecchga = 0;
					nosetecho = 0;
					aecanwfast = 0;
					aecvol = 0;
				}
				if (aecdis != 0 && (aec != 0 || aecchga != 0 || nosetecho != 0 || aecanwfast != 0 || aecvol != 0))
					aecdis = 0;
				quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");
				// Baseline is off. Only none (0), auto (1) and software (2) set aecOrig; the other
				// modes leave it at 0.
				settings.aec = 0;
				settings.aecOrig = 0;
				if (aecdis != 0) {
					settings.aecOrig = 0;
					settings.aec = 0;
					quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
				} else if (aecchga != 0) {
					settings.aecOrig = 2;
					settings.aec = 2;
				} else if (aec != 0) {
					settings.aecOrig = 1;
					settings.aec = 1;
				}
				// Fast, native and volume are set to 2 only by an explicit choice here. A value of
				// 1 from elsewhere is resolved by CPU speed further down, and only in auto mode.
				if (aecdis != 0) {
					settings.aecFast = 0;
					settings.aecNative = 0;
					settings.aecVolume = 0;
				} else if (aecanwfast != 0) {
					settings.aecFast = 2;
				} else if (nosetecho != 0) {
					settings.aecNative = 2;
				}
				if (aecvol != 0) {
					settings.aecVolume = 2;
				}
				// Decision order: explicit none (aecOrig below 1) and explicit software (aecOrig
				// above 1) win outright. Next comes doAecCalculated together with the sign of
				// aecBias, then a strong bias of 18 or more either way, then doAecCalculated
				// alone, then a bias of 9 or more, and last the CPU speed. For example, aecOrig 1,
				// aecBias -10 and doAecCalculated 0 give aec 1 through the -9 rule. With aecBias 0
				// and doAecCalculated 1 the first bias branch gives aec 0. The hardware, fast and
				// volume choices leave aecOrig at 0, so they end here with aec 0.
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
				// In auto mode a pending 1 is resolved from CPU speed. For example, aec 1 at speed
				// 900 gives aecFast 0 because 900 is below 1000. At exactly 750 the final else
				// gives 0. aecNative needs a speed above 550.
				if (aec != 0) {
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
			// Mapping of denoiseOrig: below 1 turns it off, above 2 gives 2, 2 gives 1, and 1
			// means auto by CPU. With aec on, auto gives 2 above 1450 and 1 above 1250. Otherwise
			// it gives 2 above 1600 and 1 above 1350. denoiseInternal is set only for the explicit
			// values, and never when hardwareMedia is 1.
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
			// agcOrig uses the same mapping as denoise. With aec on, auto gives 2 above 1550 and 1
			// above 1100. Otherwise it gives 2 above 1550 and 1 above 1300. agcInternal is never
			// set when hardwareMedia is 1.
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
						if (settings.getCpuSpeed() > __agccpucriticalmax)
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
			// This logs the derived values. The audio-processing check and the license checks
			// below can still zero some of them.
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
			// Limiting applies when limitCodecs is positive, or when it is negative and
			// limitCodecsByDefault is set. At least one listed codec must also carry priority
			// (above 1). It then caps the HD, extended and video codecs at 1; values of 0 stay 0.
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
			// This overrides every aec, denoise and agc result above, explicit or automatic.
			if (settings.isAudioProcessingAllowed() == false) {
				quariVia.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
				settings.aec = 0;
				settings.denoise = 0;
				settings.voiceProcessing = 0;
				settings.agc = 0;
			}
			// License caps apply only when serverdomainandport does not contain licensedDomain.
			// Levels up to 20 lose the basic, basic-extended and extra codecs and basicFeature.
			// Below 30, g729 is dropped. Below 40, HD, premium and advancedFeature are dropped,
			// and also the extended codecs when licenseType is below 2.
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
				// This call sits between the per-codec caps and the remaining ones, so it sees the
				// first group already applied.
				settings.applyLicenseLimits();
				if (PhoneEngine.licenseLevel <= 20)
					settings.codecExtra = 0;
				if (PhoneEngine.licenseLevel < 40)
					settings.advancedFeature = false;
				if (PhoneEngine.licenseLevel < 40)
					settings.codecPremium = 0;
				// Premium is already zeroed below level 40, so this rule only matters for levels
				// 40 to 49. The platform, build, app-name and licensed-app conditions each exempt
				// a build.
				if ((PhoneEngine.licenseLevel < 50) && (settings.codecPremium > 0) && (PhoneEngine.platformType != 3) && (PhoneEngine.buildType != 4) && (PhoneEngine.appName.equalsIgnoreCase("mizudroid") == false) && (PhoneEngine.appName.equalsIgnoreCase("mizuphone") == false) && (settings.isLicensedApp() == false))
					settings.codecPremium = 0;
				if (PhoneEngine.licenseLevel <= 20)
					settings.basicFeature = 0;
				if (PhoneEngine.extraFeatureLicense < 1)
					settings.extraFeature = false;
			}
			// Active copies take the values after the license caps and before the load-state
			// checks below. Those checks touch only codecs that have no Active copy.
			settings.codecBasicActive = settings.codecBasic;
			settings.codecHdActive = settings.codecHd;
			settings.codecHdAltActive = settings.codecHdAlt;
			settings.codecBasicExtActive = settings.codecBasicExt;
			settings.codecExtActive = settings.codecExt;
			settings.codecExtAltActive = settings.codecExtAlt;
			settings.codecExtAuxActive = settings.codecExtAux;
			// A codec whose library is in notLoadedState is disabled whatever the license allows.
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
				settings.codecFallbackPrimary = 2;
				// An existing secondary setting of 1 or 2 is kept; only 0 or below is raised to 1.
				if (settings.codecFallbackSecondary < 1)
					settings.codecFallbackSecondary = 1;
			}
		} catch (Throwable tp) {
			// Only this group logs its failure; the other groups drop exceptions silently.
			settings.logException(3, "init 0002", tp);
		}

		// This runs after the codec and audio values above are final and before any GUI styling.
		if (settings.loadSettingsOnInit == true) {
			quariVia.LoadSettings();
		}

		String lnfname = "";
		// Without a GUI, look and feel, colours and button text are all skipped.
		if (PhoneEngine.guiEnabled) {
			try {
				lnfname = "";
				// Names are matched ignoring case. An unknown name leaves the current look and
				// feel unchanged. A class that cannot be loaded throws, the exception is dropped
				// here, and the colour groups still run.
				lnfname = settings.getParameter("lookandfeel", "").trim();
				if (lnfname.length() > 0) {
					if (lnfname.equalsIgnoreCase("motif")) {
						javax.swing.UIManager
								.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
					}else if (lnfname.equalsIgnoreCase("nimbus")) {
						// Nimbus is looked up among the installed looks and feels by name. If it
						// is absent, nothing changes.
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
								.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
					} else if (lnfname.equalsIgnoreCase("platform")) {
						// "platform" and "system" are aliases.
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
				// "black" switches the default text colour to white before the background is
				// parsed. The switch happens whether or not parsing succeeds.
				if (quariVia.color_background != null
						&& quariVia.color_background.toLowerCase(PhoneEngine.locale)
								.equalsIgnoreCase("black")) {
					quariVia.deftextcolor = Color.white;
					quariVia.label5.setForeground(quariVia.deftextcolor);
				}
				// The component's current colour is passed as the fallback for parseColor.
				if (quariVia.color_background.length() > 0) {
							quariVia.setBackground(settings.parseColor(quariVia.color_background, quariVia.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				String eexcol = "";
				eexcol = settings.getParameter("color_foreground", "");
				if (eexcol.length() > 0) {
							quariVia.setForeground(settings.parseColor(eexcol, quariVia.getForeground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_label_background = "";
				quariVia.color_label_background = settings.getParameter(
						"color_label_background", "");
				// One value styles all these labels. Each label passes its own current colour as
				// the fallback.
				if (quariVia.color_label_background.length() > 0) {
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
				// One value styles all these labels, as with the label background.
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
				// One value styles the four input fields.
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
							quariVia.field_username.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_username.getBackground()));
							quariVia.field_server.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_server.getBackground()));
							quariVia.field_password.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_password.getBackground()));
							quariVia.field_callto.setForeground(settings.parseColor(quariVia.color_edit_foreground, quariVia.field_callto.getBackground()));
				}
			} catch (Throwable t) {
			}

			try {
				quariVia.color_buton_background = "";
				quariVia.color_buton_background = settings.getParameter(
						"color_buton_background", "");
				// One value styles all listed buttons except the dial buttons, which have their
				// own parameters below.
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
				// The dial buttons are styled separately from the other buttons.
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
					// The relabel of jButton23 does not depend on any colour parameter.
					quariVia.jButton23.setText("Settings");
					quariVia.jButton23.setToolTipText("Select audio and video device");
				}
				Color defusecolor = Color.yellow;
				String defusecolorstr = "";
				defusecolorstr = settings.getParameter("color_status",
						"");
				// Color.yellow is both the default and the marker. The comparison is by reference,
				// so any result other than that same Color.yellow instance turns off
				// usestatuscolors. It also fixes the colour of both status labels.
				defusecolor = settings.parseColor(defusecolorstr, Color.yellow);				
				if (defusecolor != Color.yellow) {
					quariVia.usestatuscolors = false;
					quariVia.label5.setForeground(defusecolor);
					quariVia.jLabel1xx.setForeground(defusecolor);
				}
			} catch (Throwable t) {
			}

		}
	}

}
