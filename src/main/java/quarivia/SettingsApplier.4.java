package quarivia;

/**
 * Applies stored settings to the phone. w must be non-null even when wp is null, because the
 * null-wp error is logged through w.
 */
public class SettingsApplier {
    QuariVia wp=null;
    PhoneEngine w=null;

    // Reads the stored settings and applies them to the phone: auto call, server, proxy, usernames and display name.
    private void loadSettings()
    {
        // rmc records the last init step reached (1 to 4), so the logged exception shows which
        // call threw.
        int rmc=0;
        try
        {
            rmc=1;
            // Returns from the whole method, so nothing below is applied when wp is null.
            if(wp==null){rmc=2;w.log(1,"ERROR, wp is null on init");return;}
            rmc=3;wp.InitJSObj();
            rmc=4;wp.LoadVolumeSettings(true);wp.LoadVolumeSettings(false);
        }catch(Throwable e){w.logException(3,"init 43434 ("+PhoneEngine.intToString(rmc)+")",e);}
        try
        {
          // autoCallDefault above 1 defaults auto_call to true, exactly 1 defaults it to false,
          // and 0 or less keeps the current value. A non-empty "call" setting always takes
          // precedence over "autocall".
          if(w.autoCallDefault>0)
          {
                if(w.autoCallDefault>1)
                {
                    if(w.getSetting("call","").length()>0)wp.auto_call=w.getBoolSetting("call",true);
                    else wp.auto_call=w.getBoolSetting("autocall",true);
                }
                else
                {
                    if(w.getSetting("call","").length()>0)wp.auto_call=w.getBoolSetting("call",false);
                    else  wp.auto_call=w.getBoolSetting("autocall",false);
                }
          }
          else
          {
                if(w.getSetting("call","").length()>0)wp.auto_call=w.getBoolSetting("call",wp.auto_call);
                else  wp.auto_call=w.getBoolSetting("autocall",wp.auto_call);
          }
        }catch(Throwable e){}            
        
        try
        {
            // Appends only when serverList is non-empty, already contains "uppersrv" and lacks the
            // server. The entry is wrapped in commas so later lookups can match a whole entry.
            if(w.upperServer.length()>0 && PhoneEngine.serverList.length()>0 && PhoneEngine.serverList.indexOf(w.upperServer)<0 && PhoneEngine.serverList.indexOf("uppersrv")>=0)PhoneEngine.serverList+=","+w.upperServer.toLowerCase(PhoneEngine.locale)+",";
            if(PhoneEngine.defaultUpperServer.length()>0 && PhoneEngine.serverList.length()>0 && PhoneEngine.serverList.indexOf(PhoneEngine.defaultUpperServer)<0 && PhoneEngine.serverList.indexOf("uppersrv")>=0)PhoneEngine.serverList+=","+PhoneEngine.defaultUpperServer.toLowerCase(PhoneEngine.locale)+",";
            String sp="";int spn=0;

            String cspdl=w.getSetting("serveraddress_user","").trim();
            // Fallback order is serveraddress_orig, then serveraddress, then the user-entered
            // address.
            String spdl=w.getSetting("serveraddress_orig",PhoneEngine.defaultServerAddress).trim();
            if(spdl.trim().length()<1)
            {
                spdl=w.getSetting("serveraddress",PhoneEngine.defaultServerAddress).trim();
                if(spdl.trim().length()<1)spdl=cspdl;
            }

            // The stored setting wins; spdl is only its default.
            sp=w.getSetting("s63g45",spdl).trim();
            if(sp.length()>0 && sp.equalsIgnoreCase("mizu"))sp="voip."+w.vendorDomain;
            wp.wrongserveraddress=false;
            // Placeholder values clear sp and flag the address as wrong, so none of them is ever
            // dialled.
            if(sp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || sp.equalsIgnoreCase("serveraddress") || sp.equalsIgnoreCase("YOURSIPDOMAIN") || sp.equalsIgnoreCase("mydomain.com") || sp.indexOf("ENTER ")==0 || (sp.indexOf("SERVERADDRESS")==0) || sp.equalsIgnoreCase("yoursipdomain.com") || sp.equalsIgnoreCase("SERVER_ADDRESS") || sp.equalsIgnoreCase("VOIPSERVER") || sp.equalsIgnoreCase("SIPSERVER"))
            {
                    wp.wrongserveraddress=true;
                    sp="";
                    w.log(1,"ERROR, the serveraddress is not configured");
                    wp.SetStatusText("Serveraddress is not configured");
            }

            spn=0;
            // The operator code comes from the first source with no '.' and no ':', meaning a bare
            // code rather than a host or IP. Upper-server sources count only when upperServerMode
            // is above 0. spn records which source matched and stays 0 if the code came from a
            // full address.
            if(cspdl.length()>0 && cspdl.indexOf(".")<0 && cspdl.indexOf(":")<0){spn=1;w.operatorCode=w.toOperatorCode(cspdl);}
            else  if(sp.length()>0 && sp.indexOf(".")<0 && sp.indexOf(":")<0){spn=2;w.operatorCode=w.toOperatorCode(sp);}
            else  if(w.upperServer.length()>0 && w.upperServer.indexOf(".")<0 && w.upperServer.indexOf(":")<0 && PhoneEngine.upperServerMode>0){spn=3;w.operatorCode=w.toOperatorCode(w.upperServer);}
            else  if(PhoneEngine.defaultUpperServer.length()>0 && PhoneEngine.defaultUpperServer.indexOf(".")<0 && PhoneEngine.defaultUpperServer.indexOf(":")<0 && PhoneEngine.upperServerMode>0){spn=4;w.operatorCode=w.toOperatorCode(PhoneEngine.defaultUpperServer);}
            else  if(w.readValue("serveraddress").length()>0 && w.readValue("serveraddress").indexOf(".")<0 && w.readValue("serveraddress").indexOf(":")<0){spn=5;w.operatorCode=w.toOperatorCode(w.readValue("serveraddress"));}
            else  if(w.readValue("upperserver").length()>0 && w.readValue("upperserver").indexOf(".")<0 && w.readValue("upperserver").indexOf(":")<0 && PhoneEngine.upperServerMode>0){spn=6;w.operatorCode=w.toOperatorCode(w.readValue("upperserver"));}
            else  if(w.readValue("upperserverdomain").length()>0 && w.readValue("upperserverdomain").indexOf(".")<0 && w.readValue("upperserverdomain").indexOf(":")<0 && PhoneEngine.upperServerMode>0){spn=7;w.operatorCode=w.toOperatorCode(w.readValue("upperserverdomain"));}
            else  if(cspdl.length()>0){w.operatorCode=w.toOperatorCode(cspdl);}
            else  if(sp.length()>0){w.operatorCode=w.toOperatorCode(sp);}
            else if(w.upperServer.length()>0)w.operatorCode=w.toOperatorCode(w.upperServer);
            else if(PhoneEngine.defaultUpperServer.length()>0)w.operatorCode=w.toOperatorCode(PhoneEngine.defaultUpperServer);
            
            // Order matters: the user address replaces an invalid sp, forcedServer overrides
            // unless the server came from the user, and the default address is the last resort.
            if(!w.isValidServer(sp) && w.isValidServer(cspdl))sp=cspdl;
            
            if(PhoneEngine.forcedServer.length()>0 && (!w.serverFromUser || sp.length()<1))sp=PhoneEngine.forcedServer;

            if(!w.isValidServer(sp) && w.isValidServer(PhoneEngine.defaultServerAddress))sp=PhoneEngine.defaultServerAddress;

            if(w.providerId.length()>0 && PhoneEngine.upperServerMode>0)
            {
                if(!w.isValidServer(w.upperServer) && w.isValidServer(PhoneEngine.defaultUpperServer))
                {
                    w.upperServer=PhoneEngine.defaultUpperServer;
                    w.log(5,"EVENT, upper server set1 to "+w.upperServer);                
                }else if(!w.isValidServer(w.upperServer) && w.isValidServer(PhoneEngine.secondaryUpperServer) && PhoneEngine.upperServerMode>1)
                {
                    w.upperServer=PhoneEngine.secondaryUpperServer;
                    w.log(5,"EVENT, upper server set2 to "+w.upperServer);
                }
            }
            
            String sipproxy=w.getSetting("proxyaddress",PhoneEngine.proxyAddress).trim();
            // A bare-code server with a real proxy address (a '.' or ':' after the first
            // character) sets spn to -1. This stops the spn>0 test from triggering provisioning.
            if(spn>0 && sp.length()>0 && sp.indexOf(".")<0 && sp.indexOf(":")<0 && sipproxy.length()>0 && (sipproxy.indexOf(".")>0 || sipproxy.indexOf(":")>0)){spn=-1;}

            w.autoProvisionMode=0;
            // Mode 1 tries a lookup, 3 forces provisioning, and 4 means neither the server nor the
            // proxy is valid.
            if(PhoneEngine.autoProvisioning>0 && (spn>0 || PhoneEngine.autoProvisioning>=2))
            {
                w.autoProvisionMode=1;
                if(!PhoneEngine.skipAutoProvisioning && w.initMode!=1)
                {
                    if(!w.isValidServer(sp) && !w.isValidServer(sipproxy))w.autoProvisionMode=4;
                    else if(PhoneEngine.autoProvisioning>=3)w.autoProvisionMode=3;
                    else if(w.providerId.length()>0 && PhoneEngine.upperServerMode>1 && !w.isValidServer(w.upperServer))w.autoProvisionMode=3;
                    else if(w.operatorCode.length()>0)//check if the operator code changed since the last run
                    {
                        // An empty stored code never forces reprovisioning.
                        w.lastOperatorCode=w.readValue("lastopcode");
                        if(w.lastOperatorCode.length()>0 && !w.operatorCode.equals(w.lastOperatorCode))w.autoProvisionMode=3;
                    }
                }
                else w.autoProvisionMode=0;

                // With a providerId, mode 3 drops to 2, which takes the lighter autoProvision call
                // below. Mode 4 is left unchanged.
                if(w.autoProvisionMode==3 && w.providerId.length()>0)w.autoProvisionMode=2;
                w.log(5,"EVENT, autoprovisioning check "+PhoneEngine.intToString(PhoneEngine.autoProvisioning)+" "+PhoneEngine.intToString(w.autoProvisionMode)+" "+PhoneEngine.intToString(spn)+" "+sp+" "+w.upperServer);

                if(w.autoProvisionMode>=3)
                {
                    w.autoProvision(w.operatorCode,true,false,1);
                    // On success the provisioned server replaces sp and the mode returns to 1. On
                    // failure sp is kept.
                    if(w.provisionedServer.length()>0)
                    {
                        if(w.autoProvisionMode>1)w.autoProvisionMode=1;
                        sp=w.provisionedServer;
                        w.log(5,"EVENT, upperserver after autoprovisioning a is: "+sp);
                    }else
                        {
                            w.log(1,"ERROR, autoprovisioning failed");
                            wp.SetStatusText("Autoprovisioning failed");
                            w.log(5,"EVENT, upperserver after autoprovisioning b is: "+sp);
                        }
                }else if(w.autoProvisionMode>=1)
                {
                    w.autoProvision(w.operatorCode,false,true,2);
                    if(w.provisionedServer.length()>0)
                    {
                        if(w.autoProvisionMode>1)w.autoProvisionMode=1;
                        sp=w.provisionedServer;
                        w.log(5,"EVENT, upperserver after autoprovisioning c is: "+sp);
                    }else w.log(5,"EVENT, upperserver after autoprovisioning d is: "+sp);
                }
            }

            // Checked again because provisioning can replace sp.
            if(sp.length()<1)
            {
                wp.wrongserveraddress=true;
            }else
                {
                    if(sp.equalsIgnoreCase("YOURSIPDOMAIN.COM") || sp.equalsIgnoreCase("serveraddress") || sp.equalsIgnoreCase("YOURSIPDOMAIN") || sp.equalsIgnoreCase("mydomain.com") || sp.indexOf("ENTER ")==0 || (sp.indexOf("SERVERADDRESS")==0))
                    {
                        wp.wrongserveraddress=true;
                        sp="";
                        w.log(1,"ERROR, the serveraddress is not configured correctly");
                        wp.SetStatusText("Serveraddress is not configured correctly");
                    }
                }
            
            // If vendorDomain is empty, indexOf returns 0, so every non-empty server matches.
            // routeMode is forced to 7 unless it is below 3, and minInterval is raised to at least
            // 40.
            if(sp.indexOf(w.vendorDomain)>=0)
            {
                if(PhoneEngine.routeMode<3)PhoneEngine.routeMode=7;
                PhoneEngine.serverKind=2;
                if(PhoneEngine.minInterval<40)PhoneEngine.minInterval=40;
                if(w.logLevel>=5)w.log(5,"EVENT,set iswsptrt1 to "+PhoneEngine.intToString(PhoneEngine.routeMode));
            }
            else
            {
                // routeMode 7 is reverted only when a default of 0 or more exists.
                if(PhoneEngine.routeMode==7 && PhoneEngine.defaultRouteMode>=0)
                {
                    PhoneEngine.routeMode=PhoneEngine.defaultRouteMode;
                    if(w.logLevel>=5)w.log(5,"EVENT,set iswsptrt2 to "+PhoneEngine.intToString(PhoneEngine.routeMode));
                }
            }

            PhoneEngine.gateway=w.getSetting("gateway",PhoneEngine.gateway).trim();
            // The trough_* keys are read second, so they win over gateway and gatewayaddr.
            PhoneEngine.gateway=w.getSetting("trough_serverdomainandport",PhoneEngine.gateway).trim();
            PhoneEngine.gatewayAddress=w.getSetting("gatewayaddr",PhoneEngine.gatewayAddress).trim();
            PhoneEngine.gatewayAddress=w.getSetting("trough_serveraddr",PhoneEngine.gatewayAddress).trim();
            PhoneEngine.proxyAddress=w.getSetting("proxyaddress",PhoneEngine.proxyAddress).trim();
            wp.cfgproxyaddress=w.getSetting("proxyaddress","").trim();
            if(wp.cfgproxyaddress.length()<1)wp.cfgproxyaddress=w.getSetting("sipproxy","").trim();
            if(wp.cfgproxyaddress.length()<1)wp.cfgproxyaddress=PhoneEngine.proxyAddress;
            if(PhoneEngine.callTo.length()>0 && wp.GetFieldCallto().length()<1)wp.SetFieldCallto(PhoneEngine.callTo,true);
            // The user proxy is set only when no server is forced, or when the configured proxy
            // equals the engine proxy.
            if(wp.cfgproxyaddress.length()>0 && (PhoneEngine.forcedServer.length()<1 || wp.cfgproxyaddress.equalsIgnoreCase(PhoneEngine.proxyAddress)))
            {
                wp.usr_proxydomainandport=wp.cfgproxyaddress;
                wp.origproxyaddress=wp.usr_proxydomainandport;
            }

            // Transport 2 adds port 5061 where none is given. The server gets the port only when
            // no proxy is configured; for example, "host" becomes "host" with port 5061 via
            // addPort.
            if(w.transport==2)
            {
                 if(wp.cfgproxyaddress.length()>0 && !w.hasPort(wp.cfgproxyaddress))wp.cfgproxyaddress=w.addPort(wp.cfgproxyaddress,5061);
                 if(wp.usr_proxydomainandport.length()>0 && !w.hasPort(wp.usr_proxydomainandport))wp.usr_proxydomainandport=w.addPort(wp.usr_proxydomainandport,5061);
                 if(sp.length()>0 && !w.hasPort(sp) && wp.cfgproxyaddress.length()<1)sp=w.addPort(sp,5061);
            }
            if(sp.length()>0)wp.SetFieldServer(sp,true);

            if(w.presetUsername.length()>0)wp.SetFieldUsername(w.presetUsername);

            String srv=w.normalizeUsername(w.getSetting("username",""));
            String sip=w.normalizeUsername(w.getSetting("sipusername",""));
            String rtt=w.getSetting("oldusername","");
            String ssh=w.getSetting("oldsipusername","");
            // When the current username and sipusername differ but both old values are equal,
            // whichever current name still equals that old value is stale. It is cleared in both
            // settings.
            if(srv.length()>0 && sip.length()>0 && !srv.equals(sip) && rtt.length()>0 && ssh.length()>0 && rtt.equals(ssh))
            {
                if(rtt.equals(sip)){
                    wp.PutToDebugLog(5,"EVENT,clear old cached sipusername "+sip);
                    sip="";
                    w.setSetting("sipusername",""); 
                    w.setSetting("oldsipusername",""); 
                }
                else if(rtt.equals(srv)){
                    wp.PutToDebugLog(5,"EVENT,clear old cached username "+srv);
                    srv="";
                    w.setSetting("username",""); 
                    w.setSetting("oldusername",""); 
                }
            }

            String username=wp.GetFieldUsername();
            // Precedence is t47r41 over username over callerid over the field. The last one is
            // only trimmed, not normalized.
            username=w.normalizeUsername(w.getSetting("callerid",username));
            username=w.normalizeUsername(w.getSetting("username",username));
            username=w.getSetting("t47r41",username).trim();
            // The USERNAME/PASSWORD placeholder pair without an authToken blanks the name.
            if(username.equals("USERNAME") && w.readValue("password").equals("PASSWORD") && w.authToken.length()<1)username="";
            wp.SetFieldUsername(username);

            String sipusername=wp.GetFieldAuthusername();
            sipusername=w.normalizeUsername(w.getSetting("sipusername",sipusername));
            sipusername=w.normalizeUsername(w.getSetting("authusername",sipusername));
            if(sipusername.equals("USERNAME") && w.readValue("password").equals("PASSWORD") && w.authToken.length()<1)sipusername=username;
            if(sipusername.equals("USERNAME") && w.readValue("password").equals("PASSWORD") && w.authToken.length()<1)sipusername="";
            // If the auth name is empty or equals the username and callerid differs, the username
            // becomes the auth name and callerid becomes the username. For example, username
            // "1001", sipusername "" and callerid "5551234" give auth "1001" and username
            // "5551234".
            if((sipusername.equals(username) || sipusername.length()<1) && w.getSetting("callerid",username).length()>0)
            {
                String c=w.normalizeUsername(w.getSetting("callerid",username));
                if(!c.equals(username))
                {
                    sipusername=username;
                    username=c;
                    wp.SetFieldUsername(username);
                }
            }
            wp.SetFieldAuthusername(sipusername);

            wp.PutToDebugLog(5,"EVENT,sipusername (auth) is "+sipusername);
            wp.PutToDebugLog(5,"EVENT,username (callerid) is "+username);
            wp.PutToDebugLog(5,"EVENT,callto is "+PhoneEngine.callTo+" "+wp.GetFieldCallto());

            String displayname=wp.GetFieldDisplayname();
            displayname=w.getSetting("displayname",displayname);
            wp.SetFieldDisplayname(displayname);
        }catch(Throwable e){}
}
}
