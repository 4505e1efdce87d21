// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;

/**
 * Stand-in for the app's backend, for runs and tests: accounts. Vip accounts ("vips") have the role
 * buyer, admin or seller (salesperson); a supplier ("suppliers") has its own phone and password and
 * belongs to a vip account (fvipId), whose head image is the supplier's logo. Passwords arrive and
 * are stored as the app hashes them.
 */
final class AccountApi {
    private AccountApi() {
    }

    static void register(Map<String, StubServer.Api> m, Store s) {
        m.put("login", r -> login(s, r));
        m.put("captcha", r -> captcha(s, r));
        m.put("registered", r -> registered(s, r));
        m.put("resetpwd", r -> resetpwd(s, r));
        m.put("updateVip", r -> updateVip(s, r));
        m.put("getVip", r -> {
            JSONObject v = s.byId("vips", r.s("id"));
            return v == null ? fail("用户不存在") : vip(v);
        });
        m.put("logout", r -> "1");
        m.put("uploadHeadImg", r -> uploadImage(s, r, s.byId("vips", r.s("userId"))));
        m.put("uploadSupplierLogo", r -> {
            JSONObject sup = s.byId("suppliers", r.s("supplierId"));
            return uploadImage(s, r, sup == null ? null : s.byId("vips", sup.opt("fvipId")));
        });
        m.put("updateVipPassword", r -> updateVipPassword(s, r));
        m.put("getSupplier", r -> {
            JSONObject sup = s.byId("suppliers", r.s("id"));
            return sup == null ? fail("供应商不存在") : supplier(s, sup);
        });
        m.put("addSupplier", r -> addSupplier(s, r));
        m.put("applySeller", r -> applySeller(s, r));
    }

    static JSONObject vip(JSONObject v) throws Exception {
        return Store.copy(v, "fid", "fuserName", "fphone", "fsex", "fheadImg", "ftotal", "fscore");
    }

    static JSONObject supplier(Store s, JSONObject sup) throws Exception {
        JSONObject out = Store.copy(sup, "fid", "fvipId", "fsupplierName", "frealName", "fphone", "faddress", "femail");
        JSONObject v = s.byId("vips", sup.opt("fvipId"));
        out.put("flogo", v == null ? JSONObject.NULL : v.opt("fheadImg"));
        return out;
    }

    /** res 2 supplier, 3 admin, 4 salesperson, 1 buyer; 0 with an empty obj for an unknown phone. */
    private static Object login(Store s, StubServer.Req r) throws Exception {
        String phone = r.s("phone");
        String password = r.s("password");
        boolean known = false;
        for (JSONObject sup : s.where("suppliers", "fphone", phone)) {
            known = true;
            if (password.equals(sup.optString("fpassword"))) {
                JSONObject v = s.byId("vips", sup.opt("fvipId"));
                return obj("res", 2, "baseMsg", "登录成功", "vip", vip(v), "supplier", supplier(s, sup));
            }
        }
        for (JSONObject v : s.where("vips", "fphone", phone)) {
            known = true;
            if (!password.equals(v.optString("fpassword"))) continue;
            String role = v.optString("role");
            if (role.equals("admin")) return obj("res", 3, "baseMsg", "登录成功", "vip", vip(v));
            if (role.equals("seller")) {
                return obj("res", 4, "baseMsg", "登录成功", "seller", obj("fid", v.opt("fid"), "fphone", v.opt("fphone"),
                        "frecommendCode", v.opt("frecommendCode"), "userName", v.opt("fuserName")));
            }
            return obj("res", 1, "baseMsg", "登录成功", "obj", vip(v));
        }
        if (known) return obj("res", -1, "baseMsg", "密码错误");
        return obj("res", 0, "baseMsg", "该手机号尚未注册", "obj", new JSONObject());
    }

    private static Object captcha(Store s, StubServer.Req r) throws Exception {
        String phone = r.s("phone");
        if (phone.isEmpty()) return fail("请输入手机号");
        String code = String.format("%06d", s.random.nextInt(1000000));
        s.table("captchas").removeAll(s.where("captchas", "fphone", phone));
        s.insert("captchas", obj("fphone", phone, "fcode", code, "fcreatTime", s.now()));
        s.sms(phone, "验证码 " + code);
        return ok("baseMsg", "验证码已发送");
    }

    /** Checks and uses up the phone's last code. */
    private static boolean useCaptcha(Store s, String phone, String code) {
        JSONObject c = s.find("captchas", "fphone", phone);
        if (c == null || code.isEmpty() || !code.equals(c.optString("fcode"))) return false;
        s.table("captchas").remove(c);
        return true;
    }

    private static JSONObject newVip(Store s, StubServer.Req r) throws Exception {
        return s.insert("vips", obj("fuserName", r.s("fuserName"), "fphone", r.s("fphone"), "fpassword", r.s("fpassword"),
                "fsex", r.s("fsex").isEmpty() ? "保密" : r.s("fsex"), "fheadImg", null, "ftotal", "0.00", "fscore", "0",
                "role", "buyer", "fopenId", r.s("fopenId"), "frecommendCode", r.s("frecommendCode"), "fcreateTime", s.now()));
    }

