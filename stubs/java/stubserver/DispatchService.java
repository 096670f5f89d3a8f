/*
 * Keeps rides in an insertion-ordered map keyed by ride id, and loads companies and vehicles from
 * semicolon-separated files, skipping blank lines and lines that start with '#'. StubServer passes
 * a /ws/ method to handle() only when its own webService returns null. handle() first uses up
 * pending simulated failures, then busy answers. It then serves the company lookups, vehicle
 * search and ride removal without a session, resolves the user through server.userOf for the rest,
 * and finally finds the ride by CorridaID or else sCorridaID, refusing removed rides and those of
 * other users. Each status change checks the current status: cancel only from "", N or T; boarding
 * only from T; renewal only from N; rating from Z or ZR; payment only from ZP. The admin actions
 * and public methods lock on the server, the same monitor StubServer's exchange holds around
 * handle(), so driver actions and app calls do not interleave.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the dispatch side of the app's web service, run inside StubServer: rides created by
 * the taxi post and their statuses, route, chat, rating and payment; companies (stubs/data/
 * business.csv), vehicles near a point (stubs/data/vehicles.csv) and driver photos (files under
 * stubs/data). All state is in memory. The dispatcher and driver act through the admin endpoint
 * (POST /admin/<action>) or the same public Java methods.
 * Ride statuses: "" waiting, T taxi on its way, P passenger on board, N timed out, Q/C cancelled,
 * Z finished, ZP finished awaiting payment, ZR finished awaiting rating.
 */
public class DispatchService {

    static class Ride {
        JSONObject data = new JSONObject();
        String user;
        boolean removed;
        List<JSONObject> route = new ArrayList<>();
        List<JSONObject> messages = new ArrayList<>();
        String obs;
        JSONObject payment;

        String status() {
            return data.optString("flgStatus");
        }

        boolean open() {
            return !Arrays.asList("Q", "C", "Z", "ZR").contains(status());
        }
    }

    private static final List<String> METHODS = Arrays.asList("getTaxiPost", "setCancelDispatch", "getInfoDispatch",
            "getInfoLastDispatch", "getLastOS", "setDispatchTripulado", "setDispatchStatusRenew", "getLastCorrida",
            "getListBusinessName", "getBusinessName", "setRemoveDispatch", "getVtrsPerimeter", "setRating",
            "setDispatchMessage", "setPayment");
    private static final String DATE = "dd/MM/yyyy HH:mm:ss";

    private final StubServer server;
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private final List<String[]> business = new ArrayList<>();
    private final List<String[]> vehicles = new ArrayList<>();
    private int nextRide = 1001;
    private long nextMessage = 1;
    private int rideLimit = 2;
    private double radiusKm = 3;
    private int busy, failures;

    public DispatchService(StubServer server) throws IOException {
        this.server = server;
        read("business.csv", business);
        read("vehicles.csv", vehicles);
    }

