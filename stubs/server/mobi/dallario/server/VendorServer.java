/*
 * VendorServer: a plain stand-in for the app vendor's HTTP server, used by the tests and by a local
 * run of the app. It keeps in memory what the app sends and answers in the reply shapes the app
 * reads. It commands no devices: a command posted from the web dashboard only waits in a queue
 * until that device pulls it, and an SoS is held as the FCM push SOS for that device.
 *
 * Licences: the only voucher granted without payment is the trial voucher named in plans.json
 * (once per account and phone). No payment gateway is connected here, so an order, voucher, PayPal
 * payment or store purchase counts as paid only after markPaid(...) (test code) has named it.
 *
 * Run alone (JDK only):  java stubs/server/mobi/dallario/server/VendorServer.java [port] [plans.json]
 * Port 0 takes a free port; the port is printed. Point the app at it with
 * -Ddallario.server=http://127.0.0.1:<port>.
 */
package mobi.dallario.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class VendorServer {

    static final long DAY = 86400L;

    static class User {
        String email, password, firstName = "User", contact = "", altContact = "", city = "";
        String userId;
        boolean trialUsed;
    }

    static class Device {
        String id, email, firstName = "User", deviceName = "", imei = "", imei2 = "", serial = "", fcm = "";
        String passphrase, plan, type;
        long expiry; // epoch seconds
        List<String> queue = new ArrayList<>();
        List<String> pushes = new ArrayList<>(); // FCM data messages ("message") held for the device
    }

    static class Voucher {
        String code, plan, owner;
        boolean paid;
        long expiry; // set when first used
        List<String> devices = new ArrayList<>();
    }

    static class Order {
        String id, gateway, plan, email = "", queryId = "", voucher;
        long number;
        double amount;
        boolean paid;
    }

    private final HttpServer http;
    private final Map<String, Object> data;
    private final KeyPair rsa;
    private final String checksumKey;
    private final Random rnd = new SecureRandom();
    private final byte[] speedFile = new byte[512 * 1024];
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Voucher> vouchers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<String> paidRefs = new ArrayList<>();
    private final Map<String, String[]> sessions = new LinkedHashMap<>(); // sessid -> email, name, token
    private final Map<String, String> queryPromos = new LinkedHashMap<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    private final List<Object[]> received = new ArrayList<>(); // {path, fields}
    private final List<Map<String, Object>> serials = new ArrayList<>(); // trial phones
    private String[] lastPosition; // lat, lon of the latest location report (LD or LP) received
    private int seq = 1000;

    private VendorServer(int port, File plans) throws Exception {
        data = obj(new Json(new String(Files.readAllBytes(plans.toPath()), StandardCharsets.UTF_8)).value());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        rsa = g.generateKeyPair();
        rnd.nextBytes(speedFile);
        checksumKey = hex(16);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    // ---------------------------------------------------------------- API for tests and main

    /** Starts a server on 127.0.0.1; port 0 takes a free one. Plans come from -Ddallario.plans or stubs/server/plans.json. */
    public static VendorServer start(int port) {
        String p = System.getProperty("dallario.plans");
        File f = p != null ? new File(p) : new File("stubs/server/plans.json");
        if (!f.exists()) f = new File("plans.json");
        try {
            return new VendorServer(port, f);
        } catch (Exception e) {
            throw new IllegalStateException("VendorServer could not start: " + e, e);
        }
    }

    public static void main(String[] args) {
        if (args.length > 1) System.setProperty("dallario.plans", args[1]);
        VendorServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("VendorServer listening on http://127.0.0.1:" + s.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an account (as the web site would), so /device/login knows the email. */
    public synchronized void addUser(String email, String password) {
        user(email).password = password;
    }

    /** Records a payment as paid: an order id, a voucher code, a PayPal payment id or a store purchase token. Returns the voucher code when there is one yet. */
    public synchronized String markPaid(String ref) {
        Order o = orders.get(ref);
        if (o != null) {
            o.paid = true;
            return voucherOf(o).code;
        }
        Voucher v = vouchers.get(ref);
        if (v != null) {
            v.paid = true;
            return ref;
        }
        paidRefs.add(ref);
        return ref;
    }

    /** Holds a notification for one device ("" = every device); notificationText is the JSON text the app stores. Returns its server id. */
    public synchronized int addNotification(String deviceId, String type, String drawerType, String notificationText, long start, long end) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", ++seq);
        n.put("type", type);
        n.put("read_flag", "0");
        n.put("read_timestamp", "");
        n.put("show_flag", "1");
        n.put("notification_text", notificationText);
        n.put("drawer_type", drawerType);
        n.put("start_timestamp", String.valueOf(start));
        n.put("end_timestamp", String.valueOf(end));
        n.put("device", deviceId);
        notifications.add(n);
        return seq;
    }

    /** Ends every dashboard session, so session calls answer 403. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** The fields of every request sent to this path, oldest first. */
    public synchronized List<Map<String, Object>> received(String path) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object[] r : received) if (r[0].equals(path)) l.add(obj(r[1]));
        return l;
    }

    /** Queues a command (wire format) for a device, as miControls would; an unknown id is recorded as a bare device. */
    public synchronized void queueCommand(String deviceId, String command) {
        Device d = devices.get(deviceId);
        if (d == null) {
            d = new Device();
            d.id = deviceId;
            d.email = "";
            devices.put(deviceId, d);
        }
        d.queue.add(command);
    }

    /** The FCM pushes held for a device (no push channel here: a test hands them to the app). */
    public synchronized List<String> pendingPushes(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? new ArrayList<String>() : new ArrayList<>(d.pushes);
    }

    /** The commands waiting for a device, in the app's wire format. */
    public synchronized List<String> pendingCommands(String deviceId) {
        Device d = devices.get(deviceId);
        return d == null ? new ArrayList<String>() : new ArrayList<>(d.queue);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/{2,}", "/"); // "//x" is no authority here
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/speedtest/")) {
                if (path.equals("/speedtest/upload.php")) send(ex, 200, "text/plain", ("size=" + body.length).getBytes());
                else if (path.equals("/speedtest/servers")) send(ex, 200, "application/json", speedServers(ex).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", speedFile);
                return;
            }
            Map<String, Object> f = fields(ex, body);
            Object reply;
            synchronized (this) {
                received.add(new Object[]{path, f});
                reply = route(ex, path, f, "http://" + ex.getRequestHeaders().getFirst("Host"));
            }
            if (reply instanceof Integer) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", "error");
                m.put("msg", (Integer) reply == 404 ? "Unknown path" : "Not allowed");
                send(ex, (Integer) reply, "application/json", Json.write(m).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else {
                int code = reply instanceof Map && obj(reply).containsKey("_code") ? (Integer) obj(reply).remove("_code") : 200;
                send(ex, code, "application/json", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Where this stand-in stands (its speed-test host entry). */
    private static final String SPEED_LAT = "59.9139", SPEED_LON = "10.7522";

    /** The speed-test host list: this server only, and the caller's position from its latest location report, or none. */
    private synchronized String speedServers(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("url", "http://" + host + "/speedtest/upload.php");
        server.put("lat", SPEED_LAT);
        server.put("lon", SPEED_LON);
        server.put("name", "Local");
        server.put("country", "Local");
        server.put("sponsor", "VendorServer stand-in");
        server.put("host", host);
        server.put("download", "http://" + host + "/speedtest/");
        Map<String, Object> client = new LinkedHashMap<>();
        if (lastPosition != null) {
            client.put("lat", lastPosition[0]);
            client.put("lon", lastPosition[1]);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("client", client);
        List<Object> servers = new ArrayList<>();
        servers.add(server);
        reply.put("servers", servers);
        return Json.write(reply);
    }

    private Object route(HttpExchange ex, String path, Map<String, Object> b, String base) {
        switch (path) {
            case "/device/login": return validate(b);
            case "/device/login/login": return login(b);
            case "/device/register_new": return register(b);
            case "/device/renew": return renew(b);
            case "/device/add-to-device": return addToGroup(b);
            case "/device/settings": return deviceSettings(b);
            case "/device/register_dummy": {
                Map<String, Object> m = ok("Device recorded; register to get a licence");
                m.put("DEVICE_ID", "dummy" + (++seq));
                return serverSettings(m);
            }
            case "/device/pending-commands": return pending(b);
            case "/device/message": return messages(b);
            case "/device/notification_fetch": return notificationsFor(b);
            case "/appdashboard/dashboard":
            case "/appdashboard/fetch-device-expiry":
            case "/appdashboard/micontrols":
            case "/appdashboard/add-device": return dashboard(ex, path, b);
            case "/payment/get-all-payment-options":
            case "/payment/get-payment-options": return paymentOptions(b, base);
            case "/payment/getPurchaseDetails": return purchaseDetails(b, base);
            case "/payment/validatePromoCodeWebService": return promo(b);
            case "/payment/getPaytmPaymentRequest": return paytmRequest(b, base);
            case "/payment/PaytmResponseHandler": return paytmResponse(b);
            case "/payment/verifypaypalpayment":
            case "/payment/verifypaytmpayment": return verifyPaypal(b);
            case "/payment/getInstamojoPaymentRequest": return instamojoRequest(b, base);
            case "/payment/getRSA": return rsaKey(b);
            case "/payment/ResponseHandler":
            case "/payment/InstamojoResponseHandler":
            case "/payment/web-return": return resultPage(b);
            case "/payment/web": return webPaymentPage(b, base);
            case "/payment/getGooglePaymentRequest": return ok("Request recorded");
            case "/payment/GooglePayResponseHandler": return storePurchase(b, s(b, "purchase_token"), s(b, "order_id"), s(b, "sku"));
            case "/payment/SamsungPayResponseHandler": {
                Map<String, Object> p = obj(decodedJson(b.get("purchase")));
                return storePurchase(b, s(p, "purchase_id"), s(p, "order_id"), "");
            }
            case "/payment/JunoGetTid": {
                Map<String, Object> m = ok("");
                m.put("trans_id", "T" + (++seq));
                return m;
            }
            case "/wrongpattern/technical": {
                List<Object> a = new ArrayList<>();
                a.add("success");
                a.add("Your request has been submitted");
                return a;
            }
            case "/tos": return "<html><body><h3>Terms of service</h3><p>Local stand-in of the vendor's site.</p></body></html>";
            case "/uninstall": return "<html><body><h3>Uninstall</h3><p>Remove device administration in the app, then uninstall it.</p></body></html>";
            default: return 404;
        }
    }

    // ---------------------------------------------------------------- accounts and devices

    private Object validate(Map<String, Object> b) {
        String name = s(b, "username").isEmpty() ? s(b, "email") : s(b, "username");
        User u = findUser(name);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", u != null ? "success" : "error");
        m.put("message", u != null ? "Welcome back" : "Not a valid user");
        return m;
    }

    private Object login(Map<String, Object> b) {
        User u = findUser(s(b, "username"));
        if (u == null || u.password == null || !u.password.equals(s(b, "password"))) {
            return error("Invalid username or password"); // 200: the app shows the reply's message
        }
        String[] sess = {u.email, "SESS" + hex(8), hex(16)};
        String id = hex(16);
        sessions.put(id, sess);
        Map<String, Object> m = ok("Logged in");
        m.put("session_name", sess[1]);
        m.put("sessid", id);
        m.put("token", sess[2]);
        return m;
    }

    private Object register(Map<String, Object> b) {
        String email = s(b, "email").isEmpty() ? s(b, "user_mail") : s(b, "email");
        if (email.isEmpty()) return error("Please enter your email");
        String code = s(b, "voucher_code").isEmpty() ? s(b, "group_name") : s(b, "voucher_code");
        Map<String, Object> trial = obj(data.get("trial"));
        Device d = devices.get(s(b, "device_id"));
        if (d != null && !email.equalsIgnoreCase(d.email)) d = null;
        String plan;
        long expiry;
        Voucher v = null;
        if (code.equals(s(trial, "voucher"))) {
            User known = findUser(email);
            if ((known != null && known.trialUsed) || trialPhone(b))
                return error("The free trial has already been used");
            plan = s(trial, "plan");
            expiry = now() + ((Number) trial.get("days")).longValue() * DAY;
        } else {
            v = voucherFor(code);
            String err = usable(v, d);
            if (err != null) return error(err);
            plan = v.plan;
            expiry = activate(v);
        }
        User u = user(email);
        if (!s(b, "first_name").isEmpty()) u.firstName = s(b, "first_name");
        if (!s(b, "contact").isEmpty()) u.contact = s(b, "contact");
        if (!s(b, "alt_contact").isEmpty()) u.altContact = s(b, "alt_contact");
        if (!s(b, "city").isEmpty()) u.city = s(b, "city");
        if (d == null) {
            d = new Device();
            d.id = "DR" + (++seq);
            d.passphrase = hex(3);
            devices.put(d.id, d);
        }
        d.email = u.email;
        d.firstName = u.firstName;
        d.deviceName = s(b, "device_name");
        d.imei = s(b, "imei");
        d.imei2 = s(b, "imei2");
        d.serial = s(b, "serial_no");
        d.fcm = s(b, "fcm_token");
        d.plan = plan;
        d.expiry = Math.max(d.expiry, expiry);
        if (v == null) {
            u.trialUsed = true;
            d.type = "trial";
            Map<String, Object> phone = new LinkedHashMap<>();
            phone.put("serial_no", d.serial);
            phone.put("imei", d.imei);
            serials.add(phone);
        } else {
            d.type = "paid";
            v.devices.add(d.id);
            if (v.owner == null) v.owner = u.email;
        }
        return settings(d, "Registered successfully", true);
    }

    private Object renew(Map<String, Object> b) {
        Device d = devices.get(s(b, "device_id"));
        String mail = s(b, "user_mail");
        for (Device x : devices.values()) {
            if (d != null) break;
            if (x.email.equalsIgnoreCase(mail) && ((!x.serial.isEmpty() && x.serial.equals(s(b, "serial_no")))
                    || (!x.imei.isEmpty() && x.imei.equals(s(b, "imei"))))) d = x;
        }
        if (d == null) return error("This device is not registered");
        Voucher v = voucherFor(s(b, "voucher_code"));
        if (v != null && v.devices.contains(d.id)) return error("This voucher has already been applied to this device");
        String err = usable(v, null);
        if (err != null) return error(err);
        d.expiry = Math.max(d.expiry, now()) + days(v.plan) * DAY;
        if (v.expiry == 0) v.expiry = d.expiry;
        v.devices.add(d.id);
        if (v.owner == null) v.owner = d.email;
        d.plan = v.plan;
        d.type = "paid";
        return settings(d, "Renewed successfully", false);
    }

    private Object addToGroup(Map<String, Object> b) {
        Device d = devices.get(s(b, "device_id"));
        if (d == null) return error("This device is not registered");
        String err = joinVoucher(voucherFor(s(b, "group_name")), d);
        return err != null ? error(err) : ok("Device added to group");
    }

    private Object deviceSettings(Map<String, Object> b) {
        Device d = devices.get(s(b, "device_id"));
        if (d == null) return error("Unknown device");
        if (!s(b, "fcm_token").isEmpty()) d.fcm = s(b, "fcm_token");
        return settings(d, "", false);
    }

    private Object pending(Map<String, Object> b) {
        Device d = devices.get(s(b, "device_id"));
        if (d == null) return error("Unknown device");
        Map<String, Object> m = ok("");
        m.put("messages", String.join("$^", d.queue));
        d.queue.clear();
        return m;
    }

    /** The messages come as JSON, or as multipart with the list as JSON text and each message's file as part "file_<id>". */
    private Object messages(Map<String, Object> b) {
        b.put("messages", decodedJson(b.get("messages")));
        List<Object> l = new ArrayList<>(list(b.get("messages")));
        if (b.get("message") != null) l.add(s(b, "message"));
        for (Object o : l) { // "<device>@^LD|LP@^<id>@^<report>": latitude and longitude are report fields 11 and 12
            String[] f = (o instanceof Map ? s(obj(o), "content") : String.valueOf(o)).split("@\\^");
            if (f.length > 15 && f[1].matches("LD|LP") && f[14].matches("-?[\\d.]+")) lastPosition = new String[]{f[14], f[15]};
        }
        Map<String, Object> m = ok(l.size() + " message(s) received");
        m.put("received", l.size());
        return m;
    }

    private Object notificationsFor(Map<String, Object> b) {
        long max = 0;
        try {
            max = Long.parseLong(s(b, "max_server_id"));
        } catch (NumberFormatException ignored) {
        }
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            String dev = s(n, "device");
            if (((Number) n.get("id")).longValue() > max && (dev.isEmpty() || dev.equals(s(b, "device_id")))) {
                Map<String, Object> c = new LinkedHashMap<>(n);
                c.remove("device");
                l.add(c);
            }
        }
        Map<String, Object> m = ok("");
        m.put("notification", l);
        return m;
    }

    // ---------------------------------------------------------------- web dashboard

    private Object dashboard(HttpExchange ex, String path, Map<String, Object> b) {
        String email = sessionUser(ex);
        if (email == null) return 403;
        List<Object> devs = new ArrayList<>();
        for (Device d : devices.values()) if (d.email.equalsIgnoreCase(email)) devs.add(deviceJson(d));
        Map<String, Object> m = ok("");
        if (path.endsWith("/dashboard")) {
            m.put("devices", devs);
        } else if (path.endsWith("/fetch-device-expiry")) {
            m.put("device_details", devs);
            Voucher best = null;
            for (Voucher v : vouchers.values())
                if (v.paid && email.equalsIgnoreCase(v.owner) && (best == null || free(v) > 0)) best = v;
            if (best != null) {
                Map<String, Object> vd = new LinkedHashMap<>();
                vd.put("voucher", best.code);
                vd.put("user_count", String.valueOf(users(best.plan)));
                vd.put("duration", String.valueOf(days(best.plan)));
                vd.put("free_count", String.valueOf(free(best)));
                m.put("voucher_details", vd);
            }
        } else {
            Device d = devices.get(s(b, "device_id"));
            if (d == null || !d.email.equalsIgnoreCase(email)) return error("Device not found");
            if (path.endsWith("/add-device")) {
                Voucher v = voucherFor(s(b, "voucher"));
                if (v != null && !email.equalsIgnoreCase(v.owner)) return error("This voucher belongs to another account");
                String err = joinVoucher(v, d);
                return err != null ? error(err) : ok(d.firstName + "'s " + d.deviceName + " added");
            }
            List<String> wire = new ArrayList<>(), push = new ArrayList<>();
            for (Object o : list(b.get("commands"))) {
                Map<String, Object> c = obj(o);
                String arg = s(c, "command_data");
                switch (s(c, "command")) {
                    case "LOCK": wire.add(cmd("LK", arg)); break;
                    case "DISPLAY": wire.add(cmd("IN", arg)); break;
                    case "SIREN": wire.add(cmd("RR", arg)); break;
                    case "PLDR": wire.add(cmd("LP", arg)); break;
                    case "SOS": push.add("SOS"); break; // the app takes SoS as the FCM push SOS
                    case "UNDO": wire.add(cmd("RE", arg)); wire.add(cmd("ID", arg)); break;
                    case "SNEAKIE": wire.add(cmd("SK", arg)); break;
                    case "REMOVE_DEVICE": wire.add(cmd("RM", arg)); break;
                    case "WIPE": wire.add(cmd("WP", arg)); break;
                    case "CMD_SIMCHANGE": wire.add(cmd("SC", arg)); break;
                    default: return error("Unknown command " + s(c, "command"));
                }
            }
            if (wire.isEmpty() && push.isEmpty()) return error("No command given");
            d.queue.addAll(wire);
            d.pushes.addAll(push);
            return ok("Command sent to " + d.deviceName);
        }
        return m;
    }

    private String cmd(String type, String arg) {
        return type + "@^" + (++seq) + (arg.isEmpty() ? "" : "@^" + arg);
    }

    private String sessionUser(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String token = ex.getRequestHeaders().getFirst("X-CSRF-Token");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            String[] sess = kv.length == 2 ? sessions.get(kv[1]) : null;
            if (sess != null && sess[1].equals(kv[0]) && sess[2].equals(token)) return sess[0];
        }
        return null;
    }

    // ---------------------------------------------------------------- plans and payments

    private Object paymentOptions(Map<String, Object> b, String base) {
        String queryId = s(b, "query_id");
        if (!queryPromos.containsKey(queryId)) {
            queryId = "Q" + (++seq);
            queryPromos.put(queryId, "");
        }
        Map<String, Object> m = ok("");
        m.putAll(obj(data.get("paywall")));
        m.put("query_id", queryId);
        String promo = s(b, "promo_code");
        if (!promo.isEmpty() && !promo.equals("null")) {
            boolean valid = obj(data.get("promo_codes")).containsKey(promo);
            m.put("promo_status", valid ? "success" : "error");
            m.put("promo_msg", valid ? "Promo code " + promo + " applied" : "Invalid promo code");
            if (valid) queryPromos.put(queryId, promo);
        }
        m.put("web_redirect", base + "/payment/web-return");
        List<Object> options = new ArrayList<>(), google = new ArrayList<>();
        for (Object g : list(data.get("gateways"))) {
            for (Object po : list(data.get("plans"))) {
                Map<String, Object> p = obj(po), o = new LinkedHashMap<>();
                o.put("method", g);
                o.put("plan", p.get("id"));
                o.put("voucher_text", "<b>" + p.get("title") + "</b><br>" + p.get("desc") + "<br>" + price(p, queryId) + " " + p.get("currency"));
                o.put("currency", p.get("currency"));
                o.put("amount", price(p, queryId));
                o.put("highlight", "1");
                o.put("active", "1");
                if ("web".equals(g)) o.put("button_url", base + "/payment/web?plan=" + p.get("id") + "&query_id=" + queryId);
                if ("PAYPAL".equals(g)) o.put("paypal_key", data.get("paypal_key"));
                options.add(o);
            }
        }
        for (Object po : list(data.get("plans"))) {
            Map<String, Object> p = obj(po), o = new LinkedHashMap<>();
            o.put("sku", p.get("sku"));
            o.put("sku_type", "inapp");
            o.put("voucher_text", "<b>@@title</b><br>@@desc<br>@@amount");
            o.put("pay_button_text", "Buy @@amount");
            google.add(o);
        }
        m.put("payment_options", options);
        m.put("google_inapp", google);
        m.put("samsung_inapp", google);
        return m;
    }

    private Object purchaseDetails(Map<String, Object> b, String base) {
        Map<String, Object> p = plan(null);
        String queryId = "Q" + (++seq);
        queryPromos.put(queryId, s(b, "promo_code"));
        Map<String, Object> m = ok("");
        m.put("voucher_text", "<b>" + p.get("title") + "</b><br>" + p.get("desc"));
        m.put("amount", price(p, queryId));
        m.put("currency", p.get("currency"));
        m.putAll(obj(data.get("ccavenue")));
        m.put("query_id", queryId);
        m.put("paypal_key", data.get("paypal_key"));
        m.put("paytm_merchant_id", obj(data.get("paytm")).get("MID"));
        if (b.containsKey("billing_email")) {
            Order o = order("INSTA", null, s(b, "billing_email"), queryId);
            m.put("redirect_url", base + "/payment/InstamojoResponseHandler?order_id=" + o.id);
        }
        return m;
    }

    private Object promo(Map<String, Object> b) {
        Object pct = obj(data.get("promo_codes")).get(s(b, "promo_code"));
        if (pct == null) return error("Invalid promo code");
        if (!s(b, "query_id").isEmpty()) queryPromos.put(s(b, "query_id"), s(b, "promo_code"));
        double amount = Double.parseDouble(s(plan(null), "amount"));
        double discount = Math.round(amount * ((Number) pct).doubleValue() / 100.0);
        Map<String, Object> m = ok("Promo code applied");
        m.put("amount", fmt(amount));
        m.put("discount", fmt(discount));
        m.put("final_amount", fmt(amount - discount));
        return m;
    }

    private Object paytmRequest(Map<String, Object> b, String base) {
        Map<String, Object> option = obj(decodedJson(b.get("jsonObject")));
        boolean enc = Boolean.TRUE.equals(b.get("isDataEncoded"));
        Order o = order("PAYTM", s(option, "plan"), enc ? plain(s(b, "billing_email")) : s(b, "billing_email"),
                enc ? plain(s(b, "query_id")) : s(b, "query_id"));
        Map<String, Object> p = new LinkedHashMap<>(obj(data.get("paytm")));
        p.put("ORDER_ID", o.id);
        p.put("CUST_ID", o.email);
        p.put("TXN_AMOUNT", fmt(o.amount));
        p.put("CALLBACK_URL", base + "/payment/PaytmResponseHandler");
        p.put("payt_STATUS", "");
        p.put("CHECKSUMHASH", sha256(Json.write(p) + checksumKey));
        Map<String, Object> m = ok("");
        m.put("paytm_params", p);
        return m;
    }

    private Object paytmResponse(Map<String, Object> b) {
        String id = s(b, "ORDERID").isEmpty() ? s(b, "ORDER_ID") : s(b, "ORDERID");
        Order o = orders.get(id);
        Map<String, Object> m = new LinkedHashMap<>();
        boolean paid = o != null && paid(o);
        m.put("order_status", paid ? "Success" : "Failure");
        m.put("msg", paid ? "Payment received" : "No payment has been received for order " + id);
        if (paid) {
            m.put("voucher", voucherOf(o).code);
            m.put("amount", fmt(o.amount));
            m.put("tracking_id", o.id);
            m.put("billing_email", o.email);
        }
        return m;
    }

    private Object verifyPaypal(Map<String, Object> b) {
        Object conf = b.containsKey("paypal_response") ? b.get("paypal_response") : b.get("paytm_response");
        Map<String, Object> c = obj(decodedJson(conf));
        String id = c.get("response") instanceof Map ? s(obj(c.get("response")), "id") : s(c, "id");
        Order o = orders.get(id);
        if (o == null && !id.isEmpty()) {
            o = order("PAYPAL", null, s(b, "primary_email"), s(b, "query_id"));
            orders.remove(o.id);
            o.id = id;
            orders.put(id, o);
        }
        if (o == null || !paid(o)) return error("The payment could not be verified");
        Map<String, Object> m = ok("Payment verified");
        m.put("voucher_code", voucherOf(o).code);
        return m;
    }

    private Object instamojoRequest(Map<String, Object> b, String base) {
        Map<String, Object> option = obj(decodedJson(b.get("jsonObject")));
        Order o = order("INSTA", s(option, "plan"), s(b, "billing_email"), s(b, "query_id"));
        Map<String, Object> m = ok("");
        m.put("redirect_url", base + "/payment/InstamojoResponseHandler?order_id=" + o.id);
        return m;
    }

    private Object rsaKey(Map<String, Object> b) {
        Order o = order("CCAVENUE", null, s(b, "billing_email"), "");
        Map<String, Object> m = ok("");
        m.put("RSA_key", Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()));
        m.put("order_id", o.id);
        return m;
    }

    private Object resultPage(Map<String, Object> b) {
        String id = s(b, "order_id").isEmpty() ? s(b, "orderNo") : s(b, "order_id");
        Order o = orders.get(id);
        String js, text;
        if (o != null && paid(o)) {
            String v = voucherOf(o).code;
            js = "Android.setStatus('success');Android.setVoucher('" + v + "');";
            text = "Payment received. Your voucher: " + v;
        } else {
            js = "Android.setStatus('failure');";
            text = "No payment has been received for order " + id + ".";
        }
        return "<html><body><p>" + text + "</p><script>if(window.Android){" + js + "}</script></body></html>";
    }

    private Object webPaymentPage(Map<String, Object> b, String base) {
        Order o = order("WEB", s(b, "plan"), "", s(b, "query_id"));
        return "<html><body><p>No payment gateway is connected to this server. Order " + o.id + " (" + fmt(o.amount) + " "
                + s(plan(o.plan), "currency") + ") waits for payment.</p><script>if(window.Android){Android.setCPTxnId('" + o.id
                + "');}</script><a href=\"" + base + "/payment/web-return?order_id=" + o.id + "\">Check payment</a></body></html>";
    }

    private Object storePurchase(Map<String, Object> b, String token, String orderId, String sku) {
        String ref = token.isEmpty() ? orderId : token;
        if (!orderId.isEmpty() && (paidRefs.contains(orderId) || orders.containsKey(orderId))) ref = orderId;
        Order o = orders.get(ref);
        if (o == null && !ref.isEmpty()) {
            String planId = null;
            for (Object po : list(data.get("plans"))) if (s(obj(po), "sku").equals(sku)) planId = s(obj(po), "id");
            o = order("STORE", planId, "", "");
            orders.remove(o.id);
            o.id = ref;
            orders.put(ref, o);
        }
        Map<String, Object> m;
        if (o != null && paid(o)) {
            m = ok("Thank you for your purchase");
            m.put("voucher_status", "active");
            m.put("voucher", voucherOf(o).code);
            m.put("dallarioOrderId", o.number);
        } else {
            m = error("The purchase could not be verified");
            m.put("voucher_status", "pending");
        }
        m.put("purchase_token", token);
        return m;
    }

    // ---------------------------------------------------------------- licence helpers

    private Order order(String gateway, String planId, String email, String queryId) {
        Order o = new Order();
        o.number = ++seq;
        o.id = "OD" + o.number;
        o.gateway = gateway;
        o.plan = s(plan(planId), "id");
        o.email = email;
        o.queryId = queryId;
        o.amount = Double.parseDouble(price(plan(planId), queryId));
        orders.put(o.id, o);
        return o;
    }

    private boolean paid(Order o) {
        if (paidRefs.remove(o.id)) o.paid = true;
        return o.paid;
    }

    private Voucher voucherOf(Order o) {
        if (o.voucher == null) {
            Voucher v = newVoucher(code15(), o.plan);
            v.owner = o.email.isEmpty() ? null : o.email;
            o.voucher = v.code;
        }
        return vouchers.get(o.voucher);
    }

    private Voucher newVoucher(String code, String planId) {
        Voucher v = new Voucher();
        v.code = code;
        v.plan = planId;
        v.paid = true;
        vouchers.put(code, v);
        return v;
    }

    /** A voucher code the app sent: a known voucher, or a reference a test marked paid. */
    private Voucher voucherFor(String code) {
        if (code.isEmpty()) return null;
        Voucher v = vouchers.get(code);
        if (v == null && paidRefs.remove(code)) v = newVoucher(code, s(plan(null), "id"));
        return v;
    }

    private String usable(Voucher v, Device d) {
        if (v == null || !v.paid) return "This voucher code is not valid or has not been paid";
        if (d != null && v.devices.contains(d.id)) return null;
        if (free(v) <= 0) return "This voucher has no licence left";
        if (v.expiry != 0 && v.expiry < now()) return "This voucher has expired";
        return null;
    }

    private String joinVoucher(Voucher v, Device d) {
        String err = usable(v, d);
        if (err != null) return err;
        if (v.devices.contains(d.id)) return "This device already uses this voucher";
        d.expiry = Math.max(d.expiry, activate(v));
        d.plan = v.plan;
        d.type = "paid";
        v.devices.add(d.id);
        return null;
    }

    private long activate(Voucher v) {
        if (v.expiry == 0) v.expiry = now() + days(v.plan) * DAY;
        return v.expiry;
    }

    private int free(Voucher v) {
        return users(v.plan) - v.devices.size();
    }

    /** Whether this phone had a trial; "", "unknown" and "N.A" identify no phone. */
    private boolean trialPhone(Map<String, Object> b) {
        for (Map<String, Object> p : serials)
            for (String k : new String[]{"serial_no", "imei"})
                if (s(b, k).matches("(?!unknown$|N\\.A).+") && s(b, k).equals(p.get(k))) return true;
        return false;
    }

    /** The reply of a registration, renewal or settings download: Settings keys the app stores through AppSettings.insertJson. */
    private Map<String, Object> settings(Device d, String msg, boolean withPassword) {
        User u = users.get(d.email.toLowerCase());
        long left = d.expiry < now() ? -1 : (d.expiry - now() + DAY - 1) / DAY; // days begun count
        Map<String, Object> features = new LinkedHashMap<>();
        for (Object f : list(plan(d.plan).get("features"))) features.put((String) f, left);
        Map<String, Object> m = ok(msg);
        m.put("DEVICE_ID", d.id);
        m.put("USER_ID", u == null ? "" : u.userId);
        m.put("EXPIRY_DATE", String.valueOf(d.expiry));
        m.put("SERVER_TIME", String.valueOf(now()));
        m.put("FEATURE_JSON", Json.write(features));
        m.put("SUBSCRIPTION_TYPE", d.plan);
        m.put("REGISTRATION_TYPE", d.type);
        m.put("PASSPHRASE", d.passphrase);
        m.put("MIN_APP_CODE", String.valueOf(data.get("min_app_code")));
        m.put("LATEST_APP_CODE", String.valueOf(data.get("latest_app_code")));
        for (Object po : list(data.get("plans")))
            m.put(s(obj(po), "id").toUpperCase() + "_DURATION", String.valueOf(obj(po).get("days")));
        m.put("LICENSE_COUNT", String.valueOf(users(d.plan)));
        if (withPassword && u != null) m.put("PASSWORD", u.password);
        for (Voucher v : vouchers.values()) {
            if (!v.devices.contains(d.id)) continue;
            Map<String, Object> share = new LinkedHashMap<>();
            share.put("text_share", "Join my dallaRio group with the group code " + v.code);
            m.put("GROUP_SHARE_DETAILS", share);
        }
        return serverSettings(m);
    }

    /** Settings of every settings reply, a not yet registered device's included: the server's SMS number and the support categories. */
    private Map<String, Object> serverSettings(Map<String, Object> m) {
        m.put("INCOMING_SMS_NUMBER", data.get("sms_number"));
        m.put("OUTGOING_SMS_NUMBER", data.get("sms_number"));
        m.put("ASKME_OPTIONS", list(data.get("support_categories")).stream().map(String::valueOf).collect(java.util.stream.Collectors.joining("$^")));
        return m;
    }

    private Map<String, Object> deviceJson(Device d) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", d.id);
        m.put("first_name", d.firstName);
        m.put("device_name", d.deviceName);
        m.put("expiry_date", String.valueOf(d.expiry * 1000L));
        m.put("plan", d.plan);
        return m;
    }

    private User user(String email) {
        User u = users.get(email.toLowerCase());
        if (u == null) {
            u = new User();
            u.email = email;
            u.userId = "U" + (++seq);
            u.password = hex(4);
            users.put(email.toLowerCase(), u);
        }
        return u;
    }

    private User findUser(String name) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(name.trim()) || (!u.contact.isEmpty() && u.contact.equals(name.trim()))) return u;
        return null;
    }

    /** A plan by id; null or an unknown id gives the first plan. */
    private Map<String, Object> plan(String id) {
        for (Object po : list(data.get("plans"))) if (s(obj(po), "id").equals(id)) return obj(po);
        return obj(list(data.get("plans")).get(0));
    }

    private long days(String planId) {
        return ((Number) plan(planId).get("days")).longValue();
    }

    private int users(String planId) {
        return ((Number) plan(planId).get("users")).intValue();
    }

    private String price(Map<String, Object> p, String queryId) {
        double amount = Double.parseDouble(s(p, "amount"));
        Object pct = obj(data.get("promo_codes")).get(queryPromos.getOrDefault(queryId, ""));
        if (pct != null) amount -= Math.round(amount * ((Number) pct).doubleValue() / 100.0);
        return fmt(amount);
    }

    // ---------------------------------------------------------------- small helpers

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", rnd.nextInt(256)));
        return sb.toString();
    }

    private String code15() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 15; i++) sb.append(abc.charAt(rnd.nextInt(abc.length())));
        return sb.toString();
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "success");
        m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "error");
        m.put("msg", msg);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    static String s(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o == null ? "" : o instanceof String ? (String) o : Json.write(o);
    }

    /** A value the app may have encoded (Commons.encodePostParameter): URL-encoded or Base64 text becomes plain text. */
    static String plain(String v) {
        if (v.matches("[A-Za-z0-9+/=\\s]+") && v.trim().length() % 4 == 0 && v.trim().length() > 0) {
            try {
                String d = new String(Base64.getMimeDecoder().decode(v.trim()), StandardCharsets.UTF_8);
                if (d.matches("[\\p{Print}\\s]*")) return d;
            } catch (IllegalArgumentException ignored) {
            }
        }
        try {
            return v.contains("%") || v.contains("+") ? URLDecoder.decode(v, "UTF-8") : v;
        } catch (Exception e) {
            return v;
        }
    }

    /** A JSON object sent as an object, as JSON text, or as encoded JSON text. */
    static Object decodedJson(Object o) {
        if (!(o instanceof String)) return o;
        for (String t : new String[]{(String) o, plain((String) o)}) {
            try {
                return new Json(t).value();
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A file part as received: its name and bytes (shown as "file <name> (<n> bytes)"). */
    public static final class Upload {
        public final String name;
        public final byte[] data;

        Upload(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return "file " + name + " (" + data.length + " bytes)";
        }
    }

    /** Query string, then the body: JSON, a form, or multipart parts (a file part is kept as an Upload). */
    private static Map<String, Object> fields(HttpExchange ex, byte[] body) {
        Map<String, Object> f = new LinkedHashMap<>();
        String uri = ex.getRequestURI().toString();
        form(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null, f);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (type.contains("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4).replaceAll("\r\n$", "");
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                f.put(name, head.contains("filename=") ? new Upload(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), value.getBytes(StandardCharsets.ISO_8859_1)) : value);
            }
        } else if (text.trim().startsWith("{")) {
            try {
                f.putAll(obj(new Json(text).value()));
            } catch (RuntimeException e) {
                f.put("_body", text);
            }
        } else if (type.contains("x-www-form-urlencoded")) {
            form(text, f);
        }
        return f;
    }

    private static void form(String q, Map<String, Object> f) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                f.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            } catch (Exception ignored) {
            }
        }
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static final class Json {
        private final String t;
        private int i;

        Json(String text) {
            t = text;
        }

        Object value() {
            ws();
            if (i >= t.length()) throw new IllegalArgumentException("end of JSON");
            char c = t.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (t.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (t.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (t.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (t.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (t.charAt(i) != '"') {
                    char x = t.charAt(i++);
                    if (x == '\\') {
                        x = t.charAt(i++);
                        if (x == 'u') { x = (char) Integer.parseInt(t.substring(i, i + 4), 16); i += 4; }
                        else if (x == 'n') x = '\n';
                        else if (x == 't') x = '\t';
                        else if (x == 'r') x = '\r';
                        else if (x == 'b') x = '\b';
                        else if (x == 'f') x = '\f';
                    }
                    sb.append(x);
                }
                i++;
                return sb.toString();
            }
            for (String w : new String[]{"true", "false", "null"})
                if (t.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < t.length() && "+-0123456789.eE".indexOf(t.charAt(i)) >= 0) i++;
            String n = t.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void ws() {
            while (i < t.length() && Character.isWhitespace(t.charAt(i))) i++;
        }

        private void expect(char c) {
            if (t.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++) {
                    if (k > 0) sb.append(',');
                    write(((List<?>) o).get(k), sb);
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(o);
            }
        }
    }
}
