// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONObject;

import java.util.Map;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;

/**
 * Stand-in for the app's backend, for runs and tests: the wallet. Balance ({@code ftotal}), pay
 * password ({@code fppassword}) and trade password ({@code ftpassword}) live on the vip account;
 * trades, withdrawals (fstatus 0 under review, 1 paid out) and top-ups (status 待支付 or 已到账)
 * have tables of their own. A top-up started here stays 待支付: the Alipay stand-in never pays.
 */
final class WalletApi {
    private WalletApi() {
    }

    static void register(Map<String, StubServer.Api> m, Store s) {
        m.put("getBalance", r -> {
            JSONObject v = s.byId("vips", r.s("userId"));
            return v == null ? fail("用户不存在") : ok("obj", v.optString("ftotal"));
        });
        m.put("isSetPpassword", r -> isSet(s, r.s("userId"), "fppassword"));
        m.put("isSetTpassword", r -> isSet(s, r.s("userId"), "ftpassword"));
        m.put("setPPassword", r -> set(s, r.s("userId"), "fppassword", r.s("password"), "支付密码设置成功"));
        m.put("setTPassword", r -> set(s, r.s("id"), "ftpassword", r.s("tPassword"), "提现密码设置成功"));
        m.put("updateVipPpassword", r -> change(s, r.s("userId"), "fppassword", r, "支付密码修改成功"));
        m.put("updateVipTpassword", r -> change(s, r.s("id"), "ftpassword", r, "提现密码修改成功"));
        m.put("uploadIdImg", r -> {
            byte[] data = r.files.get("imgData");
            if (data == null || data.length == 0) return fail("请选择图片");
            return ok("baseMsg", "上传成功", "imgUrl", s.saveFile("idcard", r.fileNames.get("imgData"), data));
        });
        m.put("withdraw", r -> withdraw(s, r));
        m.put("getTransactionList", r -> records(s, r, "trades", "fcreatTime"));
        m.put("getWithdrawList", r -> records(s, r, "withdrawals", "fcreatTime"));
        m.put("getRechargeList", r -> records(s, r, "recharges", "createDate"));
        m.put("getAliPaySignForCharge", r -> {
            JSONObject v = s.byId("vips", r.s("userId"));
            double amount = r.dec("amount");
            if (v == null || !(amount > 0)) {
                throw new StubServer.Fail(400, "Bad top-up: user " + r.s("userId") + ", amount " + r.s("amount"));
            }
            JSONObject c = s.insert("recharges", obj("fuserId", v.opt("fid"), "transactionType", "支付宝充值",
                    "amount", Store.money(amount), "status", "待支付", "createDate", s.now(), "updateDate", s.now()));
            return "out_trade_no=\"CZ" + c.opt("fid") + "\"&subject=\"余额充值\"&total_fee=\"" + Store.money(amount) + "\"";
        });
    }

    /** The person's rows, newest first, one page. */
    private static Object records(Store s, StubServer.Req r, String table, String timeKey) throws Exception {
        return StubServer.page(Store.newest(s.where(table, "fuserId", r.s("userId")), timeKey), r);
    }

    private static Object isSet(Store s, String userId, String key) throws Exception {
        JSONObject v = s.byId("vips", userId);
        return v != null && v.has(key) ? ok("baseMsg", "已设置") : fail("未设置");
    }

    private static Object set(Store s, String userId, String key, String hash, String done) throws Exception {
        JSONObject v = s.byId("vips", userId);
        if (v == null || hash.isEmpty()) return fail("设置失败");
        v.put(key, hash);
        return ok("baseMsg", done);
    }

    private static Object change(Store s, String userId, String key, StubServer.Req r, String done) throws Exception {
        JSONObject v = s.byId("vips", userId);
        if (v == null || r.s("newPassword").isEmpty()) return fail("修改失败");
        if (!v.has(key) || !r.s("oldPassword").equals(v.optString(key))) return fail("原密码错误");
        v.put(key, r.s("newPassword"));
        return ok("baseMsg", done);
    }

    /** Checks the trade password and the balance, takes the amount off, records it for review. */
    private static Object withdraw(Store s, StubServer.Req r) throws Exception {
        JSONObject v = s.byId("vips", r.s("userId"));
        if (v == null) return fail("用户不存在");
        if (!v.has("ftpassword")) return fail("请先设置提现密码");
        if (!r.s("tPassword").equals(v.optString("ftpassword"))) return fail("提现密码错误");
        int money = r.num("money", 0);
        if (money <= 0) return fail("请输入正确的提现金额");
        if (Store.num(v, "ftotal") < money) return fail("余额不足");
        if (r.s("account").isEmpty() || r.s("realName").isEmpty()) return fail("请填写提现账号和姓名");
        String type = r.s("accountTypeId").equals("11") ? "支付宝" : r.s("bankName").isEmpty() ? "自定义" : r.s("bankName");
        s.addBalance(v, -money);
        s.insert("withdrawals", obj("fuserId", v.opt("fid"), "fmoney", money, "faccountsTypeId", r.num("accountTypeId", 12),
                "ftype", type, "faccount", r.s("account"), "frealName", r.s("realName"), "fbankName", r.s("bankName"),
                "furlOfId", r.s("urlOfId"), "fstatus", 0, "fcreatTime", s.now()));
        s.trade(v.opt("fid"), -money, "提现", "提现到" + type);
        s.news(v.opt("fid"), "提现消息", "提现申请 " + money + " 元已提交，正在审核");
        return ok("baseMsg", "提现申请已提交，正在审核");
    }
}
