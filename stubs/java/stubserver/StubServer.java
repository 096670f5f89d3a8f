/*
 * Binds an HttpServer on the loopback address and loads street rows and accounts from CSV files
 * under DATA. Every request then goes through exchange(): /ws/ tries the account methods here
 * before DispatchService, /admin/ tries the actions here before the dispatch actions, and the
 * geocode path searches the street rows. All of this runs inside the server's monitor. getToken
 * creates a session with a new RSA key pair. loginWithName decrypts the credentials with that
 * session's key and binds the user to the token, which userOf resolves for the ride methods.
 * Unknown paths get a 404 in the same envelope, and any exception gets a 500 whose body is the
 * exception text.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the outside servers the app talks to (its web service, MapLink and Google
 * geocoding), on http://127.0.0.1:18765 over in-memory state and the files in stubs/data.
 * POST /ws/<method> with a JSON body answers {"code", "description", "value"}; GET
 * /maps/api/geocode/json answers in Google's shape; POST /admin/<action> lets a run or a test act
 * on the state (the same actions are public Java methods). The ride side is DispatchService.
 * Start: ensureStarted() in tests, main() beside the app.
 */
public class StubServer {

    public static final int PORT = 18765;
    public static final File DATA = new File(System.getProperty("stubserver.data", "stubs/data"));
    private static StubServer started;

    static class User {
        String name, email, password, cellphone, fbId, smsCode, newCellphone, deviceToken;
        boolean confirmed;
    }

    static class Session {
        KeyPair keys;
        User user;
    }

    public final HttpServer http;
    private final Runnable stop;
    public final DispatchService dispatch;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<String[]> streets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int geocodeQuota = -1, geocodeCount;
    private String minVersion = "0", currentVersion = "0";
    private String configHex = "F4003";

