// Stand-in for the GPS server that relays commands to the trackers: a small HTTP server on this
// machine that answers the app's actions from a JSON data file of devices. Tests and the start
// run it in-process; a device marked "silent" in the data never answers a command.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves each request by taking the URL path without its leading slash as the action, and the GET
 * query or else the request body as form pairs, then dispatching in answer under the object's
 * lock, which also guards the accessors that tests call. Answers read and change the loaded device
 * JSON in place, so removed warnings and changed settings last for the server's life.
 * SendCommandByAPP stores a command unanswered, and it reaches the device's settings only when
 * GetResponse polls it. Unknown actions and missing or malformed numbers give status 400 with the
 * exception text. start must be called before stop.
 */
public class GpsServer {
    /** Device settings that a command changes once the device answers; others keep their type's name. */
    private static final Map<String, String> SETTING_OF_COMMAND = new HashMap<>();

    static {
        SETTING_OF_COMMAND.put("CENTER", "centerPhone");
        SETTING_OF_COMMAND.put("YSJCENTER", "centerPhone");
        SETTING_OF_COMMAND.put("UPLOAD", "uploadTime");
        SETTING_OF_COMMAND.put("WHITELIST1", "bmd");
        SETTING_OF_COMMAND.put("REMOVE", "remove");
        SETTING_OF_COMMAND.put("SENALM", "senalm");
        SETTING_OF_COMMAND.put("MOVEALM", "movealm");
    }

    private final JSONArray devices;
    private final List<JSONObject> commands = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private HttpServer http;

    public GpsServer(Path dataFile) throws IOException, JSONException {
        devices = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getJSONArray("devices");
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The device with this id, or null; its JSON is the live data the server answers from. */
    public synchronized JSONObject device(int id) {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device.optInt("id") == id) {
                return device;
            }
        }
        return null;
    }

    public synchronized void removeDevice(int id) {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.optJSONObject(i).optInt("id") == id) {
                devices.remove(i);
                return;
            }
        }
    }

    /** The commands sent so far, each {id, deviceId, type, param, answered}. */
    public synchronized List<JSONObject> commands() {
        return new ArrayList<>(commands);
    }

    /** The actions asked for so far, in order. */
    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(1);
        String query = "GET".equals(exchange.getRequestMethod())
                ? exchange.getRequestURI().getRawQuery() : readBody(exchange.getRequestBody());
        String body;
        int code = 200;
        try {
            body = answer(action, parse(query));
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String action, Map<String, String> params) throws JSONException {
        actions.add(action);
        switch (action) {
            case "GetDeviceStatus":
                return deviceStatus(device(intParam(params, "DeviceID")));
            case "GetWarnList":
                return warnList(device(intParam(params, "ID")), intParam(params, "PageNo"), intParam(params, "PageCount"));
            case "ClearExceptionMessageByID":
                return clearWarning(params);
            case "GetWarnLatLng":
                return warnPosition(intParam(params, "ExceptionID"));
            case "GetDeviceSetInfo":
                return deviceSettings(device(intParam(params, "DeviceID")));
            case "SendCommandByAPP":
                return sendCommand(params);
            case "GetResponse":
                return commandResponse(intParam(params, "CommandID"));
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private static String state(int state) throws JSONException {
        return new JSONObject().put("state", state).toString();
    }

    private String deviceStatus(JSONObject device) throws JSONException {
        if (device == null) {
            return state(2002);
        }
        return new JSONObject().put("state", 0)
                .put("status", device.getString("status"))
                .put("warnTxt", device.optString("warnTxt"))
                .put("warnTime", device.optString("warnTime")).toString();
    }

    private String warnList(JSONObject device, int pageNo, int pageCount) throws JSONException {
        if (device == null) {
            return state(2002);
        }
        JSONArray warnings = device.getJSONArray("warnings");
        JSONArray page = new JSONArray();
        for (int i = (pageNo - 1) * pageCount; i < Math.min(warnings.length(), pageNo * pageCount); i++) {
            JSONObject warning = warnings.getJSONObject(i);
            page.put(new JSONObject().put("id", warning.getInt("id"))
                    .put("createDate", warning.getString("createDate"))
                    .put("deviceDate", warning.getString("deviceDate"))
                    .put("name", device.getString("name"))
                    .put("warn", warning.getString("warn"))
                    .put("read", warning.optBoolean("read")));
        }
        return new JSONObject().put("state", 0).put("resSize", warnings.length()).put("arr", page).toString();
    }

    /** TypeID 0 names the user whose devices are searched, any other type the device. */
    private String clearWarning(Map<String, String> params) throws JSONException {
        int id = intParam(params, "ID");
        boolean byUser = intParam(params, "TypeID") == 0;
        int exceptionId = intParam(params, "ExceptionID");
        boolean owner = false;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if ((byUser ? device.optInt("userId") : device.getInt("id")) != id) {
                continue;
            }
            owner = true;
            JSONArray warnings = device.getJSONArray("warnings");
            for (int w = 0; w < warnings.length(); w++) {
                if (warnings.getJSONObject(w).getInt("id") == exceptionId) {
                    warnings.remove(w);
                    return state(0);
                }
            }
        }
        return state(owner ? 1 : 2002);
    }

    private String warnPosition(int exceptionId) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            JSONArray warnings = devices.getJSONObject(i).getJSONArray("warnings");
            for (int w = 0; w < warnings.length(); w++) {
                JSONObject warning = warnings.getJSONObject(w);
                if (warning.getInt("id") == exceptionId) {
                    return new JSONObject().put("state", 0)
                            .put("lat", warning.optString("lat")).put("lng", warning.optString("lng")).toString();
                }
            }
        }
        return state(1);
    }

    private String deviceSettings(JSONObject device) throws JSONException {
        if (device == null) {
            return state(2002);
        }
        return new JSONObject(device.getJSONObject("settings").toString()).put("state", 0).toString();
    }

    /** Answers a new command id, or -1 for a device that the server doesn't know. */
    private String sendCommand(Map<String, String> params) throws JSONException {
        int deviceId = intParam(params, "DeviceID");
        if (device(deviceId) == null) {
            return "-1";
        }
        JSONObject command = new JSONObject().put("id", commands.size() + 1).put("deviceId", deviceId)
                .put("type", params.get("CommandType")).put("param", params.get("Paramter")).put("answered", false);
        commands.add(command);
        return String.valueOf(command.getInt("id"));
    }

    /** The device answers when it is first asked for, unless it is silent; its settings then hold the value. */
    private String commandResponse(int commandId) throws JSONException {
        if (commandId < 1 || commandId > commands.size()) {
            return state(1);
        }
        JSONObject command = commands.get(commandId - 1);
        JSONObject device = device(command.getInt("deviceId"));
        if (device == null) {
            return state(2002);
        }
        if (!command.getBoolean("answered") && !device.optBoolean("silent")) {
            command.put("answered", true);
            String type = command.getString("type");
            String key = SETTING_OF_COMMAND.containsKey(type) ? SETTING_OF_COMMAND.get(type) : type;
            device.getJSONObject("settings").put(key, command.getString("param"));
        }
        return new JSONObject().put("state", 0).put("isResponse", command.getBoolean("answered") ? 1 : 0).toString();
    }

    private static int intParam(Map<String, String> params, String name) {
        return Integer.parseInt(params.get(name));
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }
}
