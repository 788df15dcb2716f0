// A small working replacement of the app's back end, for local runs and tests.
// It keeps every record in memory and answers the app's REST calls (the paths that BaseAction's
// subclasses build, with the JSON shapes that their response classes read) by doing the work on what the app sends: accounts and API keys,
// follows, training sessions and the feeds they appear in, comments, encouragements, favourite
// exercises, workouts, photo uploads (served back as absolute image URLs) and progress figures.
// Its exercise catalogue is the app's own asset json/all_exercises_live.json (see ASSETS).
// Built on the JDK's com.sun.net.httpserver and Gson only.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's REST calls from in-memory maps. A request becomes a Req, route picks a handler
 * by method and path, and handle turns the handler's result into JSON or raw bytes. Handlers
 * signal errors by throwing Fail, which handle turns into a status and JSON body. Every stored
 * object takes its id from the one nextId counter, so ids are unique across all kinds of records.
 */
public class StubServer {
    /**
     * Rows per page for page(), and the cap for the featured user and workout lists.
     */
    static final int PAGE_SIZE = 10;
    static final String JSON_TYPE = "application/json; charset=utf-8";
    /**
     * Takes the API key from an Authorization header: `Token token="abc123"` and `token=abc123`
     * both give abc123. Quotes, commas and white space end the key.
     */
    static final Pattern TOKEN = Pattern.compile("token=\"?([^\",\\s]+)\"?");
    /**
     * Takes the multipart boundary from a Content-Type header: `multipart/form-data; boundary=XYZ`
     * gives XYZ, with or without quotes.
     */
    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    /**
     * Parses the day-month-year form the app posts, with English month abbreviations whatever the
     * machine's locale. FOOTER_DATE prints the same form without the leading zero on the day.
     */
    static final DateTimeFormatter POSTED_DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    static final DateTimeFormatter FOOTER_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    /**
     * The app's assets folder, whose json/all_exercises_live.json is the exercise catalogue the
     * server serves, so that its ids are the app's (68 Running, 60 Cycling, 79 Walking, 74 Swimming...).
     * The default is relative to the repository root, where tests and the start command run.
     */
    static final String ASSETS = System.getProperty("stubserver.assets", "src/main/assets");
    /** Keys the app dereferences on a served exercise that the assets leave out (avatar.small in workout items). */
    static final String EXERCISE_DEFAULTS = """
        {"exercise_images":[],"avatar":{}}
        """;

    /**
     * serializeNulls keeps keys with null values in the output, such as "favorite" or
     * "map_thumbnail", so the app gets the key with a JSON null instead of no key.
     * disableHtmlEscaping writes characters like < and & as they are in names and comments.
     */
    final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Source of the API keys and password salts made by randomHex.
     */
    final SecureRandom random = new SecureRandom();
    final HttpServer http;
    /**
     * The one id counter for users, sessions, logs, activities, comments, photos, workouts, items
     * and links. Only the single handler thread changes it.
     */
    int nextId = 1;

    /**
     * LinkedHashMaps keep insertion order, which is id order. Feeds, lists and "latest" logic rely
     * on this, for example by walking a map and prepending to get newest first.
     */
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Activity> activities = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final Map<Integer, Photo> photos = new LinkedHashMap<>();
    final Map<Integer, JsonObject> exercises = new LinkedHashMap<>();
    final Map<Integer, Workout> workouts = new LinkedHashMap<>();
    final List<Link> favorites = new ArrayList<>();
    final List<Link> userWorkouts = new ArrayList<>();
    /**
     * Maps a Facebook token to the id of the account it created, so that a later login with the
     * same token finds that account again.
     */
    final Map<String, Integer> facebookTokens = new HashMap<>();

    /**
     * An account. Accounts made by facebookLogin have a null email, salt and passwordHash, so
     * login() can never match them. apiKey is always set and identifies the caller in Req.
     */
    static class User {
        int id;
        String username, email, salt, passwordHash, apiKey;
        String firstName, lastName, shortName, location, sex, dateOfBirth, bio;
        String unitsDistance = "km", unitsWeight = "kg";
        Integer avatarPhotoId;
        /**
         * Ids of the users this user follows. A Set, so following someone twice changes nothing.
         */
        Set<Integer> following = new LinkedHashSet<>();
        /** Challenges as data/Challenge.java reads them; the app has no way to create or join one, so this stays empty. */
        List<Map<String, Object>> challenges = new ArrayList<>();
    }

    /**
     * A posted training session. workoutId 0 means no workout. activityId points at the feed
     * Activity made with it. date is the training day in the poster's time zone, and created is
     * when it was stored.
     */
    static class Session {
        int id, userId, workoutId, activityId;
        Instant created;
        LocalDate date;
        String content, visibility, mapVisibility;
        List<Log> logs = new ArrayList<>();
    }

    /** One training log. distance in km, time in s, weight in kg, amount in reps, paces in s per km. */
    static class Log {
        /**
         * Ids come from nextId. exerciseId is always a key of exercises, because postSession
         * rejects any other.
         */
        int id, exerciseId;
        double amount, weight, distance, time, altitudeGain, altitudeLoss, averagePace, topPace;
        String gpx;
        boolean hasMap;
        List<Map<String, Object>> pace = new ArrayList<>(), altitude = new ArrayList<>(), splits = new ArrayList<>();
    }

    /**
     * The feed entry for one session. It is created and deleted together with the session.
     * encouragedBy holds the ids of users who encouraged it.
     */
    static class Activity {
        int id, userId, sessionId;
        Instant created;
        Set<Integer> encouragedBy = new HashSet<>();
    }

    static class Comment {
        int id, activityId, userId;
        String content;
        Instant created;
        Set<Integer> encouragedBy = new HashSet<>();
    }

    /**
     * sessionId is null for an avatar or a photo not yet attached to a session.
     */
    static class Photo {
        int id, userId;
        Integer sessionId;
        byte[] data;
    }

    /**
     * duration is in minutes. isPublic follows the visibility of the session the workout was saved
     * from. icon and primaryExerciseType come from the first item's exercise.
     */
    static class Workout {
        int id, ownerId, duration;
        String name, description, difficulty, icon, primaryExerciseType;
        boolean isPublic;
        List<Item> items = new ArrayList<>();
    }

    static class Item {
        int id, exerciseId, amount, time;
        double distance, weight;
    }

    /** A favourite exercise or a workout added by a user. */
    record Link(int id, int userId, int targetId) {}

    /** A non-JSON answer (images, GPX). */
    record Raw(byte[] data, String type) {}

    /** Ends a request with an error status and body. */
    static class Fail extends RuntimeException {
        /**
         * The HTTP status to send. body is written as JSON, either the default {"error","status"}
         * map or, for register, the map of field errors.
         */
        final int status;
        final Object body;

        /**
         * The default body, for example {"error":"Not found","status":"404"}, with the status as a
         * string.
         */
        Fail(int status, String message) {
            this(status, map("error", message, "status", String.valueOf(status)), message);
        }

        Fail(int status, Object body, String message) {
            super(message);
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Loads the exercise catalogue before binding, so a missing or broken assets file fails
     * start() before any request is served. Each exercise is stored by its "id".
     */
    StubServer(int port, Path assets) throws IOException {
        // Keys the catalogue might lack. They are added only where absent, and each is a deep
        // copy, so no two exercises share one array or object.
        JsonObject defaults = JsonParser.parseString(EXERCISE_DEFAULTS).getAsJsonObject();
        String catalogue = Files.readString(assets.resolve("json/all_exercises_live.json"), StandardCharsets.UTF_8);
        for (JsonElement element : JsonParser.parseString(catalogue).getAsJsonArray()) {
            JsonObject exercise = element.getAsJsonObject();
            for (String key : defaults.keySet()) {
                if (!exercise.has(key)) exercise.add(key, defaults.get(key).deepCopy());
            }
            exercises.put(exercise.get("id").getAsInt(), exercise);
        }
        // Binds to the loopback address only, so only the same machine can connect. Port 0 lets
        // the system pick a free port, which port() then reports. A backlog of 0 means the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // One context for "/" receives every path, and route() does all dispatching. No executor
        // is set, so the JDK runs handle on the server's own dispatcher thread.
        http.createContext("/", this::handle);
    }

    /**
     * Reads the catalogue from ASSETS, which the stubserver.assets system property can change.
     */
    public static StubServer start(int port) {
        return start(port, Path.of(ASSETS));
    }

    public static StubServer start(int port, Path assets) {
        try {
            StubServer server = new StubServer(port, assets);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the server on port " + port + " with the assets in " + assets.toAbsolutePath(), e);
        }
    }

    /**
     * The port actually bound. This differs from the requested one when 0 was passed.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * A delay of 0 closes the listener at once without waiting for open exchanges.
     */
    public void stop() {
        http.stop(0);
    }

    /** Arguments: [port, default 8080] [the app's assets folder, default ASSETS]. */
    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : ASSETS));
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------------------------------
    // Transport

    /** One request. The server's single dispatcher thread handles requests one at a time. */
    class Req {
        final HttpExchange exchange;
        final String method;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        final byte[] bytes;
        final ZoneId zone;
        final String base;
        User me;
        List<String> args = new ArrayList<>();
        JsonObject body;

