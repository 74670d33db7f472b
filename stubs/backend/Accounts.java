// Stand-in for the app's web backend, used for runs and tests on this machine.
// Accounts: users, sessions, password resets and each user's playlists, favourites and history,
// all kept in memory, with the POST endpoints that work on them.
package backend;

import static backend.BackendServer.arg;
import static backend.BackendServer.json;
import static backend.BackendServer.obj;
import static backend.BackendServer.text;

import backend.BackendServer.HttpError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

final class Accounts {
    /** A track as users store it; two entries are the same track when name and artist match. */
    record Entry(String track, String artist, String image) {
        boolean same(Entry o) { return track.equals(o.track) && artist.equals(o.artist); }

        Map<String, Object> toJson() { return obj("track_name", track, "artist_name", artist, "image", image); }
    }

    private static final class User {
        final String id, username;
        String hash;
        final List<Entry> favourites = new ArrayList<>(), history = new ArrayList<>();

        User(String id, String username, String hash) {
            this.id = id;
            this.username = username;
            this.hash = hash;
        }
    }

    private static final class UserPlaylist {
        final String id, name;
        final User owner;
        final List<Entry> tracks = new ArrayList<>();

        UserPlaylist(String id, String name, User owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        String cover() { return tracks.isEmpty() ? "" : tracks.get(0).image; }
    }

    private static final class Reset {
        final String token;
        boolean verified;

        Reset(String token) { this.token = token; }
    }

    private final Catalogue catalogue;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>(); // by normalised email
    private final Map<String, User> sessions = new HashMap<>(); // by session token
    private final Map<String, Reset> resets = new HashMap<>(); // by normalised email
    private final Map<String, UserPlaylist> playlists = new LinkedHashMap<>(); // by id, creation order
    private int nextUserId = 1, nextPlaylistId = 1001;

    Accounts(Catalogue catalogue) { this.catalogue = catalogue; }

    /** Handles one POST request; synchronized because the state here is shared by all request threads. */
    synchronized void handle(HttpExchange ex, String path, Map<String, String> f) throws IOException {
        switch (path) {
            case "/login/includes/process_login.php" -> login(ex, f);
            case "/login/includes/logout.php" -> {
                if (sessions.remove(sessionToken(ex)) == null) throw new HttpError(401, "Not logged in");
                text(ex, 200, "OK");
            }
            case "/login/includes/reset_passwd.php" -> resetPassword(ex, f);
            case "/login/includes/verify_reset.php" -> {
                Reset r = resets.get(email(f));
                if (r == null || !r.token.equals(arg(f, "p").trim())) throw new HttpError(403, "Invalid reset link");
                r.verified = true;
                text(ex, 200, "OK");
            }
            case "/php/i_plist.php" -> playlistApi(ex, f);
            default -> throw new HttpError(404, "Not found");
        }
    }

    private void login(HttpExchange ex, Map<String, String> f) throws IOException {
        String email = email(f), hash = arg(f, "p").trim();
        User user = users.get(email);
        if (user == null && arg(f, "override").equals("1")) {
            if (!email.contains("@") || hash.isEmpty()) throw new HttpError(400, "Email and password are required");
            String name = arg(f, "username").trim();
            if (name.isEmpty()) name = arg(f, "email").trim().split("@")[0];
            user = new User(String.valueOf(nextUserId++), name, hash);
            users.put(email, user);
        }
        if (user == null || !user.hash.equalsIgnoreCase(hash)) throw new HttpError(401, "Wrong email or password");
        String token = newToken();
        sessions.put(token, user);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + token + "; Path=/");
        json(ex, obj("id", user.id, "username", user.username));
    }

