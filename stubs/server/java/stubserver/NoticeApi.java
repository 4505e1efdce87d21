// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.array;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.ok;

/**
 * Stand-in for the app's backend, for runs and tests: posts, announcements, a person's messages
 * (written by the order and wallet endpoints, each with a rising fversion) and the version check.
 */
final class NoticeApi {
    private NoticeApi() {
    }

    static void register(Map<String, StubServer.Api> m, Store s) {
        m.put("getBBSList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : Store.newest(s.table("posts"), "fcreateTime")) rows.add(post(s, p));
            return StubServer.page(rows, r);
        });
        m.put("getBBSById", r -> {
            JSONObject p = s.byId("posts", r.s("id"));
            if (p == null) return fail("帖子不存在");
            p.put("fclickCount", p.optInt("fclickCount") + 1);
            return ok("obj", post(s, p));
        });
        m.put("addBBS", r -> {
            if (s.byId("vips", r.s("userId")) == null) return fail("用户不存在");
            if (r.s("ftitle").isEmpty() || r.s("fcontent").isEmpty()) return fail("请填写标题和内容");
            JSONObject p = s.insert("posts", StubServer.obj("fuserId", r.num("userId", 0), "ftitle", r.s("ftitle"),
                    "fcontent", r.s("fcontent"), "fcreateTime", s.now(), "fclickCount", 0, "freplyCount", 0));
            return ok("baseMsg", "发帖成功", "obj", post(s, p));
        });
        m.put("getAnnouncementList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject a : Store.newest(s.table("announcements"), "fcreatTime")) {
                rows.add(Store.copy(a, "fid", "ftitle", "fcreatTime"));
            }
            return ok("list", array(rows));
        });
        m.put("getAnnouncementById", r -> {
            JSONObject a = s.byId("announcements", r.s("id"));
            return a == null ? fail("公告不存在") : ok("obj", a);
        });
        m.put("getNewsList", r -> {
            List<JSONObject> all = Store.newest(s.where("news", "fuserId", r.s("userId")), "fversion");
            List<JSONObject> fresh = new ArrayList<>();
            for (JSONObject n : all) if (n.optLong("fversion") >= r.num("version", 0)) fresh.add(n);
            return ok("newUserNews", array(fresh), "allUserNews", array(all));
        });
        m.put("getNewSystem", r -> ok("fversion", s.system().getInt("fversion"),
                "fappUrl", r.base + "/uploadImg/app/" + s.system().getString("fappFile")));
    }

    /** A post with its author's head image (userHI) and name (userNN). */
    static JSONObject post(Store s, JSONObject p) throws Exception {
        JSONObject out = Store.copy(p, "fid", "fuserId", "ftitle", "fcontent", "fcreateTime", "fclickCount", "freplyCount");
        JSONObject author = s.byId("vips", p.opt("fuserId"));
        return out.put("userHI", author == null ? JSONObject.NULL : author.opt("fheadImg"))
                .put("userNN", author == null ? "" : author.opt("fuserName"));
    }
}
