/*
 * Stand-in for the shop's website, which can't be had here: a JDK-only HTTPS server on localhost.
 * Run from the project folder: java stubs/Site.java <port, 0 for any free one> <link code> [TrxID=amount ...]
 * The arguments after the code are the shop's open orders. It makes target/site.p12, a self-signed
 * certificate for localhost, with keytool when missing, prints its address, then each call it serves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Site {
  static String code, token;
  static final Map<String, Double> orders = new HashMap<>();

  public static void main(String[] a) throws Exception {
    File ks = new File("target/site.p12");
    ks.getParentFile().mkdirs();
    if (!ks.exists()) new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-keyalg", "RSA", "-alias", "site", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
    KeyStore k = KeyStore.getInstance("PKCS12");
    k.load(new FileInputStream(ks), "changeit".toCharArray());
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(k, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(a[0])), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    code = a[1];
    for (int i = 2; i < a.length; i++) orders.put(a[i].split("=")[0], Double.valueOf(a[i].split("=")[1]));
    s.createContext("/api/sms/", Site::serve);
    s.start();
    System.out.println("https://localhost:" + s.getAddress().getPort());
  }

  static synchronized void serve(HttpExchange x) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String p : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
      if (p.contains("=")) form.put(URLDecoder.decode(p.split("=", 2)[0], StandardCharsets.UTF_8),
          URLDecoder.decode(p.split("=", 2)[1], StandardCharsets.UTF_8));
    String path = x.getRequestURI().getPath(), answer;
    int status = 200;
    if (path.equals("/api/sms/pair")) {
      if (code == null || !code.equals(form.get("code"))) {
        status = 400; answer = json("error", "This link code is wrong or already used.");
      } else {
        code = null; token = UUID.randomUUID().toString();
        answer = json("token", token, "account", "Shop at " + x.getRequestHeaders().getFirst("Host"),
            "device", form.get("device"));
      }
    } else if (token == null || !("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
      status = 401; answer = json("error", "This phone is not linked to the site.");
    } else answer = path.equals("/api/sms/ping") ? json("ok", "true") : read(String.valueOf(form.get("text")));
    byte[] b = answer.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length);
    x.getResponseBody().write(b);
    x.close();
    System.out.println(path + " " + form + " -> " + status + " " + answer);
  }

  /** What the shop makes of a payment SMS: its status and the amount it read. */
  static String read(String text) {
    Matcher amount = Pattern.compile("(?i)(?:Tk|BDT)\\s*:?\\s*([\\d,]+(?:\\.\\d+)?)").matcher(text);
    Matcher trx = Pattern.compile("(?i)(?:TrxID|TxnID)\\s*:?\\s*(\\w+)").matcher(text);
    if (!amount.find() || !trx.find()) return json("status", "unreadable", "amount", "");
    String a = amount.group(1).replace(",", "");
    Double due = orders.get(trx.group(1));
    // Only an SMS that says money was received brings money in; any other reports money sent out.
    return json("status", !text.toLowerCase().contains("received") ? "outgoing"
        : due == null ? "waiting" : Double.parseDouble(a) >= due ? "matched" : "underpaid", "amount", a);
  }

  static String json(String... kv) {
    StringBuilder j = new StringBuilder();
    for (int i = 0; i < kv.length; i += 2)
      j.append(j.length() == 0 ? "{\"" : ",\"").append(kv[i]).append("\":\"")
          .append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
    return j.append('}').toString();
  }
}
