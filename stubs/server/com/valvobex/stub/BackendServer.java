// Stand-in for the SDK's own backend (user centre, fusion login, orders, role reports and web pages).
// A small in-memory HTTP server on 127.0.0.1; every reply is computed from the request and the server's state.
package com.valvobex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    public static final String CUSTOMER_QQ = "800012345";
    public static final String CUSTOMER_TEL = "400-800-1234";
    public static final String WX_OFFICE_NO = "ssgame";
    private static final String USER_PROTOCOL = "《用户协议》：欢迎使用本游戏账号服务。注册即表示您同意遵守本协议，"
            + "妥善保管账号与密码，不得利用账号从事违法活动；我们将依法保护您的个人信息。";
    private static final String EXPIRED = "登录已过期，请重新登录";
    private static final String BAD_CODE = "验证码错误";
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    /** Thrown by a handler to refuse a request with code 1 and the given message. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        Refusal(String msg) { super(msg); }
    }

    private static class Account {
        long userId;
        String userName, password, phone = "", realName, idCard;
        boolean third;
    }

    private static class FToken {
        Account account;      // centre user (isChannel false)
        String channelUid;    // channel user (isChannel true)
        boolean isChannel;
    }

    private static class Order {
        String ftoken, productId;
        double amount;
        boolean paid;
    }

    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, FToken> ftokens = new HashMap<String, FToken>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final List<JSONObject> roleReports = new ArrayList<JSONObject>();
    private JSONObject lastOrder;
    private long nextUserId;
    private int orderSeq;
    private int version;

    private HttpServer server;
    private ExecutorService executor;

    private BackendServer() {
        reset();
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1 (port 0 = any free port). */
    public static BackendServer start(int port) {
        final BackendServer b = new BackendServer();
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                b.serve(ex);
            }
        });
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets accounts, tokens, codes, orders and reports; the fusion version goes back to 2. */
    public synchronized void reset() {
        accounts.clear();
        tokens.clear();
        codes.clear();
        ftokens.clear();
        orders.clear();
        roleReports.clear();
        lastOrder = null;
        nextUserId = 10001;
        orderSeq = 0;
        version = 2;
    }

    /** The SMS code last sent to that phone, or null. */
    public synchronized String lastCode(String phone) { return codes.get(phone); }

    public synchronized void setFusionVersion(int version) { this.version = version; }

    public synchronized void markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o == null) throw new IllegalArgumentException("no such order: " + orderNo);
        o.paid = true;
    }

    public synchronized List<JSONObject> roleReports() {
        List<JSONObject> copy = new ArrayList<JSONObject>();
        for (JSONObject r : roleReports) copy.add(copyOf(r));
        return copy;
    }

    public synchronized JSONObject lastOrder() { return lastOrder == null ? null : copyOf(lastOrder); }

    public static void main(String[] args) throws InterruptedException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 18630);
        System.out.println("[stand-in] backend listening on " + b.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equalsIgnoreCase(ex.getRequestMethod())) {
                String html = page(path, query(ex.getRequestURI().getRawQuery()));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        html == null ? html("Not Found", "<p>not found</p>") : html);
                return;
            }
            byte[] raw = readAll(ex.getRequestBody());
            JSONObject reply;
            try {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                reply = api(path, new JSONObject(text.isEmpty() ? "{}" : text));
            } catch (JSONException e) {
                reply = reply(1, "请求格式错误", null);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", reply(500, "服务器内部错误", null).toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // ---------------------------------------------------------------- JSON API

    private synchronized JSONObject api(String path, JSONObject in) throws JSONException {
        try {
            JSONObject data;
            if ("/fusion-user/fusion/init".equals(path)) data = new JSONObject().put("version", version);
            else if ("/user/s/init".equals(path)) data = new JSONObject().put("customerQQ", CUSTOMER_QQ)
                    .put("customerTEL", CUSTOMER_TEL).put("wxOfficeNo", WX_OFFICE_NO);
            else if ("/user/s/u/sendVCode".equals(path)) data = sendVCode(in);
            else if ("/user/s/u/isRegistered".equals(path)) data = isRegistered(in);
            else if ("/user/s/u/vcodeLogin".equals(path)) data = vcodeLogin(in);
            else if ("/user/s/u/login".equals(path)) data = login(in);
            else if ("/user/s/u/tokenLogin".equals(path)) data = loginData(account(in.optString("token")));
            else if ("/user/s/u/bindPhone".equals(path)) data = bindPhone(in);
            else if ("/user/s/u/idVerify".equals(path)) data = idVerify(in);
            else if ("/fusion-user/fusion/user/login".equals(path)) data = fusionLogin(in);
            else if ("/fusion-order/fusion/order/create".equals(path)) data = createOrder(in);
            else if ("/fusion-order/fusion/order/query".equals(path)) data = queryOrder(in);
            else if ("/report/role".equals(path)) {
                roleReports.add(copyOf(in));
                data = new JSONObject();
            } else return reply(404, "not found", null);
            return reply(0, "", data);
        } catch (Refusal r) {
            return reply(1, r.getMessage(), null);
        }
    }

    private JSONObject sendVCode(JSONObject in) throws Refusal {
        String phone = in.optString("phone");
        int type = in.optInt("type");
        if (!phone.matches("1\\d{10}")) throw new Refusal("手机号格式不正确");
        if (type != 1 && type != 2) throw new Refusal("验证码类型错误");
        if (type == 2 && byPhone(phone) != null) throw new Refusal("该手机号已绑定其他账号");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[stand-in] SMS code for " + phone + ": " + code);
        return new JSONObject();
    }

    private JSONObject isRegistered(JSONObject in) throws Refusal, JSONException {
        String phone = in.optString("phone");
        checkCode(phone, in.optString("vcode"), false);
        return new JSONObject().put("isRegistered", byPhone(phone) != null ? 1 : 0).put("userProtocol", USER_PROTOCOL);
    }

    private JSONObject vcodeLogin(JSONObject in) throws Refusal, JSONException {
        String phone = in.optString("phone");
        checkCode(phone, in.optString("vcode"), true);
        Account a = byPhone(phone);
        if (a == null) {
            a = newAccount("ss" + phone, null);
            a.phone = phone;
        }
        return loginData(a);
    }

    private JSONObject login(JSONObject in) throws Refusal, JSONException {
        String name = in.optString("uname"), password = in.optString("password");
        if (name.isEmpty() || password.isEmpty()) throw new Refusal("请输入账号和密码");
        Account a = byName(name);
        if (a == null) a = newAccount(name, password);
        else if (!password.equals(a.password)) throw new Refusal("账号或密码错误");
        return loginData(a);
    }

    private JSONObject bindPhone(JSONObject in) throws Refusal, JSONException {
        Account a = account(in.optString("token"));
        String phone = in.optString("phone");
        checkCode(phone, in.optString("vcode"), true);
        Account owner = byPhone(phone);
        if (owner != null && owner != a) throw new Refusal("该手机号已绑定其他账号");
        a.phone = phone;
        return new JSONObject().put("phone", phone);
    }

    private JSONObject idVerify(JSONObject in) throws Refusal, JSONException {
        Account a = account(in.optString("token"));
        String realName = in.optString("realName").trim(), idCard = in.optString("idCard").trim();
        if (realName.isEmpty()) throw new Refusal("请输入真实姓名");
        if (birthDate(idCard) == null) throw new Refusal("身份证号码无效");
        a.realName = realName;
        a.idCard = idCard;
        int age = age(a);
        return new JSONObject().put("age", age).put("idVerify", idVerify(a, age));
    }

    private JSONObject fusionLogin(JSONObject in) throws Refusal, JSONException {
        Object info = in.opt("channelInfo");
        FToken f = new FToken();
        JSONObject data = new JSONObject();
        JSONObject channel = null;
        if (info instanceof String && tokens.containsKey(info)) {
            f.account = tokens.get(info);
        } else {
            if (info instanceof JSONObject) channel = (JSONObject) info;
            else if (info instanceof String) {
                try { channel = new JSONObject((String) info); } catch (JSONException e) { channel = null; }
            }
            if (channel == null || channel.optString("uid").isEmpty() || channel.optString("token").isEmpty())
                throw new Refusal("渠道信息无效");
            f.isChannel = true;
            f.channelUid = channel.optString("uid");
            double sv = in.optDouble("sversion", Double.NaN);
            if (sv == Math.floor(sv) && ((long) sv) % 2 == 0) {   // NaN fails the first test
                Account third = null;
                for (Account a : accounts) if (a.third && a.userName.equals("mi_" + f.channelUid)) third = a;
                if (third == null) {
                    third = newAccount("mi_" + f.channelUid, null);
                    third.third = true;
                }
                data.put("suserId", third.userId).put("stoken", newToken(third)).put("sname", third.userName);
            }
        }
        String ftoken = UUID.randomUUID().toString().replace("-", "");
        ftokens.put(ftoken, f);
        return data.put("ftoken", ftoken);
    }

    private JSONObject createOrder(JSONObject in) throws Refusal, JSONException {
        String ftoken = in.optString("ftoken");
        FToken f = ftokens.get(ftoken);
        if (f == null) throw new Refusal("登录已失效，请重新登录");
        double amount = in.optDouble("amount", 0);
        if (!(amount > 0)) throw new Refusal("订单金额无效");
        lastOrder = copyOf(in);
        String orderNo = "SS" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", ++orderSeq % 10000);
        Order o = new Order();
        o.ftoken = ftoken;
        o.amount = amount;
        o.productId = in.optString("productId");
        orders.put(orderNo, o);
        JSONObject data = new JSONObject().put("orderNo", orderNo);
        if (!f.isChannel) return data.put("orderUrl", baseUrl() + "/page/cashier?orderNo=" + orderNo);
        String channelInfo = new JSONObject().put("orderNo", orderNo).put("amount", in.opt("amount")).toString();
        return data.put("productId", o.productId).put("channelInfo", channelInfo);
    }

    private JSONObject queryOrder(JSONObject in) throws Refusal, JSONException {
        String orderNo = in.optString("orderNo");
        Order o = orders.get(orderNo);
        if (o == null) throw new Refusal("订单不存在");
        return new JSONObject().put("orderNo", orderNo).put("status", o.paid ? 1 : 0);
    }

    // ---------------------------------------------------------------- state helpers

    private Account newAccount(String userName, String password) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.userName = userName;
        a.password = password;
        accounts.add(a);
        return a;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts) if (!phone.isEmpty() && phone.equals(a.phone)) return a;
        return null;
    }

    private Account byName(String name) {
        for (Account a : accounts) if (name.equals(a.userName)) return a;
        return null;
    }

    private Account byId(String id) {
        for (Account a : accounts) if (String.valueOf(a.userId).equals(id)) return a;
        return null;
    }

    private Account account(String token) throws Refusal {
        Account a = tokens.get(token);
        if (a == null) throw new Refusal(EXPIRED);
        return a;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    private void checkCode(String phone, String vcode, boolean consume) throws Refusal {
        String code = codes.get(phone);
        if (code == null || !code.equals(vcode)) throw new Refusal(BAD_CODE);
        if (consume) codes.remove(phone);
    }

    private JSONObject loginData(Account a) throws JSONException {
        int age = age(a);
        JSONObject floatInfo = new JSONObject()
                .put("account", baseUrl() + "/page/account?uid=" + a.userId)
                .put("customer", baseUrl() + "/page/customer");
        return new JSONObject().put("userId", a.userId).put("token", newToken(a)).put("userName", a.userName)
                .put("phone", a.phone).put("age", age).put("band", a.phone.isEmpty() ? 1 : 0)
                .put("idVerify", idVerify(a, age)).put("floatInfo", floatInfo);
    }

    /** Today by System.currentTimeMillis(), so that a run under Robolectric shares the app's clock. */
    private static LocalDate today() {
        return java.time.Instant.ofEpochMilli(System.currentTimeMillis()).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    /** Birth date from an 18-char ID card, or null if invalid or in the future. */
    private static LocalDate birthDate(String idCard) {
        if (idCard == null || idCard.length() != 18) return null;
        try {
            LocalDate d = LocalDate.parse(idCard.substring(6, 14), BIRTH);
            return d.isAfter(today()) ? null : d;
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static int age(Account a) {
        if (a.realName == null) return 0;
        return Period.between(birthDate(a.idCard), today()).getYears();
    }

    /** 1 = not verified, 0 = adult, 2 = minor on a weekend, 3 = minor on a weekday. */
    private static int idVerify(Account a, int age) {
        if (a.realName == null) return 1;
        if (age >= 18) return 0;
        DayOfWeek d = today().getDayOfWeek();
        return d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY ? 2 : 3;
    }

    private static JSONObject reply(int code, String msg, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).put("data", data == null ? new JSONObject() : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTML pages

    private synchronized String page(String path, Map<String, String> q) {
        if ("/page/account".equals(path)) {
            Account a = byId(q.get("uid"));
            if (a == null) return html("账号中心", "<p>用户不存在</p>");
            return html("账号中心", "<h3>" + esc(a.userName) + "</h3><p>用户ID：" + a.userId + "</p>"
                    + "<p><a href=\"/page/account/security?uid=" + a.userId + "\">账号安全</a></p>");
        }
        if ("/page/account/security".equals(path)) {
            Account a = byId(q.get("uid"));
            if (a == null) return html("账号安全", "<p>用户不存在</p>");
            return html("账号安全", "<h3>" + esc(a.userName) + "</h3>"
                    + "<p>手机绑定：" + (a.phone.isEmpty() ? "未绑定" : esc(mask(a.phone))) + "</p>"
                    + "<p>实名认证：" + (a.realName == null ? "未认证" : "已认证") + "</p>"
                    + "<p>登录密码：" + (a.password == null ? "未设置" : "已设置") + "</p>");
        }
        if ("/page/customer".equals(path)) {
            return html("客服中心", "<p>客服QQ：" + CUSTOMER_QQ + "</p><p>客服电话：" + CUSTOMER_TEL
                    + "</p><p>微信公众号：" + WX_OFFICE_NO + "</p>");
        }
        if ("/page/cashier".equals(path)) {
            String orderNo = q.get("orderNo");
            Order o = orderNo == null ? null : orders.get(orderNo);
            String back = "<p><button onclick=\"android.backGame()\">返回游戏</button></p>";
            if (o == null) return html("收银台", "<p>订单不存在</p>" + back);
            String no = esc(orderNo);
            return html("收银台", "<p>订单号：" + no + "</p><p>商品：" + esc(o.productId) + "</p>"
                    + "<p>金额：" + formatAmount(o.amount) + "</p>"
                    + "<p>状态：" + (o.paid ? "已支付" : "待支付") + "</p>"
                    + "<p><a href=\"weixin://wap/pay?orderNo=" + no + "\">微信支付</a></p>"
                    + "<p><a href=\"alipays://platformapi/startapp?orderNo=" + no + "\">支付宝支付</a></p>" + back);
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String mask(String phone) {
        return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
    }

    private static String formatAmount(double amount) {
        return amount == Math.floor(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }
}
