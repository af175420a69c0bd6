// Stand-in for the company's SOAP back end, which these machines lack: answers the app's SOAP 1.1
// POSTs on loopback, computing every answer from an in-memory store seeded from stubs/server/seed.xml.
// Run it with main() (port 8085, the one R.string.URL names), or from a test with start(0).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers SOAP calls over HTTP on a loopback port from in-memory tables loaded from the seed file.
 * handle takes the first element inside Body as the method, its child elements as parameters (null
 * where xsi:null is true) plus the caller's address under #caller, and runs the matching handler
 * under the instance's lock. The result is wrapped in NameResponse/NameResult; an unknown method
 * or any exception becomes an HTTP 500 SOAP fault. Handlers use find, first, insert and remove,
 * which match rows by exact field values, and signedIn runs its handler only once user and
 * location check out. url and stop need the server start creates.
 */
public class BackEnd {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final int PORT = 8085;
    static final String SEED = "stubs/server/seed.xml";

    /** The store: table name to rows, each row field name to value. */
    final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    /** Method name to handler; a handler gets the parameters and gives the XML inside MethodResult. */
    final Map<String, Function<Map<String, String>, String>> methods = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws Exception {
        BackEnd backEnd = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Back-end stand-in listening on " + backEnd.url());
    }

    /** Starts on a loopback port; 0 takes any free one. */
    public static BackEnd start(int port) throws Exception {
        BackEnd backEnd = new BackEnd();
        backEnd.load(new File(SEED));
        backEnd.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backEnd.http.createContext("/", backEnd::handle);
        backEnd.http.start();
        return backEnd;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/Service.asmx";
    }

    public void stop() {
        http.stop(0);
    }

    BackEnd() {
        methods.put("VerifyADCreds", p -> {
            Map<String, String> company = first("company", "adUser", p.get("adUser"), "adPass", htmlDecode(p.get("adPass")));
            return company == null
                    ? fields("dbid", "*FAILED*", "dbserver", "none", "message", "The company account or password is not valid.")
                    : fields("dbid", company.get("dbid"), "dbserver", company.get("dbserver"), "message", company.get("name"));
        });
        methods.put("VerifyRMCreds", p -> {
            Map<String, String> user = first("user", "dbid", p.get("dbid"), "username", p.get("rmUser"), "password", htmlDecode(p.get("rmPass")));
            return user == null
                    ? fields("dbid", "*FAILED*", "dbserver", "none", "message", "The user name or password is not valid.")
                    : fields("dbid", user.get("dbid"), "dbserver", first("company", "dbid", user.get("dbid")).get("dbserver"), "message", "Welcome " + user.get("name"));
        });
        methods.put("HasLocations", p -> status(find("location", "dbid", p.get("dbid")).isEmpty() ? "NO" : "YES"));
        methods.put("GetLocationsForUser", p -> first("user", "dbid", p.get("dbid"), "username", p.get("username")) == null
                ? error("Unknown user " + p.get("username") + ".")
                : rows(find("location", "dbid", p.get("dbid")), "name", "id"));
        methods.put("GetLicenseInfo", p -> error("No license is available for this device. Please contact your administrator."));
        methods.put("IsLocal", p -> {
            InetAddress caller = InetAddress.getLoopbackAddress();
            try {
                caller = InetAddress.getByName(p.get("#caller"));
            } catch (Exception e) {
            }
            return String.valueOf(caller.isLoopbackAddress() || caller.isSiteLocalAddress() || caller.isLinkLocalAddress());
        });
        methods.put("RegisterDevice", p -> signedIn(p, user -> {
            remove("device", "dbid", user.get("dbid"), "deviceIdentifier", p.get("deviceIdentifier"));
            insert("device", "dbid", user.get("dbid"), "username", user.get("username"), "deviceIdentifier", p.get("deviceIdentifier"), "token", p.get("token"), "location", p.get("location"));
            return status("Device registered.");
        }));
        methods.put("DeregisterDevice", p -> signedIn(p, user -> {
            remove("device", "dbid", user.get("dbid"), "deviceIdentifier", p.get("deviceIdentifier"));
            return status("Device removed.");
        }));
        InspectionMethods.register(this);
        IssueMethods.register(this);
        PaymentMethods.register(this);
        RmCaptureMethods.register(this);
    }

