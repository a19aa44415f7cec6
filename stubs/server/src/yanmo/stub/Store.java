// Stand-in for the yanmo app's backend (not the real server): the data and rules behind every
// endpoint the app calls, kept in memory and seeded from users.json and courses.json at each start.
package yanmo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Answers the app's endpoints from maps kept only in memory, filled from users.json and
 * courses.json when the class is built. call() is synchronized, so endpoints run one at a time
 * over the shared maps, and dispatch() picks the endpoint by path. A broken rule throws Refused,
 * and an unparsable number throws NumberFormatException; both become a code 400 reply carrying a
 * message, and an unknown path gives null. Successful replies carry code 200 and optional data.
 * Paged lists read pageno and pagesize, with pages counted from 1.
 */
final class Store {
    /** A request the rules refuse; answered with code 400 and this message. */
    private static final class Refused extends RuntimeException {
        Refused(String msg) { super(msg, null, false, false); }
    }

    private final Map<String, JsonObject> users = new LinkedHashMap<>();   // by username
    private final Map<String, JsonObject> courses = new LinkedHashMap<>(); // by kid, oldest first
    private final Map<String, BigDecimal> yuer = new HashMap<>();
    private final Map<String, String> payPw = new HashMap<>();
    private final Map<String, JsonObject> cards = new HashMap<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final Set<List<String>> zans = new LinkedHashSet<>();   // [username, kjid]
    private final Set<List<String>> attens = new LinkedHashSet<>(); // [gzzid, bgzid]
    private final Map<String, String> sms = new HashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<JsonObject> transfers = new ArrayList<>();

    Store(Path dataDir) throws IOException {
        for (JsonElement e : read(dataDir.resolve("users.json")).getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(s(u, "username"), u);
            yuer.put(s(u, "username"), BigDecimal.ZERO);
        }
        for (JsonElement e : read(dataDir.resolve("courses.json")).getAsJsonArray("courses")) {
            courses.put(s(e.getAsJsonObject(), "kid"), e.getAsJsonObject());
        }
    }

    static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    synchronized Collection<JsonObject> courses() { return new ArrayList<>(courses.values()); }

    synchronized String smsCode(String username) { return sms.get(username); }

    /** Answers one API call; null when there is no such endpoint. */
    synchronized JsonObject call(String path, Map<String, String> p) {
        try {
            return dispatch(path, p);
        } catch (Refused e) {
            return reply(400, e.getMessage(), null);
        } catch (NumberFormatException e) {
            return reply(400, "参数格式错误", null);
        }
    }

