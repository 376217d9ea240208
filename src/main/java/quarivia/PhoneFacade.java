package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

public class PhoneFacade {

    
    // SIP stack instance
    public PhoneStack stack = null;
    
    // Engine instance (may be null after stop())
    public PhoneEngine core = null;
    
    // Singleton instance
    private static PhoneFacade instance = null;


    StringBuilder logBuffer = null;

    // Create a new facade and make it the current instance
    public PhoneFacade(){

        instance = this;

        PhoneEngine.stopping=false;
    }
    
    
    /**
     * Creates the stack and its engine only if missing, so repeated calls reuse them. On every
     * call the calling thread becomes the engine's owner, and core is set to the stack's engine.
     */
    public boolean initStack(){
        try{

            if(stack == null){
                stack = new PhoneStack();
            }
            
            // The engine is attached to the stack right after creation and before anything else
            // uses it.
            if(stack.common == null)
            {
                stack.common = new PhoneEngine();
                stack.common.attach(stack);
            }
            
            stack.common.ownerThreadId = Thread.currentThread().getId();
            core = stack.common;

            return true;
            
        }catch(Throwable exc){
            // If the stack itself failed to build, there is no engine yet and this logs nothing.
            logError(1, "SIPStack Init", exc);
            return false; 
        }
    }
    
    
    /**
     * Same set-up as initStack, followed by a start. A failed start still leaves the stack and
     * engine in place.
     */
    public boolean initAndStart(){
        try{

            if(stack == null){
                stack = new PhoneStack();
            }
            
            if(stack.common == null)
            {
                stack.common = new PhoneEngine();
                stack.common.attach(stack);
            }
            
            stack.common.ownerThreadId = Thread.currentThread().getId();
            core = stack.common;
            
            stack.API_Start();

            return true;
            
        }catch(Throwable exc){
            logError(1, "SIPStack Start", exc);
            return false; 
        }
    }


    // Start the configured stack
    public boolean startStack() {
        
        if(stack == null)
            return false;
        
        return stack.API_StartStack();
    } 
 
    
    // Get core engine instance, creating it if needed
    public PhoneEngine getCore(){
    
        if(stack != null){
            if(stack.common != null)    
                return stack.common;
            else{
                stack.common = new PhoneEngine();
                stack.common.ownerThreadId = Thread.currentThread().getId();
                stack.common.attach(stack);
                return stack.common;
            }
        }
        
        if(core != null)
            return core;
        else{
            core = new PhoneEngine();
            core.ownerThreadId = Thread.currentThread().getId();
            core.attach(stack);
            return core;
        }
    }
    
    
    // Singleton - get or create the instance
    public static PhoneFacade getInstance(){
        
        if(instance != null)
        return instance;

        instance =  new PhoneFacade();

        return instance;  
    }
    
    
    // Singleton - get or initialize SIP Stack
    public static PhoneStack getStack(){
       
        try{
        if(instance == null)
            return null;
        
        if(instance.stack != null)
            return instance.stack; 

        instance.stack = new PhoneStack();

        if(instance.stack.common == null){

            instance.stack.common = new PhoneEngine();
            instance.stack.common.attach(instance.stack);
        }
        
        instance.stack.common.ownerThreadId = Thread.currentThread().getId();        
    
        instance.core = instance.stack.common;
        
        return instance.stack;
        }catch(Throwable exc){
            return null; 
        }
    }

    // Reinitialize previously used library
    public boolean restart(){

        // The result is ignored.
        isStubbed();    

        if(stack == null)
            return false;
        
        return stack.API_ReStart();
    }   
    

    // Stop SIP Stack before closing the application
    public void shutdownAsync(){
        try{
        
        PhoneEngine.stopping = true;

        // Command 11 is started with the stack's engine, which stays after stop(). Unlike the
        // other async calls, this facade is not passed.
        new CommandThread(stack != null ? stack.common : core, 11);

        // The singleton is cleared only while it is still this facade, so a newer facade stays
        // registered.
        if(instance == this)
            instance = null;

        }catch(Throwable exc){}
    }

    // Stop SIP Stack before closing the application
    public void stopAsync(){
        try{
        
        // Start stop thread
        new CommandThread(stack != null ? stack.common : core, 10,this);
        
        if(instance == this)
            instance = null;
        
        }catch(Throwable exc){}
    }

    // Stop SIP Stack before closing the application
    public void stop(boolean closeSockets){
        try{

            isStubbed();
            
            if(stack == null)
                return;
            
            stack.API_Stop(closeSockets);
            
            core = null;
            
            if(instance == this)
                instance = null;
        
        }catch(Throwable exc){}
    }    

    
    // Restart the stack in background
    public void restartAsync(){
        try{
        
        // Command 12 runs on its own thread. The singleton is released right away, even though the
        // restart finishes later.
        new CommandThread(stack != null ? stack.common : core, 12,this);
        
        if(instance == this)
            instance = null;
        
        }catch(Throwable exc){}
    }
    
    
    // Reinitialize the stack in background
    public void reinitAsync(){
        try{
        
        // Command 13 runs on its own thread, with the same singleton release as restartAsync.
        new CommandThread(stack != null ? stack.common : core, 13,this);
        
        if(instance == this)
            instance = null;
        
        }catch(Throwable exc){}
    }
    

    // Wait until SIP stack has exited
    public boolean waitForStack(){
        try{
    
           if(stack == null)
                return false;
            
            return stack.API_WaitFor();
            
        }catch(Throwable exc){
            logError(2, "SIPStack WaitFor", exc);
            return false; 
        }
    }
    
    
    // Wait until SIP stack has exited
    public boolean waitForStack(int wait){
        try{
    
           if(stack == null)
                return false;
            
            return stack.API_WaitFor(wait);
            
        }catch(Throwable exc){
            logError(2, "SIPStack WaitFor", exc);
            return false; 
        }
    }    
    

    // Let the stack check whether it may stop
    public void mightStop(){
        try{
    
            if(stack == null)
                return;
            
            stack.API_MightStop();
            
        }catch(Throwable exc){
            logError(2, "SIPStack API_MightStop", exc);
        }
    }
    
    
    // Saves current settings
    public void saveSettings(){
        try{
    
            if(stack == null)
                return;
            
            stack.SaveAllSettings();
            
        }catch(Throwable exc){
            logError(2, "SIPStack SaveSettings", exc);
        }
    }
    
    
    // Post event 14 to the engine
    public void notifyState(){        
    
        if(stack == null)
            return;
        
        if(stack.common == null)
            return;
        
        // Posts event 14 to the stack's engine. This does nothing without a stack or engine.
        stack.common.postEvent(14);
    }    


    // Get the current library version
    public String getVersion(){

        if(stack == null)
            return "Unknown";

        return stack.API_GetVersion();
    }