    /** Answers with the handler's reply when the standard parameters name a user of the db and a location of it (or none). */
    String signedIn(Map<String, String> p, Function<Map<String, String>, String> handler) {
        Map<String, String> user = first("user", "dbid", p.get("dbid"), "username", p.get("username"), "password", p.get("password"));
        if (user == null) {
            return error("The user name or password is not valid.");
        }
        if (!"".equals(p.get("location")) && first("location", "dbid", p.get("dbid"), "id", p.get("location")) == null) {
            return error("Unknown location.");
        }
        return handler.apply(user);
    }

    void handle(HttpExchange exchange) {
        int code = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element call = children((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
            Map<String, String> p = new HashMap<>();
            for (Element param : children(call)) {
                p.put(param.getLocalName(), "true".equals(param.getAttributeNS(XSI, "null")) ? null : param.getTextContent());
            }
            p.put("#caller", exchange.getRemoteAddress().getAddress().getHostAddress());
            String name = call.getLocalName();
            Function<Map<String, String>, String> method = methods.get(name);
            if (method == null) {
                throw new IllegalArgumentException("Server did not recognize the method " + name + ".");
            }
            String result;
            synchronized (this) {
                result = method.apply(p);
            }
            body = "<" + name + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + name + "Result>" + result
                    + "</" + name + "Result></" + name + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        try {
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                    + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(code, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    // ---- replies --------------------------------------------------------------------------------

    /** Name/value pairs as elements; an empty or null value leaves its element out. */
    static String fields(String... pairs) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null && !pairs[i + 1].isEmpty()) {
                s.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
            }
        }
        return s.toString();
    }

    /** One Row element per store row, holding the named fields. */
    static String rows(List<Map<String, String>> rows, String... names) {
        StringBuilder s = new StringBuilder();
        for (Map<String, String> row : rows) {
            s.append("<Row>");
            for (String name : names) {
                s.append(fields(name, row.get(name)));
            }
            s.append("</Row>");
        }
        return s.toString();
    }

    static String status(String message) {
        return fields("type", "OK", "message", message);
    }

    static String error(String message) {
        return fields("type", "ERROR", "message", message);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Undoes the HTML encoding the app puts on some values before sending. */
    static String htmlDecode(String text) {
        return text == null ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Parses an inputXML parameter (HTML-encoded, with stray ampersands escaped); null if unreadable. */
    static Element parseInput(String encoded) {
        try {
            String xml = htmlDecode(encoded).replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+);)", "&amp;");
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- store ----------------------------------------------------------------------------------

    void load(File seed) throws Exception {
        for (Element element : children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(seed).getDocumentElement())) {
            Map<String, String> row = new LinkedHashMap<>();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                row.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            tables.computeIfAbsent(element.getTagName(), t -> new ArrayList<>()).add(row);
        }
    }

    /** The rows of a table whose fields equal the given name/value pairs. */
    public List<Map<String, String>> find(String table, String... pairs) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : tables.getOrDefault(table, new ArrayList<>())) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                match &= pairs[i + 1] != null && pairs[i + 1].equals(row.get(pairs[i]));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    public Map<String, String> first(String table, String... pairs) {
        List<Map<String, String>> found = find(table, pairs);
        return found.isEmpty() ? null : found.get(0);
    }

    void insert(String table, String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put(pairs[i], pairs[i + 1]);
        }
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
    }

    void remove(String table, String... pairs) {
        tables.getOrDefault(table, new ArrayList<>()).removeAll(find(table, pairs));
    }

    static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
