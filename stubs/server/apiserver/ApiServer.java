/*
 * Stand-in for the app's web API server, which can't be had here. It serves the calls the app
 * makes (see ../shared/GUIDE.md, "The server's API"), keeps its accounts, sessions, polls and
 * ballots in memory and works every answer out from what it was sent. It binds to 127.0.0.1 only.
 * Every answer is HTTP 200 with "success"; a refusal carries an "error" text.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static class Refused extends RuntimeException {
        Refused(String error) {
            super(error);
        }
    }

    static class Poll {
        String id, creator, title, organisation, color, type, votingType, code;
        long startTime, endTime;
        boolean controlled;
        List<String> candidates = new ArrayList<>(), voters = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        List<List<String>> ballots = new ArrayList<>();
        Set<String> voted = new HashSet<>();

        boolean weighted() {
            return "weighted".equals(votingType);
        }
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Poll> polls = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** Starts a server on the given port of 127.0.0.1; 0 picks a free one. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every account, session and poll. */
    public synchronized void reset() {
        passwords.clear();
        sessions.clear();
        polls.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(5),
                    body, exchange.getRequestHeaders().getFirst("x-auth"));
            answer.put("success", true);
        } catch (Refused refused) {
            answer = refusal(refused.getMessage());
        } catch (JSONException e) {
            answer = refusal("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject refusal(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String method, String path, JSONObject body, String token) throws JSONException {
        boolean post = "POST".equals(method);
        switch (path) {
            case "auth/signup":
                return signUp(body.getString("email"), body.getString("password"));
            case "auth/login":
                return logIn(body.getString("email"), body.getString("password"));
            case "auth/verify/token":
                if (!sessions.containsKey(body.optString("token"))) throw new Refused("Invalid token");
                return new JSONObject();
        }
        String email = sessions.get(token);
        if (token == null || email == null) throw new Refused("Please log in");
        long now = System.currentTimeMillis();
        switch (path) {
            case "auth/verify/password":
                if (!passwords.get(email).equals(body.optString("password"))) throw new Refused("Wrong password");
                return new JSONObject();
            case "auth/logout":
                sessions.remove(token);
                return new JSONObject();
            case "dashboard":
                return new JSONObject().put("data", new JSONObject()
                        .put("active", cards(email, "active", now))
                        .put("personal", cards(email, "personal", now))
                        .put("past", cards(email, "past", now)));
            case "poll/public/all":
            case "poll/personal/all":
            case "poll/past/all":
                return new JSONObject().put("polls", cards(email, path.split("/")[1], now));
            case "poll/new":
                return newPoll(email, body);
        }
        String[] parts = path.split("/");
        if (!"poll".equals(parts[0]) || parts.length < 2) throw new Refused("Unknown call");
        Poll poll = polls.get(parts[parts.length - 1]);
        if (poll == null) throw new Refused("No such poll");
        String call = parts.length == 2 ? "" : path.substring(5, path.lastIndexOf('/'));
        switch (call) {
            case "":
                return ballotPaper(poll, email);
            case "vote":
                return vote(poll, email, body, now);
            case "result":
                return result(poll, email, now);
        }
        if (!poll.creator.equals(email)) throw new Refused("You are not the creator of this poll");
        switch (call) {
            case "about":
                return about(poll, now);
            case "count":
                return new JSONObject().put("voteCount", poll.ballots.size());
            case "time":
                if (post) changeTime(poll, body.getJSONObject("timespan"), now);
                return new JSONObject().put("timespan", timespan(poll));
            case "controlled/code":
                if (!poll.controlled) throw new Refused("This poll is not controlled");
                poll.code = String.valueOf(100000 + random.nextInt(900000));
                return new JSONObject().put("code", poll.code);
        }
        throw new Refused("Unknown call");
    }

    private JSONObject signUp(String email, String password) {
        if (email.trim().isEmpty() || password.isEmpty()) throw new Refused("Enter your e-mail and password");
        if (passwords.containsKey(email)) throw new Refused("This e-mail is already taken");
        passwords.put(email, password);
        return new JSONObject();
    }

    private JSONObject logIn(String email, String password) throws JSONException {
        if (!password.equals(passwords.get(email))) throw new Refused("Wrong e-mail or password");
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        sessions.put(token.toString(), email);
        return new JSONObject().put("token", token.toString());
    }

    private boolean mayVote(Poll poll, String email) {
        return "public".equals(poll.type) || poll.voters.contains(email);
    }

    /** Refuses a ballot to one who may not vote in the poll or has voted already. */
    private void checkBallot(Poll poll, String email) {
        if (!mayVote(poll, email)) throw new Refused("You may not vote in this poll");
        if (poll.voted.contains(email)) throw new Refused("You have already voted");
    }

    private JSONObject timespan(Poll poll) throws JSONException {
        return new JSONObject().put("startTime", poll.startTime).put("endTime", poll.endTime);
    }

    /** The cards of one list: "active", "personal", "public" (not ended) or "past" (ended). */
    private JSONArray cards(String email, String list, long now) throws JSONException {
        JSONArray cards = new JSONArray();
        for (Poll poll : polls.values()) {
            boolean ended = now > poll.endTime, mine = poll.creator.equals(email);
            boolean shown = "active".equals(list) ? !ended && mayVote(poll, email)
                    : "personal".equals(list) ? !ended && mine
                    : "public".equals(list) ? !ended && "public".equals(poll.type)
                    : ended && (mine || mayVote(poll, email));
            if (!shown) continue;
            JSONObject card = new JSONObject().put("id", poll.id).put("title", poll.title)
                    .put("organisation", poll.organisation).put("color", poll.color)
                    .put("controlled", poll.controlled).put("timespan", timespan(poll));
            if ("past".equals(list)) card.put("owner", mine ? "yes" : "no");
            cards.put(card);
        }
        return cards;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private JSONObject newPoll(String email, JSONObject body) throws JSONException {
        Poll poll = new Poll();
        poll.id = String.valueOf(++lastId);
        poll.creator = email;
        poll.title = body.getString("title");
        poll.organisation = body.getString("organisation");
        poll.color = body.getString("color");
        poll.startTime = body.getJSONObject("timespan").getLong("startTime");
        poll.endTime = body.getJSONObject("timespan").getLong("endTime");
        poll.type = body.getString("type");
        poll.candidates = strings(body.getJSONArray("candidates"));
        poll.votingType = body.getString("votingType");
        poll.controlled = body.optBoolean("controlled");
        if ("private".equals(poll.type)) poll.voters = strings(body.getJSONArray("voters"));
        if (poll.weighted()) {
            JSONArray weights = body.getJSONArray("weights");
            Integer[] byVote = new Integer[weights.length()];
            for (int i = 0; i < weights.length(); i++) {
                JSONObject weight = weights.getJSONObject(i);
                byVote[weight.getInt("vote") - 1] = weight.getInt("weight");
            }
            poll.weights = new ArrayList<>(List.of(byVote));
        }
        polls.put(poll.id, poll);
        return new JSONObject().put("id", poll.id);
    }

    private JSONObject ballotPaper(Poll poll, String email) throws JSONException {
        checkBallot(poll, email);
        JSONObject data = new JSONObject().put("candidates", new JSONArray(poll.candidates))
                .put("votingType", poll.votingType).put("type", poll.type);
        if (!"public".equals(poll.type)) data.put("creatorEmail", poll.creator);
        if (poll.weighted()) data.put("weights", new JSONArray(poll.weights));
        return new JSONObject().put("data", data);
    }

    private JSONObject about(Poll poll, long now) throws JSONException {
        JSONObject data = new JSONObject().put("candidates", new JSONArray(poll.candidates))
                .put("voteCount", poll.ballots.size())
                .put("status", now < poll.startTime ? "inactive" : now <= poll.endTime ? "active" : "past")
                .put("votingType", poll.votingType).put("type", poll.type);
        if ("private".equals(poll.type)) data.put("voters", new JSONArray(poll.voters));
        if (poll.weighted()) data.put("weights", new JSONArray(poll.weights));
        return new JSONObject().put("data", data);
    }

    private void changeTime(Poll poll, JSONObject timespan, long now) throws JSONException {
        if (now > poll.endTime) throw new Refused("The poll is over");
        long start = timespan.getLong("startTime"), end = timespan.getLong("endTime");
        if (end <= start) throw new Refused("The end must be after the start");
        poll.startTime = start;
        poll.endTime = end;
    }

    private JSONObject vote(Poll poll, String email, JSONObject body, long now) throws JSONException {
        if (now < poll.startTime || now > poll.endTime) throw new Refused("The poll is not open");
        checkBallot(poll, email);
        List<String> votes = strings(body.optJSONArray("votes"));
        if (votes.isEmpty()) throw new Refused("Choose a candidate");
        if (votes.size() > (poll.weighted() ? poll.weights.size() : 1)) throw new Refused("Too many candidates chosen");
        if (!poll.candidates.containsAll(votes)) throw new Refused("Unknown candidate");
        if (new HashSet<>(votes).size() < votes.size()) throw new Refused("A candidate is chosen twice");
        if (poll.controlled && (poll.code == null || !poll.code.equals(body.optString("code")))) {
            throw new Refused("Wrong booth code");
        }
        poll.ballots.add(votes);
        poll.voted.add(email);
        return new JSONObject();
    }

    private JSONObject result(Poll poll, String email, long now) throws JSONException {
        if (!poll.creator.equals(email) && !mayVote(poll, email)) throw new Refused("You may not see this result");
        if (now <= poll.endTime) throw new Refused("The poll has not ended yet");
        int ranks = poll.weighted() ? poll.weights.size() : 1;
        JSONObject details = new JSONObject();
        for (String name : poll.candidates) {
            JSONObject detail = new JSONObject().put("totalScore", 0).put("totalVotes", 0);
            for (int k = 1; k <= ranks; k++) detail.put(String.valueOf(k), 0);
            details.put(name, detail);
        }
        for (List<String> ballot : poll.ballots) {
            for (int k = 0; k < ballot.size(); k++) {
                JSONObject detail = details.getJSONObject(ballot.get(k));
                detail.put(String.valueOf(k + 1), detail.getInt(String.valueOf(k + 1)) + 1);
                detail.put("totalVotes", detail.getInt("totalVotes") + 1);
                detail.put("totalScore", detail.getInt("totalScore") + (poll.weighted() ? poll.weights.get(k) : 1));
            }
        }
        int top = 0;
        for (String name : poll.candidates) top = Math.max(top, details.getJSONObject(name).getInt("totalScore"));
        JSONArray winner = new JSONArray();
        for (String name : poll.candidates) {
            if (details.getJSONObject(name).getInt("totalScore") == top) winner.put(name);
        }
        JSONObject data = new JSONObject().put("candidates", new JSONArray(poll.candidates))
                .put("voterDetails", details).put("winner", winner).put("voteCount", poll.ballots.size())
                .put("type", poll.type).put("votingType", poll.votingType);
        if (poll.weighted()) data.put("weights", new JSONArray(poll.weights));
        return new JSONObject().put("data", data);
    }
}
