/*
 * ShopServer stands in for the shop server that the app talks to (AppConfig.API_SERVER, the
 * handlers StoreService.ashx and UserService.ashx, and AppConfig.WEB_SERVER for product pages and
 * images). The real server cannot be had, so this small replacement does the work for real on
 * in-memory state (users, tokens, SMS codes, favourites, orders, feedback) seeded from
 * catalog.txt beside it, as ../../../shared/server-api.md describes the API from the app's code.
 * The tests and the start runner start it in-process with ShopServer.start(); main serves on a
 * given port. JDK only (com.sun.net.httpserver).
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every method that reads or changes the in-memory state below is synchronized on this instance,
 * or, in handle, locks it for the lookup, so the four worker threads never touch the collections
 * at the same time.
 */
public final class ShopServer {

    // ---------------------------------------------------------------- state

    private static final class Category {
        /**
         * A top class holds its sub-classes in subs; a sub-class is also a Category but its own
         * subs list stays empty, since loadCatalog adds sub lines only to top classes.
         */
        final int id; final String title; final List<Category> subs = new ArrayList<Category>();
        Category(int id, String title) { this.id = id; this.title = title; }
    }

    /**
     * Catalogue entry; stock is only reported in JSON and on the product page and is never lowered
     * when an order is submitted.
     */
    private static final class Product {
        final int id, classId, stock; final String name; final double price;
        Product(int id, int classId, String name, double price, int stock) {
            this.id = id; this.classId = classId; this.name = name; this.price = price; this.stock = stock;
        }
    }

    /**
     * Only pwd and the profile fields change after creation; the phone is the key in users and the
     * value stored in tokens.
     */
    private static final class User {
        final String phone; String pwd, nickName = "", email = "", sex = "";
        /**
         * Insertion-ordered, so GetFavoritedProducts lists products in the order they were
         * favourited; ids come only from product(), so each one exists in products.
         */
        final Set<Integer> favourites = new LinkedHashSet<Integer>();
        User(String phone, String pwd) { this.phone = phone; this.pwd = pwd; }
    }

    /**
     * Copies name and price from the product when the order is made, so an order keeps the values
     * it was submitted with.
     */
    private static final class Line {
        final int productId, count; final String name; final double price;
        Line(Product p, int count) { productId = p.id; name = p.name; price = p.price; this.count = count; }
    }

    /**
     * state is 1 after submit, 2 after markPaid and 4 after a cancel; payStatus and cancel also
     * read 3 and anything above 4.
     */
    private static final class Order {
        int id, state; String orderNo, owner, receiveName, mobilePhone, destination, receiveAddress;
        double total; final List<Line> lines = new ArrayList<Line>();
    }