    // Get the current line status text
    public String getStatusText(int line){
        
        if(stack == null)
            return "Not Initialized";
        
        return stack.API_GetStatus(line);
    } 
    
    
    // Get the current line status id
    public int getStatusId(int line){
        
        if(stack == null)
            return 0;
        
        return stack.API_GetStatusId(line);
    }
    
    
    // Get the line status text
    public String getStatusText(int line, int beVerbose){
        
        if(stack == null)
            return "Not Initialized";
        
        return stack.API_GetStatus(line, beVerbose);
    }   
    
    
    // Start recording line
    public boolean startVoiceRecord(int line, int channelMode, String recordFileName){
        
        if(stack == null)
            return false;
        
        return stack.API_VoiceRecord(line, channelMode, recordFileName);
    } 
    
    
    // Start recording line
    public boolean startVoiceRecordEx(int line, int channelMode, String recordFileName, int recMode){
        
        if(stack == null)
            return false;
        
        return stack.API_VoiceRecord(line, channelMode, recordFileName, recMode);
    }    


    // Set credentials using an MD5 hash
    public boolean setCredentialsMd5(String username, String authname, String password, String hash){
        
        if(stack == null)
            return false;
        
        return stack.API_SetCredentialsMD5(username, authname, password, hash);
    }    
    

    // Sets credentials that should be used for authentication
    public boolean setCredentials(String username, String password, String authname){
        
        if(stack == null)
            return false;
        
        return stack.API_SetCredentials(username, password, authname); 
    }  
    
    
    // Sets credentials that should be used for authentication
    public boolean setCredentialsEx(String username, String password, String authname, String realm, String profile){
        
        if(stack == null)
            return false;
        
        return stack.API_SetCredentials(username, password, authname, realm, profile); 
    }  
    
    
    // Apply loaded credentials for registration
    public boolean applyCredentials(){
        
        if(stack == null)
            return false;
        
        return stack.API_SetCredentials(); 
    }


    // Register using a SIP-URI
    public boolean registerEx(String sipuri){
    
        if(stack == null)
            return false;
        
        return stack.API_RegisterEx(sipuri); 
    }
 

    // Register using username/domain/password
    public boolean register(String username, String domain, String password, boolean internal){
    
        if(stack == null)
            return false;
        
        // No authname or proxy is given, so both are passed as empty strings.
        return stack.API_Register(username, domain, password, "", "", internal); 
    }

    
    // Register using a username/domain/password  
    public boolean registerWithProxy(String username, String domain, String password, String authname, String proxy, boolean internal){
    
        if(stack == null)
            return false;
        
        return stack.API_Register(username, domain, password, authname, proxy, internal);
    }