    private JsonObject dispatch(String path, Map<String, String> p) {
        switch (path) {
            // ---- users ----
            case "/usernew/register": {
                String u = req(p, "username"), pw = req(p, "password");
                if (users.containsKey(u)) throw new Refused("该账号已注册");
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(users.values().stream().mapToInt(x -> Integer.parseInt(s(x, "id"))).max().orElse(0) + 1));
                o.addProperty("username", u);
                o.addProperty("password", pw);
                o.addProperty("name", u);
                o.addProperty("url", "1");
                users.put(u, o);
                yuer.put(u, BigDecimal.ZERO);
                return ok(pub(o));
            }
            case "/usernew/logincheck": {
                JsonObject u = users.get(req(p, "username"));
                if (u == null || !s(u, "password").equals(p.get("password"))) throw new Refused("账号或密码错误");
                return ok(u.deepCopy());
            }
            case "/usernew/selUser":
            case "/usernew/sqlAUser":
                return ok(pub(user(p.get("username"))));
            case "/usernew/likeSelUser": {
                String f = opt(p, "field");
                return ok(page(teacherRows(u -> s(u, "username").contains(f) || s(u, "name").contains(f) || s(u, "jianjie").contains(f)), p));
            }
            case "/usernew/selhaokeItem":
                return ok(page(teacherRows(u -> true), p));
            case "/usernew/sellimit": {
                String flag = String.valueOf(num(p, "flag"));
                return ok(page(rows(courseList(c -> s(c, "type").equals(flag))), p));
            }
            case "/usernew/sellimitByusername": {
                String u = opt(p, "username");
                return ok(page(rows(courseList(c -> s(c, "username").equals(u))), p));
            }
            case "/usernew/changeUname":
                return set(user(p.get("username")), "name", req(p, "name"));
            case "/usernew/changeJJ":
                return set(user(p.get("username")), "jianjie", opt(p, "jianjie"));
            case "/usernew/changeUrl":
                return set(user(p.get("username")), "url", req(p, "url"));
            case "/usernew/changepw":
                // The app sends plain text here; it is stored hashed the way the app hashes at login.
                return set(user(p.get("username")), "password", md5hex(req(p, "password")));

            // ---- courses ----
            case "/cour/selCourlimitByUser": {
                String u = opt(p, "username");
                return ok(page(courseList(c -> s(c, "username").equals(u)), p));
            }
            case "/cour/updPrice":
                return set(course(p.get("kid")), "price", money(req(p, "price")));
            case "/cour/updage":
                return set(course(p.get("kid")), "age", req(p, "age"));
            case "/cour/updexp":
                return set(course(p.get("kid")), "kjexplain", opt(p, "kjexplain"));
            case "/cour/likeSelCour": {
                String f = opt(p, "field");
                return ok(page(courseList(c -> title(c).contains(f) || s(c, "kjexplain").contains(f)), p));
            }
            case "/cour/tab2limit": {
                List<JsonObject> all = courseList(c -> true);
                Collections.reverse(all); // newest first
                return ok(page(rows(all), p));
            }
            case "/cour/tab3limit": {
                List<JsonObject> free = courseList(c -> dec(s(c, "price")).signum() == 0);
                Collections.reverse(free);
                return ok(page(rows(free), p));
            }

            // ---- purchases ----
            case "/purchase/selItemBykjid": {
                JsonObject c = course(p.get("kjid"));
                JsonObject o = new JsonObject();
                o.add("courseware", c.deepCopy());
                o.add("user", pub(users.get(s(c, "username"))));
                return ok(o);
            }
            case "/purchase/selPurByUsernameAndKjid":
                if (!bought(p.get("username"), p.get("kjid"))) throw new Refused("未购买");
                return ok(null);
            case "/purchase/selPurchaseLimit": {
                List<JsonElement> mine = new ArrayList<>();
                for (int i = purchases.size() - 1; i >= 0; i--) {
                    if (s(purchases.get(i), "username").equals(p.get("username"))) mine.add(purchases.get(i).deepCopy());
                }
                return ok(page(mine, p));
            }
            case "/purchase/insPurchase": {
                JsonObject c = course(p.get("kjid"));
                String u = s(user(p.get("username")), "username");
                // Only free courses are taken this way; paid ones go through changeYuerAll.
                if (dec(s(c, "price")).signum() != 0) throw new Refused("付费课件请先支付");
                if (bought(u, s(c, "kid"))) throw new Refused("已购买");
                String date = opt(p, "date");
                return ok(buy(u, s(c, "kid"), req(p, "orderNo"), date.isEmpty() ? LocalDate.now().toString() : date));
            }
            case "/usercour/selUserByKid":
                return ok(pub(users.get(s(course(p.get("kid")), "username"))));

            // ---- wallet ----
            case "/yuer/selyuer":
                return ok(money(wallet(p.get("username"))));
            case "/yuer/chaye": {
                String u = s(user(p.get("username")), "username");
                BigDecimal ye = dec(req(p, "ye"));
                if (ye.signum() < 0) throw new Refused("余额不能为负");
                yuer.put(u, ye);
                return ok(money(ye));
            }
            case "/yuer/yanYEPW": {
                String pw = payPw.get(p.get("username"));
                if (pw == null || !pw.equals(p.get("pw"))) throw new Refused("支付密码错误");
                return ok(null);
            }
            case "/yuer/changeYuerAll": {
                String u = s(user(p.get("username")), "username");
                JsonObject c = course(p.get("kjid"));
                String pw = payPw.get(u);
                if (pw == null || !pw.equals(p.get("pwstr"))) throw new Refused("支付密码错误");
                if (bought(u, s(c, "kid"))) throw new Refused("已购买");
                // The course's own price and owner count, not what the app echoes back.
                BigDecimal price = dec(s(c, "price")), balance = wallet(u);
                if (balance.compareTo(price) < 0) throw new Refused("余额不足");
                String seller = s(c, "username");
                yuer.put(u, balance.subtract(price));
                yuer.put(seller, yuer.getOrDefault(seller, BigDecimal.ZERO).add(price));
                return ok(buy(u, s(c, "kid"), req(p, "orderNo"), LocalDate.now().toString()));
            }
            case "/yuer/setYEPW": {
                String u = s(user(p.get("username")), "username");
                if (payPw.containsKey(u)) throw new Refused("支付密码已存在");
                payPw.put(u, req(p, "yepw"));
                return ok(null);
            }
            case "/yuer/selYEPW":
                if (!payPw.containsKey(p.get("username"))) throw new Refused("未设置支付密码");
                return ok(null);
            case "/yuer/changeYEPW": {
                String u = s(user(p.get("username")), "username");
                if (!payPw.containsKey(u)) throw new Refused("未设置支付密码");
                payPw.put(u, req(p, "password"));
                return ok(null);
            }

            // ---- likes ----
            case "/zan/iszan": {
                List<String> z = List.of(s(user(p.get("username")), "username"), s(course(p.get("kjid")), "kid"));
                if (zans.remove(z)) throw new Refused("已取消点赞");
                zans.add(z);
                return ok(null);
            }
            case "/zan/selAzan":
                if (zans.contains(List.of(opt(p, "username"), opt(p, "kjid")))) throw new Refused("已点赞");
                return ok(null);
            case "/zan/selZanCount":
                return ok(zans.stream().filter(z -> z.get(0).equals(p.get("username"))).count());
            case "/zan/selLikeLimit": {
                List<JsonObject> liked = new ArrayList<>();
                for (List<String> z : zans) {
                    if (z.get(0).equals(p.get("username")) && courses.containsKey(z.get(1))) liked.add(0, courses.get(z.get(1)));
                }
                return ok(page(rows(liked), p));
            }

            // ---- follows ----
            case "/atten/insAtten": {
                List<String> a = List.of(s(user(p.get("gzzid")), "username"), s(user(p.get("bgzid")), "username"));
                if (a.get(0).equals(a.get(1))) throw new Refused("不能关注自己");
                if (!attens.add(a)) throw new Refused("已关注");
                return ok(null);
            }
            case "/atten/delAtten":
                if (!attens.remove(List.of(opt(p, "gzzid"), opt(p, "bgzid")))) throw new Refused("未关注");
                return ok(null);
            case "/atten/selaAtten":
                if (attens.contains(List.of(opt(p, "gzzid"), opt(p, "bgzid")))) throw new Refused("已关注");
                return ok(null);
            case "/atten/selAttenBygzzid":
                return ok(attens.stream().filter(a -> a.get(0).equals(p.get("username"))).count());
            case "/atten/selAttenBybgzid":
                return ok(attens.stream().filter(a -> a.get(1).equals(p.get("username"))).count());

            // ---- Alipay account ----
            case "/card/selAllCard": {
                JsonObject card = cards.get(p.get("username"));
                if (card == null) throw new Refused("未绑定支付宝账号");
                return ok(card.deepCopy());
            }
            case "/card/insCard": {
                String u = s(user(p.get("username")), "username");
                if (cards.containsKey(u)) throw new Refused("已绑定支付宝账号");
                JsonObject card = new JsonObject();
                card.addProperty("username", u);
                card.addProperty("card", req(p, "card"));
                card.addProperty("name", req(p, "name"));
                cards.put(u, card);
                return ok(card.deepCopy());
            }
            case "/card/updcardAndname": {
                JsonObject card = cards.get(p.get("username"));
                if (card == null) throw new Refused("未绑定支付宝账号");
                card.addProperty("card", req(p, "card"));
                card.addProperty("name", req(p, "name"));
                return ok(card.deepCopy());
            }

            // ---- SMS and Alipay ----
            case "/zhifubao/sendYZM": {
                String u = s(user(p.get("username")), "username"), code = req(p, "code");
                sms.put(u, code);
                System.out.println("[yanmo stand-in SMS] to " + u + ": 验证码 " + code);
                return ok(null);
            }
            case "/zhifubao/selorderNo":
            case "/zhifubao/selorderNoAll": {
                JsonObject o = orders.get(p.get("orderNo"));
                // The stand-in's billing side never reports an order paid.
                if (o == null || !s(o, "status").equals("TRADE_SUCCESS")) throw new Refused("订单未支付");
                return ok(null);
            }
            case "/pay/alipay": {
                String no = req(p, "orderNo");
                BigDecimal price = dec(req(p, "price"));
                if (price.signum() <= 0) throw new Refused("金额错误");
                if (orders.containsKey(no)) throw new Refused("订单号重复");
                JsonObject o = new JsonObject();
                o.addProperty("orderNo", no);
                o.addProperty("subject", opt(p, "subject"));
                o.addProperty("price", money(price));
                o.addProperty("status", "WAIT_BUYER_PAY");
                orders.put(no, o);
                return ok("app_id=yanmo-stand-in&method=alipay.trade.app.pay&out_trade_no=" + enc(no)
                        + "&subject=" + enc(opt(p, "subject")) + "&total_amount=" + money(price));
            }
            case "/pay/alipayZZ": {
                String u = s(user(p.get("username")), "username");
                BigDecimal amount = dec(req(p, "price")), balance = wallet(u);
                if (amount.signum() <= 0) throw new Refused("金额错误");
                if (balance.compareTo(amount) < 0) throw new Refused("余额不足");
                JsonObject t = new JsonObject();
                t.addProperty("orderNo", req(p, "orderNo"));
                t.addProperty("username", u);
                t.addProperty("payeeAccount", req(p, "payeeAccount"));
                t.addProperty("payeeRealName", opt(p, "payeeRealName"));
                t.addProperty("price", money(amount));
                t.addProperty("subject", opt(p, "subject"));
                transfers.add(t);
                yuer.put(u, balance.subtract(amount));
                return ok(money(yuer.get(u)));
            }
            default:
                return null;
        }
    }

    // ---- rules shared by several endpoints ----

    private JsonObject user(String username) {
        JsonObject u = username == null ? null : users.get(username);
        if (u == null) throw new Refused("用户不存在");
        return u;
    }

    private JsonObject course(String kid) {
        JsonObject c = kid == null ? null : courses.get(kid);
        if (c == null) throw new Refused("课件不存在");
        return c;
    }

    private BigDecimal wallet(String username) {
        BigDecimal b = username == null ? null : yuer.get(username);
        if (b == null) throw new Refused("钱包不存在");
        return b;
    }

    private boolean bought(String username, String kid) {
        return purchases.stream().anyMatch(x -> s(x, "username").equals(username) && s(x, "kjid").equals(kid));
    }

    private JsonObject buy(String username, String kid, String orderNo, String date) {
        JsonObject o = new JsonObject();
        o.addProperty("kjid", kid);
        o.addProperty("username", username);
        o.addProperty("orderNo", orderNo);
        o.addProperty("date", date);
        purchases.add(o);
        return o.deepCopy();
    }

    private List<JsonObject> courseList(Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : courses.values()) if (test.test(c)) out.add(c);
        return out;
    }

    /** Rows {"user": owner, "courseware": course}; page() hands out copies. */
    private List<JsonElement> rows(List<JsonObject> list) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject c : list) {
            JsonObject r = new JsonObject();
            r.add("user", pub(users.get(s(c, "username"))));
            r.add("courseware", c);
            out.add(r);
        }
        return out;
    }

    /** Rows {"user": teacher, "list": up to four of the teacher's courses}, teachers only. */
    private List<JsonElement> teacherRows(Predicate<JsonObject> test) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonObject u : users.values()) {
            List<JsonObject> own = courseList(c -> s(c, "username").equals(s(u, "username")));
            if (own.isEmpty() || !test.test(u)) continue;
            JsonArray list = new JsonArray();
            for (JsonObject c : own.subList(0, Math.min(4, own.size()))) list.add(c);
            JsonObject r = new JsonObject();
            r.add("user", pub(u));
            r.add("list", list);
            out.add(r);
        }
        return out;
    }

    private static JsonArray page(List<? extends JsonElement> list, Map<String, String> p) {
        int no = num(p, "pageno"), size = num(p, "pagesize");
        if (no < 1 || size < 1) throw new Refused("分页参数错误");
        JsonArray out = new JsonArray();
        long from = (long) (no - 1) * size;
        for (long i = from; i < Math.min(list.size(), from + size); i++) out.add(list.get((int) i).deepCopy());
        return out;
    }

    private static String title(JsonObject c) {
        String k = s(c, "kjurl");
        int from = k.lastIndexOf('_') + 1, to = k.lastIndexOf('.');
        return to >= from ? k.substring(from, to) : k.substring(from);
    }

    /** A user as others see it: without the password hash. */
    private static JsonObject pub(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("password");
        return o;
    }

    private static JsonObject set(JsonObject o, String key, String value) {
        o.addProperty(key, value);
        return ok(null);
    }

    // ---- small helpers ----

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Refused("缺少参数 " + key);
        return v.trim();
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(req(p, key));
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v.trim());
    }

    private static String money(String v) {
        BigDecimal d = dec(v);
        if (d.signum() < 0) throw new Refused("金额不能为负");
        return money(d);
    }

    private static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    /** MD5 hex as the app computes it (BigInteger, so without leading zeros). */
    static String md5hex(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return new BigInteger(1, md.digest(plain.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(Object data) {
        return reply(200, "成功", data);
    }

    private static JsonObject reply(int code, String msg, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        if (data instanceof JsonElement) r.add("data", (JsonElement) data);
        else if (data instanceof Number) r.add("data", new JsonPrimitive((Number) data));
        else if (data != null) r.addProperty("data", data.toString());
        return r;
    }
}