    private static void read(String name, List<String[]> into) throws IOException {
        for (String line : Files.readAllLines(new File(StubServer.DATA, name).toPath(), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                into.add(line.split(";"));
    }

    public boolean handles(String method) {
        return METHODS.contains(method);
    }

    /** Answers one web-service call with the envelope {"code","description","value"}. */
    public JSONObject handle(String method, JSONObject b) throws Exception {
        if (failures > 0) {
            failures--;
            throw new IllegalStateException("falha simulada do servidor");
        }
        if (busy > 0) {
            busy--;
            return StubServer.answer(80, "Servidor ocupado, tentando novamente.", null);
        }
        switch (method) {
            case "getListBusinessName": {
                JSONArray list = new JSONArray();
                for (String[] c : business)
                    if (plain(c[1]).contains(plain(b.optString("sFilter"))))
                        list.put(new JSONObject().put("code", c[0]).put("name", c[1]));
                return StubServer.answer(1, "", list.length() > 0 ? list : "Nenhuma empresa encontrada.");
            }
            case "getBusinessName":
                return businessName(b.optString("sCode")) == null ? StubServer.answer(0, "Empresa não encontrada.", null)
                        : StubServer.answer(1, "", businessName(b.optString("sCode")));
            case "getVtrsPerimeter": {
                double lat = number(b.optString("sLat")), lng = number(b.optString("sLng"));
                JSONArray list = new JSONArray();
                for (String[] v : vehicles)
                    if (km(lat, lng, Double.parseDouble(v[4]), Double.parseDouble(v[5])) <= radiusKm)
                        list.put(new JSONObject().put("vtr", v[0]).put("placa", v[1])
                                .put("lat", Double.parseDouble(v[4])).put("lng", Double.parseDouble(v[5])));
                return StubServer.answer(1, "", list);
            }
            case "setRemoveDispatch": {
                Ride r = rides.get(b.optInt("sCorridaID"));
                if (r == null || r.removed)
                    return StubServer.answer(2, "Corrida não encontrada.", null);
                if (r.open())
                    return StubServer.answer(3, "Corrida em andamento não pode ser removida.", null);
                r.removed = true;
                return StubServer.answer(1, "Corrida removida.", null);
            }
        }
        String user = server.userOf(b.optString("sToken"));
        if (user == null)
            return StubServer.answer(-1, "Sessão expirada. Entre novamente.", null);
        switch (method) {
            case "getTaxiPost":
                return taxiPost(user, b);
            case "getLastOS": {
                Ride r = last(user);
                return r == null ? StubServer.answer(2, "Nenhuma corrida encontrada.", null)
                        : StubServer.answer(1, "", r.data.getString("corridaId"));
            }
            case "getInfoLastDispatch": {
                Ride r = last(user);
                return r == null ? StubServer.answer(2, "Nenhuma corrida encontrada.", null)
                        : StubServer.answer(1, "", info(r, b.optLong("sMensagemId")));
            }
            case "getLastCorrida": {
                JSONArray list = new JSONArray();
                StringBuilder serie = new StringBuilder();
                for (Ride r : rides.values())
                    if (r.user.equals(user) && !r.removed) {
                        list.put(r.data);
                        serie.append(",").append(r.data.getString("corridaId"));
                    }
                return StubServer.answer(1, "", new JSONObject().put("rides", list).put("serie", serie.toString()));
            }
        }
        Ride r = rides.get(b.has("CorridaID") ? b.optInt("CorridaID") : b.optInt("sCorridaID"));
        if (r == null || r.removed || !r.user.equals(user))
            return StubServer.answer(2, "Corrida não encontrada.", null);
        switch (method) {
            case "getInfoDispatch":
                return StubServer.answer(1, "", info(r, b.optLong("sMensagemId")));
            case "setCancelDispatch":
                if (!Arrays.asList("", "N", "T").contains(r.status()))
                    return StubServer.answer(3, "A corrida não pode mais ser cancelada.", null);
                status(r, "C");
                return StubServer.answer(1, "", null);
            case "setDispatchTripulado":
                if (!r.status().equals("T"))
                    return StubServer.answer(3, "Nenhum táxi a caminho desta corrida.", null);
                status(r, "P");
                return StubServer.answer(1, "", null);
            case "setDispatchStatusRenew":
                if (!r.status().equals("N"))
                    return StubServer.answer(3, "A corrida não está aguardando renovação.", null);
                status(r, "");
                return StubServer.answer(1, "", null);
            case "setRating":
                if (!Arrays.asList("Z", "ZR").contains(r.status()))
                    return StubServer.answer(3, "A corrida ainda não terminou.", null);
                r.data.put("rating", (int) Math.round(b.optDouble("Pontuacao")));
                r.obs = b.optString("Observacao");
                status(r, "Z");
                return StubServer.answer(1, "SUCESSO", null);
            case "setDispatchMessage":
                message(r, b.optString("sMessage"), 1);
                return StubServer.answer(1, "", messages(r, b.optLong("sMensagemId")));
            case "setPayment":
                if (!r.status().equals("ZP"))
                    return StubServer.answer(3, "Não há pagamento pendente nesta corrida.", null);
                r.payment = new JSONObject().put("type", b.optString("sType")).put("value", b.optString("sValue"))
                        .put("authentication", b.optString("sAuthentication"));
                status(r, "Z");
                return StubServer.answer(1, "Pagamento registrado.", null);
            default:
                return null;
        }
    }

    private JSONObject taxiPost(String user, JSONObject b) throws Exception {
        int open = 0;
        for (Ride r : rides.values())
            if (r.user.equals(user) && r.open())
                open++;
        if (open >= rideLimit)
            return StubServer.answer(1, "Você já tem " + open + " corridas em aberto.", "LIMIT_EXCEEDED");
        Date prev = b.has("sDatePrev") ? new SimpleDateFormat(DATE, Locale.US).parse(b.getString("sDatePrev")) : new Date();
        if (prev.getTime() < System.currentTimeMillis() - 300000)
            return StubServer.answer(30, "A data agendada já passou. Escolha outro horário.", null);
        boolean scheduled = prev.getTime() > System.currentTimeMillis() + 60000;
        Ride r = new Ride();
        r.user = user;
        int id = nextRide++;
        String[][] fields = {{"passenger", "sPassenger"}, {"address", "sAddress"}, {"addressNumber", "sAddress_Number"},
                {"addressComplement", "sAddress_Complement"}, {"neighborhood", "sNeighborhood"}, {"city", "sCity"},
                {"state", "sState"}, {"reference", "sAddress_Reference"}, {"phone_1", "sPhone_1"}, {"phone_2", "sPhone_2"},
                {"cellphone", "sCellphone"}, {"destiny", "sDestiny"}, {"voucher", "sVoucher"}, {"payment", "sPayment"},
                {"formaPGTO", "sPayment"}, {"cc", "sCC"}, {"registration", "sRegistration"}, {"lat", "sLat"},
                {"lng", "sLng"}, {"code", "sCompanyID"}, {"solicityDate", "sQTRsolic"}};
        for (String[] f : fields)
            r.data.put(f[0], b.optString(f[1]));
        r.data.put("corridaId", String.valueOf(id)).put("os", String.valueOf(id + 50000)).put("userName", user)
                .put("flgStatus", "").put("prog", scheduled ? "S" : "").put("rating", 0)
                .put("previsionDate", new SimpleDateFormat(DATE, Locale.US).format(prev))
                .put("codeName", businessName(b.optString("sCompanyID")) == null ? "" : businessName(b.optString("sCompanyID")))
                .put("coopName", "Central de Táxi").put("coopPhone", "1133334444").put("driverProfile", JSONObject.NULL);
        rides.put(id, r);
        return StubServer.answer(1, scheduled ? "Corrida agendada para " + r.data.getString("previsionDate") + "." : "",
                String.valueOf(id));
    }

    /** The user's newest ride not removed, whatever its status, or null. */
    private Ride last(String user) {
        Ride last = null;
        for (Ride r : rides.values())
            if (r.user.equals(user) && !r.removed)
                last = r;
        return last;
    }

    private JSONObject info(Ride r, long afterMessage) throws Exception {
        JSONObject v = new JSONObject().put("ride", r.data).put("messages", messages(r, afterMessage));
        if (!r.route.isEmpty())
            v.put("route", r.route.get(r.route.size() - 1));
        return v;
    }

    private static JSONArray messages(Ride r, long after) {
        JSONArray list = new JSONArray();
        for (JSONObject m : r.messages)
            if (m.optLong("messageID") > after)
                list.put(m);
        return list;
    }

    private long message(Ride r, String text, int origin) throws Exception {
        long id = nextMessage++;
        r.messages.add(new JSONObject().put("messageID", id).put("corridaId", r.data.getString("corridaId"))
                .put("message", text).put("date", now()).put("origin", origin));
        return id;
    }

    private void status(Ride r, String status) throws Exception {
        r.data.put("flgStatus", status);
    }

    private void point(Ride r, double lat, double lng) throws Exception {
        r.route.add(new JSONObject().put("corridaId", r.data.getString("corridaId")).put("date", now())
                .put("lat", lat).put("lng", lng).put("status", r.status()));
    }

    private String businessName(String code) {
        for (String[] c : business)
            if (c[0].equals(code))
                return c[1];
        return null;
    }

    private Ride ride(int corridaId) {
        Ride r = rides.get(corridaId);
        if (r == null)
            throw new IllegalArgumentException("corrida " + corridaId + " não existe");
        return r;
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.US).format(new Date());
    }

    private static double number(String text) {
        return text.isEmpty() ? 0 : Double.parseDouble(text.replace(",", "."));
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** GET /photos/<file>: the driver photo file under stubs/data/photos. */
    public void photo(HttpExchange ex) throws IOException {
        File file = new File(new File(StubServer.DATA, "photos"), new File(ex.getRequestURI().getPath()).getName());
        byte[] out = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(file.isFile() ? 200 : 404, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- admin: dispatcher and driver, over POST /admin/<action> and as Java methods ----

    /** Runs one admin action; null when the action is not the dispatch side's. */
    public JSONObject admin(String action, JSONObject b) throws Exception {
        int id = b.optInt("corridaId");
        switch (action) {
            case "accept": {
                JSONArray pts = b.optJSONArray("route");
                double[][] route = new double[pts == null ? 0 : pts.length()][];
                for (int i = 0; i < route.length; i++)
                    route[i] = new double[]{pts.getJSONArray(i).getDouble(0), pts.getJSONArray(i).getDouble(1)};
                accept(id, b.getString("vtr"), b.optString("placa", null), b.optString("driversName", null),
                        b.optString("m_phone_1", null), b.optString("time", ""), route);
                break;
            }
            case "move":
                move(id, b.getDouble("lat"), b.getDouble("lng"));
                break;
            case "board":
                board(id);
                break;
            case "finish":
                finish(id, b.getString("status"), b.optString("price", ""));
                break;
            case "timeout":
                timeout(id);
                break;
            case "cancel":
                cancel(id, b.optString("status", "Q"));
                break;
            case "driverMessage":
                return StubServer.answer(1, "", driverMessage(id, b.getString("message")));
            case "ride":
                return StubServer.answer(1, "", ride(id).data);
            case "setBusy":
                setBusy(b.getInt("answers"));
                break;
            case "setFailures":
                setFailures(b.getInt("answers"));
                break;
            case "setRideLimit":
                setRideLimit(b.getInt("limit"));
                break;
            default:
                return null;
        }
        return StubServer.answer(1, "", null);
    }

    /**
     * A taxi takes the ride (status T): vehicle vtr of vehicles.csv, its plate, driver, phone and
     * photo unless given; time is the arrival estimate; route the taxi's first positions.
     */
    public void accept(int corridaId, String vtr, String placa, String driversName, String m_phone_1, String time,
                       double[][] route) throws Exception {
        synchronized (server) {
            String[] v = null;
            for (String[] x : vehicles)
                if (x[0].equals(vtr))
                    v = x;
            Ride r = ride(corridaId);
            r.data.put("vtr", vtr).put("placa", placa != null ? placa : v != null ? v[1] : "")
                    .put("driversName", driversName != null ? driversName : v != null ? v[2] : "")
                    .put("m_phone_1", m_phone_1 != null ? m_phone_1 : v != null ? v[3] : "").put("time", time)
                    .put("driverProfile", v != null ? v[6] : JSONObject.NULL);
            status(r, "T");
            for (double[] p : route)
                point(r, p[0], p[1]);
        }
    }

    /** The taxi's new position, the newest point of the ride's route. */
    public void move(int corridaId, double lat, double lng) throws Exception {
        synchronized (server) { point(ride(corridaId), lat, lng); }
    }

    /** The driver reports the passenger on board (P). */
    public void board(int corridaId) throws Exception {
        synchronized (server) { status(ride(corridaId), "P"); }
    }

    /** Ends the ride: Z, ZP (awaiting payment of price) or ZR (awaiting rating). */
    public void finish(int corridaId, String status, String price) throws Exception {
        synchronized (server) {
            if (!Arrays.asList("Z", "ZP", "ZR").contains(status))
                throw new IllegalArgumentException("status " + status);
            ride(corridaId).data.put("price", price);
            status(ride(corridaId), status);
        }
    }

    /** No taxi took the ride in time (N); the passenger may renew or cancel it. */
    public void timeout(int corridaId) throws Exception {
        synchronized (server) { status(ride(corridaId), "N"); }
    }

    /** The dispatcher cancels the ride (Q or C). */
    public void cancel(int corridaId, String status) throws Exception {
        synchronized (server) {
            if (!Arrays.asList("Q", "C").contains(status))
                throw new IllegalArgumentException("status " + status);
            status(ride(corridaId), status);
        }
    }

    /** A chat message from the driver; returns its message id. */
    public long driverMessage(int corridaId, String text) throws Exception {
        synchronized (server) { return message(ride(corridaId), text, 2); }
    }

    /** The ride as the app would read it, plus the rating note, payment and app messages the server keeps. */
    public JSONObject ride(String corridaId) throws Exception {
        synchronized (server) {
            Ride r = ride(Integer.parseInt(corridaId));
            return new JSONObject(r.data.toString()).put("obs", r.obs).put("payment", r.payment)
                    .put("removed", r.removed).put("messages", messages(r, 0));
        }
    }

    /** The next n web-service answers are code 80 (server busy), a transient failure. */
    public void setBusy(int answers) {
        synchronized (server) { busy = answers; }
    }

    /** The next n web-service calls fail with HTTP 500, no readable answer. */
    public void setFailures(int answers) {
        synchronized (server) { failures = answers; }
    }

    /** How many open rides one user may have before the taxi post answers LIMIT_EXCEEDED. */
    public void setRideLimit(int limit) {
        synchronized (server) { rideLimit = limit; }
    }
}
