/*
 * HospitalServer: a small stand-in for the hospital's Bedside Assistant server, written for this project's tests and
 * tries (the real server can't be had here). Plain JDK (com.sun.net.httpserver), no other dependency, one file.
 *
 * It serves POST /api/a/BSAv1/<Controller>/<Action>?<query> (path matched without regard to case), reads the
 * parameters from the URL query, keeps its data in memory, seeded from a small text file (stubs/server/hospital-data.txt
 * by default), and answers in the shapes the app parses: JSON objects, {"Result":"EmptyData"} for an unknown id or a
 * list with no rows, "_InvalidKey" for a key it did not create. No value it sends holds a backslash.
 *
 * Start:  java stubs/server/stub/HospitalServer.java <port> [<data file>]   (from the project root; binds 127.0.0.1)
 * Tests:  HospitalServer s = HospitalServer.start(0);  s.port();  s.hostAddress();  s.createKey("dev");  s.stop();
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Runs an HTTP server on the loopback address that answers the app's API calls with JSON built by
 * hand. start fills the collections below through load and loadRecord, then every request reaches
 * handle. handle merges the URL query with form-style body pairs and turns the lower-cased path
 * into an endpoint name. For a known endpoint it calls dispatch while holding this object's lock.
 * dispatch checks the access key that createKey hands out before any other action, and each action
 * reads or changes the shared maps and lists and formats its answer with list, one and row. Dates
 * from the app go through date, dateTime and time, and dates from the data file go through
 * dataTime.
 */
public final class HospitalServer {
    public static final String DEFAULT_DATA = "stubs/server/hospital-data.txt";
    /**
     * Kept in lower case because handle lower-cases the request path before it compares; what
     * follows the prefix is the endpoint name.
     */
    static final String PREFIX = "/api/a/bsav1/";
    /**
     * list returns this whenever it has no rows, so a client never gets an empty array from a list
     * action.
     */
    static final String EMPTY = "{\"Result\":\"EmptyData\"}";
    /**
     * The quotes are part of the value, so the answer is itself a JSON string; dispatch returns it
     * when the key parameter is not one that createKey has handed out.
     */
    static final String INVALID_KEY = "\"_InvalidKey\"";
    /**
     * handle answers 404 for any name outside this set without calling dispatch, so a new action
     * needs an entry here as well as a case in dispatch.
     */
    static final Set<String> ENDPOINTS = Set.of(
            "login/createkey", "login/about", "todo/getalltodos", "phonedirectory/getallcontactsmd5",
            "phonedirectory/getallcontacts", "login/getlogindetailsbsa", "login/checkuserprivilegeonly",
            "login/checkuserprivilegelockedenabledexpiry", "login/getnursingstation", "login/getdoctornames",
            "login/getdoctornamesbydepartment", "login/writeuserloginhistorybsa", "login/logoutat",
            "patient/getinpatients", "vital/getchartdata", "vital/insertvitals", "vital/getpatientdetails",
            "labreport/getreports", "labreport/gettesthistory", "drugchart/getpatientdrugchart",
            "drugchart/updatedrugchartstatus", "iorecord/intakeentry", "iorecord/outputentry", "iorecord/getioreport",
            "nursesnotes/getnursesnotelist", "nursesnotes/newnote", "nursesnotes/updatenote",
            "nursesnotes/getpredictnursesnotes", "progressnotes/getprogressnotelist",
            "progressnotes/getprogressnotelistop", "progressnotes/newnote", "progressnotes/updatenote",
            "progressnotes/getpredictprogressnotes", "pendingrequests/getlabradiologyrequests");

    // ---- the data (all public fields, kept in memory) ----
    static final class User { String id, phone, password, doctor = ""; boolean isDoctor, locked, disabled; LocalDate expiry; Set<String> privileges = new HashSet<>(); }
    static final class Doctor { String name, department; }
    static final class Patient { int id; String name, gender; LocalDate birth; }
    /**
     * discharged stays null while the patient is in; inPatients and drugChart only use admissions
     * without a discharge date.
     */
    static final class Admission { int id, patientId; LocalDateTime admitted; String ward, bed, doctor; LocalDate discharged; }
    /**
     * Readings stay as the strings that were sent or read from the file; o2 decides whether
     * chartData reports spo2 as SpO2 or as SPO2Without.
     */
    static final class Vital { int id, patientId, admissionId; LocalDateTime at; String user, temp, bp1, bp2, pulse, resp, spo2, height, weight, rbg, fhr; boolean o2; }
    /**
     * status 1 means the dose is still to give, and updateDose sets it to 0.
     */
    static final class Dose { int id, patientId, admissionId, status; String med, dose, route, time; }
    static final class Lab { int reportId, patientId; LocalDateTime at; String category, test, result, normal, unit; }
    static final class Io { int id, patientId, admissionId; boolean intake; LocalDateTime at; String type, remarks, user; double volume; }
    static final class Note { int id, patientId, admissionId; LocalDateTime at; String user, text; }
    static final class Req { int patientId; String type, test, user; LocalDateTime at; boolean pending; }
    static final class Contact { String name, notes, landLine, mobile, email; }
    static final class Todo { int id, priority; String user, subject; LocalDateTime start, end, alert; }
    /**
     * end stays null until logOut closes the session.
     */
    static final class Session { int id; String user, device, station, key; LocalDateTime start, end; }

