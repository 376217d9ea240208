/*
 * Stand-in for a sound card (these machines have none): a Java Sound mixer provider whose
 * microphone lines read a WAV file and whose speaker lines write one, in real time.
 *
 * System properties:
 *   stubsound.devices      comma-separated mixer names (default "Stub Sound")
 *   stubsound.NAME.in      WAV file the microphone of mixer NAME reads (looped); else stubsound.in;
 *                          no file: silence
 *   stubsound.NAME.out     WAV file the speaker of mixer NAME writes; else stubsound.out; none: discarded
 * Audio is 16-bit signed little-endian mono PCM at the rate the line is opened with.
 */
package stubsound;

import java.io.File;
import java.io.RandomAccessFile;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class StubMixerProvider extends MixerProvider {

    static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2,
            AudioSystem.NOT_SPECIFIED, false);

    static String[] names() {
        return System.getProperty("stubsound.devices", "Stub Sound").split(",");
    }

    public Mixer.Info[] getMixerInfo() {
        String[] n = names();
        Mixer.Info[] out = new Mixer.Info[n.length];
        for (int i = 0; i < n.length; i++) out[i] = new Info(n[i].trim());
        return out;
    }

    public Mixer getMixer(Mixer.Info info) {
        for (Mixer.Info i : getMixerInfo()) {
            if (info == null || i.getName().equals(info.getName())) return new StubMixer((Info) i);
        }
        throw new IllegalArgumentException("no such mixer: " + info);
    }

    static class Info extends Mixer.Info {
        Info(String name) {
            super(name, "stub", "WAV file sound device", "1.0");
        }
    }

    static String file(String device, String dir) {
        return System.getProperty("stubsound." + device + "." + dir, System.getProperty("stubsound." + dir));
    }

    static class StubMixer implements Mixer {
        final Info info;
        boolean open = false;

        StubMixer(Info info) {
            this.info = info;
        }

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {new DataLine.Info(SourceDataLine.class, ANY)}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] {new DataLine.Info(TargetDataLine.class, ANY)}; }

        public Line.Info[] getSourceLineInfo(Line.Info i) {
            return i.getLineClass().isAssignableFrom(SourceDataLine.class) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info i) {
            return i.getLineClass().isAssignableFrom(TargetDataLine.class) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info i) {
            return i.getLineClass().isAssignableFrom(SourceDataLine.class) || i.getLineClass().isAssignableFrom(TargetDataLine.class);
        }

        public Line getLine(Line.Info i) throws LineUnavailableException {
            if (i.getLineClass().isAssignableFrom(SourceDataLine.class)) return new StubLine(this, false);
            if (i.getLineClass().isAssignableFrom(TargetDataLine.class)) return new StubLine(this, true);
            throw new IllegalArgumentException("unsupported line " + i);
        }

        public int getMaxLines(Line.Info i) { return isLineSupported(i) ? AudioSystem.NOT_SPECIFIED : 0; }
        /**
         * Empty even while lines of this mixer are open, unlike Java Sound, where getSourceLines
         * and getTargetLines return the mixer's open lines.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    /** A microphone (reads the WAV file) or a speaker (writes one), paced in real time. */
    static class StubLine implements SourceDataLine, TargetDataLine {
        final StubMixer mixer;
        final boolean mic;
        AudioFormat format;
        int bufferSize;
        boolean open = false, running = false;
        long frames = 0;
        long startNanos = 0;
        byte[] input = new byte[0];
        int inputPos = 0;
        RandomAccessFile out = null;
        long written = 0;

        StubLine(StubMixer mixer, boolean mic) {
            this.mixer = mixer;
            this.mic = mic;
        }

        public void open(AudioFormat f, int size) throws LineUnavailableException {
            if (f.getSampleSizeInBits() != 16 || f.getChannels() != 1 || f.isBigEndian()) throw new LineUnavailableException("16-bit mono little-endian only");
            format = f;
            bufferSize = size > 0 ? size : (int) f.getSampleRate() / 5 * 2;
            String name = file(mixer.info.getName(), mic ? "in" : "out");
            try {
                if (mic && name != null && new File(name).isFile()) {
                    AudioInputStream s = AudioSystem.getAudioInputStream(new File(name));
                    input = s.readAllBytes();
                    s.close();
                } else if (!mic && name != null) {
                    out = new RandomAccessFile(name, "rw");
                    out.setLength(0);
                    out.write(new byte[44]);
                    header();
                }
            } catch (Exception e) {
                throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
            }
            open = true;
            frames = 0;
            startNanos = System.nanoTime();
        }

        public void open(AudioFormat f) throws LineUnavailableException { open(f, 0); }
        public void open() throws LineUnavailableException { open(new AudioFormat(8000, 16, 1, true, false), 0); }

        void header() throws java.io.IOException {
            int rate = (int) format.getSampleRate();
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt((int) (36 + written)).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt((int) written);
            out.seek(0);
            out.write(b.array());
            out.seek(44 + written);
        }

        // Waits until the audio time of the frames moved so far has passed (less the buffer ahead).
        void pace(long aheadFrames) {
            long due = startNanos + (frames - aheadFrames) * 1_000_000_000L / (long) format.getSampleRate();
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }

        public int read(byte[] b, int off, int len) {
            if (!open) return 0;
            // An odd byte count is cut down to whole 16-bit frames here and in write, where Java
            // Sound's read and write throw IllegalArgumentException for a length that is not a
            // whole number of frames.
            len -= len % 2;
            for (int i = 0; i < len; i++) {
                if (input.length >= 2) {
                    b[off + i] = input[inputPos];
                    inputPos = (inputPos + 1) % input.length;
                } else b[off + i] = 0;
            }
            frames += len / 2;
            pace(0);
            return len;
        }

        public synchronized int write(byte[] b, int off, int len) {
            if (!open) return 0;
            len -= len % 2;
            try {
                if (out != null) {
                    out.write(b, off, len);
                    written += len;
                    header();
                }
            } catch (java.io.IOException e) {
                return 0;
            }
            frames += len / 2;
            pace(bufferSize / 2);
            return len;
        }

        public void drain() { pace(0); }
        /**
         * Does nothing: write has already put the bytes into the file, so, unlike Java Sound's
         * flush, no queued data is discarded.
         */
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format != null ? format : ANY; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always the full buffer size for both directions, unlike Java Sound, where available()
         * gives the bytes that can be read or written at that moment without blocking.
         */
        public int available() { return mic ? bufferSize : bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return format == null ? 0 : (long) (frames * 1e6 / format.getSampleRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(mic ? TargetDataLine.class : SourceDataLine.class, ANY); }

        public synchronized void close() {
            open = false;
            running = false;
            try { if (out != null) out.close(); } catch (java.io.IOException e) { }
            out = null;
        }

        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are ignored here and in the mixer, so no OPEN, START, STOP or CLOSE LineEvents
         * are ever sent, unlike Java Sound lines.
         */
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }
}
