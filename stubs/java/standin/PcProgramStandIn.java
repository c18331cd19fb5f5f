/*
 * PcProgramStandIn - a stand-in for the PC program of the app's PC mode (SoketControl,
 * SocketDataProcess), which drives a wall of displays and takes the calibration results. Nothing
 * here is the real program or a display: it plays a wall of ROWS x COLUMNS panels, ids 1.. row-major,
 * each with R/G/B gains (512) and a backlight (100), and prints every frame it gets and sends.
 *
 * Command line:  java -cp target/classes standin.PcProgramStandIn PORT ROWS COLUMNS
 *   listens on 127.0.0.1:PORT; a line "drop" on stdin closes the app's connection.
 * In tests: PcProgramStandIn pc = PcProgramStandIn.start(0, 2, 3); pc.port(); pc.panel(4).rGain;
 *   pc.received; pc.drop(); pc.stop();
 *
 * Frames: app -> PC  AA 03 (panel list), AA 04 / AA 05 (show ID on / off, no answer),
 *   AA 01 0000 0000 {json} (read gains of the listed ITEM ids), AA 02 0000 0000 {json} then a JPEG of
 *   json "Length" bytes (write gains and backlight, answered "1").
 * PC -> app  AA CTRL LEN(4, little-endian) PAYLOAD, CTRL echoing the request.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

public class PcProgramStandIn {
    private static final Pattern ITEM = Pattern.compile("\\{[^{}]*\\}"), PAIR = Pattern.compile("\"(\\w+)\":(-?[\\d.Ee+-]+)");

    /** One panel of the wall; row and column are 1-based as in the panel list. */
    public static class Panel {
        public final int id, row, column;
        public volatile int rGain = 512, gGain = 512, bGain = 512, backLight = 100;
        Panel(int id, int row, int column) { this.id = id; this.row = row; this.column = column; }
    }

    public final int rows, columns;
    public final Map<Integer, Panel> panels = new LinkedHashMap<>();
    /** What arrived, in order: "03", "04", "05", "01 {json}", "02 {json}". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean showId;
    /** The JPEG of the last write. */
    public volatile byte[] image;
    public volatile PrintStream log = System.out;
    private final ServerSocket server;
    private volatile Socket client;

    private PcProgramStandIn(int port, int rows, int columns) throws IOException {
        this.rows = rows;
        this.columns = columns;
        for (int r = 1; r <= rows; r++)
            for (int c = 1; c <= columns; c++) panels.put(panels.size() + 1, new Panel(panels.size() + 1, r, c));
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    client = s;
                    print("connected " + s.getRemoteSocketAddress());
                    new Thread(() -> serve(s), "pc-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pc-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on 127.0.0.1:port (0 = any free port) as a wall of rows x columns panels. */
    public static PcProgramStandIn start(int port, int rows, int columns) throws IOException {
        return new PcProgramStandIn(port, rows, columns);
    }

    public int port() { return server.getLocalPort(); }

    public Panel panel(int id) { return panels.get(id); }

    /** Drops the app's connection, as the PC program does when it closes. */
    public void drop() throws IOException {
        Socket s = client;
        if (s == null || s.isClosed()) return;
        s.close();
        print("dropped the connection");
    }

    public void stop() throws IOException {
        server.close();
        drop();
    }

    private void serve(Socket s) {
        try (InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            int b;
            while ((b = in.read()) != -1) {
                if (b != 0xAA) continue;
                int ctrl = in.read();
                if (ctrl == 3 || ctrl == 4 || ctrl == 5) {
                    received.add("0" + ctrl);
                    print("<- " + (ctrl == 3 ? "03 panel list" : ctrl == 4 ? "04 show ID on" : "05 show ID off"));
                    if (ctrl == 3) send(out, 3, panelList());
                    else showId = ctrl == 4;
                } else if (ctrl == 1 || ctrl == 2) {
                    in.readNBytes(4);
                    String json = readJson(in);
                    received.add("0" + ctrl + " " + json);
                    print("<- 0" + ctrl + " " + json);
                    if (ctrl == 1) {
                        send(out, 1, gains(json));
                    } else {
                        Matcher m = Pattern.compile("\"Length\":(\\d+)").matcher(json);
                        image = in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
                        print("<- JPEG " + image.length + " bytes");
                        write(json);
                        send(out, 2, "1");
                    }
                }
            }
            print("the app closed the connection");
        } catch (IOException e) {
            print("connection ended: " + e.getMessage());
        }
    }

    private String panelList() {
        StringBuilder sb = new StringBuilder("{\"COLUMN\":" + columns + ",\"ROW\":" + rows + ",\"ITEM\":[");
        for (Panel p : panels.values())
            sb.append(p.id > 1 ? "," : "").append("{\"ID\":").append(p.id).append(",\"COLUMN\":").append(p.column)
                    .append(",\"ROW\":").append(p.row).append('}');
        return sb.append("]}").toString();
    }

    /** The gains and backlight of each panel the request lists, with the request's own COLUMN and ROW. */
    private String gains(String request) {
        StringJoiner items = new StringJoiner(",", "{\"ITEM\":[", "]}");
        for (Map<String, String> item : items(request)) {
            Panel p = panels.get(Integer.parseInt(item.getOrDefault("ID", "0")));
            if (p == null) continue;
            items.add("{\"ID\":" + p.id + ",\"COLUMN\":" + item.get("COLUMN") + ",\"ROW\":" + item.get("ROW")
                    + ",\"RGain\":" + p.rGain + ",\"GGain\":" + p.gGain + ",\"BGain\":" + p.bGain + ",\"BackLight\":" + p.backLight + "}");
        }
        return items.toString();
    }

    private void write(String json) {
        for (Map<String, String> item : items(json)) {
            Panel p = panels.get(Integer.parseInt(item.getOrDefault("ID", "0")));
            if (p == null) continue;
            p.rGain = Integer.parseInt(item.get("RGain"));
            p.gGain = Integer.parseInt(item.get("GGain"));
            p.bGain = Integer.parseInt(item.get("BGain"));
            p.backLight = Integer.parseInt(item.get("BackLight"));
            print("   panel " + p.id + ": gains " + p.rGain + "/" + p.gGain + "/" + p.bGain + ", backlight " + p.backLight);
        }
    }

    /** The flat objects of the JSON's ITEM array, each as key -> number text. */
    private static List<Map<String, String>> items(String json) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher m = ITEM.matcher(json.substring(json.indexOf('[') + 1));
        while (m.find()) {
            Map<String, String> item = new HashMap<>();
            Matcher kv = PAIR.matcher(m.group());
            while (kv.find()) item.put(kv.group(1), kv.group(2));
            out.add(item);
        }
        return out;
    }

    /** Reads one JSON object, from its '{' to the matching '}' (the app's JSON has no braces in strings). */
    private static String readJson(InputStream in) throws IOException {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        int depth = 0, b;
        while ((b = in.read()) != -1) {
            json.write(b);
            if (b == '{') depth++;
            else if (b == '}' && --depth == 0) break;
        }
        return json.toString(StandardCharsets.US_ASCII);
    }

    private synchronized void send(OutputStream out, int ctrl, String payload) throws IOException {
        int n = payload.length();
        out.write(new byte[]{(byte) 0xAA, (byte) ctrl, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
        out.write(payload.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        print("-> 0" + ctrl + " " + payload);
    }

    private void print(String line) {
        PrintStream p = log;
        if (p != null) p.println("[pc] " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java -cp target/classes standin.PcProgramStandIn PORT ROWS COLUMNS");
            System.exit(2);
        }
        PcProgramStandIn pc = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        pc.print("PC program stand-in on 127.0.0.1:" + pc.port() + ", a wall of " + pc.rows + " x " + pc.columns);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) if (line.trim().equals("drop")) pc.drop();
        while (true) try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
    }
}
