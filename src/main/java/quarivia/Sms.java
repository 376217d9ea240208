package quarivia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SMS over IP (3GPP TS 24.341): RP-DATA (TS 24.011) carrying an SMS-SUBMIT TPDU (TS 23.040) with
 * UCS-2 text, carried as the body of a MESSAGE of type application/vnd.3gpp.sms. The body is
 * kept in a String with one char per byte (ISO-8859-1).
 */
class Sms {

    // BCD semi-octets of a number (TS 23.040 9.1.2.3).
    static void number(ByteArrayOutputStream out, String digits, boolean countDigits) {
        // Chars other than digits, '*' and '#' are dropped before encoding.
        String d = digits.replaceAll("[^0-9*#]", "");
        // TP-DA counts digits; the RP form counts octets including the type byte. "12345" gives 5,
        // or 3 + 1 = 4.
        out.write(countDigits ? d.length() : (d.length() + 1) / 2 + 1);
        out.write(0x81); // type: unknown, ISDN
        for (int i = 0; i < d.length(); i += 2) {
            // The first digit goes in the low nibble, and an odd count is padded with 0xF.
            int lo = digit(d.charAt(i)), hi = i + 1 < d.length() ? digit(d.charAt(i + 1)) : 0xf;
            out.write(hi << 4 | lo);
        }
    }

    static int digit(char c) {
        return c == '*' ? 0xa : c == '#' ? 0xb : c - '0';
    }

    static String submit(String destination, String text) {
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
        tpdu.write(0x01);                 // SMS-SUBMIT
        tpdu.write(0x00);                 // message reference
        number(tpdu, destination, true);  // TP-DA
        tpdu.write(0x00);                 // TP-PID
        tpdu.write(0x08);                 // TP-DCS: UCS-2
        // User data is capped at 140 octets (70 UCS-2 chars), and longer text is cut.
        tpdu.write(Math.min(140, ud.length));
        tpdu.write(ud, 0, Math.min(140, ud.length));
        ByteArrayOutputStream rp = new ByteArrayOutputStream();
        rp.write(0x00);                   // RP-DATA, MS to network
        rp.write(0x01);                   // RP message reference
        rp.write(0x00);                   // RP-OA: empty
        rp.write(0x00);                   // RP-DA: empty (the SMSC is the request URI)
        rp.write(tpdu.size());
        rp.write(tpdu.toByteArray(), 0, tpdu.size());
        return new String(rp.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // {destination, text} of an RP-DATA with an SMS-SUBMIT; null when it is not one.
    static String[] parse(byte[] b) {
        try {
            // Index 2 skips the RP message type and reference.
            int i = 2;
            i += 1 + (b[i] & 0xff); // RP-OA
            i += 1 + (b[i] & 0xff); // RP-DA
            i++;                    // RP-User-Data length
            // TP-MTI in the low two bits must be 01 (SMS-SUBMIT).
            if ((b[i] & 0x03) != 0x01) return null;
            // Skips the first TPDU octet and TP-MR.
            i += 2;
            int digits = b[i] & 0xff;
            StringBuilder num = new StringBuilder();
            for (int k = 0; k < digits; k++) {
                // Low nibble first. Values above 11, such as the 0xF pad, map to '#'.
                int v = k % 2 == 0 ? b[i + 2 + k / 2] & 0x0f : (b[i + 2 + k / 2] >> 4) & 0x0f;
                num.append("0123456789*#".charAt(Math.min(v, 11)));
            }
            i += 2 + (digits + 1) / 2;
            // After the address come TP-PID, TP-DCS and TP-UDL.
            int dcs = b[i + 1] & 0xff, len = b[i + 2] & 0xff;
            // DCS bits 2-3 equal to 10 mean UCS-2; anything else is read one byte per char.
            String text = new String(b, i + 3, len, (dcs & 0x0c) == 0x08 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
            return new String[] {num.toString(), text};
        } catch (Throwable e) {
            return null;
        }
    }
}
