/*
 * PrinterServer: a stand-in for the printer's HTTP API (storage and storage_print), working over
 * a plain folder that plays the printer's storage. Plain JDK 17 only (com.sun.net.httpserver);
 * JSON is written by hand.
 *
 * Folder layout (shared with the CIFS native stand-in):
 *   <root>/USBSTORAGE/...   drive "usbh" (CIFS share USBSTORAGE)
 *   <root>/MEMORYCARD/...   drive "card" (CIFS share MEMORYCARD)
 *   <root>/.printer-state   favourites, trash, recently added and albums, kept across restarts
 * A drive whose folder is absent has no media. drive_info gives top-folder "PHOTO\" (relative to
 * the share, trailing backslash, no leading one); the app puts it in front of every photo path,
 * so CIFS path PHOTO\2023\04\07\a.jpg is <root>/USBSTORAGE/PHOTO/2023/04/07/a.jpg.
 * Photos (.jpg/.jpeg/.jpe) sit in date folders PHOTO/yyyy/MM/dd; any other photo under PHOTO
 * (e.g. PHOTO/none/a.jpg) is undated. EPLIB folders hold thumbnails and are not listed.
 * Every path in requests and replies is relative to the top folder, with backslashes:
 * "2023\04\07\a.jpg", "none\a.jpg"; date folders are listed as "2023\04\07\".
 *
 * Start: java stubs/server/stubs/printer/PrinterServer.java <folder> [port]
 *        (or PrinterServer.start(folder, port) from a test; port 0 = any free port)
 * The app is pointed at it with key_ip_printer = the printed address (127.0.0.1:PORT).
 */
