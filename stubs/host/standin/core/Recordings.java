package standin.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in core, the meeting recorder: the server records a meeting while its recording is on
 * (SET_RECORDING_STATE 10 started, 30 resumed) and makes the recording when the meeting ends.
 * The meeting's sound is a stand-in with no audio, so what a participant says reaches the recorder
 * from the test ({@link Core#speak}, as Speech.say does for the microphone): each line is kept with its
 * speaker and its time from the start of the recording. At the meeting's end the meet's board gets
 * the recording's resources, as app.model.UserBinder reads them: the video (meet_record_resource; no
 * video is recorded here, its file is empty), the transcript ({transcriptions: [{id, start, end, text,
 * name, userid}]}, times in seconds: meet_transcription_resource) and its WebVTT captions
 * (meet_transcription_vtt_resource), and the meeting's summary, which the server's AI service would
 * write: here plain text made from the transcript, each speaker's lines after his name, one speaker
 * a line, no model (meet_summary_resource). Each resource's content is a file (content_path) and a
 * link on the org's server (url).
 */
final class Recordings {

    /** Seconds a spoken word takes. */
    private static final double WORD = 0.4;

    private Recordings() {
    }

    /** The meet's recording state changed: recording starts the clock once. */
    static void stateChanged(Store.Obj board, int state) {
        if ((state == 10 || state == 30) && board.self().props.get("recording_started_time") == null) {
            board.self().put("recording_started_time", System.currentTimeMillis());
        }
    }

    /** A participant of a running, recorded meeting says words: the recorder keeps the line. */
    static boolean speak(Core c, Store.Obj user, String words) {
        for (Store.Obj b : c.store.all("board")) {
            Store.Item self = b.self();
            long state = Store.asLong(self.props.get("recording_status"));
            boolean running = Store.asBool(self.props.get("is_meet_started")) && !Store.asBool(self.props.get("is_meet_ended"));
            if (!running || (state != 10 && state != 30) || !inMeet(b, user)) {
                continue;
            }
            double at = (System.currentTimeMillis() - Store.asLong(self.props.get("recording_started_time"))) / 1000.0;
            for (Store.Item line : b.list("recorded_lines")) {
                at = Math.max(at, ((Number) line.props.get("end")).doubleValue());
            }
            Store.Item line = c.store.addItem(b, "recorded_lines", c.store.newId("T"));
            line.put("start", at).put("end", at + WORD * words.trim().split("\\s+").length).put("text", words)
                    .put("name", user.self().str("name")).put("userid", user.id);
            return true;
        }
        return false;
    }

    private static boolean inMeet(Store.Obj b, Store.Obj user) {
        for (Store.Item roster : b.list("rosters")) {
            if (user.id.equals(roster.str("user_id"))) {
                return true;
            }
        }
        return false;
    }

    /** The meeting ended: a meeting that was recorded gets its recording's resources. */
    static void meetEnded(Core c, Store.Obj b) {
        if (b.self().props.get("recording_started_time") == null) {
            return;
        }
        try {
            JSONArray lines = new JSONArray();
            StringBuilder vtt = new StringBuilder("WEBVTT\n");
            Map<String, StringBuilder> said = new LinkedHashMap<>();
            for (Store.Item line : b.list("recorded_lines")) {
                said.computeIfAbsent(line.str("name"), name -> new StringBuilder(name).append(':'))
                        .append(' ').append(line.str("text")).append('.');
                double start = ((Number) line.props.get("start")).doubleValue();
                double end = ((Number) line.props.get("end")).doubleValue();
                lines.put(new JSONObject().put("id", line.id).put("start", start).put("end", end)
                        .put("text", line.str("text")).put("name", line.str("name")).put("userid", line.str("userid")));
                vtt.append('\n').append(cue(start)).append(" --> ").append(cue(end)).append('\n')
                        .append("<v ").append(line.str("name")).append('>').append(line.str("text")).append('\n');
            }
            String topic = b.self().str("name") == null ? "Meeting" : b.self().str("name");
            b.self().put("meet_record_resource", resource(c, b, topic + ".mp4", "video/mp4", new byte[0]).id)
                    .put("meet_transcription_resource", resource(c, b, "transcript.json", "application/json",
                            new JSONObject().put("transcriptions", lines).toString().getBytes(StandardCharsets.UTF_8)).id)
                    .put("meet_transcription_vtt_resource", resource(c, b, "transcript.vtt", "text/vtt",
                            vtt.toString().getBytes(StandardCharsets.UTF_8)).id)
                    .put("meet_summary_resource", resource(c, b, "summary.txt", "text/plain",
                            String.join("\n", said.values()).getBytes(StandardCharsets.UTF_8)).id);
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The link of the meet's recording (its video), once the meeting made one; else null. */
    static String url(Store.Obj b) {
        String video = b.self().str("meet_record_resource");
        return video == null ? null : b.item(video).str("url");
    }

    private static String cue(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private static Store.Item resource(Core c, Store.Obj b, String name, String type, byte[] content) throws IOException {
        File file = File.createTempFile("recording", "-" + name.replaceAll("[^A-Za-z0-9.]", "_"));
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(), content);
        Store.Item res = c.store.addItem(b, "resources", c.store.newId("R"));
        res.put("name", name).put("content_type", type).put("content_length", content.length)
                .put("sequence", b.list("resources").size()).put("content_path", file.getAbsolutePath())
                .put("url", "https://" + c.domain + "/board/" + b.id + "/" + res.id + name.substring(name.lastIndexOf('.')));
        return res;
    }
}