    /** An answer other than success: error_response (HTTP 200), or an HTTP error with {"errorCode"}. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * code is the application error number; http is the status the response is sent with (200
         * for error_response answers).
         */
        final int code, http; final String msg;
        ApiError(int code, String msg) { this(code, msg, 200); }
        ApiError(int code, String msg, int http) { super(msg); this.code = code; this.msg = msg; this.http = http; }
        String body() {
            // A non-200 error, such as SendCode's 400s, carries only the message, as
            // {"errorCode":"VERIFY_TOO_FREQUENCE"}.
            if (http != 200) return json(obj("errorCode", msg));
            return json(obj("error_response", Collections.singletonList(obj("code", code, "msg", msg))));
        }
    }

    /**
     * Eleven digits starting with 1; only SendCode checks it, so UserJoin and UserLogin accept any
     * non-empty phone.
     */
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    /**
     * Matches only a number directly under /Html/img/, e.g. /Html/img/101.png gives group 1 =
     * "101".
     */
    private static final Pattern IMG = Pattern.compile("/Html/img/(\\d+)\\.png");

    private final List<Category> classes = new ArrayList<Category>();
    private final Map<Integer, Product> products = new LinkedHashMap<Integer, Product>();
    /**
     * Loaded from advert lines in catalogue order; keepAdverts can shorten it during a test.
     */
    private final List<Map<String, Object>> adverts = new ArrayList<Map<String, Object>>(); // title, productId
    private final Map<String, User> users = new LinkedHashMap<String, User>();   // by mobile phone
    private final Map<String, String> tokens = new HashMap<String, String>();     // token -> phone
    /**
     * Holds only the latest code per phone; a new SendCode replaces it and a successful
     * FindPassword removes it.
     */
    private final Map<String, String> codes = new HashMap<String, String>();      // phone -> last code
    /**
     * Time in milliseconds of the last SendCode per phone, used for the 60-second limit; it is
     * never cleared.
     */
    private final Map<String, Long> codeSentAt = new HashMap<String, Long>();
    private final List<Order> orders = new ArrayList<Order>();
    private final List<String[]> feedback = new ArrayList<String[]>();          // phone, content, contact
    /**
     * Used only for SMS codes; tokens come from UUID.randomUUID.
     */
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------- public API

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ShopServer start() throws IOException { return start(0); }

    /** Serves on the port given as args[0] (default 18080) and prints the API base URL. */
    public static void main(String[] args) throws Exception {
        // A port that does not parse as an int throws NumberFormatException before anything is
        // bound.
        ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("ShopServer API_SERVER " + s.apiUrl() + "  WEB_SERVER " + s.webUrl());
        // The worker threads are daemons, so this never-ending join is what keeps the process
        // alive while it serves.
        Thread.currentThread().join();
    }

    /**
     * Port 0 lets the system pick a free port; apiUrl and webUrl read the bound port back, so they
     * report the real one.
     */
    private static ShopServer start(int port) throws IOException {
        ShopServer s = new ShopServer();
        // Loading first means a missing or malformed catalog.txt throws before any socket is
        // bound.
        s.loadCatalog();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ShopServer");
            // Daemon threads let a test JVM exit even if stop is never called.
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        // One handler for every path; handle routes by path suffix and pattern itself.
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String apiUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/TyService/"; }

    public String webUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/Html/"; }

    public void stop() {
        server.stop(0);
        // stop(0) closes at once without waiting for open exchanges; shutdownNow then interrupts
        // any handler still running.
        executor.shutdownNow();
    }

    /** Test-only: the order has been paid (state 2); GetPayStatus then answers "PAYED". */
    public synchronized void markPaid(String orderNo) {
        // Marks the order paid without any check of its current state, so even a cancelled order
        // can be made paid.
        Order o = findOrder(orderNo);
        if (o == null) throw new IllegalArgumentException("unknown order " + orderNo);
        o.state = 2;
    }

    /** Test-only: keeps only the first n carousel entries, as when the others are taken down. */
    public synchronized void keepAdverts(int n) { adverts.subList(n, adverts.size()).clear(); }

    /** The last code SendCode sent to that phone (null when none or already used by FindPassword). */
    public synchronized String lastCode(String mobilePhone) { return codes.get(mobilePhone); }

    /** The order's state (1 waiting payment, 2 paid, 4 cancelled), 0 for an unknown order. */
    public synchronized int orderState(String orderNo) {
        Order o = findOrder(orderNo);
        return o == null ? 0 : o.state;
    }

    /** Does what UserJoin does; returns the token. */
    public synchronized String registerUser(String mobilePhone, String pwd) {
        // API errors become IllegalStateException, so a test fails at once on, say, a phone that
        // is already registered.
        try { return join(mobilePhone, pwd); } catch (ApiError e) { throw new IllegalStateException(e.msg); }
    }

    /** Does what SubmitOrder does (products as "pid:num,pid:num,"); returns the orderNo. */
    public synchronized String submitOrder(String token, String products, String receiveName,
                                           String mobilePhone, String destination, String receiveAddress) {
        try {
            // An unknown token fails in userOf with code 2012, which is also rethrown as
            // IllegalStateException.
            return submit(userOf(token), products, receiveName, mobilePhone, destination, receiveAddress).orderNo;
        } catch (ApiError e) {
            throw new IllegalStateException(e.msg);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            // Only the ending is checked, so any prefix before StoreService.ashx or
            // UserService.ashx reaches the API, not just /TyService/.
            if (path.endsWith("/StoreService.ashx") || path.endsWith("/UserService.ashx")) {
                String handler = path.endsWith("/StoreService.ashx") ? "StoreService" : "UserService";
                int status = 200;
                String body;
                try {
                    body = api(handler, p);
                } catch (ApiError e) {
                    // error_response answers keep status 200 with the error inside the body; only
                    // errors built with an HTTP code (SendCode's 400) change the status.
                    status = e.http;
                    body = e.body();
                }
                send(ex, status, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher img = IMG.matcher(path);
            Product product = null;
            if (img.matches()) {
                synchronized (this) { product = products.get(Integer.valueOf(img.group(1))); }
                // An image URL for an unknown product id falls through to the 404 below.
                if (product != null) { send(ex, 200, "image/png", png(colour(product.id))); return; }
            } else if (path.equals("/Html/ProductInfo.aspx")) {
                // A missing or non-numeric Pid becomes -1, which no product has, so it also ends
                // in the 404.
                synchronized (this) { product = products.get(parseInt(p.get("Pid"), -1)); }
                if (product != null) {
                    send(ex, 200, "text/html;charset=UTF-8", page(product).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain;charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally ends the exchange on every path, including the early returns
            // above.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact length is sent up front; every body written here is non-empty, which matters
        // because a length of 0 would tell HttpServer to use chunked encoding.
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Query string and urlencoded form body, both UTF-8; the body wins on a repeated name. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        // Query first, then the body: put overwrites, so a name sent in both keeps the body's
        // value.
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // The body is read when there is no Content-Type or when it is form-urlencoded; any other
        // type, such as JSON, is left unread and ignored.
        if (type == null || type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // ISO-8859-1 maps each byte to one char 0-255, so decode can write those chars back as
            // the original bytes before the UTF-8 pass.
            parseForm(new String(body.toByteArray(), StandardCharsets.ISO_8859_1), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            // Empty pieces from "a=1&&b=2" or a trailing '&' are skipped; a name without '=' is
            // stored with an empty value.
            if (pair.isEmpty()) continue;
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-decoding to UTF-8; raw (undecoded) non-ASCII bytes are tolerated too. */
    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Form encoding uses '+' for a space, so a literal plus must arrive as %2B.
            if (c == '+') b.write(' ');
            else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c <= 0xFF) b.write(c);
            else { byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8); b.write(u, 0, u.length); }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    // ---------------------------------------------------------------- actions

    private synchronized String api(String handler, Map<String, String> p) throws ApiError {
        // A request with no action reaches the default branch and gets error 1000 with an empty
        // action name.
        String action = p.containsKey("action") ? p.get("action") : "";
        if (handler.equals("StoreService")) {
            switch (action) {
                case "GetAdvImgs": return root(adverts());
                case "GetAllProductsClass": return root(productClasses());
                // A non-numeric productClass throws ApiError 1000 from intParam rather than
                // falling back to all products.
                case "GetAllProducts": return root(productPage(inClass(intParam(p, "productClass", 0)), p));
                // product() throws 1002 for a missing or unknown id, so a single-element root list
                // is only returned for an existing product.
                case "GetProductById": return root(Collections.singletonList(productJson(product(p.get("productId")))));
                case "SearchProductsByKeyword": return root(productPage(search(p.get("keywords")), p));
                case "GetFavoritedProducts": return root(favourites(user(p), p));
                case "GetAllUserOrders": return root(orders(user(p), p));
                case "GetUserOrderByNo": return root(Collections.singletonList(order2Json(ownOrder(user(p), p.get("orderNo")))));
                // Signing needs an order owned by the token's user and still waiting payment
                // (state 1); ownOrder gives 1003, payable gives 1004.
                case "GetAliPaySigns": return json(aliSigns(payable(ownOrder(user(p), p.get("orderNo")))));
                case "GetWeiXinPaySigns": return json(weiXinSigns(payable(ownOrder(user(p), p.get("orderNo")))));
                // Answers a bare object, not a root list, like the two signing actions above.
                case "GetPayStatus": return json(payStatus(ownOrder(user(p), p.get("orderNo"))));
                case "SubmitOrder": {
                    Order o = submit(user(p), p.get("products"), p.get("receiveName"), p.get("mobilePhone"),
                            p.get("destination"), p.get("receiveAddress"));
                    return root(Collections.singletonList(obj("orderNo", o.orderNo)));
                }
                default: break;
            }
        } else {
            switch (action) {
                // Every login makes a new token and none are removed, so older tokens of the same
                // user keep working.
                case "UserLogin": return root(Collections.singletonList(obj("token", login(p.get("mobilePhone"), p.get("pwd")))));
                case "UserJoin": return root(Collections.singletonList(obj("token", join(p.get("mobilePhone"), p.get("pwd")))));
                case "UserInfo": {
                    User u = user(p);
                    return root(Collections.singletonList(obj("nickName", u.nickName, "mobilePhone", u.phone, "email", u.email, "sex", u.sex)));
                }
                case "SendCode": sendCode(p.get("mobilePhone")); return message("OK");
                case "FindPassword": findPassword(p.get("mobilePhone"), p.get("newPwd"), p.get("code")); return message("OK");
                case "ChangePassword": {
                    User u = user(p);
                    // A wrong old password gives 2005 before the new one is checked, so a bad
                    // oldPwd with an empty newPwd still reports 2005.
                    if (!u.pwd.equals(p.get("oldPwd"))) throw new ApiError(2005, "原密码错误");
                    u.pwd = required(p.get("newPwd"), "新密码不能为空");
                    return message("OK");
                }
                case "Suggestion": {
                    User u = user(p);
                    feedback.add(new String[] {u.phone, required(p.get("content"), "反馈内容不能为空"), str(p.get("contact"))});
                    return message("OK");
                }
                case "ModifyUserInfo": {
                    User u = user(p);
                    // Only parameters that are present are changed; an empty value clears the
                    // field.
                    if (p.containsKey("nickName")) u.nickName = p.get("nickName");
                    if (p.containsKey("email")) u.email = p.get("email");
                    if (p.containsKey("sex")) u.sex = p.get("sex");
                    return message("OK");
                }
                // Cancellation is by the numeric orderId (from GetUserOrderByNo), not by orderNo;
                // a missing or non-numeric value gives 0 or 1000 and fails.
                case "CancelUserOder": cancel(user(p), intParam(p, "orderId", 0)); return message("OK");
                case "FavoriteProduct": {
                    User u = user(p);
                    Product pr = product(p.get("productId"));
                    // A toggle: a product already favourited is removed and answers noFavorited,
                    // otherwise it is added and answers favorited.
                    if (u.favourites.remove(pr.id)) return message("noFavorited");
                    u.favourites.add(pr.id);
                    return message("favorited");
                }
                case "ProductIsFavorited": {
                    User u = user(p);
                    return message(u.favourites.contains(product(p.get("productId")).id) ? "OK" : "NO");
                }
                default: break;
            }
        }
        throw new ApiError(1000, "未知的操作：" + action);
    }

    private String join(String phone, String pwd) throws ApiError {
        required(phone, "请输入手机号");
        required(pwd, "请输入密码");
        // A second UserJoin with the same phone fails with 2003 and leaves the first password
        // unchanged.
        if (users.containsKey(phone)) throw new ApiError(2003, "该手机号已注册");
        users.put(phone, new User(phone, pwd));
        return newToken(phone);
    }

    private String login(String phone, String pwd) throws ApiError {
        // A wrong password and an unknown phone give the same error 2001.
        User u = phone == null ? null : users.get(phone);
        if (u == null || !u.pwd.equals(pwd)) throw new ApiError(2001, "用户名或密码错误");
        return newToken(phone);
    }

    private String newToken(String phone) {
        // A random UUID without dashes, 32 hex chars; the token has no expiry and lives as long as
        // this server.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, phone);
        return token;
    }

    private void sendCode(String phone) throws ApiError {
        if (phone == null || !PHONE.matcher(phone).matches()) throw new ApiError(400, "FIELD_VALIDATION_ERROR", 400);
        long now = System.currentTimeMillis();
        Long last = codeSentAt.get(phone);
        // At most one code per phone per 60 seconds: a second request 30 s later gets HTTP 400;
        // the time is stored only when a code is sent.
        if (last != null && now - last < 60000) throw new ApiError(400, "VERIFY_TOO_FREQUENCE", 400);
        // nextInt(1000000) gives 0 to 999999, and %06d pads it, so 4217 becomes "004217".
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(phone, code);
        codeSentAt.put(phone, now);
        // No SMS is sent; the code appears only on standard output and through lastCode.
        System.out.println("[ShopServer] SMS to " + phone + ": 您的验证码是 " + code);
    }

    private void findPassword(String phone, String newPwd, String code) throws ApiError {
        String expected = phone == null ? null : codes.get(phone);
        // The code is checked before the user exists, so a correct code for an unregistered phone
        // yields 2002, and a missing code or phone yields 2004.
        if (expected == null || !expected.equals(code)) throw new ApiError(2004, "验证码错误");
        User u = users.get(phone);
        if (u == null) throw new ApiError(2002, "该手机号未注册");
        u.pwd = required(newPwd, "请输入新密码");
        // Removed only after the new password is stored, so a failed attempt, e.g. an empty
        // newPwd, keeps the code usable.
        codes.remove(phone); // a code is used once
    }

    private User user(Map<String, String> p) throws ApiError { return userOf(p.get("token")); }

    private User userOf(String token) throws ApiError {
        // A null or unknown token gives 2012; a known token always maps to a phone that is in
        // users, since only join and login add tokens.
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) throw new ApiError(2012, "请先登录");
        return users.get(phone);
    }

    // --- catalogue

    private Product product(String id) throws ApiError {
        // parseInt turns null or non-numeric ids into -1, which finds no product.
        Product p = products.get(parseInt(id, -1));
        if (p == null) throw new ApiError(1002, "商品不存在");
        return p;
    }

    /** productClass 0: all; a sub-class id: its products; a top class id: the products of its sub-classes. */
    private List<Product> inClass(int classId) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Category top : classes) {
            for (Category sub : top.subs) if (classId == 0 || classId == top.id || classId == sub.id) ids.add(sub.id);
        }
        List<Product> out = new ArrayList<Product>();
        for (Product p : products.values()) if (ids.contains(p.classId)) out.add(p);
        return out;
    }

    /** Every whitespace-separated word must occur in the product name. */
    private List<Product> search(String keywords) {
        List<Product> out = new ArrayList<Product>();
        String[] words = str(keywords).trim().split("\\s+");
        for (Product p : products.values()) {
            boolean all = true;
            for (String w : words) all &= p.name.contains(w);
            if (all) out.add(p);
        }
        return out;
    }

    /** sort 2: price ascending, 3: price descending, otherwise catalogue order. */
    private List<Map<String, Object>> productPage(List<Product> list, Map<String, String> p) throws ApiError {
        int sort = intParam(p, "sort", 1);
        if (sort == 2 || sort == 3) {
            Comparator<Product> byPrice = Comparator.comparingDouble(x -> x.price);
            list.sort(sort == 2 ? byPrice : byPrice.reversed());
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Product pr : page(list, p)) out.add(productJson(pr));
        return out;
    }

    private List<Map<String, Object>> favourites(User u, Map<String, String> p) throws ApiError {
        List<Product> list = new ArrayList<Product>();
        // Each id was added through product(), so get never returns null here.
        for (Integer id : u.favourites) list.add(products.get(id));
        return productPage(list, p);
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) throws ApiError {
        // Both spellings of the size name are accepted; pageSize wins when present. A non-numeric
        // value throws 1000, and 0 or less falls back to 6.
        int size = intParam(p, p.containsKey("pageSize") ? "pageSize" : "pagesize", 6);
        int page = Math.max(1, intParam(p, "page", 1));
        if (size < 1) size = 6;
        // Example: 7 items, pageSize 6: page 1 gives items 0-5, page 2 gives item 6 alone (from
        // 6), and page 3 (from 12) fails with 1001; an empty list fails even on page 1. The long
        // keeps a huge page number from wrapping around.
        long from = (long) (page - 1) * size;
        if (from >= all.size()) throw new ApiError(1001, "没有数据");
        return all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private List<Map<String, Object>> adverts() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        // The cast holds because loadCatalog stores productId as an Integer.
        for (Map<String, Object> a : adverts) out.add(obj("title", a.get("title"), "productId", a.get("productId"), "imgUrl", imgUrl((Integer) a.get("productId"))));
        return out;
    }

    private List<Map<String, Object>> productClasses() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Category top : classes) {
            List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
            for (Category s : top.subs) subs.add(obj("id", s.id, "title", s.title));
            // Each top class carries its subs under "list"; a sub-class is written without a list
            // of its own.
            out.add(obj("id", top.id, "title", top.title, "list", subs));
        }
        return out;
    }

    private Map<String, Object> productJson(Product p) {
        // productUrl and imgUrl are built from the bound port, so they point back at this same
        // server.
        return obj("id", p.id, "productName", p.name, "imgUrl", imgUrl(p.id), "price", p.price, "stock", p.stock,
                "productUrl", webUrl() + "ProductInfo.aspx?Pid=" + p.id);
    }

    private String imgUrl(int productId) { return webUrl() + "img/" + productId + ".png"; }

    // --- orders

    private Order submit(User u, String cart, String receiveName, String mobilePhone, String destination,
                         String receiveAddress) throws ApiError {
        Order o = new Order();
        double total = 0;
        // The cart is "pid:num" items separated by commas; blank items, such as after a trailing
        // comma, are skipped.
        for (String item : str(cart).split(",")) {
            if (item.trim().isEmpty()) continue;
            String[] pn = item.trim().split(":");
            // Anything but exactly one ':' or a count under 1 fails with 1000, and an unknown
            // product with 1002, before the order is stored, so a bad item leaves no partial
            // order.
            int count = pn.length == 2 ? parseInt(pn[1], 0) : 0;
            if (count < 1) throw new ApiError(1000, "商品数量错误：" + item);
            Line line = new Line(product(pn[0]), count);
            o.lines.add(line);
            total += line.price * line.count;
        }
        if (o.lines.isEmpty()) throw new ApiError(1000, "购物车是空的");
        // Orders are never removed from the list, so id equals position + 1; cancel relies on this
        // to look orders up by index.
        o.id = orders.size() + 1;
        // An eight-digit date from the server clock, then the id padded to four digits, e.g. id 3
        // gives a number ending in 0003.
        o.orderNo = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()) + String.format(Locale.ROOT, "%04d", o.id);
        o.owner = u.phone;
        o.state = 1;
        // Rounds to cents: a sum such as 38.699999999999996 becomes 38.7.
        o.total = Math.round(total * 100) / 100.0;
        o.receiveName = str(receiveName);
        o.mobilePhone = str(mobilePhone);
        o.destination = str(destination);
        o.receiveAddress = str(receiveAddress);
        orders.add(o);
        return o;
    }

    private Order findOrder(String orderNo) {
        // A linear search in creation order; a null orderNo simply finds nothing.
        for (Order o : orders) if (o.orderNo.equals(orderNo)) return o;
        return null;
    }

    private Order ownOrder(User u, String orderNo) throws ApiError {
        Order o = findOrder(orderNo);
        // Another user's order is reported as not existing (1003), the same as an unknown number.
        if (o == null || !o.owner.equals(u.phone)) throw new ApiError(1003, "订单不存在");
        return o;
    }

    private static Order payable(Order o) throws ApiError {
        if (o.state != 1) throw new ApiError(1004, "订单不是待付款状态");
        return o;
    }

    /** orderState 0: all, -1: cancelled (state 4), otherwise that state; in creation order. */
    private List<Map<String, Object>> orders(User u, Map<String, String> p) throws ApiError {
        int want = intParam(p, "orderState", 0);
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders) {
            // A filter of -1 maps to the cancelled state 4; any other non-zero value must equal
            // the state, so 2 lists paid orders only.
            if (o.owner.equals(u.phone) && (want == 0 || o.state == (want == -1 ? 4 : want))) mine.add(o);
        }
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Order o : page(mine, p)) {
            StringBuilder list = new StringBuilder();
            for (Line l : o.lines) {
                if (list.length() > 0) list.append('|');
                list.append(l.name).append('~').append(imgUrl(l.productId)).append('~').append(l.price).append('~').append(l.count);
            }
            out.add(obj("orderNo", o.orderNo, "totalPrice", o.total, "orderState", o.state, "list", list.toString()));
        }
        return out;
    }

    private Map<String, Object> order2Json(Order o) {
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        for (Line l : o.lines) lines.add(obj("productName", l.name, "imgUrlS", imgUrl(l.productId), "price", l.price, "count", l.count));
        // Unlike the order list, this carries orderId, which CancelUserOder needs, and the
        // receiver details.
        return obj("orderId", o.id, "orderNo", o.orderNo, "orderState", o.state, "totalPrice", o.total,
                "receiveName", o.receiveName, "mobilePhone", o.mobilePhone, "destination", o.destination,
                "receiveAddress", o.receiveAddress, "orderProducts", lines);
    }

    private void cancel(User u, int orderId) throws ApiError {
        // The id is bounds-checked before use as an index into orders.
        Order o = orderId >= 1 && orderId <= orders.size() ? orders.get(orderId - 1) : null;
        if (o == null || !o.owner.equals(u.phone)) throw new ApiError(1003, "订单不存在");
        if (o.state == 4) throw new ApiError(1005, "订单已取消");
        // States 1 to 3 can be cancelled; 4 is already cancelled and anything above 4 counts as
        // finished.
        if (o.state > 4) throw new ApiError(1006, "订单已完成，不能取消");
        o.state = 4;
    }

    private Map<String, Object> aliSigns(Order o) {
        String partner = "2088000000000000", seller = "shop@beldanix.test", fee = money(o.total), pay = "30m";
        // The subject is the first line's product name; submit never stores an order without
        // lines, so get(0) always exists.
        String content = "partner=\"" + partner + "\"&seller_id=\"" + seller + "\"&out_trade_no=\"" + o.orderNo
                + "\"&subject=\"" + o.lines.get(0).name + "\"&total_fee=\"" + fee + "\"&it_b_pay=\"" + pay + "\"";
        // The sign is the SHA-256 hex digest of the quoted content string.
        String signed = content + "&sign=\"" + sha256(content) + "\"&sign_type=\"SHA256\"";
        return obj("signedString", signed, "it_b_pay", pay, "seller_id", seller, "total_fee", fee, "partner", partner);
    }

    private Map<String, Object> weiXinSigns(Order o) {
        String appid = "wxbeldanix0000000", partnerid = "1900000109";
        // prepayid and noncestr are derived from the order, so repeated requests for the same
        // order and total give the same values; "wx" plus 30 hex chars makes 32 characters.
        String prepayid = "wx" + sha256("prepay|" + o.orderNo + "|" + money(o.total)).substring(0, 30);
        String noncestr = sha256("nonce|" + o.orderNo + "|" + o.id).substring(0, 32);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Signed over the fields in alphabetical key order, then upper-cased hex; the timestamp is
        // seconds, so a new request usually gives a new sign.
        String sign = sha256("appid=" + appid + "&noncestr=" + noncestr + "&package=Sign=WXPay&partnerid=" + partnerid
                + "&prepayid=" + prepayid + "&timestamp=" + timestamp).toUpperCase(Locale.ROOT);
        return obj("appid", appid, "partnerid", partnerid, "prepayid", prepayid, "noncestr", noncestr,
                "timestamp", timestamp, "packageValue", "Sign=WXPay", "sign", sign);
    }

    private static Map<String, Object> payStatus(Order o) {
        // Paid means state 2 or 3 or anything above 4; a cancelled order (4) reports NOTPAY.
        boolean paid = o.state == 2 || o.state == 3 || o.state > 4;
        return obj("status", paid ? "PAYED" : "NOTPAY", "tradeStateDesc", paid ? "支付成功" : "订单未支付");
    }

    // ---------------------------------------------------------------- helpers

    private static String root(List<?> items) { return json(obj("root", items)); }

    /**
     * Plain results are wrapped as {"root":[{"message":m}]}, the same envelope as data answers.
     */
    private static String message(String m) { return root(Collections.singletonList(obj("message", m))); }

    private static String str(String s) { return s == null ? "" : s; }

    private static String required(String s, String msg) throws ApiError {
        // Null and the empty string both fail with 1000; whitespace-only values pass.
        if (s == null || s.isEmpty()) throw new ApiError(1000, msg);
        return s;
    }

    private static int parseInt(String s, int dflt) {
        // Lenient: null or non-numeric gives the default, unlike intParam, which rejects bad
        // request values.
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static int intParam(Map<String, String> p, String name, int dflt) throws ApiError {
        String v = p.get(name);
        // A parameter that is absent or empty gives the default; a present but non-numeric value
        // is an error (1000) naming the parameter.
        if (v == null || v.isEmpty()) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new ApiError(1000, "参数错误：" + name); }
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the JVM locale, e.g. 38.7 gives "38.70".
     */
    private static String money(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    private static String sha256(String s) {
        StringBuilder hex = new StringBuilder();
        try {
            // For a Byte argument, %02x formats negative values as unsigned, so each byte gives
            // exactly two hex digits and the result is 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Keys and values alternate; LinkedHashMap keeps the JSON fields in the order given.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A tiny JSON writer: maps, lists, strings, numbers, booleans and null. */
    private static String json(Object v) { return write(new StringBuilder(), v).toString(); }

    private static StringBuilder write(StringBuilder b, Object v) {
        // Numbers use their toString, so a double price 20 is written as 20.0 and an integer as
        // 20.
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Keys go through the string branch, so they are quoted and escaped like any
                // string.
                write(b, String.valueOf(e.getKey()));
                write(b.append(':'), e.getValue());
                b.append(',');
            }
            end(b, '}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<?>) v) write(b, o).append(',');
            end(b, ']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
        return b;
    }

    /** Closes an object or array, dropping the trailing comma. */
    private static void end(StringBuilder b, char close) {
        // An empty map or list leaves '{' or '[' as the last char, so nothing is dropped and the
        // result is {} or [].
        if (b.charAt(b.length() - 1) == ',') b.setLength(b.length() - 1);
        b.append(close);
    }

    private void loadCatalog() throws IOException {
        InputStream in = ShopServer.class.getResourceAsStream("catalog.txt");
        // The catalogue is read from the class path in the shopserver package, so the file must be
        // packaged next to this class.
        if (in == null) throw new IOException("catalog.txt not found beside ShopServer on the class path");
        Map<Integer, Category> byId = new HashMap<Integer, Category>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Blank lines and lines starting with '#' are skipped; all other lines are
                // tab-separated.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                switch (f[0]) {
                    case "class": {
                        Category c = new Category(Integer.parseInt(f[1]), f[2]);
                        classes.add(c);
                        byId.put(c.id, c);
                        break;
                    }
                    // sub id parentId title: the parent class must appear earlier in the file, or
                    // byId.get gives null and loading fails with a NullPointerException.
                    case "sub": byId.get(Integer.parseInt(f[2])).subs.add(new Category(Integer.parseInt(f[1]), f[3])); break;
                    case "product": {
                        // product id classId name price stock; a missing field or bad number
                        // throws and stops loading.
                        Product p = new Product(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3],
                                Double.parseDouble(f[4]), Integer.parseInt(f[5]));
                        products.put(p.id, p);
                        break;
                    }
                    // advert title productId; the product id is not checked against the catalogue
                    // here.
                    case "advert": adverts.add(obj("title", f[1], "productId", Integer.valueOf(f[2]))); break;
                    // An unknown line kind stops loading with the whole line in the message.
                    default: throw new IOException("bad catalog line: " + line);
                }
            }
        }
    }

    /** The small HTML page the app's WebView shows for a product (productUrl). */
    private static String page(Product p) {
        // '&' is replaced first so the entities added for '<' and '>' are not escaped a second
        // time.
        String name = p.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + name + "</title></head>"
                + "<body><h1>" + name + "</h1><img src=\"img/" + p.id + ".png\" width=\"64\" height=\"64\">"
                + "<p>价格：￥" + money(p.price) + "</p><p>库存：" + p.stock + "</p></body></html>";
    }

    private static int colour(int id) {
        // Each channel is (id × factor) % 200 + 40, so it stays in 40..239. Example: id 101 gives
        // red 7373 % 200 + 40 = 213, green 15251 % 200 + 40 = 91, blue 22927 % 200 + 40 = 167.
        return ((id * 73) % 200 + 40) << 16 | ((id * 151) % 200 + 40) << 8 | ((id * 227) % 200 + 40);
    }

    /** A 16x16 solid-colour PNG written by hand (zlib-compressed RGB rows, CRC32 chunks). */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            // Each scanline starts with its filter byte, giving 16 × (1 + 16 × 3) = 784 bytes
            // before compression.
            rows.write(0); // filter: none
            // write keeps only the low eight bits, so the shifts pick out red, green and blue.
            for (int x = 0; x < 16; x++) { rows.write(rgb >> 16); rows.write(rgb >> 8); rows.write(rgb); }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes zlib format (header and checksum), which the PNG IDAT chunk
        // requires; closing it finishes the stream before the bytes are read.
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { d.write(rows.toByteArray()); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width 16 and height 16 as big-endian ints, then bit depth 8, colour type 2 (RGB), and
        // compression, filter and interlace all 0.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0}); // 16x16, 8 bit, RGB
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length field.
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        // The cast keeps the low 32 bits of the CRC, which writeInt writes big-endian as the
        // format requires.
        d.writeInt((int) crc.getValue());
        // Only flushed, not closed; the bytes stay in the caller's ByteArrayOutputStream for the
        // next chunk.
        d.flush();
    }
}
