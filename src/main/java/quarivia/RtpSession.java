/*
 * Carries the audio of one call over RTP at 8 kHz in 20 ms frames. The sender thread reads the
 * microphone, applies volume and measures the level; sendFrame then swaps in any injected audio,
 * records the frame, and sends either one step of a queued DTMF event or the encoded frame. The
 * receiver thread checks and parses each datagram and reports telephone events and changed header
 * extensions through events. It puts voice packets into a jitter buffer keyed by extended sequence
 * number, and play decodes the oldest one and plays it or hands it to a conference. Once a line
 * joins a Conference, that thread paces and sends for the line and the line's own devices close.
 * setCodec must run before opus frames flow, remote must be set before anything is sent, the
 * jitter map guards the buffer and the speaker, and this object's lock guards recording and packet
 * sending.
 */
package quarivia;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.TreeMap;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The media of one call (RFC 3550): an RTP socket, the microphone read, encoded and sent every
 * 20 ms, received packets put in order by a small jitter buffer, decoded and played.
 */
public class RtpSession {

    /**
     * A packet is played only once this many are waiting, so two stay buffered and, at 20 ms
     * frames, playback runs about 40 ms behind arrival.
     */
    static final int JITTER_PACKETS = 3;

    PhoneEngine common;
    DatagramSocket socket;
    /**
     * Null until the far end's address is set; sendFrame sends nothing while it is null, though
     * the timestamp still advances.
     */
    volatile InetSocketAddress remote = null;
    /**
     * Payload type written into voice packets; decode also drops any received packet whose type
     * differs from it.
     */
    volatile int payload = 0;
    /**
     * Payload type of RFC 4733 telephone events, both sent and recognised on receipt; such packets
     * never enter the jitter buffer.
     */
    int dtmfPayload = 101;
    volatile boolean running = false;
    /**
     * When false, frames are still recorded and timestamps advance, but no packets go out.
     */
    volatile boolean sending = true;
    TargetDataLine mic = null;
    SourceDataLine speaker = null;
    Thread sender = null, receiver = null;
    GsmCodec gsm = null;

    /**
     * Random start values: ssrc identifies this sender, seq is incremented before each packet so
     * the first one carries seq+1, and timestamp counts ticks of the codec clock.
     */
    int ssrc = new java.util.Random().nextInt();
    int seq = new java.util.Random().nextInt(0xffff);
    long timestamp = new java.util.Random().nextInt(0x7fffffff);

    // statistics
    volatile long packetsSent = 0, packetsReceived = 0, packetsLost = 0;
    volatile double level = 0; // microphone level, 0..1
    /**
     * Highest sequence number seen, -1 until the first voice packet; cycles counts its wraps past
     * 65535, and lastPlayed is the extended number last taken from the buffer.
     */
    int maxSeq = -1;
    long cycles = 0, lastPlayed = -1;
    /**
     * Keyed by extended sequence number so pollFirstEntry yields the oldest packet; the map is
     * also the lock under which speaker is written and replaced.
     */
    final TreeMap<Long, byte[]> jitter = new TreeMap<>();

    /**
     * Tries the hint, then hint+2, hint+4 and so on for up to 50 ports, keeping the hint's parity;
     * a hint of zero or less, or 50 failures, falls back to any free port the system picks.
     */
    RtpSession(PhoneEngine common, int portHint) throws java.io.IOException {
        this.common = common;
        DatagramSocket s = null;
        for (int i = 0; portHint > 0 && i < 50 && s == null; i++) {
            try { s = new DatagramSocket(portHint + 2 * i); } catch (java.net.SocketException e) { }
        }
        socket = s != null ? s : new DatagramSocket(0);
    }

    int localPort() {
        return socket.getLocalPort();
    }

    /**
     * Default codec; payload stays 0 until setCodec is called.
     */
    volatile String codec = "PCMU";
    /**
     * Created together on the first switch to opus and kept for later switches; encode and decode
     * rely on them existing before any opus frame is handled.
     */
    org.jitsi.impl.neomedia.codec.audio.opus.Opus opusEncoder = null, opusDecoder = null;

    // The codec (PCMU, PCMA, GSM, opus) and the payload number the call agreed on.
    void setCodec(String name, int pt) {
        codec = name;
        payload = pt;
        if (name.equals("opus") && opusEncoder == null) {
            opusEncoder = new org.jitsi.impl.neomedia.codec.audio.opus.Opus();
            opusEncoder.Init(common, true, -109);
            opusDecoder = new org.jitsi.impl.neomedia.codec.audio.opus.Opus();
            opusDecoder.Init(common, false, -109);
        }
    }

