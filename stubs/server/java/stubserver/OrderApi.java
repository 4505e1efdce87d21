// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.array;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;

/**
 * Stand-in for the app's backend, for runs and tests: addresses, fares, orders, payment, and the
 * supplier's incoming order lines and sales. The order and line status ids are listed on
 * {@link StubServer}.
 */
final class OrderApi {
    static final int UNPAID = 11, PAID = 12, TO_SHIP = 13, SHIPPED = 14, ANY_PAID = 15, REFUNDED = 16;
    static final int LINE_REFUSED = 0, LINE_PAID = 1, LINE_ACCEPTED = 2, LINE_UNPAID = 3;

    private OrderApi() {
    }

    static void register(Map<String, StubServer.Api> m, Store s) {
        m.put("getAddressByUserId", r -> ok("list", array(s.where("addresses", "fvipId", r.s("userId")))));
        m.put("getMyDefaultAddress", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject a : s.where("addresses", "fvipId", r.s("userId"))) if (a.optInt("fisDefault") == 1) list.add(a);
            return ok("list", array(list));
        });
        m.put("addAddress", r -> addAddress(s, r));
        m.put("deleteAddress", r -> {
            JSONObject a = s.byId("addresses", r.s("id"));
            if (a == null) return fail("地址不存在");
            s.table("addresses").remove(a);
            return ok("baseMsg", "删除成功");
        });
        m.put("updateDefaultAddress", r -> {
            JSONObject a = s.byId("addresses", r.s("newAddressId"));
            if (a == null || !a.optString("fvipId").equals(r.s("userId"))) return fail("地址不存在");
            for (JSONObject o : s.where("addresses", "fvipId", r.s("userId"))) o.put("fisDefault", o == a ? 1 : 0);
            return ok("baseMsg", "设置成功");
        });
        m.put("getFareList", r -> ok("list", obj("list", array(s.table("fares")))));
        m.put("getFareMoney", r -> {
            JSONObject f = r.s("id").equals("-1") ? s.find("fares", "fisDefault", 1) : s.byId("fares", r.s("id"));
            if (f == null) throw new StubServer.Fail(404, "No such fare: " + r.s("id"));
            return Store.money(Store.num(f, "ffirst") + Store.num(f, "fadd") * Math.max(0, r.num("num", 1) - 1));
        });
        m.put("saveOrderform", r -> saveOrderform(s, r));
        m.put("payfor", r -> payfor(s, r));
        m.put("getAliPaySign", r -> {
            JSONObject o = s.byId("orders", r.s("orderId"));
            if (o == null || o.optInt("fstatusId") != UNPAID) {
                throw new StubServer.Fail(404, "No unpaid order " + r.s("orderId"));
            }
            return "out_trade_no=\"" + o.optString("forderCode") + "\"&subject=\"拼货订单\"&total_fee=\""
                    + o.optString("ftotal") + "\"";
        });
        m.put("getOrderList", r -> {
            int status = r.num("fstatusId", 0);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : Store.newest(s.where("orders", "fuserId", r.s("fuserId")), "fcreateTime")) {
                int st = o.optInt("fstatusId");
                if (status == 0 || st == status || (status == ANY_PAID && st >= PAID && st <= SHIPPED)) {
                    List<JSONObject> lines = lines(s, o);
                    // Bought goods (15) leave out the refused lines, whose money went back.
                    if (status == ANY_PAID) lines.removeIf(l -> l.optInt("fstatus") == LINE_REFUSED);
                    rows.add(order(o).put("list", array(lines)));
                }
            }
            return StubServer.page(rows, r);
        });
        m.put("getRefundOrderDetail", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject o : s.where("orders", "forderCode", r.s("orderCode"))) {
                // In the refund view's terms: 0 for a refused (refunded) line, 1 for any other paid line.
                List<JSONObject> lines = lines(s, o);
                for (JSONObject l : lines) l.put("fstatus", l.optInt("fstatus") == LINE_REFUSED ? 0 : 1);
                list.add(obj("order", order(o), "list", array(lines)));
            }
            return ok("list", array(list));
        });
        m.put("getSupplierOrder", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : Store.newest(s.table("orders"), "fpayTime")) {
                for (JSONObject l : lines(s, o)) {
                    if (l.optString("fsupplierId").equals(r.s("supplierId")) && l.optInt("fstatus") != LINE_UNPAID) rows.add(l);
                }
            }
            return ok("page", StubServer.page(rows, r));
        });
        m.put("ordersOrRefuse", r -> ordersOrRefuse(s, r));
        m.put("getSalesStatistics", r -> sales(s, r));
    }

    static JSONObject order(JSONObject o) throws Exception {
        JSONObject out = Store.copy(o, "fid", "forderCode", "fuserId", "fnum", "ftotal", "fship", "fremark", "faddressee",
                "fphone", "fcode", "faddress", "fstatusId", "fcreateTime", "fpayTime", "fshipCode", "fshipNumber");
        return out.put("status", o.opt("fstatusId")).put("forderTime", o.opt("fcreateTime"));
    }

    static List<JSONObject> lines(Store s, JSONObject o) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : s.where("orderLines", "forderId", o.opt("fid"))) {
            out.add(Store.copy(l, "fid", "forderId", "fgoodsId", "goodsName", "goodsImg", "goodsPrice", "supplierPrice",
                    "fsupplierId", "fcolor", "fsize", "fnum", "fstatus").put("forderCode", o.opt("forderCode")));
        }
        return out;
    }

    /** Adds, or edits when fid is sent; a person's first address becomes the default. */
    private static Object addAddress(Store s, StubServer.Req r) throws Exception {
        String[] fields = {"faddressee", "fphone", "fprovince", "fcity", "farea", "fcode", "faddress"};
        if (s.byId("vips", r.s("fvipId")) == null) return fail("用户不存在");
        if (r.s("faddressee").isEmpty() || r.s("fphone").isEmpty() || r.s("faddress").isEmpty()) return fail("请填写完整的地址");
        JSONObject a;
        if (r.s("fid").isEmpty()) {
            a = s.insert("addresses", obj("fvipId", r.num("fvipId", 0),
                    "fisDefault", s.where("addresses", "fvipId", r.s("fvipId")).isEmpty() ? 1 : 0));
        } else {
            a = s.byId("addresses", r.s("fid"));
            if (a == null) return fail("地址不存在");
        }
        for (String k : fields) a.put(k, r.s(k));
        return ok("baseMsg", "保存成功", "obj", a);
    }

    /** Builds an unpaid order from the person's cart lines in carIds, which leave the cart. */
    private static Object saveOrderform(Store s, StubServer.Req r) throws Exception {
        String user = r.s("fuserId");
        List<JSONObject> carts = new ArrayList<>();
        for (String id : r.s("carIds").split(",")) {
            JSONObject c = s.byId("carts", id.trim());
            if (c == null || !c.optString("fvipId").equals(user)) return noOrder("购物车中没有这些商品");
            if (!carts.contains(c)) carts.add(c);
        }
        if (r.s("faddressee").isEmpty() || r.s("fphone").isEmpty() || r.s("faddress").isEmpty()) return noOrder("请选择收货地址");
        double ship = r.dec("fship");
        if (!(ship >= 0)) return noOrder("运费不正确");
        double total = ship;
        int count = 0;
        for (JSONObject c : carts) {
            total += Store.num(s.byId("goods", c.opt("fgoodsId")), "fgoodsPrice") * c.optInt("fnumber");
            count += c.optInt("fnumber");
        }
        JSONObject o = s.insert("orders", obj("fuserId", r.num("fuserId", 0), "fnum", count, "ftotal", Store.money(total),
                "fship", Store.money(ship), "fremark", r.s("fremark"), "faddressee", r.s("faddressee"), "fphone", r.s("fphone"),
                "fcode", r.s("fcode"), "faddress", r.s("faddress"), "fstatusId", UNPAID, "fcreateTime", s.now(),
                "fshipCode", "", "fshipNumber", ""));
        o.put("forderCode", "DC" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(s.now())) + o.opt("fid"));
        for (JSONObject c : carts) {
            JSONObject g = s.byId("goods", c.opt("fgoodsId"));
            s.insert("orderLines", obj("forderId", o.opt("fid"), "fgoodsId", g.opt("fid"), "goodsName", g.opt("fname"),
                    "goodsImg", ShopApi.mainImg(g), "goodsPrice", g.opt("fgoodsPrice"), "supplierPrice", g.opt("fsupplierPrice"),
                    "fsupplierId", g.opt("fsupplierId"), "fcolor", c.opt("fcolor"), "fsize", c.opt("fsize"),
                    "fnum", c.optInt("fnumber"), "fstatus", LINE_UNPAID));
            s.table("carts").remove(c);
        }
        return ok("baseMsg", "下单成功", "fid", o.opt("fid"), "forderCode", o.opt("forderCode"));
    }

    private static JSONObject noOrder(String baseMsg) throws Exception {
        return fail(baseMsg).put("fid", JSONObject.NULL).put("forderCode", JSONObject.NULL);
    }

    /** Wallet payment: checks the pay password and the balance, takes the order's total off. */
    private static Object payfor(Store s, StubServer.Req r) throws Exception {
        JSONObject v = s.byId("vips", r.s("userId"));
        JSONObject o = s.find("orders", "forderCode", r.s("orderCode"));
        if (v == null) return fail("用户不存在");
        if (!v.has("fppassword")) return fail("请先设置支付密码");
        if (!r.s("ppassword").equals(v.optString("fppassword"))) return fail("支付密码错误");
        if (o == null || !o.optString("fuserId").equals(v.optString("fid")) || o.optInt("fstatusId") != UNPAID) {
            return fail("订单不存在或已支付");
        }
        double total = Store.num(o, "ftotal");
        if (Store.num(v, "ftotal") < total) return fail("余额不足");
        s.addBalance(v, -total);
        o.put("fstatusId", PAID).put("fpayTime", s.now());
        for (JSONObject l : s.where("orderLines", "forderId", o.opt("fid"))) {
            l.put("fstatus", LINE_PAID);
            sold(s, l, l.optInt("fnum"));
        }
        s.trade(v.opt("fid"), -total, "订单支付", "订单 " + o.optString("forderCode") + " 余额支付");
        s.news(v.opt("fid"), "订单消息", "订单 " + o.optString("forderCode") + " 已支付 ￥" + Store.money(total)
                + "，等待供应商确认");
        return ok("baseMsg", "支付成功");
    }

    private static void sold(Store s, JSONObject line, int n) throws Exception {
        JSONObject g = s.byId("goods", line.opt("fgoodsId"));
        if (g != null) g.put("fsales", g.optInt("fsales") + n).put("fnum", g.optInt("fnum") - n);
    }

    /** Accepts (2) or refuses (0) a paid line; a refused line is refunded to the buyer's balance. */
    private static Object ordersOrRefuse(Store s, StubServer.Req r) throws Exception {
        JSONObject l = s.byId("orderLines", r.s("orderGoodsId"));
        String to = r.s("status");
        if (l == null || l.optInt("fstatus") != LINE_PAID) return fail("该订单已处理");
        if (!to.equals("2") && !to.equals("0")) return fail("状态不正确");
        JSONObject o = s.byId("orders", l.opt("forderId"));
        JSONObject buyer = s.byId("vips", o.opt("fuserId"));
        String what = "订单 " + o.optString("forderCode") + " 中的 " + l.optString("goodsName");
        l.put("fstatus", to.equals("2") ? LINE_ACCEPTED : LINE_REFUSED);
        boolean waiting = false, accepted = false;
        for (JSONObject x : s.where("orderLines", "forderId", o.opt("fid"))) {
            waiting |= x.optInt("fstatus") == LINE_PAID;
            accepted |= x.optInt("fstatus") == LINE_ACCEPTED;
        }
        if (!waiting) o.put("fstatusId", accepted ? TO_SHIP : REFUNDED);
        if (to.equals("2")) {
            s.news(buyer.opt("fid"), "订单消息", what + " 已被供应商接单");
            return ok("baseMsg", "已接单");
        }
        // The whole order refused: the fare goes back with the last line.
        double refund = Store.num(l, "goodsPrice") * l.optInt("fnum") + (waiting || accepted ? 0 : Store.num(o, "fship"));
        s.addBalance(buyer, refund);
        sold(s, l, -l.optInt("fnum"));
        s.trade(buyer.opt("fid"), refund, "退款", what + " 被拒单，退款");
        s.news(buyer.opt("fid"), "订单消息", what + " 被供应商拒单，￥" + Store.money(refund) + " 已退回余额");
        return ok("baseMsg", "已拒单，货款已退回买家");
    }

    /** The last seven days of the supplier's paid lines (refused ones left out), oldest first. */
    private static Object sales(Store s, StubServer.Req r) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<JSONObject> data = new ArrayList<>();
        for (int d = 6; d >= 0; d--) {
            String date = day.format(new Date(s.now() - d * 86400000L));
            double amount = 0;
            int pieces = 0;
            for (JSONObject l : s.where("orderLines", "fsupplierId", r.s("supplierId"))) {
                int st = l.optInt("fstatus");
                JSONObject o = s.byId("orders", l.opt("forderId"));
                if ((st == LINE_PAID || st == LINE_ACCEPTED) && o.has("fpayTime")
                        && date.equals(day.format(new Date(o.optLong("fpayTime"))))) {
                    amount += Store.num(l, "supplierPrice") * l.optInt("fnum");
                    pieces += l.optInt("fnum");
                }
            }
            data.add(obj("time", date, "sales", Store.money(amount), "number", String.valueOf(pieces)));
        }
        return ok("data", array(data));
    }
}
