// Stand-in for the domain registries' whois servers (TCP port 43 on 127.0.0.1), for tests and the
// start command; not the real service. Records and not-found texts: stubs/data/whois.json.
// Registered: laurafotos.com, herrerahosting.net, cafelaura.com.mx, lauratienda.mx, lauragomez.org.
package com.priririo.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads whole-domain records and per-suffix not-found texts, each joined from JSON line arrays
 * with CRLF, and serves one query per connection on its own daemon thread. The first line, trimmed
 * and lowercased, gets its record; otherwise each leading label is stripped in turn, so
 * cafelaura.com.mx tries com.mx before mx, and the first known suffix's text is returned with the
 * domain filled in.
 */
public final class WhoisStandIn {
    private final Map<String, String> records = new HashMap<>();
    private final Map<String, String> notFound = new HashMap<>();
    private final ServerSocket socket = new ServerSocket();

    private WhoisStandIn(Path file) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(file));
            load(data.getJSONObject("records"), records);
            load(data.getJSONObject("notfound"), notFound);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static WhoisStandIn start() throws IOException {
        WhoisStandIn s = new WhoisStandIn(Path.of(System.getProperty("standin.data", "stubs/data"), "whois.json"));
        s.socket.setReuseAddress(true);
        // Every registry is answered from this one loopback socket on port 43, where real whois
        // has a separate server for each registry.
        s.socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 43));
        Thread t = new Thread(s::acceptLoop, "whois-standin");
        t.setDaemon(true);
        t.start();
        return s;
    }

    private static void load(JSONObject from, Map<String, String> to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray lines = from.getJSONArray(key);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) text.append(lines.getString(i)).append("\r\n");
            to.put(key, text.toString());
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "whois-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the client went away before it was served
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            String domain = line == null ? "" : line.trim().toLowerCase(Locale.ROOT);
            client.getOutputStream().write(answer(domain).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            // client went away
        }
    }

    /** The domain's record, else the not-found text of the registry of its longest known suffix. */
    private String answer(String domain) {
        if (records.containsKey(domain)) return records.get(domain);
        for (String tld = domain; tld.indexOf('.') >= 0; ) {
            tld = tld.substring(tld.indexOf('.') + 1);
            if (notFound.containsKey(tld)) {
                return notFound.get(tld).replace("{domain}", domain).replace("{DOMAIN}", domain.toUpperCase(Locale.ROOT));
            }
        }
        return "No whois server is known for this kind of object.\r\n";
    }
}