    /**
     * 8000 Hz, 16-bit, mono, signed, little-endian: 20 ms is 160 samples or 320 bytes, the frame
     * size used throughout.
     */
    static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, false);

    // Opens and starts the microphone (TargetDataLine) or speaker (SourceDataLine) of a device; null when it can't.
    static <T extends DataLine> T open(PhoneEngine common, String device, Class<T> type) {
        try {
            // Any failure, including a line of the wrong class, is caught below and turns into
            // null, so callers can run with no device.
            T line = type.cast(openLine(device, new DataLine.Info(type, FORMAT)));
            // The 3200-byte buffer holds 200 ms of this format, which takes 16000 bytes per
            // second.
            if (line instanceof TargetDataLine) ((TargetDataLine) line).open(FORMAT, 3200);
            else ((SourceDataLine) line).open(FORMAT, 3200);
            line.start();
            return line;
        } catch (Throwable e) {
            if (common.logLevel >= 2) common.log(2, "WARNING,cannot open the sound device " + device + ": " + e);
            return null;
        }
    }

    /**
     * Devices that fail to open stay null: the sender then sends silence at the same pace, and
     * play skips writing. Both threads are daemons, so they cannot keep the program alive.
     */
    void start(String micDevice, String speakerDevice) {
        running = true;
        mic = open(common, micDevice, TargetDataLine.class);
        speaker = open(common, speakerDevice, SourceDataLine.class);
        sender = new Thread(this::sendLoop, "quarivia-rtp-send");
        receiver = new Thread(this::receiveLoop, "quarivia-rtp-recv");
        sender.setDaemon(true);
        receiver.setDaemon(true);
        sender.start();
        receiver.start();
    }

    // Plays on another device from now on.
    void switchSpeaker(String device) {
        // The new line is opened first, so a failure keeps the current speaker. The swap happens
        // under the jitter lock, which play holds while writing, so no write reaches the old line
        // after it is closed.
        SourceDataLine next = open(common, device, SourceDataLine.class);
        if (next == null) return;
        SourceDataLine old = speaker;
        synchronized (jitter) { speaker = next; }
        if (old != null) old.close();
    }

    // The line of the mixer with this name (or whose name contains it), else the default one.
    static javax.sound.sampled.Line openLine(String device, DataLine.Info info) throws Exception {
        // Blank or unmatched names fall back to the system default line.
        Mixer.Info found = findMixer(device, info);
        if (found != null) return AudioSystem.getMixer(found).getLine(info);
        return AudioSystem.getLine(info);
    }

    /**
     * An exact name match, ignoring case, wins at once; otherwise the first mixer whose name
     * contains the text is kept. Mixers that cannot provide this kind of line are skipped.
     */
    static Mixer.Info findMixer(String device, DataLine.Info info) {
        if (device == null || device.trim().length() < 1) return null;
        Mixer.Info partial = null;
        for (Mixer.Info m : AudioSystem.getMixerInfo()) {
            if (!AudioSystem.getMixer(m).isLineSupported(info)) continue;
            if (m.getName().equalsIgnoreCase(device.trim())) return m;
            if (partial == null && m.getName().toLowerCase().contains(device.trim().toLowerCase())) partial = m;
        }
        return partial;
    }

    void stop() {
        // Closing the socket makes the blocked receive throw, and the receive loop catches this
        // without logging because running is already false.
        running = false;
        socket.close();
        stopRecording();
        try {
            // Each thread gets at most 500 ms; the opus coders are destroyed only after these
            // joins.
            if (sender != null) sender.join(500);
            if (receiver != null) receiver.join(500);
        } catch (InterruptedException e) { }
        if (opusEncoder != null) opusEncoder.Destroy();
        if (opusDecoder != null) opusDecoder.Destroy();
        try { if (mic != null) mic.close(); } catch (Throwable e) { }
        try { if (speaker != null) speaker.close(); } catch (Throwable e) { }
    }

    void sendLoop() {
        byte[] pcm = new byte[320];
        try {
            while (running) {
                // While in a conference, the conference thread calls sendFrame for this line, so
                // this loop only idles.
                if (mixer != null) { // the conference sends for this line
                    Thread.sleep(20);
                    continue;
                }
                TargetDataLine m = mic;
                // The blocking read of 320 bytes paces the loop at one frame per 20 ms; it stops
                // early if the call ends, the line closes or a conference takes over. Without a
                // microphone, the loop sends silence and sleeps instead.
                if (m != null && m.isOpen()) {
                    int n = 0;
                    while (n < pcm.length && running && m.isOpen() && mixer == null) n += Math.max(0, m.read(pcm, n, pcm.length - n));
                } else {
                    java.util.Arrays.fill(pcm, (byte) 0);
                    Thread.sleep(20);
                }
                // Volume is applied before the level is measured, so the meter shows what is sent.
                gain(pcm, common.volumeIn);
                measure(pcm);
                sendFrame(pcm);
            }
        } catch (Throwable e) {
            if (running) common.logException(3, "rtp send", e);
        }
    }

    // Sends one 20 ms frame (or the DTMF event due instead of it).
    void sendFrame(byte[] pcm) throws java.io.IOException {
        // A queued injected frame replaces the microphone frame for this step; injected frames are
        // used up one per 20 ms.
        synchronized (injected) {
            byte[] played = injected.poll();
            if (played != null) pcm = played;
        }
        // The frame is recorded before muting, so the recording keeps the local side even when
        // muteMic is set.
        record(pcm);
        InetSocketAddress to = remote;
        if (to != null && sending) {
            // While a DTMF event runs, its packet goes out in place of voice for that step.
            if (!sendDtmfTick(to)) {
                if (muteMic) pcm = new byte[pcm.length];
                byte[] enc = encode(pcm);
                if (enc != null) sendPacket(to, payload, false, enc, 160);
            }
        }
        // 20 ms is 160 ticks of the 8 kHz clock and 960 of the 48 kHz clock used for opus. During
        // a DTMF event the timestamp is held at the event start. For an event starting at T with
        // PCMU, the sixth tick sets it to T+960 and this line then adds 160.
        if (dtmfEventTs < 0) timestamp += codec.equals("opus") ? 960 : 160;
    }

    // ---- DTMF (RFC 4733) ----

    final java.util.LinkedList<Character> dtmfQueue = new java.util.LinkedList<>();
    /**
     * Timestamp of the event in progress, -1 when none; dtmfTicks counts its 20 ms steps and
     * dtmfDigit is the digit being sent.
     */
    long dtmfEventTs = -1;
    int dtmfTicks = 0;
    char dtmfDigit = 0;
    /**
     * Called on the receive thread with "DTMF,<digit>" or "RTPEXT,<profile hex>,<data hex>".
     */
    java.util.function.Consumer<String> events = null; // reports DTMF and header extensions
    /**
     * Timestamp of the last received event that was reported, so each event is reported once.
     */
    long lastEventTs = -1;

    /**
     * Event codes run 0-9 for the digits, 10 for *, 11 for # and 12-15 for A-D, with -1 for any
     * other character; lower case is accepted, so dtmfCode('b') is 13.
     */
    static int dtmfCode(char d) {
        String codes = "0123456789*#ABCD";
        return codes.indexOf(Character.toUpperCase(d));
    }

    /**
     * Characters with no event code are dropped, so "1x#" queues 1 and #.
     */
    void sendDtmf(String digits) {
        synchronized (dtmfQueue) {
            for (char d : digits.toCharArray()) if (dtmfCode(d) >= 0) dtmfQueue.add(d);
        }
    }

    // One 20 ms step of the DTMF event in progress: 5 packets, then 3 end packets.
    boolean sendDtmfTick(InetSocketAddress to) throws java.io.IOException {
        // A new event starts only when none is in progress and a digit is queued; it takes the
        // current media timestamp as its own.
        if (dtmfEventTs < 0) {
            synchronized (dtmfQueue) {
                if (dtmfQueue.isEmpty()) return false;
                dtmfDigit = dtmfQueue.removeFirst();
            }
            dtmfEventTs = timestamp;
            dtmfTicks = 0;
        }
        dtmfTicks++;
        // Ticks 1-5 send one packet each, with durations 160, 320, 480, 640 and 800. Tick 6 sets
        // the end bit with duration 960, which is 120 ms at 8 kHz, and sends that packet three
        // times.
        boolean end = dtmfTicks >= 6;
        int duration = Math.min(dtmfTicks, 6) * 160;
        // The payload holds the event code, then the end bit with volume 10 in the low bits, then
        // the 16-bit duration, high byte first.
        byte[] ev = {(byte) dtmfCode(dtmfDigit), (byte) ((end ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration};
        // sendPacket reads the timestamp field, so it is swapped to the event start for these
        // packets and restored afterwards; the marker is set only on the event's first packet.
        long ts = timestamp;
        timestamp = dtmfEventTs;
        for (int i = 0; i < (end ? 3 : 1); i++) sendPacket(to, dtmfPayload, dtmfTicks == 1, ev, 0);
        timestamp = ts;
        if (end) {
            // Leaves the media timestamp just past the event's 960 ticks.
            timestamp = dtmfEventTs + 6 * 160;
            dtmfEventTs = -1;
        }
        return true;
    }

    void receivedDtmf(byte[] data, long ts) {
        // Repeated and end packets of one event share its timestamp, so only the first packet of
        // each event is reported; payloads shorter than 4 bytes are ignored.
        if (data.length < 4 || ts == lastEventTs) return;
        lastEventTs = ts;
        int code = data[0] & 0xff;
        // Codes above 15 are not reported.
        if (code < 16 && events != null) events.accept("DTMF," + "0123456789*#ABCD".charAt(code));
    }

    // Plays samples (key feedback) on this line's speaker.
    void playLocal(short[] samples) {
        SourceDataLine out = speaker;
        if (out == null || muteSpeaker) return;
        // Samples are written low byte first to match FORMAT.
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        gain(pcm, common.volumeOut);
        // The write runs on its own daemon thread, so a full line buffer cannot block the caller.
        Thread t = new Thread(() -> out.write(pcm, 0, pcm.length), "quarivia-keytone");
        t.setDaemon(true);
        t.start();
    }

    // ---- playback into the call and recording ----

    final java.util.ArrayDeque<byte[]> injected = new java.util.ArrayDeque<>();
    /**
     * Open WAV file, or null; it is only touched under this object's lock, like the other
     * recording methods.
     */
    java.io.RandomAccessFile recording = null;
    boolean recordStereo = false;
    /**
     * Data bytes written so far, needed for the WAV header.
     */
    long recorded = 0;
    /**
     * The latest 320-byte frame decoded from the far end: the right channel, or the added part, of
     * the recording.
     */
    byte[] lastHeard = new byte[320];

    // Sound sent instead of the microphone, 20 ms at a time.
    void inject(byte[] pcm) {
        // Input is split into 320-byte frames and any shorter tail is dropped, so 1000 bytes give
        // three frames and lose 40 bytes. Each frame is a copy, so the caller may reuse its array.
        synchronized (injected) {
            for (int i = 0; i + 320 <= pcm.length; i += 320) injected.add(java.util.Arrays.copyOfRange(pcm, i, i + 320));
        }
    }

    synchronized boolean startRecording(String file, boolean stereo) {
        try {
            // Any earlier recording is finished first. The 44 zero bytes hold the place of the WAV
            // header, which stopRecording fills in once the sizes are known.
            stopRecording();
            recording = new java.io.RandomAccessFile(file, "rw");
            recording.setLength(0);
            recording.write(new byte[44]);
            recordStereo = stereo;
            recorded = 0;
            return true;
        } catch (Throwable e) {
            common.logException(3, "record", e);
            recording = null;
            return false;
        }
    }

    synchronized void stopRecording() {
        if (recording == null) return;
        try {
            // This is a 44-byte PCM WAV header: the RIFF size is 36 plus the data size, followed
            // by a 16-byte fmt chunk with format 1, the channel count, 8000 Hz, a byte rate of
            // 16000 per channel, the block align and 16 bits. One second of stereo is 32000 data
            // bytes at a byte rate of 32000.
            int ch = recordStereo ? 2 : 1;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + recorded)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) ch).putInt(8000).putInt(16000 * ch).putShort((short) (2 * ch)).putShort((short) 16)
                    .put("data".getBytes()).putInt((int) recorded);
            recording.seek(0);
            recording.write(b.array());
            recording.close();
        } catch (Throwable e) {
            common.logException(3, "record", e);
        }
        // Cleared even when writing the header fails, so record stops writing after a failure.
        recording = null;
    }

    // Both sides of one 20 ms step: mixed, or left the sent and right the heard.
    synchronized void record(byte[] sent) {
        // Called once per sent frame, so the file grows by 20 ms each step whatever the far end
        // sends.
        if (recording == null) return;
        byte[] heard = lastHeard;
        // Stereo frames interleave left (sent) and right (heard) samples, 4 bytes per sample pair.
        // Mono adds the two and clamps, so 20000 + 20000 gives 32767.
        byte[] out = new byte[recordStereo ? 640 : 320];
        for (int i = 0; i < 160; i++) {
            int s = PcmSamples.readShort(sent, 2 * i, false), h = PcmSamples.readShort(heard, 2 * i, false);
            if (recordStereo) {
                out[4 * i] = (byte) s; out[4 * i + 1] = (byte) (s >> 8);
                out[4 * i + 2] = (byte) h; out[4 * i + 3] = (byte) (h >> 8);
            } else {
                int v = Math.max(-32768, Math.min(32767, s + h));
                out[2 * i] = (byte) v; out[2 * i + 1] = (byte) (v >> 8);
            }
        }
        try {
            recording.write(out);
            recorded += out.length;
        } catch (java.io.IOException e) {
            // A write error finishes the file with its header and ends the recording.
            stopRecording();
        }
    }

    // ---- header extension (RFC 3550 5.3.1) ----

    volatile int extProfile = -1;
    /**
     * Extension body, already padded to whole 32-bit words; an extProfile of -1 means packets
     * carry no extension.
     */
    volatile byte[] extData = new byte[0];
    /**
     * Last received extension as hex, so events report it only when it changes.
     */
    String lastExt = "";

    void setExtension(int profile, byte[] data) {
        // Pads with zero bytes to a multiple of 4, because the extension length counts 32-bit
        // words: 5 bytes become 8 and are sent as 2 words.
        byte[] padded = new byte[(data.length + 3) / 4 * 4];
        System.arraycopy(data, 0, padded, 0, data.length);
        extData = padded;
        extProfile = profile;
    }

    /**
     * Writes two lowercase hex digits per byte, so {0x0a, 0xff} gives "0aff".
     */
    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02x", b[off + i] & 0xff));
        return sb.toString();
    }

    // ---- conference ----

    volatile Conference mixer = null;
    /**
     * Decoded frames handed to the conference; play keeps at most six by dropping the oldest.
     */
    final java.util.ArrayDeque<byte[]> mixQueue = new java.util.ArrayDeque<>();
    /**
     * muteMic silences what this line sends and muteSpeaker silences what it plays or hands on,
     * while the recording still gets both sides.
     */
    boolean muteMic = false, muteSpeaker = false;

    // Hands this line's sound to a conference mixer: its own devices close.
    void join(Conference m) {
        // mixer is set first so the send loop stops reading the microphone before it is closed.
        // The speaker is nulled under the jitter lock so play cannot write to it afterwards, and
        // from then on play queues frames in mixQueue.
        mixer = m;
        try { if (mic != null) mic.close(); } catch (Throwable e) { }
        synchronized (jitter) {
            try { if (speaker != null) speaker.close(); } catch (Throwable e) { }
            speaker = null;
        }
    }

    byte[] takeFrame() {
        // Null when the line has no new frame; the conference uses silence instead.
        synchronized (mixQueue) { return mixQueue.poll(); }
    }

    /** Mixes the lines of a conference: each hears the others and this phone's microphone. */
    static class Conference extends Thread {
        final PhoneEngine common;
        /**
         * Copy-on-write, so members can be added from another thread and removed inside the mixing
         * loop while it iterates.
         */
        final java.util.concurrent.CopyOnWriteArrayList<RtpSession> members = new java.util.concurrent.CopyOnWriteArrayList<>();
        TargetDataLine mic;
        SourceDataLine speaker;
        volatile boolean running = true;
        int id;

        Conference(PhoneEngine common, int id, String micDevice, String speakerDevice) {
            this.common = common;
            this.id = id;
            setDaemon(true);
            setName("quarivia-conference" + id);
            // The conference's own devices, which replace those of its members.
            mic = open(common, micDevice, TargetDataLine.class);
            speaker = open(common, speakerDevice, SourceDataLine.class);
        }

        void add(RtpSession s) {
            // A line already present is not joined twice.
            if (!members.contains(s)) {
                s.join(this);
                members.add(s);
            }
        }

        public void run() {
            byte[] pcm = new byte[320];
            try {
                while (running) {
                    // As in the send loop, the blocking microphone read paces mixing at 20 ms;
                    // with no microphone, a sleep does this instead.
                    if (mic != null) {
                        int n = 0;
                        while (n < pcm.length && running) n += Math.max(0, mic.read(pcm, n, pcm.length - n));
                    } else {
                        java.util.Arrays.fill(pcm, (byte) 0);
                        Thread.sleep(20);
                    }
                    gain(pcm, common.volumeIn);
                    java.util.ArrayList<RtpSession> list = new java.util.ArrayList<>();
                    java.util.ArrayList<byte[]> in = new java.util.ArrayList<>();
                    for (RtpSession m : members) {
                        // Lines whose call ended leave the conference; once none remain, the loop
                        // ends and the finally block closes the devices.
                        if (!m.running) { members.remove(m); continue; }
                        list.add(m);
                        byte[] f = m.takeFrame();
                        // Missing frames, or frames of any other size, count as silence.
                        in.add(f != null && f.length == 320 ? f : new byte[320]);
                    }
                    if (members.isEmpty()) break;
                    // The local speaker hears every member but not the local microphone.
                    byte[] all = mix(in, -1, null);
                    if (speaker != null) {
                        gain(all, common.volumeOut);
                        speaker.write(all, 0, all.length);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        // Each member's level shows the shared microphone.
                        list.get(i).measure(pcm);
                        // Each member gets all other members plus the microphone, never its own
                        // sound back; with muteMic the microphone part is left out. For members A,
                        // B and C, B is sent A + C + mic.
                        list.get(i).sendFrame(mix(in, i, list.get(i).muteMic ? null : pcm));
                    }
                }
            } catch (Throwable e) {
                if (running) common.logException(3, "conference", e);
            } finally {
                try { if (mic != null) mic.close(); } catch (Throwable e) { }
                try { if (speaker != null) speaker.close(); } catch (Throwable e) { }
            }
        }

        // The sum of the frames but the skipped one, plus the microphone's.
        static byte[] mix(java.util.List<byte[]> frames, int skip, byte[] mic) {
            // Samples are summed as ints and clamped to 16 bits, so loud sums saturate rather than
            // wrap.
            byte[] out = new byte[320];
            for (int s = 0; s < 160; s++) {
                int v = mic == null ? 0 : PcmSamples.readShort(mic, 2 * s, false);
                for (int i = 0; i < frames.size(); i++) if (i != skip) v += PcmSamples.readShort(frames.get(i), 2 * s, false);
                v = Math.max(-32768, Math.min(32767, v));
                out[2 * s] = (byte) v;
                out[2 * s + 1] = (byte) (v >> 8);
            }
            return out;
        }
    }

    // Scales 16-bit samples by a volume of 0..100, where 50 leaves them as they are.
    static void gain(byte[] pcm, int volume) {
        // Computes v * volume / 50 in place: 100 doubles a sample and 25 halves it, so 20000 at
        // 100 becomes 40000 and is clamped to 32767.
        if (volume == 50) return;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int v = PcmSamples.readShort(pcm, i, false) * volume / 50;
            v = Math.max(-32768, Math.min(32767, v));
            pcm[i] = (byte) v;
            pcm[i + 1] = (byte) (v >> 8);
        }
    }

    /**
     * Root mean square of the frame on a 0..1 scale: silence gives 0 and a full-scale square wave
     * about 1.
     */
    void measure(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            double s = PcmSamples.readShort(pcm, i, false) / 32768.0;
            sum += s * s;
        }
        level = Math.sqrt(sum / (pcm.length / 2));
    }

    /**
     * Synchronized so that sequence numbers and sends from the send loop and the conference thread
     * do not interleave.
     */
    synchronized void sendPacket(InetSocketAddress to, int pt, boolean marker, byte[] data, int tsStep) throws java.io.IOException {
        byte[] ext = extData;
        int xlen = extProfile >= 0 ? 4 + ext.length : 0;
        byte[] p = new byte[12 + xlen + data.length];
        // Version 2 sits in the top bits, and the X bit 0x10 is set when an extension follows;
        // there is no padding and there are no CSRCs.
        p[0] = (byte) (xlen > 0 ? 0x90 : 0x80);
        p[1] = (byte) ((marker ? 0x80 : 0) | (pt & 0x7f));
        // The sequence number is 16 bits and wraps from 65535 to 0; timestamp and ssrc are written
        // as their low 32 bits, high byte first.
        seq = (seq + 1) & 0xffff;
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) p[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        for (int i = 0; i < 4; i++) p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        if (xlen > 0) {
            // The extension header is a 16-bit profile, then the body length in 32-bit words, then
            // the body.
            p[12] = (byte) (extProfile >> 8);
            p[13] = (byte) extProfile;
            p[14] = (byte) ((ext.length / 4) >> 8);
            p[15] = (byte) (ext.length / 4);
            System.arraycopy(ext, 0, p, 16, ext.length);
        }
        System.arraycopy(data, 0, p, 12 + xlen, data.length);
        socket.send(new DatagramPacket(p, p.length, to));
        packetsSent++;
    }

    byte[] encode(byte[] pcm) {
        switch (codec) {
            case "PCMU": {
                // One byte per sample: 320 bytes of PCM become 160 bytes.
                byte[] out = new byte[160];
                for (int i = 0; i < 160; i++) out[i] = ulaw(PcmSamples.readShort(pcm, 2 * i, false));
                return out;
            }
            case "PCMA": {
                byte[] out = new byte[160];
                G711Codec.convertPcm(pcm, 0, out, 0, 160, false);
                return out;
            }
            case "GSM": {
                if (gsm == null) gsm = new GsmCodec(common);
                byte[] out = new byte[33];
                // A GSM frame is 33 bytes for 160 samples; any other result sends nothing for this
                // step.
                return gsm.encode(pcm, 320, out) == 33 ? out : null;
            }
            case "opus": {
                byte[] out = new byte[org.jitsi.impl.neomedia.codec.audio.opus.Opus.MAX_PACKET];
                int n = opusEncoder.encode(pcm, pcm.length, out);
                // Trimmed to the encoded size; no packet goes out when the encoder returns
                // nothing.
                return n > 0 ? java.util.Arrays.copyOf(out, n) : null;
            }
            // Unknown codec names send nothing, while timestamps still advance.
            default:
                return null;
        }
    }

    byte[] decode(int pt, byte[] data) throws java.io.IOException {
        // Packets of any type but the agreed one produce no sound, though play still counts them
        // as played.
        if (pt != payload) return null;
        if (codec.equals("opus")) {
            // Room for 5760 16-bit samples; the result is trimmed to the decoded byte count.
            byte[] out = new byte[5760 * 2];
            int n = opusDecoder.decode(data, data.length, out, 0);
            return n > 0 ? java.util.Arrays.copyOf(out, n) : null;
        }
        if (pt == 0 || pt == 8) {
            byte[] out = new byte[data.length * 2];
            // Each G.711 byte expands to one 16-bit sample, and the flag is true for payload 8. A
            // short read is trimmed, and a negative one gives an empty frame.
            int n = new CompandingInputStream(new ByteArrayInputStream(data), pt == 8).read(out, 0, out.length);
            return n == out.length ? out : java.util.Arrays.copyOf(out, Math.max(0, n));
        }
        if (pt == 3) {
            if (gsm == null) gsm = new GsmCodec(common);
            // Sized for one frame more than the whole 33-byte frames present, so 66 bytes give
            // room for 960 bytes; the result is then trimmed to what the decoder reports.
            byte[] out = new byte[(data.length / 33 + 1) * 320];
            return java.util.Arrays.copyOf(out, gsm.decode(data, data.length, out));
        }
        return null;
    }

    // G.711 u-law encoding of one sample (the companion of CompandingInputStream's u-law table).
    static byte ulaw(short sample) {
        int s = sample;
        // For a negative sample, s >> 8 keeps the sign bits, so bit 7 marks the sign; negating
        // -32768 is fine because s is an int.
        int sign = (s >> 8) & 0x80;
        if (sign != 0) s = -s;
        // The magnitude is clipped and biased by 0x84. The highest set bit among bits 14 down to 8
        // gives the exponent (0 if none), and the next four bits give the mantissa. Sample 0
        // becomes 132, with exponent 0 and mantissa 0, and the inverted byte is 0xff.
        if (s > 32635) s = 32635;
        s += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
        int mantissa = (s >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    void receiveLoop() {
        // The buffer is reused for each datagram, so payloads are copied out before the next
        // receive.
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                // Datagrams shorter than a fixed header, or not RTP version 2, are skipped.
                if (p.getLength() < 12 || (buf[0] & 0xc0) != 0x80) continue;
                int cc = buf[0] & 0x0f;
                // The payload starts after the 12-byte header plus 4 bytes per CSRC.
                int off = 12 + 4 * cc;
                // The extension header holds the profile in two bytes, then the length in 32-bit
                // words. It is reported as hex profile and body, clipped to the datagram, and only
                // when it changes.
                if ((buf[0] & 0x10) != 0 && p.getLength() >= off + 4) {
                    int words = ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
                    String ext = hex(buf, off, 2) + "," + hex(buf, off + 4, Math.min(4 * words, p.getLength() - off - 4));
                    if (!ext.equals(lastExt) && events != null) events.accept("RTPEXT," + ext);
                    lastExt = ext;
                    off += 4 + 4 * words;
                }
                int len = p.getLength() - off;
                // With the P bit set, the last byte counts the padding to remove; a length that
                // comes out negative drops the packet.
                if ((buf[0] & 0x20) != 0) len -= buf[p.getLength() - 1] & 0xff; // padding
                if (len < 0) continue;
                int pt = buf[1] & 0x7f;
                int sq = ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
                byte[] data = new byte[len];
                System.arraycopy(buf, off, data, 0, len);
                packetsReceived++;
                // Telephone events bypass the jitter buffer; the timestamp is read as an unsigned
                // 32-bit value.
                if (pt == dtmfPayload) {
                    long ts = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16) | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                    receivedDtmf(data, ts);
                    continue;
                }
                received(pt, sq, data);
            } catch (Throwable e) {
                if (running && common.logLevel >= 4) common.log(4, "EVENT,rtp receive: " + e.getMessage());
            }
        }
    }

    void received(int pt, int sq, byte[] data) throws java.io.IOException {
        if (pt == dtmfPayload) return;
        synchronized (jitter) {
            long ext;
            // Extended sequence numbers keep counting past 65535, so the map stays in order across
            // wraps.
            if (maxSeq < 0) {
                maxSeq = sq;
                ext = sq;
            } else {
                // A forward distance below 0x8000 counts as newer: with maxSeq 65534, sq 1 gives d
                // = 3, so cycles goes up and ext is 65537.
                int d = (sq - maxSeq) & 0xffff;
                if (d < 0x8000) { // newer
                    if (sq < maxSeq) cycles++;
                    maxSeq = sq;
                    ext = cycles * 0x10000L + sq;
                } else {
                    // Older packets belong to the current cycle, or to the previous one if they
                    // lie before a wrap: sq 65535 after maxSeq 1 gives ext 65535.
                    ext = (sq > maxSeq ? cycles - 1 : cycles) * 0x10000L + sq;
                }
            }
            // Packets at or before the last played one are dropped; a duplicate still waiting
            // replaces its twin in the map.
            if (ext <= lastPlayed) return; // duplicate or too late
            // The payload type is kept as the first byte so play can decode it.
            byte[] v = new byte[data.length + 1];
            v[0] = (byte) pt;
            System.arraycopy(data, 0, v, 1, data.length);
            // Each arrival that brings the buffer to three plays the oldest packet, so playback is
            // driven by arrivals and stops when packets stop.
            jitter.put(ext, v);
            while (jitter.size() >= JITTER_PACKETS) play();
        }
    }

    // Plays the oldest packet of the jitter buffer; a gap counts as loss.
    void play() throws java.io.IOException {
        java.util.Map.Entry<Long, byte[]> e = jitter.pollFirstEntry();
        // Numbers skipped between played packets count as lost: after 10, playing 13 adds 2.
        if (lastPlayed >= 0) packetsLost += Math.max(0, e.getKey() - lastPlayed - 1);
        lastPlayed = e.getKey();
        byte[] v = e.getValue();
        byte[] pcm = decode(v[0] & 0x7f, java.util.Arrays.copyOfRange(v, 1, v.length));
        if (pcm == null) return;
        // Only 320-byte frames feed the recording; muting below replaces pcm with a new array, so
        // the recording keeps the far end.
        if (pcm.length == 320) lastHeard = pcm;
        if (muteSpeaker) pcm = new byte[pcm.length];
        if (mixer != null) {
            synchronized (mixQueue) {
                // Caps the queue at six frames by dropping the oldest, which bounds the delay when
                // the conference reads slower than packets arrive.
                if (mixQueue.size() > 5) mixQueue.poll();
                mixQueue.add(pcm);
            }
        } else if (speaker != null) {
            gain(pcm, common.volumeOut);
            // This blocking write runs under the jitter lock, so a slow speaker also holds up the
            // receive thread.
            speaker.write(pcm, 0, pcm.length);
        }
    }

    String stats() {
        // Gives, for example, "sent:500,received:498,lost:2,codec:PCMU".
        return "sent:" + packetsSent + ",received:" + packetsReceived + ",lost:" + packetsLost + ",codec:" + codec;
    }
}