    private static Object registered(Store s, StubServer.Req r) throws Exception {
        String phone = r.s("fphone");
        if (phone.isEmpty() || r.s("fpassword").isEmpty()) return fail("请填写手机号和密码");
        if (!useCaptcha(s, phone, r.s("captcha"))) return fail("验证码错误");
        if (s.find("vips", "fphone", phone) != null) return fail("该手机号已注册");
        return ok("baseMsg", "注册成功", "obj", vip(newVip(s, r)));
    }

    private static Object resetpwd(Store s, StubServer.Req r) throws Exception {
        String phone = r.s("fphone");
        if (!useCaptcha(s, phone, r.s("captcha"))) return fail("验证码错误");
        List<JSONObject> accounts = s.where("vips", "fphone", phone);
        accounts.addAll(s.where("suppliers", "fphone", phone));
        if (accounts.isEmpty()) return fail("该手机号尚未注册");
        String password = String.format("%06d", s.random.nextInt(1000000));
        for (JSONObject a : accounts) a.put("fpassword", Store.md5(password + Store.PASSWORD_SALT));
        s.sms(phone, "您的新密码是 " + password);
        return ok("baseMsg", "新密码已通过短信发送");
    }

    /** With fid: edits name, phone and sex. Without: creates the account (NewUserActivity). */
    private static Object updateVip(Store s, StubServer.Req r) throws Exception {
        String phone = r.s("fphone");
        JSONObject owner = s.find("vips", "fphone", phone);
        if (r.s("fid").isEmpty()) {
            if (phone.isEmpty() || r.s("fpassword").isEmpty()) return fail("请填写手机号和密码");
            if (owner != null) return fail("该手机号已注册");
            return ok("baseMsg", "注册成功", "obj", vip(newVip(s, r)));
        }
        JSONObject v = s.byId("vips", r.s("fid"));
        if (v == null) return fail("用户不存在");
        if (owner != null && owner != v) return fail("该手机号已被使用");
        for (String k : new String[]{"fuserName", "fphone", "fsex"}) if (!r.s(k).isEmpty()) v.put(k, r.s(k));
        return ok("baseMsg", "修改成功", "obj", vip(v));
    }

    private static Object uploadImage(Store s, StubServer.Req r, JSONObject v) throws Exception {
        byte[] data = r.files.get("imgData");
        if (v == null) return fail("用户不存在");
        if (data == null || data.length == 0) return fail("请选择图片");
        String name = s.saveFile("vip", r.fileNames.get("imgData"), data);
        v.put("fheadImg", name);
        return ok("baseMsg", "上传成功", "imgUrl", name);
    }

    /** Changes the login password of the vip account and of its supplier, where the old one matches. */
    private static Object updateVipPassword(Store s, StubServer.Req r) throws Exception {
        String old = r.s("oldPassword");
        String now = r.s("newPassword");
        if (now.isEmpty()) return fail("请输入新密码");
        List<JSONObject> accounts = s.where("vips", "fid", r.s("id"));
        accounts.addAll(s.where("suppliers", "fvipId", r.s("id")));
        boolean changed = false;
        for (JSONObject a : accounts) {
            if (!old.equals(a.optString("fpassword"))) continue;
            a.put("fpassword", now);
            changed = true;
        }
        return changed ? ok("baseMsg", "密码修改成功") : fail("原密码错误");
    }

    private static Object addSupplier(Store s, StubServer.Req r) throws Exception {
        JSONObject v = s.byId("vips", r.s("userId"));
        if (v == null) return fail("用户不存在");
        for (String k : new String[]{"fpassword", "fsupplierName", "frealName", "fphone"}) {
            if (r.s(k).isEmpty()) return fail("请填写完整的申请信息");
        }
        if (s.find("suppliers", "fvipId", v.opt("fid")) != null) return fail("您已经是供应商");
        if (s.find("suppliers", "fphone", r.s("fphone")) != null) return fail("该手机号已被其他供应商使用");
        JSONObject sup = obj("fvipId", v.opt("fid"));
        for (String k : new String[]{"fpassword", "fsupplierName", "frealName", "fphone", "faddress", "femail"}) {
            sup.put(k, r.s(k));
        }
        s.insert("suppliers", sup);
        return ok("baseMsg", "申请成功，请用该手机号和密码登录");
    }

    private static Object applySeller(Store s, StubServer.Req r) throws Exception {
        JSONObject v = s.byId("vips", r.s("userId"));
        if (v == null) return fail("用户不存在");
        if (v.optString("role").equals("seller")) return fail("您已经是销售员");
        if (v.has("fsellerApplyTime")) return fail("您的申请正在审核中，请耐心等待");
        v.put("fsellerApplyTime", s.now());
        return ok("baseMsg", "申请已提交，请等待审核");
    }
}