    /**
     * An about record in the data file replaces this value, and login/about reports it.
     */
    String version = "1.0";
    /**
     * Every lookup lower-cases and trims the name first, so ids match in any case; a later user
     * line whose id differs only in case replaces the earlier one.
     */
    final Map<String, User> users = new LinkedHashMap<>();           // by lower-cased UserID
    final List<Doctor> doctors = new ArrayList<>();
    final List<String> wards = new ArrayList<>();
    final Map<Integer, Patient> patients = new LinkedHashMap<>();
    final Map<Integer, Admission> admissions = new LinkedHashMap<>();
    final List<Vital> vitals = new ArrayList<>();
    /**
     * Keyed by the DCID given in the file, so a repeated id replaces the earlier dose; the map
     * keeps file order, and drugChart answers in that order.
     */
    final Map<Integer, Dose> doses = new LinkedHashMap<>();
    final List<Lab> labs = new ArrayList<>();
    final List<Io> ios = new ArrayList<>();
    /**
     * No action adds to opNotes: they come only from opnote lines, and they share id numbering
     * with progressNotes through nextProgressNote.
     */
    final List<Note> nursesNotes = new ArrayList<>(), progressNotes = new ArrayList<>(), opNotes = new ArrayList<>();
    final List<String> nursePredicts = new ArrayList<>(), progressPredicts = new ArrayList<>();
    final List<Req> requests = new ArrayList<>();
    final List<Contact> contacts = new ArrayList<>();
    final List<Todo> todos = new ArrayList<>();
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    /**
     * createKey always fills both maps together, so a device keeps one key for the life of the
     * server.
     */
    final Map<String, String> keys = new HashMap<>(), deviceKeys = new HashMap<>();   // key -> device, device -> key
    /**
     * Vitals and io lines from the file take their ids from these counters in file order, and
     * later inserts continue after them; loadRecord raises the note counters past each note id in
     * the file; session ids start at 1001.
     */
    int nextVital = 1, nextIo = 1, nextNurseNote = 1, nextProgressNote = 1, nextSession = 1001;
    final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private ExecutorService pool;

