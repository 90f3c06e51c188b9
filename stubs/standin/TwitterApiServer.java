/*
 * Stand-in for the Twitter API (REST v1.1), which can't be had here: the JDK's HTTP server on the
 * loopback address, serving only the endpoints the app calls, every answer computed from a JSON
 * data file (stubs/twitter-data.json for the README's start, data of their own in the tests):
 *
 *   {"page_size": ids per cursor page, "signed_in": the account's id,
 *    "users": [Twitter user objects], "friends": [ids the account follows],
 *    "followers": [ids following the account],
 *    "tweets": [Twitter tweet objects with "user_id", "in_reply_to_status_id" for a reply and
 *               "retweeted_status" for a retweet]}
 *
 * A user's status is its newest tweet. friendships/create and destroy change "friends".
 * Started from the command line: java standin.TwitterApiServer DATA.json [PORT].
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each request under /1.1/ from the loaded data, one at a time under the server's lock,
 * with Twitter-style error bodies: 404 with code 34 where answer gives null (an unknown path, user
 * or lookup), 400 with code 44 for any RuntimeException, such as a missing or unparsable
 * parameter. Unlike Twitter, it checks no OAuth signature on any request.
 */
public class TwitterApiServer {
    private static final int MAX_LOOKUP = 100;

    private final HttpServer http;
    private final int pageSize;
    private final long signedIn;
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final List<Long> friends = new ArrayList<>();
    private final List<Long> followers = new ArrayList<>();
    /** Newest first. */
    private final List<JsonObject> tweets = new ArrayList<>();

