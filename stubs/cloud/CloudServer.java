package cloud;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the web service that mServiceBlackBox posts to (its BASE_URL, https://cloud.tpms.example):
 * a plain HTTP server on 127.0.0.1 that takes the same form posts, keeps what it receives and answers the JSON
 * fields mServiceBlackBox parses. The app uses it when started with -Dcloud.url=http://127.0.0.1:PORT.
 * By hand (org.json comes from android-all): mvn -o -q compile; java -cp target/classes:$(mvn -o -q
 * dependency:build-classpath -Dmdep.outputFile=/dev/stdout) cloud.CloudServer [port, default 8080]
 */
public class CloudServer {
    public static class Inspection {
        public final Map<String, String> fields;
        public final List<Map<String, String>> tyres;
        public final byte[] picture;

        Inspection(Map<String, String> fields, List<Map<String, String>> tyres, byte[] picture) {
            this.fields = fields;
            this.tyres = tyres;
            this.picture = picture;
        }
    }

    private HttpServer server;
    private final Map<String, Map<String, String>> drivers = new LinkedHashMap<String, Map<String, String>>();
    private final List<Map<String, String>> measurements = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> designs = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> links = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> vehicleTypes = new ArrayList<Map<String, String>>();
    private final List<Inspection> inspections = new ArrayList<Inspection>();
    private final Map<String, Integer> receiverIds = new LinkedHashMap<String, Integer>();
    private final Map<String, String> receiverFirmware = new LinkedHashMap<String, String>();
    private final Map<String, Integer> answered = new HashMap<String, Integer>();
    private int firmwareVersion, firmwareVersionTK2;
    private String firmware, firmwareTK2, appVersion;
    private boolean refuseMeasurements;

    /** Returns the bound port (useful with 0). */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("cloud.url=http://127.0.0.1:" + port);
    }

    public synchronized void setFirmware(int version, String hex) { firmwareVersion = version; firmware = hex; }
    public synchronized void setFirmwareTK2(int version, String hex) { firmwareVersionTK2 = version; firmwareTK2 = hex; }
    public synchronized void setAppVersion(String version) { appVersion = version; }
    /** While on, posted readings are refused (result "refused") and not kept, as by a server under maintenance. */
    public synchronized void setRefuseMeasurements(boolean refuse) { refuseMeasurements = refuse; }

    public synchronized List<Map<String, String>> getDrivers() { return new ArrayList<Map<String, String>>(drivers.values()); }
    public synchronized List<Map<String, String>> getMeasurements() { return new ArrayList<Map<String, String>>(measurements); }
    public synchronized List<Map<String, String>> getDesigns() { return new ArrayList<Map<String, String>>(designs); }
    public synchronized List<Map<String, String>> getLinks() { return new ArrayList<Map<String, String>>(links); }
    public synchronized List<Map<String, String>> getVehicleTypes() { return new ArrayList<Map<String, String>>(vehicleTypes); }
    public synchronized List<Inspection> getInspections() { return new ArrayList<Inspection>(inspections); }
    public synchronized Map<String, Integer> getReceiverIds() { return new HashMap<String, Integer>(receiverIds); }
    public synchronized Map<String, String> getReceiverFirmware() { return new HashMap<String, String>(receiverFirmware); }
    /** How many requests to this path have been answered. */
    public synchronized int answered(String path) { return answered.containsKey(path) ? answered.get(path) : 0; }

    private void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "ISO-8859-1";
        Map<String, List<String>> form = parseForm(readAll(ex.getRequestBody()), charset);
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        int status = 200;
        try {
            a.put("error", "");
            if (!answer(ex.getRequestURI().getPath(), form, a)) status = 404;
        } catch (RuntimeException | JSONException e) {
            a.put("result", "error");
            a.put("error", String.valueOf(e));
        }
        byte[] out = new JSONObject(a).toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized boolean answer(String path, Map<String, List<String>> form, Map<String, Object> a) throws JSONException, IOException {
        answered.put(path, answered(path) + 1);
        switch (path) {
            case "/v1/apiDriver": {
                Map<String, String> d = single(form);
                d.put("Name", URLDecoder.decode(d.get("Name"), "UTF-8"));
                Map<String, String> old = drivers.get(d.get("BlueToothMac"));
                d.put("DriverId", old != null ? old.get("DriverId") : Integer.toString(drivers.size() + 1));
                drivers.put(d.get("BlueToothMac"), d);
                a.put("DriverId", d.get("DriverId"));
                break;
            }
            case "/v1/apiNew": {
                if (refuseMeasurements) {
                    a.put("result", "refused");
                    break;
                }
                Map<String, String> macs = new HashMap<String, String>();
                List<Map<String, String>> ids = rows(form, "id", "macAddress");
                for (Map<String, String> m : ids) macs.put(m.get("id"), m.get("macAddress"));
                for (Map<String, String> m : rows(form, "date", "pressure", "alarm", "temperature", "position", "idmac", "lat", "lon", "alt", "voltage")) {
                    m.put("mac", macs.get(m.get("idmac")));
                    m.put("driverId", first(form, "driverId"));
                    m.put("pDim", first(form, "pDim"));
                    measurements.add(m);
                }
                a.put("result", "ok");
                break;
            }
            case "/v1/apiNewDesign":
                designs.addAll(rows(form, "Axle_num", "Axle_type", "Min_pressure", "Max_pressure", "Max_temperature", "Mac_receiver", "date"));
                a.put("result", "ok");
                break;
            case "/v1/apiLink":
                links.addAll(rows(form, "date", "truckMac", "trailer1Mac", "trailer2Mac", "trailer3Mac"));
                vehicleTypes.addAll(rows(form, "dateVehicle", "macVehicle", "typeVehicle"));
                a.put("result", "ok");
                break;
            case "/DataHandler":
                for (Map<String, String> m : rows(form, "inspectionTires", "date", "odometer", "design", "creator", "picture", "mac")) {
                    JSONObject t = new JSONObject(m.remove("inspectionTires"));
                    List<Map<String, String>> tyres = new ArrayList<Map<String, String>>();
                    JSONArray num = t.getJSONArray("num");
                    for (int i = 0; i < num.length(); i++) {
                        Map<String, String> tyre = new LinkedHashMap<String, String>();
                        for (String k : new String[]{"num", "pressure", "id", "brand", "model", "size", "treadDepth"})
                            tyre.put(k, t.getJSONArray(k).isNull(i) ? null : t.getJSONArray(k).get(i).toString());
                        tyres.add(tyre);
                    }
                    String pic = m.remove("picture");
                    inspections.add(new Inspection(m, tyres, pic.equals("null") ? null : Base64.getMimeDecoder().decode(pic)));
                }
                a.put("result", "ok");
                break;
            case "/sync/checkHW":
            case "/sync/checkHWTK2":
            case "/sync/getHW":
            case "/sync/getHWTK2": {
                boolean tk2 = path.endsWith("TK2");
                String hex = tk2 ? firmwareTK2 : firmware;
                a.put("result", hex != null ? "ok" : "no firmware");
                if (hex == null) break;
                int version = tk2 ? firmwareVersionTK2 : firmwareVersion;
                a.put("version", path.startsWith("/sync/check") ? (Object) version : Integer.toString(version));
                if (path.startsWith("/sync/get")) a.put("firmware", hex);
                break;
            }
            case "/sync/getReceiverId": {
                String mac = first(form, "mac");
                if (!receiverIds.containsKey(mac)) receiverIds.put(mac, receiverIds.size() + 1);
                a.put("result", "ok");
                a.put("id", Integer.toString(receiverIds.get(mac)));
                break;
            }
            case "/sync/getLastAppVer":
                a.put("result", appVersion != null ? "ok" : "no version");
                if (appVersion != null) a.put("version", appVersion);
                break;
            case "/sync/updateFW":
                receiverFirmware.put(first(form, "mac"), first(form, "fw"));
                a.put("result", "ok");
                break;
            default:
                a.put("result", "error");
                a.put("error", "unknown path " + path);
                return false;
        }
        return true;
    }

    /** The i-th values of the arrays name[] as one row per index, keyed without the brackets. */
    private static List<Map<String, String>> rows(Map<String, List<String>> form, String... names) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        List<String> firstColumn = form.get(names[0] + "[]");
        for (int i = 0; firstColumn != null && i < firstColumn.size(); i++) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            for (String n : names) row.put(n, form.get(n + "[]").get(i));
            rows.add(row);
        }
        return rows;
    }

    private static Map<String, String> single(Map<String, List<String>> form) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> e : form.entrySet()) m.put(e.getKey(), e.getValue().get(0));
        return m;
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> v = form.get(name);
        return v == null ? null : v.get(0);
    }

    private static Map<String, List<String>> parseForm(String body, String charset) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<String, List<String>>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            if (!form.containsKey(name)) form.put(name, new ArrayList<String>());
            form.get(name).add(value);
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("ISO-8859-1");
    }
}
