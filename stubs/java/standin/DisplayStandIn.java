/*
 * DisplayStandIn - a stand-in that plays one or more MDC displays, for the tests and
 * tries of the app's PC-less mode (SoketControlPCLess and mdc/*). Nothing here is a real display.
 * It listens on TCP port 1515 of loopback addresses, answers the frames the mdc controls send from
 * its own state per display, and prints every frame and every change of state to stdout.
 *
 * Command line:  java -cp target/classes standin.DisplayStandIn [-t SECONDS] [-q] SPEC...
 *   SPEC = ADDR[:ID | :FIRST-LAST][@PIN][#MODEL]
 *   ADDR         a loopback address 127.x.y.z (one listening socket each, so one per display in RJ45 mode)
 *   (no :ID)     one display that answers any id (the app sends item index + 1 as id in RJ45 mode)
 *   :ID          one display with that id; :FIRST-LAST a loop-out (RS232) chain, ids FIRST..LAST in order
 *   @PIN         secure MDC: each connection gets MDCSTART<<TLS>>, then TLS on the same socket and
 *                MDCAUTH<<PIN>>, answered MDCAUTH<<PASS>> (accepted) or MDCAUTH<<FAIL>> and closed
 *   #MODEL       the model code byte in hex (default 6E: the app then uses gray and runs VMRNU;
 *                61 = gray without VMRNU, 6B = white with VMRNU, e.g. 01 = white without VMRNU)
 *   -t SECONDS   stop after that time (default: run until killed); -q no frame/state printing
 *   e.g. 127.0.0.2 127.0.0.3   127.0.0.2:1-4   127.0.0.2@1234#6B
 * In tests: DisplayStandIn s = DisplayStandIn.start("127.0.0.2:1-4"); s.display("127.0.0.2", 3).backlight; s.stop();
 *
 * Frames: request AA cmd id len data cs, reply AA FF id len ('A'|'N') cmd values cs, cs = low byte
 * of the sum of all bytes after AA. Broadcasts (id FE) are applied but never answered; unknown
 * commands and bad checksums get a NAK 'N'. Connections are kept open until the client closes them.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class DisplayStandIn {
    public static final int PORT = 1515;
    private static final Pattern SPEC = Pattern.compile(
            "(127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?::(\\d{1,3})(?:-(\\d{1,3}))?)?(?:@(\\w+))?(?:#([0-9a-fA-F]{2}))?");
    private static SSLContext tls;
    /** Where frames and state changes are printed; null for silence. */
    public volatile PrintStream log = System.out;
    /** Wait this long after accepting before sending MDCSTART<<...>> (0, at once, like a display on a LAN). */
    public volatile int greetDelayMs = 0;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());

    /** One display's state. Gains are the raw 16-bit register values (FFFF = the app's 512). */
    public static class Display {
        public final String ip;
        public final boolean anyId;           // answers every id (spec without :ID)
        public volatile int id;               // current display id (0 = unassigned by Auto Set ID)
        public volatile boolean loopOut = true, autoSetMode, showId;
        public volatile long showIdAt;        // System.currentTimeMillis() of the last Show ID on
        public volatile int modelCode, inputSource = 0x21, acmInit, backlight = 100;
        public volatile int pictureEnhancement = 1, dynamicBacklight = 1, colorExpert = 0, ecoSensor = 1, osdDisplay = 1;
        public volatile String pattern = "none", modelName = "QM55R", swVersion = "T-KTM2ELAKUC-1030.4", serial;
        /** For tests of a display that refuses a setting: a frame of this command that carries values gets a NAK. */
        public volatile int refuses = -1;
        public final int[] gain = {0xFFFF, 0xFFFF, 0xFFFF}, savedGain = {0xFFFF, 0xFFFF, 0xFFFF}; // R, G, B
        public final Map<Integer, Integer> regs = new TreeMap<>(); // other E1 registers (pattern etc.)
        private final Group group;

        Display(Group g, boolean anyId, int id, int model) {
            this.group = g; this.ip = g.ip; this.anyId = anyId; this.id = id; this.modelCode = model;
            serial = String.format("0CTH3CB%s%03d", ip.replace(".", "").substring(3), id & 0xFF);
        }
        /** The app's gain scale (0..512) of a raw register value, as ReadDataControl reads it back. */
        public static int appGain(int raw) { return raw == 0xFFFF ? 512 : raw / 128; }
        public int rGain() { return appGain(gain[0]); }
        public int gGain() { return appGain(gain[1]); }
        public int bGain() { return appGain(gain[2]); }
        /** The ID on screen: it lapses 2.5 s after the last Show ID on (the app resends it every second). */
        public boolean showsId() { return showId && System.currentTimeMillis() - showIdAt < 2500; }
        @Override public String toString() { return ip + (anyId ? "" : "#" + id); }
    }

    /** One listening address: a single display or a loop-out chain, and its optional PIN. */
    private class Group {
        final String ip, pin;
        final List<Display> chain = new ArrayList<>();
        ServerSocket server;
        Thread acceptor;
        Group(String ip, String pin) { this.ip = ip; this.pin = pin; }
    }

    public static DisplayStandIn start(String... specs) throws IOException {
        DisplayStandIn s = new DisplayStandIn();
        try {
            for (String spec : specs) s.add(spec);
            for (Group g : s.groups.values()) s.listen(g);
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    private void add(String spec) {
        Matcher m = SPEC.matcher(spec);
        if (!m.matches()) throw new IllegalArgumentException("bad display spec: " + spec);
        if (groups.containsKey(m.group(1))) throw new IllegalArgumentException("address given twice: " + spec);
        Group g = new Group(m.group(1), m.group(4));
        int model = m.group(5) == null ? 0x6E : Integer.parseInt(m.group(5), 16);
        if (m.group(2) == null) g.chain.add(new Display(g, true, 1, model));
        else {
            int a = Integer.parseInt(m.group(2)), b = m.group(3) == null ? a : Integer.parseInt(m.group(3));
            if (a < 1 || b < a || b > 0xFD) throw new IllegalArgumentException("ids must be 1..253, FIRST <= LAST: " + spec);
            for (int id = a; id <= b; id++) g.chain.add(new Display(g, false, id, model));
        }
        groups.put(g.ip, g);
    }

    private void listen(Group g) throws IOException {
        if (g.pin != null) tlsContext();
        g.server = new ServerSocket();
        g.server.setReuseAddress(true);
        g.server.bind(new InetSocketAddress(InetAddress.getByName(g.ip), PORT));
        print("[%s] listening on port %d: %s%s", g.ip, PORT, g.chain, g.pin == null ? "" : " secure, PIN " + g.pin);
        g.acceptor = daemon(() -> {
            while (!g.server.isClosed()) {
                try {
                    Socket c = g.server.accept();
                    sockets.add(c);
                    daemon(() -> serve(g, c));
                } catch (IOException e) { /* closed by stop() */ }
            }
        });
    }

    private static Thread daemon(Runnable r) { Thread t = new Thread(r, "DisplayStandIn"); t.setDaemon(true); t.start(); return t; }

    public synchronized void stop() {
        for (Group g : groups.values()) try { if (g.server != null) g.server.close(); } catch (IOException e) { }
        synchronized (sockets) { for (Socket c : sockets) try { c.close(); } catch (IOException e) { } }
        for (Group g : groups.values()) try { if (g.acceptor != null) g.acceptor.join(2000); } catch (InterruptedException e) { }
    }

    /** The connections the app holds open now. */
    public int connections() { return sockets.size(); }

    /** The displays at ip in chain order (empty if none). */
    public List<Display> displays(String ip) {
        Group g = groups.get(ip);
        return g == null ? Collections.emptyList() : Collections.unmodifiableList(g.chain);
    }
    /** The (first) display at ip; null if none. */
    public Display display(String ip) { return displays(ip).isEmpty() ? null : displays(ip).get(0); }
    /** The display at ip whose current id is id (or the any-id display there); null if none. */
    public Display display(String ip, int id) {
        for (Display d : displays(ip)) if (d.anyId || d.id == id) return d;
        return null;
    }

    // ---------------------------------------------------------------- connection

    private void serve(Group g, Socket s) {
        print("[%s] connection from port %d", g.ip, s.getPort());
        try {
            Socket io = s;
            if (greetDelayMs > 0) try { Thread.sleep(greetDelayMs); } catch (InterruptedException e) { return; }
            s.getOutputStream().write((g.pin == null ? "MDCSTART<<NORMAL>>" : "MDCSTART<<TLS>>").getBytes(StandardCharsets.US_ASCII));
            if (g.pin != null) {
                SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, g.ip, s.getPort(), true);
                t.setUseClientMode(false);
                t.setSoTimeout(10000);
                t.startHandshake();
                String auth = readTag(t.getInputStream());
                boolean ok = ("MDCAUTH<<" + g.pin + ">>").equals(auth);
                print("[%s] got %s: %s", g.ip, auth, ok ? "PIN accepted" : "PIN refused");
                t.getOutputStream().write((ok ? "MDCAUTH<<PASS>>" : "MDCAUTH<<FAIL>>").getBytes(StandardCharsets.US_ASCII));
                t.getOutputStream().flush();
                if (!ok) { t.close(); return; }
                t.setSoTimeout(0);
                io = t;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(io.getInputStream()));
            OutputStream out = io.getOutputStream();
            while (true) {
                if (in.readUnsignedByte() != 0xAA) continue;
                int cmd = in.readUnsignedByte(), id = in.readUnsignedByte(), len = in.readUnsignedByte();
                byte[] f = new byte[len + 5];
                f[0] = (byte) 0xAA; f[1] = (byte) cmd; f[2] = (byte) id; f[3] = (byte) len;
                in.readFully(f, 4, len + 1);
                byte[] reply;
                synchronized (g) { reply = frame(g, f); }
                if (reply != null) { out.write(reply); out.flush(); }
            }
        } catch (IOException e) {
            print("[%s] connection from port %d closed (%s)", g.ip, s.getPort(), e instanceof EOFException ? "by client" : e.getMessage());
        } finally {
            sockets.remove(s);
            try { s.close(); } catch (IOException e) { }
        }
    }

    private static String readTag(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int gt = 0, c; gt < 2 && b.length() < 64; b.append((char) c)) {
            if ((c = in.read()) < 0) throw new EOFException();
            if (c == '>') gt++;
        }
        return b.toString();
    }

    private static synchronized void tlsContext() throws IOException {
        if (tls != null) return;
        File f = File.createTempFile("standin", ".p12");
        try {
            f.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "display", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=DisplayStandIn",
                    "-validity", "30", "-storetype", "PKCS12", "-keystore", f.getPath(),
                    "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(f)) { ks.load(in, "standin".toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            tls = c;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no TLS key: " + e, e);
        } finally {
            f.delete();
        }
    }

    // ---------------------------------------------------------------- frames

    /** Handles one request frame f (AA cmd id len data cs); returns the reply frame or null. */
    private byte[] frame(Group g, byte[] f) {
        int cmd = f[1] & 0xFF, id = f[2] & 0xFF, len = f[3] & 0xFF, sum = 0;
        for (int i = 1; i < f.length - 1; i++) sum += f[i] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 4, 4 + len);
        List<Display> reach = new ArrayList<>();         // the chain as the frame finds it
        for (Display d : g.chain) { reach.add(d); if (!d.loopOut) break; }
        String note = "";
        Display target = null;
        if (id == 0xFE) note = "  (broadcast: applied, not answered)";
        else {
            for (Display d : reach) if (d.anyId || d.id == id) { target = d; break; }
            if (target == null) note = "  (no display with id " + hex(id) + ": not answered)";
        }
        print("[%s] <- %s%s", g.ip, hex(f), note);
        if ((sum & 0xFF) != (f[f.length - 1] & 0xFF)) {
            if (target == null) return null;
            print("[%s] bad checksum, want %s", g.ip, hex(sum & 0xFF));
            return reply(g, target, id, new byte[]{'N', (byte) cmd, 0x01});
        }
        if (id == 0xFE) { for (Display d : reach) apply(d, cmd, data); return null; }
        return target == null ? null : reply(g, target, id, apply(target, cmd, data));
    }

    private byte[] reply(Group g, Display d, int id, byte[] data) {
        byte[] r = new byte[data.length + 5];
        r[0] = (byte) 0xAA; r[1] = (byte) 0xFF; r[2] = (byte) (d.anyId ? id : d.id); r[3] = (byte) data.length;
        System.arraycopy(data, 0, r, 4, data.length);
        int sum = 0;
        for (int i = 1; i < r.length - 1; i++) sum += r[i] & 0xFF;
        r[r.length - 1] = (byte) sum;
        print("[%s] -> %s", g.ip, hex(r));
        return r;
    }

    /** Applies one command to a display; returns the reply data ('A' or 'N', cmd, values...). */
    private byte[] apply(Display d, int cmd, byte[] a) {
        int n = a.length, v0 = n > 0 ? a[0] & 0xFF : 0, v1 = n > 1 ? a[1] & 0xFF : 0;
        if (cmd == d.refuses && n > 0) return new byte[]{'N', (byte) cmd, 0x00};
        switch (cmd) {
            // The status read gives fixed values for power (on), volume (0x0A), mute (off) and
            // aspect (0x10), and only the input source comes from this display's state; a real
            // display reports its current power, volume, mute and aspect here.
            case 0x00: if (n == 0) return ack(cmd, 1, 0x0A, 0, d.inputSource, 0x10, 0, 0); break; // power volume mute input aspect
            case 0x10: if (n == 0) return ack(cmd, 0x01, d.modelCode, 0); break;                  // species, model code, TV
            case 0x8A: if (n == 0) return ack(cmd, d.modelName); break;
            case 0x0B: if (n == 0) return ack(cmd, d.serial); break;
            case 0x0E: if (n == 0) return ack(cmd, d.swVersion); break;
            case 0x1D: if (n == 0) return ack(cmd, d.anyId ? 1 : 0); break;                        // 1 RJ45, 0 RS232C
            case 0xC4: if (n == 0) return ack(cmd, 0x01); break;
            case 0x14: if (n == 1) d.inputSource = set(d, "input source", d.inputSource, v0);
                       if (n <= 1) return ack(cmd, d.inputSource); break;
            case 0xE3: if (n == 2 && v0 == 0x02) { d.acmInit = set(d, "ACM init count", d.acmInit, d.acmInit + 1); return ack(cmd, v0, v1); } break;
            case 0xE1: return e1(d, a);
            case 0xB9: if (n == 1) { d.showId = set(d, "show ID", d.showId ? 1 : 0, v0 == 0 ? 0 : 1) == 1; if (d.showId) d.showIdAt = System.currentTimeMillis(); }
                       if (n <= 1) return ack(cmd, d.showId ? 1 : 0); break;
            case 0x58: if (n == 1) d.backlight = set(d, "backlight", d.backlight, v0);
                       if (n <= 1) return ack(cmd, d.backlight); break;
            case 0x21: if (n == 2 && v0 == 0x50) d.pictureEnhancement = set(d, "picture enhancement", d.pictureEnhancement, v1);
                       if (n == 2 && v0 == 0x51) d.dynamicBacklight = set(d, "dynamic backlight", d.dynamicBacklight, v1);
                       if ((n == 1 || n == 2) && (v0 == 0x50 || v0 == 0x51)) return ack(cmd, v0, v0 == 0x50 ? d.pictureEnhancement : d.dynamicBacklight); break;
            case 0xFE: if (n == 2 && v0 == 0x62) d.colorExpert = set(d, "color expert", d.colorExpert, v1);
                       if ((n == 1 || n == 2) && v0 == 0x62) return ack(cmd, d.colorExpert); break;            // the app reads the value at [2]
            case 0x86: if (n == 1) d.ecoSensor = set(d, "eco sensor", d.ecoSensor, v0);
                       if (n <= 1) return ack(cmd, d.ecoSensor); break;
            case 0xA3: if (n == 2 && v0 == 0x01) d.osdDisplay = set(d, "OSD display", d.osdDisplay, v1);
                       if ((n == 1 || n == 2) && v0 == 0x01) return ack(cmd, v0, d.osdDisplay); break;
            case 0xB8: if (n == 1 && v0 <= 1) { d.autoSetMode = set(d, "auto set ID mode", d.autoSetMode ? 1 : 0, v0 == 0 ? 1 : 0) == 1; return ack(cmd, v0); } break;
            case 0xFD: // loop-out / ID: 10 reset (id 0, pass on), 01 v set id v and stop passing on, 00 pass on
                if (n != 2 || (v0 != 0x00 && v0 != 0x01 && v0 != 0x10)) break;
                if (v0 != 0x00 && !d.anyId) d.id = set(d, "id", d.id, v0 == 0x10 ? 0 : v1);
                d.loopOut = set(d, "loop-out", d.loopOut ? 1 : 0, v0 == 0x01 ? 0 : 1) == 1;
                return ack(cmd, v0, v1);
        }
        return new byte[]{'N', (byte) cmd, 0x00};
    }

    /** Cmd E1: 90 (00 reg hi lo)... register writes; 10 00 reg read; 80 00 81 x EEPROM set/change; 81 C9 a 00 reg hi lo EEPROM write. */
    private byte[] e1(Display d, byte[] a) {
        int n = a.length, op = n > 0 ? a[0] & 0xFF : -1;
        if (op == 0x90 && n > 1 && (n - 1) % 4 == 0) {
            StringBuilder regs = new StringBuilder();
            for (int i = 1; i < n; i += 4) {
                int reg = a[i + 1] & 0xFF, v = (a[i + 2] & 0xFF) << 8 | a[i + 3] & 0xFF, c = gainIndex(reg);
                if (c >= 0) d.gain[c] = set(d, "live gain " + "RGB".charAt(c), d.gain[c], v);
                else if (!Integer.valueOf(v).equals(d.regs.put(reg, v))) regs.append(String.format(" %02X=%04X", reg, v));
            }
            if (regs.length() > 0) print("[%s] registers%s", d, regs);
            Integer mode = d.regs.get(0x50);
            int lvl = d.regs.getOrDefault(0x51, 0);
            if (mode != null) {
                String p = mode == 0 ? "off" : mode == 0x04 && lvl == 0x3FC ? "white" : mode == 0x0D && lvl == 0x2C4 ? "gray"
                        : "mode " + Integer.toHexString(mode) + " level " + Integer.toHexString(lvl);
                if (!p.equals(d.pattern)) { print("[%s] pattern: %s -> %s", d, d.pattern, p); d.pattern = p; }
            }
            return ack(0xE1, op);
        }
        if (op == 0x10 && n == 3) {
            int reg = a[2] & 0xFF, c = gainIndex(reg), v = c >= 0 ? d.gain[c] : d.regs.getOrDefault(reg, 0);
            return ack(0xE1, reg, v >> 8, v & 0xFF);
        }
        if (op == 0x80 && n == 4) return ack(0xE1, op);
        if (op == 0x81 && n == 7 && gainIndex(a[4] & 0xFF) >= 0) {
            int c = gainIndex(a[4] & 0xFF);
            d.savedGain[c] = set(d, "saved gain " + "RGB".charAt(c), d.savedGain[c], (a[5] & 0xFF) << 8 | a[6] & 0xFF);
            return ack(0xE1, op);
        }
        return new byte[]{'N', (byte) 0xE1, 0x00};
    }

    private static int gainIndex(int reg) { return reg == 0x40 ? 0 : reg == 0x44 ? 1 : reg == 0x48 ? 2 : -1; }

    private static byte[] ack(int cmd, int... v) {
        byte[] r = new byte[v.length + 2];
        r[0] = 'A'; r[1] = (byte) cmd;
        for (int i = 0; i < v.length; i++) r[i + 2] = (byte) v[i];
        return r;
    }

    private static byte[] ack(int cmd, String s) {
        byte[] t = s.getBytes(StandardCharsets.US_ASCII), r = new byte[t.length + 2];
        r[0] = 'A'; r[1] = (byte) cmd;
        System.arraycopy(t, 0, r, 2, t.length);
        return r;
    }

    private int set(Display d, String what, int old, int now) {
        if (old != now) print("[%s] %s: %d -> %d", d, what, old, now);
        return now;
    }

    private void print(String fmt, Object... args) {
        PrintStream p = log;
        if (p != null) p.println(String.format(fmt, args));
    }

    private static String hex(int b) { return String.format("%02X", b & 0xFF); }
    private static String hex(byte[] f) {
        StringBuilder b = new StringBuilder();
        for (byte x : f) b.append(b.length() == 0 ? "" : " ").append(hex(x));
        return b.toString();
    }

    public static void main(String[] args) throws Exception {
        long seconds = 0;
        boolean quiet = false;
        List<String> specs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-q")) quiet = true;
            else if (args[i].equals("-t") && i + 1 < args.length && args[i + 1].matches("\\d+")) seconds = Long.parseLong(args[++i]);
            else if (SPEC.matcher(args[i]).matches()) specs.add(args[i]);
            else { specs.clear(); break; }
        }
        if (specs.isEmpty()) {
            System.err.println("usage: java standin.DisplayStandIn [-t SECONDS] [-q] ADDR[:ID|:FIRST-LAST][@PIN][#MODEL]...\n"
                    + "  ADDR     a loopback address 127.x.y.z; each listens on port " + PORT + "\n"
                    + "  (no :ID) one display answering any id (RJ45 mode); :ID one display with that id;\n"
                    + "  :FIRST-LAST a loop-out (RS232) chain with ids FIRST..LAST; @PIN secure MDC (TLS) with that PIN;\n"
                    + "  #MODEL   model code byte in hex (default 6E); -t stop after SECONDS; -q print nothing\n"
                    + "  e.g.  127.0.0.2 127.0.0.3    127.0.0.2:1-4    127.0.0.2@1234");
            System.exit(2);
        }
        DisplayStandIn s;
        try {
            s = start(specs.toArray(new String[0]));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("DisplayStandIn: " + e.getMessage());
            System.exit(1);
            return;
        }
        if (quiet) s.log = null;
        if (seconds > 0) { Thread.sleep(seconds * 1000); s.stop(); }
        else Thread.sleep(Long.MAX_VALUE);
    }
}
