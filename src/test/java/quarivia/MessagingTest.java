/*
 * Exercises messaging and subscriptions between alice and bob on a local Kamailio: chat with
 * several content types, the composing notice, plain and 3GPP SMS, USSD, blacklist blocking,
 * presence, BLF, voicemail and capability queries. Some steps change static PhoneEngine settings
 * such as chatState, ims3gppSms and ims3gppUssd, which both phones share because they run in one
 * process. Each send is followed by Phones.event on the receiving phone, or on the sender for a
 * delivery status, so each step waits for the previous one to arrive.
 */
package quarivia;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessagingTest {

    static Kamailio kam;
    static PhoneFacade a, b;

    @BeforeClass
    public static void up() throws Exception {
        kam = new Kamailio();
        Phones.devices();
        a = Phones.phone(kam, "alice", "A");
        b = Phones.phone(kam, "bob", "B");
    }

    @AfterClass
    public static void down() throws Exception {
        a.stop(true);
        b.stop(true);
        kam.stop();
    }

    @Test
    public void chatSmsUssdAndBlacklist() throws Exception {
        assertTrue(a.sendChat(-1, "bob", "hello bob"));
        Phones.event(b, "CHAT,alice,text/plain,hello bob");
        Phones.event(a, "MESSAGESTATUS,bob,200 OK");
        assertTrue(a.sendChat(-1, "bob", "<b>hi</b>", "text/html"));
        Phones.event(b, "CHAT,alice,text/html,<b>hi</b>");
        assertTrue(a.sendChat(-1, "bob", "data", "text/plain", 0));
        assertTrue(a.sendSipMessage(-1, "bob", "application/json", "{\"a\":1}"));
        Phones.event(b, "CHAT,alice,application/json,{\"a\":1}");
        assertTrue(a.sendChatIsComposing(-1, "bob"));
        Phones.event(b, "COMPOSING,alice,active");

        // With chatState set to 2, sending chat is refused; the value is set back to 1 right
        // after.
        PhoneEngine.chatState = 2;
        assertFalse(a.sendChat(-1, "bob", "refused"));
        PhoneEngine.chatState = 1;

        // An empty target or an empty text is refused at once, while an unknown user is accepted
        // and its failure comes back as a 404 MESSAGESTATUS.
        assertFalse(a.sendChat(-1, "", "x"));
        assertFalse(a.sendChat(-1, "bob", ""));
        assertTrue(a.sendChat(-1, "nobody", "anyone?"));
        Phones.event(a, "MESSAGESTATUS,nobody,404 Not Found");

        assertTrue(a.sendSms(-1, "bob", "plain sms"));
        Phones.event(b, "CHAT,alice,text/plain,plain sms");
        PhoneEngine.ims3gppSms = 1;
        PhoneEngine.ims3gppSmsc = "bob"; // bob plays the SMSC
        // With 3GPP SMS on, the message goes to the SMSC user, bob, who gets an SMS event naming
        // sender alice and the number without its plus sign; the non-ASCII text arrives unchanged.
        assertTrue(a.sendSmsEx(-1, "+3612345", "Grüße", "", 0));
        Phones.event(b, "SMS,alice,3612345,Grüße");
        PhoneEngine.ims3gppSms = 0;

        assertFalse(a.sendUssd(-1, "bob", "*100#")); // USSD needs ims3gpp_ussd
        PhoneEngine.ims3gppUssd = 1;
        assertTrue(a.sendUssd(-1, "bob", "*100#"));
        Phones.event(b, "USSD,alice,*100#");

        // numExists is false while bob's blacklist is empty and true once it has entries.
        assertFalse(b.numExists());
        assertTrue(b.setBlacklist("carol"));
        // addToBlacklist appends to the list set before, giving "carol,alice".
        assertTrue(b.addToBlacklist("alice"));
        assertEquals("carol,alice", b.getBlacklist());
        assertTrue(b.numExists());
        assertTrue(a.sendChat(-1, "bob", "blocked?"));
        // Bob answers the blacklisted alice with 403 Forbidden for both a chat and a call.
        Phones.event(a, "MESSAGESTATUS,bob,403 Forbidden");
        assertTrue(a.call(-1, "bob"));
        Phones.event(a, "Call finished: 403 Forbidden");
        // Clears bob's blacklist so the other test can reach him.
        assertTrue(b.setBlacklist(""));
    }

    @Test
    public void presenceBlfVoicemailAndCapability() throws Exception {
        assertTrue(b.setPresenceStatus("Away"));
        assertEquals("Away", b.getPresenceStatus());
        // Alice's watch on bob lets his later status change arrive as a PRESENCE event without a
        // new check.
        assertTrue(a.checkPresence("bob"));
        Phones.event(a, "PRESENCE,bob,online,Away");
        assertEquals("online", a.getContactPresence("bob"));
        assertEquals("Away", a.getContactPresenceStr("bob"));
        assertTrue(b.setPresenceStatus("Offline")); // NOTIFYed to alice, who watches
        Phones.event(a, "PRESENCE,bob,offline,Offline");

        // BLF events follow bob's call: idle before it, trying while he dials, terminated after he
        // hangs up.
        assertTrue(a.checkBlf("bob"));
        Phones.event(a, "BLF,bob,idle");
        assertTrue(b.call(-1, "alice"));
        Phones.event(a, "BLF,bob,trying");
        assertTrue(b.hangup());
        Phones.event(a, "BLF,bob,terminated");
        assertTrue(a.disableBlf("bob"));
        assertTrue(a.unsubscribe());

        assertFalse(a.checkVoicemail(-1)); // unlicensed: SettingsApplier turns voicemail off

        // The capability reply lists the methods and content types bob supports, here including
        // MESSAGE and application/sdp.
        assertTrue(a.requestCapability("", "bob"));
        String ev = Phones.event(a, "CAPABILITY,bob,200,");
        assertTrue(ev.contains("MESSAGE") && ev.contains("application/sdp"));
    }
}
