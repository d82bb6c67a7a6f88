// Stand-in for the shop's backend API (prices, promotions, push registration, client API, payments,
// loyalty points), for tests and the start command; not the real service. Data: stubs/data.
// Clients: 1 laura.gomez@example.com / laura2024 (credit 5000.00), 2 pedro.ramirez@example.com /
// pedro2024 (credit 10.00), 3 sofia.herrera@example.com / sofia2024 (reseller, group 6, credit 2500.00).
package com.priririo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads prices, clients, promotions and banner images from the data folder at start, then answers
 * every path of one loopback HTTP server. Query and form parameters are merged, with form values
 * winning, and each request is answered under the object's lock. An action parameter selects an
 * API command; otherwise registration_id, tipo, domain, validation, or userid with token selects
 * push registration, promotions by type, the query log, the price table or loyalty points;
 * otherwise a path ending in a promotion's id and banner name returns its PNG. Orders, invoices,
 * credit, registrations, queries and used nonces live only in memory, and the synchronized getters
 * let tests read them. A request that matches nothing gets 404, and one that throws gets an error
 * object with 200.
 */
public final class BackendStandIn {
    private static final String[] TIERS = {"WithoutHosting", "Reseller"};
    private static final String[] YEARS = {"two", "three", "four", "five"};

    private static final class Invoice {
        final String client;
        final BigDecimal total;
        String status = "Unpaid";
        String transid;

        Invoice(String client, BigDecimal total) {
            this.client = client;
            this.total = total;
        }
    }

    private final Map<String, Map<String, BigDecimal>> prices = new LinkedHashMap<>();
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    private final JSONArray promotions;
    private final Map<String, byte[]> banners = new HashMap<>();
    private final Map<String, Invoice> invoices = new HashMap<>();
    private final Map<String, String> registrations = new LinkedHashMap<>();
    private final List<String> queries = new ArrayList<>();
    private final Set<String> usedNonces = new HashSet<>();
    private final Random random = new Random();
    private int nextOrder = 501;
    private int nextInvoice = 1001;
    private HttpServer server;
    private ExecutorService pool;

    /**
     * All data is read once here, and nothing changed later is written back to the files, so each
     * start begins from the same data.
     */
    private BackendStandIn(Path dir) throws IOException {
        List<String> lines = Files.readAllLines(dir.resolve("prices.tsv"));
        String[] head = lines.get(0).split("\\s+");
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.trim().split("\\s+");
            if (f.length < head.length) continue;
            Map<String, BigDecimal> row = new LinkedHashMap<>();
            for (int i = 1; i < head.length; i++) row.put(head[i], new BigDecimal(f[i]));
            prices.put(f[0], row);
        }
        try {
            JSONArray all = new JSONArray(Files.readString(dir.resolve("clients.json")));
            for (int i = 0; i < all.length(); i++) clients.put(all.getJSONObject(i).optString("id"), all.getJSONObject(i));
            promotions = new JSONArray(Files.readString(dir.resolve("promotions.json")));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        for (int i = 0; i < promotions.length(); i++) {
            String id = promotions.optJSONObject(i).optString("id");
            banners.put(id, Files.readAllBytes(dir.resolve("banners").resolve(id + ".png")));
        }
    }

