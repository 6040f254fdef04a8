/*
 * Runs one page script as a Robolectric test. It reads the script named by the page system
 * property and first collects its meta lines as host meta-data, then builds a UniHost and hands it
 * each remaining non-comment line in order. Each line is echoed with a "> " prefix and passed to
 * run, which either treats it as a call with JSON arguments or dispatches a host action by its
 * first word. After the last line the host gets another 100 ms so background work can still
 * report.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example: runs a page script (-Dpage=...) with the plug-ins under Robolectric, as uni-app runs
 * a page. A line is a call, name.method(json, ...), or a host action:
 * meta NAME VALUE (host app meta-data, set before the hooks run), wait MS, surface, grant, deny,
 * stream PATH FRAMES [START [STEP_MS [WxH]]], talkstream PATH ENCODE_TYPE CHUNKS [BYTES],
 * picture PATH WxH RRGGBB (a JPEG),
 * click ID, drag ID DX DY, result (of the activity a plug-in started), cameras N, file PATH (its
 * size), media (what the media store holds). Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    /**
     * Group 1 may contain hyphens; group 3 is greedy and matches() anchors the final ")", so
     * nested parentheses inside JSON stay in the arguments, e.g. cam-view.play({"a":1}, 2) gives
     * target cam-view, method play, arguments {"a":1}, 2.
     */
    private static final Pattern CALL = Pattern.compile("([\\w-]+)\\.(\\w+)\\((.*)\\)");

    @Test
    public void runPage() throws Exception {
        String page = System.getProperty("page");
        if (page == null || page.isEmpty()) {
            throw new IllegalArgumentException("name a page script: -Dpage=example/pages/<name>.page");
        }
        // The meta lines are gathered in a first pass because UniHost reads meta-data in its
        // constructor, before any other line runs.
        List<String> lines = Files.readAllLines(new File(page).toPath(), StandardCharsets.UTF_8);
        Map<String, String> metaData = new LinkedHashMap<>();
        for (String line : lines) {
            // The limit of 3 keeps spaces inside VALUE; a meta line without a value is not stored,
            // but it is still skipped in the second pass.
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("meta") && words.length == 3) {
                metaData.put(words[1], words[2]);
            }
        }
        // Exceptions that escape plug-in background threads are printed instead of lost, so they
        // appear in the output after the line that caused them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                System.out.println("EXCEPTION in thread " + thread.getName() + ": " + UniHost.describe(e)));
        System.out.println("== page " + page);
        UniHost host = new UniHost(metaData, System.out);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("meta ")) {
                continue;
            }
            System.out.println("> " + line);
            run(host, line);
        }
        // A final wait lets late callbacks and looper work print before the end marker.
        host.waitFor(100);
        System.out.println("== end of page");
    }

    private static void run(UniHost host, String line) throws Exception {
        Matcher call = CALL.matcher(line);
        if (call.matches()) {
            // Wrapping the text in brackets parses a comma-separated list as one JSON array; "()"
            // gives an empty array.
            JSONArray args = JSON.parseArray("[" + call.group(3) + "]");
            host.call(call.group(1), call.group(2), args);
            return;
        }
        // Host actions split on whitespace with no limit, so each of their arguments is one word.
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "wait":
                host.waitFor(Long.parseLong(w[1]));
                break;
            case "surface":
                host.surfaceCreated();
                break;
            case "grant":
            case "deny":
                host.answerPermissions(w[0].equals("grant"));
                break;
            case "stream": {
                // Missing fields take defaults: 64x48 pictures, DEFAULT_START, and 100 ms between
                // frames, so "stream a.bin 10" writes ten 64x48 frames 100 ms apart.
                String[] size = (w.length > 5 ? w[5] : "64x48").split("x");
                File file = SampleStreams.play(new File(w[1]), Integer.parseInt(w[2]),
                        w.length > 3 ? w[3] : SampleStreams.DEFAULT_START, w.length > 4 ? Integer.parseInt(w[4]) : 100,
                        Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                host.print("made " + file + " (" + file.length() + " bytes)");
                break;
            }
            case "talkstream": {
                // Integer.decode also accepts a 0x prefix for the encode type; chunks are 160
                // bytes unless a size is given.
                File file = SampleStreams.talk(new File(w[1]), Integer.decode(w[2]), Integer.parseInt(w[3]),
                        w.length > 4 ? Integer.parseInt(w[4]) : 160);
                host.print("made " + file + " (" + file.length() + " bytes)");
                break;
            }
            case "click":
            case "drag": {
                // startedView prints its own error and returns null when there is no started
                // activity or no such view, so the action is just skipped.
                android.view.View view = host.startedView(w[1]);
                if (view != null) {
                    boolean drag = w[0].equals("drag");
                    // A click is a touch with no movement; drag reads DX and DY as floats.
                    host.touch(view, drag ? Float.parseFloat(w[2]) : 0, drag ? Float.parseFloat(w[3]) : 0);
                    if (drag) {
                        host.print(w[1] + " now at left " + view.getLeft() + ", top " + view.getTop());
                    }
                }
                break;
            }
            case "result":
                host.deliverResult();
                break;
            case "picture": {
                String[] size = w[2].split("x");
                File file = new File(w[1]);
                // RRGGBB is parsed as hex, so "picture p.jpg 32x24 FF0000" writes a 32x24 red
                // JPEG.
                Files.write(file.toPath(), SampleStreams.jpeg(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        Integer.parseInt(w[3], 16)));
                host.print("made " + file + " (" + file.length() + " bytes)");
                break;
            }
            case "file": {
                File file = new File(w[1]);
                host.print(file.exists() ? w[1] + ": " + file.length() + " bytes" : w[1] + ": no such file");
                break;
            }
            case "media":
                host.printMedia();
                break;
            case "cameras":
                host.cameras(Integer.parseInt(w[1]));
                break;
            default:
                host.print("ERROR unknown line: " + line);
        }
    }
}