    private void resetPassword(HttpExchange ex, Map<String, String> f) throws IOException {
        String email = email(f), hash = arg(f, "p").trim();
        if (hash.isEmpty()) {
            if (!users.containsKey(email)) throw new HttpError(404, "Unknown email");
            Reset r = new Reset(newToken());
            resets.put(email, r);
            System.out.println("Password reset link for " + email + ": https://tuneharbor.example/?mrp=1&e="
                    + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&p=" + r.token);
        } else {
            Reset r = resets.get(email);
            if (r == null || !r.verified) throw new HttpError(403, "No verified reset for this email");
            users.get(email).hash = hash;
            resets.remove(email);
        }
        text(ex, 200, "OK");
    }

    private void playlistApi(HttpExchange ex, Map<String, String> f) throws IOException {
        String type = arg(f, "type");
        if (type.equals("1")) {
            List<Object> feed = new ArrayList<>();
            for (Catalogue.Playlist p : catalogue.playlists)
                feed.add(obj("id", p.id, "name", p.name, "cover", p.cover, "pl_type", p.pl_type, "is_home", p.is_home,
                        "is_removed", p.is_removed, "is_chart", p.is_chart, "is_editor", p.is_editor, "is_genre", p.is_genre));
            json(ex, feed);
            return;
        }
        if (type.equals("5")) {
            playlistData(ex, arg(f, "plid").trim());
            return;
        }
        if (!List.of("2", "3", "4", "6", "7", "8", "9", "10", "11", "12").contains(type))
            throw new HttpError(400, "Unknown type");
        User u = sessions.get(sessionToken(ex));
        if (u == null) throw new HttpError(401, "Not logged in");
        switch (type) {
            case "2" -> {
                List<Object> out = new ArrayList<>();
                for (UserPlaylist p : playlists.values())
                    if (p.owner == u) out.add(obj("id", p.id, "name", p.name, "cover", p.cover()));
                json(ex, out);
            }
            case "3" -> json(ex, u.favourites.stream().map(Entry::toJson).toList());
            case "4" -> json(ex, u.history.stream().map(Entry::toJson).toList());
            case "6" -> text(ex, 200, create(u, arg(f, "plist_name"), List.of(entry(f))).id);
            case "7" -> text(ex, 200, create(u, arg(f, "plName"), parseTracks(arg(f, "plTracks"))).id);
            case "8" -> {
                owned(u, arg(f, "plId")).tracks.add(entry(f));
                text(ex, 200, "OK");
            }
            case "9" -> {
                owned(u, arg(f, "plId")).tracks.addAll(parseTracks(arg(f, "plTracks")));
                text(ex, 200, "OK");
            }
            case "10" -> {
                Entry e = entry(f);
                if (u.favourites.stream().noneMatch(e::same)) u.favourites.add(e);
                text(ex, 200, "OK");
            }
            case "11" -> {
                Entry e = new Entry(arg(f, "trackName").trim(), arg(f, "artistName").trim(), "");
                if (!u.favourites.removeIf(e::same)) throw new HttpError(404, "Not a favourite");
                text(ex, 200, "OK");
            }
            default -> { // "12": the same track played again moves to the front instead of appearing twice
                JsonObject t = jsonObject(arg(f, "track"));
                Entry e = entry(str(t, "trackName"), str(t, "artistName"), str(t, "image"));
                u.history.removeIf(e::same);
                u.history.add(0, e);
                text(ex, 200, "OK");
            }
        }
    }

    private void playlistData(HttpExchange ex, String id) throws IOException {
        Catalogue.Playlist p = catalogue.playlist(id);
        if (p != null) {
            boolean radio = p.pl_type.equals("1");
            List<Object> tracks = new ArrayList<>();
            for (Catalogue.Track t : p.tracks)
                tracks.add(radio ? obj("track", t.track, "artist", t.artist, "image", t.image)
                        : obj("track_name", t.track, "artist_name", t.artist, "image", t.image));
            json(ex, List.of(obj("name", p.name, "cover", p.cover, "pl_type", p.pl_type, "tracks", tracks)));
            return;
        }
        UserPlaylist up = playlists.get(id);
        if (up == null) throw new HttpError(404, "No such playlist");
        json(ex, List.of(obj("name", up.name, "cover", up.cover(), "pl_type", "0",
                "tracks", up.tracks.stream().map(Entry::toJson).toList())));
    }

    private UserPlaylist create(User owner, String name, List<Entry> tracks) {
        if (name.isBlank()) throw new HttpError(400, "Playlist name is required");
        UserPlaylist p = new UserPlaylist(String.valueOf(nextPlaylistId++), name.trim(), owner);
        p.tracks.addAll(tracks);
        playlists.put(p.id, p);
        return p;
    }

    private UserPlaylist owned(User u, String id) {
        UserPlaylist p = playlists.get(id.trim());
        if (p == null || p.owner != u) throw new HttpError(404, "No such playlist of yours");
        return p;
    }

    private static Entry entry(Map<String, String> f) {
        return entry(arg(f, "trackName"), arg(f, "artistName"), arg(f, "image"));
    }

    private static Entry entry(String track, String artist, String image) {
        if (track.isBlank()) throw new HttpError(400, "Track name is required");
        return new Entry(track.trim(), artist.trim(), image.trim());
    }

    /** plTracks: a JSON array of {artist_name, track_name, image, ...}; other fields are not kept. */
    private static List<Entry> parseTracks(String json) {
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonArray()) throw new HttpError(400, "plTracks must be a JSON array");
        List<Entry> out = new ArrayList<>();
        for (JsonElement t : el.getAsJsonArray()) {
            JsonObject o = t.isJsonObject() ? t.getAsJsonObject() : new JsonObject();
            out.add(entry(str(o, "track_name"), str(o, "artist_name"), str(o, "image")));
        }
        return out;
    }

    private static JsonObject jsonObject(String json) {
        JsonElement el = JsonParser.parseString(json);
        if (!el.isJsonObject()) throw new HttpError(400, "Expected a JSON object");
        return el.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String email(Map<String, String> f) { return arg(f, "email").trim().toLowerCase(Locale.ROOT); }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** The sid value from the Cookie header(s), or null. */
    private static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";"))
                if (part.trim().startsWith("sid=")) return part.trim().substring(4);
        return null;
    }
}