    public static BackendStandIn start() throws IOException {
        BackendStandIn s = new BackendStandIn(Path.of(System.getProperty("standin.data", "stubs/data")));
        // Serves plain http on a loopback port that the system picks, while the app's own requests
        // are https; the routing installed with this port redirects them here.
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
        s.server.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized Map<String, String> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    /** The domains of the search's query log, in the order they came. */
    public synchronized List<String> queries() {
        return new ArrayList<>(queries);
    }

    public synchronized BigDecimal credit(int clientId) {
        JSONObject c = clients.get(String.valueOf(clientId));
        return c == null ? null : new BigDecimal(c.optString("credit"));
    }

    public synchronized String invoiceStatus(int invoiceId) {
        Invoice inv = invoices.get(String.valueOf(invoiceId));
        return inv == null ? null : inv.status;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> form = parse(body, charset(ex.getRequestHeaders().getFirst("Content-Type")));
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            p.putAll(form);
            Object answer;
            synchronized (this) {
                try {
                    answer = answer(ex.getRequestURI().getPath(), p);
                } catch (RuntimeException e) {
                    answer = error("Invalid request: " + e);
                }
            }
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : (answer == null ? error("Unknown request") : answer).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static Charset charset(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
        return i < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(contentType.substring(i + 8).trim());
    }

    private static Map<String, String> parse(String text, Charset cs) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return m;
    }

    private Object answer(String path, Map<String, String> p) {
        String action = p.get("action");
        if (action != null) return action(action.toLowerCase(Locale.ROOT), p);
        if (p.containsKey("registration_id")) {
            registrations.put(p.get("registration_id"), "app_version=" + p.get("app_version") + ";android_user_id=" + p.get("android_user_id"));
            return obj("result", "success", "registration_id", p.get("registration_id"));
        }
        if (p.containsKey("tipo")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < promotions.length(); i++) {
                if (p.get("tipo").equalsIgnoreCase(promotions.optJSONObject(i).optString("tipo"))) list.put(promotions.opt(i));
            }
            return list;
        }
        if (p.containsKey("domain")) {
            queries.add(p.get("domain"));
            return obj("result", "success", "domain", p.get("domain"));
        }
        if (p.containsKey("validation")) return prices();
        if (p.containsKey("userid") && p.containsKey("token")) {
            JSONObject c = clients.get(p.get("userid"));
            return obj("meta", c == null ? obj("code", "404", "message", "Cliente no encontrado") : obj("code", "200", "points", c.optInt("points")));
        }
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject promo = promotions.optJSONObject(i);
            if (path.endsWith(promo.optString("id") + "/" + promo.optString("promotion_banner_uri"))) return banners.get(promo.optString("id"));
        }
        return null;
    }

    private JSONObject prices() {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Map<String, BigDecimal>> e : prices.entrySet()) {
            JSONObject tld = new JSONObject();
            for (Map.Entry<String, BigDecimal> col : e.getValue().entrySet()) put(tld, col.getKey(), text(col.getValue()));
            for (String tier : TIERS) {
                for (int n = 2; n <= 5; n++) put(tld, YEARS[n - 2] + tier, text(price(e.getKey(), tier, n, false)));
            }
            put(data, e.getKey(), tld);
        }
        return obj("data", data);
    }

    /** n years of a TLD in a tier: registration is the first-year price plus (n-1) renewals; renewal is n renewals. */
    private BigDecimal price(String tld, String tier, int years, boolean renewal) {
        Map<String, BigDecimal> row = prices.get(tld);
        if (row == null || years < 1) return null;
        BigDecimal renew = row.get("renew" + tier);
        return renewal ? renew.multiply(BigDecimal.valueOf(years))
                : row.get("new" + tier).add(renew.multiply(BigDecimal.valueOf(years - 1)));
    }

    private Object action(String action, Map<String, String> p) {
        boolean paymentService = action.equals("obtener_token") || action.equals("aplicar_pago");
        // Only the presence of username and password is checked and their values are never
        // compared, so any credentials pass.
        if (!paymentService && !(p.containsKey("username") && p.containsKey("password"))) return error("Authentication Failed");
        switch (action) {
            case "validatelogin":
                for (JSONObject c : clients.values()) {
                    if (c.optString("email").equalsIgnoreCase(p.get("email")) && c.optString("password").equals(p.get("password2"))) {
                        return obj("result", "success", "userid", c.optInt("id"));
                    }
                }
                return error("Email or Password Invalid");
            case "getclientsdetails": return clientDetails(p);
            case "getclientsdomains": return clientDomains(p);
            case "addorder": return addOrder(p);
            case "getinvoice": {
                Invoice inv = invoices.get(p.get("invoiceid"));
                if (inv == null) return error("Invoice ID Not Found");
                return obj("result", "success", "invoiceid", Integer.parseInt(p.get("invoiceid")), "userid", Integer.parseInt(inv.client),
                        "status", inv.status, "total", text(inv.total));
            }
            case "applycredit": return applyCredit(p);
            case "addinvoicepayment": {
                Invoice inv = invoices.get(p.get("invoiceid"));
                if (inv == null) return error("Invoice ID Not Found");
                if (p.get("gateway") == null) return error("Payment Gateway is Required");
                if (new BigDecimal(p.get("amount")).compareTo(inv.total) < 0) return error("Amount does not cover the invoice total");
                inv.status = "Paid";
                inv.transid = p.get("transid");
                return obj("result", "success", "invoiceid", Integer.parseInt(p.get("invoiceid")));
            }
            case "createinvoice": {
                if (!clients.containsKey(p.get("userid"))) return error("Client ID Not Found");
                return obj("result", "success", "invoiceid", invoice(p.get("userid"), new BigDecimal(p.get("itemamount1"))), "status", "Unpaid");
            }
            case "addcredit": {
                JSONObject c = clients.get(p.get("clientid"));
                if (c == null) return error("Client ID Not Found");
                BigDecimal balance = new BigDecimal(c.optString("credit")).add(new BigDecimal(p.get("amount")));
                put(c, "credit", text(balance));
                return obj("result", "success", "newbalance", text(balance));
            }
            case "obtener_token": {
                byte[] token = new byte[32];
                random.nextBytes(token);
                return obj("token", Base64.getEncoder().encodeToString(token));
            }
            case "aplicar_pago": return applyPayment(p);
            default: return error("Command Not Found");
        }
    }

    private JSONObject clientDetails(Map<String, String> p) {
        JSONObject c = clients.get(p.get("clientid"));
        if (c == null) return error("Client Not Found");
        JSONObject answer = obj("result", "success", "client", obj("id", c.optInt("id"), "firstname", c.optString("firstname"),
                "lastname", c.optString("lastname"), "email", c.optString("email"), "groupid", c.optInt("groupid")));
        if ("true".equals(p.get("stats"))) {
            put(answer, "stats", obj("creditbalance", c.optString("credit"), "productsnumtotal", c.optInt("productsnumtotal")));
        }
        return answer;
    }

    private JSONObject clientDomains(Map<String, String> p) {
        JSONObject c = clients.get(p.get("clientid"));
        if (c == null) return error("Client Not Found");
        JSONArray all = c.optJSONArray("domains");
        int limit = p.containsKey("limitnum") ? Integer.parseInt(p.get("limitnum")) : all.length();
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length() && i < limit; i++) list.put(all.opt(i));
        return obj("result", "success", "totalresults", all.length(), "numreturned", list.length(),
                "domains", list.length() == 0 ? "" : obj("domain", list));
    }

    private JSONObject addOrder(Map<String, String> p) {
        JSONObject c = clients.get(p.get("clientid"));
        if (c == null) return error("Client ID Not Found");
        String tier = c.optInt("groupid") == 6 || c.optInt("groupid") == 7 ? "Reseller" : "WithoutHosting";
        BigDecimal subtotal = BigDecimal.ZERO;
        int items = 0;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            String domain;
            BigDecimal price;
            if (key.startsWith("domain[")) {
                domain = e.getValue();
                price = price(tld(domain), tier, Integer.parseInt(p.getOrDefault("regperiod" + key.substring(6), "1")), false);
            } else if (key.startsWith("domainrenewals[") && key.endsWith("]")) {
                domain = key.substring(15, key.length() - 1);
                price = price(tld(domain), tier, Integer.parseInt(e.getValue()), true);
            } else {
                continue;
            }
            if (price == null) return error("Domain not supported: " + domain);
            subtotal = subtotal.add(price);
            items++;
        }
        if (items == 0) return error("No items added to cart so order cannot proceed");
        subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);
        BigDecimal iva = subtotal.multiply(BigDecimal.valueOf(16)).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
        int invoiceId = invoice(p.get("clientid"), subtotal.add(iva));
        return obj("result", "success", "orderid", nextOrder++, "invoiceid", invoiceId);
    }

    private JSONObject applyCredit(Map<String, String> p) {
        Invoice inv = invoices.get(p.get("invoiceid"));
        if (inv == null) return error("Invoice ID Not Found");
        if (!inv.status.equals("Unpaid")) return error("Invoice Not in Unpaid Status");
        BigDecimal amount = new BigDecimal(p.get("amount"));
        JSONObject c = clients.get(inv.client);
        BigDecimal credit = new BigDecimal(c.optString("credit"));
        if (amount.compareTo(credit) > 0) return error("Amount exceeds customer credit balance");
        put(c, "credit", text(credit.subtract(amount)));
        if (amount.compareTo(inv.total) >= 0) inv.status = "Paid";
        return obj("result", "success", "invoiceid", Integer.parseInt(p.get("invoiceid")), "amount", text(amount),
                "invoicepaid", inv.status.equals("Paid"));
    }

    private JSONObject applyPayment(Map<String, String> p) {
        String nonce = p.getOrDefault("nonce", "");
        Invoice inv = invoices.get(p.get("invoiceid"));
        String msg = nonce.isEmpty() ? "Falta el nonce del pago"
                : usedNonces.contains(nonce) ? "El nonce ya fue usado"
                : inv == null ? "La factura no existe"
                : !inv.status.equals("Unpaid") ? "La factura ya fue pagada"
                : new BigDecimal(p.get("amount")).compareTo(inv.total) != 0 ? "El monto no coincide con la factura" : null;
        if (msg != null) return obj("status", false, "msg", msg);
        usedNonces.add(nonce);
        return obj("status", true, "transactionid", Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
    }

    private int invoice(String client, BigDecimal total) {
        invoices.put(String.valueOf(nextInvoice), new Invoice(client, total.setScale(2, RoundingMode.HALF_UP)));
        return nextInvoice++;
    }

    private static String tld(String domain) {
        return domain.substring(domain.indexOf('.') + 1);
    }

    private static String text(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static JSONObject error(String message) {
        return obj("result", "error", "message", message);
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
