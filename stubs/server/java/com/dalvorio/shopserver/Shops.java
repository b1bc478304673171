// Stand-in for the shop's backend server: local shops, shop reviews, paying a shop, recharge and consume records.
package com.dalvorio.shopserver;

import com.dalvorio.shopserver.Model.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;

import static com.dalvorio.shopserver.ShopServer.*;

class Shops {
    final ShopServer s;

    Shops(ShopServer s) {
        this.s = s;
        s.on("businessTopCategory/getHomePageInfo", q -> home(null));
        s.on("businessSecCategory/getBusinessSecCategoryDetail", q -> home(top(q.s("parentId"))));
        s.on("business/list", this::list);
        s.on("business/details", q -> {
            Shop p = shop(q.s("businessId"));
            List<Review> rs = reviews(p, 4);
            return o("address", p.address, "businessId", p.id, "mobile", p.mobile, "name", p.name, "operStatus", p.operStatus,
                    "operStr", p.operStr, "operTime", p.operTime, "commision", p.commision, "num", reviews(p, 1).size(),
                    "score", score(p), "descImg", s.urls(p.descImg), "assets", items(rs.subList(0, Math.min(3, rs.size()))),
                    "lat", String.valueOf(p.lat), "lon", String.valueOf(p.lon));
        });
        s.on("business/assess", q -> items(page(reviews(shop(q.s("businessId")), q.i("status", 1)), q)));
        s.on("business/getAssessNum", q -> {
            Shop p = shop(q.s("businessId"));
            return o("allCount", reviews(p, 1).size(), "imgCount", reviews(p, 2).size(), "lowCount", reviews(p, 3).size());
        });
        s.on("business/saveBusinessAssessInfo", q -> {
            User u = s.user(q);
            Shop p = shop(q.s("businessId"));
            int score = q.i("score", 0);
            if (score < 1 || score > 5) throw fail("请为商家评分");
            Review r = new Review();
            r.id = s.next(); r.shopId = p.id; r.userId = u.id; r.name = mask(u.account); r.time = now();
            r.score = score; r.content = q.need("content", "请输入评价内容");
            for (String img : q.s("imgs").split(";")) if (!img.trim().isEmpty()) r.imgs.add(img.trim());
            s.seed.shopReviews.add(r);
            return null;
        });
        s.on("business/getBusinessUserInfoExtend", q -> {
            User u = s.user(q);
            Shop p = shop(q.s("id"));
            return raw("userMoney", o("balance", u.balance, "rewards", u.bounty), "businessInfo", item(p, q));
        });
        s.on("alipay/payBusinessOrderInfo", q -> {
            User u = s.user(q);
            Shop p = shop(q.s("businessId"));
            BigDecimal amount = money(q, "realAmount");
            int type = q.i("payType", 0);
            BizOrder b = new BizOrder();
            b.id = s.next(); b.shopId = p.id; b.amount = amount; b.payType = type; b.time = now();
            b.gift = m(amount.multiply(BigDecimal.valueOf(p.commision)).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN));
            String orderStr = null;
            if (type == 1) orderStr = s.alipay(p.name, amount);
            else if (type == 3 || type == 4) {
                s.charge(u, type == 3 ? 1 : 2, q.s("payPwd"), amount, p.name, "商家消费");
                b.paid = true;
                p.sales++;
                if (b.gift.signum() > 0) { u.gift = u.gift.add(b.gift); s.record(u, 4, 0, b.gift, p.name, "消费赠送"); }
            } else throw fail(type == 2 ? "暂不支持微信支付" : "请选择支付方式");
            u.bizOrders.add(0, b);
            return raw("orderStr", orderStr, "giftAmount", b.gift.toPlainString(), "amount", amount.toPlainString());
        });
        s.on("alipay/createUserOrder", q -> {
            s.user(q);
            BigDecimal amount = money(q, "amount");
            if (q.i("payType", 0) != 1) throw fail(q.i("payType", 0) == 2 ? "暂不支持微信支付" : "请选择支付方式");
            return raw("orderStr", s.alipay("余额充值", amount), "amount", amount.toPlainString());
        });
        s.on("businessOrderInfo/getBusinessOrderInfoList", q -> {
            User u = s.user(q);
            List<Object> l = new ArrayList<>();
            for (BizOrder b : u.bizOrders) {
                Shop p = shop(b.shopId);
                if (b.paid && (q.s("payType").isEmpty() || q.i("payType", 0) == b.payType) && p.name.contains(q.s("businessName")) && inDates(b.time, q))
                    l.add(o("realAmount", b.amount, "createTime", b.time, "businessName", p.name, "businessType", cat(p.sec).name,
                            "id", String.valueOf(b.id), "orderId", String.valueOf(b.id)));
            }
            return o("list", page(l, q));
        });
    }

    Object home(Cat top) {
        List<Object> banners = new ArrayList<>(), tops = new ArrayList<>(), secs = new ArrayList<>();
        for (Banner b : s.seed.banners)
            if (top == null ? b.category == null : top.id.equals(b.category))
                banners.add(o("businessId", b.businessId, "img", s.url(b.img), "title", b.title, "url", s.url(b.url), "location", b.location, "type", b.type));
        if (top == null) for (Cat c : s.seed.shopCategories) tops.add(o("icon", s.url(c.icon), "id", c.id, "name", c.name));
        else for (Cat c : top.children) secs.add(o("icon", s.url(c.icon), "id", c.id, "name", c.name));
        return o("sysbannerResultDtos", banners, "topCategoryResultDtos", tops, "businessSecCategoryResultDtos", secs);
    }

    Cat top(String id) {
        for (Cat c : s.seed.shopCategories) if (c.id.equals(id)) return c;
        throw fail("分类不存在");
    }

    Cat cat(String id) {
        for (Cat c : s.seed.shopCategories) for (Cat d : c.children) if (d.id.equals(id)) return d;
        return top(id);
    }

    Shop shop(String id) {
        for (Shop p : s.seed.shops) if (p.id.equals(id)) return p;
        throw fail("商家不存在");
    }

    Object list(Req q) {
        String top = q.s("top"), search = q.s("search");
        List<Shop> l = new ArrayList<>();
        for (Shop p : s.seed.shops)
            if ((top.isEmpty() || top.equals(p.top)) && (search.isEmpty() || p.name.contains(search) || p.subTitle.contains(search)
                    || cat(p.sec).name.contains(search) || cat(p.top).name.contains(search))) l.add(p);
        int sort = q.i("sort", 3);
        double[] at = location(q);
        if (sort == 1) l.sort((a, b) -> b.sales - a.sales);
        if (sort == 2) l.sort((a, b) -> Float.compare(score(b), score(a)));
        if (sort == 3 && at != null) l.sort(Comparator.comparingDouble(p -> km(at, p)));
        List<Object> out = new ArrayList<>();
        for (Shop p : page(l, q)) out.add(item(p, q));
        return out;
    }

    Map<String, Object> item(Shop p, Req q) {
        double[] at = location(q);
        String tip = p.address;
        if (at != null) {
            double d = km(at, p);
            tip = d < 1 ? Math.round(d * 1000) + "m" : String.format(Locale.US, "%.1fkm", d);
        }
        return o("businessId", p.id, "name", p.name, "subTitle", p.subTitle, "img", s.url(p.img), "tip", tip,
                "commision", p.commision, "num", reviews(p, 1).size(), "score", score(p));
    }

    static double[] location(Req q) {
        try {
            double lat = Double.parseDouble(q.s("lat")), lon = Double.parseDouble(q.s("lon"));
            return lat == 0 && lon == 0 ? null : new double[]{lat, lon};
        } catch (NumberFormatException e) { return null; }
    }

    static double km(double[] at, Shop p) {
        double r = Math.PI / 180, dLat = (p.lat - at[0]) * r, dLon = (p.lon - at[1]) * r;
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(at[0] * r) * Math.cos(p.lat * r) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** status 1 all, 2 with images, 3 low score (below 3), 4 latest first. */
    List<Review> reviews(Shop p, int status) {
        List<Review> l = new ArrayList<>();
        for (Review r : s.seed.shopReviews)
            if (r.shopId.equals(p.id) && (status != 2 || !r.imgs.isEmpty()) && (status != 3 || r.score < 3)) l.add(r);
        if (status == 4) l.sort((a, b) -> b.time.compareTo(a.time));
        return l;
    }

    float score(Shop p) {
        List<Review> l = reviews(p, 1);
        float sum = 0;
        for (Review r : l) sum += r.score;
        return l.isEmpty() ? 0 : Math.round(sum / l.size() * 10) / 10f;
    }

    List<Object> items(List<Review> rs) {
        List<Object> l = new ArrayList<>();
        for (Review r : rs)
            l.add(o("face", s.url(r.face), "name", r.name, "time", r.time, "imgs", s.urls(r.imgs), "score", r.score, "content", r.content));
        return l;
    }
}
