// Stand-in for the app's backend (stubs/server), for runs and tests; not part of the app.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.array;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.ok;

/**
 * Stand-in for the app's backend, for runs and tests: group-buy periods (adverts), goods, cart,
 * favourites, and the supplier's and admin's goods jobs. Goods status: 1 under review, 2 on the
 * shelf, 0 off the shelf. Colour and size lists are stored with a trailing comma ("红,蓝,").
 */
final class ShopApi {
    private ShopApi() {
    }

    static void register(Map<String, StubServer.Api> m, Store s) {
        m.put("getPresentAdvert", r -> {
            List<JSONObject> now = new ArrayList<>();
            for (JSONObject a : s.table("adverts")) {
                if (a.optLong("fstartTime") <= s.now() && a.optLong("fendTime") > s.now()) now.add(advert(a));
            }
            return ok("time", s.now(), "list", array(now));
        });
        m.put("getExpectedAdvert", r -> {
            List<JSONObject> later = new ArrayList<>();
            for (JSONObject a : s.table("adverts")) if (a.optLong("fstartTime") > s.now()) later.add(advert(a));
            return ok("list", array(later));
        });
        m.put("getAdvertById", r -> {
            JSONObject a = s.byId("adverts", r.s("id"));
            return a == null ? fail("档期不存在") : ok("obj", advert(a));
        });
        m.put("getGoodsList", r -> getGoodsList(s, r));
        m.put("getGoodsById", r -> {
            JSONObject g = s.byId("goods", r.s("id"));
            if (g == null) return fail("商品不存在");
            JSONArray imgs = new JSONArray();
            for (int i = 0; i < g.getJSONArray("imgs").length(); i++) imgs.put(obj("fimgUrl", g.getJSONArray("imgs").get(i)));
            return ok("isFavorites", favorite(s, r.s("userId"), g.opt("fid")) == null ? 0 : 1, "obj", goods(g), "imgsList", imgs);
        });
        m.put("getGoodsTypeList", r -> ok("list", array(s.table("goodsTypes"))));
        m.put("getSizeList", r -> array(s.table("sizes")));
        m.put("getColorList", r -> array(s.table("colors")));
        m.put("saveNewGoods", r -> saveNewGoods(s, r));
        m.put("updateStatus", r -> updateStatus(s, r));
        m.put("addCar", r -> addCar(s, r));
        m.put("getCarList", r -> {
            List<JSONObject> lines = new ArrayList<>();
            for (JSONObject c : s.where("carts", "fvipId", r.s("userId"))) {
                JSONObject g = s.byId("goods", c.opt("fgoodsId"));
                JSONObject line = Store.copy(c, "fid", "fvipId", "fgoodsId", "fsupplierId", "fcolor", "fsize", "fnumber");
                line.put("goodsName", g.opt("fname")).put("goodsMainImg", mainImg(g)).put("goodsPrice", g.opt("fgoodsPrice"));
                lines.add(line);
            }
            return ok("list", array(lines));
        });
        m.put("deleteCar", r -> {
            JSONObject c = s.byId("carts", r.s("id"));
            if (c == null) return fail("购物车中没有该商品");
            s.table("carts").remove(c);
            return ok("baseMsg", "删除成功");
        });
        m.put("updateGoodsNum", r -> {
            JSONObject c = s.byId("carts", r.s("id"));
            int n = r.num("goodsNum", 0);
            if (c == null || n <= 0) return fail("数量不正确");
            c.put("fnumber", n);
            return ok("baseMsg", "修改成功");
        });
        m.put("addFavorites", r -> {
            JSONObject g = s.byId("goods", r.s("goodsId"));
            if (g == null || s.byId("vips", r.s("userId")) == null) return fail("收藏失败");
            if (favorite(s, r.s("userId"), g.opt("fid")) == null) {
                s.insert("favorites", obj("fvipId", r.num("userId", 0), "fgoodsId", g.opt("fid"), "fcreateTime", s.now()));
            }
            return ok("baseMsg", "收藏成功");
        });
        m.put("removeFavorites", r -> {
            JSONObject f = favorite(s, r.s("userId"), r.s("goodsId"));
            if (f == null) return fail("未收藏该商品");
            s.table("favorites").remove(f);
            return ok("baseMsg", "已取消收藏");
        });
        m.put("getMyFavorites", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : Store.newest(s.where("favorites", "fvipId", r.s("userId")), "fcreateTime")) {
                JSONObject g = s.byId("goods", f.opt("fgoodsId"));
                list.add(obj("fgoodsId", g.opt("fid"), "mainImg", mainImg(g), "goodsName", g.opt("fname"),
                        "goodsColor", g.opt("fcolor"), "goodsSize", g.opt("fsize"), "goodsPrice", g.opt("fgoodsPrice"),
                        "sales", g.optInt("fsales"), "pnum", g.optInt("fpnum")));
            }
            return ok("list", array(list));
        });
    }

    static JSONObject advert(JSONObject a) throws Exception {
        return Store.copy(a, "fid", "ftitle", "fimg", "fstartTime", "fendTime", "finfo");
    }

    static String mainImg(JSONObject g) {
        JSONArray imgs = g.optJSONArray("imgs");
        return imgs == null || imgs.length() == 0 ? "" : imgs.optString(0);
    }

    static JSONObject goods(JSONObject g) throws Exception {
        JSONObject out = Store.copy(g, "fid", "fname", "finfo", "fcolor", "fsize", "fgoodsPrice", "fsupplierPrice", "fpnum",
                "fnum", "fsales", "fstatus", "fsupplierId", "fadvertId", "ftypeId", "fuploadTime");
        return out.put("goodsMainImg", mainImg(g));
    }

    private static JSONObject favorite(Store s, Object userId, Object goodsId) {
        for (JSONObject f : s.where("favorites", "fvipId", userId)) {
            if (f.optString("fgoodsId").equals(String.valueOf(goodsId))) return f;
        }
        return null;
    }

    /** Filtered by whichever of fadvertId, fsupplierId and fstatus are sent; newest first. */
    private static Object getGoodsList(Store s, StubServer.Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : Store.newest(s.table("goods"), "fuploadTime")) {
            boolean keep = true;
            for (String k : new String[]{"fadvertId", "fsupplierId", "fstatus"}) {
                if (!r.s(k).isEmpty() && !r.s(k).equals(g.optString(k))) keep = false;
            }
            if (keep) rows.add(goods(g));
        }
        return StubServer.page(rows, r);
    }

    /** One cart line per colour and size pair (colours outer), merged with an equal line. */
    private static Object addCar(Store s, StubServer.Req r) throws Exception {
        JSONObject g = s.byId("goods", r.s("fgoodsId"));
        if (s.byId("vips", r.s("fvipId")) == null) return fail("用户不存在");
        if (g == null || g.optInt("fstatus") != 2) return fail("商品未上架");
        String[] colors = r.s("fcolor").split(",");
        String[] sizes = r.s("fsize").split(",");
        String[] numbers = r.s("number_str").split(",");
        if (r.s("fcolor").isEmpty() || r.s("fsize").isEmpty() || numbers.length != colors.length * sizes.length) {
            return fail("请选择颜色、尺码和数量");
        }
        int[] counts = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            try {
                counts[i] = Integer.parseInt(numbers[i].trim());
            } catch (NumberFormatException e) {
                counts[i] = 0;
            }
            if (counts[i] <= 0) return fail("亲，请正确填写商品数量");
        }
        for (int c = 0; c < colors.length; c++) {
            for (int z = 0; z < sizes.length; z++) {
                JSONObject line = null;
                for (JSONObject o : s.where("carts", "fvipId", r.s("fvipId"))) {
                    if (o.optString("fgoodsId").equals(g.optString("fid")) && o.optString("fcolor").equals(colors[c])
                            && o.optString("fsize").equals(sizes[z])) line = o;
                }
                int n = counts[c * sizes.length + z];
                if (line != null) {
                    line.put("fnumber", line.optInt("fnumber") + n);
                } else {
                    s.insert("carts", obj("fvipId", r.num("fvipId", 0), "fgoodsId", g.opt("fid"), "fsupplierId", g.opt("fsupplierId"),
                            "fcolor", colors[c], "fsize", sizes[z], "fnumber", n));
                }
            }
        }
        return ok("baseMsg", "已加入购物车");
    }

    /** A trailing comma is added to a list that lacks one (the app's defaults 如图 and 均码). */
    private static String list(String v) {
        return v.isEmpty() || v.endsWith(",") ? v : v + ",";
    }

    /** loopj multipart from PublishActivity: text fields and files imgDatas0..N; stored under review. */
    private static Object saveNewGoods(Store s, StubServer.Req r) throws Exception {
        if (s.byId("suppliers", r.s("fsupplierId")) == null) return fail("登录信息过期，请重新登录");
        if (r.s("fname").isEmpty()) return fail("请填写商品标题");
        double price = r.dec("fsupplierPrice");
        if (!(price >= 0)) return fail("请填写正确的供货价");
        JSONArray imgs = new JSONArray();
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            if (f.getKey().startsWith("imgDatas")) imgs.put(s.saveFile("goods", r.fileNames.get(f.getKey()), f.getValue()));
        }
        // The app sends no buyer price, group size or stock: the buyer price starts at the supplier
        // price, the group size at 10 and the stock at 100.
        JSONObject g = s.insert("goods", obj("fname", r.s("fname"), "finfo", r.s("finfo"), "fcolor", list(r.s("fcolor")),
                "fsize", list(r.s("fsize")), "fgoodsPrice", Store.money(price), "fsupplierPrice", Store.money(price),
                "fpnum", 10, "fnum", 100, "fsales", 0, "fstatus", 1, "fsupplierId", r.num("fsupplierId", 0),
                "fadvertId", r.s("fadvertId").isEmpty() ? "" : r.num("fadvertId", 0), "ftypeId", r.num("ftypeId", 0),
                "imgs", imgs, "fuploadTime", s.now()));
        return ok("baseMsg", "上传成功，等待审核", "obj", goods(g));
    }

    /** Approve (1 -> 2), take off (2 -> 0) or put back (0 -> 2); plain text 1 or 0. */
    private static Object updateStatus(Store s, StubServer.Req r) throws Exception {
        JSONObject g = s.byId("goods", r.s("id"));
        String to = r.s("status");
        if (g == null || !(to.equals("0") || to.equals("2")) || to.equals(g.optString("fstatus"))
                || (to.equals("0") && g.optInt("fstatus") == 1)) {
            return "0";
        }
        g.put("fstatus", Integer.parseInt(to));
        return "1";
    }
}