    private TwitterApiServer(String json, int port) throws IOException {
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        pageSize = data.get("page_size").getAsInt();
        signedIn = data.get("signed_in").getAsLong();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("id").getAsLong(), user.getAsJsonObject());
        }
        for (JsonElement id : data.getAsJsonArray("friends")) {
            friends.add(id.getAsLong());
        }
        for (JsonElement id : data.getAsJsonArray("followers")) {
            followers.add(id.getAsLong());
        }
        final Map<JsonObject, Long> times = new HashMap<>();
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        for (JsonElement tweet : data.getAsJsonArray("tweets")) {
            try {
                times.put(tweet.getAsJsonObject(), format.parse(tweet.getAsJsonObject().get("created_at").getAsString()).getTime());
            } catch (ParseException e) {
                throw new IllegalArgumentException("created_at of tweet " + tweet, e);
            }
            tweets.add(tweet.getAsJsonObject());
        }
        tweets.sort((a, b) -> Long.compare(times.get(b), times.get(a)));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/1.1/", this::handle);
        http.start();
    }

    /** Serves the data on a port of the loopback address; port 0 takes a free one. */
    public static TwitterApiServer start(String json, int port) throws IOException {
        return new TwitterApiServer(json, port);
    }

    /** The base URL for TwitterApiClient's setting twitter.api.url. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        TwitterApiServer server = start(json, args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Twitter API stand-in on " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer = answer(exchange.getRequestURI().getPath(), params);
            }
            if (answer == null) {
                status = 404;
                answer = error(34, "Sorry, that page does not exist.");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(44, "Bad request: " + e);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for a path, or null where there is none. */
    private JsonElement answer(String path, Map<String, String> params) {
        switch (path) {
            case "/1.1/friends/ids.json":
                return page(friends, Long.parseLong(params.get("cursor")));
            case "/1.1/followers/ids.json":
                return page(followers, Long.parseLong(params.get("cursor")));
            case "/1.1/users/lookup.json":
                // Only user_id is read; Twitter's screen_name form of lookup gets a 400 here,
                // since the missing user_id fails in lookup.
                return lookup(params.get("user_id"));
            case "/1.1/users/show.json":
                return user(Long.parseLong(params.get("user_id")));
            case "/1.1/account/verify_credentials.json":
                return user(signedIn);
            case "/1.1/friendships/create.json":
            case "/1.1/friendships/destroy.json": {
                Long id = Long.parseLong(params.get("user_id"));
                JsonObject user = user(id);
                friends.remove(id);
                if (user != null && path.contains("create")) {
                    friends.add(id);
                }
                return user;
            }
            case "/1.1/search/tweets.json":
                return search(params);
            default:
                return null;
        }
    }

    /** A cursor page of ids: cursor -1 is the first page, next_cursor 0 marks the last. */
    private JsonObject page(List<Long> ids, long cursor) {
        // Cursors are plain offsets into the list, where Twitter's are opaque values, so only -1
        // or a returned next_cursor should be passed; with page_size 2 and five ids, -1 gives ids
        // 0 and 1 with next 2, then 2 gives next 4, and 4 gives the last id with next 0.
        int start = cursor == -1 ? 0 : (int) Math.min(Math.max(cursor, 0), ids.size());
        int end = Math.min(start + pageSize, ids.size());
        JsonArray page = new JsonArray();
        for (Long id : ids.subList(start, end)) {
            page.add(id);
        }
        JsonObject answer = new JsonObject();
        answer.add("ids", page);
        long next = end < ids.size() ? end : 0;
        answer.addProperty("next_cursor", next);
        answer.addProperty("next_cursor_str", "" + next);
        return answer;
    }

    /** The users found; where none is, null (404), as Twitter answers. */
    private JsonArray lookup(String userIds) {
        JsonArray answer = new JsonArray();
        if (userIds.isEmpty()) {
            return null;
        }
        String[] ids = userIds.split(",");
        if (ids.length > MAX_LOOKUP) {
            throw new IllegalArgumentException("more than " + MAX_LOOKUP + " ids");
        }
        for (String id : ids) {
            JsonObject user = user(Long.parseLong(id.trim()));
            if (user != null) {
                answer.add(user);
            }
        }
        return answer.size() > 0 ? answer : null;
    }

    /** The user with its newest tweet as status, or null for an unknown id. */
    private JsonObject user(long id) {
        JsonObject user = users.get(id);
        if (user == null) {
            return null;
        }
        user = user.deepCopy();
        for (JsonObject tweet : tweets) {
            if (tweet.get("user_id").getAsLong() == id) {
                user.add("status", tweet);
                break;
            }
        }
        return user;
    }

    /**
     * Terms joined by OR (all words of a term in the text, case aside), -filter:retweets,
     * -filter:replies, lang and count; since_id and max_id of 0 are unset.
     */
    private JsonObject search(Map<String, String> params) {
        List<List<String>> terms = new ArrayList<>();
        terms.add(new ArrayList<String>());
        boolean noRetweets = false;
        boolean noReplies = false;
        // Words match as substrings of the lowercased text, so cat matches category, where Twitter
        // matches whole words; only -filter:retweets, -filter:replies and OR act as operators, and
        // others such as from: are matched as plain words.
        for (String word : params.get("q").trim().split("\\s+")) {
            if (word.equals("-filter:retweets")) {
                noRetweets = true;
            } else if (word.equals("-filter:replies")) {
                noReplies = true;
            } else if (word.equals("OR")) {
                terms.add(new ArrayList<String>());
            } else {
                terms.get(terms.size() - 1).add(word.toLowerCase(Locale.ROOT));
            }
        }
        String lang = params.get("lang");
        // The default of 15 is Twitter's, but no cap of 100 is applied to count here.
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 15;
        long sinceId = params.containsKey("since_id") ? Long.parseLong(params.get("since_id")) : 0;
        long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : 0;

        JsonArray statuses = new JsonArray();
        for (JsonObject tweet : tweets) {
            long id = tweet.get("id").getAsLong();
            if (statuses.size() == count
                    || (noRetweets && tweet.has("retweeted_status"))
                    || (noReplies && tweet.has("in_reply_to_status_id") && !tweet.get("in_reply_to_status_id").isJsonNull())
                    || (lang != null && !lang.equals(tweet.get("lang").getAsString()))
                    || (sinceId != 0 && id <= sinceId)
                    || (maxId != 0 && id > maxId)
                    || !matches(terms, tweet.get("text").getAsString().toLowerCase(Locale.ROOT))) {
                continue;
            }
            JsonObject found = tweet.deepCopy();
            found.add("user", users.get(tweet.get("user_id").getAsLong()));
            statuses.add(found);
        }
        JsonObject answer = new JsonObject();
        answer.add("statuses", statuses);
        return answer;
    }

    private static boolean matches(List<List<String>> terms, String text) {
        for (List<String> term : terms) {
            boolean all = !term.isEmpty();
            for (String word : term) {
                all &= text.contains(word);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return answer;
    }
}
