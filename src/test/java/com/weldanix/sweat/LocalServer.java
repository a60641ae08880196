package com.weldanix.sweat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The tests' side of the local Parse server (stubs/parse-server): clears it, makes rows with the
 * master key, reads them back, and waits for the app's callbacks on the main looper.
 */
final class LocalServer {

    static final String URL = "http://localhost:1337/parse";
    private static final String[] CLASSES = {"_User", "_Session", "_Installation", "Workout", "Comment", "Follow"};

    private LocalServer() {
    }

    static void reset() throws Exception {
        for (String className : CLASSES) {
            request("DELETE", "/purge/" + className, null);
        }
        takePushes();
    }

    /** Makes a user readable by all, as the app's sign-up does; returns objectId and sessionToken. */
    static JSONObject createUser(String userID, String password, String displayName) throws Exception {
        JSONObject user = new JSONObject()
                .put("username", userID + "@example.com").put("email", userID + "@example.com")
                .put("password", password).put("userID", userID)
                .put("userDisplayName", displayName).put("userDisplayNameLowercase", displayName.toLowerCase())
                .put("userBio", "Bio of " + displayName).put("userLocation", "Town of " + displayName)
                .put("followerCount", 0).put("followingCount", 0).put("isFake", 0)
                .put("userFollowingList", new JSONArray());
        JSONObject created = request("POST", "/users", user);
        String id = created.getString("objectId");
        request("PUT", "/users/" + id, new JSONObject().put("ACL", new JSONObject()
                .put("*", new JSONObject().put("read", true))
                .put(id, new JSONObject().put("read", true).put("write", true))));
        return created;
    }

    /** A public workout with no media, location or tags, uploaded at the given time in seconds. */
    static JSONObject workout(JSONObject owner, String ownerID, String workoutID, String title, long date) throws Exception {
        return new JSONObject().put("workoutID", workoutID).put("workoutTitle", title)
                .put("workoutDescription", title + " text").put("workoutOwnerID", ownerID)
                .put("workoutOwner", pointer("_User", owner.getString("objectId")))
                .put("workoutPrivacy", "0").put("workoutMediaURL", "0").put("workoutLocation", "0")
                .put("workoutDate", String.valueOf(date)).put("workoutUploadDate", String.valueOf(date))
                .put("workoutTaggedFriends", new JSONArray().put("")).put("viewCount", 0).put("commentCount", 0);
    }

    /** A Follow row as the app saves it: pointers to both users and both userIDs. */
    static JSONObject follow(JSONObject from, String fromID, JSONObject to, String toID) throws Exception {
        return create("Follow", new JSONObject().put("from", pointer("_User", from.getString("objectId")))
                .put("to", pointer("_User", to.getString("objectId"))).put("fromUserID", fromID).put("toUserID", toID)
                .put("followSinceDate", "1700000000"));
    }

    /** An installation of the app for that user, with a push token, as a device registers it. */
    static JSONObject installation(String userID) throws Exception {
        return create("_Installation", new JSONObject().put("installationId", java.util.UUID.randomUUID().toString())
                .put("deviceType", "android").put("pushType", "gcm").put("deviceToken", "token-" + userID)
                .put("userID", userID));
    }

    /** The pushes sent since the folder was last read: each its data and the userIDs it went to. */
    static java.util.List<JSONObject> takePushes() throws Exception {
        java.util.List<JSONObject> pushes = new java.util.ArrayList<>();
        java.io.File[] files = new java.io.File("/tmp/sweat-parse/push").listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (java.io.File file : files) {
                pushes.add(new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")));
                file.delete();
            }
        }
        return pushes;
    }

    static JSONObject create(String className, JSONObject fields) throws Exception {
        return request("POST", "/classes/" + className, fields);
    }

    static JSONArray find(String className, JSONObject where) throws Exception {
        return request("GET", "/classes/" + className + "?where="
                + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null).getJSONArray("results");
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Stores a file on the server, as the app's uploads do, and returns its URL. */
    static String uploadFile(String name, byte[] data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/files/" + name).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "sweat-local");
        connection.setRequestProperty("X-Parse-Master-Key", "sweat-local-master");
        connection.setRequestProperty("Content-Type", "image/png");
        connection.setDoOutput(true);
        connection.getOutputStream().write(data);
        java.util.Scanner answer = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return new JSONObject(answer.next()).getString("url");
    }

    static JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "sweat-local");
        connection.setRequestProperty("X-Parse-Master-Key", "sweat-local-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        String answer = text.toString("UTF-8");
        if (status >= 400 && !(method.equals("DELETE") && status == 404)) {
            throw new IllegalStateException(method + " " + path + ": " + status + " " + answer);
        }
        return answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
    }

    /**
     * Runs the main looper, its clock moving on as the real one does, until the condition holds,
     * for at most 20 seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(25);
        }
    }
}
