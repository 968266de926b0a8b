/*
 * Stand-in for the bank's server, for running and testing the app here. It answers the calls of
 * the table in DESIGN.md over HTTP on this machine: every call is a POST of a JSON body to /NAME,
 * answered with a JSON object, and a failure answers {"error": {"code": N, "message": "..."}}.
 * Every answer is computed from its state and the request. The state lives in memory, one per
 * server, seeded from bank.json beside this file. SMS codes are random and "sent" by printing them;
 * lastCode(phone) lets a test read the last one. Amounts are whole tiyin, but for a check's amount
 * and comis, which come as the check screen shows them ("1 250.00").
 *
 * Run: java bank.BankServer [port]   (default 8080; the app reads System property visakapital.url)
 */
package bank;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BankServer {

    // Error codes of this stand-in (401 no session, 404 unknown call, 410 no card are the app's).
    static final int WRONG_CODE = 1, BAD_REQUEST = 2, WRONG_PASS = 3, NO_CARD = 4, CARD_STATE = 5,
            LIMITS = 6, NO_MONEY = 7, NOT_FOUND = 8;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    static class Param { String name, value; }
    static class Client { String phone, fio = "", pass; }
    static class Card { String pan, exp, name, status, risk, fio, phone; long balance; }
    static class Img { int ver; String bin; int palete; String color1, color2; }
    /** A TransItem; pan is the card's full number, card its masked form as the app asks for it. */
    static class Tran {
        transient String pan;
        String card; int num; String apr = "0", date_time, merchant, tran_amount, tran_val = "USD",
                acc_amount, acc_val = "USD", com_amount = "0", tran_type, status = "1", code = "00";
    }
    /** A TransCheck; owner is the client's phone. */
    static class Check {
        transient String owner;
        String amount, card1, card2, ccy1 = "USD", ccy2 = "USD", comis, ddate, err_code = "0", err_msg = "",
                ldate, num, phone, recv_name, rid, state = "3", state_name = "Успешно";
    }
    static class Data { List<Param> params; List<Client> clients; List<Card> cards; List<Img> images; JsonArray places; List<Tran> trans; }
    static class Pending { long id; String phone, code, card2, rid; Card from, to; long amount, comis; }
    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Data data;
    private final Map<String, String> sessions = new HashMap<>();   // session -> phone
    private final Map<String, String> regCodes = new HashMap<>();   // phone -> registration code
    private final Map<String, String> lastCodes = new HashMap<>();  // phone -> last code sent
    private final Map<Long, Pending> pending = new HashMap<>();
    private final List<Check> checks = new ArrayList<>();
    private long nextId = 1;
    private int nextNum;
    private HttpServer server;

    private BankServer() throws IOException {
        try (InputStreamReader r = new InputStreamReader(BankServer.class.getResourceAsStream("bank.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, Data.class);
        }
        for (Tran t : data.trans) {
            // a seed time is "days ago" and a time ("2 10:15:00"), so the rows stay in the last week
            String[] at = t.date_time.split(" ");
            t.date_time = LocalDate.now().minusDays(Long.parseLong(at[0])).format(DAY) + " " + at[1];
            t.pan = t.card;
            t.card = mask(t.pan);
            nextNum = Math.max(nextNum, t.num);
        }
    }

    public static BankServer start(int port) throws IOException {
        BankServer b = new BankServer();
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    /** The last SMS code "sent" to the phone (registration or transfer), or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        BankServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Bank stand-in at " + b.url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                String bin = path.substring(5, path.length() - 4);
                // Sent as plain bytes: the app reads it with URL.getContent() as a stream, which the
                // JVM that hosts it here would turn into an image object for "image/png".
                for (Img i : data.images)
                    if (i.bin.equals(bin)) { reply(ex, 200, "application/octet-stream", png(i.color1)); return; }
                reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject out;
            int status = 200;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = call(path.substring(1), body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
            } catch (Fail f) {
                out = error(f.code, f.getMessage());
                if (f.code == 404) status = 404;
            } catch (RuntimeException e) {
                out = error(BAD_REQUEST, "bad request");
            }
            reply(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject call(String name, JsonObject in) {
        JsonObject out = new JsonObject();
        switch (name) {
            case "GetParams":
                out.add("result", gson.toJsonTree(data.params));
                return out;
            case "CardImgs": {
                JsonArray list = new JsonArray();
                long ver = in.has("ver") ? in.get("ver").getAsLong() : 0;
                for (Img i : data.images)
                    if (i.ver > ver) {
                        JsonObject o = gson.toJsonTree(i).getAsJsonObject();
                        o.addProperty("url", url() + "img/");
                        list.add(o);
                    }
                out.add("result", list);
                return out;
            }
            case "Registration": {
                String phone = s(in, "phone");
                if (!phone.matches("\\+\\d{9,15}")) throw new Fail(BAD_REQUEST, "wrong phone");
                regCodes.put(phone, sms(phone));
                out.addProperty("waiting", 120);
                return out;
            }
            case "Confirmation": {
                String phone = s(in, "phone");
                String code = regCodes.get(phone);
                if (code == null || !code.equals(s(in, "code"))) throw new Fail(WRONG_CODE, "wrong code");
                regCodes.remove(phone);
                Client c = client(phone);
                if (c == null) {
                    c = new Client();
                    c.phone = phone;
                    data.clients.add(c);
                }
                c.pass = s(in, "pass");
                out.addProperty("phone", phone);
                return out;
            }
            case "Login": {
                Client c = client(s(in, "phone"));
                if (c == null || c.pass == null || !c.pass.equals(s(in, "pass"))) throw new Fail(WRONG_PASS, "wrong phone or password");
                String session = UUID.randomUUID().toString();
                sessions.put(session, c.phone);
                out.addProperty("session", session);
                return out;
            }
            case "GetCards2": {
                Client c = session(in);
                JsonArray list = new JsonArray();
                long balance = 0;
                for (Card k : data.cards)
                    if (c.phone.equals(k.phone)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("card", mask(k.pan));
                        o.addProperty("exp", k.exp);
                        o.addProperty("balance", String.valueOf(k.balance));
                        o.addProperty("name", k.name);
                        o.addProperty("status", k.status);
                        o.addProperty("valuta", "USD");
                        o.addProperty("design", k.pan.substring(0, 6));
                        o.addProperty("risk", k.risk);
                        o.addProperty("real_pan", k.pan.replaceAll("(\\d{4})(?=\\d)", "$1 "));
                        list.add(o);
                        balance += k.balance;
                    }
                if (list.size() == 0) throw new Fail(410, "no cards");
                out.add("result", list);
                out.addProperty("fio", c.fio);
                out.addProperty("balance", String.valueOf(balance));
                return out;
            }
            case "LockCard":
            case "UnlockCard": {
                Card k = card(s(in, "card"), session(in));
                if (k.status.equals("2")) throw new Fail(CARD_STATE, "card is closed");
                k.status = name.equals("LockCard") ? "1" : "0";
                return out;
            }
            case "SetRisk": {
                Card k = card(s(in, "card"), session(in));
                String risk = s(in, "risk");
                if (!risk.matches("[AIN]")) throw new Fail(BAD_REQUEST, "wrong risk level");
                k.risk = risk;
                return out;
            }
            case "RemoveCard":
                card(s(in, "card"), session(in)).phone = null;
                return out;
            case "AddCard": {
                Client c = session(in);
                Card k = card16(s(in, "card"));
                if (k.phone != null && !k.phone.equals(c.phone)) throw new Fail(CARD_STATE, "card belongs to another client");
                k.phone = c.phone;
                if (c.fio.isEmpty()) c.fio = k.fio;
                return out;
            }
            case "GetPlaces":
                out.add("result", data.places);
                return out;
            case "GetOwner": {
                Card k = card16(s(in, "card"));
                out.addProperty("fio", k.fio);
                out.addProperty("card_name", k.name);
                return out;
            }
            case "CreateTrans": {
                Client c = session(in);
                Pending p = new Pending();
                p.from = card(s(in, "card1"), c);
                p.card2 = s(in, "card2");
                p.to = card(p.card2, null);
                p.amount = in.get("amount").getAsLong();
                if (p.amount < Long.parseLong(param("trans_min")) * 100 || p.amount > Long.parseLong(param("trans_max")) * 100)
                    throw new Fail(LIMITS, "amount out of limits");
                // As TransferActivity.setComis: none between cards of one name, else rate of max(amount, threshold).
                p.comis = p.from.name.equalsIgnoreCase(p.to.name) ? 0
                        : Math.round(Math.max(p.amount, Long.parseLong(param("trans_comis_tresh"))) * Double.parseDouble(param("trans_comis")));
                canPay(p);
                p.id = nextId++;
                p.phone = c.phone;
                p.rid = s(in, "remote_id");
                p.code = sms(c.phone);
                pending.put(p.id, p);
                JsonObject r = new JsonObject();
                r.addProperty("id", p.id);
                r.addProperty("comis", p.comis);
                r.addProperty("state_name", "Ожидает подтверждения");
                out.add("result", r);
                return out;
            }
            case "ConfirmTrans": {
                Client c = session(in);
                Pending p = pending.get(in.get("id").getAsLong());
                if (p == null || !p.phone.equals(c.phone)) throw new Fail(NOT_FOUND, "transfer not found");
                if (!p.code.equals(s(in, "code"))) throw new Fail(WRONG_CODE, "wrong code");
                canPay(p);
                pending.remove(p.id);
                p.from.balance -= p.amount + p.comis;
                p.to.balance += p.amount;
                String now = LocalDateTime.now().format(TIME);
                Check k = new Check();
                k.owner = c.phone;
                k.amount = units(p.amount);
                k.card1 = mask(p.from.pan);
                k.card2 = p.card2;
                k.comis = units(p.comis);
                k.ddate = now;
                k.ldate = now;
                k.num = String.valueOf(p.id);
                k.phone = c.phone;
                k.recv_name = p.to.fio;
                k.rid = p.rid;
                checks.add(k);
                tran(p.from, now, String.valueOf(p.amount), -(p.amount + p.comis), p.comis, "P2P debit");
                // An incoming row has no transaction amount: the app shows its account amount in green.
                tran(p.to, now, "", p.amount, 0, "P2P credit");
                JsonObject r = new JsonObject();
                r.addProperty("id", p.id);
                out.add("result", r);
                return out;
            }
            case "GetTransCheck": {
                Client c = session(in);
                for (Check k : checks)
                    if (k.owner.equals(c.phone) && k.num.equals(s(in, "check_id"))) {
                        out.add("result", gson.toJsonTree(k));
                        return out;
                    }
                throw new Fail(NOT_FOUND, "check not found");
            }
            case "GetTrans": {
                Card k = card(s(in, "card"), session(in));
                JsonArray list = new JsonArray();
                for (Tran t : data.trans)
                    if (t.pan.equals(k.pan) && t.date_time.startsWith(s(in, "date") + " ")) list.add(gson.toJsonTree(t));
                out.add("result", list);
                return out;
            }
            case "GetTransChecks": {
                Client c = session(in);
                JsonArray list = new JsonArray();
                for (Check k : checks)
                    if (k.owner.equals(c.phone) && k.ddate.startsWith(s(in, "date") + " ")) list.add(gson.toJsonTree(k));
                out.add("result", list);
                return out;
            }
            case "ChangePass": {
                Client c = session(in);
                if (!s(in, "pass").equals(c.pass)) throw new Fail(WRONG_PASS, "wrong password");
                c.pass = s(in, "new_pass");
                return out;
            }
            default:
                throw new Fail(404, "unknown call " + name);
        }
    }

    private static String s(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("error", e);
        return out;
    }

    /** "dddd dd** **** dddd", the card number as the app sees it. */
    static String mask(String pan) {
        return pan.substring(0, 4) + " " + pan.substring(4, 6) + "** **** " + pan.substring(12);
    }

    /** Tiyin in whole units with two decimals and a space between thousands: 125000 gives "1 250.00". */
    static String units(long tiyin) {
        return String.format(Locale.ROOT, "%,.2f", BigDecimal.valueOf(tiyin, 2)).replace(',', ' ');
    }

    private String param(String name) {
        for (Param p : data.params) if (p.name.equals(name)) return p.value;
        return "";
    }

    private Client client(String phone) {
        for (Client c : data.clients) if (c.phone.equals(phone)) return c;
        return null;
    }

    private Client session(JsonObject in) {
        String phone = sessions.get(s(in, "session"));
        if (phone == null) throw new Fail(401, "session expired");
        return client(phone);
    }

    /** The card of that number (16 digits or masked), among the owner's cards or, owner null, all. */
    private Card card(String number, Client owner) {
        String n = number.replace(" ", "");
        for (Card k : data.cards)
            if ((owner == null || owner.phone.equals(k.phone)) && (n.equals(k.pan) || n.equals(mask(k.pan).replace(" ", ""))))
                return k;
        throw new Fail(NO_CARD, "card not found");
    }

    private Card card16(String number) {
        if (!number.matches("\\d{16}")) throw new Fail(NO_CARD, "card not found");
        return card(number, null);
    }

    private void canPay(Pending p) {
        if (!p.from.status.equals("0")) throw new Fail(CARD_STATE, "card is not active");
        if (p.from.balance < p.amount + p.comis) throw new Fail(NO_MONEY, "not enough money");
    }

    private void tran(Card k, String now, String tranAmount, long accAmount, long comis, String type) {
        Tran t = new Tran();
        t.pan = k.pan;
        t.card = mask(k.pan);
        t.num = ++nextNum;
        t.date_time = now;
        t.merchant = "P2P";
        t.tran_amount = tranAmount;
        t.acc_amount = String.valueOf(accAmount);
        t.com_amount = String.valueOf(comis);
        t.tran_type = type;
        data.trans.add(t);
    }

    /** A random code of code_length digits, "sent" to the phone by printing it. */
    private String sms(String phone) {
        StringBuilder code = new StringBuilder();
        for (int i = Integer.parseInt(param("code_length")); i > 0; i--) code.append(random.nextInt(10));
        System.out.println("SMS to " + phone + ": " + code);
        lastCodes.put(phone, code.toString());
        return code.toString();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** A small solid PNG (card-shaped, 86x54) in the colour "rrggbb". */
    static byte[] png(String color) throws IOException {
        int w = 86, h = 54, rgb = Integer.parseInt(color, 16);
        byte[] row = new byte[1 + 3 * w];  // filter byte 0 (none), then RGB per pixel
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});  // 8 bits, RGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(o, "IHDR", header.toByteArray());
        chunk(o, "IDAT", pixels.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }
}