    // Register using previously set credentials
    public boolean register(){
    
        if(stack == null)
            return false;
        
        return stack.API_Register();
    }
    
    
    // Unregister line 0
    public boolean unregister(){
        try{
    
            if(stack == null)
                return false;
            
            // Always unregisters line 0.
            return stack.API_Unregister(0);
            
        }catch(Throwable exc){
            logError(2, "SIPStack Unregister", exc);
            return false;
        }
    }
    
    
    // Unregister the given line
    public boolean unregister(int line){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_Unregister(line);
            
        }catch(Throwable exc){
            logError(2, "SIPStack Unregister", exc);
            return false;
        }
    }
    
    
    // Check current connection and reconnect if necessary
    public void checkConnection(){
        try{
    
            if(stack == null)
                return;
            
            stack.API_CheckConnection();
            
        }catch(Throwable exc){
            logError(2, "SIPStack API_CheckConnection", exc);
        }
    }
    
    
    // Send an HTTP keep-alive
    public boolean sendKeepAlive(){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_HTTPKeepAlive();
            
        }catch(Throwable exc){
            logError(2, "SIPStack HTTPKeepAlive", exc);
            return false;
        }
    }


    // Stop the ringtone for selected line
    public boolean stopRing(int line){
        
        if(stack == null)
            return false;
            
        return stack.API_StopRing(line);
    }
   
    
    // Start the ringtone for selected line
    public boolean startRing(int line){
        
        if(stack == null)
            return false;
            
        return stack.API_StartRing(line);
    }

    // Send a NAT keep-alive
    public boolean natKeepAlive(String method){
    
        if(stack == null)
            return false;
        
        return stack.API_NATKeepAlive(method); 
    }

    
    // Request a user capability
    public boolean requestCapability(String capability,  String object){
    
        if(stack == null)
            return false;
        
        return stack.API_CapabilityRequest(capability, object); 
    }
    
    
    public String getCallId(int line){
        try{
    
            if(stack == null)
                return "";
            
            // "" means no stack or an exception.
            return stack.LineToCallID(line);
            
        }catch(Throwable exc){        
            logError(2, "API_LineToCallID", exc);
            return "";
        }
    }
    
    
    public int getLine(String callId){
        try{
    
            if(stack == null)
                return -1;
            
            // -1 means no stack or an exception.
            return stack.CallIDToLine(callId);
            
        }catch(Throwable exc){        
            logError(2, "API_CallIDToLine", exc);
            return -1;
        }
    }


    
    // Set the preferred line to be used for outgoing calls
    public boolean setLine(int line){

        try{

            if(stack == null)
                return false;

            return stack.API_SetLine(line);

        }catch(Throwable exc){
            logError(2, "SIPStack SetLine", exc);
            return false;
        }
    }

    
    // Set the line by label
    public boolean setLineEx(String label){

        try{

            if(stack == null)
                return false;

            return stack.API_SetLineEx(label);

        }catch(Throwable exc){
            logError(2, "SIPStack SetLineEx", exc);
            return false;
        }
    }

    
    // Get the current line 
    public int getLine(){

        // Both the stack and its engine must exist. Otherwise -1 is returned.
        if(stack == null || stack.common == null)
            return -1;

        return stack.API_GetLine();
    }


    // Start a call to specified SIP-URI
    public boolean call(int line,String sipuri){

        try{

            if(stack == null)
                return false;

            return stack.API_Call(line, sipuri);

        }catch(Throwable exc){
            logError(2, "SIPStack Call", exc);
            return false;
        }
    }

    // Start a call to specified SIP-URI with flags
    public boolean callWithFlags(int line,String sipuri,int flags){

        try{

            if(stack == null)
                return false;

            return stack.API_Call(line, sipuri,flags);

        }catch(Throwable exc){
            logError(2, "SIPStack Call", exc);
            return false;
        }
    }
    


    
    // Start a call; the boolean argument is ignored
    public boolean callAlt(int line, String dest, boolean legacy){

        try{

            if(stack == null)
                return false;

            return stack.API_Call(line, dest);

        }catch(Throwable exc){
            logError(2, "SIPStack Call", exc);
            return false;
        }
    }

    
    // Start a call with provided flags
    public boolean callEx(int line, String sipuri, int flags){

        if(stack == null)
            return false;

        return stack.API_CallEx(line, sipuri, flags);
    }
    
    
    private boolean validateStub(String sipstub){
        
        return validateStubPair(sipstub, "");
    }

    private boolean validateStubPair(String arg, String aux){
        
        return false;
    }

    public boolean isStubbed(){
        
        return false;
    }    
    

    public boolean addVideo(int line, int direction, int flags){

        if(stack == null)
            return false;

        return stack.API_AddVideo(line, direction, flags);
    }

    private void acceptVideo(int line, int mode, boolean permanent){

        if(stack == null)
            return;
        
        stack.API_VideoAccept(line, mode, permanent);
    }

    private boolean isVideoDisplayAccepted(){

        if(stack == null)
            return false;

        return stack.API_VideoDisplayAccept();
    }

    private String getVideoCodec(){

        if(stack == null)
            return "";

        return stack.API_VideoGetCodec();
    }

    private String getVideoContainer(){

        if(stack == null)
            return "";

        return stack.API_VideoGetCointainer();
    }

    /**
     * Reads pfLevel directly from the engine, with 0 when there is none.
     */
    private int getCommonPF(){

        if(stack == null || stack.common == null)
            return 0;

        return stack.common.pfLevel;
    }

    private int getVideoPayload(){
        
        // Without a stack, payload 126 is returned.
        if(stack == null)
            return 126;

        return stack.API_VideoGetPayload();
    }


    private boolean stopVideo(int line, int mode){

        if(stack == null)
            return false;

        return stack.API_StopVideo(line, mode);
    }

    private String getVideoRtpAddress(){

        if(stack == null)
            return "";

        return stack.API_GetVideoRTPAddrForPlayback();
    }


    private boolean sendVideoRtp(int line,byte[] frame, int last){

        if(stack == null)
            return false;
        
        return stack.API_SendVideoRTP(line,frame,last);
    }

    
    // Accept a call on the given line
    public boolean accept(int line){

        // stubCount is always 0 here, so the result equals the stack's answer.
        int stubCount = 0;
                
        if(stack == null)
            return false;
        
        boolean res= stack.API_Accept(line);
        if(stubCount == 0 && !res)
            return false;
        
        return true;
    }

    
    // Accept a call on the given line (strict)
    public boolean acceptStrict(int line){

        int stubCount = 0;
                
        if(stack == null)
            return false;
        
        boolean res= stack.API_AcceptStrict(line);
        if(stubCount == 0 && !res)
            return false;
        
        return true;
    }


    // Decline a call
    public boolean reject(int line){

        int stubCount = 0;

        if(stack == null)
            return false;

        boolean res= stack.API_Reject(line);
        if(stubCount == 0 && !res)
            return false;

        return true;
    }

    
    // Decline a call with a reason
    public boolean rejectEx(int line, String reason){

        int stubCount = 0;

        if(stack == null)
            return false;

        boolean res=stack.API_RejectEx(line, reason);
        if(stubCount == 0 && !res)
            return false;

        return true;
    }
    

    // Disconnect the call on current line
    public boolean hangup(){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_Hangup();
            
        }catch(Throwable exc){
            logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }
    
    
    // Disconnect the call on given line
    public boolean hangup(int line){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_Hangup(line);
            
        }catch(Throwable exc){
            logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }
    
    
    // Disconnect the call on given line with message reason
    public boolean hangup(int line, String reason){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_Hangup(line, reason);
            
        }catch(Throwable exc){
            logError(2, "SIPStack Hangup", exc);
            return false;
        }
    }


    // Transfer a call on given line to a sip uri
    public boolean transfer(int line, String destURI){

        if(stack == null)
            return false;

        return stack.API_Transfer(line, destURI);
    }


    // Start a conference
    public boolean conference(String destination){

        if(stack == null)
            return false;

        return stack.API_Conf(destination);
    }
    
    
    // Add a line to the conference
    public boolean addToConference(int line, String number){
        
        if(stack == null)
            return false;
        
        // -1 is passed as the conference id, the same as in the other overloads without one.
        return stack.API_ConfEx(line, number, true, -1);
    }
    
    
    // Add a line to the conference
    public boolean addToConference(int line){

        if(stack == null)
            return false;

        return stack.API_ConfEx(line, "", true, -1);
    }


    // Add a line to the conference
    public boolean addToConferenceMode(int line, String command, boolean hold){

        if(stack == null)
            return false;

        return stack.API_ConfEx(line, command, hold, -1);
    }
    
    
    // Add a line to the given conference
    public boolean addToConferenceWithId(int line, String command, boolean hold, int conf){

        if(stack == null)
            return false;

        return stack.API_ConfEx(line, command, hold, conf);
    }


    // Mute sound of line with level
    public boolean muteWithLevel(int line, boolean activate, int level){

        if(stack == null)
            return false;

        return stack.API_MuteEx(line, activate, level);
    }
    
    
    // Mute sound of line
    public boolean mute(int line, boolean activate){

        if(stack == null)
            return false;

        return stack.API_Mute(line, activate);
    }


    // Mute sound of line with level
    public boolean muteEx(int line, boolean activate, int level){

        if(stack == null)
            return false;

        return stack.API_MuteEx(line, activate, level);
    }


    // Check if sound is muted
    public int isMuted(int line){

        if(stack == null)
            return -1;

        return stack.API_IsMuted(line);
    }

    
    // Check if a line is on hold
    public int isOnHold(int line){

        if(stack == null)
            return -1;

        return stack.API_IsOnHold(line);
    }

    
    // Ignore an incoming call
    public boolean ignoreCall(int line){

        if(stack == null)
            return false;

        return stack.API_Ignore(line);
    }


    // Forward a call
    public boolean forwardCall(int line, String number){

        if(stack == null)
            return false;

        return stack.API_Forward(line, number);
    }


    // Enable/disable hold state for line
    public boolean holdCall(int line, boolean activate){
        
        if(stack == null)
            return false;
        
        return stack.API_Hold(line, activate);
    }


    // Change the hold state for line
    public boolean toggleHold(int line){
        
        if(stack == null)
            return false;

        return stack.API_HoldChange(line);
    }


    // Send DTMF digits
    public boolean sendDtmf(int line, String digits){
        
        if(stack == null)
            return false;

        return stack.API_Dtmf(line, digits);
    }


    // Send SIP INFO
    public boolean sendInfo(int line, String digits){

        if(stack == null)
            return false;

        return stack.API_Info(line, digits);
    }


    // Send USSD
    public boolean sendUssd(int line, String destination, String text){

        if(stack == null)
            return false;

        return stack.API_SendUSSD(line, destination, text);
    }


    // Send chat input to given destination
    public boolean sendChat(int line,String sipuri,String data,String mime,int flags){

        // The last send time is reset even when the send is refused below.
        if(stack == null)
            return false;
            
        if(stack.common != null)
            stack.common.lastChatSendTime=0;

        // Chat states 0 and 2 refuse sending, and the stack is not called.
        if(PhoneEngine.chatState == 0 || PhoneEngine.chatState == 2)
            return false;
        
        return stack.API_SendChat(line, sipuri, data, mime, flags);
    }


    // Send chat input to given destination with default contenttype
    public boolean sendChat(int line, String destination, String text){

        if(stack == null)
            return false;
            
        // Same reset and chat state check as the five-argument sendChat.
        if(stack.common != null)
            stack.common.lastChatSendTime=0;

        if(PhoneEngine.chatState == 0 || PhoneEngine.chatState == 2)
            return false;

        return stack.API_SendChat(line, destination, text);
    }


    // Send chat input to given destination with specified contenttype
    public boolean sendChat(int line, String destination, String text, String contentType){

        if(stack == null)
            return false;

        // Same reset and chat state check as the other sendChat overloads.
        if(stack.common != null)
            stack.common.lastChatSendTime=0;

        if(PhoneEngine.chatState == 0 || PhoneEngine.chatState == 2)
            return false;
        
        return stack.API_SendChat(line, destination, text, contentType);
    }


    // Send SMS to given destination
    public boolean sendSms(int line, String sipuri, String text){

        if(stack == null)
            return false;

        return stack.API_SendSMS(line, sipuri, text);
    }


    // Send SMS to given destination
    public boolean sendSmsEx(int line, String destination, String text, String param, int flags){

        if(stack == null)
            return false;

        return stack.API_SendSMS(line, destination, text, param, flags);
    }


    // Send chat isComposing status to given destination
    public boolean sendChatIsComposing(int line, String buddies){


        if(stack == null)
            return false;

        return stack.API_SendChatIsComposing(line, buddies);
    } 


    // Change the input level
    public boolean setVolumeIn(int level){

        if(stack == null)
            return false;

        return stack.API_SetVolumeIn(level);
    }


    // Change the output level
    public boolean setVolumeOut(int level){

        if(stack == null)
            return false;

        return stack.API_SetVolumeOut(level);
    }


    // Sets the volume for given or current line
    public boolean setVolume(int line, int level){

        if(stack == null)
            return false;

        return stack.API_SetVolume(line, level);
    }


    // Sets the volume for given or current line
    public boolean setVolumeEx(int line, int level, int mask){

        if(stack == null)
            return false;

        return stack.API_SetVolume(line, level, mask);
    }


    // Gets the volume for given or current line
    public int getVolume(int line){

        if(stack == null)
            return -1;

        return stack.API_GetVolume(line);
    }


    // Gets the volume for given or current line
    public int getVolumeEx(int line, int mask){
        
        if(stack == null)
            return -1;

        return stack.API_GetVolume(line, mask);
    }


    // Change library log level 
    public boolean setLogLevel(int loglevel){

        if(stack == null)
            return false;

        // Sets the level on the engine and then has the engine refresh it, so the new level takes
        // effect.
        stack.common.logLevel=loglevel;
        stack.common.refreshLogLevel();

        return true;
    }


    // Check if a call is in progress
    public boolean hasCallInProgress(){
        try{
    
            if(stack == null || stack.mainthread == null)
                return false;
            
            return stack.mainthread.inCall();
            
        }catch(Throwable exc){
            logError(2, "SIPStack HasCallInProgress", exc);
            return false;
        }
    }


    // Check if a call is in speaking state
    public boolean hasCallInSpeaking(){
        try{
    
            if(stack == null || stack.mainthread == null)
                return false;
            
            return stack.mainthread.isSpeakingCall();
            
        }catch(Throwable exc){
            logError(2, "SIPStack HasCallInSpeaking", exc);
            return false;
        }
    }
    
    
    // Get the in-call state
    public int getCallState(){
        try{
    
            if(stack == null || stack.mainthread == null)
                return 0;
            
            // Returns the main thread's call count, with 0 when there is no main thread or on an
            // exception.
            return stack.mainthread.callCount();
            
        }catch(Throwable exc){
            logError(2, "SIPStack IsInCall", exc);
            return 0;
        }
    }
    
    
    // Check if user is speaking
    public boolean isSpeaking(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_IsSpeaking();
    }
    
    
    // Get the number of connected calls
    public int getConnectedCallCount(){
        try{
    
            if(stack == null || stack.mainthread == null)
                return 0;
            
            return stack.mainthread.connectedCount();
            
        }catch(Throwable exc){
            logError(2, "SIPStack GetCurrentConnectedCallCount", exc);
            return 0;
        }
    }
    
    
    // Set the current idle state
    public boolean setIdle(boolean paused){
        try{
    
            if(stack == null || stack.common == null)
                return false;
            
            // Passes the fixed arguments 10 and true along with the requested state.
            return stack.common.setIdleState(paused, 10, true);
            
        }catch(Throwable exc){
            logError(2, "SIPStack SetIdle", exc);
            return false;
        }
    }


    // Returns if the idle state is set
    public boolean isIdle(){
        try{
    
            if(stack == null || stack.common == null)
                return false;
            
            return stack.common.isIdleState();
            
        }catch(Throwable exc){
            logError(2, "SIPStack IsIdle", exc);
            return false;
        }
    }


    // Returns the current online state
    public boolean isOnline(){
        try{
    
            // On an exception this reports online (true), while a missing stack or engine reports
            // offline.
            if(stack == null || stack.common == null)
                return false;
            
            return stack.API_IsOnline();
            
        }catch(Throwable exc){
            logError(2, "SIPStack IsOnline", exc);
            return true;
        }
    }


    // Returns the current online status code
    public int getOnlineState(){
        try{

            // 1 is returned both without an engine and on an exception.
            if(stack == null || stack.common == null)
                return 1;
            
            return stack.common.getStatusCode();
            
        }catch(Throwable exc){
            logError(2, "SIPStack IsOnline", exc);
            return 1;
        }
    }    


    // Returns if a rating request should be performed
    public boolean needRatingRequest(){
        try{
    
            // A rating request is reported as needed when there is no stack or on an exception.
            if(stack == null)
                return true;
            
            return stack.API_NeedRatingRequest();
            
        }catch(Throwable exc){
            logError(2, "SIPStack NeedRatingRequest", exc);
            return true;
        }
    }



    // Get the registration failure reason
    public String getRegFailReason(boolean raw){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetRegFailReason(raw);
    }


    // Get account registration state
    public int getAccountRegState(String username, String password, String authname, String domain, boolean outbound, boolean sendreg){

        if(stack == null)
            return -1;

        return stack.API_GetAccountRegState(username, password, authname, domain, outbound, sendreg);
    }


    // Get account registration state as text
    public String getAccountRegStateString(String username, String password, String authname, String domain, boolean outbound, boolean sendreg){

        if(stack == null)
            return "SIP stack not initialized";

        return stack.API_GetAccountRegStateString(username, password, authname, domain, outbound, sendreg);
    }


    // Get detailed stack status
    public String getGlobalStatus(){

        if(stack == null)
            return "SIP stack not initialized";

        return stack.API_GetGlobalStatus();
    }



    // Check if the peer on the given line runs the vendor's software
    public boolean isPeerVendorEndpoint(int index){

        if(stack == null)
            return false;

        return stack.API_PeerIsMizu(index);
    }


    // Check if the current server runs the vendor's software
    public boolean isVendorServer(){

        if(stack == null)
            return false;

        return stack.API_ServerIsMizu();
    }


    // Get disconnect reason text
    public String getDiscReasonText(String defaultText){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetDiscReasonText(defaultText);
    }


    // Check if the stack should be reset
    public int getShouldReset(){
        try{
    
            if(stack == null)
                return 0;
            
            return stack.API_ShouldReset();
            
        }catch(Throwable exc){
            logError(2, "SIPStack ShouldReset", exc);
            return 0;
        }
    }

    // Check if a reset is needed before a call
    public boolean shouldResetBeforeCall(){
        try{
    
            // Without a stack a reset is reported as needed, but an exception reports that none is
            // needed.
            if(stack == null)
                return true;
            
            return stack.API_ShouldResetBeforeCall();
            
        }catch(Throwable exc){
            logError(2, "SIPStack ShouldResetBeforeCall", exc);
            return false;
        }
    }


    // Check if the engine is in Bluetooth state
    public boolean hasBluetoothState(){

        // Any state of 8 or more counts, so state 10 also reports true.
        if(stack == null || stack.common == null)
            return false;
        
        if( stack.common.state >= 8 )
            return true;
        
        return false;
    }

    
    // Check if the engine is in Bluetooth state
    public boolean isBluetoothState(){
        
        // Same test as hasBluetoothState.
        if( stack == null || stack.common == null)
            return false;
        
        if( stack.common.state >= 8 )
            return true;
        
        return false;
    }


    // Play a sound file on the given line
    public boolean playSound(int line, String file, boolean noFallback, boolean asMessage ,int flags){

        if(stack == null)
            return false;

        // Plays with fixed defaults: 0, false, an empty string and false for the arguments not
        // exposed here.
        return stack.API_PlaySound(line, file, 0, false, noFallback, asMessage, flags, "", false);
    }


    // Stream sound from an input stream on the given line
    public boolean streamSoundStream(int line, int gain, InputStream soundbytes){

        if( stack == null || stack.common == null)
            return false;

        return stack.API_StreamSoundStream(line, gain, soundbytes);
    }


    // Stream sound from a buffer on the given line
    public boolean streamSoundBuffer(int line, int gain, byte[] audio, int codec){

        if (stack == null || stack.common == null)
            return false;

        return stack.API_StreamSoundBuff(line, gain, audio, codec);
    }


    // Not supported; always returns false
    public boolean playStubInts(int first, int more, int multiple){
        
        // The stack is checked, but the result is false either way.
        if(stack == null)
            return false;

        return false;
    }

    // Not supported; always returns false
    public boolean stubString(String sipCode){

        if(stack == null)
            return false;

        return false;
    }


    // Not supported; always returns false
    public boolean stubStringBoolean(String sipUri, boolean audioCfg){

        if(stack == null)
            return false;

        return false;
    }
    
    
    // Set or clear the Bluetooth state
    public void setBluetooth(boolean activate){

        // Turning Bluetooth on sets state 8 unless the state is already 10, which is kept. Turning
        // it off only resets states 8 and above, to 4. Lower states are left unchanged.
        try{
        
            if( stack == null || stack.common == null)
                return;

            stack.common.logMessage(5, "EVENT,apicall SetBluetooth " + ((activate)?"true":"false"));
            
            if(activate){
                if(stack.common.state!=10)
                    stack.common.state = 8;
            } else if(stack.common.state >= 8){
                stack.common.state = 4;
            }

        }catch(Throwable exc){
            logError(2, "SIPStack SetBluetooth", exc);
        }
    }


    // Check if the engine's maState is above 1
    public boolean isMaActive(){

        // True only when maState is 2 or more.
        if( stack == null || stack.common == null)
            return false;

        if( stack.common.maState > 1 )
            return true;
        
        return false;
    }


    // Route audio to loudspeaker or not
    public boolean setSpeakerMode(boolean activate){
        try{
    
            if(stack == null || stack.common == null)
                return false;
            
            return stack.API_SetSpeakerMode(activate);
            
        }catch(Throwable exc){
            logError(2, "SIPStack SetSpeakerMode", exc);
            return false;
        }
    }
    
    
    // Get the display name of an incoming call
    public String getIncomingDisplay(int line){
        try{
    
            if(stack == null)
                return "";
        
            return stack.API_GetIncomingDisplay(line);
            
        }catch(Throwable exc){
            logError(2, "SIPStack GetIncomingDisplay", exc);
            return "";
        }
    }    

        
    // Set the SSLContext
    boolean setSslContext(SSLContext context){
        try{
    
            if(stack == null)
                return false;
            
            return stack.API_SetSSLContext(context);
        }catch(Throwable exc){
            logError(2, "SIPStack API_SetSSLContext", exc);
            return false;
        }
    } 
    

    // Get and clear the buffered log lines
    public String getLogs(){
        // Returns all buffered log lines joined with '\n' and empties the buffer. If logCount is
        // below 1 or no lines are buffered, it returns "" and leaves the buffer as it is.
        try{
    
            if(stack == null || stack.common == null || stack.common.logCount< 1 ||
                stack.common.logLines == null)
                return "";
            
            // This size check runs without the lock and only skips the work when the buffer is
            // empty. The real copy happens under the lock below.
            if(stack.common.logLines.size() <= 0)
                return "";

            if(logBuffer == null)
                logBuffer = new StringBuilder();

            // The builder is reused between calls and cleared here, so text from an earlier call
            // never leaks into the result.
            logBuffer.setLength(0);
            // Copying and clearing happen under the same lock. A line that another holder of the
            // lock adds can therefore never be cleared without first being copied.
            synchronized(stack.common.logLines){

                int curr = 0;

                while(curr < stack.common.logLines.size()){
                    
                    logBuffer.append(stack.common.logLines.get(curr));
                    logBuffer.append('\n');
                    curr++;
                }

                stack.common.logLines.clear();
            }

            return logBuffer.toString();
            
        }catch(Throwable exc){
            logError(2, "SIPStack GetLogs", exc);
            return "";
        }
    }
    

    /**
     * Logs through the engine, so nothing is logged while there is no engine. Its own exceptions
     * are swallowed, so it can be called from catch blocks without throwing again.
     */
    private void logError(int level, String title, Throwable exc){
        try{
            
            if(stack == null || stack.common == null)
                return;
    
            stack.common.logError(level, title, exc);
            
        }catch(Throwable exc2){}
    }


    // Poll pending events
    public String poll(){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_Poll();
    }


    // Poll pending events synchronously
    public String pollSync(){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_PollSync();
    }


    // Poll pending events
    public String pollAlt(){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_Poll();
    }


    // Get the current address
    public String getAddress(){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetAddress();
    }


    // Get the filename of the last recording
    public String getLastRecFileName(){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLastRecFileName();
    }


    // Run the stack test
    public boolean test(){
        if(stack == null || stack.common == null)
            return false;

        return stack.API_Test();
    }
    

    // Run an echo test
    public String testEcho(String text){
        if(stack == null || stack.common == null)
            return "Not started";

        return stack.API_TestEcho(text);
    }


    // Set multiple stack parameters
    public boolean setParameters(String params){
        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetParameters(params);
    }


    // Set a stack parameter
    public boolean setParameter(String key, String value){

        if(stack == null)
            return false;

        return stack.API_SetParameter(key, value);
    }


    // Set a stack parameter
    public boolean setParameter(String key, int value){

        if(stack == null)
            return false;

        return stack.API_SetParameter(key, value);
    }


    // Set a stack parameter
    public boolean setParameter(String key, long value){

        if(stack == null)
            return false;

        return stack.API_SetParameter(key, value);
    }


    // Set a stack parameter
    public boolean setParameter(String key, boolean value){

        if(stack == null)
            return false;

        return stack.API_SetParameter(key, value);
    }


    // Set a line parameter
    public boolean setLineParameter(int line, String key, String value, int extra){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetLineParameter(line, key, value, extra);
    }


    // Get a line parameter
    public String getLineParameter(int line, String key){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLineParameter(line, key);
    }


    // Get a stack parameter
    public String getParameter(String key){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetParameter(key);
    }


    // Set the SSID
    public boolean setSsid(String ssid){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetSSID(ssid);
    }


    // Delete settings
    public boolean delSettings(int type){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_DelSettings(type);
    }


    // Get the configuration hash
    public String getConfigHash(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetConfigHash();
    }


    // Get the current file encryption state
    public int isEncrypted(){

        if(stack == null || stack.common == null)
            return -1;

        return stack.API_IsEncrypted();
    }


    // Get the binary directory
    public String getBindir(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetBindir();
    }


    // Get the working directory
    public String getWorkdir(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetWorkdir();
    }


    // Get the alternative working directory
    public String getAltWorkdir(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetAltWorkdir();
    }


    // Delete record files
    public boolean recFilesDelete(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_RecFiles_Del();
    }


    // Clear record files
    public boolean recFilesClear(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_RecFiles_Clear();
    }


    // Upload record files
    public boolean recFilesUpload(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_RecFiles_Upload();
    }


    // Get the current VAD state
    public String getVad(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_VAD();
    }


    // Get the VAD state of the given line
    public String getVad(int line){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_VAD(line);
    }


    // Get RTP statistics
    public String getRtpStat(int line){
        if(stack == null || stack.common == null)
            return "";

        return stack.API_RTPStat(line);
    } 
    
    
    public boolean isRegistered(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_IsRegistered();
    }


    public boolean isRegisteredState(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_Registered();
    } 
    
    
    // Returns the extended registration state
    public int getRegisteredState(){

        if(stack == null || stack.common == null)
            return 0;

        return stack.API_IsRegisteredEx();
    }


    // Save data to a local file
    public boolean saveFile(String key, String value){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SaveFile(key, value);
    }


    // Save data to a local file
    public boolean saveFileRaw(String key, String value){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SaveFileRaw(key, value);
    }


    // Save data to a remote file
    public boolean saveFileRemote(String key, String value){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SaveFileRemote(key, value);
    }


    // Load data from a local file
    public String loadFile(String key){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_LoadFile(key);
    }


    // Load data from a remote file
    public boolean loadFileRemote(String key){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_LoadFileRemote(key);
    }


    // Load data from a remote file synchronously
    public String loadFileRemoteSync(String key){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_LoadFileRemoteSync(key);
    }


    // Run a HTTP Get
    public String httpGet(String url){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_HTTPGet(url);
    }


    // Run a HTTP Post
    public boolean httpPost(String url, String content){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_HTTPPost(url, content);
    }


    // Run a general HTTP request
    public String httpRequest(String url, String content){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_HTTPReq(url, content);
    }


    // Run a general HTTP request asynchronously
    public boolean httpRequestAsync(String type, String params){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_HTTPReqAsync(type, params);
    }


    // Clears all login credentials
    public boolean clearCredentials(){

        if(stack == null)
            return false;

        return stack.API_ClearCredentials();
    }


    // Send a SIP message
    public boolean sendSipMessage(int line, String destination, String content, String text){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SendSIPMessage(line, destination, content, text);
    }


    // Send a raw SIP message
    public boolean sendSip(String message){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SendSIP(message);
    }


    // Get a SIP header of the line
    public String getSipHeader(int line, String header){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetSIPHeader(line, header);
    }


    // Get an SDP field of the line
    public String getSdpField(int line, String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetSDPField(line, info);
    }


    // Get a SIP message of the line
    public String getSipMessage(int line,int kind,int mode){

        if(stack == null || stack.common == null)
            return "";
        
        return stack.API_GetSIPMessage(line, kind, mode);
    }
    

    // Set a SIP header for the line
    public boolean setSipHeader(int line, String header){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetSIPHeader(line, header);
    }


    // Set an SDP field for the line
    public boolean setSdpField(int line, String field, int mode){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetSDPField(line, field, mode);
    }


    // Set audio RTP extension
    public boolean setRtpHeaderExtension(int line, int profile, int data){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_RTPHeaderExtension(line, profile, data);
    }


    // Set audio RTP extension
    public boolean setRtpHeaderExtension(int line, int profile, String data){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_RTPHeaderExtension(line, profile, data);
    }


    // Send an ED-137 PTT state
    public boolean pttEd137(int line, int pttType, int pttId){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_ED137PTT(line, pttType, pttId);
    }


    // Send an ED-137 PTT state with default mode
    public boolean pttEd137Default(int line, int pttType){

        if(stack == null || stack.common == null)
            return false;

        // -1 is passed as the third value.
        return stack.API_ED137PTT(line, pttType, -1);
    }


    // Set UUI to be transmitted
    public boolean setUui(int line, String uui, int encoding){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetUUI(line, uui, encoding);
    }


    // Get line status
    public int getLineStatus(int line){

        if(stack == null || stack.common == null)
            return -1;

        return stack.API_GetLineStatus(line);
    }


    // Get status text of selected line
    public String getLineStatusText(int line){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLineStatusText(line);
    }


    // Get info of last call
    public String getLastCallDetails(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLastCallDetails();
    }


    // Get own SIP-URI
    public String getMySipUri(boolean beVerbose){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetMySIPURI(beVerbose);
    }


    // Get the status text of a profile
    public String getProfileStatusText(String profile){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetProfileStatusText(profile);
    }


    // Are we currently receiving a video ?
    public boolean isIncomingVideo(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_IsIncomingVideo();
    }


    // Get the last received INVITE
    public String getLastRecInvite(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLastRecInvite();
    }


    // Get the last sent INVITE
    public String getLastSentInvite(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLastSentInvite();
    }


    // Get the last received SIP message of the given kind
    public String getLastRecSipMessage(String kind){

        if(stack == null || stack.common == null)
            return "";
        
        return stack.API_GetLastRecSIPMessage(kind);
    }
    
    
    // Add a log message
    public boolean addLog(String message){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_AddLog(message);
    }


    // Add a log message with given log level
    public boolean addLog(int level, String message){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_AddLog(level, message);
    }
    

    // Push the contact list
    public boolean pushContactlist(String list){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_PushContactlist(list);
    }


    // Return current presence state
    public String getPresenceStatus(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetPresenceStatus();
    }


    // Set current presence state
    public boolean setPresenceStatus(String status){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetPresenceStatus(status);
    }


    // Request a presence status
    public boolean checkPresence(String list){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_CheckPresence(list);
    }


    // Request a BLF status
    public boolean checkBlf(String extension){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_CheckBLF(extension);
    }


    // Disable BLF for the given list
    public boolean disableBlf(String list){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_DisableBLF(list);
    }


    // Unsubscribe all current subscriptions
    public boolean unsubscribe(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_Unsubscribe();
    }


    // Set a new user
    public boolean newUser(String username){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_NewUser(username);
    }


    // Set the list of blacklisted numbers
    public boolean setBlacklist(String list){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetBlacklist(list);
    }


    // Add a number to the blacklist
    public boolean addToBlacklist(String number){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_AddToBlacklist(number);
    }


    // Get list of all blacklisted numbers
    public String getBlacklist(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetBlacklist();
    }


    public boolean numExists(){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_NumExists();
    }


