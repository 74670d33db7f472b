// Stand-in for the app's web backend, used for runs and tests on this machine.
// Catalogue: the fixed playlists and tracks read from catalogue.json, and the searches over them.
package backend;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalogue {
    static final class Track {
        String track, artist, image, ytid;
        int seconds;

        String title() { return artist + " - " + track; }
    }

    static final class Playlist {
        String id, name, cover, pl_type, is_home, is_removed, is_chart, is_editor, is_genre;
        List<Track> tracks;
    }

    private static final class Root { List<Playlist> playlists; }

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern COVER = Pattern.compile("(?:^|/)img/cover/([^/?#]+)\\.png$");

    final List<Playlist> playlists;
    private final Map<String, Track> tracks = new LinkedHashMap<>(); // distinct by ytid, catalogue order
    private final Set<String> coverSlugs = new HashSet<>();

    private Catalogue(List<Playlist> playlists) {
        this.playlists = playlists;
        for (Playlist p : playlists) {
            addSlug(p.cover);
            for (Track t : p.tracks) {
                tracks.putIfAbsent(t.ytid, t);
                addSlug(t.image);
            }
        }
    }

    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("/backend/catalogue.json")) {
            if (in == null) throw new IllegalStateException("/backend/catalogue.json is not on the classpath");
            Root root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Root.class);
            return new Catalogue(root.playlists);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void addSlug(String url) {
        Matcher m = COVER.matcher(url == null ? "" : url);
        if (m.find()) coverSlugs.add(m.group(1));
    }

    boolean hasCover(String slug) { return coverSlugs.contains(slug); }

    Track track(String ytid) { return ytid == null ? null : tracks.get(ytid); }

    Playlist playlist(String id) {
        for (Playlist p : playlists) if (p.id.equals(id)) return p;
        return null;
    }

    /** Lower-cased runs of letters and digits. */
    static Set<String> words(String s) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = WORD.matcher(s.toLowerCase(Locale.ROOT));
        while (m.find()) out.add(m.group());
        return out;
    }

    private static Set<String> words(Track t) { return words(t.artist + " " + t.track); }

    /** Tracks whose artist and title words include every query word; an empty query matches nothing. */
    List<Track> search(String query) {
        Set<String> wanted = words(query);
        List<Track> out = new ArrayList<>();
        if (wanted.isEmpty()) return out;
        for (Track t : tracks.values()) if (words(t).containsAll(wanted)) out.add(t);
        return out;
    }

    /** The track sharing the most words with the query (first one wins ties), or null if none shares any. */
    Track bestMatch(String query) {
        Set<String> wanted = words(query);
        Track best = null;
        long bestCount = 0;
        for (Track t : tracks.values()) {
            Set<String> have = words(t);
            long count = wanted.stream().filter(have::contains).count();
            if (count > bestCount) {
                best = t;
                bestCount = count;
            }
        }
        return best;
    }

    /** Up to 10 distinct lower-case "artist track" texts containing the lower-cased prefix. */
    List<String> suggest(String q) {
        String needle = q.toLowerCase(Locale.ROOT);
        Set<String> out = new LinkedHashSet<>();
        if (needle.isBlank()) return List.of();
        for (Track t : tracks.values()) {
            String text = (t.artist + " " + t.track).toLowerCase(Locale.ROOT);
            if (text.contains(needle)) out.add(text);
            if (out.size() == 10) break;
        }
        return new ArrayList<>(out);
    }
}
