/*
 * Stand-in for the CAS server (a sign-in service is not rebuilt here): login by user name alone,
 * CAS 2.0 ticket validation with proxy granting tickets, and single sign-out. It listens on
 * loopback at the port given on its command line, under /cas.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a login form, issues service tickets under a CASTGC grant cookie, validates each ticket
 * once (optionally calling a pgtUrl back), and on logout posts a SAML logout request to the
 * service of every ticket under that grant.
 */
public class CasServer {

    private final AtomicInteger counter = new AtomicInteger();
    /** ticket -> {service, user} of every ticket issued */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();
    private final Map<String, Boolean> used = new ConcurrentHashMap<String, Boolean>();
    /** CASTGC cookie -> tickets issued under it */
    private final Map<String, List<String>> grants = new ConcurrentHashMap<String, List<String>>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        final CasServer cas = new CasServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cas/", exchange -> {
            try {
                cas.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        String grant = cookie(exchange, "CASTGC");
        if (path.endsWith("/login")) {
            String service = params.get("service");
            String user = params.get("username");
            // Even with a CASTGC cookie, a request without a username gets the form again, unlike
            // CAS, which redirects a signed-in browser at once with a new ticket.
            if (user == null) {
                respond(exchange, 200, "text/html", "<html><body><form action='login'>"
                        + "<input type='hidden' name='service' value='" + service + "'/>"
                        + "User: <input name='username'/> <input type='submit' value='Login'/></form></body></html>");
                return;
            }
            // Ticket ids here come from one counter and never expire, unlike CAS, whose tickets
            // are random and short-lived.
            String ticket = "ST-" + counter.incrementAndGet();
            tickets.put(ticket, new String[] {service, user});
            if (grant == null) grant = "TGT-" + counter.incrementAndGet();
            grants.computeIfAbsent(grant, g -> new ArrayList<String>()).add(ticket);
            exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + grant + "; Path=/cas");
            exchange.getResponseHeaders().add("Location", append(service, "ticket=" + ticket));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.endsWith("/serviceValidate") || path.endsWith("/proxyValidate")) {
            respond(exchange, 200, "text/xml", validate(params.get("ticket"), params.get("service"), params.get("pgtUrl")));
        } else if (path.endsWith("/logout")) {
            List<String> issued = grant == null ? null : grants.remove(grant);
            if (issued != null) {
                for (String ticket : issued) {
                    post(tickets.get(ticket)[0], "logoutRequest=" + URLEncoder.encode(
                            "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"LR-"
                            + counter.incrementAndGet() + "\" Version=\"2.0\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                            + tickets.get(ticket)[1] + "</saml:NameID><samlp:SessionIndex>" + ticket
                            + "</samlp:SessionIndex></samlp:LogoutRequest>", "UTF-8"));
                }
            }
            respond(exchange, 200, "text/html", "<html><body>Logged out.</body></html>");
        } else {
            respond(exchange, 404, "text/plain", "not found");
        }
    }

    private String validate(String ticket, String service, String pgtUrl) throws IOException {
        String[] issued = ticket == null ? null : tickets.get(ticket);
        // A service mismatch also gives INVALID_TICKET here, where CAS answers INVALID_SERVICE,
        // and proxyValidate never adds a cas:proxies list.
        if (issued == null || !issued[0].equals(service) || used.putIfAbsent(ticket, Boolean.TRUE) != null) {
            return "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
                    + "<cas:authenticationFailure code='INVALID_TICKET'>ticket " + ticket
                    + " not recognized</cas:authenticationFailure>\n</cas:serviceResponse>";
        }
        String pgt = "";
        if (pgtUrl != null) {
            int n = counter.incrementAndGet();
            HttpURLConnection conn = (HttpURLConnection) new URL(append(pgtUrl, "pgtIou=PGTIOU-" + n + "&pgtId=PGT-" + n)).openConnection();
            if (conn.getResponseCode() == 200) {
                pgt = "<cas:proxyGrantingTicket>PGTIOU-" + n + "</cas:proxyGrantingTicket>\n";
            }
            conn.disconnect();
        }
        return "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n<cas:authenticationSuccess>\n<cas:user>"
                + issued[1] + "</cas:user>\n" + pgt + "</cas:authenticationSuccess>\n</cas:serviceResponse>";
    }

    private static void post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        conn.getResponseCode();
        conn.disconnect();
    }

    private static String append(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String cookie(HttpExchange exchange, String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair[0].equals(name) && pair.length == 2) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
