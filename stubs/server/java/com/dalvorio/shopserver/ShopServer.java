// Stand-in for the shop's backend server (api.shop.example), which cannot be had here. It keeps
// everything in memory, seeded from shopserver/seed.json, and answers the paths in constant/Api.kt
// with the JSON envelope the app parses. It also stands in for the SMS gateway: codes go to its log.
// Alipay orders are only created, never paid.
package com.dalvorio.shopserver;

import com.dalvorio.shopserver.Model.*;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class ShopServer {
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }
    interface Fn { Object run(Req q) throws Exception; }
    /** A reply whose fields sit at the top level (image code, the three pay endpoints). */
    static class Raw extends LinkedHashMap<String, Object> {}

    static class Req {
        final Map<String, String> p = new HashMap<>();
        final List<Object[]> files = new ArrayList<>();
        String token = "";
        String s(String k) { String v = p.get(k); return v == null || v.equals("null") ? "" : v.trim(); }
        String need(String k, String msg) { String v = s(k); if (v.isEmpty()) throw fail(msg); return v; }
        int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return def; } }
    }

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Random rnd = new SecureRandom();
    final Seed seed;
    final Map<String, Fn> routes = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), captchas = new HashMap<>(), sms = new HashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, AfterSale> afterSales = new LinkedHashMap<>();
    final Set<String> failing = new HashSet<>();
    final Map<String, java.util.concurrent.CountDownLatch> held = new HashMap<>();
    int seq = 10000;
    HttpServer http;
    String base = "http://127.0.0.1:8080/";
    Path uploads;

    public ShopServer() {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try (InputStream in = ShopServer.class.getResourceAsStream("/shopserver/seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) { throw new IllegalStateException(e); }
        for (Review r : seed.shopReviews) r.id = next();
        for (Review r : seed.goodsReviews) r.id = next();
        accounts();
        new Shops(this);
        new Mall(this);
    }

    // ---------------- test hooks ----------------

    /** Starts on 127.0.0.1:port (0 = any free port) and returns the base URL "http://127.0.0.1:PORT/". */
    public synchronized String start(int port) throws IOException {
        uploads = Files.createTempDirectory("shopserver-uploads");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());   // a held call keeps no other waiting
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        log("listening on " + base);
        return base;
    }

    public synchronized String baseUrl() { return base; }

    public synchronized void stop() { if (http != null) http.stop(0); http = null; }

    /** The code drawn into the last image fetched under this key, or null. */
    public synchronized String imageCode(String key) { return captchas.get(key); }

    /** The last SMS code sent to this phone for this type ("1" register, "2" forgot password, "3" pay password), or null. */
    public synchronized String smsCode(String phone, String type) { return sms.get(phone + "|" + type); }

    /** Sets an account's funds; nothing else in the server sets them. */
    public synchronized void setFunds(String account, BigDecimal balance, BigDecimal bounty, BigDecimal cashGift) {
        User u = users.get(account);
        if (u == null) throw new IllegalArgumentException("no account " + account);
        u.balance = m(balance); u.bounty = m(bounty); u.gift = m(cashGift);
    }

    /** Ships a paid order (status 2 to 3) with a carrier and tracking number; false if it is not waiting for shipping. */
    public synchronized boolean shipOrder(int orderId, String carrier, String trackingNo) {
        Order o = orders.get(orderId);
        if (o == null || o.status != 2) return false;
        o.status = 3; o.shipName = carrier; o.shipNo = trackingNo; o.shipTime = now();
        message(userById(o.userId), 1, o.id, "您的订单" + o.orderNo + "已发货，" + carrier + " " + trackingNo);
        return true;
    }

    /** Adds a goods item named [name], a copy of goods 1 in no class or area, so that no mall list shows it; returns its id. */
    public synchronized int addGoods(String name) {
        Goods g = gson.fromJson(gson.toJson(Mall.goods(this, 1)), Goods.class);
        g.id = next(); g.name = g.title = name; g.cls = null; g.area = 0;
        seed.goods.add(g);
        return g.id;
    }

    /** The next call to this endpoint (as "cart/searchCart") answers HTTP 500, as a failed network call would. */
    public synchronized void failNext(String key) { failing.add(key); }

    /** The next call to this endpoint whose parameter [param] is [value] is answered only once the returned latch is
     *  counted down (or after 10 s), so that a test can answer later calls first. */
    public synchronized java.util.concurrent.CountDownLatch hold(String key, String param, String value) {
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        held.put(key + "?" + param + "=" + value, latch);
        return latch;
    }

    public static void main(String[] args) throws IOException {
        new ShopServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    // ---------------- HTTP ----------------

    void on(String path, Fn f) { routes.put(path, f); }

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        byte[] body = readAll(ex.getRequestBody());
        if (path.startsWith("/img/") || path.startsWith("/uploads/")) { file(ex, path); return; }
        String key = path.replaceFirst("^/(api/freemall/v1/)?", "").replaceFirst("/$", "");
        Fn f = routes.get(key);
        Object out;
        int code = 200;
        Req q = new Req();
        params(q, ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) params(q, new String(body, StandardCharsets.UTF_8));
        java.util.concurrent.CountDownLatch latch = null;
        synchronized (this) {
            for (Map.Entry<String, String> e : q.p.entrySet())
                if (latch == null) latch = held.remove(key + "?" + e.getKey() + "=" + e.getValue());
        }
        if (latch != null) try { latch.await(10, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        synchronized (this) {
            boolean pay = key.startsWith("alipay/") || key.equals("business/getBusinessUserInfoExtend");
            try {
                if (f == null) { code = 404; throw fail("not found: " + path); }
                if (failing.remove(key)) { code = 500; throw new Fail(500, "failed on purpose: " + key); }
                if (type.startsWith("multipart/form-data")) multipart(q, body, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
                q.token = q.s("v_zwsk");
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                if (q.token.isEmpty() && cookie != null)
                    for (String c : cookie.split(";")) if (c.trim().startsWith("v_zwsk=")) q.token = c.trim().substring(7);
                Object r = f.run(q);
                if (r instanceof Raw) {
                    Raw raw = (Raw) r;
                    raw.put("success", true); raw.put("status", 0); raw.put("message", "ok"); raw.put("msg", "ok");
                    out = raw;
                } else out = o("success", true, "status", 0, "message", "ok", "data", r);
            } catch (Fail e) {
                out = o("success", false, "status", e.status, "message", e.getMessage(), "msg", pay ? e.getMessage() : null);
            } catch (Exception e) {
                code = 500;
                out = o("success", false, "status", 500, "message", String.valueOf(e));
                e.printStackTrace();
            }
        }
        send(ex, code, "application/json;charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b = null;
        if (path.startsWith("/img/")) b = png(name.replaceFirst("\\.\\w+$", ""), 160, 160, new Color(0x505050 + (name.hashCode() & 0x7f7f7f)));
        else if (uploads != null && name.matches("[\\w.]+") && Files.exists(uploads.resolve(name))) b = Files.readAllBytes(uploads.resolve(name));
        if (b == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, path.startsWith("/img/") ? "image/png" : "image/jpeg", b);
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    static void params(Req q, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            q.p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart body; file parts go to q.files as {filename, bytes}, plain fields to q.p. */
    static void multipart(Req q, byte[] b, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(b, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, next = indexOf(b, sep, start);
            if (next < 0) break;
            int hEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd > 0 && hEnd < next) {
                String head = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(b, hEnd + 4, next - 2);
                String name = head.replaceFirst("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) q.files.add(new Object[]{head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"), data});
                else q.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------- helpers ----------------

    static Fail fail(String msg) { return new Fail(1, msg); }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Raw raw(Object... kv) { Raw r = new Raw(); r.putAll(o(kv)); return r; }

    static <T> List<T> page(List<T> all, Req q) {
        int no = Math.max(1, q.i("pageNo", 1)), size = Math.max(1, q.i("pageSize", 10));
        int from = (int) Math.min((long) (no - 1) * size, all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static BigDecimal m(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }

    static BigDecimal money(Req q, String k) {
        try {
            BigDecimal v = m(new BigDecimal(q.s(k)));
            if (v.signum() > 0) return v;
        } catch (NumberFormatException ignored) { }
        throw fail("请输入正确的金额");
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static boolean inDates(String time, Req q) {
        String d = time.substring(0, 10), from = q.s("startDate"), to = q.s("endDate");
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    static void log(String s) { System.out.println("[shopserver] " + s); }

    int next() { return ++seq; }

    /** Seed image paths are served by this server; absolute URLs pass through. */
    String url(String path) { return path == null || path.isEmpty() || path.startsWith("http") ? path : base + path; }

    List<String> urls(List<String> paths) {
        List<String> l = new ArrayList<>();
        for (String p : paths) l.add(url(p));
        return l;
    }

    User user(Req q) {
        User u = userOrNull(q);
        if (u == null) throw new Fail(300, "请先登录");
        return u;
    }

    User userOrNull(Req q) { String a = tokens.get(q.token); return a == null ? null : users.get(a); }

    User userById(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    static String mask(String phone) { return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone; }

    void record(User u, int kind, int type, BigDecimal amount, String name, String label) {
        Rec r = new Rec();
        r.kind = kind; r.type = type; r.amount = m(amount); r.time = now(); r.name = name; r.label = label;
        u.recs.add(0, r);
    }

    void message(User u, int type, int sourceId, String content) {
        Msg g = new Msg();
        g.id = next(); g.type = type; g.sourceId = sourceId; g.content = content; g.time = now();
        u.msgs.add(0, g);
    }

    /** Checks the pay password and takes the amount from balance (1), bounty (2) or cash gift (5), writing the record. */
    void charge(User u, int way, String payPwd, BigDecimal amount, String name, String label) {
        if (u.payPwd == null) throw fail("请先设置支付密码");
        if (!u.payPwd.equals(payPwd)) throw fail("支付密码错误");
        BigDecimal have = way == 1 ? u.balance : way == 2 ? u.bounty : u.gift;
        if (have.compareTo(amount) < 0) throw fail(way == 1 ? "余额不足" : way == 2 ? "赏金不足" : "现金礼包不足");
        if (way == 1) { u.balance = u.balance.subtract(amount); record(u, 1, 1, amount.negate(), name, label); }
        if (way == 2) { u.bounty = u.bounty.subtract(amount); record(u, 3, 0, amount.negate(), name, label); }
        if (way == 5) { u.gift = u.gift.subtract(amount); record(u, 4, 0, amount.negate(), name, label); }
    }

    /** An Alipay app-pay order string; there is no merchant key here, so it is unsigned and never paid. */
    String alipay(String subject, BigDecimal amount) {
        String no = "FS" + System.currentTimeMillis() + next();
        try {
            String biz = gson.toJson(o("out_trade_no", no, "total_amount", amount.toPlainString(), "subject", subject, "product_code", "QUICK_MSECURITY_PAY"));
            return "app_id=shopserver&biz_content=" + URLEncoder.encode(biz, "UTF-8") + "&charset=utf-8&format=json&method=alipay.trade.app.pay"
                    + "&timestamp=" + URLEncoder.encode(now(), "UTF-8") + "&version=1.0";
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    static byte[] png(String text, int w, int h, Color bg) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(bg); g.fillRect(0, 0, w, h);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(h * 3 / 5, w * 3 / (2 * text.length() + 2))));
        g.setColor(Color.WHITE);
        g.drawString(text, w / 12, h * 2 / 3);
        g.dispose();
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(im, "png", bo);
            return bo.toByteArray();
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    // ---------------- accounts ----------------

    void checkCaptcha(Req q) {
        String key = q.s("codeKey").isEmpty() ? q.s("codekey") : q.s("codeKey");
        String want = captchas.get(key);
        if (want == null || !want.equalsIgnoreCase(q.s("code"))) throw fail("图形验证码错误");
    }

    void checkSms(String account, String type, String code) {
        String want = sms.get(account + "|" + type);
        if (want == null || !want.equals(code)) throw fail("短信验证码错误");
        sms.remove(account + "|" + type);
    }

    static String password(Req q, String name) {
        String pwd = q.need(name, "请输入密码");
        if (pwd.length() < 6) throw fail("密码长度不能少于6位");
        return pwd;
    }

    User account(Req q) {
        User u = users.get(q.need("account", "请输入手机号"));
        if (u == null) throw fail("该手机号未注册");
        return u;
    }

    void accounts() {
        on("verifyCode/base64", q -> {
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
            for (int i = 0; i < 4; i++) code += chars.charAt(rnd.nextInt(chars.length()));
            String key = UUID.randomUUID().toString().replace("-", "");
            captchas.put(key, code);
            Color bg = new Color(60 + rnd.nextInt(100), 60 + rnd.nextInt(100), 60 + rnd.nextInt(100));
            return raw("imgCode", Base64.getEncoder().encodeToString(png(code, 100, 40, bg)), "key", key);
        });
        on("user/getSMSCode", q -> {
            String account = q.need("account", "请输入手机号"), type = q.s("type");
            if (!account.matches("1\\d{10}")) throw fail("手机号格式不正确");
            if (type.equals("1")) {
                checkCaptcha(q);
                if (users.containsKey(account)) throw fail("该手机号已注册");
            } else if (type.equals("2") || type.equals("3")) {
                if (type.equals("2") && !q.s("code").isEmpty()) checkCaptcha(q);
                account(q);
            } else throw fail("验证码类型错误");
            String code = String.format("%06d", rnd.nextInt(1000000));
            sms.put(account + "|" + type, code);
            log("SMS to " + account + " (type " + type + "): verification code " + code);
            return null;
        });
        on("user/register", q -> {
            String account = q.need("account", "请输入手机号");
            if (!account.matches("1\\d{10}")) throw fail("手机号格式不正确");
            String pwd = password(q, "password");
            checkCaptcha(q);
            if (users.containsKey(account)) throw fail("该手机号已注册");
            String inviter = q.s("uid");
            if (!inviter.isEmpty()) {
                boolean found = false;
                for (User x : users.values()) found |= inviter.equals(x.uid);
                if (!found) throw fail("邀请码不存在");
            }
            checkSms(account, "1", q.need("smsCode", "请输入短信验证码"));
            captchas.remove(q.s("codeKey"));
            User u = new User();
            u.id = next(); u.account = account; u.password = pwd; u.inviter = inviter;
            u.uid = String.valueOf(100000 + users.size() + 1);
            users.put(account, u);
            return null;
        });
        on("user/login", q -> {
            String account = q.need("account", "请输入手机号"), pwd = q.need("password", "请输入密码");
            checkCaptcha(q);
            User u = users.get(account);
            if (u == null || !u.password.equals(pwd)) throw fail("账号或密码错误");
            captchas.remove(q.s("codeKey"));
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, account);
            return o("account", account, "token", token);
        });
        on("user/forgetPassword", q -> {
            User u = account(q);
            String pwd = password(q, "password");
            checkSms(u.account, "2", q.need("smsCode", "请输入短信验证码"));
            u.password = pwd;
            return null;
        });
        on("user/modifyPassword", q -> {
            User u = user(q);
            if (!u.password.equals(q.s("oldPass"))) throw fail("原密码错误");
            u.password = password(q, "newPass");
            return null;
        });
        on("user/SetPayPassword", q -> {
            User u = user(q);
            String pwd = q.s("payPwd");
            if (!pwd.matches("\\d{6}")) throw fail("支付密码须为6位数字");
            checkSms(u.account, "3", q.need("smsCode", "请输入短信验证码"));
            u.payPwd = pwd;
            return null;
        });
        on("user/logout", q -> { tokens.remove(q.token); return null; });
        on("user/getUserInfo", q -> {
            User u = user(q);
            int[] st = new int[8];
            int assess = 0, hot = 0, gift = 0, service = 0;
            for (Order o : orders.values()) if (o.userId == u.id) {
                st[o.status]++;
                if (o.status == 4) for (Line l : o.lines) if (l.reviewId == 0) assess++;
            }
            for (CartLine c : u.cart) if (!c.buyNow) { if (Mall.goods(this, c.goodsId).area == 2) gift++; else hot++; }
            for (AfterSale a : afterSales.values()) if (a.userId == u.id && a.status == 1) service++;
            return o("account", u.account, "token", q.token, "uid", u.uid, "paySign", u.payPwd == null ? 2 : 1,
                    "waitAssess", assess, "waitDeliver", st[2], "waitPayment", st[1], "waitReceiving", st[3],
                    "examineCustomerServices", service, "giftCartCount", gift, "hotCartCount", hot);
        });
        on("user/getNewFreemallVersion", q -> seed.version);
        on("myRecommendation/getMyRecommendationList", q -> {
            User u = user(q);
            List<Object> l = new ArrayList<>();
            for (User x : users.values()) if (u.uid.equals(x.inviter)) l.add(o("phone", x.account, "uid", x.uid));
            return l;
        });
        on("user/uploadIdentity", q -> {
            user(q);
            if (q.files.isEmpty()) throw fail("请选择图片");
            List<String> l = new ArrayList<>();
            for (Object[] f : q.files) {
                String ext = String.valueOf(f[0]).replaceFirst("^.*?(\\.\\w{1,5})?$", "$1");
                String name = next() + (ext.isEmpty() ? ".jpg" : ext);
                Files.write(uploads.resolve(name), (byte[]) f[1]);
                l.add(base + "uploads/" + name);
            }
            return l;
        });
        // wallet and records
        on("userAssetsMoney/getUserAssetsMoneyInfo", q -> {
            User u = user(q);
            return o("gitfRewards", u.gift, "rewards", u.bounty, "totalAmount", u.balance, "balance", u.balance);
        });
        on("userAssetsDetail/getUserAssetsDetailExtend", q -> {
            User u = user(q);
            int type = q.i("type", 0);
            List<Object> l = new ArrayList<>();
            for (Rec r : u.recs)
                if (r.kind == 1 && (type == 0 || r.type == type) && r.name.contains(q.s("businessName")) && inDates(r.time, q))
                    l.add(o("amount", r.amount, "createTime", r.time, "businessName", r.name, "businessType", r.label, "type", r.type));
            return o("list", page(l, q));
        });
        on("userAssetsDetail/getUserAssetsList", q -> {
            User u = user(q);
            int kind = q.i("type", 3);
            List<Object> l = new ArrayList<>();
            for (Rec r : u.recs)
                if (r.kind == kind) l.add(o("amount", r.amount, "createTime", r.time, "source", r.name, "type", kind + "+" + r.label));
            return o("list", page(l, q));
        });
    }
}