        /**
         * Reads the whole body and resolves the caller once, up front. Handlers then use bytes,
         * body() and me without touching the stream.
         */
        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            // Trailing slashes are dropped, so "/users/alice/" and "/users/alice" both give the
            // segments [users, alice]. The root path gives no segments.
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            segments = path.isEmpty() ? new String[0] : path.substring(1).split("/");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs without a name or without '=' are skipped. A repeated name keeps its
                    // last value.
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            // The body is read even for GET so that the exchange is drained before the response is
            // sent.
            bytes = exchange.getRequestBody().readAllBytes();
            // The caller's zone sets "today" for posted dates, progress figures and footers. With
            // no header, or an invalid one, zoneOf falls back to UTC.
            zone = zoneOf(header("X-Britemex-Timezone"));
            String host = header("Host");
            // Image URLs are built from the Host the client used, so they point to an address that
            // client can reach. baseUrl() is used only when the header is absent.
            base = host == null ? baseUrl() : "http://" + host;
            // A missing header becomes the text "null", which TOKEN does not match, so me stays
            // null. An unknown key also leaves me null, and me() then answers 401.
            Matcher token = TOKEN.matcher(String.valueOf(header("Authorization")));
            if (token.find()) {
                for (User user : users.values()) {
                    // The loop runs through all users, so with equal keys the last one would win.
                    // randomHex makes such a clash very unlikely.
                    if (user.apiKey.equals(token.group(1))) me = user;
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Matches the method and a path pattern in which '*' stands for one segment, kept in args. */
        boolean is(String method, String pattern) {
            String[] parts = pattern.substring(1).split("/");
            if (!this.method.equals(method) || parts.length != segments.length) return false;
            List<String> found = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) found.add(segments[i]);
                else if (!parts[i].equals(segments[i])) return false;
            }
            // args changes only on a match. A failed try in route() leaves the args of an earlier
            // match in place.
            args = found;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        /**
         * A segment that is not an integer, such as /activities/abc, answers 404 like an unknown
         * id, instead of 500.
         */
        int id(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw new Fail(404, "Not found");
            }
        }

        String q(String name) {
            return query.get(name);
        }

        /**
         * Handlers call this, or rely on route() having called it, before reading r.me. Routes
         * reached before that point in route() get me == null when no key was sent.
         */
        User me() {
            if (me == null) throw new Fail(401, "You need to log in");
            return me;
        }

        /**
         * Parsed once and cached. An empty body counts as {}, so part() then reports the missing
         * key as 422 instead of a parse error.
         */
        JsonObject body() {
            if (body == null) {
                String text = new String(bytes, StandardCharsets.UTF_8).trim();
                try {
                    JsonElement parsed = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                    if (!parsed.isJsonObject()) throw new Fail(400, "The body must be a JSON object");
                    body = parsed.getAsJsonObject();
                } catch (JsonParseException e) {
                    throw new Fail(400, "The body is not valid JSON");
                }
            }
            return body;
        }

        /** The JSON object under key in the body, e.g. "user" in {"user":{...}}. */
        JsonObject part(String key) {
            // A key that holds a non-object, such as {"user":"x"}, is treated as missing.
            JsonElement element = body().get(key);
            if (element == null || !element.isJsonObject()) throw new Fail(422, key + " is missing");
            return element.getAsJsonObject();
        }
    }

