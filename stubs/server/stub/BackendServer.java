/*
 * Stand-in for the app's backend (employee API, contacts, update server), for running and testing
 * the app here. It is NOT the real server: a small JDK-only HTTP server keeping its state in memory,
 * seeded at start (order dates relative to today). Every reply is computed from the request and
 * that state, so what one endpoint changes shows in the others.
 *
 * Run without a build:  java stubs/server/stub/BackendServer.java [port] [version] [downloadPath]
 * (default port 8081, bound to 127.0.0.1; default version "1.0").
 * Written to compile at Java 8 source level, since tests compile it with the project.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class BackendServer {
    public static final String USER_NAME = "worker01", PASSWORD = "123456";

    private static final String API = "/webadmin/app/";
    private static final String OK = "成功";
    private static final List<String> FINISHED = Arrays.asList("服务结束", "已完成", "已回访");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A 1x1 PNG, served as the head image and as the seeded signature image. */
    private static final byte[] TINY_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final String ABOUT_US = "本公司成立于2012年，是一家专注于家庭服务的综合性企业，"
            + "主要提供日常保洁、深度保洁、家电清洗、水电维修和月嫂育婴等服务。公司在苏州各区设有多家门店，"
            + "所有服务人员均经过岗前培训和健康体检，持证上岗。我们坚持“用心服务每一个家庭”的理念，"
            + "以规范的流程、透明的价格和及时的售后，为客户提供安心、放心的家庭服务。";

    static class Employee {
        int id; String userName, password, name, phone, address, type, level, idAddress, idNumber,
                capacity, city, status, store;
        final List<String> suggestions = new ArrayList<>();
    }

    static class Customer {
        final String name, phone, address, lat, lon, area, houseType;
        Customer(String name, String phone, String address, String lat, String lon, String area, String houseType) {
            this.name = name; this.phone = phone; this.address = address; this.lat = lat; this.lon = lon;
            this.area = area; this.houseType = houseType;
        }
    }

    static class Order {
        int id, employeeId; String orderId, status, service; LocalDate day; String time; Customer customer;
        boolean complained; String signUrl, signReason;
        Double serveScore, cleanScore, qualityScore; Integer arriveStatus, putStatus;
    }

    /** One parsed request: path, merged parameters (query, form or JSON body), raw body and headers. */
    static class Req {
        String path, host, token, contentType; byte[] body;
        final Map<String, Object> params = new HashMap<>();
        String str(String key) { return text(params.get(key)); }
    }

    static class Reply {
        final int status; final Map<String, Object> json; final byte[] bytes; final String type;
        Reply(int status, Map<String, Object> json) { this(status, json, null, null); }
        Reply(int status, Map<String, Object> json, byte[] bytes, String type) {
            this.status = status; this.json = json; this.bytes = bytes; this.type = type;
        }
    }

    private final int requestedPort;
    private final String latestVersion, downloadPath;
    private final Object lock = new Object();
    private HttpServer server;
    private ExecutorService executor;

    // State, guarded by lock.
    private final Map<Integer, Employee> employees = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<String[]> contacts = new ArrayList<>(); // name, description, tel
    private final Map<String, byte[]> files = new HashMap<>();

    public BackendServer(int port, String latestVersion, String downloadPath) {
        this.requestedPort = port;
        this.latestVersion = latestVersion == null ? "1.0" : latestVersion;
        this.downloadPath = downloadPath;
        seed(LocalDate.now());
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() { return server != null ? server.getAddress().getPort() : requestedPort; }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String version = args.length > 1 ? args[1] : "1.0";
        String path = args.length > 2 ? args[2] : null;
        try {
            BackendServer s = new BackendServer(port, version, path).start();
            System.out.println("Stand-in backend on http://127.0.0.1:" + s.getPort() + API
                    + "  (login " + USER_NAME + " / " + PASSWORD + ", version " + version + ")");
        } catch (IOException e) {
            System.err.println("Cannot start: " + e);
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- seed

    private void seed(LocalDate today) {
        Employee w1 = employee(1, USER_NAME, PASSWORD, "王芳", "13800000001", "苏州市工业园区星湖街88号",
                "金牌保洁员", "金牌", "江苏省苏州市吴中区木渎镇中山东路12号", "320506198806124428", "保洁、收纳");
        Employee w2 = employee(2, "worker02", "654321", "赵磊", "13800000002", "苏州市姑苏区干将西路200号",
                "银牌维修员", "银牌", "江苏省苏州市相城区元和街道春申路8号", "320507199203153617", "水电维修、家电清洗");
        w2.store = "姑苏区观前店";
        files.put("head.png", TINY_PNG);
        files.put("sign-demo.png", TINY_PNG);

        Customer[] c = {
            new Customer("周晓梅", "13912340001", "苏州市工业园区金鸡湖大道88号", "31.3167", "120.6721", "89", "住宅"),
            new Customer("吴建国", "13912340002", "苏州市姑苏区人民路1088号", "", "", "120", "住宅"),
            new Customer("郑丽华", "13912340003", "苏州市吴中区东吴北路299号", "31.2805", "120.6263", "65", "公寓"),
            new Customer("钱志强", "13912340004", "苏州市虎丘区狮山路199号", "31.2990", "120.5700", "150", "别墅"),
            new Customer("冯雪", "13912340005", "苏州市相城区阳澄湖大道2号", "", "", "95", "住宅"),
            new Customer("蒋文博", "13912340006", "苏州市工业园区星海街200号", "31.3089", "120.6780", "78", "公寓"),
            new Customer("沈佳怡", "13912340007", "苏州市姑苏区十全街50号", "31.2975", "120.6320", "110", "住宅"),
            new Customer("韩磊", "13912340008", "苏州市工业园区现代大道1000号", "", "", "88", "住宅"),
            new Customer("曹敏", "13912340009", "苏州市吴江区中山南路100号", "31.1600", "120.6450", "70", "住宅"),
            new Customer("许静", "13912340010", "苏州市姑苏区干将东路666号", "31.3120", "120.6330", "102", "公寓"),
        };
        // worker01: today, tomorrow, the day after.
        LocalDate t1 = today.plusDays(1), t2 = today.plusDays(2);
        order(w1, today, "09:00", "保洁", "服务结束", c[0]);
        order(w1, today, "10:30", "维修", "开始服务", c[1]);
        order(w1, today, "14:00", "保洁", "已调度", c[2]);
        order(w1, t1, "09:30", "月嫂", "已调度", c[4]);
        order(w1, t1, "14:30", "保洁", "开始服务", c[5]);
        order(w1, t2, "08:30", "保洁", "已调度", c[6]);
        order(w1, t2, "10:00", "维修", "开始服务", c[7]);
        order(w1, t2, "15:00", "保洁", "已调度", c[3]);
        // worker01: this month and last month (days avoid today .. the day after).
        YearMonth thisMonth = YearMonth.from(today);
        seedMonth(w1, spreadDays(thisMonth, today, 5), c[0], c[1], c[2], c[3], true, 5.0, 3.0);
        seedMonth(w1, spreadDays(thisMonth.minusMonths(1), today, 5), c[5], c[3], c[7], c[0], false, 4.5, 2.0);
        // worker02: a few orders of its own.
        order(w2, today, "11:00", "维修", "已调度", c[8]);
        order(w2, spreadDays(thisMonth, today, 1).get(0), "10:00", "维修", "已完成", c[9]);
        Order o = order(w2, spreadDays(thisMonth.minusMonths(1), today, 1).get(0), "16:00", "维修", "已回访", c[8]);
        rate(o, 4.0, 4.0, 4.0, 1, 1);

        String[][] people = {
            {"张伟", "调度中心主任", "0512-62880001"}, {"李娜", "调度中心调度员", "0512-62880002"},
            {"王强", "调度中心调度员", "0512-62880003"}, {"刘洋", "客服部经理", "0512-62880010"},
            {"陈静", "客服部专员", "0512-62880011"}, {"杨磊", "客服部专员", "0512-62880012"},
            {"赵敏", "保洁组组长", "13771000001"}, {"黄丽", "保洁组组员", "13771000002"},
            {"周杰", "保洁组组员", "13771000003"}, {"吴刚", "维修组组长", "13771000010"},
            {"徐明", "维修组水电工", "13771000011"}, {"孙涛", "维修组家电维修", "13771000012"},
            {"马丽", "月嫂组组长", "13771000020"}, {"朱红", "月嫂组育婴师", "13771000021"},
            {"胡军", "人事部专员", "0512-62880020"}, {"郭芳", "财务部会计", "0512-62880030"},
            {"何平", "培训部保洁讲师", "0512-62880040"}, {"林峰", "星湖街店店长", "0512-62880050"},
            {"高燕", "观前店店长", "0512-62880060"}, {"罗斌", "质检部保洁质检员", "0512-62880070"},
        };
        contacts.addAll(Arrays.asList(people));
    }

    private Employee employee(int id, String userName, String password, String name, String phone, String address,
                              String type, String level, String idAddress, String idNumber, String capacity) {
        Employee e = new Employee();
        e.id = id; e.userName = userName; e.password = password; e.name = name; e.phone = phone;
        e.address = address; e.type = type; e.level = level; e.idAddress = idAddress; e.idNumber = idNumber;
        e.capacity = capacity; e.city = "苏州市"; e.status = "在职"; e.store = "工业园区星湖街店";
        employees.put(id, e);
        return e;
    }

    private Order order(Employee e, LocalDate day, String time, String service, String status, Customer c) {
        Order o = new Order();
        o.id = orders.size() + 1; o.orderId = String.valueOf(1000 + o.id); o.employeeId = e.id;
        o.day = day; o.time = time; o.service = service; o.status = status; o.customer = c;
        orders.add(o);
        return o;
    }

    private static void rate(Order o, double serve, double clean, double quality, int arrive, int put) {
        o.serveScore = serve; o.cleanScore = clean; o.qualityScore = quality; o.arriveStatus = arrive; o.putStatus = put;
    }

    /** Eight orders on five days in every state; a and b repeat (a three times, b twice). */
    private void seedMonth(Employee e, List<LocalDate> d, Customer a, Customer b, Customer c, Customer x,
                           boolean twoComplaints, double goodScore, double badScore) {
        Order o = order(e, d.get(0), "09:00", "保洁", "已回访", a);
        rate(o, goodScore, 5.0, 4.5, 1, 1);
        o.signUrl = "/webadmin/app/files/sign-demo.png";
        o = order(e, d.get(0), "14:00", "保洁", "已完成", b);
        o.signReason = "客户临时外出，由家人电话确认完成";
        o = order(e, d.get(1), "10:00", "维修", "已回访", a);
        rate(o, badScore, 3.5, 3.0, 0, 1);
        o.complained = true;
        o = order(e, d.get(2), "08:30", "保洁", "服务结束", c);
        o.signUrl = "/webadmin/app/files/sign-demo.png";
        o = order(e, d.get(2), "15:30", "保洁", "已完成", b);
        o.complained = twoComplaints;
        order(e, d.get(3), "09:00", "月嫂", "开始服务", a);
        order(e, d.get(4), "13:30", "保洁", "已调度", x);
    }

    /** n days of the month spread over it, skipping today .. the day after; past days come first. */
    private static List<LocalDate> spreadDays(YearMonth ym, LocalDate today, int n) {
        List<LocalDate> past = new ArrayList<>(), later = new ArrayList<>();
        for (int i = 1; i <= ym.lengthOfMonth(); i++) {
            LocalDate d = ym.atDay(i);
            if (d.isBefore(today)) past.add(d); else if (d.isAfter(today.plusDays(2))) later.add(d);
        }
        List<LocalDate> pool = new ArrayList<>(past);
        if (pool.size() < n) pool.addAll(later);
        List<LocalDate> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(pool.get(i * pool.size() / n + pool.size() / (2 * n)));
        Collections.sort(out);
        return out;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            synchronized (lock) { reply = route(r); }
        } catch (IllegalArgumentException e) {
            reply = new Reply(400, err(400, "请求格式错误"));
        } catch (Exception e) {
            reply = new Reply(500, err(500, "服务器内部错误"));
        }
        byte[] out = reply.bytes != null ? reply.bytes : Json.write(reply.json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type != null ? reply.type : "application/json;charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null || r.host.isEmpty()) r.host = "127.0.0.1:" + getPort();
        r.token = ex.getRequestHeaders().getFirst("token");
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = readAll(ex.getRequestBody());
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        boolean multipart = r.contentType != null && r.contentType.toLowerCase().startsWith("multipart/");
        if (text.startsWith("{")) {
            Object o = Json.parse(text);
            if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) r.params.put((String) e.getKey(), e.getValue());
        } else if (!multipart) {
            decodeForm(text, r.params);
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Splits on '&' and the first '='; the app concatenates raw text, so undecodable parts stay as they are. */
    private static void decodeForm(String s, Map<String, Object> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
        }
    }

    private static String urlDecode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IllegalArgumentException | UnsupportedEncodingException e) { return s; }
    }

    static String text(Object v) {
        if (v == null) return null;
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /** A success reply: code 200, reason 成功 (a later "reason" pair replaces it), then the given pairs. */
    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("code", 200, "reason", OK);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> err(int code, String reason) { return obj("code", code, "reason", reason); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(Map<String, Object> m) { return new Reply(200, m); }

    // ---------------------------------------------------------------- routing

    private static final List<String> AUTHED = Arrays.asList("employee/myInfo", "employee/myInfoDetail",
            "employee/changePhone", "employee/changeAddress", "employee/changePassword", "employee/suggestionSubmit",
            "employee/checkIn", "employee/changeOrderStatus", "orderInfo/orderDetail", "employee/uploadImage/RP",
            "employee/order-sign", "employee/order-comment", "employee/order-comment-and-sign",
            "employee/orderSearch", "complaintOrderedSearch", "employee/fixedOrderedSearch", "callListSearch");

    private Reply route(Req r) {
        if (r.path.equals("/wp/microapi/version.json")) return version(r);
        if (!r.path.startsWith(API)) return new Reply(404, err(404, "接口不存在"));
        String rel = r.path.substring(API.length());
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        if (rel.startsWith("files/")) return file(rel.substring(6));
        String arg = null;
        for (String prefix : new String[]{"orderInfo/orderDetail/", "employee/order-comment-and-sign/"}) {
            if (rel.startsWith(prefix)) { arg = rel.substring(prefix.length()); rel = prefix.substring(0, prefix.length() - 1); }
        }
        if (rel.equals("employee/login")) return login(r);
        if (rel.equals("aboutUs")) return json(ok("aboutUs", ABOUT_US));
        if (!AUTHED.contains(rel)) return new Reply(404, err(404, "接口不存在"));
        Employee me;
        List<Part> parts = null;
        if (rel.equals("employee/uploadImage/RP")) {
            parts = multipart(r.body, r.contentType);
            Object p = null;
            for (Part part : parts) if ("params".equals(part.name) && part.fileName == null) {
                try { p = Json.parse(new String(part.data, StandardCharsets.UTF_8).trim()); } catch (IllegalArgumentException e) { p = null; }
            }
            me = p instanceof Map ? byToken(text(((Map<?, ?>) p).get("token"))) : null;
        } else {
            me = byToken(r.token);
        }
        if (me == null) return json(err(401, "请重新登录"));
        switch (rel) {
            case "employee/myInfo": return json(myInfo(me));
            case "employee/myInfoDetail": return json(myInfoDetail(me));
            case "employee/changePhone": return json(changePhone(me, r.str("phone")));
            case "employee/changeAddress": return json(changeAddress(me, r.str("address")));
            case "employee/changePassword": return json(changePassword(me, r.str("oldPassword"), r.str("newPassword")));
            case "employee/suggestionSubmit": return json(suggestion(me, r.str("suggestionDetail")));
            case "employee/checkIn": return json(checkIn(me));
            case "employee/changeOrderStatus": return json(changeOrderStatus(me, r.str("orderId"), r.str("orderStatus")));
            case "orderInfo/orderDetail": return json(orderDetail(me, arg));
            case "employee/uploadImage/RP": return json(upload(r, parts));
            case "employee/order-sign": return json(orderSign(me, r));
            case "employee/order-comment": return json(orderComment(me, r));
            case "employee/order-comment-and-sign": return json(commentAndSign(me, arg, r.host));
            case "employee/orderSearch": return json(orderSearch(me, r.str("searchTime"), r.str("type")));
            case "complaintOrderedSearch": return json(complaints(me, r.str("searchTime")));
            case "employee/fixedOrderedSearch": return json(fixedCustomers(me, r.str("searchTime")));
            default: return json(contactSearch(r.str("key"), r.str("size"), r.str("page")));
        }
    }

    private Employee byToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : employees.get(id);
    }

    private String newToken(Employee e) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, e.id);
        return t;
    }

    private Reply file(String name) {
        byte[] data = files.get(name);
        if (data == null) return new Reply(404, err(404, "文件不存在"));
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
                : ext.equals("gif") ? "image/gif" : ext.equals("webp") ? "image/webp" : "application/octet-stream";
        return new Reply(200, null, data, type);
    }

    private String absolute(String url, String host) { return url != null && url.startsWith("/") ? "http://" + host + url : url; }

    // ---------------------------------------------------------------- account endpoints

    private Reply version(Req r) {
        String path = downloadPath != null ? downloadPath : "http://127.0.0.1:" + getPort() + "/download/jinguanjia.apk";
        return json(ok("success", true, "version", latestVersion, "path", path));
    }

    private Reply login(Req r) {
        String user = r.str("userName"), pass = r.str("password");
        if (blank(user) || blank(pass)) return json(err(400, "用户名和密码不能为空"));
        for (Employee e : employees.values()) {
            if (e.userName.equals(user) && e.password.equals(pass)) {
                return json(ok("reason", "登录成功", "token", newToken(e), "userId", e.id, "name", e.name,
                        "phone", e.phone, "address", e.address, "imageUrl", "http://" + r.host + API + "files/head.png"));
            }
        }
        return json(err(400, "用户名或密码错误"));
    }

    private Map<String, Object> myInfo(Employee me) {
        int all = 0, complained = 0, good = 0;
        for (Order o : mine(me)) {
            all++;
            if (o.complained) complained++;
            if (o.serveScore != null && o.serveScore >= 4) good++;
        }
        return ok("orderedCount", all, "complaintCount", complained, "goodOrderCount", good);
    }

    private Map<String, Object> myInfoDetail(Employee me) {
        return ok("employeeType", me.type, "employeeIDAddress", me.idAddress, "employeeTel", me.phone,
                "employeeCapacity", me.capacity, "employeeID", me.idNumber, "employeeCity", me.city,
                "employeeAddressNow", me.address, "employeeStatus", me.status);
    }

    private Map<String, Object> changePhone(Employee me, String phone) {
        if (blank(phone)) return err(400, "电话不能为空");
        me.phone = phone.trim();
        return ok("reason", "电话修改成功");
    }

    private Map<String, Object> changeAddress(Employee me, String address) {
        if (blank(address)) return err(400, "地址不能为空");
        me.address = address.trim();
        return ok("reason", "地址修改成功");
    }

    private Map<String, Object> changePassword(Employee me, String oldPassword, String newPassword) {
        if (oldPassword == null || !oldPassword.equals(me.password)) return err(400, "原始密码错误");
        if (blank(newPassword)) return err(400, "新密码不能为空");
        me.password = newPassword;
        tokens.values().removeIf(id -> id == me.id);
        return ok("reason", "密码修改成功", "token", newToken(me));
    }

    private Map<String, Object> suggestion(Employee me, String detail) {
        if (blank(detail)) return err(400, "内容不能为空");
        me.suggestions.add(detail.trim());
        return ok("reason", "提交成功，感谢您的反馈", "suggestionCount", me.suggestions.size());
    }

    // ---------------------------------------------------------------- orders

    private List<Order> mine(Employee me) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) if (o.employeeId == me.id) out.add(o);
        out.sort(Comparator.comparing((Order o) -> o.day).thenComparing(o -> o.time));
        return out;
    }

    private Order myOrder(Employee me, String orderId) {
        if (orderId == null) return null;
        for (Order o : orders) if (o.orderId.equals(orderId.trim()) && o.employeeId == me.id) return o;
        return null;
    }

    private static Map<String, Object> row(Order o) {
        Customer c = o.customer;
        return obj("id", o.id, "orderId", o.orderId, "orderDay", o.day.toString(), "orderTime", o.time,
                "orderStatus", o.status, "orderName", o.service, "orderAddress", c.address,
                "orderAddressName", c.name, "orderAddressCall", c.phone, "orderLat", c.lat, "orderLong", c.lon);
    }

    /** The employee's orders that pass the filter, as list rows sorted by day and time. */
    private List<Object> rows(Employee me, Predicate<Order> filter) {
        List<Object> out = new ArrayList<>();
        for (Order o : mine(me)) if (filter.test(o)) out.add(row(o));
        return out;
    }

    private Map<String, Object> checkIn(Employee me) {
        LocalDate today = LocalDate.now(), last = today.plusDays(2);
        return ok("orderList", rows(me, o -> !o.day.isBefore(today) && !o.day.isAfter(last)));
    }

    private Map<String, Object> changeOrderStatus(Employee me, String orderId, String action) {
        Order o = myOrder(me, orderId);
        if (o == null) return err(400, "订单不存在或不属于您");
        if ("1".equals(action) && o.status.equals("已调度")) o.status = "开始服务";
        else if ("2".equals(action) && o.status.equals("开始服务")) o.status = "服务结束";
        else if (!"1".equals(action) && !"2".equals(action)) return err(400, "订单状态参数错误");
        else return err(400, "订单当前状态为" + o.status + "，不能" + ("1".equals(action) ? "开始服务" : "结束服务"));
        return ok("reason", "订单状态已修改为" + o.status, "orderStatus", o.status);
    }

    private Map<String, Object> orderDetail(Employee me, String orderId) {
        Order o = myOrder(me, orderId);
        if (o == null) return err(400, "订单不存在或不属于您");
        LocalDateTime start = LocalDateTime.of(o.day, LocalTime.parse(o.time));
        int hours = o.service.equals("月嫂") ? 8 : o.service.equals("维修") ? 2 : 3;
        int served = 0;
        for (Order x : mine(me)) if (FINISHED.contains(x.status)) served++;
        Map<String, Object> info = obj("employeeName", me.name, "orderStartTime", start.format(DATE_TIME),
                "orderOverTime", start.plusHours(hours).format(DATE_TIME), "orderAddressArea", o.customer.area,
                "orderAddressType", o.customer.houseType, "employeeStore", me.store, "employeeNum", String.valueOf(served),
                "employeeType", me.level);
        return ok("lat", o.customer.lat, "lon", o.customer.lon, "orderInfo", info);
    }

    private Map<String, Object> orderSign(Employee me, Req r) {
        Order o = myOrder(me, r.str("orderId"));
        if (o == null) return err(400, "订单不存在或不属于您");
        String url = r.str("url"), reason = r.str("reasonStr");
        if (blank(url) && blank(reason)) return err(400, "签字图片和未签字原因不能都为空");
        o.signUrl = blank(url) ? null : url.trim();
        o.signReason = blank(reason) ? null : reason.trim();
        return ok("reason", "签字已保存");
    }

    private Map<String, Object> orderComment(Employee me, Req r) {
        Order o = myOrder(me, r.str("orderId"));
        if (o == null) return err(400, "订单不存在或不属于您");
        Double serve = number(r.params.get("serveScore")), clean = number(r.params.get("cleanScore")),
                quality = number(r.params.get("qualityScore"));
        if (serve == null || clean == null || quality == null) return err(400, "评分不能为空");
        Double arrive = number(r.params.get("arriveStatus")), put = number(r.params.get("putStatus"));
        o.serveScore = serve; o.cleanScore = clean; o.qualityScore = quality;
        o.arriveStatus = arrive == null ? -1 : arrive.intValue();
        o.putStatus = put == null ? -1 : put.intValue();
        o.status = "已回访";
        return ok("reason", "回访已保存", "orderStatus", o.status);
    }

    private static Double number(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return v == null ? null : Double.valueOf(v.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    /** No "reason" here: the app looks for keys by substring search on the raw reply text. */
    private Map<String, Object> commentAndSign(Employee me, String orderId, String host) {
        Order o = myOrder(me, orderId);
        if (o == null) return obj("code", 400);
        Map<String, Object> m = obj("code", 200);
        if (o.signUrl != null) m.put("url", absolute(o.signUrl, host));
        if (o.signReason != null) m.put("reasonStr", o.signReason);
        if (o.serveScore != null) m.put("serveScore", o.serveScore);
        if (o.cleanScore != null) m.put("cleanScore", o.cleanScore);
        if (o.qualityScore != null) m.put("qualityScore", o.qualityScore);
        if (o.arriveStatus != null) m.put("arriveStatus", o.arriveStatus);
        if (o.putStatus != null) m.put("putStatus", o.putStatus);
        return m;
    }

    private static YearMonth month(String s) {
        try { return YearMonth.parse(s.trim().length() > 7 ? s.trim().substring(0, 7) : s.trim()); } catch (Exception e) { return null; }
    }

    private Map<String, Object> orderSearch(Employee me, String searchTime, String type) {
        YearMonth ym = searchTime == null ? null : month(searchTime);
        if (ym == null) return err(400, "查询月份格式错误，应为yyyy-MM");
        boolean finishedOnly = "1".equals(type);
        return ok("records", rows(me, o -> YearMonth.from(o.day).equals(ym) && (!finishedOnly || FINISHED.contains(o.status))));
    }

    private Map<String, Object> complaints(Employee me, String searchTime) {
        YearMonth ym = blank(searchTime) ? null : month(searchTime);
        if (!blank(searchTime) && ym == null) return err(400, "查询月份格式错误，应为yyyy-MM");
        return ok("records", rows(me, o -> o.complained && (ym == null || YearMonth.from(o.day).equals(ym))));
    }

    private Map<String, Object> fixedCustomers(Employee me, String searchTime) {
        YearMonth ym = searchTime == null ? null : month(searchTime);
        if (ym == null) return err(400, "查询月份格式错误，应为yyyy-MM");
        Map<LocalDate, List<Order>> byDay = new java.util.TreeMap<>();
        Map<String, Integer> visits = new HashMap<>();
        for (Order o : mine(me)) {
            if (!YearMonth.from(o.day).equals(ym)) continue;
            byDay.computeIfAbsent(o.day, k -> new ArrayList<>()).add(o);
            visits.merge(o.customer.name + "/" + o.customer.phone, 1, Integer::sum);
        }
        int fixed = 0;
        for (int n : visits.values()) if (n > 1) fixed++;
        List<Object> records = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Order>> e : byDay.entrySet()) {
            String[] names = {"", ""};
            for (int i = 0; i < 2 && i < e.getValue().size(); i++) {
                Customer c = e.getValue().get(i).customer;
                if (visits.get(c.name + "/" + c.phone) > 1) names[i] = c.name;
            }
            records.add(obj("orderDay", e.getKey().toString(), "orderAddressName1", names[0], "orderAddressName2", names[1]));
        }
        return ok("fixedOrderCount", fixed, "records", records);
    }

    // ---------------------------------------------------------------- contacts, upload

    private Map<String, Object> contactSearch(String key, String sizeStr, String pageStr) {
        int size = positive(sizeStr, 10), page = positive(pageStr, 1);
        String k = key == null ? "" : key.trim();
        List<Object> matched = new ArrayList<>();
        for (String[] c : contacts)
            if (k.isEmpty() || c[0].contains(k) || c[1].contains(k)) matched.add(obj("name", c[0], "description", c[1], "tel", c[2]));
        int from = (int) Math.min((long) (page - 1) * size, matched.size()), to = Math.min(from + size, matched.size());
        return ok("totalCount", matched.size(), "records", new ArrayList<>(matched.subList(from, to)));
    }

    private static int positive(String s, int fallback) {
        try { int n = Integer.parseInt(s.trim()); return n > 0 ? n : fallback; } catch (Exception e) { return fallback; }
    }

    static class Part { String name, fileName; byte[] data; }

    private Map<String, Object> upload(Req r, List<Part> parts) {
        for (Part p : parts) {
            if (p.fileName == null) continue;
            if (p.data.length == 0) return err(400, "上传的文件为空");
            int dot = p.fileName.lastIndexOf('.');
            String ext = dot < 0 ? "" : p.fileName.substring(dot + 1).toLowerCase();
            if (!ext.matches("[a-z0-9]{1,5}")) ext = "png";
            String name = UUID.randomUUID().toString().replace("-", "") + "." + ext;
            files.put(name, p.data);
            return ok("reason", "上传成功", "url", "http://" + r.host + API + "files/" + name);
        }
        return err(400, "未收到文件");
    }

    /** Binary-safe multipart/form-data parsing; the boundary comes from the Content-Type header. */
    static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) return parts;
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may sit at the very start, without the leading CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    p.name = headerParam(line, "name");
                    p.fileName = headerParam(line, "filename");
                }
            }
            p.data = Arrays.copyOfRange(body, headEnd + 4, next);
            parts.add(p);
            pos = next + 2;
        }
        return parts;
    }

    /** Value of name=value or name="value" in a header line (exact parameter name). */
    private static String headerParam(String header, String name) {
        if (header == null) return null;
        for (String piece : header.split(";")) {
            String s = piece.trim();
            int eq = s.indexOf('=');
            if (eq < 0 || !s.substring(0, eq).trim().equalsIgnoreCase(name)) continue;
            String v = s.substring(eq + 1).trim();
            return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- JSON

    /** Minimal JSON: a writer for maps, lists, strings, numbers, booleans and null, and a parser. */
    static final class Json {
        private static final String ESC = "\"\\/bfnrt", RAW = "\"\\/\b\f\n\r\t";
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static String write(Object v) { StringBuilder sb = new StringBuilder(); write(v, sb); return sb.toString(); }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof String) quote((String) v, sb);
            else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) sb.append("null");
            else if (v == null || v instanceof Number || v instanceof Boolean) sb.append(v);
            else if (v instanceof Map) {
                String sep = "";
                sb.append('{');
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep); quote(String.valueOf(e.getKey()), sb); sb.append(':'); write(e.getValue(), sb); sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                String sep = "";
                sb.append('[');
                for (Object x : (List<?>) v) { sb.append(sep); write(x, sb); sep = ","; }
                sb.append(']');
            } else quote(v.toString(), sb);
        }

        /** Escapes quotes, backslashes and control characters; other non-ASCII text is written as is. */
        private static void quote(String str, StringBuilder sb) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                int k = RAW.indexOf(c);
                if (k >= 0 && c != '/') sb.append('\\').append(ESC.charAt(k));
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        /** Parses one JSON value (objects, arrays, strings, numbers, booleans, null); malformed input throws. */
        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.skip() < p.s.length()) throw p.fail("trailing text");
            return v;
        }

        private IllegalArgumentException fail(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        private int skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i; }

        private boolean eat(char c) {
            if (skip() < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw fail("expected '" + c + "'"); }

        private Object value() {
            if (skip() >= s.length()) throw fail("unexpected end");
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (skip() >= s.length() || s.charAt(i) != '"') throw fail("expected key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (eat(']')) return list;
                do list.add(value()); while (eat(','));
                expect(']');
                return list;
            }
            if (s.charAt(i) == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : Double.valueOf(num);
            } catch (NumberFormatException e) { throw fail("bad value"); }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                int k = i < s.length() ? ESC.indexOf(s.charAt(i++)) : -1;
                if (k >= 0) { sb.append(RAW.charAt(k)); continue; }
                if (s.charAt(i - 1) != 'u' || i + 4 > s.length()) throw fail("bad escape");
                try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                catch (NumberFormatException e) { throw fail("bad \\u escape"); }
                i += 4;
            }
        }
    }
}
