package standin.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the voice in the room and the recogniser of the org's AI speech service (OrgWeb's
 * POST /v1/ai/audio/transcriptions). No microphone and no speech model here: {@link #say} has the
 * device's microphone (Robolectric's AudioRecord source) pick up the words as 16-bit PCM samples, one
 * per UTF-8 byte, then silence, at the recording's real pace (a read blocks for the time its samples
 * take, 44.1 kHz mono); {@link #recognise} reads the words back from the data chunk of the WAV clip
 * the app recorded and uploaded. A clip without them (silence, or no clip) is not recognised.
 */
public final class Speech {

    private static final int RATE_BYTES_PER_SECOND = 44100 * 2;

    private Speech() {
    }

    /** The user says these words to the device's microphone (before and while it records). */
    public static void say(String words) {
        byte[] spoken = words.getBytes(StandardCharsets.UTF_8);
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes && next[0] < spoken.length; i += 2) {
                    int sample = (spoken[next[0]++] & 0xFF) << 4;
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(Math.max(1, sizeInBytes * 1000L / RATE_BYTES_PER_SECOND));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** The words of a WAV clip (RIFF/WAVE, 16-bit samples after a 44-byte header), or null. */
    static String recognise(String wavPath) throws IOException {
        byte[] wav = wavPath == null || !Files.isRegularFile(Paths.get(wavPath)) ? new byte[0]
                : Files.readAllBytes(Paths.get(wavPath));
        if (wav.length < 44 || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
            return null;
        }
        ByteBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
        java.io.ByteArrayOutputStream words = new java.io.ByteArrayOutputStream();
        while (samples.remaining() >= 2) {
            int sample = samples.getShort();
            if (sample != 0) {
                words.write(sample >> 4);
            }
        }
        return words.size() == 0 ? null : new String(words.toByteArray(), StandardCharsets.UTF_8);
    }
}