    // ---- starting and stopping ----
    public static void main(String[] args) throws Exception {
        // With no argument the server uses port 8080; port 0 asks the system for a free port.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA);
        HospitalServer s = start(port, data);
        System.out.println("HospitalServer listening on http://" + s.hostAddress() + "/api/a/BSAv1/ (data " + data + ")");
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default data file, relative to the working directory. */
    public static HospitalServer start(int port) throws IOException { return start(port, Paths.get(DEFAULT_DATA)); }

    /**
     * The data loads before the socket is bound, so an unreadable file or a bad record fails here
     * and no port is opened.
     */
    public static HospitalServer start(int port, Path dataFile) throws IOException {
        HospitalServer s = new HospitalServer();
        s.load(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
        // A backlog of 0 leaves the queue length to the system default.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Four daemon worker threads; the data work still runs one request at a time under the
        // lock in handle, so the extra threads only overlap socket reads and writes.
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "hospital-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        // A single context at the root sends every path to handle, which answers unknown paths
        // itself.
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /**
     * After start with port 0 this gives the port the system picked.
     */
    public int port() { return http.getAddress().getPort(); }

    /** What the app's host_address pref must hold to reach this server, e.g. "127.0.0.1:38211". */
    public String hostAddress() { return "127.0.0.1:" + port(); }

    /**
     * stop(0) does not wait for exchanges in progress, and shutdownNow then interrupts the worker
     * threads.
     */
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Same as Login/CreateKey: the device's key (created on first use). */
    public synchronized String createKey(String deviceId) {
        // A null device is stored as the empty id, so every such call shares one key.
        String device = deviceId == null ? "" : deviceId;
        String key = deviceKeys.get(device);
        // A device that already has a key gets the same one back; only the first call draws 16
        // random bytes, which hex turns into 32 lower-case digits.
        if (key == null) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            key = hex(b);
            deviceKeys.put(device, key);
            keys.put(key, device);
        }
        return key;
    }

    /** The password form that Login/GetLoginDetailsBSA returns and the app compares (LoginActivity.encryptPassword). */
    public static String encodePassword(String userId, String password) {
        // Each password char is written as its decimal code preceded by the number of digits in
        // that code. For user "ab" and password "x1": 'a' gives 97, 'x' (120) gives 3120, '1' (49)
        // gives 249, and the id length gives 2, so the result is "9731202492". An empty userId
        // throws at charAt(0).
        StringBuilder b = new StringBuilder().append((int) userId.charAt(0));
        for (char c : password.toCharArray()) { String code = "" + (int) c; b.append(code.length()).append(code); }
        return b.append(userId.length()).toString();
    }

    // ---- HTTP ----
    void handle(HttpExchange ex) throws IOException {
        // The finally closes the exchange even when reading the body or writing the answer throws.
        try {
            Map<String, String> q = new HashMap<>();
            String body;
            try (InputStream in = ex.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            parseQuery(ex.getRequestURI().getRawQuery(), q);
            // A body that starts with '?' is read as a query string once that mark is cut off.
            if (body.startsWith("?")) body = body.substring(1);
            // Only a body holding '=' is parsed, and putIfAbsent keeps the URL's value on a clash:
            // URL key=a with body key=b leaves key=a.
            if (body.contains("=")) { Map<String, String> form = new HashMap<>(); parseQuery(body, form); form.forEach(q::putIfAbsent); }
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            // Dropping a trailing slash lets ".../Login/About/" and ".../Login/About" pick the
            // same endpoint.
            if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            // A path outside the prefix gets the empty name, which ENDPOINTS lacks, so it ends as
            // a 404.
            String ep = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
            int status = 200;
            String answer;
            if (!ENDPOINTS.contains(ep)) { status = 404; answer = "{\"Result\":\"UnknownEndpoint\"}"; }
            else {
                // The lock on this object is the one the public synchronized helpers take, so
                // tests can read the state safely while requests run. Any RuntimeException from an
                // action becomes a 200 answer holding a JSON string that starts with APIException.
                try { synchronized (this) { answer = dispatch(ep, q); } }
                catch (RuntimeException e) { answer = "\"APIException: " + clean(e.toString()) + "\""; }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The type follows the first char: an object or a quoted string is sent as JSON,
            // anything else, such as the MD5: answer, as plain text.
            String type = answer.startsWith("{") || answer.startsWith("\"") ? "application/json" : "text/plain";
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            // The byte length is known in advance, so the answer goes out with a fixed
            // Content-Length.
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } finally {
            ex.close();
        }
    }

    /**
     * Each pair splits at its first '='. A name without '=' maps to the empty string, and a
     * repeated name keeps its last value. URLDecoder turns '+' into a space, so a literal plus has
     * to arrive as %2B.
     */
    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    String dispatch(String ep, Map<String, String> q) {
        // createkey is the only action allowed without a key. It answers with a key only when
        // AppCode is BSA in any case, and with EmptyData otherwise.
        if (ep.equals("login/createkey"))
            return "BSA".equalsIgnoreCase(p(q, "AppCode")) ? row("AccessKey", createKey(p(q, "DeviceID"))) : EMPTY;
        // Every other action needs a key parameter that keys holds, and only createKey adds to
        // keys.
        if (!keys.containsKey(p(q, "key"))) return INVALID_KEY;
        switch (ep) {
            case "login/about": return "\"API Version: " + clean(version) + "\"";
            case "todo/getalltodos": return todos(p(q, "user"));
            case "phonedirectory/getallcontacts": return contacts();
            // The hex digest covers exactly the text that getallcontacts would send, so it changes
            // whenever that answer changes.
            case "phonedirectory/getallcontactsmd5": return "MD5:" + md5(contacts());
            case "login/getlogindetailsbsa": return loginDetails(p(q, "_PhoneNo"));
            case "login/checkuserprivilegeonly": return privilege(p(q, "_UserName"), p(q, "_AppPrivilegeID"), false);
            case "login/checkuserprivilegelockedenabledexpiry": return privilege(p(q, "_UserName"), p(q, "_AppPrivilegeID"), true);
            // Wards are sorted in plain String order on each call; the same ward listed twice
            // gives two rows.
            case "login/getnursingstation": return list("NursingSt", wards.stream().sorted().map(w -> row("NursingSt", w)));
            case "login/getdoctornames": return doctorNames(d -> true);
            case "login/getdoctornamesbydepartment": return doctorNamesByDepartment(p(q, "Username"));
            case "login/writeuserloginhistorybsa": return loginHistory(q);
            // num gives -1 for a missing or non-numeric session id, and logOut then answers
            // EmptyData unless a session has that id.
            case "login/logoutat": return logOut(num(q, "_SessionID"), p(q, "_DateTime"));
            case "patient/getinpatients": return inPatients(p(q, "_NursingStation"), p(q, "_Doctor"));
            case "vital/getchartdata": return chartData(num(q, "_PatientID"), date(p(q, "_Date1")), date(p(q, "_Date2")));
            case "vital/insertvitals": return insertVitals(q);
            case "vital/getpatientdetails": return patientDetails(num(q, "_PatientID"), num(q, "_AdmissionID"));
            case "labreport/getreports": return labReports(num(q, "_PatientID"), date(p(q, "_Date")));
            case "labreport/gettesthistory": return testHistory(num(q, "_PatientID"), p(q, "_Test"));
            case "drugchart/getpatientdrugchart": return drugChart(num(q, "_PatientID"));
            case "drugchart/updatedrugchartstatus": return updateDose(num(q, "_DCID"));
            case "iorecord/intakeentry": return ioEntry(q, true);
            case "iorecord/outputentry": return ioEntry(q, false);
            case "iorecord/getioreport": return ioReport(q);
            case "nursesnotes/getnursesnotelist": return noteList(nursesNotes, "NursesNotes", "NNID", "RUser", num(q, "_PatientID"), num(q, "_AdmissionID"));
            case "nursesnotes/newnote": return newNote(nursesNotes, "NNID", q, false);
            case "nursesnotes/updatenote": return updateNote(nursesNotes, num(q, "_NNID"), p(q, "_Note"));
            case "nursesnotes/getpredictnursesnotes": return predict(nursesNotes, nursePredicts, "PredictNursesNotes", num(q, "_PatientID"));
            case "progressnotes/getprogressnotelist": return noteList(progressNotes, "ProgressNotes", "CNID", "Doct", num(q, "_PatientID"), num(q, "_AdmissionID"));
            case "progressnotes/getprogressnotelistop": return noteList(opNotes, "ProgressNotes", "CNID", "Doct", num(q, "_PatientID"), num(q, "_AdmissionID"));
            case "progressnotes/newnote": return newNote(progressNotes, "CNID", q, true);
            case "progressnotes/updatenote": return updateNote(progressNotes, num(q, "_CNID"), p(q, "_Note"));
            case "progressnotes/getpredictprogressnotes": return predict(progressNotes, progressPredicts, "PredictProgressNotes", num(q, "_PatientID"));
            case "pendingrequests/getlabradiologyrequests": return pendingRequests(num(q, "_PatientID"));
            // handle only passes names from ENDPOINTS, so this is reached only for a listed name
            // with no case here; handle turns the exception into an APIException answer.
            default: throw new IllegalStateException("no action for " + ep);
        }
    }

    // ---- start, sign-in ----
    String todos(String user) {
        return list("Result", todos.stream().filter(t -> t.user.equals("*") || t.user.equalsIgnoreCase(user.trim()))
                .sorted(Comparator.comparing((Todo t) -> t.start)).map(t -> row("id", t.id, "Subject", t.subject,
                        "StartDate", ISO.format(t.start), "EndDate", ISO.format(t.end), "Priority", t.priority,
                        "AlertTime", t.alert == null ? "" : ISO.format(t.alert))));
    }

    String contacts() {
        // Sorting on the lower-cased name makes the order ignore case and keeps the text the same
        // from call to call, which the MD5 answer depends on.
        return list("Result", contacts.stream().sorted(Comparator.comparing((Contact c) -> c.name.toLowerCase(Locale.ROOT)))
                .map(c -> row("Name", c.name, "Notes", c.notes, "LandLine", c.landLine, "Mobile", c.mobile, "email", c.email)));
    }

    String loginDetails(String phone) {
        // An empty phone makes the filter reject every user, so the answer is EmptyData. Phones
        // must match exactly, and users who share a phone each give a URD row.
        String ph = phone.trim();
        return list("URD", users.values().stream().filter(u -> !ph.isEmpty() && u.phone.equals(ph))
                .map(u -> row("UserID", u.id, "Password", u.password, "IsDoctor", u.isDoctor ? 1 : 0)));
    }

    boolean accountBlocked(User u) {
        // A user whose expiry is today is still allowed; the account is blocked only from the next
        // day.
        return u.locked || u.disabled || (u.expiry != null && u.expiry.isBefore(LocalDate.now()));
    }

    /** 1 allowed, 0 no such privilege, 11 expired/locked/disabled (only when checkAccount); unknown user: EmptyData. */
    String privilege(String userName, String privilegeId, boolean checkAccount) {
        // The name is trimmed and lower-cased to match the keys of users.
        User u = users.get(userName.trim().toLowerCase(Locale.ROOT));
        if (u == null) return EMPTY;
        // Account state is checked before the privilege. A blocked user who holds the privilege
        // gets 11 when checkAccount is true and 1 when it is false.
        int value = checkAccount && accountBlocked(u) ? 11 : u.privileges.contains(privilegeId.trim()) ? 1 : 0;
        return one("UserPrivilegeFunctional", "Privilege", value);
    }

    String doctorNames(Predicate<Doctor> which) {
        // Sorted by name with case counted, so upper-case names come before lower-case ones.
        return list("DoctorNames", doctors.stream().filter(which).sorted(Comparator.comparing((Doctor d) -> d.name))
                .map(d -> row("Name", d.name)));
    }

    String doctorNamesByDepartment(String userName) {
        User u = users.get(userName.trim().toLowerCase(Locale.ROOT));
        // The user's doctor field names a doctor record. With no such user, an empty field or no
        // matching record the answer is EmptyData; otherwise it lists every doctor in that
        // department, that doctor included.
        Doctor own = u == null ? null : doctor(u.doctor);
        return own == null ? EMPTY : doctorNames(d -> d.department.equalsIgnoreCase(own.department));
    }

    Doctor doctor(String name) {
        // When two doctors share a name that differs only in case, the first in file order wins.
        return doctors.stream().filter(d -> d.name.equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    String loginHistory(Map<String, String> q) {
        // A session opens only when the user exists, the station is DOC, ADMINDOC or a known ward,
        // the account is not blocked and the user holds privilege 700. Any failure gives EmptyData
        // and opens nothing. Ward names match in any case, but the two codes must be exact.
        User u = users.get(p(q, "_UserID").trim().toLowerCase(Locale.ROOT));
        String station = p(q, "_NursingStation").trim();
        boolean stationKnown = station.equals("DOC") || station.equals("ADMINDOC") || wards.stream().anyMatch(w -> w.equalsIgnoreCase(station));
        if (u == null || !stationKnown || accountBlocked(u) || !u.privileges.contains("700")) return EMPTY;
        Session s = new Session();
        // Ids count up from 1001 and are never reused, even after logout.
        s.id = nextSession++;
        s.user = u.id; s.device = p(q, "_DeviceID"); s.station = station; s.key = p(q, "key"); s.start = LocalDateTime.now();
        sessions.put(s.id, s);
        // Every parameter is copied as received, key included, for the public loginHistory(int) to
        // return.
        histories.put(s.id, new HashMap<>(q));
        return one("SessionID", "SessionID", s.id);
    }

    /**
     * Filled only by the request form of loginHistory; the session ids are the same as those in
     * sessions.
     */
    final Map<Integer, Map<String, String>> histories = new HashMap<>();   // session id -> the login history as sent

    /** The login history row that Login/WriteUserLoginHistoryBSA stored for a session (its parameters), or null. */
    public synchronized Map<String, String> loginHistory(int sessionId) { return histories.get(sessionId); }

    String logOut(int sessionId, String when) {
        Session s = sessions.get(sessionId);
        if (s == null) return EMPTY;
        // Only the first call on an open session sets its end, and later calls still answer 1. A
        // missing or unreadable _DateTime gives the current time.
        if (s.end == null) { LocalDateTime at = dateTime(when); s.end = at == null ? LocalDateTime.now() : at; }
        return one("ResultLogOutAt", "Result", 1);
    }

    /** When Login/LogOutAt closed the session (null while it is open or unknown). */
    public synchronized LocalDateTime sessionEnd(int sessionId) { Session s = sessions.get(sessionId); return s == null ? null : s.end; }

    // ---- home screen, patient screens ----
    String inPatients(String ward, String doctorName) {
        // DOC and ADMINDOC (exact case) mean any ward, and "-- All PATIENTS --" means any doctor;
        // an empty value also matches all.
        String w = ward.trim().equals("DOC") || ward.trim().equals("ADMINDOC") ? "" : ward.trim();
        String d = doctorName.trim().equals("-- All PATIENTS --") ? "" : doctorName.trim();
        // Admissions are sorted by ward, then bed, as strings, so bed "10" comes before bed "9".
        return list("InPatients", admissions.values().stream().filter(a -> a.discharged == null)
                .filter(a -> w.isEmpty() || a.ward.equalsIgnoreCase(w)).filter(a -> d.isEmpty() || a.doctor.equalsIgnoreCase(d))
                .sorted(Comparator.comparing((Admission a) -> a.ward).thenComparing(a -> a.bed)).map(a -> {
                    Patient p = patients.get(a.patientId);
                    return row("PatientID", p.id, "AdmissionID", a.id, "PatientName", p.name, "GenderAge", genderAge(p),
                            "AdmissionDate", US.format(a.admitted), "AdmissionTime", HM.format(a.admitted), "BedID", a.bed);
                }));
    }

    String genderAge(Patient p) {
        // Age is in whole years, or in months under one year: a female born 14 months ago gives "F
        // / 1 Y", one born 5 months ago "F / 5 M".
        Period age = Period.between(p.birth, LocalDate.now());
        return p.gender + " / " + (age.getYears() > 0 ? age.getYears() + " Y" : age.getMonths() + " M");
    }

    /** The admission if it exists and belongs to the patient, else null. */
    Admission admission(int patientId, int admissionId) {
        Admission a = admissions.get(admissionId);
        // Actions that write or read one admission use this first, so a valid admission id paired
        // with another patient's id gives EmptyData.
        return a != null && a.patientId == patientId ? a : null;
    }

    String chartData(int patientId, LocalDate from, LocalDate to) {
        // Only the patient has to exist: vitals from all of that patient's admissions within the
        // inclusive date range are listed, oldest first. The reading goes to SpO2 when on O2
        // support and to SPO2Without otherwise, and the other field is left empty.
        if (!patients.containsKey(patientId)) return EMPTY;
        return list("ChartData", vitals.stream().filter(v -> v.patientId == patientId && within(v.at.toLocalDate(), from, to))
                .sorted(Comparator.comparing((Vital v) -> v.at)).map(v -> row("CDate", ISO.format(v.at), "CTemp", v.temp,
                        "CBPFirst", v.bp1, "CBPSecond", v.bp2, "CPulse", v.pulse, "CResp", v.resp,
                        "SpO2", v.o2 ? v.spo2 : "", "SPO2Without", v.o2 ? "" : v.spo2)));
    }

    static boolean within(LocalDate d, LocalDate from, LocalDate to) {
        // Both ends are inclusive, and a null end leaves that side open, so an unreadable date
        // from the app removes that limit instead of failing.
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    String insertVitals(Map<String, String> q) {
        int pid = num(q, "_PatientID"), aid = num(q, "_AdmissionID");
        if (admission(pid, aid) == null) return EMPTY;
        String[] names = {"_Temp", "_BPFirst", "_BPSecond", "_Pulse", "_Resp", "_SpO2", "_Height", "_Weight", "_RBG", "_FHR"};
        String[] v = new String[names.length];
        boolean any = false, ok = true;
        // Blank fields are allowed, but at least one must be filled and every filled one must
        // parse as a number: a temp of 98.6 with a pulse of "abc" stores nothing.
        for (int i = 0; i < names.length; i++) {
            v[i] = p(q, names[i]).trim();
            if (!v[i].isEmpty()) { any = true; ok &= isNumber(v[i]); }
        }
        // A missing _DateTime means now; one that is present but unreadable gives null, and
        // nothing is stored.
        LocalDateTime at = p(q, "_DateTime").isBlank() ? LocalDateTime.now() : dateTime(p(q, "_DateTime"));
        int id = 0;
        // When nothing is stored the answer is still a ResultVitalEntry row, with VitalID 0.
        if (any && ok && at != null) {
            Vital x = new Vital();
            x.id = id = nextVital++;
            x.patientId = pid; x.admissionId = aid; x.at = at; x.user = p(q, "_User");
            x.temp = v[0]; x.bp1 = v[1]; x.bp2 = v[2]; x.pulse = v[3]; x.resp = v[4]; x.spo2 = v[5];
            x.height = v[6]; x.weight = v[7]; x.rbg = v[8]; x.fhr = v[9];
            // O2 support counts only for "1" or "true" in any case.
            x.o2 = p(q, "_O2Support").trim().equals("1") || p(q, "_O2Support").trim().equalsIgnoreCase("true");
            vitals.add(x);
        }
        return one("ResultVitalEntry", "VitalID", id);
    }

    String patientDetails(int patientId, int admissionId) {
        Admission a = admission(patientId, admissionId);
        if (a == null) return EMPTY;
        Patient p = patients.get(patientId);
        return one("PatientDetails", "PatientName", p.name, "GenderAge", genderAge(p), "BedID", a.bed);
    }

    String labReports(int patientId, LocalDate from) {
        if (!patients.containsKey(patientId)) return EMPTY;
        // Reports are listed from the given day on, with no upper limit. reversed turns the whole
        // comparator around, so they come newest first and same-time rows come in descending
        // report id.
        return list("LabReports", labs.stream().filter(l -> l.patientId == patientId && within(l.at.toLocalDate(), from, null))
                .sorted(Comparator.comparing((Lab l) -> l.at).thenComparing(l -> l.reportId).reversed())
                .map(l -> row("Re_ID", l.reportId, "Cat", l.category, "Date", US.format(l.at), "Time", AMPM.format(l.at),
                        "TestName", l.test, "Result", marked(l.result), "NormalValues", l.normal, "Unit", l.unit)));
    }

    String testHistory(int patientId, String test) {
        // The test name matches in any case and rows come oldest first; the patient is not
        // checked, so an unknown patient just yields no rows and EmptyData.
        return list("TestHistory", labs.stream().filter(l -> l.patientId == patientId && l.test.equalsIgnoreCase(test.trim()))
                .sorted(Comparator.comparing((Lab l) -> l.at)).map(l -> row("Date", US.format(l.at), "Result", marked(l.result))));
    }

    String drugChart(int patientId) {
        // A dose is listed only while its admission exists and has no discharge date.
        return list("PatientDrugChart", doses.values().stream()
                .filter(d -> d.patientId == patientId && admissions.containsKey(d.admissionId) && admissions.get(d.admissionId).discharged == null)
                .map(d -> row("DCID", d.id, "MedName", d.med, "Dos", d.dose, "Route", d.route, "rStatus", d.status, "Time", d.time)));
    }

    /** Marks a dose given: rStatus 1 (to be given) becomes 0; answers rStatus 0 = done, 1 = refused (not due). */
    String updateDose(int id) {
        // A dose whose status is not 1 is left as it is and answered with rStatus 1, so the first
        // call on a due dose answers 0 and a repeat answers 1.
        Dose d = doses.get(id);
        if (d == null) return EMPTY;
        if (d.status != 1) return one("UpdateResult", "rStatus", 1);
        d.status = 0;
        return one("UpdateResult", "rStatus", d.status);
    }

    String ioEntry(Map<String, String> q, boolean intake) {
        int pid = num(q, "_PatientID"), aid = num(q, "_AdmissionID");
        if (admission(pid, aid) == null) return EMPTY;
        // An intake reads its kind from _Intake and an output from _Output; "-select-" counts as
        // no kind.
        String type = p(q, intake ? "_Intake" : "_Output").trim();
        LocalDateTime at = p(q, "_DateTime").isBlank() ? LocalDateTime.now() : dateTime(p(q, "_DateTime"));
        String vol = p(q, "_Vol").trim();
        int id = 0;
        // The volume must parse and be above zero: "0" or "-5" store nothing and the answer
        // carries id 0.
        if (!type.isEmpty() && !type.equals("-select-") && at != null && isNumber(vol) && Double.parseDouble(vol) > 0) {
            Io x = new Io();
            x.id = id = nextIo++;
            x.patientId = pid; x.admissionId = aid; x.intake = intake; x.at = at; x.type = type;
            // The second text field comes from _Type for an intake and from _Remarks for an
            // output.
            x.remarks = p(q, intake ? "_Type" : "_Remarks").trim(); x.volume = Double.parseDouble(vol); x.user = p(q, "_User");
            ios.add(x);
        }
        return intake ? one("ResultIntakeEntry", "InID", id)
                : one("ResultOutputEntry", "OutID", id);
    }

    String ioReport(Map<String, String> q) {
        int pid = num(q, "_PatientID"), aid = num(q, "_AdmissionID");
        Admission a = admission(pid, aid);
        if (a == null) return EMPTY;
        LocalDate today = LocalDate.now(), from, to;
        // The record set is matched in any case. TODAY and YESTERDAY each cover one calendar day
        // of the server's clock, ADMISSION runs from the admission day with no end, and SELECT_DAY
        // needs a readable _Date; any other value gives EmptyData.
        switch (p(q, "_RecordSet").trim().toUpperCase(Locale.ROOT)) {
            case "TODAY": from = to = today; break;
            case "YESTERDAY": from = to = today.minusDays(1); break;
            case "ADMISSION": from = a.admitted.toLocalDate(); to = null; break;
            case "SELECT_DAY": from = to = date(p(q, "_Date")); if (from == null) return EMPTY; break;
            default: return EMPTY;
        }
        // Entries are filtered by admission id only, since the admission was checked against the
        // patient above. The volume is always printed with two decimals, so 150 becomes "150.00".
        return list("IOReport", ios.stream().filter(x -> x.admissionId == aid && within(x.at.toLocalDate(), from, to))
                .sorted(Comparator.comparing((Io x) -> x.at)).map(x -> row("Volume", String.format(Locale.ROOT, "%.2f", x.volume),
                        "RecordType", x.intake ? "Intake" : "Output", "EnteredAt", ISO.format(x.at),
                        "IntakeOrOutputType", x.type, "TypeOrRemarks", x.remarks)));
    }

    // ---- notes ----
    String noteList(List<Note> notes, String name, String idName, String userName, int patientId, int admissionId) {
        if (admission(patientId, admissionId) == null) return EMPTY;
        boolean op = notes == opNotes;   // outpatient notes belong to the patient, not to this admission
        // reversed covers both keys, so the newest note comes first and notes with the same time
        // come highest id first.
        return list(name, notes.stream().filter(n -> n.patientId == patientId && (op || n.admissionId == admissionId))
                .sorted(Comparator.comparing((Note n) -> n.at).thenComparing(n -> n.id).reversed())
                .map(n -> row(idName, n.id, "Date", US.format(n.at), "Time", AMPM.format(n.at), userName, n.user, "Notes", marked(n.text))));
    }

    String newNote(List<Note> notes, String idName, Map<String, String> q, boolean progress) {
        int pid = num(q, "_PatientID"), aid = num(q, "_AdmissionID");
        if (admission(pid, aid) == null) return EMPTY;
        String text = p(q, "_Note").trim(), user = p(q, "_User").trim();
        int id = 0;
        // Blank text stores nothing and answers id 0; nurses' notes and progress notes draw from
        // separate counters.
        if (!text.isEmpty()) {
            Note n = new Note();
            n.id = id = progress ? nextProgressNote++ : nextNurseNote++;
            n.patientId = pid; n.admissionId = aid; n.at = LocalDateTime.now(); n.text = text;
            User u = users.get(user.toLowerCase(Locale.ROOT));
            // A progress note by a user with a linked doctor name is recorded under that name;
            // otherwise the user as sent is recorded, trimmed.
            n.user = progress && u != null && !u.doctor.isEmpty() ? u.doctor : user;
            notes.add(n);
        }
        return one("NewNoteResult", idName, id);
    }

    String updateNote(List<Note> notes, int id, String text) {
        // Only the given list is searched, so a nurses' note id never changes a progress note, and
        // op notes cannot be reached here.
        Note n = notes.stream().filter(x -> x.id == id).findFirst().orElse(null);
        if (n == null) return EMPTY;
        // Blank text leaves the note unchanged, but the answer still carries its current text.
        if (!text.trim().isEmpty()) n.text = text.trim();
        return one("UpdateNoteResult", "Notes", marked(n.text));
    }

    /** Current = this patient's own notes (newest first, at most 10); general = the seeded suggestions. */
    String predict(List<Note> notes, List<String> general, String name, int patientId) {
        // The answer always holds two objects under root, current notes first, and either array
        // may be empty, which list would have turned into EmptyData. Current notes come from all
        // of the patient's admissions.
        if (!patients.containsKey(patientId)) return EMPTY;
        String current = notes.stream().filter(n -> n.patientId == patientId)
                .sorted(Comparator.comparing((Note n) -> n.at).reversed()).limit(10)
                .map(n -> row("Notes", marked(n.text))).collect(Collectors.joining(","));
        String all = general.stream().map(t -> row("Notes", marked(t))).collect(Collectors.joining(","));
        return "{\"root\":[{\"" + name + "Current\":[" + current + "]},{\"" + name + "\":[" + all + "]}]}";
    }

    String pendingRequests(int patientId) {
        // Only pending requests are listed, newest first; the patient is not checked, so an
        // unknown one gives EmptyData.
        return list("PendingRequests", requests.stream().filter(r -> r.patientId == patientId && r.pending)
                .sorted(Comparator.comparing((Req r) -> r.at).reversed())
                .map(r -> row("ReqType", r.type, "TestName", r.test, "ReqTime", SQL.format(r.at), "ReqUser", r.user)));
    }

    // ---- JSON by hand: values never hold a backslash ----
    static String list(String name, java.util.stream.Stream<String> rows) {
        // No rows gives EMPTY instead of an empty array; callers pass rows already built by row.
        String joined = rows.collect(Collectors.joining(","));
        return joined.isEmpty() ? EMPTY : "{\"" + name + "\":[" + joined + "]}";
    }

    /**
     * Always exactly one row; an empty kv gives a single empty object.
     */
    static String one(String name, Object... kv) { return "{\"" + name + "\":[" + row(kv) + "]}"; }

    /**
     * kv alternates name and value and needs an even length. Numbers are written bare, other
     * values are quoted after clean, and null becomes an empty string. Names are not cleaned.
     * row("id", 3, "Name", "A\"B") gives {"id":3,"Name":"A'B"}.
     */
    static String row(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof Number) b.append(v);
            else b.append('"').append(clean(v == null ? "" : v.toString())).append('"');
        }
        return b.append('}').toString();
    }

    /** A value safe inside a JSON string that the app strips of backslashes: no backslash, quote or control char. */
    static String clean(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // A tab or a line break becomes a space, so text that must keep its line breaks has to go
        // through marked first.
        for (char c : s.toCharArray()) b.append(c == '\\' ? '/' : c == '"' ? '\'' : c < ' ' ? ' ' : c);
        return b.toString();
    }

    /** Note/result text in the app's markers: line breaks become ]NEWLINE[n, quotes ]DOUBLEQUOTE[. */
    static String marked(String s) {
        // CRLF and a lone CR are folded to LF first, so each break gives one marker: "a\r\nb"
        // becomes "a]NEWLINE[nb". Quotes are marked here, so clean no longer sees them and the app
        // gets the double quotes back.
        return s.replace("\r\n", "\n").replace('\r', '\n').replace("\"", "]DOUBLEQUOTE[").replace("\n", "]NEWLINE[n");
    }

    static String unmarked(String s) {
        // Reverses marked for data-file fields; the longer marker is replaced first so its
        // trailing n is not left behind, and a bare ]NEWLINE[ is accepted too.
        return s.replace("]NEWLINE[n", "\n").replace("]NEWLINE[", "\n").replace("]DOUBLEQUOTE[", "\"");
    }

    static String md5(String s) {
        // Every Java platform must provide MD5, so the catch only wraps the checked exception.
        try { return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) {
        StringBuilder h = new StringBuilder();
        // %02x gives two lower-case digits per byte, and a negative byte prints as its unsigned
        // value, so -1 becomes "ff".
        for (byte x : b) h.append(String.format("%02x", x));
        return h.toString();
    }

    /**
     * A missing parameter gives "" instead of null, so callers can trim without checking.
     */
    static String p(Map<String, String> q, String name) { return q.getOrDefault(name, ""); }

    static int num(Map<String, String> q, String name) {
        // A missing value or text that is not an integer gives -1.
        try { return Integer.parseInt(p(q, name).trim()); } catch (NumberFormatException e) { return -1; }
    }

    static boolean isNumber(String s) {
        // parseDouble trims spaces and accepts forms such as "1e3", "NaN" and "Infinity", so these
        // count as numbers.
        try { Double.parseDouble(s); return !s.isEmpty(); } catch (NumberFormatException e) { return false; }
    }

    // ---- dates: the app sends dd-MMM-yyyy, d-MMM-yyyy, dd/MMM/yyyy, MM/dd/yyyy, with H:mm[:ss] or h:mm[:ss] a ----
    static final DateTimeFormatter US = fmt("MM/dd/yyyy"), HM = fmt("HH:mm"), AMPM = fmt("hh:mm a"),
            ISO = fmt("yyyy-MM-dd'T'HH:mm:ss"), SQL = fmt("yyyy-MM-dd HH:mm:ss");
    /**
     * Patterns are tried in order and match case-insensitively with English month names; a single
     * d or M also parses two digits, so d-MMM-yyyy covers the dd-MMM-yyyy form.
     */
    static final List<DateTimeFormatter> DATES = Arrays.asList(fmt("d-MMM-yyyy"), fmt("d/MMM/yyyy"), fmt("d MMM yyyy"),
            fmt("M/d/yyyy"), fmt("yyyy-M-d"));
    /**
     * The 24-hour forms are tried before the AM/PM ones, and the forms with seconds come first.
     */
    static final List<DateTimeFormatter> TIMES = Arrays.asList(fmt("H:mm:ss"), fmt("H:mm"), fmt("h:mm:ss a"), fmt("h:mm a"));

    static DateTimeFormatter fmt(String pattern) {
        // parseCaseInsensitive lets "JAN" and "jan" both match, and Locale.ENGLISH fixes the month
        // and AM/PM text whatever the machine's locale.
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.ENGLISH);
    }

    static LocalDate date(String s) {
        // "Sept" is cut to the three-letter form that MMM parses. Null or text that matches no
        // pattern gives null rather than throwing.
        String t = s == null ? "" : s.trim().replace("Sept", "Sep");
        for (DateTimeFormatter f : DATES) {
            try { return LocalDate.parse(t, f); } catch (RuntimeException ignored) { }
        }
        return null;
    }

    static LocalDateTime dateTime(String s) {
        String t = s == null ? "" : s.trim();
        // An ISO date-time has its T swapped for a space; the text before the first space is then
        // the date and the rest is the time.
        if (t.matches("\\d{4}-\\d{2}-\\d{2}T.*")) t = t.replaceFirst("T", " ");
        int sp = t.indexOf(' ');
        LocalDate d = date(sp < 0 ? t : t.substring(0, sp));
        if (d == null) return null;
        // A date on its own means midnight, but a date followed by an unreadable time gives null
        // rather than midnight.
        if (sp < 0) return d.atStartOfDay();
        LocalTime time = time(t.substring(sp + 1));
        return time == null ? null : d.atTime(time);
    }

    static LocalTime time(String s) {
        // A trailing fraction such as ".123" after the seconds is dropped before matching.
        String t = s.trim().replaceAll("\\.\\d+$", "");
        for (DateTimeFormatter f : TIMES) {
            try { return LocalTime.parse(t, f); } catch (RuntimeException ignored) { }
        }
        return null;
    }

    // ---- the data file: one record a line, fields split by '|', '-' for empty, '#' comments ----
    /** In the data file a date may be written today or today-N (days before the day the server starts). */
    static LocalDateTime dataTime(String s) {
        String t = s.trim();
        if (t.startsWith("today")) {
            int sp = t.indexOf(' ');
            String day = sp < 0 ? t : t.substring(0, sp);
            // "today" is five letters, so "today-3" leaves "-3", which parses as -3: the date
            // three days before the server's current day. "today+2" works the same way, two days
            // ahead.
            LocalDate d = LocalDate.now().plusDays(day.length() > 5 ? Integer.parseInt(day.substring(5)) : 0);
            // The rebuilt date is yyyy-MM-dd, which the yyyy-M-d pattern reads; any time after the
            // first space is kept.
            t = ISO.format(d.atStartOfDay()).substring(0, 10) + (sp < 0 ? "" : t.substring(sp));
        }
        LocalDateTime r = dateTime(t);
        // Unlike dateTime, a bad date here throws, and load turns that into an error that names
        // the line.
        if (r == null) throw new IllegalArgumentException("bad date in data file: " + s);
        return r;
    }

    /**
     * An empty field, written "-" in the file, gives null: no expiry date, or an admission not yet
     * discharged.
     */
    static LocalDate dataDate(String s) { return s.isEmpty() ? null : dataTime(s).toLocalDate(); }

    void load(List<String> lines) {
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so the field positions that loadRecord
            // reads stay fixed.
            String[] f = l.split("\\|", -1);
            // A field of just "-" becomes empty; any other field passes through unmarked, so
            // markers in the file become real quotes and line breaks.
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim().equals("-") ? "" : unmarked(f[i].trim());
            // Any RuntimeException, such as a missing field or a bad number, stops the whole load
            // and reports the 1-based line.
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("data file line " + lineNo + ": " + e.getMessage() + ": " + line, e);
            }
        }
    }

    void loadRecord(String[] f) {
        // The record type is the first field and must match in exact case.
        switch (f[0]) {
            case "about": version = f[1]; break;
            case "ward": wards.add(f[1]); break;
            case "doctor": { Doctor d = new Doctor(); d.name = f[1]; d.department = f[2]; doctors.add(d); break; }
            case "user": {
                User u = new User();
                u.id = f[1]; u.phone = f[2]; u.password = f[3]; u.isDoctor = f[4].equals("1");
                // Privileges are a comma list, and blank items are skipped.
                for (String pr : f[5].split(",")) if (!pr.isBlank()) u.privileges.add(pr.trim());
                // A status of "locked" or "disabled" (any case) sets that flag; any other text
                // sets neither.
                u.locked = f[6].equalsIgnoreCase("locked"); u.disabled = f[6].equalsIgnoreCase("disabled");
                u.expiry = dataDate(f[7]); u.doctor = f[8];
                users.put(u.id.toLowerCase(Locale.ROOT), u);
                break;
            }
            case "patient": {
                Patient p = new Patient();
                p.id = Integer.parseInt(f[1]); p.name = f[2]; p.gender = f[3]; p.birth = dataDate(f[4]);
                patients.put(p.id, p);
                break;
            }
            case "admission": {
                Admission a = new Admission();
                a.id = Integer.parseInt(f[1]); a.patientId = Integer.parseInt(f[2]); a.admitted = dataTime(f[3]);
                // An empty discharge field leaves the patient admitted.
                a.ward = f[4]; a.bed = f[5]; a.doctor = f[6]; a.discharged = dataDate(f[7]);
                admissions.put(a.id, a);
                break;
            }
            case "vital": {
                Vital v = new Vital();
                v.id = nextVital++;
                v.patientId = Integer.parseInt(f[1]); v.admissionId = Integer.parseInt(f[2]); v.at = dataTime(f[3]); v.user = f[4];
                // In the file the O2 flag comes before height, weight, RBG and FHR, in a different
                // order from the fields insertVitals reads.
                v.temp = f[5]; v.bp1 = f[6]; v.bp2 = f[7]; v.pulse = f[8]; v.resp = f[9]; v.spo2 = f[10]; v.o2 = f[11].equals("1");
                v.height = f[12]; v.weight = f[13]; v.rbg = f[14]; v.fhr = f[15];
                vitals.add(v);
                break;
            }
            case "dose": {
                Dose d = new Dose();
                // Dose ids come from the file, and status 1 marks a dose still to give.
                d.id = Integer.parseInt(f[1]); d.patientId = Integer.parseInt(f[2]); d.admissionId = Integer.parseInt(f[3]);
                d.med = f[4]; d.dose = f[5]; d.route = f[6]; d.time = f[7]; d.status = Integer.parseInt(f[8]);
                doses.put(d.id, d);
                break;
            }
            case "lab": {
                Lab x = new Lab();
                x.reportId = Integer.parseInt(f[1]); x.patientId = Integer.parseInt(f[2]); x.at = dataTime(f[3]);
                x.category = f[4]; x.test = f[5]; x.result = f[6]; x.normal = f[7]; x.unit = f[8];
                labs.add(x);
                break;
            }
            case "io": {
                Io x = new Io();
                x.id = nextIo++;
                x.patientId = Integer.parseInt(f[1]); x.admissionId = Integer.parseInt(f[2]); x.intake = f[3].equalsIgnoreCase("intake");
                // Field six is the volume and must parse as a number; "intake" in any case marks
                // an intake, and anything else an output.
                x.at = dataTime(f[4]); x.type = f[5]; x.volume = Double.parseDouble(f[6]); x.remarks = f[7]; x.user = f[8];
                ios.add(x);
                break;
            }
            case "nnote": case "pnote": {
                Note n = new Note();
                n.id = Integer.parseInt(f[1]); n.patientId = Integer.parseInt(f[2]); n.admissionId = Integer.parseInt(f[3]);
                n.at = dataTime(f[4]); n.user = f[5]; n.text = f[6];
                // The counters rise past each id in the file, so notes added later never reuse a
                // seeded id.
                if (f[0].equals("nnote")) { nursesNotes.add(n); nextNurseNote = Math.max(nextNurseNote, n.id + 1); }
                else { progressNotes.add(n); nextProgressNote = Math.max(nextProgressNote, n.id + 1); }
                break;
            }
            case "opnote": {
                Note n = new Note();
                // Op notes have no admission field, and they raise the progress-note counter
                // because both lists answer with CNID.
                n.id = Integer.parseInt(f[1]); n.patientId = Integer.parseInt(f[2]); n.at = dataTime(f[3]); n.user = f[4]; n.text = f[5];
                opNotes.add(n);
                nextProgressNote = Math.max(nextProgressNote, n.id + 1);
                break;
            }
            // A kind of "nurse" fills the nurse suggestions; any other kind goes to the progress
            // ones.
            case "predict": (f[1].equals("nurse") ? nursePredicts : progressPredicts).add(f[2]); break;
            case "request": {
                Req r = new Req();
                r.patientId = Integer.parseInt(f[1]); r.type = f[2]; r.test = f[3]; r.at = dataTime(f[4]); r.user = f[5];
                // A request counts as pending only when its status is "pending" in any case.
                r.pending = f[6].equalsIgnoreCase("pending");
                requests.add(r);
                break;
            }
            case "contact": {
                Contact c = new Contact();
                c.name = f[1]; c.notes = f[2]; c.landLine = f[3]; c.mobile = f[4]; c.email = f[5];
                contacts.add(c);
                break;
            }
            case "todo": {
                Todo t = new Todo();
                t.id = Integer.parseInt(f[1]); t.user = f[2]; t.subject = f[3]; t.start = dataTime(f[4]); t.end = dataTime(f[5]);
                // An empty alert field means no alert time.
                t.priority = Integer.parseInt(f[6]); t.alert = f[7].isEmpty() ? null : dataTime(f[7]);
                todos.add(t);
                break;
            }
            // An unknown type throws, and load reports it with the line number.
            default: throw new IllegalArgumentException("unknown record type " + f[0]);
        }
    }
}
