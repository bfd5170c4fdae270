/*
 * Stand-in for the gym's server (its real server cannot be had): a small working replacement that
 * serves, over HTTPS on this machine, every /mobile/*.php endpoint and the /images/ files the app
 * calls (see README and ../shared/SERVER.md). It keeps its data in memory, seeded at each start from
 * stubs/gym-data.json and the pictures under stubs/images/, and computes every answer from that data
 * and from what the app sends.
 */
package gymserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GymServer {

    /** Where a running server of any class loader leaves its reseed hook (see start). */
    private static final String RESEED_HOOK = "gymserver.reseed";
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter READ = DateTimeFormatter.ofPattern("d/M/yyyy");
    private static final DateTimeFormatter ASKED = DateTimeFormatter.ofPattern("yyyy-M-d");

    private final Path base;
    private JSONObject company;
    private JSONObject settings;
    private final Map<Integer, JSONObject> members = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> classes = new LinkedHashMap<>();
    private final Map<Integer, Entry> schedule = new LinkedHashMap<>();
    private final Map<Integer, Booking> bookings = new LinkedHashMap<>();
    private final List<JSONObject> packets = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    /** Ids of added bookings and entries; never reset, so a reseed leaves earlier ids unknown. */
    private int nextId = 1000;

    /** A schedule entry: one-off, or weekly on its start date's weekday. */
    private static class Entry {
        int id, classId, trainerId, seats;
        LocalDate start;
        String time;
        boolean weekly;
        final Set<LocalDate> cancelled = new HashSet<>();
        final Set<LocalDate> deleted = new HashSet<>();

        boolean occursOn(LocalDate date) {
            if (deleted.contains(date)) {
                return false;
            }
            return weekly ? !date.isBefore(start) && date.getDayOfWeek() == start.getDayOfWeek() : date.equals(start);
        }
    }

    /** A member's place on one occurrence; seats above the class's seats are waiting places. */
    private static class Booking {
        int id, member, entry, seat;
        LocalDate date;
        String className, time;
        boolean active = true, tookCredit, attendance;
        String comments = "No";
    }

    private GymServer(Path base) {
        this.base = base;
    }

    /**
     * Starts the server on the port of the app's domain, seeded from the data file; when a server
     * already listens there (started by another class loader of this JVM), reseeds that one.
     */
    public static synchronized void start(String domain) throws Exception {
        Runnable reseed = (Runnable) System.getProperties().get(RESEED_HOOK);
        if (reseed != null) {
            reseed.run();
            return;
        }
        GymServer server = new GymServer(Paths.get(System.getProperty("user.dir"), "stubs"));
        server.seed();
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("localhost", URI.create(domain).getPort()), 0);
        } catch (BindException e) {
            throw new IllegalStateException("The gym server's port is taken by another program", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", server::handle);
        https.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "gym-server");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        System.getProperties().put(RESEED_HOOK, (Runnable) () -> {
            synchronized (server) {
                server.seed();
            }
        });
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("user.dir"), "target", "server", "keystore.p12").toFile())) {
            keys.load(in, "rtpulse".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "rtpulse".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- data

    private void seed() {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(base.resolve("gym-data.json")), StandardCharsets.UTF_8));
            members.clear();
            classes.clear();
            schedule.clear();
            bookings.clear();
            packets.clear();
            tokens.clear();
            photos.clear();
            company = data.getJSONObject("company");
            settings = data.getJSONObject("settings");
            JSONArray list = data.getJSONArray("members");
            for (int i = 0; i < list.length(); i++) {
                members.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
            }
            list = data.getJSONArray("classes");
            for (int i = 0; i < list.length(); i++) {
                classes.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
            }
            list = data.getJSONArray("schedule");
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                Entry entry = new Entry();
                entry.id = row.getInt("id");
                entry.classId = row.getInt("class");
                entry.trainerId = row.getInt("trainer");
                entry.seats = row.getInt("seats");
                entry.start = LocalDate.parse(row.getString("start"), READ);
                entry.time = row.getString("time");
                entry.weekly = row.getBoolean("weekly");
                schedule.put(entry.id, entry);
            }
            // Seeded bookings and cancellations fall on the entry's first occurrence on or after
            // today plus their offset in days, so "upcoming" and "past" stay so on any day.
            list = data.getJSONArray("bookings");
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                Entry entry = schedule.get(row.getInt("entry"));
                book(row.getInt("member"), entry, occurrenceFrom(entry, row.getInt("offset")));
            }
            list = data.getJSONArray("cancelled");
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                Entry entry = schedule.get(row.getInt("entry"));
                entry.cancelled.add(occurrenceFrom(entry, row.getInt("offset")));
            }
            list = data.getJSONArray("packets");
            for (int i = 0; i < list.length(); i++) {
                packets.add(list.getJSONObject(i));
            }
            try (Stream<Path> files = Files.walk(base.resolve("images"))) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    photos.put("/" + base.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the gym server's data", e);
        }
    }

    private static LocalDate occurrenceFrom(Entry entry, int offset) {
        LocalDate date = LocalDate.now().plusDays(offset);
        if (entry.weekly) {
            while (!entry.occursOn(date)) {
                date = date.plusDays(1);
            }
            return date;
        }
        return entry.start;
    }

    private String trainerName(int id) throws JSONException {
        JSONObject trainer = members.get(id);
        return trainer == null ? "" : trainer.optString("name") + " " + trainer.optString("lname");
    }

    private List<Booking> active(int entry, LocalDate date) {
        List<Booking> list = new ArrayList<>();
        for (Booking booking : bookings.values()) {
            if (booking.active && booking.entry == entry && booking.date.equals(date)) {
                list.add(booking);
            }
        }
        list.sort(Comparator.comparingInt(b -> b.seat));
        return list;
    }

    private Booking bookingOf(int member, int entry, LocalDate date) {
        for (Booking booking : active(entry, date)) {
            if (booking.member == member) {
                return booking;
            }
        }
        return null;
    }

    private Booking book(int memberId, Entry entry, LocalDate date) throws JSONException {
        JSONObject member = members.get(memberId);
        int waitList = classes.get(entry.classId).getInt("waitlist");
        Set<Integer> taken = new HashSet<>();
        for (Booking other : active(entry.id, date)) {
            taken.add(other.seat);
        }
        int seat = 1;
        while (taken.contains(seat)) {
            seat++;
        }
        if (seat > entry.seats + waitList) {
            return null;
        }
        Booking booking = new Booking();
        booking.id = ++nextId;
        booking.member = memberId;
        booking.entry = entry.id;
        booking.date = date;
        booking.seat = seat;
        booking.className = classes.get(entry.classId).getString("name");
        booking.time = entry.time;
        booking.tookCredit = member.getInt("credits") != -1;
        if (booking.tookCredit) {
            member.put("credits", member.getInt("credits") - 1);
        }
        bookings.put(booking.id, booking);
        return booking;
    }

    /** Ends a booking; a freed booked seat goes to the first member on the wait list. */
    private void withdraw(Booking booking, boolean giveBack, String comments) throws JSONException {
        booking.active = false;
        booking.comments = comments;
        Entry entry = schedule.get(booking.entry);
        if (entry != null && booking.seat <= entry.seats) {
            for (Booking waiting : active(booking.entry, booking.date)) {
                if (waiting.seat > entry.seats) {
                    waiting.seat = booking.seat;
                    break;
                }
            }
        }
        if (giveBack && booking.tookCredit) {
            JSONObject member = members.get(booking.member);
            member.put("credits", member.getInt("credits") + 1);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
            Object answer;
            synchronized (this) {
                if (path.startsWith("/images/")) {
                    answer = photos.get(path);
                } else if (path.equals("/mobile/uploadImage.php")) {
                    answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), request);
                } else {
                    answer = answer(path, form(new String(request, StandardCharsets.UTF_8)), host);
                }
            }
            if (answer instanceof byte[]) {
                body = (byte[]) answer;
                type = "image/png";
            } else if (answer == null) {
                body = new byte[0];
                status = 404;
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            body = "{\"result\":\"failed\",\"message\":\"Σφάλμα διακομιστή\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    private static JSONObject failed(String message) throws JSONException {
        return new JSONObject().put("result", "failed").put("message", message);
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static int number(Map<String, String> form, String name, int otherwise) {
        try {
            return Integer.parseInt(form.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static LocalDate date(String value) {
        return LocalDate.parse(value.trim(), READ);
    }

    private Object answer(String path, Map<String, String> form, String host) throws JSONException {
        switch (path) {
            case "/mobile/getlogin.php":
                return login(form);
            case "/mobile/settings.php":
                return settings;
            case "/mobile/company.php":
                return company;
            case "/mobile/updateNotificationToken.php": {
                Integer member = tokens.get(form.getOrDefault("usertoken", ""));
                if (member == null) {
                    return failed("Άγνωστος χρήστης");
                }
                members.get(member).put("pushtoken", form.getOrDefault("firebasetoken", ""));
                return success();
            }
            case "/mobile/getclasses.php":
                return classesOf(number(form, "memberId", 0), LocalDate.parse(form.get("date"), ASKED), host);
            case "/mobile/getreserve.php":
                return reserve(form);
            case "/mobile/checkuserreservation.php":
                return check(form);
            case "/mobile/getusers.php": {
                JSONObject all = new JSONObject();
                for (JSONObject member : members.values()) {
                    all.put(String.valueOf(member.getInt("id")), profile(member));
                }
                return all;
            }
            case "/mobile/viewreservations.php":
            case "/mobile/viewwaitreservations.php":
                return bookingsOf(number(form, "scheduleid", 0), date(form.get("rsdate")), path.contains("wait"));
            case "/mobile/attendance.php": {
                Booking booking = bookings.get(number(form, "reserveid", 0));
                if (booking == null || booking.member != number(form, "userid", 0)) {
                    return failed("Άγνωστη κράτηση");
                }
                booking.attendance = Boolean.parseBoolean(form.get("attendance"));
                return "";
            }
            case "/mobile/getmyreservations.php":
                return history(number(form, "memberId", 0), "past".equals(form.get("type")));
            case "/mobile/getTable.php":
                return table(form.get("table"));
            case "/mobile/editschedule.php":
                return editSchedule(form);
            case "/mobile/exercises.php": {
                JSONObject type = classes.get(number(form, "classId", 0));
                if (type == null) {
                    return failed("Άγνωστο μάθημα");
                }
                JSONObject exercises = new JSONObject();
                JSONArray list = type.getJSONArray("exercises");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject exercise = list.getJSONObject(i);
                    exercises.put(String.valueOf(i), new JSONObject().put("ID", exercise.getInt("id"))
                            .put("NAME", exercise.getString("name")).put("DURATION", exercise.getInt("duration"))
                            .put("BREAKS", exercise.getInt("breaks")).put("REPEATS", exercise.getInt("repeats"))
                            .put("DESCRIPTION", exercise.getString("description")));
                }
                return new JSONObject().put("TITLE", type.getString("exercisetitle")).put("exercises", exercises);
            }
            case "/mobile/myprofile.php": {
                Integer member = tokens.get(form.getOrDefault("token", ""));
                return member == null ? failed("Άγνωστος χρήστης") : profile(members.get(member));
            }
            case "/mobile/editprofile.php":
                return editProfile(form);
            case "/mobile/getpackets.php": {
                Integer member = tokens.get(form.getOrDefault("token", ""));
                JSONObject list = new JSONObject();
                for (JSONObject packet : packets) {
                    if (member != null && packet.getInt("member") == member) {
                        list.put(String.valueOf(packet.getInt("id")), new JSONObject().put("id", packet.getInt("id"))
                                .put("credits", packet.getInt("credits")).put("name", packet.getString("name"))
                                .put("duration", packet.getString("duration")).put("durationtype", packet.getString("durationtype"))
                                .put("fromdate", packet.getString("fromdate")).put("purcdate", packet.getString("purcdate"))
                                .put("expires", packet.getString("expires")));
                    }
                }
                return new JSONObject().put("packets", list);
            }
            case "/mobile/getPacket.php":
                for (JSONObject packet : packets) {
                    if (packet.getInt("id") == number(form, "packetId", 0) && packet.getInt("member") == number(form, "userId", 0)) {
                        return new JSONObject().put("totalcredits", packet.getInt("credits")).put("classes", packet.getJSONArray("classes"));
                    }
                }
                return failed("Άγνωστο πακέτο");
            case "/mobile/preference.php": {
                JSONObject member = members.get(number(form, "userId", 0));
                if (member == null) {
                    return failed("Άγνωστος χρήστης");
                }
                if (form.containsKey("holiday")) {
                    member.put("holidays", Boolean.parseBoolean(form.get("holiday")));
                }
                return new JSONObject().put("holidays", String.valueOf(member.getBoolean("holidays")));
            }
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        Integer id = null;
        if (form.containsKey("token")) {
            id = tokens.get(form.get("token"));
            if (id == null) {
                return failed("Η σύνδεση έληξε. Συνδεθείτε ξανά.");
            }
        } else {
            for (JSONObject member : members.values()) {
                if (member.getString("email").equalsIgnoreCase(form.getOrDefault("email", "").trim())
                        && member.getString("password").equals(form.getOrDefault("password", ""))) {
                    id = member.getInt("id");
                }
            }
            if (id == null) {
                return failed("Λάθος email ή κωδικός.");
            }
        }
        JSONObject member = members.get(id);
        String token = form.get("token");
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, id);
        }
        return success().put("user", new JSONObject().put("id", id).put("name", member.getString("name"))
                .put("lname", member.getString("lname")).put("credits", member.getInt("credits"))
                .put("permission", member.getInt("permission")).put("image", member.getString("image"))
                .put("canreserve", member.getBoolean("canreserve")).put("caneditprofile", member.getBoolean("caneditprofile"))
                .put("caneditschedule", member.getBoolean("caneditschedule")).put("token", token));
    }

    private Object classesOf(int memberId, LocalDate date, String host) throws JSONException {
        List<Entry> day = new ArrayList<>();
        for (Entry entry : schedule.values()) {
            if (entry.occursOn(date)) {
                day.add(entry);
            }
        }
        day.sort(Comparator.comparing(entry -> entry.time));
        JSONObject answer = new JSONObject();
        for (Entry entry : day) {
            JSONObject type = classes.get(entry.classId);
            Booking mine = bookingOf(memberId, entry.id, date);
            answer.put(String.valueOf(entry.id), new JSONObject().put("id", entry.id).put("name", type.getString("name"))
                    .put("trainer", trainerName(entry.trainerId)).put("date", date.format(SHOWN))
                    .put("day", date.getDayOfWeek().getValue() % 7).put("time", entry.time)
                    .put("duration", String.valueOf(type.getInt("duration"))).put("seats", entry.seats)
                    .put("reserved", mine != null).put("reservations", active(entry.id, date).size())
                    .put("waitlist", type.getInt("waitlist")).put("seat", mine == null ? 0 : mine.seat)
                    .put("classid", entry.classId).put("inactive", entry.cancelled.contains(date))
                    .put("trainerid", entry.trainerId).put("weekly", entry.weekly ? 1 : 0)
                    .put("color", type.getString("color")).put("description", type.getString("description"))
                    .put("image", host + "/images/classes/" + type.getString("image"))
                    .put("exercises", type.getJSONArray("exercises").length() > 0));
        }
        return day.isEmpty() ? "[]" : answer;
    }

    private JSONObject reserve(Map<String, String> form) throws JSONException {
        int memberId = number(form, "memberId", number(form, "userId", 0));
        JSONObject member = members.get(memberId);
        if (member == null) {
            return failed("Άγνωστος χρήστης");
        }
        if ("accept".equals(form.get("option"))) {
            Entry entry = schedule.get(number(form, "classId", 0));
            LocalDate date = date(form.getOrDefault("classDate", ""));
            if (entry == null || !entry.occursOn(date) || entry.cancelled.contains(date)) {
                return failed("Το μάθημα δεν είναι διαθέσιμο.");
            }
            if (bookingOf(memberId, entry.id, date) != null) {
                return failed("Έχετε ήδη κράτηση σε αυτό το μάθημα.");
            }
            if (member.getInt("credits") == 0) {
                return failed("Δεν έχετε διαθέσιμες πιστώσεις.");
            }
            Booking booking = book(memberId, entry, date);
            if (booking == null) {
                return failed("Το μάθημα είναι πλήρες.");
            }
            return success().put("reservation", new JSONObject().put("id", booking.id).put("seat", booking.seat)
                    .put("credits", member.getInt("credits")));
        }
        Booking booking = bookings.get(number(form, "resId", 0));
        if (!form.containsKey("resId")) {
            Entry entry = schedule.get(number(form, "classId", 0));
            booking = entry == null ? null : bookingOf(memberId, entry.id, date(form.getOrDefault("classDate", "")));
        }
        if (booking == null || !booking.active || booking.member != memberId) {
            return failed("Δεν βρέθηκε η κράτηση.");
        }
        boolean giveBack = !"1".equals(form.get("cancelCredit")) && !"false".equals(form.get("returnCredit"));
        withdraw(booking, giveBack, "No");
        return success().put("reservation", new JSONObject().put("id", booking.id).put("seat", booking.seat)
                .put("credits", member.getInt("credits")));
    }

    private JSONObject check(Map<String, String> form) throws JSONException {
        JSONObject member = members.get(number(form, "memberId", 0));
        Entry entry = schedule.get(number(form, "scheduleid", 0));
        LocalDate date = date(form.getOrDefault("date", ""));
        if (member == null || entry == null || !entry.occursOn(date)) {
            return failed("Δεν βρέθηκε το μέλος ή το μάθημα.");
        }
        Booking booking = bookingOf(member.getInt("id"), entry.id, date);
        if (booking == null) {
            return success().put("type", "reserve").put("credits", member.getInt("credits"));
        }
        return success().put("type", "cancel").put("reservation", new JSONObject().put("id", booking.id)
                .put("seat", booking.seat).put("credits", member.getInt("credits")).put("cancelcredit", booking.tookCredit ? 1 : 0));
    }

    private JSONObject bookingsOf(int entryId, LocalDate date, boolean waiting) throws JSONException {
        Entry entry = schedule.get(entryId);
        JSONObject answer = new JSONObject();
        if (entry == null) {
            return answer;
        }
        for (Booking booking : active(entryId, date)) {
            if (booking.seat > entry.seats == waiting) {
                JSONObject member = members.get(booking.member);
                answer.put(String.valueOf(booking.id), new JSONObject().put("ID", booking.id).put("USERID", booking.member)
                        .put("FIRSTNAME", member.getString("name")).put("LASTNAME", member.getString("lname"))
                        .put("SEAT", booking.seat).put("ATTENDANCE", booking.attendance));
            }
        }
        return answer;
    }

    private Object history(int memberId, boolean past) throws JSONException {
        JSONObject answer = new JSONObject();
        LocalDate today = LocalDate.now();
        for (Booking booking : bookings.values()) {
            if (booking.member == memberId && booking.date.isBefore(today) == past) {
                answer.put(String.valueOf(booking.id), new JSONObject().put("type", booking.active ? 1 : 2)
                        .put("date", booking.date.format(SHOWN)).put("time", booking.time)
                        .put("classname", booking.className).put("seat", String.valueOf(booking.seat))
                        .put("comments", booking.comments));
            }
        }
        return answer.length() == 0 ? "[]" : answer;
    }

    private JSONObject table(String name) throws JSONException {
        JSONObject answer = new JSONObject();
        if ("TRAINERS".equals(name)) {
            for (JSONObject member : members.values()) {
                if (member.getInt("permission") == 3) {
                    answer.put(String.valueOf(member.getInt("id")), profile(member));
                }
            }
        } else if ("Class".equals(name)) {
            for (JSONObject type : classes.values()) {
                answer.put(String.valueOf(type.getInt("id")), new JSONObject().put("ID", type.getInt("id"))
                        .put("NAME", type.getString("name")).put("DURATION", type.getInt("duration")));
            }
        }
        return answer;
    }

    private JSONObject editSchedule(Map<String, String> form) throws JSONException {
        String action = form.getOrDefault("action", "");
        if (action.equals("add") || action.equals("edit")) {
            int seats = number(form, "seats", 0);
            int classId = number(form, "classId", 0);
            int trainerId = number(form, "trainerId", 0);
            if (seats <= 0) {
                return failed("Οι θέσεις πρέπει να είναι θετικός αριθμός.");
            }
            if (!classes.containsKey(classId) || !members.containsKey(trainerId)) {
                return failed("Άγνωστο μάθημα ή γυμναστής.");
            }
            Entry entry;
            if (action.equals("add")) {
                entry = new Entry();
                entry.id = ++nextId;
                schedule.put(entry.id, entry);
            } else {
                entry = schedule.get(number(form, "scheduleId", 0));
                if (entry == null) {
                    return failed("Άγνωστο μάθημα του προγράμματος.");
                }
            }
            entry.classId = classId;
            entry.trainerId = trainerId;
            entry.seats = seats;
            entry.start = date(form.getOrDefault("sdate", ""));
            entry.time = form.getOrDefault("time", "");
            entry.weekly = Boolean.parseBoolean(form.get("weekly"));
            JSONObject type = classes.get(classId);
            return success().put("schedule", new JSONObject().put("ID", entry.id).put("SDATE", entry.start.format(SHOWN))
                    .put("DURATION", String.valueOf(type.getInt("duration"))).put("CLASSID", classId).put("TRAINERID", trainerId)
                    .put("TRAINER", trainerName(trainerId)).put("NAME", type.getString("name"))
                    .put("DAY", entry.start.getDayOfWeek().getValue()).put("SEATS", seats).put("WEEKLY", entry.weekly));
        }
        JSONObject editor = members.get(number(form, "userId", 0));
        if (editor == null || !editor.getBoolean("caneditschedule")) {
            return failed("Δεν επιτρέπεται.");
        }
        Entry entry = schedule.get(number(form, "scheduleId", 0));
        if (entry == null) {
            return failed("Άγνωστο μάθημα του προγράμματος.");
        }
        LocalDate date = date(form.getOrDefault("sdate", ""));
        String comment = action.equals("cancel") ? "Το μάθημα ακυρώθηκε από το γυμναστήριο." : "Το μάθημα διαγράφηκε από το γυμναστήριο.";
        boolean whole = action.equals("delete") && Boolean.parseBoolean(form.get("repeatdel"));
        for (Booking booking : new ArrayList<>(bookings.values())) {
            if (booking.active && booking.entry == entry.id && (whole ? !booking.date.isBefore(date) : booking.date.equals(date))) {
                withdraw(booking, true, comment);
            }
        }
        if (action.equals("cancel")) {
            entry.cancelled.add(date);
        } else if (whole) {
            schedule.remove(entry.id);
        } else {
            entry.deleted.add(date);
        }
        return success();
    }

    private static JSONObject profile(JSONObject member) throws JSONException {
        return new JSONObject().put("ID", member.getInt("id")).put("NAME", member.getString("name"))
                .put("LNAME", member.getString("lname")).put("IMG", member.getString("image"))
                .put("CREDITS", member.getInt("credits")).put("PERMISSION_LEVEL", member.getInt("permission"))
                .put("EMAIL", member.getString("email")).put("BIRTHDAY", member.getString("birthday"))
                .put("PHONE", member.getString("phone")).put("EMPHONE", member.getString("emphone"))
                .put("OCCUPATION", member.getString("occupation")).put("ADDRESS", member.getString("address"))
                .put("CITY", member.getString("city")).put("COUNTRY", member.getString("country"))
                .put("ZIP", member.getString("zip")).put("GENDER", member.getInt("gender"))
                .put("HEIGHT", member.getInt("height")).put("WEIGHT", member.getInt("weight"))
                .put("SMOKING", member.getInt("smoking")).put("HYPERTENSION", member.getInt("hypertension"))
                .put("HYPOTENSION", member.getInt("hypotension")).put("BREATHING", member.getString("breathing"))
                .put("MEDICATION", member.getString("medication")).put("NECK", member.getInt("neck"))
                .put("DISEASES", member.getString("diseases"));
    }

    private JSONObject editProfile(Map<String, String> form) throws JSONException {
        JSONObject member = members.get(number(form, "memberId", 0));
        if (member == null) {
            return failed("Άγνωστος χρήστης");
        }
        String name = form.getOrDefault("name", "").trim();
        String lname = form.getOrDefault("lname", "").trim();
        if (name.isEmpty() || lname.isEmpty()) {
            return failed("Το όνομα και το επώνυμο είναι υποχρεωτικά.");
        }
        // An empty height or weight is the app's way of leaving it unset (0).
        int height = number(form, "height", form.getOrDefault("height", "").isEmpty() ? 0 : -1);
        int weight = number(form, "weight", form.getOrDefault("weight", "").isEmpty() ? 0 : -1);
        if (height < 0 || weight < 0) {
            return failed("Το ύψος και το βάρος πρέπει να είναι αριθμοί.");
        }
        member.put("name", name).put("lname", lname).put("birthday", form.getOrDefault("bday", ""))
                .put("occupation", form.getOrDefault("job", "")).put("phone", form.getOrDefault("phone", ""))
                .put("emphone", form.getOrDefault("emphone", "")).put("address", form.getOrDefault("address", ""))
                .put("city", form.getOrDefault("city", "")).put("zip", form.getOrDefault("zip", ""))
                .put("height", height).put("weight", weight).put("gender", number(form, "gender", 0))
                .put("country", form.getOrDefault("country", ""));
        if (!form.getOrDefault("password", "").isEmpty()) {
            member.put("password", form.get("password"));
        }
        return success();
    }

    /** Reads the multipart form of uploadImage.php and keeps the file as the member's photo. */
    private JSONObject upload(String contentType, byte[] request) throws JSONException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(request, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = null;
        for (String part : text.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher given = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (given.find()) {
                fileName = given.group(1);
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                fields.put(name.group(1), value);
            }
        }
        JSONObject member = members.get(Integer.parseInt(fields.getOrDefault("userId", "0").trim()));
        if (member == null || file == null || !"userimage".equals(fields.get("type"))) {
            return failed("Η φωτογραφία δεν αποθηκεύτηκε.");
        }
        String stored = System.currentTimeMillis() + "_" + fileName;
        photos.put("/images/members/" + member.getInt("id") + "/" + stored, file);
        member.put("image", stored);
        return success().put("newimge", stored);
    }
}