    private StubServer(HttpServer http) throws IOException {
        this.http = http;
        this.stop = () -> http.stop(0);
        for (String line : Files.readAllLines(new File(DATA, "streets.csv").toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                streets.add(line.split(";"));
        for (String line : Files.readAllLines(new File(DATA, "users.csv").toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] f = line.split(";");
                createUser(f[0], f[1], f[2], f[3], null, true);
            }
        dispatch = new DispatchService(this);
        http.createContext("/", this::exchange);
        http.start();
    }

    /**
     * Starts the server once per JVM. While another process holds the port it waits for it (up to
     * 120 s), so test runs of several JVMs each get their own server.
     */
    public static synchronized StubServer ensureStarted() {
        // Robolectric loads this class once per sandbox; the one running in this JVM is known by its
        // stopper in the system properties, and a server of another sandbox is stopped first.
        Object running = System.getProperties().get("stubserver.stop");
        if (started != null && running == started.stop)
            return started;
        if (running instanceof Runnable)
            ((Runnable) running).run();
        started = null;
        for (int i = 0; started == null; i++) {
            try {
                started = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0));
                System.getProperties().put("stubserver.stop", started.stop);
            } catch (BindException e) {
                if (i >= 240)
                    throw new IllegalStateException("port " + PORT + " busy", e);
                try { Thread.sleep(500); } catch (InterruptedException ie) { throw new IllegalStateException(ie); }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }

    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/ (data: " + DATA.getAbsolutePath() + ")");
    }

    public static JSONObject answer(int code, String description, Object value) {
        try {
            return new JSONObject().put("code", code).put("description", description == null ? "" : description)
                    .put("value", value == null ? JSONObject.NULL : value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The logged-in user's email on a live session; null when the session is unknown or nobody is logged in. */
    public synchronized String userOf(String sToken) {
        Session s = sToken == null ? null : sessions.get(sToken);
        return s == null || s.user == null ? null : s.user.email;
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            Object res = null;
            if (path.startsWith("/photos/")) {
                synchronized (this) { dispatch.photo(ex); }
                return;
            }
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            synchronized (this) {
                if (path.startsWith("/ws/")) {
                    String method = path.substring(4);
                    res = webService(method, body);
                    if (res == null && dispatch.handles(method))
                        res = dispatch.handle(method, body);
                } else if (path.startsWith("/admin/")) {
                    res = admin(path.substring(7), body);
                    if (res == null)
                        res = dispatch.admin(path.substring(7), body);
                } else if (path.equals("/maps/api/geocode/json")) {
                    res = googleGeocode(query(ex.getRequestURI().getRawQuery()));
                }
            }
            if (res == null) {
                status = 404;
                res = answer(404, "Não encontrado: " + path, null);
            }
            out = res.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    // ---- web service: sessions and accounts ----

    private JSONObject webService(String method, JSONObject body) throws Exception {
        Session session = sessions.get(body.optString("sToken"));
        User user = session == null ? null : session.user;
        User byEmail = users.get(body.optString("sEmail").toLowerCase());
        switch (method) {
            case "getToken": {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
                gen.initialize(2048);
                Session s = new Session();
                s.keys = gen.generateKeyPair();
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, s);
                return answer(1, "Sessão criada.", token + "|" + Base64.getEncoder().encodeToString(s.keys.getPublic().getEncoded()));
            }
            case "loginWithName":
                return login(session, body);
            case "logoutSessionPost":
                if (user == null)
                    return answer(-1, "Sessão expirada.", null);
                session.user = null;
                return answer(1, "Logout realizado.", null);
            case "newUserPost": {
                String email = body.optString("Email").toLowerCase();
                if (body.optString("Name").isEmpty() || email.isEmpty() || body.optString("Cellphone").isEmpty()
                        || (body.optString("Password").isEmpty() && body.optString("FacebookID").isEmpty()))
                    return answer(6, "Dados incompletos.", null);
                if (users.containsKey(email))
                    return answer(5, "E-mail já cadastrado.", null);
                createUser(body.getString("Name"), email, body.optString("Password", null), body.getString("Cellphone"),
                        body.optString("FacebookID", null), false);
                return answer(1, "Conta criada. Confirme pelo código enviado por SMS.", null);
            }
            case "accountValidatePost":
                if (byEmail == null)
                    return answer(0, "Usuário não encontrado.", null);
                if (byEmail.confirmed)
                    return answer(3, "Conta já validada.", null);
                if (!body.optString("sCode").equals(byEmail.smsCode))
                    return answer(5, "Código inválido.", null);
                byEmail.confirmed = true;
                byEmail.smsCode = null;
                return answer(1, "Conta validada.", null);
            case "getNewAccessCode":
                if (byEmail == null)
                    return answer(0, "Usuário não encontrado.", null);
                if (byEmail.confirmed)
                    return answer(3, "Conta já validada.", null);
                byEmail.smsCode = newCode();
                return answer(1, "Código reenviado.", null);
            case "recoveryUserPasswordPost":
                if (byEmail == null)
                    return answer(0, "Usuário não encontrado.", null);
                byEmail.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
                return answer(1, "Nova senha enviada por e-mail.", null);
            case "setUserUpdate":
                if (user == null)
                    return answer(-1, "Sessão expirada.", null);
                if (body.optString("sName").isEmpty())
                    return answer(6, "Dados incompletos.", null);
                user.name = body.getString("sName");
                if (!body.optString("sCellphone").isEmpty()) {
                    user.newCellphone = body.getString("sCellphone");
                    user.smsCode = newCode();
                }
                return answer(1, "Dados atualizados.", user.newCellphone == null ? "0" : "1");
            case "setValidateUserUpdate":
                if (user == null)
                    return answer(-1, "Sessão expirada.", null);
                if (user.newCellphone == null || !body.optString("sCode").equals(user.smsCode))
                    return answer(5, "Código inválido.", null);
                user.cellphone = user.newCellphone;
                user.newCellphone = null;
                user.smsCode = null;
                return answer(1, "Celular atualizado.", null);
            case "setUpdateDeviceToken":
                if (user == null)
                    return answer(-1, "Sessão expirada.", null);
                user.deviceToken = body.optString("sDeviceToken");
                return answer(1, "Token registrado.", user.deviceToken);
            case "geocodeMapLink":
                return mapLink(body);
            default:
                return null;
        }
    }

    /**
     * strLogin is "Base64(tag)\token\cipher"; the cipher, RSA with the session's key, holds Base64
     * fields joined by '\': email, password (tags LGN, LGNA) or Facebook id (FBK, FBKA), and with the
     * tags ending in A the push registration. A long text comes as 256-byte cipher blocks joined.
     */
    private JSONObject login(Session session, JSONObject body) throws Exception {
        String token = body.optString("sToken");
        String[] parts = body.optString("strLogin").split("\\\\");
        if (session == null || parts.length != 3 || !parts[1].equals(token))
            return answer(2, "Sessão inválida. Entre novamente.", null);
        if (compareVersion(body.optString("sVersao"), minVersion) < 0)
            return answer(10, "Versão do aplicativo não suportada.", "2");
        String tag = decode(parts[0]);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, session.keys.getPrivate());
        byte[] enc = Base64.getMimeDecoder().decode(parts[2]);
        java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < enc.length; i += 256)
            plain.write(cipher.doFinal(enc, i, Math.min(256, enc.length - i)));
        String[] fields = new String(plain.toByteArray(), StandardCharsets.UTF_8).split("\\\\");
        String email = decode(fields[0]).toLowerCase(), secret = decode(fields[1]);
        User user = users.get(email);
        boolean facebook = tag.startsWith("FBK");
        if (user == null && facebook)
            return answer(0, "Usuário não cadastrado.", email);
        if (user == null || !secret.equals(facebook ? user.fbId : user.password))
            return answer(0, "Usuário ou senha inválidos.", null);
        if (!user.confirmed)
            return answer(7, "Confirme seu cadastro pelo código enviado por SMS.", null);
        if (tag.endsWith("A") && fields.length > 2)
            user.deviceToken = decode(fields[2]);
        session.user = user;
        String flag = compareVersion(body.optString("sVersao"), currentVersion) < 0 ? "1" : "0";
        return answer(1, "Login autorizado.", user.name + "|" + flag + "|" + configHex + "|60|http://127.0.0.1:" + PORT + "/|0");
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    // ---- geocoding over stubs/data/streets.csv: lat;lng;route;number;district;city;UF;state;zip ----

    private JSONObject googleGeocode(Map<String, String> q) throws Exception {
        List<String[]> found = new ArrayList<>();
        // The real Geocoding API needs a key parameter and answers REQUEST_DENIED without one;
        // this stub ignores any key and only counts each request against the quota set by
        // setGeocodeQuota, so with quota 2 the third request is refused.
        if (geocodeQuota >= 0 && ++geocodeCount > geocodeQuota)
            return new JSONObject().put("results", new JSONArray()).put("status", "OVER_QUERY_LIMIT")
                    .put("error_message", "You have exceeded your daily request quota for this API.");
        if (q.containsKey("latlng")) {
            String[] ll = q.get("latlng").split(",");
            // Reverse geocoding here always gives exactly one result, the street row nearest by
            // squared difference in degrees, whereas Google's reverse geocoding returns several
            // results of different types for a point.
            found.add(nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        } else if (q.containsKey("address")) {
            // An address matches only if every word of the query, with accents removed and
            // lowercased, appears in the row's formatted address, so a word that is misspelled or
            // absent from that text gives ZERO_RESULTS where Google would still try to find a
            // likely place.
            String[] words = plain(q.get("address")).split("[^a-z0-9]+");
            for (String[] s : streets) {
                String text = plain(formatted(s));
                boolean all = true;
                for (String w : words)
                    all &= w.isEmpty() || text.contains(w);
                if (all)
                    found.add(s);
            }
        } else
            return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
        JSONArray results = new JSONArray();
        for (String[] s : found) {
            JSONArray c = new JSONArray();
            String[][] parts = {{s[3], s[3], "street_number"}, {s[2], s[2], "route"}, {s[4], s[4], "sublocality"},
                    {s[5], s[5], "locality"}, {s[7], s[6], "administrative_area_level_1"}, {"Brasil", "BR", "country"},
                    {s[8], s[8], "postal_code"}};
            for (String[] p : parts)
                c.put(new JSONObject().put("long_name", p[0]).put("short_name", p[1]).put("types", new JSONArray().put(p[2])));
            // Each result carries only address_components, formatted_address, geometry.location
            // and types; Google's results also include place_id and geometry.location_type and
            // viewport, which this stub never sends.
            results.put(new JSONObject().put("address_components", c).put("formatted_address", formatted(s))
                    .put("geometry", new JSONObject().put("location", new JSONObject()
                            .put("lat", Double.parseDouble(s[0])).put("lng", Double.parseDouble(s[1]))))
                    .put("types", new JSONArray().put("street_address")));
        }
        return new JSONObject().put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private JSONObject mapLink(JSONObject body) throws Exception {
        String[] s = nearest(Double.parseDouble(body.getString("Lat")), Double.parseDouble(body.getString("Lng")));
        JSONObject end = new JSONObject().put("logradouro", s[2]).put("numero", s[3]).put("bairro", s[4])
                .put("cidade", s[5]).put("uf", s[6]).put("cep", s[8]);
        return answer(1, "", new JSONObject().put("endereco", end)
                .put("ponto", new JSONObject().put("latitude", Double.parseDouble(s[0])).put("longitude", Double.parseDouble(s[1]))));
    }

    private String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestD = Double.MAX_VALUE;
        for (String[] s : streets) {
            double d = Math.pow(Double.parseDouble(s[0]) - lat, 2) + Math.pow(Double.parseDouble(s[1]) - lng, 2);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        return best;
    }

    private static String formatted(String[] s) {
        return s[2] + ", " + s[3] + " - " + s[4] + ", " + s[5] + " - " + s[6] + ", " + s[8] + ", Brasil";
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    // ---- admin: the same actions over HTTP and as Java methods ----

    private JSONObject admin(String action, JSONObject b) throws Exception {
        switch (action) {
            case "createUser":
                createUser(b.getString("name"), b.getString("email"), b.optString("password", null), b.getString("cellphone"),
                        b.optString("fbId", null), b.optBoolean("confirmed", true));
                return answer(1, "", null);
            case "user":
                return answer(user(b.getString("email")) == null ? 0 : 1, "", user(b.getString("email")));
            case "setGeocodeQuota":
                setGeocodeQuota(b.getInt("quota"));
                return answer(1, "", null);
            case "setVersions":
                setVersions(b.getString("minimum"), b.getString("current"));
                return answer(1, "", null);
            case "setConfig":
                setConfig(b.getString("config"));
                return answer(1, "", null);
            default:
                return null;
        }
    }

    /** Adds an account; confirmed false leaves it waiting for the SMS code it records. */
    public synchronized void createUser(String name, String email, String password, String cellphone, String fbId, boolean confirmed) {
        User u = new User();
        u.name = name;
        u.email = email.toLowerCase();
        u.password = password;
        u.cellphone = cellphone;
        u.fbId = fbId;
        u.confirmed = confirmed;
        u.smsCode = confirmed ? null : newCode();
        users.put(u.email, u);
    }

    /** The account's state (name, cellphone, newCellphone, smsCode, password, deviceToken, confirmed), or null. */
    public synchronized JSONObject user(String email) {
        User u = users.get(email.toLowerCase());
        try {
            return u == null ? null : new JSONObject().put("name", u.name).put("email", u.email).put("cellphone", u.cellphone)
                    .put("newCellphone", u.newCellphone).put("smsCode", u.smsCode).put("password", u.password)
                    .put("deviceToken", u.deviceToken).put("confirmed", u.confirmed);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Google answers OVER_QUERY_LIMIT once this many more geocoding requests were made; -1: no limit. */
    public synchronized void setGeocodeQuota(int quota) {
        geocodeQuota = quota;
        geocodeCount = 0;
    }

    /** Logins from a version below minimum get code 10; below current, flag 1 (optional update). */
    public synchronized void setVersions(String minimum, String current) {
        minVersion = minimum;
        currentVersion = current;
    }

    /** The client settings sent as hex in the login answer (one bit each, read by CtrUser.analizeHexadecimal). */
    public synchronized void setConfig(String hex) {
        configHex = hex;
    }
}
