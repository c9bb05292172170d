/*
 * A silent Java Sound mixer provider: one shared mixer hands out a new source line for each
 * SourceDataLine request, and each write sleeps for its frames' play time and advances the frame
 * count that the position getters read.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none. It is a Java Sound mixer whose source
 * lines accept any audio and sleep for its playing time instead of sounding it, so MicroEmulator's
 * MIDI player can open the real sequencer and synthesizer and play. It is registered in
 * META-INF/services and lies on the start command's and the tests' class path, never in the MIDlet.
 */
public final class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "A sound card stand-in", "1.0") {
    };

    static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    /**
     * Holds the open/closed state and the Line methods shared by the mixer and its lines.
     */
    abstract static class SilentLine implements Line {
        boolean open;

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls: " + control);
        }

        /**
         * Listeners are dropped, so no open, close, start or stop events arrive, unlike real Java
         * Sound lines, which send LineEvents.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLine implements Mixer {
        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("unsupported line: " + info);
            }
            return new SilentSourceLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Empty even while lines from getLine are open, where a real mixer lists its open source
         * lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization is not supported");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * Takes audio at its real rate: each write sleeps for the time its frames would play.
     */
    static final class SilentSourceLine extends SilentLine implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        int bufferSize;
        boolean running;
        long frames;

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        public void close() {
            running = false;
            open = false;
        }

        /**
         * Unlike the SourceDataLine contract, a negative or partial-frame len raises no
         * IllegalArgumentException here.
         */
        public int write(byte[] b, int off, int len) {
            long count = len / format.getFrameSize();
            try {
                Thread.sleep((long) (count * 1000 / format.getFrameRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frames += count;
            return len;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