package stubs.printer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterServer {
    /** Model name published in stub.printers; one of SelectedPrinter.SUPPORTED_MODELS. */
    public static final String MODEL = "EP-881A Series";
    /** drive_info top-folder, relative to the share. */
    public static final String TOP_FOLDER = "PHOTO\\";
    public static final int ALBUM_SLOTS = 20;
    private static final Set<String> STORAGE_ACTIONS = Set.of("token_get", "list_start", "list_get", "list_add",
            "attrib_change", "album_delete", "album_rename", "trash_empty", "drive_info", "job_info",
            "upload_notify", "move_notify");
    private static final Set<String> PRINT_ACTIONS = Set.of("get_function_version", "get_setting",
            "load_and_set_files", "get_files_num", "set_file", "start_print", "cancel_print");

    /** A print job as received by start_print. */
    public static final class PrintJob {
        public final String token, drive, copyNum, tray, layout, printQuality, imageEnhance, listType, albumId;
        public final List<String> files;
        public volatile boolean cancelled;

        PrintJob(String token, String drive, Map<String, String> p, List<String> files) {
            this.token = token;
            this.drive = drive;
            this.copyNum = p.get("copy-num");
            this.tray = p.get("tray");
            this.layout = p.get("layout");
            this.printQuality = p.get("print-quality");
            this.imageEnhance = p.get("image-enhance");
            this.listType = p.get("list-type");
            this.albumId = p.get("album-id");
            this.files = List.copyOf(files);
        }

        @Override
        public String toString() {
            return "PrintJob[" + token + " copies=" + copyNum + " tray=" + tray + " layout=" + layout
                    + " quality=" + printQuality + " enhance=" + imageEnhance + " list-type=" + listType
                    + " album-id=" + albumId + " files=" + files + (cancelled ? " cancelled" : "") + "]";
        }
    }

    /** An album slot; unused slots have empty name and create-time. */
    public static final class Album {
        public final int id;
        public String name = "", createTime = "";
        public boolean used;
        public final Set<String> photos = new LinkedHashSet<>();

        Album(int id) {
            this.id = id;
        }
    }

    private static final class DriveState {
        final Set<String> favorites = new LinkedHashSet<>();
        final Set<String> trash = new LinkedHashSet<>();
        final List<String> registered = new ArrayList<>(); // oldest first
        final Album[] albums = new Album[ALBUM_SLOTS];

        DriveState() {
            for (int i = 0; i < ALBUM_SLOTS; i++) albums[i] = new Album(i + 1);
        }
    }

    private static final class ListSession {
        List<String> items = new ArrayList<>(); // JSON objects of the last list_start
        List<String> added = new ArrayList<>();  // paths from list_add
    }

    private static final class PrintSession {
        String drive;
        final List<String> files = new ArrayList<>();
        int unsupported;
        boolean printed;
    }

    private record Photo(String path, File file, String dateFolder) {
    }

    // ---- state ----
    private final File root;
    private final File stateFile;
    private final HttpServer http;
    private final String address, printerEntry;
    private final Map<String, DriveState> drives = new HashMap<>();
    private final Map<String, ListSession> listSessions = new HashMap<>();
    private final Map<String, PrintSession> printSessions = new HashMap<>();
    private final Map<String, String> failures = new HashMap<>();
    /** Requests of an action to answer before its failure; below 0 once none are left. */
    private final Map<String, Integer> skips = new HashMap<>();
    private int counter;

    /** Every start_print, oldest first. */
    public final List<PrintJob> jobs = new CopyOnWriteArrayList<>();
    /** Every action received, in order (e.g. "list_start", "set_file"). */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Items per list_get page. */
    public volatile int pageSize = 100;
    /** get_function_version answer; 0 turns the app's print menu off. */
    public volatile int functionVersion = 2;
    /** drive_info prior-if: "network", or "usb" for USB priority. */
    public volatile String priorIf = "network";
    /** false leaves job-result out of drive_info replies. */
    public volatile boolean driveJobResult = true;
    public volatile int fileMax = 100;

    private PrinterServer(File root, int port) throws IOException {
        this.root = root.getAbsoluteFile();
        this.stateFile = new File(this.root, ".printer-state");
        drives.put("usbh", new DriveState());
        drives.put("card", new DriveState());
        loadState();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/remote_operation/v1/", this::handle);
        http.start();
        int p = http.getAddress().getPort();
        address = "127.0.0.1:" + p;
        String mac = String.format("020000%06X", p);
        printerEntry = address + "|" + MODEL + "|" + mac + "|STUBPRINTER" + mac;
    }

    public static PrinterServer start(File root, int port) throws IOException {
        PrinterServer s = new PrinterServer(root, port);
        System.setProperty("stub.printer.root", s.root.getPath());
        String old = System.getProperty("stub.printers");
        System.setProperty("stub.printers", old == null || old.isEmpty() ? s.printerEntry : old + ";" + s.printerEntry);
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PrinterServer <folder> [port]");
            System.exit(2);
        }
        PrinterServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getAddress());
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        http.stop(0);
        String old = System.getProperty("stub.printers", "");
        List<String> rest = new ArrayList<>(Arrays.asList(old.split(";")));
        rest.remove(printerEntry);
        System.setProperty("stub.printers", String.join(";", rest));
    }

    /** The next request of any action fails with this reason. */
    public synchronized void failNext(String reason) {
        failures.put("*", reason);
    }

    /**
     * The next request of this action (e.g. "start_print") fails with this reason; a null reason
     * gives a failure without one.
     */
    public synchronized void failNext(String action, String reason) {
        failures.put(action, reason);
    }

    /** As failNext(action, reason), after skip requests of the action are answered as usual. */
    public synchronized void failNext(String action, int skip, String reason) {
        skips.put(action, skip);
        failures.put(action, reason);
    }

    // ---- state readers for tests (drive "usbh" or "card"; paths relative to the top folder) ----
    public synchronized List<String> favorites(String drive) {
        return new ArrayList<>(drives.get(drive).favorites);
    }

    public synchronized List<String> trash(String drive) {
        return new ArrayList<>(drives.get(drive).trash);
    }

    /** Recently added paths, newest first. */
    public synchronized List<String> registered(String drive) {
        List<String> l = new ArrayList<>(drives.get(drive).registered);
        Collections.reverse(l);
        return l;
    }

    /** Album slot 1..ALBUM_SLOTS (live object). */
    public synchronized Album album(String drive, int id) {
        return drives.get(drive).albums[id - 1];
    }

    /** The top folder of a drive: <root>/<share>/PHOTO. */
    public File topFolder(String drive) {
        return new File(shareFolder(drive), TOP_FOLDER.replace("\\", ""));
    }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = parseForm(body);
            if (ex.getRequestURI().getRawQuery() != null) p.putAll(parseForm(ex.getRequestURI().getRawQuery()));
            String[] parts = ex.getRequestURI().getPath().split("/"); // "", remote_operation, v1, api, action
            String api = parts.length == 5 ? parts[3] : "";
            String action = parts.length == 5 ? parts[4].replaceFirst("\\.php$", "") : "";
            synchronized (this) {
                calls.add(action);
                boolean skip = failures.containsKey(action) && skips.merge(action, -1, Integer::sum) >= 0;
                if (api.equals("storage") ? !STORAGE_ACTIONS.contains(action)
                        : !api.equals("storage_print") || !PRINT_ACTIONS.contains(action)) {
                    reply = null;
                } else if (!skip && (failures.containsKey(action) || failures.containsKey("*"))) {
                    String fail = failures.remove(action);
                    reply = failure(fail != null ? fail : failures.remove("*"));
                } else {
                    reply = api.equals("storage") ? storage(action, p) : print(action, p);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            ex.close();
            return;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- storage API ----
    private String storage(String action, Map<String, String> p) {
        if (action.equals("token_get")) {
            return ok().put("token", "token-" + (++counter)).toString();
        }
        // Any token is accepted; it only keys the list session.
        ListSession session = listSessions.computeIfAbsent(String.valueOf(p.get("token")), t -> new ListSession());
        if (action.equals("job_info")) {
            return done().toString(); // all work is done synchronously
        }
        if (action.equals("list_get")) {
            int pos = Integer.parseInt(p.getOrDefault("pos", "0"));
            int end = Math.min(session.items.size(), pos + pageSize);
            List<String> page = pos < end ? session.items.subList(pos, end) : List.of();
            return ok().put("list", page).put("next", end >= session.items.size() ? "fin" : "continue").toString();
        }
        if (action.equals("list_add")) {
            if ("true".equals(p.get("first"))) session.added = new ArrayList<>();
            for (int i = 1; p.containsKey("path" + i); i++) session.added.add(norm(p.get("path" + i)));
            return done().toString();
        }
        String drive = p.get("drive");
        DriveState st = drives.get(drive);
        if (st == null) return failure("invalid_parameter");
        boolean media = shareFolder(drive).isDirectory();
        if (action.equals("drive_info")) {
            Json info = new Json().put("success", true).put("job-state", "finished")
                    .put("job-result", media ? "no_error" : "error_no_media")
                    .put("prior-if", priorIf)
                    .put("writable-media", media && shareFolder(drive).canWrite())
                    .put("top-folder", TOP_FOLDER);
            if (!driveJobResult) info.fields.remove("job-result");
            return info.toString();
        }
        if (!media) return done().put("job-result", "error_no_media").toString();

        switch (action) {
            case "list_start": {
                List<String> items = list(drive, st, p.get("type"), p.get("album-id"), p.get("date"));
                if (items == null) return failure("invalid_parameter");
                session.items = items;
                return done().toString();
            }
            case "attrib_change": {
                String type = p.get("type");
                boolean add = "add".equals(p.get("action"));
                Set<String> target;
                if ("favorite".equals(type)) target = st.favorites;
                else if ("trash".equals(type)) target = st.trash;
                else if ("album".equals(type)) {
                    Album a = album(st, p.get("album-id"));
                    if (a == null) return failure("invalid_parameter");
                    target = a.photos;
                } else return failure("invalid_parameter");
                for (String path : session.added) {
                    if (!add) target.remove(path);
                    else if (photoFile(drive, path).isFile()) target.add(path);
                }
                saveState();
                return done().toString();
            }
            case "album_rename": {
                Album a = album(st, p.get("album-id"));
                if (a == null) return failure("invalid_parameter");
                a.name = p.getOrDefault("name", "");
                a.createTime = p.getOrDefault("create-time", "");
                a.used = true;
                saveState();
                return done().toString();
            }
            case "album_delete": {
                Album a = album(st, p.get("album-id"));
                if (a == null) return failure("invalid_parameter");
                a.name = "";
                a.createTime = "";
                a.used = false;
                a.photos.clear();
                saveState();
                return done().toString();
            }
            case "trash_empty": {
                for (String path : st.trash) {
                    File f = photoFile(drive, path);
                    f.delete();
                    String base = f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName();
                    new File(new File(f.getParentFile(), "EPLIB"), base).delete();
                    forget(st, path);
                }
                st.trash.clear();
                saveState();
                return done().toString();
            }
            case "upload_notify": {
                String path = norm(p.get("path"));
                st.registered.remove(path);
                st.registered.add(path);
                saveState();
                return done().toString();
            }
            case "move_notify": {
                String from = norm(p.get("old-path")), to = norm(p.get("new-path"));
                // State follows the file only when it really is at the new path.
                if (!from.equals(to) && photoFile(drive, to).isFile()) {
                    move(st.favorites, from, to);
                    move(st.trash, from, to);
                    st.registered.replaceAll(x -> x.equals(from) ? to : x);
                    for (Album a : st.albums) move(a.photos, from, to);
                    saveState();
                }
                return done().toString();
            }
            default:
                return null;
        }
    }

    /** The list_start listing as JSON objects, or null for an unknown type. */
    private List<String> list(String drive, DriveState st, String type, String albumId, String date) {
        List<String> out = new ArrayList<>();
        if ("albumlist".equals(type)) {
            Map<String, Photo> live = livePhotos(drive, st);
            for (Album a : st.albums) {
                int n = 0;
                for (String path : a.photos) if (live.containsKey(path)) n++;
                out.add(new Json().put("album-id", a.id).put("name", a.name).put("create-time", a.createTime)
                        .put("used", a.used).put("photo-num", n).toString());
            }
            return out;
        }
        if ("datefolder".equals(type)) {
            Set<String> folders = new TreeSet<>();
            for (Photo ph : livePhotos(drive, st).values()) if (ph.dateFolder() != null) folders.add(ph.dateFolder());
            for (String f : folders) out.add(new Json().put("path", f).toString());
            return out;
        }
        List<Photo> photos = new ArrayList<>();
        Map<String, Photo> live = livePhotos(drive, st);
        switch (String.valueOf(type)) {
            case "date": {
                String d = date == null ? null : norm(date);
                if (d != null && !d.isEmpty() && !d.endsWith("\\")) d += "\\";
                for (Photo ph : live.values()) {
                    if (d == null || d.isEmpty()
                            || (d.equals("none\\") ? ph.dateFolder() == null : d.equals(ph.dateFolder()))) photos.add(ph);
                }
                break;
            }
            case "favorite":
                for (String path : st.favorites) if (live.containsKey(path)) photos.add(live.get(path));
                break;
            case "trash":
                for (Photo ph : allPhotos(drive).values()) if (st.trash.contains(ph.path())) photos.add(ph);
                break;
            case "album": {
                Album a = album(st, albumId);
                if (a == null) return null;
                for (String path : a.photos) if (live.containsKey(path)) photos.add(live.get(path));
                break;
            }
            case "registered": // newest first, in the order they were added
                for (int i = st.registered.size() - 1; i >= 0; i--) {
                    Photo ph = live.get(st.registered.get(i));
                    if (ph != null) photos.add(ph);
                }
                for (Photo ph : photos) out.add(photoJson(ph));
                return out;
            default:
                return null;
        }
        photos.sort(Comparator.comparingLong((Photo ph) -> ph.file().lastModified()).thenComparing(Photo::path));
        for (Photo ph : photos) out.add(photoJson(ph));
        return out;
    }

    private static String photoJson(Photo ph) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        return new Json().put("path", ph.path()).put("time", f.format(new Date(ph.file().lastModified()))).toString();
    }

    // ---- print API ----
    private String print(String action, Map<String, String> p) {
        switch (action) {
            case "get_function_version":
                return new Json().put("success", true).put("version", functionVersion).toString();
            case "get_setting": {
                List<String> sources = List.of("top", "bottom");
                List<String> layouts = List.of("borderless", "standard", "thumbnaillist");
                String source = p.getOrDefault("print-media-source", "top"), layout = p.getOrDefault("layout", "borderless");
                if (!sources.contains(source)) source = "top";
                if (!layouts.contains(layout)) layout = "borderless";
                boolean list = layout.equals("thumbnaillist");
                return new Json().put("success", true)
                        .put("print-media-sources", String.join(",", sources))
                        .put("print-media-source-default", source)
                        // one size and one type per source, in the order of the sources
                        .put("print-media-sizes", "oe_photo-l_3.5x5in,iso_a4_210x297mm")
                        .put("print-media-types", "photographic-glossy,stationery")
                        .put("layout-options", String.join(",", layouts))
                        .put("layout-default", layout)
                        .put("print-quality-options", "normal,high")
                        .put("print-quality-default", "normal")
                        .put("image-enhance-options", list ? "none" : "none,standard,people,scenery,night")
                        .put("image-enhance-default", list ? "none" : "standard")
                        .put("copy-max", 99)
                        .put("file-max", fileMax).toString();
            }
            case "set_file": {
                String drive = p.get("drive");
                if (!drives.containsKey(drive) || !shareFolder(drive).isDirectory()) return failure("storage_access_error");
                PrintSession s;
                String token = p.get("token");
                if (token != null && !token.isEmpty()) {
                    s = printSessions.get(token);
                    if (s == null) return failure("unknown_token");
                } else {
                    s = new PrintSession();
                    s.drive = drive;
                    token = "print-" + (++counter);
                }
                int found = 0, sent = 0;
                for (int i = 1; i <= 10; i++) {
                    String path = p.get("path" + i);
                    if (path == null) continue;
                    sent++;
                    path = norm(path);
                    if (isPhoto(photoFile(drive, path))) {
                        s.files.add(path);
                        found++;
                    } else {
                        s.unsupported++;
                    }
                }
                if (sent > 0 && found == 0 && s.files.isEmpty()) return failure("all_unsupported_files");
                printSessions.put(token, s);
                return new Json().put("success", true).put("token", token).toString();
            }
            case "load_and_set_files": {
                String drive = p.get("drive");
                if (!drives.containsKey(drive) || !shareFolder(drive).isDirectory()) return failure("storage_access_error");
                DriveState st = drives.get(drive);
                PrintSession s = new PrintSession();
                s.drive = drive;
                String type = p.getOrDefault("list-type", "");
                int from = dateNumber(p.get("date1")), to = dateNumber(p.get("date2"));
                List<Photo> photos = new ArrayList<>(livePhotos(drive, st).values());
                photos.sort(Comparator.comparingLong((Photo ph) -> ph.file().lastModified()).thenComparing(Photo::path));
                for (Photo ph : photos) {
                    boolean take = switch (type) {
                        case "date" -> ph.dateFolder() != null
                                && (from < 0 || to < 0 || (dateNumber(ph.dateFolder()) >= from && dateNumber(ph.dateFolder()) <= to));
                        case "nodate" -> ph.dateFolder() == null;
                        case "favorite" -> st.favorites.contains(ph.path());
                        case "registered", "recentlyadded" -> st.registered.contains(ph.path());
                        case "album" -> album(st, p.get("album-id")) != null && album(st, p.get("album-id")).photos.contains(ph.path());
                        default -> true;
                    };
                    if (take) s.files.add(ph.path());
                }
                String token = "print-" + (++counter);
                printSessions.put(token, s);
                return new Json().put("success", true).put("token", token).toString();
            }
            case "get_files_num": {
                PrintSession s = printSessions.get(p.get("token"));
                if (s == null) return failure("unknown_token");
                return new Json().put("success", true).put("files-num", s.files.size())
                        .put("over-files-num-limit", s.files.size() > fileMax).toString();
            }
            case "start_print": {
                String token = p.get("token");
                PrintSession s = printSessions.get(token);
                if (s == null) return failure("unknown_token");
                if (s.printed) return failure("already_finished");
                if (s.files.isEmpty()) return failure("all_unsupported_files");
                s.printed = true;
                jobs.add(new PrintJob(token, s.drive, p, s.files));
                Json j = new Json().put("success", true);
                if (s.unsupported > 0) j.put("unsupported-file-num", s.unsupported);
                return j.toString();
            }
            case "cancel_print": {
                String token = p.get("token");
                printSessions.remove(token);
                for (PrintJob job : jobs) if (job.token.equals(token)) job.cancelled = true;
                return new Json().put("success", true).toString();
            }
            default:
                return null;
        }
    }

    /** "2023\04\07\" (or 2023/04/07, 2023-04-07, 20230407) as 20230407; -1 when not a date. */
    private static int dateNumber(String s) {
        String digits = s == null ? "" : s.replaceAll("[^0-9]", "");
        return digits.length() == 8 ? Integer.parseInt(digits) : -1;
    }

    // ---- folder ----
    private File shareFolder(String drive) {
        return new File(root, "card".equals(drive) ? "MEMORYCARD" : "USBSTORAGE");
    }

    private File photoFile(String drive, String path) {
        return new File(topFolder(drive), path.replace('\\', '/'));
    }

    /** Relative path with backslashes and no leading separator. */
    private static String norm(String path) {
        String s = path == null ? "" : path.replace('/', '\\');
        while (s.startsWith("\\")) s = s.substring(1);
        return s;
    }

    private static boolean isPhoto(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return f.isFile() && !n.startsWith(".") && (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".jpe"));
    }

    /** Every photo under the top folder, by relative path. */
    private Map<String, Photo> allPhotos(String drive) {
        Map<String, Photo> m = new HashMap<>();
        walk(topFolder(drive), "", m);
        return m;
    }

    /** Photos that are not in the trash. */
    private Map<String, Photo> livePhotos(String drive, DriveState st) {
        Map<String, Photo> m = allPhotos(drive);
        m.keySet().removeAll(st.trash);
        return m;
    }

    private static void walk(File dir, String rel, Map<String, Photo> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String path = rel + f.getName();
            if (f.isDirectory()) {
                if (!f.getName().equalsIgnoreCase("EPLIB") && !f.getName().startsWith(".")) walk(f, path + "\\", out);
            } else if (isPhoto(f)) {
                out.put(path, new Photo(path, f, isDateFolder(rel) ? rel : null));
            }
        }
    }

    /** "yyyy\\MM\\dd\\" naming a real day from 1980 to 2099. */
    private static boolean isDateFolder(String rel) {
        if (!rel.matches("\\d{4}\\\\\\d{2}\\\\\\d{2}\\\\")) return false;
        int year = Integer.parseInt(rel.substring(0, 4));
        try {
            LocalDate.of(year, Integer.parseInt(rel.substring(5, 7)), Integer.parseInt(rel.substring(8, 10)));
        } catch (DateTimeException e) {
            return false;
        }
        return year >= 1980 && year < 2100;
    }

    // ---- state helpers ----
    private static Album album(DriveState st, String id) {
        try {
            int i = Integer.parseInt(String.valueOf(id));
            return i >= 1 && i <= ALBUM_SLOTS ? st.albums[i - 1] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void move(Set<String> set, String from, String to) {
        if (set.remove(from)) set.add(to);
    }

    private static void forget(DriveState st, String path) {
        st.favorites.remove(path);
        st.registered.remove(path);
        for (Album a : st.albums) a.photos.remove(path);
    }

    private void saveState() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, DriveState> e : drives.entrySet()) {
            String d = e.getKey();
            DriveState st = e.getValue();
            for (String path : st.favorites) sb.append("fav\t").append(d).append('\t').append(path).append('\n');
            for (String path : st.trash) sb.append("trash\t").append(d).append('\t').append(path).append('\n');
            for (String path : st.registered) sb.append("reg\t").append(d).append('\t').append(path).append('\n');
            for (Album a : st.albums) {
                if (a.used) sb.append("album\t").append(d).append('\t').append(a.id).append('\t')
                        .append(a.createTime).append('\t').append(a.name.replaceAll("[\t\r\n]", " ")).append('\n');
                for (String path : a.photos)
                    sb.append("member\t").append(d).append('\t').append(a.id).append('\t').append(path).append('\n');
            }
        }
        try {
            Files.writeString(stateFile.toPath(), sb);
        } catch (IOException e) {
            System.err.println("PrinterServer: cannot save " + stateFile + ": " + e);
        }
    }

    private void loadState() throws IOException {
        if (!stateFile.isFile()) return;
        for (String line : Files.readAllLines(stateFile.toPath())) {
            String[] f = line.split("\t", -1);
            DriveState st = f.length >= 3 ? drives.get(f[1]) : null;
            if (st == null) continue;
            switch (f[0]) {
                case "fav" -> st.favorites.add(f[2]);
                case "trash" -> st.trash.add(f[2]);
                case "reg" -> st.registered.add(f[2]);
                case "album" -> {
                    Album a = album(st, f[2]);
                    if (a != null && f.length >= 5) {
                        a.used = true;
                        a.createTime = f[3];
                        a.name = f[4];
                    }
                }
                case "member" -> {
                    Album a = album(st, f[2]);
                    if (a != null && f.length >= 4) a.photos.add(f[3]);
                }
                default -> { }
            }
        }
    }

    // ---- JSON ----
    private static Json ok() {
        return new Json().put("success", true);
    }

    private static Json done() {
        return ok().put("job-state", "finished").put("job-result", "no_error");
    }

    private static String failure(String reason) {
        Json j = new Json().put("success", false);
        if (reason == null) return j.toString();
        j.put("reason", reason);
        if (reason.startsWith("unsupported_media")) {
            j.put("supported-print-media-sizes", "oe_photo-l_3.5x5in,iso_a4_210x297mm")
                    .put("supported-print-media-types", "photographic-glossy,stationery");
        }
        return j.toString();
    }

    /** Tiny JSON object writer: values are String, Number, Boolean or a List of JSON texts. */
    private static final class Json {
        private final Map<String, Object> fields = new java.util.LinkedHashMap<>();

        Json put(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(quote(e.getKey())).append(':');
                Object v = e.getValue();
                if (v instanceof String s) sb.append(quote(s));
                else if (v instanceof List<?> l) sb.append('[').append(String.join(",", l.stream().map(String::valueOf).toList())).append(']');
                else sb.append(v);
            }
            return sb.append('}').toString();
        }

        private static String quote(String s) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
