// BackendStub: a stand-in for the app's backend (network/RestClient.kt, https://backend.example/ws20.04/),
// whose real server can't be had. It serves every endpoint RestClient declares over HTTPS on 127.0.0.1,
// from seed.json (catalogue, prices, promo codes, wallet vouchers) and from its own memory (users,
// sessions, favourites, redemptions, payments, ratings, recommendations), with the JSON names the app's
// models read. It also stands in for the SMS/e-mail service: each OTP it "sends" (sign-in and wallet)
// is printed on stdout as "OTP for <email>: 1234".
//
//   java -cp gson-2.8.5.jar stubs/backend/BackendStub.java [port]      (-Dseed=<file> for another seed)
//
// At start it makes a fresh self-signed certificate (keytool, PKCS12 in a temp dir), then prints
// backend.url=..., backend.truststore=... and backend.truststorePassword=... on stdout.
// It exits when its stdin reaches EOF, so a parent that dies leaves none behind.
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class BackendStub {
    static final String PREFIX = "/ws20.04/", PW = "changeit", DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<String> OPEN = Set.of("admin/checkEmail", "admin/prelogin1", "user/countryList");
    static final Set<String> PAID = Set.of("paid", "completed", "success", "successful", "approved", "captured");
    static final Random RND = new SecureRandom();
    static String root; // https://127.0.0.1:<port>/

    // ---- seed, indexed by id ----
    static JsonObject seed;
    static final Map<String, JsonObject> COUNTRIES = new LinkedHashMap<>(), SUBS = new LinkedHashMap<>(),
            BRANDS = new LinkedHashMap<>(), OUTLETS = new LinkedHashMap<>(), OFFERS = new LinkedHashMap<>(),
            WALLET = new LinkedHashMap<>(), GROUPS = new LinkedHashMap<>(), PROMOS = new LinkedHashMap<>();

    // ---- state in memory ----
    static final Map<String, User> USERS = new LinkedHashMap<>();   // by lower-case e-mail
    static final Map<String, User> SESSIONS = new HashMap<>();      // by accesstoken
    static final Map<String, String> OTPS = new HashMap<>();        // sign-in OTP by e-mail
    static final List<Redemption> REDEMPTIONS = new ArrayList<>();
    static final Set<String> PAY_KEYS = new HashSet<>();
    static int nextUser = 1001;
    static long nextTxn = 480_000_001L;

    static class User {
        final String id;
        String country = "10", walletOtp;
        boolean registered;   // went through the membership step once
        long walletOpenUntil;
        final Map<String, String> f = new LinkedHashMap<>();        // UserModel fields as given
        final Map<String, String> device = new LinkedHashMap<>();
        final Set<String> favs = new LinkedHashSet<>();             // deal ids
        final Map<String, String> pending = new HashMap<>();        // "d12"/"w3" -> transaction id offered
        final Map<String, Integer> popupsSeen = new HashMap<>();
        final List<Map<String, String>> ratings = new ArrayList<>(), feedback = new ArrayList<>(),
                recommendations = new ArrayList<>(), payments = new ArrayList<>();
        User(String id) { this.id = id; }
        String email() { return f.get("vEmail"); }
    }

    record Redemption(User u, String txn, String deal, String wallet, String outlet, String brand,
                      String title, String subtitle, double amount, double saving, long time) {}

    // ---- the endpoints ----
    interface Handler { Map<String, Object> run(Req r) throws Exception; }
    static final Map<String, Handler> ROUTES = new HashMap<>();
    static {
        ROUTES.put("admin/checkEmail", BackendStub::checkEmail);
        ROUTES.put("admin/prelogin1", BackendStub::prelogin1);
        ROUTES.put("admin/postlogin", BackendStub::postlogin);
        ROUTES.put("admin/createvEndpointArn", BackendStub::createvEndpointArn);
        ROUTES.put("admin/updateUDID", BackendStub::updateUDID);
        ROUTES.put("admin/logout", BackendStub::logout);
        ROUTES.put("key", BackendStub::key);
        ROUTES.put("user/setting", r -> ok("Success", userJson(r.u, r.token)));
        ROUTES.put("user/countryList", BackendStub::countryList);
        ROUTES.put("user/dynamicPopUp", BackendStub::dynamicPopUp);
        ROUTES.put("user/buyMembership", BackendStub::buyMembership);
        ROUTES.put("user/checkPromoCode", BackendStub::checkPromoCode);
        ROUTES.put("user/updatePaymentInfo", BackendStub::updatePaymentInfo);
        ROUTES.put("user/editProfile", BackendStub::editProfile);
        ROUTES.put("offer/categoryList", BackendStub::categoryList);
        ROUTES.put("offer/subCategoryList", BackendStub::subCategoryList);
        ROUTES.put("offer/featuredOfferList", BackendStub::featuredOfferList);
        ROUTES.put("offer/offerList", BackendStub::offerList);
        ROUTES.put("offer/offerlist", BackendStub::searchOfferList);
        ROUTES.put("offer/offerListKeySearch", BackendStub::keySearch);
        ROUTES.put("offer/trendingOffers", BackendStub::trendingOffers);
        ROUTES.put("offer/dealListByGroup", BackendStub::dealListByGroup);
        ROUTES.put("offer/offerDetailNew", BackendStub::offerDetailNew);
        ROUTES.put("offer/fevouriteOffer", BackendStub::fevouriteOffer);
        ROUTES.put("offer/myFavouriteOffers", BackendStub::myFavouriteOffers);
        ROUTES.put("offer/redeem", r -> redeemDeal(r, true));
        ROUTES.put("offer/promoredeem", r -> redeemDeal(r, false));
        ROUTES.put("offer/walletredeem", BackendStub::walletredeem);
        ROUTES.put("offer/walletOtp", BackendStub::walletOtp);
        ROUTES.put("offer/checkWalletOTP", BackendStub::checkWalletOTP);
        ROUTES.put("offer/walletList", BackendStub::walletList);
        ROUTES.put("offer/redemtionHistory", BackendStub::redemtionHistory);
        ROUTES.put("offer/rating", BackendStub::rating);
        ROUTES.put("offer/feedback", BackendStub::feedback);
        ROUTES.put("offer/recommendOutlet", BackendStub::recommendOutlet);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path dir = Files.createTempDirectory("backend-stub"), p12 = dir.resolve("backend.p12");
        dir.toFile().deleteOnExit();
        p12.toFile().deleteOnExit();
        Process k = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", p12.toString(),
                "-storetype", "PKCS12", "-storepass", PW, "-keypass", PW).redirectErrorStream(true).start();
        String keytoolOut = new String(k.getInputStream().readAllBytes());
        if (k.waitFor() != 0) throw new IllegalStateException("keytool failed: " + keytoolOut);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) { ks.load(in, PW.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", BackendStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        root = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        loadSeed();
        server.start();

        Thread stdin = new Thread(() -> {
            try { while (System.in.read() != -1) { } } catch (IOException ignored) { }
            System.exit(0);
        });
        stdin.setDaemon(true);
        stdin.start();
        System.out.println("backend.url=" + root + PREFIX.substring(1));
        System.out.println("backend.truststore=" + p12);
        System.out.println("backend.truststorePassword=" + PW);
        System.out.flush();
    }

    static void loadSeed() throws IOException {
        String file = System.getProperty("seed");
        if (file == null) file = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/backend/BackendStub.java"))
                .toAbsolutePath().resolveSibling("seed.json").toString();
        seed = GSON.fromJson(Files.readString(Paths.get(file)).replace("\"@/", "\"" + root), JsonObject.class);
        index("countries", "iCountryID", COUNTRIES, null);
        index("subCategories", "id", SUBS, null);
        index("brands", "id", BRANDS, null);
        index("outlets", "id", OUTLETS, "outletDefaults");
        index("offers", "id", OFFERS, "offerDefaults");
        index("wallet", "id", WALLET, null);
        index("groups", "group_id", GROUPS, null);
        index("promoCodes", "vPromoCode", PROMOS, null);
    }

    static void index(String key, String id, Map<String, JsonObject> into, String defaults) {
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject o = e.getAsJsonObject();
            if (defaults != null)
                for (Map.Entry<String, JsonElement> d : seed.getAsJsonObject(defaults).entrySet())
                    if (!o.has(d.getKey())) o.add(d.getKey(), d.getValue());
            into.put(s(o, id), o);
        }
    }

    // ---- HTTP ----
    static class Req {
        final Map<String, String> p;
        final String token;
        User u;
        Req(Map<String, String> p, String token) { this.p = p; this.token = token; }
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return p.containsKey(k); }
        int i(String k) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return 0; } }
        /** The country asked for, or the user's own. */
        String country() { return COUNTRIES.containsKey(s("iCountryID")) ? s("iCountryID") : u.country; }
        /** The device's location as sent, or the country's centre when none was sent. */
        double[] at(String country) {
            JsonObject c = COUNTRIES.get(country);
            return new double[]{num(s("dCurrentLat"), d(c, "lat")), num(s("dCurrentLong"), d(c, "lng"))};
        }
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/")) { send(x, 200, "image/png", png(path)); return; }
            if (path.startsWith("/web/")) {
                send(x, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path.substring(5).replaceAll("[^\\w-]", " ")
                        + "</h1><p>A partner page served by the backend stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String ep = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
            Handler h = ROUTES.get(ep);
            if (h == null) { reply(x, 404, fail("No such endpoint: " + path)); return; }
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            p.putAll(form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Req r = new Req(p, x.getRequestHeaders().getFirst("accesstoken"));
            Map<String, Object> res = null;
            synchronized (BackendStub.class) {
                r.u = r.token == null ? null : SESSIONS.get(r.token);
                if (r.u != null || OPEN.contains(ep)) res = h.run(r);
            }
            if (res == null) reply(x, 401, fail("Your session has expired. Please sign in again."));
            else reply(x, 200, res);
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, fail("Server error: " + e));
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void reply(HttpExchange x, int code, Object body) throws IOException {
        send(x, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** A plain one-colour square per image name, so every image URL of the seed shows something. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int h = name.hashCode();
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 1);
        m.put("MESSAGE", message);
        m.put("DATA", data);
        return m;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 0);
        m.put("MESSAGE", message);
        return m;
    }

    static void say(String line) { System.out.println(line); System.out.flush(); }

    // ---- small helpers ----
    static String s(JsonObject o, String k) { return o == null || !o.has(k) || o.get(k).isJsonNull() ? "" : o.get(k).getAsString(); }
    static int n(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; }
    static double d(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsDouble() : 0; }
    static List<String> strs(JsonObject o, String k) {
        List<String> l = new ArrayList<>();
        if (o != null && o.has(k)) for (JsonElement e : o.getAsJsonArray(k)) l.add(e.getAsString());
        return l;
    }
    static double num(String v, double def) { try { return Double.parseDouble(v); } catch (NumberFormatException e) { return def; } }
    static boolean has(JsonObject o, String k, String lowerWord) { return s(o, k).toLowerCase(Locale.ROOT).contains(lowerWord); }
    static boolean yes(String v) { return v.equalsIgnoreCase("yes") || v.equals("1") || v.equalsIgnoreCase("true"); }
    static String img(String name) { return root + "img/" + name + ".png"; }
    static String now() { return new SimpleDateFormat(DATE_TIME).format(new Date()); }
    static String day(long t) { return new SimpleDateFormat("dd MMM yyyy").format(new Date(t)); }
    static boolean today(long t) { return java.time.Instant.ofEpochMilli(t).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now()); }
    static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static String money(double v) { v = round2(v); return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v); }
    static String km(double v) { return String.format(Locale.ROOT, "%.3f", v); }

    static String sha256(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** What MerchantCodeActivity compares: the SHA-256 of the code with one leading 0 dropped. */
    static String codeHash(String code) throws Exception { return sha256(code.startsWith("0") ? code.substring(1) : code); }

    static String token() { byte[] b = new byte[16]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
    static String otp() { return String.valueOf(1000 + RND.nextInt(9000)); }

    /** Haversine distance in km from a point to an outlet. */
    static double dist(double[] at, JsonObject x) {
        double la1 = Math.toRadians(at[0]), la2 = Math.toRadians(d(x, "lat")), dlo = Math.toRadians(d(x, "lng") - at[1]);
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A country by its id, its dialling code ("+971" or "971") or null. */
    static JsonObject countryByCode(String code) {
        for (JsonObject c : COUNTRIES.values())
            if (code.equals(s(c, "iCountryID")) || code.equals(s(c, "vMobileCountryCode")) || ("+" + code).equals(s(c, "vMobileCountryCode"))) return c;
        return null;
    }

    static boolean member(User u) {
        String e = u.f.getOrDefault("dExpiredDate", "");
        try { return !e.isEmpty() && new SimpleDateFormat(DATE_TIME).parse(e).getTime() > System.currentTimeMillis(); }
        catch (ParseException x) { return false; }
    }

    /** A birth date as yyyy-MM-dd (the pickers may send 1990-5-3), "" for none, null when it is no date. */
    static String birthDate(String v) {
        if (v.isEmpty()) return "";
        String[] p = v.split("-");
        try {
            LocalDate d = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            return p.length == 3 && d.isBefore(LocalDate.now()) ? d.toString() : null;
        } catch (RuntimeException e) { return null; }
    }

    // ---- sign-in, profile, device ----
    static final List<String> PROFILE = List.of("vEmail", "vUserName", "eMaritalStatus", "dBirthdate", "iAge", "vCountry",
            "eGender", "vMobileNo", "vMobileCountryCode", "UDID", "iMembershipCode", "vPromoCode", "dExpiredDate", "iSpend");

    static Map<String, Object> userJson(User u, String token) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iUserID", u.id);
        for (String k : PROFILE) m.put(k, u.f.getOrDefault(k, k.equals("iAge") ? "0" : ""));
        m.put("isRegistered", u.registered ? 1 : 0);
        m.put("accesstoken", token == null ? "" : token);
        prices(m, COUNTRIES.get(u.country));
        return m;
    }

    static void prices(Map<String, Object> m, JsonObject c) {
        for (String k : List.of("tCurrency", "tMonthlyPricing", "tYearlyPricing")) m.put(k, s(c, k));
    }

    static Map<String, Object> checkEmail(Req r) {
        String email = r.s("vEmail").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address");
        String code = otp();
        OTPS.put(email, code);
        say("OTP for " + email + ": " + code);
        return ok("We have sent a 4-digit OTP to " + email, "");
    }

    static Map<String, Object> prelogin1(Req r) throws Exception {
        String email = r.s("vEmail").toLowerCase(Locale.ROOT), code = OTPS.get(email);
        if (code == null) return fail("Please ask for an OTP first");
        if (!sha256(code).equalsIgnoreCase(r.s("appOTP"))) return fail("Incorrect OTP. Please check and enter the correct OTP");
        OTPS.remove(email);
        User u = USERS.get(email);
        boolean created = u == null;
        if (created) {
            u = new User(String.valueOf(nextUser++));
            u.f.put("vEmail", email);
            USERS.put(email, u);
        }
        for (String k : List.of("vUserName", "vMobileNo", "vMobileCountryCode", "UDID")) if (!r.s(k).isEmpty()) u.f.put(k, r.s(k));
        for (String k : List.of("eDeviceType", "vDeviceToken")) if (!r.s(k).isEmpty()) u.device.put(k, r.s(k));
        JsonObject c = countryByCode(u.f.getOrDefault("vMobileCountryCode", ""));
        if (c != null) u.country = s(c, "iCountryID");
        String token = token();
        SESSIONS.put(token, u);
        String name = u.f.getOrDefault("vUserName", "");
        return ok(created ? "Welcome " + name + "! Your account has been created." : "Welcome back " + name + "!", userJson(u, token));
    }

    /** admin/postlogin: each of the app's forms sends only its own fields; store those, keep the rest. */
    static Map<String, Object> postlogin(Req r) {
        if (r.has("iUserID") && !r.s("iUserID").equals(r.u.id)) return fail("This user id doesn't belong to the signed-in user");
        String birth = birthDate(r.s("dBirthdate"));
        if (birth == null) return fail("Please enter a valid birth date");
        for (String k : List.of("iAge", "eGender", "iMembershipCode", "vCountry", "eMaritalStatus", "dBirthdate", "iSpend")) {
            if (!r.has(k) || k.equals("iAge") && r.i(k) <= 0) continue;    // an age of 0 means "not known"
            r.u.f.put(k, k.equals("dBirthdate") ? birth : r.s(k));
        }
        if (r.has("iMembershipCode")) r.u.registered = true;
        return ok("Your profile has been updated", userJson(r.u, r.token));
    }

    /** user/editProfile: updates what is given, keeps what arrives empty. */
    static Map<String, Object> editProfile(Req r) {
        String birth = birthDate(r.s("dBirthdate")), email = r.s("vEmail").toLowerCase(Locale.ROOT);
        if (birth == null) return fail("Please enter a valid birth date");
        if (!r.s("vMobileNo").isEmpty() && r.s("vMobileNo").length() < 7) return fail("Please enter a valid phone number");
        if (!email.isEmpty() && !email.equals(r.u.email())) {
            if (USERS.containsKey(email)) return fail("This email address is already in use");
            USERS.remove(r.u.email());
            USERS.put(email, r.u);
        }
        for (String k : List.of("eGender", "iAge", "vCountry", "iMembershipCode", "vEmail", "vMobileCountryCode", "vMobileNo",
                "vPromoCode", "vUserName", "dBirthdate", "iSpend", "eMaritalStatus")) {
            String v = k.equals("vEmail") ? email : k.equals("dBirthdate") ? birth : r.s(k);
            if (!v.isEmpty() && !(k.equals("iAge") && r.i(k) <= 0)) r.u.f.put(k, v);
        }
        if (!r.s("eDeviceType").isEmpty()) r.u.device.put("eDeviceType", r.s("eDeviceType"));
        JsonObject c = countryByCode(r.s("vMobileCountryCode"));
        if (c != null) r.u.country = s(c, "iCountryID");
        return ok("Profile updated successfully", userJson(r.u, r.token));
    }

    static Map<String, Object> createvEndpointArn(Req r) {
        if (r.s("vDeviceToken").isEmpty()) return fail("A device token is needed");
        r.u.device.put("eDeviceType", r.s("eDeviceType"));
        r.u.device.put("vDeviceToken", r.s("vDeviceToken"));
        if (!r.s("UDID").isEmpty()) r.u.f.put("UDID", r.s("UDID"));
        say("DEVICE of " + r.u.email() + ": token " + r.s("vDeviceToken") + ", UDID " + r.s("UDID"));
        return ok("Device registered for notifications", "");
    }

    static Map<String, Object> updateUDID(Req r) {
        if (r.s("UDID").isEmpty()) return fail("A UDID is needed");
        r.u.f.put("UDID", r.s("UDID"));
        return ok("UDID updated", "");
    }

    static Map<String, Object> logout(Req r) {
        SESSIONS.remove(r.token);
        return ok("You have been logged out", "");
    }

    /** "key": RestClient's getApiKey. The stand-in does not check X-API-KEY; it hands out a key all the same. */
    static Map<String, Object> key(Req r) {
        Map<String, Object> m = ok("Success", "");
        m.put("key", "backend-stub-key");
        return m;
    }

    // ---- catalogue ----
    static JsonObject brandOf(JsonObject o) { return BRANDS.get(s(o, "brand")); }
    static String countryOf(JsonObject offer) { return s(brandOf(offer), "country"); }
    static List<JsonObject> offersIn(String country) { return OFFERS.values().stream().filter(o -> countryOf(o).equals(country)).collect(Collectors.toList()); }
    static List<JsonObject> offersOfBrand(String brand) { return OFFERS.values().stream().filter(o -> s(o, "brand").equals(brand)).collect(Collectors.toList()); }
    static List<JsonObject> outletsOfBrand(String brand) { return OUTLETS.values().stream().filter(x -> s(x, "brand").equals(brand)).collect(Collectors.toList()); }
    static String brandImage(JsonObject b) { return b.has("image") ? s(b, "image") : img("brand-" + s(b, "id")); }

    static Map<String, Object> countryList(Req r) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject c : COUNTRIES.values())
            l.add(new LinkedHashMap<>(Map.of("isSelection", false, "iCountryID", s(c, "iCountryID"),
                    "vCountryName", s(c, "vCountryName"), "vMobileCountryCode", s(c, "vMobileCountryCode"))));
        return ok("Success", l);
    }

    static Map<String, Object> categoryList(Req r) {
        String c = r.s("iCountryID");
        if (!COUNTRIES.containsKey(c)) return fail("We are not in this country yet");
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject cat = e.getAsJsonObject();
            if (strs(cat, "countries").contains(c))
                l.add(Map.of("iCategoryID", s(cat, "iCategoryID"), "vCategoryName", s(cat, "vCategoryName"),
                        "vCategoryAppImage", img("category-" + s(cat, "iCategoryID"))));
        }
        return ok("Success", l);
    }

    /** "All" first, then the category's sub-categories that have offers in the country. */
    static Map<String, Object> subCategoryList(Req r) {
        String c = r.country(), cat = r.s("iCategoryID");
        List<JsonObject> offers = offersIn(c);
        List<Map<String, Object>> l = new ArrayList<>();
        l.add(subJson("0", "All", 0));
        for (JsonObject sub : SUBS.values())
            if (s(sub, "cat").equals(cat) && offers.stream().anyMatch(o -> s(o, "sub").equals(s(sub, "id"))))
                l.add(subJson(s(sub, "id"), s(sub, "name"), l.size()));
        return ok(l.size() == 1 ? "Coming soon" : "Success", l);
    }

    static Map<String, Object> subJson(String id, String name, int index) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iSubCategoryID", id);
        m.put("vSubCategoryName", name);
        m.put("vSubCategoryAppGreyImage", img("sub-" + id + "-grey"));
        m.put("vSubCategoryAppBlueImage", img("sub-" + id + "-blue"));
        m.put("Index", index);
        m.put("isChecked", false);
        return m;
    }

    static Map<String, Object> outletJson(JsonObject x, double[] at) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("iOutletID", s(x, "id"));
        m.put("vOutletTitle", s(x, "title"));
        m.put("vAreaName", s(x, "area"));
        m.put("vOutletAddress", s(x, "address"));
        m.put("vOutletLatitude", s(x, "lat"));
        m.put("vOutletLongitude", s(x, "lng"));
        m.put("distance", km(dist(at, x)));
        m.put("vUniversalCode", "");
        m.put("tPhoneNo", s(x, "phone"));
        m.put("vQRcode", "");
        m.put("iAmenities", s(x, "amenities"));
        m.put("averagePrice", s(x, "price"));
        m.put("weekDayOperationHours", s(x, "hours"));
        m.put("weekEndOperationHours", s(x, "weekend"));
        m.put("isChecked", false);
        m.put("nearByDistance", 0.0);
        return m;
    }

    // Every OfferModel field, so that the app's non-null ones are never null.
    static final List<String> OFFER_TEXT = List.of("vSubCategoryName", "vIconImage", "vPinImage", "vDealTitle", "tOffer",
            "vBrandImage", "vFeaturedImage", "vAreaName", "deal_images", "min_dist", "vVerificationCode", "tDescription", "isSpecial",
            "sTearmsConditions", "canRedeem", "expiryDate", "vBrandName", "tTearmsConditions", "vTotalAmount", "vDiscountAmount",
            "description", "distance", "sType", "vSubCategoryAppBlueImage", "deal_title", "vDealImage", "recentVisit", "skipCode",
            "vWalletTitle", "iWalletImage", "dExpiredDate", "hdealType", "hOrginalPrice", "hOfferPrice", "hWebSideLink",
            "hExpireNote", "isDrink", "vPerdayRedeem", "hPromoCode", "hPromoText", "isSpecial_trxn", "isTakeAway", "isDelivery",
            "tHowItWork", "isPayableOnline");

    /** An OfferModel with every field empty; ids (iDealID, iOutletID, ...) stay absent until set, as the app calls toInt() on them. */
    static Map<String, Object> blankOffer() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : OFFER_TEXT) m.put(k, "");
        for (String k : List.of("dealCount", "redeem_count", "total_coupons", "offerRatingCount", "isFavouriteOffer")) m.put(k, 0);
        for (String k : List.of("Distance", "Outlet_List", "deal_images_list", "menu_images_list")) m.put(k, new ArrayList<>());
        return m;
    }

    static List<Redemption> mine(User u, Predicate<Redemption> p) {
        return REDEMPTIONS.stream().filter(x -> x.u() == u && p.test(x)).collect(Collectors.toList());
    }

    /** Why the user can't redeem this offer now, or null. */
    static String limitReason(User u, JsonObject o) {
        String id = s(o, "id");
        List<Redemption> all = mine(u, x -> id.equals(x.deal()));
        if (n(o, "coupons") > 0 && all.size() >= n(o, "coupons")) return "Sorry, You have redeemed all available vouchers for this merchant.";
        if (n(o, "perDay") > 0 && all.stream().filter(x -> today(x.time())).count() >= n(o, "perDay"))
            return "Looks like you've reached your daily redemption limit at this venue.";
        return null;
    }

    /** One offer as a listing row, at its outlet nearest to `at` among those `where` lets through; null when none does. */
    static Map<String, Object> offerRow(JsonObject o, User u, double[] at, Predicate<JsonObject> where) throws Exception {
        JsonObject b = brandOf(o), sub = SUBS.get(s(o, "sub"));
        List<JsonObject> outs = outletsOfBrand(s(b, "id")).stream().filter(where)
                .sorted(Comparator.comparingDouble(x -> dist(at, x))).collect(Collectors.toList());
        if (outs.isEmpty()) return null;
        JsonObject near = outs.get(0);
        String id = s(o, "id");
        Map<String, Object> m = blankOffer();
        for (String k : OFFER_TEXT) if (o.has(k)) m.put(k, s(o, k));
        List<Map<String, Object>> outJson = new ArrayList<>();
        for (JsonObject x : outs) outJson.add(outletJson(x, at));
        List<String> images = o.has("images") ? strs(o, "images") : List.of(brandImage(b));
        List<String> menu = b.has("menu") ? strs(b, "menu") : List.of(img("menu-" + s(b, "id")));
        m.put("iDealID", id);
        m.put("iSubCategoryID", s(sub, "id"));
        m.put("iCategoryID", s(sub, "cat"));
        m.put("vSubCategoryName", s(sub, "name"));
        m.put("vIconImage", img("sub-" + s(sub, "id") + "-grey"));
        m.put("vSubCategoryAppBlueImage", img("sub-" + s(sub, "id") + "-blue"));
        m.put("deal_title", s(o, "tOffer"));
        m.put("tDescription", s(o, "vDealTitle"));
        m.put("iBrandID", s(b, "id"));
        m.put("vBrandName", s(b, "name"));
        m.put("vBrandImage", brandImage(b));
        m.put("vFeaturedImage", brandImage(b));
        m.put("deal_images", images.get(0));
        m.put("vDealImage", images.get(0));
        m.put("deal_images_list", images);
        m.put("menu_images_list", menu);
        m.put("iOutletID", s(near, "id"));
        m.put("vAreaName", s(near, "area"));
        m.put("min_dist", km(dist(at, near)));
        m.put("distance", km(dist(at, near)));
        m.put("Distance", outJson);
        m.put("Outlet_List", outJson);
        m.put("dealCount", offersOfBrand(s(b, "id")).size());
        m.put("iCountryID", s(b, "country"));
        m.put("vVerificationCode", codeHash(s(o, "code")));
        m.put("vPerdayRedeem", String.valueOf(n(o, "perDay")));
        m.put("total_coupons", n(o, "coupons"));
        m.put("redeem_count", mine(u, x -> id.equals(x.deal())).size());
        m.put("canRedeem", limitReason(u, o) == null ? "Yes" : "No");
        m.put("offerRatingCount", (int) u.ratings.stream().filter(x -> id.equals(x.get("deal"))).count());
        m.put("isFavouriteOffer", u.favs.contains(id) ? 1 : 0);
        return m;
    }

    static List<Map<String, Object>> rows(Collection<JsonObject> offers, User u, double[] at, Predicate<JsonObject> where) throws Exception {
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject o : offers) {
            Map<String, Object> m = offerRow(o, u, at, where);
            if (m != null) l.add(m);
        }
        return l;
    }

    /** Sorts ("alphabatic" by title, else nearest first) and pages (start, limit) a listing; TOTAL_RESULT counts all. */
    static Map<String, Object> page(List<Map<String, Object>> rows, Req r) {
        Comparator<Map<String, Object>> byTitle = Comparator.comparing(m -> ((String) m.get("tOffer")).toLowerCase(Locale.ROOT));
        rows.sort(r.s("sortBy").equals("alphabatic") ? byTitle : Comparator.comparingDouble(m -> num((String) m.get("min_dist"), 0)));
        int start = Math.min(Math.max(0, r.i("start")), rows.size()), limit = r.i("limit") > 0 ? r.i("limit") : rows.size();
        Map<String, Object> m = ok(rows.isEmpty() ? "No offers found" : "Success",
                new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + limit))));
        m.put("TOTAL_RESULT", rows.size());
        return m;
    }

    static Map<String, Object> offerList(Req r) throws Exception {
        String c = r.country(), cat = r.s("iCategoryID"), sub = r.s("iSubCategoryID");
        List<JsonObject> l = offersIn(c).stream().filter(o -> (cat.isEmpty() || cat.equals("0") || s(SUBS.get(s(o, "sub")), "cat").equals(cat))
                && (sub.isEmpty() || sub.equals("0") || s(o, "sub").equals(sub))).collect(Collectors.toList());
        return page(rows(l, r.u, r.at(c), x -> true), r);
    }

    static Map<String, Object> featuredOfferList(Req r) throws Exception {
        String c = r.country();
        double[] at = r.at(c);
        List<Map<String, Object>> groups = new ArrayList<>();
        for (JsonObject g : GROUPS.values()) {
            if (!s(g, "country").equals(c)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("group_id", n(g, "group_id"));
            for (String k : List.of("group_title", "group_description", "iCityID")) m.put(k, s(g, k));
            m.put("group_image", img("group-" + s(g, "group_id")));
            m.put("group_image2", img("group-" + s(g, "group_id") + "-wide"));
            m.put("dealList", rows(groupOffers(g, c), r.u, at, inCity(s(g, "iCityID"))));
            groups.add(m);
        }
        Map<String, Object> m = ok("Success", groups);
        m.put("headerImage", banners("headers", c));
        m.put("neckImage", banners("necks", c));
        m.put("showPopup", s(COUNTRIES.get(c), "showPopup"));
        return m;
    }

    static List<JsonObject> groupOffers(JsonObject g, String c) {
        return strs(g, "deals").stream().map(OFFERS::get).filter(o -> o != null && countryOf(o).equals(c)).collect(Collectors.toList());
    }

    static Predicate<JsonObject> inCity(String city) {
        return city.isEmpty() || city.equals("0") || city.equals("null") ? x -> true : x -> s(x, "city").equals(city);
    }

    static List<JsonObject> banners(String key, String c) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            if (s(b, "country").equals(c)) { b.remove("country"); l.add(b); }
        }
        return l;
    }

    static Map<String, Object> dealListByGroup(Req r) throws Exception {
        JsonObject g = GROUPS.get(r.s("group_id"));
        if (g == null) return fail("This collection is no longer available");
        String c = r.country();
        return page(rows(groupOffers(g, c), r.u, r.at(c), inCity(r.s("iCityID"))), r);
    }

    static Map<String, Object> dynamicPopUp(Req r) {
        String c = r.country();
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("popups")) {
            JsonObject p = e.getAsJsonObject();
            int seen = r.u.popupsSeen.getOrDefault(s(p, "iPopupID"), 0), allowed = (int) num(s(p, "vImpressionsAllowed"), 0);
            if (!s(p, "iCountryID").equals(c) || allowed > 0 && seen >= allowed) continue;
            r.u.popupsSeen.put(s(p, "iPopupID"), seen + 1);
            l.add(p);
        }
        return ok(l.isEmpty() ? "No pop-ups" : "Success", l);
    }

    // ---- search ----
    static Map<String, Object> keySearch(Req r) throws Exception {
        String c = r.country(), w = r.s("tOffer").toLowerCase(Locale.ROOT);
        double[] at = r.at(c);
        List<Map<String, Object>> out = new ArrayList<>();
        if (w.length() < 2) return ok("Type at least two letters", out);
        List<JsonObject> offers = offersIn(c);
        Set<String> seen = new HashSet<>();
        for (JsonObject o : offers)       // offer titles: a keyword listing of that title
            if (has(o, "tOffer", w) && seen.add(s(o, "tOffer").toLowerCase(Locale.ROOT))) {
                Map<String, Object> m = offerRow(o, r.u, at, x -> true);
                if (m == null) continue;
                m.put("sType", "tOffer");
                m.put("description", s(brandOf(o), "name"));
                out.add(m);
            }
        for (JsonObject b : BRANDS.values())   // brands: a listing of the brand's offers
            if (has(b, "name", w) && !offersOfBrand(s(b, "id")).isEmpty() && s(b, "country").equals(c)) {
                Map<String, Object> m = blankOffer();
                m.put("sType", "vBrandName");
                m.put("tOffer", s(b, "name"));
                m.put("iBrandID", s(b, "id"));
                m.put("vBrandImage", brandImage(b));
                m.put("vAreaName", outletsOfBrand(s(b, "id")).size() + " outlets");
                out.add(m);
            }
        for (JsonObject sub : SUBS.values())   // sub-categories: OfferListingActivity on it
            if (has(sub, "name", w) && offers.stream().anyMatch(o -> s(o, "sub").equals(s(sub, "id")))) {
                Map<String, Object> m = blankOffer();
                m.put("sType", "vSubCategoryName");
                m.put("tOffer", s(sub, "name"));
                m.put("iSubCategoryID", s(sub, "id"));
                m.put("iCategoryID", s(sub, "cat"));
                m.put("vBrandImage", img("sub-" + s(sub, "id") + "-blue"));
                out.add(m);
            }
        Set<String> areas = new LinkedHashSet<>();
        for (JsonObject x : OUTLETS.values()) {   // outlets: straight to the offer details
            JsonObject b = BRANDS.get(s(x, "brand"));
            List<JsonObject> own = offersOfBrand(s(b, "id"));
            if (!s(b, "country").equals(c) || own.isEmpty()) continue;
            if (has(x, "area", w)) areas.add(s(x, "area") + "|" + s(x, "city"));
            if (!has(x, "title", w)) continue;
            Map<String, Object> m = blankOffer();
            m.put("sType", "Outlet");
            m.put("description", "Outlet");
            m.put("tOffer", s(x, "title"));
            m.put("vAreaName", s(x, "area"));
            m.put("iDealID", s(own.get(0), "id"));
            m.put("iOutletID", s(x, "id"));
            m.put("iBrandID", s(b, "id"));
            m.put("vBrandImage", brandImage(b));
            m.put("min_dist", km(dist(at, x)));
            out.add(m);
        }
        for (String a : areas) {   // areas: a listing of the offers there
            Map<String, Object> m = blankOffer();
            m.put("sType", "vAreaName");
            m.put("tOffer", a.substring(0, a.indexOf('|')));
            m.put("vAreaName", s(seed.getAsJsonObject("cities"), a.substring(a.indexOf('|') + 1)));
            out.add(m);
        }
        return ok(out.isEmpty() ? "No results found" : "Success", out);
    }

    /** offer/offerlist: the listing behind a search result, by its sType and keyword. */
    static Map<String, Object> searchOfferList(Req r) throws Exception {
        String c = r.country(), type = r.s("sType"), w = r.s("vKeyword").toLowerCase(Locale.ROOT);
        Predicate<JsonObject> offerOk = switch (type) {
            case "tOffer" -> o -> has(o, "tOffer", w);
            case "vBrandName" -> o -> has(brandOf(o), "name", w);
            case "vSubCategoryName" -> o -> has(SUBS.get(s(o, "sub")), "name", w);
            case "vAreaName", "Outlet" -> o -> true;
            default -> o -> has(o, "tOffer", w) || has(o, "vDealTitle", w) || has(brandOf(o), "name", w)
                    || has(SUBS.get(s(o, "sub")), "name", w)
                    || outletsOfBrand(s(o, "brand")).stream().anyMatch(x -> has(x, "area", w) || has(x, "title", w));
        };
        Predicate<JsonObject> outletOk = switch (type) {
            case "vAreaName" -> x -> has(x, "area", w);
            case "Outlet" -> x -> has(x, "title", w);
            default -> x -> true;
        };
        return page(rows(offersIn(c).stream().filter(offerOk).collect(Collectors.toList()), r.u, r.at(c), outletOk), r);
    }

    /** Most redeemed first, then most favourited, then seed order. */
    static List<JsonObject> trending(String c) {
        List<JsonObject> l = offersIn(c);
        l.sort(Comparator.comparingLong((JsonObject o) -> -REDEMPTIONS.stream().filter(x -> s(o, "id").equals(x.deal())).count())
                .thenComparingLong(o -> -USERS.values().stream().filter(u -> u.favs.contains(s(o, "id"))).count()));
        return l;
    }

    static Map<String, Object> trendingOffers(Req r) throws Exception {
        String c = r.country();
        List<Map<String, Object>> l = rows(trending(c).subList(0, Math.min(10, offersIn(c).size())), r.u, r.at(c), x -> true);
        for (Map<String, Object> m : l) { m.put("sType", "Outlet"); m.put("description", "Outlet"); }
        return ok("Trending offers", l);
    }

    // ---- details, favourites ----
    static String txnFor(User u, String key) { return u.pending.computeIfAbsent(key, k -> String.valueOf(nextTxn++)); }

    static Map<String, Object> offerDetailNew(Req r) throws Exception {
        JsonObject deal = OFFERS.get(r.s("iDealID")), b = deal != null ? brandOf(deal) : BRANDS.get(r.s("iBrandID"));
        if (b == null || offersOfBrand(s(b, "id")).isEmpty()) return fail("This offer is no longer available");
        List<JsonObject> own = offersOfBrand(s(b, "id")), outs = outletsOfBrand(s(b, "id"));
        if (deal == null) deal = own.get(0);
        JsonObject outlet = outs.stream().filter(x -> s(x, "id").equals(r.s("iOutletID"))).findFirst().orElse(outs.get(0));
        double[] at = {d(outlet, "lat"), d(outlet, "lng")};
        User u = r.u;
        List<JsonObject> order = new ArrayList<>(own);
        order.remove(deal);
        order.add(0, deal);
        List<Map<String, Object>> info = rows(order, u, at, x -> true);
        for (Map<String, Object> m : info) {
            JsonObject o = OFFERS.get((String) m.get("iDealID"));
            m.put("iTransactionID", limitReason(u, o) != null && n(o, "perDay") > 0 ? "0" : txnFor(u, "d" + s(o, "id")));
        }
        Map<String, Object> header = new LinkedHashMap<>(info.get(0));
        List<Redemption> visits = mine(u, x -> s(b, "id").equals(x.brand()));
        if (!visits.isEmpty()) {
            Redemption last = visits.get(visits.size() - 1);
            header.put("recentVisit", "You last visited on " + day(last.time()) + " and saved "
                    + s(COUNTRIES.get(s(b, "country")), "tCurrency") + " " + money(last.saving()));
        }
        JsonObject popup = b.has("popup") ? b.getAsJsonObject("popup") : null;
        Map<String, Object> popupInfo = new LinkedHashMap<>();
        popupInfo.put("showpopup", popup != null ? "yes" : "no");
        popupInfo.put("tDescription", s(popup, "tDescription"));
        popupInfo.put("vBannerLogo", popup != null ? brandImage(b) : "");
        popupInfo.put("vBannertitle", s(popup, "vBannertitle"));
        popupInfo.put("vCardMessage", s(popup, "vCardMessage"));
        Map<String, Object> merchant = new LinkedHashMap<>();
        merchant.put("favoritecount", (int) USERS.values().stream().filter(x -> own.stream().anyMatch(o -> x.favs.contains(s(o, "id")))).count());
        merchant.put("uVisits", visits.size());
        merchant.put("isFavouriteOffer", header.get("isFavouriteOffer"));
        merchant.put("merchantTrending", trending(s(b, "country")).stream().limit(5).anyMatch(o -> s(o, "brand").equals(s(b, "id"))) ? 1 : 0);
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("OfferInfo", info);
        detail.put("HeaderInfo", header);
        detail.put("OUTLET", outletJson(outlet, at));
        detail.put("merchantInfo", merchant);
        detail.put("popupInfo", popupInfo);
        detail.put("showPopup", "Yes".equals(info.get(0).get("isDelivery")) ? "yes" : "no");   // the delivery how-it-works (deliveryPopup), for a delivery deal
        detail.put("deliveryPopup", seed.getAsJsonObject("deliveryPopup"));
        Map<String, Object> m = ok("Success", detail);
        m.put("Is_Subscribed", member(u) ? 1 : 0);
        m.put("showPopup", popupInfo.get("showpopup"));
        return m;
    }

    static Map<String, Object> fevouriteOffer(Req r) {
        String id = r.s("iDealID");
        if (!OFFERS.containsKey(id)) return fail("This offer is no longer available");
        boolean on = r.i("favourite") == 1;
        if (on) r.u.favs.add(id); else r.u.favs.remove(id);
        return ok(on ? "Added to your favourites" : "Removed from your favourites", on ? 1 : 0);
    }

    static Map<String, Object> myFavouriteOffers(Req r) throws Exception {
        List<Map<String, Object>> l = rows(r.u.favs.stream().map(OFFERS::get).collect(Collectors.toList()), r.u, r.at(r.u.country), x -> true);
        l.sort(Comparator.comparingDouble(m -> num((String) m.get("min_dist"), 0)));
        return l.isEmpty() ? fail("You have no favourites yet") : ok("Success", l);
    }

    // ---- redeeming ----
    /** Checks common to every redemption: the merchant's code (as its hash) and the transaction id offered for it. */
    static String codeAndTxn(Req r, String code, String key) throws Exception {
        if (!codeHash(code).equalsIgnoreCase(r.s("vVerificationCode"))) return "Invalid merchant code";
        String t = r.s("iTransactionID");
        if (t.isEmpty() || t.equals("0")) return "Sorry, this deal is not available at this time. Please try again later";
        if (REDEMPTIONS.stream().anyMatch(x -> x.txn().equals(t))) return "This transaction has already been redeemed";
        if (!t.equals(r.u.pending.get(key))) return "This transaction is not valid. Please open the offer again";
        return null;
    }

    static void record(Req r, String deal, String wallet, JsonObject outlet, String title, String subtitle, double amount, double saving) {
        REDEMPTIONS.add(new Redemption(r.u, r.s("iTransactionID"), deal, wallet, s(outlet, "id"), s(outlet, "brand"),
                title, subtitle, amount, saving, System.currentTimeMillis()));
        r.u.pending.remove(deal != null ? "d" + deal : "w" + wallet);
        say("REDEEMED by " + r.u.email() + ": " + title + " at outlet " + s(outlet, "id") + ", transaction "
                + r.s("iTransactionID") + ", bill " + money(amount) + ", saving " + money(saving));
    }

    static double saving(JsonObject o, double amount) { return o.has("saving") ? d(o, "saving") : round2(amount * d(o, "savingPct") / 100); }

    /** offer/redeem (both forms, with a bill) and offer/promoredeem (a promo-code voucher, no bill). */
    static Map<String, Object> redeemDeal(Req r, boolean withBill) throws Exception {
        JsonObject o = OFFERS.get(r.s("iDealID")), outlet = OUTLETS.get(r.s("iOutletID"));
        if (o == null) return fail("This offer is no longer available");
        if (!member(r.u)) return fail("You need an active membership to redeem this offer");
        if (outlet == null || !s(outlet, "brand").equals(s(o, "brand"))) return fail("This offer can't be redeemed at this outlet");
        if (!withBill && !s(o, "hdealType").equalsIgnoreCase("PromoCode")) return fail("This offer has no promo code");
        String err = codeAndTxn(r, s(o, "code"), "d" + s(o, "id"));
        if (err == null) err = limitReason(r.u, o);
        if (err != null) return fail(err);
        double amount = withBill ? num(r.s("vTotalAmount").replaceAll("[^0-9.]", ""), 0) : 0;
        if (withBill && amount <= 0) return fail("Please enter a valid amount");
        if (yes(r.s("isOnlinePayable")) && r.s("transaction_id").isEmpty()) return fail("The online payment for this order did not go through");
        double saving = saving(o, amount);
        record(r, s(o, "id"), null, outlet, s(o, "tOffer"), s(o, "vDealTitle"), amount, saving);
        String cur = s(COUNTRIES.get(s(BRANDS.get(s(o, "brand")), "country")), "tCurrency");
        return ok(withBill ? "Offer redeemed. You saved " + cur + " " + money(saving) : "Your promo code is " + s(o, "hPromoCode"),
                withBill ? r.s("iTransactionID") : s(o, "hPromoCode"));
    }

    static List<JsonObject> walletOutlets(JsonObject w) { return outletsOfBrand(s(w, "brand")); }
    static boolean walletUsed(User u, JsonObject w) { return !mine(u, x -> s(w, "id").equals(x.wallet())).isEmpty(); }

    static Map<String, Object> walletredeem(Req r) throws Exception {
        JsonObject w = WALLET.get(r.s("iWalletID")), outlet = OUTLETS.get(r.s("iOutletID"));
        if (w == null) return fail("This voucher is no longer available");
        if (walletUsed(r.u, w)) return fail("This voucher has already been redeemed");
        if (outlet == null || !walletOutlets(w).contains(outlet)) return fail("This voucher can't be redeemed at this outlet");
        String err = codeAndTxn(r, s(w, "code"), "w" + s(w, "id"));
        if (err != null) return fail(err);
        double amount = num(r.s("vTotalAmount").replaceAll("[^0-9.]", ""), 0);
        if (amount <= 0) return fail("Please enter a valid amount");
        record(r, null, s(w, "id"), outlet, s(w, "title"), s(BRANDS.get(s(w, "brand")), "name"), amount, saving(w, amount));
        return ok("Voucher redeemed successfully", r.s("iTransactionID"));
    }

    static Map<String, Object> walletOtp(Req r) {
        r.u.walletOtp = otp();
        say("OTP for " + r.u.email() + ": " + r.u.walletOtp);
        return ok("We have sent an OTP to " + r.u.email() + " to open your wallet", userJson(r.u, r.token));
    }

    static Map<String, Object> checkWalletOTP(Req r) throws Exception {
        if (r.u.walletOtp == null) return fail("Please ask for a new OTP");
        if (!sha256(r.u.walletOtp).equalsIgnoreCase(r.s("w_otp"))) return fail("Invalid OTP. Please try again");
        r.u.walletOtp = null;
        r.u.walletOpenUntil = System.currentTimeMillis() + 30 * 60_000L;
        return ok("OTP verified", 1);
    }

    /** The vouchers every user of the country gets, behind the wallet OTP; a redeemed one says so (canRedeem "No"). */
    static Map<String, Object> walletList(Req r) throws Exception {
        if (r.u.walletOpenUntil < System.currentTimeMillis()) return fail("Please verify the OTP sent to your email first");
        String c = r.country();
        double[] at = r.at(c);
        List<Map<String, Object>> l = new ArrayList<>();
        for (JsonObject w : WALLET.values()) {
            if (!s(w, "country").equals(c)) continue;
            JsonObject b = BRANDS.get(s(w, "brand"));
            List<JsonObject> outs = new ArrayList<>(walletOutlets(w));
            outs.sort(Comparator.comparingDouble(x -> dist(at, x)));
            List<Map<String, Object>> outJson = new ArrayList<>();
            for (JsonObject x : outs) outJson.add(outletJson(x, at));
            boolean used = walletUsed(r.u, w);
            Map<String, Object> m = blankOffer();
            m.put("iWalletID", s(w, "id"));
            m.put("vWalletTitle", s(w, "title"));
            m.put("tOffer", s(w, "title"));
            m.put("vDealTitle", s(b, "name"));
            m.put("iWalletImage", brandImage(b));
            m.put("vBrandImage", brandImage(b));
            m.put("vBrandName", s(b, "name"));
            m.put("iBrandID", s(b, "id"));
            m.put("tTearmsConditions", s(w, "tnc"));
            m.put("expiryDate", s(w, "expiryDate"));
            m.put("iCountryID", c);
            m.put("Outlet_List", outJson);
            m.put("Distance", outJson);
            m.put("iOutletID", s(outs.get(0), "id"));
            m.put("vAreaName", s(outs.get(0), "area"));
            m.put("min_dist", km(dist(at, outs.get(0))));
            m.put("vVerificationCode", codeHash(s(w, "code")));
            m.put("canRedeem", used ? "No" : "Yes");
            m.put("iTransactionID", used ? "0" : txnFor(r.u, "w" + s(w, "id")));
            l.add(m);
        }
        return page(l, r);
    }

    static Map<String, Object> redemtionHistory(Req r) {
        String type = r.s("historyType").toLowerCase(Locale.ROOT);
        long days = switch (type) { case "all" -> -1; case "weekly" -> 7; case "monthly" -> 30; default -> -2; };
        if (days == -2) return fail("Unknown history type");
        long from = days < 0 ? 0 : System.currentTimeMillis() - days * 86_400_000L;
        List<Redemption> list = mine(r.u, x -> x.time() >= from);
        Collections.reverse(list);
        List<Map<String, Object>> rows = new ArrayList<>();
        double saving = 0, spend = 0;
        for (Redemption x : list) {
            JsonObject b = BRANDS.get(x.brand()), outlet = OUTLETS.get(x.outlet());
            Map<String, Object> m = blankOffer();
            if (x.deal() != null) m.put("iDealID", x.deal());
            if (x.wallet() != null) m.put("iWalletID", x.wallet());
            m.put("iOutletID", x.outlet());
            m.put("iBrandID", x.brand());
            m.put("tOffer", x.title());
            m.put("vDealTitle", x.subtitle());
            m.put("vBrandName", s(b, "name"));
            m.put("vBrandImage", brandImage(b));
            m.put("vAreaName", s(outlet, "area"));
            m.put("iTransactionID", x.txn());
            m.put("vTotalAmount", money(x.amount()));
            m.put("vDiscountAmount", money(x.saving()));
            m.put("description", day(x.time()));
            rows.add(m);
            saving += x.saving();
            spend += x.amount();
        }
        Map<String, Object> m = ok(rows.isEmpty() ? "No redemptions yet" : "Success", rows);
        m.put("SAVING", money(saving));
        m.put("SPEND", money(spend));
        return m;
    }

    static Redemption myTxn(Req r) {
        return mine(r.u, x -> x.txn().equals(r.s("iTransactionID"))).stream().findFirst().orElse(null);
    }

    static Map<String, Object> rating(Req r) {
        int stars = r.i("iRating");
        if (stars < 1 || stars > 5) return fail("Please choose from 1 to 5 stars");
        Redemption x = myTxn(r);
        if (x == null) return fail("No visit found for this transaction");
        if (r.u.ratings.stream().anyMatch(m -> m.get("txn").equals(x.txn()))) return fail("You have already rated this visit");
        r.u.ratings.add(Map.of("deal", x.deal() == null ? "" : x.deal(), "outlet", x.outlet(), "txn", x.txn(),
                "rating", String.valueOf(stars), "feedback", r.s("iFeedBack"), "date", now()));
        say("RATED by " + r.u.email() + ": transaction " + x.txn() + ", " + stars + " stars, \"" + r.s("iFeedBack") + "\"");
        return ok("Thank you for rating your experience", "");
    }

    static Map<String, Object> feedback(Req r) {
        if (r.s("iFeedBack").isEmpty()) return fail("Please write your feedback");
        Redemption x = myTxn(r);
        if (x == null) return fail("No visit found for this transaction");
        r.u.feedback.add(Map.of("deal", x.deal() == null ? "" : x.deal(), "outlet", x.outlet(), "txn", x.txn(),
                "feedback", r.s("iFeedBack"), "date", now()));
        say("FEEDBACK by " + r.u.email() + ": transaction " + x.txn() + ", \"" + r.s("iFeedBack") + "\"");
        return ok("Thank you for your feedback", "");
    }

    static Map<String, Object> recommendOutlet(Req r) {
        if (r.s("rOutletTitle").isEmpty()) return fail("Please enter the outlet's name");
        if (r.s("rOutletLocation").isEmpty() && r.s("dLat").isEmpty()) return fail("Please choose the outlet's location");
        r.u.recommendations.add(Map.of("title", r.s("rOutletTitle"), "lat", r.s("dLat"), "long", r.s("dLong"),
                "address", r.s("rOutletLocation"), "date", now()));
        say("RECOMMENDED by " + r.u.email() + ": " + r.s("rOutletTitle") + " at " + r.s("rOutletLocation")
                + " (" + r.s("dLat") + "," + r.s("dLong") + ")");
        return ok("Thank you! We have received your recommendation for " + r.s("rOutletTitle"), "");
    }

    // ---- membership ----
    static Map<String, Object> buyMembership(Req r) {
        JsonObject c = countryByCode(r.s("vMobileCountryCode"));
        Map<String, Object> m = userJson(r.u, r.token);
        prices(m, c != null ? c : COUNTRIES.get(r.u.country));
        return ok("Membership prices", m);
    }

    static Map<String, Object> checkPromoCode(Req r) {
        String code = r.s("vPromoCode").toUpperCase(Locale.ROOT);
        if (code.isEmpty()) return fail("Please enter a promo code");
        JsonObject p = PROMOS.get(code);
        if (p == null) return fail("This promo code is not valid");
        if (!s(p, "iCountryID").equals(r.u.country)) return fail("This promo code is not valid in your country");
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : List.of("iCountryID", "promoPrice", "orginalPrice", "iapProductID")) m.put(k, s(p, k));
        m.put("vMobileCountryCode", s(COUNTRIES.get(s(p, "iCountryID")), "vMobileCountryCode"));
        return ok("Promo code applied: " + s(p, "duration") + " membership for " + s(COUNTRIES.get(s(p, "iCountryID")), "tCurrency") + " " + s(p, "promoPrice"), m);
    }

    /** user/updatePaymentInfo: records a paid payment and sets the membership's expiry one month or one year on. */
    static Map<String, Object> updatePaymentInfo(Req r) {
        String key = r.s("pay_key"), status = r.s("payment_exec_status").toLowerCase(Locale.ROOT), promo = r.s("vPromoCode").toUpperCase(Locale.ROOT);
        String dur = r.s("duration").toLowerCase(Locale.ROOT);
        int months = Set.of("monthly", "month", "1", "30").contains(dur) ? 1 : Set.of("yearly", "year", "annual", "12", "365").contains(dur) ? 12 : 0;
        double amount = num(r.s("amount").replaceAll("[^0-9.]", ""), -1);
        r.u.payments.add(Map.of("pay_key", key, "status", status, "amount", r.s("amount"), "duration", dur, "promo", promo, "date", now()));
        if (key.isEmpty()) return fail("The payment has no reference");
        if (!PAID.contains(status)) return fail("The payment did not go through");
        if (PAY_KEYS.contains(key)) return fail("This payment has already been recorded");
        if (months == 0) return fail("Please choose a monthly or yearly membership");
        JsonObject p = promo.isEmpty() ? null : PROMOS.get(promo);
        if (!promo.isEmpty() && p == null) return fail("This promo code is not valid");
        if (p != null && (months == 12) != s(p, "duration").equals("yearly")) return fail("This promo code is for the " + s(p, "duration") + " membership");
        String priceKey = months == 12 ? "tYearlyPricing" : "tMonthlyPricing";
        boolean priceOk = p != null ? Math.abs(amount - num(s(p, "promoPrice"), 0)) < 0.01
                : COUNTRIES.values().stream().anyMatch(c -> Math.abs(amount - num(s(c, priceKey), 0)) < 0.01);
        if (!priceOk) return fail("The amount paid doesn't match the membership price");
        PAY_KEYS.add(key);
        Calendar cal = Calendar.getInstance();
        try {
            if (member(r.u)) cal.setTime(new SimpleDateFormat(DATE_TIME).parse(r.u.f.get("dExpiredDate")));
        } catch (ParseException ignored) { }
        cal.add(Calendar.MONTH, months);
        r.u.f.put("dExpiredDate", new SimpleDateFormat(DATE_TIME).format(cal.getTime()));
        if (p != null) r.u.f.put("vPromoCode", promo);
        if (r.u.f.getOrDefault("iMembershipCode", "").isEmpty()) r.u.f.put("iMembershipCode", String.valueOf(70_000_000 + Integer.parseInt(r.u.id)));
        say("PAID by " + r.u.email() + ": " + r.s("amount") + " for " + months + " month(s), member until " + r.u.f.get("dExpiredDate"));
        Map<String, Object> m = ok("Your membership is active until " + new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime()), r.u.f.get("dExpiredDate"));
        m.put("MembershipCode", r.u.f.get("iMembershipCode"));
        return m;
    }
}