    /**
     * Every outcome ends in one response. A result becomes 200 JSON or raw bytes, a Fail becomes
     * its status and body, and any other exception becomes 500 with its text. The finally block
     * closes the exchange even when writing fails.
     */
    void handle(HttpExchange exchange) {
        try {
            int status = 200;
            byte[] out;
            String type = JSON_TYPE;
            try {
                Object result = route(new Req(exchange));
                // Raw results, which are images and GPX tracks, go out with their own content type
                // and without JSON encoding.
                if (result instanceof Raw raw) {
                    out = raw.data();
                    type = raw.type();
                } else {
                    out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
                }
            } catch (Fail f) {
                status = f.status;
                // For a register error this is the field map, for example {"password":["is too
                // short (minimum is 6 characters)"]}.
                out = gson.toJson(f.body).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                out = gson.toJson(map("error", String.valueOf(e), "status", "500")).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // JSON answers change with every request, so clients are told not to cache them.
            // Images and tracks get no such header.
            if (type.equals(JSON_TYPE)) exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // A length of -1 tells the JDK server there is no body. This covers a zero-length Raw,
            // such as an empty stored photo.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /**
     * The first matching line wins. The routes above r.me() need no API key. Every route below it
     * answers 401 without one, because me() throws before any of them is tried.
     */
    Object route(Req r) throws Exception {
        // Reachable without an API key.
        if (r.is("POST", "/login")) return login(r);
        if (r.is("POST", "/users")) return register(r);
        if (r.is("POST", "/users/password")) return forgotPassword(r);
        if (r.is("GET", "/suggested_usernames")) return suggestUsernames(r.q("first_name"), r.q("last_name"));
        if (r.is("POST", "/auth/relay")) return facebookLogin(r);
        if (r.is("GET", "/images/*")) return image(r.id(0));

        // Also makes r.me non-null for every handler below, which use r.me directly without
        // checking.
        User me = r.me();
        // Users
        if (r.is("GET", "/me")) return profile(r, me, false);
        // Handlers that take a user by name get a 404 from userNamed before they run when no such
        // user exists.
        if (r.is("GET", "/users/*")) return profile(r, userNamed(r.arg(0)), false);
        if (r.is("PUT", "/users/*")) return updateUser(r, userNamed(r.arg(0)));
        if (r.is("GET", "/featured/users")) return featuredUsers(r);
        if (r.is("GET", "/users")) return searchUsers(r);
        if (r.is("GET", "/users/*/followers")) return followers(r, userNamed(r.arg(0)));
        if (r.is("GET", "/users/*/following")) return following(r, userNamed(r.arg(0)));
        if (r.is("POST", "/users/*/follow")) return follow(r, userNamed(r.arg(0)), true);
        if (r.is("POST", "/users/*/unfollow")) return follow(r, userNamed(r.arg(0)), false);
        // Activities, comments and encouragements
        if (r.is("GET", "/activities")) return feed(r, null);
        if (r.is("GET", "/users/*/activities")) return feed(r, userNamed(r.arg(0)));
        if (r.is("GET", "/users/*/training_sessions/*")) return sessionDetail(r, visibleSession(r, userNamed(r.arg(0)), r.id(1)));
        if (r.is("GET", "/activities/*")) return sessionDetail(r, sessions.get(visibleActivity(r, r.id(0)).sessionId));
        if (r.is("DELETE", "/activities/*")) return deleteActivity(r, visibleActivity(r, r.id(0)));
        if (r.is("POST", "/activities/*/encouragements")) return encourageActivity(r, visibleActivity(r, r.id(0)));
        if (r.is("GET", "/activities/*/comments")) return listComments(r, visibleActivity(r, r.id(0)));
        if (r.is("POST", "/activities/*/comments")) return addComment(r, visibleActivity(r, r.id(0)));
        if (r.is("POST", "/comments/*/encouragements")) return encourageComment(r, r.id(0));
        // Training sessions and photos
        if (r.is("POST", "/training_sessions")) return postSession(r);
        if (r.is("GET", "/training_logs/*")) return gpx(r, r.id(0));
        if (r.is("POST", "/photos")) return uploadPhoto(r, null);
        if (r.is("POST", "/training_sessions/*/photos")) return uploadPhoto(r, ownSession(me, r.id(0)));
        if (r.is("PUT", "/photos/*")) return attachPhoto(r, r.id(0));
        // Exercises
        if (r.is("GET", "/exercises")) return listExercises(r);
        if (r.is("GET", "/exercises/*")) return exerciseJson(r, exercise(r.id(0)));
        if (r.is("POST", "/exercises/*/favorites")) return addFavorite(r, exercise(r.id(0)));
        if (r.is("DELETE", "/exercises/*/favorites/*")) return removeLink(favorites, me, r.id(1));
        // Workouts
        if (r.is("GET", "/workouts/*")) return workoutJson(r, visibleWorkout(r, r.id(0)));
        if (r.is("GET", "/featured/workouts")) return featuredWorkouts(r);
        if (r.is("GET", "/workouts")) return listWorkouts(r);
        if (r.is("GET", "/users/*/workouts")) return userWorkoutList(r, userNamed(r.arg(0)));
        if (r.is("POST", "/workouts/*/user_workouts")) return addWorkout(r, visibleWorkout(r, r.id(0)));
        if (r.is("DELETE", "/user_workouts/*")) return removeLink(userWorkouts, me, r.id(0));
        // Progress
        if (r.is("GET", "/users/*/training")) return progressOverview(r, userNamed(r.arg(0)));
        if (r.is("GET", "/users/*/training/*")) return progressDetail(r, userNamed(r.arg(0)), exercise(r.id(1)));
        if (r.is("GET", "/users/*/challenges")) return userNamed(r.arg(0)).challenges;
        throw new Fail(404, "No such resource: " + r.method + " " + r.exchange.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------------------------------
    // Accounts and profiles

    Object login(Req r) {
        // Expects {"user":{"login":...,"password":...}}. login may be a username or an email,
        // compared without regard to case. A match answers with the profile including api_key,
        // which the app keeps for later calls.
        JsonObject body = r.part("user");
        String login = str(body, "login"), password = str(body, "password");
        for (User user : users.values()) {
            boolean named = login != null && (login.equalsIgnoreCase(user.username) || login.equalsIgnoreCase(user.email));
            // The stored hash is SHA-256 of salt+password, so the same salt is hashed with the
            // given password and the results compared. Accounts with no passwordHash, those made
            // by Facebook sign-in, never match.
            if (named && user.passwordHash != null && password != null && user.passwordHash.equals(hash(user.salt, password))) {
                return profile(r, user, true);
            }
        }
        throw new Fail(401, "Invalid login or password");
    }

    /**
     * Every check runs before anything is stored, so a 422 lists all failing fields at once and
     * creates no account.
     */
    Object register(Req r) {
        JsonObject body = r.part("user");
        String username = str(body, "username"), email = str(body, "email");
        String password = str(body, "password"), confirmation = str(body, "password_confirmation");
        Map<String, List<String>> errors = new LinkedHashMap<>();
        // findUser compares usernames and emails, so a username equal to another account's email
        // also counts as taken.
        if (blank(username)) addError(errors, "username", "can't be blank");
        else if (!username.matches("[A-Za-z0-9_.-]+")) addError(errors, "username", "may only contain letters, digits, '.', '_' and '-'");
        else if (findUser(username) != null) addError(errors, "username", "has already been taken");
        if (blank(email) || !email.contains("@") || !email.contains(".")) addError(errors, "email", "is invalid");
        else if (findUser(email) != null) addError(errors, "email", "has already been taken");
        // The confirmation is compared only when it is sent. A request without
        // password_confirmation registers with the password alone.
        if (password == null || password.length() < 6) addError(errors, "password", "is too short (minimum is 6 characters)");
        else if (confirmation != null && !confirmation.equals(password)) addError(errors, "password_confirmation", "doesn't match password");
        // The status is 422 and the body is the field map, not the default error map.
        if (!errors.isEmpty()) throw new Fail(422, errors, errors.toString());

        User user = newUser(username, email, password, str(body, "first_name"), str(body, "last_name"));
        user.location = str(body, "location");
        return profile(r, user, true);
    }

    /**
     * No mail is sent. The reply only confirms that the address belongs to an account.
     */
    Object forgotPassword(Req r) {
        String email = str(r.part("user"), "email");
        User user = email == null ? null : findUser(email);
        // findUser also matches usernames. Comparing with the user's email makes a username given
        // here answer 404 as well.
        if (user == null || !email.equalsIgnoreCase(user.email)) throw new Fail(404, "No account uses that email address");
        return map("message", "A password reset was requested for " + user.email + ". This local server sends no email.");
    }

    /**
     * Always returns exactly three free names. From "Anna Maria" and "O'Neil", cleanName gives
     * annamaria and oneil. The candidates are annamariaoneil, annamaria.oneil and annamaria_oneil.
     * Taken ones are dropped, and the list is filled up with annamariaoneil1, annamariaoneil2 and
     * so on.
     */
    Object suggestUsernames(String first, String last) {
        String f = cleanName(first), l = cleanName(last);
        if (f.isEmpty() && l.isEmpty()) f = "user";
        // Only the joined form is tried when one name is empty. With both empty it becomes "user".
        List<String> candidates = new ArrayList<>(List.of(f + l));
        if (!f.isEmpty() && !l.isEmpty()) candidates.addAll(List.of(f + "." + l, f + "_" + l));
        List<String> free = new ArrayList<>();
        for (String candidate : candidates) {
            if (findUser(candidate) == null) free.add(candidate);
        }
        // Numbers that are taken are skipped, and users are finite, so the loop ends.
        for (int n = 1; free.size() < 3; n++) {
            if (findUser(f + l + n) == null) free.add(f + l + n);
        }
        return free;
    }

    /** Facebook sign-in: a token seen for the first time gets a new account, later uses log into it. */
    Object facebookLogin(Req r) {
        // Expects {"authentication":{"provider":"facebook","token":...}}. The token is not checked
        // with any outside service. Any non-blank string is accepted.
        JsonObject auth = r.part("authentication");
        String token = str(auth, "token");
        if (!"facebook".equals(str(auth, "provider")) || blank(token)) throw new Fail(422, "A facebook token is required");
        Integer id = facebookTokens.get(token);
        User user = id == null ? null : users.get(id);
        if (user == null) {
            String username = "facebook";
            // Picks the first free name among facebook, facebook1, facebook2 and so on.
            for (int n = 1; findUser(username) != null; n++) username = "facebook" + n;
            user = newUser(username, null, null, "Facebook", "User");
            facebookTokens.put(token, user.id);
        }
        return profile(r, user, true);
    }

    /**
     * Adds the user to users and returns it. The API key is made here for every account. Salt and
     * hash are made only when a password is given.
     */
    User newUser(String username, String email, String password, String firstName, String lastName) {
        User user = new User();
        user.id = nextId++;
        user.username = username;
        user.email = email;
        user.firstName = firstName;
        user.lastName = lastName;
        // The short name is the trimmed full name. With only lastName "Smith" it is "Smith". With
        // neither name it falls back to the username.
        String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        user.shortName = fullName.isEmpty() ? username : fullName;
        // 16 random bytes as 32 hex characters. This is the value TOKEN must find in the
        // Authorization header.
        user.apiKey = randomHex();
        if (password != null) {
            user.salt = randomHex();
            user.passwordHash = hash(user.salt, password);
        }
        users.put(user.id, user);
        return user;
    }

    /**
     * user comes from userNamed and r.me from the users map, so the identity comparison holds
     * exactly when the path names the caller.
     */
    Object updateUser(Req r, User user) {
        if (user != r.me) throw new Fail(403, "You can only change your own profile");
        JsonObject fields = r.part("user");
        // Keys are applied in the order sent. An unknown key or a bad value throws 422, and fields
        // applied before it stay changed.
        for (String key : fields.keySet()) {
            String value = str(fields, key);
            switch (key) {
                case "short_name" -> user.shortName = value;
                case "location" -> user.location = value;
                case "sex" -> user.sex = value;
                case "date_of_birth" -> user.dateOfBirth = value;
                case "bio" -> user.bio = value;
                case "units_distance" -> user.unitsDistance = value;
                case "units_weight" -> user.unitsWeight = value;
                case "email" -> {
                    User other = value == null ? null : findUser(value);
                    if (blank(value) || !value.contains("@") || (other != null && other != user)) {
                        throw new Fail(422, "That email address is invalid or already taken");
                    }
                    user.email = value;
                }
                case "image" -> {
                    byte[] data;
                    try {
                        // The MIME decoder ignores line breaks in the Base64 text. A null value
                        // decodes to an empty image.
                        data = Base64.getMimeDecoder().decode(value == null ? "" : value);
                    } catch (IllegalArgumentException e) {
                        throw new Fail(422, "The image is not valid Base64");
                    }
                    // The new photo becomes the avatar. The earlier avatar photo stays in photos.
                    user.avatarPhotoId = storePhoto(user, data).id;
                }
                default -> throw new Fail(422, "Unknown profile field: " + key);
            }
        }
        return profile(r, user, false);
    }

    /**
     * Builds the user JSON shared by login, register, profile pages and user lists. api_key is
     * included only for login, register and Facebook sign-in. email is shown only to the user
     * themself or with the key. "following" says whether the caller follows this user, and is
     * false when nobody is logged in.
     */
    Map<String, Object> profile(Req r, User user, boolean withApiKey) {
        Map<String, Object> sports = new LinkedHashMap<>();
        for (Session session : sessionsOf(user)) {
            for (Log log : session.logs) {
                JsonObject exercise = exercises.get(log.exerciseId);
                // sports lists each exercise the user has logged once, in the order first logged.
                // putIfAbsent keeps the first entry per exercise id.
                sports.putIfAbsent(String.valueOf(log.exerciseId), map("id", log.exerciseId, "name", exercise.get("name").getAsString(),
                        "image_medium", null, "image_small", null, "path", "/exercises/" + log.exerciseId));
            }
        }
        Map<String, Object> profile = map("id", user.id, "username", user.username);
        if (withApiKey) profile.put("api_key", user.apiKey);
        profile.putAll(map(
                "short_name", user.shortName, "first_name", user.firstName, "last_name", user.lastName,
                "email", user == r.me || withApiKey ? user.email : null,
                "location", user.location, "sex", user.sex, "date_of_birth", user.dateOfBirth, "bio", user.bio,
                "image", avatarUrl(r, user), "image_medium", avatarUrl(r, user),
                "background", map("mobile", null),
                "sports", new ArrayList<>(sports.values()),
                "stats", map("workouts", linksOf(userWorkouts, user).size(), "achievements", 0, "questions", 0,
                        "followers", followersOf(user).size(), "challenges", user.challenges.size(), "tribes", 0,
                        "following", user.following.size(), "training_sessions", sessionsOf(user).size()),
                "following", r.me != null && r.me.following.contains(user.id),
                "units_distance", user.unitsDistance, "units_weight", user.unitsWeight));
        return profile;
    }

    Object featuredUsers(Req r) {
        List<User> others = new ArrayList<>(users.values());
        others.remove(r.me);
        // Sorted by follower count from most to least, with lower ids first on ties, then cut to
        // PAGE_SIZE. The caller is left out.
        others.sort(Comparator.comparing((User u) -> -followersOf(u).size()).thenComparing(u -> u.id));
        return profiles(r, others.subList(0, Math.min(PAGE_SIZE, others.size())));
    }

    Object searchUsers(Req r) {
        // A missing or empty q matches every user, because every string contains "". The match is
        // a case-insensitive substring of username, short name, first name or last name.
        String text = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            String names = String.join(" ", user.username, String.valueOf(user.shortName),
                    String.valueOf(user.firstName), String.valueOf(user.lastName)).toLowerCase(Locale.ROOT);
            if (names.contains(text)) found.add(user);
        }
        return profiles(r, page(r, found));
    }

    Object followers(Req r, User user) {
        return profiles(r, page(r, followersOf(user)));
    }

    Object following(Req r, User user) {
        List<User> list = new ArrayList<>();
        // Users in the order followed. The followers list comes out in user id order instead.
        for (int id : user.following) list.add(users.get(id));
        return profiles(r, page(r, list));
    }

    Object follow(Req r, User user, boolean follow) {
        if (user == r.me) throw new Fail(422, "You can't follow yourself");
        // Adding or removing in a Set repeats without error, so following twice or unfollowing a
        // stranger still answers 200.
        if (follow) r.me.following.add(user.id);
        else r.me.following.remove(user.id);
        return profile(r, user, false);
    }

    List<Object> profiles(Req r, List<User> list) {
        List<Object> out = new ArrayList<>();
        for (User user : list) out.add(profile(r, user, false));
        return out;
    }

    /**
     * Scans every user, so its cost grows with the number of users. profile() calls it for each
     * user it renders.
     */
    List<User> followersOf(User user) {
        List<User> list = new ArrayList<>();
        for (User other : users.values()) {
            if (other.following.contains(user.id)) list.add(other);
        }
        return list;
    }

    /**
     * Case-insensitive match on username or email, first match in id order. Returns null when none
     * matches, unlike userNamed.
     */
    User findUser(String login) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(login) || (user.email != null && user.email.equalsIgnoreCase(login))) return user;
        }
        return null;
    }

    /**
     * Matches usernames only, case-insensitively, and throws 404 instead of returning null.
     */
    User userNamed(String username) {
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) return user;
        }
        throw new Fail(404, "No user named " + username);
    }

    // ---------------------------------------------------------------------------------------
    // Training sessions, feed, comments and encouragements

    Object postSession(Req r) {
        // Expects {"training_session":{...}} with the optional top-level keys save_as_workout,
        // workout_name, workout_difficulty and workout_duration (seconds). Everything is checked
        // before ids are taken or records stored, so a 422 or 404 leaves no partial session
        // behind.
        JsonObject body = r.body();
        JsonObject posted = r.part("training_session");
        // getAsBoolean reads true, or the string "true" without regard to case, as true.
        boolean saveAsWorkout = body.has("save_as_workout") && body.get("save_as_workout").getAsBoolean();
        if (saveAsWorkout && blank(str(body, "workout_name"))) throw new Fail(422, "The workout needs a name");

        Session session = new Session();
        session.userId = r.me.id;
        session.created = Instant.now();
        session.date = postedDate(str(posted, "started_at"), r.zone);
        session.content = str(posted, "content");
        // Any value other than "private", including none, makes the session and its map public.
        session.visibility = "private".equals(str(posted, "visibility")) ? "private" : "public";
        session.mapVisibility = "private".equals(str(posted, "map_visibility")) ? "private" : "public";
        // 0, absent or null means no workout. Any other id must be a workout the caller can see,
        // or the request fails with 404 before anything is stored.
        session.workoutId = (int) num(posted, "workout_id");
        if (session.workoutId != 0) visibleWorkout(r, session.workoutId);
        JsonElement attributes = posted.get("training_logs_attributes");
        if (attributes != null && attributes.isJsonArray()) {
            for (JsonElement element : attributes.getAsJsonArray()) {
                JsonObject attribute = element.getAsJsonObject();
                Log log = new Log();
                log.exerciseId = (int) num(attribute, "exercise_id");
                // Logs are rejected, with the whole request, when their exercise is not in the
                // catalogue. This keeps every later exercises.get(log.exerciseId) non-null.
                if (!exercises.containsKey(log.exerciseId)) throw new Fail(422, "Unknown exercise " + log.exerciseId);
                log.amount = num(attribute, "amount");
                log.weight = num(attribute, "weight");
                log.distance = num(attribute, "distance");
                log.time = num(attribute, "time");
                // With no total time, the parts are added: 0 h, 25 min and 31 s give 25*60+31 =
                // 1531 s.
                if (log.time == 0) {
                    log.time = num(attribute, "time_hours") * 3600 + num(attribute, "time_minutes") * 60 + num(attribute, "time_seconds");
                }
                // raw_data is the GPX text. When it can be read, readTrack replaces distance and
                // time with the track's figures and fills the series.
                log.gpx = str(attribute, "raw_data");
                if (log.gpx != null) readTrack(log);
                // Seconds per km. For example, 1531 s over 5.02 km gives 304.98.
                if (log.distance > 0 && log.time > 0) log.averagePace = round(log.time / log.distance);
                // readTrack may already have set the fastest stretch pace. Without a track, top
                // pace equals average pace.
                if (log.topPace == 0) log.topPace = log.averagePace;
                session.logs.add(log);
            }
        }
        // Ids are taken only now, after validation. Logs take ids after their session, in order.
        session.id = nextId++;
        for (Log log : session.logs) log.id = nextId++;
        sessions.put(session.id, session);

        // Saves the posted logs as a new workout owned by the caller and adds it to the caller's
        // workouts through a userWorkouts link.
        if (saveAsWorkout) {
            Workout workout = new Workout();
            workout.id = nextId++;
            workout.ownerId = r.me.id;
            workout.name = str(body, "workout_name");
            workout.difficulty = str(body, "workout_difficulty");
            // The posted duration is in seconds and is stored in minutes, rounded: 1531 s gives
            // round(25.52) = 26.
            workout.duration = (int) Math.round(num(body, "workout_duration") / 60);
            workout.isPublic = session.visibility.equals("public");
            for (Log log : session.logs) {
                Item item = new Item();
                item.id = nextId++;
                item.exerciseId = log.exerciseId;
                item.amount = (int) Math.round(log.amount);
                item.distance = log.distance;
                item.weight = log.weight;
                item.time = (int) Math.round(log.time);
                workout.items.add(item);
            }
            if (!workout.items.isEmpty()) {
                JsonObject first = exercises.get(workout.items.get(0).exerciseId);
                workout.icon = first.get("icon").getAsString();
                // The catalogue's type without the suffix, so "DistanceExercise" gives "Distance".
                workout.primaryExerciseType = first.get("type").getAsString().replace("Exercise", "");
            }
            workouts.put(workout.id, workout);
            userWorkouts.add(new Link(nextId++, r.me.id, workout.id));
            // A session posted without a workout now points at the one just saved, so activityText
            // reports "recorded a workout for the ...".
            if (session.workoutId == 0) session.workoutId = workout.id;
        }

        // Each session gets one activity, which is what the feeds list and what comments and
        // encouragements attach to. It shares the session's creation time.
        Activity activity = new Activity();
        activity.id = nextId++;
        activity.userId = r.me.id;
        activity.sessionId = session.id;
        activity.created = session.created;
        activities.put(activity.id, activity);
        session.activityId = activity.id;

        Map<String, Object> out = sessionDetail(r, session);
        // A new activity has no photos or comments yet, so these are empty lists instead of being
        // looked up.
        out.putAll(map("feedable_type", "TrainingSession", "feedable_id", session.id, "photos", List.of(), "comments", List.of()));
        return out;
    }

    /**
     * Reads the GPX track of a log: distance, time, altitude gain and loss, pace and altitude series, km splits.
     * The app starts a new track segment after each pause; the gap between segments counts neither
     * distance nor time.
     */
    void readTrack(Log log) {
        // Points are collected first and measured after. Index 3 holds the seconds moved since the
        // start of the track. Index 4 marks the first point of every segment after the first.
        List<double[]> points = new ArrayList<>(); // lat, lon, elevation, moving seconds (NaN if missing), 1 if after a gap
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Namespace-aware lookup with "*" finds trkseg and trkpt whether or not the GPX uses a
            // namespace prefix.
            NodeList segments = factory.newDocumentBuilder().parse(new InputSource(new StringReader(log.gpx)))
                    .getElementsByTagNameNS("*", "trkseg");
            // moving adds up time only between points of the same segment, so a pause between
            // segments adds nothing. With segments at 0 and 300 s and then at 1200 and 1500 s, the
            // points get 0, 300, 300 and 600. Once a time is missing, moving becomes NaN for that
            // point and every later one.
            double moving = 0, last = Double.NaN;
            for (int s = 0; s < segments.getLength(); s++) {
                NodeList nodes = ((Element) segments.item(s)).getElementsByTagNameNS("*", "trkpt");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element point = (Element) nodes.item(i);
                    String elevation = childText(point, "ele"), time = childText(point, "time");
                    double seconds = time == null ? Double.NaN : Instant.parse(time).getEpochSecond();
                    // The first point of each segment adds no time, so the gap since the previous
                    // segment's last point is skipped.
                    if (i > 0) moving += seconds - last;
                    last = seconds;
                    // Any missing lat or lon, or a time that Instant.parse rejects, throws here.
                    // The catch then drops the whole track, not just that point.
                    points.add(new double[] {
                            Double.parseDouble(point.getAttribute("lat")), Double.parseDouble(point.getAttribute("lon")),
                            elevation == null ? Double.NaN : Double.parseDouble(elevation), moving,
                            i == 0 && !points.isEmpty() ? 1 : 0});
                }
            }
        } catch (Exception e) {
            // A track that can't be read leaves the session without a map; the posted figures still count.
            return;
        }
        // With under two points there is nothing to measure, so the posted figures stay and
        // has_map stays false.
        if (points.size() < 2) return;
        log.hasMap = true;

        // markKm and markTime start the current 0.1 km stretch used for the altitude and pace
        // series. splitKm and splitTime start the current 1 km split.
        double km = 0, markKm = 0, markTime = points.get(0)[3], splitKm = 0, splitTime = points.get(0)[3];
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            // The step that crosses a pause, flagged 1, adds no distance.
            if (b[4] == 0) km += haversineKm(a, b);
            // A missing elevation makes climb NaN, and both comparisons below are false for NaN,
            // so such steps add no gain or loss.
            double climb = b[2] - a[2];
            if (climb > 0) log.altitudeGain += climb;
            if (climb < 0) log.altitudeLoss -= climb;
            // A sample is taken each time at least 0.1 km has been covered since the last one, and
            // always at the final point.
            if (km - markKm >= 0.1 || i == points.size() - 1) {
                if (!Double.isNaN(b[2])) log.altitude.add(map("distance", round(km), "altitude", round(b[2])));
                if (!Double.isNaN(b[3]) && !Double.isNaN(markTime) && km > markKm) {
                    // Seconds per km over the stretch. 36 s over 0.12 km gives 300. The km >
                    // markKm check above keeps a final stretch with no movement from dividing by
                    // zero.
                    double pace = (b[3] - markTime) / (km - markKm);
                    log.pace.add(map("distance", round(km), "pace", round(pace)));
                    // The lowest value over all stretches is the fastest pace.
                    if (log.topPace == 0 || pace < log.topPace) log.topPace = round(pace);
                }
                markKm = km;
                markTime = b[3];
            }
            // A split closes every full km or more. A remainder of at least 0.01 km closes as a
            // last, shorter split. Going from 0.98 to 1.03 km at 310 s closes a split of 1.03 km,
            // 310 s and pace 300.97.
            if (!Double.isNaN(b[3]) && !Double.isNaN(splitTime) && (km - splitKm >= 1 || (i == points.size() - 1 && km - splitKm >= 0.01))) {
                double time = b[3] - splitTime;
                log.splits.add(map("start_distance", round(splitKm), "distance", round(km - splitKm),
                        "time", round(time), "pace", round(time / (km - splitKm))));
                splitKm = km;
                splitTime = b[3];
            }
        }
        log.altitudeGain = round(log.altitudeGain);
        log.altitudeLoss = round(log.altitudeLoss);
        // The track's distance replaces the posted one. The time is replaced only when every point
        // had a time, since a NaN trackTime keeps the posted time.
        log.distance = round(km);
        double trackTime = points.get(points.size() - 1)[3];
        if (!Double.isNaN(trackTime)) log.time = trackTime;
    }

    /**
     * Must run with r.me set. path, the URL of the GPX track, is given only to the owner or when
     * the map is public. has_map and the series are sent either way.
     */
    Map<String, Object> sessionDetail(Req r, Session session) {
        List<Object> logs = new ArrayList<>();
        for (Log log : session.logs) {
            boolean showTrack = log.gpx != null && (session.userId == r.me.id || session.mapVisibility.equals("public"));
            logs.add(map("id", log.id, "exercise", exerciseJson(r, exercises.get(log.exerciseId)),
                    "path", showTrack ? "/training_logs/" + log.id : null, "has_map", log.hasMap,
                    "distance", log.distance, "time", log.time, "altitude_gain", log.altitudeGain, "altitude_loss", log.altitudeLoss,
                    "amount", log.amount, "weight", log.weight, "average_pace", log.averagePace, "top_pace", log.topPace,
                    "pace", log.pace, "altitude", log.altitude, "splits", log.splits, "map_thumbnail", null));
        }
        // created_at is ISO-8601 UTC to the second. started_at is the training day as yyyy-MM-dd.
        return map("id", session.id, "created_at", session.created.truncatedTo(ChronoUnit.SECONDS).toString(), "started_at", session.date.toString(),
                "visibility", session.visibility, "map_visibility", session.mapVisibility, "training_logs", logs);
    }

    /** The caller's news feed (user == null: own and followed users' activities) or one user's activities. */
    Object feed(Req r, User user) {
        // With user == null this is the caller's news feed. canSee drops other people's private
        // sessions, and for one user's page it drops them too unless that user is the caller.
        List<Activity> list = new ArrayList<>();
        for (Activity activity : activities.values()) {
            boolean wanted = user == null
                    ? activity.userId == r.me.id || r.me.following.contains(activity.userId)
                    : activity.userId == user.id;
            // Activities are walked in id order and each is put first, so the list comes out
            // newest first before it is paged.
            if (wanted && canSee(r, activity)) list.add(0, activity);
        }
        List<Object> out = new ArrayList<>();
        for (Activity activity : page(r, list)) out.add(activityJson(r, activity));
        return out;
    }

    /**
     * The feed item JSON. comments holds at most the last three comments, oldest first, while
     * comments_count counts them all. additional_information and icon come from the session's
     * first log, and are null when there are no logs.
     */
    Map<String, Object> activityJson(Req r, Activity activity) {
        User owner = users.get(activity.userId);
        Session session = sessions.get(activity.sessionId);
        Log first = session.logs.isEmpty() ? null : session.logs.get(0);
        List<Comment> all = commentsOf(activity);
        List<Object> latest = new ArrayList<>();
        // For five comments this takes indexes 2 to 4. For two it takes both.
        for (Comment comment : all.subList(Math.max(0, all.size() - 3), all.size())) latest.add(commentJson(r, comment));
        List<Object> sessionPhotos = new ArrayList<>();
        // Photos attached to this session in upload order. Every size points to the same image
        // URL.
        for (Photo photo : photos.values()) {
            if (Integer.valueOf(session.id).equals(photo.sessionId)) sessionPhotos.add(photoJson(r, photo));
        }
        boolean own = activity.userId == r.me.id;
        String path = "/activities/" + activity.id;
        // can_encourage is false for the owner and for anyone who already encouraged it. The
        // delete link appears only for the owner.
        return map("id", activity.id, "username", owner.username, "user_short_name", owner.shortName,
                "text", activityText(session), "image", avatarUrl(r, owner), "image_medium", avatarUrl(r, owner),
                "comments_count", all.size(), "encouragements_count", activity.encouragedBy.size(),
                "comments", latest, "footer", footer(r, activity.created), "photos", sessionPhotos,
                "feedable_type", "TrainingSession", "feedable_id", session.id,
                "can_encourage", !own && !activity.encouragedBy.contains(r.me.id),
                "additional_information", first == null ? null : summary(r, first),
                "icon", first == null ? null : exercises.get(first.exerciseId).get("icon").getAsString(),
                "links", map("encouragements", path + "/encouragements", "comments", path + "/comments", "delete", own ? path : null),
                "has_map", first != null && first.hasMap, "map_thumbnail", null);
    }

    /**
     * The feed sentence is chosen in order. A linked workout wins, then a session with no logs,
     * then a GPS first log, then the first log's exercise name.
     */
    String activityText(Session session) {
        Workout workout = workouts.get(session.workoutId);
        if (workout != null) return "recorded a workout for the " + workout.name;
        if (session.logs.isEmpty()) return "logged a training session";
        Log first = session.logs.get(0);
        if (first.gpx != null) return "recorded a gps training session";
        return "logged a training session for the " + exercises.get(first.exerciseId).get("name").getAsString();
    }

    /** The extra feed line, e.g. "5.02 km in 25:31" or "10 reps, 20.0 kg", in the caller's units. */
    String summary(Req r, Log log) {
        // Other users' logs are shown in the caller's units, not the owner's. Only the exact
        // values "miles" and "lb" switch units.
        boolean miles = "miles".equals(r.me.unitsDistance), pounds = "lb".equals(r.me.unitsWeight);
        List<String> parts = new ArrayList<>();
        if (log.distance > 0) {
            // Kilometres to miles divide by 1.609344, so 5.02 km shows as "3.12 mi".
            parts.add(miles ? String.format(Locale.ROOT, "%.2f mi", log.distance / 1.609344) : String.format(Locale.ROOT, "%.2f km", log.distance));
        }
        if (log.amount > 0) parts.add(Math.round(log.amount) + " reps");
        if (log.weight > 0) {
            // Kilograms to pounds multiply by 2.20462262, so 20 kg shows as "44.1 lb".
            parts.add(pounds ? String.format(Locale.ROOT, "%.1f lb", log.weight * 2.20462262) : String.format(Locale.ROOT, "%.1f kg", log.weight));
        }
        String text = String.join(", ", parts);
        if (log.time > 0) {
            long seconds = Math.round(log.time);
            // Under an hour the format is m:ss, so 1531 s gives "25:31". From an hour up it is
            // h:mm:ss, so 3725 s gives "1:02:05".
            String clock = seconds >= 3600
                    ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format("%d:%02d", seconds / 60, seconds % 60);
            text = text.isEmpty() ? clock : text + " in " + clock;
        }
        // A log with no distance, reps, weight or time gives null instead of an empty line.
        return text.isEmpty() ? null : text;
    }

    /**
     * Reached only through visibleActivity, so an activity the caller cannot see answers 404,
     * while a visible one of someone else answers 403.
     */
    Object deleteActivity(Req r, Activity activity) {
        if (activity.userId != r.me.id) throw new Fail(403, "You can only delete your own activities");
        activities.remove(activity.id);
        // Comments and the session's photos go with the activity. Workouts saved from the session,
        // favourites and workout links stay.
        comments.values().removeIf(comment -> comment.activityId == activity.id);
        photos.values().removeIf(photo -> Integer.valueOf(activity.sessionId).equals(photo.sessionId));
        // Any photo still pointing at this session id is already removed above, so no photo refers
        // to a missing session.
        sessions.remove(activity.sessionId);
        return map("id", activity.id);
    }

    Object listComments(Req r, Activity activity) {
        List<Object> out = new ArrayList<>();
        for (Comment comment : commentsOf(activity)) out.add(commentJson(r, comment));
        return out;
    }

    Object addComment(Req r, Activity activity) {
        String content = str(r.part("comment"), "content");
        // Blank content is rejected. Other content is stored trimmed.
        if (blank(content)) throw new Fail(422, "A comment can't be blank");
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.activityId = activity.id;
        comment.userId = r.me.id;
        comment.content = content.trim();
        comment.created = Instant.now();
        comments.put(comment.id, comment);
        return commentJson(r, comment);
    }

    /**
     * can_encourage is false on the caller's own comments and on comments the caller already
     * encouraged.
     */
    Map<String, Object> commentJson(Req r, Comment comment) {
        User author = users.get(comment.userId);
        return map("id", comment.id, "username", author.username, "user_short_name", author.shortName,
                "image", avatarUrl(r, author), "content", comment.content, "footer", footer(r, comment.created),
                "can_encourage", comment.userId != r.me.id && !comment.encouragedBy.contains(r.me.id),
                "encouragements_count", comment.encouragedBy.size(),
                "links", map("encouragements", "/comments/" + comment.id + "/encouragements"));
    }

    Object encourageActivity(Req r, Activity activity) {
        return encourage(r, activity.userId, activity.encouragedBy);
    }

    Object encourageComment(Req r, int id) {
        Comment comment = comments.get(id);
        if (comment == null) throw new Fail(404, "No such comment");
        visibleActivity(r, comment.activityId);
        return encourage(r, comment.userId, comment.encouragedBy);
    }

    Object encourage(Req r, int ownerId, Set<Integer> encouragedBy) {
        // Applies to activities and comments alike: their author cannot encourage them.
        if (ownerId == r.me.id) throw new Fail(422, "You can't encourage yourself");
        // Set.add returns false when the caller is already in the set, so a second encouragement
        // answers 422 and the count does not change.
        if (!encouragedBy.add(r.me.id)) throw new Fail(422, "You have already encouraged this");
        return map("encouragements_count", encouragedBy.size());
    }

    List<Comment> commentsOf(Activity activity) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (comment.activityId == activity.id) list.add(comment);
        }
        return list;
    }

    /**
     * An activity is visible to its owner, and to others only when its session is public.
     */
    boolean canSee(Req r, Activity activity) {
        return activity.userId == r.me.id || sessions.get(activity.sessionId).visibility.equals("public");
    }

    Activity visibleActivity(Req r, int id) {
        Activity activity = activities.get(id);
        if (activity == null || !canSee(r, activity)) throw new Fail(404, "No such activity");
        return activity;
    }

    /**
     * The session must belong to the user named in the path. A real session of another user
     * answers 404 here, like an unknown id.
     */
    Session visibleSession(Req r, User owner, int id) {
        Session session = sessions.get(id);
        // Every stored session has an activity, since postSession makes both and deleteActivity
        // removes both, so the get here is not null.
        if (session == null || session.userId != owner.id || !canSee(r, activities.get(session.activityId))) {
            throw new Fail(404, "No such training session");
        }
        return session;
    }

    Session ownSession(User me, int id) {
        Session session = sessions.get(id);
        if (session == null || session.userId != me.id) throw new Fail(404, "No such training session of yours");
        return session;
    }

    List<Session> sessionsOf(User user) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.userId == user.id) list.add(session);
        }
        return list;
    }

    /**
     * Applies the same two rules as sessionDetail: the activity must be visible, and the map must
     * be the caller's own or public. Any other case answers 404, as an unknown id does.
     */
    Object gpx(Req r, int logId) {
        for (Session session : sessions.values()) {
            for (Log log : session.logs) {
                // Log ids are unique across all sessions because they come from nextId, so the
                // first match is the only one.
                if (log.id == logId && log.gpx != null && canSee(r, activities.get(session.activityId))
                        && (session.userId == r.me.id || session.mapVisibility.equals("public"))) {
                    return new Raw(log.gpx.getBytes(StandardCharsets.UTF_8), "application/gpx+xml");
                }
            }
        }
        throw new Fail(404, "No such track");
    }

    // ---------------------------------------------------------------------------------------
    // Photos

    Object uploadPhoto(Req r, Session session) {
        byte[] data = filePart(r, "photo[image]");
        if (data.length == 0) throw new Fail(422, "The photo is empty");
        Photo photo = storePhoto(r.me, data);
        // A photo uploaded through /photos stays unattached until attachPhoto links it to one of
        // the caller's sessions.
        photo.sessionId = session == null ? null : session.id;
        return map("id", photo.id);
    }

    /**
     * The session comes from the query string, ?training_session_id=, not from the body. It must
     * be digits and name a session of the caller's own.
     */
    Object attachPhoto(Req r, int id) {
        Photo photo = photos.get(id);
        if (photo == null || photo.userId != r.me.id) throw new Fail(404, "No such photo of yours");
        String sessionId = r.q("training_session_id");
        // The digits-only check turns values like "abc" or "-1" into 422 instead of a parse error.
        if (sessionId == null || !sessionId.matches("\\d+")) throw new Fail(422, "training_session_id is missing");
        photo.sessionId = ownSession(r.me, Integer.parseInt(sessionId)).id;
        return map("id", photo.id, "training_session_id", photo.sessionId);
    }

    /**
     * Adds the photo under a new id from nextId. sessionId starts null, and the callers set it
     * when needed.
     */
    Photo storePhoto(User owner, byte[] data) {
        Photo photo = new Photo();
        photo.id = nextId++;
        photo.userId = owner.id;
        photo.data = data;
        photos.put(photo.id, photo);
        return photo;
    }

    /**
     * Reached without an API key, so image URLs work in plain image loaders. The content type is
     * chosen from the first bytes, and anything not recognised as JPEG, PNG or GIF is sent as
     * application/octet-stream.
     */
    Object image(int id) {
        Photo photo = photos.get(id);
        if (photo == null) throw new Fail(404, "No such image");
        byte[] d = photo.data;
        String type = "application/octet-stream";
        // All three checks need more than three bytes, so shorter data is always sent as
        // application/octet-stream.
        if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) type = "image/jpeg";
        else if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') type = "image/png";
        else if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') type = "image/gif";
        return new Raw(d, type);
    }

    /** Every size points at the stored original; the server does not scale images. */
    Map<String, Object> photoJson(Req r, Photo photo) {
        // r.base comes from the request's Host header, so these URLs point at the address the
        // client used.
        String url = r.base + "/images/" + photo.id;
        return map("show", url, "small", url, "medium", url, "medium_wide", url, "large_wide", url);
    }

    String avatarUrl(Req r, User user) {
        // The containsKey check gives null for an avatar photo that is gone. This happens when the
        // photo was later attached to a session whose activity was deleted.
        return user.avatarPhotoId == null || !photos.containsKey(user.avatarPhotoId) ? null : r.base + "/images/" + user.avatarPhotoId;
    }

    /** The content of the multipart/form-data part with the given name. */
    static byte[] filePart(Req r, String name) {
        // A missing Content-Type header becomes the text "null", which has no boundary, so the
        // answer is 400.
        Matcher boundary = BOUNDARY.matcher(String.valueOf(r.header("Content-Type")));
        if (!boundary.find()) throw new Fail(400, "Expected a multipart/form-data body");
        byte[] body = r.bytes;
        // ISO-8859-1 turns each character into exactly one byte and each byte back into one
        // character, so positions in the strings equal positions in the body.
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        // For the body --XYZ CRLF headers CRLF CRLF content CRLF --XYZ-- the loop finds the first
        // --XYZ, reads the headers up to the blank line, and takes the content up to the CRLF that
        // comes before the next --XYZ.
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            // "--" right after a delimiter marks the closing one, so the loop stops there without
            // finding a part.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            int end = indexOf(body, nextDelimiter, headersEnd + 4);
            if (end < 0) break;
            // start points just past the delimiter, so the headers text begins with its CRLF. The
            // contains test below is not affected by that.
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            // The part name is matched inside its Content-Disposition header text, with the
            // quotes. Arrays.copyOfRange returns a new array, so the stored photo does not hold
            // the whole request body.
            if (headers.contains("name=\"" + name + "\"")) return Arrays.copyOfRange(body, headersEnd + 4, end);
            // end points at the CRLF before the next delimiter, so end + 2 is that delimiter's
            // first "-".
            at = end + 2;
        }
        throw new Fail(422, "The form has no part named " + name);
    }

    /**
     * Returns the first index at or after from where pattern occurs in data, or -1 when none
     * exists or the pattern is longer than what remains.
     */
    static int indexOf(byte[] data, byte[] pattern, int from) {
        // At the first byte that differs, the search moves on to the next start position.
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Exercises

    JsonObject exercise(int id) {
        // Returns the stored catalogue object itself. Callers that add fields go through
        // exerciseJson, which works on a copy.
        JsonObject exercise = exercises.get(id);
        if (exercise == null) throw new Fail(404, "No such exercise");
        return exercise;
    }

    /**
     * Adds per-caller fields to a deep copy, so the catalogue entry stays unchanged between
     * requests. users_done counts distinct users who logged the exercise, users_done_count counts
     * logs, and recent says whether the caller has logged it.
     */
    JsonObject exerciseJson(Req r, JsonObject exercise) {
        int id = exercise.get("id").getAsInt();
        Set<Integer> doers = new HashSet<>();
        int logCount = 0;
        for (Session session : sessions.values()) {
            for (Log log : session.logs) {
                if (log.exerciseId == id) {
                    doers.add(session.userId);
                    logCount++;
                }
            }
        }
        Link favorite = findLink(favorites, r.me, id);
        // Without this copy, the fields added below would stay in the catalogue entry and be
        // served to other callers.
        JsonObject out = exercise.deepCopy();
        out.addProperty("favorite", favorite == null ? null : "/exercises/" + id + "/favorites/" + favorite.id());
        out.addProperty("users_done", doers.size());
        out.addProperty("users_done_count", logCount);
        out.addProperty("recent", doers.contains(r.me.id));
        return out;
    }

    /**
     * filter=favorites lists the caller's favourites in the order added. filter=myrecent lists
     * exercises from the caller's sessions, newest first and without repeats. Any other filter, or
     * none, lists the whole catalogue in file order.
     */
    Object listExercises(Req r) {
        List<Integer> ids = new ArrayList<>();
        if ("favorites".equals(r.q("filter"))) {
            for (Link favorite : linksOf(favorites, r.me)) ids.add(favorite.targetId());
        } else if ("myrecent".equals(r.q("filter"))) {
            List<Session> mine = sessionsOf(r.me);
            // The count is checked only before each session, so the last session read adds all of
            // its new exercises, even past 20.
            for (int i = mine.size() - 1; i >= 0 && ids.size() < 20; i--) {
                for (Log log : mine.get(i).logs) {
                    if (!ids.contains(log.exerciseId)) ids.add(log.exerciseId);
                }
            }
        } else {
            ids.addAll(exercises.keySet());
        }
        List<Object> out = new ArrayList<>();
        for (int id : ids) out.add(exerciseJson(r, exercises.get(id)));
        return out;
    }

    /**
     * Adding an exercise that is already a favourite returns the existing link instead of a
     * duplicate. The returned path is the one DELETE accepts.
     */
    Object addFavorite(Req r, JsonObject exercise) {
        int id = exercise.get("id").getAsInt();
        Link favorite = findLink(favorites, r.me, id);
        // findLink matches the caller and exercise id, so each user has at most one favourite link
        // per exercise.
        if (favorite == null) {
            favorite = new Link(nextId++, r.me.id, id);
            favorites.add(favorite);
        }
        return map("id", favorite.id(), "path", "/exercises/" + id + "/favorites/" + favorite.id());
    }

    // ---------------------------------------------------------------------------------------
    // Workouts

    Map<String, Object> workoutJson(Req r, Workout workout) {
        // takers counts users who added the workout. times_done counts only the caller's sessions
        // that used it. mine and user_workout say whether the caller has added it, and
        // user_workout is the path DELETE accepts.
        Link added = findLink(userWorkouts, r.me, workout.id);
        int takers = 0, timesDone = 0;
        for (Link link : userWorkouts) {
            if (link.targetId() == workout.id) takers++;
        }
        // A session saved as a workout points at that workout, so the workout's times_done starts
        // at 1 for its creator.
        for (Session session : sessionsOf(r.me)) {
            if (session.workoutId == workout.id) timesDone++;
        }
        List<Object> items = new ArrayList<>();
        for (Item item : workout.items) {
            items.add(map("id", item.id, "exercise", exerciseJson(r, exercises.get(item.exerciseId)),
                    "amount", item.amount, "distance", item.distance, "weight", item.weight, "time", item.time));
        }
        return map("id", workout.id, "name", workout.name, "description", workout.description,
                "duration", workout.duration, "difficulty", workout.difficulty, "icon", workout.icon,
                "primary_exercise_type", workout.primaryExerciseType, "takers", takers, "times_done", timesDone,
                "mine", added != null, "user_workout", added == null ? null : "/user_workouts/" + added.id(),
                "workout_items", items);
    }

    /**
     * A private workout stays visible to its owner and to anyone who has added it, so a visible
     * workout keeps appearing in their lists.
     */
    boolean canSee(Req r, Workout workout) {
        return workout.isPublic || workout.ownerId == r.me.id || findLink(userWorkouts, r.me, workout.id) != null;
    }

    Workout visibleWorkout(Req r, int id) {
        Workout workout = workouts.get(id);
        if (workout == null || !canSee(r, workout)) throw new Fail(404, "No such workout");
        return workout;
    }

    /**
     * Public workouts only, sorted by the number of users who added them, from most to least, then
     * newest id first on ties, cut to PAGE_SIZE.
     */
    Object featuredWorkouts(Req r) {
        List<Workout> list = new ArrayList<>();
        for (Workout workout : workouts.values()) {
            if (workout.isPublic) list.add(workout);
        }
        // The link count is recomputed for each comparison, so sorting costs grow with the number
        // of links.
        list.sort(Comparator.comparing((Workout w) -> -userWorkouts.stream().filter(l -> l.targetId() == w.id).count()).thenComparing(w -> -w.id));
        return workoutList(r, list.subList(0, Math.min(PAGE_SIZE, list.size())));
    }

    /**
     * mine=true lists the caller's added workouts. Otherwise the result is public workouts whose
     * name or description contains q without regard to case, newest first and paged.
     */
    Object listWorkouts(Req r) {
        if ("true".equals(r.q("mine"))) return userWorkoutList(r, r.me);
        String text = r.q("q") == null ? "" : r.q("q").trim().toLowerCase(Locale.ROOT);
        List<Workout> list = new ArrayList<>();
        for (Workout workout : workouts.values()) {
            String words = (workout.name + " " + workout.description).toLowerCase(Locale.ROOT);
            // Prepending while walking the map in id order gives newest first.
            if (workout.isPublic && words.contains(text)) list.add(0, workout);
        }
        return workoutList(r, page(r, list));
    }

    /**
     * Another user's added workouts are filtered by what the caller may see, so a private workout
     * shows only if the caller owns or added it. The order is by time added, newest first.
     */
    Object userWorkoutList(Req r, User user) {
        List<Workout> list = new ArrayList<>();
        for (Link link : linksOf(userWorkouts, user)) {
            Workout workout = workouts.get(link.targetId());
            // Every link targets a stored workout, since workouts are never removed, so workout is
            // not null here.
            if (canSee(r, workout)) list.add(0, workout);
        }
        return workoutList(r, page(r, list));
    }

    List<Object> workoutList(Req r, List<Workout> list) {
        List<Object> out = new ArrayList<>();
        for (Workout workout : list) out.add(workoutJson(r, workout));
        return out;
    }

    Object addWorkout(Req r, Workout workout) {
        Link added = findLink(userWorkouts, r.me, workout.id);
        if (added == null) {
            added = new Link(nextId++, r.me.id, workout.id);
            userWorkouts.add(added);
        }
        return map("id", added.id(), "path", "/user_workouts/" + added.id());
    }

    /**
     * Linear search through all links. Returns the first link of that user to that target, or
     * null.
     */
    Link findLink(List<Link> links, User user, int targetId) {
        for (Link link : links) {
            if (link.userId() == user.id && link.targetId() == targetId) return link;
        }
        return null;
    }

    List<Link> linksOf(List<Link> links, User user) {
        List<Link> list = new ArrayList<>();
        for (Link link : links) {
            if (link.userId() == user.id) list.add(link);
        }
        return list;
    }

    /**
     * Only the link id decides what is removed. For favourites that is the second segment, and the
     * exercise id in the path is not checked. A link that is missing, or that belongs to another
     * user, answers 404 and removes nothing.
     */
    Object removeLink(List<Link> links, User me, int id) {
        // removeIf returns whether anything was removed, which is how the 404 case is found.
        if (!links.removeIf(link -> link.id() == id && link.userId() == me.id)) throw new Fail(404, "Not found");
        return map("id", id);
    }

    // ---------------------------------------------------------------------------------------
    // Progress

    /** {"progress":{"<exercise id>":Progress,...}} for every exercise the user has logged, latest first. */
    Object progressOverview(Req r, User user) {
        // With ?type=, the answer is a list of {id, name, count} for exercises of that type.
        // Without it, the answer is full progress figures per exercise.
        String type = r.q("type");
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        List<Session> list = sessionsOf(user);
        // Sessions are walked newest first and merge keeps the first position of each key, so the
        // exercises come out by most recent use. The counts are logs per exercise.
        for (int i = list.size() - 1; i >= 0; i--) {
            for (Log log : list.get(i).logs) counts.merge(log.exerciseId, 1, Integer::sum);
        }
        if (type != null) {
            // "distance" gives "DistanceExercise", matching the catalogue's type values. Only the
            // first letter's case is changed.
            String wanted = type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Exercise";
            List<Object> out = new ArrayList<>();
            counts.forEach((id, count) -> {
                JsonObject exercise = exercises.get(id);
                if (exercise.get("type").getAsString().equals(wanted)) {
                    out.add(map("id", id, "name", exercise.get("name").getAsString(), "count", count));
                }
            });
            return out;
        }
        Map<String, Object> progress = new LinkedHashMap<>();
        // The keys are exercise ids as strings, the form of JSON object keys.
        for (int id : counts.keySet()) progress.put(String.valueOf(id), progress(r, user, exercises.get(id)));
        return map("progress", progress);
    }

    /**
     * Adds a 14-day chart, today and the 13 days before in the caller's zone, one point per day,
     * with 0 for days without logs.
     */
    Object progressDetail(Req r, User user, JsonObject exercise) {
        Map<LocalDate, Double> daily = dailyTotals(user, exercise);
        LocalDate today = LocalDate.now(r.zone);
        List<Object> data = new ArrayList<>();
        // Runs from today minus 13 through today, so the chart always has exactly 14 points.
        for (LocalDate day = today.minusDays(13); !day.isAfter(today); day = day.plusDays(1)) {
            data.add(map("date", day.toString(), "total", round(daily.getOrDefault(day, 0.0))));
        }
        return map("progress", progress(r, user, exercise),
                "charts", List.of(map("name", "Last 14 days", "data", data)));
    }

    /** Sums of the exercise's main measure today, this week (from Monday), this month and in all, in the caller's time zone. */
    Map<String, Object> progress(Req r, User user, JsonObject exercise) {
        // All periods use the caller's zone, not the owner's. On a Wednesday, weekStart is the
        // Monday two days before. On a Monday it is that same day.
        LocalDate today = LocalDate.now(r.zone);
        LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        double day = 0, week = 0, month = 0, all = 0;
        for (Map.Entry<LocalDate, Double> entry : dailyTotals(user, exercise).entrySet()) {
            LocalDate date = entry.getKey();
            double total = entry.getValue();
            all += total;
            // Dates after today still count toward all_time but not toward today, week or month.
            if (date.isAfter(today)) continue;
            if (date.equals(today)) day += total;
            if (!date.isBefore(weekStart)) week += total;
            // Month means the same calendar month and year as today. With the future check above,
            // that covers the 1st through today.
            if (date.getYear() == today.getYear() && date.getMonth() == today.getMonth()) month += total;
        }
        return map("slug", exercise.get("name").getAsString(), "today", round(day), "week", round(week),
                "month", round(month), "all_time", round(all));
    }

    /** Per day: distance (km), time (s), weight (kg) or reps, whichever the exercise type measures. */
    Map<LocalDate, Double> dailyTotals(User user, JsonObject exercise) {
        // The exercise type picks which log field is summed. An unknown type adds 0 per log.
        // Sessions on the same day are merged into one total.
        int id = exercise.get("id").getAsInt();
        String type = exercise.get("type").getAsString();
        Map<LocalDate, Double> totals = new HashMap<>();
        for (Session session : sessionsOf(user)) {
            for (Log log : session.logs) {
                if (log.exerciseId != id) continue;
                // ClassExercise is measured by time like TimeExercise. Weights are summed, not
                // averaged.
                double value = switch (type) {
                    case "DistanceExercise" -> log.distance;
                    case "TimeExercise", "ClassExercise" -> log.time;
                    case "WeightExercise" -> log.weight;
                    case "RepsExercise" -> log.amount;
                    default -> 0;
                };
                totals.merge(session.date, value, Double::sum);
            }
        }
        return totals;
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    static Map<String, Object> map(Object... keysAndValues) {
        // Takes pairs in order, key then value, so it needs an even count with a String at every
        // even index. LinkedHashMap keeps that order, so the JSON fields come out as written.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Page n (from 1; anything below counts as 1) of PAGE_SIZE items. */
    static <T> List<T> page(Req r, List<T> all) {
        // page=3 gives items 20 to 29. A page past the end gives an empty list, not an error. A
        // missing page is sent to parseInt as "null" and counts as 1, like any non-number.
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(String.valueOf(r.q("page"))));
        } catch (NumberFormatException e) {
            // no page given: the first page
        }
        // The subList result is a view of the list passed in, so callers must not change that list
        // while using the page.
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    /**
     * Numbers and booleans come back as their text, so 5 gives "5". Absent and JSON null both give
     * null.
     */
    static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Absent or null gives 0, which callers use as "not given". A numeric string such as "5.5"
     * also parses. A string that is not a number answers 422.
     */
    static double num(JsonObject object, String key) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) return 0;
        try {
            return element.getAsDouble();
        } catch (NumberFormatException e) {
            throw new Fail(422, key + " must be a number");
        }
    }

    /**
     * Whitespace-only counts as blank.
     */
    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static void addError(Map<String, List<String>> errors, String field, String message) {
        errors.computeIfAbsent(field, k -> new ArrayList<>()).add(message);
    }

    /**
     * Lowercases the name and keeps only letters, digits, '_', '.' and '-', the characters
     * register accepts. "O'Neil" gives "oneil".
     */
    static String cleanName(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "");
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw. The raw text is then kept,
            // with '+' still read as a space.
            return text.replace('+', ' ');
        }
    }

    /**
     * A missing or unknown zone id gives UTC instead of an error.
     */
    static ZoneId zoneOf(String id) {
        try {
            return id == null ? ZoneOffset.UTC : ZoneId.of(id);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    /** The app sends "05 Mar 2014" (or nothing, for workouts started today). */
    static LocalDate postedDate(String text, ZoneId zone) {
        // Tries the app's day-month-year form first, then ISO yyyy-MM-dd. Text that fits neither
        // is treated like no text.
        if (text != null) {
            try {
                return LocalDate.parse(text.trim(), POSTED_DATE);
            } catch (Exception e) {
                try {
                    return LocalDate.parse(text.trim());
                } catch (Exception ignored) {
                    // fall through to today
                }
            }
        }
        return LocalDate.now(zone);
    }

    /**
     * The age is rounded down: 59 s gives "just now", 90 s gives "1 minute ago", 7200 s gives "2
     * hours ago" and six days gives "6 days ago". From seven days on, the footer is the date in
     * the caller's zone.
     */
    static String footer(Req r, Instant time) {
        long seconds = Duration.between(time, Instant.now()).getSeconds();
        if (seconds < 60) return "just now";
        if (seconds < 3600) return ago(seconds / 60, "minute");
        if (seconds < 86400) return ago(seconds / 3600, "hour");
        if (seconds < 7 * 86400) return ago(seconds / 86400, "day");
        // withZone is needed because an Instant has no calendar date until a zone is given.
        return FOOTER_DATE.withZone(r.zone).format(time);
    }

    static String ago(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s") + " ago";
    }

    /**
     * Rounds to two decimals, so 304.98007 gives 304.98. Math.round rounds halves up.
     */
    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Great-circle distance between two points given as [lat, lon, ...] in degrees, on a sphere of
     * radius 6371 km, the Earth's mean radius.
     */
    static double haversineKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /**
     * The first descendant with that local name in any namespace, trimmed, or null when there is
     * none.
     */
    static String childText(Element element, String name) {
        NodeList nodes = element.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * 16 bytes from SecureRandom as 32 lowercase hex characters. Used for API keys and password
     * salts.
     */
    String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * SHA-256 of salt followed by password, as lowercase hex. The same salt and password always
     * give the same text, which is what login compares. The checked exception is wrapped because
     * every Java platform provides SHA-256.
     */
    static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