// -- contacts -------------------------------------------------------------------

    // Store a contact change
    public boolean setContact(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContact(oldValue, newValue);
    }


    // Store a phone number change in the contactlist
    public boolean setContactPhone(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContactPhone(oldValue, newValue);
    }


    // Store a sip change in the contactlist
    public boolean setContactSip(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContactSIP(oldValue, newValue);
    }


    // Store a name change in the contactlist
    public boolean setContactName(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContactName(oldValue, newValue);
    }


    // Store a speeddial change in the contactlist
    public boolean setContactSpeedDial(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContactSpeedDial(oldValue, newValue);
    }


    // Store a status change in the contactlist
    public boolean setContactStatus(String oldValue, String newValue){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContactStatus(oldValue, newValue);
    }


    // Get the phone number of a contact
    public String getContactPhone(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactPhone(info);
    }


    // Get the sip uri of a contact
    public String getContactSip(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactSIP(info);
    }


    // Get the name of a contact
    public String getContactName(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactName(info);
    }


    // Get the speeddial of a contact
    public String getContactSpeedDial(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactSpeedDial(info);
    }


    // Add a new contact to the contactlist
    public boolean addContact(String info){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_AddContact(info);
    }


    // Remove a contact from the contactlist
    public boolean delContact(String info){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_DelContact(info);
    }
    

    // Get a contact
    public String getContact(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContact(info);
    }


    // Get the presence of a contact
    public String getContactPresence(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactPresence(info);
    }


    // Get the presence of a contact as text
    public String getContactPresenceStr(String info){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContactPresenceStr(info);
    }


    // Set contacts
    public boolean setContacts(String entries){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetContacts(entries);
    }


    // Get all contacts
    public String getContacts(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetContacts();
    }
    
    
    // Check for new voicemail
    public boolean checkVoicemail(int  line){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_CheckVoicemail(line);
    }


    // Record the given line
    public boolean record(int line){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_Record(line);
    }


    // Get the MAC address
    public String getMac(){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetMAC();
    }


    public String getAudioDeviceList(int outputs) {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetAudioDeviceList(outputs);
    }

    public boolean setAudioDevice(int mode, String device) {

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetAudioDevice(mode, device);
    }

    public String getAudioDevice(int mode) {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetAudioDevice(mode);
    }
    
    
    public boolean setAudioDeviceEx(int mode, String device, int subDevice) {

        if(stack == null || stack.common == null)
            return false;

        return stack.API_SetAudioDevice(mode, device, subDevice);
    }

    public String getCallerId() {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetCallerID();
    }

    public String getCallerId(int line) {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetCallerID(line);
    }

    public String getCallerId(int line, int special) {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetCallerID(line,special);
    }


    // Get details of the given line
    public String getLineDetails(int line){

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetLineDetails(line);
    }


    // Get the hidden line
    public int getHiddenLine(){

        if(stack == null || stack.common == null)
            return -1;

        return stack.API_HiddenLine();
    }
    
  
    public boolean credentialsChanged(String username, String password){

        if(stack == null || stack.common == null)
            return false;

        return stack.API_CredentialsChanged(username, password);
    }
    
     
    // Disable unregister
    public void noUnregister(){

        if(stack == null || stack.common == null)
            return;

        stack.API_NoUnregister();
    }


    // Get the device id
    public String getDeviceId() {

        if(stack == null || stack.common == null)
            return "";

        return stack.API_GetDeviceID();
    }


    // Get currently active push notification mode
    public int getPushNotifications(){

        // Reduces the engine's push state to 0..3. 0 stays 0, 23 gives 3, 12 or 13 give 2, and
        // every other state gives 1. Without an engine, or on an exception, the result is also 1.
        try{

            if(stack == null || stack.common == null)
                return 1;

            // Passes true to getPushState, where getPushNotificationsEx passes the caller's
            // choice.
            int pushState=stack.common.getPushState(true);

            // The state name is built only at log level 5 or above, so lower levels skip the
            // string work.
            if(stack.common.logLevel >= 5){
                stack.common.logDebug("apireq2 " + PhoneEngine.pushStateName(pushState));
            }

            // Map the internal push state to 0..3
            if(pushState == 0)
                return 0;

            if(pushState==23)
                return 3;

            if(pushState==12 || pushState==13)
                return 2;

            return 1;

        }catch(Throwable exc){
            logError(2, "SIPStack API_GetPushNotifications", exc);
            return 1;
        }
    }
    

    // Get currently active push notification state
    public int getPushNotificationsEx(boolean pushDirect){

        // Returns the raw engine push state, unlike getPushNotifications. -1 means no engine or an
        // exception.
        try{

            if(stack == null || stack.common == null)
                return -1;

            int pushState=stack.common.getPushState(pushDirect);

            if(stack.common.logLevel >= 5){
                stack.common.logDebug("apireq1 " + PhoneEngine.boolName(pushDirect) + " " + PhoneEngine.pushStateName(pushState));
            }

            return pushState;

        }catch(Throwable exc){
            logError(2, "SIPStack API_GetPushNotificationsEx", exc);
            return -1;
        }
    }


    // Set currently active push notification mode
    public boolean setPushNotifications(int method, String id, String package_name, String gateway){

        // Maps the requested push mode onto the engine's push state and stores the gateway, client
        // id and package name. Returns true when push was turned off (method <= 0) or is now
        // available. Null strings count as empty, and any exception gives false.
        try{

            if(stack == null || stack.common == null)
                return false;

            if(method!=0 && PhoneEngine.pushDisabled)
                return false;
            
            if(PhoneEngine.licenseLevel < 1){
                stack.common.logMessage(2, "EVENT,push is not available with this license" );
                return false;
            }

            if(stack.common.logLevel>=5)
                stack.common.logMessage(5, "EVENT,apicall API_SetPushNotifications " + PhoneEngine.pushStateText(method) + " / " + id + " / " + package_name + " / " + gateway);

            // Both values are read before anything changes. orgState is compared later with the
            // availability after the update, to spot a change away from 0.
            int curState=PhoneEngine.currentPushState;
            int orgState=stack.common.pushAvailability();

            // Fall back to the current state for out of range modes
            if(method < 0 || method > 3){
                // Any mode outside 0..3, including -1, is replaced by the current state. For
                // example, method 7 with a current state of 2 goes on as 2.
                method=curState;
            }

            // After the fallback, this rejects only a current push state outside -1..3.
            if(method < -1 || method > 3){

                if(stack.common.logLevel>=5)
                    stack.common.logMessage(5, "WARNING,invalid push state " + PhoneEngine.pushStateText(method));

                return false; 
            }

            // Set before the input is cleaned, so a request still counts as made even if the later
            // steps discard every value.
            stack.common.pushRequested=true;

            // Convert null values to empty strings
            if(id==null)
                id="";

            if(package_name==null)
                package_name="";

            if(gateway==null)
                gateway="";

            // Discard too short input
            if(id.length() > 0 && id.length() < 4){

                if(stack.common.logLevel>=5)
                    stack.common.logMessage(5, "WARNING,invalid clientid / token: " +  id);

                id="";
            }

            // A package name of 1 or 2 characters is dropped. The length is checked before the
            // trailing ';' is removed, so "ab;" passes and becomes "ab".
            if(package_name.length() > 0 && package_name.length() < 3){

                if(stack.common.logLevel>=5)
                    stack.common.logMessage(5, "WARNING,invalid packagename: " +  package_name);

                package_name="";
            }

            // Remove trailing ;
            if(package_name.length() > 0 && package_name.charAt(package_name.length()-1)==';')
                package_name=package_name.substring(0, package_name.length()-1);

            // Mode 1 becomes mode 3 only when all of these hold: a gateway was given, a client id
            // and a package name are known (new or stored), the current state is not 2, and
            // neither push status is 12 or 23.
            if(method==1 && gateway.length() > 0 && (id.length() > 0 || PhoneEngine.fcmClientId.length() > 0) && (package_name.length() > 0
                || stack.common.getLocalPackage().length() > 0) && PhoneEngine.currentPushState != 2 &&
                stack.common.pushStatusA != 12 && stack.common.pushStatusA != 23 &&
                stack.common.pushStatusB != 12 && stack.common.pushStatusB != 23
                ){

                method=3;
            }

            // Save data if available before we report state change
            if(gateway.length() > 0 && method > 0 && method != 2 &&
                !gateway.equals(PhoneEngine.fcmGateway)){

                PhoneEngine.fcmGateway = gateway;
                stack.API_SetParameter("fcmgateway", gateway);
            }

            // The client id and package name are stored for every mode, including 0, whenever they
            // are non-empty and new.
            if(id.length() > 0 && !id.equals(PhoneEngine.fcmClientId)){

                PhoneEngine.fcmClientId=id;
                stack.API_SetParameter("fcmclientid", id);
            }

            if(package_name.length() > 0 && !package_name.equals(PhoneEngine.packageName)){

                PhoneEngine.packageName=package_name;
                stack.API_SetParameter("packagename", package_name);
            }

            // A note is kept only when the mode really changes. It records the previous and new
            // state.
            if(PhoneEngine.currentPushState != method)
                stack.common.addNote("note_lastpushapiset", "from " + PhoneEngine.pushStateText(PhoneEngine.currentPushState) + " to " + PhoneEngine.pushStateText(method) + "  " + PhoneEngine.debugInfo());

            stack.common.setPushState(method, 5);

            if(stack.common.logLevel >= 5){
                stack.common.logMessage(5, "EVENT,push notification fcm state set to " + 
                    PhoneEngine.pushStateName(method) + " " + PhoneEngine.pushStateName(stack.common.getPushState(false)) );
            }

            // Runtime start-up is tried only when the engine has started, the main thread exists
            // and push status A is below 10.
            if(method > 0){

                // Initialize after all settings are updated
                if(stack.common.startTime != 0 && stack.mainthread != null && stack.common.pushStatusA < 10){

                    int newState=stack.common.pushAvailability();

                    // Registration is sent only when availability moves from 0 to 1 or 3 under
                    // mode 1 or 2.
                    if((method == 1 || method == 2) && orgState == 0 && (newState == 1 || newState == 3)){

                        if(stack.common.logLevel>=5)
                            stack.common.logDebug("runtime init via direct");
                        
                        stack.API_Register();
                    }

                    // The gateway path is taken only when availability moves from 0 to 2 or more
                    // under mode 1 or 3, the gateway is ready and the main thread is not busy.
                    if((method == 1 || method == 3) && orgState == 0 && newState >= 2 && stack.common.isGatewayReady() && !stack.mainthread.busy ){

                        if(stack.common.logLevel>=5)
                            stack.common.logDebug("runtime init via gateway");
                        
                        stack.mainthread.dispatch(34, null, -1, "", "");
                    }

                }
            }

            // Availability is read again here because the steps above may have changed it.
            if(method <= 0 || stack.common.pushAvailability() >= 1)
                return true;

            if(stack.common.logLevel>=5)
                stack.common.logMessage(5, "WARNING,unable to set push");

            return false;
            
        }catch(Throwable exc){
            logError(2, "SIPStack API_SetPushNotifications", exc);
            return false;
        }
    }

// End - PhoneFacade
}
